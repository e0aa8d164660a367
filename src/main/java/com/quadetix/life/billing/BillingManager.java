/*
 * Wraps the Play Billing client for one activity: the constructor builds the client and starts a
 * connection, and a successful setup sets the connected flag and tells the updates listener that
 * setup finished. Requests for SKU details and purchase flows are wrapped as Runnables and go
 * through executeServiceRequest, which runs them at once when connected, or otherwise reconnects
 * and runs them after a successful setup. Purchase results, whether pushed by the client or pulled
 * through restorePurchases, pass through the same signature check before the verified ones reach
 * the updates listener.
 */
package com.quadetix.life.billing;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponse;
import com.android.billingclient.api.BillingClient.SkuType;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import timber.log.Timber;

/**
 * Handles all the interactions with Play Store (via Billing library), maintains connection to it
 * through BillingClient and caches temporary states/data if needed
 */
public class BillingManager {

  /**
   * Used as the context that builds the client and as the host of the purchase flow screen.
   */
  private final Activity activity;

  private BillingClient billingClient;

  /**
   * Reused across updates: it is cleared and refilled on each OK result, and this same list object
   * is what the updates listener receives.
   */
  private final List<Purchase> currentPurchases = new ArrayList<>();

  /**
   * True if billing service is connected now.
   */
  private boolean isServiceConnected = false;

  private final Set<String> tokensToBeConsumed = new HashSet<>();

  /** A reference to BillingUpdatesListener where we will inform about updates */
  private final BillingUpdatesListener billingUpdatesListener;

  /**
   * Implemented by the owner; setup finished fires only after a connection whose setup reports OK.
   */
  public interface BillingUpdatesListener {

    void onBillingClientSetupFinished();

    void onPurchasesUpdated(List<Purchase> purchases);

  }

