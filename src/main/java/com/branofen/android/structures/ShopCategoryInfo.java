/*
 * Shop category with its item count, update time and a transient icon resource that defaults to
 * R.drawable.ic_shop_etc.
 */
package com.branofen.android.structures;

import com.branofen.android.R;
import com.google.firebase.Timestamp;

public class ShopCategoryInfo {

    public String category = "";
    public int item_count = 0;
    public Timestamp updated_at = null;

    public transient int icon_res_id = R.drawable.ic_shop_etc ;

    public ShopCategoryInfo() {}
    /**
     * Sets the name and icon; item_count is set to 0, which is also its default.
     */
    public ShopCategoryInfo(String category_, int image_res_id) {
        category = category_;
        item_count = 0;
        icon_res_id = image_res_id;
    }

}
