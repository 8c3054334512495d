/*
 * Stand-in for AppIntro 6 (com.github.appintro.AppIntro, stubs/, see README): AppIntro is served only from JitPack,
 * which this build cannot reach. A small working replacement with the members the app calls: the added slides in a
 * ViewPager2, a bar with Skip and Next / Done, and the onSkipPressed / onDonePressed callbacks.
 */
package com.github.appintro;

import android.graphics.Color;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import java.util.ArrayList;
import java.util.List;

public abstract class AppIntro extends AppCompatActivity {
    private final List<Fragment> slides = new ArrayList<>();
    private ViewPager2 pager;
    private LinearLayout bar;
    private View separator;
    private Button skip;
    private Button next;
    private CharSequence doneText = "Done";
    private boolean vibrate;
    private long vibrateDuration = 20;
    private int current = -1;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        pager = new ViewPager2(this);
        pager.setId(View.generateViewId());
        pager.setAdapter(new FragmentStateAdapter(this) {
            @NonNull
            @Override
            public Fragment createFragment(int position) {
                return slides.get(position);
            }

            @Override
            public int getItemCount() {
                return slides.size();
            }
        });
        pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                if (current >= 0 && current < slides.size() && slides.get(current) instanceof AppIntroBaseFragment) {
                    ((AppIntroBaseFragment) slides.get(current)).onSlideDeselected();
                }
                current = position;
                if (slides.get(position) instanceof AppIntroBaseFragment) {
                    ((AppIntroBaseFragment) slides.get(position)).onSlideSelected();
                }
                next.setText(position == slides.size() - 1 ? doneText : "\u2192");
            }
        });
        root.addView(pager, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        separator = new View(this);
        root.addView(separator, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
        bar = new LinearLayout(this);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        skip = new Button(this);
        skip.setText("Skip");
        skip.setOnClickListener(v -> {
            buzz();
            onSkipPressed(currentSlide());
        });
        next = new Button(this);
        next.setOnClickListener(v -> {
            buzz();
            if (pager.getCurrentItem() < slides.size() - 1) {
                pager.setCurrentItem(pager.getCurrentItem() + 1);
            } else {
                onDonePressed(currentSlide());
            }
        });
        bar.addView(skip, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        bar.addView(next, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        root.addView(bar);
        setContentView(root);
    }

    private Fragment currentSlide() {
        return slides.isEmpty() ? null : slides.get(pager.getCurrentItem());
    }

    private void buzz() {
        Vibrator vibrator = getSystemService(Vibrator.class);
        if (vibrate && vibrator != null) {
            vibrator.vibrate(VibrationEffect.createOneShot(vibrateDuration, VibrationEffect.DEFAULT_AMPLITUDE));
        }
    }

    public void addSlide(@NonNull Fragment fragment) {
        slides.add(fragment);
        if (pager != null && pager.getAdapter() != null) {
            pager.getAdapter().notifyItemInserted(slides.size() - 1);
        }
    }

    public void setBarColor(int color) {
        bar.setBackgroundColor(color);
    }

    public void setSeparatorColor(int color) {
        separator.setBackgroundColor(color);
    }

    public void setButtonsEnabled(boolean enabled) {
        skip.setVisibility(enabled ? View.VISIBLE : View.GONE);
        next.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    public void setTransformer(AppIntroPageTransformerType transformer) {
        pager.setPageTransformer(transformer.transformer);
    }

    public void setVibrate(boolean vibrate) {
        this.vibrate = vibrate;
    }

    public void setVibrateDuration(long duration) {
        this.vibrateDuration = duration;
    }

    public void setDoneText(CharSequence text) {
        doneText = text;
        if (pager.getCurrentItem() == slides.size() - 1) {
            next.setText(text);
        }
    }

    public void setSkipText(CharSequence text) {
        skip.setText(text);
    }

    protected void onSkipPressed(@Nullable Fragment currentFragment) {
    }

    protected void onDonePressed(@Nullable Fragment currentFragment) {
    }
}
