/*
 * Log helpers: redact keeps only the first characters of a secret, so tokens never reach the log.
 */
package logging

object LogUtils {
    fun redact(secret: String): String = if (secret.length <= 4) "***" else secret.take(4) + "***"
}
