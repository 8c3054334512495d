/*
 * Builds, from one ANEItem and its cross-unit metadata, a list of per-cluster entries and shows
 * them as an expandable list. Each group row is a cluster header with a notification-type summary
 * and its vehicle names. Children exist only for type 3 (selected groups) and type 4 (selected
 * UCRs). The constructor does all the work: it loads label texts, builds entries from
 * aneItem.cluster, may put a central-units entry first, then attaches vehicles and UCRs and sorts
 * the UCRs. The adapter methods only read the resulting clusters list, and getChildrenCount and
 * getChild must agree on the type switch. When the metadata is null, clusters stays null and the
 * list shows a single "n/a" header.
 */
package com.norvivan.androidapp.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.norvivan.androidapp.Bestandsdaten;
import com.norvivan.androidapp.R;
import com.norvivan.androidapp.helper.Logger;
import com.norvivan.androidapp.models.ANEItem;
import com.norvivan.androidapp.models.Alarmitem;

import io.sentry.Sentry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * Cluster entries are built once in the constructor and are not changed afterwards, so the list
 * content is fixed for the life of the adapter.
 */
public class ClusterAdapter extends BaseExpandableListAdapter {

    public final Context context;
    public ArrayList<Cluster> clusters;
    public final ANEItem aneItem;
    public final ANEItem.CrossUnitMeta crossUnitMeta;
    /**
     * These label defaults are replaced from string resources in the constructor and are appended
     * to headers in getGroupView. sGROUP and sUSERS start with a space because they follow a
     * count, e.g. "Nord: 3 bestimmte Gruppen".
     */
    public String sGROUP = " bestimmte Gruppen";
    public String sUSERS = " bestimmte Nutzer";
    public String sALL = "Alle";
    public String sCENTRAL = "Zentrale Gruppen";

