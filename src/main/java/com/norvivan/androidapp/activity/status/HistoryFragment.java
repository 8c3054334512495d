/*
 * Shows the status-change history of the active entry as a vertical list. When the view is created
 * it fetches the shared Bestandsdaten instance, looks up the central Statusobject for its
 * activeUCR, and hands that object's statusChanges array to a StatusHistoryViewAdapter. The list
 * gets a default item animator and a divider drawn from a drawable resource. Missing data does not
 * stop the screen from showing: it is reported to Sentry and the list is left without an adapter.
 */
package com.norvivan.androidapp.activity.status;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norvivan.androidapp.Bestandsdaten;
import com.norvivan.androidapp.R;
import com.norvivan.androidapp.adapter.StatusHistoryViewAdapter;
import com.norvivan.androidapp.helper.Logger;
import com.norvivan.androidapp.models.StatusHistory;
import com.norvivan.androidapp.models.Statusobject;

import io.sentry.Sentry;

public class HistoryFragment extends Fragment {

    /**
     * Reassigned on every onCreateView call, so it refers to the instance that was current when
     * the view was last built.
     */
    public Bestandsdaten bestandsdaten;
    public RecyclerView recyclerView;

    @Override
    public final View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView;

        // When no activity is attached, an error is logged and getContext() is used instead, so a
        // data instance is still requested.
        FragmentActivity fa = getActivity();
        if (fa != null) {
            bestandsdaten = Bestandsdaten.getInstance(fa, false);
        } else{
            Logger.log("HistoryFragment", Log.ERROR, "getActivity null");
            bestandsdaten = Bestandsdaten.getInstance(getContext(), false);
        }
        Logger.log("HistoryFragment", Log.DEBUG, "HistoryFragment on CreateView");
        rootView = inflater.inflate(R.layout.fragment_statushistory, container, false);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.history_recycler_view);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        DividerItemDecoration itemDecoration = new DividerItemDecoration(recyclerView.getContext(), mLayoutManager.getOrientation());
        // The divider resource is required: a null drawable aborts view creation with
        // IllegalArgumentException rather than showing a list without dividers.
        Drawable drawable = getActivity().getDrawable(R.drawable.divider_draw);
        if(drawable != null) {
            itemDecoration.setDrawable(drawable);
            recyclerView.addItemDecoration(itemDecoration);
        }else{
            throw new IllegalArgumentException("Drawable cannot be null.");
        }

        //Adapter für Historyliste
        if(bestandsdaten != null) {
            Statusobject statusObject = bestandsdaten.getCentralStatusobject(bestandsdaten.activeUCR);
            if(statusObject != null && statusObject.statusChanges != null){
                StatusHistory[] statusHistory = statusObject.statusChanges;
                // A history is shown only with at least two entries. With 0 or 1 entries only a
                // debug line is logged, and the list stays empty because no adapter is set.
                if(statusHistory.length > 1) {
                    Logger.log("HistoryFragment", Log.DEBUG, "statusHistory.length: " + statusHistory.length);
                    StatusHistoryViewAdapter statusHistoryViewAdapter = new StatusHistoryViewAdapter(getActivity(), statusHistory);
                    recyclerView.setAdapter(statusHistoryViewAdapter);
                }else{
                    Logger.log("HistoryFragment", Log.DEBUG, "statushistory length <=1");

                }
            }else{
                // The exception message tells the two failure cases apart in Sentry: no status
                // object at all, or an object whose statusChanges array is null.
                String extra = "";
                if(statusObject == null){
                    extra ="centralStatusobject null";
                }else{
                    extra ="centralStatusobject.statushistory null";
                }
                Sentry.captureException(new Exception(extra));
            }
        }else{
            Sentry.captureException(new Exception("Bestandsdaten null"));
        }
        return rootView;
    }
}
