/*
 * A full-screen dialog that edits the notification silence settings of one existing message
 * channel. onCreate reads the channel id and ucr from the arguments. onCreateView looks the
 * channel up through Bestandsdaten, fills the three checkboxes, two date buttons and two clock
 * buttons from the channel's self access, and dismisses the dialog when a lookup fails. The
 * checkbox listeners keep permanent silence and a timed silence start mutually exclusive and show
 * or hide the matching pickers, while the picker buttons edit startCalendar and endCalendar.
 * Either finish button runs onClick, which turns the checkbox and calendar state into a JSON body
 * and sends it through MainActivity on a background thread.
 */
package com.norvivan.androidapp.activity.messages;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.norvivan.androidapp.Bestandsdaten;
import com.norvivan.androidapp.R;
import com.norvivan.androidapp.activity.MainActivity;
import com.norvivan.androidapp.helper.Logger;
import com.norvivan.androidapp.helper.PickerUtility;
import com.norvivan.androidapp.models.Cluster;
import com.norvivan.androidapp.models.Messengerchannel;
import com.norvivan.androidapp.models.Messengerchannelobject;

import com.google.android.material.datepicker.MaterialDatePicker;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.timepicker.MaterialTimePicker;

import io.sentry.Sentry;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.json.JSONObject;

public class MCSettingsDialog extends DialogFragment implements View.OnClickListener {
    /**
     * Channel id from the "mcID" argument, 0 when absent; onClick sends a request only when it is
     * above 0.
     */
    public int mMCID;
    /**
     * Taken from the "ucr" argument; it selects the central cluster and channel object and is
     * appended to the request query.
     */
    public int mUcr;
    public View rootView;
    /**
     * cbSilent means permanent silence, cbSilentStart a silence beginning at startCalendar, and
     * cbSilentEnd an expiry at endCalendar; the listeners keep the first two from being checked
     * together.
     */
    public CheckBox cbSilent, cbSilentStart, cbSilentEnd;
    /**
     * Each clock button shows its calendar as HH:mm and opens a time picker, and each plain button
     * shows the day and opens a date picker; they are hidden while their checkbox is unchecked.
     */
    public Button silentEndClock, silentEndButton, silentStartClock, silentStartButton;
    /**
     * Stays null until a channel loads, and onClick leaves out the start timestamp while it is
     * null.
     */
    public GregorianCalendar startCalendar;
    public GregorianCalendar endCalendar;

    /**
     * Records which of the two times is being edited; it is set before any picker opens, because
     * start and end register the same kind of callback with this dialog.
     */
    public Datesetting datesetting;

