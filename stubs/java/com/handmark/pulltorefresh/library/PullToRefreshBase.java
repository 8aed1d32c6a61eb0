/*
 * Stand-in for the pull-to-refresh library's PullToRefreshBase (not served from a Maven repository),
 * written from this app's calls. A vertical layout around a refreshable view: a downward drag that
 * starts while the view is at its top and travels PULL_DP or more calls the refresh listener (in mode
 * PULL_FROM_START), and the loading row shows the state and the last-updated label until
 * onRefreshComplete.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    static final int PULL_DP = 64;

    public enum Mode {
        DISABLED, PULL_FROM_START
    }

    public interface OnRefreshListener<V extends View> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }

    public interface OnLastItemVisibleListener {
        void onLastItemVisible();
    }

    final LoadingLayout loadingLayout;
    private T refreshableView;
    private Mode mode = Mode.PULL_FROM_START;
    private OnRefreshListener<T> onRefreshListener;
    private boolean refreshing;
    private boolean pulling;
    private float downY = -1;

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        loadingLayout = new LoadingLayout(context);
    }

    /** Called once by the subclass's constructor. */
    protected void setRefreshableView(T view) {
        refreshableView = view;
        addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** True when the refreshable view shows its top, so a downward drag is a pull. */
    protected abstract boolean isReadyForPull();

    public final T getRefreshableView() {
        return refreshableView;
    }

    public final void setMode(Mode mode) {
        this.mode = mode;
    }

    public final void setOnRefreshListener(OnRefreshListener<T> listener) {
        onRefreshListener = listener;
    }

    public final ILoadingLayout getLoadingLayoutProxy() {
        return loadingLayout;
    }

    public final void onRefreshComplete() {
        refreshing = false;
        loadingLayout.show(null);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        float pulled = downY < 0 ? 0 : event.getY() - downY;
        boolean farEnough = pulled >= PULL_DP * getResources().getDisplayMetrics().density;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pulling = false;
                downY = mode == Mode.PULL_FROM_START && !refreshing && isReadyForPull() ? event.getY() : -1;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!pulling && pulled > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                    // From here on the drag is a pull: the view below is told its gesture ended.
                    pulling = true;
                    MotionEvent cancel = MotionEvent.obtain(event);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.dispatchTouchEvent(cancel);
                    cancel.recycle();
                }
                if (pulling) {
                    loadingLayout.show(farEnough ? "Release to refresh" : "Pull to refresh");
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                downY = -1;
                if (pulling) {
                    pulling = false;
                    loadingLayout.show(null);
                    if (farEnough && event.getActionMasked() == MotionEvent.ACTION_UP) {
                        refreshing = true;
                        loadingLayout.show("Loading…");
                        if (onRefreshListener != null) {
                            onRefreshListener.onRefresh(this);
                        }
                    }
                    return true;
                }
                break;
        }
        return super.dispatchTouchEvent(event);
    }

    /** The loading row: a state line and the last-updated label, hidden while idle. */
    static final class LoadingLayout extends LinearLayout implements ILoadingLayout {

        private final TextView state;
        private final TextView lastUpdated;

        LoadingLayout(Context context) {
            super(context);
            setOrientation(VERTICAL);
            state = new TextView(context);
            lastUpdated = new TextView(context);
            state.setPadding(0, 16, 0, 0);
            lastUpdated.setPadding(0, 0, 0, 16);
            state.setGravity(android.view.Gravity.CENTER_HORIZONTAL);
            lastUpdated.setGravity(android.view.Gravity.CENTER_HORIZONTAL);
            addView(state, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            addView(lastUpdated, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            show(null);
        }

        /** Shows the state text, or hides the row's contents when it is null. */
        void show(CharSequence text) {
            state.setText(text);
            state.setVisibility(text == null ? GONE : VISIBLE);
            lastUpdated.setVisibility(text == null || lastUpdated.length() == 0 ? GONE : VISIBLE);
        }

        @Override
        public void setLastUpdatedLabel(CharSequence label) {
            lastUpdated.setText(label == null ? "" : "Last updated: " + label);
        }
    }
}
