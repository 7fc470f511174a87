/*
 * Shows notification messages through an ArrayAdapter. Each row shows a long-format date, location
 * and text, plus a relative "time ago" label for messages less than a week old. getView inflates a
 * row only when there is no recycled view and attaches a NotificationViewHolder as its tag;
 * bindView relies on that tag, so every row must pass through setupViewHolder.
 */
package com.weldaza.fma.views.pos.adapters;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.weldaza.fma.model.GCMMessage;
import com.weldaza.hardcorepilates.R;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.List;

public class NotificationListAdapter extends ArrayAdapter<GCMMessage> {
    private Context context;
    /**
     * Pixel size of 10dp, for example 20px at a density of 2.0, used as the top padding between
     * rows.
     */
    private int itemSpacing;
    private DateFormat dateFormat;
    public NotificationListAdapter (Context context, List<GCMMessage> messageList) {
        super(context, R.layout.gcm_message_row, messageList);
        this.context = context;
        dateFormat = android.text.format.DateFormat.getLongDateFormat(context);

        // convert 10dp to pixels
        itemSpacing = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                10, getContext().getResources().getDisplayMetrics());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            // inflate the layout
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.gcm_message_row, parent, false);

            setupViewHolder(view);
        }

        bindView(position, view, parent);
        return view;
    }

    private class NotificationViewHolder {
        TextView dateView;
        TextView sinceView;
        TextView locationView;
        TextView messageView;
    }

    private void setupViewHolder(View rowView) {
        NotificationViewHolder viewHolder = new NotificationViewHolder();
        viewHolder.dateView = (TextView) rowView.findViewById(R.id.notification_date);
        viewHolder.sinceView = (TextView) rowView.findViewById(R.id.notification_since);
        viewHolder.locationView = (TextView) rowView.findViewById(R.id.notification_location);
        viewHolder.messageView = (TextView) rowView.findViewById(R.id.notification_message);
        rowView.setTag(viewHolder);
    }

    protected void bindView(int position, View rowView, ViewGroup parent) {

        GCMMessage message = getItem(position);

        NotificationViewHolder viewHolder = (NotificationViewHolder) rowView.getTag();

        long timeDifference =
                Calendar.getInstance().getTimeInMillis() - message.getDateCreated().getTime();

        // The age is measured against the current clock. Eight days hides the label; three hours
        // uses the highlight color; two days uses the default color state list. A creation time in
        // the future gives a negative difference and takes the highlight branch.
        if (timeDifference >= DateUtils.WEEK_IN_MILLIS) {
            viewHolder.sinceView.setVisibility(View.GONE);
        } else {
            viewHolder.sinceView.setVisibility(View.VISIBLE);

            if (timeDifference < DateUtils.DAY_IN_MILLIS) {
                viewHolder.sinceView.setTextColor(
                        ContextCompat.getColor(getContext(), R.color.notificationLabelTimeAgo));
            } else {
                viewHolder.sinceView.setTextColor(
                        ContextCompat.getColorStateList(getContext(), R.color.class_row_text));
            }

            // Minute resolution with abbreviated units.
            viewHolder.sinceView.setText(DateUtils.getRelativeTimeSpanString(message.getDateCreated().getTime(),
                    Calendar.getInstance().getTimeInMillis(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_ALL));
        }
        viewHolder.dateView.setText(dateFormat.format(message.getDateCreated()));
        viewHolder.locationView.setText(message.getLocation());
        viewHolder.messageView.setText(message.getText());
        // The first row gets no top padding and every later row gets itemSpacing; padding is set
        // on each bind because views are recycled.
        rowView.setPadding(0, position == 0 ? 0 : itemSpacing, 0, 0);
    }

}
