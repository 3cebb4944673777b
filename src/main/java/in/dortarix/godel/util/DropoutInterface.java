package in.dortarix.godel.util;

import org.json.JSONObject;

/**
 * Hears the reasons that DortarixDropoutAnalyser finds when a payment is dropped.
 */
public interface DropoutInterface {
    void dropResult(JSONObject reasons);
}
