package com.weldaza.fma.views.pos.adapters;

import android.content.Context;
import android.support.annotation.IdRes;
import android.support.annotation.LayoutRes;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A RecyclerView adapter that lists items under section headers. Consecutive items with the same
 * section title share one header row. Subclasses supply the item rows; clicks on items and headers
 * go to the ItemClickListener.
 */
public abstract class SectionAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Receives taps on item rows and on section headers.
     */
    public interface ItemClickListener<T> {
        void onItemClick(T item);

        /**
         * @return whether the tap was handled; by default taps on headers are not handled
         */
        default boolean onSectionClick(String title) {
            return false;
        }
    }

    /**
     * Gives the title of the section an item belongs to.
     */
    public interface SectionTitleProvider<T> {
        String getSectionTitle(T item);
    }

    private static final int VIEW_TYPE_HEADER = -1;
    private static final int VIEW_TYPE_ITEM = 0;
    private static final int VIEW_TYPE_EMPTY = -2;

    private final Context context;
    @LayoutRes
    private final int headerLayout;
    @IdRes
    private final int headerTextId;
    private final SectionTitleProvider<T> titleProvider;
    private final List<T> items;
    /**
     * One entry per row: the header title (String) or the item's index in items (Integer).
     */
    private final List<Object> rows = new ArrayList<>();
    /**
     * The one row of a list without items, when it shows the empty text.
     */
    private static final Integer EMPTY_ROW = new Integer(-1);

    protected ItemClickListener<T> listener;
    private boolean emptyMessageEnabled = true;

    protected SectionAdapter(Context context, @LayoutRes int headerLayout, @IdRes int headerTextId, List<T> items,
                             SectionTitleProvider<T> titleProvider) {
        this.context = context;
        this.headerLayout = headerLayout;
        this.headerTextId = headerTextId;
        this.titleProvider = titleProvider;
        this.items = items != null ? new ArrayList<>(items) : new ArrayList<T>();
        buildRows();
    }

    private void buildRows() {
        rows.clear();
        if (items.isEmpty() && emptyMessageEnabled && getEmptyText() != null) {
            rows.add(EMPTY_ROW);
            return;
        }
        String currentTitle = null;
        for (int i = 0; i < items.size(); i++) {
            String title = titleProvider.getSectionTitle(items.get(i));
            if (title != null && !title.equals(currentTitle)) {
                rows.add(title);
                currentTitle = title;
            }
            rows.add(i);
        }
    }

    /**
     * Replaces the items with the given ones.
     */
    public void setItems(List<T> newItems) {
        items.clear();
        if (newItems != null) {
            items.addAll(newItems);
        }
        buildRows();
        notifyDataSetChanged();
    }

    public void addItems(List<T> newItems) {
        if (newItems != null) {
            items.addAll(newItems);
        }
        buildRows();
        notifyDataSetChanged();
    }

    public void clearItems() {
        items.clear();
        buildRows();
        notifyDataSetChanged();
    }

    /**
     * Gathers the items of each section under one header, sections in the order their titles first
     * appear, items keeping their order within a section.
     */
    public void groupSections() {
        List<String> titles = new ArrayList<>();
        for (T item : items) {
            String title = titleProvider.getSectionTitle(item);
            if (!titles.contains(title)) {
                titles.add(title);
            }
        }
        java.util.Collections.sort(items, (a, b) -> Integer.compare(titles.indexOf(titleProvider.getSectionTitle(a)),
                titles.indexOf(titleProvider.getSectionTitle(b))));
        buildRows();
        notifyDataSetChanged();
    }

    /**
     * Whether a list without items shows the empty text (see getEmptyText) as its one row.
     */
    public void setEmptyMessageEnabled(boolean enabled) {
        emptyMessageEnabled = enabled;
        buildRows();
        notifyDataSetChanged();
    }

    /**
     * The text of the row a list without items shows, or null for no such row.
     */
    protected CharSequence getEmptyText() {
        return null;
    }

    /**
     * Sets the height of a bound item row; rows wrap their content unless a subclass says
     * otherwise.
     */
    protected void adjustItemHeight(int position, RecyclerView.ViewHolder holder) {
        ViewGroup.LayoutParams params = holder.itemView.getLayoutParams();
        if (params != null) {
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
    }

    protected Context getContext() {
        return context;
    }

    public void setItemClickListener(ItemClickListener<T> listener) {
        this.listener = listener;
    }

    /**
     * The item shown at an adapter position, or null for a header row.
     */
    public T getItem(int position) {
        if (position < 0 || position >= rows.size()) {
            return null;
        }
        Object row = rows.get(position);
        return row instanceof Integer && row != EMPTY_ROW ? items.get((Integer) row) : null;
    }

    /**
     * Item rows can be tapped; header rows go to onSectionClick instead.
     */
    public boolean isSelectable(int position) {
        return position >= 0 && position < rows.size() && rows.get(position) instanceof Integer
                && rows.get(position) != EMPTY_ROW;
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }

    @Override
    public int getItemViewType(int position) {
        if (rows.get(position) == EMPTY_ROW) {
            return VIEW_TYPE_EMPTY;
        }
        return rows.get(position) instanceof String ? VIEW_TYPE_HEADER : VIEW_TYPE_ITEM;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == VIEW_TYPE_HEADER || viewType == VIEW_TYPE_EMPTY) {
            return new HeaderViewHolder(inflater.inflate(headerLayout, parent, false));
        }
        return createViewHolder(viewType, inflater.inflate(getRowLayout(viewType), parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int viewType = getItemViewType(position);
        if (viewType == VIEW_TYPE_HEADER) {
            ((HeaderViewHolder) holder).bind((String) rows.get(position));
        } else if (viewType == VIEW_TYPE_EMPTY) {
            ((HeaderViewHolder) holder).bind(getEmptyText().toString());
        } else {
            bindViewHolder(position, holder, viewType);
            adjustItemHeight(position, holder);
        }
    }

    /**
     * Makes the holder of an item row inflated from getRowLayout(viewType).
     */
    protected abstract RecyclerView.ViewHolder createViewHolder(int viewType, View view);

    @LayoutRes
    protected abstract int getRowLayout(int viewType);

    /**
     * Shows the item at the position (see getItem) in the holder.
     */
    protected abstract void bindViewHolder(int position, RecyclerView.ViewHolder holder, int viewType);

    /**
     * Holder of an item row; a tap on the row reports the item to the listener.
     */
    public class SectionViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public SectionViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            int position = getAdapterPosition();
            if (listener != null && isSelectable(position)) {
                listener.onItemClick(getItem(position));
            }
        }
    }

    private class HeaderViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final TextView titleView;
        private String title;

        HeaderViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(headerTextId);
            itemView.setOnClickListener(this);
        }

        void bind(String title) {
            this.title = title;
            titleView.setText(title);
        }

        @Override
        public void onClick(View view) {
            if (listener != null) {
                listener.onSectionClick(title);
            }
        }
    }
}
