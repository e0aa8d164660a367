/*
 * Commands the gallery presenter issues to its screen: theming, filling and scrolling the pattern
 * list, showing a chosen pattern or a loading error, and opening billing and instruction dialogs.
 */
package com.quadetix.life.activity.gallery;

import com.quadetix.life.billing.BillingManager;
import com.quadetix.life.model.Pattern;

import java.util.List;
import java.util.Set;

public interface GalleryView {
    // COMMANDS
    void updateUI(int cellColor, int backgroundColor);
    void showPatterns(List<String> patterns, Set<String> favoritePatterns, List<String> recentPatterns);
    void scrollToPosition(int patternListPositionToScrollTo);
    void selectPattern(int position);
    void showPattern(Pattern pattern, boolean patternTooBig, boolean notStandartRules);
    void showShowingPatternError();
    void openPurchaseDialog(BillingManager billingManager);
    void billingManagerReady(BillingManager billingManager);
    void showInstructionDialog();
}
