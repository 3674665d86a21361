/*
 * Shows the logged-in user's coin balance on a two-tab screen, with links to the sponsoring list,
 * the coin dashboard and the withdraw screen. onResume registers a user-info listener that
 * rewrites the balance from Global.myInfo and also refreshes it at once; onPause clears that
 * listener. The first tab shows the recycler list with the coin icon, and the second hides the
 * list and shows the withdraw layout.
 */
package com.branofen.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.branofen.android.R;
import com.branofen.android.global.CurrencyUtils;
import com.branofen.android.global.Global;
import com.branofen.android.global.ParseUtils;
import com.branofen.android.global.UiUtils;
import com.google.android.material.tabs.TabLayout;

public class CoinSingleUserActivity extends BaseBuyCoinActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coin_single_user);

        commonInit();

        initCoinList();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Drops the listener registered in onResume so that user-info changes stop reaching this
        // screen while it is paused.
        mApp.mGetUserInfoListener = null;
    }

    @Override
    protected void onResume() {
        super.onResume();

        mApp.setUserInfoListener(Global.myId, () -> {
            refreshCoins();
        });

        refreshCoins();
    }

    @Override
    public void initView() {
        // Without a login the screen closes before any view is set up.
        if (!isLoggedIn(true)) {
            activityFinish();

            return;
        }

        setTextOnView(R.id.txtTitle, "Coins");

        // The rate is fixed at 100 coins to one currency unit.
        setTextOnView(R.id.txtCoinPrice, "100 Coins = " + CurrencyUtils.getCurrencyFormat(1f, 1));

        ((TextView) findViewById(R.id.txtCoinDescription)).setText(Html.fromHtml(getString(R.string.coin_description)));

        findViewById(R.id.layoutSponsoring).setOnClickListener(v -> startActivity(new Intent(CoinSingleUserActivity.this, MySponsoringListActivity.class)));

        findViewById(R.id.layoutCoinDashboard).setOnClickListener(v -> startActivity(new Intent(CoinSingleUserActivity.this, CoinDashboardActivity.class)));

        findViewById(R.id.layoutRequestPayment).setOnClickListener(v -> startActivity(new Intent(CoinSingleUserActivity.this, CoinWithdrawActivity.class)));

        initTabBar();
    }

    private void refreshCoins() {
        // The balance comes from the shared Global.myInfo, which this method only reads and
        // formats.
        setTextOnView(R.id.txtCoinCount, ParseUtils.getDecimalFormat(Global.myInfo.coin_count));
    }

    private void initTabBar() {
        TabLayout tabLayout = findViewById(R.id.tabLayout);

        TabLayout.Tab tab1 = tabLayout.newTab();
        TabLayout.Tab tab2 = tabLayout.newTab();

        tab1.setCustomView(UiUtils.createTabTextView(this, getString(R.string.your_coins)));
        tab2.setCustomView(UiUtils.createTabTextView(this, getString(R.string.info_payment)));

        // The listener is attached before the tabs are added. TabLayout selects the first tab
        // added, so onTabSelected sets the bold font and the first tab's contents from the start.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // The font changes and changeTab runs only when the tab has a custom TextView; a
                // tab without one changes nothing.
                TextView v = (TextView)tab.getCustomView();
                if (v != null) {
                    v.setTypeface(ResourcesCompat.getFont(mContext, R.font.montserrat_bold));

                    changeTab(tab.getPosition());
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                TextView v = (TextView)tab.getCustomView();
                if (v != null) {
                    v.setTypeface(ResourcesCompat.getFont(mContext, R.font.montserrat_regular));
                }
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        tabLayout.addTab(tab1);
        tabLayout.addTab(tab2);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
    }

    private void changeTab(int index) {
        // Index 0 shows the list, and any other index shows the withdraw layout with its icon.
        if (index == 0) {
            ((ImageView) findViewById(R.id.imgCoin)).setImageResource(R.drawable.ic_coins);

            mRecyclerView.setVisibility(View.VISIBLE);
            findViewById(R.id.layoutCoinWithdraw).setVisibility(View.GONE);
        } else {
            ((ImageView) findViewById(R.id.imgCoin)).setImageResource(R.drawable.ic_coin_withdraw);

            mRecyclerView.setVisibility(View.GONE);
            findViewById(R.id.layoutCoinWithdraw).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void activityFinish() {
        this.finish();
    }
}
