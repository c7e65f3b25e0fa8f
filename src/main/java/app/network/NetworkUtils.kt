package app.network

import android.content.Context
import android.net.ConnectivityManager

object NetworkUtils {

    /** True when the active network is available and connected. */
    @JvmStatic
    fun isNetworkAvailable(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val info = manager.activeNetworkInfo
        return info != null && info.isAvailable && info.isConnected
    }
}
