/*
 * Vertical LinearLayout wrapping a SwipeRefreshLayout that holds a RecyclerView. Pull-down refresh
 * comes from the swipe layout's listener. Load-more comes from a downward scroll, or from an
 * upward drag released beyond the touch slop, and both go through loadMoreAtEnd. The loadingMore
 * flag blocks repeat requests until setPullLoadMoreCompleted clears it. A LinearLayoutManager must
 * be set, for example with setLinearLayout, before load-more can fire.
 */
package com.cyleto.ry.pullloadmore;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * A list that asks for a refresh when pulled down and for more rows when scrolled to its end, or
 * pulled up at its end (also when its rows fit and it cannot scroll).
 */
public class PullLoadMoreRecyclerView extends LinearLayout {
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView;
    private PullLoadMoreListener listener;
    /**
     * Gates only the load-more path; pull refresh is switched on the swipe layout itself.
     */
    private boolean pushRefreshEnable = true;
    /**
     * Set when onLoadMore is sent and cleared by setPullLoadMoreCompleted, so each end reached
     * asks only once.
     */
    private boolean loadingMore = false;
    /**
     * Y of the last ACTION_DOWN, compared with the ACTION_UP position to detect a pull-up.
     */
    private float downY;

    public interface PullLoadMoreListener {
        void onRefresh();

        void onLoadMore();
    }

    public PullLoadMoreRecyclerView(Context context) {
        this(context, null);
    }

    public PullLoadMoreRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        swipeRefreshLayout = new SwipeRefreshLayout(context);
        recyclerView = new RecyclerView(context);
        swipeRefreshLayout.addView(recyclerView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        addView(swipeRefreshLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (listener != null)
                    listener.onRefresh();
            }
        });
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                // Positive dy means the content moved toward the end of the list.
                if (dy > 0)
                    loadMoreAtEnd();
            }
        });
    }

    /**
     * Fires when the last visible position is the final item. For example, with 20 items and last
     * visible 19, the check is 19 >= 19. With no items, NO_POSITION (-1) >= -1 also fires.
     */
    private void loadMoreAtEnd() {
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (!pushRefreshEnable || loadingMore || listener == null
                || !(layoutManager instanceof LinearLayoutManager))
            return;
        int last = ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
        if (last >= layoutManager.getItemCount() - 1) {
            loadingMore = true;
            listener.onLoadMore();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // A release more than touch slop above the press counts as a pull-up, which reaches lists
        // that cannot scroll.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = event.getY();
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP
                && downY - event.getY() > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
            loadMoreAtEnd();
        }
        // Always passes the event on, so the list still scrolls and the swipe layout still sees
        // the gesture.
        return super.dispatchTouchEvent(event);
    }

    /**
     * Needed for load-more, because loadMoreAtEnd returns early unless the manager is a
     * LinearLayoutManager.
     */
    public void setLinearLayout() {
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
    }

    public void setHasFixedSize(boolean hasFixedSize) {
        recyclerView.setHasFixedSize(hasFixedSize);
    }

    public void addItemDecoration(RecyclerView.ItemDecoration decoration) {
        recyclerView.addItemDecoration(decoration);
    }

    public void setAdapter(RecyclerView.Adapter adapter) {
        recyclerView.setAdapter(adapter);
    }

    public void scrollToPosition(int position) {
        recyclerView.scrollToPosition(position);
    }

    /**
     * Affects only the pull-down refresh, not load-more.
     */
    public void setPullRefreshEnable(boolean enable) {
        swipeRefreshLayout.setEnabled(enable);
    }

    public void setPushRefreshEnable(boolean enable) {
        pushRefreshEnable = enable;
    }

    public void setOnPullLoadMoreListener(PullLoadMoreListener listener) {
        this.listener = listener;
    }

    /**
     * Ends the refresh or load that is running, so the next pull or scroll to the end asks again.
     */
    public void setPullLoadMoreCompleted() {
        loadingMore = false;
        swipeRefreshLayout.setRefreshing(false);
    }
}
