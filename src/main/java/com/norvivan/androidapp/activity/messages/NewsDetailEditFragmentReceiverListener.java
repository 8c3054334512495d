/*
 * Rebuilds the receiver checkboxes in fragment.receiverView when a receiver option becomes
 * checked; unchecking does nothing here. classId 0 builds group boxes: every group when the user's
 * news actions allow editAll, otherwise only those in editGroups. classId 1 builds user boxes with
 * no filter set, and any other id limits user boxes to the set from getGroupsUCR(editUcrs,
 * editGroups). The created boxes are stored in fragment.groupBoxes or fragment.userBoxes, and the
 * held Context is used to create the views.
 */
package com.norvivan.androidapp.activity.messages;

import android.content.Context;
import android.view.View;
import android.widget.CompoundButton;


import com.norvivan.androidapp.elements.IdCheckBox;
import com.norvivan.androidapp.helper.Logger;
import com.norvivan.androidapp.models.Access;
import com.norvivan.androidapp.models.Cluster;

import java.util.HashSet;

public final class NewsDetailEditFragmentReceiverListener implements CompoundButton.OnCheckedChangeListener {
 private final int classId;
 private final NewsDetailEditFragment fragment;
 private final Context context;


 public NewsDetailEditFragmentReceiverListener(NewsDetailEditFragment fragment, Context context, int classId){
  super();
  this.classId = classId;
  this.fragment = fragment;
  this.context = context;
 }


 public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
  switch (classId) {
   case 0:
    if (isChecked) {
     fragment.receiverView.setVisibility(View.VISIBLE);
     // Clearing first keeps boxes from a previously chosen mode from piling up beside the new
     // ones.
     fragment.receiverView.removeAllViews();
     // Both are needed: the permissions come from the user and the group list from the cluster.
     if (fragment.centralUser != null && fragment.centralCluster != null) {
      Access.Actions actions = fragment.centralUser.access.newsActions;
      if (actions.editAll) {
       fragment.groupBoxes = IdCheckBox.setupAllGroupBoxes(
        fragment.centralCluster,
        this.context,
        fragment.receiverView
       );
      } else {
       fragment.groupBoxes = IdCheckBox.setupLimitedGroupBoxes(
        fragment.centralCluster,
        this.context,
        fragment.receiverView,
        actions.editGroups
       );
      }
     } else {
      Logger.log("central U or C");
     }
    }
    break;
   case 1:
    if (isChecked) {
     fragment.receiverView.setVisibility(View.VISIBLE);
     fragment.receiverView.removeAllViews();
     if (fragment.centralCluster != null) {
      // Passes null where the default branch passes its permitted set.
      fragment.userBoxes = IdCheckBox.setupUserBoxes(
       fragment.centralCluster,
       this.context,
       fragment.receiverView,
       null
      );
     } else {
      Logger.log("central U or C");
     }
    }
    break;
   default:
    if (isChecked) {
     fragment.receiverView.setVisibility(View.VISIBLE);
     fragment.receiverView.removeAllViews();
     Cluster centralCluster = fragment.centralCluster;
     Access.Actions actions2 = fragment.centralUser.access.newsActions;
     // The set is built from the user's editable ucrs and groups and limits which users get a box.
     HashSet set = centralCluster.getGroupsUCR(
      actions2.editUcrs,
      actions2.editGroups
     );
     if (fragment.centralCluster != null) {
      fragment.userBoxes = IdCheckBox.setupUserBoxes(
       fragment.centralCluster,
       this.context,
       fragment.receiverView,
       set
      );
     } else {
      Logger.log("central U or C");
     }
    }
    break;
  }

 }


}
