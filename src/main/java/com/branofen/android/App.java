/*
 * Sets up state shared by the whole process: local Paper storage, Firestore with an unlimited
 * persistent cache, Storage, callable Functions, and a 100 MB least-recently-used video cache for
 * ExoPlayer and Toro. It watches every activity through its own lifecycle callbacks. A count of
 * started activities drives online and offline status reports. Creating HomeActivity starts the
 * shared Firestore snapshot listeners, kept in one keyed map and one list, and destroying it
 * removes them all. The set...Listener methods start each subscription once per key or id and keep
 * the caller's OnGetListener in a public field. callFunctionTask carries every server call here
 * and turns integer or prefixed string results into toasts and a success flag, while uploads,
 * batched lookups, follow and SMS checks build on it or on Firestore directly.
 */
package com.branofen.android;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;

import com.branofen.android.activities.BaseActivity;
import com.branofen.android.activities.HomeActivity;
import com.branofen.android.fragments.AdNativeFragment;
import com.branofen.android.gets.GetEvent;
import com.branofen.android.gets.GetOther;
import com.branofen.android.gets.GetSale;
import com.branofen.android.gets.GetShop;
import com.branofen.android.gets.GetStory;
import com.branofen.android.gets.GetUser;
import com.branofen.android.global.DateUtils;
import com.branofen.android.global.Global;
import com.branofen.android.global.LocationUtils;
import com.branofen.android.global.PaperUtils;
import com.branofen.android.global.Utils;
import com.branofen.android.listeners.OnCallFunctionListener;
import com.branofen.android.listeners.OnCheckSMSVerificationListener;
import com.branofen.android.listeners.OnFileUploadListener;
import com.branofen.android.listeners.OnFilesUploadListener;
import com.branofen.android.listeners.OnFollowUserListener;
import com.branofen.android.listeners.OnGetAddressListener;
import com.branofen.android.listeners.OnGetListener;
import com.branofen.android.structures.MyLocationInfo;
import com.branofen.android.structures.ShopItemInfo;
import com.branofen.android.structures.TransactionInfo;
import com.branofen.android.structures.UserInfo;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.LoadControl;
import com.google.android.exoplayer2.database.ExoDatabaseProvider;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.cache.CacheDataSourceFactory;
import com.google.android.exoplayer2.upstream.cache.LeastRecentlyUsedCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreSettings;
import com.google.firebase.firestore.GeoPoint;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.google.gson.Gson;

import im.ene.toro.exoplayer.Config;
import im.ene.toro.exoplayer.MediaSourceBuilder;

import io.paperdb.Paper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Registers itself as ActivityLifecycleCallbacks in initialize, so the lifecycle overrides below
 * receive events for every activity in the process, not only BaseActivity subclasses.
 */
public class App extends Application implements Application.ActivityLifecycleCallbacks {

    /**
     * A String result from a callable function that starts with this prefix is shown as a toast
     * without the prefix and marks the call as failed. For example, "FromSystem:Sold out" shows
     * "Sold out" and reports false.
     */
    private static final String PREFIX_FROM_SYSTEM = "FromSystem:";
    /**
     * Result codes that callable functions return as Integer data. callFunctionTask treats any
     * value of zero or less as failure, so every negative code here fails, and its if-chain picks
     * the toast for each known code.
     */
    public static final int RESULT_EXPIRED_CUPON = -1031;
    public static final int RESULT_REFUND_REQUESTED = -1032;
    public static final int RESULT_USER_BLOCKED_BY_PARTNER = -1025;
    private static final int RESULT_ALREADY_REJECTED = -1027;
    private static final int RESULT_ALREADY_ACCEPTED = -1026;
    private static final int RESULT_USER_BLOCKED = -1023;
    public static final int RESULT_INVALID_QR_CODE = -1011;
    public static final int RESULT_EMAIL_NOT_EXIST = -1004;
    public static final int RESULT_USERNAME_NOT_EXIST = -1005;
    public static final int RESULT_REFUNDED_TICKET = -1021;
    public static final int RESULT_USER_UNAPPROVED = -1014;
    public static final int RESULT_TRANSFER_COINS_OVER_BALANCE = -1018;

    private static final int RESULT_NOT_ORGANIZER = -1030;
    private static final int RESULT_EXCEED_LIKE_USER_STORY_COUNT_PER_DAY = -1029;
    private static final int RESULT_ILLEGAL_LIKE_USER_STORY = -1028;
    private static final int RESULT_EXCEED_FOLLOWING_COUNT_PER_DAY = -1024;
    private static final int RESULT_USER_DELETED = -1022;
    private static final int RESULT_ALBUM_NOT_EXIST = -1019;
    private static final int RESULT_TRANSFER_COINS_ONLY_AFTER_EVENT_IS_EXPIRED = -1017;
    private static final int RESULT_COIN_NOT_ENOUGH = -1016;
    private static final int RESULT_STORY_NOT_EXIST = -1015;
    private static final int RESULT_AUDIO_NOT_EXIST = -1020;
    private static final int RESULT_NOT_EXIST = -1100;
    private static final int RESULT_USER_NOT_EXIST = -1010;
    private static final int RESULT_WITHDRAW_MAX_50_PERCENT = -1013;
    private static final int RESULT_WITHDRAW_OVER_BALANCE = -1012;
    /**
     * The only positive code. callFunctionTask reports it as success, and followUserTask reads it
     * as a pending follow request with status 2.
     */
    private static final int RESULT_REQUESTED_FOLLOW = 1001;
    private static final int RESULT_DUPLICATED_TRANSACTION = -1009;
    private static final int RESULT_MEDIA_NOT_EXIST = -1008;
    private static final int RESULT_INCORRECT_PASSWORD = -1007;
    private static final int RESULT_PHONE_NOT_EXIST = -1006;
    private static final int RESULT_DUPLICATED_USERNAME = -1003;
    private static final int RESULT_DUPLICATED_PHONE = -1002;
    private static final int RESULT_DUPLICATED_EMAIL = -1001;
    private static final int RESULT_UNKNOWN_ERROR = -1;

    /**
     * ExoPlayer objects are built once in initialize and shared by every player. The Toro config
     * reuses the same cache and load control.
     */
    public LoadControl        myExoLoadControl;
    public CacheDataSourceFactory myExoPlayerCache;
    public SimpleCache        myExoSimpleCache;
    public Config             myToroConfig;

