/*
 * Screen contract for PurchasePresenter, which sets the loading state, each item's state, errors
 * and closing through these methods.
 */
package com.quadetix.life.dialog.purchase;

import com.quadetix.life.billing.PurchaseItem;

public interface PurchaseView {

  void showLoading(boolean show);

  void setPurchaseItemPrice(PurchaseItem purchaseItem, String price);

  void setPurchaseItemUnavailable(PurchaseItem purchaseItem);

  void setPurchaseItemNeedsRestoring(PurchaseItem purchaseItem);

  void setPurchaseItemAlreadyBought(PurchaseItem purchaseItem);

  void showGenericError();

  void goBack();

}
