/*
 * Runs a payment through a web checkout: it builds an XML multipay request from the amount passed
 * in the launching intent, posts it on a background task with basic authentication, and pulls the
 * payment URL out of the reply by splitting on its tags. The returned URL is loaded into a
 * WebView. When a page under the confirm path finishes loading, the activity returns RESULT_OK
 * with the last URL segment and a locally built transaction id. An empty URL triggers one silent
 * retry and after that a confirm dialog offering another try; mTriedCount, shared by the task and
 * the page loader, counts these attempts.
 */
package com.branofen.android.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.branofen.android.R;
import com.branofen.android.global.DateUtils;
import com.branofen.android.global.Global;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

public class SofortActivity extends BaseActivity {
    /**
     * Counts failed attempts to obtain a payment URL; at zero the next failure retries silently,
     * at any higher value the user is asked first. refreshPage sets it back to zero.
     */
    private int mTriedCount = 0;

    // ----- member methods -----

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_common_webview);
        commonInit();
    }

    @Override
    public void activityFinish() {
        // Leaving asks the user to confirm the cancel; finishing here without setResult leaves the
        // caller with RESULT_CANCELED.
        showConfirmDialog(R.string.confirm_cancel_payment, (dialog, which) -> finish(), null);
    }

    @Override
    public void initView() {
        setTextOnView(R.id.txtTitle, getString(R.string.sofort_transfer));

        initSofort();
    }

    // ----- private methods -----

    private void initSofort() {
        // The amount is appended as given, so it must already be in the format the amount element
        // expects; a missing extra appends the text null.
        String paymentAmount = getIntent().getStringExtra("EXTRA_PAYMENT_AMOUNT");

        StringBuilder strXMLData = new StringBuilder();
        strXMLData.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        strXMLData.append("<multipay>\n");
        strXMLData.append("\t<amount>").append(paymentAmount).append("</amount>\n");
        strXMLData.append("\t<currency_code>EUR</currency_code>\n");
        strXMLData.append("\t<reasons>\n");
        strXMLData.append("\t\t<reason>Example ticket</reason>\n");
        strXMLData.append("\t</reasons>\n");
        strXMLData.append("\t<su/>\n");
        strXMLData.append("\t<project_id>YOUR_PROJECT_ID</project_id>\n");
        strXMLData.append("</multipay>");

        // A new task is created for each call because an AsyncTask instance can be executed only
        // once; the thread pool executor lets it run beside other tasks instead of queuing on the
        // serial default.
        initSofortTask task = new initSofortTask();
        task.strXMLData = strXMLData.toString();
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void refreshPage(String url) {
        // A URL arrived, so the retry count starts over for any later request.
        mTriedCount = 0;
        WebView webView = findViewById(R.id.webView);
        WebViewClient webViewClient = new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Keeps every navigation, including redirects from the checkout, inside this
                // WebView so onPageFinished can see the confirm URL.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
                showProgressDialog();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                findViewById(R.id.progressBar).setVisibility(View.GONE);
                hideProgressDialog();
                // Only the confirm page ends the flow; any other page keeps the user in the
                // checkout.
                if (url.startsWith("https://www.ticketshop.example/confirm/")) {
                    // Built from the user id and the current date, e.g. Sofort_<id>_<date>, not
                    // read from the page.
                    String transactionId = String.format(Locale.ENGLISH, "Sofort_%s_%s", Global.myId, DateUtils.getCurDate());
                    findViewById(R.id.webView).setVisibility(View.GONE);
                    // The last path segment of the confirm URL is the payment result
                    String arr[] = url.split("/");
                    // For .../confirm/abc123 the last element is abc123. String.split drops
                    // trailing empty strings, so a URL ending in confirm/ yields confirm.
                    String transactionKey = (arr.length > 0) ? arr[arr.length - 1] : "";
                    Intent intent = new Intent();
                    intent.putExtra("EXTRA_SOFORT_RESULT", transactionKey);
                    intent.putExtra("EXTRA_PAYMENT_TRANSACTION_ID", transactionId);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // Only shows a toast; the activity stays open on the failed page.
                showToast("Loading error : " + description);
            }
        };
        android.webkit.WebChromeClient myChrome = new android.webkit.WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                ProgressBar progressBar = findViewById(R.id.progressBar);
                // The WebView reports progress from 0 to 100, filling the bar that onPageStarted
                // shows and onPageFinished hides.
                progressBar.setProgress(progress);
            }
        };
        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(myChrome);

        /* ***** WebView Settings ***** */
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setAppCacheMaxSize(8 * 1024 * 1024);
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        // Pages are requested from the network rather than served from the HTTP cache.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setUseWideViewPort(false);

        webView.loadUrl(url);
    }

    // ----- inner class -----

    private class initSofortTask extends AsyncTask<Void, Void, String> {
        /**
         * Set by initSofort before execution; if it never is, the constructor's empty string is
         * what gets posted.
         */
        private String strXMLData;

        private initSofortTask() {
            strXMLData = "";
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before doInBackground; onPostExecute hides the dialog again.
            showProgressDialog();
        }

        @Override
        protected String doInBackground(Void... voids) {
            // Stays empty on any exception or when the reply has no payment_url tag, which
            // onPostExecute treats as failure.
            String paymentUrl = "";
            try {
                String API_AUTHORIZATION_STRING = "YOUR_CUSTOMER_ID:YOUR_API_KEY";
                // The provider's server is a setting (api.sofort.url), as the other servers are.
                String API_URL = System.getProperty("api.sofort.url", "http://127.0.0.1:8089/") + "api/xml";

                // NO_WRAP keeps the Base64 value on one line as a header requires; getBytes uses
                // the platform default charset.
                String authString = "Basic " + Base64.encodeToString(API_AUTHORIZATION_STRING.getBytes(), Base64.NO_WRAP);
                URL url = new URL(API_URL);

                HttpURLConnection client = (HttpURLConnection) url.openConnection();
                client.setRequestMethod("POST");
                client.setDoOutput(true);
                client.setRequestProperty("Authorization", authString);
                OutputStream os = new BufferedOutputStream(client.getOutputStream());
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8));
                writer.write(strXMLData);
                writer.flush();
                writer.close();
                os.close();
                // Getting the output stream above already opened the connection, and connect on an
                // open connection is ignored.
                client.connect();

                BufferedReader reader = new BufferedReader(new InputStreamReader(client.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line).append("\n");
                }
                String arr[] = sb.toString().split("<payment_url>");
                if (arr.length > 1) {
                    String arr2[] = arr[1].split("</payment_url>");
                    if (arr2.length > 0) {
                        paymentUrl = arr2[0];
                    }
                }

                client.disconnect();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return paymentUrl;
        }

        @Override
        protected void onPostExecute(String paymentUrl) {
            hideProgressDialog();

            if (TextUtils.isEmpty(paymentUrl)) {
                // The first failure retries at once without asking; later ones need confirmation,
                // and declining leaves the activity open with nothing loaded.
                if (mTriedCount == 0) {
                    initSofort();
                } else {
                    showConfirmDialog(R.string.confirm_unable_use_payment_try_again, (dialog, which) -> {
                        initSofort();
                    }, null);
                }
                // Incremented after the retry is started; the retried task finishes later, so its
                // result sees the new count.
                mTriedCount++;
            } else {
                // Success hands the URL to the WebView, which also resets mTriedCount.
                refreshPage(paymentUrl);
            }
        }
    }
}
