/*
 * The signed-in commenter (commenter/self); ok and isValid() are the same flag, commenter and commenter() the same commenter.
 */
package requests;

import kotlinx.serialization.json.JsonObject;

public final class CommenterResponse extends BaseResult {
    public final boolean ok;
    public final Commenter commenter;

    private CommenterResponse(JsonObject json) {
        super(json);
        ok = isSuccess();
        commenter = json.get("commenter") instanceof JsonObject ? Commenter.fromJson(json.get("commenter")) : null;
    }

    public static CommenterResponse create(JsonObject json) {
        return new CommenterResponse(json);
    }

    public static CommenterResponse parse(JsonObject json) {
        return create(json);
    }

    public boolean isValid() {
        return ok;
    }

    public Commenter commenter() {
        return commenter;
    }
}
