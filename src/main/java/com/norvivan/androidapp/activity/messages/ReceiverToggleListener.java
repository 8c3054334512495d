/*
 * Reacts to checkbox toggles on the alarm edit fragment, with classId choosing one of four
 * behaviours. Each one fills a container on the fragment (receiverView or statusView) with
 * selection widgets built from centralCluster. It then stores those widgets in the fragment's
 * groupBoxes, userBoxes, statusBoxes or statusButtons. The receiver cases (0, 2 and default) act
 * only on checking: they show receiverView, clear it, rebuild it and scroll to the receiver's top.
 * Unchecking does nothing in those cases. Case 1 instead hides and clears statusView. Every
 * rebuild clears the container first, so toggling the box again does not stack duplicate widgets.
 */
package com.norvivan.androidapp.activity.messages;

import android.content.Context;
import android.util.Log;
import android.widget.CompoundButton;
import android.widget.RadioGroup;


import com.norvivan.androidapp.elements.IdCheckBox;
import com.norvivan.androidapp.elements.IdRadioButton;
import com.norvivan.androidapp.helper.Logger;
import com.norvivan.androidapp.models.Status;

public final class ReceiverToggleListener implements CompoundButton.OnCheckedChangeListener {
    public final int classId;
    public final AlarmDetailEditFragment fragment;
    public final Context context;

    public ReceiverToggleListener(AlarmDetailEditFragment alarmDetailEditFragment, Context context, int i) {
        this.classId = i;
        this.fragment = alarmDetailEditFragment;
        this.context = context;
    }

