package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutManager;
import android.os.Build;

public class ShortcutSupport {

    /**
     * From API 26 asks the launcher for pinned shortcuts; before, the legacy install broadcast
     * needs its permission and a receiver that answers it.
     */
    public static boolean isSupported(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            return context.getSystemService(ShortcutManager.class).isRequestPinShortcutSupported();
        if (context.checkSelfPermission("com.android.launcher.permission.INSTALL_SHORTCUT") != PackageManager.PERMISSION_GRANTED)
            return false;
        return !context.getPackageManager().queryBroadcastReceivers(new Intent("com.android.launcher.action.INSTALL_SHORTCUT"), 0).isEmpty();
    }
}
