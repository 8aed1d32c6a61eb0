/*
 * Stand-in for the pull-to-refresh library's PullToRefreshListView (not served from a Maven
 * repository), written from this app's calls: a ListView whose row 0 is the loading row (so item
 * positions start at 1), an empty view shown below it, and a listener called each time the last
 * item scrolls into view.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

public class PullToRefreshListView extends PullToRefreshBase<ListView> {

    private OnLastItemVisibleListener onLastItemVisibleListener;
    private boolean lastItemVisible;

    public PullToRefreshListView(Context context) {
        this(context, null);
    }

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ListView list = new ListView(context);
        list.addHeaderView(loadingLayout, null, false);
        list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int first, int visible, int total) {
                boolean atEnd = total > 1 && first + visible >= total;
                boolean cameIntoView = atEnd && !lastItemVisible;
                lastItemVisible = atEnd;
                if (cameIntoView && onLastItemVisibleListener != null) {
                    onLastItemVisibleListener.onLastItemVisible();
                }
            }
        });
        setRefreshableView(list);
    }

    @Override
    protected boolean isReadyForPull() {
        ListView list = getRefreshableView();
        // The idle loading row has no height, so the first item can be the first one shown.
        return list.getVisibility() != VISIBLE || list.getChildCount() == 0
                || (list.getFirstVisiblePosition() <= list.getHeaderViewsCount() && list.getChildAt(0).getTop() >= list.getPaddingTop());
    }

    public void setAdapter(ListAdapter adapter) {
        getRefreshableView().setAdapter(adapter);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        getRefreshableView().setOnItemClickListener(listener);
    }

    public void setOnLastItemVisibleListener(OnLastItemVisibleListener listener) {
        onLastItemVisibleListener = listener;
    }

    /** Shows the view in place of the list while the adapter is empty. */
    public void setEmptyView(View emptyView) {
        if (emptyView != null && emptyView.getParent() == null) {
            addView(emptyView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
        getRefreshableView().setEmptyView(emptyView);
    }
}