    @Override // android.widget.CompoundButton.OnCheckedChangeListener
    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        switch (this.classId) {
            case 0:
                if (isChecked) {
                    // 0 is View.VISIBLE; the removeAllViews call below keeps a second check from
                    // appending another set of boxes.
                    this.fragment.receiverView.setVisibility(0);
                    this.fragment.receiverView.removeAllViews();
                    // Both objects are needed: the user supplies the access rights and the cluster
                    // supplies the groups. If either is null, only a log entry is written,
                    // receiverView stays empty, and the scroll still runs.
                    if (this.fragment.centralUser == null || this.fragment.centralCluster == null) {
                        Logger.log("central U or C");
                    } else if (this.fragment.centralUser.access.alarmActions.editAll) {
                        AlarmDetailEditFragment alarmDetailEditFragment = this.fragment;
                        alarmDetailEditFragment.groupBoxes = IdCheckBox.setupAllGroupBoxes(alarmDetailEditFragment.centralCluster, this.context, this.fragment.receiverView);
                    } else {
                        AlarmDetailEditFragment alarmDetailEditFragment = this.fragment;
                        alarmDetailEditFragment.groupBoxes = IdCheckBox.setupLimitedGroupBoxes(alarmDetailEditFragment.centralCluster, this.context, this.fragment.receiverView, this.fragment.centralUser.access.alarmActions.editGroups);
                    }
                    // Any exception from the scroll, such as one caused by an unset scrollView or
                    // receiver, is logged and swallowed, so the toggle itself never fails.
                    try {
                        this.fragment.scrollView.smoothScrollTo(0, this.fragment.receiver.getTop());
                        return;
                    } catch (Exception e) {
                        Logger.log("AlarmDetailEdit", 6, e.toString());
                        return;
                    }
                } else {
                    // Unchecking leaves receiverView visible and keeps the existing groupBoxes.
                    return;
                }
            case 1:
                AlarmDetailEditFragment alarmDetailEditFragment = this.fragment;
                Context context = this.context;
                Log.i("AlarmDetailEdit", "cBstatusFilter " + (isChecked ? " isChecked" : " notChecked "));
                if (isChecked) {
                    alarmDetailEditFragment.statusView.setVisibility(0);
                    alarmDetailEditFragment.statusView.removeAllViews();
                    if (alarmDetailEditFragment.centralCluster == null) {
                        Logger.log("central U or C");
                    } else if (alarmDetailEditFragment.centralCluster.isPayingCustomer()) {
                        // The array is sized to the status list and indexed the same way, so a
                        // null status leaves a null slot at that index. Readers of statusBoxes or
                        // statusButtons must allow for null entries.
                        alarmDetailEditFragment.statusBoxes = new IdCheckBox[alarmDetailEditFragment.centralCluster.statuses.size()];
                        for (int i = 0; i < alarmDetailEditFragment.centralCluster.statuses.size(); i++) {
                            Status status = (Status) alarmDetailEditFragment.centralCluster.statuses.get(i);
                            if (status != null) {
                                alarmDetailEditFragment.statusBoxes[i] = new IdCheckBox(context, status.id);
                                alarmDetailEditFragment.statusBoxes[i].setText(status.name);
                                alarmDetailEditFragment.statusView.addView(alarmDetailEditFragment.statusBoxes[i]);
                            } else {
                                Logger.log("AlarmDetailEdit", 6, i + " status null in rbStatus");
                            }
                        }
                    } else {
                        alarmDetailEditFragment.statusButtons = new IdRadioButton[alarmDetailEditFragment.centralCluster.statuses.size()];
                        // All radio buttons go into one RadioGroup, so checking one unchecks the
                        // others. The group is added to statusView only after the loop.
                        RadioGroup radioGroup = new RadioGroup(context);
                        for (int i = 0; i < alarmDetailEditFragment.centralCluster.statuses.size(); i++) {
                            Status status = (Status) alarmDetailEditFragment.centralCluster.statuses.get(i);
                            if (status != null) {
                                alarmDetailEditFragment.statusButtons[i] = new IdRadioButton(context, status.id);
                                alarmDetailEditFragment.statusButtons[i].setText(status.name);
                                radioGroup.addView(alarmDetailEditFragment.statusButtons[i]);
                            } else {
                                Logger.log("AlarmDetailEdit", 6, i + " status null in rbStatus");
                            }
                        }
                        alarmDetailEditFragment.statusView.addView(radioGroup);
                    }
                } else {
                    // 8 is View.GONE. The views are removed, but statusBoxes and statusButtons
                    // still hold the previous arrays.
                    alarmDetailEditFragment.statusView.setVisibility(8);
                    alarmDetailEditFragment.statusView.removeAllViews();
                }
                // Focus moves to filter first and then to cBstatusFilter. Only the second call is
                // guarded, so the last focus request normally lands on the checkbox.
                alarmDetailEditFragment.filter.requestFocus();
                try {
                    alarmDetailEditFragment.cBstatusFilter.requestFocus();
                    return;
                } catch (Exception e) {
                    Logger.log("AlarmDetailEdit", 6, e.toString());
                    return;
                }
            case 2:
                if (isChecked) {
                    this.fragment.receiverView.setVisibility(0);
                    this.fragment.receiverView.removeAllViews();
                    if (this.fragment.centralCluster != null) {
                        // Passes null as the last argument, whereas the default case passes the
                        // cluster's groups narrowed by the user's editUcrs and editGroups.
                        this.fragment.userBoxes = IdCheckBox.setupUserBoxes(this.fragment.centralCluster, this.context, this.fragment.receiverView, null);
                    } else {
                        Logger.log("central U or C");
                    }
                    try {
                        this.fragment.scrollView.smoothScrollTo(0, this.fragment.receiver.getTop());
                        return;
                    } catch (Exception e) {
                        Logger.log("AlarmDetailEdit", 6, e.toString());
                        return;
                    }
                } else {
                    return;
                }
            default:
                if (isChecked) {
                    this.fragment.receiverView.setVisibility(0);
                    this.fragment.receiverView.removeAllViews();
                    if (this.fragment.centralCluster != null) {
                        // The user list is limited by getGroupsUCR, built from the user's editUcrs
                        // and editGroups rights.
                        this.fragment.userBoxes = IdCheckBox.setupUserBoxes(this.fragment.centralCluster, this.context, this.fragment.receiverView, this.fragment.centralCluster.getGroupsUCR(this.fragment.centralUser.access.alarmActions.editUcrs, this.fragment.centralUser.access.alarmActions.editGroups));
                    } else {
                        Logger.log("central C");
                    }
                    try {
                        this.fragment.scrollView.smoothScrollTo(0, this.fragment.receiver.getTop());
                        return;
                    } catch (Exception e) {
                        Logger.log("AlarmDetailEdit", 6, e.toString());
                        return;
                    }
                } else {
                    return;
                }
        }
    }
}
