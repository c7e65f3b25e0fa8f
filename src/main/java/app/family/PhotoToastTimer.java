/*
 * Countdown timer that shows the given toast again on every tick and when it finishes, keeping a
 * short toast visible for the timer's whole duration.
 */
package app.family;

import android.os.CountDownTimer;
import android.widget.Toast;

class PhotoToastTimer extends CountDownTimer {
    final Toast toast;
    final IndividualEnrolmentFragment fragment;

    PhotoToastTimer(IndividualEnrolmentFragment fragment, long startTime, long interval, Toast toast) {
        super(startTime, interval);
        this.fragment = fragment;
        this.toast = toast;
    }

    @Override
    public void onFinish() {
        toast.show();
    }

    @Override
    public void onTick(long millisUntilFinished) {
        toast.show();
    }
}
