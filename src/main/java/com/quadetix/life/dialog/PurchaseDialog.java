/*
 * Offers the two star purchases in an alert dialog and serves as the view for a PurchasePresenter
 * that holds the purchase logic. The presenter is created in onCreate, bound with the billing
 * manager in onStart and dropped in onStop, while the billing manager can arrive through
 * onBillingManagerReady either before or after the presenter exists. Button taps forward to
 * presenter.buy, and the presenter calls back the PurchaseView methods to show loading, prices and
 * each item's state.
 */
package com.quadetix.life.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quadetix.life.R;
import com.quadetix.life.Settings;
import com.quadetix.life.billing.BillingManager;
import com.quadetix.life.billing.PurchaseItem;
import com.quadetix.life.dialog.purchase.PurchasePresenter;
import com.quadetix.life.dialog.purchase.PurchaseView;

public class PurchaseDialog extends AppCompatDialogFragment implements PurchaseView {

    private PurchasePresenter purchasePresenter;
    private TextView fiveStarsTextView;
    private TextView unlimitedStarsTextView;
    private View progressBar;
    private View fiveStarButton;
    private View unlimitedStarButton;
    /**
     * Kept here so each onStart can give it to the presenter again; null until
     * onBillingManagerReady is called.
     */
    private BillingManager billingManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        purchasePresenter = new PurchasePresenter(Settings.getInstance(getContext()));
    }

    @Override
    public void onStart() {
        super.onStart();

        purchasePresenter.bind(this);
        // Passes the stored manager, which may still be null; a later onBillingManagerReady then
        // supplies it.
        purchasePresenter.setBillingManager(billingManager);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Undoes the bind from onStart; the next onStart binds again with the stored manager.
        purchasePresenter.drop();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View root = LayoutInflater.from(getContext())
            .inflate(R.layout.dialog_purchase, (ViewGroup) getView(), false);

        // Every view field is assigned here, so the PurchaseView callbacks assume onCreateDialog
        // has already run.
        progressBar = root.findViewById(R.id.progress_bar);
        fiveStarButton = root.findViewById(R.id.five_stars_action);
        fiveStarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                purchasePresenter.buy(PurchaseItem.FIVE_STARS);
            }
        });
        unlimitedStarButton = root.findViewById(R.id.unlimited_stars_action);
        unlimitedStarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                purchasePresenter.buy(PurchaseItem.UNLIMITED_STARS);
            }
        });

        fiveStarsTextView = root.findViewById(R.id.five_stars_price);
        unlimitedStarsTextView = root.findViewById(R.id.unlimited_stars_price);

        // The message takes the star pattern limit from Settings as its format argument.
        return new AlertDialog.Builder(getContext(), android.support.v7.appcompat.R.style.Theme_AppCompat_Light_Dialog)
            .setTitle(R.string.dialog_purchase_title)
            .setMessage(getString(R.string.dialog_purchase_message,
                Settings.getInstance(getContext()).getStarPatternsLimit()))
            .setView(root)
            .create();
    }

    @Override
    public void showLoading(boolean loading) {
        // Buttons turn INVISIBLE rather than GONE, so they keep their space in the layout while
        // the progress bar shows.
        progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
        fiveStarButton.setVisibility(!loading ? View.VISIBLE : View.INVISIBLE);
        unlimitedStarButton.setVisibility(!loading ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Any item other than FIVE_STARS selects the unlimited views; a known price enables that
     * item's button.
     */
    @Override
    public void setPurchaseItemPrice(PurchaseItem item, String price) {
        (item == PurchaseItem.FIVE_STARS ? fiveStarsTextView : unlimitedStarsTextView).setText(price);
        (item == PurchaseItem.FIVE_STARS ? fiveStarButton : unlimitedStarButton).setEnabled(true);
    }

    /**
     * Unavailable and already-bought states disable the button, while the price and
     * needs-restoring states enable it.
     */
    @Override
    public void setPurchaseItemUnavailable(PurchaseItem item) {
        (item == PurchaseItem.FIVE_STARS ? fiveStarsTextView : unlimitedStarsTextView)
            .setText(R.string.dialog_purchase_item_unavailable);
        (item == PurchaseItem.FIVE_STARS ? fiveStarButton : unlimitedStarButton).setEnabled(false);
    }

    /**
     * The button stays enabled so the user can still tap the item in this state.
     */
    @Override
    public void setPurchaseItemNeedsRestoring(PurchaseItem item) {
        (item == PurchaseItem.FIVE_STARS ? fiveStarsTextView : unlimitedStarsTextView)
            .setText(R.string.dialog_purchase_item_needs_restoring);
        (item == PurchaseItem.FIVE_STARS ? fiveStarButton : unlimitedStarButton).setEnabled(true);
    }

    @Override
    public void setPurchaseItemAlreadyBought(PurchaseItem item) {
        (item == PurchaseItem.FIVE_STARS ? fiveStarsTextView : unlimitedStarsTextView)
            .setText(R.string.dialog_purchase_item_already_bought);
        (item == PurchaseItem.FIVE_STARS ? fiveStarButton : unlimitedStarButton).setEnabled(false);
    }

    @Override
    public void goBack() {
        dismiss();
    }

    @Override
    public void showGenericError() {
        // Opens a separate alert above the purchase dialog; OK has no listener and only closes the
        // alert, leaving the purchase dialog open.
        new AlertDialog.Builder(getContext(), android.support.v7.appcompat.R.style.Theme_AppCompat_Light_Dialog_Alert)
            .setMessage(R.string.dialog_purchase_generic_error_message)
            .setPositiveButton(android.R.string.ok, null)
            .show();
    }

    /**
     * Handles either order: the manager is stored for the next onStart and, if the presenter
     * already exists, handed over at once.
     */
    public void onBillingManagerReady(BillingManager billingManager) {
        this.billingManager = billingManager;

        if (this.purchasePresenter != null) {
            this.purchasePresenter.setBillingManager(billingManager);
        }
    }
}
