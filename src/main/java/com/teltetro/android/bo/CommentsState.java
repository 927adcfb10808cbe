package com.teltetro.android.bo;

/**
 * State of commentary for a broadcast/show
 */
public enum CommentsState {
    /**
     * Comment = off. No display nor possibility for user
     */
    Off,
    /**
     * Comment = display only. No possibility for user
     */
    DisplayOnly,
    /**
     * Enabled but user has to be authenticated
     */
    PostAuth,
    /**
     * Enabled for all users
     */
    PostAll;

    /**
     * True when this state equals any argument. A null array or no arguments gives false. Example:
     * PostAuth.in(PostAuth, PostAll) is true.
     */
    public boolean in(CommentsState... cs) {
        if (cs == null) {
            return false;
        }
        for (CommentsState c : cs) {
            if (this.equals(c)) {
                return true;
            }
        }
        return false;
    }
}
