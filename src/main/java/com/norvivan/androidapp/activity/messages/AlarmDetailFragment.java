package com.norvivan.androidapp.activity.messages;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.util.Pair;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.norvivan.androidapp.Bestandsdaten;
import com.norvivan.androidapp.R;
import com.norvivan.androidapp.activity.MainActivity;
import com.norvivan.androidapp.elements.ResponseButton;
import com.norvivan.androidapp.helper.DiveraException;
import com.norvivan.androidapp.helper.DiveraNPException;
import com.norvivan.androidapp.helper.Logger;
import com.norvivan.androidapp.listener.OnMsgFragmentInteractionListener;
import com.norvivan.androidapp.models.Access;
import com.norvivan.androidapp.models.Alarmitem;
import com.norvivan.androidapp.models.Alarmobject;
import com.norvivan.androidapp.models.Cluster;
import com.norvivan.androidapp.models.Messengerchannel;
import com.norvivan.androidapp.models.Messengerchannelobject;
import com.norvivan.androidapp.models.Status;
import com.norvivan.androidapp.models.UCR;
import com.norvivan.androidapp.models.UCRAnswer;
import com.norvivan.androidapp.models.UCRAnswereredCount;
import com.norvivan.androidapp.models.User;
import com.norvivan.androidapp.service.MessagingService;
import com.norvivan.androidapp.service.ServiceHandler;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;

import io.sentry.Sentry;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/*
 Activities that contain this fragment must implement the
 {@link OnMsgFragmentInteractionListener} interface
 to handle interaction events.
 Use the {@link AlarmDetailFragment#newInstance} factory method to
 create an instance of this fragment.
 */
public class AlarmDetailFragment extends AbstractDetailFragment
{
  private static final String TAG = "AlarmDetailFragment";

  public final RefreshReceiver refreshReceiver = new RefreshReceiver();
  public TextView headerDate, crossTotal, crossOwn, hiddenTV, foreignTV;
  public TextView closed, prio;
  public ImageView prioIV, closedIV, vehicleDetail;
  public RelativeLayout responseButtonView;
  public Chronometer countUP;
  public Alarmitem retrievedItem;
  public Alarmitem mAlarmitem;
  public MaterialButton chatButton ;
  public TextInputEditText customAnswerET ;
  public AppCompatImageButton customAnswerB;
  public  TableRow customAnswerETL ;
  public  AppCompatImageButton  detailsIB;
  public  TableRow hiddenRow;
  public  TableRow foreignRow;
  public TableRow adressRow ;
  public  TableRow vehicleRow, trAddressedUser;

  public TextView vehicles;
  public Point size;
  public boolean maptrip = false;
  public boolean parallelMode = false;
  public ProgressDialog nDialog;
  public int mAlarmID;
  public int mUcr, mMsgChannelID;
  public static int nextAlarmID, prevAlarmID;
  public OnMsgFragmentInteractionListener mListener;
  public Uri adressUri;
  public boolean notselfadressed;
  public boolean firstRead = true;
  public TextView notificationType, reportingHeader, reportingTV;
  public LinearLayout tableLayoutRM , crossRM;
  public TableLayout  tableLayoutRMNamen ;
  public final View.OnClickListener detailOnClickListener = new View.OnClickListener()
  {
    @Override
    public void onClick(final View v)
    {
      final DialogFragment ncd = DetailDialog.newInstance(mAlarmID, mUcr, 111);

      final Activity fragmentActivity = getActivity();
      if (fragmentActivity == null)
      {
        Logger.log(TAG, Log.VERBOSE, "dOCL fragmentActivity is null w/o exception");
        return;
      }
      if(fragmentActivity instanceof AppCompatActivity)
      {
        Logger.log(TAG, Log.DEBUG, "dOCL AppCompatActivity");
        if (!fragmentActivity.isFinishing())
        {
          ncd.show(((AppCompatActivity) fragmentActivity).getSupportFragmentManager(), "ConsumerDialog");
        } else
        {
          Logger.log(TAG, Log.ERROR, "dOCL activity is finishing on show detaildialog");
          Sentry.captureException(new DiveraException("dOCL Activity is finishing on show detaildialog"));
        }
      }
      else
      {
        Logger.log(TAG, Log.ERROR, "dOCL not AppCompatActivity");
        Sentry.captureException(new ClassCastException());
      }

    }
  };
  public TextView rightTV, leftTV;

  public static Uri convertUri(final double lat, final double lon, final boolean maptrip)
  {
    if (maptrip)
    {
      return Uri.parse("maptrip://navigate?latitude=" + lat + "&longitude=" + lon);
    }
    return Uri.parse("geo:0,0?q=" + lat + "," + lon);
  }

  public static Uri convertUri(final double lat, final double lon, final String adress, final boolean maptrip)
  {
    if (maptrip)
    {
      return Uri.parse("maptrip://navigate?latitude=" + lat + "&longitude=" + lon);
    }
    return Uri.parse("geo:0,0?q=" + lat + "," + lon + "(" + adress + ")");
  }

  public static Uri convertUri(final String adress)
  {
    return Uri.parse("geo:0,0?q=" + adress);
  }

  /**
   * @param msgID alarm id
   * @return A new instance of fragment AlarmDetailFragment
   */
  public static AlarmDetailFragment newInstance(final int msgID, final int ucr)
  {
    Logger.log(TAG, Log.DEBUG, ucr + "newInstance: " + msgID);
    final AlarmDetailFragment fragment = new AlarmDetailFragment();
    final Bundle args = new Bundle();
    args.putInt("alarmID", msgID);
    args.putInt("ucr", ucr);

    fragment.setArguments(args);
    return fragment;
  }
  public static AlarmDetailFragment newInstance(final int msgID, final int ucr, final int msgChannelID)
  {
    Logger.log(TAG, Log.DEBUG, ucr + "newInstance: " + msgID);
    final AlarmDetailFragment fragment = new AlarmDetailFragment();
    final Bundle args = new Bundle();
    args.putInt("alarmID", msgID);
    args.putInt("ucr", ucr);
    args.putInt("message_channel_id", msgChannelID);

    fragment.setArguments(args);
    return fragment;
  }

  void showDialog(final int id, final boolean edit)
  {
    final FragmentTransaction fTrans = getFragmentManager().beginTransaction();
    final Fragment prev = getFragmentManager().findFragmentByTag("EDIT_TAG");
    if (prev != null)
    {
      fTrans.remove(prev);
    }
    fTrans.addToBackStack(null);
    AlarmDetailEditFragment.newInstance(id, edit, mUcr).show(fTrans, "EDIT_TAG");
  }

  /** The sheet of the details button: duplicate; archive and edit if the alarm is editable; close with a report if allowed. */
  void showBottomDialog(final Context context)
  {
    final AlarmBottomDialog alarmBottomDialog = new AlarmBottomDialog(context);
    final View sheetView = View.inflate(alarmBottomDialog.getContext(), R.layout.bsdialog_alarm, null);
    alarmBottomDialog.setContentView(sheetView);
    final TextView editItem = sheetView.findViewById(R.id.sheet_item_edit);
    final TextView archiveItem = sheetView.findViewById(R.id.sheet_archive);
    final TextView closeItem = sheetView.findViewById(R.id.sheet_item_close);
    sheetView.findViewById(R.id.sheet_item_duplicate).setOnClickListener(new AlarmBottomDialogClickListener(alarmBottomDialog, this, 0));
    archiveItem.setVisibility(mAlarmitem.editable ? View.VISIBLE : View.GONE);
    archiveItem.setOnClickListener(new AlarmBottomDialogClickListener(alarmBottomDialog, this, 1));
    editItem.setVisibility(mAlarmitem.editable ? View.VISIBLE : View.GONE);
    editItem.setOnClickListener(new AlarmBottomDialogClickListener(alarmBottomDialog, this, 2));
    final UCR activeUCR = bestandsdaten.getCentralUCR(bestandsdaten.activeUCR);
    closeItem.setVisibility(!bestandsdaten.getCentralUser(mUcr).access.alarmActions.report || (activeUCR != null && activeUCR.isSuper()) ? View.GONE : View.VISIBLE);
    closeItem.setOnClickListener(new AlarmBottomDialogClickListener(alarmBottomDialog, this, 3));
    alarmBottomDialog.show();
  }

  /** shows the previous / next alarm of the unit in this screen */
  private void updateWithinViewPager(int alarmID, int ucr)
  {
    mAlarmID = alarmID;
    mUcr = ucr;
    firstRead = true;
    fill();
  }

