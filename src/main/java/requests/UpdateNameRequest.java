/*
 * Sets the signed-in commenter's display name.
 */
package requests;

public final class UpdateNameRequest extends BaseQuery {
    private String name;

    public String getName() {
        return name;
    }

    public void setName(String value) {
        name = value;
        put("name", value);
    }
}
