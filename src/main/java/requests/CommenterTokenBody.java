/*
 * Body of the calls that carry only the commenter token (commenter/self).
 */
package requests;

public final class CommenterTokenBody extends BaseQuery {
    public CommenterTokenBody(String token) {
        setCommenterToken(token);
    }
}
