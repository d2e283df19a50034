package com.ixtator.fadu.helpers;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.util.List;

/******************************************************************************
 * This class helps with some device operations needed all over the app
 *****************************************************************************/
public class DeviceHelper {

    // This function hides the soft keyboard of the activity; it can be called from any thread
    // @Activity act           -> the activity showing the keyboard, nothing is done if null
    public static void hideKeyboard(final Activity act) {
        if (act == null)
            return;

        act.runOnUiThread(new Runnable() {
            public void run() {
                View view = act.getCurrentFocus();
                if (view == null)
                    view = act.getWindow().getDecorView();

                InputMethodManager imm = (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        });
    }

    // This function gets the screen width in pixels
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    // This function gets the screen height in pixels
    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    // This function tells whether a process of the package is in the foreground
    // @Context context        -> any context
    // @String packageName     -> the process name, the package name for the main process
    public static boolean isAppOnForeground(Context context, String packageName) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses == null)
            return false;

        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    && appProcess.processName.equals(packageName))
                return true;
        }

        return false;
    }
}
