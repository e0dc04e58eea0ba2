/*
 * Shows a yes/no alert and reports the answer to a target fragment through its onActivityResult,
 * using msgId as the request code. newInstance calls setup, which packs the caption, button
 * labels, msgId and optional Parcelable into the arguments bundle and registers the target.
 * onCreateDialog reads that bundle, or the saved state when there are no arguments, into the
 * fields. onClick and onDismiss then use those fields, so they rely on onCreateDialog having run
 * first.
 */
package com.renvorix.bolidproductcatalogue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

public class ConfirmDialog extends DialogFragment implements DialogInterface.OnClickListener {
    private int captionRes;
    private int yesRes;
    private int noRes;
    private int msgId;
    private Parcelable extraData;

    public ConfirmDialog() {
    }

    public static ConfirmDialog newInstance(int caption, int yesRes, int noRes, Fragment fragment, int msgId, Parcelable extra) {

        Bundle args = new Bundle();

        ConfirmDialog dialog = new ConfirmDialog();
        // The empty bundle set here is replaced by the filled one that setup builds on the next
        // line.
        dialog.setArguments(args);
        dialog.setup(caption, yesRes, noRes, fragment, msgId, extra);

        return dialog;
    }

    @Override
    public void onResume(){
        super.onResume();

        Catalogueapp.setInForeground();
    }

    /**
     * The bundle keys must match the ones read in onCreateDialog and written in onSaveInstanceState. The extra is
     * stored only when it is non-null.
     */
    public void setup(int captionRes, int yesRes, int noRes, Fragment callingFragment, int msgId, Parcelable extra) {
        Bundle args = new Bundle();
        args.putInt("CAPTION_RES", captionRes);
        args.putInt("YES_RES", yesRes);
        args.putInt("NO_RES", noRes);
        args.putInt("MSGID", msgId);
        if (extra != null) {
            args.putParcelable("EXTRA", extra);
        }


        this.setArguments(args);
        // The request code set here is the same msgId that onClick and onDismiss pass back to the
        // target.
        setTargetFragment(callingFragment, msgId);
    }

    @Override
    public void onSaveInstanceState(Bundle savedState) {
        // Saves the values loaded by onCreateDialog under the same keys, so a dialog recreated
        // without arguments can read them back from savedState.
        savedState.putInt("CAPTION_RES", captionRes);
        savedState.putInt("YES_RES", yesRes);
        savedState.putInt("NO_RES", noRes);
        savedState.putInt("MSGID", msgId);
        if (extraData != null) {
            savedState.putParcelable("EXTRA", extraData);
        }


        super.onSaveInstanceState(savedState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedState) {
        // The builder below needs the hosting activity, so a dialog not attached to one fails
        // here.
        if (!isAdded()) {
            throw new RuntimeException("Диалог не связан с Activity");
        }


        // Параметры фрагмента имеют приоритет над сохранённым состоянием
        Bundle args = savedState;
        if (getArguments() != null) {
            args = getArguments();
        }

        if (args == null) {
            throw new RuntimeException("Параметры диалога не заданы");
        }

        captionRes = args.getInt("CAPTION_RES");
        yesRes = args.getInt("YES_RES");
        noRes = args.getInt("NO_RES");
        msgId = args.getInt("MSGID");
        // getParcelable gives null when no extra was stored, which later makes onClick pass null
        // data.
        extraData = args.getParcelable("EXTRA");

        FragmentActivity activity = getActivity();

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        // The caption resource is shown as the alert's message, not as a title.
        builder.setMessage(captionRes);
        builder.setPositiveButton(yesRes, this);
        builder.setNegativeButton(noRes, this);

        Dialog dlg = builder.create();

        // A tap outside cancels the dialog, which reaches onDismiss and so reports RESULT_CANCELED
        // with null data.
        dlg.setCanceledOnTouchOutside(true);
        return dlg;
    }

    @Override
    public void onClick(DialogInterface dlg, int which) {

        Fragment target = getTargetFragment();
        Intent extra = null;
        if (extraData != null) {
            extra = new Intent();
            extra.putExtra("EXTRA", extraData);
        }

        if (target == null) return;
        // Only the two buttons set in onCreateDialog are handled; any other code sends nothing.
        switch (which) {
            case Dialog.BUTTON_POSITIVE:
                target.onActivityResult(msgId, Activity.RESULT_OK, extra);
                break;
            case Dialog.BUTTON_NEGATIVE:
                target.onActivityResult(msgId, Activity.RESULT_CANCELED, extra);
                break;
        }

    }


    @Override
    public void onDismiss(DialogInterface dialog) {
        Fragment target = getTargetFragment();

        // Any dismissal reports RESULT_CANCELED to the target with null data, so no extra is
        // attached.
        if (target != null)
            target.onActivityResult(msgId, Activity.RESULT_CANCELED, null);


        super.onDismiss(dialog);
    }


}
