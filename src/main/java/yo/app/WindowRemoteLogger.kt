/*
 * Remote logging for a window, made with the window; it sends nothing in this build.
 */
package yo.app

import app.window2.AppWindow

class WindowRemoteLogger(val window: AppWindow)
