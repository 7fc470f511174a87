/*
 * Lists a client's purchases through SectionAdapter, with monthTitle as the section key that
 * decides where header rows go. The constructor builds the currency format once from the session's
 * location settings. bindViewHolder then fills each recycled PurchaseViewHolder with one sale's
 * date, description, amount and payments. Taps on a row reach the SectionAdapter listener through
 * the holder's base class.
 */
package com.weldaza.fma.views.pos.adapters;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.TextView;

import com.weldaza.fma.model.LocationMBOSettings;
import com.weldaza.fma.model.SaleItem;
import com.weldaza.fma.session.AppSession;
import com.weldaza.fma.util.CurrencyFormats;
import com.weldaza.hardcorepilates.R;

import java.text.NumberFormat;
import java.util.List;

/**
 * The client's purchases, under one header per month, in the order given. A row shows the date,
 * what was bought, the amount in the studio's currency format and how it was paid.
 */
public class PurchaseAdapter extends SectionAdapter<SaleItem> {

    private final NumberFormat amountFormat;

    public PurchaseAdapter(final Activity activity, AppSession session, List<SaleItem> purchases) {
        // SectionAdapter calls the title lambda while building rows inside its own constructor,
        // before this object's fields exist, so the lambda goes through a static helper and the
        // captured activity parameter.
        super(activity, R.layout.section_header_row, android.R.id.text1, purchases,
                purchase -> monthTitle(activity, purchase));
        LocationMBOSettings settings = session.getLocationSettings();
        // Without location settings the format comes from CurrencyFormats with a null locale and
        // no regional currency; it is then reused for every row's amount.
        amountFormat = settings == null ? CurrencyFormats.getNumberFormat(null, false)
                : CurrencyFormats.getNumberFormat(settings.getStudioLocale(), settings.getUseRegionCurrency());
    }

    private static String monthTitle(Activity activity, SaleItem purchase) {
        // A sale without a date gets no title, so buildRows adds no header for it and the row
        // stays under the previous month's header, or under none if it comes first.
        if (purchase.getSaleDate() == null) {
            return null;
        }
        // Gives the month and year only, upper-cased; headers compare only neighbouring titles, so
        // a month that reappears after another month gets a second header.
        return DateUtils.formatDateTime(activity, purchase.getSaleDate().getTime(),
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_MONTH_DAY | DateUtils.FORMAT_SHOW_YEAR).toUpperCase();
    }

    @Override
    protected RecyclerView.ViewHolder createViewHolder(int viewType, View view) {
        return new PurchaseViewHolder(view);
    }

    @Override
    protected int getRowLayout(int viewType) {
        return R.layout.purchase_row;
    }

    @Override
    protected void bindViewHolder(int position, RecyclerView.ViewHolder holder, int viewType) {
        PurchaseViewHolder purchaseHolder = (PurchaseViewHolder) holder;
        SaleItem purchase = getItem(position);

        // Every view is set on every bind, with empty text for missing values, because a recycled
        // holder still shows the previous sale.
        purchaseHolder.dateView.setText(purchase.getSaleDate() == null ? "" : DateUtils.formatDateTime(getContext(),
                purchase.getSaleDate().getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH));
        purchaseHolder.descriptionView.setText(purchase.getDescription());
        purchaseHolder.amountView.setText(purchase.getAmount() == null ? "" : amountFormat.format(purchase.getAmount()));
        if (purchase.getPayments() == null || purchase.getPayments().isEmpty()) {
            purchaseHolder.paymentsView.setVisibility(View.GONE);
        } else {
            // Visibility is set back to VISIBLE here since the same holder may have hidden this
            // view for an earlier sale without payments.
            purchaseHolder.paymentsView.setText(getContext().getString(R.string.purchase_paid_with, purchase.getPayments()));
            purchaseHolder.paymentsView.setVisibility(View.VISIBLE);
        }
    }

    private class PurchaseViewHolder extends SectionAdapter<SaleItem>.SectionViewHolder {
        private final TextView dateView;
        private final TextView descriptionView;
        private final TextView amountView;
        private final TextView paymentsView;

        PurchaseViewHolder(View itemView) {
            super(itemView);
            dateView = (TextView) itemView.findViewById(R.id.purchase_date);
            descriptionView = (TextView) itemView.findViewById(R.id.purchase_description);
            amountView = (TextView) itemView.findViewById(R.id.purchase_amount);
            paymentsView = (TextView) itemView.findViewById(R.id.purchase_payments);
        }
    }
}
