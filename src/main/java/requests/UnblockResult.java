/*
 * Reply of the calls that only report success or an error (unblock, update-name, sign-in callbacks).
 */
package requests;

import kotlinx.serialization.json.JsonObject;

public final class UnblockResult extends BaseResult {
    private UnblockResult(JsonObject json) {
        super(json);
    }

    public static UnblockResult create(JsonObject json) {
        return new UnblockResult(json);
    }

    public static UnblockResult parse(JsonObject json) {
        return create(json);
    }

    public static UnblockResult fromJson(JsonObject json) {
        return create(json);
    }
}
