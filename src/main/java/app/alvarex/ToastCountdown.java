/*
 * Shows the same toast again on every tick and at the finish of a countdown, which keeps the
 * validation message from onSaveClicked visible for the timer's length.
 */
package app.alvarex;

import android.os.CountDownTimer;
import android.widget.Toast;

class ToastCountdown extends CountDownTimer {
    final Toast toast;
    final BreastCancerReferral referral;
    ToastCountdown(BreastCancerReferral r, long millisInFuture, long countDownInterval, Toast t) {
        super(millisInFuture, countDownInterval);
        this.referral = r;
        this.toast = t;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        toast.show();
    }

    @Override
    public void onFinish() {
        toast.show();
    }
}
