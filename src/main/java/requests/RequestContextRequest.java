/*
 * Asks the comments server where a comment sits: the top-level comment it hangs under.
 */
package requests;

public final class RequestContextRequest extends BaseQuery {
    public void setCommentHex(String value) {
        put("commentHex", value);
    }
}
