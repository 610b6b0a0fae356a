/*
 * Where a comment sits: "root" if it is top-level, else the hex of the top-level comment above it.
 */
package requests;

import kotlinx.serialization.json.JsonObject;

public final class RequestContextResult extends BaseResult {
    private final String hex;

    private RequestContextResult(JsonObject json) {
        super(json);
        hex = string(json, "hex");
    }

    public static RequestContextResult create(JsonObject json) {
        return new RequestContextResult(json);
    }

    public String getHex() {
        return hex;
    }
}