  public void fill()
  {
    Logger.log(TAG, Log.DEBUG, "ADF: fill()");

    try
    {
      if (nDialog != null)
      {
        Logger.log(TAG, Log.DEBUG, "canceling dialog");
        nDialog.cancel();
      }
    } catch (Exception e)
    {
      Logger.log(TAG, Log.ERROR, "fill: canceling e : " + e, e);
    }

    try
    {
      if (!isAdded())
      {
        Logger.log(TAG, Log.ERROR, "notAdded!" );
        return;
      }

      if (mAlarmID <= 0)
      {
        Toast.makeText(getContext(), R.string.adf_errortoast_id0, Toast.LENGTH_LONG).show();
        Logger.log(TAG, Log.ERROR, "alarmID == 0");
        requireActivity().getOnBackPressedDispatcher().onBackPressed();
        return;
      }

      final long baseTime = SystemClock.elapsedRealtime();

      final Context context = getContext();
      final long currentTime = System.currentTimeMillis() / 1000;
      bestandsdaten = Bestandsdaten.getInstance(context);
      final Alarmobject alarmobject = bestandsdaten.getCentralAlarmobject(mUcr);
      final Cluster cluster = bestandsdaten.getCentralCluster(mUcr);
      final User consumer = bestandsdaten.getCentralUser(mUcr);
      if (alarmobject == null || cluster == null)
      {
        Logger.log(TAG, Log.ERROR, "Alarmobject == null!1");
        Toast.makeText(getContext(), R.string.adf_errortoast_cluster, Toast.LENGTH_LONG).show();
        requireActivity().getOnBackPressedDispatcher().onBackPressed();

        return;
      }

      mAlarmitem = alarmobject.getAlarm(mAlarmID);
      if (mAlarmitem == null)
      { // most newly loaded item
        if ( alarmobject.lastAlarmitem != null && alarmobject.lastAlarmitem.id == mAlarmID)
        {

          mAlarmitem = alarmobject.lastAlarmitem;
        }
      }
      if (mAlarmitem == null && retrievedItem != null && retrievedItem.id == mAlarmID)
      {
        mAlarmitem = retrievedItem;
      }

      if (mAlarmitem == null)
      {
        Logger.log(TAG, Log.DEBUG, "mAlarmitem is null, loading");
        title.setText(R.string.newsdetail_loading_message);
        nDialog = new ProgressDialog(getContext(), R.style.DivProgressDialog);
        nDialog.setMessage(getString(R.string.newsdetail_loading_message));
        nDialog.setTitle(getString(R.string.newsdetail_loading_title));
        nDialog.setIndeterminate(false);
        nDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        nDialog.setCancelable(true);
        nDialog.show();

        new RequestMsgTask(this).execute();
        return;
      }
      mItem = mAlarmitem;
      if (mAlarmitem.unread)
      {
        if (firstRead)
        {
          firstRead = false;
          // mark as read on the server
          final Action bgAction = new Action(mAlarmitem, context);
          bgAction.execute(readActionUrl(mAlarmitem.id,alarmobject.ucr));
        }

        alarmobject.unread--;
      }
      //Updates the check state of the current item
      MessagingService.checkofItem(mAlarmitem.id,mUcr, context);
      // check if alarm in listview
      if (alarmobject.alarmitems == null)
      {
        leftTV.setVisibility(View.INVISIBLE);
        rightTV.setVisibility(View.INVISIBLE);

        Logger.log(TAG, Log.ERROR, "alarmitems list null!");
      } else
      {
        for (int i = 0; i < alarmobject.alarmitems.length; i++)
        {
          if (alarmobject.alarmitems[i] != null && alarmobject.alarmitems[i].id == mAlarmID)
          {
            if (i == 0 || alarmobject.alarmitems[i - 1] == null)
            {
              prevAlarmID = 0;
              leftTV.setOnClickListener(v -> {
                Logger.log(TAG, Log.DEBUG, "OCL from last to list");
                requireActivity().getOnBackPressedDispatcher().onBackPressed();
              });
              leftTV.setText(R.string.df_close_start);
              final Drawable leftIco = AppCompatResources.getDrawable(context, R.drawable.ic_arrow_left_white_24dp);
              leftTV.setCompoundDrawablesWithIntrinsicBounds(leftIco, null, null, null);

            } else
            {

              prevAlarmID = alarmobject.alarmitems[i - 1].id;
              leftTV.setOnClickListener(v -> updateWithinViewPager(prevAlarmID, mUcr));
              final Drawable leftIco = AppCompatResources.getDrawable(context, R.drawable.ic_chevron_left_white_24dp);
              leftTV.setCompoundDrawablesWithIntrinsicBounds(leftIco, null, null, null);
              final Date pub = alarmobject.alarmitems[i - 1].getPublishDate();
              if (pub != null)
              {
                leftTV.setText(Bestandsdaten.diveraDateFormat.format(pub) + "\n" + alarmobject.alarmitems[i - 1].title);
              } else
              {
                Logger.log(TAG, Log.ERROR, "alarmobject.alarmitems[i - 1].date == null! "
                        + (alarmobject.alarmitems[i - 1].dummy ? " is dummy!" : alarmobject.alarmitems[i - 1].id));
                leftTV.setText("0.0.0" + "\n" + alarmobject.alarmitems[i - 1].title);
              }
            }

            if ((i + 1 != alarmobject.alarmitems.length) && alarmobject.alarmitems[i + 1] != null)
            {
              rightTV.setVisibility(View.VISIBLE);
              nextAlarmID = alarmobject.alarmitems[i + 1].id;
              rightTV.setOnClickListener(v -> updateWithinViewPager(nextAlarmID, mUcr));

              final Date date;
              final Alarmitem alarmitem = alarmobject.alarmitems[i + 1];
              if ((date = alarmitem.getPublishDate()) != null)
              {
                rightTV.setText(Bestandsdaten.diveraDateFormat.format(date) + "\n" + alarmitem.title);
              } else
              {
                Logger.log(TAG, Log.ERROR, "alarmobject.alarmitems[i + 1].date == null! "
                        + (alarmobject.alarmitems[i + 1].dummy ? " is dummy!" : alarmobject.alarmitems[i + 1].id));
                rightTV.setText("0.0.0" + "\n" + alarmobject.alarmitems[i + 1].title);
              }
              final Drawable rightIco = AppCompatResources.getDrawable(context, R.drawable.ic_chevron_right_white_24dp);
              rightTV.setCompoundDrawablesWithIntrinsicBounds(null, null, rightIco, null);

            } else
            {
              if (i == 0)
              {
                rightTV.setVisibility(View.INVISIBLE);
              } else
              {
                rightTV.setVisibility(View.VISIBLE);
                rightTV.setOnClickListener(v -> {
                  Logger.log(TAG, Log.DEBUG, "OCL ALEFtoList");
                  requireActivity().getOnBackPressedDispatcher().onBackPressed();
                });
                rightTV.setText(R.string.df_close_start);
                final Drawable rightIco = AppCompatResources.getDrawable(context, R.drawable.ic_close_white_24dp);
                rightTV.setCompoundDrawablesWithIntrinsicBounds(null, null, rightIco, null);
              }

              nextAlarmID = 0;
            }
          }
        }
      }

      if (bestandsdaten.multipleUCR)
      {
        final UCR centralUCR = bestandsdaten.getCentralUCR();
        if (centralUCR != null && centralUCR.shortname != null && !centralUCR.shortname.trim().isEmpty())
        {
          headerDate.setText(Bestandsdaten.diveraDateFormat.format(mAlarmitem.getPublishDate()) + " (" + centralUCR.shortname + ") " + cluster.name);
        } else
        {
          headerDate.setText(Bestandsdaten.diveraDateFormat.format(mAlarmitem.getPublishDate()) + (cluster.shortname != null && !cluster.shortname.trim().isEmpty() ? " (" + cluster.shortname + ") " : " ") + cluster.name);
        }
      } else
      {
        headerDate.setText(Bestandsdaten.diveraDateFormat.format(mAlarmitem.getPublishDate()));
      }

      header.setText(mAlarmitem.title);
      title.setText(mAlarmitem.title);
      if (consumer != null && consumer.showPriority(mAlarmitem.priority, mAlarmitem.editable))
      {
        prioIV.setVisibility(View.VISIBLE);
      } else
      {
        prioIV.setVisibility(View.GONE);
      }
      if (consumer != null && (consumer.access.alarmFields.priority == 2 || (consumer.access.alarmFields.priority == 1 && mAlarmitem.editable)))
      {
        prio.setVisibility(View.VISIBLE);
      } else
      {
        prio.setVisibility(View.GONE);
      }

      // check cluster is set
      if (mAlarmitem.cluster != null && mAlarmitem.cluster.length > 1)
      {
        clusterRow.setVisibility(View.VISIBLE);

        final StringBuilder sb = new StringBuilder();
        boolean first = true;
        int unknownClusters = 0;
        for (final int clusterID : mAlarmitem.cluster)
        {
          final Cluster aktuell = bestandsdaten.getCentralClusterFromID(clusterID);
          if (aktuell != null) // known
          {
            String clusterString;
            final UCR ucrObject = bestandsdaten.getCentralUCR(aktuell.ucr);

            if (ucrObject != null && ucrObject.shortname != null && !ucrObject.shortname.trim().isEmpty())
            {
              clusterString = aktuell.name + " (" + ucrObject.shortname + (aktuell.ucr == mUcr ? ", " + getString(R.string.alarmdetail_activecluster) : "") + ")";
            } else if (aktuell.ucr == mUcr)
            {
              clusterString = aktuell.getName(getString(R.string.alarmdetail_activecluster));
            } else
            {
              clusterString = aktuell.toString();
            }
            if (first)
            {
              sb.append(clusterString);
              first = false;
            } else
            {
              sb.append(", ");
              sb.append(clusterString);
            }
          } else
          { // unknown cluster
            final ArrayList<Cluster.Child> children = cluster.children;
            Cluster.Child child = null;
            if (children != null)
            {
              for ( final Cluster.Child aktuellChild : children)
              {
                if (aktuellChild != null && aktuellChild.cluster_id == clusterID)
                {
                  child = aktuellChild;
                  break;
                }
              }
            }
            if (child != null)
            {
              if (first)
              {
                sb.append(child);
                first = false;
              } else
              {
                sb.append(", ");
                sb.append(child);
              }
            } else
            {
              unknownClusters++;
            }
          }
        }
        if (unknownClusters > 0)
        {
          if (!first)
          {
            sb.append(" & ");
          }
          final String placeholder = getString(R.string.alarmdetail_unkownunits, unknownClusters);
          sb.append(placeholder);
        }
        clusterTV.setText(sb.toString());
      } else
      {
        clusterRow.setVisibility(View.GONE);
      }


      final Alarmitem.CrossUnitMeta crossUnitMeta = mAlarmitem.getCrossUnitMeta();
      // GROUPROW
      if (mAlarmitem.groups.length > 0)
      {

        groupRow.setVisibility(View.VISIBLE);

        int unknownGroups = 0;
        final StringBuilder groupText = new StringBuilder();
        final StringBuilder centralGroups = new StringBuilder();
        boolean firstCentral = true;
        boolean firstExternal = true;
        int centralID = 0;
        for (final int group : mAlarmitem.groups)
        {
          final Cluster.Group groupObject = cluster.getGroup(group);
          // known group
          if (groupObject != null && groupObject.name != null)
          {
            groupText.append(groupObject.name);
            groupText.append(", ");
            firstExternal = false;
            // external group
          } else if (crossUnitMeta != null)
          {
            final Alarmitem.CrossUnitMeta.Group gmobject = crossUnitMeta.groupHashMap.get(group);
            if (gmobject != null)
            {
              final int clusterID = gmobject.clusterId;
              // set centralID to the root cluster if not already set

              if (centralID == 0)
              {
                Alarmitem.CrossUnitMeta.Cluster clobject = crossUnitMeta.clusterHashMap.get(clusterID);
                if (clobject != null && clobject.isRoot == 1)
                {
                  centralID = clobject.id;
                }
              }
              // central Group
              if (clusterID == centralID)
              {
                Log.i(TAG, "centralgroup found " + group);
                if (firstCentral)
                {
                  centralGroups.append(getString(R.string.alarmdetail_centralgroups));
                  firstCentral = false;
                }
                centralGroups.append(gmobject.name).append(", ");
                // external group
              } else
              {
                unknownGroups++;
              }
            }
          } else
          {
            unknownGroups++;
          }
        }
        if (!firstCentral)
        {
          if (!firstExternal)
          {
            groupText.append("\n");
          }
          groupText.append(centralGroups);
          firstExternal = false;
        }

        if (unknownGroups > 0)
        {
          if (!firstExternal)
          {
            groupText.append(" & ");
          }
          groupText.append(getString(R.string.alarmdetail_externalgroups, unknownGroups));
        }
        groups.setText(groupText.toString());
      } else
      { // no groups
        groupRow.setVisibility(View.GONE);
      }

      // VEHICLES
      if (mAlarmitem.vehicles.length > 0)
      {
        vehicleRow.setVisibility(View.VISIBLE);
        final StringBuilder vehicleText = new StringBuilder();
        final ArrayList<Integer> unknownVehicles = new ArrayList<>();
        boolean firstVehicle = true;
        for (final int vehicleID : mAlarmitem.vehicles)
        {
          final Cluster.Vehicle vehicle = cluster.getVehicle(vehicleID);
          if (vehicle.shortname != null && !vehicle.shortname.contains("Error"))
          {
            if (firstVehicle)
            {
              vehicleText.append(vehicle.name);
              firstVehicle = false;
            } else
            {
              vehicleText.append(", ");
              vehicleText.append(vehicle.name);
            }
          } else
          {
            unknownVehicles.add(vehicleID);
          }
        }
        // vehicles of other alerted units
        if (!unknownVehicles.isEmpty() && mAlarmitem.cluster != null && mAlarmitem.cluster.length > 1)
        {
          Logger.log(TAG, Log.DEBUG, "looking for vehicle in alerted UCR " + unknownVehicles.size());
          for (final int clusterID : mAlarmitem.cluster)
          {
            final Cluster alerted = bestandsdaten.getCentralClusterFromID(clusterID);
            if (alerted != null && alerted.id != cluster.id && alerted.vehicles.length > 0)
            {
              boolean firstOfCluster = true;
              for (int i = 0; i < unknownVehicles.size(); i++)
              {
                final Cluster.Vehicle vehicle = alerted.getVehicle(unknownVehicles.get(i));
                if (!vehicle.shortname.contains("Error"))
                {
                  unknownVehicles.remove(i);
                  Log.i(TAG, i + "vehicle found in additional UCR " + unknownVehicles.size());
                  i--;
                  if (firstOfCluster)
                  {
                    final UCR ucrObject = bestandsdaten.getCentralUCR(alerted.ucr);
                    final String label;
                    if (ucrObject != null && ucrObject.shortname != null && !ucrObject.shortname.trim().isEmpty())
                    {
                      label = ucrObject.shortname;
                    } else if (alerted.shortname.isEmpty())
                    {
                      label = alerted.name;
                    } else
                    {
                      label = alerted.shortname;
                    }
                    if (firstVehicle)
                    {
                      vehicleText.append(label);
                      vehicleText.append(" (");
                      vehicleText.append(vehicle.name);
                      firstVehicle = false;
                    } else
                    {
                      vehicleText.append("\n");
                      vehicleText.append(label);
                      vehicleText.append(" (");
                      vehicleText.append(vehicle.name);
                    }
                    firstOfCluster = false;
                  } else
                  {
                    vehicleText.append(", ");
                    vehicleText.append(vehicle.name);
                  }
                }
              }
              if (!firstOfCluster)
              {
                vehicleText.append(")");
              }
            }
          }
        }
        // vehicles of the user's other units
        if (!unknownVehicles.isEmpty() && bestandsdaten.multipleUCR)
        {
          Logger.log(TAG, Log.DEBUG, "looking for vehicle in local UCR " + unknownVehicles.size());
          for (final Cluster localCluster : bestandsdaten.centralClusters)
          {
            if (localCluster != null && localCluster.id != cluster.id && localCluster.vehicles.length > 0)
            {
              boolean firstOfCluster = true;
              for (int i = 0; i < unknownVehicles.size(); i++)
              {
                final Cluster.Vehicle vehicle = localCluster.getVehicle(unknownVehicles.get(i));
                if (!vehicle.shortname.contains("Error"))
                {
                  unknownVehicles.remove(i);
                  Log.i(TAG, i + "vehicle found in additional UCR " + unknownVehicles.size());
                  i--;
                  if (firstOfCluster)
                  {
                    final UCR ucrObject = bestandsdaten.getCentralUCR(localCluster.ucr);
                    final String label;
                    if (ucrObject != null && ucrObject.shortname != null && !ucrObject.shortname.trim().isEmpty())
                    {
                      label = ucrObject.shortname;
                    } else if (localCluster.shortname.isEmpty())
                    {
                      label = localCluster.name;
                    } else
                    {
                      label = localCluster.shortname;
                    }
                    if (firstVehicle)
                    {
                      vehicleText.append(label);
                      vehicleText.append(" (");
                      vehicleText.append(vehicle.name);
                      firstVehicle = false;
                    } else
                    {
                      vehicleText.append("\n");
                      vehicleText.append(label);
                      vehicleText.append(" (");
                      vehicleText.append(vehicle.name);
                    }
                    firstOfCluster = false;
                  } else
                  {
                    vehicleText.append(", ");
                    vehicleText.append(vehicle.name);
                  }
                }
              }
              if (!firstOfCluster)
              {
                vehicleText.append(")");
              }
            }
          }
        }
        if (!unknownVehicles.isEmpty())
        {
          vehicleText.append(getString(firstVehicle ? R.string.alarmdetail_only_unkownvehicles
                  : R.string.alarmdetail_unkownvehicles, unknownVehicles.size()));
        }
        vehicles.setText(vehicleText);
      } else
      {
        vehicleRow.setVisibility(View.GONE);
      }

      // addressed and read counter
      final Access.Fields alarmFields = consumer.access.alarmFields;
      if (alarmFields.recipients == 2 || (alarmFields.recipients == 1 && mAlarmitem.editable)
              || alarmFields.read == 2 || (alarmFields.read == 1 && mAlarmitem.editable))
      {
        trAddressedUser.setVisibility(View.VISIBLE);
        addressUser.setText(getString(R.string.read_counter, "" + mAlarmitem.countRecipients, "" + mAlarmitem.countRead));
        trAddressedUser.setOnClickListener(new AlarmDetailFragmentDialogClickListener(this, consumer, 1));
      } else
      {
        trAddressedUser.setVisibility(View.GONE);
      }

      //****************Address
      if (!mAlarmitem.address.isEmpty() && !mAlarmitem.address.equalsIgnoreCase("null"))
      {
        adressRow.setVisibility(View.VISIBLE);

        address.setText(mAlarmitem.address);
        if (mAlarmitem.lat != 0 && mAlarmitem.lng != 0)
        {
          adressUri = convertUri(mAlarmitem.lat, mAlarmitem.lng, mAlarmitem.address, maptrip);
        } else
        {
          adressUri = convertUri(mAlarmitem.address);
        }
      } // address from lat/lon only
      else if (mAlarmitem.lat != 0 && mAlarmitem.lng != 0)
      {
        adressRow.setVisibility(View.VISIBLE);

        adressUri = convertUri(mAlarmitem.lat, mAlarmitem.lng, maptrip);
        address.setText(R.string.alarm_coordinates_only);
      } else
      {
        adressRow.setVisibility(View.GONE);
        adressUri = null;
      }

      //MESSAGE
      if (mAlarmitem.displayText.isEmpty())
      {
        messageTV.setVisibility(View.GONE);
        message.setVisibility(View.GONE);
      } else
      {
        messageTV.setVisibility(View.VISIBLE);
        message.setVisibility(View.VISIBLE);
        message.setText(mAlarmitem.displayText);
        message.post(() -> {
          if (message.getLayout().getEllipsisCount(message.getLayout().getLineCount() - 1) > 0)
          {
            messageTV.performClick();
          }
        });
      }

      // display priority as text
      if (mAlarmitem.priority)
      {
        prio.setText(R.string.priorityLine_yes);
        prio.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_check_circle_white_18dp, 0);
      } else
      {
        prio.setText(R.string.priorityLine_no);
        prio.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
      }
      if (mAlarmitem.publishDate != null
              && mAlarmitem.getPublishDate().after(new Date()))
      { // hidden item
        hiddenRow.setVisibility(View.VISIBLE);
        hiddenTV.setText(Bestandsdaten.diveraDateFormat.format(mAlarmitem.getPublishDate()));
      } else
      {
        hiddenRow.setVisibility(View.GONE);
      }

      // foreign ID
      if (mAlarmitem.foreignID.isEmpty())
      {
        foreignRow.setVisibility(View.GONE);
      } else
      {
        foreignRow.setVisibility(View.VISIBLE);
        foreignTV.setText(mAlarmitem.foreignID);
      }

      //RESPONSEBUTTONS
      responseButtonView.removeAllViews();
      tableLayoutRMNamen.removeAllViews();
      tableLayoutRM.removeAllViews();
      crossRM.removeAllViews();

      final ArrayList<Status> statuses;
      statuses = bestandsdaten.getCentralCluster(mUcr).statuses_alarm;

      if (mAlarmitem.report != null && !mAlarmitem.report.isEmpty())
      {
        if (consumer.access.alarmFields.report == 2 || (consumer.access.alarmFields.report == 1 && mAlarmitem.editable))
        {
          reportingHeader.setVisibility(View.VISIBLE);
          reportingTV.setVisibility(View.VISIBLE);
          reportingTV.setText(mAlarmitem.report);
          reportingTV.post(() -> {
            if (reportingTV.getLayout().getEllipsisCount(reportingTV.getLayout().getLineCount() - 1) > 0)
            {

              reportingHeader.performClick();
            }
          });
          // on click of content or header
          final View.OnClickListener expandListener = v -> {
            if (reportingTV.getMaxLines() == 1)
            {
              reportingTV.setMaxLines(40);
            } else
            {
              reportingTV.setMaxLines(1);
            }
          };
          reportingTV.setOnClickListener(new AlarmDetailFragmentClickListener(this, 2));
          reportingHeader.setOnClickListener(expandListener);
        } else
        {
          reportingHeader.setVisibility(View.GONE);
          reportingTV.setVisibility(View.GONE);
        }
      } else
      {
        reportingHeader.setVisibility(View.GONE);
        reportingTV.setVisibility(View.GONE);
      }

      if (mAlarmitem.closed)
      {

        closed.setVisibility(View.VISIBLE);
        closedIV.setVisibility(View.VISIBLE);
        if (mAlarmitem.tsClosed != null)
        {
          final String dateString = Bestandsdaten.diveraDateFormat.format(mAlarmitem.tsClosed);
          closed.setText(getString(R.string.closedSince, dateString));
        } else
        { // older alarm without closing time
          closed.setText(getString(R.string.closedWithoutSince));
        }
        closed.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_check_circle_white_18dp, 0);
        countUP.stop();
        countUP.setVisibility(View.GONE);

        // Check if message is not self addresed
        if (!mAlarmitem.ucrSelfAddressed)
        {
          if (!notselfadressed)
          {
            notselfadressed = true;
            final TextView noticeTV = new TextView(context);
            noticeTV.setText(R.string.messages_notselfadressed);
            responseButtonView.addView(noticeTV);
          }
        } else
        {
          notselfadressed = false;
        }


        // check for ucrSelfNote
        if (mAlarmitem.ucrSelfNote != null && !mAlarmitem.ucrSelfNote.isEmpty())
        {
          customAnswerETL.setVisibility(View.VISIBLE);
          customAnswerET.setText(mAlarmitem.ucrSelfNote);
          customAnswerET.setFocusable(false);
        } else
        {
          customAnswerETL.setVisibility(View.GONE);
        }

      } else
      {
        closed.setVisibility(View.GONE);
        closedIV.setVisibility(View.GONE);

        countUP.setVisibility(View.VISIBLE);
        if (mAlarmitem.getPublishDate() != null)
        {
          countUP.setBase(baseTime - ((System.currentTimeMillis() - mAlarmitem.getPublishDate().getTime())));
        }
        countUP.start();
        if (statuses == null)
        {
          Sentry.captureException(new NullPointerException("statuses_alarm"));
        } else if (!mAlarmitem.ucrSelfAddressed)
        {
          customAnswerB.setVisibility(View.GONE);
          customAnswerETL.setVisibility(View.GONE);
          if (!notselfadressed)
          {
            final TextView noticeTV = new TextView(context);
            noticeTV.setText(R.string.messages_notselfadressed);
            responseButtonView.addView(noticeTV);
            notselfadressed = true;
          }

        } else if (cluster.settings.alarmResponse && (prevAlarmID == 0 || cluster.settings.alarmResponseMultiple)
                && (mAlarmitem.tsResponse == 0 || mAlarmitem.tsResponse > currentTime))
        {
          final int number = statuses.size();
          int width;
          if (number > 3)
          {
            width = (int) (size.x * 0.2f);
          } else
          {
            width = (int) (size.x * 0.28f);
          }
          final ResponseButton[] buttons = new ResponseButton[number];
          // our default selection
          final int statusID = bestandsdaten.getCentralStatusobject(mUcr).status_id;

          RelativeLayout.LayoutParams tlp;

          int positionNumber = 0; //0 = left, 1 = right
          final View center;

          if (mAlarmitem.customAnswers)
          {
            customAnswerB.setVisibility(View.VISIBLE);
            customAnswerETL.setVisibility(View.VISIBLE);
            customAnswerET.setFocusableInTouchMode(true);
            // do not update field, if was edited
            if (etNoteHasFocus != mAlarmitem.id)
            {
              customAnswerET.setText(mAlarmitem.ucrSelfNote);
            }
            customAnswerET.setOnFocusChangeListener((view, focus) -> {
              Logger.log(TAG, Log.INFO, " focusChanged " + focus);
              // go into edit-mode
              if (focus)
              {
                etNoteHasFocus = mAlarmitem.id;
              }
              // leave edit mode
              else
              {
                etNoteHasFocus = 0;
              }
            });

            customAnswerB.setOnClickListener(v -> sendCustomAnswer());

            customAnswerET.setOnEditorActionListener((v, actionId, event) -> {
              if (actionId == EditorInfo.IME_ACTION_DONE)
              {
                sendCustomAnswer();
                return true;
              } else if ((actionId == EditorInfo.IME_NULL) && (event != null) && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
              {
                if (!event.isShiftPressed())
                {
                  sendCustomAnswer();
                  return true;
                }
              }
              return false;
            });

          } else
          {
            customAnswerB.setVisibility(View.GONE);
            customAnswerETL.setVisibility(View.GONE);
          }


          if (number == 1)
          {
            buttons[positionNumber] = new ResponseButton(getActivity(), statuses.get(positionNumber), false);
            tlp = new RelativeLayout.LayoutParams(width, width);
            tlp.setMargins(bestandsdaten.fiveDP, bestandsdaten.fiveDP, bestandsdaten.fiveDP, 0);
            tlp.addRule(RelativeLayout.CENTER_IN_PARENT);
            buttons[positionNumber].setId(R.id.statusgeber1);
            if (mAlarmitem.ucrSelfStatusId > 0) {
              buttons[positionNumber].setSelected(mAlarmitem.ucrSelfStatusId == statuses.get(positionNumber).getId());
            } else if (statusID == statuses.get(positionNumber).getId())
            {
              buttons[positionNumber].setSelectedResponse();
            } else
            {
              buttons[positionNumber].setSelected(false);
            }
            buttons[positionNumber].setOnClickListener(new StatusOnClick());
            buttons[positionNumber].setLayoutParams(tlp);
            responseButtonView.addView(buttons[positionNumber]);
          } else if (number == 2)
          {
            center = new View(getContext());
            tlp = new RelativeLayout.LayoutParams(0, 0);
            tlp.addRule(RelativeLayout.CENTER_HORIZONTAL);
            center.setVisibility(View.INVISIBLE);
            center.setId(R.id.center1);
            responseButtonView.addView(center, tlp);

            do
            { // 0 is left, 1 is right
              buttons[positionNumber] = new ResponseButton(getActivity(), statuses.get(positionNumber), false);
              tlp = new RelativeLayout.LayoutParams(width, width);
              tlp.setMargins(bestandsdaten.fiveDP, bestandsdaten.fiveDP, bestandsdaten.fiveDP, 0);
              tlp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
              switch (positionNumber)
              {
                case 0:
                  tlp.addRule(RelativeLayout.LEFT_OF, R.id.center1);
                  buttons[positionNumber].setId(R.id.statusgeber1);
                  break;
                case 1:
                  tlp.addRule(RelativeLayout.RIGHT_OF, R.id.center1);
                  buttons[positionNumber].setId(R.id.statusgeber2);
                  break;
              }
              if (mAlarmitem.ucrSelfStatusId > 0) {
                buttons[positionNumber].setSelected(mAlarmitem.ucrSelfStatusId == statuses.get(positionNumber).getId());
              } else if (statusID == statuses.get(positionNumber).getId())
              {
                buttons[positionNumber].setSelectedResponse();
              } else
              {
                buttons[positionNumber].setSelected(false);
              }
              buttons[positionNumber].setOnClickListener(new StatusOnClick());
              buttons[positionNumber].setLayoutParams(tlp);
              responseButtonView.addView(buttons[positionNumber]);
              positionNumber++;

            } while (positionNumber <= 1);
          } else
          {
            if (number == 3 || number == 5 || number == 6)
            { // three per row, no center
              for (int i = 0; i < number; i++)
              {
                buttons[i] = new ResponseButton(getActivity(), statuses.get(i), true);
                tlp = new RelativeLayout.LayoutParams(width, width);
                tlp.setMargins(bestandsdaten.fiveDP, bestandsdaten.fiveDP, bestandsdaten.fiveDP, 0);
                if (i == 0)
                {
                  // first and second button of the top row
                  buttons[i].setId(R.id.statusgeber1);
                  tlp.addRule(RelativeLayout.ALIGN_PARENT_TOP);

                  final RelativeLayout.LayoutParams tlpSecond = new RelativeLayout.LayoutParams(width, width);
                  tlpSecond.setMargins(bestandsdaten.fiveDP, bestandsdaten.fiveDP, bestandsdaten.fiveDP, 0);
                  buttons[i + 1] = new ResponseButton(getActivity(), statuses.get(i + 1), true);
                  buttons[i + 1].setId(R.id.statusgeber2);
                  tlpSecond.addRule(RelativeLayout.CENTER_HORIZONTAL);
                  tlpSecond.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                  if (mAlarmitem.ucrSelfStatusId > 0) {
                    buttons[i + 1].setSelected(mAlarmitem.ucrSelfStatusId == statuses.get(i + 1).getId());
                  } else if (statusID == statuses.get(i + 1).getId())
                  {
                    buttons[i + 1].setSelectedResponse();
                  } else
                  {
                    buttons[i + 1].setSelected(false);
                  }
                  buttons[i + 1].setLayoutParams(tlpSecond);
                  buttons[i].setOnClickListener(new StatusOnClick());
                  buttons[i + 1].setOnClickListener(new StatusOnClick());
                  responseButtonView.addView(buttons[i + 1]);

                  tlp.addRule(RelativeLayout.LEFT_OF, buttons[i + 1].getId());
                  buttons[i].setLayoutParams(tlp);
                  if (mAlarmitem.ucrSelfStatusId > 0) {
                    buttons[i].setSelected(mAlarmitem.ucrSelfStatusId == statuses.get(i).getId());
                  } else if (statusID == statuses.get(i).getId())
                  {
                    buttons[i].setSelectedResponse();
                  } else
                  {
                    buttons[i].setSelected(false);
                  }
                  responseButtonView.addView(buttons[i]);
                  // second button already created
                  i = 1;
                } else if (i == 2)
                {
                  tlp.addRule(RelativeLayout.RIGHT_OF, R.id.statusgeber2);
                  tlp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                  buttons[i].setId(i);
                  if (mAlarmitem.ucrSelfStatusId > 0) {
                    buttons[i].setSelected(mAlarmitem.ucrSelfStatusId == statuses.get(i).getId());
                  } else if (statusID == statuses.get(i).getId())
                  {
                    buttons[i].setSelectedResponse();
                  } else
                  {
                    buttons[i].setSelected(false);
                  }
                  buttons[i].setOnClickListener(new StatusOnClick());
                  buttons[i].setLayoutParams(tlp);
                  responseButtonView.addView(buttons[i]);
                } else
                {
                  // below the button of the previous row
                  tlp.setMargins(0, bestandsdaten.tenDP, 0, 0);
                  tlp.addRule(RelativeLayout.BELOW, buttons[i - 3].getId());
                  tlp.addRule(RelativeLayout.ALIGN_LEFT, buttons[i - 3].getId());
                  buttons[i].setId(i);
                  buttons[i].setLayoutParams(tlp);
                  if (mAlarmitem.ucrSelfStatusId > 0) {
                    buttons[i].setSelected(mAlarmitem.ucrSelfStatusId == statuses.get(i).getId());
                  } else if (statusID == statuses.get(i).getId())
                  {
                    buttons[i].setSelectedResponse();
                  } else
                  {
                    buttons[i].setSelected(false);
                  }
                  buttons[i].setOnClickListener(new StatusOnClick());
                  responseButtonView.addView(buttons[i]);
                }
              }

            }
            else
            { // four per row, center based
              center = new View(getContext());
              tlp = new RelativeLayout.LayoutParams(0, 0);
              tlp.addRule(RelativeLayout.CENTER_HORIZONTAL);
              center.setVisibility(View.INVISIBLE);
              center.setId(R.id.center1);
              responseButtonView.addView(center, tlp);

              for (int i = 0; i < number; i++)
              {
                buttons[i] = new ResponseButton(getActivity(), statuses.get(i));
                tlp = new RelativeLayout.LayoutParams(width, width);
                tlp.setMargins(bestandsdaten.fiveDP, bestandsdaten.fiveDP, bestandsdaten.fiveDP, 0);
                if (i == 0)
                {
                  // first and second button of the top row
                  buttons[i].setId(R.id.statusgeber1);
                  tlp.addRule(RelativeLayout.ALIGN_PARENT_TOP);

                  final RelativeLayout.LayoutParams tlpSecond = new RelativeLayout.LayoutParams(width, width);
                  tlpSecond.setMargins(bestandsdaten.fiveDP, bestandsdaten.fiveDP, bestandsdaten.fiveDP, 0);
                  buttons[i + 1] = new ResponseButton(getActivity(), statuses.get(i + 1));
                  buttons[i + 1].setId(R.id.statusgeber2);
                  tlpSecond.addRule(RelativeLayout.LEFT_OF, R.id.center1);
                  tlpSecond.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                  buttons[i + 1].setLayoutParams(tlpSecond);
                  if (mAlarmitem.ucrSelfStatusId > 0) {
                    buttons[i + 1].setSelected(mAlarmitem.ucrSelfStatusId == statuses.get(i + 1).getId());
                  } else if (statusID == statuses.get(i + 1).getId())
                  {
                    buttons[i + 1].setSelectedResponse();
                  } else
                  {
                    buttons[i + 1].setSelected(false);
                  }
                  responseButtonView.addView(buttons[i + 1]);

                  tlp.addRule(RelativeLayout.LEFT_OF, buttons[i + 1].getId());
                  buttons[i].setLayoutParams(tlp);
                  if (mAlarmitem.ucrSelfStatusId > 0) {
                    buttons[i].setSelected(mAlarmitem.ucrSelfStatusId == statuses.get(i).getId());
                  } else if (statusID == statuses.get(i).getId())
                  {
                    buttons[i].setSelectedResponse();
                  } else { buttons[i].setSelected(false); }

                  buttons[i].setOnClickListener(new StatusOnClick());
                  buttons[i + 1].setOnClickListener(new StatusOnClick());

                  responseButtonView.addView(buttons[i]);
                  // second button already created
                  i = 1;
                } else if (i == 2 || i == 3)
                {
                  if (i == 2)
                  {
                    tlp.addRule(RelativeLayout.RIGHT_OF, R.id.statusgeber2);
                  } else
                  {
                    tlp.addRule(RelativeLayout.RIGHT_OF, buttons[2].getId());
                  }
                  tlp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                  buttons[i].setId(i);
                  if (mAlarmitem.ucrSelfStatusId > 0) {
                    buttons[i].setSelected(mAlarmitem.ucrSelfStatusId == statuses.get(i).getId());
                  } else if (statusID == statuses.get(i).getId())
                  {
                    buttons[i].setSelectedResponse();
                  } else
                  {
                    buttons[i].setSelected(false);
                  }
                  buttons[i].setOnClickListener(new StatusOnClick());
                  buttons[i].setLayoutParams(tlp);
                  responseButtonView.addView(buttons[i]);
                } else
                {
                  // below the button of the previous row
                  tlp.setMargins(0, bestandsdaten.tenDP, 0, 0);
                  tlp.addRule(RelativeLayout.BELOW, buttons[i - 4].getId());
                  tlp.addRule(RelativeLayout.ALIGN_LEFT, buttons[i - 4].getId());
                  buttons[i].setId(i);
                  buttons[i].setLayoutParams(tlp);
                  if (mAlarmitem.ucrSelfStatusId > 0) {
                    buttons[i].setSelected(mAlarmitem.ucrSelfStatusId == statuses.get(i).getId());
                  } else if (statusID == statuses.get(i).getId())
                  {
                    buttons[i].setSelectedResponse();
                  } else
                  {
                    buttons[i].setSelected(false);
                  }
                  buttons[i].setOnClickListener(new StatusOnClick());
                  buttons[i].setLayoutParams(tlp);
                  responseButtonView.addView(buttons[i]);
                }
              }
            }
          }
          notselfadressed = false;
        } else
        { // time is out
          Logger.log(TAG, Log.DEBUG, "time out! " + mAlarmitem.tsResponse + " Sys:" + System.currentTimeMillis() / 1000);
          final TextView noticeTV = new TextView(context);
          if (!cluster.settings.alarmResponse)
          {
            noticeTV.setText(R.string.message_rm_closed_cluster);
          } else if (prevAlarmID != 0 && !cluster.settings.alarmResponseMultiple)
          {
            noticeTV.setText(R.string.message_rm_closed_previous);
          } else
          {
            noticeTV.setText(R.string.message_rm_closed);
          }
          responseButtonView.addView(noticeTV);
          customAnswerB.setVisibility(View.GONE);
          if (mAlarmitem.ucrSelfNote != null && !mAlarmitem.ucrSelfNote.isEmpty())
          {
            customAnswerETL.setVisibility(View.VISIBLE);
            customAnswerET.setText(mAlarmitem.ucrSelfNote);
            customAnswerET.setFocusable(false);
          } else
          {
            customAnswerETL.setVisibility(View.GONE);
          }
          notselfadressed = false;
        }
      }

      //RM Table body display
      if ((consumer.access.alarmFields.responseCount > 0 || consumer.access.alarmFields.responseNames > 0))
      { // show
        if (statuses == null)
        {
          Logger.log(TAG, Log.ERROR, "statuses == null!");
          Sentry.captureException(new NullPointerException("statuses_alarm"));
        } else if (tableLayoutRMNamen != null)
        {
          final UCRAnswer[] answers = UCRAnswer.createAnswers(mAlarmitem.ucrAnswered);
          final TableLayout.LayoutParams rowParams = new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
          if (consumer.access.alarmFields.responseNames == 2 || (consumer.access.alarmFields.responseNames == 1
                  && mAlarmitem.editable))
          { // detailed list
            // status color as background, info row with description in toprow
            final TableRow.LayoutParams textViewParamsContent = new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            final TableRow.LayoutParams textViewParams = new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            final TableRow.LayoutParams textViewParamsWeightNull = new TableRow.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0f);
            final LinearLayout.LayoutParams rowParamsOther = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            rowParams.gravity = Gravity.CENTER_HORIZONTAL;

            for (final Status status : statuses)
            {
              boolean skipOutside = false;
              TableRow tr = null;
              for (final UCRAnswer answer : answers)
              {
                if (status.getId() == answer.statusID)
                {
                  final long[] timestamps = answer.usertimestamps;
                  final String[] notes = answer.notes;
                  final int[] con = answer.users;

                  skipOutside = true;
                  final Status statusObject = bestandsdaten.getStatusWithID(answer.statusID, cluster);
                  final int eu1 = statusObject.colorHex;
                  // Header
                  final TextView infoTV = new TextView(context);
                  infoTV.setPadding(3, 0, 0, 0);
                  infoTV.setTypeface(infoTV.getTypeface(), Typeface.BOLD);
                  // break name if necessary

                  String statusName = statusObject.name;
                  int striLength = statusName.length();
                  if (striLength > 25)
                  {
                    // next whitespace after at least 20 letters
                    final int spaceIndex = statusName.indexOf(' ', 20);
                    // only if the rest after that whitespace is longer than 5 letters
                    if (spaceIndex > 0 && spaceIndex + 5 < striLength)
                    {
                      statusName = statusName.substring(0, spaceIndex) + "\n" + statusName.substring(spaceIndex + 1);
                    }
                  }
                  infoTV.setText(statusName);

                  infoTV.setMaxLines(3);
                  tr = new TableRow(context);
                  tr.addView(infoTV, textViewParams);
                  // add extra columns if notes shall be shown
                  boolean notesExisting = false;
                  for (int i = 0; i < con.length; i++)
                  {
                    if (!notes[i].isEmpty())
                    {
                      notesExisting = true;
                      break;
                    }
                  }
                  if (notesExisting)
                  {
                    final TextView noteRow = new TextView(context);
                    noteRow.setText(R.string.status_update_note);
                    noteRow.setPadding(15, 0, 15, 0);
                    noteRow.setTypeface(noteRow.getTypeface(), Typeface.BOLD);
                    tr.addView(noteRow, textViewParamsContent);
                  }
                  // always add TS column
                  final TextView tsRow = new TextView(context);
                  tsRow.setText(R.string.status_update_ts);
                  tsRow.setPadding(15, 0, 15, 0);
                  tsRow.setTypeface(tsRow.getTypeface(), Typeface.BOLD);
                  tr.addView(tsRow, textViewParamsContent);

                  tr.setBackgroundColor(eu1);
                  tableLayoutRMNamen.addView(tr, rowParams);


                  // add all users with content
                  for (int i = 0; i < con.length; i++)
                  {
                    tr = new TableRow(context);
                    final TextView ctv = new TextView(context);
                    ctv.setText(cluster.getConsumerName(con[i]));
                    tr.addView(ctv, textViewParams);
                    // if user note, add custom note to row
                    if (notesExisting)
                    {
                      final TextView customNoteTV = new TextView(context);
                      final String fullNote = notes[i];
                      customNoteTV.setText(fullNote);
                      customNoteTV.setPadding(15, 0, 15, 0);
                      customNoteTV.setSingleLine();
                      // on tap, open dialog with full note text
                      if (!fullNote.isEmpty())
                      {
                        tr.setOnClickListener(v -> new AlertDialog
                                .Builder(getContext(), R.style.DivAlertDialog)
                                .setMessage(fullNote)
                                .setPositiveButton("ok", null)
                                .create().show());
                      }
                      tr.addView(customNoteTV, textViewParamsWeightNull);
                    }
                    final int timePassed = (int) ((currentTime - timestamps[i]) / 3600);
                    if (timePassed > 1)
                    {
                      final TextView infoRow2 = new TextView(context);
                      infoRow2.setText(bestandsdaten.textSince(timePassed));
                      infoRow2.setPadding(15, 0, 15, 0);
                      tr.addView(infoRow2, textViewParamsContent);
                    } else
                    {
                      final Chronometer count2 = new Chronometer(context);
                      count2.setBase(baseTime - ((currentTime - timestamps[i]) * 1000));
                      count2.setPadding(15, 0, 15, 0);
                      count2.setOnChronometerTickListener(chronometer -> {
                        final long myElapsedMillis = SystemClock.elapsedRealtime() - chronometer.getBase();

                        final String hms = String.format(Locale.GERMANY, "%02d:%02d:%02d",
                                TimeUnit.MILLISECONDS.toHours(myElapsedMillis),
                                TimeUnit.MILLISECONDS.toMinutes(myElapsedMillis) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(myElapsedMillis)),
                                TimeUnit.MILLISECONDS.toSeconds(myElapsedMillis) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(myElapsedMillis)));

                        chronometer.setText(hms);
                      });
                      count2.start();
                      tr.addView(count2, textViewParamsContent);
                    }

                    tableLayoutRMNamen.addView(tr, rowParams);
                  } // end all users within status
                  // RM Count
                  final TextView tv = new TextView(context);
                  tv.setText(String.valueOf(con.length));
                  tv.setBackgroundColor(eu1);
                  tv.setTextSize(20);
                  tv.setPadding(3, 8, 3, 8);
                  tv.setGravity(Gravity.CENTER);
                  tv.setTypeface(tv.getTypeface(), Typeface.BOLD);
                  tv.setVisibility(View.VISIBLE);

                  tableLayoutRM.addView(tv, rowParamsOther);
                  break;
                }
              } // each answer (status on message)

              // add empty status if <6 and no count and no name
              if (statuses.size() < 6 && !skipOutside)
              {
                final Status statusObject = bestandsdaten.getStatusWithID(status.id, cluster);
                final TextView tv = new TextView(context);
                tv.setText(String.valueOf(0));
                tv.setBackgroundColor(statusObject.colorHex);
                tv.setTextSize(20);
                tv.setGravity(Gravity.CENTER);
                tv.setPadding(3, 8, 3, 8);
                tv.setTypeface(tv.getTypeface(), Typeface.BOLD);
                tv.setVisibility(View.VISIBLE);

                tableLayoutRM.addView(tv, rowParamsOther);
              }

            } // each status

          } else if (mAlarmitem.answereredCount != null && (consumer.access.alarmFields.responseCount == 2 ||
                  (consumer.access.alarmFields.responseCount == 1 && mAlarmitem.editable)))
          { // only counts
            final LinearLayout.LayoutParams otherParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);

