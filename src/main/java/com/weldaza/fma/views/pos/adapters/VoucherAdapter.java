/*
 * Lists rewards vouchers through SectionAdapter with a title provider that always returns null, so
 * buildRows adds no header rows. Since getEmptyText is not overridden, it adds no empty row
 * either. Each adapter position therefore equals the voucher's index in the list: position 2 shows
 * the third voucher.
 */
package com.weldaza.fma.views.pos.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.TextView;

import com.weldaza.fma.model.PKVVoucher;
import com.weldaza.hardcorepilates.R;

import java.util.List;

/**
 * The client's rewards vouchers, in the order given, without headers: the perk's title, the
 * voucher code and the expiry date.
 */
public class VoucherAdapter extends SectionAdapter<PKVVoucher> {

    public VoucherAdapter(Context context, List<PKVVoucher> vouchers) {
        // The header layout and text id are required by the base constructor; with null titles and
        // no empty text, no row here is built from them.
        super(context, R.layout.section_header_row, android.R.id.text1, vouchers, voucher -> null);
    }

    @Override
    protected RecyclerView.ViewHolder createViewHolder(int viewType, View view) {
        return new VoucherViewHolder(view);
    }

    @Override
    protected int getRowLayout(int viewType) {
        return R.layout.voucher_row;
    }

    @Override
    protected void bindViewHolder(int position, RecyclerView.ViewHolder holder, int viewType) {
        VoucherViewHolder voucherHolder = (VoucherViewHolder) holder;
        PKVVoucher voucher = getItem(position);
        voucherHolder.titleView.setText(voucher.getTitle());
        voucherHolder.codeView.setText(getContext().getString(R.string.pkv_voucher_code, voucher.getCode()));
        // Without an expiry date the line is hidden; the other branch sets it visible again
        // because a recycled holder may have hidden it.
        if (voucher.getExpirationDate() != null) {
            String date = DateUtils.formatDateTime(getContext(), voucher.getExpirationDate().getTime(),
                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
            voucherHolder.expirationView.setText(getContext().getString(R.string.pkv_voucher_expires, date));
            voucherHolder.expirationView.setVisibility(View.VISIBLE);
        } else {
            voucherHolder.expirationView.setVisibility(View.GONE);
        }
    }

    /**
     * Finds the three views once per holder; taps report the voucher through the base class.
     */
    private class VoucherViewHolder extends SectionAdapter<PKVVoucher>.SectionViewHolder {
        private final TextView titleView;
        private final TextView codeView;
        private final TextView expirationView;

        VoucherViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.voucher_title);
            codeView = (TextView) itemView.findViewById(R.id.voucher_code);
            expirationView = (TextView) itemView.findViewById(R.id.voucher_expiration);
        }
    }
}
