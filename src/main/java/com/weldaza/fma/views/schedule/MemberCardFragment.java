/*
 * Shows the signed-in client's membership card: name, contact details, profile photo and a barcode
 * of the client id. The client is read from the session in onCreate and the views are bound in
 * onCreateView. bindCard fills them each time the gated onResume calls loadContent, so the views
 * must exist before it runs. Gym settings, when the session has a gym, choose the barcode format
 * and may hide the photo or all contact rows. The barcode bitmap is drawn on a worker thread and
 * handed back to the UI thread, which then hides the loading spinner.
 */
package com.weldaza.fma.views.schedule;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.weldaza.fma.config.AppConfig;
import com.weldaza.fma.imaging.PhotoLoader;
import com.weldaza.fma.model.Client;
import com.weldaza.fma.model.GymSettings;
import com.weldaza.fma.model.LocationMBOSettings;
import com.weldaza.fma.session.AppSession;
import com.weldaza.fma.util.StringUtils;
import com.weldaza.hardcorepilates.R;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.Writer;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.galrelor.data.session.SessionManager;
import com.galrelor.domain.User;

import java.util.Locale;

import app.logging.AppLog;

public class MemberCardFragment extends SessionGatedFragment {
    private ImageView photoView;
    private TextView nameView, emailView, phoneView, addressView, cityView, countryView, idView;
    private ProgressBar loadingView;
    private ImageView barcodeView;
    /**
     * Read once from the session when the fragment is created; every later bind uses this same
     * object.
     */
    private Client client;

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);

        // get the client object as soon as the fragment is created
        client = getApp().getSession().getClient();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Stays null when the session has no gym, and a null settings object leaves the photo
        // shown.
        GymSettings settings;

        AppSession session = getApp().getSession();

        if (session.getGym() != null) {
            settings = session.getGym().getSettings();
        } else {
            settings = null;
        }

        View v = inflater.inflate(R.layout.fragment_profile_member_card, container, false);

        photoView = (ImageView) v.findViewById(R.id.profile_pic);
        nameView = (TextView) v.findViewById(R.id.profile_client_name);
        emailView = (TextView) v.findViewById(R.id.profile_client_mail);
        phoneView = (TextView) v.findViewById(R.id.profile_client_phone);
        addressView = (TextView) v.findViewById(R.id.profile_client_address);
        cityView = (TextView) v.findViewById(R.id.profile_client_city);
        countryView = (TextView) v.findViewById(R.id.profile_client_country);

        idView = (TextView) v.findViewById(R.id.member_card_id);
        loadingView = (ProgressBar) v.findViewById(R.id.member_card_loading);
        barcodeView = (ImageView) v.findViewById(R.id.member_card_barcode);

        // Check to see if the gym has the photo viewing setting enabled
        photoView.setVisibility(settings != null && settings.getHideUserPhoto() ? View.GONE : View.VISIBLE);

        return v;
    }

    @Override
    public void loadContent() {
        // Runs from the parent's onResume only for a logged-in session, so the card is rebound on
        // every return to the fragment.
        bindCard();
    }

    protected void bindCard() {

        // The session user supplies the preferred photo URL; the client's own photo is the
        // fallback in loadProfilePhoto.
        final User user = SessionManager.getUser();

        String phoneNumber;
        // Takes the first non-empty number in the order mobile, home, work. When the first two are
        // empty, the work number is kept even if it is empty too, and an empty result hides the
        // phone row below.
        if (client.getMobilePhone().length() > 0) {
            phoneNumber = client.getMobilePhone();
        } else if (client.getHomePhone().length() > 0) {
            phoneNumber = client.getHomePhone();
        } else {
            phoneNumber = client.getWorkPhone();
        }

        AppSession session = getApp().getSession();

        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        Phonenumber.PhoneNumber numberProto = null;     // Determine format based on country code
        // With formatting on, the number is parsed against the location's country code, or the
        // device locale's country when there are no location settings. A parse failure leaves
        // numberProto null and the raw text is shown.
        if (!AppConfig.skipPhoneFormatting) {
            LocationMBOSettings location = session.getLocationSettings();
            String code = location == null ? Locale.getDefault().getCountry() : location.getLocationCountryCode();
            try {
                numberProto = phoneUtil.parse(phoneNumber, code);
            } catch (NumberParseException e) {
                // leave the number unformatted
            }
        }

        if (numberProto != null) {
            // NATIONAL writes the number as dialled inside that country, without the international
            // prefix.
            phoneNumber = phoneUtil.format(numberProto, PhoneNumberUtil.PhoneNumberFormat.NATIONAL);
        }

        GymSettings gymSettings = null;

        if (session.getGym() != null) {
            gymSettings = session.getGym().getSettings();
        }

        BarcodeFormat barcodeType;
        // Code 39 is the fallback when no gym settings are available.
        if (gymSettings == null) {
            barcodeType = BarcodeFormat.CODE_39;
        } else {
            barcodeType = gymSettings.getBarcodeType();
        }

        nameView.setText(client.getFirstName() + " " + client.getLastName());
        emailView.setText(client.getEmail());

        // Each contact row is shown only when its value is non-null and non-empty. The views are
        // reused on rebinds, so the VISIBLE branch is needed to undo an earlier GONE.
        if (phoneNumber == null || "".equals(phoneNumber)) {
            phoneView.setVisibility(View.GONE);
        } else {
            phoneView.setVisibility(View.VISIBLE);
            phoneView.setText(phoneNumber);
        }

        if (client.getAddressLine1() == null || "".equals(client.getAddressLine1())) {
            addressView.setVisibility(View.GONE);
        } else {
            addressView.setVisibility(View.VISIBLE);
            addressView.setText(client.getAddressLine1());
        }

        if (client.getCity() == null || "".equals(client.getCity())) {
            cityView.setVisibility(View.GONE);
        } else {
            cityView.setVisibility(View.VISIBLE);
            cityView.setText(client.getCity());
        }

        if (client.getCountry() == null || "".equals(client.getCountry())) {
            countryView.setVisibility(View.GONE);
        } else {
            countryView.setVisibility(View.VISIBLE);
            countryView.setText(client.getCountry());
        }

        // Member Card page Client Information Hide Functionality-----BEGIN---------------------
        final boolean hideClientInfo = gymSettings != null && gymSettings.getHideMembershipProfileInfo();
        // Must run after the per-field checks above so that hiding overrides them. When the flag
        // is false, the per-field choices stand.
        if (hideClientInfo) {
            setContactInfoHidden(true);
        }
        // Member Card page Client Information Hide Functionality-----END-----------------------

        final String barcodeValue = formatBarcodeValue(String.valueOf(client.getId()), barcodeType);
        // The same padded value is encoded and printed under the code, so the text matches the
        // bars.
        generateBarcode(barcodeValue, barcodeView, barcodeType);
        idView.setText(barcodeValue);

        loadProfilePhoto(user.getProfileImageUrl());

    }

    /**
     * Sets the email, phone, address, city and country rows together; the name, photo and barcode
     * are not touched.
     */
    private void setContactInfoHidden(final boolean hidden) {
        emailView.setVisibility(hidden ? View.GONE : View.VISIBLE);
        phoneView.setVisibility(hidden ? View.GONE : View.VISIBLE);
        addressView.setVisibility(hidden ? View.GONE : View.VISIBLE);
        cityView.setVisibility(hidden ? View.GONE : View.VISIBLE);
        countryView.setVisibility(hidden ? View.GONE : View.VISIBLE);
    }

    private void loadProfilePhoto(String profileUrl) {

        // A null or empty URL from the user falls back to the client's photo URL. The loader then
        // fills the photo view with a crossfade, showing a placeholder colour while it loads.
        if (StringUtils.isEmpty(profileUrl) && client != null) {
            profileUrl = client.getPhotoURL();
        }

        PhotoLoader.with(getActivity()).load(profileUrl).placeholderColor(getApp(), R.color.classDetailTextColor).transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade()).into(photoView);
    }

    /**
     * EAN-8 and EAN-13 ids are left-padded with zeros to their fixed length; every other format
     * takes the id unchanged.
     */
    private String formatBarcodeValue(String id, BarcodeFormat barcodeType) {
        String barcodeValue;

        switch (barcodeType) {
            case EAN_8:
                int idLength = id.length();
                // Slicing the padded string from index idLength always leaves its last eight
                // characters. For id 123, the padded string is 00000000123 and substring(3) gives
                // 00000123. An id longer than eight keeps only its last eight digits, so
                // 1234567890 becomes 34567890.
                barcodeValue = ("00000000" + id).substring(idLength).substring(0, 8);
                break;
            case EAN_13:
                idLength = id.length();
                // Same slicing with thirteen zeros, so id 42 becomes 0000000000042.
                barcodeValue = ("0000000000000" + id).substring(idLength).substring(0, 13);
                break;
            default:
                barcodeValue = id;
                break;
        }

        return barcodeValue;
    }

    /**
     * Logs the value and returns at once; the spinner stays visible until showBarcode runs on the
     * UI thread.
     */
    public void generateBarcode(final String barcodeValue, final ImageView barcodeView, final BarcodeFormat format) {
        AppLog.log("Generating code for ID %s", barcodeValue);
        // Encoding and the per-pixel loop are too slow for the UI thread; the finished bitmap is
        // posted back to it. The activity is taken here, while the fragment is attached: the user
        // may leave before the thread runs.
        final Activity activity = getActivity();
        new Thread(() -> renderBarcode(activity, barcodeValue, format, barcodeView)).start();
    }

    private void renderBarcode(Activity activity, String barcodeValue, BarcodeFormat format, ImageView barcodeView) {
        // Runs off the UI thread and uses the activity captured at start rather than
        // getActivity(), which may be null by now.
        Resources resources = activity.getResources();
        Display display = activity.getWindowManager().getDefaultDisplay();

        Point size = new Point();
        display.getSize(size);

        // leave some horizontal padding around the code
        int displayWidth = size.x - 20;
        // The width is the screen width less 20 pixels and the height comes from a dimension
        // resource, so the code spans the screen at a fixed height.
        int displayHeight = resources.getDimensionPixelSize(R.dimen.member_card_barcode_height);

        Writer writer = new MultiFormatWriter();
        Bitmap bitmap = null;

        try {
            // Uppercasing matters for Code 39, which has no lowercase letters. Locale.US keeps the
            // case mapping independent of the device language. The writer scales the code to the
            // requested width and height.
            BitMatrix matrix = writer.encode(barcodeValue.toUpperCase(Locale.US), format, displayWidth, displayHeight);
            bitmap = Bitmap.createBitmap(displayWidth, displayHeight, Bitmap.Config.ARGB_8888);
            int blackBitColor = Color.BLACK;
            int whiteBitColor = Color.WHITE;

            // Copies the matrix one pixel at a time, black for set modules and white otherwise;
            // the matrix has the requested size, so every pixel is written.
            for (int x = 0; x < displayWidth; x++) {
                for (int y = 0; y < displayHeight; y++) {
                    bitmap.setPixel(x, y, matrix.get(x, y) ? blackBitColor : whiteBitColor);
                }
            }
        } catch (WriterException | IllegalArgumentException e) {
            // On an encoding failure the bitmap stays null: no barcode is drawn, and the loading
            // spinner is hidden all the same. ZXing refuses contents it cannot encode (an EAN
            // whose check digit does not match, letters in an EAN) with IllegalArgumentException.
            e.printStackTrace();
        }

        // The thread can finish after the user has left, so the result is posted only while the
        // fragment is visible.
        if (isVisible()) {
            // The lambda needs an effectively final copy, since bitmap is reassigned inside the
            // try block.
            final Bitmap barcodeBitmap = bitmap;
            activity.runOnUiThread(() -> showBarcode(barcodeView, barcodeBitmap));
        }
    }

    private void showBarcode(ImageView barcodeView, Bitmap bitmap) {
        // No bitmap when the id could not be encoded: the view stays empty.
        if (bitmap != null) {
            barcodeView.setImageBitmap(bitmap);
        }
        loadingView.setVisibility(View.GONE);
    }
}
