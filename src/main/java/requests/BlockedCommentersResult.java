/*
 * The commenters the signed-in user has blocked.
 */
package requests;

import java.util.ArrayList;
import java.util.List;

import kotlinx.serialization.json.JsonArray;
import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;

/**
 * Reply listing the signed-in user's blocked commenters, parsed once in the constructor.
 */
public final class BlockedCommentersResult extends BaseResult {
    private final List<Commenter> commenters = new ArrayList<>();

    private BlockedCommentersResult(JsonObject json) {
        super(json);
        // A missing or non-array "commenters" leaves the list empty. Each element must be a JSON
        // object, or Commenter.fromJson's cast throws.
        if (json.get("commenters") instanceof JsonArray) {
            for (JsonElement e : (JsonArray) json.get("commenters")) commenters.add(Commenter.fromJson(e));
        }
    }

    public static BlockedCommentersResult create(JsonObject json) {
        return new BlockedCommentersResult(json);
    }

    /**
     * Returns the list itself, so callers share and can change it.
     */
    public List<Commenter> getCommenters() {
        return commenters;
    }
}
