/*
 * Supplies a pager with a fixed set of onboarding pages, one page per row of PAGES. Every page is
 * inflated from the same layout, and a button is added to it in code, but only the last page shows
 * that button. Tapping the button flips the public logout flag and rebinds that page, so the label
 * switches and any reader of logout sees the current choice.
 */
package com.norvivan.androidapp.activity.login;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.norvivan.androidapp.R;

/**
 * Pages of the onboarding shown after an update (LoginActivity.createOnbordingActivity); the last page offers to
 * sign out, which the dialog carries out when it is closed ({@link #logout}).
 */
public class OnboardingViewPager extends RecyclerView.Adapter<OnboardingViewPager.PageHolder> {
    /**
     * Each row is {title, message}. getItemCount and the last-page test both follow the row count,
     * so adding a row adds a page and moves the button onto it.
     */
    private static final int[][] PAGES = {
            {R.string.onboarding_update_2900_title, R.string.onboarding_update_2900_message_1},
            {R.string.onboarding_update_2900_title_2, R.string.onboarding_update_2900_message_2}};

    public final Context mContext;
    public boolean logout = false;

    public OnboardingViewPager(Context context) {
        mContext = context;
    }

    @NonNull
    @Override
    public PageHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.fragment_onboarding_first, parent, false);
        // Replaces the inflated layout params so each page fills its parent in both directions.
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return new PageHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull PageHolder holder, int position) {
        holder.title.setText(PAGES[position][0]);
        holder.description.setText(PAGES[position][1]);
        // With the two rows here, the button shows only at position 1.
        holder.button.setVisibility(position == PAGES.length - 1 ? View.VISIBLE : View.GONE);
        // The label follows the flag, so the rebind after a tap shows the other label; a second
        // tap turns logout off again.
        holder.button.setText(logout ? R.string.onboarding_finish : R.string.onboarding_button);
        holder.button.setOnClickListener(v -> {
            // The listener captures the position bound here, and notifyItemChanged rebinds just
            // this page so the new label appears.
            logout = !logout;
            notifyItemChanged(position);
        });
    }

    @Override
    public int getItemCount() {
        return PAGES.length;
    }

    public static class PageHolder extends RecyclerView.ViewHolder {
        public final TextView title;
        public final TextView description;
        public final Button button;

        public PageHolder(View view) {
            super(view);
            title = view.findViewById(R.id.title);
            description = view.findViewById(R.id.description);
            // The button is built in code and appended to R.id.main, so every holder has one even
            // where it stays hidden; that view must be a LinearLayout or the cast fails.
            button = new Button(view.getContext());
            ((LinearLayout) view.findViewById(R.id.main)).addView(button);
        }
    }
}
