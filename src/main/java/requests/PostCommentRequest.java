/*
 * Posts a comment (parentHex "root") or a reply on a page (path) of a site (domain).
 */
package requests;

public final class PostCommentRequest extends BaseQuery {
    public void setDomainUrl(String value) {
        put("domain", value);
    }

    public void setComment(String value) {
        put("markdown", value);
    }

    public void setParentHex(String value) {
        put("parentHex", value);
    }
}