    public ClusterAdapter(Context context, ANEItem aneItem) {
        LayoutInflater.from(context);
        this.context = context;
        this.aneItem = aneItem;

        // The metadata is read once here; whether it is null decides whether clusters is built at
        // all.
        this.crossUnitMeta = aneItem.getCrossUnitMeta();
        // Any exception while reading resources goes to Sentry and the defaults stay in place.
        // sCENTRAL must be loaded here, before the central entries below take it as their name.
        try {
            if (context != null) {
                Resources resources = context.getResources();
                if (resources != null) {
                    sALL = resources.getString(R.string.cross_notificationtype_all);
                    sGROUP = resources.getString(R.string.cross_notificationtype_group);
                    sUSERS = resources.getString(R.string.cross_notificationtype_users);
                    sCENTRAL = resources.getString(R.string.cross_central_units);
                } else {
                    Logger.log("ClusterAdapter", Log.ERROR, "resources null!");
                }
            } else {
                Logger.log("ClusterAdapter", Log.ERROR, "context null!");
            }
        } catch (Exception e) {
            Sentry.captureException(e);
        }

        // Without metadata clusters stays null; getGroupCount and getGroupView handle that case.
        if (null != crossUnitMeta) {
            clusters = new ArrayList<>();
            // CLUSTERS / UCRS / VEHICLES
            Logger.log("ClusterAdapter", Log.DEBUG, "cluster.length " + aneItem.cluster.length);
            if (aneItem.cluster.length > 0) {
                // Ids missing from clusterHashMap are logged and skipped, so they produce no
                // entry. List order follows aneItem.cluster.
                for (int cid : this.aneItem.cluster) { // cid = clusterID
                    Cluster cluster;
                    ANEItem.CrossUnitMeta.Cluster clusterFromHashmap = this.crossUnitMeta.clusterHashMap.get(cid);
                    if (null != clusterFromHashmap) {
                        // Without a type map the entry gets type -1, which gives no header suffix
                        // and no children.
                        if (null != this.aneItem.clusterTreeNotifcationTypes) {
                            Integer notificationType = this.aneItem.clusterTreeNotifcationTypes.get(cid);
                            // The map may have no value for cid; the Cluster constructor then
                            // leaves notificationType at 0.
                            cluster = new Cluster(clusterFromHashmap, notificationType);
                            // Only type 3 collects groups: each id in aneItem.groups whose
                            // metadata exists and whose clusterId equals cid. Ids unknown to
                            // groupHashMap are dropped silently.
                            if (cluster.notificationType == 3) { // selected groups
                                for (int gid : aneItem.groups) {
                                    ANEItem.CrossUnitMeta.Group groupFromHashmap = this.crossUnitMeta.groupHashMap.get(gid);
                                    if (null != groupFromHashmap) {
                                        if (groupFromHashmap.clusterId == cid) {
                                            cluster.groups.add(groupFromHashmap);
                                        }
                                    }
                                }
                            }
                            this.clusters.add(cluster);
                        } else {
                            Logger.log("ClusterAdapter", Log.DEBUG, cid + " clusterTree == null");
                            cluster = new Cluster(clusterFromHashmap, -1);
                            this.clusters.add(cluster);
                        }
                    } else {
                        Logger.log("ClusterAdapter", Log.ERROR, "clusterFromHashmap == null " + cid + " / " + this.crossUnitMeta.clusterHashMap.size());
                    }
                }
            } else {
                // With no clusters and item type 1, a central entry is built under the item's own
                // clusterID and forced to type 3. Example: groups {5, 8}, where only 5 belongs to
                // clusterID, gives a central entry with one child. An empty result is not added.
                if (aneItem.notificationType == 1) { // TYPE_PRO
                    Logger.log("ClusterAdapter", Log.DEBUG, "no clusters but notification TYPE_PRO");
                    ANEItem.CrossUnitMeta.Cluster clusterFromHashmap = new ANEItem.CrossUnitMeta.Cluster(this.aneItem.clusterID, this.sCENTRAL);
                    Cluster centralCluster = new Cluster(clusterFromHashmap, 3);
                    for (int gid : aneItem.groups) {
                        ANEItem.CrossUnitMeta.Group groupFromHashmap = this.crossUnitMeta.groupHashMap.get(gid);
                        if (null != groupFromHashmap) {
                            if (groupFromHashmap.clusterId == aneItem.clusterID) {
                                centralCluster.groups.add(groupFromHashmap);
                            }
                        }
                    }
                    if (centralCluster.groups.size() > 0) {
                        // Index 0 puts the central entry above all other clusters.
                        clusters.add(0, centralCluster);
                    } else {
                        Logger.log("ClusterAdapter", Log.DEBUG, "no central groups found");
                    }
                } else {
                    Logger.log("ClusterAdapter", Log.ERROR, "notificationtype not PRO and no clusters");

                }
            }

            //////////////
            //  ALARMIERUNG ZENTRALE EIGENE
            //////////////
            if (null != this.aneItem.clusterTreeNotifcationTypes) {
                // This runs only when the type map has no entry for the item's own cluster,
                // meaning that cluster was not addressed as a regular entry.
                if (!this.aneItem.clusterTreeNotifcationTypes.containsKey(this.aneItem.clusterID)) {
                    com.norvivan.androidapp.models.Cluster centralCluster = null;
                    // Bestandsdaten supplies a fallback source of group names for ids that
                    // groupHashMap lacks. It is used only when its central cluster id equals
                    // aneItem.clusterID.
                    Bestandsdaten bdaten = Bestandsdaten.getInstance(context, false);
                    if (null != bdaten) {
                        centralCluster = bdaten.getCentralCluster(bdaten.activeUCR);
                    } else {
                        Logger.log("ClusterAdapter", Log.ERROR, "bestandsdaten == null for central groups");
                    }
                    ANEItem.CrossUnitMeta.Cluster clusterFromHashmap = new ANEItem.CrossUnitMeta.Cluster(this.aneItem.clusterID, this.sCENTRAL);
                    Cluster centralUnitsCluster = new Cluster(clusterFromHashmap, 3);
                    for (int gid : aneItem.groups) {
                        Log.i("ClusterAdapter", "looking for groupID " + gid);
                        ANEItem.CrossUnitMeta.Group groupFromHashmap = this.crossUnitMeta.groupHashMap.get(gid);
                        if (null != groupFromHashmap) {
                            if (groupFromHashmap.clusterId == aneItem.clusterID) {
                                centralUnitsCluster.groups.add(groupFromHashmap);
                            }
                        } else {
                            // A missing metadata group is rebuilt from the central cluster's group
                            // with the same id. It is kept only if it has a name; otherwise it is
                            // logged and left out.
                            if (null != centralCluster && centralCluster.id == aneItem.clusterID) {
                                com.norvivan.androidapp.models.Cluster.Group groupC = centralCluster.getGroup(gid);
                                if (null != groupC && null != groupC.name) {
                                    ANEItem.CrossUnitMeta.Group group = new ANEItem.CrossUnitMeta.Group();
                                    group.clusterId = this.aneItem.clusterID;
                                    group.id = gid;
                                    group.name = groupC.name;
                                    centralUnitsCluster.groups.add(group);
                                } else {
                                    Log.e("ClusterAdapter", groupC == null ? "groupC == null" : "groupC.name == null");
                                }
                            } else {
                                Log.e("ClusterAdapter", centralCluster == null ? "centraLCluster null for groups" : "wrong centralcluster for groups " + centralCluster.id);
                            }
                        }
                    }
                    // As above, an empty central entry is not shown. A non-empty one is inserted
                    // first.
                    if (centralUnitsCluster.groups.size() > 0) {
                        clusters.add(0, centralUnitsCluster);
                    } else {
                        Logger.log("ClusterAdapter", Log.DEBUG, "no central groups found");
                    }
                } else {
                    Logger.log("ClusterAdapter", Log.DEBUG, "alarmitem.clusterID is contained");
                }
            } else {
                Logger.log("ClusterAdapter", Log.DEBUG, aneItem.id + " has no clusterTree");
            }
            /////////////////////
            //  VEHICLES
            ////////////////////
            if (this.crossUnitMeta instanceof Alarmitem.CrossUnitMeta && this.aneItem instanceof Alarmitem) {
                Alarmitem.CrossUnitMeta alarmitemMeta;
                Alarmitem alarmitem;
                alarmitemMeta = (Alarmitem.CrossUnitMeta) this.crossUnitMeta;
                alarmitem = (Alarmitem) this.aneItem;
                HashMap<Integer, Alarmitem.CrossUnitMeta.Vehicle> vehiclesHashMap = alarmitemMeta.vehicleHashMap;
                if (vehiclesHashMap != null && vehiclesHashMap.size() > 0) {
                    for (int vid : alarmitem.vehicles) {
                        Alarmitem.CrossUnitMeta.Vehicle vehicle = vehiclesHashMap.get(vid);
                        if (vehicle != null) {
                            // Each vehicle goes to the first entry whose id matches its clusterID
                            // and is not shown if no entry matches. A central entry at index 0 is
                            // searched first.
                            for (Cluster cluster : this.clusters) {
                                if (cluster != null && cluster.id == vehicle.clusterID) {
                                    cluster.vehicles.add(vehicle);
                                    break;
                                }
                            }
                            // für Cluster zurordnen
                        } else {
                            Logger.log("ClusterAdapter", Log.ERROR, "vehicle == null" + vid);
                        }
                    }
                } else {
                    Logger.log("ClusterAdapter", Log.WARN, "vehiclehashmap empty or null");
                }
            } else {
                Logger.log("ClusterAdapter", Log.ERROR, this.crossUnitMeta instanceof Alarmitem.CrossUnitMeta ? "CMU is Instance of Alarmitem CMU" : "CMU is NOT Instance of Alarmitem CMU");
                Logger.log("ClusterAdapter", Log.ERROR, this.aneItem instanceof Alarmitem ? "aneitem is Instance of Alarmitem" : "aneItem is NOT Instance of Alarmitem");
            }

            // UCRS
            HashMap<Integer, ANEItem.CrossUnitMeta.UCR> ucrHashMap = this.crossUnitMeta.ucrsHashMap;
            if (ucrHashMap != null && ucrHashMap.size() > 0) {
                for (int ucrID : this.aneItem.ucrAddressed) {
                    ANEItem.CrossUnitMeta.UCR ucr = this.crossUnitMeta.ucrsHashMap.get(ucrID);
                    if (null != ucr) {
                        // The search stops at the first entry with a matching id. The UCR is
                        // stored only if that entry is type 4, so UCRs of clusters with other
                        // types are dropped.
                        for (Cluster cluster : this.clusters) {
                            if (null != cluster && cluster.id == ucr.clusterID) {
                                if (cluster.notificationType == 4) // selected UCRs
                                    cluster.ucrs.add(ucr);
                                break;
                            }
                        }
                    } else {
                        Logger.log("ClusterAdapter", Log.ERROR, "ucr == null " + ucrID + " s" + this.crossUnitMeta.ucrsHashMap.size());
                    }
                }
            } else {
                Logger.log("ClusterAdapter", Log.WARN, "ucrhashmap empty or null");
            }
            // UCR children are ordered by stdformat_name using String.compareTo, which is
            // case-sensitive: "Zeta" sorts before "alpha".
            for (Cluster cluster : this.clusters) {
                if (cluster != null && cluster.ucrs.size() > 0) {
                    Collections.sort(cluster.ucrs, (group1, group2) -> group1.stdformat_name.compareTo(group2.stdformat_name));
                }
            }
        } else {
            Logger.log("ClusterAdapter", Log.ERROR, "crossUnitMeta == null!");
        }

        // Reloads three of the labels after the lists are built; sCENTRAL keeps the value from the
        // first block.
        try {
            if (context != null) {
                Resources resources = context.getResources();
                if (resources != null) {
                    sALL = resources.getString(R.string.cross_notificationtype_all);
                    sGROUP = resources.getString(R.string.cross_notificationtype_group);
                    sUSERS = resources.getString(R.string.cross_notificationtype_users);
                } else {
                    Logger.log("ClusterAdapter", Log.ERROR, "resources null!");
                }
            } else {
                Logger.log("ClusterAdapter", Log.ERROR, "context null!");
            }
        } catch (Exception e) {
            Sentry.captureException(e);
        }

    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Returns a Group for type 3, a UCR for type 4, and null for all other types. getChildView
        // decides what to render by the class of this result.
        Cluster cluster = this.clusters.get(groupPosition);
        if (null != cluster) {
            switch (cluster.notificationType) {
                case 3: // selected groups
                    if (null != cluster.groups)
                        return cluster.groups.get(childPosition);
                    break;
                case 4: // selected UCRs
                    return cluster.ucrs.get(childPosition);
            }
        } else {
            Logger.log("ClusterAdapter", Log.ERROR, "get Child " + groupPosition + " " + childPosition + " no cluster retrieved");
        }
        return null;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are plain positions; hasStableIds returns false to match.
        return childPosition;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // A recycled row is reused and is inflated only when none is passed in.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.item_detaildialog, parent, false);
        }
        TextView name = convertView.findViewById(R.id.consumerName);

