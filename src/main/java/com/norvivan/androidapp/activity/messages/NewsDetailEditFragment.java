/*
 * Full-screen dialog for creating, duplicating or editing a news item with its recipients,
 * delivery channels, publish and archive times, optional survey and attachments. onCreate reads
 * the item id, user-cluster relation and duplicate flag from the arguments. onCreateView binds the
 * widgets, shows or enables them from cluster settings and user rights, and fills them either with
 * cluster defaults (id 0 or less) or from the stored item. Picker buttons and toggles hand off to
 * helper listener classes that take this fragment and a numeric selector, while setButtonText and
 * setTime redraw date and time labels from the three calendars. onClick reads the widgets back
 * into JSON, starts a background runnable on MainActivity to send it, and reports the outcome
 * through Errortype.
 */
package com.norvivan.androidapp.activity.messages;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norvivan.androidapp.Bestandsdaten;
import com.norvivan.androidapp.BuildConfig;
import com.norvivan.androidapp.R;
import com.norvivan.androidapp.activity.MainActivity;
import com.norvivan.androidapp.adapter.AttachmentAdapter;
import com.norvivan.androidapp.adapter.RecyclerAnswerAdapter;
import com.norvivan.androidapp.elements.IdCheckBox;
import com.norvivan.androidapp.helper.Logger;
import com.norvivan.androidapp.helper.OnStartDragListener;
import com.norvivan.androidapp.helper.PickerUtility;
import com.norvivan.androidapp.helper.SimpleItemTouchHelperCallback;
import com.norvivan.androidapp.models.Answer;
import com.norvivan.androidapp.models.Groups;
import com.norvivan.androidapp.models.Newsitem;
import com.norvivan.androidapp.models.Newsobject;
import com.norvivan.androidapp.models.Users;
import com.google.android.material.datepicker.MaterialDatePicker;

