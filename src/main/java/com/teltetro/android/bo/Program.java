/*
 * Builds a Program, an ordered list of ProgramElement, from the item array of a JSON object.
 * Elements are parsed one after another through callbacks: each goes to ProgramElement.parse, and
 * the next starts only after the previous one reports success, so the list keeps the JSON order.
 * The listener gets the filled Program on success or the first error otherwise.
 */
package com.teltetro.android.bo;

import android.content.Context;

import com.android.volley.VolleyError;
import com.teltetro.android.config.bo.RemoteConfig;
import com.teltetro.android.dao.VolleyListener;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Content program on a channel.<br/>
 * Contains a List<ProgramElement> list to display sequentially on screen<br/>
 * Example : {"item":[
 * {"itemId":1,"title":"interviews","startDate":1455521040000,"duration":60,"show":"SANS DETOUR","deferred":false,"bookable":true}
 * ,...
 * ,{"itemId":-3,"time":1454947500000,"duration":120,"title":"interviews"
 * ,"bookable":false,"deferred":false}]}
 */
public class Program {
    private static final String PROGRAM = "program";
    private static final String PROGRAM_ITEM = "item";

    /**
     * getElements returns this list itself, so both the parse callbacks and any caller append to
     * the same program.
     */
    private final List<ProgramElement> elements = new LinkedList<ProgramElement>();

    /**
     * A null array gives an empty list. Any entry that is not a JSON object throws, which aborts
     * the whole parse before any element is processed.
     */
    private static List<JSONObject> from(JSONArray array) throws JSONException {
        if (array == null) {
            return new ArrayList<JSONObject>();
        }

        List<JSONObject> res = new ArrayList<JSONObject>(array.length());
        for (int i = 0; i < array.length(); i++) {
            res.add(array.getJSONObject(i));
        }

        return res;
    }

    public static void parse(Context context, RemoteConfig remoteConfig, String jsonString, VolleyListener<Program> listener) throws Exception {
        Program.parse(context, remoteConfig, new JSONObject(jsonString), listener);
    }

    public static void parse(Context context, RemoteConfig remoteConfig, JSONObject jsonObject, VolleyListener<Program> listener) throws Exception {
        Program program = new Program();
        JSONArray jsonArray = jsonObject.optJSONArray(PROGRAM_ITEM);

        // Without an item array, the listener receives an empty Program at once and no element is
        // parsed.
        if (jsonArray == null) {
            listener.onResponse(program);
            return;
        }

        List<JSONObject> from = from(jsonArray);

        parse(context, remoteConfig, program, from, listener);
    }

    // Asynchronous method: parses the first remaining element, then recurses on the rest
    public static void parse(final Context context, final RemoteConfig remoteConfig, final Program program, final List<JSONObject> remaining,
                             final VolleyListener<Program> listener) {
        // Base case of the recursion: an empty or null remainder delivers the program, which now
        // holds every parsed element in order.
        if (remaining == null || remaining.isEmpty()) {
            listener.onResponse(program);
            return;
        }

        ProgramElement.parse(context, remoteConfig, remaining.get(0), new VolleyListener<ProgramElement>() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // The error is forwarded and no further elements are parsed; this path does not
                // deliver the partly filled program.
                listener.onErrorResponse(error);
            }

            @Override
            public void onResponse(ProgramElement response) {
                program.getElements().add(response);
                // With one element left, the remainder becomes null to end the chain. Otherwise a
                // view of the list without its head is passed on, so three items take three
                // callbacks before the final onResponse.
                if (remaining.size() <= 1) {
                    Program.parse(context, remoteConfig, program, null, listener);
                } else {
                    List<JSONObject> subList = remaining.subList(1, remaining.size());
                    Program.parse(context, remoteConfig, program, subList, listener);
                }
            }
        });
    }

    public List<ProgramElement> getElements() {
        return elements;
    }
}
