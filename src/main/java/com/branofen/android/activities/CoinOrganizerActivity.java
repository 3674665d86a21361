/*
 * Shows the signed-in user's coin balance and its money value, and links to buying coins,
 * sponsoring, the transaction dashboard and withdrawal. While the activity is resumed it registers
 * a user-info listener for the user's own id, so balance updates redraw the two balance texts
 * through refreshCoins. onPause removes the listener.
 */
package com.branofen.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

import com.branofen.android.R;
import com.branofen.android.global.CurrencyUtils;
import com.branofen.android.global.Global;
import com.branofen.android.global.ParseUtils;

public class CoinOrganizerActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coin_organizer);

        commonInit();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clearing the listener keeps updates that arrive while the activity is paused from
        // touching its views; onResume registers it again.
        mApp.mGetUserInfoListener = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        mApp.setUserInfoListener(Global.myId, this::refreshCoins);
        // Draws the current Global.myInfo values at once instead of waiting for a listener
        // callback.
        refreshCoins();
    }

    @Override
    public void initView() {

        if(!isLoggedIn(true)){
            activityFinish();
            return;
        }

        setTextOnView(R.id.txtTitle, "Coins");
        // States the fixed rate of 100 coins to one currency unit, the same ratio refreshCoins
        // divides by.
        setTextOnView(R.id.txtCoinPrice, "100 Coins = " + CurrencyUtils.getCurrencyFormat(1, 1));
        setTextOnView(R.id.txtCurrencyCode, Global.forexRateInfo.strCurrencyCode);

        TextView txtCoinDescription = findViewById(R.id.txtCoinDescription);
        // The description string is parsed as HTML, so markup inside it is rendered rather than
        // shown literally.
        txtCoinDescription.setText(Html.fromHtml(getString(R.string.coin_description)));

        findViewById(R.id.layoutBuyCoins).setOnClickListener(view -> {
            startActivity(new Intent(this, BuyCoinsActivity.class));
        });

        findViewById(R.id.layoutSponsoring).setOnClickListener(view -> {
            startActivity(new Intent(this, MySponsoringListActivity.class));
        });

        findViewById(R.id.layoutCoinDashboard).setOnClickListener(view -> {
            startActivity(new Intent(this, CoinDashboardActivity.class));
        });

        findViewById(R.id.layoutRequestPayment).setOnClickListener(view -> {
            startActivity(new Intent(this, CoinWithdrawActivity.class));
        });

    }

    private void refreshCoins() {
        setTextOnView(R.id.txtCoinCount, ParseUtils.getDecimalFormat(Global.myInfo.coin_count));
        // The cast to float comes before the division, so 250 coins becomes 2.5 rather than being
        // truncated to 2.
        setTextOnView(R.id.txtCoinInEuro, CurrencyUtils.getCurrencyFormat((float)Global.myInfo.coin_count / 100, 1));
    }

    @Override
    public void activityFinish() {
        // Overridden to a plain finish(), which the login check in initView also uses.
        finish();
    }
}
