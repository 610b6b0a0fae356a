/*
 * Base of the comments server's request bodies: keeps the fields set so far, in order, and turns
 * them into the JSON object that is sent (toJson and toJsonObject are the same object,
 * toQueryString its text; subclasses such as PagedQuery add fields by overriding toJsonObject).
 */
package requests;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonElementKt;
import kotlinx.serialization.json.JsonObject;

public class BaseQuery {
    private final Map<String, JsonElement> fields = new LinkedHashMap<>();
    private String commenterToken;

    protected final void put(String key, String value) {
        fields.put(key, JsonElementKt.JsonPrimitive(value));
    }

    protected final void put(String key, int value) {
        fields.put(key, JsonElementKt.JsonPrimitive(value));
    }

    public final String getCommenterToken() {
        return commenterToken;
    }

    public final void setCommenterToken(String value) {
        commenterToken = value;
        put("commenterToken", value);
    }

    public final void setPath(String value) {
        put("path", value);
    }

    public JsonObject toJsonObject() {
        return new JsonObject(new LinkedHashMap<>(fields));
    }

    public final JsonObject toJson() {
        return toJsonObject();
    }

    public final String toQueryString() {
        return toJsonObject().toString();
    }
}
