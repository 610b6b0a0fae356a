/*
 * Shadow-bans a commenter on a site (moderators only): no one else sees the commenter's comments.
 */
package requests;

public final class BanCommenterRequest extends BaseQuery {
    public BanCommenterRequest(String commenterToken, String commenterHex) {
        setCommenterToken(commenterToken);
        put("commenterHex", commenterHex);
    }
}
