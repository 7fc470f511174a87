/*
 * Builds the account screen from a list of MyAccountItem entries. It flattens them into rows, a
 * mixed list of items, header strings and one-element message arrays, and the Java type of each
 * entry decides its view type. buildRows runs in the constructor and again on setEmptyMessages,
 * after which the whole list is refreshed. Each bind method resets visibility and click state both
 * ways, because recycled views keep whatever the previous row set. The balance row reports unpaid
 * classes through UnpaidClassesListener only when there are some.
 */
package com.weldaza.fma.views.schedule.adapters;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galrelor.android.api.sales.model.pos.catalog.CatalogItem;
import com.galrelor.domain.User;
import com.galrelor.domain.WorldRegionProvince;
import com.weldaza.fma.model.ClientAccountItem;
import com.weldaza.fma.model.ClientService;
import com.weldaza.fma.model.LocationMBOSettings;
import com.weldaza.fma.model.Visit;
import com.weldaza.fma.model.views.ClientBalanceItem;
import com.weldaza.fma.model.views.MyAccountItem;
import com.weldaza.fma.session.AppSession;
import com.weldaza.fma.util.CurrencyFormats;
import com.weldaza.hardcorepilates.R;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The rows of the account screen in the order given: the user's details with the links to edit
 * the profile, to the payment cards and to link Facebook; the account balance, whose tap lists
 * the unpaid classes; and, under a "Pricing options" header, one row per pricing option with the
 * sessions left (unlimited for one by time) and its expiry. Without pricing options the empty messages take their place.
 */
