package com.teltetro.android.bo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Broadcast ids and the total count across all pages: {"count": 3, "item": [1001, 1002, 1003]}.
 * No "item" gives an empty list; no "count" gives the length of "item".
 */
public class IdList {

    public static IdList parse(JSONObject json) throws JSONException {
        IdList result = new IdList();
        JSONArray items = json.optJSONArray(Comment.ITEM);
        if (items != null) {
            for (int i = 0; i < items.length(); i++) {
                result.getIds().add(items.getLong(i));
            }
        }
        result.setCount(json.optInt(Comment.COUNT, result.getIds().size()));
        return result;
    }

    private final List<Long> ids = new ArrayList<>();

    private int count;

    public List<Long> getIds() {
        return ids;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
