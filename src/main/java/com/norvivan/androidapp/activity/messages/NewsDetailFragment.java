/*
 * Shows one news item, picked by the id and ucr passed in the arguments, and can refill itself at
 * any time through fill(). fill() looks the item up in the central news object held by
 * Bestandsdaten. It then builds the header, the cluster and group lists, counters, author, text,
 * dates, address, survey controls and results, custom-answer notes, previous/next navigation, the
 * edit menu and the messenger button. If the item is missing locally, RequestMsgTask fetches it,
 * stores it and calls fill() again. Unread items are marked read by Action, which refills on
 * success, and RefreshReceiver refills on matching broadcasts. Survey buttons reach MainActivity
 * through static listeners that share the static toggleButtons and mActivity.
 */
package com.norvivan.androidapp.activity.messages;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.GestureDetector;
import android.view.KeyEvent;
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
import androidx.annotation.Nullable;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norvivan.androidapp.Bestandsdaten;
import com.norvivan.androidapp.R;
import com.norvivan.androidapp.activity.MainActivity;
import com.norvivan.androidapp.adapter.CustomnoteAdapter;
import com.norvivan.androidapp.elements.SurveyButton;
import com.norvivan.androidapp.helper.Logger;
import com.norvivan.androidapp.listener.OnMsgFragmentInteractionListener;
import com.norvivan.androidapp.models.ANEItem;
import com.norvivan.androidapp.models.Access;
import com.norvivan.androidapp.models.Answer;
import com.norvivan.androidapp.models.Cluster;
import com.norvivan.androidapp.models.Messengerchannel;
import com.norvivan.androidapp.models.Messengerchannelobject;
import com.norvivan.androidapp.models.Newsitem;
import com.norvivan.androidapp.models.Newsobject;
import com.norvivan.androidapp.models.Note;
import com.norvivan.androidapp.models.UCR;
import com.norvivan.androidapp.models.User;
import com.norvivan.androidapp.service.ServiceHandler;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;

import io.sentry.Sentry;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Detail screen for a news item, extending AbstractDetailFragment for the shared views and
 * attachment handling, and acting as the callback for taps on custom-note rows.
 */
public class NewsDetailFragment extends AbstractDetailFragment implements CustomnoteAdapter.AdapterCallback {

  /**
   * Host activity, set in onAttach and cleared in onDetach; Action uses it to report that a NEWS
   * item was read.
   */
  public OnMsgFragmentInteractionListener mListener;

  /**
   * answersPlace takes the generated result rows; surveyPlace takes the answer buttons and the
   * notices about deadlines or addressing.
   */
  public LinearLayout answersPlace, surveyPlace;

  public RecyclerView noteView;

  public View rootView;

  public TextView surveyTitle;
  public TableRow surveyTitleRow;
  public TableRow groupRow;
  public TableRow trAddressedUser;
  public TableRow archiveRow, hiddenRow, addressRow, clusterRow;
  public TextView archive, hidden;
  /**
   * Created only when the item has to be fetched; RequestMsgTask.onPostExecute cancels it.
   */
  public ProgressDialog nDialog;

  public Newsitem mNewsitem;

  /**
   * mMsgID and mUcr come from the arguments; mMsgChannelID keeps 0 unless the three-argument
   * newInstance was used.
   */
  public int mMsgID;
  public int mMsgChannelID;
  public int mUcr;

  /**
   * True when mUcr equals the item's authorID; the author then sees survey counts and names even
   * when the survey hides them from others.
   */
  public boolean isAuthor = false;

  /**
   * Ids of the neighbouring items in the central list, recomputed in fill(); prevMsgID is 0 when
   * the item is first, and nextMsgID is 0 when it is last but not also first.
   */
  public static int prevMsgID = 0, nextMsgID = 0;

  /**
   * Static copy of the host activity set in onCreate, so the static checked-change listeners can
   * call MainActivity without a fragment reference.
   */
  public static FragmentActivity mActivity;

  public AppCompatImageButton detailsIB;
  public AppCompatImageButton customAnswerB;
  public TextInputEditText customAnswerET;
  public TableRow customAnswerRow;
  /**
   * Item parsed from a network fetch; fill() uses it only when the central news object lacks the
   * item and its id equals mMsgID.
   */
  public Newsitem retrievedItem;
  public MaterialButton chatButton;
  /**
   * Keeps the "not self-addressed" notice from being added more than once; it is set when the
   * notice is added and cleared when an addressed survey is built.
   */
  public boolean notselfaddressed;

  /**
   * One row per survey object and one slot per answer, rebuilt on each fill(); a slot stays null
   * when no button was created for it.
   */
  public static SurveyButton[][] toggleButtons;
  /**
   * Registered in onResume and unregistered in onDestroy.
   */
  public final RefreshReceiver refreshReceiver = new RefreshReceiver();

