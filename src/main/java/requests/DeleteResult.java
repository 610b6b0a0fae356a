/*
 * Reply to a comment deletion.
 */
package requests;

import kotlinx.serialization.json.JsonObject;

/**
 * Reply to a comment deletion. Only success and message are read, built through create.
 */
public final class DeleteResult extends BaseResult {
    private DeleteResult(JsonObject json) {
        super(json);
    }

    public static DeleteResult create(JsonObject json) {
        return new DeleteResult(json);
    }
}
