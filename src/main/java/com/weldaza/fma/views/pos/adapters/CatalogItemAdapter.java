/*
 * Shows catalog items and packages as rows in a sectioned RecyclerView list, each row showing a
 * name, a price, optional deal and autopay labels, and a class-count line. The constructor passes
 * the header layout and a header-title function to SectionAdapter, then builds one currency format
 * from the session's location settings. bindViewHolder follows one of two paths, depending on
 * whether the container holds an item or a package. Clicks reach the base adapter's listener
 * through the view holder, and only for rows that report themselves selectable.
 */
package com.weldaza.fma.views.pos.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weldaza.fma.session.AppSession;
import com.weldaza.fma.config.AppConfig;
import com.weldaza.fma.model.LocationMBOSettings;
import com.weldaza.fma.util.CurrencyFormats;
import com.weldaza.hardcorepilates.R;
import com.galrelor.android.api.sales.model.pos.catalog.CatalogItem;
import com.galrelor.android.api.sales.model.pos.catalog.CatalogItemOrPackageContainer;
import com.galrelor.android.api.sales.model.pos.packages.CatalogPackage;
import com.galrelor.domain.ProgramType;
import com.galrelor.domain.pos.util.CartItemUtil;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.List;

public class CatalogItemAdapter extends SectionAdapter<CatalogItemOrPackageContainer> {

	/**
	 * Built once from the studio locale and the region-currency setting, then reused for every
	 * positive price bound in this adapter.
	 */
	private final NumberFormat priceFormat;

	public CatalogItemAdapter(final Context context, AppSession appSession, List<CatalogItemOrPackageContainer> items) {
		super(
				context,
				R.layout.pos_header_row,
				android.R.id.text1,
				items,
                itemOrPackage -> headerTitle(context, itemOrPackage)
		);
		LocationMBOSettings settings = appSession.getLocationSettings();
		priceFormat = CurrencyFormats.getNumberFormat(settings.getStudioLocale(), settings.getUseRegionCurrency());
	}

    /**
     * The entry is ignored, so every row gets the same uppercased title.
     */
    private static String headerTitle(Context context, CatalogItemOrPackageContainer itemOrPackage) {
        return context.getString(
				R.string.pos_select_pass).toUpperCase();
    }

	@Override
	public boolean isSelectable(int position) {
		// The global AppConfig flag overrides the base rule: while it is set, no row is
		// selectable, so onClick never reaches the listener.
		return !AppConfig.disableSelection && super.isSelectable(position);
	}

	@Override
	protected CatalogItemViewHolder createViewHolder(int viewType, View view) {
		return new CatalogItemViewHolder(view);
	}

	@Override
	protected int getRowLayout(int viewType) {
		return R.layout.catalog_item_row;
	}

	@Override
	protected CharSequence getEmptyText() {
		return getContext().getString(R.string.pos_empty_category);
	}

