/*
 * Converts flat lists of comment DTOs into trees of CommentItem. Each builder walks the list once.
 * It records every item by id in one map and each parent id's child list in another. It returns
 * only the items it treats as roots, and hangs every other item under its parent. A child list is
 * the same object in the map and on the parent item, so a reply listed before its parent still
 * ends up attached. createComment builds a single item from a posting response.
 */
package app.comments2

import app.comments.CommentItem
import app.comments.log.CommentTreeLogger
import app.core.Counts
import app.text.StringUtils
import requests.CommentResponse
import requests.Commenter
import java.util.HashMap

class CommentTreeBuilder {
    private var commenter: Commenter? = null
    /**
     * Depth cap: an item deeper than this is logged and kept out of every child list; the default
     * leaves depth unlimited.
     */
    private var maxLevel = Int.MAX_VALUE

    fun buildTree(
        list: kotlin.collections.List<requests.CommentDto>,
        commenterMap: kotlin.collections.Map<String, requests.Commenter>,
        ignoredCommentId: String? = null,
        landscapeId: String? = null
    ): List<CommentItem> {
        val result = ArrayList<CommentItem>()
        val hash = HashMap<String, CommentItem>()
        val childrenHash = HashMap<String, ArrayList<CommentItem>>()
        // A fresh formatter per call, since SimpleDateFormat is not thread-safe.
        val formatter = java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", java.util.Locale.US).apply { timeZone = java.util.TimeZone.getTimeZone("UTC") }
        for (c in list) {
            // A commenter id missing from commenterMap aborts the whole build with an exception
            // instead of yielding an item with no author.
            val commenter = commenterMap[c.getCommenterId()]
                ?: throw IllegalStateException("Commenter NOT found")
            val item = CommentItem()
            item.setCommenter(commenter)
            item.setText(c.getText())
            item.setId(c.getId())
            item.landscapeId = landscapeId

            item.setLikes(c.getLikes())
            item.setDislikes(c.getDislikes())
            item.setDeleted(c.getDeleted())
            item.setCommenterName(commenter.getName())

            // Plain text wins; only when it is empty and HTML exists is the HTML parsed and
            // flattened.
            if (item.getText().isEmpty() && c.getTextHtml().length > 0) {
                val spanned = androidx.core.text.HtmlCompat.fromHtml(c.getTextHtml(), 63)
                item.setText(StringUtils.toPlainText(spanned))
            }
            // Registered before branching so any later reply can find this item as its parent.
            hash[c.getId()] = item

            // Roots of the result are the hidden comments plus the one matching ignoredCommentId;
            // all others take the child branch.
            if (c.getHidden() || (ignoredCommentId != null && c.getId() == ignoredCommentId)) {
                // Only root items get a timestamp; a null parse result falls back to the current
                // time from Counts.
                if (c.getCreatedAt().length > 0) {
                    val date = formatter.parse(c.getCreatedAt()) ?: java.util.Date(Counts.now())
                    item.setCreatedAt(date.time)
                }
                val children = childrenHash[c.getId()]
                if (children != null) item.children = children
                // Replies the server has but this list lacks are loaded on demand: the row offers "More…" (state 3).
                if (c.getReplyCount() > 0) { item.isExpandable = true; item.state = 3 }
                result.add(item)
            } else {
                item.setParentId(c.getParentId())
                val parentId = c.getParentId()
                var children = childrenHash[parentId]
                // A parent not seen yet gets a new list, which the parent adopts later through the
                // leafChildren lookup.
                if (children == null) children = java.util.ArrayList()

                val parentItem = hash[parentId]
                if (parentItem != null) {
                    // Depth counts from the parent only if it was already built: parent level 2
                    // gives this item 3; otherwise level keeps its initial value.
                    item.level = parentItem.level + 1
                    if (item.level <= maxLevel) {
                        parentItem.children = children
                    }
                }

                if (item.level <= maxLevel) {
                    children.add(item)
                    childrenHash[parentId] = children
                    // If replies to this item came earlier in the list, their shared list becomes
                    // its children.
                    val leafChildren = childrenHash[item.getId()]
                    if (leafChildren != null) item.children = leafChildren
                } else {
                    CommentTreeLogger.info("CommentTreeBuilder", "build: filtering out $item")
                }
            }
        }
        return result
    }

    /**
     * Builds one item for a just-posted comment: text comes only from the response HTML, and
     * createdAt is stamped from ClockUtils.now().
     */
    fun createComment(commenter: Commenter, response: CommentResponse): CommentItem {
        val item = CommentItem()
        item.setCommenter(commenter)
        item.setId(response.getId())
        item.setText("")
        if (response.getText().length > 0) {
            val spanned = androidx.core.text.HtmlCompat.fromHtml(response.getText(), 63)
            item.setText(StringUtils.toPlainText(spanned))
        }
        item.setCreatedAt(Counts.now())
        return item
    }

    /**
     * Rebuilds the subtree below an existing item. The DTO with the parent's id is the single root
     * and copies its level and parentId, so it fits back into the outer tree. Other DTOs attach as
     * in buildTree, with no depth cap or hidden handling.
     */
    fun buildReplies(
        parent: CommentItem,
        list: kotlin.collections.List<requests.CommentDto>,
        commenterMap: kotlin.collections.Map<String, requests.Commenter>
    ): List<CommentItem> {
        val result = ArrayList<CommentItem>()
        val hash = HashMap<String, CommentItem>()
        val childrenHash = HashMap<String, ArrayList<CommentItem>>()
        val formatter = java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").apply { timeZone = java.util.TimeZone.getTimeZone("UTC") }
        for (c in list) {
            val commenter = commenterMap[c.getCommenterId()]
                ?: throw IllegalStateException("Commenter NOT found")
            val item = CommentItem()
            item.setCommenter(commenter)
            item.setText(c.getText())
            item.setId(c.getId())
            item.setLikes(c.getLikes())
            item.setDislikes(c.getDislikes())
            item.setCommenterName(commenter.getName())
            if (item.getText().isEmpty() && c.getTextHtml().length > 0) {
                val spanned = androidx.core.text.HtmlCompat.fromHtml(c.getTextHtml(), 63)
                item.setText(StringUtils.toPlainText(spanned))
            }
            hash[c.getId()] = item

            if (c.getId() == parent.getId()) {
                item.level = parent.level
                item.setParentId(parent.getParentId())
                if (c.getCreatedAt().length > 0) {
                    val date = formatter.parse(c.getCreatedAt())
                    // A null parse result is stored as 0 rather than the current time.
                    item.setCreatedAt(date?.time ?: 0L)
                }
                val children = childrenHash[c.getId()]
                if (children != null) item.children = children
                result.add(item)
            } else {
                item.setParentId(c.getParentId())
                val parentId = c.getParentId()
                var children = childrenHash[parentId]
                if (children == null) children = java.util.ArrayList()

                val parentItem = hash[parentId]
                if (parentItem != null) {
                    item.level = parentItem.level + 1
                    parentItem.children = children
                }

                children.add(item)
                childrenHash[parentId] = children
                val leafChildren = childrenHash[item.getId()]
                if (leafChildren != null) item.children = leafChildren
            }
        }
        return result
    }

    fun setCommenter(commenter: Commenter) {
        this.commenter = commenter
    }

}
