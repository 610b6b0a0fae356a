/*
 * Reply to blocking a commenter.
 */
package requests;

import kotlinx.serialization.json.JsonObject;

/**
 * Reply to blocking a commenter. Only success and message are read, built through create.
 */
public final class BlockResult extends BaseResult {
    private BlockResult(JsonObject json) {
        super(json);
    }

    public static BlockResult create(JsonObject json) {
        return new BlockResult(json);
    }
}
