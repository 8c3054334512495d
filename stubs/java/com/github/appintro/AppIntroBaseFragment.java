/* Stand-in for AppIntro 6's AppIntroBaseFragment (stubs/, see README): the base of the app's slides. */
package com.github.appintro;

import androidx.annotation.ColorInt;
import androidx.fragment.app.Fragment;

public abstract class AppIntroBaseFragment extends Fragment {
    protected abstract int getLayoutId();

    public void setBackgroundColor(@ColorInt int backgroundColor) {
    }

    public void onSlideSelected() {
    }

    public void onSlideDeselected() {
    }
}
