package com.norvivan.androidapp.activity.messages;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.norvivan.androidapp.Bestandsdaten;
import com.norvivan.androidapp.R;
import com.norvivan.androidapp.activity.MainActivity;
import com.norvivan.androidapp.adapter.EventAdapter;
import com.norvivan.androidapp.elements.MessageFab;
import com.norvivan.androidapp.helper.Logger;
import com.norvivan.androidapp.models.Eventitem;
import com.norvivan.androidapp.models.Eventobject;
import com.norvivan.androidapp.models.User;
import com.norvivan.androidapp.service.ServiceHandler;

import io.sentry.Sentry;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class EventFragment extends AbstractMessagesFragment implements EventAdapter.AdapterCallback {
    public ExpandableListView expandableListView;
    public SwipeRefreshLayout swipeRefreshLayout;
    public AppCompatImageButton exportICS;

    public EventFragment() {

    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup mContainer,
                             Bundle savedInstanceState) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            bestandsdaten = Bestandsdaten.getInstance(activity, false);
        } else {
            Logger.log("EventFragment", Log.ERROR, "getActivity null");
            bestandsdaten = Bestandsdaten.getInstance(getContext(), false);
        }


        Logger.log("EventFragment", Log.DEBUG, "EventFragment on CreateView");
        View rootView = inflater.inflate(R.layout.fragment_eventcontainer, mContainer, false);
        expandableListView = rootView.findViewById(R.id.expandablelistview);
        SharedPreferences sp = getActivity().getSharedPreferences("DIVERA", Context.MODE_PRIVATE);

        unreadAll = rootView.findViewById(R.id.unreadAll);
        unreadAll.setOnClickListener(v -> {
            unreadAll.setVisibility(View.INVISIBLE);
            Bestandsdaten bestandsdaten = Bestandsdaten.getInstance(getContext(), false);
            if (bestandsdaten.multipleUCR) {
                new Action(activity).execute("https://app.alarmdienst.example/api/v2/events/read-all?ucr=" + bestandsdaten.activeUCR);
            } else {
                new Action(activity).execute("https://app.alarmdienst.example/api/v2/events/read-all");
            }
        });

        SwitchCompat filterSwitch = rootView.findViewById(R.id.filter);
        filter = sp.getBoolean("filterevent", false);
        filterSwitch.setChecked(filter);

        filterSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            filter = isChecked;
            sp.edit().putBoolean("filterevent", isChecked).apply();
            updateView();
        });

        exportICS = rootView.findViewById(R.id.export);
        exportICS.setOnClickListener(v -> {
            AlertDialog.Builder alert = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.DiveraAlertDialogTheme));
            alert.setTitle(R.string.event_export_title);
            alert.setMessage(R.string.event_export_message);
            alert.setCancelable(true);
            alert.setNegativeButton(R.string.cancel, null);
            alert.setPositiveButton(R.string.event_export_positive, (dialogInterface, i) -> {
                dialogInterface.dismiss();
                String ics = "https://app.alarmdienst.example/api/v2/events/ics";
                Uri uri = Uri.parse(ics + bestandsdaten.getUCR());
                Logger.log("EventFragment", Log.DEBUG, "event ics " + uri.toString());
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            });
            AlertDialog dialog = alert.create();
            dialog.show();
        });

        swipeRefreshLayout = rootView.findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(() -> new Thread(new EventFragment$$ExternalSyntheticLambda6(this, 0)).start());

        MessageFab messageFab = rootView.findViewById(R.id.messageFab);
        User centralUser = bestandsdaten.getCentralUser();
        if (centralUser != null) {
            if (centralUser.access.eventActions.edit) {
                if (bestandsdaten.getCentralUCR(bestandsdaten.activeUCR) != null) {
                    messageFab.setVisibility(View.VISIBLE);
                    messageFab.setImageResource(R.drawable.ic_add_event_white_24dp);
                    if (!bestandsdaten.getCentralUCR(bestandsdaten.activeUCR).isSuper()) {
                        messageFab.setOnClickListener(v -> {
                            FragmentTransaction ft = getFragmentManager().beginTransaction();
                            Fragment prev = getFragmentManager().findFragmentByTag("EDIT_TAG");
                            if (prev != null) {
                                ft.remove(prev);
                            }
                            ft.addToBackStack(null);

                            // Create and show the dialog.
                            EventDetailEditFragment newFragment;
                            newFragment = EventDetailEditFragment.newInstance(0, false, bestandsdaten.activeUCR);
                            newFragment.show(ft, "EDIT_TAG");
                        });
                    } else
                        messageFab.setOnClickListener(v -> createForSuper("https://app.alarmdienst.example/meldungen/termin/neu.html"));
                } else {
                    messageFab.setVisibility(View.GONE);
                }
            } else {
                messageFab.setVisibility(View.GONE);
            }
        } else {
            Logger.log("EventFragment", Log.ERROR, "centralUser null");
            Sentry.captureMessage("centralUser in onCreateView");
        }

        if (bestandsdaten != null) {
            Eventobject eventobject = bestandsdaten.getCentralEventobject(bestandsdaten.activeUCR);
            if (eventobject != null) {
                if (eventobject.eventitems != null && eventobject.eventitems.length >= 1) {
                    exportICS.setVisibility(View.VISIBLE);
                    Logger.log("EventFragment", Log.DEBUG, "eveitems.length: " + eventobject.eventitems.length);
                    setupList(eventobject, expandableListView);
                } else {
                    try {
                        EventAdapter adapter = new EventAdapter(getContext(), null, this);
                        expandableListView.setAdapter(adapter);
                    } catch (Exception e) {
                        Logger.log("EventFragment", Log.ERROR, "initial dummy e " + e);
                    }
                }
            }
        } else {

            Exception e = new Exception("Bestandsdaten or centralEventobject null");
            Sentry.captureException(e);
        }
        ((MainActivity) getActivity()).mContainer = mContainer;
        return rootView;
    }

    public final void setupList(Eventobject eventobject, ExpandableListView expandableListView) {
        Logger.log("EventFragment", Log.DEBUG, "setup list !");
        Context context = getContext();
        if (context != null) {
            Eventitem[] eventitems;

            if (filter) {
                if (eventobject.eventitems != null) {
                    ArrayList<Eventitem> filteredList = new ArrayList<Eventitem>(eventobject.eventitems.length);
                    for (Eventitem eventitem : eventobject.eventitems) {
                        if (eventitem != null && eventitem.unread) {
                            filteredList.add(eventitem);
                        }
                    }
                    eventitems = filteredList.toArray(new Eventitem[filteredList.size()]);
                } else {
                    eventitems = new Eventitem[0];
                }
            } else {
                eventitems = eventobject.eventitems;
            }
            EventAdapter adapter = new EventAdapter(context, eventitems, this);
            expandableListView.setAdapter(adapter);
            ArrayList<String> groups = adapter.months;
            boolean open = true;
            if (groups.size() > 0) {
                int i = 0;
                expandableListView.expandGroup(i++);
                while (i < groups.size()) {
                    final int childCount = adapter.getChildrenCount(i);
                    for (int childI = 0; childI < childCount; childI++) {
                        Eventitem child = (Eventitem) adapter.getChild(i, childI);
                        if (open && child != null) {
                            open = false; //closes all the rest
                            Logger.log("EventFragment", Log.DEBUG, "event first!");
                            exportICS.setVisibility(View.VISIBLE);
                            Calendar calendarnow = new GregorianCalendar();
                            if (calendarnow.get(Calendar.DAY_OF_MONTH) > 15) {
                                Calendar index = Calendar.getInstance();
                                index.setTime(child.start);

                                if (index.get(Calendar.YEAR) == calendarnow.get(Calendar.YEAR)) {
                                    if (index.get(Calendar.MONTH) - 2 < calendarnow.get(Calendar.MONTH)) {
                                        expandableListView.expandGroup(i);
                                        break;
                                    }
                                } else {
                                    int indexint = index.get(Calendar.MONTH);
                                    int nowint = calendarnow.get(Calendar.MONTH);
                                    if (indexint == 0 && nowint == 11) {
                                        expandableListView.expandGroup(i);
                                        break;
                                    }
                                }
                            }

                        }

                        if (child != null && child.unread) {
                            expandableListView.expandGroup(i);
                            break;
                        }
                    }
                    i++;
                }
            } else {
                exportICS.setVisibility(View.GONE);
                Logger.log("EventFragment", Log.DEBUG, "eventlist groupcount = 0");
                try {
                    EventAdapter adapter1 = new EventAdapter(getContext(), null, this);
                    expandableListView.setAdapter(adapter1);
                } catch (Exception e) {
                    Logger.log("EventFragment", Log.ERROR, "onsetup dummy: " + e);
                    Sentry.captureException(e);
                }
            }
        } else {
            Logger.log("EventFragment", Log.ERROR, "EF updateView: context null!");
        }

    }

    public final void updateView() {
        Logger.log("EventFragment", Log.DEBUG, "EventFragment Updateview");
        if (expandableListView != null) {
            Bestandsdaten bestandsdaten = this.bestandsdaten;
            Eventobject eventobject = bestandsdaten.getCentralEventobject(bestandsdaten.activeUCR);
            if (eventobject != null) {
                if (eventobject.eventitems != null && eventobject.eventitems.length >= 1) {
                    Logger.log("EventFragment", Log.DEBUG, "eventitems.length: " + eventobject.eventitems.length);
                    if (isAdded()) {
                        setupList(eventobject, expandableListView);
                    } else {
                        Logger.log("EventFragment", Log.ERROR, "EF not added!");
                    }
                } else {
                    Logger.log("EventFragment", Log.DEBUG, "eventitems length <=1");
                    try {
                        setupList(eventobject, expandableListView);
                    } catch (Exception e) {
                        Sentry.captureException(e);
                    }
                }
            } else {

                Logger.log("EventFragment", Log.DEBUG, "eventitems length <=1");
                try {
                    setupList(eventobject, expandableListView);
                } catch (Exception e) {
                    Sentry.captureException(e);
                }
            }
        } else {
            View rootView = getView();
            if (rootView != null) {
                expandableListView = rootView.findViewById(R.id.expandablelistview);

                if (expandableListView != null) {
                    Bestandsdaten bestandsdaten = this.bestandsdaten;
                    Eventobject eventobject = bestandsdaten.getCentralEventobject(bestandsdaten.activeUCR);
                    if (eventobject != null) {
                        if (eventobject.eventitems != null && eventobject.eventitems.length >= 1) {
                            Logger.log("EventFragment", Log.DEBUG, "eventitems.length: " + eventobject.eventitems.length);
                            if (isAdded()) {
                                setupList(eventobject, expandableListView);
                            } else {
                                Logger.log("EventFragment", Log.ERROR, "EF not added!");
                            }
                        } else {
                            Logger.log("EventFragment", Log.DEBUG, "i eventitems length <=1");
                            try {
                                EventAdapter adapter = new EventAdapter(getContext(), null, this);
                                expandableListView.setAdapter(adapter);
                            } catch (Exception e) {
                                Logger.log("EventFragment", Log.ERROR, "Dummy Setup error: " + e);
                                Sentry.captureException(e);
                            }

                        }
                    } else {
                        Logger.log("EventFragment", Log.DEBUG, "i eventitems length <=1");
                        try {
                            EventAdapter adapter = new EventAdapter(getContext(), null, this);
                            expandableListView.setAdapter(adapter);
                        } catch (Exception e) {
                            Logger.log("EventFragment", Log.ERROR, "Dummy Setup error: " + e);
                            Sentry.captureException(e);
                        }
                    }
                } else {
                    Logger.log("EventFragment", Log.ERROR, "EF updateView: expandableListView null");
                }
            } else {
                Logger.log("EventFragment", Log.ERROR, "EF updateView: View null");
            }
        }

    }

    public class Action extends AsyncTask<String, Void, Integer> {
        public final int method = 2;
        public final Context context;

        public Action(Context context) {
            this.context = context;
        }

        @Override
        protected Integer doInBackground(String... urls) {
            // Making a request to url and getting response
            int status = 199;
            for (String url : urls) {
                ServiceHandler sh = new ServiceHandler(context);
                Pair<String, Integer> jsonStr = sh.makeServiceCall(method, url);
                Logger.log("EventFragment", Log.DEBUG, jsonStr.second + " " + jsonStr.first);
                if (status < 201) status = jsonStr.second;
            }
            return status;
        }

        @Override
        protected void onPostExecute(Integer status) {

            if (status == 200) {
                Bestandsdaten bestandsdaten = EventFragment.this.bestandsdaten;
                Eventobject eventobject = bestandsdaten.getCentralEventobject(bestandsdaten.activeUCR);
                if (eventobject != null) {
                    final Context context = getContext();
                    bestandsdaten.getCentralCluster(bestandsdaten.activeUCR);
                    NotificationManagerCompat nMR;
                    int ucr = eventobject.ucr;

                    if (null == context) {
                        nMR = null;
                    } else {
                        nMR = NotificationManagerCompat.from(context);
                    }
                    if (nMR != null) {
                        if (eventobject.eventitems != null) {
                            for (Eventitem eventitem : eventobject.eventitems) {
                                if (eventitem != null) {
                                    eventitem.unread = false;
                                    AbstractDetailFragment.cancelPush(nMR, context, ucr, eventitem.id, 3);
                                }
                            }
                        }
                        String ids = String.valueOf(ucr);
                        nMR.cancel(ids, Integer.parseInt("3" + String.valueOf(ucr)));
                    } else {
                        Logger.log("Eventobject", Log.ERROR, "nMR null in confirm Alert!");
                        if (eventobject.eventitems != null) {
                            for (Eventitem eventitem : eventobject.eventitems) {
                                if (eventitem != null) {
                                    eventitem.unread = false;
                                }
                            }
                        }
                    }
                    eventobject.unread = 0;
                    updateView();
                }
                try {
                    ((MainActivity) getActivity()).updateMessageIcon();
                } catch (NullPointerException | ClassCastException e) {
                    Logger.log("EventFragment", Log.ERROR, "postAct: " + e);
                    Sentry.captureException(e);
                }
                Toast.makeText(context, R.string.unread_all_success, Toast.LENGTH_LONG).show();
            }
            unreadAll.setVisibility(View.VISIBLE);
        }
    }
}
