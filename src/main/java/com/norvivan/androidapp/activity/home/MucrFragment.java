/*
 * Lists units through MucrAdapter and lets the user switch the active one. onCreateView inflates
 * the list, shows a settings button unless the active unit's usergroup_id is 21, and calls fill()
 * to attach an adapter. A tap reaches onItemClicked through the adapter callback. That method
 * starts a MainActivityRunnable thread for the tapped id and, when the id differs from the active
 * unit, clears web cookies, stores the new unit and restarts MainActivity with the page and item
 * indices held in the static fields.
 */
package com.norvivan.androidapp.activity.home;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norvivan.androidapp.Bestandsdaten;
import com.norvivan.androidapp.R;
import com.norvivan.androidapp.activity.MainActivity;
import com.norvivan.androidapp.activity.MainActivityRunnable;
import com.norvivan.androidapp.activity.messages.WebviewFragment;
import com.norvivan.androidapp.adapter.MucrAdapter;
import com.norvivan.androidapp.helper.Logger;
import com.norvivan.androidapp.models.UCR;
import com.norvivan.androidapp.service.ServiceHandler;
import com.google.android.material.button.MaterialButton;

import io.sentry.Sentry;

public class MucrFragment extends Fragment implements MucrAdapter.AdapterCallback {
    public  RecyclerView recyclerView;
    /**
     * Static, so the values outlive any single fragment instance; they are read in onItemClicked
     * as the NAVIGATION and OLDCURENTITEM extras and are not assigned in this class.
     */
    public static int oldCurrentpage;
    public static int oldCurrentitem;

    public MucrFragment() {
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.log("MucrFragment", Log.DEBUG, "onCreateView");
        View rootView = inflater.inflate(R.layout.fragment_mucr, container, false);
        recyclerView = rootView.findViewById(R.id.recycler_view);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(), DividerItemDecoration.VERTICAL);
        // Rows are separated by the divider_draw drawable; getActivity() must be non-null at this
        // point.
        dividerItemDecoration.setDrawable(getActivity().getDrawable(R.drawable.divider_draw));
        recyclerView.addItemDecoration(dividerItemDecoration);
        MaterialButton materialButton = rootView.findViewById(R.id.settings_dms);
        Bestandsdaten bestandsdaten = Bestandsdaten.getInstance(getContext(), false);
        UCR myUCR = bestandsdaten.getCentralUCR(bestandsdaten.activeUCR);
        // A null myUCR also leads to the visible button with its click listener.
        if(myUCR != null && myUCR.usergroup_id == 21) {
            materialButton.setVisibility(View.GONE);
        } else {
            materialButton.setVisibility(View.VISIBLE);
            // Kind 0 of MucrFragmentClickListener opens the settings web page as a dialog.
            materialButton.setOnClickListener(new MucrFragmentClickListener(this, 0));
        }

        fill();
        return rootView;
    }

    /** A unit was tapped: fetch its JWT and restart the main screen on it. */
    public void onItemClicked(int ucr) {
        Logger.log("MucrFragment", 3, "mucr change: " + ucr);
        try {
            Bestandsdaten instance = Bestandsdaten.getInstance(getActivity(), false);
            // Starts empty so the catch log below has a value when getJWT throws.
            String jwt = "";
            if (instance != null) {
                try {
                    jwt = instance.getJWT(false);
                    // getJWT reports failure with the text "Error!"; this is only logged and the
                    // runnable below still starts.
                    if (jwt.equals("Error!")) {
                        Logger.log("MucrFragment", 6, "no JWT returned");
                    }
                    new Thread(new MainActivityRunnable(this, instance, new ServiceHandler(getContext()), ucr)).start();
                } catch (Exception e) {
                    Logger.log("MucrFragment", 6, "Exception on JWT validation " + jwt);
                    Logger.log("MucrFragment", 6, "JWTe: " + e);
                    Sentry.captureException(e);
                }
                // Reached even when the JWT step threw, because the inner catch does not return.
                if (instance.activeUCR != ucr) {
                    WebviewFragment.removeAllCookies();
                    Logger.log("Bestandsdaten", 3, "changeUcr: " + ucr);
                    // The new unit is stored before MainActivity is started with the target unit,
                    // the saved indices and UCRCHANGED set to true; the return skips the "same
                    // UCR" log.
                    instance.setUCR(ucr, true);
                    Intent intent = new Intent(getContext(), MainActivity.class);
                    intent.putExtra("NAVIGATION", MucrFragment.oldCurrentpage);
                    intent.putExtra("OLDCURENTITEM", MucrFragment.oldCurrentitem);
                    intent.putExtra("UCRID", ucr);
                    intent.putExtra("UCRCHANGED", true);
                    intent.addFlags(268468224);
                    startActivity(intent);
                    return;
                }
                Logger.log("MucrFragment", 3, "same UCR");
                return;
            }
            Logger.log("MucrFragment", 6, "bestandsdaten null!");
        } catch (Exception e) {
            Logger.log("MucrFragment", 6, "exception: " + e);
            Sentry.captureException(e);
        }
    }

    /**
     * Sets a new layout manager, animator and MucrAdapter on every call, so the list is rebuilt
     * from scratch. A detached fragment only logs, since it has no context or activity to build
     * the adapter with.
     */
    public void fill() {
        Logger.log("MucrFragment", Log.DEBUG, "fill()");
        if(isAdded()) {
            RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getContext());
            recyclerView.setLayoutManager(mLayoutManager);
            recyclerView.setItemAnimator(new DefaultItemAnimator());
            if (recyclerView != null) {
                FragmentActivity activity = getActivity();
                recyclerView.setAdapter(new MucrAdapter(activity, this));
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    recyclerView.getAdapter().notifyDataSetChanged();
                } else {
                    Sentry.captureException(new Exception("Adapter null"));
                }
            } else {
                Logger.log("MucrFragment", Log.ERROR, "RecyclerView null in on createView");
            }
        } else {
            Logger.log("MucrFragment", Log.ERROR, "fill but not added, canceling");
        }
    }
}
