/*
 * Displays one event from the Bestandsdaten store, lets the addressed user answer its yes/no or
 * yes/unsure/no survey or send a free-text answer, and links to a map, a chat, the neighbouring
 * events and edit options. newInstance puts the ids into a bundle, and onCreate reads them into
 * mMsgID, mUcr and, when present, mMsgChannelID. onCreateView looks up the views and calls fill(),
 * which rebuilds every section from the item. When the store lacks the item, fill shows a spinner
 * and starts RequestMsgTask, whose parsed result becomes retrievedItem before fill runs again; a
 * RefreshReceiver broadcast and a successful read-marking Action also call fill. The static
 * mActivity, toggleButtons, prevMsgID and nextMsgID are shared by all instances, and the latest
 * onCreate or fill sets them.
 */
package com.norvivan.androidapp.activity.messages;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norvivan.androidapp.Bestandsdaten;
import com.norvivan.androidapp.R;
import com.norvivan.androidapp.activity.MainActivity;
import com.norvivan.androidapp.adapter.CustomnoteAdapter;
import com.norvivan.androidapp.elements.SurveyButton;
import com.norvivan.androidapp.helper.DiveraNPException;
import com.norvivan.androidapp.helper.Logger;
import com.norvivan.androidapp.listener.OnMsgFragmentInteractionListener;
import com.norvivan.androidapp.models.ANEItem;
import com.norvivan.androidapp.models.Access;
import com.norvivan.androidapp.models.Cluster;
import com.norvivan.androidapp.models.Eventitem;
import com.norvivan.androidapp.models.Eventobject;
import com.norvivan.androidapp.models.Messengerchannel;
import com.norvivan.androidapp.models.Messengerchannelobject;
import com.norvivan.androidapp.models.UCR;
import com.norvivan.androidapp.models.User;
import com.norvivan.androidapp.service.ServiceHandler;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;

import io.sentry.Sentry;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements CustomnoteAdapter.AdapterCallback so the notes list built in fill can report taps
 * back through onCustomnoteClicked. Most public fields hold views found in onCreateView or state
 * that fill rewrites on each pass.
 */
public class EventDetailFragment extends AbstractDetailFragment implements CustomnoteAdapter.AdapterCallback {
    /**
     * Bundle keys written by the newInstance factories and read back in onCreate. Only the
     * three-argument factory writes the channel key, which is why onCreate checks containsKey
     * before reading it.
     */
    private static final String ARG_PARAM_MESSAGEID = "eventID";
    public static final String TAG = "EventDetailFragment";
    public static final String ARG_PARAM_UCR = "ucr";
    private static final String ARG_PARAM_MESSAGECHANNEL_ID = "message_channel_id";
    /**
     * Id of the event to show, read from the arguments. fill treats 0 or less as invalid and
     * leaves the screen with an error toast, and RequestMsgTask copies the id into its request
     * path.
     */
    public int mMsgID;
    /**
     * Messenger channel id from the three-argument factory, otherwise left at 0. A value above 0
     * makes onViewCreated open the messenger dialog, and the chat button opens the dialog for this
     * same id.
     */
    public int mMsgChannelID;
    public AppCompatImageButton detailsIB;
    /**
     * Static, so the static ToggleListener can reach an activity without holding a fragment.
     * onCreate of whichever instance was created last overwrites it, and ToggleListener and
     * sendCustomAnswer read it to reach MainActivity.
     */
    public static FragmentActivity mActivity;
    public TextInputEditText customAnswerET;
    public TableRow customanswerRow;
    public RecyclerView noteView;
    /**
     * Per-pass flags that stop the survey loop from adding the 'responses closed' notice or the
     * 'not addressed to you' notice more than once. fill resets both to false before it switches
     * on responseType.
     */
    public boolean rmClosed;
    public boolean notselfadressed;
    public AppCompatImageButton customAnswerB;
    /**
     * Static array of the answer buttons last built by fill, with two slots for response type 1
     * and three for type 2. ToggleListener walks it to uncheck the other buttons, so it has to
     * match the buttons on screen. Slots stay null when the response window has closed and no
     * button was created.
     */
    public static SurveyButton[] toggleButtons;
    /**
     * mEventitem is the item on screen and is set at the start of each successful fill.
     * retrievedItem holds the item parsed by RequestMsgTask, and fill uses it only when the store
     * has no item with mMsgID.
     */
    public Eventitem mEventitem, retrievedItem;
    /**
     * surveyPlace receives the answer buttons and the notices about the deadline or addressing.
     * answersPlace receives the per-answer counts and names. fill clears both before it rebuilds
     * them for response types 0, 1 and 2.
     */
    public LinearLayout surveyPlace, answersPlace;
    public MaterialButton chatButton;
    public TextView reminder;
    /**
     * The host activity acting as listener, set in onAttach and cleared in onDetach. Action
     * reports a successful read marking through it and skips that call once the fragment has been
     * detached.
     */
    public OnMsgFragmentInteractionListener mListener;

    /**
     * One shared listener for all SurveyButtons, so the answers act like radio buttons that also
     * send the change. On any check change it calls MainActivity.confirmEvent with the button's
     * newsId, ucr and answer id, whether the button was just checked or unchecked. It then
     * unchecks each other checked button. If mActivity is not a MainActivity, nothing is sent and
     * a ClassCastException naming the activity class goes to Sentry.
     */
    public static final CompoundButton.OnCheckedChangeListener ToggleListener = new CompoundButton.OnCheckedChangeListener() {
        // True only while this listener is unchecking the other buttons. Those setChecked(false)
        // calls fire this same listener synchronously. The flag makes those nested calls do
        // nothing, so they neither send a second confirmation nor start another unchecking loop.
        private boolean avoidRecursions = false;

        public void onCheckedChanged(final CompoundButton buttonView, boolean isChecked) {
            Logger.log(TAG, Log.DEBUG, "oncheckchanged");
            // Only a SurveyButton carries the newsId, ucr and answer id the confirmation needs, so
            // any other button that reaches here is only logged.
            if (buttonView instanceof SurveyButton) {
                final SurveyButton btn = (SurveyButton) buttonView;
                if (!avoidRecursions) {
                    if (mActivity instanceof MainActivity) {
                        MainActivity.confirmEvent(((MainActivity) mActivity), btn.newsId, btn.ucr, btn.newssurveyanswerid);
                    } else {
                        Sentry.captureException(new ClassCastException(mActivity.getLocalClassName()));
                    }

                    avoidRecursions = true;

                    // Example with Yes, Unsure and No, where No was checked: after a tap on Yes,
                    // this loop skips Yes itself, leaves the unchecked Unsure alone, and calls
                    // setChecked(false) on No only. That call re-enters the listener, which
                    // returns at once because the flag is set.
                    for (final SurveyButton btn2 : toggleButtons) {
                        if (buttonView != btn2 && btn2.isChecked()) {
                            btn2.setChecked(false);
                        }
                    }
                    avoidRecursions = false;
                }
            } else
                Logger.log(TAG, Log.ERROR, "ToggleListener: not surveybutton!");
        }
    };
    /**
     * Ucr value from the arguments. It selects the central objects in the store and goes into the
     * query of RequestMsgTask. It is also compared with the item's authorID to decide isAuthor.
     */
    public int mUcr;
    /**
     * Spinner dialog that fill creates when the item has to be fetched. RequestMsgTask cancels it
     * in onPostExecute if the fragment is still usable.
     */
    public ProgressDialog nDialog;


    /**
     * Builds the address that marks an event as read; fill uses it to start Action for unread
     * items. When the store reports multipleUCR, the ucr goes into the query before the id;
     * otherwise only the id is sent. For ID 42 and ucr 7 the query is ucr=7&id=42 in the first
     * case and id=42 in the second.
     */
    public String actionUrl(int ID, int ucr) {
        String actionUrl;

        final Bestandsdaten tempBData = Bestandsdaten.getInstance(getContext(), false);
        if (tempBData.multipleUCR) {
            actionUrl = "https://app.norvivan.com/api/v2/events/read?ucr=" + ucr + "&id=" + ID;
        } else
            actionUrl = "https://app.norvivan.com/api/v2/events/read?id=" + ID;
        return actionUrl;
    }


    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param ID Event ID.
     * @return A new instance of fragment EventDetailFragment.
     */
    public static EventDetailFragment newInstance(int ID, int ucr, int messageChannelID) {
        Logger.log(TAG, Log.DEBUG, "newInstance: " + ID);
        EventDetailFragment fragment = new EventDetailFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PARAM_MESSAGEID, ID);
        args.putInt(ARG_PARAM_UCR, ucr);
        // Only this factory stores the channel key. onCreate copies it into mMsgChannelID, and
        // onViewCreated then opens the messenger dialog right away.
        args.putInt(ARG_PARAM_MESSAGECHANNEL_ID, messageChannelID);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Same as the three-argument factory but without the channel key, so mMsgChannelID stays 0 and
     * no messenger dialog opens on its own.
     */
    public static EventDetailFragment newInstance(int ID, int ucr) {
        Logger.log(TAG, Log.DEBUG, "newInstance: " + ID);
        EventDetailFragment fragment = new EventDetailFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PARAM_MESSAGEID, ID);
        args.putInt(ARG_PARAM_UCR, ucr);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Registered in onResume for the ACTION_NEW_DATA broadcast and unregistered in onDestroy. It
     * is final so both calls use the same receiver object.
     */
    public final RefreshReceiver refreshReceiver = new RefreshReceiver();

