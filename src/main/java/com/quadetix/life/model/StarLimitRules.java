/*
 * Applies star purchases to a count limit where -1 means unlimited: newLimit applies a purchase,
 * isApplied tells whether a limit already reflects it, and isExceedLimit checks a requested count.
 */
package com.quadetix.life.model;

import com.quadetix.life.billing.PurchaseItem;

public final class StarLimitRules {

    public int newLimit(PurchaseItem purchaseItem, int oldLimit) {
        // Five stars only lifts limits 0 to 4 up to 5; larger or unlimited limits stay as they
        // are.
        if (purchaseItem == PurchaseItem.FIVE_STARS && oldLimit >= 0 && oldLimit < 5) {
            oldLimit = 5;
        } else if (purchaseItem == PurchaseItem.UNLIMITED_STARS && oldLimit != -1) {
            oldLimit = -1;
        }
        return oldLimit;
    }

    public boolean isApplied(PurchaseItem purchaseItem, int limit) {
        return (purchaseItem == PurchaseItem.FIVE_STARS && (limit >= 5 || limit == -1)) ||
                (purchaseItem == PurchaseItem.UNLIMITED_STARS && limit == -1);
    }

    public boolean isExceedLimit(int currentLimit, int requestedCount) {
        return currentLimit != -1 && requestedCount > currentLimit;
    }

}
