/*
 * Drives GalleryActivity under Robolectric to show that starring a third pattern past a stored
 * limit of two opens the purchase dialog with both prices. It also shows that a cancelled
 * purchase, or a reported one that fails verification, closes the dialog and leaves the limit at
 * two. The helpers star a row, find the dialog fragment by its tag and read a text view inside the
 * dialog. Each click is followed by idling the main looper, so that posted work such as showing or
 * dismissing the dialog has run before anything is asserted.
 */
package com.quadetix.life.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.quadetix.life.R;
import com.quadetix.life.Settings;
import com.quadetix.life.activity.GalleryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PurchaseDialogTest {

    private final Settings settings = Settings.getInstance(RuntimeEnvironment.getApplication());

    @Test
    public void starringPastTheLimitOffersItemsThatNoPurchaseCanUnlock() throws Exception {
        settings.doNotShowPatternsInstructionAgain();
        ActivityController<GalleryActivity> controller = Robolectric.buildActivity(GalleryActivity.class).setup();
        GalleryActivity activity = controller.get();
        RecyclerView list = activity.findViewById(R.id.patterns_list);
        // Two stars fit within the limit of two, so no dialog appears yet.
        star(list, 3);
        star(list, 4);
        assertNull(dialog(activity));

        // The third star is over the limit: the checkbox reverts to unchecked, the favourites stay
        // at two and the dialog is shown instead.
        CheckBox third = star(list, 5);
        assertFalse(third.isChecked());
        assertEquals(2, settings.getFavoritePatterns().size());
        PurchaseDialog dialog = dialog(activity);
        assertEquals("$0.99", text(dialog, R.id.five_stars_price));
        assertEquals("$1.99", text(dialog, R.id.unlimited_stars_price));
        // The prices are dark on the light dialog.
        assertTrue(Color.luminance(((TextView) dialog.getDialog().findViewById(R.id.five_stars_price)).getCurrentTextColor()) < 0.5f);

        // Nobody pays: the purchase flow comes back cancelled and closes the dialog.
        dialog.getDialog().findViewById(R.id.five_stars_action).performClick();
        // Idling runs the posted result of the purchase flow, which ends with the dialog
        // dismissed.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(dialog(activity));
        // No purchase completed, so the limit is still two.
        assertEquals(2, settings.getStarPatternsLimit());

        // A purchase the store reports shows as one to restore, and its signature fails the app's key.
        BillingClient.setTestPurchases(new Purchase("{\"productId\":\"unlimited_stars\"}", "c2lnbmF0dXJl"));
        // Starring past the limit again reopens the dialog, which now sees the test purchase.
        star(list, 5);
        dialog = dialog(activity);
        // The reported item shows the restore text in place of its price, while the five-star
        // item, with no purchase, still shows its price.
        assertEquals(activity.getString(R.string.dialog_purchase_item_needs_restoring), text(dialog, R.id.unlimited_stars_price));
        assertEquals("$0.99", text(dialog, R.id.five_stars_price));
        dialog.getDialog().findViewById(R.id.unlimited_stars_action).performClick();
        // The restore attempt fails verification, yet it still closes the dialog and leaves the
        // limit unchanged.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(dialog(activity));
        assertEquals(2, settings.getStarPatternsLimit());
        controller.pause();
    }

    /**
     * Scrolls first, because findViewHolderForAdapterPosition only finds rows that are bound. It
     * idles after the scroll so the row is laid out, and idles again after the click so the
     * click's effects have run before the box is returned.
     */
    private static CheckBox star(RecyclerView list, int position) {
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        CheckBox star = list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.pattern_favorite_checkbox);
        star.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return star;
    }

    private static PurchaseDialog dialog(GalleryActivity activity) {
        // Gives null while no fragment tagged "purchase_dialog" is attached, which the assertNull
        // checks rely on.
        return (PurchaseDialog) activity.getSupportFragmentManager().findFragmentByTag("purchase_dialog");
    }

    private static String text(PurchaseDialog dialog, int id) {
        // Reads through getDialog, so it only works while the dialog is showing.
        return ((TextView) dialog.getDialog().findViewById(id)).getText().toString();
    }
}
