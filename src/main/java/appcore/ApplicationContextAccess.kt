/*
 * Holds the Application once it is created, for code that has no context of its own.
 */
package appcore

import android.app.Application

object ApplicationContextAccess {
    var application: Application? = null

    fun isApplicationSet(): Boolean = application != null
}
