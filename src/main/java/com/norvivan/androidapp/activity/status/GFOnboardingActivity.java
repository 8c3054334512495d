/*
 * Shows a three-slide introduction to the geofence feature using the AppIntro library: a welcome
 * slide, a controls slide and an error slide, all on the primary colour. Done and Skip both open
 * GeofenceActivity without a transition animation and finish this activity, so Back does not
 * return to the introduction. If no resources are available, no slides or styling are set and only
 * a log entry is written.
 */
package com.norvivan.androidapp.activity.status;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.norvivan.androidapp.R;
import com.norvivan.androidapp.activity.login.Slide;
import com.norvivan.androidapp.helper.Logger;
import com.github.appintro.AppIntro;
import com.github.appintro.AppIntroPageTransformerType;
import com.github.appintro.model.SliderPage;

public class GFOnboardingActivity extends AppIntro {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.log("OnboardingAct", 3, "onCreate");
        Resources resources = getResources();
        if (resources != null) {
            // Read once and reused as the background of all three slides.
            int color = resources.getColor(R.color.colorPrimary);
            // Welcome Slide
            SliderPage startslide = new SliderPage();
            startslide.setTitle(getString(R.string.gf_onboarding_start_title));
            startslide.setDescription(getString(R.string.gf_onboarding_start_message));
            startslide.setImageDrawable(R.drawable.gf);
            startslide.setBackgroundColor(color);
            // Slides appear in the order they are added: welcome, controls, error.
            addSlide(Slide.newInstance(startslide));
            // Controls Slide
            SliderPage firstslide = new SliderPage();
            firstslide.setTitle(getString(R.string.gf_onboarding_controls_title));
            firstslide.setDescription(getString(R.string.gf_onboarding_controls_message));
            firstslide.setImageDrawable(R.drawable.gfelements);
            firstslide.setBackgroundColor(color);
            addSlide(Slide.newInstance(firstslide));
            // Error Slide
            SliderPage errorslide = new SliderPage();
            errorslide.setTitle(getString(R.string.gf_onboarding_error_title));
            errorslide.setDescription(getString(R.string.gf_onboarding_error_message));
            errorslide.setImageDrawable(R.drawable.construction_worker_240);
            errorslide.setBackgroundColor(color);
            addSlide(Slide.newInstance(errorslide));
            // Bar and separator use colours of their own, separate from the slide background.
            setBarColor(resources.getColor(R.color.colorPrimaryDark));
            setSeparatorColor(resources.getColor(R.color.text_on_dark));
            //UI
            setButtonsEnabled(true);
            // Pages slide over one another, and with vibration on, the library vibrates briefly,
            // for 10 milliseconds, on its controls.
            setTransformer(AppIntroPageTransformerType.SlideOver.INSTANCE);
            setVibrate(true);
            setVibrateDuration(10);
            // Only the Done and Skip labels are replaced; the other buttons keep the library's
            // defaults.
            setDoneText(getString(R.string.gf_onboarding_finish));
            setSkipText(getString(R.string.gf_onboarding_skip));
        } else {
            Logger.log("OnboardingAct", 6, "resources null");
        }
    }

    @Override
    public void onDonePressed(Fragment currentFragment) {
        super.onDonePressed(currentFragment);
        // Done leads on to the geofence screen, and NO_ANIMATION suppresses the switch animation.
        Intent intent = new Intent(this, GeofenceActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
        // Finishing removes the introduction from the back stack.
        finish();
    }

    @Override
    public void onSkipPressed(Fragment currentFragment) {
        super.onSkipPressed(currentFragment);
        // Skip ends the same way as Done, so both exits reach the geofence screen.
        Intent intent = new Intent(this, GeofenceActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
        finish();
    }
}