    public enum Datesetting {
        SILENT_START,
        SILENT_END

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // With no dialog the fragment is used without a window of its own, so the host is either
        // finished or the fragment switches to plain view mode before super runs.
        if (this.getDialog() == null) {
            Context context = getContext();
            // Unwraps ContextWrapper layers until the FragmentActivity is reached, because
            // getContext may return a wrapper around it.
            while (context instanceof ContextWrapper && !(context instanceof FragmentActivity)) {
                context = ((ContextWrapper) context).getBaseContext();
            }
            if (context instanceof FragmentActivity) {
                //finish the hosting activity
                ((FragmentActivity) context).finish();
                // Returning skips super and the window setup below, since the host is closing.
                return;
            } else {
                //show as a plain fragment
                setShowsDialog(false);
            }
        }
        super.onActivityCreated(savedInstanceState);
        Logger.log("MCEdit", Log.DEBUG, "onActivityCreated");
        Dialog dialog = this.getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                // A transparent window background lets the layout's own background show, and
                // MATCH_PARENT makes the dialog fill the screen.
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
            }
        }
    }

    @Override
    public void onClick(final View view) {
        Errortype error;
        try {
            // The body takes the shape {"MessageChannel":{"self_access":{...}},"id":mMCID}.
            JSONObject MessageChannelJson = new JSONObject();
            JSONObject self_access = new JSONObject();
            JSONObject data = new JSONObject();

            // The expiry is added only when its box is ticked; dividing by 1000 turns milliseconds
            // into Unix seconds, so 1700000000500 becomes 1700000000.
            if (cbSilentEnd.isChecked()) {
                //silent expire
                //is it activated?
                if (endCalendar != null)
                    self_access.put("ts_silent_expire", endCalendar.getTimeInMillis() / 1000L);
            }
            // A timed start also sends silent=true together with its timestamp; otherwise silent
            // simply follows cbSilent, so with both boxes unticked it is false.
            if (cbSilentStart.isEnabled() && cbSilentStart.isChecked() && startCalendar != null) {
                //silent start
                self_access.put("silent", true);
                self_access.put("ts_silent_start", startCalendar.getTimeInMillis() / 1000L);
            } else {
                //silent
                if (cbSilent.isChecked())
                    self_access.put("silent", true);
                else
                    self_access.put("silent", false);
            }
            data.put("self_access", self_access);
            MessageChannelJson.put("MessageChannel", data);
            // With no valid id, nothing is sent; the problem is only logged and reported to
            // Sentry.
            if (mMCID > 0) {
                MessageChannelJson.put("id", mMCID);
                Activity activity = getActivity();
                if (activity instanceof MainActivity) {
                    final MainActivity mainActivity = (MainActivity) activity;
                    // The body is serialised here so the worker thread gets a finished string and
                    // does not read the JSON objects.
                    final String string = MessageChannelJson.toString();
                    Logger.log("MCEdit", Log.DEBUG, "edit news: " + string);
                    // The call runs on a new thread, off the UI thread, and the dialog is
                    // dismissed just after the thread starts, without waiting for the result.
                    Thread thread = new Thread(() -> {
                        mainActivity.actionCall(
                                "https://app.norvivan.com/api/" + "v2/message-channels/notification-settings/" + mMCID + "?ucr=" + mUcr,
                                2,
                                string,
                                0,
                                MainActivity.FragmentEnum.MCSETTING);
                    });
                    thread.start();
                } else {
                    Sentry.captureException(new ClassCastException(activity.getLocalClassName()));
                }
            } else {
                Logger.log("MCEdit", Log.ERROR, "MCID == 0 in done");
                Sentry.captureException(new NullPointerException("mcid"));
            }
            // SUCCCESS is also set when no request was started (id 0 or a host that is not
            // MainActivity), so the dialog closes in those cases too.
            error = Errortype.SUCCCESS;
        } catch (Exception e) {
            // Any exception while building the body is logged at level 6, the value of Log.ERROR,
            // and the generic error toast then leaves the dialog open.
            Logger.log("MCEdit", 6, "done failed " + e, e);
            error = Errortype.ERROR;
        }
        // Each outcome except SUCCCESS shows its own toast and keeps the dialog open; only
        // SUCCCESS closes it.
        switch (error) {
            case NO_TRANS:
                Toast.makeText(getActivity(), R.string.adf_error_notrans, Toast.LENGTH_LONG).show();
                break;
            case NOGROUP:
                Toast.makeText(getActivity(), R.string.adf_error_group, Toast.LENGTH_LONG).show();
                break;
            case ERROR:
                Toast.makeText(getActivity(), R.string.adf_error, Toast.LENGTH_LONG).show();
                break;
            case NOUSER:
                Toast.makeText(getActivity(), R.string.adf_error_nouser, Toast.LENGTH_LONG).show();
                break;
            case SUCCCESS:
                dismiss();
        }
    }

    /**
     * These are the outcome codes for onClick, which picks a toast or the dismiss from them.
     */
    public enum Errortype {
        NOGROUP,
        ERROR,
        SUCCCESS,
        NOUSER,
        NO_TRANS
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A style with no title plus the full-screen theme, set before the dialog is created.
        this.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.full_screen_dialog);
        if (getArguments() != null) {
            // A missing mcID gives 0, and a missing ucr also falls back to 0 by getInt's default.
            mMCID = getArguments().getInt("mcID", 0);
            mUcr = getArguments().getInt("ucr");
        } else {
            // Without arguments mMCID stays 0, so onCreateView dismisses the dialog.
            Logger.log("MCEdit", Log.ERROR, "GetArguments == null");
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Point size = new Point();
        wm.getDefaultDisplay().getSize(size);

        Logger.log("MCEdit", Log.DEBUG, "onCreateView");

        rootView = inflater.inflate(R.layout.dialog_mc_settings, container, false);

        final TextView header = rootView.findViewById(R.id.header);
        final Button topFinished = rootView.findViewById(R.id.topfinished);
        final Button bottomFinished = rootView.findViewById(R.id.bottomfinished);

        // Both finish buttons share onClick, so they save in the same way.
        topFinished.setOnClickListener(this);
        bottomFinished.setOnClickListener(this);

        cbSilent = rootView.findViewById(R.id.cBsilent);
        // These listeners fire only on later changes to the checked state, so cbSilentStart and
        // the picker buttons assigned further down already exist when they run.
        cbSilent.setOnCheckedChangeListener(((compoundButton, b) -> {
            if (b) {
                //permanent silence and a timed silence start exclude each other
                cbSilentStart.setChecked(false);
            }
        }));

        AppCompatImageButton backIB = rootView.findViewById(R.id.backIB);
        backIB.setOnClickListener(view -> {
            dismiss();
        });

        final Bestandsdaten bestandsdaten = Bestandsdaten.getInstance(getContext(), false);
        // This early return leaves the other checkbox and picker fields unassigned, and the dialog
        // is already being dismissed.
        if (bestandsdaten == null) {
            Sentry.captureException(new NullPointerException("Bestandsdaten"));
            dismiss();
            return rootView;
        }
        final Cluster cluster = bestandsdaten.getCentralCluster(mUcr);

        // endCalendar exists from here on, so the end pickers always have a calendar, while
        // startCalendar stays null until a channel loads.
        endCalendar = new GregorianCalendar();
        cbSilentStart = rootView.findViewById(R.id.cBsilentFrom);
        // Ticking a timed start clears permanent silence and shows the start pickers; unticking
        // hides them but keeps startCalendar.
        cbSilentStart.setOnCheckedChangeListener(((compoundButton, b) -> {
            if (b) {
                //a timed silence start replaces permanent silence
                cbSilent.setChecked(false);
            }
            this.silentStartButton.setVisibility((b ? View.VISIBLE : View.INVISIBLE));
            this.silentStartClock.setVisibility((b ? View.VISIBLE : View.INVISIBLE));
        }));
        cbSilentEnd = rootView.findViewById(R.id.cBsilentUntil);
        // The expiry box is independent of the other two and only toggles its own pickers.
        cbSilentEnd.setOnCheckedChangeListener(((compoundButton, b) -> {

            this.silentEndButton.setVisibility((b ? View.VISIBLE : View.INVISIBLE));
            this.silentEndClock.setVisibility((b ? View.VISIBLE : View.INVISIBLE));
        }));
        silentEndClock = rootView.findViewById(R.id.longclickuntil_clock);
        silentEndClock.setOnClickListener((v) -> {
            datesetting = Datesetting.SILENT_END;
            // The time picker opens on the current endCalendar, and the chosen time comes back
            // through the positive-button callback registered next.
            MaterialTimePicker picker = PickerUtility.showTimePicker(getParentFragmentManager(), endCalendar);
            picker.addOnPositiveButtonClickListener(new NewsFragment$$ExternalSyntheticLambda1(this, picker, 6));
        });
        silentStartClock = rootView.findViewById(R.id.longclickfrom_clock);
        silentStartClock.setOnClickListener((v) -> {
            datesetting = Datesetting.SILENT_START;
            MaterialTimePicker picker = PickerUtility.showTimePicker(getParentFragmentManager(), startCalendar);
            picker.addOnPositiveButtonClickListener(new NewsFragment$$ExternalSyntheticLambda1(this, picker, 6));
        });
        silentStartButton = rootView.findViewById(R.id.longclick_from);
        silentStartButton.setOnClickListener((v) -> {
            datesetting = Datesetting.SILENT_START;
            // With no start time yet, the date picker opens on the current moment; this fallback
            // calendar is not stored in startCalendar.
            Calendar calendar = startCalendar;
            if (calendar == null) {
                calendar = new GregorianCalendar();
            }
            MaterialDatePicker<Long> picker = PickerUtility.showDatePicker(getParentFragmentManager(), calendar.getTimeInMillis());
            picker.addOnPositiveButtonClickListener(new MCEditFragmentLambda17(this, 2));
        });
        silentEndButton = rootView.findViewById(R.id.longclick_until);
        silentEndButton.setOnClickListener((v) -> {
            datesetting = Datesetting.SILENT_END;
            Calendar calendar = endCalendar;
            if (calendar == null) {
                calendar = new GregorianCalendar();
            }
            MaterialDatePicker<Long> picker = PickerUtility.showDatePicker(getParentFragmentManager(), calendar.getTimeInMillis());
            picker.addOnPositiveButtonClickListener(new MCEditFragmentLambda17(this, 2));
        });

        // The channel objects for this ucr, used below to find the channel by mMCID.
        final Messengerchannelobject mcobject = bestandsdaten.getCentralMCobject(mUcr);

        if (cluster != null) {
            try {
                if (mMCID > 0) {
                    if (mcobject != null) {
                        final Messengerchannel mc = mcobject.getMessengerchannel(mMCID);
                        if (mc == null) {
                            Toast.makeText(getContext(), R.string.mc_errortoast_item, Toast.LENGTH_LONG).show();
                            Logger.log("MCEdit", Log.ERROR, "mChannel not found: " + mMCID);
                            dismiss();
                        } else {
                            Messengerchannel.Access selfAccess = mc.selfAccess;
                            header.setText(mc.title);
                            // Fresh calendars start at the current time and are overwritten below
                            // only where the channel stores a time.
                            startCalendar = new GregorianCalendar();
                            endCalendar = new GregorianCalendar();
                            if (selfAccess == null) {
                                Logger.log("MCEdit", Log.ERROR, "selfaccess null!");
                                dismiss();
                            } else {
                                // A channel that is not silent gets an end default of one hour
                                // from now, and all four pickers are hidden because no box is
                                // ticked.
                                if (!selfAccess.silent) {
                                    // set default times
                                    endCalendar.add(Calendar.HOUR, 1);
                                    silentEndClock.setVisibility(View.INVISIBLE);
                                    silentEndButton.setVisibility(View.INVISIBLE);
                                    silentStartButton.setVisibility(View.INVISIBLE);
                                    silentStartClock.setVisibility(View.INVISIBLE);
                                } else {
                                    // A stored start means a timed silence, so cbSilent is cleared
                                    // before cbSilentStart is ticked, which in turn makes the
                                    // start pickers visible.
                                    Date start = selfAccess.tsSilentStart;
                                    if (start != null) {
                                        cbSilent.setChecked(false);
                                        cbSilentStart.setChecked(true);
                                        startCalendar.setTime(selfAccess.tsSilentStart);

                                    } else {
                                        // Silent with no start time means permanent silence, so
                                        // the start pickers stay hidden.
                                        cbSilent.setChecked(true);
                                        cbSilentStart.setChecked(false);
                                        silentStartButton.setVisibility(View.INVISIBLE);
                                        silentStartClock.setVisibility(View.INVISIBLE);
                                    }
                                    if (selfAccess.tsSilentExpire != null) {
                                        cbSilentEnd.setChecked(true);
                                        endCalendar.setTime(selfAccess.tsSilentExpire);
                                    } else {
                                        // With no stored expiry the end defaults to one hour
                                        // ahead, so 14:20 becomes 15:20, and stays hidden until
                                        // the box is ticked.
                                        endCalendar.add(Calendar.HOUR, 1);
                                        silentEndClock.setVisibility(View.INVISIBLE);
                                        silentEndButton.setVisibility(View.INVISIBLE);
                                    }
                                }
                            }
                            // The date buttons show their calendars in the day format shared by
                            // Bestandsdaten.
                            if (silentEndButton != null && endCalendar != null) {
                                silentEndButton.setText(Bestandsdaten.diveraDayFormat.format(endCalendar.getTime()));
                            }
                            if (silentStartButton != null && startCalendar != null) {
                                silentStartButton.setText(Bestandsdaten.diveraDayFormat.format(startCalendar.getTime()));
                            }
                            // Both calendars are non-null here, because they were created earlier
                            // in this branch.
                            setTime(startCalendar, silentStartClock);
                            setTime(endCalendar, silentEndClock);
                        }
                    } else {
                        Logger.log("MCEdit", Log.ERROR, "mNewsobject null");
                        dismiss();
                    }
                } else {
                    Logger.log("MCEdit", Log.DEBUG, "mcid=0, new news");
                    // This dialog only edits existing channels, so an id of 0 closes it.
                    dismiss();
                }
            } catch (Exception e) {
                // Exceptions are only logged: the partly filled view is still returned and the
                // dialog stays open.
                Logger.log("MCEdit", 6, "super error: " + e, e);
            }
        } else {
            Toast.makeText(getContext(), R.string.mc_errortoast_cluster, Toast.LENGTH_LONG).show();
            Logger.log("MCEdit", Log.ERROR, "cluster == 0");
            dismiss();
        }
        return rootView;
    }

    /**
     * Writes the calendar's 24-hour time into the button as zero-padded HH:mm, so 9:05 in the
     * evening gives "21:05"; the calendar must not be null.
     */
    public void setTime(Calendar calendar, Button xyz) {

        String time = String.format("%02d:%02d", calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
        SpannableString time2 = new SpannableString(time);
        xyz.setText(time2);
    }
}
