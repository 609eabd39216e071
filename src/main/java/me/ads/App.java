/*
 * Keeps the application object in static fields as soon as it attaches, so code without a Context
 * of its own, such as the task classes, can reach resources, preferences and system services. The
 * other static methods read the version name, the debuggable flag and two boolean resources
 * through that context, so each of them needs attachBaseContext to have run first.
 */
package me.ads;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.georgiy.hardon.R;

import me.ads.task.ActivityTask;

/**
 * The application: holds the process-wide context and the build's flags.
 */
public class App extends Application {
    public static String packageName;
    private static Context context;

    /**
     * The earliest hook: the manifest's receivers may be made before onCreate.
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        context = this;
        packageName = getPackageName();
        ActivityTask.context = this;
    }

    public static Context getContext() {
        return context;
    }

    public static String getPackage() {
        return packageName;
    }

    public static String getVersionName() {
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // A null version name means the package manager did not find this package.
            return null;
        }
    }

    public static boolean isDebug() {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static boolean isDownloadMode() {
        return context.getResources().getBoolean(R.bool.download_mode);
    }

    public static boolean isRegionTwo() {
        return context.getResources().getBoolean(R.bool.region_two);
    }
}
