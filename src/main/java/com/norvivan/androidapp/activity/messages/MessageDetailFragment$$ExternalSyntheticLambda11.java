/*
 * Runnable that applies a loaded message Pair to a MessageDetailFragment; pair.first is the
 * message list and pair.second the parent messages, as passed to MessageAdapter. Id 0 runs on the
 * UI thread after Lambda0 id 0's database load. On the first delivery it builds the adapter and
 * channel state, and on later deliveries it merges messages into the existing adapter. When the
 * channel is not known locally, id 0 starts a thread running id 1, which fetches the channel from
 * the server. On success, id 1 posts the default case back to the UI thread to apply permissions.
 * All paths through id 0 clear dbLoadingTask_running at the end.
 */
package com.norvivan.androidapp.activity.messages;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.util.Pair;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SortedList;

import com.norvivan.androidapp.R;
import com.norvivan.androidapp.adapter.MessageAdapter;
import com.norvivan.androidapp.helper.Logger;
import com.norvivan.androidapp.models.Cluster;
import com.norvivan.androidapp.models.Message;
import com.norvivan.androidapp.models.Messengerchannel;
import com.norvivan.androidapp.models.User;
import com.norvivan.androidapp.service.ServiceHandler;

import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public final class MessageDetailFragment$$ExternalSyntheticLambda11 implements Runnable {
    public final int $r8$classId;
    public final MessageDetailFragment f$0;
    public final Pair f$1;

    public MessageDetailFragment$$ExternalSyntheticLambda11(MessageDetailFragment messageDetailFragment, Pair pair, int i) {
        this.$r8$classId = i;
        this.f$0 = messageDetailFragment;
        this.f$1 = pair;
    }

    @Override
    public final void run() {
        Pair pair = this.f$1;
        MessageDetailFragment messageDetailFragment = this.f$0;
        switch (this.$r8$classId) {
            case 0:
                // The progress bar is hidden before any checks, so it hides even when the fragment
                // is no longer added.
                View view = messageDetailFragment.progressBar;
                if (view != null) {
                    view.setVisibility(8);
                }
                StringBuilder sb = new StringBuilder("onItemsCompleted messages.size ");
                Object obj = pair.first;
                Logger.log("MessageDetFrag", 3, sb.append(obj == null ? "messagesfirst null onitemscompleted" : (Object) Integer.valueOf(((List) obj).size())).toString());
                // If the fragment is not added or has no context, nothing is applied, but the
                // loading flag is still cleared at the end.
                if (messageDetailFragment.isAdded()) {
                    Log.i("MessageDetFrag", "u V 1");
                    Context context = messageDetailFragment.getContext();
                    if (context != null) {
                        Log.i("MessageDetFrag", "u V 2".concat(messageDetailFragment.messageAdapter == null ? " messageAdapter = null" : " message adapter not null"));
                        Messengerchannel messengerchannel = messageDetailFragment.messengerchannel;
                        // A null adapter marks the first delivery, which does the full setup
                        // below; the else branch only merges into the adapter that already exists.
                        if (messageDetailFragment.messageAdapter == null) {
                            Log.i("MessageDetFrag", "u V 8");
                            if (messengerchannel != null) {
                                messageDetailFragment.attachable = messengerchannel.selfAccess.attachable;
                                // Pending notifications for this channel are cancelled via
                                // cancelPush, using the cluster's ucr, the channel ID and the code
                                // 9.
                                AbstractDetailFragment.cancelPush(messageDetailFragment.centralCluster.ucr, messageDetailFragment.messageChannelID, 9, messageDetailFragment.getContext());
                                Logger.log("MessageDetFrag", 3, messageDetailFragment.messengerchannel.id + " mc found " + messageDetailFragment.messengerchannel.tsCreate);
                                messageDetailFragment.setupChannel(pair);
                                // The field is read again after setupChannel instead of reusing
                                // the local, so the checks use whatever channel object
                                // setupChannel left.
                                Messengerchannel channelAfterSetup = messageDetailFragment.messengerchannel;
                                // Example: selfAccess.editable true with a non-null foreignType
                                // gives false, so edit and archive are set to 8 (GONE); only an
                                // editable channel with no foreign type shows them (0, VISIBLE).
                                boolean z = channelAfterSetup.selfAccess.editable && channelAfterSetup.foreignType == null;
                                messageDetailFragment.editable = z;
                                messageDetailFragment.edit.setVisibility(z ? 0 : 8);
                                messageDetailFragment.archive.setVisibility(messageDetailFragment.editable ? 0 : 8);
                                Messengerchannel channelForLog = messageDetailFragment.messengerchannel;
                                // This only picks a log message. The visibilities above are
                                // already set, and the settings flag is read only here.
                                String str = !channelForLog.selfAccess.editable ? "editButton !messengerchannelsa.editable" : !messageDetailFragment.centralCluster.settings.messageChannelEditable ? "editbutton !settings.messageChannelEditable" : channelForLog.foreignType == null ? "editbutton edit!" : "editbutton foreign type null";
                                Logger.log("MessageDetFrag", 3, str);
                                Object obj2;
                                // The channel is marked read only when it reports messages and the
                                // loaded list is non-empty.
                                if (messageDetailFragment.messengerchannel.messageCount > 0 && (obj2 = pair.first) != null && !((List) obj2).isEmpty()) {
                                    Messengerchannel messengerchannel2 = messageDetailFragment.messengerchannel;
                                    int lastMessageID = messengerchannel2.lastMessageID;
                                    // Example: channel lastMessageID 120 against
                                    // selfAccess.lastMessageID 115 starts a thread running
                                    // MCSettingsDialog$$ExternalSyntheticLambda0 id 4 with the
                                    // pair and context; 115 or more only logs.
                                    if (lastMessageID > messengerchannel2.selfAccess.lastMessageID) {
                                        Log.i("MessageDetFrag", lastMessageID + " lastMessageID not set " + messageDetailFragment.messengerchannel.selfAccess.lastMessageID);
                                        new Thread(new MCSettingsDialog$$ExternalSyntheticLambda0(messageDetailFragment, pair, context, 4)).start();
                                    } else {
                                        Log.i("MessageDetFrag", lastMessageID + " lastMessageID already set " + messageDetailFragment.messengerchannel.selfAccess.lastMessageID);
                                    }
                                } else {
                                    StringBuilder sb2 = new StringBuilder("u v 8 e: ");
                                    int messageCount = messageDetailFragment.messengerchannel.messageCount;
                                    Logger.log("MessageDetFrag", 6, sb2.append(messageCount <= 0 ? "messengerchannel.messagecount ==0" : (Object) Integer.valueOf(messageCount)).append(pair.first == null ? "messages.first == null" : "messages.first != null").toString());
                                }
                            } else {
                                // With no channel object, the header shows the unknown-channel
                                // text, and attachable is derived from the cluster setting and the
                                // central user's attach right instead of the channel's access.
                                messageDetailFragment.headerTV.setText(R.string.messenger_unkown_channel);
                                try {
                                    User centralUser = messageDetailFragment.bestandsdaten.getCentralUser();
                                    messageDetailFragment.attachable = messageDetailFragment.centralCluster.settings.messsageChannelAttachable && centralUser != null && centralUser.access.messageChannelActions.attach;
                                } catch (NullPointerException unused) {
                                    messageDetailFragment.attachable = false;
                                }
                                // The fetch runs as case 1 on a new thread. The adapter below is
                                // still built right away, with the channel possibly null.
                                if (messageDetailFragment.bestandsdaten != null && messageDetailFragment.messageChannelID > 0) {
                                    // Channel is not known locally: fetch its details in the background
                                    new Thread(new MessageDetailFragment$$ExternalSyntheticLambda11(messageDetailFragment, pair, 1)).start();
                                }
                            }
                            MessageAdapter messageAdapter = new MessageAdapter(context, (List) pair.first, messageDetailFragment, messageDetailFragment.bestandsdaten, messageDetailFragment.parentID, messageDetailFragment.recyclerView, messageDetailFragment.messengerchannel, (List) pair.second);
                            messageDetailFragment.messageAdapter = messageAdapter;
                            messageAdapter.onLoadMoreListener = new NewsFragment$$ExternalSyntheticLambda0(messageDetailFragment, 1);
                            // A LazyLoadingTask queued on the executor loads messages older than
                            // the adapter's first message ID. The progress bar is shown again
                            // while it runs.
                            messageDetailFragment.executor.execute(messageDetailFragment.new LazyLoadingTask(messageDetailFragment.getContext(), messageDetailFragment, messageDetailFragment.messageChannelID, messageDetailFragment.parentID, messageDetailFragment.messageAdapter.getFirstMessageID()));
                            View view2 = messageDetailFragment.progressBar;
                            if (view2 != null) {
                                view2.setVisibility(0);
                            }
                            // The layout listener is attached before setAdapter, so it also sees
                            // the first layout of the new adapter.
                            messageDetailFragment.recyclerView.addOnLayoutChangeListener(new MessageDetailFragment$$ExternalSyntheticLambda18(messageDetailFragment));
                            messageDetailFragment.recyclerView.setAdapter(messageDetailFragment.messageAdapter);
                            RecyclerView.Adapter adapter = messageDetailFragment.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                // A positive lltExecuted means a lazy load recorded a position;
                                // the list jumps there and resets it to 0. Otherwise it jumps to
                                // the last item.
                                if (MessageDetailFragment.lltExecuted > 0) {
                                    Log.i("MessageDetFrag", "LLT exe 2 " + MessageDetailFragment.lltExecuted);
                                    messageDetailFragment.recyclerView.scrollToPosition(MessageDetailFragment.lltExecuted);
                                    MessageDetailFragment.lltExecuted = 0;
                                } else {
                                    messageDetailFragment.recyclerView.scrollToPosition(adapter.getItemCount() - 1);
                                }
                                Logger.log("MessageDetFrag", 3, "scrolling to itemcount");
                            } else {
                                Logger.log("MessageDetFrag", 6, "adapter null");
                            }
                        } else {
                            Log.i("MessageDetFrag", "u V 9");
                            // The channel is looked up again in centralMCobject when it is missing
                            // or belongs to another ID. For example, a fragment switched from
                            // channel 7 to channel 9 replaces the cached object.
                            if (messengerchannel == null || messengerchannel.id != messageDetailFragment.messageChannelID) {
                                messageDetailFragment.messengerchannel = messageDetailFragment.centralMCobject.getMessengerchannel(messageDetailFragment.messageChannelID);
                            }
                            if (messageDetailFragment.messengerchannel != null) {
                                Logger.log("MessageDetFrag", 3, messageDetailFragment.messengerchannel.id + " mc found " + messageDetailFragment.messengerchannel.tsCreate);
                                messageDetailFragment.attachable = messageDetailFragment.messengerchannel.selfAccess.attachable;
                                messageDetailFragment.setupChannel(pair);
                                boolean writable = messageDetailFragment.messengerchannel.selfAccess.writable;
                                // Writing requires both the channel's selfAccess.writable and the
                                // cluster setting. Otherwise the input field gets a hint and is
                                // disabled along with the send button.
                                if (writable && messageDetailFragment.centralCluster.settings.messageChannelWritable) {
                                    messageDetailFragment.writable = true;
                                } else {
                                    Logger.log("MessageDetFrag", 3, writable ? "settings messagechannelwritable false" : "selfaccess.writeable false");
                                    messageDetailFragment.threadTV.setHint(messageDetailFragment.getString(R.string.messenger_hint_writeable));
                                    messageDetailFragment.writable = false;
                                    messageDetailFragment.threadTV.setEnabled(false);
                                    messageDetailFragment.doneIB.setEnabled(false);
                                }
                            } else {
                                // With no channel found, the message merge below still runs.
                                Logger.log("MessageDetFrag", 6, "mc null on 9");
                            }
                            MessageAdapter messageAdapter2 = messageDetailFragment.messageAdapter;
                            int i5 = messageDetailFragment.parentID;
                            SortedList sortedList = messageAdapter2.messages;
                            // The adapter's thread is switched to the current parentID, and the
                            // parents from pair.second are added to its parent collection.
                            messageAdapter2.thread = i5;
                            Object obj2 = pair.second;
                            if (obj2 != null) {
                                messageAdapter2.parents.addAll((Collection) obj2);
                            }
                            Object obj3 = pair.first;
                            boolean updated;
                            if (obj3 != null) {
                                // An empty result clears any existing rows and adds one Message
                                // built from the current date. This always counts as an update, so
                                // the list is redrawn.
                                if (((List) obj3).isEmpty()) {
                                    if (sortedList.size() > 0) {
                                        messageAdapter2.clear();
                                    }
                                    // Placeholder entry shown for an empty channel
                                    sortedList.add(new Message(new Date()));
                                    updated = true;
                                } else {
                                    // addAll reports whether the merge changed the list; false
                                    // skips the redraw and scroll.
                                    updated = messageAdapter2.addAll((List) pair.first);
                                }
                            } else {
                                Logger.log("MessageAdapter", 6, "messages first == null in addall");
                                updated = false;
                            }
                            if (updated) {
                                Log.i("MessageDetFrag", "update, scrolling");
                                messageDetailFragment.messageAdapter.notifyDataSetChanged();
                                if (MessageDetailFragment.lltExecuted > 0) {
                                    Log.i("MessageDetFrag", messageDetailFragment.messageAdapter.messages.size() + " LLT exe 3 " + MessageDetailFragment.lltExecuted);
                                    // Both scrolls are posted with a 100 ms delay through Lambda0:
                                    // id 1 goes 10 rows past lltExecuted, and id 2 goes to the
                                    // last message.
                                    messageDetailFragment.recyclerView.postDelayed(new MessageDetailFragment$$ExternalSyntheticLambda0(messageDetailFragment, 1), 100L);
                                } else {
                                    messageDetailFragment.recyclerView.postDelayed(new MessageDetailFragment$$ExternalSyntheticLambda0(messageDetailFragment, 2), 100L);
                                }
                            } else {
                                Log.i("MessageDetFrag", "not update!");
                            }
                        }
                    } else {
                        Logger.log("MessageDetFrag", 6, "MDF updateView: context null!");
                    }
                } else {
                    Logger.log("MessageDetFrag", 6, "MDF not added!");
                }
                // This is reached on every path of case 0 and clears the flag set by Lambda0 id 0.
                messageDetailFragment.dbLoadingTask_running = false;
                return;
            case 1:
                // This case runs on the worker thread started in case 0. It builds the request
                // from the base path, the channel ID and getUCR, and passes the method code 1 to
                // ServiceHandler.
                try {
                    Context context2 = messageDetailFragment.getContext();
                    if (context2 != null) {
                        ServiceHandler serviceHandler = new ServiceHandler(context2);
                        StringBuilder sb3 = new StringBuilder("https://app.alerting.example/api/v2/message-channels/");
                        sb3.append(messageDetailFragment.messageChannelID);
                        sb3.append(messageDetailFragment.bestandsdaten.getUCR());
                        Pair makeServiceCall = serviceHandler.makeServiceCall(1, sb3.toString());
                        // The call counts as a success only with a non-null result, status 200 and
                        // a body. The JSON must also have success true and a data object; any
                        // other outcome returns silently, and exceptions are logged.
                        if (makeServiceCall != null && ((Integer) makeServiceCall.second).intValue() == 200 && makeServiceCall.first != null) {
                            JSONObject jSONObject = new JSONObject((String) makeServiceCall.first);
                            if (jSONObject.optBoolean("success", false) && jSONObject.has("data")) {
                                JSONObject jSONObject2 = jSONObject.getJSONObject("data");
                                // The field is replaced on this worker thread, and the UI work is
                                // then posted as id 2, but only if an activity exists and the
                                // fragment is still added.
                                messageDetailFragment.messengerchannel = new Messengerchannel(jSONObject2);
                                Activity activity2 = messageDetailFragment.getActivity();
                                if (activity2 != null && messageDetailFragment.isAdded()) {
                                    activity2.runOnUiThread(new MessageDetailFragment$$ExternalSyntheticLambda11(messageDetailFragment, pair, 2));
                                    return;
                                }
                                return;
                            }
                            return;
                        }
                        return;
                    }
                    return;
                } catch (Exception e) {
                    Logger.log("MessageDetFrag", 6, "fetchChannelDetails failed: " + e, e);
                    return;
                }
            default:
                // The default case runs on the UI thread after a successful fetch. It repeats case
                // 0's permission setup with the same pair, and also null-checks selfAccess, the
                // cluster and its settings.
                messageDetailFragment.setupChannel(pair);
                Messengerchannel messengerchannel3 = messageDetailFragment.messengerchannel;
                if (messengerchannel3 != null) {
                    Messengerchannel.Access access3 = messengerchannel3.selfAccess;
                    if (access3 != null) {
                        messageDetailFragment.attachable = access3.attachable;
                        boolean z2 = access3.editable && messengerchannel3.foreignType == null;
                        messageDetailFragment.editable = z2;
                        messageDetailFragment.edit.setVisibility(z2 ? 0 : 8);
                        messageDetailFragment.archive.setVisibility(messageDetailFragment.editable ? 0 : 8);
                        Messengerchannel.Access access4 = messageDetailFragment.messengerchannel.selfAccess;
                        Cluster cluster = messageDetailFragment.centralCluster;
                        // The writable check here tolerates a null cluster or settings and treats
                        // either as not writable.
                        if (access4.writable && cluster != null && cluster.settings != null && cluster.settings.messageChannelWritable) {
                            messageDetailFragment.writable = true;
                        } else {
                            messageDetailFragment.threadTV.setHint(messageDetailFragment.getString(R.string.messenger_hint_writeable));
                            messageDetailFragment.writable = false;
                            messageDetailFragment.threadTV.setEnabled(false);
                            messageDetailFragment.doneIB.setEnabled(false);
                        }
                        // The bell icon is refreshed only once a channel object is available.
                        if (messageDetailFragment.messengerchannel != null) {
                            messageDetailFragment.updateBellIcon();
                        } else {
                            Logger.log("MessageDetFrag", 6, "messagechannel null for updating bell icon");
                            return;
                        }
                    }
                    return;
                }
                return;
        }
    }
}
