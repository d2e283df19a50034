package com.ixtator.fadu;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.ixtator.fadu.activities.Login;
import com.ixtator.fadu.activities.Splash;
import com.ixtator.fadu.helpers.HttpHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Dispatcher;

/**
 * Plays the host's part for the app under Robolectric: grants what the app asks for, runs the main
 * looper while its requests complete and starts each activity it asks for.
 */
public class AppHost {

    /** The activities the app asked for since launch, for messages. */
    static final List<String> followed = new ArrayList<>();

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until no request is running and nothing is left to do. */
    public static void settle() {
        try {
            int quiet = 0;
            for (int i = 0; i < 2000 && quiet < 5; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Dispatcher dispatcher = HttpHelper.client.dispatcher();
                boolean busy = dispatcher.runningCallsCount() + dispatcher.queuedCallsCount() > 0;
                quiet = busy ? 0 : quiet + 1;
                Thread.sleep(busy ? 20 : 10);
            }
            shadowOf(Looper.getMainLooper()).idle();
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts the app from its launcher activity as a first run and returns the activity it ends on. */
    public static Activity launch() throws Exception {
        followed.clear();
        TestServer.ensureRunning();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Activity splash = Robolectric.buildActivity(Splash.class).setup().get();
        settle();
        ShadowActivity.IntentForResult request = shadowOf(splash).getNextStartedActivityForResult();
        if (request != null) {
            grant(splash, request);
        } else {
            followed.add("no permission request");
        }
        return follow(splash);
    }

    /** Starts the app and logs in on its Login screen as a user would; returns the screen it ends on (Home). */
    public static Activity login(String email, String password) throws Exception {
        Activity login = launch();
        if (!(login instanceof Login)) {
            throw new IllegalStateException("the app ended on " + login + " after " + followed
                    + ", dialog " + ShadowDialog.getLatestDialog() + ", requests " + HttpHelper.client.dispatcher().runningCalls()
                    + ", failures logged " + failuresLogged());
        }
        ((EditText) login.findViewById(R.id.login_email)).setText(email);
        ((EditText) login.findViewById(R.id.login_pass)).setText(password);
        login.findViewById(R.id.login_login).performClick();
        settle();
        return follow(login);
    }

    /** What the app logged of failed requests (its onFailure callbacks log under these tags). */
    private static List<String> failuresLogged() {
        List<String> failures = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.tag.equals("Exception") || item.tag.equals("Archivo")) {
                failures.add(item.tag + ": " + item.msg);
            }
        }
        return failures;
    }

    /** The user grants every permission of a runtime permission request. */
    public static void grant(Activity activity, ShadowActivity.IntentForResult request) {
        String[] names = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] results = new int[names.length];
        shadowOf(app()).grantPermissions(names);
        Intent data = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, data);
        settle();
    }

    /** Starts each activity the app asks for, until it asks for none, and returns the last one. */
    public static Activity follow(Activity current) {
        Intent next;
        while ((next = shadowOf(app()).getNextStartedActivity()) != null) {
            if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction())) {
                continue;
            }
            followed.add(next.toString());
            current = start(next);
            settle();
        }
        return current;
    }

    public static Activity start(Intent intent) {
        String name = intent.getComponent() != null ? intent.getComponent().getClassName() : null;
        if (name == null) {
            ResolveInfo info = app().getPackageManager().resolveActivity(intent, 0);
            if (info == null) throw new IllegalStateException("no activity for " + intent);
            name = info.activityInfo.name;
        }
        try {
            Class<? extends Activity> type = Class.forName(name).asSubclass(Activity.class);
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The texts shown on screen, in layout order. */
    public static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }
}
