/*
 * One comment as the comments server sends it. getHidden() tells a top-level comment (its parent
 * is the page root), which the tree builder keeps out of every reply list.
 */
package requests;

import kotlinx.serialization.json.JsonObject;

public final class CommentDto {
    private final JsonObject json;

    public CommentDto(JsonObject json) {
        this.json = json;
    }

    public String getId() {
        return BaseResult.string(json, "commentHex");
    }

    public String getParentId() {
        return BaseResult.string(json, "parentHex", "root");
    }

    public String getCommenterId() {
        return BaseResult.string(json, "commenterHex");
    }

    public String getText() {
        return BaseResult.string(json, "markdown", "");
    }

    public String getTextHtml() {
        return BaseResult.string(json, "html", "");
    }

    public int getLikes() {
        return BaseResult.integer(json, "likes");
    }

    public int getDislikes() {
        return BaseResult.integer(json, "dislikes");
    }

    public boolean getDeleted() {
        return BaseResult.bool(json, "deleted");
    }

    /** How many replies the comment has on the server (a page of top-level comments carries none of them). */
    public int getReplyCount() {
        return BaseResult.integer(json, "childCount");
    }

    public boolean getHidden() {
        return "root".equals(getParentId());
    }

    public String getCreatedAt() {
        return BaseResult.string(json, "creationDate", "");
    }
}
