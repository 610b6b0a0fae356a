/*
 * Blocks a commenter for the signed-in user, naming the comment it was blocked from.
 */
package requests;

public final class BlockCommenterRequest extends BaseQuery {
    public void setCommenterHex(String value) {
        put("commenterHex", value);
    }

    public void setCommentHex(String value) {
        put("commentHex", value);
    }
}
