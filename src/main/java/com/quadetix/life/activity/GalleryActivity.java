/*
 * Shows the pattern list beside a preview and routes user actions to a GalleryPresenter, which
 * calls back through the GalleryView methods here. The presenter is built in onCreate from the
 * screen size, bound in onStart and dropped in onStop, and its billing manager is destroyed in
 * onDestroy. The preview game runs only between onResume and onPause. List clicks, including ones
 * replayed by selectPattern, reach the presenter through one listener. The last opened position
 * survives recreation through the saved state bundle.
 */
package com.quadetix.life.activity;

import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.quadetix.life.R;
import com.quadetix.life.Settings;
import com.quadetix.life.activity.adapter.PatternsAdapter;
import com.quadetix.life.activity.gallery.GalleryPresenter;
import com.quadetix.life.activity.gallery.GalleryView;
import com.quadetix.life.billing.BillingManager;
import com.quadetix.life.dialog.PatternsInstructionDialog;
import com.quadetix.life.dialog.PurchaseDialog;
import com.quadetix.life.game.PatternFromAssets;
import com.quadetix.life.model.Pattern;
import com.quadetix.life.view.LifeView;
import com.quadetix.life.view.PatternBiggerThanViewException;

import java.util.List;
import java.util.Set;

import timber.log.Timber;

@SuppressWarnings("ConstantConditions")
public class GalleryActivity extends AppCompatActivity implements GalleryView {

    private GalleryPresenter presenter;

