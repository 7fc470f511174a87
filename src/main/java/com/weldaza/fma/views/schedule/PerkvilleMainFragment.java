/*
 * Shows the client's loyalty summary: points balance, name, email and progress toward the cheapest
 * redeemable perk. Each resume hides the content behind a loading view and runs two requests in
 * order. The perk list comes first, then the balance, because the summary needs the cheapest
 * redeemable perk that the first step finds. A balance response that is missing, unsuccessful or
 * for an inactive entity switches to the subscribe screen; an active one fills the summary and
 * animates the progress bar. The four buttons open the earning, invite, voucher and redeem
 * screens, passing along the loaded perks and entity, and onPause cancels whichever request is
 * still pending.
 */
package com.weldaza.fma.views.schedule;

import android.os.Bundle;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.weldaza.fma.data.remote.requests.perkville.BalanceRequest;
import com.weldaza.fma.data.remote.requests.perkville.PerksRequest;
import com.weldaza.fma.model.GetBalanceResponse;
import com.weldaza.fma.model.PKVEntity;
import com.weldaza.fma.model.PKVGetPerksResponse;
import com.weldaza.fma.model.Perk;
import com.weldaza.fma.model.enums.PerkSortOrder;
import com.weldaza.fma.model.filters.PerkFilters;
import com.weldaza.fma.session.AppSession;
import com.weldaza.fma.util.ActivityNavigator;
import com.weldaza.fma.util.ButtonStyler;
import com.weldaza.fma.views.MainNavigationActivity;
import com.weldaza.hardcorepilates.R;
import com.joanzapata.iconify.widget.IconTextView;
import com.galrelor.data.session.SessionManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class PerkvilleMainFragment extends ClientEmailFragment {

    /**
     * Shown while the requests run; updateSummary swaps it for mainContainer.
     */
    private ViewGroup loadingContainer;
    private ViewGroup mainContainer;

    //Points
    private ProgressBar progressBar;
    private TextView progressPointsText;
    private TextView pointsText;
    private TextView nameText;
    private TextView emailText;
    private TextView availablePerkText;
    private ImageView arrowImage;
    private IconTextView successIcon;

    private Button redeemButton;

    private BalanceRequest balanceRequest;
    private PerksRequest perksRequest;

    /**
     * The perk list after filtering, passed on to the earning, invite and redeem screens; null
     * until the first successful perks response.
     */
    private ArrayList<Perk> perks;
    /**
     * The lowest-point redeem perk from the latest list, or null when there is none; the progress
     * bar measures the balance against its points.
     */
    private Perk cheapestRedeemablePerk;
    /**
     * The balance holder from the last successful balance response; updateSummary and the redeem
     * screen read it.
     */
    private PKVEntity entity;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_perkville_main, container, false);
        loadingContainer = (ViewGroup) rootView.findViewById(R.id.perkville_loading);
        mainContainer = (ViewGroup) rootView.findViewById(R.id.perkville_main);
        progressBar = (ProgressBar) rootView.findViewById(R.id.pkv_progress);
        progressPointsText = (TextView) rootView.findViewById(R.id.pkv_progress_points);
        pointsText = (TextView) rootView.findViewById(R.id.pkv_points);
        nameText = (TextView) rootView.findViewById(R.id.pkv_name);
        emailText = (TextView) rootView.findViewById(R.id.pkv_email);
        availablePerkText = (TextView) rootView.findViewById(R.id.pkv_available_perk);
        arrowImage = (ImageView) rootView.findViewById(R.id.pkv_arrow);
        successIcon = (IconTextView) rootView.findViewById(R.id.pkv_success);

        @ColorInt int greenDrawableColor = ContextCompat.getColor(rootView.getContext(), R.color.successAction);

        // One listener serves all four buttons; onButtonClicked dispatches on the view id.
        View.OnClickListener listener = this::onViewClicked;

        Button earningBtn = (Button) rootView.findViewById(R.id.earning);
        ButtonStyler.applyColor(earningBtn, greenDrawableColor);
        earningBtn.setOnClickListener(listener);

        Button referBtn = (Button) rootView.findViewById(R.id.refer_friends);
        ButtonStyler.applyColor(referBtn, greenDrawableColor);
        referBtn.setOnClickListener(listener);

        Button voucherBtn = (Button) rootView.findViewById(R.id.vouchers);
        ButtonStyler.applyColor(voucherBtn, greenDrawableColor);
        voucherBtn.setOnClickListener(listener);

        redeemButton = (Button) rootView.findViewById(R.id.redeem);
        ButtonStyler.applyColor(redeemButton, greenDrawableColor);
        redeemButton.setOnClickListener(listener);

        return rootView;
    }

    private void onViewClicked(View view) {
        onButtonClicked((Button) view);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Both requests are cancelled and cleared, so no callback touches the views after the
        // pause; onResume starts the chain again.
        if (balanceRequest != null) {
            balanceRequest.cancel();
            balanceRequest = null;
        }

        if (perksRequest != null) {
            perksRequest.cancel();
            perksRequest = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume starts from the loading state, even if a summary was shown before.
        mainContainer.setVisibility(View.GONE);
        loadingContainer.setVisibility(View.VISIBLE);

        String apiKey = AppSession.getInstance(getContext()).getApiKey();
        // An empty access token is sent when there is no session token.
        String token = "";

        if (SessionManager.getToken() != null) {
            token = SessionManager.getToken().getAccessToken();
        }

        // Only the perks request starts here; its callback starts the balance request.
        loadPerks(apiKey, token);
    }

    private void loadBalance(String apiKey, String token) {
        // Cancels a pending balance request, so at most one is in flight.
        if (balanceRequest != null) {
            balanceRequest.cancel();
        }

        balanceRequest = new BalanceRequest(apiKey,
            token,
            this::onBalanceLoaded,
            this::onBalanceError);
        balanceRequest.execute();
    }

    private void onBalanceLoaded(GetBalanceResponse response) {
        // Cleared on arrival, so onPause has nothing left to cancel for this request.
        balanceRequest = null;
        boolean hasPerkville = false;
        if (response != null && response.isSuccess()) {
            entity = response.getEntity();
            // The entity is stored either way, but only an active one gets the summary.
            if (entity.isActive()) {
                hasPerkville = true;
                updateSummary();
            }
        }
        // Reached for a null, unsuccessful or inactive response; the subscribe screen replaces
        // this one.
        if (!hasPerkville) {
            MainNavigationActivity activity = (MainNavigationActivity) getActivity();
            if (activity != null) {
                activity.showFragment(PerkvilleSubscribeFragment.class.getName());
            }
        }
    }

    private void onBalanceError(VolleyError error) {
        // Only shows the error; the loading container stays visible and the summary is not filled.
        getDialogHelper().showError(error);
    }

    private void loadPerks(@NonNull String apiKey, @NonNull String token) {
        if (perksRequest != null) {
            perksRequest.cancel();
        }

        // The lambda carries the same key and token on to the balance request that follows.
        perksRequest = new PerksRequest(apiKey,
            token,
            response -> onPerksLoaded(apiKey, token, response),
            this::onPerksError);
        perksRequest.execute();
    }

    private void onPerksLoaded(@NonNull String apiKey, @NonNull String token, PKVGetPerksResponse response) {
        if (response != null) {
            // On an unsuccessful response or a missing list, perks and the cheapest perk keep
            // their previous values, and the balance is still loaded.
            if (response.isSuccess() && response.getPerks() != null) {
                // A new list, so removing filtered perks does not alter the response's own list.
                perks = new ArrayList<>(response.getPerks());
                List<Perk> redeemPerks = new ArrayList<>();

                Iterator<Perk> iterator = perks.iterator();
                while (iterator.hasNext()) {
                    Perk perk = iterator.next();
                    // Perks matched by filterValues are dropped from the stored list, so the
                    // screens opened from here never receive them.
                    if (PerkFilters.filterValues(perk)) {
                        iterator.remove();
                        continue;
                    }
                    // Only redeem perks that passed the filter are candidates for the cheapest
                    // perk.
                    if (perk.isRedeem()) {
                        redeemPerks.add(perk);
                    }
                }

                // Sorted ascending by points, so index 0 is the cheapest; for perks of 800, 300
                // and 500 points, the 300-point perk is chosen.
                Collections.sort(redeemPerks, PerkSortOrder.POINT_ASC.getComparator());

                if (redeemPerks.size() > 0) {
                    cheapestRedeemablePerk = redeemPerks.get(0);
                } else {
                    cheapestRedeemablePerk = null;
                }
            }
            // The balance is loaded after every non-null perks response, whether successful or
            // not.
            loadBalance(apiKey, token);
        } else {
            // A null response ends the chain: no balance request is made, and both containers end
            // up hidden.
            getDialogHelper().showError(getString(R.string.dialog_error_title),
                new Throwable(getString(R.string.server_data_error)));
            successIcon.setVisibility(View.GONE);
            loadingContainer.setVisibility(View.GONE);
        }
    }

    private void onPerksError(VolleyError error) {
        // Shows the error only; no balance request follows, so the loading container stays up.
        getDialogHelper().showError(error);
    }

    private void onButtonClicked(Button btn) {
        // Null when the fragment is detached; in that case taps are ignored.
        MainNavigationActivity activity = (MainNavigationActivity) getActivity();
        if (activity != null) {
            switch (btn.getId()) {
                case R.id.earning:
                    activity.navigateTo(ActivityNavigator.toPerks(perks));
                    break;
                case R.id.refer_friends:
                    activity.navigateTo(ActivityNavigator.toInvite(perks));
                    break;
                case R.id.vouchers:
                    activity.navigateTo(ActivityNavigator.toVouchers());
                    break;
                case R.id.redeem:
                    // The redeem screen gets both the perks and the entity, which its confirm
                    // dialog shows.
                    activity.navigateTo(ActivityNavigator.toRedeem(perks, entity));
                    break;
            }
        }
    }

    /**
     * Sets the bar and gives the points label a layout weight equal to the progress.
     */
    private void setProgress(int progress) {
        progressBar.setProgress(progress);
        // Below 20, the label's weight drops to 0 so it takes no share of the row; for example, 15
        // gives weight 0 and 40 gives weight 40.
        int validProgress = (progress < 20) ? 0 : progress;
        ((LinearLayout.LayoutParams) progressPointsText.getLayoutParams()).weight = validProgress;
        // Needed because changing the weight in place does not trigger a new layout by itself.
        progressPointsText.requestLayout();
    }

    private void animateProgress(int progressValue) {

        // An Animation that applies no view transformation, used only as a timer that drives
        // setProgress on each frame.
        Animation progressAnimation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime,
                                               Transformation transformation) {
                // interpolatedTime runs from 0 to 1, so the bar climbs from 0 to the target; with
                // a target of 40, a frame at 0.5 sets 20, truncated toward zero.
                int newValue = (int) (progressValue * interpolatedTime);
                setProgress(newValue);
            }
        };

        // Keeps the final state after the 1500 ms run; the decelerate interpolator makes the bar
        // slow down near the end.
        progressAnimation.setFillAfter(true);
        progressAnimation.setInterpolator(new DecelerateInterpolator());
        progressAnimation.setDuration(1500);
        progressAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The success icon appears only for a full bar, which updateSummary requests when
                // the balance covers the cheapest perk.
                if (progressValue == 100) {
                    successIcon.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        progressBar.startAnimation(progressAnimation);
    }

    /**
     * Needs entity to be set; it is called only after an active balance response.
     */
    protected void updateSummary() {
        mainContainer.setVisibility(View.VISIBLE);
        loadingContainer.setVisibility(View.GONE);
        // Hidden at the start, so it shows again only after a 100 % animation finishes.
        successIcon.setVisibility(View.GONE);

        // Stays 0 when there is no redeem perk; the percent computed below is then unused.
        int points = 0;
        if (cheapestRedeemablePerk != null) {
            points = cheapestRedeemablePerk.getPoints();
        }
        int balance = entity.getBalance();
        // Example: a 500-point perk with a balance of 200 leaves 300 points and a percent of 40; a
        // balance of 600 gives -100, which counts as enough to redeem.
        int pointsLeft = points - balance;
        // Float division, so a point value of zero does not throw.
        float progressPercent = ((float) balance / points) * 100;

        pointsText.setText(String.valueOf(balance));
        nameText.setText(String.format("%1$s %2$s", entity.getFirstName(), entity.getLastName()));
        emailText.setText(entity.getEmail());
        progressPointsText.setText(getString(R.string.pkv_perks_pts, String.valueOf(balance)));

        // With no redeem perk, the bar sits at 0 without animation and the redeem button is
        // hidden.
        if (cheapestRedeemablePerk == null) {
            setProgress(0);
            arrowImage.setVisibility(View.GONE);
            availablePerkText.setText(R.string.pkv_no_perks_available);
            redeemButton.setVisibility(View.GONE);
        } else if (pointsLeft <= 0) {
            availablePerkText.setText(getString(R.string.pkv_enough_to_redeem));
            arrowImage.setVisibility(View.GONE);
            redeemButton.setVisibility(View.VISIBLE);
            animateProgress(100);
        } else {
            availablePerkText.setText(getString(R.string.pkv_perks_pts_until,
                String.valueOf(pointsLeft),
                cheapestRedeemablePerk.getTitle()));
            arrowImage.setVisibility(View.VISIBLE);
            redeemButton.setVisibility(View.VISIBLE);
            // The cast truncates, so 33.3 % animates to 33.
            animateProgress((int) progressPercent);
        }
    }
}
