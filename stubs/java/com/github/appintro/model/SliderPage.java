/* Stand-in for AppIntro 6's model.SliderPage (stubs/, see README): the content of one slide. */
package com.github.appintro.model;

public class SliderPage {
    private CharSequence title;
    private CharSequence description;
    private int imageDrawable;
    private int backgroundColor;

    public void setTitle(CharSequence title) {
        this.title = title;
    }

    public void setDescription(CharSequence description) {
        this.description = description;
    }

    public void setImageDrawable(int imageDrawable) {
        this.imageDrawable = imageDrawable;
    }

    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public String getTitleString() {
        return title == null ? null : title.toString();
    }

    public String getTitleTypeface() {
        return null;
    }

    public String getDescriptionString() {
        return description == null ? null : description.toString();
    }

    public String getDescriptionTypeface() {
        return null;
    }

    public int getImageDrawable() {
        return imageDrawable;
    }

    public int getBackgroundColorRes() {
        return backgroundColor;
    }

    /**
     * Fixed at 0 in this stub, which has no setter for it; AppIntro's SliderPage returns the title
     * colour resource set on it.
     */
    public int getTitleColorRes() {
        return 0;
    }

    public int getDescriptionColorRes() {
        return 0;
    }
}
