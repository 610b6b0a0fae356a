/*
 * Lifts the signed-in user's block of a commenter.
 */
package requests;

public final class UnblockCommenterRequest extends BaseQuery {
    public void setCommenterHex(String value) {
        put("commenterHex", value);
    }
}
