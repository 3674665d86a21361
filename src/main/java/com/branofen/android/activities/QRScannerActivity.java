/*
 * Scans codes with the back camera and checks each decoded value through the backend function
 * "checkQRCode", then shows a result dialog with a beep. A decode first runs on the UI thread,
 * sets LOCK, and stops and releases the camera. checkQRCodeTask then sends the code with the
 * current event or shop item and the organizer id. The callback picks the general or shop dialog
 * by mType. Dismissing that dialog clears LOCK and restarts the preview, so only one code is
 * handled at a time; onResume and onPause start and release the camera with the activity
 * lifecycle.
 */
package com.branofen.android.activities;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.budiyev.android.codescanner.AutoFocusMode;
import com.budiyev.android.codescanner.CodeScanner;
import com.budiyev.android.codescanner.CodeScannerView;
import com.budiyev.android.codescanner.DecodeCallback;
import com.budiyev.android.codescanner.ScanMode;
import com.branofen.android.App;
import com.branofen.android.R;
import com.branofen.android.global.CurrencyUtils;
import com.branofen.android.global.DateUtils;
import com.branofen.android.global.Global;
import com.branofen.android.global.PaperUtils;
import com.branofen.android.global.ParseUtils;
import com.branofen.android.structures.MediaInfo;
import com.branofen.android.structures.SaleInfo;
import com.branofen.android.structures.ShopItemInfo;
import com.branofen.android.structures.ShopSaleInfo;
import com.google.zxing.Result;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Acts as the scanner's DecodeCallback, so every successful decode arrives in onDecoded.
 */
public class QRScannerActivity extends BaseActivity implements DecodeCallback {

