/*
 * Lets the client pick a redeem perk and spend points on it. The perks and the loyalty entity
 * arrive as arguments, and each resume lists the redeem perks by ascending points. The first item
 * tap enables the redeem button, and a redeem tap opens a confirm dialog for the perk the adapter
 * reports as selected. Only the dialog's positive button sends a RedeemRequest; its response is
 * shown in a dialog and, on success, leads to the vouchers screen.
 */
package com.weldaza.fma.views.schedule;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.android.volley.VolleyError;
import com.weldaza.fma.data.remote.requests.perkville.RedeemRequest;
import com.weldaza.fma.model.PKVEntity;
import com.weldaza.fma.model.PKVErrorCode;
import com.weldaza.fma.model.PKVRedeemPointsResponse;
import com.weldaza.fma.model.Perk;
import com.weldaza.fma.model.enums.PerkSortOrder;
import com.weldaza.fma.session.AppSession;
import com.weldaza.fma.util.ActivityNavigator;
import com.weldaza.fma.util.ButtonStyler;
import com.weldaza.fma.util.DialogHelper;
import com.weldaza.fma.views.MainNavigationActivity;
import com.weldaza.fma.views.pos.adapters.PerkAdapter;
import com.weldaza.fma.views.pos.adapters.SectionAdapter;
import com.weldaza.fma.views.dialogs.RedeemConfirmDialog;
import com.weldaza.hardcorepilates.R;
import com.galrelor.data.session.SessionManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PerkvilleRedeemFragment extends BaseContentFragment implements
    SectionAdapter.ItemClickListener<Perk> {

    /**
     * Bundle keys that newInstance writes and onCreateView reads.
     */
    private static final String ARGS_PERKS = "PerkvillePerksFragment.ARGS_PERKS";
    private static final String ARGS_PKV_ENTITY = "PerkvillePerksFragment.ARGS_PKV_ENTITY";
    /**
     * Kept so that a new redeem cancels one still pending, and so that onPause can cancel it.
     */
    private RedeemRequest redeemRequest;

    private ArrayList<Perk> perks;
    /**
     * Passed to the confirm dialog together with the chosen perk.
     */
    private PKVEntity entity;

    private Button redeemButton;

    public static PerkvilleRedeemFragment newInstance(ArrayList<Perk> perks, PKVEntity
        entity) {
        PerkvilleRedeemFragment fragment = new PerkvilleRedeemFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList(ARGS_PERKS, perks);
        args.putSerializable(ARGS_PKV_ENTITY, entity);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_perkville_redeem, container, false);

        redeemButton = (Button) rootView.findViewById(R.id.pkv_redeem_points);

        Bundle args = getArguments();

        // Neither field is set unless both keys are present.
        if (args != null && args.containsKey(ARGS_PERKS) && args.containsKey(ARGS_PKV_ENTITY)) {
            perks = args.getParcelableArrayList(ARGS_PERKS);
            entity = (PKVEntity) args.getSerializable(ARGS_PKV_ENTITY);
        }


        @ColorInt int greenDrawableColor = ContextCompat.getColor(rootView.getContext(), R.color.successAction);
        ButtonStyler.applyColor(redeemButton, greenDrawableColor);
        redeemButton.setOnClickListener(view -> onRedeemClicked(view));
        // Stays disabled until onItemClick reports a selection.
        redeemButton.setEnabled(false);
        return rootView;
    }

    private void onRedeemClicked(View view) {
        PerkAdapter perkAdapter = (PerkAdapter) getAdapter();
        // The adapter tracks the selection; a null result makes the tap do nothing.
        Perk perk = perkAdapter.getSelectedPerk();
        if (perk != null) {
            showRedeemDialog(perk);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilt with a new adapter from the argument list on every resume.
        displayRedeemablePerks(perks);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (redeemRequest != null) {
            redeemRequest.cancel();
            redeemRequest = null;
        }
    }

    private void displayRedeemablePerks(List<Perk> perks) {
        List<Perk> redeemPerks = new ArrayList<>();
        // Only perks flagged as redeem are listed.
        for (Perk perk : perks) {
            if (perk.isRedeem()) {
                redeemPerks.add(perk);
            }
        }

        // Ascending, so the cheapest perk comes first; for example, perks of 500, 150 and 300
        // points show as 150, 300, 500.
        Collections.sort(redeemPerks, PerkSortOrder.POINT_ASC.getComparator());
        PerkAdapter adapter = new PerkAdapter(getActivity(), redeemPerks);
        // Item taps come back to onItemClick, which enables the button.
        adapter.setItemClickListener(this);
        setAdapter(adapter);
    }

    private void redeemPerk(Perk perk) {
        // Cancels an earlier redeem, so only one is in flight.
        if (redeemRequest != null) {
            redeemRequest.cancel();
        }
        getDialogHelper().showProgress();
        String apiKey = AppSession.getInstance(getContext()).getApiKey();
        // An empty access token is sent when there is no session token.
        String token = "";
        if (SessionManager.getToken() != null) {
            token = SessionManager.getToken().getAccessToken();
        }

        // The request takes the perk id as a string.
        String perkId = String.valueOf(perk.getId());

        redeemRequest = new RedeemRequest(apiKey,
            token,
            perkId,
            this::onRedeemResponse,
            this::onRedeemError);
        redeemRequest.execute();
    }

    /**
     * The progress dialog is hidden before any outcome is shown. The not-enough-points error code
     * is replaced by local text; other codes show the server message, and a failure without error
     * codes the server-data text.
     */
    private void onRedeemResponse(PKVRedeemPointsResponse response) {
        getDialogHelper().hideProgress();
        // && binds before ||, so this reads as: non-null, and either successful or carrying at
        // least one error code; anything else gets the server-data text.
        if (response != null && (response.isSuccess() || response.getErrors() != null && !response.getErrors().isEmpty())) {
            if (response.isSuccess()) {
                String voucherText = getString(R.string.pkv_voucher_created);
                getDialogHelper().showMessageDialog(null, voucherText, (dialog, which) -> onVoucherDialogDismissed(dialog, which));
            } else {
                // Only the first error code is checked and shown.
                PKVErrorCode error = response.getErrors().get(0);
                String errorText = error.getMessage();
                if (error.getCodeType() == PKVErrorCode.PKVErrorCodes.PKVNotEnoughPointsError) {
                    errorText = getString(R.string.pkv_voucher_message_not_enough);
                }
                getDialogHelper().showError(getString(R.string.dialog_error_title), new Throwable(errorText));
            }
        } else {
            getDialogHelper().showError(getString(R.string.dialog_error_title),
                new Throwable(getString(R.string.server_data_error)));
        }
    }

    private void onVoucherDialogDismissed(DialogInterface dialog, int which) {
        MainNavigationActivity activity = (MainNavigationActivity) getActivity();
        if (activity != null) {
            // Leaves this screen before opening the vouchers screen.
            activity.goBack();
            activity.navigateTo(ActivityNavigator.toVouchers());
        }
    }

    private void onRedeemError(VolleyError error) {
        getDialogHelper().hideProgress();
        getDialogHelper().showError(error);
    }

    @Override
    public void onItemClick(Perk item) {
        // Any item tap enables the button; nothing in this class disables it again.
        redeemButton.setEnabled(true);
    }

    @Override
    public boolean onSectionClick(String headerTitle) {
        return false;
    }

    private void showRedeemDialog(Perk perk) {
        // The callback captures the perk, so the confirm step redeems the same perk that the
        // dialog showed.
        RedeemConfirmDialog dialog = RedeemConfirmDialog.newInstance(
            R.string.pkv_redeem_points,
            entity,
            perk,
            (dialogInterface, which) -> onRedeemConfirmed(perk, dialogInterface, which));
        DialogHelper.show(getActivity(), dialog);
    }

    private void onRedeemConfirmed(Perk perk, DialogInterface dialogInterface, int which) {
        switch (which) {
            // Only the positive button redeems; any other button sends no request.
            case DialogInterface.BUTTON_POSITIVE:
                redeemPerk(perk);
                break;
        }
    }
}
