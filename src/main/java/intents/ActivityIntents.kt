/*
 * Intents between the app's screens: an intent that opens a link with its arguments as extras,
 * and a result intent's extras as an argument map.
 */
package intents

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import args.ArgMap
import util.BundleMaps

object ActivityIntents {
    fun createIntent(context: Context, uri: Uri, extras: Bundle): Intent =
        Intent(Intent.ACTION_VIEW, uri).setPackage(context.packageName).putExtras(extras)

    fun parseResult(data: Intent): ArgMap = ArgMap(data.extras?.let { BundleMaps.toMap(it) } ?: emptyMap())
}