        Object o = getChild(groupPosition, childPosition);
        if (o instanceof ANEItem.CrossUnitMeta.Group) {
            final ANEItem.CrossUnitMeta.Group group = (ANEItem.CrossUnitMeta.Group) getChild(groupPosition, childPosition);
            if (null != group) {
                name.setText(group.name != null ? group.name : "");
            } else {
                Logger.log("ClusterAdapter", Log.ERROR, "group == null " + (getChild(groupPosition, childPosition) == null ? "and at pos" : "but not at pos"));
            }
        } else if (o instanceof ANEItem.CrossUnitMeta.UCR) {
            final ANEItem.CrossUnitMeta.UCR ucr = (ANEItem.CrossUnitMeta.UCR) getChild(groupPosition, childPosition);
            if (null != ucr) {
                name.setText(ucr.stdformat_name != null ? ucr.stdformat_name : "");
            } else {
                Logger.log("ClusterAdapter", Log.ERROR, "ucr == null " + (getChild(groupPosition, childPosition) == null ? "and at pos" : "but not at pos"));
            }
        }
        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Only types 3 and 4 have children, equal to their list sizes; every other type, and a
        // null clusters list, gives 0. This must stay in line with getChild.
        int count = 0;
        Cluster cluster = this.clusters != null ? this.clusters.get(groupPosition) : null;
        if (null != cluster) {
            switch (cluster.notificationType) {
                case 0:
                case 2:
                    break;
                case 3: // selected groups
                    return cluster.groups.size();
                case 4: // selected UCRs
                    return cluster.ucrs.size();
            }
        }
        return count;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return this.clusters.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        // A missing item or cluster list still reports one group, so the placeholder "n/a" header
        // is shown.
        return (null == this.aneItem || null == this.clusters) ? 1 : this.clusters.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        String header = "n/a";
        StringBuilder vehicleNames = new StringBuilder();

