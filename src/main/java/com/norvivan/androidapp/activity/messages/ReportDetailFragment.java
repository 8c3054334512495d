/*
 * Builds a full-screen dialog form for one report type, checks what the user entered and hands the
 * result to a background sender as JSON. onCreate finds the ReportType whose id matches the
 * "reportTypeId" argument in the active cluster, restores position and pending uploads, and
 * listens for a picked position. onCreateView adds widgets for the type's fields, tagging most
 * with the field id (checkboxes and radio buttons use the option id) so that finishReport can find
 * them again with findViewWithTag while it walks the same field array in the same order. Person
 * and vehicle choices are kept in the shared ReportSelectionDataManager singleton and shown
 * through onReportSelectionDoneCallback. Files the user adds go into both files and
 * uploadAttachments, under negative ids.
 */
package com.norvivan.androidapp.activity.messages;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.core.text.HtmlCompat;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.model.LatLng;
import com.norvivan.androidapp.Bestandsdaten;
import com.norvivan.androidapp.R;
import com.norvivan.androidapp.activity.MainActivity;
import com.norvivan.androidapp.adapter.AttachmentAdapter;
import com.norvivan.androidapp.adapter.ReportSpinnerAdapter;
import com.norvivan.androidapp.helper.AttachmentDialogListener;
import com.norvivan.androidapp.helper.Logger;
import com.norvivan.androidapp.helper.NetworkUtility;
import com.norvivan.androidapp.helper.ReportSelectionDataManager;
import com.norvivan.androidapp.listener.StatusFragmentInterface;
import com.norvivan.androidapp.models.Attachment;
import com.norvivan.androidapp.models.Cluster;
import com.norvivan.androidapp.models.Consumer;
import com.norvivan.androidapp.models.EncKeys;
import com.norvivan.androidapp.models.NewFile;
import com.norvivan.androidapp.models.ReportType;
import com.norvivan.androidapp.models.ReportType.FieldType;
import com.norvivan.androidapp.models.ReportType.Fields;
import com.norvivan.androidapp.models.ReportType.Options;
import com.norvivan.androidapp.runnable.SendReportRunnable;

import io.sentry.Sentry;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gets position state (lat, lng, manual, autoCompView) and bestandsdaten from its parent class. It
 * answers attachment clicks, selection results and new-upload results through the implemented
 * callbacks.
 */
public class ReportDetailFragment extends AbstractGeocodingFragment implements StatusFragmentInterface, AttachmentAdapter.AdapterCallback, ReportSelectionDialog.ReportSelectionDialogCallback, AttachmentDialogListener {
	private static final String TAG = "ReportDetailFragment";
   public Thread waithread;
	public ReportType mReportType;
	public LinearLayout linearLayout;
	public TextView tvFieldRequired;
	public TableRow attachmentRow;
	public EncKeys encKeys;
	public RecyclerView downloadAttachmentsView;
	public RecyclerView uploadAttachmentsView;
	/**
	 * Attachments the user added to this report, shown in uploadAttachmentsView. It is saved under
	 * "battachments" and restored in onCreate, and its entries carry negative ids so
	 * onMethodCallback can tell them from server attachments.
	 */
	public ArrayList uploadAttachments;
	/**
	 * The NewFile objects passed to SendReportRunnable with the report. Its size sets the next
	 * negative id in onPositiveButtonClick, so entries are only ever appended here, never
	 * replaced.
	 */
	public final ArrayList files = new ArrayList();
	public Button saveButton, topFinished;
	public ReportType.Fields dateFields;
	public ImageButton backButton;
	/**
	 * Set in onCreateView from the active cluster. It is checked before person and vehicle fields
	 * are built or read, and returned by getCentralCluster.
	 */
	public Cluster centralCluster;
	/**
	 * Started only when the report type has attachments and encKeys is missing or belongs to
	 * another cluster.
	 */
	public Thread keyThread;

