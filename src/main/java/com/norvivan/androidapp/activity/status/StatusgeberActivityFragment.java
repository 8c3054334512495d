/*
 * Builds a status-button screen for the active UCR's central cluster, then adds a hint, the
 * current note, an optional sponsor logo and a geofence switch beneath the buttons. The host
 * activity must implement OnFragmentInteractionListener, which onAttach checks. onCreateView runs
 * initGui and then registers this fragment with that listener so results come back through
 * serverResponse. A tap sends the chosen status from a background SetStatusRunnable, and a long
 * tap opens a detail dialog. serverResponse can replace the stored Statusobject from JSON, then
 * refreshes button selection, duration labels and the note, all read by createDuration from the
 * shared statusobject field.
 */
package com.norvivan.androidapp.activity.status;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.norvivan.androidapp.Bestandsdaten;
import com.norvivan.androidapp.R;
import com.norvivan.androidapp.activity.MainActivity;
import com.norvivan.androidapp.elements.StatusgeberButton;
import com.norvivan.androidapp.helper.Logger;
import com.norvivan.androidapp.listener.OnFragmentInteractionListener;
import com.norvivan.androidapp.listener.StatusFragmentInterface;
import com.norvivan.androidapp.models.Cluster;
import com.norvivan.androidapp.models.Sponsor;
import com.norvivan.androidapp.models.Status;
import com.norvivan.androidapp.models.Statusobject;
import com.norvivan.androidapp.runnable.SetStatusRunnable;

