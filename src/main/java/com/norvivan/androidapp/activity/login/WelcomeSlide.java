/*
 * Shows the first onboarding page of an AppIntro slider, whose content comes from its own layout,
 * and takes only the background color from the SliderPage. The color travels from newInstance's
 * arguments through onCreate into a field. It is applied in onCreateView and is saved and restored
 * through the instance-state bundle.
 */
package com.norvivan.androidapp.activity.login;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.norvivan.androidapp.R;
import com.github.appintro.AppIntroBaseFragment;
import com.github.appintro.model.SliderPage;

public class WelcomeSlide extends AppIntroBaseFragment {
  public int bgColor;

  public LinearLayout mainLayout;

  @Override
  public int getLayoutId() {
    return R.layout.fragment_onboarding;
  }

  /**
   * All SliderPage values are stored under the same keys that Slide uses, but only bg_color is
   * read back later.
   */
  public static WelcomeSlide newInstance(SliderPage sliderPage) {
    WelcomeSlide slide = new WelcomeSlide();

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

    // Null on first creation, so the argument value set in onCreate stays.
    if (savedInstanceState != null) {

      bgColor = savedInstanceState.getInt("bg_color");
    }
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.setRetainInstance(true);
    // Missing or empty arguments leave bgColor at 0, which as a color int is fully transparent.
    if (getArguments() != null && getArguments().size() != 0) {

      bgColor = getArguments().getInt("bg_color");
    }
  }

  @Override
  public View onCreateView(
      LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
    Log.i("Slide", "onCreateView");
    View view = inflater.inflate(R.layout.fragment_onboarding_first, container, false);

    // The cast requires the view with id main in this layout to be a LinearLayout.
    mainLayout = (LinearLayout) view.findViewById(R.id.main);

    mainLayout.setBackgroundColor(bgColor);

    return view;
  }

  @Override
  public void onSaveInstanceState(@NonNull Bundle out) {
    out.putInt("bg_color", bgColor);
    super.onSaveInstanceState(out);
  }

  @Override
  public void setBackgroundColor(@ColorInt int backgroundColor) {
    // Needs onCreateView to have run, since mainLayout is assigned only there.
    mainLayout.setBackgroundColor(backgroundColor);
  }

  @Override
  public void onSlideDeselected() {
  }

  @Override
  public void onSlideSelected() {
  }
}
