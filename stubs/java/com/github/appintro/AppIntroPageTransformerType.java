/* Stand-in for AppIntro 6's AppIntroPageTransformerType (stubs/, see README): the page animation the app picks. */
package com.github.appintro;

import androidx.viewpager2.widget.ViewPager2;

public abstract class AppIntroPageTransformerType {
    final ViewPager2.PageTransformer transformer;

    AppIntroPageTransformerType(ViewPager2.PageTransformer transformer) {
        this.transformer = transformer;
    }

    /** The next page slides over the current one, which stays in place and fades. */
    public static final class SlideOver extends AppIntroPageTransformerType {
        public static final SlideOver INSTANCE = new SlideOver();

        private SlideOver() {
            super((page, position) -> {
                if (position < 0 && position > -1) {
                    page.setTranslationX(-position * page.getWidth());
                    page.setAlpha(1 + position);
                } else {
                    page.setTranslationX(0);
                    page.setAlpha(1);
                }
            });
        }
    }
}
