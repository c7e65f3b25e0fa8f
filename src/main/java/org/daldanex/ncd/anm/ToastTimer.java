/*
 * Re-shows the same Toast on every countdown tick and once more when the countdown ends, keeping
 * one message on screen for about millisInFuture milliseconds.
 */
package org.daldanex.ncd.anm;

import android.os.CountDownTimer;
import android.widget.Toast;

class ToastTimer extends CountDownTimer {

    final MainActivity mainActivity;
    final Toast toast;

    ToastTimer(MainActivity mainActivity, long millisInFuture, long countDownInterval, Toast toast) {
        super(millisInFuture, countDownInterval);
        this.mainActivity = mainActivity;
        this.toast = toast;
    }

    @Override
    public void onTick(long seconds) {
        toast.show();
    }

    @Override
    public void onFinish() {
        toast.show();
    }
}
