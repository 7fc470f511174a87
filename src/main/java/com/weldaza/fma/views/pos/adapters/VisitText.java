package com.weldaza.fma.views.pos.adapters;

import android.content.Context;
import android.text.format.DateUtils;

import java.util.Date;

/**
 * Time texts shared by the visit and waitlist rows.
 */
final class VisitText {

    private VisitText() {
    }

    /**
     * "10:00 AM – 11:00 AM" in the device's clock format; only the start without an end, and an
     * empty text without a start.
     */
    static String timeRange(Context context, Date start, Date end) {
        if (start == null) {
            return "";
        }
        if (end == null) {
            return DateUtils.formatDateTime(context, start.getTime(), DateUtils.FORMAT_SHOW_TIME);
        }
        return DateUtils.formatDateRange(context, start.getTime(), end.getTime(), DateUtils.FORMAT_SHOW_TIME);
    }
}
