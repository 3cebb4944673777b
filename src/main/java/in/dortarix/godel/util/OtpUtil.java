/*
 * Matches SMS messages against OTP rules read from ConfigService under "otp_rules" and pulls the
 * OTP out with each rule's regex and capture group. extractOtp walks the rules in order and passes
 * the first full match to buildOtpSms; when no rule resolves it may report the message through
 * checkUnmatchedTemplate, and it may log payment status from "status_rules". findOtpInInbox feeds
 * inbox messages newer than a given time through extractOtp, first for the given bank and then for
 * "DORTARIX", and skips messages already recorded by markSmsProcessed. The processed list lives in
 * KeyValueStore under "msgID" as comma-joined ids, capped at ten and cached per instance in
 * smsIdList.
 */
package in.dortarix.godel.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import in.dortarix.godel.analytics.Event;
import in.dortarix.godel.analytics.GodelTracker;
import in.dortarix.godel.core.ConfigService;
import in.dortarix.godel.core.OtpSms;
import in.dortarix.godel.core.WebLabService;
import in.dortarix.godel.ui.OTPFragment;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OtpUtil {
    private static final String TAG = OtpUtil.class.getName();
    private final Context context;
    /**
     * Lazily filled cache of the "msgID" store entry; null until isSmsIdProcessed first runs.
     */
    private List<String> smsIdList;
    private KeyValueStore store;

    public OtpUtil(Context context) {
        this.context = context;
        this.store = new KeyValueStore(context);
    }

    public static boolean isValidJson(JSONObject data){
        // JSONObject.NULL is the org.json sentinel for JSON null, so it is rejected along with a
        // Java null.
        return data != null && data != JSONObject.NULL;
    }

    public static boolean isNotEmpty(JSONObject data) {
        return isValidJson(data) && data.length() > 0;
    }

    private boolean isNewSms(OtpSms sms) {
        // A message counts as seen if either its inbox id or its content key (md5 of body and
        // time) was recorded, so a message recorded under one form is still skipped when looked up
        // with the other.
        return !isSmsIdProcessed(sms.getId()) && !isSmsIdProcessed(smsKey(sms));
    }

    private boolean matchesMessageRule(String message, Map<String, Object> rule) {
        // The "matches" block carries a single "message" regex, while the sender side of the same
        // block is a list; a missing "message" means the rule never matches.
        Map matchesBlock = (Map) rule.get("matches");
        String matchesMessage = (String) matchesBlock.get("message");
        if (matchesMessage != null) {
            return matchesMessage(message, matchesMessage);
        } else {
            return false;
        }
    }

    /**
     * The id list is read from the store on the first call only; saveSmsId keeps that copy up to
     * date for the life of this instance.
     */
    private boolean isSmsIdProcessed(String smsId) {
        if (this.smsIdList == null) {
            String smsIds = store.getString("msgID", "");
            smsIdList = Arrays.asList(smsIds.split(","));
        }

        return smsIdList.contains(smsId);
    }

    private void saveSmsId(String smsId) {
        if (smsId == null) {
            DortarixLogger.debug(TAG, "Can't set null to SMS ID List (Ignoring)");
            return;
        }

        // Reads the stored string rather than the cache, then replaces the cache below so both
        // agree after the write.
        String msgId = store.getString("msgID", "");
        ArrayList<String> smsIds = new ArrayList<String>(Arrays.asList(msgId.split(",")));

        DortarixLogger.debug(TAG, "List of SMS ids: " + smsIds);
        if (!smsIds.contains(smsId)) {
            // Keeps at most ten ids: with ten stored, the oldest at index 0 is dropped before
            // appending, so the list stays at ten.
            if (smsIds.size() >= 10) {
                DortarixLogger.debug(TAG, "List of SMS ID's ID popped:: " + smsIds.get(0));
                smsIds.remove(0);
            }
            smsIds.add(smsId);

            String modifiedIds = joinSmsIds(smsIds);
            store.putString("msgID", modifiedIds);
            smsIdList = smsIds;
            DortarixLogger.debug(TAG, "Modified List of SMS ids: " + smsIds);
        } else {
            DortarixLogger.debug(TAG, "SMS with ID: " + smsId + " has been already processed");
        }
    }

    private String maskDigits(String body){
        // For example "OTP is 482913" becomes "OTP is XXXXXX", so messages that differ only in
        // their digits compare as equal.
        return body.replaceAll("[0-9]", "X");
    }

    private String joinSmsIds(ArrayList<String> smsIds) {
        // Returns null for an empty list; saveSmsId always appends before calling, so it never
        // gets that case.
        if (smsIds.size() <= 0)
            return null;

        String delimiter = ",";

        // For ["a", "b", "c"] the loop builds "a,b,c".
        String modifiedIds = smsIds.get(0) + "";
        for (int i = 1; i < smsIds.size(); i++) {
            modifiedIds = modifiedIds + delimiter + smsIds.get(i);
        }

        return modifiedIds;
    }

    private boolean matchesSenderRule(String sender, Map<String, Object> rule) {
        Map matchesBlock = (Map<String, Object>) rule.get("matches");
        // Sender patterns are a list; any one of them matching is enough.
        List matchesSender = (List) matchesBlock.get("sender");
        if (matchesSender != null) {
            return matchesSender(sender, matchesSender);
        } else {
            return false;
        }
    }

    public int getOtpTimeout(String bankName) {
        List<Map<String, Object>> rules;
        try {
            rules = jsonArrayToList(ConfigService.getInstance().getJSONArray("otp_rules"));
            int defaultTimeout = 60 * 1000;
            for(Map<String, Object> rule: rules){
                // The rule's bank is upper-cased by getBankName, so the comparison ignores the
                // caller's case; a null bankName throws here and ends in the 60 second fallback.
                if(bankName.toUpperCase().equals(getBankName(rule))) {
                    // The configured value is in seconds: an otp_timeout of 30 gives 30000 ms. A
                    // matching rule without the key is passed over and later rules are still
                    // checked.
                    Integer otpTimeout = (Integer) rule.get("otp_timeout");
                    if(null != otpTimeout){
                        return otpTimeout * 1000;
                    }
                }
            }
            return defaultTimeout;
        } catch (Exception e) {
            DortarixLogger.error(TAG, "Failed to get otp timeout from rules ", e);
            return 60_000;
        }
    }

    private void logPaymentStatus(String sender, String message, Date date, String bankName) {
        List<Map<String, Object>> rules;
        try {
            rules = jsonArrayToList(ConfigService.getInstance().getJSONArray("status_rules"));
            for (Map<String, Object> rule : rules) {
                // Uses the same branch order as extractOtp, but does not stop at the first hit:
                // every matching rule logs its status.
                if (bankMatches(bankName, rule) && matchesSenderRule(sender, rule)
                        && matchesMessageRule(message, rule)) {
                    DortarixLogger.logEvent(TAG, "payment_status_detected", (rule.get("status") + ""));
                } else if (bankMatches(bankName, rule)) {
                    DortarixLogger.info(TAG, "payment status not found");
                } else if (!"unknown_bank".equals(bankName)) {
                    continue;
                } else if (matchesSenderRule(sender, rule) && matchesMessageRule(message, rule)) {
                    DortarixLogger.logEvent(TAG, "payment_status_detected", (rule.get("status") + ""));
                } else {
                    DortarixLogger.info(TAG, "payment status not found");
                }


            }
        } catch (Exception e) {
            DortarixLogger.error(TAG, "Failed to run rules trying to extract status messages", e);
        }
    }

    private String smsKey(OtpSms msgInfo) {
        // Content-based key for messages without an inbox id; md5 lower-cases its input first, so
        // the key ignores the case of the body.
        return md5(msgInfo.getSms() + msgInfo.getReceivedTime().getTime());
    }

    private boolean bankMatches(String expected, Map<String, Object> rule) {
        String actual = getBankName(rule);
        // getBankName returns null for a rule without "bank", and equalsIgnoreCase(null) is false,
        // so such rules never match by bank.
        return expected.equalsIgnoreCase(actual);
    }

    private void checkUnmatchedTemplate(String bankName, String sender, String message){
        // The masked text is what gets compared and reported, so no digits from the SMS leave the
        // device through these events.
        String maskedMessage = maskDigits(message);
        try {
            JSONObject js = ConfigService.getInstance().getJSONObject("sms_template_config");
            if (isValidJson(js)) {
                String fly_sender = js.getString("sender_pattern");
                String fly_template = js.getString("message_pattern");
                // Unlike the OTP rules, which use find, these patterns use matches and must cover
                // the whole sender and the whole message.
                Matcher senderMatcher = Pattern.compile(fly_sender).matcher(sender);
                Matcher messageMatcher = Pattern.compile(fly_template).matcher(message);
                // Comparing with the last reported masked message stops the same template from
                // being reported twice in a row.
                if (senderMatcher.matches() && messageMatcher.matches() && !OTPFragment.lastOtp.equalsIgnoreCase(maskedMessage)) {
                    if (js.getBoolean("sms_fly")) {
                        // The event carrying the sender and masked text is sent only when the
                        // "sendSmsEvent" flag is on and logging is not disabled; the other branch
                        // sends a fixed text without message content.
                        if(WebLabService.getInstance() != null && WebLabService.getInstance().isEnabled("sendSmsEvent") && !SessionInfo.getInstance().isLoggingDisabled()) {
                            Event smsEvent = new Event()
                                    .setCategory(Event.Category.GODEL)
                                    .setAction(Event.Action.INFO)
                                    .setLabel("sms_unmatched_fly")
                                    .setValue("From ::" + sender + " --- Message : " + maskedMessage);
                            GodelTracker.getInstance().trackEvent(smsEvent);
                        }
                    } else {
                        Event smsEvent = new Event()
                                .setCategory(Event.Category.GODEL)
                                .setAction(Event.Action.INFO)
                                .setLabel("otp_similiar_unmatched_message")
                                .setValue("A message found which is similiar to OTP template but not enlisted in config");
                        GodelTracker.getInstance().trackEvent(smsEvent);
                    }
                    // Updated whenever both patterns match, even if the gated event above was not
                    // sent.
                    OTPFragment.lastOtp = maskedMessage;
                }
            }
        }catch (Exception e){
            DortarixLogger.error(TAG, "Exception while Checking SMS Template for unmatched message", e);
        }
    }

    public String readInboxSms(String selection) {
        // Reading this provider requires the SMS read permission; without it the query throws and
        // the method returns null.
        Uri uri = Uri.parse("content://sms/inbox");
        String[] reqCols = new String[]{"address", "body", "date"};

        JSONArray arr_json = new JSONArray();

        Cursor cur = null;
        try {
            ContentResolver cr = context.getContentResolver();
            // The caller's selection is used as is, with no selection arguments; rows come newest
            // first.
            cur = cr.query(uri, reqCols, selection, null, "date DESC");
            while (cur.moveToNext()) {
                JSONObject json = new JSONObject();
                json.put("sender", cur.getString(0));
                json.put("message", cur.getString(1));
                json.put("time", cur.getLong(2));
                arr_json.put(json);
            }
            // Returns a JSON array of {sender, message, time} objects, "[]" when nothing matches,
            // and null on any exception, including a null cursor.
            return arr_json.toString();
        } catch (Exception e) {
            DortarixLogger.error(TAG, "Exception while trying to read previous sms from Inbox: ", e);
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
        return null;
    }

    public static Map<String, Object> jsonToMap(JSONObject json) throws JSONException {
        Map<String, Object> retMap = new HashMap<String, Object>();

        // Nested objects and arrays are converted recursively through jsonValueToJava, so the map
        // holds only Maps, Lists, primitives and null.
        Iterator<String> iterator = json.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            retMap.put(key, jsonValueToJava(json.get(key)));
        }
        return retMap;
    }

    public OtpSms extractOtp(String sender, String message, Date time, String bankName) {
        List<Map<String, Object>> rules;
        try {
            // Rule order matters: the first rule that fully matches decides the result, even if
            // buildOtpSms then returns null.
            rules = jsonArrayToList(ConfigService.getInstance().getJSONArray("otp_rules"));

            // Stays true when no rule names this bank (for a known bank), so such messages never
            // reach checkUnmatchedTemplate; it turns false when the bank matches but sender or
            // message does not.
            boolean resolved = true;
            for (Map<String, Object> rule : rules) {
                if (bankMatches(bankName, rule) && matchesSenderRule(sender, rule)
                        && matchesMessageRule(message, rule)) {
                    return buildOtpSms(message, rule, time);
                } else if (bankMatches(bankName, rule)) {
                    resolved = false;
                } else if (!"unknown_bank".equals(bankName)) {
                    continue;
                } else if (matchesSenderRule(sender, rule) && matchesMessageRule(message, rule)) {
                    return buildOtpSms(message, rule, time);
                } else {
                    resolved = false;
                }


            }
            if (resolved == false) {
                checkUnmatchedTemplate(bankName, sender, message);
            }
            // Status logging only runs when no OTP was returned above, the "log_status_messages"
            // flag is on and logging is not disabled.
            if (WebLabService.getInstance() != null && !SessionInfo.getInstance().isLoggingDisabled() && WebLabService.getInstance().isEnabled("log_status_messages")) {
                logPaymentStatus(sender, message, time, bankName);
            }
            return null;
        } catch (Exception e) {
            DortarixLogger.error(TAG, "Failed to run rules trying to extract OTP", e);
            return null;
        }
    }

    private String getBankName(Map<String, Object> rule) {
        // Upper-cased so comparisons against a caller's name can ignore case; null when the rule
        // has no "bank".
        return rule.get("bank") != null ? rule.get("bank").toString().toUpperCase() : null;
    }

    private OtpSms buildOtpSms(String message, Map<String, Object> rule, Date time) {
        String otpRegex = (String) rule.get("otp");
        String bankName = ((String) rule.get("bank")).toUpperCase();
        // The OTP regex is case-insensitive and found anywhere in the message; only the first
        // occurrence is used.
        Pattern regexPattern = Pattern.compile(otpRegex, Pattern.CASE_INSENSITIVE);
        Matcher otpMatcher = regexPattern.matcher(message);

        // Group 0 is the whole match; with "otp" of "code (\d{6})" and group 1, "Your code 482913"
        // yields "482913".
        int groupId = rule.containsKey("group") ? ((Integer) rule.get("group")).intValue() : 0;

        OtpSms smsInfo = new OtpSms();
        smsInfo.setSms(message);
        smsInfo.setReceivedTime(time);

        if (otpMatcher.find()) {
            // A group number above groupCount cannot be read: for a regex with one group, a
            // configured group of 2 fails here.
            if (groupId <= otpMatcher.groupCount()) {
                smsInfo.setBank(bankName);
                smsInfo.setOtp(otpMatcher.group(groupId));
                Event extractOtpEvent = new Event()
                        .setCategory(Event.Category.GODEL)
                        .setAction(Event.Action.INFO)
                        .setLabel("otp_detected");
                GodelTracker.getInstance().trackEvent(extractOtpEvent);
                return smsInfo;
            } else {
                Event otpGroupIssueEvent = new Event()
                        .setCategory(Event.Category.GODEL)
                        .setAction(Event.Action.INFO)
                        .setLabel("otp_group_issue")
                        .setValue("Message matched rule for " + bankName + " but illegal group " + groupId + " " + otpMatcher.groupCount());
                GodelTracker.getInstance().trackEvent(otpGroupIssueEvent);
            }
        }

        // Reached both when the regex finds nothing and after a group issue, so the latter sends
        // two events before returning null.
        Event otpOrStatusDetectionEvent = new Event()
                .setCategory(Event.Category.GODEL)
                .setAction(Event.Action.INFO)
                .setLabel("otp_or_status_detection_issue")
                .setValue("Message matched rule for " + bankName + " but could not retrieve the OTP");
        GodelTracker.getInstance().trackEvent(otpOrStatusDetectionEvent);
        return null;
    }

    private boolean matchesMessage(String message, String rulePattern) {
        // Case-insensitive find, so the rule pattern may match anywhere in the message.
        Pattern regexPattern = Pattern.compile(rulePattern, Pattern.CASE_INSENSITIVE);
        Matcher ruleMatcher = regexPattern.matcher(message);

        if (ruleMatcher.find()) {
            DortarixLogger.debug(TAG, "Matched message rule " + rulePattern);
            return true;
        }

        DortarixLogger.debug(TAG, "Failed to match message rule " + rulePattern);
        return false;
    }

    private boolean matchesSender(String sender, List<String> rulePatterns) {
        for (String rulePattern : rulePatterns) {
            Pattern regexPattern = Pattern.compile(rulePattern, Pattern.CASE_INSENSITIVE);
            Matcher ruleMatcher = regexPattern.matcher(sender);
            if (ruleMatcher.find()) {
                DortarixLogger.debug(TAG, "Matched sender rule " + rulePattern);
                return true;
            }
            DortarixLogger.debug(TAG, "Failed to match sender rule " + rulePattern);
        }
        // An empty pattern list never matches.
        return false;
    }

    /*
     * Lower-cases the input and returns its MD5 digest as a 32 character hex string.
     */
    public static String md5(String source) {
        source = source.toLowerCase();
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest
                    .getInstance("MD5");
            digest.update(source.getBytes());
            // BigInteger drops leading zeros, so a digest starting with byte 0x0a gives 31 hex
            // digits; the loop pads back to 32. getBytes uses the platform default charset.
            String hash = new BigInteger(1, digest.digest()).toString(16);
            while (hash.length() < 32) hash = "0" + hash;
            return hash;
        } catch (Exception e) {
            DortarixLogger.error(TAG, "Exception Caught during calculating MD5Sum ", e);
            return null;
        }
    }

    public OtpSms findOtpInInbox(String bankName, long afterTime) {
        Uri uri = Uri.parse("content://sms/inbox");
        String[] reqCols = new String[]{"_id", "address", "body", "date"};

        Cursor cur = null;
        try {
            ContentResolver cr = context.getContentResolver();
            // afterTime is in milliseconds, the same unit as the provider's "date" column.
            String selection = "date > ?";
            String[] selectionArgs = new String[]{"" + afterTime};
            cur = cr.query(uri, reqCols, selection, selectionArgs, "date DESC");
            // Rows arrive newest first, so the first unprocessed match returned is the most recent
            // OTP.
            while (cur.moveToNext()) {
                DortarixLogger.debug(TAG, "From: " + cur.getString(1) + " : " +
                        cur.getString(2) + " " + cur.getLong(3));

                String sender = cur.getString(1);
                String message = cur.getString(2);

                DortarixLogger.debug(TAG, "Looking at message " + message);
                OtpSms resp = extractOtp(sender, message, new Date(cur.getLong(3)),
                        bankName);
                if (resp == null) {
                    // If the given bank finds nothing, the rules for "DORTARIX" are tried as a
                    // fallback.
                    resp = extractOtp(sender, message, new Date(cur.getLong(3)), "DORTARIX");
                }

                if (resp != null) {
                    // The inbox row id replaces the content key for duplicate checks; the returned
                    // message is not recorded here, markSmsProcessed does that.
                    resp.setId(String.valueOf(cur.getLong(cur.getColumnIndex("_id"))));
                    if (!isNewSms(resp)) {
                        continue;
                    }

                    return resp;
                }
            }
        } catch (Exception e) {
            DortarixLogger.error(TAG, "Exception while trying to read previous sms from Inbox: ", e);
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
        return null;
    }

    public void markSmsProcessed(OtpSms msgInfo) {
        // Messages without an inbox id are recorded by their content key, matching the second
        // check in isNewSms.
        String id = msgInfo.getId() != null ? msgInfo.getId() : smsKey(msgInfo);
        saveSmsId(id);
    }

    public static List jsonArrayToList(JSONArray value) throws JSONException {
        List retValue = new ArrayList();
        for (int i = 0; i < value.length(); i++) {
            retValue.add(jsonValueToJava(value.get(i)));
        }
        return retValue;
    }

    private static Object jsonValueToJava(Object value) throws JSONException {
        // JSON null becomes Java null so callers can test map values with plain null checks.
        if (value == JSONObject.NULL) return null;
        if (value instanceof JSONObject) return jsonToMap((JSONObject) value);
        if (value instanceof JSONArray) return jsonArrayToList((JSONArray) value);
        return value;
    }
}
