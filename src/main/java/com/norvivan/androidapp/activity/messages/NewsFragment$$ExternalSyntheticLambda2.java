package com.norvivan.androidapp.activity.messages;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.CompoundButton;

import androidx.fragment.app.Fragment;

import com.norvivan.androidapp.helper.Logger;

public final /* synthetic */ class NewsFragment$$ExternalSyntheticLambda2 implements CompoundButton.OnCheckedChangeListener {

    /**
     * 0 is the news list, 1 the alarm edit form, 2 the alarm list, and any other value the event
     * list.
     */
    public final /* synthetic */ int $r8$classId;

    public final /* synthetic */ Fragment f$0;

    public /* synthetic */ NewsFragment$$ExternalSyntheticLambda2(Fragment fragment, int classId) {
        this.$r8$classId = classId;
        this.f$0 = fragment;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
        switch (this.$r8$classId) {
            case 0:
                NewsFragment newsFragment = (NewsFragment) this.f$0;
                // The field is set before updateView runs, so the redraw uses the new filter
                // state.
                newsFragment.filter = checked;
                // Mode 0 is MODE_PRIVATE; apply() saves in the background, so the value persists
                // across restarts without blocking the UI thread.
                SharedPreferences.Editor edit = newsFragment.getActivity().getSharedPreferences("DIVERA", 0).edit();
                edit.putBoolean("filternews", checked);
                edit.apply();
                newsFragment.updateView();
                return;

            case 1:
                AlarmDetailEditFragment alarmDetailEditFragment = (AlarmDetailEditFragment) this.f$0;
                // Only turning the switch on does anything; turning it off leaves the receiver
                // views as they are.
                if (checked) {
                    alarmDetailEditFragment.receiverView.removeAllViews();
                    alarmDetailEditFragment.receiverView.setVisibility(View.GONE);
                    try {
                        // Scrolls the form to the receiver section; a failure is only logged, so
                        // the toggle still completes.
                        alarmDetailEditFragment.scrollView.smoothScrollTo(0, alarmDetailEditFragment.receiver.getTop());
                    } catch (Exception e) {
                        Logger.log("AlarmDetailEdit", 6, e.toString());
                    }
                }
                return;

            case 2:
                AlarmFragment alarmFragment = (AlarmFragment) this.f$0;
                alarmFragment.filter = checked;
                // Same flow as case 0, using the fragment's Context instead of its activity and
                // the key "filteralarm".
                SharedPreferences.Editor alarmEdit = alarmFragment.getContext().getSharedPreferences("DIVERA", 0).edit();
                alarmEdit.putBoolean("filteralarm", checked);
                alarmEdit.apply();
                alarmFragment.updateView();
                return;

            default:
                EventFragment eventFragment = (EventFragment) this.f$0;
                eventFragment.filter = checked;
                // Same flow again for events under the key "filterevent".
                SharedPreferences.Editor eventEdit = eventFragment.getActivity().getSharedPreferences("DIVERA", 0).edit();
                eventEdit.putBoolean("filterevent", checked);
                eventEdit.apply();
                eventFragment.updateView();
                return;
        }
    }
}
