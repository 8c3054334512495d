/*
 * Shows one message of a given ucr, taken from the cached Bestandsdaten lists or fetched from the
 * server when it is not cached. onCreateView binds the views and calls fill, which either renders
 * the message or starts RequestMsgTask; that task caches the fetched data, sets retrievedItem and
 * calls fill again. When a shown message is unread, fill also starts an Action that reports it as
 * read and calls fill once more on a 200 response. RefreshReceiver, registered in onResume and
 * unregistered in onDestroy, re-runs fill on matching broadcasts, and horizontal swipes click the
 * neighbour buttons.
 */
package com.norvivan.androidapp.activity.home;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.norvivan.androidapp.Bestandsdaten;
import com.norvivan.androidapp.R;
import com.norvivan.androidapp.activity.messages.AbstractDetailFragment;
import com.norvivan.androidapp.adapter.CustomnoteAdapter;
import com.norvivan.androidapp.helper.Logger;
import com.norvivan.androidapp.listener.OnMsgFragmentInteractionListener;
import com.norvivan.androidapp.models.Cluster;
import com.norvivan.androidapp.models.DMitem;
import com.norvivan.androidapp.models.DMobject;
import com.norvivan.androidapp.models.UCR;
import com.norvivan.androidapp.service.ServiceHandler;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import io.sentry.Sentry;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class DMDetailFragment extends Fragment implements CustomnoteAdapter.AdapterCallback {
    /**
     * Created once with the fragment, so the same instance is registered in onResume and
     * unregistered in onDestroy.
     */
    public final RefreshReceiver refreshReceiver = new RefreshReceiver();
    /**
     * Read from the arguments in onCreate; fill treats an id of 0 or less as invalid and leaves
     * the screen.
     */
    public int mMsgID;
    public int mUcr;
    /**
     * Bound in onCreateView; fill writes these directly, so fill needs them bound first.
     */
    public TextView header, author, message, messageTV, leftIB, rightIB, title, clusterTV;
    public Button action;
    public AppCompatImageButton detailsIB;
    /**
     * Set in onAttach from the host and cleared in onDetach; Action.onPostExecute checks it for
     * null before use.
     */
    public OnMsgFragmentInteractionListener mListener;
    /**
     * Created by fill only when the message has to be fetched; RequestMsgTask cancels it when the
     * fetch ends.
     */
    public ProgressDialog nDialog;
    /**
     * Item built by RequestMsgTask from the server response; fill uses it only when the cached
     * list lacks mMsgID and its id matches.
     */
    public DMitem retrievedItem;
    /**
     * Neighbour ids set by fill for the arrow buttons, 0 meaning no neighbour; being static, they
     * are shared by every instance of this fragment.
     */
    public static int prevMsgID , nextMsgID;


    /**
     * Stores the message id under the key newsID and the ucr under ucr; onCreate reads them back
     * under the same keys.
     */
    public static DMDetailFragment newInstance(int msgID, int ucr) {
        Logger.log("DMDetailFragment", Log.DEBUG,"newInstance: " + msgID);
        DMDetailFragment fragment = new DMDetailFragment();
        Bundle args = new Bundle();
        args.putInt("newsID", msgID);
        args.putInt("ucr", ucr);
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * Renders message mMsgID of ucr mUcr, or starts loading it. The central DMobject and Cluster
     * for mUcr must both exist, otherwise a toast is shown and back navigation runs. Because fill
     * runs again after loading, after a read report and on refresh broadcasts, each branch below
     * re-sets text, visibility and listeners of the views it touches.
     */
    public void fill() {
        Logger.log("DMDetailFragment", Log.DEBUG,"DMDF: fill()");
        if (mMsgID > 0) {
            Bestandsdaten bestandsdaten = Bestandsdaten.getInstance(getContext(), false);
            DMobject mDMobject = bestandsdaten.getCentralDMobject(mUcr);
            Cluster mCluster = bestandsdaten.getCentralCluster(mUcr);

            if (mDMobject == null || mCluster == null) {
                Logger.log("DMDetailFragment", Log.ERROR,"centralnewsobject not found: " + mUcr);
                Toast.makeText(getContext(), R.string.ndf_errortoast_cluster, Toast.LENGTH_LONG).show();
                requireActivity().getOnBackPressedDispatcher().onBackPressed();
                return;
            }
            int diveraID = mDMobject.ucr;
            String sCluster = mCluster.name;

            // Look up the message in the cached list, fall back to a freshly loaded one
            DMitem mDMitem = null;
            if (mDMobject.dMitems != null)
                for (DMitem item : mDMobject.dMitems)
                    if (item != null && item.id == mMsgID) {
                        mDMitem = item;
                        break;
                    }
            // A retrievedItem with another id is ignored, so an item fetched for an earlier
            // message is never shown for this one.
            if (mDMitem == null && retrievedItem != null && retrievedItem.id == mMsgID)
                mDMitem = retrievedItem;

            if (mDMitem != null) {
                // Effectively final copy for the click lambdas below, which read the item at click
                // time.
                final DMitem shownItem = mDMitem;

                String msgText = mDMitem.text;

                int authorID = mDMitem.authorId;
                String msgTitle = mDMitem.title;

                int mDMitemID = mDMitem.id;

                // The read request starts first, then the in-memory flag is cleared and the cached
                // JSON copy gets new=false through putItems.
                if (mDMitem.unread) {
                    Logger.log("DMDetailFragment", Log.DEBUG,"unread");
                    Action action = new Action(mDMitem);
                    boolean mMultipleUCR = Bestandsdaten.getInstance(getContext(), false).multipleUCR;
                    // When multipleUCR is set, the ucr from the DMobject is appended as a query
                    // parameter to the read request.
                    String murl = mMultipleUCR
                            ? "https://app.alerting.example/api/v2/direct-messages/read/" + mDMitemID + "?ucr=" + diveraID
                            : "https://app.alerting.example/api/v2/direct-messages/read/" + mDMitemID;
                    action.execute(murl);
                    AbstractDetailFragment.cancelPush(mUcr, mMsgID, 8, getContext());

                    mDMitem.unread = false;

                    // An item id of 0 skips the cache update; any exception while updating resets
                    // the pull timestamp to 0.
                    if (mDMitemID > 0)
                        try {
                            JSONObject mDMObj = bestandsdaten.getItemObject(Bestandsdaten.Itemtype.DM, mDMitemID, diveraID);
                            if (mDMObj == null)
                                Logger.log("DMObject", Log.ERROR,"updateDMitem: json object null " + mDMitemID);
                            else {
                                mDMObj.put("new", false);
                                bestandsdaten.putItems(Bestandsdaten.Itemtype.DM, new JSONObject[]{mDMObj}, diveraID);
                            }
                        } catch (Exception e) {
                            Logger.log("DMObject", Log.ERROR,"1-1: " + e);
                            bestandsdaten.setPullTimestamp(0);
                        }
                    else
                        Logger.log("DMObject", Log.ERROR,"updateDMitem: itemID = 0");
                }
                // Header shows the formatted date and the title on two lines, using the platform
                // line separator.
                header.setText(Bestandsdaten.diveraDateFormat.format(mDMitem.date) + System.getProperty("line.separator") + msgTitle);
                title.setText(msgTitle);
                UCR mUCR = bestandsdaten.getCentralUCR(mUcr);
                // Prefers the ucr short name when it is non-blank, else the cluster short name;
                // cluster Nord with ucr short name N shows Nord (N).
                if (mUCR != null && mUCR.shortname != null && !mUCR.shortname.trim().isEmpty()) {
                    clusterTV.setText(sCluster + " (" + mUCR.shortname + ")");
                } else
                    clusterTV.setText(sCluster + " (" + mCluster.shortname + ")");
                // The button passes actionLink to the listener's openArticle only when
                // actionInternal is false; for internal actions a click does nothing.
                if (mDMitem.action) {
                    action.setVisibility(View.VISIBLE);
                    action.setText(mDMitem.actionTitle);
                    action.setOnClickListener(v -> {
                        if (!shownItem.actionInternal) {
                            mListener.openArticle(false, Uri.parse(shownItem.actionLink));
                        }
                    });
                } else
                    action.setVisibility(View.GONE);
                // The author line appears only for positive author ids, with the name resolved
                // through the cluster.
                if (authorID > 0) {
                    author.setVisibility(View.VISIBLE);
                    String italic = mCluster.getConsumerName(authorID);
                    author.setText(getString(R.string.msg_author, italic));
                } else
                    author.setVisibility(View.GONE);
                // An empty text hides both the message view and its label view.
                if (msgText.isEmpty()) {
                    message.setVisibility(View.GONE);
                    messageTV.setVisibility(View.GONE);
                } else {
                    message.setVisibility(View.VISIBLE);
                    message.setText(msgText);
                    messageTV.setVisibility(View.VISIBLE);
                }
                // Editable items open the delete sheet; others get a MucrFragmentClickListener
                // with code 1, and the button is visible in both cases.
                if (mDMitem.editable) {
                    detailsIB.setVisibility(View.VISIBLE);
                    detailsIB.setImageResource(R.drawable.ic_more_vert_white_24dp);
                    detailsIB.setOnClickListener(v -> {
                        DeleteDialog(shownItem);
                    });
                } else {
                    detailsIB.setVisibility(View.VISIBLE);
                    detailsIB.setOnClickListener(new MucrFragmentClickListener(this, 1));
                }

                Context ctx = getContext();
                // left and right arrows to the neighbouring messages
                if (mDMobject.dMitems != null)
                    for (int i = 0; i < mDMobject.dMitems.length; i++) {
                        // Only the entry equal to mMsgID sets the arrows. Example: ids [10, 11,
                        // 12] with mMsgID 11 at index 1 give prevMsgID 10 and nextMsgID 12, each
                        // button showing that neighbour's date and title.
                        if (mDMobject.dMitems[i] != null && mDMobject.dMitems[i].id == mMsgID) {
                            // At index 0, or when the previous entry is null, prevMsgID becomes 0
                            // and the left button shows the close text, arrow icon and listener
                            // code 4.
                            if (i != 0 && mDMobject.dMitems[i - 1] != null) {
                                prevMsgID = mDMobject.dMitems[i - 1].id;
                                leftIB.setOnClickListener(new MucrFragmentClickListener(this, 5));
                                Drawable left = AppCompatResources.getDrawable(ctx, R.drawable.ic_chevron_left_white_24dp);
                                leftIB.setCompoundDrawablesWithIntrinsicBounds(left, null, null, null);
                                leftIB.setText(Bestandsdaten.diveraDateFormat.format(mDMobject.dMitems[i - 1].date) +
                                        "\n" + mDMobject.dMitems[i - 1].title);
                            } else {
                                prevMsgID = 0;
                                leftIB.setOnClickListener(new MucrFragmentClickListener(this, 4));
                                leftIB.setText(R.string.df_close_start);
                                Drawable left = AppCompatResources.getDrawable(ctx, R.drawable.ic_arrow_left_white_24dp);
                                leftIB.setCompoundDrawablesWithIntrinsicBounds(left, null, null, null);
                            }
                            // A first entry without a valid next one hides the right button but
                            // keeps its space; a later last entry, such as 12 above, sets
                            // nextMsgID 0 and shows a close button with listener code 6.
                            if (i + 1 != mDMobject.dMitems.length && mDMobject.dMitems[i + 1] != null) {
                                nextMsgID = mDMobject.dMitems[i + 1].id;
                                rightIB.setVisibility(View.VISIBLE);
                                rightIB.setOnClickListener(new MucrFragmentClickListener(this, 7));
                                Drawable right = AppCompatResources.getDrawable(ctx, R.drawable.ic_chevron_right_white_24dp);
                                rightIB.setCompoundDrawablesWithIntrinsicBounds(null, null, right, null);
                                rightIB.setText(Bestandsdaten.diveraDateFormat.format(mDMobject.dMitems[i + 1].date) +
                                        "\n" + mDMobject.dMitems[i + 1].title);
                            } else if (i == 0) {
                                rightIB.setVisibility(View.INVISIBLE);
                            } else {
                                nextMsgID = 0;
                                rightIB.setVisibility(View.VISIBLE);
                                rightIB.setOnClickListener(new MucrFragmentClickListener(this, 6));
                                rightIB.setText(R.string.df_close_start);
                                Drawable right = AppCompatResources.getDrawable(ctx, R.drawable.ic_close_white_24dp);
                                rightIB.setCompoundDrawablesWithIntrinsicBounds(null, null, right, null);
                            }
                        }
                    }
                else
                    Logger.log("DMDetailFragment", Log.ERROR,"newsitems == null");
            } else {
                // Not found locally: a cancelable spinner is shown while RequestMsgTask loads the
                // item; the task holds this fragment only through a weak reference, and every
                // field it reads is set before execute.
                nDialog = new ProgressDialog(getContext(), R.style.DivProgressDialog);
                nDialog.setMessage(getString(R.string.newsdetail_loading_message));
                nDialog.setTitle(getString(R.string.newsdetail_loading_title));
                nDialog.setIndeterminate(false);
                nDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                nDialog.setCancelable(true);
                nDialog.show();
                RequestMsgTask mRequestItemTask = new RequestMsgTask();
                Logger.log("DMDetailFragment", Log.DEBUG,"RequestMsgTask");
                mRequestItemTask.activityReference = new WeakReference<>(this);
                mRequestItemTask.mMsgID = mMsgID;
                mRequestItemTask.mUcr = mUcr;
                mRequestItemTask.serviceHandler = new ServiceHandler(getContext());
                mRequestItemTask.bestandsdaten = Bestandsdaten.getInstance(getContext(), false);
                mRequestItemTask.execute();
            }
        } else {
            // An id of 0 or less cannot be shown, so the user gets a toast and is sent back.
            Logger.log("DMDetailFragment", Log.ERROR,"msgID == 0");
            Toast.makeText(getContext(), R.string.ndf_errortoast_id0, Toast.LENGTH_LONG).show();
            requireActivity().getOnBackPressedDispatcher().onBackPressed();
        }
    }


    /**
     * Reports a message as read on a background thread and re-renders on success; as an inner
     * class it uses the fragment's context, listener and fill.
     */
    public class Action extends AsyncTask<String, Void, Integer> {

        public final int method;
        public final DMitem dMitem;

        public Action(DMitem dMitem) {
            // method is always 2 and is passed unchanged to ServiceHandler.makeServiceCall.
            this.method = 2;
            this.dMitem = dMitem;

        }

        @Override
        public Integer doInBackground(String... urls) {
            // Starts at 199 and each response code overwrites it only while the stored value is
            // below 201, so the first code of 201 or more sticks, otherwise the last wins.
            // Responses 200 then 404 give 404; 404 then 200 also give 404. With no URLs or no
            // context it stays 199, which onPostExecute ignores.
            int tmpret = 199;
            for (String url : urls) {
                // A new ServiceHandler is built for each URL from the fragment's context.
                if (getContext() != null) {
                    ServiceHandler sh = new ServiceHandler(getContext());
                    // Making a request to url and getting response
                    Pair<String, Integer> resp;
                    resp = sh.makeServiceCall(method, url);
                    Logger.log("DMDetailFragment", Log.DEBUG, resp.second + " " + resp.first);
                    if (tmpret < 201)
                        tmpret = resp.second;
                } else if (getActivity() != null) {
                    ServiceHandler sh = new ServiceHandler(getContext());
                    // Making a request to url and getting response
                    Pair<String, Integer> resp;
                    resp = sh.makeServiceCall(method, url);
                    Logger.log("DMDetailFragment", Log.DEBUG, resp.second + " " + resp.first);
                    if (tmpret < 201)
                        tmpret = resp.second;
                } else {
                    Logger.log("DMDetailFragment", Log.ERROR, "context still null after GetActivity");
                }
            }
            return tmpret;
        }

        @Override
        public void onPostExecute(Integer result) {
            // Only exactly 200 counts; the listener is told a DM was read, and fill re-runs only
            // while the fragment is still added, so a detached fragment's views are not touched.
            if (result == 200) {
                if (dMitem != null) {
                    dMitem.unread = false;
                    if (mListener != null)
                        mListener.read(Bestandsdaten.Itemtype.DM);
                } else {
                    Logger.log("DMDetailFragment", Log.ERROR, "dmitem!");
                }

                if (isAdded()) {
                    fill();
                } else
                    Logger.log("DMDetailFragment", Log.ERROR, "not attached to Activity");
            }
        }
    }

    /**
     * Shows a bottom sheet from layout dm_bsd whose delete button flags the cached JSON copy with
     * deleted=true and writes it back through putItems for mUcr. editable is checked again at
     * click time, and non-editable items only get a toast. On an exception the pull timestamp is
     * reset to 0 and the delete toast still shows; every click dismisses the sheet.
     */
    private void DeleteDialog(DMitem DMitem) {
        DMDialog DMdialog = new DMDialog(getContext());
        DMdialog.setContentView(R.layout.dm_bsd);
        Button mdelete = DMdialog.findViewById(R.id.deleteBTN);
        assert mdelete != null;
        mdelete.setOnClickListener((v) -> {
            if (DMitem.editable) {
                try {
                    JSONObject mDMObj = Bestandsdaten.getInstance(getContext(), false).getItemObject(Bestandsdaten.Itemtype.DM, DMitem.id, mUcr);
                    if (mDMObj == null)
                        Logger.log("DMObject", Log.ERROR, "deleteDM: json object null " + DMitem.id);
                    else {
                        mDMObj.put("deleted", true);
                        Bestandsdaten.getInstance(getContext(), false).putItems(Bestandsdaten.Itemtype.DM, new JSONObject[]{mDMObj}, mUcr);
                    }
                } catch (Exception e) {
                    Logger.log("DMObject", Log.ERROR, "2: " + e);
                    Bestandsdaten.getInstance(getContext(), false).setPullTimestamp(0);
                }
                Toast.makeText(getContext(), R.string.dtv_deletetoast, Toast.LENGTH_LONG).show();
            } else
                Toast.makeText(getContext(), R.string.dtv_cantdeletetoast, Toast.LENGTH_LONG).show();
            DMdialog.dismiss();
        });
        DMdialog.show();
    }


    /**
     * Fetches one message by id on a background thread, caches it in Bestandsdaten and hands it to
     * the fragment. Being static with a weak fragment reference, it gets all its inputs through
     * public fields that must be set before execute.
     */
    public static class RequestMsgTask extends AsyncTask<Void, Void, JSONObject> {

        public ServiceHandler serviceHandler;
        public int mMsgID;
        public int mUcr;
        public Bestandsdaten bestandsdaten;
        public WeakReference activityReference;

        @Override
        public JSONObject doInBackground(Void... arg0) {
            ArrayList<Pair<String, String>> postparam = new ArrayList<>();
            // Request kind 1 with an empty parameter list; the ucr is not sent and is used only
            // when caching the result.
            Pair<String, Integer> resp = serviceHandler.makeServiceCallWithParams(1, "https://app.alerting.example/api/v2/direct-messages/" + mMsgID, postparam);
            if (resp == null) {
                Logger.log("DMDetailFragment", Log.ERROR, "Resp pair!");
                return null;
            } else {
                Logger.log("DMDetailFragment", Log.DEBUG, resp.second + " " + (resp.first != null ? resp.first : "resp.first null"));
                // Only a 200 response whose JSON has success true yields data, which is cached
                // through putItems before it is returned; JSON errors go to Sentry and give null.
                if (resp.second == 200) {
                    try {
                        JSONObject j = new JSONObject(resp.first);
                        if (j.optBoolean("success", false)) {
                            JSONObject data = j.getJSONObject("data");

                            bestandsdaten.putItems(Bestandsdaten.Itemtype.DM, new JSONObject[]{data}, mUcr);
                            return data;
                        } else Logger.log("DMDetailFragment", Log.ERROR, "resp.first " + resp.first);
                    } catch (JSONException e) {
                        Sentry.captureException(e);
                    }
                } else {
                    Logger.log("DMDetailFragment", Log.ERROR, resp.second + " RequestItem response " + (resp.first != null ? resp.first : ""));
                }
            }
            return null;
        }


        @Override
        public void onPostExecute(JSONObject result) {
            // A cleared reference, a hidden fragment, or a missing or finishing activity all end
            // here without touching the views or the spinner.
            DMDetailFragment activity = (DMDetailFragment) activityReference.get();
            if (activity != null) {
                try {
                    if (activity.isHidden() || activity.getActivity() == null)
                        return;
                    if (activity.getActivity().isFinishing())
                        return;
                } catch (Exception e) {
                    Sentry.captureException(e);
                    return;
                }
                // The spinner is cancelled before either outcome is handled.
                activity.nDialog.cancel();
                DMitem mDMitem;
                // Null means the request failed or was unsuccessful; back navigation runs only
                // while the fragment's state has not been saved.
                if (result == null) {
                    Logger.log("DMDetailFragment", Log.ERROR, "mDMitem not found: " + mMsgID);
                    Toast.makeText(activity.getContext(), R.string.ndf_errortoast_item, Toast.LENGTH_LONG).show();
                    if (!activity.isStateSaved()) {
                        activity.getActivity().getOnBackPressedDispatcher().onBackPressed();
                    } else Logger.log("DMDetailFragment", Log.ERROR, "state is saved!");
                } else {
                    // fill then reads the cache that putItems just updated and falls back to
                    // retrievedItem; if building the item throws, fill still runs.
                    try {
                        mDMitem = new DMitem(result);
                        activity.retrievedItem = mDMitem;
                    } catch (JSONException e) {
                        Logger.log("DMDetailFragment", Log.ERROR, e.toString());
                    }
                    activity.fill();
                }
            }
        }
    }

    /**
     * Re-renders on ACTION_NEW_DATA broadcasts, but only when the s_dm extra is true; other
     * broadcasts are ignored.
     */
    public class RefreshReceiver extends BroadcastReceiver {
        public RefreshReceiver() {
            Logger.log("DMDetailFragment", Log.DEBUG, "RefreshReceiver created");
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getBooleanExtra("s_dm", false)) {
                Logger.log("DMDetailFragment", Log.DEBUG, "onReceive, refreshing Data!");
                fill();
            }
        }
    }

    /**
     * BottomSheetDialog subclass used for the delete sheet.
     */
    public class DMDialog extends BottomSheetDialog {
        public DMDialog(@NonNull Context context) {
            super(context);
        }
    }

    @Override
    public void onAttach(@NonNull Context mContext) {
        super.onAttach(mContext);
        // Any host that does not implement OnMsgFragmentInteractionListener fails with a
        // RuntimeException at attach time.
        if (mContext instanceof OnMsgFragmentInteractionListener) {
            mListener = (OnMsgFragmentInteractionListener) mContext;
        } else {
            throw new RuntimeException(mContext + " must implement OnMsgFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments both fields stay 0, so fill later shows the id-0 toast and navigates
        // back.
        if (getArguments() != null) {
            mMsgID = getArguments().getInt("newsID");
            mUcr = getArguments().getInt("ucr");
        } else Logger.log("DMDetailFragment", Log.ERROR, "GetArguments == null");

        try {
            getActivity();
        } catch (Exception e) {
            Sentry.captureException(e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.log("DMDetailFragment", Log.DEBUG, "onCreateView");
        // All views are bound before fill runs, because fill writes them directly.
        View v = inflater.inflate(R.layout.fragment_dm_detail, container, false);

        header = v.findViewById(R.id.header);
        author = v.findViewById(R.id.author);
        message = v.findViewById(R.id.message);
        messageTV = v.findViewById(R.id.messageTV);
        leftIB = v.findViewById(R.id.leftIB);
        rightIB = v.findViewById(R.id.rightIB);
        AppCompatImageButton backIB = v.findViewById(R.id.backIB);
        backIB.setOnClickListener(v1 -> {
            Logger.log("DMDetailFragment", Log.DEBUG, "onBackPressed() ------------------------------");
            requireActivity().getOnBackPressedDispatcher().onBackPressed();
        });
        action = v.findViewById(R.id.action);

        title = v.findViewById(R.id.title);
        clusterTV = v.findViewById(R.id.cluster);
        detailsIB = v.findViewById(R.id.detailsIB);
        fill();
        // Swipes click the arrow buttons, so they follow whatever listener fill set, including the
        // close variants.
        final GestureDetector gestureDetector = new GestureDetector(getActivity(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true from onDown lets the detector receive the rest of the gesture,
                // which onFling needs.
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

                Logger.log("DMDetailFragment", Log.INFO, "onFling has been called!");
                try {
                    // A vertical travel over 250 px rejects the fling. Otherwise a horizontal
                    // travel over 120 px at more than 200 px/s clicks a button: x from 400 to 200
                    // at -900 px/s clicks rightIB, the reverse clicks leftIB.
                    if (Math.abs(e1.getY() - e2.getY()) > 250) return false;
                    // right to left swipe
                    if (e1.getX() - e2.getX() > 120 && Math.abs(velocityX) > 200) {
                        Logger.log("DMDetailFragment", Log.INFO, "Right to Left");
                        rightIB.performClick();
                    } else if (e2.getX() - e1.getX() > 120 && Math.abs(velocityX) > 200) {
                        Logger.log("DMDetailFragment", Log.INFO, "Left to Right");
                        leftIB.performClick();
                    }
                } catch (Exception ignored) {

                }
                return super.onFling(e1, e2, velocityX, velocityY);
            }
        });

        // The root view forwards every touch to the detector and reports it handled or not by the
        // detector's result.
        v.setOnTouchListener((view, motionEvent) -> gestureDetector.onTouchEvent(motionEvent));

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_NEW_DATA");
        Context context = getContext();
        if (context != null)
            ContextCompat.registerReceiver(context, refreshReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        else
            Logger.log("DMDetailFragment", Log.ERROR, "onResume context null!");
    }

    @Override
    public void onCustomnoteClicked(String keyword) {
        // Adapter callback that only shows the keyword as a toast.
        Toast.makeText(getContext(), keyword, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so callbacks arriving after detach see null instead of the old host.
        mListener = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // unregisterReceiver throws IllegalArgumentException when the receiver is not registered,
        // for example if onResume had no context; that case is only logged.
        try {
            Context context = getContext();
            if (context != null)
                context.unregisterReceiver(refreshReceiver);
            else
                Logger.log("DMDetailFragment", Log.ERROR, "onDestroy context null!");
        } catch (IllegalArgumentException e) {
            Logger.log("DMDetailFragment", Log.DEBUG, " onStop IAEx: " + e);
        }
    }
}