	/**
	 * The id is stored under "reportTypeId", the key onCreate reads back to find the matching
	 * ReportType.
	 */
	public static ReportDetailFragment newInstance(int reportTypeId) {
		ReportDetailFragment fragment = new ReportDetailFragment();
		Bundle args = new Bundle();
		args.putInt("reportTypeId", reportTypeId);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onDismiss(@NonNull final DialogInterface dialog) {
		super.onDismiss(dialog);
		if (getActivity() != null && !getActivity().isChangingConfigurations()) {
			ReportSelectionDataManager.INSTANCE.getSelectedItemsMap().clear();
		}
	}

@Override
public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	bestandsdaten = Bestandsdaten.getInstance(getContext(), false);
	uploadAttachments = new ArrayList();
	// Both keys are written together in onSaveInstanceState, so the presence of "blat" stands for
	// a full saved state.
	if (savedInstanceState != null && savedInstanceState.containsKey("blat")) {
		 try {
			 lat = savedInstanceState.getDouble("blat");
			 lng = savedInstanceState.getDouble("blng");
			 Logger.log(TAG, Log.DEBUG, "oC latlng " + lat + " " + lng);
			 // getParcelableArrayList can return null here, which replaces the empty list made
			 // just above. onCreateView checks for null before showing the list.
			 uploadAttachments = savedInstanceState.getParcelableArrayList("battachments");
			 Logger.log(TAG, Log.DEBUG, "oC uploadAttachments: " + ((uploadAttachments == null) ? "null" : uploadAttachments.size()));
		 } catch (Exception e) {
			 Logger.log(TAG, Log.ERROR, "recovering latlng: "+e, e);
		 }
	}
	// setStyle has to run before onCreateDialog builds the dialog, which is why it is called here
	// and not in onCreateView.
	mUcr = bestandsdaten.activeUCR;
	setStyle(DialogFragment.STYLE_NORMAL, R.style.FullscreenTheme);
	if (getArguments() != null) {
		Bundle bundle = getArguments();
		// A local variable that hides the field of the same name; the field itself is set later,
		// in onCreateView. If no report type has the requested id (getInt yields 0 when the key is
		// absent), mReportType stays null.
		Cluster centralCluster = bestandsdaten.getCentralCluster(bestandsdaten.activeUCR);
		mReportType = null;
		int reportId = bundle.getInt("reportTypeId");
		for (ReportType rt : centralCluster.reportTypes) {
			if (rt != null && rt.id == reportId) {
				mReportType = rt;
				break;
			}
		}
	} else {
		Logger.log(TAG, Log.ERROR, "GetArguments == null");
	}
	// Registered on the parent fragment manager with this fragment as lifecycle owner. A
	// "position_method" result fills lat and lng when a LatLng is present and writes the returned
	// address into the address box. Marking the position as manual happens even when no LatLng
	// came back.
	getParentFragmentManager().setFragmentResultListener("Result", this, (requestKey, result) -> {
		if (requestKey.equals("Result") && "position_method".equals(result.getString("Action"))) {
			LatLng latLng = result.getParcelable("p_latlng");
			if (latLng != null) {
				lat = latLng.latitude;
				lng = latLng.longitude;
			}
			manual = true;
			autoCompView.setText(result.getString("p_address"));
		}
	});
}

/**
 * Asks for no title bar before any content is set, because requestWindowFeature only takes effect
 * before the window's content exists.
 */
@Override
@NonNull
public Dialog onCreateDialog(Bundle savedInstanceState) {
	//initialize dialog
	Dialog dialog = super.onCreateDialog(savedInstanceState);
	// Remove the title bar
	dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	return dialog;
}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Logger.log(TAG, Log.DEBUG, "onCreateView");
		bestandsdaten = Bestandsdaten.getInstance(getActivity(), false);
		centralCluster = bestandsdaten.getCentralCluster(bestandsdaten.activeUCR);
		if (centralCluster != null) {
			country = centralCluster.country;
		}
		View rootView = inflater.inflate(R.layout.fragment_report, container, false);
		autoCompView = rootView.findViewById(R.id.reportAddress);
		linearLayout = rootView.findViewById(R.id.report_Layout);
		TextView tvDescription = rootView.findViewById(R.id.description);
		final ImageButton posButton = rootView.findViewById(R.id.positionButton);
		if (mReportType != null) {
			((TextView) rootView.findViewById(R.id.report_title_input)).setText(getString(R.string.report_name, mReportType.name));
			// An empty description hides the row entirely instead of showing a blank label.
			if (mReportType.description.isEmpty()) {
				tvDescription.setVisibility(View.GONE);
			} else {
				tvDescription.setVisibility(View.VISIBLE);
				tvDescription.setText(getString(R.string.reporting_description, mReportType.description));
				tvDescription.setPadding(0,8,0,8);
				tvDescription.setTextSize(20);
			}
			// Report types without location hide the address box, the position button and its
			// label. finishReport then leaves address, lat and lng out of the JSON.
			if (!mReportType.useLocation) {
				autoCompView.setVisibility(View.GONE);
				posButton.setVisibility(View.GONE);
				rootView.findViewById(R.id.address).setVisibility(View.GONE);
			} else {
				// location
				GooglePlacesAutocompleteAdapter adapter = new GooglePlacesAutocompleteAdapter(getContext(), R.layout.address_list_item, 0);
				autoCompView.setAdapter(adapter);
				autoCompView.addTextChangedListener(textWatcher);
				posButton.setOnClickListener(new ReportDetailFragmentClickListener(this, 4));
			}
		} else {
			Logger.log(TAG, Log.ERROR, "mReportype");
			autoCompView.setVisibility(View.GONE);
			rootView.findViewById(R.id.address).setVisibility(View.GONE);
		}
		// Two separate lists: downloadAttachmentsView shows the report type's own attachments, and
		// uploadAttachmentsView shows files the user added.
		downloadAttachmentsView = rootView.findViewById(R.id.attachments);
		LinearLayoutManager mLayoutManager = new LinearLayoutManager(getContext());
		downloadAttachmentsView.setLayoutManager(mLayoutManager);
		downloadAttachmentsView.setItemAnimator(new DefaultItemAnimator());
		uploadAttachmentsView = rootView.findViewById(R.id.attachmentPlace);
		LinearLayoutManager rLayoutManager = new LinearLayoutManager(getContext());
		uploadAttachmentsView.setLayoutManager(rLayoutManager);
		uploadAttachmentsView.setItemAnimator(new DefaultItemAnimator());
		attachmentRow = rootView.findViewById(R.id.attachmentsRow);
		attachmentRow.setOnClickListener(new ReportDetailFragmentClickListener(this, 0));
		tvFieldRequired = rootView.findViewById(R.id.tv_field_required);
		saveButton = rootView.findViewById(R.id.save_report);
		topFinished = rootView.findViewById(R.id.topfinished);
		backButton = rootView.findViewById(R.id.backIB);
		initPermissionLaunchers();
		final Context ctx = getContext();
		// Without a context no views can be built, so the dialog closes at once and returns the
		// bare layout.
		if (ctx == null) {
			Logger.log(TAG, Log.ERROR, "context null on initGui()");
			dismiss();
			return rootView;
		}
		Logger.log(TAG, Log.DEBUG, "fields.length " + mReportType.fields.length);

