/*
 * Builds a three-slide introduction on top of AppIntro and then hands off to GeofenceActivity.
 * onCreate adds the start, controls and error slides, all on the same primary-colour background,
 * and sets up the bar colours, the skip and done buttons, the slide animation and vibration.
 * Pressing skip and pressing done do the same thing: each opens GeofenceActivity without a
 * transition animation and finishes this activity. If getResources() returns null, no slides or
 * options are set, and the problem is only logged, and reported to Crashlytics only when Fabric is
 * initialized.
 */
package com.norvivan.androidapp.activity.settings;

import static com.norvivan.androidapp.helper.Logger.log;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.Fragment;

import com.crashlytics.android.Crashlytics;
import com.norvivan.androidapp.R;
import com.norvivan.androidapp.activity.login.Slide;
import com.github.paolorotolo.appintro.AppIntro;
import com.github.paolorotolo.appintro.model.SliderPage;

import io.fabric.sdk.android.Fabric;

public class GFOnboardingActivity extends AppIntro {

    private static final String TAG = "OnboardingAct";

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        log(Log.DEBUG, TAG, "onCreate");

        Resources res = getResources();

        if (res != null) {
            // The colour is read once and given to every slide, so all three pages share one
            // background.
            int bgColor = res.getColor(R.color.colorPrimary);

            // Default slides: title, description, background and image.

            SliderPage startPage = new SliderPage();
            startPage.setTitle(getString(R.string.gf_onboarding_start_title));
            startPage.setDescription(getString(R.string.gf_onboarding_start_message));
            startPage.setImageDrawable(R.drawable.gf);
            startPage.setBgColor(bgColor);
            // AppIntro shows slides in the order they are added, so this page comes first.
            addSlide(Slide.newInstance(startPage));

            SliderPage controlsPage = new SliderPage();
            controlsPage.setTitle(getString(R.string.gf_onboarding_controls_title));
            controlsPage.setDescription(getString(R.string.gf_onboarding_controls_message));
            controlsPage.setImageDrawable(R.drawable.gfelements);
            controlsPage.setBgColor(bgColor);
            addSlide(Slide.newInstance(controlsPage));

            SliderPage errorPage = new SliderPage();
            errorPage.setTitle(getString(R.string.gf_onboarding_error_title));
            errorPage.setDescription(getString(R.string.gf_onboarding_error_message));
            errorPage.setImageDrawable(R.drawable.construction_worker_240);
            errorPage.setBgColor(bgColor);
            addSlide(Slide.newInstance(errorPage));

            // OPTIONAL METHODS
            // Override bar/separator color.
            setBarColor(res.getColor(R.color.colorPrimaryDark));	//nav + status bar
            setSeparatorColor(res.getColor(R.color.text_on_dark));	//small line at the end of the layout

            // Show Skip/Done button.
            showSkipButton(true);
            // Enables the progress button, which advances the slides and becomes the done button
            // on the last page.
            setProgressButtonEnabled(true);

            setSlideOverAnimation();
            setVibrate(true);
            setVibrateIntensity(10);

            setDoneText(getString(R.string.gf_onboarding_finish));
            setSkipText(getString(R.string.gf_onboarding_skip));

        } else {
            log(Log.ERROR, TAG, "resources null");
            // Crashlytics is used only after Fabric has been initialized, so reporting depends on
            // the app having set Fabric up.
            if (Fabric.isInitialized()) {
                Crashlytics.logException(new NullPointerException("Resources"));
            }
        }

    }

    @Override
    public void onSkipPressed(Fragment currentFragment) {
        // The base handling runs first, then the activity moves on to the geofence screen.
        super.onSkipPressed(currentFragment);

        Intent intent = new Intent(this, GeofenceActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
        // Finishing removes the intro, so it does not stay under GeofenceActivity on the task
        // stack.
        finish();
    }

    @Override
    public void onDonePressed(Fragment currentFragment) {
        super.onDonePressed(currentFragment);

        // This matches onSkipPressed, so both skipping and finishing the intro end on the same
        // screen without animation.
        Intent intent = new Intent(this, GeofenceActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
        finish();
    }

    @Override
    public void onSlideChanged(Fragment oldFragment, Fragment newFragment) {
        // Only delegates, so no slide gets extra handling when it appears.
        super.onSlideChanged(oldFragment, newFragment);
    }
}