            for (final Status status : statuses)
            {
              boolean skip_rm = false;
              for (final UCRAnswereredCount answer : mAlarmitem.answereredCount)
              {
                if (status.getId() == answer.statusID)
                {
                  skip_rm = true;

                  final Status statusObject = bestandsdaten.getStatusWithID(answer.statusID, cluster);
                  final int eu1 = statusObject.colorHex;
                  final TextView tv = new TextView(context);
                  tv.setText(answer.amount);
                  tv.setBackgroundColor(eu1);
                  tv.setTextSize(20);
                  tv.setPadding(3, 8, 3, 8);
                  tv.setGravity(Gravity.CENTER);
                  tv.setTypeface(tv.getTypeface(), Typeface.BOLD);
                  tableLayoutRM.addView(tv, otherParams);
                  break;
                }
              } // count-entries
              // add empty status if <6 and no count
              if (statuses.size() < 6 && !skip_rm)
              {
                final Status statusObject = bestandsdaten.getStatusWithID(status.id, cluster);
                final TextView tv = new TextView(context);
                tv.setText(String.valueOf(0));
                tv.setBackgroundColor(statusObject.colorHex);
                tv.setTextSize(20);
                tv.setGravity(Gravity.CENTER);
                tv.setPadding(3, 8, 3, 8);
                tv.setTypeface(tv.getTypeface(), Typeface.BOLD);
                tv.setVisibility(View.VISIBLE);

                tableLayoutRM.addView(tv, otherParams);
              }
            } // status


          } else
          {
            Logger.log(TAG, Log.ERROR, mAlarmitem.answereredCount != null ?
                    mAlarmitem.answereredCount.size() + " answeredcount != null, count "
                            + consumer.access.alarmFields.responseCount
                    : "answeredCount == null");
          }

        } else
        {
          Logger.log(TAG, Log.ERROR, "tableLayoutRM = null!");
        }

      } else
      { // must not see rm
        Logger.log(TAG, Log.DEBUG, consumer.access.alarmFields.responseNames + (mAlarmitem.editable ? " editable " : " not editable "));
      }

      final UCR tempUCR = bestandsdaten.getCentralUCR(mUcr);
      if ((mAlarmitem.editable || consumer.access.alarmActions.report) && tempUCR != null)
      {
        // activate details-edit dialog
        detailsIB.setVisibility(View.VISIBLE);
        detailsIB.setImageResource(R.drawable.ic_more_vert_white_24dp);
        if (!tempUCR.isSuper())
        {
          detailsIB.setOnClickListener(v -> showBottomDialog(context));
        } else
        {
          detailsIB.setOnClickListener(v -> {
            final Context context1 = getContext();

            new AlertDialog.Builder(context1, R.style.DivAlertDialog)
                    .setTitle(context1.getString(R.string.msgDetails_super_title))
                    .setMessage(context1.getString(R.string.msgDetails_super_message))
                    .setPositiveButton(context1.getString(R.string.msgDetails_super_yes), null)
                    .create().show();
          });
        }
      } else
      {
        // deactivate details-edit dialog
        detailsIB.setVisibility(View.INVISIBLE);
      }

      final boolean bool = mAlarmitem.messageChannel;
      if (bool)
      {
        chatButton.setVisibility(View.VISIBLE);

        try // chatbutton assign mc
        {
          final Messengerchannelobject mc = bestandsdaten.getCentralMCobject(bestandsdaten.activeUCR);
          if (mc == null || mc.messengerchannels == null || mc.messengerchannels.length < 1)
          {
            Logger.log(TAG, Log.ERROR, "chatbutton centramMCObject");
            chatButton.setText(R.string.messenger);
          } else
          {
            Logger.log(TAG, Log.DEBUG, "mc.length: " + mc.messengerchannels.length);
            final Messengerchannel mcEntry = mc.getMessengerchannel(mAlarmitem.messageChannelID);
            if (mcEntry == null)
            {
              Logger.log(TAG, Log.ERROR, "chatbutton messengernull");
              chatButton.setText(R.string.messenger);
            } else
            {
              final int messageCountAssign = mcEntry.messageCount;
              if (messageCountAssign == 1)
              {
                chatButton.setText(R.string.messenger_one_item);
              } else
              {
                chatButton.setText(getString(R.string.messenger_items, messageCountAssign));
              }
            }
          }
        } catch (Exception ee)
        {
          Logger.log(TAG, Log.ERROR, "chatbutton  " + ee);
          Sentry.captureException(ee);
        }
        chatButton.setOnClickListener(v -> {
          final FragmentManager fragMan = getFragmentManager();
          final FragmentTransaction fTrans = fragMan.beginTransaction();
          final Fragment prev = fragMan.findFragmentByTag("MESSENGER_TAG");
          if (prev != null)
          {
            fTrans.remove(prev);
          }
          fTrans.addToBackStack(null);

          final DialogFragment msgFrag = MessageDetailFragment.newInstance(mAlarmitem.messageChannelID);
          msgFrag.show(fTrans, "MESSENGER_TAG");
        });
      }// chatbutton visible
      else
      {
        chatButton.setVisibility(View.GONE);
      }


      // Create an Attachment
      attachmentSetup( mAlarmitem);

      if (consumer.access.alarmFields.author == 2 || (consumer.access.alarmFields.author == 1 && mAlarmitem.editable))// author
      {
        String authorString = "";
        if (mAlarmitem.authorID == 0)
        {
          authorString = getString(R.string.msg_author, getString(R.string.msg_system));
          author.setVisibility(View.VISIBLE);
          author.setText(authorString);
        } else if (mAlarmitem.authorID > 0)
        {
          if (crossUnitMeta != null)
          {
            authorString = cluster.getConsumerName(mAlarmitem.authorID, crossUnitMeta);
          } else
          {
            authorString = cluster.getConsumerName(mAlarmitem.authorID);
          }

          if (authorString.isEmpty())
          {
            author.setVisibility(View.GONE);
          } else
          {
            author.setVisibility(View.VISIBLE);
            authorString = getString(R.string.msg_author, authorString);
            author.setText(authorString);
          }
        } else
        {
          author.setVisibility(View.GONE);
        }
      } else
      {
        author.setVisibility(View.GONE);
      }

      //****************Notification-type
      final int notificationTypeEntry = mAlarmitem.notificationType;
      switch (notificationTypeEntry)
      {
        case 1:
          notificationType.setText(R.string.notificationtype_pro);
          notificationType.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_baseline_supervisor_account_24, 0, 0, 0);
          break;
        case 3:
          notificationType.setText(R.string.notificationtype_group);
          notificationType.setCompoundDrawablesWithIntrinsicBounds(R.drawable.folder_shared, 0, 0, 0);
          break;
        case 4:
          notificationType.setText(R.string.notificationtype_users);
          notificationType.setCompoundDrawablesWithIntrinsicBounds(R.drawable.account_group, 0, 0, 0);
          break;
        default:
          notificationType.setText(R.string.notificationtype_all);
          notificationType.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
          break;
      }

      if (consumer.access.crossUnit)
      {
        Log.i(TAG, "CrossUnit!");
        LinearLayout.LayoutParams rowParamsCrossUnit;
        if (consumer.access.crossUnitFieldsAlarm.recipients && crossUnitMeta != null)
        {
          clusterDetail.setVisibility(View.VISIBLE);

          clusterRow.setOnClickListener(detailOnClickListener);
          groupDetail.setVisibility(View.VISIBLE);
          TableRow.LayoutParams params = (TableRow.LayoutParams) groups.getLayoutParams();
          params.span = 1;
          groups.setLayoutParams(params);
          clusterTV.setLayoutParams(params);
          if (crossUnitMeta.vehicleHashMap != null && crossUnitMeta.vehicleHashMap.isEmpty() == false)
          {

            vehicleDetail.setVisibility(View.VISIBLE);
            vehicles.setLayoutParams(params);
            vehicleRow.setOnClickListener(detailOnClickListener);
          } else
          {
            vehicleDetail.setVisibility(View.GONE);
          }
          groupRow.setOnClickListener(detailOnClickListener);
        } else
        {
          clusterDetail.setVisibility(View.GONE);
          groupDetail.setVisibility(View.GONE);
          vehicleDetail.setVisibility(View.GONE);
          TableRow.LayoutParams params = (TableRow.LayoutParams) groups.getLayoutParams();
          params.span = 2;
          groups.setLayoutParams(params);
          clusterTV.setLayoutParams(params);
          vehicles.setLayoutParams(params);

        }
        //****************Dynamic Row weight adjustment
        rowParamsCrossUnit = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 2f);
        // crossRM visible
        if (consumer.access.crossUnitFieldsAlarm.responseCount || consumer.access.crossUnitFieldsAlarm.responseNames)
        {
          crossOwn.setVisibility(View.VISIBLE);
          crossTotal.setVisibility(View.VISIBLE);
          crossRM.setVisibility(View.VISIBLE);
          final JSONObject crrm = mAlarmitem.crossUnitUcrAnsweredcountByCluster;

          if (crrm != null)
          {
            final HashMap<String, Integer> togetherCU = UCRAnswereredCount.getCrossUnitUcrAnsweredCountTogether(crrm);
            // own statuses
            int totalCount = 0;
            final Iterator<Map.Entry<String, Integer>> iterator = togetherCU.entrySet().iterator();
            while (iterator.hasNext())
            {
              final Map.Entry<String, Integer> entry = iterator.next();
              final int answerID;
              try
              {
                answerID = Integer.parseInt(entry.getKey());
              } catch (final NumberFormatException nfe)
              {
                Logger.log(TAG, Log.ERROR, "cro nfe " + nfe);
                Sentry.captureException(nfe);
                continue;
              }

              for (final Status status : statuses)
              {
                if (status.getId() == answerID)
                {

                  final Status statusObject = bestandsdaten.getStatusWithID(answerID, cluster);
                  final int eu1 = statusObject.colorHex;
                  final TextView amountTV = new TextView(context);
                  final String countString = String.valueOf(entry.getValue());
                  totalCount += entry.getValue();
                  amountTV.setText(countString);
                  amountTV.setBackgroundColor(eu1);
                  amountTV.setTextSize(20);
                  amountTV.setPadding(3, 8, 3, 8);
                  amountTV.setGravity(Gravity.CENTER);
                  amountTV.setTypeface(amountTV.getTypeface(), Typeface.BOLD);
                  crossRM.addView(amountTV, rowParamsCrossUnit);
                  // remove from answer list
                  iterator.remove();
                  break;
                }
              }
            }
            Logger.log(TAG, Log.DEBUG, "after status_rm, cross left: " + togetherCU.size());
            // foreign statuses
            if (crossUnitMeta != null && crossUnitMeta.statuses != null && !crossUnitMeta.statuses.isEmpty())
            { // crossUnit exists and has statuses
              for (final Map.Entry<String, Integer> entry : togetherCU.entrySet())
              {
                final int answerID;
                try
                {
                  answerID = Integer.parseInt(entry.getKey());
                } catch (final NumberFormatException nfe)
                {
                  Logger.log(TAG, Log.ERROR, "cro nfe " + nfe);
                  Sentry.captureException(nfe);
                  continue;
                }
                for (final Status status : crossUnitMeta.statuses)
                {
                  if (status.getId() == answerID)
                  {

                    final TextView amountTV = new TextView(context);
                    final String countString = String.valueOf(entry.getValue());
                    totalCount += entry.getValue();
                    amountTV.setText(countString);
                    amountTV.setBackgroundColor(bestandsdaten.getColor(status.colorID));
                    amountTV.setTextSize(20);
                    amountTV.setPadding(3, 8, 3, 8);
                    amountTV.setGravity(Gravity.CENTER);
                    amountTV.setTypeface(amountTV.getTypeface(), Typeface.BOLD);
                    crossRM.addView(amountTV, rowParamsCrossUnit);
                    break;
                  }
                }
              }
            } else
            {
              Logger.log(TAG, Log.WARN, crossUnitMeta == null ? "crossUnitMetal null for togetherCU "
                      : crossUnitMeta.statuses == null ? "crossUnitMeta.statuses == null  for togetherCU "
                      : crossUnitMeta.statuses.size() + "  for togetherCU");
            }
            // total Overall column
            rowParamsCrossUnit.weight = 1;
            //RM Count
            final TextView tv = new TextView(context);
            tv.setText(String.valueOf(totalCount));
            // total answers cross Unit
            tv.setPaintFlags(tv.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            tv.setTextSize(20);
            tv.setGravity(Gravity.CENTER);
            tv.setPadding(3, 8, 3, 8);
            tv.setTypeface(tv.getTypeface(), Typeface.BOLD);
            tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_chevron_right_white_36dp, 0);
            tv.setVisibility(View.VISIBLE);
            tv.setOnClickListener(new AlarmDetailFragmentDialogClickListener(this, consumer, 0));
            crossRM.addView(tv, rowParamsCrossUnit);
          } else
          {
            Logger.log(TAG, Log.ERROR, "crossRM crossUnitUCrAnsweredCountbycluster == null");
          }
        } else
        {
          // crossRM headers hidden
          crossOwn.setVisibility(View.INVISIBLE);
          crossTotal.setVisibility(View.INVISIBLE);
        }
      } else
      { // CrossUnit false
        Logger.log(TAG, Log.WARN, " CU: centralUser.access.crossUnit false");
        crossRM.setVisibility(View.GONE);
        crossOwn.setVisibility(View.GONE);
        crossTotal.setVisibility(View.GONE);
        {
          clusterDetail.setVisibility(View.GONE);
          groupDetail.setVisibility(View.GONE);
          vehicleDetail.setVisibility(View.GONE);
          TableRow.LayoutParams params = (TableRow.LayoutParams) groups.getLayoutParams();
          params.span = 2;
          groups.setLayoutParams(params);
          clusterTV.setLayoutParams(params);
          vehicles.setLayoutParams(params);
        }

      }

    } catch (final Exception e)
    {
      Logger.log(TAG, Log.ERROR, "super error: " + e, e);
    }
  }

  @Override
  public void onAttach(@NonNull final Context context)
  {
    super.onAttach(context);
    if (context instanceof OnMsgFragmentInteractionListener)
    {
      mListener = (OnMsgFragmentInteractionListener) context;
    } else
    {
      throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
    }
  }

  @Override
  public void onCreate(final Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    final Bundle bundle = this.getArguments();
    if (bundle != null)
    {
      mAlarmID = getArguments().getInt("alarmID");
      mUcr = bundle.getInt("ucr");
      if (bundle.containsKey("message_channel_id"))
      {
        mMsgChannelID= bundle.getInt("message_channel_id");
      }
    } else
    {
      Logger.log(TAG, Log.ERROR, "GetArguments == null");
    }

    activityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            result -> {});
  }

  @Override
  public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
  {
    final WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
    if (getActivity() != null && getActivity().getWindow() != null)
    {
      getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    this.size = new Point();
    wm.getDefaultDisplay().getSize(size);
    Logger.log(TAG, Log.DEBUG, "onCreateView");

    final View rootView = inflater.inflate(R.layout.fragment_alarm, container, false);

    customAnswerET = rootView.findViewById(R.id.customAnswerIT);
    customAnswerETL = rootView.findViewById(R.id.customAnswerIT_layout);
    customAnswerB = rootView.findViewById(R.id.customAnswerB);

    headerDate = rootView.findViewById(R.id.headerDate);
    closedIV = rootView.findViewById(R.id.closedIV);
    prioIV = rootView.findViewById(R.id.prioIV);
    vehicleRow = rootView.findViewById(R.id.vehicleRow);
    vehicles = rootView.findViewById(R.id.vehicle);
    clusterRow = rootView.findViewById(R.id.clusterRow);
    groupRow = rootView.findViewById(R.id.groupRow);
    trAddressedUser = rootView.findViewById(R.id.trAddressedUser);

    countUP = rootView.findViewById(R.id.countUp);
    final AppCompatImageButton mapIB = rootView.findViewById(R.id.mapIB);
    mapIB.setOnClickListener(v -> showMap());

    final SharedPreferences pref = getActivity().getSharedPreferences("GeneralSettingsFragment", Context.MODE_PRIVATE);
    maptrip = pref.getBoolean(getString(R.string.key_maptrip), false);
    parallelMode = pref.getBoolean(getString(R.string.key_splitscreen), false);
    mapIB.setImageResource(maptrip ? R.drawable.ic_maptrip : R.drawable.ic_map_marker_white_24dp);

    prio = rootView.findViewById(R.id.prio);
    closed = rootView.findViewById(R.id.closed);
    responseButtonView = rootView.findViewById(R.id.responsebuttonsView);

    adressRow = rootView.findViewById(R.id.addressRow);
    adressRow.setOnClickListener(v -> showMap());
    detailsIB = rootView.findViewById(R.id.detailsIB);
    final AppCompatImageButton backIB = rootView.findViewById(R.id.backIB);
    backIB.setOnClickListener(v -> requireActivity().getOnBackPressedDispatcher().onBackPressed());

    leftTV = rootView.findViewById(R.id.leftIB);
    rightTV = rootView.findViewById(R.id.rightIB);
    tableLayoutRM = rootView.findViewById(R.id.rmTable);
    tableLayoutRMNamen = rootView.findViewById(R.id.rmTableNamen);
    chatButton = rootView.findViewById(R.id.chatbutton);
    hiddenRow = rootView.findViewById(R.id.hiddenRow);
    hiddenTV = rootView.findViewById(R.id.hidden);
    foreignRow = rootView.findViewById(R.id.foreignRow);
    foreignTV = rootView.findViewById(R.id.foreign);
    crossOwn = rootView.findViewById(R.id.headerCrossOwn);
    crossTotal = rootView.findViewById(R.id.headerCrossTotal);

    crossRM = rootView.findViewById(R.id.rmTableCross);
    vehicleDetail = rootView.findViewById(R.id.vehicleDetailIV);
    notificationType = rootView.findViewById(R.id.tvNotificationType);
    reportingHeader = rootView.findViewById(R.id.reportTV);
    reportingTV = rootView.findViewById(R.id.report);


    setupViews(rootView);

    fill();
    return rootView;
  }

  @Override
  public void onDestroy()
  {
    super.onDestroy();
    try
    {
      if(getContext() != null)
      {
        getContext().unregisterReceiver(refreshReceiver);
      }
    } catch (final IllegalArgumentException iae)
    {
      Logger.log(TAG, Log.DEBUG, " onStop IAEx: " + iae);
    }
    activityResultLauncher = null;
  }

  @Override
  public void onDetach()
  {
    super.onDetach();
    mListener = null;
  }

  @Override
  public void onResume()
  {
    super.onResume();
    Logger.log(TAG, Log.DEBUG, "onResume");

    final IntentFilter filter = new IntentFilter();
    filter.addAction("ACTION_NEW_DATA");

    Context thisContext = getContext();

    if (thisContext != null)
    {
      ContextCompat.registerReceiver(thisContext, refreshReceiver, filter, null, null, ContextCompat.RECEIVER_NOT_EXPORTED);
    }
    fill();
  }

  @Override
  public void onViewCreated( @NonNull final View view, @Nullable final Bundle savedInstanceState)
  {
    super.onViewCreated(view, savedInstanceState);
    if(mMsgChannelID> 0 && bestandsdaten != null)
    {
      final FragmentManager fragMan = getFragmentManager();
      final FragmentTransaction fTrans = fragMan.beginTransaction();
      final Fragment prev = fragMan.findFragmentByTag("MESSENGER_TAG");
      if (prev != null)
      {
        fTrans.remove(prev);
      }
      fTrans.addToBackStack(null);

      final DialogFragment msgFrag = MessageDetailFragment.newInstance(mMsgChannelID);
      msgFrag.show(fTrans, "MESSENGER_TAG");

    }
  }



  // URL that marks the alarm as read
  public String readActionUrl(final int id, final int ucr)
  {
    final Bestandsdaten bestandsdaten = Bestandsdaten.getInstance(getContext(), false);
    if (bestandsdaten.multipleUCR)
    {
      return "https://app.alerting.example/api/v2/alarms/read?ucr=" + ucr + "&id=" + id;
    }else
    {
      return "https://app.alerting.example/api/v2/alarms/read?id=" + id;
    }
  }


  public void sendCustomAnswer()
  {
    try
    {
      ((MainActivity) getActivity()).observeSetRM(String.valueOf(customAnswerET.getText()), mUcr, mAlarmID, mAlarmitem.ucrSelfStatusId);
      final InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
      imm.hideSoftInputFromWindow(customAnswerET.getWindowToken(), 1);

    } catch (final NullPointerException npe)
    {
      Logger.log(TAG, Log.ERROR, "sendCustomAnswer " + npe);
      Sentry.captureException(npe);
    }
  }

  public void showMap()
  {
    if (adressUri != null)
    {
      Intent mapIntent = new Intent(Intent.ACTION_VIEW);
      mapIntent.setData(adressUri);
      if(parallelMode && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N )
      {
        Log.i(TAG, "paralell");

        mapIntent.addFlags(Intent.FLAG_ACTIVITY_LAUNCH_ADJACENT | Intent.FLAG_ACTIVITY_NEW_TASK);
      }

      final Context context = getActivity();
      if (maptrip)
      {
        try
        {
          startActivity(mapIntent);
        } catch (final Exception ex)
        {
          Logger.log(TAG, Log.ERROR, "showMap() maptrip e " + ex);
          Toast.makeText(getContext(), ex.toString(), Toast.LENGTH_LONG).show();
        }

      } else if (context != null)
      {
        if (mapIntent.resolveActivity(context.getPackageManager()) != null)
        {
          startActivity(mapIntent);
        } else
        {
          Logger.log(TAG, Log.ERROR, "showMap() couldnt resolve activity!");
          Toast.makeText(getContext(), R.string.mapintent_no_app, Toast.LENGTH_LONG).show();
        }
      } else
      {
        Toast.makeText(getContext(), R.string.mapintent_no_fragmentactivity, Toast.LENGTH_LONG).show();
        Logger.log(TAG, Log.ERROR, "fragmentActivity == null!");
        Sentry.captureException(new DiveraNPException("fragmentactivity"));
      }
    }
  }

// ********************************** Subclasses

  public class RefreshReceiver extends BroadcastReceiver
  {
    public RefreshReceiver()
    {
      Logger.log(TAG,Log.DEBUG,"RefreshReceiver created");
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
      if(intent.getBooleanExtra("messages",false)){
        Logger.log(TAG,Log.DEBUG,"onReceive, refreshing Data!");
        fill();
      }else
      {
        Logger.log(TAG,Log.DEBUG,"onReceive, no S_MESSAGES");
      }
    }
  }

  /**
   * Loads the alarm from the server
   */
  public static class RequestMsgTask extends AsyncTask<Void, Void, JSONObject>
  {
    public final WeakReference<AlarmDetailFragment> activityReference;

    public final int mMsgID;
    public final int mUcr;
    public final ServiceHandler serviceHandler;
    public final Bestandsdaten bestandsdaten;

    public RequestMsgTask(final AlarmDetailFragment context)
    {
      Logger.log(TAG, Log.DEBUG, "RequestMsgTask");
      activityReference = new WeakReference<>(context);
      mMsgID = context.mAlarmID;
      mUcr = context.mUcr;
      serviceHandler = new ServiceHandler(context.getContext());
      bestandsdaten = Bestandsdaten.getInstance(context.getContext(), false);
    }

    @Override
    protected JSONObject doInBackground(final Void... args)
    {

      final ArrayList nameValuePairs = new ArrayList<>();
      final String url = "https://app.alerting.example/api/v2/alarms/" + mMsgID;

      final Pair<String, Integer> resp = serviceHandler.makeServiceCallWithParams(1, url, nameValuePairs);
      if (resp != null)
      {
        Logger.log(TAG, Log.DEBUG, resp.second + " " + (resp.first != null ? resp.first : "resp.first null"));

        if (resp.second == 200)
        {

          try
          {
            final JSONObject obj = new JSONObject(resp.first != null ? resp.first : "");
            if (obj.optBoolean("success", false))
            {
              final JSONObject dataObject = obj.getJSONObject("data");

              bestandsdaten.putItems(Bestandsdaten.Itemtype.ALARM, new JSONObject[]{dataObject}, mUcr);
              return dataObject;
            } else
            {
              Logger.log(TAG, Log.ERROR, "resp.first " + resp.first);
            }
          } catch (final JSONException e)
          {
            Sentry.captureException(e);
          }
        } // 200
        else
        {
          Logger.log(TAG, Log.ERROR, resp.second + " RequestItem response " + (resp.first != null ? resp.first : ""));
        }
      }
      else
      { // no connection
        Logger.log(TAG, Log.ERROR, "No Serverresponse!");
      }
      return null;
    }

    @Override
    protected void onPostExecute(final JSONObject obj)
    { // null or object

      final AlarmDetailFragment af = activityReference.get();
      try
      {
        if (af == null)
        {
          Logger.log(TAG, Log.ERROR, "RMT: fragment null");
          return;
        }
        if (af.isHidden() || af.getActivity() == null || af.getActivity().isFinishing())
        {
          Logger.log(TAG, Log.ERROR, "RMT: fragment finishing, but cancel first!");
          af.nDialog.cancel();
          return;
        }
      } catch (final Exception e)
      {
        Logger.log(TAG,6,"FMT null/ e: "+e,e);
        return;
      }

      af.nDialog.cancel();

      if (obj == null)
      {
        // server response is an error, no response or not authorized for message
        af.title.setText(R.string.adf_errortoast_item);
        Logger.log(TAG, Log.ERROR, "mAlarmitem not found: " + mMsgID);

        Toast.makeText(af.getContext(), R.string.adf_errortoast_item, Toast.LENGTH_LONG).show();
        // close activity
        if (!af.isStateSaved())
        {
          af.getActivity().getOnBackPressedDispatcher().onBackPressed();
        }
        else
        {
          Logger.log(TAG, Log.ERROR, "fragment state is saved!");
        }
      } else
      {
        try
        {
          af.retrievedItem = new Alarmitem(obj);
        } catch (final JSONException jsone)
        {
          Logger.log(TAG, Log.ERROR, jsone.toString());
        }
        //Fill UI again
        af.fill();
      }
    }
  } // end RequestMsgTask

  /**
   * Marks the alarm as read on the server
   */
  public class Action extends AsyncTask<String, Void, Integer>
    {

      public final Alarmitem alarmitem;
      public final Context context;
      public final int method = 2;

      public Action(final Alarmitem item, final Context context)
      {
        this.alarmitem = item;
        this.context = context;
      }

      @Override
      protected Integer doInBackground(final String... urls)
      {
        int r = 199;
        for (final String url : urls)
        {
          final Pair<String, Integer> resp = new ServiceHandler(context).makeServiceCall(method, url);
          Logger.log(TAG, Log.DEBUG, resp.second + " " + resp.first);
          if (r < 201)
          {
            r = resp.second;
          }
        }
        return r;
      }

      @Override
      protected void onPostExecute(final Integer integer)
      {
        if (integer == 200)
        {
          //Setting the Item as read
          if (alarmitem != null)
          {
            alarmitem.unread = false;
            if (mListener != null)
            {
              mListener.read(Bestandsdaten.Itemtype.ALARM);
            }
          } else
          {
            Logger.log(TAG, Log.ERROR, "alarmitem null on post");
            Sentry.captureException(new NullPointerException("alarmitem!"));
          }

          if (isAdded())
          {
            fill();
          } else
          {
            Logger.log(TAG, Log.ERROR, "Action post execute: not attached to Activity");
          }
        }
      }


    }

  public class StatusOnClick implements View.OnClickListener
  {
    @Override
    public void onClick(final View v)
    {
      ResponseButton rb = (ResponseButton) v;
      if(!rb.isSelected()) { rb.setSelected(true);}
      ((MainActivity) getActivity()).observeSetRM(String.valueOf(customAnswerET.getText()), mUcr, mAlarmID, rb.getStatusID());
    }
  }

  public class AlarmBottomDialog extends BottomSheetDialog
  {

    public AlarmBottomDialog(final Context c)
    {
      super(c);
    }
  }
}
