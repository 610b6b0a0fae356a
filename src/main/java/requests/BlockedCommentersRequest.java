/*
 * Asks for the commenters the signed-in user has blocked.
 */
package requests;

public final class BlockedCommentersRequest extends BaseQuery {
}