		// Set when any headline gets the red asterisk; it decides whether the "required" legend
		// below the fields is shown.
		boolean hasRequiredField = false;
		// Prefix for the second button that belongs to a time value. A DATETIME field gets a date
		// button tagged with the plain id and a time button tagged "t:" + id, so
		// findViewWithTag(field.id) finds the date button. putDateAndTimeData uses the same
		// literal "t:", so both must stay equal.
		final String TxtTag = "t:";
		for (final Fields field : mReportType.fields) {
			createSeparator();
			Context context = getContext();
			TextView tvHeadline = new TextView(context);
			FieldType type = field.type;
			String description = field.description;
			String name = field.name;
			Options[] options = field.options;
			int id = field.viewID;
			String tag = field.id;
			// Person and vehicle fields draw their own title inside setupSelectionView, so no
			// separate headline is added for them here.
			if (type != FieldType.CHECKBOX_PERSON && type != FieldType.CHECKBOX_VEHICLE && type != FieldType.SELECT_PERSON && type != FieldType.SELECT_VEHICLE) {
				if (type == FieldType.HEADLINE) {
					tvHeadline.setText(name);
					tvHeadline.setTextSize(20);
				} else {
					if (field.required) {
						// Required fields get a bold name followed by a red asterisk, rendered
						// from a small HTML snippet.
						tvHeadline.setText(HtmlCompat.fromHtml(name + " <font color='red'>*</font>:", HtmlCompat.FROM_HTML_MODE_LEGACY));
						tvHeadline.setTypeface(tvHeadline.getTypeface(), Typeface.BOLD);
						hasRequiredField = true;
					} else {
						tvHeadline.setText(name + ":");
					}
				}
				linearLayout.addView(tvHeadline);
			}
			Logger.log(TAG, Log.DEBUG, "Field " + type);
			switch (type) {
				// The spinner lists the field's options. finishReport reads the selected Options
				// id and treats "0" as "nothing chosen", so an option with id "0" works as the
				// placeholder entry.
				case SELECTBOX:
					// Spinner Drop down elements
					Spinner spinner = new Spinner(ctx);
					spinner.setSaveEnabled(true);
					ReportSpinnerAdapter dataAdapter = new ReportSpinnerAdapter(ctx, R.layout.spinner_item, options);
					// Creating adapter for spinner
					// Drop down layout style - list view with radio button
					dataAdapter.setDropDownViewResource(R.layout.dropwdownspinner);
					// attaching data adapter to spinner
					spinner.setAdapter(dataAdapter);
					spinner.setTag(tag);
					spinner.setId(id);
					linearLayout.addView(spinner);
					break;
				case TEXTINPUT:
					// Single-line text; finishReport stores its content as a string.
					EditText newtext = new EditText(ctx);
					newtext.setTag(tag);
					newtext.setId(id);
					newtext.setTextColor(ctx.getColor(R.color.text_on_dark));
					newtext.setLinkTextColor(ctx.getColor(R.color.text_on_dark_disabled));
					newtext.setSaveEnabled(true);
					newtext.setEms(8);
					newtext.setInputType(InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
					newtext.setMaxLines(1);
					linearLayout.addView(newtext);
					break;
				case TEXTAREA:
				case TEXT:
					// TEXTAREA and TEXT share a multi-line box of 5 to 20 visible lines, with text
					// starting at the leading edge.
					newtext = new EditText(ctx);
					newtext.setSaveEnabled(true);
					newtext.setTag(tag);
					newtext.setTextColor(ctx.getColor(R.color.text_on_dark));
					newtext.setLinkTextColor(ctx.getColor(R.color.text_on_dark_disabled));
					newtext.setEms(8);
					newtext.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
					newtext.setMaxLines(20);
					newtext.setMinLines(5);
					newtext.setId(id);
					newtext.setGravity(Gravity.START);
					newtext.setSingleLine(false);
					linearLayout.addView(newtext);
					break;
				case CHECKBOX:
					// Every option becomes its own CheckBox tagged with the option id instead of
					// the field id. finishReport looks them up one by one, so option ids must not
					// clash with other tags in the layout.
					for (Options option : options) {
						CheckBox checkBox = new CheckBox(ctx);
						checkBox.setTextColor(ctx.getColor(R.color.text_on_dark));
						checkBox.setText(option.name);
						checkBox.setSaveEnabled(true);
						checkBox.setId(option.viewID);
						checkBox.setTag(option.id);
						linearLayout.addView(checkBox);
					}
					break;
				case RADIO:
					// Radio buttons are tagged with their option id and use option.viewID as view
					// id, while the group carries the field's tag and id. finishReport reads the
					// checked button's tag as the stored value.
					RadioGroup radioGroup = new RadioGroup(ctx);
					for (Options option : options) {
						RadioButton rb = new RadioButton(ctx);
						rb.setSaveEnabled(true);
						rb.setTag(option.id);
						rb.setId(option.viewID);
						rb.setText(option.name);
						rb.setTextColor(ctx.getColor(R.color.text_on_dark));
						radioGroup.addView(rb);
					}
					radioGroup.setId(id);
					radioGroup.setTag(tag);
					linearLayout.addView(radioGroup);
					break;
				case DATE:
					// Clearing field.calendar drops a value left over from an earlier use of the
					// same Fields object. putDateAndTimeData treats null as "not set".
					Button dateButton = new Button(ctx);
					field.calendar = null;
					dateButton.setSaveEnabled(true);
					dateButton.setTag(tag);
					dateButton.setId(id);
					dateButton.setOnClickListener(new ReportDetailFragmentDateTimeListener(this, field, 3));
					linearLayout.addView(dateButton);
					break;
				case TIME:
					// The TIME button alone carries the "t:" tag, and finishReport calls
					// putDateAndTimeData with true for TIME, so a missing value marks this button.
					dateButton = new Button(ctx);
					field.calendar = null;
					dateButton.setTag(TxtTag + tag);
					dateButton.setSaveEnabled(true);
					dateButton.setId(id);
					dateButton.setOnClickListener(new ReportDetailFragmentDateTimeListener(this, field, 4));
					linearLayout.addView(dateButton);
					break;
				// Both buttons of a DATETIME field write to the same field.calendar. Only the date
				// button gets a view id and state saving, and a missing value is marked on the
				// date button because finishReport passes false for DATETIME.
				case DATETIME:
					// date
					dateButton = new Button(ctx);
					field.calendar = null;
					dateButton.setSaveEnabled(true);
					dateButton.setTag(tag);
					dateButton.setId(id);
					dateButton.setOnClickListener(new ReportDetailFragmentDateTimeListener(this, field, 0));
					linearLayout.addView(dateButton);
					// time
					dateButton = new Button(ctx);
					dateButton.setTag(TxtTag + tag);
					dateButton.setOnClickListener(new ReportDetailFragmentDateTimeListener(this, field, 2));
					linearLayout.addView(dateButton);
					// falls through to show the description as well
				case HEADLINE:
					if (!description.isEmpty()) {
						TextView tvFieldDescription = new TextView(ctx);
						tvFieldDescription.setText(description);
						tvFieldDescription.setSaveEnabled(true);
						tvFieldDescription.setTextColor(ctx.getColor(R.color.text_on_dark));
						tvFieldDescription.setLinkTextColor(ctx.getColor(R.color.text_on_dark_disabled));
						tvFieldDescription.setEms(8);
						tvFieldDescription.setMaxLines(20);
						tvFieldDescription.setGravity(Gravity.START);
						tvFieldDescription.setSingleLine(false);
						linearLayout.addView(tvFieldDescription);
					}
					break;
				case NUMBER:
					// Integer keyboard. finishReport runs Integer.parseInt on the text, so "42" is
					// stored as 42, while text that does not parse as an integer sets the "no
					// number" error.
					newtext = new EditText(ctx);
					newtext.setTag(tag);
					newtext.setId(id);
					newtext.setTextColor(ctx.getColor(R.color.text_on_dark));
					newtext.setLinkTextColor(ctx.getColor(R.color.text_on_dark_disabled));
					newtext.setSaveEnabled(true);
					newtext.setEms(8);
					newtext.setInputType(InputType.TYPE_CLASS_NUMBER |InputType.TYPE_NUMBER_VARIATION_NORMAL);
					newtext.setMaxLines(1);
					linearLayout.addView(newtext);
					break;
				case FLOAT:
					// Only digits, comma and period can be typed. finishReport turns a comma into
					// a period before parsing, so "3,5" is stored as 3.5.
					newtext = new EditText(ctx);
					newtext.setTag(tag);
					newtext.setId(id);
					newtext.setTextColor(ctx.getColor(R.color.text_on_dark));
					newtext.setLinkTextColor(ctx.getColor(R.color.text_on_dark_disabled));
					newtext.setEms(8);
					newtext.setInputType(InputType.TYPE_CLASS_NUMBER);
					newtext.setKeyListener(DigitsKeyListener.getInstance("0123456789,."));
					newtext.setMaxLines(1);
					linearLayout.addView(newtext);
					break;
				case CHECKBOX_PERSON:
					// When the cluster has no consumers, no view is added for this field and the
					// state is reported to Sentry instead of building an empty selector.
					if (centralCluster == null || centralCluster.consumers == null || centralCluster.consumers.length <= 0) {
						Logger.log(TAG, Log.ERROR, "CHECKBOX_PERSON Central Cluster is null");
						Sentry.captureException(new IllegalStateException("CHECKBOX_PERSON Central Cluster is null"));
						break;
					}
					selectMultipleItems(ctx, field);
					break;
				case SELECT_PERSON:
					if (centralCluster == null || centralCluster.consumers == null || centralCluster.consumers.length <= 0) {
						Logger.log(TAG, Log.ERROR, "SELECT_PERSON Central Cluster is null");
						Sentry.captureException(new IllegalStateException("SELECT_PERSON Central Cluster is null"));
						break;
					}
					selectSingleItems(ctx, field);
					break;
				case CHECKBOX_VEHICLE:
					if (centralCluster == null || centralCluster.vehicles == null || centralCluster.vehicles.length <= 0) {
						Logger.log(TAG, Log.ERROR, "CHECKBOX_VEHICLE Central Cluster is null");
						Sentry.captureException(new IllegalStateException("CHECKBOX_VEHICLE Central Cluster is null"));
						break;
					}
					selectMultipleItems(ctx, field);
					break;
				case SELECT_VEHICLE:
					if (centralCluster == null || centralCluster.vehicles == null || centralCluster.vehicles.length <= 0) {
						Logger.log(TAG, Log.ERROR, "SELECT_VEHICLE Central Cluster is null");
						Sentry.captureException(new IllegalStateException("SELECT_VEHICLE Central Cluster is null"));
						break;
					}
					selectSingleItems(ctx, field);
					break;
				default:
					break;
			}
		}
		// Closes the last field with a separator line before the attachment area.
		createSeparator();
		if (hasRequiredField) {
			tvFieldRequired.setVisibility(View.VISIBLE);
		} else {
			tvFieldRequired.setVisibility(View.GONE);
		}
		// Fills the download list from the report type's attachments, with this fragment as the
		// click callback.
		AttachmentAdapter.setupDownloadAttachments(downloadAttachmentsView, this, mReportType.attachments, this);

		Attachment[] attachments = mReportType.attachments;
		// Loading keys for the report type's cluster is only needed when the type has attachments.
		// An encKeys object that already belongs to the same cluster is reused without starting
		// another thread.
		if (attachments != null && attachments.length > 0) {
			if (centralCluster != null) {
				int clusterId = mReportType.clusterID;
				if (bestandsdaten == null) {
					Logger.log(TAG, Log.ERROR, "attachmentSetup bestandsdaten null");
				} else if (encKeys == null || encKeys.clusterID != clusterId) {
					keyThread = new ReportDetailFragmentKeyThread(this, clusterId);
					keyThread.start();
				} else {
					Logger.log(TAG, Log.DEBUG, "encKeys already there");
				}
			}
		}
		// Report types that do not allow uploads hide both the "add attachment" row and the upload
		// list. A restored, non-empty upload list is shown again at once.
		if (mReportType.uploads) {
			attachmentRow.setVisibility(View.VISIBLE);
			uploadAttachmentsView.setVisibility(View.VISIBLE);
			if (uploadAttachments != null && !uploadAttachments.isEmpty()) {
				AttachmentAdapter.setupUploadAttachments(uploadAttachmentsView, this, uploadAttachments, this);
			}
		} else {
			attachmentRow.setVisibility(View.GONE);
			uploadAttachmentsView.setVisibility(View.GONE);
		}

		// The bottom save button and the top finish button both run the same validation and send
		// path.
		saveButton.setOnClickListener(view -> finishReport());
		topFinished.setOnClickListener(view -> finishReport());

		backButton.setOnClickListener(v -> dismiss());

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		new IntentFilter().addAction("ACTION_NEW_DATA");
	}

