/*
 * Asks the comments server for one comment and all the replies under it.
 */
package requests;

public final class SubTreeCommentListRequest extends BaseQuery {
    public void setParentHex(String value) {
        put("parentHex", value);
    }
}
