/*
 * Drives the pattern gallery screen. It reads colors, favorites, recent patterns and the list
 * position from Settings and pushes them to a GalleryView. It loads a chosen pattern from assets
 * and judges whether it fits the grid, and it enforces the starred-pattern limit through a
 * BillingManager. The view is attached with bind and detached with drop; list data reaches a view
 * only on the first bind, and purchases reported by billing raise the stored star limit.
 */
package com.quadetix.life.activity.gallery;

import android.app.Activity;
import android.support.annotation.VisibleForTesting;

import com.android.billingclient.api.Purchase;
import com.quadetix.life.Settings;
import com.quadetix.life.billing.BillingManager;
import com.quadetix.life.billing.PurchaseItem;
import com.quadetix.life.game.PatternFromAssets;
import com.quadetix.life.model.BirthSurviveRules;
import com.quadetix.life.model.Metrics;
import com.quadetix.life.model.Pattern;
import com.quadetix.life.model.StarLimitRules;
import com.quadetix.life.parser.RLEParser;

import java.util.List;
import java.util.Set;

import timber.log.Timber;

public class GalleryPresenter {
    private final Settings settings;
    private final Metrics metrics;
    private final PatternFromAssets patternFromAssets;
    private final BillingManager billingManager;
    private final StarLimitRules starLimitRules = new StarLimitRules();
    private GalleryView view;
    private Set<String> favoritePatterns;
    /**
     * Null until a pattern is selected or state is restored.
     */
    private Integer lastPosition;
    private boolean firstBind = true;
    /**
     * Set by restoreState so the instruction dialog is not shown again after recreation.
     */
    private boolean stateRestored = false;

    public GalleryPresenter(Activity activity, Settings settings, PatternFromAssets patternFromAssets, int width, int height) {
        this.settings = settings;
        this.patternFromAssets = patternFromAssets;
        this.metrics = Metrics.of(settings.getCellSize(), settings.getGridLineWidth(), width, height);
        // The billingUpdatesListener field is initialized before this constructor body runs, so it
        // is already non-null when passed here.
        billingManager = createBillingManager(activity);
    }

    @VisibleForTesting
        /* package */ BillingManager createBillingManager(Activity activity) {
        return new BillingManager(activity, billingUpdatesListener);
    }

    /**
     * Instruct Presenter that this isn't the first start. And when navigating between screens please save last opened pattern position
     */
    public void restoreState(int lastOpenedPatternPosition) {
        lastPosition = lastOpenedPatternPosition;
        stateRestored = true;
    }

    public void bind(GalleryView view) {
        this.view = view;
        // Later binds only reattach the view; list content, selection and the dialog are set up
        // once per presenter.
        if (firstBind) {
            if (billingManager.isServiceConnected()) {
                // we're not on the first start, so in this case BillingManager.BillingUpdatesListener.onBillingClientSetupFinished()
                // method will not be called, that's why need to "create" BillingManager.BillingUpdatesListener explicitly here
                view.billingManagerReady(billingManager);
            }
            view.updateUI(settings.getDefaultCellColor(), settings.getBackgroundColor());

            favoritePatterns = settings.getFavoritePatterns();
            List<String> recentPatterns = settings.getRecentPatterns();

            view.showPatterns(patternFromAssets.getPatternsList(), favoritePatterns, recentPatterns);

            if (lastPosition != null) {
                view.selectPattern(lastPosition);
            } else {
                view.scrollToPosition(settings.getPatternListPositionToScrollTo());
            }

            if (settings.showPatternsInstructionAllowed() && firstBind && !stateRestored) {
                view.showInstructionDialog();
            }

            firstBind = false;
        }
    }

    public void drop() {
        view = null;
    }

    public void patternSelected(String patternFileName, int position, int maxVisiblePosition, int fragmentWidth, int fragmentHeight) {
        lastPosition = position;
        // Stores a scroll target that puts the selected row near the middle; for example, position
        // 40 with 10 visible rows gives 35, and positions near the top give negative values.
        settings.setPatternListPositionToScrollTo(position - maxVisiblePosition / 2);
        try {
            Pattern pattern = patternFromAssets.pattern(patternFileName, fragmentWidth, fragmentHeight);
            // The pattern is compared against the column and row counts held in metrics, which
            // come from the cell size, grid line width and screen size.
            boolean patternTooBig = pattern.width() > metrics.columns || pattern.height() > metrics.rows;

            // Flags the pattern only when other rules are disabled in settings and its rules
            // differ from CONWEY_RULES.
            boolean notStandardRules = !settings.isOtherRulesEnabled() && !pattern.birthSurviveRules().equals(BirthSurviveRules.CONWEY_RULES);
            view.showPattern(pattern, patternTooBig, notStandardRules);
        } catch (RLEParser.RLEParseException e) {
            view.showShowingPatternError();
            Timber.w(e, "Pattern parsing failed");
        }
    }

    public void particularPatternBiggerThanView() {
        view.showShowingPatternError();
    }

    public void favoritePatternsChanged(Set<String> favoritePatterns) {
        this.favoritePatterns = favoritePatterns;
        settings.setFavoritePatterns(favoritePatterns);
    }

    public Integer getLastOpenedPatternPosition() {
        return lastPosition;
    }

    public boolean onAddingFavoritePattern() {
        boolean allowAdding;
        int limit = settings.getStarPatternsLimit();
        // Checks the count the set would have after this addition, so bind must already have
        // loaded favoritePatterns. On refusal the purchase dialog opens, and false tells the
        // adapter to uncheck the box.
        if (starLimitRules.isExceedLimit(limit, favoritePatterns.size() + 1)) {
            allowAdding = false;
            view.openPurchaseDialog(billingManager);
        } else {
            allowAdding = true;
        }
        return allowAdding;
    }

    public void destroyBillingManager() {
        billingManager.destroy();
    }

    private final BillingManager.BillingUpdatesListener billingUpdatesListener = new BillingManager.BillingUpdatesListener() {
        @Override
        public void onBillingClientSetupFinished() {
            Timber.d("onBillingClientSetupFinished");
            // The view may be detached when setup finishes; bind covers that case by checking
            // isServiceConnected.
            if (view != null) {
                view.billingManagerReady(billingManager);
            }
        }

        @Override
        public void onPurchasesUpdated(List<Purchase> purchases) {
            Timber.d("onPurchasesUpdated " + purchases);
            convertPurchasesToProperLimit(purchases);
        }
    };

    private void convertPurchasesToProperLimit(List<Purchase> purchases) {
        for (Purchase purchase : purchases) {
            PurchaseItem purchaseItem = PurchaseItem.findBySku(purchase.getSku());
            // The limit is reread for each purchase, so several purchases build on each other in
            // order, and settings are written only when the limit changes.
            int currentLimit = settings.getStarPatternsLimit();
            int newLimit = starLimitRules.newLimit(purchaseItem, currentLimit);
            if (newLimit != currentLimit) {
                settings.setStarPatternsLimit(newLimit);
            }
        }

    }

}
