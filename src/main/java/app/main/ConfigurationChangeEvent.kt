/*
 * A configuration change of the main activity, as its configurationChanged signal carries it.
 */
package app.main

import android.content.res.Configuration

class ConfigurationChangeEvent(val configuration: Configuration)
