package com.teltetro.android.bo;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class state that parse from JsonObject is mandatory.
 * To guaranty that parse from JsonObject is done in all subclasses, a subclass
 * can not be instanciate without passing a JsonObject or passing literaly by the String.
 * Just parse the object within the super call withing setters call.
 * <pre>
 *    public Foo(JSONObject json) {
 *         super(json);
 *         setFoo(json.getString("foo");
 *         setBar(json.getString("bar");
 *    }
 * </pre>
 */
public abstract class JsonParsable implements Serializable {
    public JsonParsable(){
        // No argument constructor
    }
    /**
     * A null object skips parse and leaves every field at its default. parse runs inside the
     * superclass constructor, before subclass field initializers, so an initializer can overwrite
     * what parse set.
     */
    public JsonParsable(JSONObject json) throws JSONException {
        if(json!= null){
           parse(json);
        }
    }

    /**
     * The string must hold a JSON object, otherwise JSONException is thrown before parse runs.
     */
    public JsonParsable(String json) throws JSONException {
        this(new JSONObject(json));
    }

    /**
     * Must be implemented in inherited object
     */
    protected abstract void parse(JSONObject json) throws JSONException ;
}
