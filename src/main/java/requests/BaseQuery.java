/*
 * Base of the comment server's request bodies: the commenter's token and the page path, as a JSON
 * object (toJsonObject) or as its JSON text (toQueryString). Both stay null until set.
 */
package requests;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;

import rs.core.json.JsonUtils;

public class BaseQuery {
    private String commenterToken;
    private String path;

    public JsonObject toJsonObject() {
        Map<String, JsonElement> attrs = new LinkedHashMap<>();
        JsonUtils.putString(attrs, "commenterToken", this.commenterToken);
        JsonUtils.putString(attrs, "path", this.path);
        return new JsonObject(attrs);
    }

    public final String toQueryString() {
        return JsonUtils.stringify(toJsonObject());
    }

    public final void setCommenterToken(String value) {
        this.commenterToken = value;
    }

    public final void setPath(String value) {
        this.path = value;
    }
}
