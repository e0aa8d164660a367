package com.quadetix.life.billing;

import com.android.billingclient.api.BillingClient;

import java.util.Arrays;
import java.util.List;

public final class BillingConstants {

  private static final String[] MANAGED_SKUS = new String[] {"five_stars", "unlimited_stars"};

  /**
   * Returns the SKUs to query from Google Play for the given item type.
   * @return list of SKUs of a specified type.
   */
  public static List<String> getSkuList(String itemType) {
    // Only in-app SKUs are defined, so any other item type, such as subscriptions, yields an empty
    // list.
    return itemType.equals(BillingClient.SkuType.INAPP)
        ? Arrays.asList(MANAGED_SKUS) : Arrays.asList();
  }
}
