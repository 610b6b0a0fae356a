/*
 * A list of comments from the comments server (a page of top-level comments, or a comment with
 * its replies): the comments, their commenters by hex (replies), the total count, whether the
 * asking commenter moderates the site, the subtree's root hex, and the domain it came from.
 */
package requests;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kotlinx.serialization.json.JsonArray;
import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;

public final class CommentTree extends BaseResult {
    private final List<CommentDto> comments = new ArrayList<>();
    private final Map<String, Commenter> replies = new HashMap<>();
    private final int count;
    private final boolean moderator;
    private final String rootHex;
    private String domain;

    private CommentTree(JsonObject json) {
        super(json);
        if (json.get("comments") instanceof JsonArray) {
            for (JsonElement e : (JsonArray) json.get("comments")) comments.add(new CommentDto((JsonObject) e));
        }
        if (json.get("commenters") instanceof JsonObject) {
            for (Map.Entry<String, JsonElement> e : ((JsonObject) json.get("commenters")).entrySet()) {
                replies.put(e.getKey(), Commenter.fromJson(e.getValue()));
            }
        }
        count = integer(json, "count");
        moderator = bool(json, "isModerator");
        rootHex = string(json, "rootHex");
    }

    public static CommentTree create(JsonObject json) {
        return new CommentTree(json);
    }

    public static CommentTree parse(JsonObject json) {
        return create(json);
    }

    public List<CommentDto> getComments() {
        return comments;
    }

    public Map<String, Commenter> getReplies() {
        return replies;
    }

    public int getCount() {
        return count;
    }

    public boolean isModerator() {
        return moderator;
    }

    public String getRootHex() {
        return rootHex;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String value) {
        domain = value;
    }
}
