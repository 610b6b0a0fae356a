/*
 * A window's Ad controller: bound to the window.
 */
package controller

import app.window2.AppWindow

class AdController(val window: AppWindow)
