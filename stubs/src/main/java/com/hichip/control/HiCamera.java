// Stand-in for the HiChip camera SDK's HiCamera: no camera network here. connect() sets state 1 (connecting)
// and, on a worker thread after it returns, tells the listener 1 and then 4 (online), or -8 for an empty uid;
// disconnect sets 0. A live show needs state 4 and marks the monitor as showing.
package com.hichip.control;

import android.content.Context;

import com.hichip.callback.ICameraIOSessionCallback;

public class HiCamera {
    private final String mUid;
    private volatile int mState;
    private volatile ICameraIOSessionCallback mListener;
    private int mAttempt;
    private HiGLMonitor mMonitor;

    public HiCamera(Context context, String uid, String username, String password) {
        mUid = uid;
    }

    public int getConnectState() {
        return mState;
    }

    public void registerIOSessionListener(ICameraIOSessionCallback listener) {
        mListener = listener;
    }

    public void unregisterIOSessionListener() {
        mListener = null;
    }

    /** The user and password are not checked. A connect while connecting is ignored; while online it reports state 4 again, shortly after it returns. */
    public synchronized void connect() {
        if (mState == 1) return;
        if (mState == 4) {
            new Thread(() -> {
                pause(100);
                tell();
            }).start();
            return;
        }
        mState = 1;
        final int attempt = ++mAttempt;
        new Thread(() -> {
            pause(100);
            if (!isAttempt(attempt)) return;
            tell();
            pause(300);
            synchronized (this) {
                if (!isAttempt(attempt)) return;
                mState = mUid == null || mUid.isEmpty() ? -8 : 4;
            }
            tell();
        }).start();
    }

    public synchronized void disconnect(int how) {
        mAttempt++;
        mState = 0;
        stopLiveShow();
        new Thread(this::tell).start();
    }

    public synchronized void startLiveShow(int quality, HiGLMonitor monitor) {
        if (mMonitor != null && mMonitor != monitor) mMonitor.setShowing(false);
        mMonitor = monitor;
        if (monitor != null) monitor.setShowing(mState == 4);
    }

    public synchronized void stopLiveShow() {
        if (mMonitor != null) mMonitor.setShowing(false);
        mMonitor = null;
    }

    private synchronized boolean isAttempt(int attempt) {
        return attempt == mAttempt && mState == 1;
    }

    private void tell() {
        ICameraIOSessionCallback listener = mListener;
        if (listener != null) listener.receiveSessionState(this, mState);
    }

    private static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
