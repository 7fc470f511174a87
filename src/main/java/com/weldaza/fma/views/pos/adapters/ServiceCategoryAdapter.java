/*
 * Shows service categories as name-only rows in a SectionAdapter, with every category under the
 * same uppercased header. No empty-list message is supplied.
 */
package com.weldaza.fma.views.pos.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.weldaza.hardcorepilates.R;
import com.galrelor.domain.ServiceCategory;

import java.util.List;

public class ServiceCategoryAdapter extends SectionAdapter<ServiceCategory> {

	public ServiceCategoryAdapter(final Context context, List<ServiceCategory> items) {
		super(
                context,
                R.layout.pos_header_row,
                android.R.id.text1,
                items,
                category -> headerTitle(context, category)
		);
	}

	/**
	 * The category is ignored, so all entries share one title.
	 */
	private static String headerTitle(Context context, ServiceCategory serviceCategory) {
	    return context.getString(R.string.pos_categories).toUpperCase();
    }

	@Override
	protected RecyclerView.ViewHolder createViewHolder(int viewType, View view) {
		return new CategoryViewHolder(view);
	}

	@Override
	protected int getRowLayout(int viewType) {
		return R.layout.pos_category_row;
	}

	@Override
	protected CharSequence getEmptyText() {
		return null;
	}

	@Override
	protected void bindViewHolder(int position, RecyclerView.ViewHolder holder, int viewType) {
		CategoryViewHolder categoryViewHolder = (CategoryViewHolder) holder;
		ServiceCategory category = getItem(position);

		categoryViewHolder.nameView.setText(category.getName());
	}

	/**
	 * No onClick override, so clicks follow the base SectionViewHolder.
	 */
	private class CategoryViewHolder extends SectionAdapter<ServiceCategory>.SectionViewHolder {
		private TextView nameView;
		CategoryViewHolder(View itemView) {
			super(itemView);
			nameView = (TextView) itemView.findViewById(R.id.name);
		}
	}

}
