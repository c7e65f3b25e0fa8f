/*
 * Keeps a toast on screen by showing it again on every tick of a CountDownTimer and once more when
 * the countdown finishes.
 */
package app.help;

import android.os.CountDownTimer;
import android.widget.Toast;

class ToastTimer extends CountDownTimer {
    final AshaFamilyFragment owner;
    final Toast toast;

    ToastTimer(AshaFamilyFragment owner, long millisInFuture, long countDownInterval, Toast toast) {
        super(millisInFuture, countDownInterval);
        this.owner = owner;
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
