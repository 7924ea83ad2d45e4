/*
 * Shows the bundled agreement.txt text in a custom dialog layout, and its button closes the dialog
 * only when the layout's checkbox is ticked. onCreateDialog inflates the layout and fills the body
 * through initAssets, which opens the asset and hands the stream to getString. getString reads the
 * stream line by line into a Spanny and bolds each line that starts with "<b>". The click listener
 * reads the checkbox at click time; if it is unticked, it shows a warning view instead of closing.
 */
package com.velrevan.qhweishi.register;

import android.app.Dialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.binaryfork.spanny.Spanny;
import com.velrevan.qhweishi.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

/**
 * 用户协议内容提示框
 */

public class AgreementDialog extends DialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_privacy,null);

        TextView privacyTv = v.findViewById(R.id.privacy_tv);
        final CheckBox privacyCh = v.findViewById(R.id.privacy_ch);
        Button privacyBt = v.findViewById(R.id.privacy_bt);
        final TextView privacyWarn = v.findViewById(R.id.privacy_warn);
        TextView privacyTitle = v.findViewById(R.id.privacy_title);

        // initAssets returns null when the asset can't be opened, and the body then shows no text.
        Spanny spanny = initAssets("agreement.txt");
        privacyTv.setText(spanny);
        privacyTitle.setText("用户协议");
        // Declared final so that the click listener can cancel this exact instance. The cancelable
        // flag is left unchanged, so Back still closes the dialog whether or not the box is
        // ticked.
        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setView(v)
                .create();

        privacyBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (privacyCh.isChecked()) {
                    dialog.cancel();
                }else {
                    // The warning is only ever made visible here; ticking the box later does not
                    // hide it again.
                    privacyWarn.setVisibility(View.VISIBLE);
                }
            }
        });

        return dialog;
    }

    /**
     * 初始化正文
     */
    private Spanny initAssets(String asset_str){
        // Stays null when open() throws, so callers get null back instead of an exception.
        Spanny spanny = null;
        try {
            spanny = getString(getActivity().getAssets().open(asset_str));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return spanny;
    }

    /**
     * 设置正文格式
     */
    public static Spanny getString(InputStream is){
        InputStreamReader inputStreamReader=null;
        try {
            // UTF-8 is a charset that every Java platform must support, so this catch is not
            // expected to run.
            inputStreamReader=new InputStreamReader(is,"UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        BufferedReader reader=new BufferedReader(inputStreamReader);
        String line ;
        Spanny spanny = new Spanny();

        try {
            while ((line=reader.readLine())!=null){
                // The tag counts only at the start of a line. replace() strips every "<b>" in that
                // line, so "<b>Terms" becomes a bold "Terms".
                if (line.startsWith("<b>")){
                    spanny.append(line.replace("<b>",""), new StyleSpan(Typeface.BOLD));
                }else {
                    spanny.append(line);
                }
                // Every line gets its own newline, including the last one. A blank input line
                // becomes an empty output line.
                spanny.append("\n");
            }
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return spanny;
    }
}
