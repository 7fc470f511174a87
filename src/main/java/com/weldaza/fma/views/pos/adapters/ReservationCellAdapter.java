/*
 * Shows reservation detail cells in an ArrayAdapter. It inflates the cell layout only when no
 * recycled view is passed in, then fills its title, text and arrow from the cell at that position.
 */
package com.weldaza.fma.views.pos.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.weldaza.fma.model.views.ReservationCellInfo;
import com.weldaza.hardcorepilates.R;

import java.util.List;

/**
 * The rows of a reservation's details (label, value, and an arrow on rows that open a picker).
 */
public class ReservationCellAdapter extends ArrayAdapter<ReservationCellInfo> {

    public ReservationCellAdapter(Context context, List<ReservationCellInfo> cells) {
        super(context, R.layout.item_reservation_cell, cells);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(R.layout.item_reservation_cell, parent, false);
        ReservationCellInfo cell = getItem(position);
        ((TextView) view.findViewById(R.id.cell_title)).setText(cell.getTitle());
        ((TextView) view.findViewById(R.id.cell_text)).setText(cell.getText());
        // INVISIBLE rather than GONE keeps the arrow's space, so the cell lays out the same with
        // or without it.
        view.findViewById(R.id.cell_arrow).setVisibility(cell.isShowArrow() ? View.VISIBLE : View.INVISIBLE);
        return view;
    }
}
