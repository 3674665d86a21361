/*
 * Shows a card payment form in a WebView and returns its outcome to the calling screen.
 * refreshPage builds the page address from EXTRA_PAYMENT_AMOUNT, and the WebViewClient checks
 * every finished page. Once a confirmation address loads, it reads the amount and result code from
 * the last path segments, sets RESULT_OK with the amount and a transaction id, and finishes.
 * Leaving early asks for confirmation first.
 */
package com.branofen.android.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.branofen.android.R;
import com.branofen.android.global.DateUtils;
import com.branofen.android.global.Global;
import com.branofen.android.global.ParseUtils;

import java.util.Locale;

public class MicropaymentCreditcardActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_common_webview);

        commonInit();
    }

    @Override
    public void activityFinish() {
        // Confirming finishes without setResult, so the caller receives the default
        // RESULT_CANCELED.
        showConfirmDialog(R.string.confirm_cancel_payment,
                (dialog, which) -> finish(), null);
    }

    @Override
    public void initView() {
        setTextOnView(R.id.txtTitle, getString(R.string.credit_card));
        refreshPage();
    }

    private void refreshPage() {
        WebView webView = findViewById(R.id.webView);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Keeps every navigation inside this WebView, so redirects to the confirmation
                // page still reach onPageFinished.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
                // The inline bar and the dialog are shown together here and hidden together in
                // onPageFinished.
                showProgressDialog();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                findViewById(R.id.progressBar).setVisibility(View.GONE);
                hideProgressDialog();
                // Only the confirmation address ends the flow; any other page just hides the
                // progress indicators.
                if (url.startsWith("https://www.partyapp.example/confirm/")) {
                    findViewById(R.id.webView).setVisibility(View.GONE);

                    // Confirm URL ends in .../<amount>/<code>; code 0 means success
                    String[] params = url.split("/");
                    // The id combines Global.myId and the current date. It is built before
                    // parsing, so it is returned even when the amount stays empty.
                    String paymentTransactionId = String.format(Locale.ENGLISH, "MicroPayment_CreditCard_%s_%s", Global.myId, DateUtils.getCurDate());
                    String paymentAmount = "";
                    // For ".../confirm/12.50/0" the last segment is "0", so the amount is "12.50";
                    // a code of "3" gives "ERROR". Fewer than three segments leave the amount
                    // empty.
                    if (params.length > 2) {
                        int code = ParseUtils.parseIntFromString(params[params.length - 1]);
                        if (code == 0) {
                            paymentAmount = params[params.length - 2];
                        } else {
                            paymentAmount = "ERROR";
                        }
                    }
                    Intent intent = new Intent();
                    intent.putExtra("EXTRA_PAYMENT_AMOUNT", paymentAmount);
                    intent.putExtra("EXTRA_PAYMENT_TRANSACTION_ID", paymentTransactionId);
                    // RESULT_OK is set for success and failure alike, so the caller must tell them
                    // apart by the amount extra.
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // The error is only reported; the page stays open and the activity does not
                // finish.
                showToast("Loading error : " + description);
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                ProgressBar progressBar = findViewById(R.id.progressBar);
                // newProgress runs from 0 to 100 and drives the inline bar directly.
                progressBar.setProgress(newProgress);
            }
        });

        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        // JavaScript and DOM storage are enabled so the payment form can run inside the view.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setAppCacheMaxSize(8 * 1024 * 1024);
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        // LOAD_NO_CACHE makes every load go to the network.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setUseWideViewPort(false);

        String paymentAmount = getIntent().getStringExtra("EXTRA_PAYMENT_AMOUNT");

        // The amount goes into the query unchanged, and String.format turns a missing extra into
        // the text "null". The currency is fixed to EUR.
        String creditcardUrl = String.format(Locale.ENGLISH, "https://creditcard.micropayment.de/creditcard/event/?project=YOUR_PROJECT_ID&amount=%s&currency=EUR&title=PartyApp&paytext=PayText&testmode=0&seal=YOUR_SEAL", paymentAmount);
        webView.loadUrl(creditcardUrl);
    }

}