import io.sentry.Sentry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewsDetailEditFragment extends AbstractANEEditFragment
    implements AdapterView.OnItemClickListener, View.OnClickListener, OnStartDragListener {

  public EditText type;
  public CheckBox survey;
  public LinearLayout surveyLayout;
  public EditText address;
  public EditText message;
  public CheckBox cBEmail;
  public CheckBox cBCall;
  public CheckBox cBPush;
  public CheckBox cBPager;
  public CheckBox cBSMS;
  public CheckBox cBArchive;
  public CheckBox cMessenger;
  public RadioButton rbAll;
  public RadioButton rbGroup;
  public CheckBox cBprivate;
  public RadioButton rbUser;
  /**
   * Receiver boxes whose id values are matched against the item's groups or user-cluster relations
   * when loading, and collected into JSON in onClick; entries may be null and every loop here
   * skips them.
   */
  public IdCheckBox[] groupBoxes;
  public IdCheckBox[] userBoxes;
  /**
   * Both come from the fragment arguments; an mNewsID of 0 or less makes onCreateView treat the
   * item as new and fill cluster defaults.
   */
  public int mUcr;
  public int mNewsID;
  public LinearLayout receiverView;
  public EditText surveyTitle;
  public CheckBox multipleAnswers;
  public TextView answerCount;
  public CheckBox customAnswers;
  public CheckBox limitSurvey;
  /**
   * Holds the survey answers shown in the answerPlace list; onClick reads its data in display
   * order to build the answers and sorting arrays.
   */
  public RecyclerAnswerAdapter answerAdapter;
  public Spinner spinnerNumbers;
  public Spinner spinnerNames;
  public ItemTouchHelper mItemTouchHelper;
  /**
   * Publish time, sent as ts_publish in seconds whenever it is non-null.
   */
  public GregorianCalendar publishCalendar;

  /**
   * Response-until time for a limited survey. Being static, it is shared by every instance of this
   * fragment; onCreateView resets it to tomorrow and may replace it with the stored survey
   * deadline.
   */
  public static GregorianCalendar calendar;

  public Newsitem mNewsitem;

  public enum Datesetting {
    DATE,
    PUBLISH,
    ARCHIVE
  }

  public Datesetting datesetting;

  public Button dateButton;
  public Button dateClock;
  public Button archiveDate;
  public Button archiveclock;
  public Button publishclock;
  public Button publishDate;

  /**
   * Archive time, sent as ts_archive only when the archive box is checked.
   */
  public GregorianCalendar archiveCalendar;
  /**
   * When false, onClick leaves ts_response out of the survey object even if the survey is limited,
   * so an unchanged deadline is not sent.
   */
  public boolean dateChanged = false;
  /**
   * Maximum answer count shown in the answers label; onCreateView sets it to 5 for cluster version
   * 1 and 100 otherwise.
   */
  public int maxItemSize = 5;
  /**
   * Outcome of onClick; its finally block maps each value to a toast, or to dismissing the dialog
   * on SUCCCESS.
   */
  public enum Errortype {NOGROUP, ERROR, SUCCCESS, NOUSER, NO_TRANS, NO_TITLE}


  /**
   * Packs the item id, user-cluster relation and duplicate flag into the argument bundle under the
   * keys that onCreate reads back.
   */
  public static NewsDetailEditFragment newInstance(int itemID, boolean duplicate, int ucr) {
    Logger.log("NewsDetailEdit", Log.DEBUG, "newInstance: " + itemID);
    NewsDetailEditFragment fragment = new NewsDetailEditFragment();
    Bundle args = new Bundle();
    args.putInt("itemID", itemID);
    args.putInt("ucr", ucr);
    args.putBoolean("duplicate", duplicate);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public String getLogTag() {
    return "NewsDetailEdit";
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setStyle(DialogFragment.STYLE_NO_TITLE, R.style.full_screen_dialog);
    initPermissionLaunchers();

    // Without arguments the fields keep their defaults, so mNewsID stays 0 and the screen opens as
    // a new item.
    if (getArguments() != null) {
      mNewsID = getArguments().getInt("itemID", 0);
      mUcr = getArguments().getInt("ucr");
      duplicate = getArguments().getBoolean("duplicate", false);
    } else {
      Logger.log("NewsDetailEdit", Log.ERROR, "GetArguments == null");
    }
  }

  @Nullable
  @Override
  public View onCreateView(
      @NonNull LayoutInflater inflater,
      @Nullable ViewGroup container,
      @Nullable Bundle savedInstanceState) {
    Logger.log("NewsDetailEdit", Log.DEBUG, "onCreateView");

    // Builds the whole form, and each branch below depends on bestandsdaten, centralCluster and
    // centralUser having been looked up for mUcr.
    rootView = inflater.inflate(R.layout.fragment_edit_news, container, false);
    TextView appBarTitle = rootView.findViewById(R.id.header);
    View coordinatesTV = rootView.findViewById(R.id.messageTV);
    coordinatesTV.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (getActivity() == null) {
          Sentry.captureException(new ClassCastException("missing activity"));
          return;
        }
        Toast.makeText(getActivity(), R.string.coordinatesinfo, Toast.LENGTH_LONG).show();
      }
    });
    customAnswers = rootView.findViewById(R.id.customanswers);

    Button topFinishedB = rootView.findViewById(R.id.topfinished);
    Button bottomFinishedB = rootView.findViewById(R.id.bottomfinished);
    topFinishedB.setOnClickListener(this);
    bottomFinishedB.setOnClickListener(this);

    type = rootView.findViewById(R.id.type);

    message = rootView.findViewById(R.id.message);

    AppCompatImageButton backIB = rootView.findViewById(R.id.backIB);
    backIB.setOnClickListener(v -> dismiss());

    cBArchive = rootView.findViewById(R.id.archiveCB);
    rbAll = rootView.findViewById(R.id.rbAll);
    cBPush = rootView.findViewById(R.id.cpush);
    address = rootView.findViewById(R.id.address);

    cBPager = rootView.findViewById(R.id.cpager);

    cBSMS = rootView.findViewById(R.id.cSMS);

    Context context = getContext();
    bestandsdaten = Bestandsdaten.getInstance(context);

    // Without the shared data store nothing can be filled, so the dialog is closed and the bare
    // view returned before any widget setup.
    if (bestandsdaten == null) {
      Sentry.captureException(new NullPointerException("Bestandsdaten"));
      dismiss();
      return rootView;
    }
    setupViews();
    centralCluster = bestandsdaten.getCentralCluster(mUcr);
    if (centralCluster != null) {
      // if version 1 limit it to 5 answers, otherwise 100
      maxItemSize = centralCluster.versionID == 1 ? 5 : 100;
    }
    centralUser = bestandsdaten.getCentralUser(mUcr);

    cBCall = rootView.findViewById(R.id.ccall);

    cMessenger = rootView.findViewById(R.id.cmessenger);

    // The messenger option appears only for a paying cluster with messenger enabled whose user has
    // messageChannel level 2; onClick sends message_channel false whenever this box is hidden.
    cMessenger.setVisibility(
        centralCluster.isPayingCustomer()
            && centralCluster.settings.messenger
            && centralUser.access.newsFields.messageChannel == 2
            ? View.VISIBLE
            : View.GONE);

    cBPager.setVisibility(centralCluster.settings.pager ? View.VISIBLE : View.GONE);
    cBSMS.setVisibility(centralCluster.settings.sms ? View.VISIBLE : View.GONE);
    cBCall.setVisibility(centralCluster.settings.tts ? View.VISIBLE : View.GONE);

    cBEmail = rootView.findViewById(R.id.cemail);
    survey = rootView.findViewById(R.id.survey);
    surveyLayout = rootView.findViewById(R.id.surveyLayout);
    survey.setOnCheckedChangeListener(new NewsDetailEditFragmentToggleListener(this, 1));
    archiveCalendar = new GregorianCalendar();
    // Default response deadline: tomorrow, with minutes rounded down to a multiple of ten, so
    // 14:37 becomes 14:30 on the next day (seconds are kept).
    calendar = new GregorianCalendar();

    calendar.add(Calendar.DAY_OF_YEAR, 1);
    calendar.set(Calendar.MINUTE, calendar.get(Calendar.MINUTE)/10*10);


    answerCount = rootView.findViewById(R.id.answerscount);
    surveyTitle = rootView.findViewById(R.id.surveyTitle);
    Button plusButton = rootView.findViewById(R.id.plusanswer);

    cBprivate = rootView.findViewById(R.id.cBprivate);
    multipleAnswers = rootView.findViewById(R.id.multipleanswers);

    spinnerNumbers = rootView.findViewById(R.id.spinnerNumbers);
    // Both spinners share this adapter over R.array.survey, so their selected positions index the
    // same entry list that onClick sends as show_result_count and show_result_names.
    ArrayAdapter<CharSequence> adapter =
        ArrayAdapter.createFromResource(
            context, R.array.survey, android.R.layout.simple_spinner_item);
    adapter.setDropDownViewResource(R.layout.dropwdownspinner);
    spinnerNumbers.setAdapter(adapter);

    spinnerNames = rootView.findViewById(R.id.spinnerNames);
    spinnerNames.setAdapter(adapter);

    limitSurvey = rootView.findViewById(R.id.limitsurvey);
    responseUntilRow = rootView.findViewById(R.id.responseUntilRow);
    limitSurvey.setOnCheckedChangeListener(new NewsDetailEditFragmentToggleListener(this, 2));

    archiveclock = rootView.findViewById(R.id.longclick_archiveclock);
    archiveclock.setOnClickListener(new NewsDetailEditFragmentClickListener(this, 1));
    publishclock = rootView.findViewById(R.id.longclickpublish_clock);
    publishclock.setOnClickListener(new NewsDetailEditFragmentClickListener(this, 2));

    dateButton = rootView.findViewById(R.id.longclick_date);
    dateButton.setOnClickListener(new NewsDetailEditFragmentClickListener(this, 3));
    dateClock = rootView.findViewById(R.id.longclick_clock);
    dateClock.setOnClickListener(new NewsDetailEditFragmentClickListener(this, 4));

    publishDate = rootView.findViewById(R.id.longclick_publish);
    publishDate.setOnClickListener(new NewsDetailEditFragmentClickListener(this, 5));
    archiveDate = rootView.findViewById(R.id.longclick_archive);
    archiveDate.setOnClickListener(new NewsDetailEditFragmentClickListener(this, 6));

    // Attachment widgets are shown only when the user may attach files; otherwise all three are
    // hidden and the add button gets no listener.
    if (centralUser.access.newsActions.attach) {
      attachmentRow.setVisibility(View.VISIBLE);
      attachmentView.setVisibility(View.VISIBLE);
      attachmentDivider.setVisibility(View.VISIBLE);
      // getEnckeyThread
      if (encKeys == null || mNewsitem == null || encKeys.clusterID != mNewsitem.clusterID) {
        keyThread = new KeyThread();
        keyThread.start();
      } else {
        Logger.log("NewsDetailEdit", Log.DEBUG, "encKeys already there");
      }
      attachmentAdd.setOnClickListener(
          v -> {
            filePickerCheck();
          });
    } else {
      attachmentRow.setVisibility(View.GONE);
      attachmentView.setVisibility(View.GONE);
      attachmentDivider.setVisibility(View.GONE);
    }
    receiverView = rootView.findViewById(R.id.receiverView);

    // Sending to everyone requires the editAll right; without it the radio button stays disabled
    // and gets no listener.
    if (centralUser.access.newsActions.editAll) {
      rbAll.setEnabled(true);
      rbAll.setOnCheckedChangeListener(new NewsDetailEditFragmentToggleListener(this, 0));
    } else {
      rbAll.setEnabled(false);
    }

    rbGroup = rootView.findViewById(R.id.rbGroup);
    // Group sending needs at least one editable group or editAll.
    if (centralUser.access.newsActions.editGroups.length > 0
        || centralUser.access.newsActions.editAll) {
      rbGroup.setEnabled(true);
      rbGroup.setOnCheckedChangeListener(new NewsDetailEditFragmentReceiverListener(this, context, 0));
    } else {
      rbGroup.setEnabled(false);
    }

    receiverView = rootView.findViewById(R.id.receiverView);
    rbUser = rootView.findViewById(R.id.rbUser);

    // Sending to single users is disabled for non-paying clusters whatever the rights; otherwise
    // editAll uses receiver selector 1, and editable users or groups use selector 2.
    if (!this.centralCluster.isPayingCustomer()) {
      rbUser.setEnabled(false);
    } else if (centralUser.access.newsActions.editAll) {
      rbUser.setEnabled(true);
      rbUser.setOnCheckedChangeListener(new NewsDetailEditFragmentReceiverListener(this, context, 1));
    } else {
      if (centralUser.access.newsActions.editUcrs.length > 0
          || centralUser.access.newsActions.editGroups.length > 0) {
        rbUser.setEnabled(true);
        rbUser.setOnCheckedChangeListener(new NewsDetailEditFragmentReceiverListener(this, context, 2));
      } else {
        rbUser.setEnabled(false);
      }
    }
    Newsobject mNewsobject = bestandsdaten.getCentralNewsobject(mUcr);

    if (this.centralCluster != null) {
      try {
        // New item: channel, privacy and messenger checkboxes take the cluster's defaults, the
        // answer list starts empty and the publish time is now.
        if (mNewsID <= 0) {
          Logger.log("NewsDetailEdit", Log.DEBUG, "newsid=0, new news");
          cBPush.setChecked(centralCluster.settings.newsprimaryPush);
          cBPager.setChecked(centralCluster.settings.newsprimaryPager);
          cBSMS.setChecked(centralCluster.settings.newsprimarySMS);
          cBCall.setChecked(centralCluster.settings.newsprimaryCall);
          cBEmail.setChecked(centralCluster.settings.newsprimaryMail);
          if (attachments == null) {
            attachments = new ArrayList<>();
          }
          attachmentSetup();
          cMessenger.setChecked(centralCluster.settings.newsMessageChannel);
          cBprivate.setChecked(centralCluster.settings.newsPrivateMode);
          ArrayList<Answer> list = new ArrayList<>();
          answerAdapter = new RecyclerAnswerAdapter(this, list);
          answerCount.setText(getString(R.string.newsdetail_answerscount, 0, maxItemSize));
          publishCalendar = new GregorianCalendar();
          archiveCalendar = new GregorianCalendar();
          // Default archive time is thirty days ahead at minute 0, so a form opened at 10:47
          // archives at 10:00 thirty days later.
          archiveCalendar.add(Calendar.DAY_OF_YEAR, 30);
          archiveCalendar.set(Calendar.MINUTE, 0);


          // ShowResultCount drives spinnerNumbers and ShowResultNames drives spinnerNames; a value
          // of -1 leaves the spinner at its first entry.
          int defaultNameCount = centralCluster.settings.newsSurveyDefaultShowResultCount;
          if (defaultNameCount > -1) {
            spinnerNumbers.setSelection(defaultNameCount);
          }
          int defaultNumbersCount = centralCluster.settings.newsSurveyDefaultShowResultNames;
          if (defaultNumbersCount > -1) {
            spinnerNames.setSelection(defaultNumbersCount);
          }
          setButtonText();
          setTime(archiveCalendar, archiveclock);
          setTime(publishCalendar, publishclock);
          setTime(calendar, dateClock);
          spinnerNumbers.setSelection(centralCluster.settings.newsSurveyDefaultShowResultCount);
          spinnerNames.setSelection(centralCluster.settings.newsSurveyDefaultShowResultNames);
          survey.setChecked(false);
          surveyLayout.setVisibility(View.GONE);
        } else if (mNewsobject != null) {
          // Editing or duplicating: the stored item is looked up by id, and a missing item closes
          // the dialog with an error toast.
          mNewsitem = mNewsobject.getNews(mNewsID);
          if (mNewsitem == null) {
            Toast.makeText(getContext(), R.string.ndf_errortoast_item, Toast.LENGTH_LONG).show();
            Logger.log("NewsDetailEdit", Log.ERROR, "mNewsitem not found: " + mNewsID);
            dismiss();
          } else {
            appBarTitle.setText(mNewsitem.title);
            type.setText(mNewsitem.title);
            address.setText(mNewsitem.address);
            message.setText(mNewsitem.displayText);
            cBArchive.setChecked(mNewsitem.archive);
            cBprivate.setChecked(mNewsitem.privateMode);
            // Delivery channels are restored from the item only when it is hidden; otherwise the
            // boxes keep their current state.
            if (mNewsitem.hidden) {
              cBPush.setChecked(mNewsitem.send_push);
              cBSMS.setChecked(mNewsitem.send_sms);
              cBCall.setChecked(mNewsitem.send_call);
              cBEmail.setChecked(mNewsitem.send_mail);
              cBPager.setChecked(mNewsitem.send_pager);
            }

            Logger.log("NewsDetailEdit", Log.DEBUG, "nType: " + mNewsitem.notificationType);
            // The notification types read here are the same codes onClick writes: 3 for groups, 4
            // for users, and anything else falls back to everyone (2).
            if (mNewsitem.notificationType == 3) { // group
              rbGroup.setChecked(true);
              if (groupBoxes != null) {
                if (mNewsitem.groups != null) {
                  // Both branches mark each box whose id appears in the item's groups; the break
                  // ends the inner search at the first match. In the second branch only the first
                  // box with a given id is checked.
                  if (mNewsitem.groups.length < groupBoxes.length) {
                    for (IdCheckBox box : groupBoxes) {
                      if (box != null) {
                        for (int b : mNewsitem.groups) {
                          if (box.id == b) {
                            box.setChecked(true);
                            break;
                          }
                        }
                      }
                    }
                  } else {
                    for (int b : mNewsitem.groups) {
                      for (IdCheckBox box : groupBoxes) {
                        if (box != null) {
                          if (box.id == b) {
                            box.setChecked(true);
                            break;
                          }
                        }
                      }
                    }
                  }
                } else {
                  Logger.log("NewsDetailEdit", Log.ERROR, "groups == null");
                }
              } else {
                Logger.log("NewsDetailEdit", Log.ERROR, "groupboxes == null");
                Sentry.captureException(new NullPointerException("groupboxes null!"));
              }
            } else if (mNewsitem.notificationType == 4) { // user
              rbUser.setChecked(true);

              // Same matching as for groups, against the item's user-cluster relation ids; if
              // either array is missing nothing is checked and the case is reported.
              if (userBoxes != null && mNewsitem.userClusterRelation != null) {

                if (mNewsitem.userClusterRelation.length < userBoxes.length) {
                  for (IdCheckBox box : userBoxes) {
                    for (int u : mNewsitem.userClusterRelation) {
                      if (box != null) {
                        if (box.id == u) {
                          box.setChecked(true);
                          break;
                        }
                      }
                    }
                  }
                } else {
                  for (int u : mNewsitem.userClusterRelation) {
                    for (IdCheckBox box : userBoxes) {
                      if (box != null) {
                        if (box.id == u) {
                          box.setChecked(true);
                          break;
                        }
                      }
                    }
                  }
                }

              } else {
                Sentry.captureException(new NullPointerException("userboxes or ucr null!"));
              }
            } else {
              // Falls back to everyone only when the user may use it; otherwise no receiver button
              // is selected and onClick would report NO_TRANS.
              if (rbAll.isEnabled()) {
                rbAll.setChecked(true);
              } else {
                Logger.log("NewsDetailEdit", Log.DEBUG, "rBall but not activated");
              }
            }
            if (mNewsitem.survey) {
              survey.setChecked(true);
              surveyLayout.setVisibility(View.VISIBLE);
            } else {
              survey.setChecked(false);
              surveyLayout.setVisibility(View.GONE);
            }
            // Both calendars restart at now, then take the item's dates; with no stored archive
            // date the archive defaults to one day ahead.
            archiveCalendar = new GregorianCalendar();
            publishCalendar = new GregorianCalendar();

            if (mNewsitem.publishDate != null) {
              publishCalendar.setTime(mNewsitem.getPublishDate());
              setTime(publishCalendar, publishclock);
            }
            if (mNewsitem.archiveDate != null) {
              archiveCalendar.setTime(mNewsitem.archiveDate);
              setTime(archiveCalendar, archiveclock);
            } else {
              archiveCalendar.add(Calendar.DAY_OF_YEAR, 1);
              setTime(archiveCalendar, archiveclock);
            }
            // Only the first survey object of the item is loaded into the form.
            if (mNewsitem.surveyObjects != null && mNewsitem.surveyObjects.length > 0) {
              Newsitem.SurveyObject object = mNewsitem.surveyObjects[0];
              List<Answer> answers = null;

              if (object.answers != null) {
                answers = Arrays.asList(object.answers);
                answerAdapter = new RecyclerAnswerAdapter(this, answers);
              }

              multipleAnswers.setChecked(object.multipleAnswers);
              surveyTitle.setText(object.title);
              customAnswers.setChecked(object.customAnswers);
              ArrayList<Answer> list;
              if (answers != null) {
                // Arrays.asList gives a fixed-size list, so the answers are copied into an
                // ArrayList before the adapter gets them, letting answers be added or removed; the
                // copy replaces the adapter made above.
                list = new ArrayList<>(answers);
                answerCount.setText(
                    getString(R.string.newsdetail_answerscount, answers.size(), maxItemSize));
              } else {
                Logger.log("NewsDetailEdit", Log.ERROR, "answers == null");
                list = new ArrayList<>(0);
                answerCount.setText(getString(R.string.newsdetail_answerscount, 0, maxItemSize));
              }
              spinnerNumbers.setSelection(object.showResultCount);
              spinnerNames.setSelection(object.showResultNames);
              answerAdapter = new RecyclerAnswerAdapter(this, list);
              if (object.responseUntil) {
                limitSurvey.setChecked(true);
                GregorianCalendar c = new GregorianCalendar();
                // tsResponse is in seconds; multiplying by 1000L makes the product a long, so
                // 1,000,000 seconds becomes 1,000,000,000 ms without int overflow. The static
                // calendar is replaced with this deadline.
                c.setTime(new Date(object.tsResponse * 1000L));
                calendar = c;

                responseUntilRow.setVisibility(View.VISIBLE);
              } else {
                responseUntilRow.setVisibility(View.GONE);
              }
            } else {
              ArrayList<Answer> list = new ArrayList<>();
              answerAdapter = new RecyclerAnswerAdapter(this, list);
              answerCount.setText(getString(R.string.newsdetail_answerscount, 0, maxItemSize));
              responseUntilRow.setVisibility(View.GONE);
            }

            setTime(calendar, dateClock);
            setButtonText();
            cMessenger.setChecked(mNewsitem.messageChannel);
            // Attachments already held by the fragment are kept; only when none exist are they
            // taken from the item.
            if (attachments == null) {
              if (mNewsitem.attachments != null) {
                attachments = new ArrayList<>(Arrays.asList(mNewsitem.attachments));
              } else {
                attachments = new ArrayList<>();
              }
            }
            attachmentSetup();
            if (attachments != null && !attachments.isEmpty()) {
              if (attachmentView != null) {
                // A new adapter is set only while the fragment is attached, since it is built with
                // the current context and this fragment.
                if (isAdded()) {
                  attachmentView.setAdapter(new AttachmentAdapter(context, attachments, this));
                  RecyclerView.Adapter mAdapter = attachmentView.getAdapter();

                  if (mAdapter != null) {
                    mAdapter.notifyDataSetChanged();
                  } else {
                    Sentry.captureException(new NullPointerException());
                  }
                } else {
                  Logger.log("NewsDetailEdit", Log.ERROR, "not added!");
                }
              } else {
                try {
                  attachmentView.removeAllViews();
                } catch (Exception e) {
                  Sentry.captureException(e);
                }
                attachmentView.setVisibility(View.GONE);
              }
            }
          }
        } else {
          Logger.log("NewsDetailEdit", Log.ERROR, "mNewsobject null");
          dismiss();
        }

        // Shared by both branches: the plus button adds answers through selector 8, and the answer
        // list gets a linear layout and the touch helper that lets answers be dragged into a new
        // order.
        plusButton.setOnClickListener(new NewsDetailEditFragmentClickListener(this, 8));
        RecyclerView answerPlace = rootView.findViewById(R.id.answerPlace);
        answerPlace.setAdapter(answerAdapter);
        answerPlace.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Create an ItemTouchHelper with a CallbackImpl
        ItemTouchHelper.Callback callback = new SimpleItemTouchHelperCallback(answerAdapter);
        mItemTouchHelper = new ItemTouchHelper(callback);
        mItemTouchHelper.attachToRecyclerView(answerPlace);

      } catch (Exception e) {
        Logger.log("NewsDetailEdit", Log.ERROR, "super error: " + e.getMessage(), e);
      }
    } else {
      Toast.makeText(getContext(), R.string.ndf_errortoast_cluster, Toast.LENGTH_LONG).show();
      Logger.log("NewsDetailEdit", Log.ERROR, "cluster == 0");
      dismiss();
    }

    return rootView;
  }


  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    // With no dialog, the context chain is unwrapped until a FragmentActivity is found; if there
    // is one it is finished and the method returns before super, otherwise the fragment is
    // switched to non-dialog mode.
    if (getDialog() == null) {
      Context context = getContext();
      while (context instanceof ContextWrapper && !(context instanceof FragmentActivity)) {
        context = ((ContextWrapper) context).getBaseContext();
      }
      if (context instanceof FragmentActivity) {

        ((FragmentActivity) context).finish();
        return;
      } else {
        setShowsDialog(false);
      }
    }
    super.onActivityCreated(savedInstanceState);
    Logger.log("NewsDetailEdit", Log.DEBUG, "onActivityCreated");
    Dialog myDialog = getDialog();

    Window window = myDialog.getWindow();
    if (window != null) {
      // A transparent background and MATCH_PARENT in both directions make the dialog cover the
      // whole screen.
      window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
      window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
          WindowManager.LayoutParams.MATCH_PARENT);
    }
  }

  /**
   * Only logs the click; it does not change any state.
   */
  @Override
  public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
    Logger.log("NewsDetailEdit", Log.DEBUG, "onitemclick: ");
  }

  /**
   * Opens the date picker preselected at c's time; the chosen date is handled by
   * MCEditFragmentLambda17 with selector 3.
   */
  public void materialDatePicker(Calendar c) {
    PickerUtility.showDatePicker(getParentFragmentManager(), c.getTimeInMillis())
        .addOnPositiveButtonClickListener(new MCEditFragmentLambda17(this, 3));
  }

  /**
   * Handles both finish buttons. The request is a JSON object whose "News" entry holds the item
   * fields, with receivers and survey as sibling entries beside it.
   */
  @Override
  public void onClick(View v) {
    JSONObject content = new JSONObject();
    JSONObject containerJson;
    // Starts as ERROR so that an exception, or a return that sets no other value, shows the
    // generic error toast in the finally block.
    Errortype errortype = Errortype.ERROR;
    try {
      containerJson = new JSONObject();

      // Only an empty title is rejected; a title of spaces passes because it is not trimmed. The
      // return still runs the finally block, which shows the title error.
      if (type.getText().toString().isEmpty()) {
        errortype = Errortype.NO_TITLE;
        return;
      }
      containerJson.put("title", type.getText().toString());
      containerJson.put("text", message.getText().toString());
      containerJson.put("address", address.getText().toString().trim());
      containerJson.put("private_mode", cBprivate.isChecked());
      // A hidden messenger box always sends false, even if it was checked from the cluster
      // default.
      containerJson.put("message_channel", cMessenger.getVisibility() == View.VISIBLE && cMessenger.isChecked());

      if (cBArchive.isChecked() && archiveCalendar != null) {
        containerJson.put("archive", true);
        // Times are sent as whole seconds: 90,500 ms becomes 90.
        containerJson.put("ts_archive", archiveCalendar.getTimeInMillis() / 1000);
      } else {
        containerJson.put("archive", false);
      }
      if (publishCalendar != null) {
        containerJson.put("ts_publish", publishCalendar.getTimeInMillis() / 1000);
      }

      // At least one group must be checked; with none, focus moves to the group button and NOGROUP
      // is reported without sending anything.
      if (rbGroup.isChecked()) {
        JSONArray ANEItemGroups = new JSONArray();
        for (IdCheckBox checkBox : groupBoxes) {
          if (checkBox != null && checkBox.isChecked()) {
            ANEItemGroups.put(checkBox.id);
          }
        }
        if (ANEItemGroups.length() > 0) {
          content.put("usingGroups", ANEItemGroups);
          containerJson.put("notification_type", 3);
        } else {
          rbGroup.requestFocus();

          errortype = Errortype.NOGROUP;
          return;
        }

      } else if (rbAll.isChecked()) {
        containerJson.put("notification_type", 2);
      } else if (rbUser.isChecked()) {
        JSONArray users = new JSONArray();
        // Without user boxes the click returns with errortype still ERROR, so only the generic
        // error toast is shown.
        if (userBoxes == null) {
          Sentry.captureException(new NullPointerException("userboxes in done"));
          return;
        }
        for (IdCheckBox checkBox : userBoxes) {
          if (checkBox != null && checkBox.isChecked()) {
            users.put(checkBox.id);
          }
        }
        if (users.length() > 0) {
          content.put("usingUserClusterRelations", users);
          containerJson.put("notification_type", 4);
        } else {
          rbUser.requestFocus();
          errortype = Errortype.NOUSER;
          return;
        }
      } else {
        errortype = Errortype.NO_TRANS;
        return;
      }

      // Reusing the stored survey id lets an existing survey be updated rather than created; for
      // new items the id is omitted.
      if (survey.isChecked()) {
        containerJson.put("survey", true);
        JSONObject surveyobject = new JSONObject();
        if (mNewsitem != null
            && mNewsitem.surveyObjects != null
            && mNewsitem.surveyObjects.length > 0) {
          surveyobject.put("id", mNewsitem.surveyObjects[0].id);
        }
        surveyobject.put("multiple_answers", multipleAnswers.isChecked());
        surveyobject.put("show_result_names", spinnerNames.getSelectedItemPosition());
        surveyobject.put("show_result_count", spinnerNumbers.getSelectedItemPosition());
        if (limitSurvey.isChecked()) {
          surveyobject.put("response_until", true);
          if (dateChanged) {
            surveyobject.put("ts_response", calendar.getTimeInMillis() / 1000);
          }
        } else {
          surveyobject.put("response_until", false);
        }
        // answers and sorting are parallel arrays in display order. An id of -1 marks an answer
        // without a stored id, whose ts is sent instead, so [A id 12, B id -1 ts 555] gives
        // answers ["A","B"] and sorting [12,555].
        int answersize = answerAdapter.data.size();
        JSONArray answers = new JSONArray();
        JSONArray sorting = new JSONArray();
        for (int i = 0; i < answersize; i++) {
          Answer answer = (Answer) answerAdapter.data.get(i);
          Logger.log(
              "NewsDetailEdit",
                  Log.DEBUG,
              i
                  + "answer: "
                  + answer.title
                  + " id: "
                  + ((answer.id == -1) ? answer.ts : answer.id));
          answers.put(answer.title);
          // if id is missing use ts
          sorting.put(answer.id == -1 ? answer.ts : answer.id);
        }
        surveyobject.put("answers", answers);
        surveyobject.put("sorting", sorting);
        surveyobject.put("title", surveyTitle.getText().toString());
        surveyobject.put("custom_answers", customAnswers.isChecked());
        content.put("NewsSurvey", surveyobject);
      } else {
        containerJson.put("survey", false);
      }
      containerJson.put("send_push", cBPush.isChecked());
      containerJson.put("send_call", cBCall.isChecked());
      containerJson.put("send_mail", cBEmail.isChecked());
      containerJson.put("send_pager", cBPager.isChecked());
      containerJson.put("send_sms", cBSMS.isChecked());

      // Only an existing item that is not being duplicated is sent with its id; a duplicate is
      // sent without one and so goes through the new-item path.
      if (mNewsID > 0 && !duplicate) {
        containerJson.put("id", mNewsID);
        content.put("News", containerJson);
        FragmentActivity mActivity = getActivity();

        if (mActivity instanceof MainActivity) {
          MainActivity mainActivity = (MainActivity) mActivity;
          String contentString = content.toString();
          Logger.log("NewsDetailEdit", Log.DEBUG, "edit news: " + contentString);
          // The runnable's mode is 1 when there are no files to upload and 0 when there are; the
          // new-item path below uses 3 and 2.
          new Thread(new NewsDetailEditFragmentRunnable(this, mainActivity, contentString, files.isEmpty() ? 1 : 0)).start();
        } else {
          Sentry.captureException(new ClassCastException(mActivity.getLocalClassName()));
        }
      } else {

        content.put("News", containerJson);
        FragmentActivity mActivity = getActivity();
        String contentString = content.toString();
        Logger.log("NewsDetailEdit", Log.DEBUG, "new news: " + contentString);
        if (mActivity instanceof MainActivity) {
          MainActivity mainActivity = (MainActivity) mActivity;
          new Thread(new NewsDetailEditFragmentRunnable(this, mainActivity, contentString, files.isEmpty() ? 3 : 2)).start();

        } else {
          Sentry.captureException(new ClassCastException(mActivity.getLocalClassName()));
        }
      }
      // Reached once the request thread has started, or once a wrong activity type has been
      // reported; either way the dialog is then dismissed.
      errortype = Errortype.SUCCCESS;
    } catch (Exception e) {
      Logger.log("NewsDetailEdit", Log.ERROR, "done failed " + e.getMessage(), e);
    } finally {
      // Runs after every return and exception in the try block, so each early exit still shows the
      // toast that matches the errortype it set.
      switch (errortype) {
        case SUCCCESS:
          dismiss();
          break;
        case NO_TITLE:
          Toast.makeText(getActivity(), R.string.mce_error, Toast.LENGTH_LONG).show();
          if (type != null) {
            type.setError(getString(R.string.mce_error));
          }
          break;
        case ERROR:
          Toast.makeText(getActivity(), R.string.adf_error, Toast.LENGTH_LONG).show();
          break;
        case NOGROUP:
          Toast.makeText(getActivity(), R.string.adf_error_group, Toast.LENGTH_LONG).show();
          break;
        case NOUSER:
          Toast.makeText(getActivity(), R.string.adf_error_nouser, Toast.LENGTH_LONG).show();
          break;
        case NO_TRANS:
          Toast.makeText(getActivity(), R.string.adf_error_notrans, Toast.LENGTH_LONG).show();
          break;
        default:
          break;
      }
    }
  }

  /**
   * Writes the day of the response, archive and publish calendars onto their buttons with the
   * shared day format; any button or calendar that is null is skipped.
   */
  public void setButtonText() {
    if (dateButton != null) {
      if (calendar != null) {
        dateButton.setText(Bestandsdaten.diveraDayFormat.format(calendar.getTime()));
      } else {
        Logger.log("NewsDetailEdit", Log.ERROR, "calendar null!");
      }
    } else {
      Logger.log("NewsDetailEdit", Log.ERROR, "responseuntilButton null!");
    }

    if (archiveDate != null) {
      if (archiveCalendar != null) {
        archiveDate.setText(Bestandsdaten.diveraDayFormat.format(archiveCalendar.getTime()));
      }
    }
    if (publishDate != null) {
      if (publishCalendar != null) {
        publishDate.setText(Bestandsdaten.diveraDayFormat.format(publishCalendar.getTime()));
      }
    }
  }

  /**
   * Shows the time as 24-hour HH:MM with leading zeros, so 9:05 appears as "09:05".
   */
  public void setTime(Calendar c, Button button) {
    int minute = c.get(Calendar.MINUTE);
    Spanned text = new SpannableString(
        String.format("%02d:%02d", c.get(Calendar.HOUR_OF_DAY), minute));
    button.setText(text);
  }


}
