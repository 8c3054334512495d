/*
 * Shows a title and a message in a frameless full-screen dialog. onCreate reads them from the
 * a_title and a_message arguments, onCreateView puts them into the header and message views, and
 * onStart stretches the window to the full screen.
 */
package com.norvivan.androidapp.activity.messages;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.fragment.app.DialogFragment;

import com.norvivan.androidapp.R;
import com.norvivan.androidapp.helper.Logger;

import io.sentry.Sentry;

public class FullscreenDialog extends DialogFragment {

    /**
     * Title from the a_title argument, or an empty string when the key is missing.
     */
    public String mTitle;
    public String mMessage;

    public FullscreenDialog() {
        // Required empty public constructor
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style must be set before the dialog is created, so it is set here in onCreate.
        setStyle(STYLE_NO_FRAME, R.style.full_screen_dialog);

        Logger.log("FullscreenDialog",Log.DEBUG,"onCreated");

        if (getArguments() != null) {
            try {
                mTitle = getArguments().getString("a_title", "");
                mMessage = getArguments().getString("a_message");
            } catch (Exception e) {
                Sentry.captureException(e);
            }

        } else {
            Logger.log("FullscreenDialog", Log.ERROR, "GetArguments == null");
        }
        isAdded();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        Logger.log("FullscreenDialog",Log.DEBUG,"onCreateViewed");

        View rootView = inflater.inflate(R.layout.dialog_fullscreen, container, false);

        ((TextView) rootView.findViewById(R.id.header)).setText(mTitle);
        ((TextView) rootView.findViewById(R.id.message)).setText(mMessage);

        // The back button only closes the dialog.
        rootView.<AppCompatImageButton>findViewById(R.id.backIB).setOnClickListener(view1 -> dismiss());

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();

        Logger.log("FullscreenDialog",Log.DEBUG,"onStarted");

        // The layout is set in onStart because the dialog window exists by then. The null check
        // covers a fragment shown without a dialog.
        Dialog d = getDialog();
        if (d != null){
            d.getWindow().setLayout(MATCH_PARENT, MATCH_PARENT);
        }
    }
}
