package in.dortarix.godel.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

/**
 * The web view that shows the bank page (and the uber page); the page's script can freeze it
 * against touches and have it redrawn.
 */
public class DortarixWebView extends WebView {
    private boolean frozen;

    public DortarixWebView(Context context) {
        super(context);
    }

    public DortarixWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void freeze() {
        frozen = true;
    }

    public void unfreeze() {
        frozen = false;
    }

    public void refresh() {
        invalidate();
        requestLayout();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return frozen || super.onTouchEvent(event);
    }
}