	@Override
	protected void bindViewHolder(int position, RecyclerView.ViewHolder holder, int viewType) {
		CatalogItemOrPackageContainer itemOrPackage = getItem(position);
		CatalogItemViewHolder itemViewHolder = (CatalogItemViewHolder) holder;

		// A container holds either an item or a package; the item is checked first, and the else
		// branch assumes the package is present.
		if (itemOrPackage.getItem() != null) {
			CatalogItem catalogItem = itemOrPackage.getItem();
			itemViewHolder.nameView.setText(Html.fromHtml(catalogItem.getName()));

			// Rounded half-even to two decimals. For example, 10.005 becomes 10.00 and 10.015
			// becomes 10.02.
			BigDecimal price = catalogItem.getSalePrice().setScale(2, BigDecimal.ROUND_HALF_EVEN);

			if (catalogItem.isDeal()) {
				itemViewHolder.dealLabel.setVisibility(View.VISIBLE);
			} else {
				itemViewHolder.dealLabel.setVisibility(View.GONE);
			}

			// Items never show the autopay label; hiding it clears a recycled row on which a
			// contract package showed it.
			itemViewHolder.autopayLabel.setVisibility(View.GONE);

			// The comparison is strictly greater than zero, so 0.00 or a negative price shows the
			// free text instead of an amount.
			if (price.compareTo(BigDecimal.ZERO) > 0) {
				itemViewHolder.priceView.setText(priceFormat.format(price));
			} else {
				itemViewHolder.priceView.setText(R.string.pos_free);
			}

			CatalogItem.SeriesType seriesType = catalogItem.getSeriesType();
			ProgramType programType = catalogItem.getProgramTypeEnum();
			// Only class and enrollment programs get a series line. Count passes the session count
			// to the plural resource (1 picks the singular form, 5 the plural), Time shows the
			// unlimited text, and every other series type hides the line.
			if (programType == ProgramType.CLASS || programType == ProgramType.ENROLLMENT) {
				switch(seriesType) {
					case Count:
						itemViewHolder.seriesCountView.setVisibility(View.VISIBLE);
						int numClasses = catalogItem.getSessionCount();
						String classesText = getContext().getResources().getQuantityString(R.plurals.plural_pos_series_classes, numClasses, numClasses);
						itemViewHolder.seriesCountView.setText(classesText);
						break;
					case Time:
						itemViewHolder.seriesCountView.setVisibility(View.VISIBLE);
						itemViewHolder.seriesCountView.setText(R.string.pos_unlimited_series);
						break;
					default:
						itemViewHolder.seriesCountView.setVisibility(View.GONE);
						break;
				}
			} else {
				itemViewHolder.seriesCountView.setVisibility(View.GONE);
			}

		} else {
			CatalogPackage pkg = itemOrPackage.getPackage();
			itemViewHolder.nameView.setText(pkg.getName());

			BigDecimal price;
			// Contract packages show the autopay price as returned, without rescaling; other
			// packages show the discount price rounded like items.
			if (pkg.isContract()) {
				price = pkg.getPricing().getAutopayPrice();
			} else {
				price = pkg.getPricing().getDiscountPrice().setScale(2, BigDecimal.ROUND_HALF_EVEN);
			}
			if (price.compareTo(BigDecimal.ZERO) > 0) {
				itemViewHolder.priceView.setText(priceFormat.format(price));
			} else {
				itemViewHolder.priceView.setText(R.string.pos_free);
			}

			itemViewHolder.autopayLabel.setVisibility(pkg.isContract() ? View.VISIBLE : View.GONE);
			itemViewHolder.dealLabel.setVisibility(CartItemUtil.isDeal(pkg) ? View.VISIBLE : View.GONE);
			// Packages never show a series line; hiding it resets rows recycled from class items.
			itemViewHolder.seriesCountView.setVisibility(View.GONE);
		}
	}

	@Override
	protected void adjustItemHeight(int position, RecyclerView.ViewHolder holder) {
		super.adjustItemHeight(position, holder);
		// Runs after the base adjustment and replaces the row height with the fixed
		// fabHeightWithMargin size; requestLayout makes the new height take effect.
		holder.itemView.getLayoutParams().height = holder.itemView.getContext().getResources()
				.getDimensionPixelSize(R.dimen.fabHeightWithMargin);
		holder.itemView.requestLayout();
	}

	/**
	 * Looks up each child view once, when the holder is created, so binding only sets text and
	 * visibility.
	 */
	private class CatalogItemViewHolder extends SectionAdapter<CatalogItemOrPackageContainer>.SectionViewHolder {
		RelativeLayout rowBackground;
		TextView nameView;
		TextView seriesCountView;
		TextView dealLabel;
		TextView autopayLabel;
		TextView priceView;
		CatalogItemViewHolder(View itemView) {
			super(itemView);
			rowBackground = (RelativeLayout) itemView.findViewById(R.id.row_bg);
			nameView = (TextView) itemView.findViewById(R.id.name);
			seriesCountView = (TextView) itemView.findViewById(R.id.series_count);
			dealLabel = (TextView) itemView.findViewById(R.id.deal_label);
			autopayLabel = (TextView) itemView.findViewById(R.id.autopay_label);
			priceView = (TextView) itemView.findViewById(R.id.price);
		}

		@Override
		public void onClick(View view) {
			// The position is read at click time, so the item passed to the listener matches the
			// row's current place in the list.
			if (listener != null && isSelectable(getAdapterPosition())) {
				CatalogItemOrPackageContainer itemOrPackage = getItem(getAdapterPosition());
				listener.onItemClick(itemOrPackage);
			}
		}
	}
}
