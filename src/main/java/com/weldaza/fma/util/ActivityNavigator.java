package com.weldaza.fma.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.galrelor.domain.ClassTypeObject;
import com.galrelor.domain.FavoriteClass;
import com.galrelor.domain.Staff;
import com.galrelor.domain.LiabilityRelease;
import com.weldaza.fma.Application;
import com.weldaza.fma.model.GymInfo;
import com.weldaza.fma.views.AuthenticationActivity;
import com.weldaza.fma.views.ForgotPasswordFragment;
import com.weldaza.fma.views.InitLocationActivity;
import com.weldaza.fma.views.SplashActivity;
import com.weldaza.fma.model.PKVEntity;
import com.weldaza.fma.model.Perk;
import com.weldaza.fma.views.LiabilitySignatureActivity;
import com.weldaza.fma.views.MainNavigationActivity;
import com.weldaza.fma.views.schedule.PerkvilleInviteFragment;
import com.weldaza.fma.views.schedule.PerkvillePerksFragment;
import com.weldaza.fma.views.schedule.PerkvilleRedeemFragment;
import com.weldaza.fma.views.schedule.PerkvilleVouchersFragment;
import com.weldaza.fma.views.schedule.ProfileFormFragment;
import com.weldaza.fma.views.schedule.RecurringBookingFragment;
import com.weldaza.fma.views.schedule.ScheduleClassDetailFragment;
import com.weldaza.fma.views.schedule.ScheduleStaffInfoFragment;

import java.util.ArrayList;

/**
 * Starts the app's screens.
 */
public final class ActivityNavigator {

    /**
     * Intent extra of MainNavigationActivity: the class name of the fragment to show.
     */
    public static final String EXTRA_FRAGMENT = "ActivityNavigator.EXTRA_FRAGMENT";

    /**
     * Request code of startLiabilitySignature.
     */
    public static final int REQUEST_LIABILITY_SIGNATURE = 45233;

    private static final String CREDIT_CARDS_FRAGMENT = "com.weldaza.fma.views.schedule.PosCcProfileFragment";
    private static final String BILLING_INFO_FRAGMENT = "com.weldaza.fma.views.schedule.UpdateCreditCardFragment";
    private static final String EDIT_PROFILE_ACTIVITY = "com.weldaza.fma.views.UpdateProfileActivity";

    private ActivityNavigator() {
    }

    /**
     * The pricing options for sale for a booking; the arguments name it ("POSServicesFragment.ARG_CLASS",
     * "...ARG_APPOINTMENT", "...ARG_ENROLLMENT") or a category ("...ARG_CATEGORY").
     */
    public static Intent createPosServicesIntent(Context context, Bundle arguments) {
        Intent intent = new Intent(context, com.weldaza.fma.views.POSServicesActivity.class);
        if (arguments != null) {
            intent.putExtras(arguments);
        }
        return intent;
    }

    /**
     * Opens the main screen on the named fragment; null shows the default screen.
     */
    public static void startMainActivity(Context context, String className) {
        startMainActivityWithExtras(context, className, null);
    }

