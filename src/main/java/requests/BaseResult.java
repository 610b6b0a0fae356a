/*
 * Base of the comments server's replies: every reply is a JSON object with "success" and, on
 * failure, a "message". Also holds the readers the result classes share.
 */
package requests;

import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;
import kotlinx.serialization.json.JsonPrimitive;

/**
 * Holds the reply's success flag and message, which are read once in the constructor. It also
 * holds the package's lenient JSON readers, which the result classes and CommentDto use. On a
 * missing or mistyped field, these readers return null, false or 0 rather than throwing.
 */
public class BaseResult {
    private final boolean success;
    private final String message;

    /**
     * A reply without "success" counts as failed, and one without "message" has a null message.
     * getMessage, getError and errorMessage all return this same value.
     */
    protected BaseResult(JsonObject json) {
        success = bool(json, "success");
        message = string(json, "message");
    }

    public final boolean isSuccess() {
        return success;
    }

    public final String getMessage() {
        return message;
    }

    public final String getError() {
        return message;
    }

    public final String errorMessage() {
        return message;
    }

    /**
     * Null unless the value is a JSON string, so a number such as 5 or a JSON null also gives
     * null.
     */
    static String string(JsonObject json, String key) {
        JsonElement e = json.get(key);
        return e instanceof JsonPrimitive && ((JsonPrimitive) e).isString() ? ((JsonPrimitive) e).getContent() : null;
    }

    static String string(JsonObject json, String key, String fallback) {
        String s = string(json, key);
        return s == null ? fallback : s;
    }

    /**
     * True only when the value's content is exactly "true", so both true and "true" count, while 1
     * or "yes" give false.
     */
    static boolean bool(JsonObject json, String key) {
        JsonElement e = json.get(key);
        return e instanceof JsonPrimitive && "true".equals(((JsonPrimitive) e).getContent());
    }

    static int integer(JsonObject json, String key) {
        JsonElement e = json.get(key);
        // A quoted number such as "5" is rejected and gives 0.
        if (!(e instanceof JsonPrimitive) || ((JsonPrimitive) e).isString()) return 0;
        try {
            // Parses as a double and truncates toward zero, so 2.9 gives 2 and -2.9 gives -2. A
            // JSON null or a boolean fails to parse and lands in the catch, which returns 0.
            return (int) Double.parseDouble(((JsonPrimitive) e).getContent());
        } catch (NumberFormatException ex) {
            return 0;
        }
    }
}