import io.sentry.Sentry;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class StatusgeberActivityFragment extends Fragment implements StatusFragmentInterface {

    /**
     * Set in onAttach and cleared in onDetach, so it is only usable while the fragment is
     * attached.
     */
    public OnFragmentInteractionListener mListener;

    /**
     * One button per entry of the cluster's statuses_sg, in the same order; serverResponse walks
     * it to refresh selection and durations.
     */
    public StatusgeberButton[] buttons;
    /**
     * Created only when there is at least one status; serverResponse checks it for null before
     * rewriting the note.
     */
    public TextView textViewNote;
    public RelativeLayout rootLayout;

    /**
     * Current status of the active UCR; createDuration compares status ids against it, so initGui
     * must set it before any button is built.
     */
    public Statusobject statusobject;

    public Bestandsdaten bestandsdaten;
    /**
     * Passed to every StatusgeberButton; true for more than six buttons in portrait and always
     * true in landscape.
     */
    public boolean small;

    /**
     * Static, so it is shared by all instances of this fragment; initGui sets it before any hint,
     * note or switch text uses it.
     */
    public static int textColor;
    /**
     * Cached lazily by createDuration; stays null until that method first finds the fragment added
     * or a context available.
     */
    public Resources resources;

    //SimpleDateFormat
    public final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd.MM. HH:mm");

    public StatusgeberActivityFragment() {}

    /**
     * Fails fast at attach time if the host cannot receive fragment interactions, because
     * onCreateView calls mListener without a null check.
     */
    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
        	throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.log("S_G_ActivityFragment", 3, "onCreateView");

        // Loads the shared Bestandsdaten before initGui, which reads activeUCR, the dp sizes and
        // the central status data from it.
        bestandsdaten = Bestandsdaten.getInstance(getActivity(), false);

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_statusgeber, container, false);
        rootLayout = view.findViewById(R.id.fragment_statusgeber);
        // rootLayout must be assigned first, since initGui adds every view to it.
        initGui();

        // Registered only after initGui, so a response routed here finds the buttons and note
        // already built.
        mListener.hookListener(this);

        return view;
    }

    @Override
    public final void onDetach() {
        super.onDetach();
        // Drops the reference to the activity so the detached fragment does not keep it.
        mListener = null;
    }

    /**
     * Creates every view in code inside rootLayout using RelativeLayout rules; the branch chosen
     * depends on orientation and on how many statuses the cluster has. With no statusobject
     * nothing is built, and with no status list it returns before any button.
     */
    private void initGui() {

        int ucr = bestandsdaten.activeUCR;

        statusobject = bestandsdaten.getCentralStatusobject(ucr);
        if (statusobject == null) {
            Logger.log("S_G_ActivityFragment", 6, "initGui: Statusobject null", "statusobject");
        } else {
            Logger.log("S_G_ActivityFragment", 3, "initGui() currentStatus: " + statusobject.status_id);

            //make the layout
            Cluster centralCluster = bestandsdaten.getCentralCluster(ucr);
            ArrayList<Status> statuses0 = centralCluster.statuses_sg;
            if (statuses0 == null) {
                Logger.log("statuses_sg");
                return;
            }

            // A count of zero in portrait falls into the two-column branch, whose loop does
            // nothing; the later number > 0 check then skips the hint, note and extras.
            int number = statuses0.size();
            textColor = getContext().getColor(R.color.text_on_dark);
            buttons = new StatusgeberButton[number];

            RelativeLayout.LayoutParams buttonParam;
            if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                Display display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

                Point displaySize = new Point();
                display.getSize(displaySize);

                int buttonSize;
                // Sizes are fractions of the screen width in pixels. For example, on a 1080 x 1920
                // portrait screen: seven or more buttons get 270 px, up to four get 432 px, and
                // five or six get min(384, 432) = 384 px so that three rows still fit vertically.
                if (number > 6) {
                    buttonSize = (int) ((float) displaySize.x * 0.25f);
                    small = true;
                } else if (number < 5) {
                    buttonSize = (int) ((float) displaySize.x * 0.4f);
                    small = false;
                } else {
                    buttonSize = (int) Math.min((float) displaySize.y * 0.2f, (float) displaySize.x * 0.4f);
                    small = false;
                }

                // Three-column layout: button 1 is centered in the first row, button 0 sits left
                // of it and button 2 right of it, and every later button goes below the one three
                // places back.
                if (number > 6) {
                    Status status;

                    for (int i = 0; i < number; i++) {
                        status = statuses0.get(i);

                        buttonParam = new RelativeLayout.LayoutParams(buttonSize, buttonSize);

                        String durataion = null;
                        if (status != null) {
                            durataion = createDuration(status.id);
                        }
                        buttons[i] = new StatusgeberButton(getActivity(), status, small, durataion);
                        buttons[i].setSelected(statusobject.status_id == status.id);
                        buttons[i].setOnClickListener(new StatusOnClick());
                        buttons[i].setOnLongClickListener(new StatusOnLongClick());
                        if (i == 0) {
                            buttons[i].setId(R.id.statusgeber1);

                            buttonParam.setMargins(bestandsdaten.fiveDP, bestandsdaten.fiveDP, bestandsdaten.fiveDP, 0);

                            //erhöhe zweiten Button
                            status = statuses0.get(1);

                            RelativeLayout.LayoutParams secondButtonParam = new RelativeLayout.LayoutParams(buttonSize, buttonSize);
                            secondButtonParam.setMargins(bestandsdaten.fiveDP, bestandsdaten.fiveDP, bestandsdaten.fiveDP, 0);

                            int idOfLastButton = 1;

                            durataion = null;
                            if (status != null) {
                                durataion = createDuration(status.id);
                            }
                            buttons[idOfLastButton] = new StatusgeberButton(getActivity(), status, small, durataion);
                            // the second button is built here, so the loop skips index 1
                            i++;
                            // After the increment i is 1, so the second button's id is 1 and the
                            // loop continues at index 2.
                            buttons[idOfLastButton].setId(i);
                            secondButtonParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
                            buttons[idOfLastButton].setSelected(status.id == statusobject.status_id);
                            buttons[idOfLastButton].setOnClickListener(new StatusOnClick());
                            buttons[idOfLastButton].setOnLongClickListener(new StatusOnLongClick());
                            buttons[idOfLastButton].setLayoutParams(secondButtonParam);
                            rootLayout.addView(buttons[idOfLastButton]);

                            // Button 0 is aligned to the bottom of the centered button so both sit
                            // on the same row.
                            buttonParam.addRule(RelativeLayout.LEFT_OF, buttons[idOfLastButton].getId());
                            buttonParam.addRule(RelativeLayout.ALIGN_BOTTOM, buttons[idOfLastButton].getId());
                            buttons[0].setLayoutParams(buttonParam);
                            rootLayout.addView(buttons[0]);

                        } else if (i == 2) {
                            buttons[i].setId(i);

                            buttonParam.setMargins(bestandsdaten.fiveDP, bestandsdaten.fiveDP, bestandsdaten.fiveDP, 0);
                            buttonParam.addRule(RelativeLayout.RIGHT_OF, buttons[1].getId());
                            buttonParam.addRule(RelativeLayout.ALIGN_BOTTOM, buttons[1].getId());
                            buttons[i].setLayoutParams(buttonParam);
                            rootLayout.addView(buttons[i]);
                        } else {
                            buttonParam.setMargins(0, bestandsdaten.tenDP, 0, 0);

                            // A lone last button in a new row goes under the middle column instead
                            // of the left one. With 7 buttons, i = 6 gives 7 % 3 == 1, so it is
                            // placed below buttons[4], the center of the second row.
                            if (i+1 == statuses0.size() && (i+1) % 3 == 1) {
                                buttonParam.addRule(RelativeLayout.BELOW, buttons[i-2].getId());
                                buttonParam.addRule(RelativeLayout.ALIGN_LEFT, buttons[i-2].getId());
                            } else {
                                buttonParam.addRule(RelativeLayout.BELOW, buttons[i-3].getId());
                                buttonParam.addRule(RelativeLayout.ALIGN_LEFT, buttons[i-3].getId());
                            }
                            buttons[i].setId(i);
                            buttons[i].setLayoutParams(buttonParam);
                            rootLayout.addView(buttons[i]);
                        }
                    }

                } else if(buttons.length == 1) {

                    Status status = statuses0.get(0);
                    buttonParam = new RelativeLayout.LayoutParams(buttonSize, buttonSize);
                    buttonParam.setMargins(bestandsdaten.tenDP, bestandsdaten.tenDP, bestandsdaten.tenDP, 0);
                    String durataion = null;
                    if (status != null) {
                        durataion = createDuration(status.id);
                    }
                    buttons[0] = new StatusgeberButton(getActivity(), status, small, durataion);
                    buttonParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    buttons[0].setId(R.id.statusgeber1);
                    buttons[0].setSelected(statusobject.status_id == status.id);
                    buttons[0].setOnClickListener(new StatusOnClick());
                    buttons[0].setOnLongClickListener(new StatusOnLongClick());
                    buttons[0].setLayoutParams(buttonParam);
                    rootLayout.addView(buttons[0]);

                } else {

                    // Zero-size invisible anchor at the horizontal center; the first two buttons
                    // are placed left and right of it to form a centered two-column row.
                    View view = new View(getContext());
                    RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(0, 0);
                    param.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    view.setVisibility(View.INVISIBLE);
                    view.setId(R.id.center1);

                    rootLayout.addView(view, param);

                    Status status;

                    for (int i = 0; i < number; i++) {
                        status = statuses0.get(i);

                        buttonParam = new RelativeLayout.LayoutParams(buttonSize, buttonSize);

                        String durataion = null;
                        if (status != null) {
                            durataion = createDuration(status.id);
                        }
                        buttons[i] = new StatusgeberButton(getActivity(), status, small, durataion);
                        buttons[i].setSelected(statusobject.status_id == status.id);
                        buttons[i].setOnClickListener(new StatusOnClick());
                        buttons[i].setOnLongClickListener(new StatusOnLongClick());
                        if (i == 0) {
                            buttons[i].setId(R.id.statusgeber1);

                            buttonParam.setMargins(bestandsdaten.fiveDP, bestandsdaten.fiveDP, bestandsdaten.fiveDP, 0);
                            buttonParam.addRule(RelativeLayout.LEFT_OF, view.getId());
                            buttons[i].setLayoutParams(buttonParam);
                            rootLayout.addView(buttons[i]);
                        } else if (i == 1) {
                            buttons[i].setId(i);
                            buttonParam.setMargins(bestandsdaten.fiveDP, bestandsdaten.fiveDP, bestandsdaten.fiveDP, 0);
                            buttonParam.addRule(RelativeLayout.RIGHT_OF, view.getId());
                            buttonParam.addRule(RelativeLayout.ALIGN_BOTTOM, buttons[0].getId());
                            buttons[i].setLayoutParams(buttonParam);
                            rootLayout.addView(buttons[i]);
                        } else {
                            buttonParam.setMargins(0, bestandsdaten.tenDP, 0, 0);

                            // An odd last button is centered under the row above. With 5 buttons,
                            // i = 4 gives 5 % 2 == 1, so it goes below buttons[2] and is centered
                            // horizontally.
                            if (i+1 == statuses0.size() && (i+1) % 2 == 1) {
                                buttonParam.addRule(RelativeLayout.BELOW, buttons[i-2].getId());
                                buttonParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
                            } else {
                                buttonParam.addRule(RelativeLayout.BELOW, buttons[i-2].getId());
                                buttonParam.addRule(RelativeLayout.ALIGN_LEFT, buttons[i-2].getId());
                            }
                            buttons[i].setId(i);
                            buttons[i].setLayoutParams(buttonParam);
                            rootLayout.addView(buttons[i]);
                        }
                    }
                }
            } else {

                // Landscape uses a fixed hunderttenDP square and four columns: each button from
                // index 4 on goes below the one four places back, the first of each row aligns to
                // the parent's left, and the others sit right of their predecessor.
                for (int i = 0; i < number; i++) {
                    Status status = statuses0.get(i);
                    small = true;
                    String durataion = null;
                    if (status != null) {
                        durataion = createDuration(status.id);
                    }
                    buttons[i] = new StatusgeberButton(getActivity(), status, small, durataion);
                    buttonParam = new RelativeLayout.LayoutParams(bestandsdaten.hunderttenDP, bestandsdaten.hunderttenDP);
                    buttonParam.setMargins(bestandsdaten.fiveDP, bestandsdaten.fiveDP, bestandsdaten.fiveDP, 0);
                    if (i >= 4) {
                        // Applies to every index from 4 on, including case 4, which itself only
                        // adds the left alignment.
                        buttonParam.addRule(RelativeLayout.BELOW, buttons[i-4].getId());
                    }

                    switch (i) {
                        case 0:
                            buttonParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                            buttons[i].setId(R.id.statusgeber1);
                            break;
                        case 1:
                            // Refers to the fixed resource id of button 0, which case 0 has
                            // already set in an earlier iteration.
                            buttonParam.addRule(RelativeLayout.RIGHT_OF, R.id.statusgeber1);
                            buttons[i].setId(R.id.statusgeber2);
                            break;
                        case 4:
                            buttonParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                            buttons[i].setId(i);
                            break;
                        default:
                            buttons[i].setId(i);
                            if ((i % 4) == 0) {
                                buttonParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                                buttonParam.addRule(RelativeLayout.BELOW, buttons[i-4].getId());
                            } else {
                                buttonParam.addRule(RelativeLayout.RIGHT_OF, buttons[i-1].getId());
                                buttonParam.addRule(RelativeLayout.ALIGN_BOTTOM, buttons[i-1].getId());
                            }
                    }

                    // Fetches the central statusobject again for activeUCR instead of using the
                    // field; both come from the same lookup made at the start of initGui.
                    buttons[i].setSelected(bestandsdaten.getCentralStatusobject(bestandsdaten.activeUCR).status_id == status.id);
                    buttons[i].setOnClickListener(new StatusOnClick());
                    buttons[i].setOnLongClickListener(new StatusOnLongClick());
                    buttons[i].setLayoutParams(buttonParam);
                    rootLayout.addView(buttons[i]);
                }
            }

            FragmentActivity activity = getActivity();
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);

            if (number > 0) {
                TextView textViewHint = new TextView(activity);
                textViewHint.setText(getResources().getString(R.string.statusLongHint));
                textViewHint.setTextColor(textColor);
                // Anchors the hint under the last button created, which in every layout is in the
                // lowest row.
                layoutParams.addRule(RelativeLayout.BELOW, buttons[number - 1].getId());
                layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, 1);
                layoutParams.setMargins(bestandsdaten.tenDP, bestandsdaten.tenDP, bestandsdaten.tenDP, 0);
                textViewHint.setLayoutParams(layoutParams);
                textViewHint.setId(R.id.status_long_hint);
                rootLayout.addView(textViewHint);

                textViewNote = new TextView(activity);
                String vehicleName = "";
                // Only a positive vehicle id leads to a vehicle lookup; otherwise vehicleName
                // stays empty, and that selects the note-without-vehicle text below.
                if (statusobject.vehicle > 0) {
                    Cluster cluster = bestandsdaten.getCentralCluster(bestandsdaten.activeUCR);
                    if (cluster != null) {
                        vehicleName = cluster.getVehicle(statusobject.vehicle).getName();
                    }
                }

                // Chooses one of three strings: no note (with the vehicle name passed in), note
                // without vehicle, or note with vehicle; serverResponse repeats the same choice.
                if (statusobject.note.isEmpty()) {
                    // no note
                    textViewNote.setText(getResources().getString(R.string.statuscurrentnote_none, vehicleName));
                } else {
                    if (vehicleName.isEmpty()) {
                        // note without vehicle
                        textViewNote.setText(getResources().getString(R.string.statuscurrentnote_no_vehicle, statusobject.note));
                    } else {
                        // note with vehicle
                        textViewNote.setText(getResources().getString(R.string.statuscurrentnote, vehicleName, statusobject.note));
                    }
                }
                textViewNote.setTextColor(textColor);

                RelativeLayout.LayoutParams note_layoutParams =new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                note_layoutParams.addRule(RelativeLayout.BELOW, R.id.status_long_hint);
                note_layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, 1);
                note_layoutParams.setMargins(bestandsdaten.tenDP, 0, bestandsdaten.tenDP, 0);
                textViewNote.setLayoutParams(note_layoutParams);
                textViewNote.setId(R.id.status_current_note);
                rootLayout.addView(textViewNote);

                Cluster cluster = bestandsdaten.getCentralCluster(bestandsdaten.activeUCR);
                if (cluster != null) {
					Sponsor sponsor = cluster.sponsor;
					// The sponsor block appears only when the sponsor, its logo, the logo bitmap
					// and the target are all present; otherwise only the geofence switch is added,
					// anchored to the note.
					if ((sponsor != null) && (sponsor.logo != null) && (sponsor.logo.img != null) && (sponsor.logo.target != null)) {
						LinearLayout sponsorLayout = new LinearLayout(activity);
						sponsorLayout.setOrientation(LinearLayout.VERTICAL);
						sponsorLayout.setGravity(Gravity.CENTER_HORIZONTAL);

						ImageView sponsorImageView = new ImageView(getContext());

						Display display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
						DisplayMetrics displayMetrics = new DisplayMetrics();

						display.getMetrics(displayMetrics);

						// The logo must fit inside a box that is 80% of the screen width and 15%
						// of its height.
						int layoutWidth = (int)(displayMetrics.widthPixels * 0.8);
						int layoutHeight = (int)(displayMetrics.heightPixels * 0.15);

						double picHeight = sponsor.logo.img.getHeight();
						double picWidth = sponsor.logo.img.getWidth();

						// Scales down while keeping the aspect ratio, first by height and then by
						// width. For example, a 600 x 300 logo on a 1080 x 1920 screen has a box
						// of 864 x 288: the height limit gives 576 x 288, which already fits the
						// width.
						if (picHeight > layoutHeight) {
							picWidth = (int)((picWidth / picHeight) * (double)layoutHeight);
							picHeight = layoutHeight;
						}
						if (picWidth > layoutWidth) {
							picHeight = (int)((picHeight / picWidth) * (double)layoutWidth);
							picWidth = layoutWidth;
						}

						sponsorImageView.setLayoutParams(new ViewGroup.LayoutParams((int)picWidth, (int)picHeight));
						sponsorImageView.setImageBitmap(sponsor.logo.img);

						// The click starts a new thread, so whatever it runs stays off the UI
						// thread.
						sponsorLayout.setOnClickListener(view -> new Thread(new PlannerEditFragmentLambda14(this, sponsor, 1)).start());

						sponsorLayout.addView(sponsorImageView);

						TextView sponsorTextView = new TextView(getContext());
						sponsorTextView.setText(sponsor.label);
						sponsorTextView.setGravity(Gravity.CENTER_HORIZONTAL);
						sponsorTextView.setTextSize(11);

						sponsorLayout.addView(sponsorTextView);

						RelativeLayout.LayoutParams sponsorLayoutParams = new RelativeLayout.LayoutParams(
								RelativeLayout.LayoutParams.WRAP_CONTENT,
								RelativeLayout.LayoutParams.WRAP_CONTENT);

						// Placed under the note; the geofence switch below refers to this layout's
						// id.
						sponsorLayoutParams.addRule(RelativeLayout.BELOW, R.id.status_current_note);
						sponsorLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

						sponsorLayout.setId(R.id.status_sponsor);
						rootLayout.addView(sponsorLayout, sponsorLayoutParams);

						// Geofence switch
						SwitchCompat geofenceSwitch = new SwitchCompat(activity, null);
						if (bestandsdaten.geofenceStatusOn) {
							geofenceSwitch.setOnCheckedChangeListener(null);
						}
						// The initial state is set before the listener is attached, so setting it
						// does not fire the listener.
						geofenceSwitch.setChecked(bestandsdaten.geofenceStatusOn);
						geofenceSwitch.setOnCheckedChangeListener(new FMSStatusDetailFragmentLambda4(this, 1));
						geofenceSwitch.setTextColor(textColor);
						geofenceSwitch.setText(bestandsdaten.geofenceStatusOn ? R.string.geofence_switch_status_on : R.string.geofence_switch_status_off);
						RelativeLayout.LayoutParams geofence_switch_lp = new RelativeLayout.LayoutParams(
								RelativeLayout.LayoutParams.WRAP_CONTENT,
								RelativeLayout.LayoutParams.WRAP_CONTENT);
						geofence_switch_lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
						geofence_switch_lp.addRule(RelativeLayout.BELOW, R.id.status_sponsor);
						geofenceSwitch.setPadding(0, bestandsdaten.tenDP, 0, bestandsdaten.tenDP);
						geofenceSwitch.setLayoutParams(geofence_switch_lp);
						geofenceSwitch.setId(R.id.geofence_switch);
						geofenceSwitch.setGravity(Gravity.CENTER);
						rootLayout.addView(geofenceSwitch);

						// INVISIBLE rather than GONE, so the switch still takes up its space when
						// the user lacks statusGeofence access.
						geofenceSwitch.setVisibility(bestandsdaten.getCentralUser().access.statusGeofence ? View.VISIBLE : View.INVISIBLE);
					} else {
                    	// show only Geofence switch
						Logger.log("S_G_ActivityFragment", 3, "no Sponsor");
						// Geofence switch
						SwitchCompat geofenceSwitch = new SwitchCompat(activity, null);
						if (bestandsdaten.geofenceStatusOn) {
							geofenceSwitch.setOnCheckedChangeListener(null);
						}
						geofenceSwitch.setChecked(bestandsdaten.geofenceStatusOn);
						geofenceSwitch.setOnCheckedChangeListener(new FMSStatusDetailFragmentLambda4(this, 2));
						geofenceSwitch.setTextColor(textColor);
						geofenceSwitch.setText(bestandsdaten.geofenceStatusOn ? R.string.geofence_switch_status_on : R.string.geofence_switch_status_off);
						RelativeLayout.LayoutParams geofence_switch_lp = new RelativeLayout.LayoutParams(
								RelativeLayout.LayoutParams.WRAP_CONTENT,
								RelativeLayout.LayoutParams.WRAP_CONTENT);
						geofence_switch_lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
						geofence_switch_lp.addRule(RelativeLayout.BELOW, R.id.status_current_note);
						geofenceSwitch.setPadding(0, bestandsdaten.tenDP, 0, bestandsdaten.tenDP);
						geofenceSwitch.setLayoutParams(geofence_switch_lp);
						geofenceSwitch.setId(R.id.geofence_switch);
						geofenceSwitch.setGravity(Gravity.CENTER);
						rootLayout.addView(geofenceSwitch);

						geofenceSwitch.setVisibility(bestandsdaten.getCentralUser().access.statusGeofence ? View.VISIBLE : View.INVISIBLE);
					}
                } else {
                	Logger.log("S_G_ActivityFragment", 6, "no centralCluster for Sponsor", "Cluster");
				}
            } else {
            	Logger.log("S_G_ActivityFragment", 6, "Anzahl Status <= 0");
			}
        }
    }

    /**
     * Returns the label shown on a button: since plus the set time for the current status, from
     * plus the reset time for the status that will come next, and null for every other status. If
     * no Resources can be obtained it returns just the formatted time, without the label.
     */
    public final String createDuration(int status_id) {
    	if (resources == null) {
			try {
				// getResources needs an attached fragment; when it is not added, the context's
				// resources are tried instead, and any exception is reported to Sentry instead of
				// failing.
				if (isAdded()) {
					resources = getResources();
				} else {
					Logger.log("S_G_ActivityFragment", 6, "not added!");
					Context context = getContext();
					if (context != null) {
						resources = context.getResources();
					} else {
						Logger.log("S_G_ActivityFragment", 6, "context null");
					}
				}
			} catch (Exception e) {
            	Sentry.captureException(e);
			}
		}

		// Checked before the reset id, so a status equal to both gets the since label.
		if (status_id == statusobject.status_id) {
			if (resources == null) {
				// The stored dates are in seconds; multiplying by 1000L turns them into the long
				// millisecond value that SimpleDateFormat.format expects.
				return simpleDateFormat.format(statusobject.status_set_date * 1000L);
			}
			return resources.getString(R.string.statusSince, simpleDateFormat.format(statusobject.status_set_date * 1000L));
		} else if (status_id == statusobject.status_reset_id) {
			if (resources == null) {
				return simpleDateFormat.format(statusobject.status_reset_date * 1000L);
			}
			return resources.getString(R.string.statusFrom, simpleDateFormat.format(statusobject.status_reset_date * 1000L));
		} else {
			return null;
		}
	}

    /**
     * Handles results routed here by the listener. Caller 1 rebuilds the central Statusobject from
     * the response JSON, caller 2 only refreshes, and any other caller is logged and returns
     * before the refresh.
     */
    @Override
    public final void serverResponse(int caller, String response) {
		if (statusobject == null) {
			Logger.log("S_G_ActivityFragment", 6, "statusobject == null");
			return;
		} else {
			switch (caller) {
				case 1:
					if (buttons != null && response != null) {
						try {
							Logger.log("S_G_ActivityFragment", 3, "json 3: " + response);
							JSONObject jsonObj = new JSONObject(response);
							JSONObject data = jsonObj.getJSONObject("data");

							// Both "data" and "ucr" are required; if either is missing a
							// JSONException is logged and the refresh below still runs with the
							// stored object.
							int ucr = jsonObj.getInt("ucr");

							int pos = statusobject.position;
							// Replaces the entry in place at the position of the current
							// statusobject, so getCentralStatusobject returns the new one during
							// the refresh.
							bestandsdaten.centralStatusobjects[pos] = new Statusobject(data, ucr, pos);
						} catch (JSONException e) {
							Logger.log("S_G_ActivityFragment", 6, "JSON 3: , couldnt update Status", e);
						}
					}
					break;
				case 2:
					break;
				default:
					Logger.log("S_G_ActivityFragment", 3, "unkown onServerResponse caller: " + caller);
					return;
			}

			if (buttons != null) {
				// Re-reads the field from Bestandsdaten so that selection and durations use the
				// replaced object.
				statusobject = bestandsdaten.getCentralStatusobject(bestandsdaten.activeUCR);
				if (statusobject != null) {
					for (StatusgeberButton statusgeberButton : buttons) {
						if (statusgeberButton != null) {
							statusgeberButton.setSelected(statusgeberButton.getStatusID() == statusobject.status_id);
							// Recomputed for every button, since both the current status and the
							// reset status may have changed.
							statusgeberButton.setDuration(createDuration(statusgeberButton.getStatusID()));
						} else {
							Logger.log("sButton");
						}
					}

					if (textViewNote != null) {
						if (getActivity() != null) {
							// The note text needs getResources, so it is only rewritten while the
							// fragment is attached to an activity.
							if (isAdded()) {
								String vehicleName = "";
								if (statusobject.vehicle > 0) {
									Cluster cluster = bestandsdaten.getCentralCluster(bestandsdaten.activeUCR);
									if (cluster != null) {
										vehicleName = cluster.getVehicle(statusobject.vehicle).getName();
									}
								}

								if (statusobject.note.isEmpty()) {
									// no note
									textViewNote.setText(getResources().getString(R.string.statuscurrentnote_none, vehicleName));
								} else {
									if (vehicleName.isEmpty()) {
										// note without vehicle
										textViewNote.setText(getResources().getString(R.string.statuscurrentnote_no_vehicle, statusobject.note));
									} else {
										// note with vehicle
										textViewNote.setText(getResources().getString(R.string.statuscurrentnote, vehicleName, statusobject.note));
									}
								}
							}
						}
					}
				} else {
					Logger.log("S_G_ActivityFragment", 6, "statusobject null", "statusobject in onserverresponse");
				}
			}
		}
    }

    //Button Listener
    public class StatusOnClick implements View.OnClickListener {
        @Override
        public final void onClick(View view) {
            StatusgeberButton sButton = (StatusgeberButton) view;
            if (!sButton.isSelected()) {
                sButton.setSelected(true);
            }
            // The host is cast to MainActivity, which supplies snackbarMessage and is passed to
            // SetStatusRunnable twice, presumably as both its activity and its callback argument.
            MainActivity activity = (MainActivity) getActivity();
            int statusID = sButton.getStatusID();
            activity.snackbarMessage(1, activity.getString(R.string.snackbar_status_transmitting), true);
            new Thread(new SetStatusRunnable(activity, statusID, 0, false, null, false, 0, activity, null)).start();
        }
    }

    /**
     * Opens StatusDetailDialogFragment for the pressed status, passing its id as the "statusID"
     * argument.
     */
    public class StatusOnLongClick implements View.OnLongClickListener {
        @Override
        public final boolean onLongClick(View view) {
            StatusgeberButton sButton = (StatusgeberButton) view;
            Bundle arg = new Bundle();
            arg.putInt("statusID", sButton.getStatusID());
            StatusDetailDialogFragment newFragment = new StatusDetailDialogFragment();
            newFragment.setArguments(arg);
            newFragment.show(getActivity().getSupportFragmentManager(), "StatusDetailDialogFragment");
            // Returning true consumes the long press, so the click listener does not also send the
            // status.
            return true;
        }
    }
}
