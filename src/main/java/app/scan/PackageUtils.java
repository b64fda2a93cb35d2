/*
 * Answers whether a package name is installed, by scanning the full list of installed packages. It
 * returns false whenever the answer cannot be determined.
 */
package app.scan;

import android.content.Context;
import android.content.pm.PackageInfo;

import java.util.List;

public class PackageUtils {

    /**
     * False for a null context or name, an empty package list, or any exception. Each call fetches
     * the whole package list again, so callers checking many names pay that cost each time.
     */
    public static boolean appIsInstalled(Context context, String packageName) {
        if (context != null && packageName != null) {
            try {
                final List<PackageInfo> packages = context.getPackageManager().getInstalledPackages(0);
                if (packages != null && packages.size() > 0) {
                    try {
                        boolean installed = false;
                        for (int a = 0; a < packages.size(); a++) {
                            if (!installed) {
                                if (packageName.equals(packages.get(a).packageName)) {
                                    installed = true;
                                }
                            } else {
                                break;
                            }
                        }
                        return installed;
                    } catch (Throwable t) {
                    }
                }
            } catch (Throwable t) {
            }
        }
        return false;
    }
}
