/*
 * Promotes the given service to the foreground under notification id 2, typed as a
 * connected-device service.
 */
package app.emulator;

import android.app.Notification;
import android.content.pm.ServiceInfo;

import com.lanverix.tv.PadService;

public abstract class ForegroundNotifier {
    public static void startForeground(PadService service, Notification notice) {
        service.startForeground(2, notice, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
    }
}
