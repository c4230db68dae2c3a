package com.example.pranavi.faceswap_0710;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Prompt built from its arguments "title" (may be absent), "message", "positiveButton" and
 * "negativeButton". The upgrade prompts name no buttons: Upgrade opens the upgrade screen. The
 * editor's first-use prompt names its own, and its Tutorial button opens the help screen.
 */
public class AlertDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        final String positiveButton = args.getString("positiveButton", "Upgrade");
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity(), R.style.AlertTheme);
        alertDialogBuilder.setTitle(args.getString("title"))
                .setMessage(args.getString("message"))
                .setPositiveButton(positiveButton, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Class screen = positiveButton.equals("Tutorial") ? Help.class : UpgradeActivity.class;
                        startActivity(new Intent(getActivity(), screen));
                    }
                })
                .setNegativeButton(args.getString("negativeButton", "Cancel"), null);
        return alertDialogBuilder.create();
    }
}
