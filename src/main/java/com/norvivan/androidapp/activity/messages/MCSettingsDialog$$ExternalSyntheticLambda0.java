/*
 * A Runnable that marks the message channel open in a MessageDetailFragment as read on the server,
 * then records that in the local store and runs a MainActivity step. It reads the fragment's
 * bestandsdaten and messengerchannel when run, not when built, so it sees their values at that
 * moment.
 */
package com.norvivan.androidapp.activity.messages;

import android.content.Context;
import android.util.Pair;

import com.norvivan.androidapp.Bestandsdaten;
import com.norvivan.androidapp.activity.MainActivity;
import com.norvivan.androidapp.activity.MainActivityLambda7;
import com.norvivan.androidapp.helper.Logger;
import com.norvivan.androidapp.models.Messengerchannel;
import com.norvivan.androidapp.service.ServiceHandler;

import org.json.JSONObject;

/** Written from its caller, MessageDetailFragment$$ExternalSyntheticLambda11 case 0: case 4 marks the opened channel read up to its last message. */
public final class MCSettingsDialog$$ExternalSyntheticLambda0 implements Runnable {
    public final int $r8$classId;
    public final MessageDetailFragment f$0;
    public final Pair f$1;
    public final Context f$2;

    public MCSettingsDialog$$ExternalSyntheticLambda0(MessageDetailFragment messageDetailFragment, Pair pair, Context context, int i) {
        this.$r8$classId = i;
        this.f$0 = messageDetailFragment;
        this.f$1 = pair;
        this.f$2 = context;
    }

    @Override
    public final void run() {
        MessageDetailFragment messageDetailFragment = this.f$0;
        Bestandsdaten bestandsdaten = messageDetailFragment.bestandsdaten;
        Messengerchannel messengerchannel = messageDetailFragment.messengerchannel;
        // A null result or any status other than 200 stops here, so neither the store nor the
        // activity is touched.
        Pair makeServiceCall = new ServiceHandler(this.f$2).makeServiceCall(2, "https://app.messaging.example/api/v2/message-channels/read?ucr="
                + bestandsdaten.activeUCR + "&id=" + messengerchannel.id);
        if (makeServiceCall == null || ((Integer) makeServiceCall.second).intValue() != 200) {
            Logger.log("MessageDetFrag", 6, "read failed " + (makeServiceCall == null ? "" : makeServiceCall.second));
            return;
        }
        try {
            JSONObject jSONObject = bestandsdaten.getItemObject(Bestandsdaten.Itemtype.MESSAGE_CHANNEL, messengerchannel.id, bestandsdaten.activeUCR);
            // Only self_access.last_message_id changes, set to the channel's lastMessageID, and
            // the whole object is written back for the active unit.
            jSONObject.getJSONObject("self_access").put("last_message_id", messengerchannel.lastMessageID);
            bestandsdaten.putItems(Bestandsdaten.Itemtype.MESSAGE_CHANNEL, new JSONObject[]{jSONObject}, bestandsdaten.activeUCR);
        } catch (Exception e) {
            // A store failure is only logged; the MainActivity step below still runs.
            Logger.log("MessageDetFrag", 6, "read store " + e);
        }
        // f$2 must be a MainActivity, or the cast throws.
        new MainActivityLambda7((MainActivity) this.f$2, 0).run();
    }
}
