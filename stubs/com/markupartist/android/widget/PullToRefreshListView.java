package com.markupartist.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Stand-in for the pull-to-refresh list widget, outside code that no package registry serves: a
 * ListView whose header tells whether a refresh runs, and which refreshes when pulled down from
 * the top.
 */
public class PullToRefreshListView extends ListView {

    public interface OnRefreshListener {
        void onRefresh();
    }

    private OnRefreshListener listener;
    private final TextView header;
    private float downY;

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        header = new TextView(context);
        header.setGravity(Gravity.CENTER);
        header.setPadding(0, 16, 0, 16);
        // Passing false makes the header unselectable, and it has no click listener, so tapping it
        // never refreshes; the library's "Tap to refresh" header starts a refresh when tapped.
        addHeaderView(header, null, false);
        onRefreshComplete();
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
    }

    public void prepareForRefresh() {
        header.setText("Loading…");
    }

    public void onRefresh() {
        if (listener != null)
            listener.onRefresh();
    }

    public void onRefreshComplete() {
        header.setText("Pull down to refresh");
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downY = event.getY();
        } else if (event.getAction() == MotionEvent.ACTION_UP && getFirstVisiblePosition() == 0
                && event.getY() - downY > getHeight() / 4) {
            prepareForRefresh();
            onRefresh();
        }
        return super.onTouchEvent(event);
    }
}
