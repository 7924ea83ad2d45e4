/*
 * Shows the user agreement and privacy text from the privacy.txt asset in a dialog that cannot be
 * dismissed without a choice. Agreeing stores the agree and check flags in the "account"
 * preferences and ticks the register screen's checkbox; disagreeing closes the dialog and finishes
 * the hosting activity.
 */
package com.velrevan.qhweishi.register;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.velrevan.qhweishi.R;

import java.io.IOException;

/**
 * 首次打开应用时的隐私政策同意提示框，不同意则退出
 */
public class AgreeDialog extends DialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_privacy, null);
        TextView text = v.findViewById(R.id.privacy_tv);
        Button agreeBT = v.findViewById(R.id.privacy_bt);
        Button disagreeBT = v.findViewById(R.id.privacy_no_bt);
        // The shared dialog_privacy layout also has a checkbox row and a warning; both are hidden
        // because this dialog asks only agree or disagree.
        v.findViewById(R.id.privacy_ch).setVisibility(View.GONE);
        v.findViewById(R.id.privacy_warn).setVisibility(View.GONE);
        ((TextView) v.findViewById(R.id.privacy_title)).setText("用户协议与隐私政策");
        agreeBT.setText("同意");
        disagreeBT.setText("不同意");
        try {
            // If the asset cannot be read the error is logged and the dialog still opens with the
            // layout's default text.
            text.setText(PrivacyDialog.getString(getActivity().getAssets().open("privacy.txt")));
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Back and outside taps are ignored, so one of the two buttons must be pressed.
        setCancelable(false);

        agreeBT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().getSharedPreferences("account", Context.MODE_PRIVATE).edit()
                        .putBoolean("agree", true).putBoolean("check", true).apply();
                // Reaches the register screen through a static field, so that fragment's checkbox
                // must already be set when the user agrees.
                RegisterAccountFragment.registerCheck.setChecked(true);
                dismiss();
            }
        });

        disagreeBT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                // Finishing the activity after dismiss leaves the user no way past this screen
                // without agreeing.
                getActivity().finish();
            }
        });

        return new AlertDialog.Builder(getActivity()).setView(v).create();
    }
}
