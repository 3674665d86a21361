/*
 * Adds a five-entry Ham boom menu to shop screens, leading to the dashboard, the QR check-in
 * scanner, orders, the financial overview and the coin overview. Three parallel arrays give each
 * entry its color, icon and text, and the click index picks the destination. initBoomMenu needs
 * the button in the layout and mItemInfo set beforehand, or it finishes the activity. Navigation
 * finishes the current screen unless it is the dashboard. The scanner opens only with camera
 * permission, and a grant result with request code 1002 retries it.
 */
package com.branofen.android.activities;

import android.content.Intent;
import android.view.View;

import com.branofen.android.R;
import com.branofen.android.global.MediaUtils;
import com.branofen.android.structures.ShopItemInfo;
import com.nightonke.boommenu.BoomButtons.BoomButton;
import com.nightonke.boommenu.BoomButtons.HamButton;
import com.nightonke.boommenu.BoomMenuButton;
import com.nightonke.boommenu.ButtonEnum;
import com.nightonke.boommenu.OnBoomListenerAdapter;

public abstract class BaseShopBoomMenuActivity extends BaseActivity {
    /**
     * The three arrays must stay the same length and order. Index i in each of them, and branch i
     * in onClicked, describe the same menu entry.
     */
    private static final int[] BOOM_MENU_COLORS = {0xfff44336, 0xff9c27b0, 0xff2196f3, 0xff4caf50, 0xffefbc50};
    private static final int[] BOOM_MENU_ICONS = {R.drawable.ic_dashboard, R.drawable.ic_check_in, R.drawable.ic_orders, R.drawable.ic_financial_overview, R.drawable.ic_boom_coins};
    private static final int[] BOOM_MENU_TEXTS = {R.string.side_menu_dashboard, R.string.side_menu_check_in, R.string.side_menu_orders, R.string.side_menu_financial_overview, R.string.coin_overview};

    public ShopItemInfo mItemInfo = null;

    public void initBoomMenu() {
        BoomMenuButton boomMenuButton = findViewById(R.id.btnBoomMenu);
        // Without the menu button or item info, the screen closes instead of showing.
        if (boomMenuButton == null || mItemInfo == null) {
            finish();
            return;
        }

        boomMenuButton.setVisibility(View.VISIBLE);
        boomMenuButton.setButtonEnum(ButtonEnum.Ham);
        // The loop is bounded by the text array, so a shorter color or icon array would throw
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < BOOM_MENU_TEXTS.length; i++) {
            boomMenuButton.addBuilder(getBoomMenuButton(i));
        }
        boomMenuButton.setOnBoomListener(new OnBoomListenerAdapter() {
            @Override
            public void onClicked(int index, BoomButton boomButton) {
                super.onClicked(index, boomButton);
                if (index == 0) {
                    gotoOtherActivity(ShopDashboardActivity.class);
                } else if (index == 1) {
                    openScanner();
                } else if (index == 2) {
                    gotoOtherActivity(ShopOrdersActivity.class);
                } else if (index == 3) {
                    gotoOtherActivity(ShopFinancialOverviewActivity.class);
                } else if (index == 4) {
                    gotoOtherActivity(ShopCoinOverviewActivity.class);
                }
            }
        });

        // When the launching intent asks for it, the menu is set to open by itself.
        if (getIntent().getBooleanExtra("EXTRA_SHOW_BOOM", false)) {
            boomMenuButton.setAutoBoom(true);
        }

        findViewById(R.id.btnQRScan).setOnClickListener(v -> openScanner());
        setMyRequestPermissionsResultListener((requestCode, isGranted) -> {
            // Only request code 1002 reopens the scanner once permission is granted; other codes
            // and denials are ignored.
            if (isGranted && requestCode == 1002) {
                openScanner();
            }
        });
    }

    private void openScanner() {
        // If the permission check fails, nothing opens here; the permission listener set in
        // initBoomMenu retries after a grant.
        if (MediaUtils.checkCameraStoragePermission(this)) {
            Intent intent = new Intent(this, QRScannerActivity.class);
            intent.putExtra("EXTRA_TYPE", 1);
            startActivity(intent);
        }
    }

    public void gotoOtherActivity(Class<?> cls) {
        // Picking the screen that is already showing does nothing.
        if (getClass() == cls) {
            return;
        }

        // The dashboard stays on the back stack; any other shop screen is replaced by the new one.
        if (!(this instanceof ShopDashboardActivity)) {
            finish();
        }
        startActivity(new Intent(this, cls));
    }

    private HamButton.Builder getBoomMenuButton(int index) {
        return new HamButton.Builder()
                .normalTextRes(BOOM_MENU_TEXTS[index])
                .normalImageRes(BOOM_MENU_ICONS[index])
                .normalColor(BOOM_MENU_COLORS[index])
                .pieceColor(getResources().getColor(R.color.normal_control_color));
    }
}
