/*
 * Where an Android window's ads are shown: the window's own view.
 */
package app.window

import app.window2.AdHost

class AndroidWindowAdHost(val window: AndroidWindow) : AdHost
