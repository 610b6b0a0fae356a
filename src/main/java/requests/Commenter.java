/*
 * A commenter as the comments server describes it: its hex id and display name. Kept in settings
 * as the same JSON (toJson / fromJson).
 */
package requests;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonElementKt;
import kotlinx.serialization.json.JsonObject;

/**
 * Immutable pair of hex id and display name. toJson writes the same keys that fromJson reads.
 */
public final class Commenter {
    private final String id;
    private final String name;

    /**
     * Leaves the id null, for a commenter known only by name.
     */
    public Commenter(String name) {
        this(null, name);
    }

    public Commenter(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * Throws ClassCastException unless given a JSON object. A missing hex gives a null id, and a
     * missing name gives "".
     */
    public static Commenter fromJson(JsonElement json) {
        JsonObject o = (JsonObject) json;
        return new Commenter(BaseResult.string(o, "commenterHex"), BaseResult.string(o, "name", ""));
    }

    public JsonObject toJson() {
        Map<String, JsonElement> map = new LinkedHashMap<>();
        map.put("commenterHex", JsonElementKt.JsonPrimitive(id));
        map.put("name", JsonElementKt.JsonPrimitive(name));
        return new JsonObject(map);
    }

    /**
     * Gives just the display name, so concatenating a Commenter into text shows its name.
     */
    @Override
    public String toString() {
        return name;
    }
}
