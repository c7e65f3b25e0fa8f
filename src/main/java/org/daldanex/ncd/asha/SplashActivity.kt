/*
 * Shows the platform splash screen, then at once opens MainActivity and closes itself.
 */
package org.daldanex.ncd.asha

import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen

import org.daldanex.ncd.anm.MainActivity

class SplashActivity : AppCompatActivity() {
    private fun canProceed(): Boolean {
        return true
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        // installSplashScreen has to run before super.onCreate for the splash theme to apply.
        val splashScreen = installSplashScreen()
        super.onCreate(savedInstanceState)

        // canProceed always returns true, so the splash is never held past its first frame.
        splashScreen.setKeepOnScreenCondition {
            !canProceed()
        }
        openMainActivity()
    }
    private fun openMainActivity() {
        val intent = Intent(this, MainActivity::class.java)
        startActivity(intent)
        // finish removes this activity from the back stack, so Back does not return to it.
        finish()
    }
}
