/*
 * Shows an AlertDialog inside a support DialogFragment that is configured by a fluent Builder. The
 * caller sets the message, an optional title and up to two button texts with listeners, then calls
 * show. show creates a fragment, hands it the Builder and shows it. onCreateDialog later reads
 * that Builder to build the dialog.
 */
package com.selrovan.googleinstaller.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

/**
 * A message dialog with up to two buttons. A button without a listener just closes the dialog.
 */
public class MessageDialogFragment extends DialogFragment {
    /**
     * Must be set before onCreateDialog runs, which Builder.show does before showing the fragment.
     */
    private Builder builder;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity())
                .setTitle(builder.title)
                .setMessage(builder.message);
        // A button is added only when its text was set. A null listener still adds the button, and
        // AlertDialog dismisses the dialog after any button tap.
        if (builder.confirmText != null) {
            dialog.setPositiveButton(builder.confirmText, builder.confirmListener);
        }
        if (builder.cancelText != null) {
            dialog.setNegativeButton(builder.cancelText, builder.cancelListener);
        }
        return dialog.create();
    }

    public static class Builder {
        private String message;
        private String title;
        private String confirmText;
        private DialogInterface.OnClickListener confirmListener;
        private String cancelText;
        private DialogInterface.OnClickListener cancelListener;

        /**
         * The message is the only value the constructor requires. A title left null shows no
         * title.
         */
        public Builder(String message) {
            this.message = message;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setConfirmButton(String text) {
            return setConfirmButton(text, null);
        }

        public Builder setConfirmButton(String text, DialogInterface.OnClickListener listener) {
            this.confirmText = text;
            this.confirmListener = listener;
            return this;
        }

        public Builder setCancelButton(String text) {
            return setCancelButton(text, null);
        }

        public Builder setCancelButton(String text, DialogInterface.OnClickListener listener) {
            this.cancelText = text;
            this.cancelListener = listener;
            return this;
        }

        /**
         * Each call creates a new fragment holding this same Builder, so calling show twice shows
         * two dialogs. The fragment is shown without a tag.
         */
        public void show(FragmentManager fragmentManager) {
            MessageDialogFragment fragment = new MessageDialogFragment();
            fragment.builder = this;
            fragment.show(fragmentManager, null);
        }
    }
}
