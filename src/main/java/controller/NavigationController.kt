/*
 * A window's Navigation controller: bound to the window.
 */
package controller

import app.window2.AppWindow

class NavigationController(val window: AppWindow)
