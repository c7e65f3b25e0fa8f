/*
 * Shows the given Toast again on every tick and once more at the end, so it keeps reappearing for
 * the countdown length set in the constructor.
 */
package app.alvarex;

import android.os.CountDownTimer;
import android.widget.Toast;

class ToastTimer extends CountDownTimer {

    final Toast toast;
    final EnrolmentFragment enrolmentFragment;

    ToastTimer(EnrolmentFragment enrolmentFragment, long millisInFuture, long countDownInterval, Toast toast) {
        super(millisInFuture, countDownInterval);
        this.enrolmentFragment = enrolmentFragment;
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
