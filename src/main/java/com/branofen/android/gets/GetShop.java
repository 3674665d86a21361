/*
 * Mirrors shop data for an item, a coupon or a buyer from Firestore into PaperUtils storage. Each
 * method registers a live query. On every successful snapshot it rebuilds the whole result from
 * the snapshot's documents, writes it under the same key the query was filtered by, then calls the
 * matching App completion listener if one is set. Documents that fail to convert are logged and
 * left out; a snapshot with an error changes nothing and notifies no one. Callers hold the
 * returned ListenerRegistration and must remove it to stop the updates.
 */
package com.branofen.android.gets;

import com.branofen.android.App;
import com.branofen.android.global.Global;
import com.branofen.android.global.PaperUtils;
import com.branofen.android.structures.CoinTransactionInfo;
import com.branofen.android.structures.ShopCartInfo;
import com.branofen.android.structures.ShopPriceInfo;
import com.branofen.android.structures.ShopSaleInfo;
import com.branofen.android.structures.WithdrawInfo;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GetShop {

    public static ListenerRegistration getShopPriceListTask(App app, String itemId) {
        // No orderBy is applied, so prices are stored in the order Firestore returns them; an item
        // with no price documents stores an empty list.
        return app.mFirebaseFirestore.collection("shop_price").whereEqualTo("item_id", itemId).addSnapshotListener((documentSnapshots, e) -> {
            if (e == null && documentSnapshots != null) {
                List<ShopPriceInfo> shopPriceList = new ArrayList<>();
                for (DocumentSnapshot documentSnapshot : documentSnapshots.getDocuments()) {
                    try {
                        // toObject maps fields onto ShopPriceInfo; a mapping failure only loses
                        // that one document.
                        final ShopPriceInfo shopPriceInfo = documentSnapshot.toObject(ShopPriceInfo.class);
                        if (shopPriceInfo != null) {
                            shopPriceList.add(shopPriceInfo);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                PaperUtils.setShopPriceList(itemId, shopPriceList);
                if (app.mGetShopPriceListListener != null) {
                    app.mGetShopPriceListListener.onComplete();
                }
            }
        });
    }

    public static ListenerRegistration getShopSaleListTask(App app, String itemId) {
        // Sales for the item come back newest created_at first, and that order is kept in the
        // stored list.
        return app.mFirebaseFirestore.collection("shop_sale").whereEqualTo("item_id", itemId).
                orderBy("created_at", Query.Direction.DESCENDING).addSnapshotListener((documentSnapshots, e) -> {
                    if (e == null && documentSnapshots != null) {
                        List<ShopSaleInfo> shopSaleList = new ArrayList<>();
                        for (DocumentSnapshot documentSnapshot : documentSnapshots.getDocuments()) {
                            try {
                                final ShopSaleInfo shopSaleInfo = documentSnapshot.toObject(ShopSaleInfo.class);
                                if (shopSaleInfo != null) {
                                    shopSaleList.add(shopSaleInfo);
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                        // The stored list is replaced wholesale, so a sale removed in Firestore
                        // disappears from the cache on the next snapshot.
                        PaperUtils.setShopSaleList(itemId, shopSaleList);
                        if (app.mGetShopSaleListListener != null) {
                            app.mGetShopSaleListListener.onComplete();
                        }
                    }
                });
    }
    
    public static ListenerRegistration getShopWithdrawListTask(App app, String itemId) {
        // This reads the same withdraw collection as the event withdrawals but filters by item_id
        // and stores under the item key, so the two caches stay separate.
        return app.mFirebaseFirestore.collection("withdraw").whereEqualTo("item_id", itemId).addSnapshotListener((documentSnapshots, e) -> {
            if (e == null && documentSnapshots != null) {
                List<WithdrawInfo> withdrawList = new ArrayList<>();
                for (DocumentSnapshot documentSnapshot : documentSnapshots.getDocuments()) {
                    try {
                        final WithdrawInfo withdrawInfo = documentSnapshot.toObject(WithdrawInfo.class);
                        if (withdrawInfo != null) {
                            withdrawList.add(withdrawInfo);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                PaperUtils.setShopWithdrawList(itemId, withdrawList);
                if (app.mGetShopWithdrawListListener != null) {
                    app.mGetShopWithdrawListListener.onComplete();
                }
            }
        });
    }

    public static ListenerRegistration getShopCoinTransactionListTask(App app, String cuponId) {
        // Global.myId is read when the query is built, so the listener keeps following the user
        // who was signed in at that moment. Results are cached under the coupon id alone, not
        // under the user.
        return app.mFirebaseFirestore.collection("coin_transaction").whereEqualTo("user_id", Global.myId).whereEqualTo("type", CoinTransactionInfo.TYPE_SELL_CUPON).whereEqualTo("target_id", cuponId).orderBy("created_at", Query.Direction.DESCENDING).addSnapshotListener((documentSnapshots, e) -> {
            if (e == null && documentSnapshots != null) {
                List<CoinTransactionInfo> shopCoinTransactionList = new ArrayList<>();
                for (DocumentSnapshot documentSnapshot : documentSnapshots.getDocuments()) {
                    try {
                        final CoinTransactionInfo coinTransactionInfo = documentSnapshot.toObject(CoinTransactionInfo.class);
                        if (coinTransactionInfo != null) {
                            shopCoinTransactionList.add(coinTransactionInfo);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                PaperUtils.setShopCoinTransactionList(cuponId, shopCoinTransactionList);
                // onComplete takes no arguments, so the listener is not told which coupon changed
                // and has to look up the coupon it cares about.
                if (app.mGetShopCoinTransactionListListener != null) {
                    app.mGetShopCoinTransactionListListener.onComplete();
                }
            }
        });
    }

    /**
     * Fetches this buyer's non-deleted sales for several coupons in one whereIn query, then splits
     * them by item_id and writes one stored list per coupon.
     */
    public static ListenerRegistration getPurchasedCuponListTask(App app, String buyerId, List<String> cuponIds) {
        return app.mFirebaseFirestore.collection("shop_sale").whereEqualTo("is_deleted", false).whereEqualTo("buyer_id", buyerId).whereIn("item_id", cuponIds)
                .addSnapshotListener((documentSnapshots, e) -> {
                    if (e == null && documentSnapshots != null) {
                        final HashMap<String, List<ShopSaleInfo>> saleMap = new HashMap<>();
                        // Seeding the map with every requested id is what gives a coupon with no
                        // sales an empty list instead of leaving an older stored one in place. For
                        // example, cuponIds A and B with two sales of A store two entries under A
                        // and an empty list under B.
                        for (String cuponId : cuponIds) saleMap.put(cuponId, new ArrayList<>());
                        for (DocumentSnapshot documentSnapshot : documentSnapshots.getDocuments()) {
                            try {
                                final ShopSaleInfo shopSaleInfo = documentSnapshot.toObject(ShopSaleInfo.class);
                                if (shopSaleInfo != null) {
                                    List<ShopSaleInfo> list = saleMap.get(shopSaleInfo.item_id);
                                    // If item_id is not one of the seeded keys, a new list is
                                    // started so the sale is still kept and written.
                                    if (list == null) {
                                        list = new ArrayList<>();
                                    }
                                    list.add(shopSaleInfo);
                                    saleMap.put(shopSaleInfo.item_id, list);
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                        // Every coupon asked for is written; one with no matching sale gets an
                        // empty list.
                        for (String cuponId: saleMap.keySet()) {
                            PaperUtils.setPurchasedCuponList(buyerId, cuponId, saleMap.get(cuponId));
                        }
                        // A single completion call follows all the per-coupon writes, so the
                        // listener sees every requested coupon already updated.
                        if (app.mGetPurchasedCuponListListener != null) {
                            app.mGetPurchasedCuponListListener.onComplete();
                        }
                    }
                });
    }

    public static ListenerRegistration getShopCartListTask(App app, String buyerId) {
        // Cart entries are stored under the buyer id, with no ordering applied.
        return app.mFirebaseFirestore.collection("shop_cart").whereEqualTo("buyer_id", buyerId).addSnapshotListener((documentSnapshots, e) -> {
            if (e == null && documentSnapshots != null) {
                List<ShopCartInfo> shopCartList = new ArrayList<>();
                for (DocumentSnapshot documentSnapshot : documentSnapshots.getDocuments()) {
                    try {
                        final ShopCartInfo shopCartInfo = documentSnapshot.toObject(ShopCartInfo.class);
                        if (shopCartInfo != null) {
                            shopCartList.add(shopCartInfo);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                PaperUtils.setShopCartList(buyerId, shopCartList);
                if (app.mGetShopCartListListener != null) {
                    app.mGetShopCartListListener.onComplete();
                }
            }
        });
    }
}
