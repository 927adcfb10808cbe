package com.teltetro.android.bo;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of comments and the server's total count. Filled by Comment.parseList.
 */
public class CommentList {

    private final List<Comment> list = new ArrayList<>();

    private int count;

    public List<Comment> getList() {
        return list;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
