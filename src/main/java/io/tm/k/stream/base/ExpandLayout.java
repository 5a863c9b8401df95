/*
 * Moves itself with translationY. expand slides up from below to 0, and collapse slides down by
 * its own height, then goes GONE. Each call first cancels any running slide.
 */
package io.tm.k.stream.base;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A sheet that slides up into view (expand) and down out of it (collapse), at once or animated,
 * telling its listener when either is done.
 */
public class ExpandLayout extends FrameLayout {
    private static final long DURATION = 250L;

    public interface ExpandLayoutListener {
        void onExpanded();

        void onCollapsed();
    }

    private ExpandLayoutListener listener;

    public ExpandLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setExpandLayoutListener(ExpandLayoutListener listener) {
        this.listener = listener;
    }

    public void expand(boolean animate) {
        // The listener is cleared before cancel so the interrupted slide's end callback does not
        // report a state this call replaces.
        animate().setListener(null).cancel();
        setVisibility(View.VISIBLE);
        if (!animate) {
            setTranslationY(0);
            if (listener != null) listener.onExpanded();
            return;
        }
        // Starts one height below, e.g. 600 px down for a 600 px sheet. Before layout the height
        // is 0, so the screen height is used instead.
        setTranslationY(getHeight() > 0 ? getHeight() : getResources().getDisplayMetrics().heightPixels);
        animate().translationY(0).setDuration(DURATION).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The animator keeps its listener for later animations, so it is cleared here.
                animate().setListener(null);
                if (listener != null) listener.onExpanded();
            }
        });
    }

    public void collapse(boolean animate) {
        animate().setListener(null).cancel();
        // A hidden sheet has nothing to slide, so it is hidden and reported collapsed at once.
        if (!animate || getVisibility() != View.VISIBLE) {
            setVisibility(View.GONE);
            if (listener != null) listener.onCollapsed();
            return;
        }
        animate().translationY(getHeight()).setDuration(DURATION).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                animate().setListener(null);
                setVisibility(View.GONE);
                if (listener != null) listener.onCollapsed();
            }
        });
    }
}