    public FirebaseFirestore         mFirebaseFirestore;
    public FirebaseFirestoreSettings myFirebaseFirestoreSettings;
    private FirebaseFunctions        mFirebaseFunctions;
    private FirebaseStorage          mFirebaseStorage;
    /**
     * Callbacks stored by the set...Listener methods. Each field holds only the latest caller's
     * listener, so a second caller replaces the first before the first subscription has reported
     * anything.
     */
    public OnGetListener             mGetLiveEventListener                 = null;
    public OnGetListener             mGetMyFollowingListListener           = null;
    public OnGetListener             mGetUserInfoListener                  = null;
    public OnGetListener             mGetHighlightListListener             = null;
    public OnGetListener             mGetEventTicketListListener           = null;
    public OnGetListener             mGetEventSaleListListener             = null;
    public OnGetListener             mGetEventTransactionListListener      = null;
    public OnGetListener             mGetEventCoinTransactionListListener  = null;
    public OnGetListener             mGetPurchasedTicketListListener       = null;
    public OnGetListener             mGetShopPriceListListener             = null;
    public OnGetListener             mGetShopSaleListListener              = null;
    public OnGetListener             mGetShopWithdrawListListener          = null;
    public OnGetListener             mGetShopCoinTransactionListListener   = null;
    public OnGetListener             mGetPurchasedCuponListListener        = null;
    public OnGetListener             mGetShopCartListListener              = null;

    /**
     * Created only in startLocationUpdates. onActivityDestroyed checks it for null, because
     * location updates may never have been started.
     */
    private FusedLocationProviderClient mFusedLocationClient = null;

    /**
     * Snapshot registrations for per-id subscriptions, keyed by task name plus id. A non-null
     * entry means that subscription already exists, so later setters only call onComplete. The map
     * is emptied when HomeActivity is destroyed.
     */
    private Map<String, ListenerRegistration> mSnapshotListenerMap = new HashMap<>();
    /**
     * Registrations from the batched setters, which have no single key. Repeated ids are filtered
     * by the id sets below instead.
     */
    private List<ListenerRegistration> mSnapshotListenerList = new ArrayList<>();
    /**
     * Ids already subscribed through the batch setters. Both purchased sets store myId + "_" + id,
     * so a different signed-in user subscribes again for the same ids.
     */
    private HashSet<String> mEventTicketIdSet = new HashSet<>();
    private HashSet<String> mPurchasedEventTicketIdSet = new HashSet<>();
    private HashSet<String> mPurchasedCuponIdSet = new HashSet<>();

    /**
     * Main-thread handler used for the delayed startup tasks and the native ad polling loop.
     */
    public Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Activities that are started but not yet stopped. The change from 0 to 1 sends online status,
     * and the change back to 0 sends offline status.
     */
    private int mActiveActivityCount = 0;
    /**
     * Set in onActivityStarted and not cleared on stop or destroy. The ad loop checks isFinishing
     * and isChangingConfigurations before using it.
     */
    private BaseActivity mCurActivity = null;
    /**
     * Last native ad that was shown. It is kept so it can be destroyed when a newer ad replaces
     * it.
     */
    private NativeAd mNativeAd = null;

    @Override
    public void onCreate() {
        super.onCreate();
        // Initialize application
        initialize();
    }

    /**
     * Order matters here. Paper.init must come before the PaperUtils load. Firestore settings must
     * be applied right after getInstance, before any query uses the instance, or the library
     * throws.
     */
    private void initialize() {
        // Initialize Paper
        Paper.init(this);

        // Initialize global variables
        myFirebaseFirestoreSettings = new FirebaseFirestoreSettings.Builder()
                .setCacheSizeBytes(FirebaseFirestoreSettings.CACHE_SIZE_UNLIMITED)
                .setPersistenceEnabled(true)
                .build();

        // Database that SimpleCache uses for its index of cached spans.
        ExoDatabaseProvider database_provider = new ExoDatabaseProvider(this);

        // 100 * 1024 * 1024 = 104,857,600 bytes. When the cache grows past this, the least
        // recently used video data is evicted.
        LeastRecentlyUsedCacheEvictor cache_evictor = new LeastRecentlyUsedCacheEvictor(100 * 1024 * 1024);

        // Buffer durations in ms, in order: minimum buffer 3000, maximum buffer 15000, 1000
        // buffered before playback starts, and 2000 buffered before it resumes after a rebuffer.
        myExoLoadControl = new DefaultLoadControl.Builder().setBufferDurationsMs(3000, 15000, 1000, 2000).createDefaultLoadControl();

        // The cache folder sits under the app cache dir and is named after the app name string. A
        // SimpleCache folder can be held by only one instance at a time, so this must be built
        // once per process.
        myExoSimpleCache = new SimpleCache(new File(getCacheDir(), getString(R.string.app_name)), cache_evictor, database_provider);

        // Reads go to the shared cache first and fall back to HTTP, with the app name as the user
        // agent.
        myExoPlayerCache = new CacheDataSourceFactory(myExoSimpleCache, new DefaultHttpDataSourceFactory(getString(R.string.app_name)));

        // The LOOPING media source builder makes videos played through Toro repeat when they end.
        myToroConfig = new Config.Builder(this)
                .setMediaSourceBuilder(MediaSourceBuilder.LOOPING)
                .setCache(myExoSimpleCache)
                .setLoadControl(myExoLoadControl)
                .build();

        mFirebaseFirestore = FirebaseFirestore.getInstance();
        mFirebaseFirestore.setFirestoreSettings(myFirebaseFirestoreSettings);
        mFirebaseStorage = FirebaseStorage.getInstance();
        // Callable functions use a fixed region, and every callFunctionTask goes through this
        // instance.
        mFirebaseFunctions= FirebaseFunctions.getInstance("europe-west1");

        // Load saved known data from storage
        PaperUtils.loadMyInfo();

        // Set Activity Lifecycle Callbacks
        registerActivityLifecycleCallbacks(this);

        // Register FCM token
        GetOther.getFCMToken(this);

        // Get IP Info
        GetOther.getIPInfoTask(this);

        // Get Spotify token from server
        GetOther.getSpotifyTokenTask(this);

        // Start the native ad loop
        showNativeAd();
    }

