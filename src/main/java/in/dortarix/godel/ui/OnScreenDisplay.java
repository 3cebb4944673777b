/*
 * Holds a merchant summary and details pair as a Serializable value so that it can travel in
 * arguments. The nested View renders that pair. inflateOnScreenDisplay rebuilds the children as
 * two white text views with the details hidden, and a tap anywhere on the layout toggles the
 * details. An optional listener is called before and after each toggle.
 */
package in.dortarix.godel.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import in.dortarix.godel.R;

import java.io.Serializable;

/**
 * What the merchant shows above the bank page (argument "onScreenDisplay"): a one-line summary,
 * and details that a tap on the summary expands.
 */
public class OnScreenDisplay implements Serializable {
    private final String summary;
    private final String details;

    /**
     * Either string may be null. TextView shows null as empty text.
     */
    public OnScreenDisplay(String summary, String details) {
        this.summary = summary;
        this.details = details;
    }

    public String getSummary() {
        return summary;
    }

    public String getDetails() {
        return details;
    }

    /**
     * Logging or string concatenation shows only the summary, never the details.
     */
    @Override
    public String toString() {
        return summary;
    }

    /**
     * The on-screen display's view (id dortarix_osd in the browser's layout).
     */
    public static class View extends LinearLayout implements android.view.View.OnClickListener {
        private TextView summaryView;
        private TextView detailsView;
        private ExpandAnimationListener animationListener;
        private boolean expanded;

        public View(Context context) {
            super(context);
        }

        public View(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public void inflateOnScreenDisplay(OnScreenDisplay onScreenDisplay) {
            // Clearing first means repeated calls replace the texts instead of stacking them.
            // Resetting expanded to false keeps the flag in line with the hidden details.
            removeAllViews();
            setOrientation(VERTICAL);
            setBackgroundColor(Color.rgb(0x1F, 0x3A, 0x5F));
            summaryView = addText(onScreenDisplay.getSummary());
            // Keeps the collapsed bar at least the collapsed-height dimension tall, even with a
            // short or empty summary.
            summaryView.setMinHeight(getResources().getDimensionPixelSize(R.dimen.osd_collapsed_height));
            detailsView = addText(onScreenDisplay.getDetails());
            detailsView.setVisibility(GONE);
            expanded = false;
            setOnClickListener(this);
        }

        private TextView addText(String text) {
            TextView textView = new TextView(getContext());
            textView.setTextColor(Color.WHITE);
            // The padding values are raw pixels, not density-scaled units.
            textView.setPadding(24, 12, 24, 12);
            textView.setText(text);
            addView(textView);
            return textView;
        }

        public boolean isExpanded() {
            return expanded;
        }

        /**
         * Before the first inflate there is nothing to toggle, so expanded is left unchanged. The
         * listener calls bracket a single synchronous visibility switch, with no animation run
         * here.
         */
        public void toggleView(boolean show) {
            if (detailsView == null) {
                return;
            }
            expanded = show;
            if (animationListener != null) {
                animationListener.onAnimationStart(show);
            }
            detailsView.setVisibility(show ? VISIBLE : GONE);
            if (animationListener != null) {
                animationListener.onAnimationEnd(show);
            }
        }

        public void setAnimationListener(ExpandAnimationListener animationListener) {
            this.animationListener = animationListener;
        }

        @Override
        public void onClick(android.view.View view) {
            // The click listener is set on the whole layout, so a tap on the summary or on the
            // details flips the state.
            toggleView(!expanded);
        }

        public interface ExpandAnimationListener {
            void onAnimationStart(boolean show);

            void onAnimationEnd(boolean show);
        }
    }
}
