/*
 * A fresh commenter token, not yet bound to a commenter (token and token() are the same).
 */
package requests;

import kotlinx.serialization.json.JsonObject;

public final class NewTokenResult extends BaseResult {
    public final String token;

    private NewTokenResult(JsonObject json) {
        super(json);
        token = string(json, "commenterToken");
    }

    public static NewTokenResult create(JsonObject json) {
        return new NewTokenResult(json);
    }

    public static NewTokenResult parse(JsonObject json) {
        return create(json);
    }

    public String token() {
        return token;
    }
}
