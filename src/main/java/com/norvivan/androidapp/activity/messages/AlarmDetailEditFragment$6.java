/*
 * Applies a selected alarm code template to the alarm edit form. When the alarm code spinner picks
 * a different entry of the central cluster's alarmcodes, that entry becomes the fragment's
 * mAlarmcode. Its settings are then copied into the text fields, recipient radio buttons, group,
 * user, vehicle and status boxes, filters, priority, address, coordinates and sending channels.
 * The listener writes straight into the fragment's views and fields, so those views must exist
 * before a selection arrives; null box arrays are only logged. Each box is matched to the code by
 * comparing its id with the ids the code lists.
 */
package com.norvivan.androidapp.activity.messages;

import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;

import com.norvivan.androidapp.elements.IdCheckBox;
import com.norvivan.androidapp.elements.IdRadioButton;
import com.norvivan.androidapp.helper.Logger;
import com.norvivan.androidapp.models.Cluster;

class AlarmDetailEditFragment$6 implements AdapterView.OnItemSelectedListener {
    public final AlarmDetailEditFragment fragment;
    public AlarmDetailEditFragment$6(AlarmDetailEditFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onItemSelected(AdapterView<?> parentAdapter, View view, int position, long id) {
        boolean z2;
        IdCheckBox box;
        int length;
        boolean x;
        int j;
        int[] iArr;
        IdCheckBox box2;
        // The spinner's tag must hold an Integer; when it equals the selected position, the
        // selection is ignored and the form keeps its values.
        if (((Integer) this.fragment.alarmcode.getTag()).intValue() == position) {
            Logger.log("AlarmDetailEdit", 3, "pos = tag");
        } else if (this.fragment.mAlarmcode == this.fragment.centralCluster.alarmcodes[position]) {
            Logger.log("AlarmDetailEdit", 3, "same alarmcode selected");
        } else {
            Logger.log("AlarmDetailEdit", 3, "new Alarmcode Item selected");
            Cluster.Alarmcode temp = this.fragment.centralCluster.alarmcodes[position];
            this.fragment.mAlarmcode = this.fragment.centralCluster.alarmcodes[position];
            // Position 0 clears the type field instead of showing the code's name.
            this.fragment.type.setText(position == 0 ? "" : temp.name);
            this.fragment.message.setText(this.fragment.mAlarmcode.text);
            // notificationType 2, 3 and 4 select the all, group and user radio buttons and scroll
            // the form to the top; any other value leaves the radio buttons as they are.
            switch (this.fragment.mAlarmcode.notificationType) {
                case 2:
                    this.fragment.rbAll.setChecked(true);
                    this.fragment.scrollView.smoothScrollTo(0, 0);
                    break;
                case 3:
                    this.fragment.rbGroup.setChecked(true);
                    this.fragment.scrollView.smoothScrollTo(0, 0);
                    break;
                case 4:
                    this.fragment.rbUser.setChecked(true);
                    this.fragment.scrollView.smoothScrollTo(0, 0);
                    break;
                default:
                    break;
            }
            // Without notification the three radio buttons are unchecked, while the group and user
            // boxes keep their state.
            if (this.fragment.mAlarmcode.notification) {
                // Groups take precedence over user relations: when the code lists groups, only the
                // group boxes are set and the user boxes stay as they are.
                if (this.fragment.mAlarmcode.groups.length > 0) {
                    if (this.fragment.groupBoxes != null) {
                        IdCheckBox[] idCheckBoxArr = this.fragment.groupBoxes;
                        length = idCheckBoxArr.length;
                        for (int i = 0; i < length; i++) {
                            box = idCheckBoxArr[i];
                            if (box != null) {
                                iArr = this.fragment.mAlarmcode.groups;
                                j = iArr.length;
                                int k = 0;
                                x = false;
                                // The loop has no early exit; x ends true if any listed id equals
                                // the box id, so groups {4, 7} check the box with id 7 and uncheck
                                // the box with id 5.
                                while (k < j) {
                                    if (box.id == iArr[k]) {
                                        z2 = true;
                                    } else {
                                        z2 = x;
                                    }
                                    k++;
                                    x = z2;
                                }
                                box.setChecked(x);
                            }
                        }
                    } else {
                        Logger.log("AlarmDetailEdit", 6, "groupboxes null in alarmcode on itemselected listener");
                    }
                } else {
                    // With no groups listed, every non-null group box is unchecked before the user
                    // relations are applied.
                    if (this.fragment.groupBoxes != null) {
                        for (CompoundButton box3 : this.fragment.groupBoxes) {
                            if (box3 != null) {
                                box3.setChecked(false);
                            }
                        }
                    }
                    if (this.fragment.mAlarmcode.userClusterRelations.length > 0) {
                        if (this.fragment.userBoxes != null) {
                            IdCheckBox[] idCheckBoxArr2 = this.fragment.userBoxes;
                            length = idCheckBoxArr2.length;
                            for (int i2 = 0; i2 < length; i2++) {
                                box2 = idCheckBoxArr2[i2];
                                if (box2 != null) {
                                    iArr = this.fragment.mAlarmcode.userClusterRelations;
                                    j = iArr.length;
                                    int k = 0;
                                    x = false;
                                    while (k < j) {
                                        if (box2.id == iArr[k]) {
                                            z2 = true;
                                        } else {
                                            z2 = x;
                                        }
                                        k++;
                                        x = z2;
                                    }
                                    box2.setChecked(x);
                                }
                            }
                        } else {
                            Logger.log("AlarmDetailEdit", 6, "userboxes null in alarmcode on itemselected listener");
                        }
                    } else {
                        // With neither groups nor user relations, every non-null user box is
                        // unchecked as well.
                        Logger.log("AlarmDetailEdit", 3, "neither ucr nor groups given");
                        if (this.fragment.userBoxes != null) {
                            for (CompoundButton box4 : this.fragment.userBoxes) {
                                if (box4 != null) {
                                    box4.setChecked(false);
                                }
                            }
                        }
                    }
                }
            } else {
                this.fragment.rbGroup.setChecked(false);
                this.fragment.rbAll.setChecked(false);
                this.fragment.rbUser.setChecked(false);
            }
            this.fragment.cBvehicleFilter.setChecked(this.fragment.mAlarmcode.notificationFilterVehicle);
            // A null vehicles array is handled like an empty one and unchecks every non-null
            // vehicle box.
            if (this.fragment.mAlarmcode.vehicles != null && this.fragment.mAlarmcode.vehicles.length > 0) {
                Log.i("AlarmDetailEdit", "1");
                if (this.fragment.vehicleBoxes != null) {
                    Log.i("AlarmDetailEdit", "2");
                    IdCheckBox[] idCheckBoxArr3 = this.fragment.vehicleBoxes;
                    length = idCheckBoxArr3.length;
                    for (int i5 = 0; i5 < length; i5++) {
                        box2 = idCheckBoxArr3[i5];
                        Log.i("AlarmDetailEdit", "3");
                        if (box2 != null) {
                            Log.i("AlarmDetailEdit", "4");
                            x = false;
                            // Unlike the group and status loops, this search stops at the first
                            // matching vehicle id.
                            for (int i6 : this.fragment.mAlarmcode.vehicles) {
                                Log.i("AlarmDetailEdit", "5 " + i6);
                                if (box2.id == i6) {
                                    Log.i("AlarmDetailEdit", "6 " + i6);
                                    x = true;
                                    break;
                                }
                            }
                            box2.setChecked(x);
                        }
                    }
                } else {
                    Logger.log("AlarmDetailEdit", 6, "vecboxes null in alarmcode on itemselected listener");
                }
            } else {
                Logger.log("AlarmDetailEdit", 3, "no vehicles in alarmcode ");
                if (this.fragment.vehicleBoxes != null) {
                    for (CompoundButton box5 : this.fragment.vehicleBoxes) {
                        if (box5 != null) {
                            box5.setChecked(false);
                        }
                    }
                } else {
                    Logger.log("AlarmDetailEdit", 6, "2 vecboxes null in alarmcode on itemselected listener");
                }
            }
            // Both the selected state and the checked state of prio follow the code's priority
            // flag.
            this.fragment.prio.setSelected(this.fragment.mAlarmcode.priority);
            this.fragment.prio.setChecked(this.fragment.mAlarmcode.priority);
            // A null or empty address keeps the text already in the address field.
            if (!(this.fragment.mAlarmcode.address == null || this.fragment.mAlarmcode.address.isEmpty())) {
                this.fragment.autoCompView.setText(this.fragment.mAlarmcode.address);
            }
            // Coordinates are copied only when both are non-zero; a code with lat or lng of 0
            // keeps the fragment's previous lat and lng.
            if (!(this.fragment.mAlarmcode.lat == 0 || this.fragment.mAlarmcode.lng == 0)) {
                this.fragment.lat = this.fragment.mAlarmcode.lat;
                this.fragment.lng = this.fragment.mAlarmcode.lng;
            }
            this.fragment.cBstatusFilter.setChecked(this.fragment.mAlarmcode.notificationFilterStatus);
            // Status ids go to statusBoxes, where several may be checked, or to statusButtons when
            // statusBoxes is null.
            if (this.fragment.mAlarmcode.notificationFilterStatus) {
                if (this.fragment.statusBoxes != null) {
                    IdCheckBox[] idCheckBoxArr = this.fragment.statusBoxes;
                    length = idCheckBoxArr.length;
                    for (int i8 = 0; i8 < length; i8++) {
                        box = idCheckBoxArr[i8];
                        if (box != null) {
                            iArr = this.fragment.mAlarmcode.notificationFilterStatusIds;
                            j = iArr.length;
                            int k = 0;
                            x = false;
                            while (k < j) {
                                if (box.id == iArr[k]) {
                                    z2 = true;
                                } else {
                                    z2 = x;
                                }
                                k++;
                                x = z2;
                            }
                            box.setChecked(x);
                        }
                    }
                } else if (this.fragment.statusButtons != null) {
                    // For buttons the scan stops at the first button whose id is listed. With ids
                    // {2} and buttons 1, 2 and 3, button 1 is unchecked, button 2 is checked and
                    // button 3 is not touched.
                    IdRadioButton[] idRadioButtonArr = this.fragment.statusButtons;
                    length = idRadioButtonArr.length;
                    for (int i10 = 0; i10 < length; i10++) {
                        IdRadioButton box6 = idRadioButtonArr[i10];
                        if (box6 != null) {
                            iArr = this.fragment.mAlarmcode.notificationFilterStatusIds;
                            j = iArr.length;
                            int l = 0;
                            boolean y = false;
                            while (l < j) {
                                if (box6.id == iArr[l]) {
                                    y = true;
                                    break;
                                }
                                l++;
                            }
                            box6.setChecked(y);
                            if (y) {
                                break;
                            }
                        }
                    }
                } else {
                    Logger.log("AlarmDetailEdit", 6, "statusboxes and -buttons null in alarmcode on itemselected listener");
                }
            } else if (this.fragment.statusBoxes != null) {
                for (CompoundButton box8 : this.fragment.statusBoxes) {
                    if (box8 != null) {
                        box8.setChecked(false);
                    }
                }
            } else if (this.fragment.statusButtons != null) {
                for (CompoundButton box7 : this.fragment.statusButtons) {
                    if (box7 != null) {
                        box7.setChecked(false);
                    }
                }
            } else {
                Logger.log("AlarmDetailEdit", 6, "2 statusboxes and -buttons null in alarmcode on itemselected listener");
            }
            this.fragment.cBacccessFilter.setChecked(this.fragment.mAlarmcode.notificationFilterAccess);
            // When the code defines its own channels, they are copied and the method returns;
            // otherwise the cluster's default alarm channels from its settings are used.
            if (this.fragment.mAlarmcode.send) {
                this.fragment.cBEmail.setChecked(this.fragment.mAlarmcode.sendMail);
                this.fragment.cBPush.setChecked(this.fragment.mAlarmcode.sendPush);
                this.fragment.cBSMS.setChecked(this.fragment.mAlarmcode.sendSms);
                this.fragment.cBCall.setChecked(this.fragment.mAlarmcode.sendCall);
                this.fragment.cBPager.setChecked(this.fragment.mAlarmcode.sendPager);
                return;
            }
            this.fragment.cBPush.setChecked(this.fragment.centralCluster.settings.alarmprimaryPush);
            this.fragment.cBPager.setChecked(this.fragment.centralCluster.settings.alarmprimaryPager);
            this.fragment.cBSMS.setChecked(this.fragment.centralCluster.settings.alarmprimarySMS);
            this.fragment.cBCall.setChecked(this.fragment.centralCluster.settings.alarmprimaryCall);
            this.fragment.cBEmail.setChecked(this.fragment.centralCluster.settings.alarmprimaryMail);
        }
    }

    @Override
    public final void onNothingSelected(AdapterView<?> adapterView) {
    }
}
