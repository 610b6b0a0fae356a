/*
 * One comment in the comment tree the screen shows: its hex id, parent hex ("root" or null at top
 * level), text, commenter, nesting level (1 at top level), replies (children), creation time,
 * votes and flags, and the domain of the server it came from (shortId; null means the current
 * one). The code names some members twice (hex/id, parentHex/parentId, commenter/author,
 * creationTime/createdAt, likes/likeCount/voteCount, likeDirection/userVote); each pair is one
 * value. The reply rows also read whether the comment is the signed-in user's own (set by the
 * list that shows it), whether it has replies still to load (expandable, state 3) and a debug
 * line.
 */
package app.comments;

import java.util.ArrayList;
import java.util.List;

import requests.Commenter;

public final class CommentItem {
    private String hex;
    private String parentHex;
    private String text = "";
    private Commenter commenter;
    private String commenterName;
    private int level = 1;
    private List<CommentItem> children = new ArrayList<>();
    private long creationTime;
    private int likes;
    private int dislikes;
    private int likeDirection;
    private boolean deleted;
    private boolean moderator;
    private String landscapeId;
    private String shortId;
    private boolean own;
    private boolean expandable;
    private int state;

    public String getHex() { return hex; }
    public void setHex(String value) { hex = value; }
    public String getId() { return hex; }
    public void setId(String value) { hex = value; }

    public String getParentHex() { return parentHex; }
    public void setParentHex(String value) { parentHex = value; }
    public String getParentId() { return parentHex; }
    public void setParentId(String value) { parentHex = value; }

    public String getText() { return text; }
    public void setText(String value) { text = value; }

    public Commenter getCommenter() { return commenter; }
    public void setCommenter(Commenter value) { commenter = value; }
    public Commenter getAuthor() { return commenter; }

    public String getCommenterName() { return commenterName; }
    public void setCommenterName(String value) { commenterName = value; }

    public int getLevel() { return level; }
    public void setLevel(int value) { level = value; }

    public List<CommentItem> getChildren() { return children; }
    public void setChildren(List<CommentItem> value) { children = value; }

    public void addChild(CommentItem child) {
        child.setLevel(level + 1);
        children.add(child);
    }

    public long getCreationTime() { return creationTime; }
    public void setCreationTime(long value) { creationTime = value; }
    public void setCreatedAt(long value) { creationTime = value; }

    public int getLikes() { return likes; }
    public void setLikes(int value) { likes = value; }
    public int getLikeCount() { return likes; }
    public void setLikeCount(int value) { likes = value; }

    public int getDislikes() { return dislikes; }
    public void setDislikes(int value) { dislikes = value; }

    public int getLikeDirection() { return likeDirection; }
    public void setLikeDirection(int value) { likeDirection = value; }

    public boolean getDeleted() { return deleted; }
    public void setDeleted(boolean value) { deleted = value; }

    public boolean isModerator() { return moderator; }
    public void setModerator(boolean value) { moderator = value; }

    public String getLandscapeId() { return landscapeId; }
    public void setLandscapeId(String value) { landscapeId = value; }

    public int getVoteCount() { return likes; }
    public void setVoteCount(int value) { likes = value; }
    public int getUserVote() { return likeDirection; }
    public void setUserVote(int value) { likeDirection = value; }
    public List<CommentItem> getReplies() { return children; }

    public boolean isOwn() { return own; }
    public void setOwn(boolean value) { own = value; }
    public boolean isExpandable() { return expandable; }
    public void setExpandable(boolean value) { expandable = value; }
    public int getState() { return state; }
    public void setState(int value) { state = value; }

    public String getDebugInfo() { return "hex=" + hex + " parent=" + parentHex + " level=" + level + " likes=" + likes; }

    public String getShortId() { return shortId; }
    public void setShortId(String value) { shortId = value; }

    @Override
    public String toString() {
        return "CommentItem(" + hex + ", level " + level + ")";
    }
}
