/*
 * Keeps a toast visible longer by showing it again on every CountDownTimer tick and at finish.
 * CervicalReferralForm runs it for two seconds at one-second intervals after a blocked save.
 */
package app.alvarex;

import android.os.CountDownTimer;
import android.widget.Toast;

class ReferralToastTimer extends CountDownTimer {
    final Toast toast;
    final CervicalReferralForm form;

    ReferralToastTimer(CervicalReferralForm parent, long millisInFuture, long countDownInterval, final Toast toast) {
        super(millisInFuture, countDownInterval);
        form = parent;
        this.toast = toast;
    }

    public void onTick(long millisUntilFinished) {
        toast.show();
    }

    public void onFinish() {
        toast.show();
    }
}
