/*
 * Shows a card, SEPA or other checkout page in a WebView and returns the payment transaction id to
 * the calling activity. initView sets the title from the EXTRA_TYPE extra, closing at once when it
 * is empty, then refreshPage installs the WebView clients and loads the checkout address built
 * from the amount, the type and the current currency code. Each page that finishes loading is
 * checked by address: the done page ends the activity with RESULT_OK and the id when the id is
 * well formed, and the cancel page ends it with no result.
 */
package com.branofen.android.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.branofen.android.R;
import com.branofen.android.global.Global;

import java.util.Locale;

public class PaypalCheckoutActivity extends BaseActivity {

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_common_webview );
        this.commonInit();
    }

    @Override
    public void activityFinish() {
        // Leaving goes through a confirmation dialog, and only the positive answer finishes; no
        // result is set, so the caller gets the default cancelled result.
        this.showConfirmDialog( R.string.confirm_cancel_payment, ( dialog, which ) -> this.finish(), null );
    }

    @Override
    public void initView() {
        String strType = this.getIntent().getStringExtra( "EXTRA_TYPE" );
        // finish does not stop this method, so the return keeps the page from loading with an
        // empty type.
        if ( TextUtils.isEmpty( strType ) ) {
            this.showToast( R.string.invalid_info );
            this.finish();
            return;
        }

        // Any type other than credit and sepa gets the third title and is still passed on
        // unchanged in the address.
        if ( strType.equals( "credit" ) ) {
            this.setTextOnView( R.id.txtTitle, this.getString( R.string.credit_card ) );
        } else if ( strType.equals( "sepa" ) ) {
            this.setTextOnView( R.id.txtTitle, this.getString( R.string.sepa ) );
        } else {
            this.setTextOnView( R.id.txtTitle, this.getString( R.string.paypal ) );
        }

        this.findViewById( R.id.webView ).setVisibility( View.VISIBLE );
        this.refreshPage( strType );
    }

    private void refreshPage( String strType ) {
        WebView webView = this.findViewById( R.id.webView );

        webView.setWebViewClient( new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading( WebView view, String url ) {
                // Every link loads in this same WebView and true is returned, so navigation stays
                // here and onPageFinished sees each address.
                view.loadUrl( url );

                return true;
            }

            @Override
            public void onPageStarted( WebView view, String url, Bitmap favicon ) {
                super.onPageStarted( view, url, favicon );

                // Shown at each page start and hidden again in onPageFinished.
                PaypalCheckoutActivity.this.findViewById( R.id.progressBar ).setVisibility( View.VISIBLE );
                PaypalCheckoutActivity.this.showProgressDialog();
            }

            @Override
            public void onPageFinished( WebView view, String url ) {
                super.onPageFinished( view, url );
                PaypalCheckoutActivity.this.findViewById( R.id.progressBar ).setVisibility( View.GONE );
                PaypalCheckoutActivity.this.hideProgressDialog();

                // Done and cancel are detected only when a page finishes loading, by address
                // prefix.
                if ( url.startsWith( "https://www.checkout-service.example/confirm/paypal_checkout_done/" ) ) {
                    PaypalCheckoutActivity.this.findViewById( R.id.webView ).setVisibility( View.GONE );
                    // success page
                    String[] parts = url.split( "/" );
                    // The id is the last path segment; split drops trailing empty strings, so an
                    // address ending in a slash yields the segment before it, which fails the
                    // prefix test below and shows the error toast.
                    String strId = "";
                    if ( parts.length > 0 )
                        strId = parts[ parts.length - 1 ];

                    // Only an id with this prefix is returned, e.g. a last segment
                    // PayPal_Checkout_42 is sent back as EXTRA_PAYMENT_TRANSACTION_ID.
                    if ( strId.startsWith( "PayPal_Checkout_" ) ) {
                        Intent data = new Intent();
                        data.putExtra( "EXTRA_PAYMENT_TRANSACTION_ID", strId );

                        PaypalCheckoutActivity.this.setResult( RESULT_OK, data );
                    } else {
                        PaypalCheckoutActivity.this.showToast( R.string.fui_error_unknown );
                    }

                    // The activity closes on the done page whether or not the id was valid; with
                    // no setResult the caller sees the cancelled result.
                    PaypalCheckoutActivity.this.finish();
                } else if ( url.startsWith( "https://www.checkout-service.example/confirm/paypal_checkout_cancel" ) ) {
                    // cancel page
                    PaypalCheckoutActivity.this.finish();
                }
            }

            @Override
            public void onReceivedError( WebView view, int errorCode, String description, String failingUrl ) {
                super.onReceivedError( view, errorCode, description, failingUrl );

                // A load error only shows a toast; the activity stays open and nothing is retried.
                PaypalCheckoutActivity.this.showToast( "Loading error : " + description );
            }
        } );

        webView.setWebChromeClient( new WebChromeClient() {
            // Fills the progress bar from the WebView's load percentage, 0 to 100.
            @Override
            public void onProgressChanged( WebView view, int newProgress ) {
                ( (ProgressBar) PaypalCheckoutActivity.this.findViewById( R.id.progressBar ) ).setProgress( newProgress );
            }
        } );

        // The checkout page needs JavaScript, and with the cache off each visit fetches it fresh.
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically( true );
        webView.getSettings().setJavaScriptEnabled( true );
        webView.getSettings().setCacheMode( WebSettings.LOAD_NO_CACHE );

        String strPaymentAmount = this.getIntent().getStringExtra( "EXTRA_PAYMENT_AMOUNT" );
        // Locale.ENGLISH keeps the address format independent of the device language; the amount
        // extra is inserted as received.
        webView.loadUrl( String.format( Locale.ENGLISH, "https://www.checkout-service.example/confirm/paypal_checkout/%s/1/%s/%s", strPaymentAmount, strType, Global.forexRateInfo.strCurrencyCode ) );
    }
}
