/*
 * Reply to a vote on a comment.
 */
package requests;

import kotlinx.serialization.json.JsonObject;

public final class CommentLikeResult extends BaseResult {
    private CommentLikeResult(JsonObject json) {
        super(json);
    }

    public static CommentLikeResult create(JsonObject json) {
        return new CommentLikeResult(json);
    }
}
