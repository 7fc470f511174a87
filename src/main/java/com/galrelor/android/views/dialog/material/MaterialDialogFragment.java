package com.galrelor.android.views.dialog.material;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.weldaza.hardcorepilates.R;

/**
 * A dialog in the material style: a title, a content slot filled from a layout resource, and a
 * button that closes it. Setters return the dialog typed as the subclass T, so it can be built
 * fluently; the title and button survive a configuration change. Shown with show(), it is a
 * dialog (dialogMode 0); added to a layout, its view is shown in place (dialogMode 1).
 */
public class MaterialDialogFragment<T extends MaterialDialogFragment<T>> extends DialogFragment {

    public static final String TAG = MaterialDialogFragment.class.getSimpleName();

    public static final int MODE_DIALOG = 0;
    public static final int MODE_EMBEDDED = 1;

    private static final String TITLE_KEY = TAG + ".SIS_TITLE";
    private static final String POSITIVE_KEY = TAG + ".SIS_POSITIVE";

    /** The view inflated from the layout resource into the content slot; null without one. */
    protected View contentView;
    /** MODE_DIALOG or MODE_EMBEDDED, known once the view is made. */
    protected int dialogMode;

    @LayoutRes
    private int layoutResource;
    @StringRes
    private int titleRes;
    @StringRes
    private int positiveButtonRes;

    public T setTitleRes(@StringRes int titleRes) {
        this.titleRes = titleRes;
        return self();
    }

    public T setPositiveButtonRes(@StringRes int positiveButtonRes) {
        this.positiveButtonRes = positiveButtonRes;
        return self();
    }

    /**
     * The layout of the content slot; it must be set before the view is made (at the latest in
     * onViewCreated, before calling the super method).
     */
    public void setLayoutResource(@LayoutRes int layoutResource) {
        this.layoutResource = layoutResource;
    }

    @SuppressWarnings("unchecked")
    private T self() {
        return (T) this;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        restoreState(savedInstanceState);
    }

    /**
     * Reads back what onSaveInstanceState stored; called from onCreate, with null on a first
     * start.
     */
    protected void restoreState(@Nullable Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            titleRes = savedInstanceState.getInt(TITLE_KEY);
            positiveButtonRes = savedInstanceState.getInt(POSITIVE_KEY);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The title is part of the view, so the window's own title bar is not used.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_material, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        dialogMode = getShowsDialog() ? MODE_DIALOG : MODE_EMBEDDED;

        TextView title = view.findViewById(R.id.dialog_title);
        title.setVisibility(titleRes != 0 ? View.VISIBLE : View.GONE);
        if (titleRes != 0) {
            title.setText(titleRes);
        }

        if (layoutResource != 0) {
            FrameLayout content = view.findViewById(R.id.dialog_content);
            contentView = LayoutInflater.from(view.getContext()).inflate(layoutResource, content, false);
            content.addView(contentView);
        }

        Button positive = view.findViewById(R.id.dialog_positive_button);
        positive.setVisibility(positiveButtonRes != 0 ? View.VISIBLE : View.GONE);
        if (positiveButtonRes != 0) {
            positive.setText(positiveButtonRes);
            positive.setOnClickListener(v -> dismiss());
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(TITLE_KEY, titleRes);
        outState.putInt(POSITIVE_KEY, positiveButtonRes);
    }
}
