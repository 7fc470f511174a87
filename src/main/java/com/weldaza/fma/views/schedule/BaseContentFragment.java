package com.weldaza.fma.views.schedule;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.weldaza.hardcorepilates.R;

/**
 * Base of the list screens: a RecyclerView (id android.R.id.list) inside a pull-to-refresh
 * layout (id swipe_container), and an empty view (id android.R.id.empty) shown while the adapter
 * has no rows. Subclasses inflate the layout and load the content; a pull calls onRefresh, and
 * scrolling down to the end calls loadMore.
 */
public abstract class BaseContentFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {

    private SwipeRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private View emptyView;
    private RecyclerView.Adapter adapter;
    private boolean loading;
    private boolean contentLoaded;
    private boolean loadingMore;
    private android.os.Parcelable listState;

    private final RecyclerView.AdapterDataObserver emptyObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            updateViewState();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            updateViewState();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            updateViewState();
        }
    };

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        refreshLayout.setOnRefreshListener(this);

        recyclerView = (RecyclerView) view.findViewById(android.R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView list, int dx, int dy) {
                // Scrolled down to the end: the next part of the list loads.
                if (dy > 0 && !loading && !loadingMore && !list.canScrollVertically(1)) {
                    setLoadingMore(true);
                    loadMore();
                }
            }
        });
        configureRecyclerView(recyclerView);

        emptyView = view.findViewById(android.R.id.empty);
        if (emptyView != null) {
            setupEmptyView(emptyView);
        }

        // A view made again (after the back stack) shows the adapter set before.
        if (adapter != null) {
            recyclerView.setAdapter(adapter);
        }
        updateViewState();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (recyclerView != null) {
            recyclerView.setAdapter(null);
        }
        refreshLayout = null;
        recyclerView = null;
        emptyView = null;
    }

    /**
     * A pull on a list that has nothing to load again just ends the indicator; lists that reload
     * override it.
     */
    @Override
    public void onRefresh() {
        setRefreshing(false);
    }

    /**
     * Called once the list is set up with its layout manager, for a subclass's own settings.
     */
    protected void configureRecyclerView(RecyclerView recyclerView) {
    }

    /**
     * Called once the empty view is found; it stays hidden until an adapter without rows is set.
     */
    protected void setupEmptyView(View emptyView) {
        emptyView.setVisibility(View.GONE);
    }

    protected View getEmptyView() {
        return emptyView;
    }

    public RecyclerView.Adapter getAdapter() {
        return adapter;
    }

    public void setAdapter(RecyclerView.Adapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterAdapterDataObserver(emptyObserver);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerAdapterDataObserver(emptyObserver);
        }
        if (recyclerView != null) {
            recyclerView.setAdapter(adapter);
        }
        updateViewState();
    }

    public boolean isRefreshing() {
        return refreshLayout != null && refreshLayout.isRefreshing();
    }

    public void setRefreshing(boolean refreshing) {
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(refreshing);
        }
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    /**
     * While loading, the empty view stays hidden.
     */
    protected void setLoading(boolean loading) {
        this.loading = loading;
        updateViewState();
    }

    protected void setEmptyViewVisible(boolean visible) {
        if (emptyView != null) {
            emptyView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * True until the content has been loaded once (see onContentLoaded).
     */
    protected boolean needsRefresh() {
        return !contentLoaded;
    }

    protected void onContentLoaded() {
        contentLoaded = true;
        loading = false;
        updateViewState();
    }

    /**
     * Hooks of the list search; the lists here have none, so a query is not handled.
     */
    protected boolean isSearchEnabled() {
        return false;
    }

    public boolean onSearchQuery(String query) {
        return false;
    }

    public boolean filter(String newText) {
        return false;
    }

    /**
     * Loads the list's category again; lists by category override it.
     */
    protected void reloadCategory() {
    }

    /**
     * Shows the empty view when an adapter is set, the list has no content (see isScheduleEmpty)
     * and nothing is loading.
     */
    protected void updateViewState() {
        if (emptyView != null) {
            boolean empty = adapter != null && isScheduleEmpty() && !loading;
            emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Whether the next part of a paged list is loading (see loadMore).
     */
    public boolean isLoadingMore() {
        return loadingMore;
    }

    public void setLoadingMore(boolean loadingMore) {
        this.loadingMore = loadingMore;
    }

    protected boolean isLoading() {
        return loading;
    }

    /**
     * Whether there is something to show; by default, whether the adapter has rows.
     */
    protected boolean hasContent() {
        return adapter != null && adapter.getItemCount() > 0;
    }

    /**
     * Whether the empty view is due; by default, when there is no content.
     */
    protected boolean isScheduleEmpty() {
        return !hasContent();
    }

    /**
     * Asks for the list's content again; by default it loads more.
     */
    protected void onReloadRequested() {
        loadMore();
    }

    /**
     * Loads more of the list; lists that page override it.
     */
    protected void loadMore() {
    }

    /**
     * True once the list's views exist, so content can be shown in them.
     */
    protected boolean isListReady() {
        return recyclerView != null;
    }

    /**
     * Notes where the list is scrolled to before its content is replaced (see
     * restoreListPosition).
     */
    protected void prepareList() {
        if (recyclerView != null && recyclerView.getLayoutManager() != null && recyclerView.getAdapter() != null) {
            listState = recyclerView.getLayoutManager().onSaveInstanceState();
        }
    }

    /**
     * Scrolls the list back to where prepareList noted.
     */
    protected void restoreListPosition() {
        if (listState != null && recyclerView != null && recyclerView.getLayoutManager() != null) {
            recyclerView.getLayoutManager().onRestoreInstanceState(listState);
        }
    }

    /**
     * Forgets the noted scroll position, so the next content starts at the top.
     */
    protected void resetListState() {
        listState = null;
    }
}
