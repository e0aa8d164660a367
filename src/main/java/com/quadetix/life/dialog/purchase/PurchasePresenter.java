/*
 * Presents the in-app purchase items in a dialog and starts a purchase or restore when one is
 * picked. Call bind before setBillingManager: the SKU query starts only when a view is already
 * bound. The query callback gets the owned purchases, picks a purpose for each PurchaseItem and
 * pushes it to the view. The purpose map, filled only there, decides what buy does with an item.
 */
package com.quadetix.life.dialog.purchase;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponse;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.Purchase.PurchasesResult;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.quadetix.life.Settings;
import com.quadetix.life.billing.BillingConstants;
import com.quadetix.life.billing.BillingManager;
import com.quadetix.life.billing.PurchaseItem;
import com.quadetix.life.model.StarLimitRules;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

public class PurchasePresenter {

  /**
   * How an item is shown and whether buy acts on it: only PRICE and RESTORE start a billing
   * action.
   */
  private enum PurchaseItemPurpose {
    UNAVAILABLE, PRICE, RESTORE, BOUGHT
  }

  /**
   * Null after drop, so a SKU response that arrives later is ignored by the callback.
   */
  private PurchaseView view;

  private final Settings settings;
  private final StarLimitRules starLimitRules = new StarLimitRules();
  /**
   * Empty until a query succeeds, and left empty after a failed one, so in that state buy finds no
   * purpose and does nothing.
   */
  private final Map<PurchaseItem, PurchaseItemPurpose> purchaseItemPurposeMap = new HashMap<>();

  private BillingManager billingManager;

  public PurchasePresenter(Settings settings) {
    this.settings = settings;
  }

  /**
   * Only shows the loading state; it does not start a query.
   */
  public void bind(PurchaseView view) {
    this.view = view;
    view.showLoading(true);
  }

  public void drop() {
    this.view = null;
  }

  public void setBillingManager(BillingManager billingManager) {
    this.billingManager = billingManager;
    if (view != null && billingManager != null) {
      querySkuDetails();
    }
  }

  /**
   * Items whose purpose is UNAVAILABLE, BOUGHT or unknown are ignored; both actions close the view
   * and need billingManager and view to be set.
   */
  public void buy(PurchaseItem purchaseItem) {
    PurchaseItemPurpose purchaseItemPurpose = purchaseItemPurposeMap.get(purchaseItem);
    if (purchaseItemPurpose == PurchaseItemPurpose.PRICE) {
      billingManager.initiatePurchaseFlow(purchaseItem.sku(), null, purchaseItem.skuType());
      view.goBack();
    } else if (purchaseItemPurpose == PurchaseItemPurpose.RESTORE) {
      billingManager.restorePurchases();
      view.goBack();
    }
  }

  /**
   * Runs one query for INAPP SKUs; the callback then asks billingManager for the owned purchases
   * and combines both results.
   */
  private void querySkuDetails() {
    this.billingManager.querySkuDetailsAsync(BillingClient.SkuType.INAPP, BillingConstants.getSkuList(BillingClient.SkuType.INAPP),
            new SkuDetailsResponseListener() {
              @Override
              public void onSkuDetailsResponse(SkuDetails.SkuDetailsResult result) {
                if (view != null) {
                  Timber.d("result.getResponseCode() "+result.getResponseCode());
                  Timber.d("result.getSkuDetailsList() "+result.getSkuDetailsList());
                  PurchasesResult purchasesResult = billingManager.queryPurchases();
                  // Both items start as unavailable before the outcome is known, so a failed query
                  // leaves neither one buyable in the view.
                  view.setPurchaseItemUnavailable(PurchaseItem.FIVE_STARS);
                  view.setPurchaseItemUnavailable(PurchaseItem.UNLIMITED_STARS);
                  // Drops purposes from an earlier response so buy never acts on stale data.
                  purchaseItemPurposeMap.clear();
                  // Needs an OK SKU response with at least one entry and an OK purchases response;
                  // otherwise the dialog shows an error and closes.
                  if (result.getResponseCode() == BillingResponse.OK
                          && result.getSkuDetailsList().size() > 0
                          && purchasesResult.getResponseCode() == BillingResponse.OK) {
                    view.showLoading(false);
                    for (PurchaseItem item : PurchaseItem.values()) {
                      PurchaseItemPurpose purpose = getItemPurpose(item, result.getSkuDetailsList(), purchasesResult.getPurchasesList());
                      if (purpose == PurchaseItemPurpose.PRICE) {
                        view.setPurchaseItemPrice(item, getItemPrice(item, result.getSkuDetailsList()));
                      } else if (purpose == PurchaseItemPurpose.UNAVAILABLE) {
                        view.setPurchaseItemUnavailable(item);
                      } else if (purpose == PurchaseItemPurpose.RESTORE) {
                        view.setPurchaseItemNeedsRestoring(item);
                      } else if (purpose == PurchaseItemPurpose.BOUGHT) {
                        view.setPurchaseItemAlreadyBought(item);
                      }
                      purchaseItemPurposeMap.put(item, purpose);
                    }
                  } else {
                    view.showGenericError();
                    view.goBack();
                  }
                }
              }
            });
  }

  /**
   * Returns the price of the first SKU entry whose id matches the item, or null when none does;
   * callers take null to mean unavailable.
   */
  private String getItemPrice(PurchaseItem purchaseItem, List<SkuDetails> skuDetails) {
    String price = null;
    for (SkuDetails skuDetail : skuDetails) {
      if (skuDetail.getSku().equals(purchaseItem.sku())) {
        price = skuDetail.getPrice();
        break;
      }
    }
    return price;
  }

  /**
   * Example: an item that has a price and appears in the owned purchases, but whose star limit in
   * settings is not applied, gets RESTORE, so buy calls restorePurchases.
   */
  private PurchaseItemPurpose getItemPurpose(PurchaseItem purchaseItem, List<SkuDetails> skuDetails, List<Purchase> purchases) {
    PurchaseItemPurpose purpose;
    String price = getItemPrice(purchaseItem, skuDetails);
    if (price == null) {
      purpose = PurchaseItemPurpose.UNAVAILABLE;
    } else {
      boolean bought = false;
      // No break here: any matching purchase marks the item as bought.
      for (Purchase purchase : purchases) {
        if (purchase.getSku().equals(purchaseItem.sku())) {
          bought = true;
        }
      }

      if (!bought) {
        purpose = PurchaseItemPurpose.PRICE;
      } else {
        // Bought but not reflected in the current star limit: needs restoring
        boolean applied = starLimitRules.isApplied(purchaseItem, settings.getStarPatternsLimit());
        purpose = applied ? PurchaseItemPurpose.BOUGHT : PurchaseItemPurpose.RESTORE;
      }
    }
    return purpose;
  }

}
