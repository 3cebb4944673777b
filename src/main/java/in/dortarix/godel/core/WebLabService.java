/*
 * Answers isEnabled from a rules object, the config's "weblab" entry. setAttributes fixes the
 * rules for the session; until it runs, each isEnabled reads them from ConfigService's current
 * config. disableGodel hands the reason to SessionInfo.
 */
package in.dortarix.godel.core;

import android.content.Context;

import in.dortarix.godel.util.SessionInfo;

import org.json.JSONObject;

/**
 * Feature switches: the config's "weblab" object. A feature is on unless the rules set it to
 * false; setAttributes fixes the rules for the session.
 */
public class WebLabService {
    private static WebLabService instance;
    /**
     * Null until setAttributes. resetSingleton drops it together with the instance.
     */
    private JSONObject sessionRules;

    public static synchronized WebLabService getInstance() {
        if (instance == null) {
            instance = new WebLabService();
        }
        return instance;
    }

    public void resetSingleton() {
        synchronized (WebLabService.class) {
            instance = null;
        }
    }

    public JSONObject getWebLabRules(ConfigService configService) {
        JSONObject rules = configService.getJSONObject("weblab");
        return rules != null ? rules : new JSONObject();
    }

    public void setAttributes(Context context, ConfigService configService) {
        // Takes the weblab object as the config holds it now. A later renewal or updatePiConfig
        // replaces the config object and so does not reach these rules.
        sessionRules = getWebLabRules(configService);
    }

    public boolean isEnabled(String feature) {
        JSONObject rules = sessionRules != null ? sessionRules : getWebLabRules(ConfigService.getInstance());
        // A feature missing from the rules is on, so {"sms": false} turns off only sms.
        return rules.optBoolean(feature, true);
    }

    public void disableGodel(String reason) {
        SessionInfo.getInstance().disableGodel(reason);
    }
}
