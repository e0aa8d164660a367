/*
 * Tests how PurchasePresenter labels the two purchase items from what BillingManager reports and
 * from the stored star limit. A fake PurchaseView records the last label of each item and counts
 * generic errors and go-back calls. Each show builds a fresh presenter, binds the view and only
 * then hands it a billing manager. The test purchases set on BillingClient and the Settings
 * instance carry over from one step to the next, so the order of the assertions matters.
 */
package com.quadetix.life.dialog.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.quadetix.life.Settings;
import com.quadetix.life.billing.BillingManager;
import com.quadetix.life.billing.PurchaseItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PurchasePresenterTest {

    private final Settings settings = Settings.getInstance(RuntimeEnvironment.getApplication());
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * Each delivery of verified purchases is copied in, so the test can count deliveries and see
     * which purchases passed.
     */
    private final List<List<Purchase>> verified = new ArrayList<>();
    private final BillingManager.BillingUpdatesListener updates = new BillingManager.BillingUpdatesListener() {
        @Override
        public void onBillingClientSetupFinished() {
        }

        @Override
        public void onPurchasesUpdated(List<Purchase> purchases) {
            verified.add(new ArrayList<>(purchases));
        }
    };

    @Test
    public void eachItemShowsAsPriceRestoreOrBoughtFromThePurchasesAndTheLimit() throws Exception {
        // With no purchases and the limit at two, both items show their prices.
        assertEquals("$0.99 $1.99", show(new BillingManager(activity, updates)).states());

        BillingClient.setTestPurchases(purchase("five_stars"));
        // A reported five-star purchase needs restoring while the limit is still two. Once the
        // limit is five, the same purchase counts as bought.
        assertEquals("restore $1.99", show(new BillingManager(activity, updates)).states());
        settings.setStarPatternsLimit(5);
        assertEquals("bought $1.99", show(new BillingManager(activity, updates)).states());

        BillingClient.setTestPurchases(purchase("five_stars"), purchase("unlimited_stars"));
        // The limit of five covers the five-star item, but only an unlimited limit covers the
        // other, so that one needs restoring.
        assertEquals("bought restore", show(new BillingManager(activity, updates)).states());
        View view = show(new BillingManager(activity, updates));
        // Restoring goes back once and delivers a single update. Its list is empty because neither
        // purchase's signature verifies.
        view.presenter.buy(PurchaseItem.UNLIMITED_STARS);
        // Restoring re-reads both purchases, and neither passes the app's placeholder key.
        assertEquals(1, view.backs);
        assertEquals(Collections.singletonList(Collections.<Purchase>emptyList()), verified);
        // A limit of -1 is unlimited, so both items count as bought.
        settings.setStarPatternsLimit(-1);
        assertEquals("bought bought", show(new BillingManager(activity, updates)).states());
    }

    @Test
    public void itemsTheStoreLacksAreUnavailableAndNoItemsAtAllIsAnError() {
        // The store is asked only for the first sku, so the unlimited item gets no details and is
        // unavailable. Buying it does nothing, while buying five stars ends in one go-back.
        View view = show(askingFor(1));
        assertEquals("$0.99 unavailable", view.states());
        view.presenter.buy(PurchaseItem.UNLIMITED_STARS);
        assertEquals(0, view.backs);
        view.presenter.buy(PurchaseItem.FIVE_STARS);
        assertEquals(1, view.backs);

        // Asking for no skus at all gives one generic error and one go-back. Later buys change
        // neither the go-back count nor the limit of two.
        view = show(askingFor(0));
        assertEquals(1, view.errors);
        assertEquals(1, view.backs);
        view.presenter.buy(PurchaseItem.FIVE_STARS);
        assertEquals(1, view.backs);
        assertEquals(2, settings.getStarPatternsLimit());
    }

    private View show(BillingManager billingManager) {
        View view = new View();
        view.presenter = new PurchasePresenter(settings);
        // The view is bound before the manager is set, so it is in place when the manager's
        // results reach the presenter.
        view.presenter.bind(view);
        view.presenter.setBillingManager(billingManager);
        return view;
    }

    /** A manager that asks the store for only the first skus of the app's list. */
    private BillingManager askingFor(final int skus) {
        return new BillingManager(activity, updates) {
            @Override
            public void querySkuDetailsAsync(String itemType, List<String> skuList, SkuDetailsResponseListener listener) {
                // The sub-list is copied into a new list; skus must not exceed the list's size, or
                // subList throws.
                super.querySkuDetailsAsync(itemType, new ArrayList<>(skuList.subList(0, skus)), listener);
            }
        };
    }

    private static Purchase purchase(String sku) throws Exception {
        // Every test purchase carries the same fixed signature, which fails verification. Such a
        // purchase therefore only counts as bought when the stored limit already covers it.
        return new Purchase("{\"productId\":\"" + sku + "\"}", "c2lnbmF0dXJl");
    }

    /**
     * Keeps only the latest label per item in an EnumMap, so a later call overwrites an earlier
     * one for the same item.
     */
    private static class View implements PurchaseView {
        private PurchasePresenter presenter;
        private final Map<PurchaseItem, String> items = new EnumMap<>(PurchaseItem.class);
        private boolean loading;
        private int errors;
        private int backs;

        /**
         * Lists the five-star item first, then the unlimited one. An item that got no label prints
         * as "null", and loading must have ended before the states are read.
         */
        String states() {
            assertFalse(loading);
            return items.get(PurchaseItem.FIVE_STARS) + " " + items.get(PurchaseItem.UNLIMITED_STARS);
        }

        @Override
        public void showLoading(boolean show) {
            loading = show;
        }

        @Override
        public void setPurchaseItemPrice(PurchaseItem purchaseItem, String price) {
            items.put(purchaseItem, price);
        }

        @Override
        public void setPurchaseItemUnavailable(PurchaseItem purchaseItem) {
            items.put(purchaseItem, "unavailable");
        }

        @Override
        public void setPurchaseItemNeedsRestoring(PurchaseItem purchaseItem) {
            items.put(purchaseItem, "restore");
        }

        @Override
        public void setPurchaseItemAlreadyBought(PurchaseItem purchaseItem) {
            items.put(purchaseItem, "bought");
        }

        @Override
        public void showGenericError() {
            errors++;
        }

        @Override
        public void goBack() {
            backs++;
        }
    }
}
