/*
 * Models one comment on a broadcast read from JSON. parse turns a single object into a Comment and
 * copies an optional nested twitter block into a TwitterInfo. parseList wraps a page of comments,
 * with its total count, into a CommentList. Missing optional ids fall back to -1, so callers test
 * against NO_BROADCAST rather than null; getId and the URL suffix both use commentId.
 */
package com.teltetro.android.bo;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * BO for a single comment on a broadcast<br/>
 * Exemple JSON :
 * <pre>
 * {
 * "commentId" : 0,
 * "date" : 0,
 * "user" : "comment1",
 * "comment" : "comment1",
 * "commenterId" : 1,
 * "broadcastId" : 1,
 * "twitter" : {
 * "profileUrl" : "profileUrl",
 * "tweetId" : "tweetId",
 * "url" : "url",
 * "twittosId" : "twittosId"
 * }
 * }
 * </pre>
 */
public class Comment implements Dated, Illustrated, Serializable, IWithId {
    static final String USER = "user";
    static final String DATE = "date";
    static final String COMMENTID = "commentId";
    static final String COMMENT = "comment";
    public static final String COMMENTER_ID = "commenterId";
    public static final String BROADCAST_ID = "broadcastId";
    private String user;
    static final String ITEM = "item";
    static final String COUNT = "count";
    /**
     * Sentinel meaning the comment is tied to no broadcast; the field starts with it and parse
     * uses it when broadcastId is absent.
     */
    public static final long NO_BROADCAST = -1;
    private static final long serialVersionUID = 1L;

    /**
     * commentId, user and date are required and throw a JSONException when missing. date is a
     * count of epoch milliseconds, so 0 becomes the epoch instant. commenterId and broadcastId
     * default to -1 and comment defaults to an empty string.
     */
    public static Comment parse(JSONObject json) throws JSONException {
        Comment c = new Comment();
        c.setCommentId(json.getLong(COMMENTID));
        c.setUser(json.getString(USER));
        c.setComment(json.optString(COMMENT));
        c.setDate(new Date(json.getLong(DATE)));
        c.setCommenterId(json.optLong(COMMENTER_ID,-1L));
        c.setBroadcastId(json.optLong(BROADCAST_ID,NO_BROADCAST));
        // twitter stays null when the key is absent or not an object. Inside it, each of the four
        // fields becomes an empty string when missing, and the JSON key profileUrl fills
        // profileImageUrl.
        JSONObject twi = json.optJSONObject("twitter");
        if(twi!= null) {
            c.twitter = new TwitterInfo();
            c.twitter.profileImageUrl = twi.optString("profileUrl");
            c.twitter.tweetId = twi.optString("tweetId");
            c.twitter.url = twi.optString("url");
            c.twitter.twittosId = twi.optString("twittosId");
        }
        return c;

    }

    public static Comment parse(String json) throws JSONException {
        return parse(new JSONObject(json));
    }

    public static CommentList parseList(String complete) throws JSONException {
        JSONObject jsonObject = new JSONObject(complete);
        return parseList(jsonObject);
    }

    /**
     * count is mandatory even when no items follow. Comments are read from the item array, and
     * when that is missing or empty the comment array is tried instead, so {"count":0} yields an
     * empty list with count 0.
     */
    public static CommentList parseList(JSONObject json) throws JSONException {
        CommentList result = new CommentList();
        result.setCount(json.getInt(COUNT));
        JSONArray items = json.optJSONArray(ITEM);
        if(items== null||items.length()==0) {
            items = json.optJSONArray(COMMENT);
        }
        // Each element must be a JSON object; one that fails parse aborts the whole list with a
        // JSONException.
        if(items!=null) {
            for (int i = 0; i < items.length(); i++) {
                Comment info = parse(items.getJSONObject(i));
                result.getList().add(info);
            }
        }
        return result;
    }
    @Override
    public StringBuilder appendUrlPostFix(StringBuilder sb) {
        // Appends a path like "/comment/12" to the builder and returns the same builder.
        sb.append("/comment/");
        sb.append(commentId);
        return sb;
    }

    /**
     * The field is a boxed Long and is unboxed here. It cannot be null, because it starts as
     * NO_BROADCAST and its only setter takes a primitive.
     */
    public long getBroadcastId() {
        return broadcastId;
    }

    public void setBroadcastId(long broadcastId) {
        this.broadcastId = broadcastId;
    }

    /**
     * comment content
     */
    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    /**
     * commentId
     */

    public long getCommentId() {
        return commentId;
    }

    public void setCommentId(long commentId) {
        this.commentId = commentId;
    }

    /**
     * commenterId
     */

    public long getCommenterId() {
        return commenterId;
    }

    public void setCommenterId(long commenterId) {
        this.commenterId = commenterId;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.teltetro.android.bo.Dated#getDate()
     */
    @Override
    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.teltetro.android.bo.IWithId#getId()
     */
    @Override
    public long getId() {
        return commentId;
    }

    /**
     * user : user1
     */
    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }
    /**
     * comment content
     */
    private String comment;
    /**
     * Time/date of comment, read from a number of millis
     */
    private Date date;
    /**
     * optional broadcast/show where the comment was put.
     */
    private Long broadcastId = NO_BROADCAST;
    /**
     * Identifier of the comment
     */
    private long commentId;
    /**
     * Identifier of the comment author
     */
    private long commenterId;
    /**
     * Public and mutable; it is null unless parse found a twitter object.
     */
    public TwitterInfo twitter;

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return "Comment{" +
                "broadcastId=" + broadcastId +
                ", comment='" + comment + '\'' +
                ", commentId=" + commentId +
                ", commenterId=" + commenterId +
                ", date=" + date +
                ", user='" + user + '\'' +
                '}';
    }
}