    private CodeScanner mCodeScanner;
    /**
     * Set from the "EXTRA_TYPE" intent extra, default 0; 1 takes the shop path, any other value
     * the general event path, both for the request and for which dialog is shown.
     */
    private int mType = 0;
    /**
     * True from an accepted decode until the result dialog is dismissed or the check is abandoned;
     * decodes arriving while it is true are dropped.
     */
    private boolean LOCK = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_scanner);
        commonInit();
    }

    @Override
    public void initView() {
        CodeScannerView scannerView = findViewById(R.id.scanner_view);
        mCodeScanner = new CodeScanner(this, scannerView);
        mCodeScanner.setCamera(CodeScanner.CAMERA_BACK);
        mCodeScanner.setFormats(CodeScanner.ALL_FORMATS);

        mCodeScanner.setAutoFocusEnabled(true);
        mCodeScanner.setAutoFocusMode(AutoFocusMode.SAFE);
        // CONTINUOUS mode keeps decoding after a hit, so the same code can reach onDecoded several
        // times in a row; LOCK filters the repeats.
        mCodeScanner.setScanMode(ScanMode.CONTINUOUS);
        mCodeScanner.setFlashEnabled(false);

        mCodeScanner.setDecodeCallback(this);
        // Tapping the scanner view restarts the preview, which is how scanning resumes on paths
        // that clear LOCK without showing a dialog.
        scannerView.setOnClickListener(view -> mCodeScanner.startPreview());

        mType = getIntent().getIntExtra("EXTRA_TYPE", 0);

        findViewById(R.id.layoutTest).setVisibility(View.GONE);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (mCodeScanner != null) {
            try {
                // Started on every resume because onPause releases the camera; failures are only
                // logged, so the activity stays open without a preview.
                mCodeScanner.startPreview();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (mCodeScanner != null) {
            try {
                // Releasing here frees the camera while the activity is not in front; onResume
                // acquires it again.
                mCodeScanner.releaseResources();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void activityFinish() {
        finish();
    }

    /**
     * Show check QR code result
     */
    private void showCheckQRCodeResultDialog(SaleInfo saleInfo, int resultCode) {
        // A null saleInfo means the check failed, and resultCode picks the message: refunded or
        // invalid code; any other code leaves the name text as inflated. With a record, an unset
        // used_at shows the valid icon with ticket name and price, while a set used_at shows the
        // already-checked-in time.
        Dialog dialog = new Dialog(this);
        View contentView = getLayoutInflater().inflate(R.layout.dialog_check_qrcode_result, null);

        // Hidden by default and shown again only in the branch that has a sale record.
        contentView.findViewById(R.id.txtTicketNumber).setVisibility(View.GONE);
        contentView.findViewById(R.id.txtResult).setVisibility(View.GONE);

        if (saleInfo == null) {
            ((ImageView) contentView.findViewById(R.id.imgResult)).setImageResource(R.drawable.ic_invalid);
            if (resultCode == App.RESULT_REFUNDED_TICKET) {
                setTextOnView(contentView.findViewById(R.id.txtUserName), getString(R.string.refunded));
            } else if (resultCode == App.RESULT_INVALID_QR_CODE) {
                setTextOnView(contentView.findViewById(R.id.txtUserName), getString(R.string.invalid_qr_code));
            }
        } else {
            contentView.findViewById(R.id.txtTicketNumber).setVisibility(View.VISIBLE);
            contentView.findViewById(R.id.txtResult).setVisibility(View.VISIBLE);
            setTextOnView(contentView.findViewById(R.id.txtTicketNumber), saleInfo.ticket_number);
            setTextOnView(contentView.findViewById(R.id.txtUserName), saleInfo.user_name);
            if (saleInfo.used_at == null) {
                ((ImageView) contentView.findViewById(R.id.imgResult)).setImageResource(R.drawable.ic_valid);
                if (saleInfo.use_coins) {
                    // Coin tickets show a decimal amount followed by the coins word, e.g.
                    // "name,<tab> amount coins"; others go through the currency formatter instead.
                    setTextOnView(contentView.findViewById(R.id.txtResult), String.format(Locale.ENGLISH, "%s,\t %s %s", saleInfo.ticket_name, ParseUtils.getDecimalFormat(saleInfo.ticket_price), getString(R.string.coins)));
                } else {
                    setTextOnView(contentView.findViewById(R.id.txtResult), String.format(Locale.ENGLISH, "%s,\t %s", saleInfo.ticket_name, CurrencyUtils.getCurrencyFormat(saleInfo.ticket_price, 1)));
                }
            } else {
                ((ImageView) contentView.findViewById(R.id.imgResult)).setImageResource(R.drawable.ic_invalid);
                // The displayed time comes from used_time, while used_at only decides which branch
                // runs.
                setTextOnView(contentView.findViewById(R.id.txtResult), String.format(Locale.ENGLISH, "%s %s", getString(R.string.already_checked_in), DateUtils.convertDateTime(saleInfo.used_time)));
            }
        }

        contentView.findViewById(R.id.layoutRoot).setOnClickListener(view -> dialog.dismiss());
        // Dismissal, by tapping the root layout or cancelling, is the normal point where scanning
        // resumes.
        dialog.setOnDismissListener(dialogInterface -> {
            LOCK = false;
            mCodeScanner.startPreview();
        });

        // The platform requires requestWindowFeature before setContentView, so this order must
        // stay.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation_2;
        }
        dialog.setCancelable(true);
        dialog.setContentView(contentView);
        dialog.show();

        // play sound
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // 2 is AudioManager.RINGER_MODE_NORMAL, so silent and vibrate modes skip the beep; the
        // success beep plays only for a record with no used_at, and every other case plays the
        // error beep.
        if (audioManager.getRingerMode() == 2) {
            MediaPlayer mp = MediaPlayer.create(this, (saleInfo != null && saleInfo.used_at == null) ? R.raw.beep_success : R.raw.beep_error);
            mp.start();
        }
    }

    /**
     * Show check QR code result
     */
    private void showCheckShopQRCodeResultDialog(ShopSaleInfo saleInfo, int resultCode) {
        // Shop variant of the dialog: the ticket number stays hidden, expired and refund-requested
        // codes get their own messages, and it shows price_name with paid_amount.
        Dialog dialog = new Dialog(this);
        View contentView = getLayoutInflater().inflate(R.layout.dialog_check_qrcode_result, null);

        contentView.findViewById(R.id.txtTicketNumber).setVisibility(View.GONE);
        contentView.findViewById(R.id.txtResult).setVisibility(View.GONE);

        if (saleInfo == null) {
            ((ImageView) contentView.findViewById(R.id.imgResult)).setImageResource(R.drawable.ic_invalid);
            if (resultCode == App.RESULT_REFUNDED_TICKET) {
                setTextOnView(contentView.findViewById(R.id.txtUserName), getString(R.string.refunded));
            } else if (resultCode == App.RESULT_INVALID_QR_CODE) {
                setTextOnView(contentView.findViewById(R.id.txtUserName), getString(R.string.invalid_qr_code));
            } else if (resultCode == App.RESULT_EXPIRED_CUPON) {
                setTextOnView(contentView.findViewById(R.id.txtUserName), getString(R.string.expired));
            } else if (resultCode == App.RESULT_REFUND_REQUESTED) {
                setTextOnView(contentView.findViewById(R.id.txtUserName), getString(R.string.refund_requested));
            }
        } else {
            contentView.findViewById(R.id.txtResult).setVisibility(View.VISIBLE);
            setTextOnView(contentView.findViewById(R.id.txtUserName), saleInfo.user_name);
            if (saleInfo.used_at == null) {
                ((ImageView) contentView.findViewById(R.id.imgResult)).setImageResource(R.drawable.ic_valid);
                if (saleInfo.use_coins) {
                    setTextOnView(contentView.findViewById(R.id.txtResult), String.format(Locale.ENGLISH, "%s,\t %s %s", saleInfo.price_name, ParseUtils.getDecimalFormat(saleInfo.paid_amount), getString(R.string.coins)));
                } else {
                    setTextOnView(contentView.findViewById(R.id.txtResult), String.format(Locale.ENGLISH, "%s,\t %s", saleInfo.price_name, CurrencyUtils.getCurrencyFormat(saleInfo.paid_amount, 1)));
                }
            } else {
                ((ImageView) contentView.findViewById(R.id.imgResult)).setImageResource(R.drawable.ic_invalid);
                setTextOnView(contentView.findViewById(R.id.txtResult), String.format(Locale.ENGLISH, "%s %s", getString(R.string.already_checked_in), DateUtils.convertDateTime(saleInfo.used_time)));
            }
        }

        contentView.findViewById(R.id.layoutRoot).setOnClickListener(view -> dialog.dismiss());
        dialog.setOnDismissListener(dialogInterface -> {
            LOCK = false;
            mCodeScanner.startPreview();
        });

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation_2;
        }
        dialog.setCancelable(true);
        dialog.setContentView(contentView);
        dialog.show();

        // play sound
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (audioManager.getRingerMode() == 2) {
            MediaPlayer mp = MediaPlayer.create(this, (saleInfo != null && saleInfo.used_at == null) ? R.raw.beep_success : R.raw.beep_error);
            mp.start();
        }
    }

    @Override
    public void onDecoded(@NonNull Result result) {
        // Decodes that arrive while a check is running or a result dialog is open are ignored
        // here.
        if (!LOCK) {
            runOnUiThread(() -> {
                LOCK = true;

                // make Vibrator for feedback
                Vibrator v;
                // Vibrates for 200 ms only when the VIBRATE permission is granted.
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.VIBRATE) == PackageManager.PERMISSION_GRANTED) {
                    v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                    if (v != null) {
                        v.vibrate(200);
                    }
                }

                // The camera is stopped and released for the duration of the request; the dialog's
                // dismiss listener starts it again.
                mCodeScanner.stopPreview();
                mCodeScanner.releaseResources();

                showProgressDialog();
                checkQRCodeTask(result.getText());
            });
        }
    }

    /**
     * check QRCode value
     */
    private void checkQRCodeTask(String qrcode) {
        // An empty decode aborts with a toast; LOCK is cleared but the preview stays stopped until
        // the view is tapped or the activity resumes.
        if (TextUtils.isEmpty(qrcode)) {
            hideProgressDialog();
            showToast(R.string.alert_unexpected_error);
            LOCK = false;
            return;
        }

        Map<String, Object> params = new HashMap<>();
        // The request always carries type, organizer_id and qrcode, plus item_id for shop or
        // event_id for general.
        params.put("type", mType);
        if (mType == 1) { // Shop
            // Shop checks need a stored current shop item with a non-empty item_id; without one
            // the check aborts like an empty code.
            ShopItemInfo curShopItemInfo = PaperUtils.getCurShopItemInfo();
            if (curShopItemInfo == null || TextUtils.isEmpty(curShopItemInfo.item_id)) {
                hideProgressDialog();
                showToast(R.string.alert_unexpected_error);
                LOCK = false;
                return;
            }
            params.put("item_id", curShopItemInfo.item_id);
        } else { // General
            // General checks need a stored current event with a non-empty event_id, or they abort
            // the same way.
            MediaInfo curEventInfo = PaperUtils.getCurEventInfo();
            if (curEventInfo == null || TextUtils.isEmpty(curEventInfo.event_id)) {
                hideProgressDialog();
                showToast(R.string.alert_unexpected_error);
                LOCK = false;
                return;
            }
            params.put("event_id", curEventInfo.event_id);
        }

        params.put("organizer_id", Global.myId);
        params.put("qrcode", qrcode);

        showProgressDialog();
        // On success, data is parsed from its JSON text into ShopSaleInfo or SaleInfo and shown
        // with result code 0. On failure, data is treated as the result code only if it is an
        // Integer, otherwise -1.
        mApp.callFunctionTask("checkQRCode", params, (result, data) -> {
            hideProgressDialog();

            if (result) {
                if (mType == 1) {
                    ShopSaleInfo shopSaleInfo = ParseUtils.parseJsonObject(data.toString(), ShopSaleInfo.class);
                    showCheckShopQRCodeResultDialog(shopSaleInfo, 0);
                } else {
                    SaleInfo saleInfo = ParseUtils.parseJsonObject(data.toString(), SaleInfo.class);
                    showCheckQRCodeResultDialog(saleInfo, 0);
                }
            } else {
                int resultCode = -1;
                if (data instanceof Integer)
                    resultCode = (int) data;

                // Only these four codes produce a dialog with a null record. Any other code, such
                // as -1, just clears LOCK with no feedback, leaving the preview stopped until it
                // is restarted.
                if (resultCode == App.RESULT_REFUNDED_TICKET || resultCode == App.RESULT_INVALID_QR_CODE || resultCode == App.RESULT_EXPIRED_CUPON || resultCode == App.RESULT_REFUND_REQUESTED) {
                    if (mType == 1) {
                        showCheckShopQRCodeResultDialog(null, resultCode);
                    } else {
                        showCheckQRCodeResultDialog(null, resultCode);
                    }
                } else {
                    LOCK = false;
                }
            }
        });
    }
}
