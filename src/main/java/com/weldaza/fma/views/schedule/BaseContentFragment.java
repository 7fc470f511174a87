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
 * has no rows. Subclasses inflate the layout and load the content; a pull calls onRefresh.
 */
public abstract class BaseContentFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {

    private SwipeRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private View emptyView;
    private RecyclerView.Adapter adapter;

    private final RecyclerView.AdapterDataObserver emptyObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            updateEmptyView();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            updateEmptyView();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            updateEmptyView();
        }
    };

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        refreshLayout.setOnRefreshListener(this);

        recyclerView = (RecyclerView) view.findViewById(android.R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        emptyView = view.findViewById(android.R.id.empty);
        if (emptyView != null) {
            setupEmptyView(emptyView);
        }

        // A view made again (after the back stack) shows the adapter set before.
        if (adapter != null) {
            recyclerView.setAdapter(adapter);
        }
        updateEmptyView();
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
        updateEmptyView();
    }

    public boolean isRefreshing() {
        return refreshLayout != null && refreshLayout.isRefreshing();
    }

    public void setRefreshing(boolean refreshing) {
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(refreshing);
        }
    }

    private void updateEmptyView() {
        if (emptyView != null) {
            boolean empty = adapter != null && adapter.getItemCount() == 0;
            emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
        }
    }
}
