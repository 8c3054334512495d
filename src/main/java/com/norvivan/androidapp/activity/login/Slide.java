/*
 * Shows one onboarding page of an AppIntro slider: a title, a description, an image and a
 * background color. newInstance packs a SliderPage into the fragment's argument bundle, onCreate
 * copies those arguments into fields, and onCreateView applies the fields to the inflated layout.
 * onSaveInstanceState writes the fields to a bundle that onActivityCreated reads back. The
 * argument keys must stay identical in newInstance and onCreate, and the saved-state keys in
 * onSaveInstanceState and onActivityCreated.
 */
package com.norvivan.androidapp.activity.login;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.norvivan.androidapp.R;
import com.github.appintro.AppIntroBaseFragment;
import com.github.appintro.model.SliderPage;

public class Slide extends AppIntroBaseFragment {
  public int bgColor;

  public String title;

  public String description;

  public int titleColor;

  public int descColor;

  public int drawable;

  /**
   * Set only in onCreateView, so setBackgroundColor relies on the view having been created first.
   */
  public LinearLayout mainLayout;

  @Override
  public int getLayoutId() {
    return R.layout.fragment_onboarding;
  }

  public static Slide newInstance(SliderPage sliderPage) {
    Slide slide = new Slide();

    Bundle args = new Bundle();
    args.putString("title", sliderPage.getTitleString());
    args.putString("title_typeface", sliderPage.getTitleTypeface());
    args.putString("desc", sliderPage.getDescriptionString());
    args.putString("desc_typeface", sliderPage.getDescriptionTypeface());
    args.putInt("drawable", sliderPage.getImageDrawable());
    args.putInt("bg_color", sliderPage.getBackgroundColorRes());
    args.putInt("title_color", sliderPage.getTitleColorRes());
    args.putInt("desc_color", sliderPage.getDescriptionColorRes());

    slide.setArguments(args);
    return slide;
  }

  @Override
  public void onActivityCreated(@Nullable Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // A null bundle means first creation, so the values read from the arguments in onCreate stay
    // in place.
    if (savedInstanceState != null) {
      drawable = savedInstanceState.getInt("drawable");
      title = savedInstanceState.getString("title");
      String title_typeface = savedInstanceState.getString("title_typeface");
      description = savedInstanceState.getString("desc");
      String desc_typeface = savedInstanceState.getString("desc_typeface");
      bgColor = savedInstanceState.getInt("bg_color");
      titleColor = savedInstanceState.getInt("title_color");
      descColor = savedInstanceState.getInt("desc_color");
    }
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Retaining the instance keeps the same fragment object across configuration changes, so the
    // fields survive a rotation without being read back from any bundle.
    this.setRetainInstance(true);
    // With no arguments, or an empty bundle, every field keeps its default of 0 or null.
    if (getArguments() != null && getArguments().size() != 0) {
      drawable = getArguments().getInt("drawable");
      title = getArguments().getString("title");
      String title_typeface = null;
      if (getArguments().containsKey("title_typeface")) {
        title_typeface = getArguments().getString("title_typeface");
      }
      description = getArguments().getString("desc");
      String desc_typeface = null;
      if (getArguments().containsKey("desc_typeface")) {
        desc_typeface = getArguments().getString("desc_typeface");
      }
      bgColor = getArguments().getInt("bg_color");
      // Zero means no color was given; onCreateView then leaves the layout's own text color.
      titleColor = 0;
      if (getArguments().containsKey("title_color")) {
        titleColor = getArguments().getInt("title_color");
      }
      descColor = 0;
      if (getArguments().containsKey("desc_color")) {
        descColor = getArguments().getInt("desc_color");
      }
    }
  }

  @Override
  public View onCreateView(
      LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
    Log.i("Slide", "onCreateView");
    View view = inflater.inflate(R.layout.fragment_onboarding, container, false);

    TextView title_tv = view.findViewById(R.id.title);
    TextView desc_tv = view.findViewById(R.id.description);
    ImageView image = view.findViewById(R.id.image);
    mainLayout = view.findViewById(R.id.main);

    // A null title or description leaves the TextView empty.
    title_tv.setText(title);
    if (titleColor != 0) {
      title_tv.setTextColor(titleColor);
    }

    desc_tv.setText(description);
    if (descColor != 0) {
      desc_tv.setTextColor(descColor);
    }

    image.setImageResource(drawable);

    // The background set here can later be replaced through setBackgroundColor.
    mainLayout.setBackgroundColor(bgColor);

    return view;
  }

  @Override
  public void onSaveInstanceState(@NonNull Bundle out) {

    out.putInt("drawable", drawable);
    out.putString("title", title);
    out.putString("desc", description);
    out.putInt("bg_color", bgColor);
    out.putInt("title_color", titleColor);
    out.putInt("desc_color", descColor);
    // The slide's own keys are added before the superclass adds its state to the same bundle.
    super.onSaveInstanceState(out);
  }

  @Override
  public void setBackgroundColor(@ColorInt int backgroundColor) {
    mainLayout.setBackgroundColor(backgroundColor);
  }

  /**
   * Selecting or leaving the slide triggers no extra behavior.
   */
  @Override
  public void onSlideDeselected() {
  }

  @Override
  public void onSlideSelected() {
  }
}