  /**
   * Listener for multiple-answer surveys: each button change is sent on its own to
   * MainActivity.confirmNews with the button's news id, ucr and request JSON. If the host is not a
   * MainActivity, a ClassCastException naming that host is reported to Sentry and nothing is
   * confirmed.
   */
  public static final CompoundButton.OnCheckedChangeListener checkListener = (buttonView, isChecked) -> {
    Logger.log("NewsDetailFragment", Log.DEBUG, "checklistener!");
    if (buttonView instanceof SurveyButton) {
      SurveyButton b = (SurveyButton) buttonView;
      buttonView.setChecked(isChecked);
      if (mActivity instanceof MainActivity)
        ((MainActivity) mActivity).confirmNews(b.newsId, b.ucr, b.jsonNewsRequest());
      else
        Sentry.captureException(new ClassCastException(mActivity.getLocalClassName()));
    } else {
      Logger.log("NewsDetailFragment", Log.ERROR, "isCheaked no SurveyButton!");
    }
  };
  /**
   * Listener for single-answer surveys: it confirms the newly changed button and then unchecks
   * every other checked button in the same group, so the group keeps at most one checked answer.
   */
  public static final CompoundButton.OnCheckedChangeListener ToggleListener = new CompoundButton.OnCheckedChangeListener() {
    // Unchecking the other buttons fires this listener again for each of them; the flag makes
    // those nested calls return early so they send no confirmNews. Example: A is checked and the
    // user checks B, so B is confirmed, then A.setChecked(false) re-enters and returns at once.
    private boolean avoidRecursions = false;

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
      Logger.log("NewsDetailFragment", Log.DEBUG, "oncheckchanged");
      if (buttonView instanceof SurveyButton) {
        SurveyButton b = (SurveyButton) buttonView;
        if (avoidRecursions)
          return;
        if (mActivity instanceof MainActivity)
          ((MainActivity) mActivity).confirmNews(b.newsId, b.ucr, b.jsonNewsRequest());
        else
          Sentry.captureException(new ClassCastException(mActivity.getLocalClassName()));
        avoidRecursions = true;
        // b.group is the survey index given to the button in fill(), so it selects the row that
        // holds the button's siblings.
        for (SurveyButton button : toggleButtons[b.group]) {
          if (buttonView != button && button.isChecked())
            button.setChecked(false);
        }
        avoidRecursions = false;
      } else {
        Logger.log("NewsDetailFragment", Log.ERROR, "ToggleListener: not surveybutton!");
      }
    }
  };

  /**
   * Passing a message channel id above 0 makes onViewCreated open the messenger dialog for that
   * channel on top of the item.
   */
  public static NewsDetailFragment newInstance(int msgID, int ucr, int messageChannelID) {

    Logger.log("NewsDetailFragment", Log.DEBUG, "newInstance: " + msgID);
    NewsDetailFragment fragment = new NewsDetailFragment();
    Bundle args = new Bundle();
    args.putInt("newsID", msgID);
    args.putInt("ucr", ucr);
    args.putInt("message_channel_id", messageChannelID);
    fragment.setArguments(args);
    return fragment;
  }
  /**
   * Without a channel id, mMsgChannelID stays 0 and no messenger dialog is opened on start.
   */
  public static NewsDetailFragment newInstance(int msgID, int ucr) {

    Logger.log("NewsDetailFragment", Log.DEBUG, "newInstance: " + msgID);
    NewsDetailFragment fragment = new NewsDetailFragment();
    Bundle args = new Bundle();
    args.putInt("newsID", msgID);
    args.putInt("ucr", ucr);
    fragment.setArguments(args);
    return fragment;
  }

  /**
   * Joins prefix, number and suffix; for value 12 with "" and "" it returns "12".
   */
  @NonNull
  private static String getFormattedInt(int value, String pre, String suf) {
    StringBuilder sb = new StringBuilder().append(pre);
    sb.append(value);
    sb.append(suf);
    return sb.toString();
  }

  /**
   * Builds the read endpoint for an item. When Bestandsdaten reports multipleUCR, the ucr comes
   * before the id: id 42 with ucr 7 gives "...read?ucr=7&id=42". Otherwise only "...read?id=42" is
   * produced.
   */
  public final String actionUrl(int id, int ucr) {
    if (Bestandsdaten.getInstance(getContext(), false).multipleUCR) {
      String s = "https://app.service.example/api/v2/news/read?ucr=";
      StringBuilder sb = new StringBuilder().append(s);
      sb.append(ucr);
      s = "&id=";
      sb.append(s);
      sb.append(id);
      return sb.toString();
    } else {
      return "https://app.service.example/api/v2/news/read?id=" + id;
    }
  }

  /**
   * Can run many times per view: from onCreateView, after a fetch, after a successful read call
   * and on each refresh broadcast. Every run sets each row's visibility again and clears the
   * generated survey views first, so repeated calls do not stack content. All views bound in
   * onCreateView and setupViews must exist before it runs.
   */
  @SuppressLint("SetTextI18n")
  public final void fill() {
    Logger.log("NewsDetailFragment", Log.DEBUG, "NDF: fill()");
    // An id of 0 or below cannot be looked up, so the user gets an error toast and the screen is
    // closed through back navigation.
    if (mMsgID <= 0) {
      Logger.log("NewsDetailFragment", Log.ERROR, "msgID == 0");
      Toast.makeText(getContext(), R.string.ndf_errortoast_id0, Toast.LENGTH_LONG).show();

      requireActivity().getOnBackPressedDispatcher().onBackPressed();
      return;
    }
    Newsobject centralNewsobject;
    Cluster centralCluster;

    // The shared data holder is fetched again on each call, so a refill sees the current central
    // objects.
    bestandsdaten = Bestandsdaten.getInstance(getContext());
    centralNewsobject = bestandsdaten.getCentralNewsobject(mUcr);

    centralCluster = bestandsdaten.getCentralCluster(mUcr);
    User centralUser = bestandsdaten.getCentralUser(mUcr);
    // The news object and the cluster of this ucr are both needed below for lookups, so the screen
    // closes when either is missing.
    if (centralNewsobject == null || centralCluster == null) {
      Logger.log("NewsDetailFragment", Log.ERROR, "centralnewsobject not found: " + mUcr);
      Toast.makeText(getContext(), R.string.ndf_errortoast_cluster, Toast.LENGTH_LONG).show();
      requireActivity().getOnBackPressedDispatcher().onBackPressed();
      return;
    }
    // When the central list lacks the item, a previously fetched retrievedItem is used, but only
    // if its id matches.
    Newsitem news = centralNewsobject.getNews(mMsgID);
    if (news == null) {
      if (retrievedItem != null) {
        if (retrievedItem.id == mMsgID) {
          news = retrievedItem;
        }
      }
    }

    if (news != null) {
      mNewsitem = news;

      isAuthor = (mUcr == mNewsitem.authorID);
      Log.i("NewsDetailFragment", isAuthor ? "isAuthor " : "is not Author");
      mItem = mNewsitem;
      // Opening an unread item starts the read call, clears its pending push notification and
      // lowers the unread counter locally without waiting for the server.
      if (mNewsitem.unread) {
        new Action(mNewsitem).execute(actionUrl(mNewsitem.id, centralNewsobject.ucr));
        Context ctx = getContext();
        cancelPush(mUcr, mMsgID, 2, ctx);
        centralNewsobject.unread--;
      }
    } else {
      // No local copy: a cancellable spinner is shown and RequestMsgTask fetches the item, and
      // this call returns so the rest of the screen is filled by the fill() that follows the
      // fetch.
      Context ctx = getContext();
      nDialog = new ProgressDialog(ctx, R.style.DivProgressDialog);
      nDialog.setMessage(getString(R.string.newsdetail_loading_message));
      nDialog.setTitle(getString(R.string.newsdetail_loading_title));
      nDialog.setIndeterminate(false);
      nDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
      nDialog.setCancelable(true);
      nDialog.show();
      new RequestMsgTask(this).execute();
      return;
    }

    // The header shows the formatted publish date and, on the next line, the title.
    String newTitle = Bestandsdaten.diveraDateFormat.format(mNewsitem.getPublishDate()) + System.lineSeparator() + mNewsitem.title;
    header.setText(newTitle);
    this.title.setText(mNewsitem.title);

    // The cluster row appears only for items sent to more than one cluster.
    if (mNewsitem.cluster != null && mNewsitem.cluster.length > 1) {
      clusterRow.setVisibility(View.VISIBLE);

      StringBuilder sb = new StringBuilder();
      int unknownUnits = 0;
      Cluster localCluster;
      boolean first = true;
      UCR ucr;
      // Example: clusters [3, 5, 9], where 9 is unknown, 3 belongs to mUcr with shortname "X" and
      // 5 has shortname "Y", gives "N3 (X, active marker), N5 (Y) & " followed by the
      // unknown-units text with count 1.
      for (int mClusterid : mNewsitem.cluster) {
        // Clusters not found centrally are only counted and summed into one text at the end.
        localCluster = bestandsdaten.getCentralClusterFromID(mClusterid);
        if (localCluster == null) {
          unknownUnits++;
          continue;
        }
        ucr = bestandsdaten.getCentralUCR(localCluster.ucr);
        String name;
        // A usable shortname of the cluster's ucr goes in parentheses; without one, the cluster
        // formats its own name, marked as active when it belongs to mUcr.
        if (ucr != null && ucr.shortname != null && !ucr.shortname.trim().isEmpty()) {
          if (localCluster.ucr == mUcr) {
            name = localCluster.name + " (" + ucr.shortname + ", " + getString(R.string.alarmdetail_activecluster) + ")";
          } else {
            name = localCluster.name + " (" + ucr.shortname + ")";
          }
        } else {
          if (localCluster.ucr == mUcr) {
            name = localCluster.getName(getString(R.string.alarmdetail_activecluster));
          } else {
            name = localCluster.toString();
          }
        }
        if (first) {
          sb.append(name);
          first = false;
        } else {
          sb.append(", ");
          sb.append(name);
        }

      }
      if (unknownUnits > 0) {
        // If every cluster was unknown, first is still true and the unknown-units text stands
        // alone without " & ".
        if (!first) {
          sb.append(" & ");
        }
        sb.append(getString(R.string.alarmdetail_unkownunits, unknownUnits));
      }
      clusterTV.setText(sb.toString());
    } else {
      clusterRow.setVisibility(View.GONE);
    }

    // Group ids are looked up only in the cluster of mUcr; each id found is appended with ", "
    // after it, and ids not found are logged and skipped.
    if (mNewsitem.groups.length > 0) {
      groupRow.setVisibility(View.VISIBLE);
      StringBuilder sb = new StringBuilder();
      Cluster.Group group;
      for (int groupID : mNewsitem.groups) {
        group = centralCluster.getGroup(groupID);
        if (group != null && group.name != null) {
          sb.append(group.name).append(", ");
        } else {
          Logger.log("NewsDetailFragment", Log.ERROR, "group not found: " + groupID);
        }
      }
      if (groups != null) {
        groups.setText(sb.toString());
      } else {
        Logger.log("groups");
      }

    } else {
      groupRow.setVisibility(View.GONE);
    }

    // Access values used below: 2 shows a field always, and 1 shows it only when the item is
    // editable.
    Access access = centralUser.access;

    // The recipient/read row appears if either the recipients or the read permission allows it
    // under that rule.
    if (access.newsFields.recipients == 2 || (access.newsFields.recipients == 1 && mNewsitem.editable) || access.newsFields.read == 2 || (access.newsFields.read == 1 && mNewsitem.editable)) {
      trAddressedUser.setVisibility(View.VISIBLE);

      // The counter text gets the recipient count first and the read count second, each as a plain
      // number.
      addressUser.setText(getString(R.string.read_counter, getFormattedInt(mNewsitem.countRecipients, "", ""), getFormattedInt(mNewsitem.countRead, "", "")));
      trAddressedUser.setOnClickListener(new NewsFragment$$ExternalSyntheticLambda1(this, centralUser, 13));
    } else {
      trAddressedUser.setVisibility(View.GONE);
    }

    // authorID 0 shows the system author, a positive id shows the consumer name, and a negative id
    // hides the author. The author block further down runs later in the same call and decides what
    // stays shown.
    if (access.newsFields.author == 2 || (access.newsFields.author == 1 && mNewsitem.editable)) {
      if (mNewsitem.authorID == 0) {
        author.setVisibility(View.VISIBLE);
        String sb = getString(R.string.msg_author, getString(R.string.msg_system));
        author.setText(sb);

      } else if (mNewsitem.authorID > 0) {
        author.setVisibility(View.VISIBLE);
        String sb = getString(R.string.msg_author, centralCluster.getConsumerName(mNewsitem.authorID));
        author.setText(sb);
      } else {
        author.setVisibility(View.GONE);
      }
    } else {
      author.setVisibility(View.GONE);
    }
    // An empty display text hides both the message text and its label.
    if (mNewsitem.displayText.isEmpty()) {
      message.setVisibility(View.GONE);
      messageTV.setVisibility(View.GONE);
    } else {
      message.setVisibility(View.VISIBLE);
      message.setText(mNewsitem.displayText);
      messageTV.setVisibility(View.VISIBLE);
      // The posted task runs on the message view's queue after the text has been set.
      message.post(new NewsDetailFragment$$ExternalSyntheticLambda5(this, 0));
    }

    // The hidden row shows the publish date only while it lies in the future.
    if (mNewsitem.publishDate != null && mNewsitem.getPublishDate().after(new Date())) {
      hiddenRow.setVisibility(View.VISIBLE);
      hidden.setText(Bestandsdaten.diveraDateFormat.format(mNewsitem.getPublishDate()));
    } else {
      hiddenRow.setVisibility(View.GONE);
    }
    // Archive information needs both the flag and a date.
    if (mNewsitem.archive && mNewsitem.archiveDate != null) {
      archiveRow.setVisibility(View.VISIBLE);
      archive.setText(Bestandsdaten.diveraDateFormat.format(mNewsitem.archiveDate));
    } else {
      archiveRow.setVisibility(View.GONE);
    }
    // The address can hold the literal text "null", which is treated like an empty address.
    if (mNewsitem.address.isEmpty() || mNewsitem.address.equals("null")) {
      addressRow.setVisibility(View.GONE);
    } else {
      addressRow.setVisibility(View.VISIBLE);
      address.setText(mNewsitem.address);
    }
    Context ctx = getContext();

    if (mNewsitem.survey) {
      // Taken in seconds because tsResponse is stored in seconds (it is multiplied by 1000 when
      // turned into a Date below).
      long now = System.currentTimeMillis() / 1000;
      surveyPlace.setVisibility(View.VISIBLE);
      surveyPlace.removeAllViews();

      surveyTitleRow.setVisibility(View.VISIBLE);
      answersPlace.setVisibility(View.VISIBLE);
      answersPlace.removeAllViews();

      boolean showResult, showNames;
      boolean showedTitle;
      // group starts at -1 and is raised at the top of each pass, so the first survey object uses
      // row 0.
      toggleButtons = new SurveyButton[mNewsitem.surveyObjects.length][];

      Answer[] answers;
      int group = -1;
      for (Newsitem.SurveyObject surveyObject : mNewsitem.surveyObjects) {

        group++;
        View divider = new View(ctx, null, R.style.DividerSmall);
        surveyPlace.addView(divider);
        //read values
        surveyTitle.setText(surveyObject.title);
        String title = surveyObject.title;
        boolean cA = surveyObject.customAnswers;
        answers = surveyObject.answers;
        int showResultCount = surveyObject.showResultCount;
        int showResultNames = surveyObject.showResultNames;
        long responseTimestamp = surveyObject.tsResponse;
        boolean responseUntil = surveyObject.responseUntil;
        Answer customAnswer = surveyObject.customAnswer;
        try {
          // Counts need a responseCount permission above 0, and then either the survey allowing
          // counts or an author viewer. Example: responseCount 1, showResultCount 0 and isAuthor
          // true give true. Names follow the same rule.
          showResult = access.newsFields.responseCount > 0 && (showResultCount > 0 || isAuthor);
          showNames = access.newsFields.responseNames > 0 && (showResultNames > 0 || isAuthor);
          showedTitle = false;
          toggleButtons[group] = new SurveyButton[answers.length];
          // The deadline line is added whenever the survey has a deadline, even one that has
          // already passed.
          if (responseUntil) {
            TextView responseUntilTV = new TextView(ctx);
            Date dateResponse = new Date(responseTimestamp * 1000);
            responseUntilTV.setText(getString(R.string.message_rm_limited, Bestandsdaten.diveraMiddleDateFormat.format(dateResponse)));
            surveyPlace.addView(responseUntilTV);
          }

          // Multiple-answer surveys show independent buttons using checkListener.
          if (surveyObject.multipleAnswers) {
            // If a already custom Answer?
            Answer answer = (cA && customAnswer != null) ? customAnswer : null;
            for (int i = 0; i < toggleButtons[group].length; i++) {
              // Buttons are skipped when the viewer is not addressed or the deadline has passed.
              // Example: tsResponse 1000 and now 1001 count as closed.
              if (!mNewsitem.ucrSelfAddressed || (responseUntil && responseTimestamp <= now)) {
                // nothing to do (nonaddressed)
              } else {
                toggleButtons[group][i] = new SurveyButton(ctx, group, mNewsitem.id, surveyObject.id, answers[i].id, answers[i].title, mUcr);
                toggleButtons[group][i].setChecked(answers[i].checked);
                toggleButtons[group][i].setOnCheckedChangeListener(checkListener);
                surveyPlace.addView(toggleButtons[group][i]);
              }
              // Results for an answer appear only when it has responses and counts or names may be
              // shown; the survey title is added once per survey before the first result.
              if (answers[i].answeredcount > 0 && (showResult || showNames)) {
                if (!showedTitle) {
                  showedTitle = true;
                  View separator = new View(ctx, null, R.style.DividerSmall);
                  answersPlace.addView(separator);
                  TextView surveyTitle = new TextView(ctx);
                  surveyTitle.setTextColor(ContextCompat.getColor(ctx, R.color.text_on_dark));
                  surveyTitle.setTypeface(surveyTitle.getTypeface(), Typeface.BOLD);
                  surveyTitle.setText(title);
                  answersPlace.addView(surveyTitle);
                }
                // With counts allowed the line reads like "Yes: 3x"; with only names allowed, just
                // the answer title is shown above the names.
                if (showResult && answers[i].answeredcount > 0) {
                  TextView v = new TextView(ctx);
                  v.setTextColor(ContextCompat.getColor(ctx, R.color.text_on_dark));
                  v.setTypeface(v.getTypeface(), Typeface.BOLD);
                  v.setText(answers[i].title + ": " + answers[i].answeredcount + "x");
                  answersPlace.addView(v);
                } else if (showNames) {
                  TextView v = new TextView(ctx);
                  v.setTextColor(ContextCompat.getColor(ctx, R.color.text_on_dark));
                  v.setTypeface(v.getTypeface(), Typeface.BOLD);
                  v.setText(answers[i].title);
                  answersPlace.addView(v);
                }
                if (showNames) {
                  TextView v = new TextView(ctx);
                  v.setTextColor(ContextCompat.getColor(ctx, R.color.text_on_dark));
                  int[] answeredlist = answers[i].answeredlist;
                  if (answeredlist.length > 0) {
                    // The custom answer's notes are passed along so getConsumerNames can use them
                    // when building the name list.
                    Note[] custom = (answer != null) ? answer.notes : null;
                    String names = centralCluster.getConsumerNames(answeredlist, custom);
                    if (!names.isEmpty()) {
                      v.setText(names);
                      answersPlace.addView(v);
                    }
                  }
                }
              } else {
                Log.e("NewsDetailFragment", answers[i].answeredcount > 0 ? " normalanswers " : (showResultCount + showResultNames > 0 || isAuthor ? "showResult " : "wat"));
              }
            }

          } else {
            // Single-answer surveys use ToggleListener so that checking one answer unchecks the
            // others.
            Answer answer = (cA && customAnswer != null) ? customAnswer : null;
            boolean showRM = true;
            boolean showedForAll = true;
            for (int i = 0; i < toggleButtons[group].length; i++) {

              // Not addressed: showedForAll limits the notice to one per survey, and
              // notselfaddressed stops it from repeating across surveys and refills.
              if (!mNewsitem.ucrSelfAddressed) {
                if (showedForAll) {
                  if (!notselfaddressed) {
                    notselfaddressed = true;
                    TextView notSelfAdressed = new TextView(ctx);
                    notSelfAdressed.setText(R.string.messages_notselfadressed);
                    surveyPlace.addView(notSelfAdressed);
                  }
                  showedForAll = false;
                }
              } else {
                // Closed: instead of buttons, the "closed" text is added once per survey, tracked
                // by showRM.
                if (responseUntil && responseTimestamp <= now) {
                  if (showRM) {

                    TextView responseUntilTV = new TextView(ctx);
                    responseUntilTV.setText(R.string.message_rm_closed);
                    surveyPlace.addView(responseUntilTV);
                    showRM = false;
                  }
                } else {
                  toggleButtons[group][i] = new SurveyButton(ctx, group, mNewsitem.id, surveyObject.id, answers[i].id, answers[i].title, mUcr);
                  toggleButtons[group][i].setChecked(answers[i].checked);
                  surveyPlace.addView(toggleButtons[group][i]);
                  toggleButtons[group][i].setOnCheckedChangeListener(ToggleListener);
                }

                notselfaddressed = false;
              }
              // Unlike the multiple-answer branch, an answer also qualifies when names may be
              // shown and its answered list is not empty, even if its count is 0.
              if ((answers[i].answeredcount > 0 && showResult) || (answers[i].answeredlist.length > 0 && showNames)) {
                if (!showedTitle) {
                  showedTitle = true;
                  View separator = new View(ctx, null, R.style.DividerSmall);
                  answersPlace.addView(separator);
                  TextView surveyTitle = new TextView(ctx);
                  surveyTitle.setTextColor(ContextCompat.getColor(ctx, R.color.text_on_dark));
                  surveyTitle.setTypeface(null, Typeface.BOLD);
                  surveyTitle.setText(title);
                  answersPlace.addView(surveyTitle);
                }
                if (showResult && answers[i].answeredcount > 0) {
                  TextView v = new TextView(ctx);
                  v.setTextColor(ContextCompat.getColor(ctx, R.color.text_on_dark));
                  v.setTypeface(null, Typeface.BOLD);
                  StringBuilder sb = new StringBuilder();
                  sb.append(answers[i].title);
                  sb.append(": ");
                  sb.append(answers[i].answeredcount);
                  sb.append("x");
                  String text = sb.toString();
                  v.setText(text);
                  answersPlace.addView(v);
                } else if (answers[i].answeredlist.length > 0) {
                  TextView v = new TextView(ctx);
                  v.setTextColor(ContextCompat.getColor(ctx, R.color.text_on_dark));
                  v.setTypeface(null, Typeface.BOLD);
                  v.setText(answers[i].title);
                  answersPlace.addView(v);
                }
                if (showNames) {
                  TextView v = new TextView(ctx);
                  v.setTextColor(ContextCompat.getColor(ctx, R.color.text_on_dark));
                  int[] answeredlist = answers[i].answeredlist;
                  if (answeredlist.length > 0) {
                    Note[] c = (answer != null) ? answer.notes : null;
                    String names = centralCluster.getConsumerNames(answeredlist, c);
                    if (!names.isEmpty()) {
                      v.setText(names);
                      answersPlace.addView(v);
                    }
                  }
                }

              }
            }
          }

          // Custom answers use a single input row and note list, so with several surveys the last
          // one that has custom answers decides their state.
          if (cA && customAnswer != null) {
            Log.i("NewsDetailFragment", "customAnswers + " + answers.length);
            // The input is hidden when the viewer is not addressed or the deadline has passed, and
            // the focus marker is reset.
            if (!mNewsitem.ucrSelfAddressed || (responseUntil && responseTimestamp <= now)) {
              etNoteHasFocus = 0;
              customAnswerRow.setVisibility(View.GONE);
            } else {
              customAnswerRow.setVisibility(View.VISIBLE);
              // etNoteHasFocus holding this survey's id means the field is being edited, so its
              // text is kept; otherwise a refill, such as one from a broadcast, would replace the
              // typed text with the stored note.
              if (etNoteHasFocus == surveyObject.id) {
                Logger.log("NewsDetailFragment", Log.ERROR, etNoteHasFocus + " not setting customnote");
              } else {
                customAnswerET.setText(customAnswer.note);
              }
              customAnswerET.setOnFocusChangeListener(new NewsDetailFragment$$ExternalSyntheticLambda6(this, surveyObject));
              customAnswerB.setOnClickListener(new NewsDetailFragment$$ExternalSyntheticLambda7(this, surveyObject, customAnswer));
              customAnswerET.setOnEditorActionListener(new NewsDetailFragment$$ExternalSyntheticLambda8(this, surveyObject, customAnswer));
            }

            // With null or no notes, the note list and its header are hidden.
            if (customAnswer.notes == null) {
              noteViewHeader.setVisibility(View.GONE);
              noteView.setVisibility(View.GONE);

            } else {
              Log.i("NewsDetailFragment", "answer 1");
              if (customAnswer.notes.length == 0) {
                noteView.setVisibility(View.GONE);
                noteViewHeader.setVisibility(View.GONE);
              } else {

                Log.i("NewsDetailFragment", "answer 2");
                // Names allowed: the full note list is shown. When the first note has no name, the
                // notes are set up with the cluster's name format before the adapter shows them,
                // and this fragment receives the row taps.
                if (showNames) {
                  Log.i("NewsDetailFragment", "answer 3");
                  noteView.setVisibility(View.VISIBLE);
                  noteViewHeader.setVisibility(View.VISIBLE);
                  Log.i("NewsDetailFragment", "answer 4");
                  if (customAnswer.notes[0].name == null) {
                    Log.i("NewsDetailFragment", "answer 5");
                    centralCluster.setUpNotes(customAnswer.notes, centralCluster.settings.userFormatName);
                  }
                  Log.i("NewsDetailFragment", "answer 6");
                  RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getContext());
                  noteView.setLayoutManager(mLayoutManager);
                  Context c = getContext();
                  RecyclerView.Adapter<CustomnoteAdapter.ReyclerViewHolder> mAdapter = new CustomnoteAdapter(c, customAnswer.notes, this);
                  noteView.setAdapter(mAdapter);
                  noteView.setItemAnimator(new DefaultItemAnimator());
                  mAdapter.notifyDataSetChanged();
                } else {
                  // With only counts allowed, just the header with the number of notes is shown.
                  if (showResult) {
                    noteView.setVisibility(View.GONE);
                    noteViewHeader.setVisibility(View.VISIBLE);
                    noteViewHeader.setText(getString(R.string.eventdetail_customnote_header, customAnswer.notes.length));
                  } else {
                    noteView.setVisibility(View.GONE);
                    noteViewHeader.setVisibility(View.GONE);
                  }

                }

              }
            }

          } else {
            customAnswerRow.setVisibility(View.GONE);
            noteViewHeader.setVisibility(View.GONE);
            noteView.setVisibility(View.GONE);
          }
        } catch (Exception e) {
          Logger.log("NewsDetailFragment", Log.ERROR, "issue with answers? ", e);
        }

      }
    } else {
      // Without a survey, only the not-addressed notice may appear, once; all survey views are
      // hidden.
      surveyPlace.removeAllViews();
      if (!mNewsitem.ucrSelfAddressed && !notselfaddressed) {
        notselfaddressed = true;
        TextView notSelfAdressed = new TextView(ctx);
        notSelfAdressed.setText(R.string.messages_notselfadressed);
        surveyPlace.addView(notSelfAdressed);
        surveyPlace.setVisibility(View.VISIBLE);
      } else {
        surveyPlace.setVisibility(View.GONE);
      }
      surveyTitleRow.setVisibility(View.GONE);
      answersPlace.setVisibility(View.GONE);
      customAnswerRow.setVisibility(View.GONE);
      noteViewHeader.setVisibility(View.GONE);
      noteView.setVisibility(View.GONE);
    }
    // The item's position in the central list gives its neighbours. Example: ids [10, 11, 12] with
    // mMsgID 11 give prevMsgID 10 and nextMsgID 12, and each side button shows the neighbour's
    // date and title.
    if (centralNewsobject.newsitems != null) {
      for (int i = 0; i < centralNewsobject.newsitems.length; i++) {
        if (centralNewsobject.newsitems[i] != null && centralNewsobject.newsitems[i].id == mMsgID) {
          if (i != 0 && centralNewsobject.newsitems[i - 1] != null) {
            prevMsgID = centralNewsobject.newsitems[i - 1].id;
            leftIB.setOnClickListener(new NewsDetailFragment$$ExternalSyntheticLambda1(this, 1));
            Drawable leftArrow = AppCompatResources.getDrawable(ctx, R.drawable.ic_chevron_left_white_24dp);
            leftIB.setCompoundDrawablesWithIntrinsicBounds(leftArrow, null, null, null);
            String tidAndDate = centralNewsobject.newsitems[i - 1].getPublishDate() == null ? "" : (Bestandsdaten.diveraDateFormat.format(centralNewsobject.newsitems[i - 1].getPublishDate()) + "\n" + centralNewsobject.newsitems[i - 1].title);
            leftIB.setText(tidAndDate);
          } else {
            prevMsgID = 0;
            leftIB.setOnClickListener(v -> requireActivity().getOnBackPressedDispatcher().onBackPressed());
            leftIB.setText(R.string.df_close_start);
            Drawable leftArrow = AppCompatResources.getDrawable(ctx, R.drawable.ic_arrow_left_white_24dp);
            leftIB.setCompoundDrawablesWithIntrinsicBounds(leftArrow, null, null, null);
          }
          if (i + 1 != centralNewsobject.newsitems.length && centralNewsobject.newsitems[i + 1] != null) {
            nextMsgID = centralNewsobject.newsitems[i + 1].id;
            rightIB.setVisibility(View.VISIBLE);
            rightIB.setOnClickListener(new NewsDetailFragment$$ExternalSyntheticLambda1(this, 3));
            String tidAndDate = centralNewsobject.newsitems[i + 1].getPublishDate() == null ? "" : Bestandsdaten.diveraDateFormat.format(centralNewsobject.newsitems[i + 1].getPublishDate()) + "\n" + centralNewsobject.newsitems[i + 1].title;
            rightIB.setText(tidAndDate);
            Drawable rightArrow = AppCompatResources.getDrawable(ctx, R.drawable.ic_chevron_right_white_24dp);
            rightIB.setCompoundDrawablesWithIntrinsicBounds(null, null, rightArrow, null);
          } else {
            // When the item is first and has no usable next neighbour, the right button is only
            // made invisible; as last of several it becomes a close button and nextMsgID is 0.
            if (i == 0) {
              rightIB.setVisibility(View.INVISIBLE);
            } else {
              nextMsgID = 0;
              rightIB.setVisibility(View.VISIBLE);
              rightIB.setOnClickListener(v -> requireActivity().getOnBackPressedDispatcher().onBackPressed());
              rightIB.setText(R.string.df_close_start);
              Drawable close = AppCompatResources.getDrawable(ctx, R.drawable.ic_close_white_24dp);
              rightIB.setCompoundDrawablesWithIntrinsicBounds(null, null, close, null);

            }
          }

        }
      }
    } else {
      Logger.log("NewsDetailFragment", Log.ERROR, "newsitems == null");
    }
    boolean editable = access.newsActions.edit;
    boolean showGlobal = mNewsitem.editable;
    // The menu button shows only for editable items; a ucr for which isSuper() is true gets a
    // different click handler from the others.
    if (showGlobal) {
      detailsIB.setVisibility(View.VISIBLE);
      detailsIB.setImageResource(R.drawable.ic_more_vert_white_24dp);
      UCR ucr = bestandsdaten.getCentralUCR(mUcr);
      if (ucr != null && ucr.isSuper()) {

        detailsIB.setOnClickListener(new NewsDetailFragment$$ExternalSyntheticLambda1(this, 0));
      } else {
        detailsIB.setOnClickListener(new NewsFragment$$ExternalSyntheticLambda1(this, ctx, 8));
      }
    } else {
      detailsIB.setVisibility(View.INVISIBLE);
    }
    // The messenger button label comes from the messenger channel object of the active ucr, not of
    // mUcr; a count of 1 uses the singular text and any other count the plural text with the
    // number.
    showGlobal = mNewsitem.messageChannel;
    if (showGlobal) {
      chatButton.setVisibility(View.VISIBLE);
      try {
        Messengerchannelobject mc = bestandsdaten.getCentralMCobject(bestandsdaten.activeUCR);
        // Missing channel data or a missing channel falls back to the plain messenger label, and
        // any exception is logged while the button stays visible.
        if (mc == null || mc.messengerchannels == null || mc.messengerchannels.length < 1) {
          Logger.log("NewsDetailFragment", Log.ERROR, "chatbutton centramMCObject");
          chatButton.setText(R.string.messenger);
        } else {
          Logger.log("NewsDetailFragment", Log.DEBUG, "mc.length: " + mc.messengerchannels.length);
          Messengerchannel m = mc.getMessengerchannel(mNewsitem.messageChannelID);
          if (m == null) {
            Logger.log("NewsDetailFragment", Log.ERROR, "chatbutton messengernull");
            chatButton.setText(R.string.messenger);
          } else {
            int messageCount = m.messageCount;
            if (messageCount == 1)
              chatButton.setText(R.string.messenger_one_item);

            else
              chatButton.setText(getString(R.string.messenger_items, messageCount));

          }
        }

      } catch (Exception e) {
        Logger.log("NewsDetailFragment", Log.ERROR, "chatbutton  ", e);
      }
      chatButton.setOnClickListener(new NewsDetailFragment$$ExternalSyntheticLambda1(this, 5));
    } else {
      chatButton.setVisibility(View.GONE);
    }
    // Attachment display is handled by the parent class from the item.
    attachmentSetup(mNewsitem);

    // Cross-unit metadata, when present, is used to resolve the author's name and decides below
    // whether the cluster and group details are offered.
    ANEItem.CrossUnitMeta cum = mNewsitem.getCrossUnitMeta();
    //set Author
    if (access.newsFields.author == 2 || (access.newsFields.author == 1 && mNewsitem.editable)) {
      if (mNewsitem.authorID == 0) {
        author.setVisibility(View.VISIBLE);
        String sb = getString(R.string.msg_author, getString(R.string.msg_system));
        author.setText(sb);

      } else if (mNewsitem.authorID > 0) {
        String authorStr;
        if (cum != null) {
          authorStr = centralCluster.getConsumerName(mNewsitem.authorID, cum);
        } else {
          authorStr = centralCluster.getConsumerName(mNewsitem.authorID);
        }
        if (authorStr.isEmpty()) {
          author.setVisibility(View.GONE);
        } else {
          author.setVisibility(View.VISIBLE);
          String sb = getString(R.string.msg_author, authorStr);
          author.setText(sb);
        }
      } else {
        author.setVisibility(View.GONE);
      }
    } else {
      author.setVisibility(View.GONE);
    }
    // Without cross-unit access the detail icons are hidden and the group and cluster texts span 2
    // columns to take their space; the same LayoutParams object is set on both texts.
    if (!access.crossUnit) {
      Logger.log("NewsDetailFragment", Log.WARN, " CU: centralUser.access.crossUnit false");

      clusterDetail.setVisibility(View.GONE);
      groupDetail.setVisibility(View.GONE);
      TableRow.LayoutParams params = (TableRow.LayoutParams) groups.getLayoutParams();
      params.span = 2;
      groups.setLayoutParams(params);
      clusterTV.setLayoutParams(params);
    } else {
      Log.i("NewsDetailFragment", "CrossUnit!");
      // Cross-unit access without the recipients field, or without metadata, gives the same layout
      // as no cross-unit access.
      if (!access.crossUnitFieldsNews.recipients || cum == null) {
        Logger.log("NewsDetailFragment", Log.ERROR, (cum == null) ? "crossUnitmeta == null " : "cum recipients");
        //hide cluster
        clusterDetail.setVisibility(View.GONE);
        groupDetail.setVisibility(View.GONE);
        //span group/cluster TV
        TableRow.LayoutParams params = (TableRow.LayoutParams) groups.getLayoutParams();
        params.span = 2;
        groups.setLayoutParams(params);
        clusterTV.setLayoutParams(params);
      } else {
        // Otherwise the detail icons show, the texts shrink to 1 column, and the cluster and group
        // rows become clickable.
        clusterDetail.setVisibility(View.VISIBLE);
        clusterRow.setOnClickListener(new NewsDetailFragment$$ExternalSyntheticLambda1(this, 6));
        groupDetail.setVisibility(View.VISIBLE);
        TableRow.LayoutParams params = (TableRow.LayoutParams) groups.getLayoutParams();
        params.span = 1;
        groups.setLayoutParams(params);
        clusterTV.setLayoutParams(params);
        groupRow.setOnClickListener(new NewsDetailFragment$$ExternalSyntheticLambda1(this, 7));
      }
    }
  }

  /**
   * Sends the typed custom answer as {"Survey": {news_survey_id, news_survey_answer_id, news_id,
   * custom_answer}} for the active ucr. A JSONException is reported to Sentry and whatever was
   * built is still sent. The keyboard is hidden before sending.
   */
  public final void sendCustomAnswer(int surveyID, int answerID) {
    JSONObject o = new JSONObject();
    try {
      JSONObject newsSur = new JSONObject();
      newsSur.put("news_survey_id", surveyID);
      newsSur.put("news_survey_answer_id", answerID);
      newsSur.put("news_id", mNewsitem.id);
      newsSur.put("custom_answer", customAnswerET.getText());
      o.put("Survey", newsSur);
    } catch (JSONException e) {
      Sentry.captureException(e);
    }
    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE); //Hide keyboard
    imm.hideSoftInputFromWindow(customAnswerET.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
    if (mActivity instanceof MainActivity)
      ((MainActivity) mActivity).sendCustomAnswerToDivera(bestandsdaten.activeUCR, o.toString());
    else
      Sentry.captureException(new ClassCastException(mActivity.getLocalClassName()));

  }


  /**
   * The host must implement OnMsgFragmentInteractionListener; otherwise attaching fails with a
   * RuntimeException carrying the host's text.
   */
  @Override
  public final void onAttach(@NonNull Context context) {
    super.onAttach(context);
    if (context instanceof OnMsgFragmentInteractionListener) {
      mListener = (OnMsgFragmentInteractionListener) context;
    } else {
      throw new RuntimeException(context.toString());
    }
  }

  /**
   * Reads the ids from the arguments and keeps the host in the static mActivity. The result
   * launcher is registered here because activity-result callbacks must be registered before the
   * fragment is started.
   */
  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Bundle args = getArguments();

    if (args != null) {
      mMsgID = args.getInt("newsID");
      mUcr = args.getInt("ucr");
      // The channel id is read only when the three-argument newInstance supplied it.
      if (args.containsKey("message_channel_id"))
        mMsgChannelID = args.getInt("message_channel_id");

    } else {
      Logger.log("NewsDetailFragment", Log.ERROR, "GetArguments == null");
    }
    try {
      mActivity = getActivity();
    } catch (Exception e) {
      Sentry.captureException(e);
    }
    activityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new NewsFragment$$ExternalSyntheticLambda0(this, 2));
  }

  /**
   * Inflates the layout, binds the views and then calls fill(), which needs every view bound; the
   * parent's setupViews must run first because it binds the shared views that fill() uses.
   */
  @Override
  public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    Logger.log("NewsDetailFragment", Log.DEBUG, "onCreateView");
    rootView = inflater.inflate(R.layout.fragment_news, container, false);

    // Pan mode keeps the custom-answer field visible above the keyboard without resizing the
    // layout.
    if (getActivity() != null && getActivity().getWindow() != null)
      getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

    groupRow = rootView.findViewById(R.id.groupRow);
    trAddressedUser = rootView.findViewById(R.id.trAddressedUser);

    surveyTitleRow = rootView.findViewById(R.id.surveyTitleRow);
    surveyTitle = rootView.findViewById(R.id.surveyTitle);
    detailsIB = rootView.findViewById(R.id.detailsIB);

    surveyPlace = rootView.findViewById(R.id.surveyPlace);
    leftIB = rootView.findViewById(R.id.leftIB);
    rightIB = rootView.findViewById(R.id.rightIB);
    AppCompatImageButton BckB = rootView.findViewById(R.id.backIB);

    customAnswerB = rootView.findViewById(R.id.customAnswerB);
    customAnswerET = rootView.findViewById(R.id.customAnswerIT);
    customAnswerRow = rootView.findViewById(R.id.customAnswerIT_layout);
    noteView = rootView.findViewById(R.id.customNotes);
    noteViewHeader = rootView.findViewById(R.id.customNotesHeader);
    BckB.setOnClickListener(v ->
      requireActivity().getOnBackPressedDispatcher().onBackPressed());


    answersPlace = rootView.findViewById(R.id.answerPlace);

    archiveRow = rootView.findViewById(R.id.archiveRow);
    archive = rootView.findViewById(R.id.archive);

    hiddenRow = rootView.findViewById(R.id.hiddenRow);
    hidden = rootView.findViewById(R.id.hidden);

    addressRow = rootView.findViewById(R.id.addressRow);

    clusterRow = rootView.findViewById(R.id.clusterRow);


    chatButton = rootView.findViewById(R.id.chatbutton);

    setupViews(rootView);

    fill();
    GestureDetector.SimpleOnGestureListener simpleOnGestureListener = new NewsDetailFragment$3(this);
    GestureDetector gestureDetector = new GestureDetector(getActivity(), simpleOnGestureListener);

    // Touches on the root go to the gesture detector, whose listener is built with this fragment.
    rootView.setOnTouchListener((v, event) -> gestureDetector.onTouchEvent(event));

    return rootView;
  }
  /**
   * Shows the full note text; when the view is gone or the fragment is not added, a plain toast is
   * used instead of the custom layout.
   */
  @Override
  public final void onCustomnoteClicked(String notes) {
    if (rootView == null || !isAdded()){
      Toast.makeText(getContext(), notes, Toast.LENGTH_LONG).show();
      return;
    }
    View layout = getLayoutInflater().inflate(R.layout.toast_fulltext,
      rootView.findViewById(R.id.toast_fulltext_ll));

    TextView text = layout.findViewById(R.id.text);
    text.setText(notes);
    Toast t = Toast.makeText(getContext(), notes, Toast.LENGTH_LONG);
    t.setView(layout);
    t.show();
  }

  /**
   * Unregistering fails with IllegalArgumentException when the receiver is not registered and with
   * NullPointerException when there is no context; both are only logged.
   */
  @Override
  public final void onDestroy() {
    super.onDestroy();
    // Clean up message RefreshReceiver
    try {

      getContext().unregisterReceiver(refreshReceiver);
    } catch (IllegalArgumentException | NullPointerException iae) {
      Logger.log("NewsDetailFragment", Log.DEBUG, " onStop IAEx: " + iae);
    }

    this.activityResultLauncher = null;
  }

  @Override
  public final void onDetach() {
    super.onDetach();
    mListener = null;
  }


  /**
   * The receiver is registered on each resume and is not exported, so only the app's own
   * broadcasts reach it.
   */
  @Override
  public final void onResume() {
    super.onResume();
    // Message RefreshReceiver
    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction("ACTION_NEW_DATA");

    Context ctx = getContext();
    if (ctx != null)
      ContextCompat.registerReceiver(ctx, refreshReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
  }

  /**
   * Opens the messenger dialog only when a channel id was given and fill() already found the item.
   * If the item had to be fetched, mNewsitem is still null here and no dialog opens. An existing
   * dialog with the same tag is removed first.
   */
  @Override
  public final void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    if (mMsgChannelID > 0 && mNewsitem != null && bestandsdaten != null) {
      FragmentTransaction ft = getFragmentManager().beginTransaction();
      Fragment prev = getFragmentManager().findFragmentByTag("MESSENGER_TAG");

      if (prev != null) {
        ft.remove(prev);
      }
      ft.addToBackStack(null);
      MessageDetailFragment dialogFragment = MessageDetailFragment.newInstance(mMsgChannelID);
      dialogFragment.show(ft, "MESSENGER_TAG");
    }
  }

  /**
   * Opens the edit dialog for an item, removing any existing one with the same tag so only one is
   * shown; adding it to the back stack lets back navigation close it.
   */
  void showDialog(int msgID, boolean editable) {
    FragmentTransaction ft = getFragmentManager().beginTransaction();
    Fragment prev = getFragmentManager().findFragmentByTag("EDIT_TAG");
    if (prev != null) {
      ft.remove(prev);
    }
    ft.addToBackStack(null);
    NewsDetailEditFragment dialogFragment = NewsDetailEditFragment.newInstance(msgID, editable, mUcr);
    dialogFragment.show(ft, "EDIT_TAG");
  }

  /**
   * Fetches one news item in the background. It holds the fragment only through a weak reference
   * so the task does not keep it alive, and copies the ids and helpers in the constructor on the
   * calling thread.
   */
  public static class RequestMsgTask extends AsyncTask {

    public final WeakReference activityReference;
    public final ServiceHandler serviceHandler;
    public final Bestandsdaten bestandsdaten;
    public final int mMsgID;
    public final int mUcr;

    public RequestMsgTask(NewsDetailFragment context) {
      Logger.log("NewsDetailFragment", Log.DEBUG, "RequestMsgTask");
      this.activityReference = new WeakReference<>(context);
      this.mMsgID = context.mMsgID;
      this.mUcr = context.mUcr;
      this.serviceHandler = new ServiceHandler(context.getContext());
      this.bestandsdaten = Bestandsdaten.getInstance(context.getContext(), false);
    }

    /**
     * Success needs HTTP 200 and "success" true; the "data" object is then stored for mUcr in
     * Bestandsdaten and returned. Every other outcome returns null.
     */
    @Override
    public final Object doInBackground(Object[] objects) {
      ArrayList params = new ArrayList<>();
      String url = "https://app.service.example/api/v2/news/" + mMsgID + "?ucr=" + mUcr;
      Pair<String, Integer> resp = serviceHandler.makeServiceCall(1, url, params);
      if (resp != null) {
        Logger.log("NewsDetailFragment", Log.DEBUG, resp.second + " " + (resp.first != null ? resp.first : "resp.first null"));
        if (resp.second == 200) {
          try {
            JSONObject o = new JSONObject(resp.first);
            if (o.optBoolean("success", false)) {
              JSONObject item = o.getJSONObject("data");
              bestandsdaten.putItems(Bestandsdaten.Itemtype.NEWS, new JSONObject[]{item}, mUcr);
              return item;
            } else {
              Logger.log("NewsDetailFragment", Log.ERROR, "resp.first " + resp.first);
            }
          } catch (JSONException e) {
            Sentry.captureException(e);
          }
        } else {
          Logger.log("NewsDetailFragment", Log.ERROR, resp.second + " RequestItem response " + (resp.first != null ? resp.first : ""));
        }
      } else {
        Logger.log("Resp pair!");
      }
      return null;
    }

    /**
     * Does nothing, not even closing the spinner, when the fragment is gone or hidden or its
     * activity is gone or finishing. A null item shows an error toast and navigates back unless
     * the state is already saved. Otherwise the item is parsed into retrievedItem and fill() runs
     * again; a parse error leaves retrievedItem unchanged but still refills.
     */
    @Override
    public final void onPostExecute(Object object) {
      JSONObject item = (JSONObject) object;
      NewsDetailFragment fragment = (NewsDetailFragment) activityReference.get();
      if (fragment == null) return;
      try {
        if (fragment.isHidden() || fragment.getActivity() == null) return;
        if (fragment.getActivity().isFinishing()) return;
      } catch (Exception e) {
        Sentry.captureException(e);
        return;
      }
      fragment.nDialog.cancel();
      if (item == null) {
        Logger.log("NewsDetailFragment", Log.ERROR, "mNewsitem not found: " + mMsgID);
        Toast.makeText(fragment.getContext(), R.string.ndf_errortoast_item, Toast.LENGTH_LONG).show();
        if (fragment.isStateSaved()) {
          Logger.log("NewsDetailFragment", Log.ERROR, "fragment state is saved!");
        } else {
          fragment.getActivity().getOnBackPressedDispatcher().onBackPressed();
        }
        return;
      }
      try {
        fragment.retrievedItem = new Newsitem(item);
      } catch (JSONException e) {
        Logger.log("NewsDetailFragment", Log.ERROR, e.toString());
      }
      fragment.fill();
    }

  }

  /**
   * Calls the read endpoint for an item using call method 2; on success it marks the item read,
   * tells the host and refills the screen.
   */
  public class Action extends AsyncTask {

    public final Newsitem newsitem;
    public final int method;

    public Action(Newsitem item) {
      method = 2;
      newsitem = item;
    }

    /**
     * respCode starts at 199 and is replaced by each response code while it is below 201. Example:
     * URLs answering 200 and then 404 end with 404, while 404 and then 200 end with 404.
     */
    @Override
    public final Object doInBackground(Object[] objects) {
      int respCode = 199;
      for (Object object : objects) {
        String url = (String) object;
        if (getContext() != null) {
          ServiceHandler serviceHandler = new ServiceHandler(getContext());
          Pair<String, Integer> resp = serviceHandler.makeServiceCall(method, url);
          Logger.log("NewsDetailFragment", Log.DEBUG, resp.second + " " + resp.first);
          if (respCode < 201)
            respCode = resp.second;
        } else if (getActivity() != null) {
          ServiceHandler serviceHandler = new ServiceHandler(getContext());
          Pair<String, Integer> resp = serviceHandler.makeServiceCall(method, url);
          Logger.log("NewsDetailFragment", Log.DEBUG, resp.second + " " + resp.first);
          if (respCode < 201)
            respCode = resp.second;
        } else {
          Logger.log("NewsDetailFragment", Log.ERROR, "context still null after GetActivity");
        }
      }
      return respCode;
    }

    /**
     * Only a code of 200 marks the item read and notifies the listener with NEWS; the refill runs
     * only while the fragment is still added.
     */
    @Override
    public final void onPostExecute(Object o) {
      if ((Integer) o == 200) {
        NewsDetailFragment fragment = NewsDetailFragment.this;
        if (newsitem != null) {
          newsitem.unread = false;
          if (fragment.mListener != null) {
            fragment.mListener.read(Bestandsdaten.Itemtype.NEWS);
          }
        } else {

          Logger.log("newsitem!");
        }
        if (fragment.isAdded()) {
          fragment.fill();
        } else {
          Logger.log("NewsDetailFragment", Log.ERROR, "not attached to Activity");
        }
      }
    }
  }

  /**
   * Refills the screen for broadcasts whose "messages" extra is true; other broadcasts are
   * ignored.
   */
  public class RefreshReceiver extends BroadcastReceiver {
    public RefreshReceiver() {
      Logger.log("NewsDetailFragment", Log.DEBUG, "RefreshReceiver created");
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
      if (intent.getBooleanExtra("messages", false)) {
        Logger.log("NewsDetailFragment", Log.DEBUG, "onReceive, refreshing Data!");
        fill();
      }

    }

  }

  /**
   * BottomSheetDialog subclass that adds nothing beyond its constructor.
   */
  public class NewsBottomDialog extends BottomSheetDialog {

    public NewsBottomDialog(@NonNull Context context) {
      super(context);
    }
  }


}
