/*
 * Votes on a comment: direction 1 up, -1 down, 0 takes the vote back.
 */
package requests;

public final class LikeCommentRequest extends BaseQuery {
    public void setCommentHex(String value) {
        put("commentHex", value);
    }

    public void setDirection(int value) {
        put("direction", value);
    }
}
