package com.norvivan.androidapp.elements;

import android.content.Context;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatCheckBox;

import com.norvivan.androidapp.models.Cluster;
import com.norvivan.androidapp.models.Consumer;

import java.util.ArrayList;
import java.util.HashSet;

/** A check box that carries the id of what it selects (group, user, vehicle, status); the receiver lists of the editors. */
public class IdCheckBox extends AppCompatCheckBox {
    public int id;

    public IdCheckBox(Context context) {
        super(context);
    }

    public IdCheckBox(Context context, int id) {
        super(context);
        this.id = id;
    }

    /** One box per group of the unit. */
    public static IdCheckBox[] setupAllGroupBoxes(Cluster cluster, Context context, LinearLayout view) {
        return setupLimitedGroupBoxes(cluster, context, view, null);
    }

    /** One box per group of the unit that groupIds holds (all groups when null). */
    public static IdCheckBox[] setupLimitedGroupBoxes(Cluster cluster, Context context, LinearLayout view, int[] groupIds) {
        ArrayList<IdCheckBox> boxes = new ArrayList<>();
        for (Cluster.Group group : cluster.groups) {
            if (group == null || (groupIds != null && !contains(groupIds, group.id))) continue;
            boxes.add(addBox(context, view, group.id, group.name));
        }
        return boxes.toArray(new IdCheckBox[0]);
    }

    /** One box per member of the unit that ucrs holds (all members when null). */
    public static IdCheckBox[] setupUserBoxes(Cluster cluster, Context context, LinearLayout view, HashSet ucrs) {
        ArrayList<IdCheckBox> boxes = new ArrayList<>();
        for (int id : cluster.consumerSorting) {
            Consumer consumer = cluster.getConsumerFullById(id);
            if (consumer == null || (ucrs != null && !ucrs.contains(id))) continue;
            boxes.add(addBox(context, view, id, cluster.getConsumerName(id)));
        }
        return boxes.toArray(new IdCheckBox[0]);
    }

    static IdCheckBox addBox(Context context, LinearLayout view, int id, String text) {
        IdCheckBox box = new IdCheckBox(context, id);
        box.setText(text);
        view.addView(box);
        return box;
    }

    static boolean contains(int[] ids, int id) {
        for (int i : ids) if (i == id) return true;
        return false;
    }
}
