/*
 * Reply to posting a comment: the new comment's hex and its text as HTML.
 */
package requests;

import kotlinx.serialization.json.JsonObject;

public final class CommentResponse extends BaseResult {
    private final String id;
    private final String text;

    private CommentResponse(JsonObject json) {
        super(json);
        id = string(json, "commentHex");
        text = string(json, "html", "");
    }

    public static CommentResponse create(JsonObject json) {
        return new CommentResponse(json);
    }

    public String getId() {
        return id;
    }

    public String getText() {
        return text;
    }
}
