/*
 * Reacts to a click in a push settings dialog: it dismisses the dialog, calls FCMUtil to
 * deactivate push with the fragment's bestandsdaten, hides the push items and shows the service
 * text, linked to a help page, along with the button. The constructor chosen fixes whether
 * deactivation runs before or after that view switch.
 */
package com.norvivan.androidapp.activity.settings;

import android.content.DialogInterface;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.norvivan.androidapp.R;
import com.norvivan.androidapp.helper.FCMUtil;

public final class PushFragmentDialogListener implements DialogInterface.OnClickListener {

    private final PushFragment fragment;
    private final View view;
    private final Button button;

    public PushFragmentDialogListener(PushFragment fragment, View view, Button button, FragmentActivity activity) {
        this.fragment = fragment;
        this.view = view;
        this.button = button;
        this.activity = activity;
        this.deactivateFirst = false;
    }

    /**
     * Takes the same arguments as the first constructor in another order; this one sets
     * deactivateFirst.
     */
    public PushFragmentDialogListener(PushFragment fragment, FragmentActivity activity, View view, Button button) {
        this.fragment = fragment;
        this.activity = activity;
        this.view = view;
        this.button = button;
        this.deactivateFirst = true;
    }

    private FragmentActivity activity;

    // whether push is deactivated before or after the views are switched to the service text
    private final boolean deactivateFirst;

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        // The value of which is ignored, so any dialog button leads to the same deactivation and
        // view switch.
        dialog.dismiss();
        if (deactivateFirst) {
            FCMUtil.deactivateFCMClicked(this.activity, fragment.bestandsdaten);
        }
        view.findViewById(R.id.pushitems).setVisibility(View.INVISIBLE);
        final TextView tv = view.findViewById(R.id.service_tv);
        tv.setVisibility(View.VISIBLE);
        // Parsed as HTML so that markup in the string resource renders in the text view.
        tv.setText(Html.fromHtml(fragment.getString(R.string.firebase_push_message)));
        tv.setOnClickListener(HelpStuff.openHelpPageListener(HelpStuff.HELP_PAGE_PUSH_MANUFACTURER_BRAND));
        button.setVisibility(View.VISIBLE);
        if (!deactivateFirst) {
            FCMUtil.deactivateFCMClicked(this.activity, fragment.bestandsdaten);
        }
    }
}
