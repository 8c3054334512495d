/*
 * Shows or hides views of the edit fragment when its switches and checkboxes are toggled. One
 * class serves several widgets: the classId given at construction picks the branch, and each
 * branch changes views held as fields on the shared MCEditFragment. Those views must exist before
 * any toggle fires.
 */
package com.norvivan.androidapp.activity.messages;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.widget.CompoundButton;
import android.widget.Toast;

import androidx.core.content.res.ResourcesCompat;

import com.norvivan.androidapp.R;
import com.norvivan.androidapp.helper.Logger;

public final class MCEditCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
    /**
     * Chooses the branch in onCheckedChanged; 0 to 3 have their own case, and any other value
     * falls to the access-start branch.
     */
    public final int classId;
    public final MCEditFragment fragment;

    public MCEditCheckedChangeListener(MCEditFragment fragment, int i) {
        this.classId = i;
        this.fragment = fragment;
    }

    @Override 
    public final void onCheckedChanged(CompoundButton compoundButton, boolean z) {
        int i = this.classId;
        MCEditFragment mCEditFragment = this.fragment;
        switch (i) {
            case 0:
                // When checked, both custom views are hidden with GONE (8); when unchecked, they
                // are shown with VISIBLE (0).
                mCEditFragment.tbCustomU.setVisibility(z ? 8 : 0);
                mCEditFragment.tbCustomG.setVisibility(z ? 8 : 0);
                Resources resources = mCEditFragment.getContext().getResources();
                if (resources != null) {
                    // Puts a check icon in the end (right) slot only while checked; passing null
                    // when unchecked clears it.
                    compoundButton.setCompoundDrawablesWithIntrinsicBounds((Drawable) null, (Drawable) null, z ? ResourcesCompat.getDrawable(resources, R.drawable.ic_check_white_24dp, null) : null, (Drawable) null);
                    return;
                } else {
                    Logger.log("MCEdit", 6, "getresources returned null");
                    return;
                }
            case 1:
                // This branch and the ones after it use INVISIBLE (4) rather than GONE, so the
                // hidden button and clock keep their space in the layout.
                mCEditFragment.accessEndButton.setVisibility(z ? 0 : 4);
                mCEditFragment.accessEndClock.setVisibility(z ? 0 : 4);
                return;
            case 2:
                mCEditFragment.deleteButton.setVisibility(z ? 0 : 4);
                mCEditFragment.deleteClock.setVisibility(z ? 0 : 4);
                return;
            case 3:
                Toast.makeText(mCEditFragment.getContext(), R.string.mc_setting_module, 0).show();
                // Reverses an uncheck so this option stays on; the toast tells the user why.
                compoundButton.setChecked(true);
                return;
            default:
                mCEditFragment.accessStartButton.setVisibility(z ? 0 : 4);
                mCEditFragment.accessStartClock.setVisibility(z ? 0 : 4);
                return;
        }
    }
}