public class MyAccountAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Hears a tap on the balance row when there are unpaid classes, with one text per class.
     */
    public interface UnpaidClassesListener {
        /**
         * Each string describes one unpaid class, built by unpaidClassTexts when the row is
         * tapped.
         */
        void onUnpaidClassesClick(String[] unpaidClasses);
    }

    /**
     * View types returned by getItemViewType; onCreateViewHolder maps each to its layout, with
     * TYPE_MESSAGE handled by the default branch.
     */
    private static final int TYPE_CLIENT_INFO = 0;
    private static final int TYPE_BALANCE = 1;
    private static final int TYPE_SERVICE = 2;
    private static final int TYPE_HEADER = 3;
    private static final int TYPE_MESSAGE = 4;

    private final Activity activity;
    private final List<MyAccountItem> items;
    private final UnpaidClassesListener unpaidClassesListener;
    private final WorldRegionProvince province;
    /**
     * Formats the balance using the studio locale and region-currency flag from the session's
     * location settings, or the defaults when there are none.
     */
    private final NumberFormat amountFormat;
    /**
     * One entry per row: a MyAccountItem, the header title, or an empty message (String[]{text}).
     */
    private final List<Object> rows = new ArrayList<>();
    /**
     * Starts empty so buildRows can loop over it before setEmptyMessages is ever called.
     */
    private String[] emptyMessages = new String[0];

    public MyAccountAdapter(Activity activity, AppSession session, List<MyAccountItem> items,
                            UnpaidClassesListener unpaidClassesListener, WorldRegionProvince province) {
        this.activity = activity;
        // A copy, so changes to the caller's list do not alter the rows.
        this.items = new ArrayList<>(items);
        this.unpaidClassesListener = unpaidClassesListener;
        this.province = province;
        LocationMBOSettings settings = session.getLocationSettings();
        amountFormat = settings == null ? CurrencyFormats.getNumberFormat(null, false)
                : CurrencyFormats.getNumberFormat(settings.getStudioLocale(), settings.getUseRegionCurrency());
        buildRows();
    }

    /**
     * The messages shown, one row each, where the pricing options would be when there are none.
     */
    public void setEmptyMessages(String[] emptyMessages) {
        // Null is stored as an empty array, which buildRows treats as no messages.
        this.emptyMessages = emptyMessages == null ? new String[0] : emptyMessages;
        buildRows();
        notifyDataSetChanged();
    }

    /**
     * Example: [ClientInfo, BalanceInfo, A, B], where A and B are services, gives 5 rows:
     * ClientInfo, Balance, "Pricing options", A, B. With no services and two messages it gives
     * ClientInfo, Balance, msg1, msg2.
     */
    private void buildRows() {
        rows.clear();
        boolean hasServices = false;
        for (MyAccountItem item : items) {
            if (item.getType() == MyAccountItem.MyAccountType.AccountService) {
                // The header is added once, before the first AccountService item wherever that
                // item sits.
                if (!hasServices) {
                    rows.add(activity.getString(R.string.profile_myaccount_pricing_options));
                    hasServices = true;
                }
            }
            rows.add(item);
        }
        if (!hasServices) {
            for (String message : emptyMessages) {
                // Each message is wrapped in an array so getItemViewType can tell it apart from
                // the header String.
                rows.add(new String[]{message});
            }
        }
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }

    @Override
    public int getItemViewType(int position) {
        Object row = rows.get(position);
        if (row instanceof String) {
            return TYPE_HEADER;
        }
        if (row instanceof String[]) {
            return TYPE_MESSAGE;
        }
        // Any item type other than ClientInfo or BalanceInfo becomes a service row, whose data
        // onBindViewHolder casts to ClientService.
        switch (((MyAccountItem) row).getType()) {
            case ClientInfo:
                return TYPE_CLIENT_INFO;
            case BalanceInfo:
                return TYPE_BALANCE;
            default:
                return TYPE_SERVICE;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        switch (viewType) {
            case TYPE_CLIENT_INFO:
                return new ClientInfoHolder(inflater.inflate(R.layout.myaccount_client_row, parent, false));
            case TYPE_BALANCE:
                return new BalanceHolder(inflater.inflate(R.layout.myaccount_balance_row, parent, false));
            case TYPE_SERVICE:
                return new ServiceHolder(inflater.inflate(R.layout.myaccount_service_row, parent, false));
            case TYPE_HEADER:
                // TextHolder takes the id of its text view, so one holder class serves both the
                // header and the message layouts.
                return new TextHolder(inflater.inflate(R.layout.section_header_row, parent, false), android.R.id.text1);
            default:
                return new TextHolder(inflater.inflate(R.layout.myaccount_message_row, parent, false), R.id.message_title);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Object row = rows.get(position);
        // Header rows hold a String and message rows hold a one-element array. Both bind through
        // the same TextHolder.
        if (holder instanceof TextHolder) {
            ((TextHolder) holder).textView.setText(row instanceof String ? (String) row : ((String[]) row)[0]);
        } else if (holder instanceof ClientInfoHolder) {
            bindClientInfo((ClientInfoHolder) holder, (ClientAccountItem) ((MyAccountItem) row).getData());
        } else if (holder instanceof BalanceHolder) {
            bindBalance((BalanceHolder) holder, (ClientBalanceItem) ((MyAccountItem) row).getData());
        } else {
            bindService((ServiceHolder) holder, (ClientService) ((MyAccountItem) row).getData());
        }
    }

    private void bindClientInfo(ClientInfoHolder holder, ClientAccountItem item) {
        User user = item.getMboUser();
        // The full name is trimmed, so a missing first or last name leaves no stray space.
        holder.nameView.setText(user.getFullName().trim());
        setOptionalText(holder.emailView, user.getUsername());
        setOptionalText(holder.phoneView, user.getPhone());
        setOptionalText(holder.addressView, addressText(user));
        bindLink(holder.editProfileView, item.getClientEditOnClickListener());
        bindLink(holder.paymentCardsView, item.getMemberCreditCardOnClickListener());
        bindLink(holder.linkFacebookView, item.getSyncFacebookOnClickListener());
    }

    /**
     * Street, then "city, state postal code" with the province's name for the state when it is
     * known, then the country; missing parts are left out.
     */
    private String addressText(User user) {
        // When a province is set, its name replaces the user's own state field.
        String state = province != null ? province.getName() : user.getState();
        List<String> cityLine = new ArrayList<>();
        if (!TextUtils.isEmpty(user.getCity())) {
            cityLine.add(user.getCity());
        }
        String statePostal = join(" ", state, user.getPostalCode());
        if (!statePostal.isEmpty()) {
            cityLine.add(statePostal);
        }
        return join("\n", user.getAddress(), TextUtils.join(", ", cityLine), user.getCountry());
    }

    /**
     * Null and empty parts are both dropped before joining, so no doubled separators appear.
     */
    private static String join(String separator, String... parts) {
        List<String> present = new ArrayList<>();
        for (String part : parts) {
            if (!TextUtils.isEmpty(part)) {
                present.add(part);
            }
        }
        return TextUtils.join(separator, present);
    }

    private static void setOptionalText(TextView view, String text) {
        view.setText(text);
        // Visibility is set both ways, because a recycled view may have been hidden for a previous
        // row.
        view.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }

    private static void bindLink(View link, View.OnClickListener listener) {
        link.setOnClickListener(listener);
        // A link with no listener is hidden rather than left tappable.
        link.setVisibility(listener == null ? View.GONE : View.VISIBLE);
    }

    private void bindBalance(BalanceHolder holder, ClientBalanceItem item) {
        holder.amountView.setText(amountFormat.format(item.getBalance()));
        final List<Visit> unpaid = item.getUnpaidClasses();
        // With no unpaid classes the row loses its listener and becomes unclickable, undoing any
        // earlier bind of the same view.
        if (unpaid.isEmpty()) {
            holder.unpaidView.setVisibility(View.GONE);
            holder.itemView.setOnClickListener(null);
            holder.itemView.setClickable(false);
        } else {
            holder.unpaidView.setText(activity.getResources().getQuantityString(
                    R.plurals.profile_myaccount_unpaid_count, unpaid.size(), unpaid.size()));
            holder.unpaidView.setVisibility(View.VISIBLE);
            // setOnClickListener also makes the row clickable again after an earlier empty bind.
            // The listener is checked at tap time, so a null listener makes the tap do nothing.
            holder.itemView.setOnClickListener(view -> {
                if (unpaidClassesListener != null) {
                    unpaidClassesListener.onUnpaidClassesClick(unpaidClassTexts(unpaid));
                }
            });
        }
    }

    private String[] unpaidClassTexts(List<Visit> visits) {
        String[] texts = new String[visits.size()];
        for (int i = 0; i < visits.size(); i++) {
            Visit visit = visits.get(i);
            // A visit without a start time gets an empty time part; otherwise the text shows
            // weekday, date and time, all abbreviated.
            String when = visit.getStartDateTime() == null ? "" : DateUtils.formatDateTime(activity,
                    visit.getStartDateTime().getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY
                            | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_ALL);
            texts[i] = activity.getString(R.string.profile_myaccount_unpaid_class, visit.getName(), when);
        }
        return texts;
    }

    private void bindService(ServiceHolder holder, ClientService service) {
        holder.nameView.setText(service.getName());
        // Time-based options show the unlimited text instead of a count.
        if (service.getSeriesType() == CatalogItem.SeriesType.Time) {
            holder.remainingView.setText(R.string.pos_unlimited_series);
        } else {
            // The total count picks the plural form, and the arguments fill in remaining then
            // total, e.g. 3 and 10 for three sessions left of ten.
            holder.remainingView.setText(activity.getResources().getQuantityString(R.plurals.profile_myaccount_remaining,
                    service.getCount(), service.getRemaining(), service.getCount()));
        }
        if (service.getExpirationDate() == null) {
            holder.expiryView.setVisibility(View.GONE);
        } else {
            String date = DateUtils.formatDateTime(activity, service.getExpirationDate().getTime(),
                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_MONTH);
            // Expired versus expiring is decided against the current time at each bind.
            holder.expiryView.setText(activity.getString(service.isExpired(new Date())
                    ? R.string.profile_myaccount_expired : R.string.profile_myaccount_expires, date));
            holder.expiryView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Holders look up their views once so binding avoids repeated findViewById calls.
     */
    private static class ClientInfoHolder extends RecyclerView.ViewHolder {
        private final TextView nameView;
        private final TextView emailView;
        private final TextView phoneView;
        private final TextView addressView;
        private final View editProfileView;
        private final View paymentCardsView;
        private final View linkFacebookView;

        ClientInfoHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.account_name);
            emailView = (TextView) itemView.findViewById(R.id.account_email);
            phoneView = (TextView) itemView.findViewById(R.id.account_phone);
            addressView = (TextView) itemView.findViewById(R.id.account_address);
            editProfileView = itemView.findViewById(R.id.account_edit_profile);
            paymentCardsView = itemView.findViewById(R.id.account_payment_cards);
            linkFacebookView = itemView.findViewById(R.id.account_link_facebook);
        }
    }

    private static class BalanceHolder extends RecyclerView.ViewHolder {
        private final TextView amountView;
        private final TextView unpaidView;

        BalanceHolder(View itemView) {
            super(itemView);
            amountView = (TextView) itemView.findViewById(R.id.account_balance_amount);
            unpaidView = (TextView) itemView.findViewById(R.id.account_unpaid_classes);
        }
    }

    private static class ServiceHolder extends RecyclerView.ViewHolder {
        private final TextView nameView;
        private final TextView remainingView;
        private final TextView expiryView;

        ServiceHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.service_name);
            remainingView = (TextView) itemView.findViewById(R.id.service_remaining);
            expiryView = (TextView) itemView.findViewById(R.id.service_expiry);
        }
    }

    private static class TextHolder extends RecyclerView.ViewHolder {
        private final TextView textView;

        TextHolder(View itemView, int textId) {
            super(itemView);
            textView = (TextView) itemView.findViewById(textId);
        }
    }
}
