/*
 * Tells the comments server that a commenter token belongs to a Google account: a GET of the
 * callback URL, which carries both tokens. ServerRequestFactory makes it.
 */
package app.net

import rs.core.json.JsonDownloadTask

class GoogleCallbackTask(url: String) : JsonDownloadTask(url)

object ServerRequestFactory {
    fun createGoogleCallback(url: String): GoogleCallbackTask = GoogleCallbackTask(url)
}
