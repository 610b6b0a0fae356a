/*
 * A window's Landscape controller: bound to the window.
 */
package controller

import app.window2.AppWindow

class LandscapeController(val window: AppWindow)
