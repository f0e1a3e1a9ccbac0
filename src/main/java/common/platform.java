/*
 * Checks for a connected network and reads stored integers, both through the context Tool keeps.
 */
package common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.cyvebex.tool.Tool;

public class platform {

    public static boolean isNetworkAvailable() {
        ConnectivityManager manager =
                (ConnectivityManager) Tool.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // With no active network the info is null, so the result is false.
        return info != null && info.isConnected();
    }

    public static int getIntForKey(String key) {
        return Tool.getIntForKey(key);
    }
}
