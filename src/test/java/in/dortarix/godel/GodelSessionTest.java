/*
 * Exercises the session-level behaviour of the payment browser against a GodelServer that serves a
 * config file the test rewrites. serveConfig starts from the shipped config, merges weblab
 * switches and lose-config conditions, and stamps a unique ACS script URL. startSession then waits
 * until the fragment reports that URL, proving this config was renewed. Tests cover pre-init and
 * asset caching with its TTL, the script injected into the page, switches that hide fragments or
 * disable the assistant, and analytics batches read back from the server's recorded posts.
 */
package in.dortarix.godel;

import static in.dortarix.godel.GodelTestHost.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Bundle;
import android.os.Looper;

import godelserver.GodelServer;
import in.dortarix.godel.core.ConfigService;
import in.dortarix.godel.core.RemoteAssetService;
import in.dortarix.godel.ui.DortarixBrowserFragment;
import in.dortarix.godel.util.SessionInfo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Pre-init and config renewal, the weblab and lose-config switches, and analytics. */
@RunWith(RobolectricTestRunner.class)
public class GodelSessionTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private GodelServer server;
    /**
     * A temporary directory holding the config.json that the /godel/config.json route serves, so
     * rewriting the file changes what the next session fetches.
     */
    private File served;
    /**
     * The acs_js_source of the most recently written config, used by startSession to tell that
     * this config's renewal has happened.
     */
    private String acsSource;

    @Before
    public void serve() throws Exception {
        served = Files.createTempDirectory("godel-served").toFile();
        server = GodelServer.withProjectFiles().route("/godel/config.json", new File(served, "config.json"));
        // A default config is written before the host is pointed at the server, so even tests that
        // never call serveConfig have one to fetch.
        serveConfig(new JSONObject());
        GodelTestHost.pointAt(server);
    }

    @After
    public void stop() {
        GodelTestHost.endSession();
        server.stop();
    }

    /** The shipped config with the given weblab switches and lose-config conditions. */
    private void serveConfig(JSONObject weblab, String... loseConditions) throws Exception {
        // Starts from the shipped asset config; weblab keys are merged in, replacing keys of the
        // same name and keeping the rest.
        JSONObject config = new JSONObject(new String(Files.readAllBytes(new File("src/main/assets/dortarix/config.json").toPath()),
                StandardCharsets.UTF_8));
        for (java.util.Iterator<String> keys = weblab.keys(); keys.hasNext(); ) {
            String key = keys.next();
            config.getJSONObject("weblab").put(key, weblab.get(key));
        }
        acsSource = "http://localhost/godel/acs.js#" + System.nanoTime(); // tells this config's renewal apart
        config.getJSONObject("remotes").put("acs_js_source", acsSource);
        // Each named condition is set to true in lose_config_conditions.
        for (String condition : loseConditions) {
            config.getJSONObject("lose_config_conditions").put(condition, true);
        }
        Files.write(new File(served, "config.json").toPath(), config.toString().getBytes(StandardCharsets.UTF_8));
    }

    private DortarixBrowserFragment startSession(boolean logsPosting) throws Exception {
        return startSession("merchant_android", logsPosting);
    }

    private DortarixBrowserFragment startSession(String clientId, boolean logsPosting) throws Exception {
        Bundle arguments = new Bundle();
        arguments.putString("url", "https://bank.test/acs");
        arguments.putString("clientId", clientId);
        arguments.putString("merchantId", "merchant");
        arguments.putString("transactionId", "txn1");
        arguments.putBoolean("logsPostingEnabled", logsPosting);
        DortarixBrowserFragment fragment = GodelTestHost.startBrowser(arguments);
        // Waits for this config's unique script URL; a value left from an earlier config would not
        // match.
        await(() -> acsSource.equals(DortarixBrowserFragment.getAcsJsSource()));
        return fragment;
    }

    private String servedFile(String name) throws Exception {
        // These are the files the server serves, so cached content can be compared with them byte
        // for byte.
        return new String(Files.readAllBytes(new File("stubs/godelserver/www", name).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void preInitRenewsTheConfigAndCachesTheRemoteAssets() throws Exception {
        serveConfig(new JSONObject().put("zoomEnabled", false));
        AtomicReference<Integer[]> downloads = new AtomicReference<>();
        // preInit runs without any browser shown, and its callback's status array is captured as
        // the sign that it has finished.
        DortarixBrowserFragment.preInit(app, "merchant_android", true, (result, status) -> downloads.set(status));
        await(() -> downloads.get() != null);

        // The test pins the exact status array that a successful pre-init reports.
        assertArrayEquals(new Integer[]{3, 0}, downloads.get());
        // zoomEnabled is false only in the served config, so reading false proves the renewed
        // config was applied.
        assertFalse(ConfigService.getInstance().getJSONObject("weblab").getBoolean("zoomEnabled"));
        assertEquals(servedFile("acs.js"), RemoteAssetService.getInstance().read(app, DortarixBrowserFragment.getAcsJsSource()));
        assertEquals(servedFile("uber.html"), RemoteAssetService.getInstance().read(app, DortarixBrowserFragment.getUberHtmlSource()));
    }

    @Test
    public void cachedRemoteAssetsAreFetchedAgainOnlyOnceExpired() throws Exception {
        File www = Files.createTempDirectory("godel-www").toFile();
        File acs = new File(www, "acs.js");
        Files.write(acs.toPath(), "var v = 1;".getBytes(StandardCharsets.UTF_8));
        // Routes /godel/ to a directory the test controls, so acs.js can be changed between
        // fetches.
        server.route("/godel/", www);
        AtomicReference<Boolean> done = new AtomicReference<>();
        DortarixBrowserFragment.preInit(app, "merchant_android", true, (result, status) -> done.set(true));
        await(() -> done.get() != null);
        String url = DortarixBrowserFragment.getAcsJsSource();

        Files.write(acs.toPath(), "var v = 2;".getBytes(StandardCharsets.UTF_8));
        long ttl = ConfigService.getInstance().getConfig().getLong("CONFIG_TTL_MILLISECONDS");
        // Within the TTL, getContent is expected to succeed but keep the cached first version.
        assertTrue(RemoteAssetService.getInstance().getContent(url, app, ttl));
        assertEquals("var v = 1;", RemoteAssetService.getInstance().read(app, url));

        File cached = new File(app.getCacheDir(), "dortarix_remote_assets/_godel_acs.js");
        // Backdating the cached file to ttl + 1 ms ago makes it expired; with a TTL of 60000, the
        // mtime becomes now minus 60001.
        assertTrue(cached.setLastModified(System.currentTimeMillis() - ttl - 1));
        // Now expired, the asset is expected to be fetched again and the second version read.
        assertTrue(RemoteAssetService.getInstance().getContent(url, app, ttl));
        assertEquals("var v = 2;", RemoteAssetService.getInstance().read(app, url));
    }

    @Test
    public void theSessionRenewsTheConfigAndPutsTheAcsScriptIntoThePage() throws Exception {
        DortarixBrowserFragment fragment = startSession(false);

        assertFalse(SessionInfo.getInstance().isGodelDisabled());
        // The page must have finished loading once before the next loadUrl, and idling the looper
        // lets the injection run.
        shadowOf(fragment.getWebView()).performSuccessfulPageLoadClientCallbacks();
        fragment.loadUrl("https://bank.test/otp");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(servedFile("acs.js"), shadowOf(fragment.getWebView()).getLastEvaluatedJavascript());
    }

    @Test
    public void aFeatureSwitchedOffByTheRenewedConfigDisablesTheAssistantForTheSession() throws Exception {
        // Switching off GODEL in the weblab is expected to disable the assistant for the whole
        // session.
        serveConfig(new JSONObject().put("GODEL", false));
        // With SMS permissions granted, a missing permission is not what keeps the OTP fragment
        // hidden.
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS);
        DortarixBrowserFragment fragment = startSession(false);

        assertTrue(SessionInfo.getInstance().isGodelDisabled());
        fragment.showOtpFragment();
        assertNull(fragment.getCurrentFragment());
        shadowOf(fragment.getWebView()).performSuccessfulPageLoadClientCallbacks();
        fragment.loadUrl("https://bank.test/otp");
        shadowOf(Looper.getMainLooper()).idle();
        // With the assistant disabled, only the app-state call is expected instead of the ACS
        // script.
        assertEquals("GK.setAppState(\"maximized\");", shadowOf(fragment.getWebView()).getLastEvaluatedJavascript());
    }

    @Test
    public void aFragmentSwitchedOffIsNotShownAndALoseConfigConditionEndsTheAssistant() throws Exception {
        // The OTP fragment is switched off, and showing the waiting fragment is a lose-config
        // condition.
        serveConfig(new JSONObject().put("fragment_otp", false), "fragment_waiting");
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS);
        DortarixBrowserFragment fragment = startSession(false);

        // A switched-off fragment is expected to stay hidden without disabling the assistant.
        fragment.showOtpFragment();
        assertNull(fragment.getCurrentFragment());
        assertFalse(SessionInfo.getInstance().isGodelDisabled());

        // Reaching a lose-config condition is expected both to hide the fragment and to disable
        // the assistant.
        fragment.showWaitingFragment();
        assertNull(fragment.getCurrentFragment());
        assertTrue(SessionInfo.getInstance().isGodelDisabled());
    }

    /**
     * Flattens every posted batch, a JSON array of events, and keeps events whose session_id
     * matches; events without one read as "" through optString and never match.
     */
    private List<JSONObject> postedEvents(String sessionId) throws Exception {
        List<JSONObject> events = new ArrayList<>();
        for (String post : server.posts()) {
            JSONArray batch = new JSONArray(post);
            for (int i = 0; i < batch.length(); i++) {
                if (sessionId.equals(batch.getJSONObject(i).optString("session_id"))) {
                    events.add(batch.getJSONObject(i));
                }
            }
        }
        return events;
    }

    /**
     * A plain text check: some single post must contain both the session id and session_killing.
     */
    private boolean ended(String sessionId) {
        return server.posts().stream().anyMatch(post -> post.contains(sessionId) && post.contains("session_killing"));
    }

    @Test
    public void eachSessionPostsItsOwnEventsUnderItsOwnClientIdOnlyWhenLogsPostingIsOn() throws Exception {
        // Three sessions in turn, with log posting off only for the second.
        String[] sessions = new String[3];
        for (int i = 0; i < 3; i++) {
            // "abc".charAt(i) gives the client ids merchant_a, merchant_b and merchant_c.
            DortarixBrowserFragment fragment = startSession("merchant_" + "abc".charAt(i), i != 1);
            sessions[i] = SessionInfo.getInstance().getSessionId();
            if (i == 0) {
                // The bank is set only in the first session, so the third can check that it does
                // not leak across sessions.
                fragment.setBank("hdfc");
            }
            GodelTestHost.endSession();
        }
        // Posts arrive asynchronously, so the test waits for the end events of sessions 0 and 2;
        // session 1 posts nothing to wait for.
        await(() -> ended(sessions[0]) && ended(sessions[2]));
        assertTrue(postedEvents(sessions[1]).isEmpty());
        for (JSONObject event : postedEvents(sessions[0])) {
            assertEquals("merchant_a", event.getString("client_id"));
        }
        List<JSONObject> third = postedEvents(sessions[2]);
        // At least the start event must be among the third session's posts, so the per-event
        // checks below cannot pass on an empty list.
        assertTrue(third.stream().anyMatch(event -> "session_started".equals(event.optString("label"))));
        for (JSONObject event : third) {
            assertEquals("merchant_c", event.getString("client_id"));
            assertFalse(event.has("bank"));
        }
    }
}