    private View container;
    private RecyclerView recyclerView;
    private LifeView lifeView;
    private TextView favoriteHintTextView;
    private TextView errorTextView;
    /**
     * Built once in onCreate and given to every adapter that showPatterns creates.
     */
    private PatternsAdapter.OnPatternListener onPatternAdapterListener;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_gallery);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int height = displayMetrics.heightPixels;
        int width = displayMetrics.widthPixels;
        // Width and height are the full display metrics in pixels, not the preview's size, which
        // is passed later on each click.
        presenter = new GalleryPresenter(this, Settings.getInstance(this), new PatternFromAssets(this), width, height);

        container = findViewById(R.id.container);
        recyclerView = findViewById(R.id.patterns_list);
        lifeView = findViewById(R.id.life_view);
        favoriteHintTextView = findViewById(R.id.favorite_hint_text_view);
        errorTextView = findViewById(R.id.error_text_view);

        onPatternAdapterListener = new PatternsAdapter.OnPatternListener() {

            @Override
            public void onPatternClick(String pattern, int position) {
                int visibleItemsCount;
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                // The difference of the last and first visible positions is one less than the rows
                // shown: rows 3 to 10 visible give 7.
                visibleItemsCount = layoutManager.findLastVisibleItemPosition() - layoutManager.findFirstVisibleItemPosition();

                presenter.patternSelected(pattern, position, visibleItemsCount, lifeView.getWidth(), lifeView.getHeight());
            }


            @Override
            public void onFavoritePatternsChanged(Set<String> favoritePatterns) {
                presenter.favoritePatternsChanged(favoritePatterns);
            }


            @Override
            public boolean onAddingFavoritePattern() {
                return presenter.onAddingFavoritePattern();
            }
        };

        // -1 stands for no saved position, which is the case when onSaveInstanceState had nothing
        // to store.
        if (savedInstanceState != null) {
            int lastPosition = savedInstanceState.getInt("last_selected_pattern_position", -1);
            presenter.restoreState(lastPosition);
        }
    }


    @Override
    protected void onStart() {
        super.onStart();
        // Bound here and dropped in onStop, so the presenter talks to this view only while it is
        // started.
        presenter.bind(this);
    }


    @Override
    protected void onResume() {
        super.onResume();
        lifeView.startGame();
    }


    @Override
    protected void onPause() {
        super.onPause();
        lifeView.stopGame();
    }


    @Override
    protected void onStop() {
        super.onStop();
        presenter.drop();
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written only when a pattern was opened, so a restore otherwise reads the -1 default.
        Integer lastPosition = presenter.getLastOpenedPatternPosition();
        if (lastPosition != null) {
            outState.putInt("last_selected_pattern_position", lastPosition);
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        presenter.destroyBillingManager();
    }


    @Override
    public void updateUI(int cellColor, int backgroundColor) {
        container.setBackgroundColor(backgroundColor);

        // White text with a shadow in the cell color stands out over the chosen background.
        favoriteHintTextView.setTextColor(Color.WHITE);
        Resources resources = getResources();
        float shadowWidth = resources.getDimension(R.dimen.shadow_width);
        favoriteHintTextView.setShadowLayer(shadowWidth, 0, 0, cellColor);
    }


    @Override
    public void showPatterns(List<String> patternList, Set<String> favoritePatterns, List<String> recentPatterns) {
        PatternsAdapter patternsAdapter = new PatternsAdapter(this, patternList, favoritePatterns, recentPatterns);
        patternsAdapter.setOnPatternListener(onPatternAdapterListener);
        recyclerView.setAdapter(patternsAdapter);
        // A fresh adapter and layout manager replace any earlier ones on each call.
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
    }


    @Override
    public void selectPattern(final int lastPosition) {

        // The view holder exists only after layout, so the click is replayed on the next pre-draw
        // and goes through the same onPatternClick path as a tap. If that position is not laid
        // out, nothing is clicked. Either way, the listener removes itself after one pass.
        ViewTreeObserver vto = recyclerView.getViewTreeObserver();
        vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                RecyclerView.ViewHolder viewHolder = recyclerView.findViewHolderForAdapterPosition(lastPosition);
                if (viewHolder != null) {
                    viewHolder.itemView.performClick();
                }
                recyclerView.getViewTreeObserver().removeOnPreDrawListener(this);
                return true;
            }
        });
    }


    @Override
    public void scrollToPosition(int positionToScrollTo) {
        // Clamps into the adapter's range: with 20 items, 25 becomes 19 and -3 becomes 0.
        if (positionToScrollTo < 0) {
            positionToScrollTo = 0;
        } else if (positionToScrollTo >= recyclerView.getAdapter().getItemCount()) {
            positionToScrollTo = recyclerView.getAdapter().getItemCount() - 1;
        }
        recyclerView.scrollToPosition(positionToScrollTo);
    }


    @Override
    public void showPattern(Pattern pattern, boolean patternTooBig, boolean notConwayRulesForbidden) {
        // When both flags are set, the too-big message wins over the rules message. INVISIBLE
        // keeps the error text's layout space.
        favoriteHintTextView.setVisibility(View.GONE);
        try {
            if (patternTooBig) {
                errorTextView.setVisibility(View.VISIBLE);
                errorTextView.setText(R.string.pattern_too_big);
            } else if (notConwayRulesForbidden) {
                errorTextView.setVisibility(View.VISIBLE);
                errorTextView.setText(R.string.not_conway_rules_forbidden);
            } else {
                errorTextView.setVisibility(View.INVISIBLE);
            }
            // The pattern is still shown when an error text is set. If the view throws, visibility
            // stays as it was and the presenter is told.
            lifeView.pattern(pattern);
            lifeView.setVisibility(View.VISIBLE);
        } catch (PatternBiggerThanViewException e) {
            presenter.particularPatternBiggerThanView();
            Timber.w(e, "Pattern presentation failed");
        }
    }


    @Override
    public void showShowingPatternError() {
        // Stopped before hiding so the game does not keep running unseen.
        lifeView.stopGame();
        lifeView.setVisibility(View.INVISIBLE);
        errorTextView.setText(R.string.other_pattern_app_started);
        errorTextView.setVisibility(View.VISIBLE);
    }


    @Override
    public void openPurchaseDialog(BillingManager billingManager) {
        PurchaseDialog purchaseDialog = new PurchaseDialog();
        // The dialog is shown under the tag "purchase_dialog", which billingManagerReady uses to
        // find it again.
        purchaseDialog.show(getSupportFragmentManager(), "purchase_dialog");
        purchaseDialog.onBillingManagerReady(billingManager);
    }


    @Override
    public void billingManagerReady(BillingManager billingManager) {
        // Only reaches a purchase dialog that is currently added under that tag; otherwise the
        // manager is passed nowhere.
        PurchaseDialog purchaseDialog = (PurchaseDialog) getSupportFragmentManager().findFragmentByTag("purchase_dialog");
        if (purchaseDialog != null) {
            purchaseDialog.onBillingManagerReady(billingManager);
        }
    }


    @Override
    public void showInstructionDialog() {
        // Shown without a tag, so nothing here looks it up later.
        new PatternsInstructionDialog()
                .show(getSupportFragmentManager(), null);
    }
}
