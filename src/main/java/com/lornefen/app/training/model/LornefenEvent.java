package com.lornefen.app.training.model;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * What the models post on EventBus: a name, and optionally the parsed answer as a map and as JSON.
 */
public class LornefenEvent {
    public String eventName;
    public Map<String, Object> data;
    public JSONObject obj;

    public LornefenEvent(String eventName) {
        this.eventName = eventName;
    }

    public LornefenEvent(String eventName, Map<String, Object> data) {
        this.eventName = eventName;
        this.data = data;
    }

    public LornefenEvent(String eventName, Map<String, Object> data, JSONObject obj) {
        this(eventName, data);
        this.obj = obj;
    }

    /**
     * A single value, such as the skill area id, is carried under "data".
     */
    public LornefenEvent(String eventName, Object value) {
        this(eventName, new HashMap<String, Object>());
        this.data.put("data", value);
    }
}
