/*
 * Tells whether the platform layer can be used: it is ready once the Application is known.
 */
package platform

import appcore.ApplicationContextAccess

object PlatformInfo {
    fun isReady(): Boolean = ApplicationContextAccess.isApplicationSet()
}
