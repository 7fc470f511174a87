package com.weldaza.fma.views.pos.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.weldaza.fma.model.Perk;
import com.weldaza.hardcorepilates.R;

import java.util.List;

/**
 * Rewards perks with their point values, under a "redeem" header for perks the points buy and an
 * "earn" header for ways to earn points (a perk that is both counts as earn). Items keep the order
 * they are added in. When a listener is set, a tapped row becomes the one selected perk.
 */
public class PerkAdapter extends SectionAdapter<Perk> {

    private Perk selectedPerk;

    public PerkAdapter(final Context context, List<Perk> perks) {
        super(context, R.layout.section_header_row, android.R.id.text1, perks,
                perk -> context.getString(perk.isEarn() ? R.string.pkv_section_earn : R.string.pkv_section_redeem));
    }

    public void addPerks(List<Perk> perks) {
        addItems(perks);
    }

    /**
     * The perk selected by a tap, or null before any.
     */
    public Perk getSelectedPerk() {
        return selectedPerk;
    }

    @Override
    protected RecyclerView.ViewHolder createViewHolder(int viewType, View view) {
        return new PerkViewHolder(view);
    }

    @Override
    protected int getRowLayout(int viewType) {
        return R.layout.perk_row;
    }

    @Override
    protected void bindViewHolder(int position, RecyclerView.ViewHolder holder, int viewType) {
        PerkViewHolder perkHolder = (PerkViewHolder) holder;
        Perk perk = getItem(position);
        perkHolder.titleView.setText(perk.getTitle());
        perkHolder.pointsView.setText(getContext().getString(R.string.pkv_perks_pts, String.valueOf(perk.getPoints())));
        perkHolder.itemView.setActivated(perk == selectedPerk);
    }

    private class PerkViewHolder extends SectionAdapter<Perk>.SectionViewHolder {
        private final TextView titleView;
        private final TextView pointsView;

        PerkViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.perk_title);
            pointsView = (TextView) itemView.findViewById(R.id.perk_points);
        }

        @Override
        public void onClick(View view) {
            int position = getAdapterPosition();
            if (listener != null && isSelectable(position)) {
                selectedPerk = getItem(position);
                notifyDataSetChanged();
            }
            super.onClick(view);
        }
    }
}
