/*
 * Adds a hamburger-style boom menu with five entries to subclasses, plus a QR-scan button. Each
 * entry's label, icon and colour come from the same index in three parallel arrays, and that index
 * is also what the click handler uses to choose between switching activity and opening the
 * scanner. initBoomMenu needs the layout already set and mEventInfo already assigned; otherwise
 * the activity closes. The scanner opens either at once, when MediaUtils reports the permission,
 * or later through the permissions-result listener.
 */
package com.branofen.android.activities;

import android.content.Intent;
import android.view.View;

import com.branofen.android.R;
import com.branofen.android.global.MediaUtils;
import com.branofen.android.structures.MediaInfo;
import com.nightonke.boommenu.BoomButtons.BoomButton;
import com.nightonke.boommenu.BoomButtons.HamButton;
import com.nightonke.boommenu.BoomMenuButton;
import com.nightonke.boommenu.ButtonEnum;
import com.nightonke.boommenu.OnBoomListenerAdapter;

public abstract class BaseBoomMenuActivity extends BaseActivity {
    /**
     * Only checked for null in initBoomMenu, so a subclass must assign it before calling that
     * method or the activity finishes.
     */
    public MediaInfo mEventInfo = null;

    /**
     * BOOM_MENU_COLORS, BOOM_MENU_ICONS and BOOM_MENU_TEXTS are parallel. Entry i uses element i
     * of each. The loop length comes from BOOM_MENU_TEXTS, so the other two must be at least as
     * long, and reordering one means reordering all three and the onClicked branches.
     */
    private final static int[] BOOM_MENU_COLORS = {
            0xfff44336,
            0xff9c27b0,
            0xff2196f3,
            0xff4caf50,
            0xffefbc50
    };

    private final static int[] BOOM_MENU_ICONS = {
            R.drawable.ic_dashboard,
            R.drawable.ic_check_in,
            R.drawable.ic_orders,
            R.drawable.ic_financial_overview,
            R.drawable.ic_boom_coins,
    };

    private final static int[] BOOM_MENU_TEXTS = {
            R.string.side_menu_dashboard,
            R.string.side_menu_check_in,
            R.string.side_menu_orders,
            R.string.side_menu_financial_overview,
            R.string.coin_overview
    };

    public void initBoomMenu() {
        BoomMenuButton btnBoomMenu = findViewById(R.id.btnBoomMenu);
        // A layout without the menu button, or a missing mEventInfo, closes the activity instead
        // of showing a half-built menu.
        if (btnBoomMenu == null || mEventInfo == null) {
            finish();
            return;
        }

        btnBoomMenu.setVisibility(View.VISIBLE);
        btnBoomMenu.setButtonEnum(ButtonEnum.Ham);
        // Builders are added in array order, so the on-screen position of each entry equals the
        // index later passed to onClicked.
        for (int i = 0; i < BOOM_MENU_TEXTS.length; i++) {
            btnBoomMenu.addBuilder(getBoomMenuButton(i));
        }

        btnBoomMenu.setOnBoomListener(new OnBoomListenerAdapter() {
            @Override
            public void onClicked(int index, BoomButton boomButton) {
                super.onClicked(index, boomButton);
                // Index 1 is the check-in entry and goes to the scanner rather than to another
                // activity; an index above 4 does nothing.
                if (index == 0) {
                    gotoOtherActivity(DashboardActivity.class);
                } else if (index == 1) {
                    openScanner();
                } else if (index == 2) {
                    gotoOtherActivity(OrdersActivity.class);
                } else if (index == 3) {
                    gotoOtherActivity(FinancialOverviewActivity.class);
                } else if (index == 4) {
                    gotoOtherActivity(CoinOverviewActivity.class);
                }
            }
        });

        // The extra defaults to false, so the menu only opens by itself when the starting intent
        // asks for it.
        boolean showBoom = getIntent().getBooleanExtra("EXTRA_SHOW_BOOM", false);
        if (showBoom) {
            btnBoomMenu.setAutoBoom(true);
        }

        findViewById(R.id.btnQRScan).setOnClickListener(view -> {
            openScanner();
        });

        // Open the scanner once the camera/storage permission request is granted
        setMyRequestPermissionsResultListener((requestCode, isGranted) -> {
            // Any other request code, or a denied result, is ignored.
            if (isGranted && requestCode == 1002) {
                startActivity(new Intent(this, QRScannerActivity.class));
            }
        });
    }

    /**
     * If the permission check returns false, nothing opens here; the scanner can still open later
     * through the listener set in initBoomMenu, for request code 1002.
     */
    private void openScanner() {
        if (MediaUtils.checkCameraStoragePermission(this)) {
            startActivity(new Intent(this, QRScannerActivity.class));
        }
    }

    /**
     * getClass() is compared exactly, so tapping the current screen's own entry does nothing.
     * Every screen except DashboardActivity finishes before starting the target. For example,
     * going from Orders to FinancialOverview removes Orders, while leaving Dashboard keeps it
     * underneath.
     */
    public void gotoOtherActivity(Class<?> otherActivity) {
        if (getClass() == otherActivity)
            // already here.
            return;

        if (!(this instanceof DashboardActivity)) {
            finish();
        }
        startActivity(new Intent(this, otherActivity));
    }

    /**
     * Text, icon and colour come from the same index; the piece colour is the same for all
     * entries.
     */
    private HamButton.Builder getBoomMenuButton(int index) {
        return new HamButton.Builder()
                .normalTextRes(BOOM_MENU_TEXTS[index])
                .normalImageRes(BOOM_MENU_ICONS[index])
                .normalColor(BOOM_MENU_COLORS[index])
                .pieceColor(getResources().getColor(R.color.normal_control_color));
    }
}
