/*
 * Builds plain-text share intents. Each public overload turns the item's start date into text,
 * fills a string resource with a name, a place and that date, and passes the text to chooser.
 * chooser wraps an ACTION_SEND intent in the system chooser titled by share_title. A missing start
 * date leaves the date part empty instead of failing.
 */
package com.weldaza.fma.util;

import android.app.Activity;
import android.content.Intent;

import com.galrelor.domain.ClassTypeObject;
import com.weldaza.fma.model.ClassSchedule;
import com.weldaza.fma.model.Contact;
import com.weldaza.fma.session.AppSession;
import com.weldaza.hardcorepilates.R;

import java.text.DateFormat;

/**
 * Share-sheet intents that tell others about a class or an enrollment.
 */
public final class ShareUtils {

    private ShareUtils() {
    }

    /**
     * "I'm taking <class> at <gym> on <date>".
     */
    public static Intent createShareIntent(Activity activity, AppSession session, ClassTypeObject item) {
        // The place is the title of the gym's contact; without a gym or a contact, the app's name
        // is used.
        Contact contact = session.getGym() == null ? null : session.getGym().getContact();
        String gym = contact == null ? activity.getString(R.string.app_name) : contact.getTitle();
        // The date is medium with a short time, formatted in the device's default locale.
        String when = item.getStartDate() == null ? "" : DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(item.getStartDate());
        return chooser(activity, activity.getString(R.string.share_class_text, item.getName(), gym, when));
    }

    public static Intent createShareIntent(Activity activity, ClassSchedule schedule) {
        // An enrollment shares only its date, with no time of day.
        String when = schedule.getStartDate() == null ? "" : DateFormat.getDateInstance(DateFormat.MEDIUM).format(schedule.getStartDate());
        return chooser(activity, activity.getString(R.string.share_enrollment_text, schedule.getName(), when));
    }

    /**
     * "I'm taking <session type> at <gym> on <date>" for an appointment.
     */
    public static Intent createShareIntent(Activity activity, com.weldaza.fma.model.ScheduleItem item) {
        String when = item.getStartDateTime() == null ? "" : DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(item.getStartDateTime());
        // A schedule item without a session type shares an empty name. The place here is always
        // the app's name, not the gym.
        String name = item.getSessionType() == null ? "" : item.getSessionType().getName();
        return chooser(activity, activity.getString(R.string.share_class_text, name, activity.getString(R.string.app_name), when));
    }

    private static Intent chooser(Activity activity, String text) {
        // The text goes in EXTRA_TEXT, so any app that accepts text/plain can receive it.
        Intent send = new Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, text);
        return Intent.createChooser(send, activity.getString(R.string.share_title));
    }
}
