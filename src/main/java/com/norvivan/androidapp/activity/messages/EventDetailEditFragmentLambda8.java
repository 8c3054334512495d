/*
 * Checked-change listener for the receiver choices of the event edit form. On check, it empties
 * receiverView, makes it visible and refills it with checkboxes built from the fragment's central
 * cluster. Group choices are stored in groupBoxes and user choices in userBoxes. Unchecking does
 * nothing here, and the list is emptied each time so repeated checks do not stack duplicate boxes.
 */
package com.norvivan.androidapp.activity.messages;

import android.content.Context;
import android.widget.CompoundButton;


import com.norvivan.androidapp.helper.Logger;
import com.norvivan.androidapp.elements.IdCheckBox;
import com.norvivan.androidapp.models.Access;
import com.norvivan.androidapp.models.Cluster;
import com.norvivan.androidapp.models.User;

public final class EventDetailEditFragmentLambda8 implements CompoundButton.OnCheckedChangeListener {
    public final int classId;
    public final Context context;
    public final EventDetailEditFragment fragment;

    public EventDetailEditFragmentLambda8(EventDetailEditFragment eventDetailEditFragment, Context context, int i) {
        this.classId = i;
        this.fragment = eventDetailEditFragment;
        this.context = context;
    }

    @Override // android.widget.CompoundButton.OnCheckedChangeListener
    public final void onCheckedChanged(CompoundButton compoundButton, boolean z) {
        Cluster cluster;
        int i = this.classId;
        EventDetailEditFragment eventDetailEditFragment = this.fragment;
        Context context = this.context;
        switch (i) {
            // Branch 0 builds group checkboxes, and it needs both centralUser and centralCluster.
            // If either is null, it only logs, leaving receiverView empty but visible.
            case 0:
                if (z) {
                    eventDetailEditFragment.receiverView.setVisibility(0);
                    eventDetailEditFragment.receiverView.removeAllViews();
                    User user = eventDetailEditFragment.centralUser;
                    if (user == null || (cluster = eventDetailEditFragment.centralCluster) == null) {
                        Logger.log("central U or C");
                        return;
                    }
                    Access.Actions actions = user.access.eventActions;
                    // With editAll, every group of the cluster gets a box. Otherwise, only the
                    // groups in the user's editGroups get one.
                    if (actions.editAll) {
                        eventDetailEditFragment.groupBoxes = IdCheckBox.setupAllGroupBoxes(cluster, context, eventDetailEditFragment.receiverView);
                        return;
                    } else {
                        eventDetailEditFragment.groupBoxes = IdCheckBox.setupLimitedGroupBoxes(cluster, context, eventDetailEditFragment.receiverView, actions.editGroups);
                        return;
                    }
                }
                return;
            case 1:
                // Branch 1 builds user boxes limited to the groups from getGroupsUCR with the
                // user's editUcrs and editGroups. Only centralCluster is null-checked here;
                // centralUser is dereferenced directly.
                if (z) {
                    eventDetailEditFragment.receiverView.setVisibility(0);
                    eventDetailEditFragment.receiverView.removeAllViews();
                    Cluster cluster2 = eventDetailEditFragment.centralCluster;
                    if (cluster2 != null) {
                        Access.Actions actions2 = eventDetailEditFragment.centralUser.access.eventActions;
                        eventDetailEditFragment.userBoxes = IdCheckBox.setupUserBoxes(eventDetailEditFragment.centralCluster, context, eventDetailEditFragment.receiverView, cluster2.getGroupsUCR(actions2.editUcrs, actions2.editGroups));
                        return;
                    }
                    Logger.log("central U or C");
                    return;
                }
                return;
            // The default branch lists users with a null group filter, passed to setupUserBoxes in
            // place of a group list. Like branch 1, it needs only centralCluster.
            default:
                if (z) {
                    eventDetailEditFragment.receiverView.setVisibility(0);
                    eventDetailEditFragment.receiverView.removeAllViews();
                    if (eventDetailEditFragment.centralCluster != null) {
                        eventDetailEditFragment.userBoxes = IdCheckBox.setupUserBoxes(eventDetailEditFragment.centralCluster, context, eventDetailEditFragment.receiverView, null);
                        return;
                    }
                    Logger.log("central U or C");
                    return;
                }
                return;
        }
    }
}
