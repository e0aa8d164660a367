/*
 * Feeds a RecyclerView with a two-section list of pattern file names: a header, the recent
 * patterns (or one placeholder row when there are none), a second header, then every pattern. The
 * private position helpers map list positions to these sections. onBindViewHolder fills rows from
 * the copied lists and the favorite set. Row listeners report clicks and favorite toggles to the
 * OnPatternListener, which must be set before a favorite checkbox is toggled because that path
 * does not check it for null.
 */
package com.quadetix.life.activity.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.quadetix.life.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class PatternsAdapter extends RecyclerView.Adapter<PatternsAdapter.ViewHolder> {

    private final Context context;
    private final LayoutInflater layoutInflater;
    private final List<String> patterns;
    private final List<String> recentPatterns;
    private final Set<String> favoritePatterns;
    private OnPatternListener onPatternListener;
    /**
     * Raised while the checkbox is changed from code, so its change listener skips those changes
     * instead of treating them as user toggles.
     */
    private boolean ignoreCheckingPattern = false;
    /**
     * Adapter position of the last clicked row, or -1 before any click; bind highlights only this
     * row, and a repeated click on it is ignored.
     */
    private int lastPosition = -1;

    public PatternsAdapter(@NonNull Context context,
                           @NonNull List<String> patterns,
                           @NonNull Set<String> favoritePatterns,
                           @NonNull List<String> recentPatterns) {
        this.context = context;
        layoutInflater = LayoutInflater.from(context);
        // Copies the caller's collections, so later changes to them do not reach the adapter;
        // favorites then change only through the checkbox listener.
        this.patterns = new ArrayList<>(patterns);
        this.favoritePatterns = new HashSet<>(favoritePatterns);
        this.recentPatterns = new ArrayList<>(recentPatterns);
    }

    @Override
    public PatternsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // View type 0 is a pattern row (the placeholder included) and any other type is a header,
        // matching getItemViewType.
        return viewType == 0 ? createItemViewHolder(parent) : createHeaderViewHolder(parent);
    }

    private ViewHolder createItemViewHolder(ViewGroup parent) {
        final ViewHolder viewHolder = new ViewHolder(layoutInflater.inflate(R.layout.pattern_list_item, parent, false));
        viewHolder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onPatternListener != null) {
                    int clickPosition = viewHolder.getAdapterPosition();
                    // Skips a second click on the already selected row and clicks on a holder that
                    // currently has no adapter position (-1).
                    if (lastPosition != clickPosition && clickPosition != -1) {
                        lastPosition = clickPosition;
                        String tag = (String) view.getTag();
                        onPatternListener.onPatternClick(tag, clickPosition);
                        viewHolder.rootView.setSelected(true);
                        // Rebinding every row clears the highlight on the previously selected row,
                        // since bind sets selection from lastPosition.
                        notifyDataSetChanged();
                    }
                }
            }
        });
        viewHolder.favoriteCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!ignoreCheckingPattern) {
                    // The tag is the pattern name stored during bind.
                    String patternName = (String) viewHolder.rootView.getTag();
                    if (isChecked) {
                        // The listener may refuse the addition, for example when the star limit is
                        // reached; the box is then unchecked with the guard raised, so the revert
                        // is not treated as a removal.
                        if (onPatternListener.onAddingFavoritePattern()) {
                            favoritePatterns.add(patternName);
                            notifyDataSetChanged();
                        } else {
                            ignoreCheckingPattern = true;
                            viewHolder.favoriteCheckBox.setChecked(false);
                            ignoreCheckingPattern = false;
                        }
                    } else {
                        favoritePatterns.remove(patternName);
                        notifyDataSetChanged();
                    }
                    // Reported after every user toggle, including a refused addition, and passed
                    // as a copy so the receiver cannot alter this set.
                    onPatternListener.onFavoritePatternsChanged(new HashSet<>(favoritePatterns));
                }
            }
        });
        return viewHolder;
    }

    private ViewHolder createHeaderViewHolder(ViewGroup parent) {
        return new ViewHolder(layoutInflater.inflate(R.layout.pattern_list_sub_header_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Layout example: with 3 recent patterns and 10 patterns there are 15 rows; position 0 is
        // the recent header, 1 to 3 are recent rows, 4 is the patterns header, and 5 to 14 map to
        // pattern indices 0 to 9.
        if (position == recentSubHeaderPosition()) {
            holder.nameTextView.setText(context.getString(R.string.gallery_activity_recent_patterns, 15));
            holder.divider.setVisibility(View.INVISIBLE);
        } else if (position == patternsSubHeaderPosition()) {
            holder.nameTextView.setText(R.string.gallery_activity_patterns);
            holder.divider.setVisibility(View.VISIBLE);
        } else {

            final String patternName;
            final int i;

            if (position < patternsSubHeaderPosition()) {
                // With no recent patterns, position 1 is a placeholder: it shows a hint, hides the
                // number and checkbox, is not clickable and gets no tag.
                if (recentPatterns.size() == 0) {
                    holder.positionTextView.setText("");
                    holder.nameTextView.setText(R.string.gallery_activity_recent_patterns_will_be_here);
                    holder.favoriteCheckBox.setVisibility(View.INVISIBLE);
                    holder.rootView.setClickable(false);
                    holder.positionTextView.setVisibility(View.INVISIBLE);
                    return;
                } else {
                    // Recent rows start at position 1, hence the minus one; the number shown is
                    // the pattern's index in the full list, not in the recent list.
                    patternName = recentPatterns.get(position - 1);
                    i = patterns.indexOf(patternName);
                }
            } else {
                i = patternPosition(position);
                patternName = patterns.get(i);
            }

            // Numbers are 1-based, so pattern index 0 is shown as 1.
            holder.positionTextView.setText(context.getString(R.string.pattern_item_position, i + 1));

            String dotRle = ".rle";
            // The .rle extension is removed regardless of case, so Glider.RLE displays as Glider;
            // Locale.US keeps the lowercasing independent of the device language.
            if (patternName.toLowerCase(Locale.US).endsWith(dotRle)) {
                holder.nameTextView.setText(patternName.substring(0, patternName.length() - dotRle.length()));
            } else {
                holder.nameTextView.setText(patternName);
            }
            holder.positionTextView.setVisibility(View.VISIBLE);
            holder.rootView.setClickable(true);
            holder.rootView.setTag(patternName);
            // Setting the state of a recycled checkbox would otherwise fire its listener and add
            // or remove a favorite for this row.
            ignoreCheckingPattern = true;
            holder.favoriteCheckBox.setChecked(favoritePatterns.contains(patternName));
            holder.favoriteCheckBox.setVisibility(View.VISIBLE);
            ignoreCheckingPattern = false;

            // Recycled views must reset their selection explicitly, or a highlight could appear on
            // an unrelated row.
            holder.rootView.setSelected(lastPosition == position);
        }
    }

    @Override
    public int getItemCount() {
        // The recent section always counts at least one row because of the placeholder.
        return patterns.size() + recentPatternsCount() + subHeadersCount();
    }

    private int recentSubHeaderPosition() {
        return 0;
    }

    private int patternsSubHeaderPosition() {
        return 1 + recentPatternsCount();
    }

    private int subHeadersCount() {
        return 2; // 1 in the top of recent patterns and 1 in the top of patterns
    }

    private int recentPatternsCount() {
        return recentPatterns.isEmpty() ? 1 : recentPatterns.size(); // 1 is for stub, if there is no recent patterns
    }

    /**
     * Converts a position after the patterns header into an index in patterns; the result is
     * negative for earlier positions.
     */
    private int patternPosition(int listPosition) {
        return listPosition - subHeadersCount() - recentPatternsCount();
    }

    public interface OnPatternListener {
        void onPatternClick(String patternFileName, int position);

        void onFavoritePatternsChanged(Set<String> favoritePatterns);

        boolean onAddingFavoritePattern();
    }

    public void setOnPatternListener(OnPatternListener onPatternListener) {
        this.onPatternListener = onPatternListener;
    }

    @Override
    public int getItemViewType(int position) {
        // Returns 1 for the two headers and 0 for every other row.
        return position == recentSubHeaderPosition() || position == patternsSubHeaderPosition() ? 1 : 0;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        private final View rootView;
        private final TextView positionTextView;
        private final TextView nameTextView;
        private final CheckBox favoriteCheckBox;
        private final View divider;

        /**
         * Header and item rows both use this holder; for headers, bind touches only nameTextView
         * and divider.
         */
        private ViewHolder(View itemView) {
            super(itemView);
            rootView = itemView;
            positionTextView = itemView.findViewById(R.id.pattern_position);
            nameTextView = itemView.findViewById(R.id.pattern_name);
            favoriteCheckBox = itemView.findViewById(R.id.pattern_favorite_checkbox);
            divider = itemView.findViewById(R.id.bottom_divider);
        }

    }
}
