/*
 * The Application as a Context, for code that has none of its own.
 */
package platform

import android.content.Context
import appcore.ApplicationContextAccess

object AppContext {
    fun getContext(): Context = checkNotNull(ApplicationContextAccess.application) { "Application is not created" }
}
