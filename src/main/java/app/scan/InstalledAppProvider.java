/*
 * Reads facts about installed apps from the PackageManager using the context given at
 * construction. getApps lists package names as user or system apps. The other methods look up one
 * package by name, returning its version name, APK path, label, size or icon. For a package that
 * is not found they return "", 0 or null instead of throwing. getIcon decodes the app's icon
 * downsampled to about 100 by 100 pixels through decodeSampledBitmap and calculateInSampleSize.
 */
package app.scan;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import objects.AppInfo;

public class InstalledAppProvider {

    private Context context;

    public InstalledAppProvider(Context context) {
        this.context = context;
    }

    // types: 0-User, 1-System
    public ArrayList<AppInfo> getApps(int type, boolean trySecondWay) {
        final ArrayList<AppInfo> apps = new ArrayList<AppInfo>();
        int bitsMask = 0;
        if (trySecondWay) {
            // When trySecondWay is set, metadata and shared library files are also requested. A
            // RuntimeException in the loop below drops these flags and tries again.
            bitsMask = PackageManager.GET_META_DATA | PackageManager.GET_SHARED_LIBRARY_FILES;
        }

        try {
            final List<ApplicationInfo> packages = context.getPackageManager().getInstalledApplications(bitsMask);
            if (packages != null && packages.size() > 0) {
                try {
                    for (ApplicationInfo applicationInfo : packages) {
                        if (type == 0 && (applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) <= 0 && (applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) <= 0) {
                            AppInfo appInfo = new AppInfo(applicationInfo.packageName);
                            apps.add(appInfo);
                        } else if (type == 1 && ((applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) > 0 || (applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) > 0)) {
                            final AppInfo appInfo = new AppInfo(applicationInfo.packageName);
                            apps.add(appInfo);
                        }
                    }
                } catch (RuntimeException e) {
                    // Retry without the extra flags
                    return getApps(type, false);
                }
            }
        } catch (Throwable t) {
        }
        return apps;
    }

    public String getVersion(String packageName) {
        try {
            final PackageManager packageManager = context.getPackageManager();
            final PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public String getApkPath(String packageName) {
        try {
            final PackageManager packageManager = context.getPackageManager();
            final PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
            return packageInfo.applicationInfo.publicSourceDir;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public String getAppName(String packageName) {
        try {
            final PackageManager packageManager = context.getPackageManager();
            return packageManager.getPackageInfo(packageName, 0).applicationInfo.loadLabel(packageManager).toString().toUpperCase();
        } catch (Throwable t) {
            return "";
        }
    }

    public long getFileSize(String packageName) {
        try {
            final PackageManager packageManager = context.getPackageManager();
            final ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, 0);
            final File file = new File(applicationInfo.publicSourceDir);
            // File.length returns 0 for a missing or unreadable APK, so 0 can mean either that or
            // an unknown package.
            return file.length();
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    public String getAppSize(String packageName) {
        try {
            final PackageManager packageManager = context.getPackageManager();
            final ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, 0);
            final File file = new File(applicationInfo.publicSourceDir);
            final long fileSize = file.length();
            if (fileSize <= 0) {
                return "0";
            }
            final String[] units = new String[] { "B", "Kb", "Mb", "Gb", "Tb" };
            // The unit is floor(log1024(size)). Example: 1,572,864 bytes gives log10 ratio about
            // 2.06, so 2, and 1,572,864 / 1024² = 1.5, shown as "1.5 Mb".
            final int digitGroups = (int) (Math.log10(fileSize) / Math.log10(1024));
            return new DecimalFormat("#,##0.#").format(fileSize / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
        } catch (NullPointerException | PackageManager.NameNotFoundException ex) {
            return "";
        }
    }

    public Drawable getIcon(String packageName) {
        try {
            final PackageManager packageManager = context.getPackageManager();
            final ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, 0);

            // The 100 by 100 target keeps icon memory small. If the resource cannot be decoded as
            // a bitmap, the result is null and the icon is loaded normally below.
            Bitmap bitmap = decodeSampledBitmap(packageManager.getResourcesForApplication(applicationInfo), applicationInfo.icon, 100, 100);

            Drawable drawable;
            if (bitmap == null) {
                drawable = applicationInfo.loadIcon(packageManager);
            } else {
                drawable = new BitmapDrawable(context.getResources(), bitmap);
            }

            return drawable;
        } catch (PackageManager.NameNotFoundException ex) {
            return null;
        }
    }

    /**
     * Decodes twice. The first pass only reads the image size into options, without allocating
     * pixels; the second decodes at the sample size worked out from that size.
     */
    private Bitmap decodeSampledBitmap(Resources resources, int resId, int reqWidth, int reqHeight) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(resources, resId, options);

        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(resources, resId, options);
    }

    /**
     * Doubles the sample size while the halved image, divided by it, still meets both requested
     * sides. Example: 400x400 with 100x100 requested gives 200/1 and 200/2 both >= 100, then 200/4
     * = 50 stops the loop, so the result is 4 and the image is decoded at 100x100.
     */
    private int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            while ((halfHeight / inSampleSize) >= reqHeight
                    && (halfWidth / inSampleSize) >= reqWidth)
                inSampleSize *= 2;
        }
        return inSampleSize;
    }
}
