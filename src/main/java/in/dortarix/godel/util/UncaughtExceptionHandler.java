package in.dortarix.godel.util;

import android.content.Context;
import android.util.Log;

import in.dortarix.godel.analytics.GodelTracker;
import in.dortarix.godel.ui.DortarixBrowserFragment;

import java.util.Date;

/**
 * Notes a crash so that the assistant stays off for a while (the browser fragment reads
 * GODEL_EXCEPTION_OFF), then hands the crash to the app's own handler.
 */
public class UncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
    private final Context context;

    public UncaughtExceptionHandler(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        KeyValueStore store = new KeyValueStore(context);
        store.putLong("GODEL_EXCEPTION_OFF", System.currentTimeMillis());
        store.putString("EXCEPTION_INFO", Log.getStackTraceString(throwable));
        GodelTracker.getInstance().trackException("uncaught in " + thread.getName(), new Date(), throwable);
        Thread.UncaughtExceptionHandler appHandler = DortarixBrowserFragment.defaultExceptionHandler;
        if (appHandler != null && appHandler != this) {
            appHandler.uncaughtException(thread, throwable);
        }
    }
}
