package com.norvivan.androidapp.activity.messages;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.fragment.app.Fragment;

import com.norvivan.androidapp.activity.MainActivity;
import com.norvivan.androidapp.helper.Logger;

import io.sentry.Sentry;

public final class EventFragment$$ExternalSyntheticLambda7 implements DialogInterface.OnClickListener {
    public final int kind;
    public final Fragment fragment;

    public EventFragment$$ExternalSyntheticLambda7(Fragment fragment, int i) {
        this.kind = i;
        this.fragment = fragment;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        int i2 = this.kind;
        Fragment fragment = this.fragment;
        switch (i2) {
            case 0:
                EventFragment eventFragment = (EventFragment) fragment;
                dialogInterface.dismiss();
                Uri uriParse = Uri.parse("https://app.alarmdienst.example/api/v2/events/ics" + eventFragment.bestandsdaten.getUCR());
                Logger.log("EventFragment", Log.DEBUG, "event ics " + uriParse.toString());
                eventFragment.startActivity(new Intent("android.intent.action.VIEW", uriParse));
                break;
            default:
                MessageDetailFragment messageDetailFragment = (MessageDetailFragment) fragment;
                Activity activity = messageDetailFragment.getActivity();
                StringBuilder sb = new StringBuilder("delete mc: ");
                sb.append(messageDetailFragment.messageChannelID);
                Logger.log("MessageDetFrag", Log.DEBUG, sb.toString());
                if (activity instanceof MainActivity) {
                    MainActivity mainActivity = (MainActivity) activity;
                    new Thread(new MessageDetailFragment$$ExternalSyntheticLambda15(messageDetailFragment, mainActivity, 0)).start();
                    messageDetailFragment.dismiss();
                } else {
                    Exception exc = new ClassCastException(activity.getLocalClassName());
                    Sentry.captureException(exc);
                }
                break;
        }
    }
}