    @Override
    public void onDestroy() {
        super.onDestroy();
        final Context context = getContext();
        if (context != null) {
            try {
                context.unregisterReceiver(refreshReceiver);
            } catch (IllegalArgumentException | NullPointerException iae) {
                Logger.log(TAG, Log.DEBUG, " onStop IAEx: " + iae);
            }
        }
        activityResultLauncher = null;
    }

    /**
     * Ids of the events before and after the shown one in the store's list, written by fill when
     * it sets up the left and right buttons. prevMsgID becomes 0 on the first item, and nextMsgID
     * becomes 0 on the last item of a list with more than one entry. Both are static, so they
     * reflect whichever instance ran fill last.
     */
    public static int prevMsgID, nextMsgID;
    public TextView hidden;
    public TableRow groupRow, clusterRow, addressRow, hiddenRow;
    public TableRow trAddressedUser;
    /**
     * Root of the inflated layout. onCustomnoteClicked uses it as the parent for its toast layout,
     * and falls back to a plain toast while it is null.
     */
    public View rootView;


    @Override
    public void onResume() {
        super.onResume();

        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_NEW_DATA");

        final Context context = getContext();
        if (context != null) {
            ContextCompat.registerReceiver(context, refreshReceiver, filter, null, null, ContextCompat.RECEIVER_NOT_EXPORTED);
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof OnMsgFragmentInteractionListener) {
            mListener = (OnMsgFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Bundle arguments = getArguments();
        if (arguments != null) {
            mMsgID = arguments.getInt(ARG_PARAM_MESSAGEID);
            mUcr = arguments.getInt(ARG_PARAM_UCR);
            if (arguments.containsKey(ARG_PARAM_MESSAGECHANNEL_ID))
                mMsgChannelID = arguments.getInt(ARG_PARAM_MESSAGECHANNEL_ID);
        } else {
            Logger.log(TAG, Log.ERROR, "GetArguments == null");
        }
        try {
            mActivity = getActivity();
        } catch (Exception e) {
            Sentry.captureException(e);
        }

        activityResultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        openCreateWebview(mURL);
                    } else Toast.makeText(getActivity(), R.string.keyguard_failed_toast, Toast.LENGTH_SHORT).show();
                });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (mMsgChannelID > 0 && mEventitem != null && bestandsdaten != null) {
            Logger.log(TAG, Log.DEBUG, "MC oVC " + mMsgChannelID);
            final FragmentManager sfm = getSupFragmentManager();
            if (sfm != null) {
                final FragmentTransaction ft = sfm.beginTransaction();
                final Fragment prev = sfm.findFragmentByTag("MESSENGER_TAG");
                if (prev != null) ft.remove(prev);
                ft.addToBackStack(null);
                MessageDetailFragment.newInstance(mMsgChannelID)
                        .show(ft, "MESSENGER_TAG");
            }

        }
    }

    /**
     * onCreateView reads both flags from the settings stored under GeneralSettingsFragment.
     * maptrip swaps the map icon and makes showMap start the intent without resolving it first. It
     * also lets the only_long_click_show_map resource turn off opening the map on a plain tap.
     * parallelMode makes showMap ask for an adjacent window.
     */
    public boolean maptrip = false;
    public boolean parallelMode = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final String tag = "EventDetailFragment";
        Logger.log(tag, Log.DEBUG, "onCreateView");


        rootView = inflater.inflate(R.layout.fragment_event, container, false);
        // ADJUST_PAN makes the window pan up instead of resizing when the keyboard opens for the
        // custom answer field.
        if (getActivity() != null && getActivity().getWindow() != null)
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        /** finding the Views */
        groupRow = rootView.findViewById(R.id.groupRow);

        trAddressedUser = rootView.findViewById(R.id.trAddressedUser);
        /* Tablerowlistener is set in fill() */

        customAnswerET = rootView.findViewById(R.id.customAnswerIT);
        customanswerRow = rootView.findViewById(R.id.customAnswerIT_layout);
        customAnswerB = rootView.findViewById(R.id.customAnswerB);
        chatButton = rootView.findViewById(R.id.chatbutton);
        detailsIB = rootView.findViewById(R.id.detailsIB);
        surveyPlace = rootView.findViewById(R.id.surveyPlace);
        leftIB = rootView.findViewById(R.id.leftIB);
        rightIB = rootView.findViewById(R.id.rightIB);
        reminder = rootView.findViewById(R.id.reminder);

        AppCompatImageButton backIB = rootView.findViewById(R.id.backIB);
        // Back closes this screen by popping the support fragment back stack.
        backIB.setOnClickListener(v -> getSupFragmentManager().popBackStack());

        answersPlace = rootView.findViewById(R.id.answerPlace);
        noteView = rootView.findViewById(R.id.customNotes);
        noteViewHeader = rootView.findViewById(R.id.customNotesHeader);

        AppCompatImageButton mapIB = rootView.findViewById(R.id.mapIB);
        mapIB.setOnClickListener(v -> showMap());

        // Both keys default to false when the setting has never been stored.
        final SharedPreferences preferences = getActivity().getSharedPreferences("GeneralSettingsFragment", Context.MODE_PRIVATE);
        maptrip = preferences.getBoolean(getString(R.string.key_maptrip), false);
        parallelMode = preferences.getBoolean(getString(R.string.key_splitscreen), false);

        if (maptrip) {
            mapIB.setImageResource(R.drawable.ic_maptrip);
        }
        clusterRow = rootView.findViewById(R.id.clusterRow);
        addressRow = rootView.findViewById(R.id.addressRow);
        hiddenRow = rootView.findViewById(R.id.hiddenRow);

        hidden = rootView.findViewById(R.id.hidden);


        // A plain tap on the address opens the map, except when maptrip is on and the boolean
        // resource only_long_click_show_map is true; then the tap does nothing.
        addressRow.setOnClickListener(addresslistener -> {
            if (maptrip) {
                if (!getResources().getBoolean(R.bool.only_long_click_show_map)) {
                    showMap();
                }
            } else showMap();
        });

        // setupViews comes from the parent class and runs before fill. fill writes into views such
        // as header, title and address, which this method does not assign itself.
        setupViews(rootView);
        fill();
        return rootView;
    }


    /**
     * Sends the text of the custom answer field. It builds a JSON body with a Confirmation object
     * holding event_id, the shown item's id, and custom_answer, the field content. It then hides
     * the keyboard and passes the body as a string, together with bestandsdaten.activeUCR, to
     * MainActivity.sendCustomAnswerTask. A JSONException only goes to Sentry. If the host is not a
     * MainActivity, nothing is sent.
     */
    public void sendCustomAnswer() {
        JSONObject ca = new JSONObject();
        try {
            JSONObject eventconfirm2 = new JSONObject();

            eventconfirm2.put("event_id", mEventitem.id);
            eventconfirm2.put("custom_answer", customAnswerET.getText());
            ca.put("Confirmation", eventconfirm2);
        } catch (JSONException e) {
            Sentry.captureException(e);
        }
        InputMethodManager imm =
                (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // HIDE_IMPLICIT_ONLY hides the keyboard only when it was not shown with an explicit
        // request.
        imm.hideSoftInputFromWindow(customAnswerET.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);

        if (mActivity instanceof MainActivity) {
            ((MainActivity) mActivity).sendCustomAnswerTask(bestandsdaten.activeUCR, ca.toString());
        } else {
            Sentry.captureException(new ClassCastException(mActivity.getLocalClassName()));
        }
    }


    /**
     * Receives ACTION_NEW_DATA broadcasts while registered. It rebuilds the screen only when the
     * intent carries the boolean extra messages set to true, and ignores broadcasts where that
     * extra is missing or false.
     */
    public class RefreshReceiver extends BroadcastReceiver {
        public RefreshReceiver() {
            Logger.log(TAG, Log.DEBUG, "RefreshReceiver created");
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String itemType = "messages";
            if (intent.getBooleanExtra(itemType, false)) {
                Logger.log(TAG, Log.DEBUG, "onReceive, refreshing Data!");
                fill();
            }
        }
    }

    /**
     * Map target that fill builds from the item's coordinates or address through
     * AlarmDetailFragment.convertUri. It is null when the item has neither, and showMap then does
     * nothing.
     */
    public Uri adressUri;

    /**
     * Fetches a single event from the server when the store does not have it. The fragment is held
     * only through a WeakReference. The constructor copies the id, ucr, ServiceHandler and store
     * on the calling thread, so doInBackground never touches the fragment. The parsed JSON goes
     * into the store and to onPostExecute, which sets retrievedItem and calls fill again.
     */
    public static class RequestMsgTask extends AsyncTask {
        public final ServiceHandler serviceHandler;
        public final int mMsgID, mUcr;
        public final WeakReference<EventDetailFragment> activityReference;
        public final Bestandsdaten bestandsdaten;

        public RequestMsgTask(EventDetailFragment context) {
            Logger.log(TAG, (Log.DEBUG), "RequestMsgTask");
            activityReference = new WeakReference<>(context);
            this.mMsgID = context.mMsgID;
            this.mUcr = context.mUcr;
            this.serviceHandler = new ServiceHandler(context.getContext());
            bestandsdaten = Bestandsdaten.getInstance(context.getContext(), false);
        }

        @Override
        public Object doInBackground(Object[] voids) {
            // The request path carries the event id and a ucr query. makeServiceCall receives
            // method code 1 and an empty parameter list.
            final String url = "https://app.norvivan.com/api/v2/events/" + mMsgID + "?ucr=" + mUcr;
            final Pair<String, Integer> resp = serviceHandler.makeServiceCall(1, url, new ArrayList<>());

            if (resp != null) {
                Logger.log(TAG, Log.DEBUG, resp.second + " " + (resp.first != null ? resp.first : "resp.first null"));
                // A response counts only when the status is HTTP 200 and the body's success field
                // is true; a missing success field reads as false. Any other status, a false
                // success, or a JSONException ends in null, which onPostExecute treats as not
                // found.
                if (resp.second == HttpURLConnection.HTTP_OK) {
                    try {
                        JSONObject jsonObject = new JSONObject(resp.first);
                        boolean success = jsonObject.optBoolean("success", false);
                        if (success) {
                            JSONObject message = jsonObject.getJSONObject("data");
                            // Puts the fetched item into the store as an EVENT for this ucr before
                            // returning it to onPostExecute.
                            bestandsdaten.putItems(Bestandsdaten.Itemtype.EVENT, new JSONObject[]{message}, mUcr);
                            return message;
                        } else
                            Logger.log(TAG, Log.ERROR, "resp.first " + resp.first);
                    } catch (JSONException e) {
                        Sentry.captureException(e);
                    }

                } else {
                    Logger.log(TAG, Log.ERROR, resp.second + " RequestItem response " + (resp.first != null ? resp.first : ""));
                }
            } else Logger.log(TAG, Log.ERROR, "Resp pair!");
            return null;
        }


        @Override
        public void onPostExecute(Object result) {
            JSONObject resp = (JSONObject) result;
            final EventDetailFragment activity = activityReference.get();
            if (activity == null || activity.isHidden())
                return;
            try {
                if (activity.getActivity() == null) return;
                else if (activity.getActivity().isFinishing()) return;
            } catch (Exception e) {
                Sentry.captureException(e);
                return;
            }

            activity.nDialog.cancel();
            if (resp != null) {
                try {
                    activity.retrievedItem = new Eventitem(resp);
                } catch (JSONException e) {
                    Logger.log(TAG, Log.ERROR, e.toString());
                }
                activity.fill();
            } else {
                Logger.log(TAG, Log.ERROR, "mEventitem not found: " + mMsgID);
                Toast.makeText(activity.getContext(), R.string.edf_errortoast_item, Toast.LENGTH_LONG).show();
                // Going back after the state is saved would run a fragment transaction that
                // FragmentManager rejects with IllegalStateException. In that case the screen
                // stays and only a log entry is written.
                if (!activity.isStateSaved())
                    activity.getActivity().getOnBackPressedDispatcher().onBackPressed();
                else Logger.log(TAG, Log.ERROR, "fragment state is saved!");
            }
        }
    }

    /**
     * Opens adressUri on the map with an ACTION_VIEW intent. With maptrip the intent starts
     * directly, and any exception, such as no app handling it, appears as a toast showing its
     * text. Without maptrip the intent is first resolved against the package manager, and a toast
     * explains when no app or no activity is available.
     */
    public void showMap() {
        if (adressUri != null) {
            Intent mapIntent = new Intent(Intent.ACTION_VIEW);
            mapIntent.setData(adressUri);
            // FLAG_ACTIVITY_LAUNCH_ADJACENT exists from API 24 and takes effect in multi-window
            // mode only together with FLAG_ACTIVITY_NEW_TASK, placing the map beside this app.
            if (parallelMode && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Log.i(TAG, "paralell");
                mapIntent.addFlags(Intent.FLAG_ACTIVITY_LAUNCH_ADJACENT | Intent.FLAG_ACTIVITY_NEW_TASK);

            }
            if (maptrip) {
                try {
                    startActivity(mapIntent);
                } catch (Exception e) {
                    Logger.log(TAG, Log.ERROR, "showMap() maptrip e " + e);
                    Toast.makeText(getContext(), e.toString(), Toast.LENGTH_LONG).show();
                }
            } else {
                final Context fragmentActivity = getActivity();
                if (fragmentActivity != null) {
                    if (mapIntent.resolveActivity(fragmentActivity.getPackageManager()) != null) {
                        startActivity(mapIntent);
                    } else {
                        Logger.log(TAG, Log.ERROR, "showMap() couldnt resolve activity!");
                        Toast.makeText(getContext(), R.string.mapintent_no_app, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(getContext(), R.string.mapintent_no_fragmentactivity, Toast.LENGTH_LONG).show();
                    Logger.log(TAG, Log.ERROR, "fragmentActivity == null!");
                    Sentry.captureException(new DiveraNPException("fragmentactivity", 0));
                }
            }
        }
    }

    /**
     * Returns the activity's support FragmentManager. It returns null when there is no activity,
     * the activity is not an AppCompatActivity, or the activity is finishing, and logs an error in
     * each of these cases. showDialog and onViewCreated check for null before they begin a
     * transaction.
     */
    public FragmentManager getSupFragmentManager() {
        final Activity activity = getActivity();
        FragmentManager fragmentM = null;
        if (activity == null) {
            Logger.log(TAG, Log.ERROR, "getActivity() == null");
        } else if (activity instanceof AppCompatActivity) {
            Logger.log(TAG, Log.DEBUG, "AppCompatActivity");
            if (!activity.isFinishing())
                fragmentM = ((AppCompatActivity) activity).getSupportFragmentManager();
        }

        if (fragmentM == null) {
            Logger.log(TAG, Log.ERROR, "getSupfragmentmanager returns null");
            return null;
        } else return fragmentM;
    }

    // Shows the edit dialog for the given event.
    void showDialog(int eventID, boolean flag) {
        final FragmentManager sfm = getSupFragmentManager();
        if (sfm != null) {
            final FragmentTransaction ft = sfm.beginTransaction();
            // Removing an EDIT_TAG fragment that is still present keeps two edit dialogs from
            // stacking, and addToBackStack lets back dismiss the new one. The flag and mUcr go to
            // EventDetailEditFragment unchanged.
            final Fragment prev = sfm.findFragmentByTag("EDIT_TAG");
            if (prev != null) ft.remove(prev);
            ft.addToBackStack(null);
            EventDetailEditFragment.newInstance(eventID, flag, mUcr).show(ft, "EDIT_TAG");
        }
    }

    @SuppressLint("SetTextI18n")
    public void fill() {
        Logger.log(TAG, Log.DEBUG, "EDF: fill()");
        if (mMsgID > 0) {
            // Reassigns the inherited bestandsdaten field on each pass; onViewCreated checks it
            // before it opens the messenger.
            bestandsdaten = Bestandsdaten.getInstance(getContext());
            Eventobject centralEventobject = bestandsdaten.getCentralEventobject(mUcr);
            Cluster centralCluster = bestandsdaten.getCentralCluster(mUcr);
            User centralUser = bestandsdaten.getCentralUser(mUcr);

            if (centralEventobject != null && centralCluster != null) {
                Eventitem eventitem = centralEventobject.getEvent(mMsgID);
                if (eventitem == null) {
                    // A fetched item is used only when its id matches, so a retrievedItem left
                    // over from another id is never shown.
                    if (retrievedItem != null && retrievedItem.id == mMsgID) {
                        eventitem = retrievedItem;
                    }
                }
                if (eventitem != null) {
                    mEventitem = eventitem;
                    mItem = mEventitem;

                    // isAuthor lets the author see result counts and names even when the item
                    // hides them; see responseCount and responseNames below.
                    boolean isAuthor = mUcr == eventitem.authorID;

                    // Action marks an unread item as read on the server. When that returns 200,
                    // Action sets unread to false and calls fill again, so this branch does not
                    // send a second request. The push notification for this item is cancelled and
                    // the local unread counter is lowered right away, before the server answers.
                    if (eventitem.unread) {
                        new Action(mEventitem).execute(new String[]{actionUrl(mEventitem.id, centralEventobject.ucr)});
                        cancelPush(mUcr, mMsgID, 3, getContext());
                        centralEventobject.unread--; //edge: wrong if historic users?
                    }

                    // Four header layouts. A full-day event over several days shows start day -
                    // end day, and a full-day event on one day shows only the start day. A timed
                    // event over several days shows the full start date and a short end date. A
                    // timed event on one day shows the start date followed by the end in hour
                    // format. The title follows on its own line in each case.
                    if (mEventitem.fullday) {
                        if (mEventitem.days > 1)
                            header.setText(
                                    new StringBuilder().append(Bestandsdaten.diveraDayFormat.format(mEventitem.start)).append(" - ").append(Bestandsdaten.diveraDayFormat.format(mEventitem.end)).append(System.lineSeparator()).append(mEventitem.title).toString());
                        else
                            header.setText(new StringBuilder().append(Bestandsdaten.diveraDayFormat.format(mEventitem.start)).append(System.lineSeparator()).append(mEventitem.title).toString());
                    } else {
                        if (mEventitem.days > 1)
                            header.setText(
                                    new StringBuilder().append(Bestandsdaten.diveraDateFormat.format(mEventitem.start)).append(" - ").append(Bestandsdaten.diveraShortDateFormat.format(mEventitem.end)).append(System.lineSeparator()).append(mEventitem.title).toString());
                        else
                            header.setText(new StringBuilder().append(Bestandsdaten.diveraDateFormat.format(mEventitem.start)).append(" - ").append(Bestandsdaten.diveraHourDateFormat.format(mEventitem.end)).append(System.lineSeparator()).append(mEventitem.title).toString());
                    }
                    title.setText(mEventitem.title);

                    // A publish date in the future means the item is not yet published. The row
                    // shows that date, and a later fill hides the row again once the date has
                    // passed.
                    if (mEventitem.getPublishDate() != null && mEventitem.getPublishDate().after(new Date())) {
                        hiddenRow.setVisibility(View.VISIBLE);
                        hidden.setText(Bestandsdaten.diveraDateFormat.format(mEventitem.getPublishDate()));

                    } else {
                        hiddenRow.setVisibility(View.GONE);
                    }

                    // The literal text null counts as no address, like an empty string.
                    // Coordinates count only when both lat and lng are non-zero, so an exact 0.0
                    // on either axis counts as missing. With an address and coordinates, the Uri
                    // is built from both; with an address alone, from the text. With coordinates
                    // alone, the row shows a coordinates-only label.
                    if (!mEventitem.address.isEmpty() && !mEventitem.address.equals("null")) {
                        addressRow.setVisibility(View.VISIBLE);
                        address.setText(mEventitem.address);
                        if (mEventitem.lat != 0.0 && mEventitem.lng != 0.0) {
                            adressUri = AlarmDetailFragment.convertUri(mEventitem.lat, mEventitem.lng, mEventitem.address, maptrip);
                        } else
                            adressUri = AlarmDetailFragment.convertUri(mEventitem.address);
                    } else {
                        if (mEventitem.lat != 0.0 && mEventitem.lng != 0.0) {
                            addressRow.setVisibility(View.VISIBLE);
                            adressUri = AlarmDetailFragment.convertUri(mEventitem.lat, mEventitem.lng, maptrip);
                            address.setText(R.string.alarm_coordinates_only);
                        } else {
                            addressRow.setVisibility(View.GONE);
                            adressUri = null;
                        }
                    }

                    // Group ids are resolved through the central cluster, and each found name is
                    // appended in array order with a comma and space. Unknown ids are logged and
                    // left out. An empty groups array hides the row.
                    if (mEventitem.groups.length > 0) {
                        groupRow.setVisibility(View.VISIBLE);
                        StringBuilder sb = new StringBuilder();
                        for (int i : mEventitem.groups) {
                            Cluster.Group group = centralCluster.getGroup(i);
                            if (group != null && group.name != null) {
                                sb.append(group.name).append(", ");
                            } else Logger.log(TAG, Log.ERROR, "group not found: " + i);
                        }
                        groups.setText(sb.toString());
                    } else {
                        groupRow.setVisibility(View.GONE);
                    }

                    // Access comes from the central user. The recipients row appears when either
                    // the recipients level or the read level allows this item, with the levels
                    // read as the note below states. EventDetailClickListener with code 10 handles
                    // its tap.
                    final Access access = centralUser.access;

                    // access levels: 2 = all items, 1 = only editable items
                    if (access.eventFields.recipients == 2
                            || (access.eventFields.recipients == 1 && mEventitem.editable)
                            || access.eventFields.read == 2
                            || (access.eventFields.read == 1 && mEventitem.editable)

                    ) {
                        trAddressedUser.setVisibility(View.VISIBLE);
                        addressUser.setText(getString(R.string.read_counter, mEventitem.countRecipients + "", mEventitem.countRead + ""));
                        trAddressedUser.setOnClickListener(new EventDetailClickListener(this, 10));
                    } else {
                        Logger.log(TAG, Log.DEBUG, "no recipients: recipients " + access.eventFields.recipients + " editable " + mEventitem.editable + " read " + access.eventFields.read);
                        trAddressedUser.setVisibility(View.GONE);
                    }
                    // Author line: id 0 shows the system author, a positive id shows the consumer
                    // name from the central cluster, and any other id hides the line. The
                    // cross-unit block further down checks the same condition and sets the author
                    // line again, so its result is what stays on screen.
                    if (access.eventFields.author == 2
                            || (access.eventFields.author == 1 && mEventitem.editable)) {
                        int authorID = mEventitem.authorID;
                        if (authorID == 0) {
                            author.setVisibility(View.VISIBLE);
                            author.setText(getString(R.string.msg_author, getString(R.string.msg_system)));
                        } else if (authorID > 0) {
                            author.setVisibility(View.VISIBLE);
                            author.setText(getString(R.string.msg_author, centralCluster.getConsumerName(mEventitem.authorID)));
                        } else author.setVisibility(View.GONE);
                    } else {
                        author.setVisibility(View.GONE);
                    }

                    // A text longer than 225 characters gets a simulated tap on messageTV. The tap
                    // is posted so it runs after the message has been laid out.
                    if (mEventitem.displayText != null && !mEventitem.displayText.isEmpty()) {
                        message.setVisibility(View.VISIBLE);
                        message.setText(mEventitem.displayText);
                        messageTV.setVisibility(View.VISIBLE);
                        message.post(() -> {
                            if ((mEventitem.displayText.length() > 225)) {
                                messageTV.performClick();
                            }
                        });
                    } else {
                        message.setVisibility(View.GONE);
                        messageTV.setVisibility(View.GONE);
                    }


                    Context context = getContext();
                    // Unix time in seconds, the unit of tsResponse, used to decide whether the
                    // response window has closed.
                    long currentTimestamp = System.currentTimeMillis() / 1000;

                    // The cluster row appears only when the item belongs to more than one cluster.
                    // Each id is looked up in the store. A found cluster with a UCR short name
                    // becomes 'name (short)', with the active-cluster label added for the current
                    // ucr. Without a short name, the current cluster uses its getName form and
                    // other clusters their toString. Ids that are not found are only counted.
                    if (mEventitem.cluster != null && mEventitem.cluster.length > 1) {
                        clusterRow.setVisibility(View.VISIBLE);
                        StringBuilder clusterTemp = new StringBuilder();
                        boolean started = true;

                        int unknownUnits = 0;
                        for (int clusterID : mEventitem.cluster) {
                            Cluster activeCluster = bestandsdaten.getCentralClusterFromID(clusterID);

                            if (activeCluster != null) {
                                int clusterUCR = activeCluster.ucr;
                                String clusterTxt, clusterAppendix, clusterName;
                                UCR ucr = bestandsdaten.getCentralUCR(clusterUCR);

                                if (ucr != null && ucr.shortname != null && !ucr.shortname.trim().isEmpty()) {
                                    if (clusterUCR == mUcr) {
                                        clusterAppendix = " (" + ucr.shortname + ", " + getString(R.string.alarmdetail_activecluster) + ")";
                                    } else {
                                        clusterAppendix = " (" + ucr.shortname + ")";
                                    }
                                    clusterName = activeCluster.name;
                                    clusterTxt = clusterName + clusterAppendix;
                                } else {
                                    if (clusterUCR == mUcr) {
                                        clusterTxt = centralCluster.getName(getString(R.string.alarmdetail_activecluster));
                                    } else {
                                        clusterTxt = activeCluster.toString();
                                    }
                                }
                                if (started) {
                                    clusterTemp.append(clusterTxt);
                                    started = false;
                                } else {
                                    clusterTemp.append(", ").append(clusterTxt);
                                }
                            } else {
                                unknownUnits++; //if cluster is not found, just ignore it but display count
                            }
                        }

                        // Example: for cluster ids 4, 8 and 9 where only 9 is missing, the two
                        // cluster texts are joined by a comma, then ' & ' and the unknown-units
                        // string formatted with 1 follow. If no cluster is found, started is still
                        // true and only that string appears.
                        if (unknownUnits > 0) {
                            if (!started) {
                                clusterTemp.append(" & ");
                            }
                            String unknown = getString(R.string.alarmdetail_unkownunits, unknownUnits);
                            clusterTemp.append(unknown);
                        }
                        clusterTV.setText(clusterTemp.toString());
                    } else {
                        clusterRow.setVisibility(View.GONE);
                    }

                    // Count lines need a responseCount access level above 0, plus either the
                    // item's showResultCount or authorship. For example, level 1, showResultCount
                    // 0 and a reader who is not the author give false, so only names are listed,
                    // if they are allowed. responseNames follows the same rule with
                    // showResultNames.
                    boolean responseCount = access.eventFields.responseCount > 0
                            && (mEventitem.showResultCount > 0 || isAuthor);

                    boolean responseNames = access.eventFields.responseNames > 0
                            && (mEventitem.showResultNames > 0 || isAuthor);


                    //0: -, 1: ja/nein, 2: ja/nig/ufb
                    rmClosed = notselfadressed = false; // each fill builds the survey place anew
                    // Values other than 0, 1 and 2 match no case, so surveyPlace and answersPlace
                    // keep whatever an earlier pass put there.
                    switch (mEventitem.responseType) {
                        case 0:
                            // No survey. If the item is not addressed to this ucr, a notice says
                            // so; otherwise surveyPlace is hidden. This type lists no results.
                            surveyPlace.removeAllViews();
                            if (!mEventitem.ucrSelfAddressed) {
                                if (!notselfadressed) {
                                    TextView textView = new TextView(context);
                                    textView.setText(R.string.messages_notselfadressed);
                                    surveyPlace.addView(textView);
                                    surveyPlace.setVisibility(View.VISIBLE);
                                    notselfadressed = true;
                                }
                            } else {
                                notselfadressed = false;
                                surveyPlace.setVisibility(View.GONE);
                            }
                            answersPlace.removeAllViews();
                            answersPlace.setVisibility(View.GONE);
                            break;
                        // Yes/no survey with two slots. The deadline notice is added whenever
                        // responseUntil is set, whether or not the deadline has passed. tsResponse
                        // is in seconds, hence the factor 1000 for Date.
                        case 1:
                            surveyPlace.setVisibility(View.VISIBLE);
                            surveyPlace.removeAllViews();
                            answersPlace.setVisibility(View.VISIBLE);
                            answersPlace.removeAllViews();
                            toggleButtons = new SurveyButton[2];
                            try {
                                if (mEventitem.responseUntil) {
                                    TextView rmTV = new TextView(context);
                                    rmTV.setText(getString(R.string.message_rm_limited, Bestandsdaten.diveraMiddleDateFormat.format(new Date(mEventitem.tsResponse * 1000))));
                                    surveyPlace.addView(rmTV);

                                }
                                boolean showTitle1t = true;
                                // Each pass of the loop handles one answer slot in two steps. It
                                // adds that answer's button if the user is addressed and the
                                // window is open, and it adds that answer's result lines to
                                // answersPlace. Index 0 is yes with answer id 1; index 1 is no
                                // with answer id 3.
                                for (int index = 0; index < toggleButtons.length; index++) {
                                    if (mEventitem.ucrSelfAddressed) {
                                        int ucrAnswerID;
                                        String questionText;
                                        // Once the deadline has passed, no button is created.
                                        // rmClosed keeps the closed notice to one per pass, even
                                        // though each index reaches this branch.
                                        if (mEventitem.responseUntil && mEventitem.tsResponse <= currentTimestamp) {
                                            if (!rmClosed) {
                                                TextView rmTV = new TextView(context);
                                                rmTV.setText(R.string.message_rm_closed);
                                                surveyPlace.addView(rmTV);
                                                rmClosed = true;
                                            }
                                        } else {
                                            switch (index) {
                                                case 0:
                                                    ucrAnswerID = 1;
                                                    questionText = getString(R.string.event_yes);
                                                    break;
                                                case 1:
                                                    ucrAnswerID = 3;
                                                    questionText = getString(R.string.event_no);
                                                    break;
                                                default:
                                                    ucrAnswerID = 0;
                                                    questionText = "Unkown Eventanswer";
                                                    break;
                                            }
                                            toggleButtons[index] = new SurveyButton(context, mEventitem.id, ucrAnswerID, mUcr, questionText);
                                            // A button starts checked when its answer id equals
                                            // the item's participation; for example, participation
                                            // 3 checks No. The listener is attached only after
                                            // setChecked, so building the screen does not send a
                                            // confirmation.
                                            toggleButtons[index].setChecked(toggleButtons[index].newssurveyanswerid == mEventitem.participation);
                                            surveyPlace.addView(toggleButtons[index]);
                                            toggleButtons[index].setOnCheckedChangeListener(ToggleListener);
                                            rmClosed = false;
                                        }
                                        notselfadressed = false;
                                    } else if (!notselfadressed) {
                                        TextView textView = new TextView(context);
                                        textView.setText(R.string.messages_notselfadressed);
                                        surveyPlace.addView(textView);
                                        notselfadressed = true;
                                    }


                                    // Results are listed in index order, so yes comes before no.
                                    // The divider and participation title are added once, before
                                    // the first block that has something to show, and showTitle1t
                                    // tracks this. A block appears when counts are allowed and its
                                    // count is above 0, or names are allowed and someone gave that
                                    // answer. For example, yesCount 3 with counts allowed adds the
                                    // localized yes word followed by ': 3x'.
                                    switch (index) {
                                        case 1:
                                            if ((mEventitem.noCount > 0 && responseCount) || (responseNames && mEventitem.noIDs.length > 0)) {
                                                if (showTitle1t) {
                                                    View divider = new View(context, null, R.style.DividerSmall);
                                                    answersPlace.addView(divider);

                                                    TextView nt1 = new TextView(context);
                                                    nt1.setTextColor(ContextCompat.getColor(context, R.color.text_on_dark));
                                                    nt1.setTypeface(null, Typeface.BOLD);
                                                    nt1.setText(R.string.eventdetails_participation);

                                                    answersPlace.addView(nt1);
                                                    showTitle1t = false;
                                                }

                                                if (responseCount && mEventitem.noCount > 0) {
                                                    TextView toggleNo = new TextView(context);

                                                    toggleNo.setTextColor(ContextCompat.getColor(context, R.color.text_on_dark));
                                                    toggleNo.setTypeface(null, Typeface.BOLD);
                                                    toggleNo.setText(new StringBuilder().append(getString(R.string.event_no)).append(": ").append(mEventitem.noCount).append("x").toString());
                                                    answersPlace.addView(toggleNo);
                                                } else if (responseNames) {
                                                    TextView toggleNo = new TextView(context);
                                                    toggleNo.setTextColor(ContextCompat.getColor(context, R.color.text_on_dark));
                                                    toggleNo.setTypeface(null, Typeface.BOLD);
                                                    toggleNo.setText(getString(R.string.event_no));
                                                    answersPlace.addView(toggleNo);
                                                }
                                                if (responseNames) {
                                                    TextView noTV = new TextView(context);
                                                    noTV.setTextColor(ContextCompat.getColor(context, R.color.text_on_dark));
                                                    if (mEventitem.noIDs.length > 0) {
                                                        // Names come from the central cluster for these ids,
                                                        // with the notes passed along. An empty result adds
                                                        // no line.
                                                        String names = centralCluster.getConsumerNames(mEventitem.noIDs, mEventitem.notes);
                                                        if (!names.isEmpty()) {
                                                            noTV.setText(names);
                                                            answersPlace.addView(noTV);
                                                        }
                                                    }
                                                }
                                            }
                                            break;
                                        case 0:
                                            if ((mEventitem.yesCount > 0 && responseCount) || (responseNames && mEventitem.yesIDs.length > 0)) {
                                                if (showTitle1t) {
                                                    View divider = new View(context, null, R.style.DividerSmall);
                                                    answersPlace.addView(divider);

                                                    TextView nt1 = new TextView(context);
                                                    nt1.setTextColor(ContextCompat.getColor(context, R.color.text_on_dark));
                                                    nt1.setTypeface(null, Typeface.BOLD);
                                                    nt1.setText(R.string.eventdetails_participation);

                                                    answersPlace.addView(nt1);
                                                    showTitle1t = false;
                                                }

                                                if (responseCount && mEventitem.yesCount > 0) {
                                                    TextView toggleYes = new TextView(context);
                                                    toggleYes.setTextColor(ContextCompat.getColor(context, R.color.text_on_dark));
                                                    toggleYes.setTypeface(null, Typeface.BOLD);
                                                    toggleYes.setText(new StringBuilder().append(getString(R.string.event_yes)).append(": ").append(mEventitem.yesCount).append("x").toString());
                                                    answersPlace.addView(toggleYes);
                                                } else if (responseNames && mEventitem.yesIDs.length > 0) {
                                                    TextView toggleYes = new TextView(context);
                                                    toggleYes.setTextColor(ContextCompat.getColor(context, R.color.text_on_dark));
                                                    toggleYes.setTypeface(null, Typeface.BOLD);
                                                    toggleYes.setText(getString(R.string.event_yes));
                                                    answersPlace.addView(toggleYes);
                                                }
                                                if (responseNames) {
                                                    TextView yesTV = new TextView(context);
                                                    yesTV.setTextColor(ContextCompat.getColor(context, R.color.text_on_dark));
                                                    if (mEventitem.yesIDs.length > 0) {
                                                        String names = centralCluster.getConsumerNames(mEventitem.yesIDs, mEventitem.notes);
                                                        if (!names.isEmpty()) {
                                                            yesTV.setText(names);
                                                            answersPlace.addView(yesTV);
                                                        }
                                                    }
                                                }
                                            }
                                            break;
                                    }
                                }
                            } catch (Exception e) {
                                Logger.log(TAG, Log.ERROR, "issue with answers? " + e, e);
                            }
                            break;
                        // Yes/unsure/no survey. It matches type 1 except for three slots with
                        // answer ids 1, 2 and 3, and an unsure block between yes and no in the
                        // results.
                        case 2:
                            surveyPlace.setVisibility(View.VISIBLE);
                            surveyPlace.removeAllViews();
                            answersPlace.setVisibility(View.VISIBLE);
                            answersPlace.removeAllViews();
                            // Replacing the static array makes ToggleListener walk the three new
                            // buttons instead of those from an earlier pass.
                            toggleButtons = new SurveyButton[3];
                            try {
                                if (mEventitem.responseUntil) {
                                    TextView rmTV = new TextView(context);
                                    rmTV.setText(getString(R.string.message_rm_limited, Bestandsdaten.diveraMiddleDateFormat.format(new Date(mEventitem.tsResponse * 1000))));
                                    surveyPlace.addView(rmTV);
                                }
                                boolean showTitle2t = true;
                                for (int index = 0; index < toggleButtons.length; index++) {
                                    if (mEventitem.ucrSelfAddressed) {
                                        int ucrAnswerID;
                                        String questionText;
                                        if (mEventitem.responseUntil && mEventitem.tsResponse <= currentTimestamp) {
                                            if (!rmClosed) {
                                                TextView rmTV = new TextView(context);
                                                rmTV.setText(R.string.message_rm_closed);
                                                surveyPlace.addView(rmTV);
                                                rmClosed = true;
                                            }
                                        } else {
                                            switch (index) {
                                                case 0:
                                                    ucrAnswerID = 1;
                                                    questionText = getString(R.string.event_yes);
                                                    break;
                                                case 1:
                                                    ucrAnswerID = 2;
                                                    questionText = getString(R.string.event_unkown);
                                                    break;
                                                case 2:
                                                    ucrAnswerID = 3;
                                                    questionText = getString(R.string.event_no);
                                                    break;
                                                default:
                                                    ucrAnswerID = 0;
                                                    questionText = "Unkown Eventanswer";
                                                    break;
                                            }
                                            toggleButtons[index] = new SurveyButton(context, mEventitem.id, ucrAnswerID, mUcr, questionText);
                                            toggleButtons[index].setChecked(toggleButtons[index].newssurveyanswerid == mEventitem.participation);
                                            surveyPlace.addView(toggleButtons[index]);
                                            toggleButtons[index].setOnCheckedChangeListener(ToggleListener);
                                            rmClosed = false;
                                        }
                                    } else if (!notselfadressed) {
                                        TextView textView = new TextView(context);
                                        textView.setText(R.string.messages_notselfadressed);
                                        surveyPlace.addView(textView);
                                        notselfadressed = true;
                                    }
                                    switch (index) {
                                        case 2:
                                            if ((mEventitem.noCount > 0 && responseCount) || (responseNames && mEventitem.noIDs.length > 0)) {
                                                if (showTitle2t) {
                                                    View divider = new View(context, null, R.style.DividerSmall);
                                                    answersPlace.addView(divider);

                                                    TextView nt1 = new TextView(context);
                                                    nt1.setTextColor(ContextCompat.getColor(context, R.color.text_on_dark));
                                                    nt1.setTypeface(null, Typeface.BOLD);
                                                    nt1.setText(R.string.eventdetails_participation);
                                                    answersPlace.addView(nt1);
                                                    showTitle2t = false;

                                                }
                                                if (responseCount && mEventitem.noCount > 0) {
                                                    TextView toggleNo = new TextView(context);

                                                    toggleNo.setTextColor(ContextCompat.getColor(context, R.color.text_on_dark));
                                                    toggleNo.setTypeface(null, Typeface.BOLD);
                                                    toggleNo.setText(new StringBuilder().append(getString(R.string.event_no)).append(": ").append(mEventitem.noCount).append("x").toString());
                                                    answersPlace.addView(toggleNo);
                                                } else if (responseNames && mEventitem.noIDs.length > 0) {
                                                    TextView toggleNo = new TextView(context);
                                                    toggleNo.setTextColor(ContextCompat.getColor(context, R.color.text_on_dark));
                                                    toggleNo.setTypeface(null, Typeface.BOLD);
                                                    toggleNo.setText(getString(R.string.event_no));
                                                    answersPlace.addView(toggleNo);
                                                }
                                                if (responseNames) {
                                                    TextView noTV = new TextView(context);
                                                    noTV.setTextColor(ContextCompat.getColor(context, R.color.text_on_dark));
                                                    if (mEventitem.noIDs.length > 0) {
                                                        String names = centralCluster.getConsumerNames(mEventitem.noIDs, mEventitem.notes);
                                                        if (!names.isEmpty()) {
                                                            noTV.setText(names);
                                                            answersPlace.addView(noTV);
                                                        }
                                                    }
                                                }
                                            }
                                            break;
                                        case 1:
                                            if ((mEventitem.unsureCount > 0 && responseCount) || (responseNames && mEventitem.unsureIDs.length > 0)) {
                                                if (showTitle2t) {
                                                    View divider = new View(context, null, R.style.DividerSmall);
                                                    answersPlace.addView(divider);

                                                    TextView nt1 = new TextView(context);
                                                    nt1.setTextColor(ContextCompat.getColor(context, R.color.text_on_dark));
                                                    nt1.setTypeface(null, Typeface.BOLD);
                                                    nt1.setText(R.string.eventdetails_participation);
                                                    answersPlace.addView(nt1);
                                                    showTitle2t = false;
                                                }

                                                if (responseCount && mEventitem.unsureCount > 0) {
                                                    TextView unsureTV = new TextView(context);
                                                    unsureTV.setTextColor(ContextCompat.getColor(context, R.color.text_on_dark));
                                                    unsureTV.setTypeface(null, Typeface.BOLD);
                                                    unsureTV.setText(new StringBuilder().append(getString(R.string.event_unkown)).append(": ").append(mEventitem.unsureCount).append("x").toString());
                                                    answersPlace.addView(unsureTV);
                                                } else if (responseNames && mEventitem.unsureIDs.length > 0) {
                                                    TextView unsureTV = new TextView(context);
                                                    unsureTV.setTextColor(ContextCompat.getColor(context, R.color.text_on_dark));
                                                    unsureTV.setTypeface(null, Typeface.BOLD);
                                                    unsureTV.setText(getString(R.string.event_unkown));
                                                    answersPlace.addView(unsureTV);
                                                }
                                                if (responseNames) {
                                                    TextView unsureTV2 = new TextView(context);
                                                    unsureTV2.setTextColor(ContextCompat.getColor(context, R.color.text_on_dark));
                                                    if (mEventitem.unsureIDs.length > 0) {
                                                        String names = centralCluster.getConsumerNames(mEventitem.unsureIDs, mEventitem.notes);
                                                        if (!names.isEmpty()) {
                                                            unsureTV2.setText(names);
                                                            answersPlace.addView(unsureTV2);
                                                        }
                                                    }
                                                }
                                            }
                                            break;
                                        case 0:
                                            if ((mEventitem.yesCount > 0 && responseCount) || (responseNames && mEventitem.yesIDs.length > 0)) {
                                                if (showTitle2t) {
                                                    View divider = new View(context, null, R.style.DividerSmall);
                                                    answersPlace.addView(divider);

                                                    TextView nt1 = new TextView(context);
                                                    nt1.setTextColor(ContextCompat.getColor(context, R.color.text_on_dark));
                                                    nt1.setTypeface(null, Typeface.BOLD);
                                                    nt1.setText(R.string.eventdetails_participation);
                                                    answersPlace.addView(nt1);
                                                    showTitle2t = false;
                                                }

                                                if (responseCount && mEventitem.yesCount > 0) {
                                                    TextView toggleYes = new TextView(context);
                                                    toggleYes.setTextColor(ContextCompat.getColor(context, R.color.text_on_dark));
                                                    toggleYes.setTypeface(null, Typeface.BOLD);
                                                    toggleYes.setText(new StringBuilder().append(getString(R.string.event_yes)).append(": ").append(mEventitem.yesCount).append("x").toString());
                                                    answersPlace.addView(toggleYes);
                                                } else if (responseNames && mEventitem.yesIDs.length > 0) {
                                                    TextView toggleYes = new TextView(context);
                                                    toggleYes.setTextColor(ContextCompat.getColor(context, R.color.text_on_dark));
                                                    toggleYes.setTypeface(null, Typeface.BOLD);
                                                    toggleYes.setText(getString(R.string.event_yes));
                                                    answersPlace.addView(toggleYes);
                                                }
                                                if (responseNames) {
                                                    TextView yesTV3 = new TextView(context);
                                                    yesTV3.setTextColor(ContextCompat.getColor(context, R.color.text_on_dark));
                                                    if (mEventitem.yesIDs.length > 0) {
                                                        String names = centralCluster.getConsumerNames(mEventitem.yesIDs, mEventitem.notes);
                                                        if (!names.isEmpty()) {
                                                            yesTV3.setText(names);
                                                            answersPlace.addView(yesTV3);
                                                        }
                                                    }
                                                }
                                            }
                                            break;
                                    }
                                }
                            } catch (Exception e) {
                                Logger.log(TAG, Log.ERROR, "issue with answers? " + e, e);
                            }
                            break;
                    }

                    // Custom answers exist only for items with a survey. The input and send button
                    // appear while the window is open, meaning no deadline or a deadline after
                    // now, and the user is addressed. Otherwise both are hidden and etNoteHasFocus
                    // is reset to 0.
                    if (mEventitem.customAnswers && mEventitem.responseType > 0) {
                        boolean referencetimestamp = !mEventitem.responseUntil || mEventitem.tsResponse > currentTimestamp;
                        if (referencetimestamp && mEventitem.ucrSelfAddressed) {
                            customAnswerB.setVisibility(View.VISIBLE);
                            customanswerRow.setVisibility(View.VISIBLE);
                            // When etNoteHasFocus equals this item's id, the stored note is not
                            // written into the field, so a refresh during typing keeps the text
                            // being typed.
                            if (etNoteHasFocus == mEventitem.id)
                                Logger.log(TAG, Log.ERROR, etNoteHasFocus + " not setting customnote");
                            else customAnswerET.setText(mEventitem.note);

                            customAnswerET.setOnFocusChangeListener(new EventDetailFocusListener(this, 0));

                            // The keyboard's send action submits the answer and consumes the
                            // event; other actions are not consumed.
                            customAnswerET.setOnEditorActionListener((v, actionId, event) -> {
                                boolean toBeConsumed = false;
                                if (actionId == EditorInfo.IME_ACTION_SEND) {
                                    // the user is done typing.
                                    sendCustomAnswer();
                                    toBeConsumed = true;
                                }
                                return toBeConsumed;

                            });

                            customAnswerB.setOnClickListener(new EventDetailClickListener(this, 1));

                        } else {
                            customAnswerB.setVisibility(View.GONE);
                            customanswerRow.setVisibility(View.GONE);
                            etNoteHasFocus = 0;
                        }
                        // Notes from other users. When names are allowed, they fill a RecyclerView
                        // whose adapter calls back onCustomnoteClicked. When only counts are
                        // allowed, a header shows how many notes exist. Otherwise both are hidden.
                        if (mEventitem.notes != null && mEventitem.notes.length != 0) {
                            if (responseNames) {
                                noteView.setVisibility(View.VISIBLE);

                                noteViewHeader.setVisibility(View.GONE);
                                // Only the first note is checked for a name. When it has none,
                                // setUpNotes receives the notes and the cluster's name format
                                // before the list is shown.
                                if (mEventitem.notes[0].name == null) {
                                    centralCluster.setUpNotes(mEventitem.notes, centralCluster.settings.userFormatName);
                                }
                                RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this.getContext());
                                noteView.setLayoutManager(mLayoutManager);

                                // A new layout manager and adapter are set on each fill, replacing
                                // those from an earlier pass.
                                RecyclerView.Adapter mAdapter = new CustomnoteAdapter(getContext(), mEventitem.notes, this);

                                noteView.setAdapter(mAdapter);

                                noteView.setItemAnimator(new DefaultItemAnimator());

                                // refreshing recycler view
                                mAdapter.notifyDataSetChanged();


                            } else if (responseCount) {
                                noteView.setVisibility(View.GONE);
                                noteViewHeader.setVisibility(View.VISIBLE);
                                noteViewHeader.setText(getString(R.string.eventdetail_customnote_header, mEventitem.notes.length));
                            } else {
                                noteView.setVisibility(View.GONE);
                                noteViewHeader.setVisibility(View.GONE);
                            }
                        } else {
                            noteViewHeader.setVisibility(View.GONE);
                            noteView.setVisibility(View.GONE);
                        }
                    } else {
                        customAnswerB.setVisibility(View.GONE);
                        customanswerRow.setVisibility(View.GONE);

                        noteViewHeader.setVisibility(View.GONE);
                        noteView.setVisibility(View.GONE);
                    }


                    // Sets the left and right buttons from the item's position in the store's
                    // list. Example with ids 10, 20, 30: on 20, left goes to 10 (code 3) and right
                    // to 30 (code 5). On 10, left closes the screen; on 30, right closes it. With
                    // the single id 10, the right button becomes invisible. An item missing from
                    // the list, such as one that was only fetched, leaves both buttons as they
                    // were.
                    if (centralEventobject.eventitems != null) {
                        for (int i = 0; i < centralEventobject.eventitems.length; i++) {
                            if (centralEventobject.eventitems[i].id == mMsgID) {
                                if (i != 0 && centralEventobject.eventitems[i - 1] != null) {

                                    prevMsgID = centralEventobject.eventitems[i - 1].id;
                                    leftIB.setOnClickListener(new EventDetailClickListener(this, 3));
                                    Drawable leftIBI = AppCompatResources.getDrawable(context, R.drawable.ic_chevron_left_white_24dp);
                                    leftIB.setCompoundDrawablesWithIntrinsicBounds(leftIBI, null, null, null);
                                    // The label shows the neighbour's start date, or the full-day
                                    // text for a full-day item, above its title.
                                    leftIB.setText(new StringBuilder().append(centralEventobject.eventitems[i - 1].fullday ? getString(R.string.newsdetails_fullday) : Bestandsdaten.diveraDateFormat.format(centralEventobject.eventitems[i - 1].start)).append("\n").append(centralEventobject.eventitems[i - 1].title).toString());
                                } else {
                                    prevMsgID = 0;
                                    leftIB.setOnClickListener(listener -> getSupFragmentManager().popBackStack());
                                    leftIB.setText(R.string.df_close_start);
                                    Drawable leftIBI = AppCompatResources.getDrawable(context, R.drawable.ic_arrow_left_white_24dp);
                                    leftIB.setCompoundDrawablesWithIntrinsicBounds(leftIBI, null, null, null);
                                }

                                // The length check guards the array end, and a null neighbour is
                                // handled like the end of the list.
                                if (i + 1 != centralEventobject.eventitems.length && centralEventobject.eventitems[i + 1] != null) {
                                    rightIB.setVisibility(View.VISIBLE);
                                    nextMsgID = centralEventobject.eventitems[i + 1].id;
                                    rightIB.setOnClickListener(new EventDetailClickListener(this, 5));
                                    rightIB.setText(new StringBuilder().append(centralEventobject.eventitems[i + 1].fullday ? getString(R.string.newsdetails_fullday) : Bestandsdaten.diveraDateFormat.format(centralEventobject.eventitems[i + 1].start)).append("\n").append(centralEventobject.eventitems[i + 1].title).toString());
                                    Drawable rightIBI = AppCompatResources.getDrawable(context, R.drawable.ic_chevron_right_white_24dp);
                                    rightIB.setCompoundDrawablesWithIntrinsicBounds(null, null, rightIBI, null);
                                } else {
                                    // On the last item the right button closes the screen. If the
                                    // item is also the first, the left button already closes it,
                                    // so the right one is hidden instead.
                                    if (i == 0) {
                                        rightIB.setVisibility(View.INVISIBLE);

                                    } else {
                                        nextMsgID = 0;
                                        rightIB.setVisibility(View.VISIBLE);
                                        rightIB.setOnClickListener(listener -> getSupFragmentManager().popBackStack());
                                        rightIB.setText(R.string.df_close_start);
                                        Drawable rightIBI = AppCompatResources.getDrawable(context, R.drawable.ic_close_white_24dp);
                                        rightIB.setCompoundDrawablesWithIntrinsicBounds(null, null, rightIBI, null);
                                    }
                                }
                            }
                        }
                    } else Logger.log(TAG, Log.ERROR, "Eventobject.eventitems null");

                    // Only editable items get the options button and the reminder line. When the
                    // UCR's isSuper returns true, the button gets EventDetailClickListener code 8;
                    // otherwise it opens the sheet from showOptionsMenu.
                    if (mEventitem.editable) {
                        detailsIB.setVisibility(View.VISIBLE);
                        detailsIB.setImageResource(R.drawable.ic_more_vert_white_24dp);

                        final UCR ucr = bestandsdaten.getCentralUCR(mUcr);
                        if (ucr != null && ucr.isSuper()) {
                            detailsIB.setOnClickListener(new EventDetailClickListener(this, 8));
                        } else {

                            detailsIB.setOnClickListener(listener -> showOptionsMenu(listener, mEventitem, context));
                        }

                        if (mEventitem.sendReminder) {
                            reminder.setVisibility(View.VISIBLE);
                            reminder.setText(getString(R.string.event_detail_reminder, Bestandsdaten.diveraDateFormat.format(mEventitem.reminderDate)));
                        } else {
                            reminder.setVisibility(View.GONE);
                        }
                    } else {
                        reminder.setVisibility(View.GONE);
                        detailsIB.setVisibility(View.INVISIBLE);
                    }


                    // Chat button for items with a message channel. Its label comes from the
                    // message count of the channel with the item's messageChannelID, looked up in
                    // the store's messenger object for activeUCR. The labeled block lets a failed
                    // lookup jump straight to attaching the click handler, keeping the plain
                    // messenger label wherever one was set.
                    if (mEventitem.messageChannel) {
                        chatButton.setVisibility(View.VISIBLE);
                        chatbutton:
                        {
                            int count;
                            try {
                                Messengerchannel messengerchannel;
                                Messengerchannelobject mc = bestandsdaten.getCentralMCobject(bestandsdaten.activeUCR);
                                if (mc != null && mc.messengerchannels != null && mc.messengerchannels.length >= 1) {
                                    Logger.log(TAG, Log.DEBUG, "mc.length: " + mc.messengerchannels.length);
                                    messengerchannel = mc.getMessengerchannel(mEventitem.messageChannelID);
                                } else {
                                    Logger.log(TAG, Log.ERROR, "chatbutton centramMCObject");
                                    this.chatButton.setText(R.string.messenger);
                                    break chatbutton;
                                }
                                if (messengerchannel == null) {
                                    Logger.log(TAG, Log.ERROR, "chatbutton messengernull");
                                    this.chatButton.setText(R.string.messenger);
                                    break chatbutton;
                                }
                                count = messengerchannel.messageCount;
                            } catch (Exception e) {
                                Logger.log(TAG, Log.ERROR, "chatbutton  " + e, e);
                                break chatbutton;
                            }

                            // A count of 1 uses the singular text; any other count, including 0,
                            // uses the formatted plural string.
                            if (count == 1) {
                                try {
                                    this.chatButton.setText(R.string.messenger_one_item);
                                } catch (Exception e) {
                                    Logger.log(TAG, Log.ERROR, "chatbutton  " + e, e);
                                }
                            } else {
                                try {
                                    this.chatButton.setText(getString(R.string.messenger_items, count));
                                } catch (Exception e) {
                                    Logger.log(TAG, Log.ERROR, "chatbutton  " + e, e);
                                }
                            }
                        }
                        // A tap opens the messenger dialog for mMsgChannelID. It replaces any
                        // MESSENGER_TAG fragment and adds the step to the back stack, so back
                        // closes the dialog.
                        chatButton.setOnClickListener(listener -> {
                            final FragmentManager sfm = getSupFragmentManager();

                            final FragmentTransaction ft = sfm.beginTransaction();
                            final Fragment prev = sfm.findFragmentByTag("MESSENGER_TAG");
                            if (prev != null) {
                                ft.remove(prev);
                            }
                            ft.addToBackStack(null);
                            MessageDetailFragment.newInstance(mMsgChannelID)
                                    .show(ft, "MESSENGER_TAG");
                        });
                    } else {
                        chatButton.setVisibility((View.GONE));
                    }

                    // attachmentSetup comes from the parent class and receives the shown item.
                    attachmentSetup(mEventitem);

                    // CROSSUNIT part below
                    ANEItem.CrossUnitMeta crossUnitMeta = mEventitem.getCrossUnitMeta();
                    if (access.eventFields.author == 2
                            || (access.eventFields.author == 1 && mEventitem.editable)) {
                        if (mEventitem.authorID == 0) {
                            author.setVisibility(View.VISIBLE);
                            author.setText(getString(R.string.msg_author, getString(R.string.msg_system)));
                        } else if (mEventitem.authorID > 0) {
                            // With metadata, the name lookup receives it as well. An empty name
                            // hides the author line instead of showing an empty label.
                            String authorName;
                            if (crossUnitMeta != null) {
                                authorName = centralCluster.getConsumerName(mEventitem.authorID, crossUnitMeta);
                            } else {
                                authorName = centralCluster.getConsumerName(mEventitem.authorID);
                            }
                            if (authorName.isEmpty()) {
                                author.setVisibility(View.GONE);
                            } else {
                                author.setVisibility(View.VISIBLE);
                                author.setText(getString(R.string.msg_author, authorName));
                            }
                        } else {
                            author.setVisibility(View.GONE);
                        }
                    } else author.setVisibility(View.GONE);


                    // The cluster and group rows get detail views and click code 11 only when the
                    // user has cross-unit access, may see cross-unit recipients, and the item has
                    // metadata. Then both text views span 1 column, so the detail view keeps its
                    // own column. In the other cases the details are hidden and the text spans 2
                    // columns. groups and clusterTV share one LayoutParams object, so each span
                    // set here applies to both.
                    if (access.crossUnit) {
                        Log.i(TAG, "CrossUnit!");
                        if (access.crossUnitFieldsEvent.recipients) {
                            if (crossUnitMeta != null) {
                                /* Handling the clusterRow */
                                this.clusterDetail.setVisibility(View.VISIBLE);

                                clusterRow.setOnClickListener(new EventDetailClickListener(this, 11));
                                /* finished handling the clusterRow */

                                /* Handling the groupRow */
                                this.groupDetail.setVisibility(View.VISIBLE);

                                final TableRow.LayoutParams layoutParams = (TableRow.LayoutParams) groups.getLayoutParams();
                                layoutParams.span = 1;
                                groups.setLayoutParams(layoutParams);
                                clusterTV.setLayoutParams(layoutParams);

                                groupRow.setOnClickListener(new EventDetailClickListener(this, 11));

                                //handling the groupRow completed

                            } else {
                                Logger.log(TAG, Log.ERROR, "crossUnitMeta == null");

                                clusterDetail.setVisibility(View.GONE);
                                groupDetail.setVisibility(View.GONE);

                                final TableRow.LayoutParams layoutParams = (TableRow.LayoutParams) groups.getLayoutParams();
                                layoutParams.span = 2;
                                groups.setLayoutParams(layoutParams);
                                clusterTV.setLayoutParams(layoutParams);
                            }

                        } else {
                            Logger.log(TAG, Log.ERROR, "cuM recipients");

                            clusterDetail.setVisibility(View.GONE);
                            groupDetail.setVisibility(View.GONE);

                            final TableRow.LayoutParams layoutParams = (TableRow.LayoutParams) groups.getLayoutParams();
                            layoutParams.span = 2;
                            groups.setLayoutParams(layoutParams);
                            clusterTV.setLayoutParams(layoutParams);
                        }
                    } else {
                        Logger.log(TAG, Log.WARN, " CU: centralUser.access.crossUnit false");

                        clusterDetail.setVisibility(View.GONE);
                        groupDetail.setVisibility(View.GONE);

                        final TableRow.LayoutParams layoutParams = (TableRow.LayoutParams) groups.getLayoutParams();
                        layoutParams.span = 2;
                        groups.setLayoutParams(layoutParams);
                        clusterTV.setLayoutParams(layoutParams);
                    }
                } else {
                    // The item is in neither the store nor retrievedItem, so a spinner is shown
                    // and RequestMsgTask fetches the item. Its onPostExecute cancels the spinner
                    // and calls fill again.
                    nDialog = new ProgressDialog(getContext(), R.style.DivProgressDialog);
                    nDialog.setMessage(getString(R.string.newsdetail_loading_message));
                    nDialog.setTitle(getString(R.string.newsdetail_loading_title));
                    nDialog.setIndeterminate(false);
                    nDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    // Cancelable, so the user can dismiss the spinner while the fetch keeps
                    // running in the background.
                    nDialog.setCancelable(true);
                    nDialog.show();

                    new RequestMsgTask(EventDetailFragment.this).execute();
                }
            } else {
                // Without the central event object or cluster for mUcr nothing can be shown, so a
                // toast appears and back is dispatched. requireActivity throws if the fragment is
                // no longer attached.
                Logger.log(TAG, Log.ERROR, "centralnewsobject not found: " + mUcr);
                Toast.makeText(getContext(), R.string.ndf_errortoast_cluster, Toast.LENGTH_LONG).show();
                requireActivity().getOnBackPressedDispatcher().onBackPressed();
            }
        } else {
            // An id of 0 or less, such as one from missing arguments, also closes the screen with
            // a toast.
            Logger.log(TAG, Log.ERROR, "msgID == 0");
            Toast.makeText(getContext(), R.string.ndf_errortoast_id0, Toast.LENGTH_LONG).show();
            requireActivity().getOnBackPressedDispatcher().onBackPressed();
        }
    }


    @Override
    public void onCustomnoteClicked(String note) {
        if (rootView != null && isAdded()) {
            View dialogLayout = getLayoutInflater().inflate(R.layout.toast_fulltext, rootView.findViewById(R.id.toast_fulltext_ll));
            TextView userMsg = dialogLayout.findViewById(R.id.text);
            userMsg.setText(note);


            final Toast toast = Toast.makeText(getContext(), note, Toast.LENGTH_LONG);
            toast.setView(dialogLayout);

            // show the toast
            toast.show();
        } else
            Toast.makeText(getContext(), note, Toast.LENGTH_LONG).show();
    }

    /**
     * Marks items as read on the server. Unlike RequestMsgTask it is an inner class, so it keeps
     * the fragment reachable until it finishes, and it reads the context from the fragment or its
     * activity while it runs. fill starts it with one URL from actionUrl.
     */
    public class Action extends AsyncTask {
        public final int method;
        public final Eventitem eventitem;

        public Action(Eventitem eventitem) {
            super();
            // Method code 2 goes to ServiceHandler.makeServiceCall for each URL.
            this.method = 2;
            this.eventitem = eventitem;
        }

        @Override
        public Object doInBackground(Object[] strings) {
            // statusCode starts at 199 and takes each response code while it is still below 201.
            // It ends as the first code of 201 or higher, or as the last code when all were lower.
            // Example: 200 then 404 give 404, and 500 then 200 give 500. With no context and no
            // activity nothing is sent and 199 comes back, which onPostExecute ignores.
            int statusCode = 199;

            // execute receives the String[] built in fill as its whole varargs array, so the
            // runtime array is a String[] and this cast holds.
            for (String url : (String[]) strings) {
                final Context context = getContext();
                if (context != null) {
                    Pair<String, Integer> resp = new ServiceHandler(context).makeServiceCall(method, url);
                    Logger.log(TAG, Log.DEBUG, resp.second + " " + resp.first);
                    if (statusCode < HttpURLConnection.HTTP_CREATED)
                        statusCode = resp.second;
                } else {
                    final Activity parentActivity = getActivity();
                    if (parentActivity != null) {
                        Pair<String, Integer> resp = new ServiceHandler(parentActivity).makeServiceCall(method, url);
                        Logger.log(TAG, Log.DEBUG, resp.second + " " + resp.first);
                        if (statusCode < HttpURLConnection.HTTP_CREATED)
                            statusCode = resp.second;
                    } else Logger.log(TAG, Log.ERROR, "context after getActivity still null");

                }
            }

            return statusCode;
        }

        @Override
        public void onPostExecute(Object result) {

            int statusCode = (int) result;
            if (statusCode == HttpURLConnection.HTTP_OK) {
                if (eventitem != null) {
                    eventitem.unread = false;
                    if (mListener != null) mListener.read(Bestandsdaten.Itemtype.EVENT);
                } else Logger.log(TAG, Log.ERROR, "eventitem!");
                if (isAdded()) {
                    fill();
                } else {
                    Logger.log(TAG, Log.ERROR, "not attached to Activity");
                }
            }
        }
    }

    /** the options sheet of an event (NewsFragment$$ExternalSyntheticLambda1 case 4) */
    public void showOptionsMenu(View view, Eventitem eventitem, Context context) {
        // Creates the handler with this fragment, the given context and selector 4, and calls its
        // onClick right away with the tapped view.
        new NewsFragment$$ExternalSyntheticLambda1(this, context, 4).onClick(view);
    }

    /**
     * Bottom sheet dialog that only passes its context to BottomSheetDialog and adds no behaviour.
     */
    public static class EventBottomDialog extends BottomSheetDialog {
        public EventBottomDialog(Context context) {
            super(context);
        }
    }
}
