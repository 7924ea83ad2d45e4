/*
 * Puts up an update prompt that Back and outside touches cannot close, with two buttons. One calls
 * ActivityCollector.finishAll() and cancels the dialog; the other downloads the new APK through
 * the DownloadService binder. The version and the binder arrive through the two-argument
 * constructor. The user token is read from UserLab each time the dialog is built. The download
 * button starts a worker thread that posts a toast to the UI thread and then passes the URL, the
 * target path, the token and the "apk" tag to the binder.
 */
package com.velrevan.qhweishi.register;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.velrevan.qhweishi.R;
import com.velrevan.qhweishi.base.ActivityCollector;
import com.velrevan.qhweishi.entity.Version;
import com.velrevan.qhweishi.entity.lab.UserLab;
import com.velrevan.qhweishi.utils.download.DownloadService;

public class ForceUpdateDialog extends DialogFragment {
    /**
     * mVersion and mBinder are assigned only by the two-argument constructor.
     */
    private Version mVersion;
    private String mToken;
    private DownloadService.DownloadBinder mBinder;

    // The system recreates a shown dialog with this one after a rotation or a restore.
    public ForceUpdateDialog() {
    }

    public ForceUpdateDialog(Version version, DownloadService.DownloadBinder binder) {
        mVersion = version;
        mBinder = binder;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // The token is kept in a field so that the download thread can send it with the request.
        mToken = UserLab.getUser(getActivity(), null).getToken();
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_froce_update, null);
        final Button noUpdateBt = v.findViewById(R.id.bt_no_update);
        final Button updateBt = v.findViewById(R.id.bt_update);
        // Both the AlertDialog and the fragment are made non-cancelable. Of the two buttons, only
        // the no-update button cancels the prompt.
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setView(v)
                .setCancelable(false)
                .create();
        this.setCancelable(false);

        noUpdateBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // finishAll() runs before the dialog is cancelled, so the dialog is torn down as
                // part of closing.
                ActivityCollector.finishAll();
                getDialog().cancel();
            }
        });

        updateBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Everything in the thread runs inside one try block. A failure such as a null
                // activity or a null version is printed and swallowed, and the user gets no
                // feedback.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Toasts must be shown from the UI thread, so the message is posted
                            // there rather than shown from the worker thread.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        Toast.makeText(getActivity(),"开始下载",Toast.LENGTH_SHORT).show();
                                    }catch (Exception e){
                                        e.printStackTrace();
                                    }
                                }
                            });

                            String directory = getActivity().getExternalFilesDir(null).getAbsolutePath() + "/";
                            // Example: a new version of "2.1" gives the path <external files
                            // dir>/2.1.apk.
                            String downloadFileName = mVersion.getNewVersion() + ".apk";
                            String downloadPathString = directory + downloadFileName;
                            String downloadUrl = mVersion.getApkUrl();
                            mBinder.startDownload(getActivity(), downloadUrl, downloadPathString, mToken, "apk");
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
        });

        return dialog;
    }

}
