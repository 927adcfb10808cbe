/*
 * Turns the entries of a program element's shared-document array into SharedDocument objects and
 * returns them in a name-sorted set. extract loops over the array and hands each entry to parse.
 * The TreeSet it fills calls compareTo, so the set's order and its duplicate detection come from
 * name then id, while equals and hashCode look at the id alone.
 */
package com.teltetro.android.bo;

import android.support.annotation.NonNull;

import com.teltetro.wa.BerpField;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * A document shared with a program element, from its "sd" array:
 * {"i": 44, "n": "slides.pdf", "u": "https://radio.example/docs/44/slides.pdf"}.
 * Equality and hash use the id; ordering uses the name, then the id.
 */
public class SharedDocument implements IWithId, Serializable, Comparable<SharedDocument> {

    private static final long serialVersionUID = 1L;

    /**
     * Reads the "sd" array of a whole program element. No array gives an empty set; an entry
     * without "i" throws JSONException.
     */
    public static SortedSet<SharedDocument> extract(JSONObject element) throws JSONException {
        // TreeSet decides duplicates by compareTo. Entries with the same name and id keep only the
        // first, but the same id under two names gives two elements.
        SortedSet<SharedDocument> result = new TreeSet<>();
        JSONArray docs = element.optJSONArray(BerpField.SHARED_DOCUMENT);
        if (docs != null) {
            for (int i = 0; i < docs.length(); i++) {
                // Example: entries {"i": 44, "n": "slides.pdf"} and {"i": 12, "n": "agenda.pdf"}
                // come out as agenda.pdf, then slides.pdf.
                result.add(parse(docs.getJSONObject(i)));
            }
        }
        return result;
    }

    public static SharedDocument parse(JSONObject json) throws JSONException {
        SharedDocument doc = new SharedDocument();
        doc.setId(json.getLong(BerpField.SHARED_DOCUMENT_JSON_ID));
        doc.setName(json.optString(BerpField.SHARED_DOCUMENT_JSON_NAME));
        doc.setUrl(json.optString(BerpField.SHARED_DOCUMENT_JSON_URL));
        return doc;
    }

    private long id;
    private String name;
    private String url;

    @Override
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public int compareTo(@NonNull SharedDocument another) {
        // Requires a non-null name on both sides.
        int result = name.compareTo(another.getName());
        if (result == 0) {
            result = Long.compare(id, another.getId());
        }
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        return id == ((SharedDocument) obj).id;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into an int by XOR of its high and low halves; id 44 gives 44.
        return (int) (id ^ (id >>> 32));
    }

    @Override
    public String toString() {
        return "SharedDocument{id=" + id + ", name='" + name + "', url='" + url + "'}";
    }
}
