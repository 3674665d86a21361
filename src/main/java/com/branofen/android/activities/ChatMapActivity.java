/*
 * Shows chat-map users and events as picture markers on a Google map, groups entries that share a
 * rounded coordinate, and lets the map clustering utility merge nearby markers. A Firestore
 * snapshot listener and a live-event callback fill the shared Global user and event maps, and each
 * change schedules a throttled refreshMarkers, which rebuilds the cluster items for the visible
 * region. The renderer records each drawn Marker by id and calls setupMarker, which applies a
 * cached icon or sets a transparent placeholder and starts a Glide download. The download renders
 * the icon, caches it and runs setupMarker again. Clicks open a bottom user card, a group member
 * dialog or detail screens, and the search bar lists matching users and events.
 */
package com.branofen.android.activities;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.transition.Slide;
import androidx.transition.Transition;
import androidx.transition.TransitionManager;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.branofen.android.R;
import com.branofen.android.global.DateUtils;
import com.branofen.android.global.GlideApp;
import com.branofen.android.global.Global;
import com.branofen.android.global.LocationUtils;
import com.branofen.android.global.PaperUtils;
import com.branofen.android.global.UiUtils;
import com.branofen.android.global.Utils;
import com.branofen.android.layoutmanager.MyLinearLayoutManager;
import com.branofen.android.listeners.MyRequestPermissionsResultListener;
import com.branofen.android.listeners.OnGetAddressListener;
import com.branofen.android.listeners.OnKeywordActionListener;
import com.branofen.android.structures.MediaInfo;
import com.branofen.android.structures.UserInfo;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.GeoPoint;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.makeramen.roundedimageview.RoundedImageView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ChatMapActivity extends BaseSearchBarActivity
        implements
        MyRequestPermissionsResultListener,
        OnMapReadyCallback,
        ClusterManager.OnClusterClickListener<ChatMapActivity.MyClusterItem>,
        ClusterManager.OnClusterItemClickListener<ChatMapActivity.MyClusterItem>,
        ClusterManager.OnClusterItemInfoWindowClickListener<ChatMapActivity.MyClusterItem> {

    /**
     * Ten seconds between refreshes caused by user-list or live-event updates; camera moves use
     * half of it, five seconds, so panning refreshes sooner.
     */
    private static final long CHAT_MAP_REFRESH_DELAY = 10 * 1000;
    private static final String CHAT_MAP_DATE_TIME_FORMAT = "dd MMM yyyy, HH:mm";

    private GoogleMap mMap = null;
    private ClusterManager<MyClusterItem> mClusterManager = null;
    private MyClusterRenderer mClusterRenderer = null;

    private ListenerRegistration mUserSnapshotListener = null;

    /**
     * Rendered user icons cached by user id, each list holding exactly two bitmaps: index 0 is the
     * offline variant and index 1 the online one, the order setupMarker relies on when it picks an
     * icon by is_online.
     */
    private Map<String, List<Bitmap>> mUserBitmapMap = new HashMap<>();
    private Map<String, Bitmap> mEventBitmapMap = new HashMap<>();
    /**
     * Keyed by getGroupBitmapKey, not by group id, so a group whose size or first member changes
     * misses the cache and gets a freshly rendered icon.
     */
    private Map<String, Bitmap> mGroupBitmapMap = new HashMap<>();
    /**
     * These three maps index the cluster items of the current refresh by user id, event id and
     * group id. refreshMarkers clears and rebuilds them, and the download callback looks items up
     * here, so a picture that arrives after its item was dropped is ignored.
     */
    private Map<String, MyClusterItem> mUserClusterMap = new HashMap<>();
    private Map<String, MyClusterItem> mEventClusterMap = new HashMap<>();
    private Map<String, MyClusterItem> mGroupClusterMap = new HashMap<>();

    /**
     * Time of the last real refresh; starting at 0 makes the first callRefreshMarkers run with no
     * delay.
     */
    private long mLastRefreshed = 0;
    private LatLng mLastPosition = null;
    /**
     * -1 means no zoom has been recorded yet, which forces a refresh on the first camera-idle
     * event.
     */
    private float mLastZoomLevel = -1;

    /**
     * While the bottom user card is open, refreshMarkers returns early, so the markers are not
     * rebuilt under the card the user is looking at.
     */
    private boolean mIsShowBottomView = false;
    /**
     * True from the moment a refresh is posted until it runs; extra refresh requests made in
     * between are dropped, not queued.
     */
    private boolean mIsRefreshingMarkers = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setFullScreen();
        setContentView(R.layout.activity_chat_map);

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);

        if (mapFragment != null) {
            // The map arrives later in onMapReady; until then mMap and mClusterManager stay null,
            // and every user of them checks for that.
            mapFragment.getMapAsync(this);
        }

        commonInit();
    }


    @Override
    protected void onResume() {
        super.onResume();

        // The screen is only for logged-in users who have the chat map switched on; anyone else is
        // sent away on every resume, including a return after the setting was turned off
        // elsewhere.
        if (isLoggedIn(true) && Global.myInfo.use_chatmap) {
            // Live event changes go through the throttle with the long delay rather than redrawing
            // immediately.
            mApp.setLiveEventListener(() -> callRefreshMarkers(true));
            mApp.setUserInfoListener(Global.myId, this::refreshUnreadChatCount);
        }
        else {
            finish();
        }
    }


    @Override
    protected void onPause() {
        super.onPause();

        // Clearing the app-level callbacks stops refreshes and unread-count updates while the
        // screen is not in front; onResume sets them again.
        mApp.mGetUserInfoListener = null;
        mApp.mGetLiveEventListener = null;
    }


    @Override
    protected void onDestroy() {

        // The snapshot listener is removed here so Firestore stops pushing user updates into a
        // finished activity.
        if (mClusterManager != null) mClusterManager.clearItems();

        if (mUserSnapshotListener != null) {
            mUserSnapshotListener.remove();
            mUserSnapshotListener = null;
        }


        super.onDestroy();
    }


    @Override
    public void initView() {

        setTextOnView(R.id.txtTitle, "ChatMap");

        findViewById(R.id.layoutBottomUserInfo).setVisibility(View.GONE);

        findViewById(R.id.btnAddUserStory).setVisibility(View.GONE);
        findViewById(R.id.btnViewUserStory).setVisibility(View.GONE);

        // Story buttons are hidden by default and shown only for a logged-in user; organizers can
        // view stories but never get the add button.
        if (isLoggedIn(false)) {

            if (!Global.myInfo.is_organizer) {
                findViewById(R.id.btnAddUserStory).setVisibility(View.VISIBLE);
                findViewById(R.id.btnAddUserStory).setOnClickListener(v -> gotoAddStoryActivity());
            }

            findViewById(R.id.btnViewUserStory).setVisibility(View.VISIBLE);
            findViewById(R.id.btnViewUserStory).setOnClickListener(v -> {

                finish();
                startActivity(new Intent(this, UserStoryViewActivity.class));

            });

        }

        findViewById(R.id.btnMessage).setOnClickListener(v -> startActivity(new Intent(this, ChatRoomActivity.class)));

        findViewById(R.id.btnMyLocation).setOnClickListener(v -> {

            if (mMap != null) {

                GeoPoint location = Global.locationInfo.location;

                // The map's own live location is preferred; if reading it throws, for example
                // because the location layer is off, the stored Global location set just above is
                // kept.
                try {

                    location = LocationUtils.parseFromLocation(mMap.getMyLocation());

                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (location != null) {
                    mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(getLatLng(location), mMap.getMaxZoomLevel()));
                }

            }

        });


        Switch switchChatMap = (Switch) findViewById(R.id.switchChatMap);
        switchChatMap.setChecked(Global.myInfo.use_chatmap);
        // The new value is saved to the user profile; turning the map off also leaves this screen
        // for the chat room list, because onResume would finish it anyway.
        switchChatMap.setOnCheckedChangeListener((buttonView, isChecked) -> {

            mApp.setUserProfileTask("use_chatmap", isChecked);

            if (!isChecked) {
                finish();
                startActivity(new Intent(ChatMapActivity.this, ChatRoomActivity.class));
            }

        });


        mRecyclerView.setLayoutManager(new MyLinearLayoutManager(this));

        initSearchBar(new OnKeywordActionListener() {
            @Override
            public void onChange(String strKeyword) {

                // An empty keyword leaves the previous result list in place instead of clearing
                // it.
                if (TextUtils.isEmpty(strKeyword)) return;

                List<Object> list = new ArrayList<>();

                boolean isIncludeKeyword = false;

                for (UserInfo userInfo : Global.userMap.values()) {

                    // Local matching is a case-insensitive substring test on cached users who are
                    // not organizers and have a profile photo; for example keyword "ann" matches
                    // "Joanna". Only an exact, case-sensitive name match counts as having the
                    // keyword.
                    if (!userInfo.is_organizer
                            && !TextUtils.isEmpty(userInfo.profile_photo_url)
                            && userInfo.user_name.toLowerCase().contains(strKeyword.toLowerCase())) {

                        list.add(userInfo);

                        if (userInfo.user_name.equals(strKeyword)) isIncludeKeyword = true;

                    }

                }

                for (MediaInfo eventInfo : Global.eventMap.values()) {

                    // Only events that have not ended yet and have a location can appear, since a
                    // selected result moves the camera to the event's place.
                    if (DateUtils.isFutureDate(eventInfo.event_end_at)
                            && eventInfo.event_location != null
                            && eventInfo.event_name.toLowerCase().contains(strKeyword.toLowerCase())) {
                        list.add(eventInfo);
                    }

                }

                mRecyclerView.setAdapter(new MyAdapter(list, strKeyword));

                // When no cached user has exactly this name, the server is asked for one; its
                // results are added to this same list object, which searchUserTask uses to tell
                // whether these results are still on screen.
                if (!isIncludeKeyword) {
                    searchUserTask(strKeyword, list);
                }

            }

            @Override
            public void onSearchBarOpen() {
                hideBottomInfoView();
            }

        });


        setMyRequestPermissionsResultListener(this);

        getChatMapUserListTask();

    }


    @Override
    public void onMapReady(GoogleMap googleMap) {

        mMap = googleMap;

        // The blue location layer needs both permissions; without them the map works but
        // mMap.getMyLocation gives nothing usable, and the code that calls it catches the failure.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) googleMap.setMyLocationEnabled(true);

        // The map's own toolbar, location button and zoom controls are turned off; the screen's
        // own my-location button takes their place.
        googleMap.getUiSettings().setMapToolbarEnabled(false);
        googleMap.getUiSettings().setMyLocationButtonEnabled(false);
        googleMap.getUiSettings().setZoomControlsEnabled(false);

        googleMap.setOnCameraIdleListener(() -> {

            if (mMap == null) return;

            LatLng targetPosition = mMap.getCameraPosition().target;
            float currentZoomLevel = mMap.getCameraPosition().zoom;

            // Refreshes when the zoom differs from the last recorded zoom by more than one level.
            // The recorded zoom changes only when this branch fires, so small steps add up: from a
            // recorded 15, zoom 15.6 does nothing, 16.2 refreshes and becomes the new reference.
            if (mLastZoomLevel == -1 || Math.abs(currentZoomLevel - mLastZoomLevel) > 1) {

                callRefreshMarkers(false);

                mLastZoomLevel = currentZoomLevel;
            }
            else if (mLastPosition == null
                    || Math.abs(mLastPosition.latitude - targetPosition.latitude) > 1
                    || Math.abs(mLastPosition.longitude - targetPosition.longitude) > 1) {

                callRefreshMarkers(false);

                LocationUtils.getAddressFromGeoPointTask(this, LocationUtils.parseFromLatLng(mMap.getCameraPosition().target), new OnGetAddressListener() {
                    @Override
                    public void onStart() {
                        // "---" marks the title as loading until the address lookup completes.
                        setTextOnView(R.id.txtTitle, "---");
                    }

                    @Override
                    public void onComplete(String address) {
                        setTextOnView(R.id.txtTitle, address);
                    }
                }, true);
            }

        });

        // Tapping empty map closes the bottom user card, which also lets refreshMarkers run again.
        googleMap.setOnMapClickListener(latLng -> hideBottomInfoView());

        googleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
            @Override
            public View getInfoWindow(Marker marker) {

                // Markers without a title, such as group markers and the user's own marker, get
                // null here, so the map falls back to getInfoContents, which also returns null,
                // and no custom window is built.
                if (TextUtils.isEmpty(marker.getTitle())) return null;

                View view = getLayoutInflater().inflate(R.layout.layout_marker_info, null);

                setTextOnView(view.findViewById(R.id.txtTitle), marker.getTitle());

                if (TextUtils.isEmpty(marker.getSnippet())) {
                    view.findViewById(R.id.txtSnippet).setVisibility(View.GONE);
                } else {
                    view.findViewById(R.id.txtSnippet).setVisibility(View.VISIBLE);
                    setTextOnView(view.findViewById(R.id.txtSnippet), marker.getSnippet());
                }

                return view;
            }

            @Override
            public View getInfoContents(Marker marker) {
                return null;
            }
        });

        // The first camera position is the stored location when LocationUtils.getMyLocation
        // reports one, otherwise a fixed coordinate; both use two levels below the maximum zoom.
        if (LocationUtils.getMyLocation()) {
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(getLatLng(Global.locationInfo.location), mMap.getMaxZoomLevel() - 2));
        } else {
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(48.1351, 11.5820), mMap.getMaxZoomLevel() - 2));
        }

        mClusterManager = new ClusterManager<>(this, mMap);

        mClusterRenderer = new MyClusterRenderer(this, mMap, mClusterManager);
        // The clustering utility merges markers into a cluster bubble only when at least five
        // items fall together; smaller sets stay as separate markers.
        mClusterRenderer.setMinClusterSize(5);
        mClusterManager.setRenderer(mClusterRenderer);

        mClusterManager.setOnClusterClickListener(this);
        mClusterManager.setOnClusterItemClickListener(this);
        mClusterManager.setOnClusterItemInfoWindowClickListener(this);

        // The cluster manager must be the map's marker and info-window click listener, otherwise
        // the three cluster listeners registered above never receive a click.
        mMap.setOnMarkerClickListener(mClusterManager);
        mMap.setOnInfoWindowClickListener(mClusterManager);


    }


    /**
     * A null location becomes the point (0, 0) instead of failing, so items without coordinates
     * still get a position.
     */
    private LatLng getLatLng(GeoPoint location) {

        if (location != null) {
            return new LatLng(location.getLatitude(), location.getLongitude());
        } else {
            return new LatLng(0, 0);
        }

    }


    /**
     * A group icon shows its member count and its first member's picture, so both are in the key
     * under which it is cached.
     */
    private String getGroupBitmapKey(List<GroupMarkerInfo> groupList) {
        // Builds the key from the group id, the member count and the first member's event or user
        // id, so a group at "52.5200_13.4050" with three members whose first is user "u42" is
        // cached as "52.5200_13.4050_3_u42". The list must not be empty.
        GroupMarkerInfo first = groupList.get(0);
        return first.groupId + "_" + groupList.size() + "_" + (first.eventInfo != null ? first.eventInfo.event_id : first.userInfo.user_id);
    }

    private String getGroupId(GeoPoint location) {

        // Rounds to four decimal places with an English locale so the decimal separator is always
        // a dot; for example 52.520008 and 13.404954 give "52.5200_13.4050", and any two points
        // that round to the same pair share one group.
        return String.format(Locale.ENGLISH, "%.4f_%.4f", location.getLatitude(), location.getLongitude());

    }


    private void callRefreshMarkers(boolean isUserListUpdate) {

        // A refresh is already posted, so this request is dropped; the pending run will read the
        // newest Global data anyway.
        if (mIsRefreshingMarkers) return;

        long delay = isUserListUpdate ? CHAT_MAP_REFRESH_DELAY : CHAT_MAP_REFRESH_DELAY / 2;

        // Waits only the rest of the interval since the last refresh. With a user-list update and
        // a refresh 3000 ms ago the delay is 10000 - 3000 = 7000 ms; with a camera move and a
        // refresh 6000 ms ago the 5000 ms interval has passed and the delay is 0.
        if (System.currentTimeMillis() - mLastRefreshed < delay) {
            delay -= (System.currentTimeMillis() - mLastRefreshed);
        } else {
            delay = 0;
        }


        mIsRefreshingMarkers = true;

        findViewById(R.id.layoutRoot).postDelayed(ChatMapActivity.this::refreshMarkers, delay);

    }


    private void refreshMarkers() {

        hideLoadingMore();

        // The flag is cleared before the early return below, so a refresh skipped because the card
        // is open or the map is missing does not block later requests.
        mIsRefreshingMarkers = false;

        if (mIsShowBottomView
                || mMap == null
                || mClusterManager == null) return;


        mLastRefreshed = System.currentTimeMillis();

        // Every refresh starts from empty maps and an empty cluster manager and rebuilds all items
        // from the current Global data and the visible region.
        mUserClusterMap.clear();
        mEventClusterMap.clear();
        mGroupClusterMap.clear();
        mClusterManager.clearItems();

        VisibleRegion visibleRegion = mMap.getProjection().getVisibleRegion();


        // User Markers

        for (UserInfo info : Global.userMap.values()) {

            // The user's own entry takes its position from the map's live location when it can be
            // read; a failure keeps the stored position.
            if (Utils.isMe(info.user_id)) {
                try {
                    info.user_location = LocationUtils.parseFromLocation(mMap.getMyLocation());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Organizers, users with the map turned off, users with no location or no profile
            // photo, and ids already placed in this pass get no marker.
            if (info.is_organizer
                    || !info.use_chatmap
                    || info.user_location == null
                    || TextUtils.isEmpty(info.profile_photo_url)
                    || mUserClusterMap.containsKey(info.user_id)) continue;

            LatLng latLng = getLatLng(info.user_location);

            if (!visibleRegion.latLngBounds.contains(latLng)) continue;


            String groupId = getGroupId(info.user_location);

            // A second entry at an already used coordinate. If the group still has only its first
            // member, that member's standalone marker is removed; re-adding it to the group is
            // skipped by the duplicate check because it is already the first entry. Then this user
            // joins the group.
            if (mGroupClusterMap.containsKey(groupId)) {

                MyClusterItem myClusterItem = mGroupClusterMap.get(groupId);

                if (myClusterItem != null && myClusterItem.groupList != null && myClusterItem.groupList.size() == 1) {

                    moveMarkerToGroup(myClusterItem.groupList.get(0));

                }

                addMarkerToGroup(groupId, info);
                continue;
            }

            // The first entry at a coordinate gets both a one-member group record, so later
            // entries can find it, and its own standalone marker; the group itself is only added
            // to the map below once it has more than one member.
            List<GroupMarkerInfo> groupList = new ArrayList<>();
            groupList.add(new GroupMarkerInfo(info));
            mGroupClusterMap.put(groupId, new MyClusterItem(groupList));


            MyClusterItem item = new MyClusterItem(info);
            mClusterManager.removeItem(item);
            mClusterManager.addItem(item);

            mUserClusterMap.put(info.user_id, item);

        }


        // Event Markers

        for (MediaInfo info : Global.eventMap.values()) {

            // Events are grouped in the same group map as users, so a user and an event at the
            // same rounded point end up in one mixed group.
            if (info.event_location == null || mEventClusterMap.containsKey(info.event_id)) continue;

            LatLng latLng = getLatLng(info.event_location);

            if (!visibleRegion.latLngBounds.contains(latLng)) continue;


            String groupId = getGroupId(info.event_location);

            if (mGroupClusterMap.containsKey(groupId)) {

                MyClusterItem myClusterItem = mGroupClusterMap.get(groupId);

                if (myClusterItem != null && myClusterItem.groupList != null && myClusterItem.groupList.size() == 1) {

                    moveMarkerToGroup(myClusterItem.groupList.get(0));

                }

                addMarkerToGroup(groupId, info);
                continue;
            }

            List<GroupMarkerInfo> groupList = new ArrayList<>();
            groupList.add(new GroupMarkerInfo(info));
            mGroupClusterMap.put(groupId, new MyClusterItem(groupList));


            MyClusterItem item = new MyClusterItem(info);
            mClusterManager.removeItem(item);
            mClusterManager.addItem(item);

            mEventClusterMap.put(info.event_id, item);

        }

        // Update Grouped Markers
        for (MyClusterItem item : mGroupClusterMap.values()) {
            // One-member groups are skipped here because their only member already has its own
            // marker.
            if (item.groupList != null && item.groupList.size() > 1) {
                mClusterManager.removeItem(item);
                mClusterManager.addItem(item);
            }
        }

        // Recomputes clusters; the renderer then calls onClusterItemRendered for each item shown
        // as a single marker.
        mClusterManager.cluster();

    }

    private void moveMarkerToGroup(GroupMarkerInfo groupMarkerInfo) {

        // Takes a member out of the standalone maps and the renderer's marker maps, then offers it
        // to its group; when the member is already in that group, addMarkerToGroup returns without
        // adding it twice.
        if (groupMarkerInfo.userInfo != null) {

            removeMarker(groupMarkerInfo.userInfo.user_id, false);

            addMarkerToGroup(groupMarkerInfo.groupId, groupMarkerInfo.userInfo);

        }

        if (groupMarkerInfo.eventInfo != null) {

            removeMarker(groupMarkerInfo.eventInfo.event_id, true);

            addMarkerToGroup(groupMarkerInfo.groupId, groupMarkerInfo.eventInfo);

        }

    }

    private void addMarkerToGroup(String groupId, MediaInfo eventInfo) {

        // Does nothing when the group does not exist yet, and skips an event whose id is already
        // in the group, so each event appears at most once per group.
        if (mGroupClusterMap.containsKey(groupId)) {

            MyClusterItem myClusterItem = mGroupClusterMap.get(groupId);

            if (myClusterItem == null || myClusterItem.groupList == null) return;

            for (int i = 0; i < myClusterItem.groupList.size(); i++) {
                if (myClusterItem.groupList.get(i).eventInfo != null
                        && myClusterItem.groupList.get(i).eventInfo.event_id.equals(eventInfo.event_id)) return;
            }

            myClusterItem.groupList.add(new GroupMarkerInfo(eventInfo));
            mGroupClusterMap.put(groupId, myClusterItem);

        }

    }

    private void addMarkerToGroup(String groupId, UserInfo userInfo) {

        // Same as the event overload: needs an existing group and skips a user id that is already
        // a member.
        if (mGroupClusterMap.containsKey(groupId)) {

            MyClusterItem myClusterItem = mGroupClusterMap.get(groupId);

            if (myClusterItem == null || myClusterItem.groupList == null) return;

            for (int i = 0; i < myClusterItem.groupList.size(); i++) {
                if (myClusterItem.groupList.get(i).userInfo != null
                        && myClusterItem.groupList.get(i).userInfo.user_id.equals(userInfo.user_id)) return;
            }

            myClusterItem.groupList.add(new GroupMarkerInfo(userInfo));
            mGroupClusterMap.put(groupId, myClusterItem);

        }

    }


    /**
     * Removing the id from the renderer's marker map too means a picture download that finishes
     * later finds no marker and leaves the map alone.
     */
    private void removeMarker(String id, boolean isEvent) {

        MyClusterItem item = isEvent ? mEventClusterMap.get(id) : mUserClusterMap.get(id);
        if (item != null) mClusterManager.removeItem(item);

        if (isEvent) {
            mEventClusterMap.remove(id);
            mClusterRenderer.eventMarkers.remove(id);
        } else {
            mUserClusterMap.remove(id);
            mClusterRenderer.userMarkers.remove(id);
        }
    }


    private void moveToMarker(GeoPoint position) {

        if (mMap != null) {
            // Closes the search box first so the result list does not cover the marker the camera
            // is moving to.
            hideSearchBox();
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(getLatLng(position), mMap.getMaxZoomLevel()));
        }

    }


    private void showBottomInfoView(UserInfo userInfo) {

        // The thumbnail is preferred, and the full profile photo is used only when there is no
        // thumbnail; the same rule is used for every user picture in this screen.
        showImage(!TextUtils.isEmpty(userInfo.thumbnail_url) ? userInfo.thumbnail_url : userInfo.profile_photo_url, R.id.imgBottomProfile, true);

        setTextOnView(R.id.txtUserName, userInfo.user_name);
        setTextOnView(R.id.txtLastOnlineAt, DateUtils.convertDateTime(userInfo.last_online_at, CHAT_MAP_DATE_TIME_FORMAT));

        findViewById(R.id.layoutBottomUserInfo).setVisibility(View.VISIBLE);

        // The slide-in animation runs and the bottom buttons are hidden only on the first show;
        // when the card is already open, only its contents and click targets are replaced.
        if (!mIsShowBottomView) {

            ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(findViewById(R.id.layoutBottomUserInfo), "translationY", 0f);
            objectAnimator.setDuration(300);
            objectAnimator.start();

            findViewById(R.id.layoutBottomButtons).setVisibility(View.GONE);
        }

        mIsShowBottomView = true;


        // The click listeners are set again on each show because they capture the user currently
        // shown in the card.
        findViewById(R.id.imgBottomProfile).setOnClickListener(v -> gotoProfileActivity(userInfo.user_id));
        findViewById(R.id.txtUserName).setOnClickListener(v -> gotoProfileActivity(userInfo.user_id));
        findViewById(R.id.btnBottomMessage).setOnClickListener(v -> gotoChatMessageActivity(userInfo.user_id));

    }

    private void hideBottomInfoView() {

        if (mIsShowBottomView) {

            LinearLayout linearLayout = findViewById(R.id.layoutBottomUserInfo);

            // Slides the card down by its own height to move it off screen, while the bottom
            // buttons slide back in through a delayed transition on the root layout.
            ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(linearLayout, "translationY", linearLayout.getHeight());
            objectAnimator.setDuration(300);
            objectAnimator.start();

            Transition transition = new Slide(Gravity.BOTTOM);
            transition.setDuration(500);
            transition.addTarget(R.id.layoutBottomButtons);

            TransitionManager.beginDelayedTransition((ViewGroup) findViewById(R.id.layoutRoot), transition);

            findViewById(R.id.layoutBottomButtons).setVisibility(View.VISIBLE);
        }

        mIsShowBottomView = false;

    }

    private void setUserBorderColor(UserInfo userInfo, View view) {

        if (userInfo == null) return;

        // CircleImageView is tested first because it is also an ImageView; it gets a real border,
        // while other image views are tinted through their background. Red means the user has
        // stories, otherwise the colour shows whether the user is online.
        if (view instanceof CircleImageView) {

            CircleImageView civ = (CircleImageView) view;

            civ.setBorderWidth(getResources().getDimensionPixelSize(R.dimen._1sdp));

            if (userInfo.user_story_count > 0) {
                civ.setBorderColor(ContextCompat.getColor(this, R.color.red_color));
            } else {
                civ.setBorderColor(ContextCompat.getColor(this, userInfo.is_online ? R.color.online_color : R.color.offline_color));
            }


        } else if (view instanceof ImageView) {

            ImageView imageView = (ImageView) view;

            if (userInfo.user_story_count > 0) {
                imageView.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.red_color));
            } else {
                imageView.setBackgroundTintList(ContextCompat.getColorStateList(this, userInfo.is_online ? R.color.online_color : R.color.offline_color));
            }
        }

    }


    /**
     * Renders two icons from the same downloaded picture, an online and an offline variant, sets
     * the one matching the current status and caches both, so a later status change picks the
     * other variant without downloading again. Returns false when rendering fails, which stops the
     * caller from asking for an update.
     */
    private boolean getMarkerViewBitmap(Marker marker, UserInfo userInfo, Bitmap bitmap) {

        try {

            // Online Marker View Bitmap

            View view = getLayoutInflater().inflate(R.layout.layout_marker_user_online, null);
            ((ImageView) view.findViewById(R.id.imgProfile)).setImageBitmap(bitmap);
            setUserBorderColor(userInfo, view.findViewById(R.id.imgProfile));
            Bitmap onlineMarkerImage = UiUtils.createDrawableFromView(this, view);


            // Offline Marker View Bitmap

            view = getLayoutInflater().inflate(R.layout.layout_marker_user_offline, null);
            ((ImageView) view.findViewById(R.id.imgProfile)).setImageBitmap(bitmap);
            setUserBorderColor(userInfo, view.findViewById(R.id.imgProfile));
            Bitmap offlineMarkerImage = UiUtils.createDrawableFromView(this, view);


            // Set Marker Title & Snippet

            if (!isMe(userInfo.user_id)) {
                marker.setTitle(userInfo.user_name);
                marker.setSnippet(DateUtils.convertDateTime(userInfo.last_online_at, CHAT_MAP_DATE_TIME_FORMAT));
            }


            // Set Marker Icon

            marker.setIcon(BitmapDescriptorFactory.fromBitmap(userInfo.is_online ? onlineMarkerImage : offlineMarkerImage));


            List<Bitmap> markerImages = new ArrayList<>();

            markerImages.add(offlineMarkerImage);
            markerImages.add(onlineMarkerImage);

            mUserBitmapMap.put(userInfo.user_id, markerImages);


            return true;

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

    }


    /**
     * Renders the event picture into the event marker layout, sets the icon, name and start time,
     * and caches the icon under the event id for the next setupMarker.
     */
    private boolean getMarkerViewBitmap(Marker marker, MediaInfo eventInfo, Bitmap bitmap) {

        try {

            View view = getLayoutInflater().inflate(R.layout.layout_marker_event, null);

            ((RoundedImageView) view.findViewById(R.id.imgEvent)).setImageBitmap(bitmap);

            Bitmap eventMarkerImage = UiUtils.createDrawableFromView(this, view);

            marker.setIcon(BitmapDescriptorFactory.fromBitmap(eventMarkerImage));
            marker.setTitle(eventInfo.event_name);
            marker.setSnippet(DateUtils.convertDateTime(eventInfo.event_start_at, CHAT_MAP_DATE_TIME_FORMAT));

            mEventBitmapMap.put(eventInfo.event_id, eventMarkerImage);

            return true;

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

    }

    /**
     * Builds a group icon from one downloaded picture, the first member's, placed in up to three
     * slots, with the member count as text. imageType 3 uses the user layout with status borders
     * for the first three members; any other value uses the event layout. The rendered icon is
     * cached under getGroupBitmapKey.
     */
    private boolean getMarkerViewBitmap(Marker marker, List<GroupMarkerInfo> groupList, Bitmap bitmap, String groupId, int imageType) {

        try {

            View view;
            ImageView imgView1, imgView2, imgView3;

            if (imageType == 3) {

                view = getLayoutInflater().inflate(R.layout.layout_marker_user_group, null);

                imgView1 = (ImageView) view.findViewById(R.id.imgUser1);
                imgView2 = (ImageView) view.findViewById(R.id.imgUser2);
                imgView3 = (ImageView) view.findViewById(R.id.imgUser3);

                if (groupList.size() > 0) setUserBorderColor(groupList.get(0).userInfo, imgView1);
                if (groupList.size() > 1) setUserBorderColor(groupList.get(1).userInfo, imgView2);
                if (groupList.size() > 2) setUserBorderColor(groupList.get(2).userInfo, imgView3);

            } else {

                view = getLayoutInflater().inflate(R.layout.layout_marker_event_group, null);

                imgView1 = (ImageView) view.findViewById(R.id.imgEvent1);
                imgView2 = (ImageView) view.findViewById(R.id.imgEvent2);
                imgView3 = (ImageView) view.findViewById(R.id.imgEvent3);
            }

            imgView1.setVisibility(View.GONE);
            imgView2.setVisibility(View.GONE);
            imgView3.setVisibility(View.GONE);

            // Shows one slot per member up to three, so a two-member group shows two copies of the
            // picture and a count of 2.
            if (groupList.size() > 0) {
                imgView1.setImageBitmap(bitmap);
                imgView1.setVisibility(View.VISIBLE);
            }

            if (groupList.size() > 1) {
                imgView2.setImageBitmap(bitmap);
                imgView2.setVisibility(View.VISIBLE);
            }

            if (groupList.size() > 2) {
                imgView3.setImageBitmap(bitmap);
                imgView3.setVisibility(View.VISIBLE);
            }

            ((TextView) view.findViewById(R.id.txtMemberCount)).setText(String.valueOf(groupList.size()));

            Bitmap groupMarkerImage = UiUtils.createDrawableFromView(this, view);
            marker.setIcon(BitmapDescriptorFactory.fromBitmap(groupMarkerImage));

            mGroupBitmapMap.put(getGroupBitmapKey(groupList), groupMarkerImage);


            return true;

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

    }


    private Bitmap createEmptyImage() {

        // A one-pixel transparent bitmap used as the marker icon while its picture downloads, so
        // the marker is effectively invisible until then.
        Bitmap bm = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bm);

        Paint paint = new Paint();
        paint.setColor(Color.TRANSPARENT);

        canvas.drawRect(0, 0, 1, 1, paint);

        return bm;
    }


    private void showGroupMarkerMembers(List<GroupMarkerInfo> groupList) {

        Dialog dialog = new Dialog(this);

        View view = getLayoutInflater().inflate(R.layout.dialog_group_marker_members, null);

        view.findViewById(R.id.btnClose).setOnClickListener(v -> dialog.dismiss());


        List<Object> list = new ArrayList<>();

        // A member entry holds either an event or a user, so each adds exactly one row in member
        // order.
        for (GroupMarkerInfo info : groupList) {
            if (info.eventInfo != null) list.add(info.eventInfo);
            if (info.userInfo != null) list.add(info.userInfo);
        }

        if (list.size() > 0) {

            RecyclerView recyclerview = view.findViewById(R.id.recyclerView);
            recyclerview.setLayoutManager(new MyLinearLayoutManager(this));
            // An empty keyword makes the adapter show names with dates instead of highlighted
            // search matches.
            recyclerview.setAdapter(new MyAdapter(list, ""));
        }


        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation_2;
        }
        // Not cancelable, so only the close button dismisses the dialog.
        dialog.setCancelable(false);

        dialog.setContentView(view);
        dialog.show();


    }

    @Override
    public boolean onClusterClick(Cluster<MyClusterItem> cluster) {

        if (mMap != null) {
            // Zooms two levels in towards the cluster; returning true consumes the click so the
            // map does not apply its default marker handling.
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(cluster.getPosition(), mMap.getCameraPosition().zoom + 2f));
        }

        return true;
    }

    @Override
    public boolean onClusterItemClick(MyClusterItem item) {

        // The user's own marker opens nothing. An event opens the card of its owner, taken from
        // the stored user data or, if missing, assembled from the owner fields on the event
        // itself.
        if (item.userInfo != null && !isMe(item.userInfo.user_id)) {

            showBottomInfoView(item.userInfo);

        } else if (item.eventInfo != null) {

            final UserInfo userInfo;

            UserInfo eventOwner = PaperUtils.getUserInfo(item.eventInfo.user_id);
            if (eventOwner != null) {

                userInfo = eventOwner;

            } else {

                userInfo = new UserInfo();
                userInfo.user_id = item.eventInfo.user_id;
                userInfo.user_name = item.eventInfo.user_name;
                userInfo.profile_photo_url = !TextUtils.isEmpty(item.eventInfo.thumbnail_url) ? item.eventInfo.thumbnail_url : item.eventInfo.profile_photo_url;

            }

            showBottomInfoView(userInfo);

        } else if (item.groupList != null) {
            showGroupMarkerMembers(item.groupList);
        }

        // Jumps to zoom 18 on the item, and returning false lets the map also apply its default
        // marker behaviour, which shows the info window.
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(item.getPosition(), 18));

        return false;
    }

    @Override
    public void onClusterItemInfoWindowClick(MyClusterItem item) {

        if (item.eventInfo != null) {
            gotoEventDetailActivity(item.eventInfo);
        } else if (item.userInfo != null) {
            // A user with stories opens the story viewer for that user; otherwise the profile
            // opens.
            if (item.userInfo.user_story_count > 0) {
                gotoUserStoryViewActivity(UserStoryViewActivity.TYPE_ONE_USER, item.userInfo.user_id, null);
            } else {
                gotoProfileActivity(item.userInfo.user_id);
            }
        }
    }


    // Responding to Activity Listener

    @Override
    public void activityFinish() {
        finish();
    }


    // Responding to Permission Check Listener

    @Override
    public void onMyRequestPermissionsResult(int nRequestCode, boolean isGranted) {

        if (isGranted) {

            // Only request code 1004 is acted on; other granted requests and all denials are
            // ignored here.
            if (nRequestCode == 1004) {
                gotoAddStoryActivity();
            }

        }

    }


    private void getChatMapUserListTask() {

        // With the listener already attached, Firestore keeps pushing changes, so only a redraw is
        // needed.
        if (mUserSnapshotListener != null) {
            // Real-time Listener Exists
            hideLoadingMore();
            callRefreshMarkers(true);
            return;
        }


        // Asks for at most 200 non-deleted, non-organizer users with the chat map on, most
        // recently online first.
        Query query = mFirebaseFirestore.collection("user_detail")
                .whereEqualTo("is_deleted", false)
                .whereEqualTo("is_organizer", false)
                .whereEqualTo("use_chatmap", true)
                .orderBy("last_online_at", Query.Direction.DESCENDING)
                .limit(200);

        showLoadingMore();

        // The listener stays attached until onDestroy and fires again on every change to the
        // result. A failed snapshot is ignored without touching the user map.
        mUserSnapshotListener = query.addSnapshotListener((queryDocumentSnapshots, e) -> {

            hideLoadingMore();

            if (e != null) return;

            if (queryDocumentSnapshots != null) {

                for (DocumentSnapshot documentSnapshot : queryDocumentSnapshots.getDocuments()) {

                    try {

                        String userId = documentSnapshot.getId();

                        // Each returned user replaces its cached entry; users who drop out of the
                        // result are not removed from Global.userMap here.
                        Global.userMap.remove(userId);

                        UserInfo userInfo = documentSnapshot.toObject(UserInfo.class);
                        if (userInfo != null) Global.userMap.put(userId, userInfo);

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                }

                PaperUtils.saveUserMap();


                // Redraws through the throttle with the long delay, so a burst of snapshots leads
                // to at most one redraw per ten seconds.
                callRefreshMarkers(true);

            }

        });

    }


    private void searchUserTask(String strKeyword, List<Object> list) {

        // Matches the user name exactly, not as a substring, among non-deleted non-organizer
        // users.
        Query query = mFirebaseFirestore.collection("user_detail")
                .whereEqualTo("is_deleted", false)
                .whereEqualTo("is_organizer", false)
                .whereEqualTo("user_name", strKeyword);

        showTopSearchProgress();

        query.get().addOnCompleteListener(task -> {

            hideTopSearchProgress();

            if (!task.isSuccessful() || task.getResult().getDocuments().size() <= 0) return;

            for (DocumentSnapshot documentSnapshot : task.getResult().getDocuments()) {

                try {

                    UserInfo userInfo = documentSnapshot.toObject(UserInfo.class);

                    if (userInfo != null) {

                        Global.userMap.remove(userInfo.user_id);
                        Global.userMap.put(userInfo.user_id, userInfo);

                        // Server results go to the front of the same list the current adapter
                        // shows, so they appear above the local matches.
                        list.add(0, userInfo);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            PaperUtils.saveUserMap();

            RecyclerView.Adapter<?> currentAdapter = mRecyclerView.getAdapter();
            // The adapter is rebuilt only if the screen still shows this search's list; if a newer
            // keyword replaced the adapter meanwhile, these results stay off screen.
            if (currentAdapter instanceof MyAdapter && ((MyAdapter) currentAdapter).list == list) {
                mRecyclerView.setAdapter(new MyAdapter(list, strKeyword));
            }

        });

    }


    // nType: 1 = user, 2 = event, 3 = user group, 4 = event group
    private void downloadImageTask(String strId, String strUrl, int nType) {

        if (TextUtils.isEmpty(strId) || TextUtils.isEmpty(strUrl)) return;


        RequestOptions requestOptions = new RequestOptions();

        // Only single-user markers are cropped to a circle; event and group pictures keep their
        // shape.
        if (nType == 1) requestOptions = requestOptions.transform(new CircleCrop());

        // URLs with this graph prefix keep their natural size; all others are scaled to 30 by 30
        // for users and 40 by 30 for everything else.
        if (!strUrl.startsWith("https://graph.facebook.com/")) {
            if (nType == 1) {
                requestOptions = requestOptions.override(30, 30);
            } else {
                requestOptions = requestOptions.override(40, 30);
            }
        }

        // A failed load shows a transparent image, and both source and resized images are kept in
        // Glide's disk cache.
        requestOptions = requestOptions.error(R.drawable.img_transparent)
                .diskCacheStrategy(DiskCacheStrategy.ALL);


        GlideApp.with(mContext)
                .setDefaultRequestOptions(requestOptions)
                .asBitmap()
                .load(strUrl)
                .into(new CustomTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap bitmap, com.bumptech.glide.request.transition.Transition<? super Bitmap> transition) {

                        boolean isDownloaded = false;

                        // The item and marker are looked up again by id when the picture arrives,
                        // because a refresh may have replaced or dropped them since the download
                        // started.
                        if (nType == 1) {

                            MyClusterItem item = mUserClusterMap.get(strId);
                            Marker marker = mClusterRenderer.userMarkers.get(strId);

                            if (marker != null && item != null && item.userInfo != null) {
                                isDownloaded = getMarkerViewBitmap(marker, item.userInfo, bitmap);
                            }


                        } else if (nType == 2) {

                            MyClusterItem item = mEventClusterMap.get(strId);
                            Marker marker = mClusterRenderer.eventMarkers.get(strId);

                            if (marker != null && item != null && item.eventInfo != null) {
                                isDownloaded = getMarkerViewBitmap(marker, item.eventInfo, bitmap);
                            }


                        } else {

                            MyClusterItem item = mGroupClusterMap.get(strId);
                            Marker marker = mClusterRenderer.groupMarkers.get(strId);

                            if (marker != null && item != null && item.groupList != null && item.groupList.size() > 0) {

                                // Group types 3 and 4 both come here; the type chooses the user or
                                // event group layout.
                                isDownloaded = getMarkerViewBitmap(marker, item.groupList, bitmap, strId, nType);

                            }

                        }


                        // After a successful render the icon is in the cache, so updateMarker runs
                        // setupMarker again, which now applies the cached icon and starts no new
                        // download. A failed render leaves the placeholder and does not retry.
                        if (isDownloaded) {
                            mClusterRenderer.updateMarker(strId, nType);
                        }

                    }

                    @Override
                    public void onLoadCleared(Drawable placeholder) {
                    }
                });

    }


    /**
     * One member of a coordinate group, holding either a user or an event plus the group id and
     * position worked out from its location when it is created.
     */
    private class GroupMarkerInfo {

        private String groupId;
        private LatLng latLng;
        private UserInfo userInfo;
        private MediaInfo eventInfo;

        GroupMarkerInfo(MediaInfo eventInfo) {

            this.eventInfo = eventInfo;

            groupId = getGroupId(eventInfo.event_location);

            latLng = getLatLng(eventInfo.event_location);
        }

        GroupMarkerInfo(UserInfo userInfo) {

            this.userInfo = userInfo;

            groupId = getGroupId(userInfo.user_location);

            latLng = getLatLng(userInfo.user_location);
        }

    }


    /**
     * Records every rendered single marker by id so downloads and updateMarker can find it. The
     * three maps are emptied only through removeMarker, not on each refresh.
     */
    private class MyClusterRenderer extends DefaultClusterRenderer<MyClusterItem> {

        private HashMap<String, Marker> userMarkers = new HashMap<>();
        private HashMap<String, Marker> eventMarkers = new HashMap<>();
        private HashMap<String, Marker> groupMarkers = new HashMap<>();

        MyClusterRenderer(Context context, GoogleMap map, ClusterManager<MyClusterItem> clusterManager) {
            super(context, map, clusterManager);
        }

        @Override
        protected void onBeforeClusterItemRendered(MyClusterItem item, MarkerOptions markerOptions) {
            // Only the position is set here; titles and snippets for users and events come later
            // from getMarkerViewBitmap.
            markerOptions.position(item.getPosition());
        }

        @Override
        protected void onClusterItemRendered(MyClusterItem item, Marker marker) {

            super.onClusterItemRendered(item, marker);

            if (item.userInfo != null) {
                userMarkers.put(item.userInfo.user_id, marker);
                setupMarker(item, marker);
            }

            if (item.eventInfo != null) {
                eventMarkers.put(item.eventInfo.event_id, marker);
                setupMarker(item, marker);
            }

            if (item.groupList != null) {
                // A group marker is stored under its first member's group id, the same id
                // downloadImageTask and updateMarker use for groups.
                groupMarkers.put(item.groupList.get(0).groupId, marker);
                setupMarker(item, marker);
            }

        }

        /**
         * Applies a cached icon when there is one; otherwise sets the transparent placeholder and
         * starts a download. A download starts only when both an id and a URL were found, so every
         * cache hit skips it.
         */
        private void setupMarker(MyClusterItem item, Marker marker) {

            try {

                String strId = "";
                String strUrl = "";
                int nType = 0;

                if (item.userInfo != null) {

                    strId = item.userInfo.user_id;

                    boolean isDownloaded = false;

                    if (mUserBitmapMap.containsKey(strId)) {

                        List<Bitmap> bitmapList = mUserBitmapMap.get(strId);

                        if (bitmapList != null && bitmapList.size() == 2) {

                            // Picks index 1 for online and 0 for offline, matching the order
                            // getMarkerViewBitmap stores them in.
                            marker.setIcon(BitmapDescriptorFactory.fromBitmap(bitmapList.get(item.userInfo.is_online ? 1 : 0)));

                            isDownloaded = true;
                        }

                    }

                    if (!isDownloaded) {

                        strUrl = !TextUtils.isEmpty(item.userInfo.thumbnail_url) ? item.userInfo.thumbnail_url : item.userInfo.profile_photo_url;
                        nType = 1;

                        marker.setIcon(BitmapDescriptorFactory.fromBitmap(createEmptyImage()));
                    }


                } else if (item.eventInfo != null) {

                    strId = item.eventInfo.event_id;
                    nType = 2;

                    Bitmap bitmap = mEventBitmapMap.get(strId);

                    if (bitmap != null) {

                        marker.setIcon(BitmapDescriptorFactory.fromBitmap(bitmap));

                        // On a cache hit the URL stays empty, so no download starts whatever the
                        // type.
                        nType = 0;

                    } else {

                        strUrl = !TextUtils.isEmpty(item.eventInfo.thumbnail_url) ? item.eventInfo.thumbnail_url : item.eventInfo.media_url;

                        marker.setIcon(BitmapDescriptorFactory.fromBitmap(createEmptyImage()));
                    }


                } else if (item.groupList != null) {

                    strId = item.groupList.get(0).groupId;

                    Bitmap bitmap = mGroupBitmapMap.get(getGroupBitmapKey(item.groupList));

                    if (bitmap != null) {

                        marker.setIcon(BitmapDescriptorFactory.fromBitmap(bitmap));

                    } else {

                        // The group type follows the first member: 3 for a user, 4 for an event,
                        // and that member's picture is downloaded for the whole group.
                        nType = 0;

                        if (item.groupList.get(0).userInfo != null) {

                            nType = 3;

                            strUrl = !TextUtils.isEmpty(item.groupList.get(0).userInfo.thumbnail_url) ? item.groupList.get(0).userInfo.thumbnail_url : item.groupList.get(0).userInfo.profile_photo_url;

                        }

                        if (item.groupList.get(0).eventInfo != null) {

                            nType = 4;

                            strUrl = !TextUtils.isEmpty(item.groupList.get(0).eventInfo.thumbnail_url) ? item.groupList.get(0).eventInfo.thumbnail_url : item.groupList.get(0).eventInfo.media_url;

                        }

                        marker.setIcon(BitmapDescriptorFactory.fromBitmap(createEmptyImage()));
                    }

                }


                if (!TextUtils.isEmpty(strId) && !TextUtils.isEmpty(strUrl)) {

                    downloadImageTask(strId, strUrl, nType);

                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        /**
         * nType 1 uses the user maps, 2 the event maps, and any other value the group maps.
         * Nothing happens if the item or marker is gone.
         */
        void updateMarker(String strId, int nType) {

            MyClusterItem item;
            Marker marker;

            if (nType == 1) {
                item = mUserClusterMap.get(strId);
                marker = userMarkers.get(strId);
            } else if (nType == 2) {
                item = mEventClusterMap.get(strId);
                marker = eventMarkers.get(strId);
            } else {
                item = mGroupClusterMap.get(strId);
                marker = groupMarkers.get(strId);
            }

            if (item != null && marker != null) {
                setupMarker(item, marker);
            }

        }

    }


    /**
     * Exactly one of user, event or group list is set, chosen by the constructor. A group takes
     * its first member's position, and the list must hold at least one entry.
     */
    public class MyClusterItem implements ClusterItem {

        private UserInfo userInfo = null;
        private MediaInfo eventInfo = null;
        private List<GroupMarkerInfo> groupList = null;

        private LatLng latLng;

        MyClusterItem(MediaInfo eventInfo) {
            this.eventInfo = eventInfo;
            latLng = getLatLng(eventInfo.event_location);
        }

        MyClusterItem(UserInfo userInfo) {
            this.userInfo = userInfo;
            latLng = getLatLng(userInfo.user_location);
        }

        MyClusterItem(List<GroupMarkerInfo> groupList) {
            this.groupList = groupList;
            latLng = groupList.get(0).latLng;
        }

        @Override
        public LatLng getPosition() {
            return latLng;
        }

        @Override
        public String getTitle() {
            if (userInfo != null) {
                return userInfo.user_name;
            } else if (eventInfo != null) {
                return eventInfo.event_name;
            } else {
                // Groups have no title, which keeps the map's info window from being built for
                // them.
                return "";
            }
        }

        @Override
        public String getSnippet() {

            // The user's own marker and groups get an empty snippet; other users show the last
            // online time and events their start time.
            if (userInfo != null && !isMe(userInfo.user_id)) {

                return DateUtils.convertDateTime(userInfo.last_online_at, CHAT_MAP_DATE_TIME_FORMAT);

            } else if (eventInfo != null) {

                return DateUtils.convertDateTime(eventInfo.event_start_at, CHAT_MAP_DATE_TIME_FORMAT);

            } else {
                return "";
            }

        }
    }


    /**
     * Lists users and events together. An empty keyword shows names with dates, as in the group
     * dialog; a keyword hides the date and highlights the match in the name.
     */
    private class MyAdapter extends RecyclerView.Adapter<MyAdapter.MyViewHolder> {

        private List<Object> list = null;
        private String strKeyword = "";


        MyAdapter(List<Object> list, String strKeyword) {

            this.list = list;
            this.strKeyword = strKeyword;
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {

            View root = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_group_marker, viewGroup, false);
            return new MyViewHolder(root);

        }

        @Override
        public void onBindViewHolder(final MyViewHolder holder, int nIndex) {

            Object objInfo = list.get(nIndex);

            if (objInfo instanceof MediaInfo) {

                holder.imgProfile.setVisibility(View.GONE);
                holder.imgEvent.setVisibility(View.VISIBLE);

                MediaInfo info = (MediaInfo) objInfo;

                if (TextUtils.isEmpty(strKeyword)) {

                    holder.txtDate.setVisibility(View.VISIBLE);

                    holder.txtName.setText(info.event_name);
                    holder.txtDate.setText(DateUtils.convertDateTime(info.event_start_at, CHAT_MAP_DATE_TIME_FORMAT));

                } else {

                    holder.txtDate.setVisibility(View.GONE);

                    holder.txtName.setTextColor(Color.BLACK);
                    holder.txtName.setText(Utils.setKeyword(info.event_name, strKeyword));

                }

                String imageUrl = !TextUtils.isEmpty(info.thumbnail_url) ? info.thumbnail_url : info.media_url;
                showImage(imageUrl, holder.imgEvent, false);


                // From the search bar, a tap moves the camera to the event; elsewhere, such as the
                // group dialog, it opens the event details.
                holder.layoutHolder.setOnClickListener(v -> {

                    if (findViewById(R.id.layoutTopSearchBar).getVisibility() == View.VISIBLE) {
                        moveToMarker(info.event_location);
                    } else {
                        gotoEventDetailActivity(info);
                    }

                });

            }

            if (objInfo instanceof UserInfo) {

                holder.imgProfile.setVisibility(View.VISIBLE);
                holder.imgEvent.setVisibility(View.GONE);

                UserInfo userInfo = (UserInfo) objInfo;

                if (TextUtils.isEmpty(strKeyword)) {

                    holder.txtDate.setVisibility(View.VISIBLE);

                    holder.txtName.setText(userInfo.user_name);
                    holder.txtDate.setText(DateUtils.convertDateTime(userInfo.last_online_at, CHAT_MAP_DATE_TIME_FORMAT));

                } else {

                    holder.txtDate.setVisibility(View.GONE);

                    holder.txtName.setTextColor(Color.BLACK);
                    holder.txtName.setText(Utils.setKeyword(userInfo.user_name, strKeyword));

                }

                String imageUrl = !TextUtils.isEmpty(userInfo.thumbnail_url) ? userInfo.thumbnail_url : userInfo.profile_photo_url;
                showImage(imageUrl, holder.imgProfile, true);

                setUserBorderColor(userInfo, holder.imgProfile);


                holder.layoutHolder.setOnClickListener(v -> {

                    if (findViewById(R.id.layoutTopSearchBar).getVisibility() == View.VISIBLE) {
                        // A search result whose user has the map on and a location moves the
                        // camera to that user; otherwise the profile opens. Outside the search
                        // bar, users with stories open the story viewer and others their profile.
                        if (userInfo.use_chatmap && userInfo.user_location != null) {
                            moveToMarker(userInfo.user_location);
                        } else {
                            gotoProfileActivity(userInfo.user_id);
                        }
                    } else if (userInfo.user_story_count > 0) {
                        gotoUserStoryViewActivity(UserStoryViewActivity.TYPE_ONE_USER, userInfo.user_id, null);
                    } else {
                        gotoProfileActivity(userInfo.user_id);
                    }

                });

            }

        }

        @Override
        public int getItemCount() {
            return list.size();
        }

        class MyViewHolder extends RecyclerView.ViewHolder {

            LinearLayout layoutHolder;
            ImageView imgProfile;
            RoundedImageView imgEvent;
            TextView txtName;
            TextView txtDate;

            public MyViewHolder(View itemView) {
                super(itemView);

                layoutHolder = itemView.findViewById(R.id.layoutHolder);
                imgProfile = itemView.findViewById(R.id.imgProfile);
                imgEvent = itemView.findViewById(R.id.imgEvent);
                txtName = itemView.findViewById(R.id.txtName);
                txtDate = itemView.findViewById(R.id.txtDate);
            }

        }

    }


}
