/*
 * Finds a service by comparing the name of the given class with each running service's component
 * class name; without an ActivityManager the answer is false.
 */
package app.scan;

import android.app.ActivityManager;
import android.content.Context;

public class ServiceChecker {

    /**
     * True when a service of this class is among the running services.
     */
    public static boolean isMyServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager != null) {
            // Integer.MAX_VALUE sets no limit on how many running services are listed.
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (serviceClass.getName().equals(service.service.getClassName())) {
                    return true;
                }
            }
        }
        return false;
    }
}
