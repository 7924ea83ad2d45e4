/*
 * Plays one camera's live video full screen for a device code passed through newInstance.
 * onCreateView connects a camera for that code and starts the live show at once if the state is
 * already 4. Otherwise the session listener starts the show when state 4 arrives and also hides
 * the waiting text. A tap on the video finishes the activity, onResume and onStop start and stop
 * the stream, and onDestroyView detaches the listener and disconnects.
 */
package com.velrevan.qhweishi.bridge;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.hichip.callback.ICameraIOSessionCallback;
import com.hichip.control.HiCamera;
import com.hichip.control.HiGLMonitor;
import com.velrevan.qhweishi.R;

public class FullScreenFragment extends Fragment {

    private HiGLMonitor mGLMonitor;
    private HiCamera mHiCamera;
    private TextView mTextView;

    /**
     * The code is stored with putSerializable and read back with getString, which works because
     * the stored object is a String.
     */
    public static Fragment newInstance(String code) {
        Bundle args = new Bundle();
        args.putSerializable("test", code);

        FullScreenFragment fragment = new FullScreenFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_fullscreen,container,false);
        String code = getArguments().getString("test");
        mGLMonitor = view.findViewById(R.id.kairui_fullscreen);
        mTextView = view.findViewById(R.id.full_text);
        // Each view creates its own HiCamera rather than using the shared one from HiManageLab,
        // and closes it in onDestroyView. The camera account is a setting.
        mHiCamera = new HiCamera(getActivity(),code,getString(R.string.camera_user),getString(R.string.camera_password));
        mHiCamera.connect();
        // The state is checked once right after connect; if it is not yet 4, the listener starts
        // the show later.
        if(mHiCamera.getConnectState() == 4)//表明連接成功，才允許监控或者对讲
            mHiCamera.startLiveShow( 1 , mGLMonitor);//启动用于实时监控、回放监控、对讲


        mHiCamera.registerIOSessionListener(new ICameraIOSessionCallback() {

            @Override
            public void receiveSessionState(HiCamera hiCamera, int i) {

                // post queues the hide on the view's UI thread; the live show is started from the
                // callback itself.
                if (hiCamera.getConnectState() == 4) {
                    mTextView.post(new Runnable() {
                        @Override
                        public void run() {
                            mTextView.setVisibility(View.GONE);
                        }
                    });
                    mHiCamera.startLiveShow( 1 , mGLMonitor);//启动用于实时监控、回放监控、对讲
                }

            }
            @Override
            public void receiveIOCtrlData(HiCamera hiCamera, int i, byte[] bytes, int i1) {
            }
        });
        mGLMonitor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // A tap on the video closes the whole host activity, not only this fragment.
                getActivity().finish();

            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // onCreateView always assigns mHiCamera before onResume runs, so there is no null check
        // here.
        mHiCamera.startLiveShow( 1 , mGLMonitor);//启动用于实时监控、回放监控、对讲
    }

    @Override
    public void onStop() {
        super.onStop();
        mHiCamera.stopLiveShow();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The view's own camera: no more state reaches this fragment, and the connection ends.
        final HiCamera hiCamera = mHiCamera;
        hiCamera.unregisterIOSessionListener();
        // disconnect runs on its own thread, so onDestroyView returns without waiting for it. The
        // local copy keeps hold of this view's camera even if mHiCamera is replaced later.
        new Thread(new Runnable() {
            @Override
            public void run() {
                hiCamera.disconnect(1);
            }
        }).start();
    }
}