        // HEADER AND VEHICLES
        if (this.clusters != null) {
            // A null clusters list skips this block and keeps header "n/a" with no vehicles.
            Cluster cluster = this.clusters.get(groupPosition);
            if (cluster != null) {
                StringBuilder headerBuilder = new StringBuilder();
                // The short name is added in parentheses when present. Example: name "Nord", short
                // name "N", type 4 with 2 UCRs gives "Nord (N): 2 bestimmte Nutzer". Type 2 gives
                // "Nord (N): Alle". Other types get no suffix.
                headerBuilder.append(cluster.cluster.shortname == null || cluster.cluster.shortname.isEmpty() ? cluster.cluster.name : cluster.cluster.name + " (" + cluster.cluster.shortname + ")");
                switch (cluster.notificationType) {
                    case 2: // all
                        headerBuilder.append(": ").append(this.sALL);
                        break;
                    case 3: // selected groups
                        headerBuilder.append(": ").append(cluster.groups.size()).append(this.sGROUP);
                        break;
                    case 4: // selected UCRs
                        headerBuilder.append(": ").append(cluster.ucrs.size()).append(this.sUSERS);
                        break;
                }
                header = headerBuilder.toString();

                // Joins vehicle names with ", ". For example, vehicles A and B give "A, B".
                boolean first = true;
                for (Alarmitem.CrossUnitMeta.Vehicle vehicle : cluster.vehicles) {
                    if (!first) {
                        vehicleNames.append(", ").append(vehicle.name);
                    } else {
                        vehicleNames.append(vehicle.name);
                        first = false;
                    }
                }
            } else {
                Logger.log("ClusterAdapter", Log.ERROR, "gGV cluster == null " + groupPosition);
            }
        }

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.header_detaildialog, parent, false);
        }
        TextView lblListHeader = convertView.findViewById(R.id.lblListHeader);
        lblListHeader.setTypeface(null, Typeface.BOLD);
        lblListHeader.setText(header);

        TextView lblListVehicles = convertView.findViewById(R.id.lblListVehicle);
        // The vehicle line is hidden rather than left empty when the cluster has no vehicles.
        if (vehicleNames.length() > 0) {
            lblListVehicles.setVisibility(View.VISIBLE);
            lblListVehicles.setText(vehicleNames.toString());
        } else {
            lblListVehicles.setVisibility(View.GONE);
        }


        // The expand arrow is shown only for groups that have children; drawable id 0 clears any
        // arrow left on a recycled view.
        int drawable = 0;
        if (getChildrenCount(groupPosition) > 0) {
            drawable = isExpanded ? R.drawable.ic_baseline_expand_less_24 : R.drawable.ic_baseline_expand_more_24;
        }
        lblListHeader.setCompoundDrawablesWithIntrinsicBounds(0, 0, drawable, 0);

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Child rows are for display only and cannot be selected.
        return false;
    }

    /**
     * Wraps one metadata cluster together with this item's notification type for it and the
     * children collected by ClusterAdapter's constructor. The id is copied from the metadata
     * cluster and is used to match vehicles and UCRs.
     */
    static public class Cluster {
        public final ANEItem.CrossUnitMeta.Cluster cluster;
        public final int id;
        public int notificationType;
        public final ArrayList<ANEItem.CrossUnitMeta.Group> groups;
        public final ArrayList<ANEItem.CrossUnitMeta.UCR> ucrs;
        public final ArrayList<Alarmitem.CrossUnitMeta.Vehicle> vehicles;

        public Cluster(ANEItem.CrossUnitMeta.Cluster cluster, Integer notificationType) {
            this.cluster = cluster;
            this.id = cluster.id;
            // A null type leaves the field at its default 0, which gives no header suffix and no
            // children.
            if (null != notificationType)
                this.notificationType = notificationType;
            this.groups = new ArrayList<>();
            this.ucrs = new ArrayList<>();
            this.vehicles = new ArrayList<>();
        }
    }
}
