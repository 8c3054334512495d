package com.norvivan.androidapp.activity.settings;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

/** Help pages of the push settings, opened in the browser. */
final class HelpStuff {
    /** advice on push delivery for the phone's make (the page PushFragmentLinkClickListener opens for the same text) */
    static final String HELP_PAGE_PUSH_MANUFACTURER_BRAND = "https://help.vendor.example/x/pAGrBg";

    private HelpStuff() {
    }

    static View.OnClickListener openHelpPageListener(String page) {
        return v -> v.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(page)));
    }
}