    /**
     * Opens the main screen on the named fragment, which gets the extras as its arguments.
     */
    public static void startMainActivityWithExtras(Context context, String className, Bundle extras) {
        Intent intent = new Intent(context, MainNavigationActivity.class);
        if (extras != null) {
            intent.putExtras(extras);
        }
        intent.putExtra(EXTRA_FRAGMENT, className);
        // A task of its own, cleared first: it may be started from the application context, and
        // Back must not return to the start-up screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    /**
     * Opens the gym selection, in a cleared task of its own like the main screen.
     */
    public static void startGymSelection(Activity activity) {
        Intent intent = new Intent(activity, InitLocationActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
    }

    /**
     * Opens the start-up screen again, in a cleared task of its own, so the app starts over (it
     * loads the gyms and routes from there).
     */
    public static void startInitialActivity(Activity activity) {
        Intent intent = new Intent(activity, SplashActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
    }

    /**
     * Opens the sign-in screens for the fragment's result: RESULT_OK once the user signed in or
     * created an account.
     */
    public static void startLogin(Fragment fragment, int requestCode) {
        fragment.startActivityForResult(new Intent(fragment.getContext(), AuthenticationActivity.class), requestCode);
    }

    /**
     * The forgot-password screen, for FMAActivity.showFragment.
     */
    public static String forgotPassword() {
        return ForgotPasswordFragment.class.getName();
    }

    /**
     * True when signing in can work: a gym is selected and its info, with the studio site to sign
     * in at, is loaded. Otherwise only a new account can be made.
     */
    public static boolean isLoginEnabled() {
        GymInfo gym = Application.getInstance().getSession().getGym();
        return gym != null && gym.getSiteid() != null;
    }

    /**
     * Opens the site's liability waiver for signing. The fragment hears the result under
     * REQUEST_LIABILITY_SIGNATURE: RESULT_OK once the signed waiver was sent.
     */
    public static void startLiabilitySignature(Fragment fragment, int siteId, LiabilityRelease release) {
        Intent intent = new Intent(fragment.getContext(), LiabilitySignatureActivity.class)
                .putExtra("KEY_BUNDLE_SITEID", siteId)
                .putExtra("KEY_BUNDLE_LIABILITY_RELEASE", release);
        fragment.startActivityForResult(intent, REQUEST_LIABILITY_SIGNATURE);
    }

    /**
     * The client's stored payment cards (list, add, delete), for MainNavigationActivity.navigateTo.
     */
    public static Fragment getCreditCardsScreen() {
        return Fragment.instantiate(Application.getAppContext(), CREDIT_CARDS_FRAGMENT);
    }

    /**
     * The client's profile form (UpdateProfileActivity), for MainNavigationActivity.navigateTo.
     */
    public static Intent getEditProfileScreen() {
        return new Intent().setClassName(Application.getAppContext(), EDIT_PROFILE_ACTIVITY);
    }

    /**
     * The card on file on the client's profile (the billing info the studio may require), for
     * MainNavigationActivity.navigateTo.
     */
    public static Fragment billingInfoScreen() {
        return Fragment.instantiate(Application.getAppContext(), BILLING_INFO_FRAGMENT);
    }

    /**
     * The rewards perks (ways to earn, perks to redeem), starting from the given list; for
     * MainNavigationActivity.navigateTo, like the other rewards screens.
     */
    public static Fragment toPerks(ArrayList<Perk> perks) {
        return PerkvillePerksFragment.newInstance(perks);
    }

    /**
     * Inviting a friend to the rewards program; the perks give the points a referral earns.
     */
    public static Fragment toInvite(ArrayList<Perk> perks) {
        return PerkvilleInviteFragment.newInstance(perks);
    }

    public static Fragment toVouchers() {
        return new PerkvilleVouchersFragment();
    }

    /**
     * Redeeming points for one of the redeem perks, with the member's balance.
     */
    public static Fragment toRedeem(ArrayList<Perk> perks, PKVEntity entity) {
        return PerkvilleRedeemFragment.newInstance(perks, entity);
    }

    /**
     * The details screen of a class, for MainNavigationActivity.navigateTo; it gets the class in
     * its arguments.
     */
    public static Fragment createClassDetails(FavoriteClass favoriteClass) {
        Bundle arguments = new Bundle();
        arguments.putParcelable(ScheduleClassDetailFragment.ARGS_CLASS, favoriteClass);
        return Fragment.instantiate(Application.getAppContext(), ScheduleClassDetailFragment.class.getName(), arguments);
    }

    /**
     * An instructor's profile (photo, name and bio), for MainNavigationActivity.navigateTo.
     */
    public static Fragment createStaffInfo(Staff staff) {
        Bundle arguments = new Bundle();
        arguments.putParcelable("ScheduleStaffInfo.ARGS_STAFF_DATA", staff);
        return Fragment.instantiate(Application.getAppContext(), ScheduleStaffInfoFragment.class.getName(), arguments);
    }

    /**
     * Booking a class for several weeks at once, for MainNavigationActivity.navigateTo.
     */
    public static Fragment createRecurringBooking(ClassTypeObject classTypeObject) {
        return RecurringBookingFragment.newInstance(classTypeObject);
    }

    /**
     * The detail of a bookable appointment slot, to book it (for MainNavigationActivity.navigateTo).
     */
    public static Fragment createFragment(com.weldaza.fma.model.ScheduleItem item) {
        return createAppointmentDetails(item, null);
    }

    /**
     * The detail of an appointment; with the client's visit of it, to cancel it.
     */
    public static Fragment createAppointmentDetails(com.weldaza.fma.model.ScheduleItem item, com.weldaza.fma.model.Visit visit) {
        Bundle arguments = new Bundle();
        arguments.putSerializable("ScheduleAppointmentDetailFragment.ARGS_SCHEDULE_ITEM", item);
        arguments.putSerializable("ScheduleAppointmentDetailFragment.ARGS_VISIT_ITEM", visit);
        return Fragment.instantiate(Application.getAppContext(), "com.weldaza.fma.views.schedule.AppointmentDetailFragment", arguments);
    }

    /**
     * The profile form with the fields the studio requires, for MainNavigationActivity.navigateTo.
     */
    public static Fragment requiredFieldsScreen() {
        return ProfileFormFragment.newInstance(true);
    }
}
