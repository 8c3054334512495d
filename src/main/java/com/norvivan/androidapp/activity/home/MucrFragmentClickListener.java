/*
 * One click listener class serves both MucrFragment and DMDetailFragment, and the kind passed to
 * the constructor picks the action. Kind 0 expects a MucrFragment and opens a web page dialog
 * whose query carries the active unit and the current time in seconds. Every other kind casts the
 * fragment to DMDetailFragment. Kind 1 opens a DMDialog whose archive entry sends an archive
 * request on a background thread, removes the message from the local DMobject, the database and
 * the stored sort order, and then leaves the detail. Kinds 2, 4 and 6 go back, kind 3 shows a
 * toast, and 5 and the default load the previous or next message into the same detail.
 */
package com.norvivan.androidapp.activity.home;

import android.annotation.SuppressLint;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.norvivan.androidapp.Bestandsdaten;
import com.norvivan.androidapp.R;
import com.norvivan.androidapp.activity.MainActivity;
import com.norvivan.androidapp.activity.messages.WebviewFragment;
import com.norvivan.androidapp.helper.Logger;
import com.norvivan.androidapp.models.DMitem;
import com.norvivan.androidapp.models.DMobject;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public final class MucrFragmentClickListener implements View.OnClickListener{

    /**
     * Picks the branch in onClick; the fragment's concrete type must match that branch, or the
     * cast throws ClassCastException.
     */
    private final int kind;
    private final Fragment fragment;

    public MucrFragmentClickListener(final Fragment fragment, final int kind){

        this.kind = kind;
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {

        switch (kind) {

            case 0:
                MucrFragment tmpMucrFragment = (MucrFragment) fragment;
                String url = "https://app.service.example/account/doppelmitgliedschaft.html";
                Bestandsdaten bestandsdaten = Bestandsdaten.getInstance(tmpMucrFragment.getContext(), false);
                // The time is in whole seconds. Example: unit 7 at 1234567 ms gives
                // "ucr=7&ts=1234".
                String appendedQuery = "ucr=" + bestandsdaten.activeUCR + "&ts=" + System.currentTimeMillis()/1000;
                WebviewFragment webviewFragment = WebviewFragment.newInstance(url, appendedQuery, tmpMucrFragment.getString(R.string.webview_dms));
                // Shown as a dialog through the MucrFragment's fragment manager under DIALOG_TAG.
                webviewFragment.show(tmpMucrFragment.getFragmentManager().beginTransaction(), "DIALOG_TAG");
                break;
            case 1:
                DMDetailFragment tmpDMDetailFragment = (DMDetailFragment) fragment;
                // DMDialog is an inner class of DMDetailFragment, so it has to be created through
                // a fragment instance.
                DMDetailFragment.DMDialog dialog = tmpDMDetailFragment.new DMDialog(tmpDMDetailFragment.getContext());
                Logger.log("DMDetailFragment", Log.DEBUG, "new DNdialog");

                @SuppressLint({"InflateParams", "LocalSuppress"})
                @NonNull View view = View.inflate(dialog.getContext(), R.layout.bsdialog_dm, null);

                dialog.setContentView(view);
                TextView archive = view.findViewById(R.id.sheet_archive);
                archive.setVisibility(View.VISIBLE);

                archive.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FragmentActivity fa = tmpDMDetailFragment.getActivity();
                        if (fa instanceof MainActivity) {
                            MainActivity mainActivity = (MainActivity) fa;
                            Logger.log("DMDetailFragment", Log.DEBUG, "archive dm: " + tmpDMDetailFragment.mMsgID);
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    // The request runs off the UI thread; mMsgID and mUcr are read
                                    // from the detail fragment when the thread runs, not when it
                                    // is created.
                                    mainActivity.actionCall("https://app.service.example/api/v2/direct-messages/" + tmpDMDetailFragment.mMsgID + "?ucr=" + tmpDMDetailFragment.mUcr, 4, "", 0, MainActivity.FragmentEnum.DMARCHIVE);
                                }
                            }).start();
                            // The local removal starts right after the request thread, without
                            // waiting for the request's result.
                            Bestandsdaten bestandsdaten = Bestandsdaten.getInstance(dialog.getContext(), false);
                            if (bestandsdaten != null) {
                                DMobject dmObject = bestandsdaten.getCentralDMobject(tmpDMDetailFragment.mUcr);
                                if (dmObject != null) {
                                    int id = tmpDMDetailFragment.mMsgID;
                                    int ucr = dmObject.ucr;
                                    // The cache, database row and sort order are only changed when
                                    // the unit holds more than one item; with one item they stay
                                    // as they were.
                                    if (dmObject.dMitems != null && dmObject.dMitems.length > 1) {
                                        List<DMitem> list = new ArrayList<DMitem>(dmObject.dMitems.length);
                                        for (DMitem items : dmObject.dMitems) {
                                            // Keeps each non-null item whose id differs, so null
                                            // entries are dropped too. Example: ids [3, 5, 8] with
                                            // 5 archived gives [3, 8].
                                            if (items != null && items.id != id) {
                                                list.add(items);
                                            }
                                        }
                                        dmObject.dMitems = list.toArray(new DMitem[list.size()]);
                                        // Deletes the DM rows that match the condition text "id =
                                        // <id>".
                                        bestandsdaten.deleteItems("DM", "id = " + id);
                                        JSONArray array = bestandsdaten.getItemSortArray(Bestandsdaten.Itemtype.DM_SORTING, ucr);
                                        if (array.length() > 0) {
                                            // Each match is removed from the unit's stored order,
                                            // and the whole array is saved again under the ucr as
                                            // a string key. Example: [5, 3, 8] with 3 archived is
                                            // saved as [5, 8].
                                            for (int i = 0; i < array.length(); i++) {
                                                try {
                                                    if (id == array.getInt(i)) {
                                                        Logger.log("DMObject", Log.DEBUG, "id found in sorting");
                                                        array.remove(i);
                                                        Bestandsdaten.Objecttype type = Bestandsdaten.Objecttype.DM_SORTING;
                                                        String key = ucr + "";
                                                        bestandsdaten.updateString(type, array.toString(), key);
                                                    }
                                                } catch (JSONException ex) {
                                                    Logger.log("DMObject", Log.ERROR, "js remove item : " + ex);
                                                }
                                            }
                                        } else {
                                            Logger.log("DMObject", Log.ERROR, "removeitem, sorting array length = 0");
                                        }
                                    }
                                } else {
                                    Logger.log("DMDetailFragment", Log.ERROR, "remove item, dmobject null!!");
                                }
                            }
                        }
                        // Dismissing and going back happen whether or not the host is a
                        // MainActivity, so the detail screen is left in both cases.
                        dialog.dismiss();
                        tmpDMDetailFragment.requireActivity().getOnBackPressedDispatcher().onBackPressed();
                    }
                });

                dialog.show();
                break;
            case 2:
                ((DMDetailFragment) fragment).requireActivity().getOnBackPressedDispatcher().onBackPressed();
                break;
            case 3:
                // Only shows a short toast and changes nothing else.
                Toast.makeText(((DMDetailFragment) fragment).getContext(), "Pew pew", Toast.LENGTH_SHORT).show();
                break;
            case 4:
                ((DMDetailFragment) fragment).requireActivity().getOnBackPressedDispatcher().onBackPressed();
            break;
            // Swaps in the static prevMsgID and refills the same detail fragment instead of
            // navigating; the default branch does the same with nextMsgID.
            case 5:
                ((DMDetailFragment) fragment).mMsgID = DMDetailFragment.prevMsgID;
                ((DMDetailFragment) fragment).fill();
                break;
            case 6:
                ((DMDetailFragment) fragment).requireActivity().getOnBackPressedDispatcher().onBackPressed();
                break;
            default:
                ((DMDetailFragment) fragment).mMsgID = DMDetailFragment.nextMsgID;
                ((DMDetailFragment) fragment).fill();
                break;
        }
    } // on click
}
