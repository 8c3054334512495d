/*
 * Routes four kinds of callback (load-more, pull-to-refresh, fragment result, activity result) to
 * the fragment it holds. loadOlderMessages always treats that fragment as a MessageDetailFragment.
 * The other three callbacks switch on classId and cast the fragment to the matching type, so a
 * constructor call that pairs the wrong classId with a fragment fails with ClassCastException.
 * Refreshes lower the stored pull timestamp and start a background thread. Fragment results copy a
 * chosen position and address into a geocoding form. Activity results open a stored URL or show a
 * toast.
 */
package com.norvivan.androidapp.activity.messages;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentResultListener;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.norvivan.androidapp.Bestandsdaten;
import com.norvivan.androidapp.R;
import com.norvivan.androidapp.adapter.MessageAdapter;
import com.norvivan.androidapp.helper.Logger;
import com.google.android.gms.maps.model.LatLng;

public final /* synthetic */ class NewsFragment$$ExternalSyntheticLambda0 implements MessageAdapter.OnLoadMoreListener, ActivityResultCallback, FragmentResultListener, SwipeRefreshLayout.OnRefreshListener
{
    /**
     * Target of every callback; it is cast to a concrete fragment type inside each branch.
     */
    public final /* synthetic */ Fragment fragment;
    /**
     * Chooses the branch inside each callback; the values used here are 0, 2, 4, 5 and 6, and the
     * default branches handle all other values.
     */
    public final /* synthetic */ int classId;

    public NewsFragment$$ExternalSyntheticLambda0(Fragment fragment, int classId) {
        this.classId = classId;
        this.fragment = fragment;
    }

    @Override // com.norvivan.androidapp.adapter.MessageAdapter.OnLoadMoreListener
    public final void loadOlderMessages(int thread) {
        // Ignores both the thread argument and classId. Value 0 passed to setVisibility is
        // View.VISIBLE, so the progress bar shows before the load is queued.
        MessageDetailFragment messageDetailFragment = (MessageDetailFragment) this.fragment;
        Log.i("MessageDetFrag", "onLoadMore");
        final View view = messageDetailFragment.progressBar;
        if (view != null) {
            view.setVisibility(0);
        }
        // The task runs on the fragment's executor, off the UI thread, and gets the channel ID,
        // the parent ID and the ID of the adapter's current first message.
        messageDetailFragment.executor.execute(messageDetailFragment.new LazyLoadingTask(messageDetailFragment.getContext(), messageDetailFragment, messageDetailFragment.messageChannelID, messageDetailFragment.parentID, messageDetailFragment.messageAdapter.getFirstMessageID()));
    }

    @Override // androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener
    public final void onRefresh() {
        // classId 0 is news, 5 is alarms, 6 is events, and any other value is treated as a message
        // channel.
        switch (this.classId) {
            case 0:
                NewsFragment newsFragment = (NewsFragment) this.fragment;
                Logger.log("NewsFragment", 3, "refresh");
                final Bestandsdaten bestandsdaten = newsFragment.bestandsdaten;
                // A positive timestamp is moved back by 60, so 1000 becomes 940; zero or a
                // negative value is reset to 0. The fetch then runs on a new plain thread.
                bestandsdaten.setPullTimestamp((bestandsdaten.pullTimestamp > 0L) ? (bestandsdaten.pullTimestamp - 60L) : 0L);
                new Thread(new NewsFragment$$ExternalSyntheticLambda5(newsFragment, 0)).start();
                return;
            case 5:
                final AlarmFragment alarmFragment = (AlarmFragment) this.fragment;
                Logger.log("AlarmFragment", 3, "refresh");
                final Bestandsdaten bestandsdaten2 = alarmFragment.bestandsdaten;
                // Alarms and events move the timestamp back by 120 instead, so 1000 becomes 880.
                bestandsdaten2.setPullTimestamp((bestandsdaten2.pullTimestamp > 0L) ? (bestandsdaten2.pullTimestamp - 120L) : 0L);
                new Thread(new RefreshRunnable(alarmFragment, 0)).start();
                return;
            case 6:
                final EventFragment eventFragment = (EventFragment) this.fragment;
                final Bestandsdaten bestandsdaten3 = eventFragment.bestandsdaten;
                bestandsdaten3.setPullTimestamp((bestandsdaten3.pullTimestamp > 0L) ? (bestandsdaten3.pullTimestamp - 120L) : 0L);

                Logger.log("EventFragment", 3, "refresh");
                new Thread(new EventFragment$$ExternalSyntheticLambda6(eventFragment, 0)).start();
                return;
            default:
                final MessagechannelFragment messagechannelFragment = (MessagechannelFragment) this.fragment;
                Logger.log("MessageChaFrag", 3, "refresh");
                // Message channels always reset the timestamp to 0 rather than stepping it back.
                messagechannelFragment.bestandsdaten.setPullTimestamp(0L);
                new Thread(new RefreshTask(messagechannelFragment, 0)).start();
        }
    }

    @Override
    public final void onFragmentResult(@NonNull final String s, @NonNull final Bundle bundle) {
        // The request key s is not read. classId 4 targets AlarmDetailEditFragment and every other
        // value targets ReportDetailFragment; both branches then do the same work.
        switch (this.classId) {
            default:
                final AbstractGeocodingFragment abstractGeocodingFragment = (ReportDetailFragment) this.fragment;
                final String string = bundle.getString("Action");
                if (string == null) {
                    return;
                }
                // A null Action returns without logging. Any action other than "position_method"
                // is logged as missing data.
                if (string.equals("position_method")) {
                    final LatLng latLng = bundle.getParcelable("p_latlng");
                    // Coordinates and address are applied separately, so a result can update lat
                    // and lng yet still log a missing address.
                    if (latLng != null) {
                        abstractGeocodingFragment.lat = latLng.latitude;
                        abstractGeocodingFragment.lng = latLng.longitude;
                    }
                    final String string2 = bundle.getString("p_address");
                    if (string2 != null) {
                        // The manual flag is set before the address text is written into
                        // autoCompView.
                        abstractGeocodingFragment.manual = true;
                        abstractGeocodingFragment.autoCompView.setText(string2);
                        return;
                    }
                    Logger.log("ReportDetailFragment", 6, "adress null in Onactivityresult");
                    return;
                }
                else {
                    Logger.log("ReportDetailFragment", 6, "data null in Onactivityresult!");
                    return;
                }
            case 4:
                final AbstractGeocodingFragment abstractGeocodingFragment2 = (AlarmDetailEditFragment) this.fragment;
                final String string3 = bundle.getString("Action");
                if (string3 == null) {
                    return;
                }
                if (string3.equals("position_method")) {
                    final LatLng latLng2 = bundle.getParcelable("p_latlng");
                    if (latLng2 != null) {
                        abstractGeocodingFragment2.lat = latLng2.latitude;
                        abstractGeocodingFragment2.lng = latLng2.longitude;
                    }
                    final String string4 = bundle.getString("p_address");
                    if (string4 != null) {
                        abstractGeocodingFragment2.manual = true;
                        abstractGeocodingFragment2.autoCompView.setText(string4);
                        return;
                    }
                    Logger.log("AlarmDetailEdit", 6, "adress null in Onactivityresult");
                    return;
                }
                else {
                    Logger.log("AlarmDetailEdit", 6, "data null in Onactivityresult!");
                    return;
                }
        }
    }

    @Override
    public final void onActivityResult(final Object o) {
        // classId 2 targets an AbstractDetailFragment and any other value an
        // AbstractMessagesFragment. Result code -1 is Activity.RESULT_OK.
        switch (this.classId) {
            default:
                final AbstractMessagesFragment abstractMessagesFragment = (AbstractMessagesFragment) this.fragment;
                final ActivityResult activityResult = (ActivityResult) o;
                Logger.log("AbstractMessagesFragment", 3, "aRL result " + activityResult.getResultCode());
                final int resultCode = activityResult.getResultCode();
                if (resultCode == -1) {
                    final String mURL = abstractMessagesFragment.mURL;
                    if (mURL != null) {
                        // Opens the URL the fragment stored earlier. If no URL was stored, a short
                        // toast is shown instead; toast duration 0 is Toast.LENGTH_SHORT.
                        abstractMessagesFragment.openCreateWebview(mURL);
                        return;
                    }
                    Logger.log("AbstractMessagesFragment", 6, "mURL == null! aRL");
                    Toast.makeText(abstractMessagesFragment.getContext(), abstractMessagesFragment.getString(R.string.keyguard_failed_nourl_toast), 0).show();
                    return;
                }
                else {
                    // Any result code other than OK, such as a cancel (0), lands here and shows
                    // the failure toast.
                    Logger.log("AbstractMessagesFragment", 6, "onactivityresult authenticate, Resultcode not okay " + resultCode);
                    Toast.makeText(abstractMessagesFragment.getContext(), abstractMessagesFragment.getString(R.string.keyguard_failed_toast), 0).show();
                    return;
                }
            case 2:
                final AbstractDetailFragment abstractDetailFragment = (AbstractDetailFragment) this.fragment;
                final ActivityResult activityResult2 = (ActivityResult) o;
                Logger.log("AbstractDF", 3, "aRL result " + activityResult2.getResultCode());
                final int resultCode2 = activityResult2.getResultCode();
                if (resultCode2 == -1) {
                    final String mURL2 = abstractDetailFragment.mURL;
                    if (mURL2 != null) {
                        abstractDetailFragment.openCreateWebview(mURL2);
                        return;
                    }
                    Logger.log("AbstractDF", 6, "mURL missing aRL");
                    Toast.makeText(abstractDetailFragment.getContext(), abstractDetailFragment.getString(R.string.keyguard_failed_nourl_toast), 0).show();
                    return;
                }
                else {
                    Logger.log("AbstractDF", 6, "onactivityresult authenticate, Resultcode not okay " + resultCode2);
                    Toast.makeText(abstractDetailFragment.getContext(), abstractDetailFragment.getString(R.string.keyguard_failed_toast), 0).show();
                    return;
                }
        }
    }
}
