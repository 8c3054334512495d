/*
 * A Runnable that sends a status-plan payload to the server through MainActivity.actionCall.
 * classId chooses between addressing an existing plan and addressing the plan collection.
 */
package com.norvivan.androidapp.activity.status;

import com.norvivan.androidapp.activity.MainActivity;

public final class PlannerEditFragmentLambda0 implements Runnable {
    public final int classId;
    public final PlannerEditFragment fragment;
    public final MainActivity activity;
    public final String payload;

    public PlannerEditFragmentLambda0(PlannerEditFragment fragment, MainActivity activity, String payload,
            int classId) {
        this.classId = classId;
        this.fragment = fragment;
        this.activity = activity;
        this.payload = payload;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Case 0 builds the URL from mPlannerEventId plus the ucr query parameter and passes code
        // 3 with PLANEREDIT. Every other classId uses the collection URL with only the ucr and
        // passes code 2 with PLANERCREATE. Both read the fragment's ids when run() executes, not
        // when the object is constructed.
        switch (this.classId) {
            case 0:
                PlannerEditFragment plannerEditFragment = this.fragment;
                this.activity.actionCall("https://app.service.example/api/v2/user-cluster-relation-status-plans/" + plannerEditFragment.mPlannerEventId + "?ucr=" + plannerEditFragment.mUcr, 3, this.payload, 0, MainActivity.FragmentEnum.PLANEREDIT);
                return;
            default:
                PlannerEditFragment plannerEditFragment2 = this.fragment;
                this.activity.actionCall("https://app.service.example/api/v2/user-cluster-relation-status-plans?ucr=" + plannerEditFragment2.mUcr, 2, this.payload, 0, MainActivity.FragmentEnum.PLANERCREATE);
                return;
        }
    }
}