	public void createSeparator() {
		final View line = new View(getContext());
		final LinearLayout.LayoutParams lineParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, bestandsdaten.dips(1));
		lineParam.setMargins(0, bestandsdaten.dips(8), 0, bestandsdaten.dips(8));
		line.setLayoutParams(lineParam);
		line.setBackgroundColor(Color.parseColor("#FF909090"));
		linearLayout.addView(line);
	}

	/**
	 * Shows how many items are already picked for this field, for example "3" after three persons
	 * were chosen, or the "no selection" text at zero. Kind 1 is used for CHECKBOX_PERSON and kind
	 * 2 for anything else.
	 */
	public void selectMultipleItems(Context context, Fields field) {
		FieldType type = field.type;
		String fieldId = field.id;
		// selection kind 1: persons, 2: vehicles
		String title = (type == FieldType.CHECKBOX_PERSON) ?
				ReportSelectionDataManager.INSTANCE.getSelectedItemSize(1, fieldId) > 0
						? String.valueOf(ReportSelectionDataManager.INSTANCE.getSelectedItemSize(1, fieldId))
						: getString(R.string.multi_select_no_selection)
				: ReportSelectionDataManager.INSTANCE.getSelectedItemSize(2, fieldId) > 0
				? String.valueOf(ReportSelectionDataManager.INSTANCE.getSelectedItemSize(2, fieldId))
				: getString(R.string.multi_select_no_selection);
		setupSelectionView(field, context, title);
	}

	/**
	 * For a single-choice field, the label is the title of the first item in the stored set, or
	 * the "no selection" text when the set is empty.
	 */
	public void selectSingleItems(Context context, Fields field) {
		FieldType type = field.type;
		String fieldId = field.id;
		String title;
		// selection kind 1: persons, 2: vehicles
		if (type == FieldType.SELECT_PERSON) {
			Set<Consumer> consumerSet = (Set) ReportSelectionDataManager.INSTANCE.getSelectedItems(1, fieldId);
			title = ReportSelectionDataManager.INSTANCE.getSelectedItemSize(1, fieldId) > 0 ?
					ReportSelectionDataManager.INSTANCE.getTitle(getContext(), consumerSet.iterator().next()) : getString(R.string.multi_select_no_selection);
		} else {
			Set<Cluster.Vehicle> vehicleSet = (Set) ReportSelectionDataManager.INSTANCE.getSelectedItems(2, fieldId);
			title = ReportSelectionDataManager.INSTANCE.getSelectedItemSize(2, fieldId) > 0 ?
					ReportSelectionDataManager.INSTANCE.getTitle(getContext(), vehicleSet.iterator().next()) : getString(R.string.multi_select_no_selection);

		}
		setupSelectionView(field, context, title);
	}

	/**
	 * Builds a tappable row with the field name on the left, the current choice in the middle and
	 * a chevron on the right. The middle TextView carries the field id as tag and field.viewID as
	 * id, which is how onReportSelectionDoneCallback and the put...SelectionData methods find it.
	 * Tapping the row opens ReportSelectionDialog for this field on the child fragment manager.
	 */
	public void setupSelectionView(Fields field, Context context, String title) {
		RelativeLayout relativeLayout = new RelativeLayout(context);
		relativeLayout.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		TextView tvSelectionViewTitle = new TextView(context);
		RelativeLayout.LayoutParams titleLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// Generated ids are needed so RelativeLayout rules can refer to these views; here that
		// matters for the chevron, which the content text is placed against.
		tvSelectionViewTitle.setId(View.generateViewId());

		if (field.required) {
			tvSelectionViewTitle.setText(HtmlCompat.fromHtml(field.name + " <font color='red'>*</font>:", HtmlCompat.FROM_HTML_MODE_LEGACY));
			tvSelectionViewTitle.setTypeface(tvSelectionViewTitle.getTypeface(), Typeface.BOLD);
		} else {
			tvSelectionViewTitle.setText(field.name);
		}
		tvSelectionViewTitle.setPadding(8, 8, 8, 8);
		titleLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		titleLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_START);
		// Both the start and the left rule are set, so the layout holds for left-to-right and
		// right-to-left text alike.
		titleLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		tvSelectionViewTitle.setLayoutParams(titleLayoutParams);

		TextView tvSelectionViewContent = new TextView(context);
		RelativeLayout.LayoutParams contentLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		tvSelectionViewContent.setText(title);
		tvSelectionViewContent.setPadding(8, 8, 8, 8);
		contentLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		tvSelectionViewContent.setTag(field.id);
		tvSelectionViewContent.setId(field.viewID);
		tvSelectionViewContent.setSaveEnabled(true);

		ImageView imageView = new ImageView(context);
		RelativeLayout.LayoutParams imageLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		imageView.setId(View.generateViewId());
		imageView.setImageResource(R.drawable.ic_chevron_right_white_36dp);
		imageView.setPadding(8, 8, 8, 8);
		imageLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);
		imageLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		imageView.setLayoutParams(imageLayoutParams);

		// keep the content text beside the chevron
		contentLayoutParams.addRule(RelativeLayout.LEFT_OF, imageView.getId());
		contentLayoutParams.addRule(RelativeLayout.START_OF, imageView.getId());
		tvSelectionViewContent.setLayoutParams(contentLayoutParams);

		relativeLayout.addView(tvSelectionViewTitle);
		relativeLayout.addView(tvSelectionViewContent);
		relativeLayout.addView(imageView);
		linearLayout.addView(relativeLayout);
		relativeLayout.setOnClickListener(view -> {
			ReportSelectionDialog reportSelectionDialog = ReportSelectionDialog.newInstance(field);
			reportSelectionDialog.show((getChildFragmentManager()), ReportSelectionDialog.TAG);
		});
	}

	/**
	 * Reads every field in report-type order and appends its value to the "fields" array. The
	 * error flag only accumulates, so every invalid field gets its error marker before the single
	 * toast is shown. Nothing is sent unless the flag is still false at the end.
	 */
	public void finishReport() {
		boolean error = false;
		JSONObject finalReport = new JSONObject();
		try {
			// A JSONException here is only logged, and building the fields continues.
			finalReport.put("reporttype_id", mReportType.id);
			if (mReportType.useLocation) {
				finalReport.put("address", autoCompView.getText());
				finalReport.put("lat", lat);
				finalReport.put("lng", lng);
			}
		} catch (JSONException je) {
			Logger.log(TAG, Log.ERROR, je.toString());
		}
		JSONArray jFields = new JSONArray();
		JSONArray checkboxOptions;
		EditText et;
		RadioGroup radioGroup;
		double number;
		for (Fields field : mReportType.fields) {
			FieldType type = field.type;
			Options[] options = field.options;
			boolean required = field.required;
			String fieldTag = field.id;
			switch (type) {
				case TEXTAREA:
				case TEXT:
				case TEXTINPUT:
					et = linearLayout.findViewWithTag(fieldTag);
					// A required text made only of spaces counts as empty. Optional text is stored
					// exactly as typed, spaces included.
					String fieldData = et.getText().toString();
					if (required && fieldData.trim().isEmpty()) {
						et.setError(getString(R.string.reporting_required));
						error = true;
					} else {
						jFields.put(fieldData);
					}
					break;
				case NUMBER:
					et = linearLayout.findViewWithTag(fieldTag);
					try {
						fieldData = et.getText().toString();
						// An empty optional number is stored as an empty string, so later entries
						// keep their positions in the array.
						if (!fieldData.isEmpty()) {
							jFields.put(Integer.parseInt(fieldData));
						} else if (required) {
							et.setError(getString(R.string.reporting_required));
							error = true;
						} else {
							jFields.put(fieldData);
						}
					} catch (NumberFormatException e) {
						et.setError(getString(R.string.reporting_no_number));
						error = true;
					}
					break;
				case FLOAT:
					et = linearLayout.findViewWithTag(fieldTag);
					try {
						fieldData = et.getText().toString();
						if (!fieldData.isEmpty()) {
							// Comma input is normalized first, so "1,25" and "1.25" both give
							// 1.25.
							number = Double.parseDouble(fieldData.replace(',', '.'));
							jFields.put(number);
						} else if (required) {
							et.setError(getString(R.string.reporting_required));
							error = true;
						} else {
							jFields.put(fieldData);
						}
					} catch (NumberFormatException | JSONException e) {
						et.setError(getString(R.string.reporting_no_number));
						error = true;
					}
					break;
				case CHECKBOX:
					checkboxOptions = new JSONArray();
					int checkCount = 0;
					CheckBox checkBox;
					// Collects the ids of all checked options. With none checked, a required field
					// marks its first option's checkbox; an optional field stores an empty array.
					for (Options option : options) {
						checkBox = linearLayout.findViewWithTag(option.id);
						if (checkBox.isChecked()) {
							checkboxOptions.put(option.id);
							checkCount++;
						}
					}
					if (checkCount == 0 && required) {
						checkBox = linearLayout.findViewWithTag(options[0].id);
						checkBox.setError(getString(R.string.reporting_required));
						error = true;
					} else {
						jFields.put(checkboxOptions);
					}
					break;
				case RADIO:
					radioGroup = linearLayout.findViewWithTag(fieldTag);
					int selectedId = radioGroup.getCheckedRadioButtonId();
					// getCheckedRadioButtonId returns -1 when nothing is checked, so any positive
					// id means a selection exists. The stored value is that button's tag, which is
					// its option id.
					if (selectedId > 0) {
						RadioGroup rg = linearLayout.findViewWithTag(fieldTag);
						View checkedButton = rg.findViewById(selectedId);
						fieldData = String.valueOf(checkedButton.getTag());
						jFields.put(fieldData);
						try {
							// Errors are shown on, or cleared from, the first radio button, since
							// a RadioGroup cannot show an error itself; a failure here is only
							// logged.
							RadioButton rb = (RadioButton) radioGroup.getChildAt(0);
							rb.setError(null);
						} catch (Exception e) {
							Logger.log(TAG, Log.ERROR, "getchild rg " + e);
						}
					} else {
						if (required) {
							try {
								RadioButton rb = (RadioButton) radioGroup.getChildAt(0);
								rb.setError(getString(R.string.reporting_required));
							} catch (Exception e) {
								Logger.log(TAG, Log.ERROR, "getchild rg " + e);
							}
							error = true;
						} else {
							jFields.put("");
						}
					}
					break;
				case TIME:
					// TIME passes true so a missing value is marked on its "t:" button. DATETIME
					// and DATE pass false and mark the date button.
					error = putDateAndTimeData(jFields, error, field, true);
					break;
				case DATETIME:
				case DATE:
					error = putDateAndTimeData(jFields, error, field, false);
					break;
				case HEADLINE:
					break;
				case SELECTBOX:
					Spinner spinner = linearLayout.findViewWithTag(fieldTag);
					fieldData = ((Options) spinner.getSelectedItem()).id;
					// "0" is the id that means the placeholder entry is still selected.
					if (fieldData.equals("0")) {
						if (required) {
							spinner.requestFocus();
							((TextView) spinner.getSelectedView()).setError(getString(R.string.reporting_required));
							error = true;
						} else {
							jFields.put("");
						}
					} else {
						jFields.put(fieldData);
						((TextView) spinner.getSelectedView()).setError(null);
					}
					break;
				case CHECKBOX_PERSON:
					error = putPersonSelectionData(jFields, error, field, true);
					break;
				case SELECT_PERSON:
					error = putPersonSelectionData(jFields, error, field, false);
					break;
				case CHECKBOX_VEHICLE:
					error = putVehicleSelectionData(jFields, error, field, true);
					break;
				case SELECT_VEHICLE:
					error = putVehicleSelectionData(jFields, error, field, false);
					break;
				default:
					//Something went wrong!
					Sentry.captureException(new IllegalArgumentException(type + " " + field.name));
					jFields.put("");
					break;
			}
		}
		try {
			finalReport.put("fields", jFields);
		} catch (JSONException e) {
			Logger.log(TAG, Log.ERROR, e.toString());
		}
		Logger.log(TAG, Log.DEBUG, "Report with filled data: " + finalReport);
		// With errors, a toast asks for the required fields and the form stays open. Without
		// network, a toast says so and the form also stays open, keeping what was entered.
		if (!error) {
			if (NetworkUtility.isNetworkAvailable(getContext())) {
				// The activity is cast to MainActivity, which both shows the "transmitting"
				// snackbar and is handed to SendReportRunnable. Sending runs on a new thread and
				// the dialog closes right after starting it, without waiting for a result.
				MainActivity activity = (MainActivity) getActivity();
				activity.snackbarMessage(1, activity.getString(R.string.snackbar_report_transmitting), true);
				Thread sendReportThread = new Thread(new SendReportRunnable(activity, finalReport, activity, files));
				sendReportThread.start();
				dismiss();
			} else {
				Toast.makeText(getContext(), R.string.no_network_message, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(getContext(), R.string.required_fields_must_be_filled, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Appends the vehicle choice for one field and returns the updated error flag. A multi-choice
	 * field adds one array of vehicle ids; a single-choice field adds the id of every vehicle in
	 * the set as a string, for example "7" for one chosen vehicle with id 7. An empty optional
	 * choice adds [] or "". With no central cluster nothing is appended and the flag is returned
	 * unchanged.
	 */
	public boolean putVehicleSelectionData(JSONArray jFields, boolean error, Fields field, boolean isMultiple) {
		String fieldId = field.id;
		if (centralCluster == null) {
			Logger.log(TAG, Log.ERROR, "central U or C");
			return error;
		}
		// selection kind 2: vehicles
		Set<Cluster.Vehicle> vehicleSet = (Set) ReportSelectionDataManager.INSTANCE.getSelectedItems(2, fieldId);
		// A required field with no vehicles chosen marks the selection row's content TextView,
		// found by the field id tag set in setupSelectionView.
		if (field.required && (vehicleSet == null || vehicleSet.isEmpty())) {
			TextView tvSelectionView = linearLayout.findViewWithTag(fieldId);
			tvSelectionView.setError(getString(R.string.reporting_required));
			error = true;
		} else {
			if (vehicleSet == null || vehicleSet.isEmpty()) {
				jFields.put(isMultiple ? new JSONArray() : "");
			} else if (isMultiple) {
				JSONArray jsonArray = new JSONArray();
				for (Cluster.Vehicle vehicle : vehicleSet) {
					if (vehicle != null) {
						jsonArray.put(vehicle.id);
					} else {
						Logger.log(TAG, Log.ERROR, "vehicle is null");
					}
				}
				jFields.put(jsonArray);
			} else {
				for (Cluster.Vehicle vehicle : vehicleSet) {
					if (vehicle != null) {
						jFields.put(String.valueOf(vehicle.id));
					} else {
						Logger.log(TAG, Log.ERROR, "vehicle is null");
					}
				}
			}
		}
		return error;
	}

	/**
	 * Does the same as putVehicleSelectionData but reads kind 1, the persons, and stores consumer
	 * ids. Multi-choice gives an array, single-choice gives string ids, and an empty optional
	 * choice gives [] or "".
	 */
	public boolean putPersonSelectionData(JSONArray jFields, boolean error, Fields field, boolean isMultiple) {
		String fieldId = field.id;
		if (centralCluster == null) {
			Logger.log(TAG, Log.ERROR, "central U or C");
			return error;
		}
		// selection kind 1: persons
		Set<Consumer> consumerSet = (Set) ReportSelectionDataManager.INSTANCE.getSelectedItems(1, fieldId);
		if (field.required && (consumerSet == null || consumerSet.isEmpty())) {
			TextView tvSelectionView = linearLayout.findViewWithTag(fieldId);
			tvSelectionView.setError(getString(R.string.reporting_required));
			error = true;
		} else {
			if (consumerSet == null || consumerSet.isEmpty()) {
				jFields.put(isMultiple ? new JSONArray() : "");
			} else if (isMultiple) {
				JSONArray jsonArray = new JSONArray();
				for (Consumer consumer : consumerSet) {
					if (consumer != null) {
						jsonArray.put(consumer.id);
					} else {
						Logger.log(TAG, Log.ERROR, "Consumer is null");
					}
				}
				jFields.put(jsonArray);
			} else {
				for (Consumer consumer : consumerSet) {
					if (consumer != null) {
						jFields.put(String.valueOf(consumer.id));
					} else {
						Logger.log(TAG, Log.ERROR, "Consumer is null");
					}
				}
			}
		}
		return error;
	}

	/**
	 * Stores field.calendar as whole seconds since the epoch; the integer division drops
	 * milliseconds, so 90,500 ms becomes 90. With no value, a required field marks the button
	 * tagged "t:" + id when the flag is true, otherwise the one tagged with the plain id. An
	 * optional field stores "".
	 */
	public boolean putDateAndTimeData(JSONArray jFields, boolean error, Fields field, boolean isDateTime) {
		Calendar calendar = field.calendar;
		String fieldId = field.id;
		if (calendar != null) {
			jFields.put(calendar.getTimeInMillis() / 1000);
		} else {
			if (field.required) {
				if (isDateTime) {
					Button dateView = linearLayout.findViewWithTag("t:" + fieldId);
					dateView.setError(getString(R.string.reporting_required));
				} else {
					Button dateView = linearLayout.findViewWithTag(fieldId);
					dateView.setError(getString(R.string.reporting_required));
				}
				error = true;
			} else {
				jFields.put("");
			}
		}
		return error;
	}

	/**
	 * Saves the position and pending uploads under the keys onCreate reads back. The NewFile
	 * objects in files are not part of this bundle.
	 */
	@Override
	public void onSaveInstanceState(@NonNull Bundle outState) {
		super.onSaveInstanceState(outState);
		Logger.log(TAG, Log.DEBUG, "on saveinstancestate");
		outState.putDouble("blng", lng);
		outState.putDouble("blat", lat);
		outState.putParcelableArrayList("battachments", uploadAttachments);
	}

	@Override
	public String getLogTag() {
		return TAG;
	}

	/**
	 * Returns null until onCreateView has run, or when the active cluster has no central cluster.
	 */
	@Override
	public Cluster getCentralCluster(){
		return centralCluster;
	}

	@Override
	public void onMethodCallback(Attachment attachment) {
		Logger.log(TAG, Log.DEBUG, "methodcallback for attachment");
		Context context = getContext();
		if (context == null || attachment == null || !isAdded()) {
			Logger.log(TAG, Log.ERROR, "omC attachment null");
			return;
		}
		final AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.DiveraAlertDialogTheme);
		builder.setTitle(attachment.title);
		builder.setMessage(attachment.description);
		builder.setIcon(R.drawable.ic_note_add_white_24px);
		if (attachment.id < 0) {
			Log.i(TAG, "local attachment");
			builder.setPositiveButton(R.string.view, new ReportDetailFragmentAttachmentListener(this, attachment, context, 0));
			builder.setNeutralButton(R.string.cancel, null);
			builder.setNegativeButton(R.string.remove, new ReportDetailFragmentDownloadListener(this, attachment, 1));
		} else {
			builder.setPositiveButton(R.string.download, new ReportDetailFragmentDownloadListener(this, attachment, 0));
			builder.setNegativeButton(R.string.cancel, null);
		}
		builder.show();
	}

	/**
	 * Only logs calls from callers other than 2; no response is processed here.
	 */
	@SuppressLint("DefaultLocale")
	@Override
	public void serverResponse(final int caller, final String response) {
		// 2: attachment download
		if (caller != 2) { // wrong identifier
			Logger.log(TAG, Log.DEBUG, "unkown onServerResponse caller: " + caller);
		}
	}

	/**
	 * Shows the "no viewer" snackbar through MainActivity. Under any other activity type the case
	 * is reported to Sentry instead.
	 */
	public void showDownloadError(final String title) {
		Activity activity = getActivity();
		if (activity instanceof MainActivity) {
			((MainActivity)activity).snackbarMessage(2, getString(R.string.snackbar_download_failed_noviewer, title), false);
		} else {
			Sentry.captureException(new ClassCastException("fail unkown activity " + ((activity != null) ? activity.getLocalClassName() : "activity null")));
		}
	}

	@Override
	public void onPositiveButtonClick(NewFile attachment, String name) {
		int id = -(files.size()+1);
		files.add(attachment);
		uploadAttachments.add(new Attachment(attachment, id));
		AttachmentAdapter.setupUploadAttachments(uploadAttachmentsView, this, uploadAttachments, this);
	}

	@Override
	public AttachmentDialogListener getAttachmentDialogListener() {
		return this;
	}

	/**
	 * Finds the field with the given id and updates its selection row's content text.
	 * Single-choice fields show the title of the first stored item; multi-choice fields show the
	 * count, for example "2", or the "no selection" text when nothing is picked.
	 */
	@Override
	public void onReportSelectionDoneCallback(String fieldId) {
		Logger.log(TAG, Log.INFO, "onReportSelectionDoneCallback");
		for (Fields field : mReportType.fields) {
			String fieldTag = field.id;
			FieldType type = field.type;
			if (!fieldId.equals(fieldTag)) {
				continue;
			}
			TextView tvSelectionView = linearLayout.findViewWithTag(field.id);
			switch (type) {
				case CHECKBOX_PERSON:
				case SELECT_PERSON:
				case CHECKBOX_VEHICLE:
				case SELECT_VEHICLE:
					// single selection
					if (type == FieldType.SELECT_PERSON) {
						Set<Consumer> consumerSet = (Set) ReportSelectionDataManager.INSTANCE.getSelectedItems(1, fieldId);
						String title = (consumerSet != null && !consumerSet.isEmpty()) ?
								ReportSelectionDataManager.INSTANCE.getTitle(requireContext(), consumerSet.iterator().next()) : getString(R.string.multi_select_no_selection);
						tvSelectionView.setText(title);
					} else if (type == FieldType.SELECT_VEHICLE) {
						Set<Cluster.Vehicle> vehicleSet = (Set) ReportSelectionDataManager.INSTANCE.getSelectedItems(2, fieldId);
						String title = (vehicleSet != null && !vehicleSet.isEmpty()) ?
								ReportSelectionDataManager.INSTANCE.getTitle(requireContext(), vehicleSet.iterator().next()) : getString(R.string.multi_select_no_selection);
						tvSelectionView.setText(title);
					} else {
						// multi selection
						LinkedHashMap selectedItems = (LinkedHashMap) ReportSelectionDataManager.INSTANCE.getSelectedItemsMap();
						int itemSize = ReportSelectionDataManager.INSTANCE.getSelectedItemSize((type == FieldType.CHECKBOX_PERSON) ?
								1 : 2, fieldId);
						tvSelectionView.setText((itemSize > 0) ? String.valueOf(itemSize) : getString(R.string.multi_select_no_selection));
					}

					break;
			}
		}
	}

}