    /**
     * Self-rescheduling loop. While there is no current BaseActivity, or it has mShowNativeAd
     * false, it polls every 30 * 1000 = 30,000 ms. Once an activity wants ads, it requests one,
     * and the next cycle is posted only when an ad arrives, 5 * 60 * 1000 = 300,000 ms later.
     * onAdFailedToLoad only shows a toast and posts nothing.
     */
    private void showNativeAd(){
        if (mCurActivity == null || !mCurActivity.mShowNativeAd) {
            mHandler.postDelayed(this::showNativeAd, 30 * 1000);
        } else {
            AdLoader.Builder builder = new AdLoader.Builder(this, "ca-app-pub-0000000000000000/0000000000");
            builder.forNativeAd(nativeAd -> {
                // Posted first, before the early return below, so the next cycle is scheduled even
                // when this ad is thrown away.
                mHandler.postDelayed(this::showNativeAd, 5 * 60 * 1000);
                if (mCurActivity == null || mCurActivity.isFinishing() || mCurActivity.isChangingConfigurations()) {
                    // If this callback occurs after the activity is destroyed, you must call
                    // destroy and return or you may get a memory leak.
                    nativeAd.destroy();
                    return;
                }
                // You must call destroy on old ads when you are done with them,
                // otherwise you will have a memory leak.
                if (mNativeAd != null) {
                    mNativeAd.destroy();
                }
                // The reference is stored before the fragment is shown, so the next ad can destroy
                // this one even if showing fails.
                mNativeAd = nativeAd;
                // show can throw, for example once the activity has saved its instance state. The
                // exception is only printed, and the next cycle has already been posted.
                try {
                    AdNativeFragment dialog = new AdNativeFragment(nativeAd);
                    dialog.show(mCurActivity.getSupportFragmentManager(), dialog.getTag());
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            });
            // Video content in native ads starts muted.
            VideoOptions videoOptions = new VideoOptions.Builder()
                    .setStartMuted(true)
                    .build();
            NativeAdOptions adOptions = new NativeAdOptions.Builder()
                    .setVideoOptions(videoOptions)
                    .build();
            builder.withNativeAdOptions(adOptions);

            AdLoader adLoader = builder.withAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    // The domain, code and message fill %s, %d and %s through
                    // parseStringFromObject.
                    showToast("NativeAd Error - domain: %s, code: %d, message: %s", loadAdError.getDomain(), loadAdError.getCode(), loadAdError.getMessage());
                }

                @Override
                public void onAdLoaded() {
                    Utils.myLog("NativeAd - onAdLoaded");
                }

                @Override
                public void onAdOpened() {
                    Utils.myLog("NativeAd - onAdOpened");
                }

                @Override
                public void onAdClosed() {
                    Utils.myLog("NativeAd - onAdClosed");
                }

                @Override
                public void onAdClicked() {
                    Utils.myLog("NativeAd - onAdClicked");
                }

                @Override
                public void onAdImpression() {
                    Utils.myLog("NativeAd - onAdImpression");
                }
            }).build();
            adLoader.loadAd(new AdRequest.Builder().build());
        }
    }

    /**
     * Shows a long toast. Any failure to build or show it is printed and swallowed, so callers
     * never see an exception from here.
     */
    private void showToast(Object object, Object... args) {
        try {
            Toast.makeText(App.this, parseStringFromObject(object, args), Toast.LENGTH_LONG).show();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * A String is used directly as the format. An Integer is read as a string resource id and then
     * formatted. Any other type gives "". A format error, such as a message containing a stray %
     * with no args, is caught and also gives "", so the toast is empty.
     */
    private String parseStringFromObject(Object object, Object... args) {
        String result = "";
        try {
            if (object instanceof String) {
                result = String.format((String) object, args);
            } else if (object instanceof Integer) {
                result = String.format(getString((int) object), args);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return result;
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
        // Only the creation of HomeActivity loads saved data and starts the shared subscriptions.
        // onActivityDestroyed removes them when that activity goes.
        if (activity instanceof HomeActivity) {
            // Load saved known data from storage
            PaperUtils.loadMyInfo();
            PaperUtils.loadSavedData();

            // Update FCM token
            GetOther.updateFcmTokenTask(this);

            // The startup subscriptions are staggered. The following list starts after 1000 ms,
            // exchange rates after 3000 ms, and story order numbers after 5000 ms.
            if (Utils.isLoggedIn()) {
                int delay = 1000;
                mHandler.postDelayed(() -> {
                    // Get following list
                    setMyFollowingListListener(null);
                }, delay);
            }

            mHandler.postDelayed(() -> {
                // Get exchange rate infos
                mSnapshotListenerMap.put("getForexRateInfoTask", GetOther.getForexRateInfoTask(this));
            }, 1000 * 3);

            // The story order subscription is started only if a country code is already known. If
            // it is empty now, this path does not start it.
            if (!TextUtils.isEmpty(Global.myCountryCode)) {
                mHandler.postDelayed(() -> {
                    // Get user story order numbers
                    mSnapshotListenerMap.put("getUserStoryOrderNumberTask", GetStory.getUserStoryOrderNumberTask(App.this));
                }, 1000 * 5);
            }
        }
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
        // Tested before the increment, so a count of 0 means nothing was visible and this start
        // brings the user online.
        if (mActiveActivityCount == 0) {
            updateUserStatusTask(true);
        }
        mActiveActivityCount++;

        if (activity instanceof BaseActivity) {
            mCurActivity = (BaseActivity) activity;
        }
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        // Retries a ticket purchase stored on the device. is_recalled is saved as true before the
        // call, so another resume while the call is running does not send it again. When the call
        // completes, the flag goes back to false, and the record is dropped only when the result
        // is an Integer and the call succeeded or returned the duplicated-transaction code. A
        // successful call that returns non-Integer data keeps the record.
        if (activity instanceof HomeActivity) {
            TransactionInfo transactionInfo = PaperUtils.getPendingTransactionInfo();
            if (transactionInfo != null && !transactionInfo.is_recalled && Utils.isConnectingToInternet(this)) {
                transactionInfo.is_recalled = true;
                PaperUtils.setPendingTransactionInfo(transactionInfo);
                callFunctionTask("buyTicket", transactionInfo, (success, object) -> {
                    transactionInfo.is_recalled = false;
                    PaperUtils.setPendingTransactionInfo(transactionInfo);
                    if (object instanceof Integer) {
                        int code = (int) object;
                        if (success || code == RESULT_DUPLICATED_TRANSACTION) {
                            PaperUtils.setPendingTransactionInfo(null);
                        }
                    }
                });
            }
        }
        if (activity instanceof BaseActivity) {
            BaseActivity baseActivity = (BaseActivity) activity;
            // Each activity's banner ad view resumes, pauses and is destroyed along with its
            // activity.
            if (baseActivity.mAdView != null) {
                baseActivity.mAdView.resume();
            }
        }
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
        if (activity instanceof BaseActivity) {
            BaseActivity baseActivity = (BaseActivity) activity;
            if (baseActivity.mAdView != null) {
                baseActivity.mAdView.pause();
            }
        }
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
        // Decremented first, so the last activity to stop sends offline status. Recreating an
        // activity for a configuration change stops the old one before the new one starts, so the
        // count passes through 0 and sends offline, then online.
        mActiveActivityCount--;
        if (mActiveActivityCount == 0) {
            updateUserStatusTask(false);
        }
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
        // Tears down what HomeActivity started: location updates, all snapshot registrations and
        // the id sets, so the next HomeActivity subscribes from scratch. The sets must be cleared
        // together with the list, or the batch setters would skip ids that no longer have a live
        // listener.
        if (activity instanceof HomeActivity) {
            try {
                // Remove location updates
                if(mFusedLocationClient != null)
                    mFusedLocationClient.removeLocationUpdates(mLocationCallback);

                //Remove listeners
                for (ListenerRegistration listener : mSnapshotListenerMap.values()) {
                    if (listener != null) listener.remove();
                }
                for (ListenerRegistration listener : mSnapshotListenerList) {
                    if (listener != null) listener.remove();
                }
                //Clear sets
                mEventTicketIdSet.clear();
                mPurchasedEventTicketIdSet.clear();
                mPurchasedCuponIdSet.clear();

                //Clear listeners
                mSnapshotListenerMap.clear();
                mSnapshotListenerList.clear();
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
        if (activity instanceof BaseActivity) {
            BaseActivity baseActivity = (BaseActivity) activity;
            if (baseActivity.mAdView != null) {
                baseActivity.mAdView.destroy();
            }
        }
    }

    /**
     * Does nothing unless both fine and coarse location are granted, and gives no callback in that
     * case. Updates arrive on the main looper, at most every 2000 ms, and only after a move of at
     * least 10 m.
     */
    public void startLocationUpdates() {

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            LocationRequest locationRequest = new LocationRequest()
                    .setInterval(2000)
                    .setFastestInterval(2000)
                    .setSmallestDisplacement(10.f)
                    .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
            mFusedLocationClient.requestLocationUpdates(locationRequest, mLocationCallback, Looper.getMainLooper());
        }
    }

    /**
     * Each fix updates Global.locationInfo and then reports online status. A reverse-geocoded
     * address is fetched first only when the coordinates changed or no location was known.
     */
    private LocationCallback mLocationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            if (locationResult == null) {
                return;
            }

            GeoPoint newLocation = LocationUtils.parseFromLocation(locationResult.getLastLocation());
            boolean needToUpdateAddress;
            // When this returns false, a fresh MyLocationInfo is created and an address lookup is
            // forced, so the coordinate comparison runs only on the true branch. The comparison is
            // an exact match of doubles, so any change triggers a lookup.
            if (LocationUtils.getMyLocation()) {
                needToUpdateAddress = Global.locationInfo.location.getLatitude() != newLocation.getLatitude() || Global.locationInfo.location.getLongitude() != newLocation.getLongitude();

            } else {
                Global.locationInfo = new MyLocationInfo();
                needToUpdateAddress = true;
            }
            // Stored before the asynchronous lookup, so the address request and the status update
            // both use the new point.
            Global.locationInfo.location = newLocation;

            if (needToUpdateAddress) {
                // Get address from current location
                LocationUtils.getAddressFromGeoPointTask(App.this, Global.locationInfo.location, new OnGetAddressListener() {
                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onComplete(String address) {
                        // In this branch, status is sent only after the lookup completes and the
                        // address is saved into Global.locationInfo.
                        Global.locationInfo.address = address;

                        // Update user status
                        updateUserStatusTask(true);
                    }
                });
            } else {
                // Update user status
                updateUserStatusTask(true);
            }
        }
    };

    /**
     * Shows the pattern every keyed setter follows. The listener is stored first. If the key has
     * no registration, the subscription starts and onComplete is not called here. If the key is
     * already registered, onComplete runs at once.
     */
    public void setLiveEventListener(OnGetListener listener) {
        mGetLiveEventListener = listener;
        if (mSnapshotListenerMap.get("getLiveEventListTask") == null) {
            mSnapshotListenerMap.put("getLiveEventListTask", GetEvent.getLiveEventListTask(this));
        } else if (listener != null) {
            listener.onComplete();
        }
    }

    /**
     * When signed out, it only completes the listener and leaves the stored field unchanged. When
     * signed in, it follows the keyed pattern under a fixed key.
     */
    public void setMyFollowingListListener(OnGetListener listener) {
        if (!Utils.isLoggedIn()) {
            if (listener != null) {
                listener.onComplete();
            }
        } else {
            mGetMyFollowingListListener = listener;
            if (mSnapshotListenerMap.get("getMyFollowInfoTask") == null) {
                mSnapshotListenerMap.put("getMyFollowInfoTask", GetUser.getMyFollowInfoTask(this));
            } else if (listener != null) {
                listener.onComplete();
            }
        }
    }

    /**
     * The key includes the user id, for example "getUserInfoTask_u1", so each user gets one
     * subscription. An empty id completes at once and starts nothing.
     */
    public void setUserInfoListener(String userId, OnGetListener listener) {
        mGetUserInfoListener = listener;
        String key = String.format(Locale.ENGLISH, "getUserInfoTask_%s", userId);
        if (TextUtils.isEmpty(userId) || mSnapshotListenerMap.get(key) != null) {
            if (listener != null) {
                listener.onComplete();
            }
        } else {
            mSnapshotListenerMap.put(key, GetUser.getUserInfoTask(this, userId));
        }
    }

    /**
     * Same keyed pattern, with a separate subscription for each user's highlights.
     */
    public void setHighlightListListener(String userId, OnGetListener listener) {
        mGetHighlightListListener = listener;
        String key = String.format(Locale.ENGLISH, "getHighlightListTask_%s", userId);
        if (TextUtils.isEmpty(userId) || mSnapshotListenerMap.get(key) != null) {
            if (listener != null) {
                listener.onComplete();
            }
        } else {
            mSnapshotListenerMap.put(key, GetUser.getHighlightListTask(this, userId));
        }
    }

    /**
     * Keyed per event. An empty event id completes at once.
     */
    public void setEventCoinTransactionListener(String eventId, OnGetListener listener) {
        mGetEventCoinTransactionListListener = listener;
        String key = String.format(Locale.ENGLISH, "getEventCoinTransactionListTask_%s", eventId);
        if (TextUtils.isEmpty(eventId) || mSnapshotListenerMap.get(key) != null) {
            if (listener != null) {
                listener.onComplete();
            }
        } else {
            mSnapshotListenerMap.put(key, GetEvent.getEventCoinTransactionListTask(this, eventId));
        }
    }

    /**
     * Single-event variant, keyed in the map. The overload below handles sets of events through
     * mEventTicketIdSet and the list instead.
     */
    public void setEventTicketListener(String eventId, OnGetListener listener) {
        mGetEventTicketListListener = listener;
        String key = String.format(Locale.ENGLISH, "getEventTicketListTask_%s", eventId);
        if (TextUtils.isEmpty(eventId) || mSnapshotListenerMap.get(key) != null) {
            if (listener != null) {
                listener.onComplete();
            }
        } else {
            mSnapshotListenerMap.put(key, GetEvent.getEventTicketListTask(this, eventId));
        }
    }

    /**
     * Batch overload. Only non-empty ids not yet in mEventTicketIdSet are queried, all in one
     * registration added to the list. For example, {a,b} then {b,c} queries [a,b], then only [c].
     * The listener field is replaced only when a new query starts.
     */
    public void setEventTicketListener(HashSet<String> eventIdSet, OnGetListener listener) {
        List<String> eventIds = new ArrayList<>();
        for (String ticketId : eventIdSet) {
            if (!TextUtils.isEmpty(ticketId) && !mEventTicketIdSet.contains(ticketId)) {
                mEventTicketIdSet.add(ticketId);
                eventIds.add(ticketId);
            }
        }
        if (eventIds.isEmpty()) {
            if (listener != null) {
                listener.onComplete();
            }
        } else {
            mGetEventTicketListListener = listener;
            mSnapshotListenerList.add(GetEvent.getEventTicketListTask(this, eventIds));
        }
    }

    /**
     * Keys combine the signed-in id with each event id, for example "me_e1". When signed out,
     * nothing is added, so it simply completes.
     */
    public void setPurchasedEventTicketListener(Set<String> eventIdSet, OnGetListener listener) {
        List<String> eventIds = new ArrayList<>();
        if (Utils.isLoggedIn()) {
            for (String ticketId : eventIdSet) {
                String key = Global.myId + "_" + ticketId;
                if (!mPurchasedEventTicketIdSet.contains(key)) {
                    mPurchasedEventTicketIdSet.add(key);
                    eventIds.add(ticketId);
                }
            }
        }
        if (eventIds.isEmpty()) {
            if (listener != null) {
                listener.onComplete();
            }
        } else {
            mGetPurchasedTicketListListener = listener;
            // The query is made for the current user, matching the myId part of the keys above.
            mSnapshotListenerList.add(GetEvent.getPurchasedTicketListTask(this, Global.myId, eventIds));
        }
    }

    /**
     * Keyed per event, with sales kept separate from tickets and transactions.
     */
    public void setEventSaleListener(String eventId, OnGetListener listener) {
        mGetEventSaleListListener = listener;
        String key = String.format(Locale.ENGLISH, "getEventSaleListTask_%s", eventId);
        if (TextUtils.isEmpty(eventId) || mSnapshotListenerMap.get(key) != null) {
            if (listener != null) {
                listener.onComplete();
            }
        } else {
            mSnapshotListenerMap.put(key, GetSale.getEventSaleListTask(this, eventId));
        }
    }

    /**
     * One listener covers two subscriptions, transactions and withdrawals. If either key already
     * exists, neither is started again, and both start together otherwise.
     */
    public void setEventTransactionListener(String eventId, OnGetListener listener) {
        mGetEventTransactionListListener = listener;
        String key1 = String.format(Locale.ENGLISH, "getEventTransactionListTask_%s", eventId);
        String key2 = String.format(Locale.ENGLISH, "getEventWithdrawListTask_%s", eventId);
        if (TextUtils.isEmpty(eventId) || mSnapshotListenerMap.get(key1) != null || mSnapshotListenerMap.get(key2) != null) {
            if (listener != null) {
                listener.onComplete();
            }
        } else {
            mSnapshotListenerMap.put(key1, GetSale.getEventTransactionListTask(this, eventId));
            mSnapshotListenerMap.put(key2, GetSale.getEventWithdrawListTask(this, eventId));
        }
    }

    /**
     * Keyed per shop. An empty shop id completes at once.
     */
    public void setShopPriceListener(String shopId, OnGetListener listener) {
        mGetShopPriceListListener = listener;
        String key = String.format(Locale.ENGLISH, "getShopPriceListTask_%s", shopId);
        if (TextUtils.isEmpty(shopId) || mSnapshotListenerMap.get(key) != null) {
            if (listener != null) {
                listener.onComplete();
            }
        } else {
            mSnapshotListenerMap.put(key, GetShop.getShopPriceListTask(this, shopId));
        }
    }

    /**
     * Keyed per shop for sales.
     */
    public void setShopSaleListener(String shopId, OnGetListener listener) {
        mGetShopSaleListListener = listener;
        String key = String.format(Locale.ENGLISH, "getShopSaleListTask_%s", shopId);
        if (TextUtils.isEmpty(shopId) || mSnapshotListenerMap.get(key) != null) {
            if (listener != null) {
                listener.onComplete();
            }
        } else {
            mSnapshotListenerMap.put(key, GetShop.getShopSaleListTask(this, shopId));
        }
    }

    /**
     * Keyed per shop for withdrawals.
     */
    public void setShopWithdrawListener(String shopId, OnGetListener listener) {
        mGetShopWithdrawListListener = listener;
        String key = String.format(Locale.ENGLISH, "getShopWithdrawListTask_%s", shopId);
        if (TextUtils.isEmpty(shopId) || mSnapshotListenerMap.get(key) != null) {
            if (listener != null) {
                listener.onComplete();
            }
        } else {
            mSnapshotListenerMap.put(key, GetShop.getShopWithdrawListTask(this, shopId));
        }
    }

    /**
     * Keyed per shop for coin transactions.
     */
    public void setShopCoinTransactionListener(String shopId, OnGetListener listener) {
        mGetShopCoinTransactionListListener = listener;
        String key = String.format(Locale.ENGLISH, "getShopCoinTransactionListTask_%s", shopId);
        if (TextUtils.isEmpty(shopId) || mSnapshotListenerMap.get(key) != null) {
            if (listener != null) {
                listener.onComplete();
            }
        } else {
            mSnapshotListenerMap.put(key, GetShop.getShopCoinTransactionListTask(this, shopId));
        }
    }

    /**
     * Same scheme as purchased tickets. Keys are myId + "_" + cuponId, and when signed out it
     * completes without querying.
     */
    public void setPurchasedCuponListener(Set<String> cuponIdSet, OnGetListener listener) {
        List<String> cuponIds = new ArrayList<>();
        if (Utils.isLoggedIn()) {
            for (String cuponId : cuponIdSet) {
                String key = Global.myId + "_" + cuponId;
                if (!mPurchasedCuponIdSet.contains(key)) {
                    mPurchasedCuponIdSet.add(key);
                    cuponIds.add(cuponId);
                }
            }
        }
        if (cuponIds.isEmpty()) {
            if (listener != null) {
                listener.onComplete();
            }
        } else {
            mGetPurchasedCuponListListener = listener;
            mSnapshotListenerList.add(GetShop.getPurchasedCuponListTask(this, Global.myId, cuponIds));
        }
    }

    /**
     * Keyed per shop for the cart.
     */
    public void setShopCartListener(String shopId, OnGetListener listener) {
        mGetShopCartListListener = listener;
        String key = String.format(Locale.ENGLISH, "getShopCartListTask_%s", shopId);
        if (TextUtils.isEmpty(shopId) || mSnapshotListenerMap.get(key) != null) {
            if (listener != null) {
                listener.onComplete();
            }
        } else {
            mSnapshotListenerMap.put(key, GetShop.getShopCartListTask(this, shopId));
        }
    }

    /**
     * Sends one field with the user id to setUserProfile. It is skipped silently when signed out
     * or offline, and no result is awaited.
     */
    public void setUserProfileTask(String field, Object value) {
        if (Utils.isLoggedIn() && Utils.isConnectingToInternet(this)) {

            Map<String, Object> params = new HashMap<>();
            params.put("user_id", Global.myId);
            params.put(field, value);

            callFunctionTask("setUserProfile", params, null);
        }
    }

    /**
     * Always sends user_id and is_online. Every other field is added only when it differs from the
     * stored UserInfo, which is changed in memory to match, so repeated calls send just the two
     * base fields.
     */
    public void updateUserStatusTask(final boolean isOnline) {
        if (Utils.isLoggedIn() && Utils.isConnectingToInternet(this)) {
            UserInfo myUserInfo = PaperUtils.getMyUserInfo();

            Map<String, Object> params = new HashMap<>();
            params.put("user_id", Global.myId);
            params.put("is_online", isOnline);

            String fcmToken = PaperUtils.getFcmToken();
            // The token is sent only when one is stored and it differs from the last value.
            if (!TextUtils.isEmpty(fcmToken) && !myUserInfo.fcm_token.equals(fcmToken)) {
                myUserInfo.fcm_token = fcmToken;
                params.put("fcm_token", myUserInfo.fcm_token);
            }

            String phoneType = Utils.getPhoneType();
            if (!myUserInfo.phone_type.equals(phoneType)) {
                myUserInfo.phone_type = phoneType;
                params.put("phone_type", myUserInfo.phone_type);
            }

            // The reported app version is compared with a string literal, so it changes only when
            // that literal is edited.
            if (!myUserInfo.cur_version.equals("2.8.8")) {
                myUserInfo.cur_version = "2.8.8";
                params.put("cur_version", myUserInfo.cur_version);
            }

            // Location is sent only when one is known and differs from user_location. GeoPoint
            // equality compares latitude and longitude.
            if (LocationUtils.getMyLocation() && !Global.locationInfo.location.equals(myUserInfo.user_location)) {
                myUserInfo.user_location = Global.locationInfo.location;
                params.put("user_location", myUserInfo.user_location);
            }

            callFunctionTask("updateUserStatus", params, null);
        }
    }

    /**
     * Returns at once with no callback when the listener is null. Otherwise onComplete runs
     * exactly once, with the download URL string, or with null when offline, when uri is an
     * unsupported type, or when the upload or URL fetch fails.
     */
    public void uploadFileTask(String folder, String fileName, Object uri, OnFileUploadListener listener) {
        if (listener == null) {
            return;
        }

        if (!Utils.isConnectingToInternet(this)) {
            showToast(R.string.fui_no_internet);
            listener.onComplete(null);
            return;
        }

        if (TextUtils.isEmpty(fileName)) {
            // The default name is myId, an underscore, the DateUtils current date and .jpg.
            fileName = String.format(Locale.ENGLISH, "%s_%s.jpg", Global.myId, DateUtils.getCurDate());
        }

        // Files are stored under folder/yyyyMMdd/fileName, so each day's uploads get their own
        // subfolder.
        String date = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH).format(new Date());
        StorageReference storageRef = mFirebaseStorage.getReference(folder + "/" + date).child(fileName);
        UploadTask uploadTask = null;

        // Accepts only a byte[] or a Uri. Any other type leaves uploadTask null and reports null.
        if (uri instanceof byte[]) {
            uploadTask = storageRef.putBytes((byte[]) uri);
        } else if (uri instanceof Uri) {
            uploadTask = storageRef.putFile((Uri) uri);
        }

        if (uploadTask != null) {
            // The URL fetch is chained onto the upload, so a single completion handler sees a
            // failure from either step.
            uploadTask.continueWithTask(task -> {
                if (task.getException() != null) {
                    showToast("Failed to upload photo.");
                    // Throwing passes the failure on; the complete listener below calls the
                    // listener with null, once.
                    throw task.getException();
                }

                // Continue with the task to get the download URL
                return storageRef.getDownloadUrl();
            }).addOnCompleteListener(task -> {
                if (task.isSuccessful()) {
                    listener.onComplete(task.getResult().toString());
                } else {
                    showToast("Failed to get photo url.");
                    listener.onComplete(null);
                }
            });
        } else {
            listener.onComplete(null);
        }
    }

    /**
     * Uploads every uri in parallel and then fetches their URLs in parallel. Only URLs that start
     * with a fixed storage URL prefix are kept, so the returned list can be shorter than uris. An
     * empty uris list reports null, not an empty list.
     */
    public void uploadFileTask(String folder, List<Uri> uris, OnFilesUploadListener listener) {
        if (!Utils.isConnectingToInternet(this)) {
            showToast(R.string.fui_no_internet);
            listener.onComplete(null);
            return;
        }

        String date = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH).format(new Date());
        List<StorageReference> storageRefs = new ArrayList<>();
        List<Task<?>>          uploadTasks = new ArrayList<>();
        for (Uri uri : uris) {
            // Names use the current milliseconds and the file's place in the list, so files of one
            // loop do not overwrite each other. The .mp4 check looks at the whole uri string.
            String fileName = String.format(Locale.ENGLISH, "%s_%d_%d.%s", Global.myId, System.currentTimeMillis(), uploadTasks.size(), uri.toString().contains(".mp4") ? "mp4" : "jpg");
            StorageReference ref = mFirebaseStorage.getReference(folder + "/" + date).child(fileName);
            uploadTasks.add(ref.putFile(uri));
            storageRefs.add(ref);
        }

        if (uploadTasks.size() > 0) {
            // If any upload or URL fetch fails, the listener is called with null.
            Tasks.whenAllSuccess(uploadTasks).addOnSuccessListener(resultList -> {
                List<Task<?>> downloadTasks = new ArrayList<>();
                // URLs are requested in upload order, and whenAllSuccess keeps its results in task
                // order, so the kept URLs follow the order of uris.
                for (StorageReference ref : storageRefs) {
                    downloadTasks.add(ref.getDownloadUrl());
                }

                if (downloadTasks.size() > 0) {
                    Tasks.whenAllSuccess(downloadTasks).addOnSuccessListener(resultList2 -> {
                        List<String> photoUrls = new ArrayList<>();
                        for (Object object : resultList2) {
                            if (object != null) {
                                Uri uri = (Uri) object;
                                String url = uri.toString();
                                if (!TextUtils.isEmpty(url) && url.startsWith("https://firebasestorage.googleapis.com/v0/b/your-project-id.appspot.com/o/")) {
                                    photoUrls.add(uri.toString());
                                }
                            }
                        }
                        listener.onComplete(photoUrls);
                    }).addOnFailureListener(e -> listener.onComplete(null));
                }
            }).addOnFailureListener(e -> listener.onComplete(null));
        } else {
            listener.onComplete(null);
        }
    }

    /**
     * Only the length of silent is checked, so passing any value, even false, suppresses the
     * offline toast. The object is sent as a Gson JSON string, not as a map. With a null listener
     * the call still runs, but no result toast appears, because all handling sits inside the
     * listener check.
     */
    public void callFunctionTask(String function, Object object, OnCallFunctionListener listener, Boolean... silent) {
        if (!Utils.isConnectingToInternet(this)) {
            if (listener != null) {
                if (silent.length == 0) {
                    showToast(R.string.fui_no_internet);
                }
                listener.onComplete(false, null);
            }
        } else {
            mFirebaseFunctions.getHttpsCallable(function).call(new Gson().toJson(object)).addOnCompleteListener(task -> {
                if (listener != null) {
                    boolean isSuccess = true;
                    Object result = null;

                    // Result rules: an Integer of zero or less fails, with a toast for known codes
                    // and none for unknown ones. A positive Integer succeeds. A String with the
                    // prefix fails and shows its text. Other non-null data succeeds. Null data or
                    // a failed task fails with a toast.
                    if (task.isSuccessful()) {
                        if (task.getResult().getData() != null) {
                            result = task.getResult().getData();
                            if (result instanceof Integer) {
                                int resultValue = (int) result;
                                // Zero also fails. For example, 0 reports false with no toast, and
                                // 1001 stays true.
                                if (resultValue <= 0) {
                                    isSuccess = false;
                                }
                                if (resultValue == RESULT_UNKNOWN_ERROR) {
                                    showToast(R.string.fui_error_unknown);
                                } else if (resultValue == RESULT_DUPLICATED_EMAIL) {
                                    showToast(R.string.alert_email_already_exist);
                                } else if (resultValue == RESULT_DUPLICATED_USERNAME) {
                                    showToast(R.string.alert_username_already_exist);
                                } else if (resultValue == RESULT_DUPLICATED_PHONE) {
                                    showToast(R.string.alert_phone_number_already_exist);
                                } else if (resultValue == RESULT_PHONE_NOT_EXIST) {
                                    showToast(R.string.alert_phone_not_exist);
                                } else if (resultValue == RESULT_INCORRECT_PASSWORD) {
                                    showToast(R.string.fui_error_invalid_password);
                                } else if (resultValue == RESULT_MEDIA_NOT_EXIST) {
                                    showToast("Event or Post does not exist.");
                                } else if (resultValue == RESULT_DUPLICATED_TRANSACTION) {
                                    showToast("Duplicated transaction!!!");
                                } else if (resultValue == RESULT_USER_NOT_EXIST) {
                                    showToast("User does not exist.");
                                } else if (resultValue == RESULT_WITHDRAW_OVER_BALANCE) {
                                    showToast(R.string.alert_over_balance);
                                } else if (resultValue == RESULT_WITHDRAW_MAX_50_PERCENT) {
                                    showToast(R.string.alert_max_50_percent);
                                } else if (resultValue == RESULT_USER_UNAPPROVED) {
                                    // For registerUser this code still fails, but without a toast.
                                    if (!function.equals("registerUser")) {
                                        showToast("User is not approved yet.");
                                    }
                                } else if (resultValue == RESULT_STORY_NOT_EXIST) {
                                    showToast("Story does not exist.");
                                } else if (resultValue == RESULT_COIN_NOT_ENOUGH) {
                                    showToast("Coin is not enough.");
                                } else if (resultValue == RESULT_TRANSFER_COINS_ONLY_AFTER_EVENT_IS_EXPIRED) {
                                    showToast(R.string.alert_you_can_transfer_coins_after_event_is_expired);
                                } else if (resultValue == RESULT_ALBUM_NOT_EXIST) {
                                    showToast("Album does not exists.");
                                } else if (resultValue == RESULT_AUDIO_NOT_EXIST) {
                                    showToast("Music does not exists.");
                                } else if (resultValue == RESULT_USER_DELETED) {
                                    showToast(R.string.alert_your_account_has_been_deleted);
                                } else if (resultValue == RESULT_USER_BLOCKED) {
                                    showToast("Your account has been blocked by administrator.");
                                } else if (resultValue == RESULT_EXCEED_FOLLOWING_COUNT_PER_DAY) {
                                    showToast(R.string.alert_max_follow_user_per_day);
                                } else if (resultValue == RESULT_ALREADY_ACCEPTED) {
                                    showToast(R.string.alert_already_accepted);
                                } else if (resultValue == RESULT_ALREADY_REJECTED) {
                                    showToast(R.string.alert_already_rejected);
                                } else if (resultValue == RESULT_ILLEGAL_LIKE_USER_STORY) {
                                    showToast("Illegal Action!");
                                } else if (resultValue == RESULT_EXCEED_LIKE_USER_STORY_COUNT_PER_DAY) {
                                    showToast(R.string.alert_your_can_like_user_story_in_a_day);
                                } else if (resultValue == RESULT_NOT_ORGANIZER) {
                                    showToast("You are not an organizer.");
                                } else if (resultValue == RESULT_NOT_EXIST) {
                                    showToast("Not exist.");
                                }
                            } else if (result instanceof String) {
                                String resultValue = (String) result;
                                if (resultValue.startsWith(PREFIX_FROM_SYSTEM)) {
                                    showToast(resultValue.substring(PREFIX_FROM_SYSTEM.length()));
                                    isSuccess = false;
                                }
                            }
                        } else {
                            showToast(R.string.alert_unexpected_error);
                            isSuccess = false;
                        }
                    } else {
                        if (task.getException() != null) {
                            showToast(task.getException().getLocalizedMessage());
                        } else {
                            showToast(R.string.alert_unexpected_error);
                        }
                        isSuccess = false;
                    }

                    // result is the raw function data. It stays null when the data was null or the
                    // task failed.
                    listener.onComplete(isSuccess, result);
                }
            });
        }
    }

    /**
     * Fetches only non-empty ids missing from Global.shopItemMap, using whereIn queries of at most
     * 10 ids. A chunk is sent when it reaches 10, and the rest at the end. For example, 23 new ids
     * give queries of 10, 10 and 3. If all ids are cached, it completes without querying.
     */
    public void getShopItemInfoTask(Set<String> itemIdSet, OnGetListener listener) {
        if (!Utils.isConnectingToInternet(this) || itemIdSet.isEmpty()) {
            if (listener != null) {
                listener.onComplete();
            }
        } else {
            List<Task<QuerySnapshot>> queryTasks = new ArrayList<>();
            List<String> newItemIds = new ArrayList<>();
            for (String itemId : itemIdSet) {
                if (TextUtils.isEmpty(itemId)) {
                    continue;
                }

                if (!Global.shopItemMap.containsKey(itemId)) {
                    newItemIds.add(itemId);
                    if (newItemIds.size() > 9) {
                        queryTasks.add(mFirebaseFirestore.collection("shop_item").whereIn("item_id", newItemIds).get());
                        newItemIds.clear();
                    }
                }
            }
            if (newItemIds.size() > 0) {
                queryTasks.add(mFirebaseFirestore.collection("shop_item").whereIn("item_id", newItemIds).get());
            }
            if (queryTasks.size() > 0) {
                // whenAllComplete finishes even if some queries fail. A failed query throws from
                // getResult, which is caught for that task alone, so the other batches are still
                // stored.
                Tasks.whenAllComplete(queryTasks).addOnCompleteListener(task -> {

                    if (task.isSuccessful()) {
                        for (Task<?> task2 : task.getResult()) {
                            try {
                                for (DocumentSnapshot document : ((QuerySnapshot) task2.getResult()).getDocuments()) {
                                    ShopItemInfo object = document.toObject(ShopItemInfo.class);
                                    if (object != null) {
                                        // The remove before put only replaces the entry. Fresh
                                        // server data overwrites any cached item with the same id.
                                        Global.shopItemMap.remove(object.item_id);
                                        Global.shopItemMap.put(object.item_id, object);
                                    }
                                }
                            } catch (Exception exception) {
                                exception.printStackTrace();
                            }
                        }
                    }

                    // The map is saved after every batch run, even when no document came back, and
                    // only then is the listener completed.
                    PaperUtils.saveShopItemMap();

                    if (listener != null) {
                        listener.onComplete();
                    }
                });
            } else {
                if (listener != null) {
                    listener.onComplete();
                }
            }
        }
    }

    /**
     * Same chunked lookup as getShopItemInfoTask, against user_detail and Global.userMap: batches
     * of up to 10 uncached ids, with per-task failures caught and the map saved before onComplete.
     */
    public void getUserInfoTask(Set<String> userIdSet, OnGetListener listener) {
        if (!Utils.isConnectingToInternet(this) || userIdSet.isEmpty()) {
            if (listener != null) {
                listener.onComplete();
            }
        } else {
            List<Task<QuerySnapshot>> queryTasks = new ArrayList<>();
            List<String> newUserIds = new ArrayList<>();
            for (String userId : userIdSet) {
                if (TextUtils.isEmpty(userId)) {
                    continue;
                }

                if (!Global.userMap.containsKey(userId)) {
                    newUserIds.add(userId);
                    if (newUserIds.size() > 9) {
                        queryTasks.add(mFirebaseFirestore.collection("user_detail").whereIn("user_id", newUserIds).get());
                        newUserIds.clear();
                    }
                }
            }
            if (newUserIds.size() > 0) {
                queryTasks.add(mFirebaseFirestore.collection("user_detail").whereIn("user_id", newUserIds).get());
            }
            if (queryTasks.size() > 0) {
                Tasks.whenAllComplete(queryTasks).addOnCompleteListener(task -> {

                    if (task.isSuccessful()) {
                        for (Task<?> task2 : task.getResult()) {
                            try {
                                for (DocumentSnapshot document : ((QuerySnapshot) task2.getResult()).getDocuments()) {
                                    UserInfo object = document.toObject(UserInfo.class);
                                    if (object != null) {
                                        Global.userMap.remove(object.user_id);
                                        Global.userMap.put(object.user_id, object);
                                    }
                                }
                            } catch (Exception exception) {
                                exception.printStackTrace();
                            }
                        }
                    }

                    PaperUtils.saveUserMap();

                    if (listener != null) {
                        listener.onComplete();
                    }
                });
            } else {
                if (listener != null) {
                    listener.onComplete();
                }
            }
        }
    }

    /**
     * Checks network, sign-in and a daily limit in that order, and each failed check shows a toast
     * and reports -1. Result mapping: true gives 3 and adds to following_list. false gives 1 and
     * removes from both lists. Code 1001 gives 2 and adds to requested_list. Any other outcome
     * gives -1.
     */
    public void followUserTask(String userId, OnFollowUserListener listener) {
        if (!Utils.isConnectingToInternet(this)) {
            showToast(R.string.fui_no_internet);
            if (listener != null) {
                listener.onComplete(-1);
            }
            return;
        }

        if (!Utils.isLoggedIn()) {
            showToast(R.string.alert_you_must_sign_in);
            if (listener != null) {
                listener.onComplete(-1);
            }
            return;
        }

        // The daily limit is checked on the device: 100 or more follows today blocks the call
        // before it reaches the server.
        if (Utils.getTodayFollowingCount() >= 100) {
            showToast(R.string.alert_max_follow_user_per_day);
            if (listener != null) {
                listener.onComplete(-1);
            }
            return;
        }

        // status 1 : follow       -> unfollow
        //        2 : wait for approve
        //        3 : unfollow    -> follow
        Map<String, Object> params = new HashMap<>();
        params.put("from_id", Global.myId);
        params.put("to_id", userId);

        callFunctionTask("followUser", params, (success, object) -> {
            int status = -1;
            if (success) {
                if (object instanceof Boolean) {
                    boolean isFollowingNow = (boolean) object;
                    if (isFollowingNow) {
                        status = 3;
                        Global.myFollowInfo.following_list.add(userId);
                    } else {
                        status = 1;
                        Global.myFollowInfo.following_list.remove(userId);
                        Global.myFollowInfo.requested_list.remove(userId);
                    }
                } else if (object instanceof Integer) {
                    int code = (int) object;
                    if (code == RESULT_REQUESTED_FOLLOW) {
                        status = 2;
                        Global.myFollowInfo.requested_list.add(userId);
                    }
                }
            }
            if (listener != null) {
                listener.onComplete(status);
            }
        });
    }

    /**
     * Asks the server whether this device id may use SMS verification. The result is true only
     * when the call succeeds and returns Boolean true, and false in every other case, including
     * offline.
     */
    public void checkSMSVerificationAvailableTask(OnCheckSMSVerificationListener listener) {
        if (!Utils.isConnectingToInternet(this)) {
            showToast(R.string.fui_no_internet);
            if (listener != null) {
                listener.onComplete(false);
            }
            return;
        }

        Map<String, Object> params = new HashMap<>();
        params.put("device_id", Utils.getDeviceId(this));

        callFunctionTask("checkSMSVerificationAvailable", params, (success, object) -> {
            boolean isAvailable = success && (object instanceof Boolean) && (boolean) object;
            if (listener != null) {
                listener.onComplete(isAvailable);
            }
        });
    }
}
