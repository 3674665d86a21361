package com.branofen.android;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import backend.ApiServer;
import backend.Backend;
import backend.StorageServer;

import com.branofen.android.global.PaperUtils;
import com.branofen.android.global.Utils;
import com.branofen.android.structures.UserInfo;
import com.github.mikephil.charting.charts.BarLineChartBase;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.gson.Gson;

import io.paperdb.Paper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Predicate;

import static org.junit.Assert.assertTrue;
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

    /** Each test is a fresh start of the app: FileProvider's cached storage roots (a static) go, as each test has new folders. */
    public Host() {
        try {
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static Intent launcherIntent() {
        App app = (App) RuntimeEnvironment.getApplication();
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    /** The stand-in of the music, IP-lookup and Sofort servers, on this machine where the app's settings point. */
    public static ApiServer startApiServer() {
        try {
            ApiServer api = new ApiServer(0);
            for (String name : new String[]{"api.token.url", "api.search.url", "api.ip.url", "api.sofort.url"}) {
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

    /** The user leaves the screen (back): it runs to destroyed. */
    public void close(Activity activity) {
        for (ActivityController<? extends Activity> c : started) {
            if (c.get() == activity) c.pause().stop().destroy();
        }
    }

    /** Lets the app run (the backend answers on its own thread) until done holds, at most 20 s of app time. */
    public Activity runUntil(Activity activity, Predicate<Activity> done) {
        for (int i = 0; i < 100 && !done.test(activity); i++) activity = run(activity, 200);
        return activity;
    }

    /** Starts the screen the parent opened for a result, lets act work on it, and hands its result back. */
    public void answer(Activity parent, Consumer<Activity> act) {
        ShadowActivity.IntentForResult request = shadowOf(parent).getNextStartedActivityForResult();
        shadowOf(parent).getNextStartedActivity();
        Activity child = start(request.intent);
        act.accept(child);
        shadowOf(parent).receiveResult(request.intent, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        idle(300);
    }

    /** The PayPal page the app opened ends on its "done" page for this payment; the app gets its result. */
    public void payPal(Activity caller, String transactionId) {
        Activity checkout = run(caller, 300);
        WebView web = checkout.findViewById(R.id.webView);
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://www.checkout-service.example/confirm/paypal_checkout_done/" + transactionId);
        shadowOf(caller).receiveResult(checkout.getIntent(), shadowOf(checkout).getResultCode(), shadowOf(checkout).getResultIntent());
        idle(500);
    }

    /** Paper's book outlives a test's files folder, so a test starts from an empty store: a guest. */
    public static void startAsGuest() {
        Paper.book().destroy();
        PaperUtils.loadMyInfo();
        PaperUtils.loadSavedData();
        FirebaseAuth.getInstance().signOut();
    }

    /** What the app's logout leaves on the phone: nobody signed in. */
    public static void signOut() {
        PaperUtils.clearSavedData();
        PaperUtils.loadSavedData();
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

    /** The device's GPS reports this place. */
    public static void deviceAt(double lat, double lng) {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setTime(System.currentTimeMillis());
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).simulateLocation(fix);
        idle(500);
    }

    /** Lets the app run until the condition holds, at most a minute of real time (ffmpeg runs take real time). */
    public static boolean waitFor(BooleanSupplier condition) {
        for (long end = System.currentTimeMillis() + 60000; !condition.getAsBoolean() && System.currentTimeMillis() < end; ) {
            idle(100);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return condition.getAsBoolean();
    }

    /** Lets the app run until the condition holds; fails the test if it never does. */
    public static void await(BooleanSupplier condition) {
        assertTrue(waitFor(condition));
    }

    /** Lets the backend answer every call made so far (its one thread runs in real time) and the app take the answers. */
    public static void settle() {
        try {
            Field field = FirebaseFunctions.class.getDeclaredField("EXECUTOR");
            field.setAccessible(true);
            ExecutorService functions = (ExecutorService) field.get(null);
            for (int round = 0; round < 4; round++) {
                functions.submit(() -> { }).get(20, TimeUnit.SECONDS);
                idle(250);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Hands the finished activity's result to the one that started it for a result, as Android does. */
    public static void returnResult(Activity caller, Activity finished) {
        Intent request;
        do {
            request = shadowOf(caller).getNextStartedActivityForResult().intent;
        } while (request.getComponent() == null || !request.getComponent().getClassName().equals(finished.getClass().getName()));
        shadowOf(caller).receiveResult(request, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        settle();
    }

    /** Waits for the share chooser that the app opens and gives the stream it hands on. */
    public static Uri sharedStream(Activity activity) {
        Intent[] chooser = new Intent[1];
        await(() -> chooser[0] != null || (chooser[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return ((Intent) chooser[0].getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
    }

    /** Runs the services the app has started, as Android would. */
    public static void runServices() {
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            try {
                Robolectric.buildService(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class), intent)
                        .create().startCommand(0, 1);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        idle(1000);
    }

    /** The newest dialog on screen that holds the view, once it shows. */
    public static Dialog dialogWith(int viewId) {
        Dialog[] found = {null};
        await(() -> {
            List<Dialog> shown = ShadowDialog.getShownDialogs();
            for (int i = shown.size() - 1; i >= 0 && found[0] == null; i--) {
                if (shown.get(i).isShowing() && shown.get(i).findViewById(viewId) != null) found[0] = shown.get(i);
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Clicks the view of the newest dialog on screen that holds it, once it shows. */
    public static void clickInDialog(int id) {
        dialogWith(id).findViewById(id).performClick();
        idle(300);
    }

    /** Answers OK in the alert dialog on screen. */
    public static void confirm() {
        dialogWith(android.R.id.button1).findViewById(android.R.id.button1).performClick();
        idle(1000);
    }

    /** Clicks the view of the row at the position in the dialog's list. */
    public static void clickRow(Dialog dialog, int listId, int position, int viewId) {
        RecyclerView list = dialog.findViewById(listId);
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(viewId).performClick();
        idle(500);
    }

    /** The row of the dialog's list that shows the text. */
    public static View rowWith(Dialog dialog, int listId, String text) {
        RecyclerView list = dialog.findViewById(listId);
        for (int i = 0; i < list.getChildCount(); i++) {
            ArrayList<View> found = new ArrayList<>();
            list.getChildAt(i).findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
            if (!found.isEmpty()) return list.getChildAt(i);
        }
        throw new AssertionError("no row shows " + text);
    }

    /** Clicks the row that shows the text where it listens (the text or the nearest parent with a listener). */
    public static void clickRow(Dialog dialog, int listId, String text) {
        ArrayList<View> found = new ArrayList<>();
        rowWith(dialog, listId, text).findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        View target = found.get(0);
        while (!target.hasOnClickListeners()) target = (View) target.getParent();
        target.performClick();
        idle(500);
    }

    /** The message of the latest dialog, or "" if it has none. */
    public static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog == null ? null : dialog.findViewById(android.R.id.message);
        return message == null ? "" : message.getText().toString();
    }

    /** Waits for the app's latest toast to show the text. */
    public static void toast(String text) {
        await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    public static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle(500);
    }

    public static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** The text of a TextView on the activity. */
    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** A name no other test run has used. */
    public static String unique(String prefix) {
        return prefix + System.nanoTime() % 1000000000L;
    }

    /** Calls the backend stand-in's function with the keys and values given in turn, as the app's calls reach it. */
    public static Object call(String function, Object... keyValues) {
        return Backend.call(function, new Gson().toJson(map(keyValues)));
    }

    /** The Firestore stand-in's document. */
    public static DocumentSnapshot doc(String collection, String id) {
        return FirebaseFirestore.getInstance().collection(collection).document(id).get().getResult();
    }

    /** The types of the notifications the user has received. */
    public static List<Long> notificationTypes(String userId) {
        List<Long> types = new ArrayList<>();
        for (DocumentSnapshot d : FirebaseFirestore.getInstance().collection("user_notification").whereEqualTo("user_id", userId).get().getResult().getDocuments()) {
            types.add(d.getLong("type"));
        }
        return types;
    }

    /** The user's coin balance as if bought earlier. */
    public static UserInfo coins(UserInfo user, long coins) {
        FirebaseFirestore.getInstance().collection("user_detail").document(user.user_id).update("coin_count", coins);
        return doc("user_detail", user.user_id).toObject(UserInfo.class);
    }

    /** A map of the keys and values given in turn. */
    public static Map<String, Object> map(Object... keyValues) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) m.put((String) keyValues[i], keyValues[i + 1]);
        return m;
    }

    /** The row of the list that shows the text. */
    public static View row(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            if (find(child, text) != null) return child;
        }
        throw new AssertionError("no row with " + text);
    }

    /** The TextView showing exactly this text under the view, or null. */
    public static TextView find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return (TextView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The first view of the type under the view, or null. */
    public static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Types the keywords in turn into a refund list's search field, each time letting it filter (a second after typing). */
    public static void filter(Activity refund, String... keywords) {
        for (String keyword : keywords) {
            type(refund, R.id.editRefundKeyword, keyword);
            try {
                Thread.sleep(1200);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            idle(300);
        }
    }

    /** The bar heights the chart on screen shows, oldest first. */
    public static float[] bars(Activity activity, int chartId) {
        ChartData<?> data = ((BarLineChartBase<?>) activity.findViewById(chartId)).getData();
        IBarDataSet set = (data instanceof CombinedData ? ((CombinedData) data).getBarData() : (BarData) data).getDataSetByIndex(0);
        float[] out = new float[set.getEntryCount()];
        for (int i = 0; i < out.length; i++) out[i] = set.getEntryForIndex(i).getY();
        return out;
    }

    /** The chart's bars after the user picks its weekly range (the Week label). */
    public static float[] weeks(Activity activity, int chartId) {
        click(activity, R.id.txtWeek);
        return bars(activity, chartId);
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
