/*
 * Shows a purchased shop coupon in a dialog with no title bar. The dialog draws a QR code from the
 * sale's code string, the item name and address, the price and the amount paid (in coins or in
 * converted currency), any discount, the validity period and the creation time. The constructor
 * only stores its arguments, and onCreate fills the views through initView once the layout is set.
 * On every close the dismiss listener hides the close button, saves the coupon layout as a JPEG
 * named by the sale id, asks the media scanner to index it, and then notifies the caller.
 */
package com.branofen.android.dialogs;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.branofen.android.R;
import com.branofen.android.activities.BaseActivity;
import com.branofen.android.global.CurrencyUtils;
import com.branofen.android.global.DateUtils;
import com.branofen.android.global.MediaUtils;
import com.branofen.android.global.ParseUtils;
import com.branofen.android.structures.ShopItemInfo;
import com.branofen.android.structures.ShopSaleInfo;

import java.util.Locale;

import net.glxn.qrgen.android.QRCode;

public class ShopQRCodeDialog extends Dialog {
    /**
     * Optional; when null, closing still saves the snapshot but notifies no one.
     */
    private MyDismissListener mListener;
    private BaseActivity mActivity;
    private ShopItemInfo mItemInfo;
    private ShopSaleInfo mSaleInfo;

    public ShopQRCodeDialog(BaseActivity activity, ShopItemInfo itemInfo,
                            ShopSaleInfo saleInfo, MyDismissListener listener) {
        super(activity);
        mActivity = activity;
        mItemInfo = itemInfo;
        mSaleInfo = saleInfo;
        mListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because Android rejects window feature requests once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        if(getWindow() != null) {
            // A transparent window background removes the default dialog frame, so only the
            // inflated layout is seen.
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            getWindow().getAttributes().windowAnimations = R.style.DialogAnimation_1;
        }
        setContentView(R.layout.dialog_shop_qr_code);

        setCancelable(true);
        initView();
    }

    private void initView() {
        // The code is always rendered at 1000x1000 pixels, whatever size the ImageView has; the
        // ImageView does the scaling.
        Bitmap myBitmap = QRCode.from(mSaleInfo.qrcode).withSize(1000,1000).bitmap();
        ImageView qrCodeView = findViewById(R.id.imgQRCode);
        qrCodeView.setImageBitmap(myBitmap);

        // The coin widgets start hidden and are shown again only in the coin-paid branch below.
        findViewById(R.id.imgCoin).setVisibility(View.GONE);
        findViewById(R.id.txtCoinCount).setVisibility(View.GONE);

        ((TextView)findViewById(R.id.txtItemName)).setText(mItemInfo.item_name);
        ((TextView)findViewById(R.id.txtItemAddress)).setText(mItemInfo.item_address);
        ((TextView)findViewById(R.id.txtPriceName)).setText(mSaleInfo.price_name);
        // With a positive price, the original price is shown struck through above the paid amount.
        // With zero or a negative price, the price line is hidden and the paid amount shows the
        // currency format of 0.
        if(mSaleInfo.item_price > 0) {
            TextView txtPrice = findViewById(R.id.txtItemPrice);
            txtPrice.setVisibility(View.VISIBLE);
            txtPrice.setText(CurrencyUtils.getCurrencyFormat(mSaleInfo.item_price, 1));
            txtPrice.setPaintFlags(txtPrice.getPaintFlags()| Paint.STRIKE_THRU_TEXT_FLAG);

            if(mSaleInfo.use_coins) {
                findViewById(R.id.imgCoin).setVisibility(View.VISIBLE);
                findViewById(R.id.txtCoinCount).setVisibility(View.VISIBLE);
                findViewById(R.id.txtPaidAmount).setVisibility(View.GONE);
                ((TextView)findViewById(R.id.txtCoinCount)).setText(ParseUtils.getDecimalFormat((int)mSaleInfo.paid_amount));
            }
            else {
                ((TextView)findViewById(R.id.txtPaidAmount)).setText(String.format(Locale.getDefault(), "%s%s", CurrencyUtils.getCurrencySymbolFromCode(mSaleInfo.currency_code), ParseUtils.getDecimalFormat(mSaleInfo.paid_amount * mSaleInfo.forex_rate)));
            }
        }
        else {
            findViewById(R.id.txtItemPrice).setVisibility(View.GONE);
            ((TextView)findViewById(R.id.txtPaidAmount)).setText(CurrencyUtils.getCurrencyFormat(0, 1));
        }

        // item_discount is a fraction; 0.25 becomes "25%" and the cast truncates, so 0.155 shows
        // 15%.
        if(mSaleInfo.item_discount > 0) {
            findViewById(R.id.txtDiscount).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.txtDiscount)).setText(String.format(Locale.getDefault(), "%d%% %s", (int) (mSaleInfo.item_discount * 100), mActivity.getString(R.string.discount)));
        }
        else {
            findViewById(R.id.txtDiscount).setVisibility(View.GONE);
        }
        ((TextView)findViewById(R.id.txtValidDays)).setText(String.format(Locale.getDefault(), "%s : %s", mActivity.getString(R.string.valid_days), String.format(mActivity.getString(R.string._days), mSaleInfo.valid_days)));
        ((TextView)findViewById(R.id.txtCreatedAt)).setText(DateUtils.convertDateTime(mSaleInfo.created_at));

        findViewById(R.id.btnClose).setOnClickListener(v->{
            dismiss();
        });

        // On dismiss, save a snapshot of the coupon to the gallery
        setOnDismissListener(dialogInterface -> {
            // The close button is hidden before capture so it does not appear in the saved image;
            // this runs for the button, back and outside-tap alike.
            findViewById(R.id.btnClose).setVisibility(View.GONE);

            String filePath = String.format(Locale.ENGLISH, "%s%s.jpg", MediaUtils.getDirectoryPath("/BranoFen/QRCodes/"), mSaleInfo.sale_id);
            Bitmap saveBitmap = MediaUtils.getBitmapFromView(findViewById(R.id.layoutQRCode));
            MediaUtils.saveBitmapToFile(saveBitmap, filePath);

            // Indexing makes the new file visible to gallery apps; the completion callback does
            // nothing.
            MediaScannerConnection.scanFile(mActivity, new String[]{filePath},
                    null,
                    (path, uri) -> {
                    });

            // Called only after the save and scan request, so the caller is told after the
            // snapshot step.
            if(mListener != null)
                mListener.onDismiss();
        });
        // Raises this view above its siblings in the same parent.
        findViewById(R.id.imgOfficialCupon).bringToFront();
    }

    /**
     * Called once per close of the dialog, after the snapshot is written.
     */
    public interface MyDismissListener {
        void onDismiss();
    }
}
