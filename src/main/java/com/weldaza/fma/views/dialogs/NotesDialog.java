/*
 * Shows an editable notes field in an alert dialog and passes the confirmed text to a
 * NotesListener. Only the title goes in the arguments. The text and listener live in fields, so
 * after a recreation they stay null until setText and setListener are called again.
 */
package com.weldaza.fma.views.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.StringRes;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import com.weldaza.hardcorepilates.R;

/**
 * Lets the user write free-text notes; OK hands the text to the listener.
 */
public class NotesDialog extends DialogFragment {

    private static final String ARG_TITLE = "NotesDialog.ARG_TITLE";

    /**
     * Hears the notes the user confirmed.
     */
    public interface NotesListener {
        void onNotes(String notes);
    }

    private String text;
    private NotesListener listener;
    private EditText editText;

    public static NotesDialog newInstance(@StringRes int title, String text, NotesListener listener) {
        NotesDialog dialog = new NotesDialog();
        Bundle arguments = new Bundle();
        arguments.putInt(ARG_TITLE, title);
        dialog.setArguments(arguments);
        dialog.text = text;
        dialog.listener = listener;
        return dialog;
    }

    /**
     * Before the dialog exists only the field changes, and onCreateDialog later copies it into the
     * view; once the dialog exists the text is also written into the open view.
     */
    public void setText(String text) {
        this.text = text;
        if (editText != null) {
            editText.setText(text);
        }
    }

    public void setListener(NotesListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_notes, null);
        editText = (EditText) view.findViewById(R.id.notes_text);
        editText.setText(text);
        return new AlertDialog.Builder(getActivity())
                .setTitle(getArguments().getInt(ARG_TITLE))
                .setView(view)
                .setPositiveButton(android.R.string.ok, this::onOk)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    private void onOk(DialogInterface dialog, int which) {
        // The text is kept so a dialog created again on this instance opens with it. Cancel has a
        // null listener, so it reports nothing.
        text = editText.getText().toString();
        if (listener != null) {
            listener.onNotes(text);
        }
    }
}
