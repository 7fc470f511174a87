/*
 * Shows a gym's web page for one class inside the app. The page address is the gym's schedule URL
 * with the class id added, and the class type id and client id when given. The finished URL
 * travels as a fragment argument and is loaded into a WebView with JavaScript turned on. The
 * view's history is saved with the fragment, so the pages opened before come back instead of a
 * fresh load.
 */
package com.weldaza.fma.views.schedule;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.weldaza.fma.model.GymLiveEdit;

/**
 * The gym's web checkout ("live edit") of one class: its schedule page, given the class, its
 * schedule and the client, in a web view that keeps the pages it opens.
 */
public class LiveEditFragment extends BaseFragment {

    private static final String ARG_URL = "LiveEditFragment.ARG_URL";

    public static LiveEditFragment newInstance(GymLiveEdit liveEdit, int classId, Integer classTypeId, String clientId) {
        // The parameters go into the query string in order. For example, class 12 and client "C7"
        // with no type give "...?classId=12&clientId=C7".
        Uri.Builder url = Uri.parse(liveEdit.getScheduleDirectURL()).buildUpon()
                .appendQueryParameter("classId", String.valueOf(classId));
        if (classTypeId != null) {
            url.appendQueryParameter("classTypeId", String.valueOf(classTypeId));
        }
        if (clientId != null) {
            url.appendQueryParameter("clientId", clientId);
        }
        Bundle arguments = new Bundle();
        arguments.putString(ARG_URL, url.build().toString());
        LiveEditFragment fragment = new LiveEditFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The WebView is the whole layout, so getView() in onSaveInstanceState is this same view.
        WebView webView = new WebView(getContext());
        webView.getSettings().setJavaScriptEnabled(true);
        // With a plain WebViewClient set, links open inside this view rather than being handed to
        // another app.
        webView.setWebViewClient(new WebViewClient());
        // restoreState returns null when nothing could be restored; in that case the argument URL
        // is loaded as on first creation.
        if (savedInstanceState == null || webView.restoreState(savedInstanceState) == null) {
            webView.loadUrl(getArguments().getString(ARG_URL));
        }
        return webView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (getView() instanceof WebView) {
            ((WebView) getView()).saveState(outState);
        }
    }
}
