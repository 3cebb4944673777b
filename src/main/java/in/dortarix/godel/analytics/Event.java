/*
 * Builder-style analytics event. Each setter returns this so calls can be chained, and toJSON
 * turns the four fields plus a timestamp into one JSON object.
 */
package in.dortarix.godel.analytics;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One analytics event: where it comes from (category), what happened (action), and a label with
 * its value.
 */
public class Event {
    private Category category;
    private Action action;
    private String label;
    private String value;
    /**
     * Set when the Event is constructed, not when toJSON is called, so it records when the event
     * was tracked.
     */
    private final long at = System.currentTimeMillis();

    public enum Category {
        GODEL,
        UI,
        ACS,
        CONFIG
    }

    public enum Action {
        INFO,
        CLICK,
        CHECK,
        FALLBACK,
        OTHER,
        PREFERENCES,
        ASYNC
    }

    public Event setCategory(Category category) {
        this.category = category;
        return this;
    }

    public Event setAction(Action action) {
        this.action = action;
        return this;
    }

    public Event setLabel(String label) {
        this.label = label;
        return this;
    }

    public Event setValue(String value) {
        this.value = value;
        return this;
    }

    public JSONObject toJSON() throws JSONException {
        // Fields left null are omitted, because putting a null value removes the key.
        return new JSONObject().put("category", category).put("action", action).put("label", label)
                .put("value", value).put("at", at);
    }
}