  /**
   * Listener to the updated purchase events
   */
  private PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {

    @Override
    public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
      Timber.d("+ onPurchasesUpdated");
      Timber.d("responseCode " + responseCode);
      Timber.d("purchases " + purchases);

      // Only OK replaces the stored purchases; a cancel or any other code keeps the previous list
      // and does not notify the listener.
      if (responseCode == BillingResponse.OK) {
        currentPurchases.clear();

        // Purchases whose signature fails are dropped, so three returned purchases with one bad
        // signature leave a list of two for the listener.
        for (Purchase purchase : purchases) {
          // verify signature
          if (!verifyValidSignature(purchase.getOriginalJson(), purchase.getSignature())) {
            Timber.w("Got a purchase: " + purchase + "; but signature is bad. Skipping...");
            continue;
          }

          Timber.d("Got a verified purchase: " + purchase);

          currentPurchases.add(purchase);
        }

        billingUpdatesListener.onPurchasesUpdated(currentPurchases);
      } else if (responseCode == BillingResponse.USER_CANCELED) {
        Timber.i("onPurchasesUpdated() - user cancelled the purchase flow - skipping");
      } else {
        Timber.w("onPurchasesUpdated() got unknown resultCode: " + responseCode);
      }

      Timber.d("- onPurchasesUpdated");
    }
  };

  public BillingManager(Activity activity, final BillingUpdatesListener updatesListener) {
    Timber.d("Creating the manager.");

    this.activity = activity;

    billingClient = new BillingClient.Builder(activity).setListener(purchasesUpdatedListener).build();
    billingUpdatesListener = updatesListener;

    startServiceConnection(new Runnable() {
      @Override
      public void run() {
        BillingManager.this.billingUpdatesListener.onBillingClientSetupFinished();
      }
    });
  }

  /**
   * Queries owned in-app purchases synchronously and feeds the result through the same listener as
   * pushed updates, so verification and notification are shared.
   */
  public void restorePurchases() {
    Purchase.PurchasesResult purchasesResult = queryPurchases();

    purchasesUpdatedListener.onPurchasesUpdated(purchasesResult.getResponseCode(),
        purchasesResult.getPurchasesList());
  }

  private void startServiceConnection(final Runnable executeOnSuccess) {
    billingClient.startConnection(new BillingClientStateListener() {
      @Override
      public void onBillingSetupFinished(int billingResponseCode) {
        // A non-OK setup leaves the flag unchanged and never runs the pending runnable, so a
        // queued request is lost.
        if (billingResponseCode == BillingResponse.OK) {
          isServiceConnected = true;

          if (executeOnSuccess != null) {
            executeOnSuccess.run();
          }
        }
      }

      @Override
      public void onBillingServiceDisconnected() {
        // Later requests then trigger a new connection attempt in executeServiceRequest.
        isServiceConnected = false;
      }
    });
  }

  public void destroy() {
    Timber.d("Destroying the manager.");

    // The client is ended and cleared only when it reports ready; otherwise the reference is kept.
    if (billingClient != null && billingClient.isReady()) {
      billingClient.endConnection();
      billingClient = null;
    }
  }

  /**
   * The result arrives asynchronously and is passed unchanged to the given listener.
   */
  public void querySkuDetailsAsync(final String itemType, final List<String> skuList,
      final SkuDetailsResponseListener listener) {
    Runnable queryRequest = new Runnable() {
      @Override
      public void run() {
        // Creating a runnable from the request to use it inside our connection retry policy below
        billingClient.querySkuDetailsAsync(itemType, skuList,
            new SkuDetailsResponseListener() {
              @Override
              public void onSkuDetailsResponse(SkuDetails.SkuDetailsResult skuDetailsResult) {
                // Process the result.
                listener.onSkuDetailsResponse(skuDetailsResult);
              }
            });
      }
    };

    executeServiceRequest(queryRequest);
  }

  /**
   * Start a purchase or subscription replace flow
   */
  public void initiatePurchaseFlow(final String skuId, final ArrayList<String> oldSkus,
      final String billingType) {
    // oldSkus may be null, which the log reports as no replacement; it goes to the builder as
    // given.
    Runnable purchaseFlowRequest = new Runnable() {
      @Override
      public void run() {
        Timber.d("Launching in-app purchase flow. Replace old SKU? " + (oldSkus != null));
        BillingFlowParams purchaseParams = new BillingFlowParams.Builder()
            .setSku(skuId).setType(billingType).setOldSkus(oldSkus).build();
        billingClient.launchBillingFlow(activity, purchaseParams);
      }
    };

    executeServiceRequest(purchaseFlowRequest);
  }

  /**
   * Only INAPP purchases are queried, matching the in-app products this app sells.
   */
  public Purchase.PurchasesResult queryPurchases() {
    return billingClient.queryPurchases(SkuType.INAPP);
  }

  /**
   * Callers cannot rely on the request running synchronously: when disconnected it runs only
   * inside the setup callback, and not at all if setup fails.
   */
  private void executeServiceRequest(Runnable runnable) {
    if (isServiceConnected) {
      runnable.run();
    } else {
      // If billing service was disconnected, we try to reconnect 1 time.
      startServiceConnection(runnable);
    }
  }
  public boolean isServiceConnected() {
    return isServiceConnected;
  }

  /**
   * Verifies that the purchase was signed correctly for this developer's public key.
   */
  private boolean verifyValidSignature(String signedData, String signature) {
    // Sanity check that the placeholder key has been replaced
    String base64Key = "BASE_64_ENCODED_PUBLIC_KEY_PLACEHOLDER";
    if (base64Key.contains("CONSTRUCT_YOUR")) {
      throw new RuntimeException("Please update your app's public key at: "
          + "BASE_64_ENCODED_PUBLIC_KEY");
    }

    // An IOException from verification counts as an invalid signature, so that purchase is skipped
    // instead of failing the whole update.
    try {
      return Security.verifyPurchase(base64Key, signedData, signature);
    } catch (IOException e) {
      Timber.d("Got an exception trying to validate a purchase: " + e);
      return false;
    }
  }
}
