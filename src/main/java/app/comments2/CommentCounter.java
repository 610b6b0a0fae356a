/*
 * The comment count of a landscape page (top-level comments, as the server counts them) and
 * whether the signed-in commenter moderates the site.
 */
package app.comments2;

public final class CommentCounter {
    private int count;
    private boolean moderator;

    public int getCount() {
        return count;
    }

    public void setCount(int value) {
        count = value;
    }

    public boolean isModerator() {
        return moderator;
    }

    public void setModerator(boolean value) {
        moderator = value;
    }
}
