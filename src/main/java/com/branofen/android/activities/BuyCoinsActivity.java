/*
 * Shows the coin price and the user's coin count, keeping the count live while the screen is
 * visible.
 */
package com.branofen.android.activities;

import android.os.Bundle;

import com.branofen.android.R;
import com.branofen.android.global.CurrencyUtils;
import com.branofen.android.global.Global;
import com.branofen.android.global.ParseUtils;

public class BuyCoinsActivity extends BaseBuyCoinActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buy_coins);
        commonInit();
        initCoinList();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clearing the listener on pause stops balance updates from touching a screen that is not
        // visible.
        mApp.mGetUserInfoListener = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registering again and refreshing right away on each resume shows any change made while
        // the screen was paused.
        mApp.setUserInfoListener(Global.myId, this::refreshCoins);
        refreshCoins();
    }

    @Override
    public void initView() {
        setTextOnView(R.id.txtTitle, getString(R.string.buy_coins));
        // The price line is fixed text: 100 coins for 1.0 in the app's currency format.
        setTextOnView(R.id.txtCoinPrice, "100 Coins = " + CurrencyUtils.getCurrencyFormat(1.0f, 1));
    }

    private void refreshCoins() {
        setTextOnView(R.id.txtCoinCount, ParseUtils.getDecimalFormat(Global.myInfo.coin_count));
    }

    @Override
    public void activityFinish() {
        finish();
    }
}
