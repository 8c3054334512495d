/*
 * Lets the user edit which consumers, or which groups, a messenger channel reaches, shown as a
 * full-screen dialog over a target fragment. newInstance packs the channel and a consumer-or-group
 * flag into the arguments. onCreate reads them back and builds the matching adapter from the
 * active cluster and the user's channel rights. onCreateView wires that adapter to a list and a
 * search box. Finishing writes the chosen IDs back into the channel and sends it to the target
 * fragment through onActivityResult; closing sends a cancel code with no data.
 */
package com.norvivan.androidapp.activity.messages;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norvivan.androidapp.Bestandsdaten;
import com.norvivan.androidapp.R;
import com.norvivan.androidapp.adapter.ConsumerAdapter;
import com.norvivan.androidapp.adapter.GroupAdapter;
import com.norvivan.androidapp.helper.Logger;
import com.norvivan.androidapp.models.Access;
import com.norvivan.androidapp.models.Entitities;
import com.norvivan.androidapp.models.User;

import io.sentry.Sentry;

public class ConsumerDialog extends DialogFragment {
    /**
     * Channel being edited; done() overwrites its consumer or group IDs in place before returning
     * it.
     */
    public Entitities entitities;
    /**
     * Either a ConsumerAdapter or a GroupAdapter, chosen by the user flag; the later casts rely on
     * the two matching.
     */
    public RecyclerView.Adapter adapter;
    /**
     * True selects consumers (user_cluster_relation), false selects groups.
     */
    public boolean user;


    public static ConsumerDialog newInstance(Entitities messengerChannel, boolean user) {
        Logger.log("ConsumerDialog", Log.DEBUG,"newInstance: "+ (messengerChannel == null ? "no mc" : " non null entitites" ));
        ConsumerDialog fragment = new ConsumerDialog();
        Bundle args = new Bundle();
        // With a null channel neither key is stored, so onCreate later reads the user flag as
        // false and the channel as null.
        if(messengerChannel != null) {
            args.putParcelable("A_MESSENGERCHANNEL", messengerChannel);
            args.putBoolean("A_USER", user);
        }
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bestandsdaten bestandsdaten = Bestandsdaten.getInstance(getActivity(), false);
        setStyle(STYLE_NO_FRAME, R.style.full_screen_dialog);
        Logger.log("ConsumerDialog", Log.DEBUG,"onCreated" );

        // Registered with this fragment as lifecycle owner, so the callback is removed when the
        // fragment is destroyed.
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Back applies the current selection
                done();
            }
        };
        requireActivity().getOnBackPressedDispatcher().addCallback(this, callback);

        User me = bestandsdaten.getCentralUser();
        // Without arguments or a central user, the adapter and channel are left unset.
        if(getArguments() == null || me == null){
            Logger.log("ConsumerDialog", Log.ERROR, "GetArguments == null");
            return;
        }
        try {
            Access access = me.access;


            user = getArguments().getBoolean("A_USER");
            entitities = getArguments().getParcelable("A_MESSENGERCHANNEL");
            if (entitities != null) {
                if (user) {
                    if (access.messageChannelActions.editAll) {
                        // With editAll the adapter gets no third argument; otherwise editUcrs is
                        // passed on, and the groups branch does the same with editGroups.
                        adapter = new ConsumerAdapter(entitities.user_cluster_relation, bestandsdaten.getCentralCluster(bestandsdaten.activeUCR).consumers);
                    } else {
                        adapter = new ConsumerAdapter(entitities.user_cluster_relation, bestandsdaten.getCentralCluster(bestandsdaten.activeUCR).consumers, access.messageChannelActions.editUcrs);
                    }
                } else {
                    if (access.messageChannelActions.editAll) {
                        adapter = new GroupAdapter(entitities.group, bestandsdaten.getCentralCluster(bestandsdaten.activeUCR).groups);
                    } else {
                        adapter = new GroupAdapter(entitities.group, bestandsdaten.getCentralCluster(bestandsdaten.activeUCR).groups, access.messageChannelActions.editGroups);
                    }
                }
            }else{
                Logger.log("ConsumerDialog", Log.ERROR,"entities null in onCreate");
                Sentry.captureException(new NullPointerException("entities"));
            }

        }catch (Exception e){
            Sentry.captureException(e);
        }
    }

    /**
     * Used by the finish button and by the back press. The result code 200 marks a confirmed
     * selection, and the dialog is dismissed even when no target fragment is set.
     */
    public final void done(){
        Fragment fragment = getTargetFragment();
        if (fragment != null) {
            Intent intent = new Intent();
            if (user) {
                // Selection is read from the adapter at this moment, so any filter typed in the
                // search box does not change which IDs are taken.
                entitities.user_cluster_relation = ((ConsumerAdapter) adapter).getIDs();
            } else {
                entitities.group = ((GroupAdapter) adapter).getIDs();
            }
            intent.putExtra("A_MESSENGERCHANNEL", entitities);
            fragment.onActivityResult(this.getTargetRequestCode(), 200, intent);
        }else{
            Logger.log("ConsumerDialog", Log.ERROR,"done no fragment!");
        }
        dismiss();
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        Logger.log("ConsumerDialog", Log.DEBUG,"onCreateView"+ adapter.getItemCount());
        Context context = getContext();
        View view = inflater.inflate(
                R.layout.dialog_group_and_user, container, false);
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.inflateMenu(R.menu.consumer_menu);
        toolbar.setNavigationIcon(R.drawable.ic_close_white_24dp);
        toolbar.setNavigationOnClickListener(v -> {
            Fragment fragment = getTargetFragment();
            if (fragment != null) {
                // 222 with a null intent tells the target the edit was cancelled and the channel
                // is unchanged.
                fragment.onActivityResult(this.getTargetRequestCode(), 222, null);
            } else {
                Logger.log("ConsumerDialog", Log.ERROR, "cancel no fragment!");
            }
            dismiss();
        });

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view_group);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);

        AppCompatButton finished = (AppCompatButton)view.findViewById(R.id.bottomfinished);
        finished.setOnClickListener(v -> done());

        SearchView searchItem = (SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView();
        // Shows a "done" action on the keyboard instead of a search key.
        searchItem.setImeOptions(EditorInfo.IME_ACTION_DONE);

        SearchView.OnQueryTextListener listener;
        if (user) {
            listener = new SearchView.OnQueryTextListener() {
                // Filters on every keystroke, so typing "an" narrows the list after "a" and again
                // after "n". Errors from the filter are reported but not rethrown.
                public boolean onQueryTextChange(String query) {
                    try {
                        ((ConsumerAdapter) adapter).consumerFilter.filter(query);
                    }catch (Exception e){
                        Sentry.captureException(e);
                        Logger.log("ConsumerDialog", Log.ERROR, "onQTC "+ e, e);
                    }
                    return true;
                }

                // Returning false leaves submit to the SearchView's default handling; the list is
                // already filtered by then.
                public boolean onQueryTextSubmit(String query) {
                    return false;
                }
            };
        } else {
            listener = new SearchView.OnQueryTextListener() {
                public boolean onQueryTextChange(String query) {
                    try {
                        ((GroupAdapter) adapter).consumerFilter.filter(query);
                    }catch (Exception e){
                        Sentry.captureException(e);
                        Logger.log("ConsumerDialog", Log.ERROR, "onQTC "+ e, e);
                    }
                    return true;
                }

                public boolean onQueryTextSubmit(String query) {
                    return false;
                }
            };
        }

        searchItem.setOnQueryTextListener(listener);

        return view;
    }
}
