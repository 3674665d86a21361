package com.branofen.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import backend.ApiServer;
import backend.Backend;
import backend.StorageServer;

import com.branofen.android.global.PaperUtils;
import com.branofen.android.global.Utils;
import com.branofen.android.structures.UserInfo;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.gson.Gson;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app as Android would on a device: starts activities from the intents the app sends,
 * answers permission prompts as a user who allows them, and lets the main looper run.
 */
public class Host {
    static {
        StorageServer.install(new java.io.File(System.getProperty("java.io.tmpdir"), "storage-" + ProcessHandle.current().pid()));
    }

    public final List<ActivityController<? extends Activity>> started = new ArrayList<>();
    private ShadowActivity.PermissionsRequest mAnswered;

    public static Intent launcherIntent() {
        App app = (App) RuntimeEnvironment.getApplication();
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    /** The stand-in of the music and IP-lookup servers, on this machine where the app's settings point. */
    public static ApiServer startApiServer() {
        try {
            ApiServer api = new ApiServer(0);
            for (String name : new String[]{"api.token.url", "api.search.url", "api.ip.url"}) {
                System.setProperty(name, "http://127.0.0.1:" + api.port() + "/");
            }
            api.setPlace("Germany", "DE", "Berlin", 52.52, 13.405);
            return api;
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts the activity the intent names and follows the activities it starts in turn. */
    public Activity start(Intent intent) {
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
            started.add(controller);
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Lets the app run for the given time, granting prompts and following started activities. */
    public Activity run(Activity activity, long millis) {
        for (long t = 0; t < millis; t += 100) {
            idle(100);
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            if (request != null && request != mAnswered) {
                mAnswered = request;
                shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                        new int[request.requestedPermissions.length]);
            }
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null && next.getComponent() != null
                    && next.getComponent().getPackageName().equals(activity.getPackageName())) {
                activity = start(next);
            }
        }
        return activity;
    }

    /**
     * A user account made as the server makes it (the backend stand-in's registerUser); an
     * organizer is approved as the administrator would approve it. Names must be unique per test.
     */
    public static UserInfo account(String userName, boolean organizer) {
        UserInfo user = new UserInfo();
        user.user_name = userName;
        user.name = userName;
        user.email = userName + "@example.com";
        user.password = Utils.getMd5Encrypt("secret1");
        user.is_organizer = organizer;
        Backend.call("registerUser", new Gson().toJson(user));
        DocumentReference doc = FirebaseFirestore.getInstance().collection("user_detail")
                .whereEqualTo("user_name", userName).get().getResult().getDocuments().get(0).getReference();
        if (organizer) {
            doc.update("is_approved", true);
        }
        return doc.get().getResult().toObject(UserInfo.class);
    }

    /** Signs the user in on this device as the login screen does after a successful login. */
    public static UserInfo signIn(UserInfo user) {
        PaperUtils.setMyUserInfo(user);
        PaperUtils.setMyId(user.user_id);
        return user;
    }

    /** Lets the main looper and the background work (server calls) run for a while. */
    public static void idle(long millis) {
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle(500);
    }

    public static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** The texts shown on the activity's screen, in layout order. */
    public static List<String> texts(Activity activity) {
        List<String> out = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) out.add(text.toString().trim());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
