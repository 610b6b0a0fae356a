/*
 * Deletes a comment: the author's own, or any as a moderator.
 */
package requests;

public final class DeleteCommentRequest extends BaseQuery {
    public void setCommentHex(String value) {
        put("commentHex", value);
    }
}
