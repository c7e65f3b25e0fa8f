/*
 * Runs a shared static countdown of 900000 ms (15 minutes) with 1000 ms ticks that do nothing. On
 * finish it sends MainActivity to destination 0 and closes BaseActivity's options menu, unless the
 * "someProcessRunning" preference is true, in which case the timer restarts for a full period.
 * onBind returns null, so the service cannot be bound.
 */
package app.login;

import android.app.Service;
import android.content.Intent;
import android.os.CountDownTimer;
import android.os.IBinder;

import app.util.SessionUtils;

import org.daldanex.ncd.anm.BaseActivity;
import org.daldanex.ncd.anm.MainActivity;

public class IdleTimeoutService extends Service {
    public static CountDownTimer idleTimer = new CountDownTimer(900000L, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
        }

        @Override
        public void onFinish() {
            if (!SessionUtils.getBooleanPreference("someProcessRunning")) {
                MainActivity.getInstance2().navigateTo(0, null);
                BaseActivity.getInstance().closeMenu();
            } else {
                // A process is still running, so wait another full period
                IdleTimeoutService.idleTimer.cancel();
                IdleTimeoutService.idleTimer.start();
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
