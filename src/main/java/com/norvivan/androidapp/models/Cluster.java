/*
 * Turns one cluster's JSON object from the server into a single model object, together with the
 * lookups that screens need later. The constructor works through the sections in a fixed order:
 * identity, settings, address, report types, children, qualifications, FMS items, crew targets,
 * vehicles, alarm codes, groups, five status lists, consumers, sponsor and status plan categories.
 * Most sections catch their own JSONException, log it through Logger and often Sentry, and fall
 * back to an empty array or list. Keys read outside those guards (ts, name, shortname, id,
 * settings, address, status_default, status, consumer, consumersorting) make the whole constructor
 * throw. After construction, the lookup methods scan the parsed arrays linearly by id, and the
 * name methods format consumers according to Settings.userFormatName.
 */
package com.norvivan.androidapp.models;

import android.content.Context;
import android.text.format.DateUtils;
import android.util.Log;

import com.norvivan.androidapp.Bestandsdaten;
import com.norvivan.androidapp.R;
import com.norvivan.androidapp.helper.Logger;
import com.google.android.gms.maps.model.LatLng;

import io.sentry.Sentry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One unit as the app sees it. Nearly all state is filled once by the constructor. Afterwards only
 * getFmsStatusList (which reorders fmsItemses) and loadReportType (which replaces reportTypes)
 * change it.
 */
public class Cluster {
    public final String name;
    public final String shortname;
    public final int id;
    /**
     * The address fields are read in the order lat/lng, street, zip, city, country inside one try.
     * A failing key leaves that field and every later one null, while the fields read before it
     * keep their values.
     */
    public final LatLng cluster_address;
    public final String street;
    public final String city;
    public final String country;
    //Liste der Statuse
    public ArrayList statuses_alarm; // JSON: statussorting_alarm
    /**
     * Ordered like fms_status.sorting when parsed. An item that fails to parse leaves its slot
     * null. getFmsStatusList later re-sorts this same array in place by FMS number.
     */
    public FMSItem[] fmsItemses; // JSON: fms_status(id, color)
    public CrewTarget[] crewTargets;
    public Alarmcode[] alarmcodes;   // JSON: alarmcodesorting
    public Group[] groups; // JSON: groupsorting
    /**
     * Starts empty, so it is non-null even when the JSON has no reporttypes object or
     * loadReportType is never reached.
     */
    public ReportType[] reportTypes = new ReportType[0];
    public final Settings settings;
    /**
     * Stays null when the JSON has no "child" key. It is an empty list when the key exists but
     * parsing fails.
     */
    public ArrayList children;
    public final int ucr;
    public ArrayList statuses_sg; //  statussorting_statusgeber
    public ArrayList statuses_statusplaner; // statussorting_statusplaner und wenn das nicht vorhanden ist, dann nimm lediglich die statuses_status_geber
    public ArrayList statuses_geofence; // statussorting_geofence
    public ArrayList<Status> statuses; // statussorting
    public final Consumer[] consumers; //from JSON consumer + 'consumersorting'
    /**
     * Required key: a missing or non-numeric status_default makes the constructor throw.
     */
    public final int statusDefault;
    /**
     * Defaults to 1 when absent; isPayingCustomer treats every value above 1 as paying.
     */
    public final int versionID;
    public ArrayList qualifications;
    public Vehicle[] vehicles;
    /**
     * Consumer ids in display order, read from consumersorting. The consumers array itself keeps
     * the key order of the consumer object and is not reordered by this.
     */
    public final int[] consumerSorting;
    /**
     * Null unless a "sponsor" object is present and its Sponsor is built without a JSONException.
     */
    public Sponsor sponsor;
    public StatusplanCategories[] statusplanCategories;

    /**
     * Initialisierung des Clusters anhand des JSON Objektes
     */
    public Cluster(int ucr, Bestandsdaten bestandsdaten, JSONObject cluster) throws JSONException {
        this.ucr = ucr;
        // These three lists exist before any parsing, so they are non-null even when their
        // sections are skipped or fail early.
        statuses_sg = new ArrayList();
        statuses_statusplaner = new ArrayList();
        statuses_geofence = new ArrayList();
        // The value is discarded; the call only makes the constructor throw when ts is missing or
        // not a number.
        cluster.getInt("ts");
        name = cluster.getString("name");                     // Name des Clusters
        shortname = cluster.getString("shortname");           // Kürzel Des Clusters
        id = cluster.getInt("id");                            // ID des Clusters

        // TODO SONSTIGE SETTINGS AUWERFEN
        JSONObject settings0 = cluster.getJSONObject("settings");                        // Settings des Clusters
        // Parsed before everything else. getConsumerName and the cross-unit variant rely on
        // settings.userFormatName, and Settings itself never throws because it only uses opt*
        // getters or caught reads.
        settings  = new Settings(settings0);

        JSONObject address = cluster.getJSONObject("address");
        // Locals collect the address values so the final fields can each be assigned exactly once
        // after the try, whatever it managed to read.
        LatLng c_add = null;
        String c_str = null;
        String c_cit = null;
        String c_cou = null;
        try {
            c_add = new LatLng(address.getDouble("lat"), address.getDouble("lng"));
            c_str = address.getString("street");
            // zip is read and thrown away. Because it is required here, a missing zip still leaves
            // city and country null.
            address.getString("zip");
            c_cit = address.getString("city");
            c_cou = address.getString("country");
        } catch (JSONException ae) {
            Logger.log("Cluster", Log.ERROR, "address error: " + ae);
            Sentry.captureException(ae);
        }
        cluster_address = c_add;
        street = c_str;
        city = c_cit;
        country = c_cou;

        statusDefault = cluster.getInt("status_default");

        // optJSONObject yields null when reporttypes is missing or not an object; reportTypes then
        // keeps its empty initial array.
        JSONObject reporttypes = cluster.optJSONObject("reporttypes");
        if (reporttypes != null)
            loadReportType(reporttypes);

        //CHILDREN
        if (cluster.has("child")) {
            try {
                JSONObject child = cluster.getJSONObject("child");
                // childsorting gives the order, and each id is looked up as a string key in the
                // child map. For example, childsorting [7, 3] reads child["7"] and then
                // child["3"], so children lists 7 before 3.
                JSONArray childsorting = cluster.getJSONArray("childsorting");
                children = new ArrayList();

                for (int i = 0; i < childsorting.length(); i++) {
                    // optInt turns a non-numeric entry into 0, which then looks up the key "0". If
                    // that key is missing, the catch below replaces the list.
                    int cID = childsorting.optInt(i);
                    JSONObject childo = child.getJSONObject("" + cID);
                    String cName = childo.getString("name");
                    String cShortname = childo.getString("shortname");
                    children.add(new Child(cName, cID, cShortname));
                }
            }
            catch (JSONException je) {
                Logger.log("Cluster()", Log.ERROR, "children: " + je);
                // Any failure discards the children already collected, so the list is either
                // complete or empty.
                children = new ArrayList();
            }
        }

        //qualifications
        try {
            // Unlike children, qualifications has no has() guard. A cluster without qualification
            // data logs an error and ends with an empty list, never null.
            JSONObject qualification = cluster.getJSONObject("qualification");
            JSONArray qualificationsorting = cluster.getJSONArray("qualificationsorting");
            qualifications = new ArrayList();

            for (int i = 0; i < qualificationsorting.length(); i++) {
                int cID = qualificationsorting.optInt(i);
                JSONObject childo = qualification.getJSONObject("" + cID);
                String cName = childo.getString("name");
                String cShortname = childo.getString("shortname");
                qualifications.add(new Qualification(cName, cID, cShortname));
            }
        }
        catch (JSONException je) {
            Logger.log("Cluster()", Log.ERROR, "qualification: " + je);
            qualifications = new ArrayList();
        }

        versionID = cluster.optInt("version_id", 1);




        try {
            // Expected shape: fms_status = { sorting: [ids...], items: { "id": {...} } }. The
            // array length comes from sorting, not from items.
            JSONObject fsm_status = cluster.getJSONObject("fms_status");
            JSONArray fmssorting = fsm_status.getJSONArray("sorting");
            JSONObject fmsitems = fsm_status.getJSONObject("items");
            fmsItemses = new FMSItem[fmssorting.length()];

            for (int i = 0; i < fmssorting.length(); i++) {
                // The per-item catch keeps one bad entry from dropping the rest; that slot stays
                // null and the loop moves on to the next id.
                try {
                    int fsID = fmssorting.optInt(i);
                    JSONObject f = fmsitems.getJSONObject("" + fsID);
                    fmsItemses[i] = new FMSItem(fsID, f);
                } catch (Exception ex) {
                    Logger.log("Cluster", Log.ERROR, "fms error: " + i + " e: " + ex);
                    Sentry.captureException(ex);
                }
            }
        }  catch (JSONException json) {
            Logger.log("Cluster", Log.ERROR, json.toString());
            Sentry.captureException(json);
            fmsItemses = new FMSItem[0];
        }

        //Crewtarget status
        try {
            // There is no sorting array here: the targets follow the key order that names()
            // returns for crewtarget.items.
            JSONObject crew= cluster.getJSONObject("crewtarget");
            JSONObject names = crew.getJSONObject("items");

            // names() is null for an empty items object, which yields an empty array rather than
            // null.
            if (names.names() != null) {
                crewTargets = new CrewTarget[names.names().length()];
                for (int i = 0; i < names.names().length(); i++) {
                    JSONObject p = (JSONObject) names.get(names.names().getString(i));
                    crewTargets[i] = new CrewTarget(p);
                }
            } else crewTargets = new CrewTarget[0];
        }  catch (JSONException json) {
            Logger.log("Cluster", Log.ERROR, json.toString());
            Sentry.captureException(json);
        }

        // Vehicle
        try {
            // Same sorted-map pattern as children, but getInt on the sorting array throws for a
            // non-numeric id. The whole vehicles array then becomes empty.
            JSONObject vehicle = cluster.getJSONObject("vehicle");
            JSONArray vehiclesort = cluster.getJSONArray("vehiclesorting");
            vehicles = new Vehicle[vehiclesort.length()];
            for (int i = 0; i < vehiclesort.length(); i++) {
                JSONObject v = vehicle.getJSONObject("" + vehiclesort.getInt(i));
                vehicles[i] = new Vehicle(vehiclesort.getInt(i), v);
            }
        }  catch (JSONException json) {
            Logger.log("Cluster", Log.ERROR, json.toString());
            Sentry.captureException(json);
            vehicles = new Vehicle[0];
        }

        //Alarmcodes
        Log.i("Cluster", "alarmcode 1");
        // Alarm codes are resolved in up to four ways. With alarmcodesorting, they come in that
        // order from the alarmcode map. Without it, they come in key order from the alarmcode
        // object. If alarmcode is an array, its first element is used with id 0. As a last resort,
        // a default code is used.
        if (cluster.has("alarmcodesorting")) {
            Log.i("Cluster", "alarmcode 2");
            try {
                JSONArray alarmcodesort = cluster.getJSONArray("alarmcodesorting");
                JSONObject alarmcode = cluster.getJSONObject("alarmcode");
                // Any failing code, for instance one missing send_sms, throws out of this loop.
                // The array becomes empty, and the final guard below then installs the default
                // code.
                alarmcodes = new Alarmcode[alarmcodesort.length()];
                Log.i("Cluster", "alarmcode 3 " + alarmcodesort.length());
                for (int i = 0; i < alarmcodesort.length(); i++) {
                    JSONObject alarmc = alarmcode.getJSONObject("" + alarmcodesort.getInt(i));
                    alarmcodes[i] = new Alarmcode(alarmcodesort.getInt(i), alarmc);
                }
                Log.i("Cluster", "alarmcode length 4: " + alarmcodes.length);
            } catch (JSONException json) {
                Logger.log("Cluster", Log.ERROR, json.toString());
                Sentry.captureException(json);
                alarmcodes = new Alarmcode[0];
                Log.i("Cluster", "alarmcode 4");
            }
        } else {
            Log.i("Cluster", "alarmcode 2-1");
            try {
                // Fallback falls keine alarmcodesorting vorhanden ist (Sorting wohl Standard)
                // über Json Names
                JSONObject alarmcode = cluster.getJSONObject("alarmcode");

                // names() is null when the alarmcode object has no keys.
                JSONArray names = alarmcode.names();
                if (names != null) {
                    Log.i("Cluster", "alarmcode 2-2");
                    alarmcodes = new Alarmcode[names.length()];

                    for (int i = 0; i < names.length(); i++) {
                        String id = names.getString(i);
                        // Keys must be numeric strings. A non-numeric key raises
                        // NumberFormatException, which none of the JSONException handlers here
                        // catch, so it propagates out of the constructor.
                        int id_i = Integer.parseInt(id);
                        JSONObject alarmc = alarmcode.getJSONObject(id);
                        alarmcodes[i] = new Cluster.Alarmcode(id_i, alarmc);
                    }
                } else {
                    Log.i("Cluster", "alarmcode 2-3");
                    Logger.log("Cluster", Log.ERROR, "no Json names for alarmcode");
                    alarmcodes = new Alarmcode[0];
                }
            } catch (JSONException json2) {
                Log.i("Cluster", "alarmcode 2-4 " + json2);
                try {
                    // Reached when alarmcode is not an object; this retries it as a JSON array.
                    JSONArray ja = cluster.getJSONArray("alarmcode");

                    if (ja.length() == 0) {
                        Logger.log("Cluster", Log.ERROR, "empty alarmcode");
                        alarmcodes = new Alarmcode[0];
                    } else if (ja.length() == 1) {
                        Logger.log("Cluster", Log.DEBUG, "alarmcode fallback");
                        alarmcodes = new Alarmcode[1];
                        JSONObject alarmcode = ja.getJSONObject(0);
                        alarmcodes[0] = new Cluster.Alarmcode(0, alarmcode);
                    } else {
                        Logger.log("Cluster", Log.ERROR, "alarmcodearray-length neither 1 or 0");
                        Sentry.captureException(json2);
                        alarmcodes = new Alarmcode[1];
                        JSONObject alarmcode = ja.getJSONObject(0);
                        alarmcodes[0] = new Cluster.Alarmcode(0, alarmcode);
                    }
                } catch (JSONException json) {
                    Logger.log("Cluster", Log.ERROR, "Alarmcode: " + json);
                    // When alarmcode is neither an object nor an array, a single default Alarmcode
                    // with id 0 and empty texts stands in.
                    alarmcodes = new Alarmcode[1];
                    alarmcodes[0] = new Alarmcode();
                    Log.i("Cluster", "alarmcode 2-5");
                }
            }
        }
        // After this guard, alarmcodes always has at least one element, covering an empty sorting,
        // an object with no keys, an empty array and the failed paths that left it empty.
        if (alarmcodes==null||alarmcodes.length==0) {
            Logger.log("Cluster", Log.DEBUG, "alarmcodes still null, fallback");
            alarmcodes = new Alarmcode[1];
            alarmcodes[0] = new Alarmcode();
        }

        //Group
        try {
            // Same pattern as vehicles: any bad group id or missing name or ric empties the whole
            // groups array.
            JSONObject group = cluster.getJSONObject("group");
            JSONArray groupsort = cluster.getJSONArray("groupsorting");
            groups = new Group[groupsort.length()];

            for (int i = 0; i < groupsort.length(); i++) {
                JSONObject alarmc = group.getJSONObject("" + groupsort.getInt(i));
                groups[i] = new Group(groupsort.getInt(i), alarmc);
            }
        }
        catch (JSONException json) {
            Logger.log("Cluster", Log.ERROR, "group" + json);
            groups = new Group[0];
        }

        // The status map is required and sits outside any try. Every status list below resolves
        // its ids against it.
        JSONObject status = cluster.getJSONObject("status");
        statuses = new ArrayList();
        try {
            JSONArray ss = cluster.getJSONArray("statussorting");
            statuses = new ArrayList();
            for (int i = 0; i < ss.length(); i++) {
                // An entry of 0, including a non-numeric entry turned into 0 by optInt, ends the
                // list. Later entries are dropped: statussorting [3, 0, 5] yields only status 3.
                int cStatus0 = ss.optInt(i);
                if (cStatus0 == 0) {
                    Logger.log("Cluster",  Log.DEBUG, "status not found");
                    break;
                }
                JSONObject st = status.getJSONObject("" + cStatus0);
                String cStatusName = st.getString("name");
                int cStatusColor = st.getInt("color_id");
                String cStatusColorHex = st.getString("color_hex");
                // time and show_on_alarmmonitor are not passed to Status, but they are still
                // required. A status missing either makes the whole statuses list fall back to
                // empty.
                int cStatusTime = st.getInt("time");

                // optString returns an empty string when phonenumber or alias is absent, so Status
                // never receives null for these.
                String cStatusPhone = st.optString("phonenumber");
                String cAlias = st.optString("alias");
                boolean show_on_alarm = st.getBoolean("show_on_alarmmonitor");

                statuses.add(new Status(cStatus0, cStatusName, cStatusColor, cStatusColorHex, cStatusPhone, cAlias));
            }
        }
        catch(JSONException ex){
            Sentry.captureException(ex);
            Logger.log("Cluster", Log.ERROR, "statuses " + ex);
            statuses = new ArrayList();
        }


        // statussorting_statusgeber
        try {
            // Same rules as statuses: 0 ends the list, and a failing status empties statuses_sg.
            // This failure is only sent to Sentry, not to Logger.
            JSONArray sg = cluster.getJSONArray("statussorting_statusgeber");
            for (int i = 0; i < sg.length(); i++) {
                int cStatus0 = sg.optInt(i);
                if (cStatus0 == 0) {
                    Logger.log("Cluster",  Log.DEBUG, "status not found");
                    break;
                }
                JSONObject st = status.getJSONObject("" + cStatus0);
                String cStatusName = st.getString("name");
                int cStatusColor = st.getInt("color_id");
                String cStatusColorHex = st.getString("color_hex");
                int cStatusTime = st.getInt("time");

                String cStatusPhone = st.optString("phonenumber");
                String cAlias = st.optString("alias");
                boolean show_on_alarm = st.getBoolean("show_on_alarmmonitor");

                statuses_sg.add(new Status(cStatus0, cStatusName, cStatusColor, cStatusColorHex, cStatusPhone, cAlias));
            }
        }
        catch(JSONException ex){
            Sentry.captureException(ex);
            statuses_sg = new ArrayList();
        }

        // statussorting_alarm
        try {
            // statuses_alarm is first assigned here, and the catch below guarantees it is a list
            // afterwards. A missing statussorting_alarm key gives an empty list.
            JSONArray sa = cluster.getJSONArray("statussorting_alarm");
            statuses_alarm = new ArrayList<>(sa.length());
            for (int i = 0; i < sa.length(); i++) {
                int cStatus0 = sa.optInt(i);
                if (cStatus0 == 0) {
                    Logger.log("Cluster",  Log.DEBUG, "status for alarm not found");
                    break;
                }
                // copy from Status Geber
                boolean already = false;
                for (Object obj: statuses_sg) {
                    Status st0 = (Status) obj;
                    if (st0.getId()==cStatus0) {
                        statuses_alarm.add(st0);
                        already = true;
                        break;
                    }
                }
                if (already)
                    continue;

                // not found, so create new
                JSONObject st = status.getJSONObject("" + cStatus0);
                String cStatusName = st.getString("name");
                int cStatusColor = st.getInt("color_id");
                String cStatusColorHex = st.getString("color_hex");
                int cStatusTime = st.getInt("time");

                String cStatusPhone = st.optString("phonenumber");
                String cAlias = st.optString("alias");
                boolean show_on_alarm = st.getBoolean("show_on_alarmmonitor");

                statuses_alarm.add(new Status(cStatus0, cStatusName, cStatusColor, cStatusColorHex, cStatusPhone, cAlias));
            }
        }
        catch(JSONException ex){
            Sentry.captureException(ex);
            statuses_alarm = new ArrayList();
        }

        // geofence
        if (cluster.has("statussorting_geofence")) {
            try {
                JSONArray sg = cluster.getJSONArray("statussorting_geofence");
                statuses_geofence = new ArrayList<>(sg.length());
                for (int i = 0; i < sg.length(); i++) {
                    int cStatus0 = sg.optInt(i);
                    if (cStatus0 == 0) {
                        Logger.log("Cluster",  Log.DEBUG, "status for geofence not found");
                        break;
                    }
                    // reuse if already in the list
                    boolean already = false;
                    for (Object obj : statuses_geofence) {
                        Status st0 = (Status) obj;
                        if (st0.getId() == cStatus0) {
                            statuses_geofence.add(st0);
                            already = true;
                            break;
                        }
                    }
                    if (already)
                        continue;

                    // not found, so create new
                    JSONObject st = status.getJSONObject("" + cStatus0);
                    String cStatusName = st.getString("name");
                    int cStatusColor = st.getInt("color_id");
                    String cStatusColorHex = st.getString("color_hex");
                    int cStatusTime = st.getInt("time");

                    String cStatusPhone = st.optString("phonenumber");
                    String cAlias = st.optString("alias");
                    boolean show_on_alarm = st.getBoolean("show_on_alarmmonitor");

                    statuses_geofence.add(new Status(cStatus0, cStatusName, cStatusColor, cStatusColorHex, cStatusPhone, cAlias));
                }
            } catch (JSONException ex) {
                Sentry.captureException(ex);
                statuses_geofence = new ArrayList();
            }
        } else
            statuses_statusplaner = statuses_sg;

        // statussorting_statusplaner
        if (cluster.has("statussorting_statusplaner")) {
            // Replaces whatever statuses_statusplaner held before with a fresh list. The reuse
            // search again scans only this list, so duplicates share one instance.
            try {
                JSONArray sp = cluster.getJSONArray("statussorting_statusplaner");
                statuses_statusplaner = new ArrayList<>(sp.length());
                for (int i = 0; i < sp.length(); i++) {
                    int cStatus0 = sp.optInt(i);
                    if (cStatus0 == 0) {
                        Logger.log("Cluster", Log.DEBUG, "status for statusplan not found");
                        break;
                    }
                    // reuse if already in the list
                    boolean already = false;
                    for (Object obj: statuses_statusplaner) {
                        Status st0 = (Status) obj;
                        if (st0.getId()==cStatus0) {
                            statuses_statusplaner.add(st0);
                            already = true;
                            break;
                        }
                    }
                    if (already)
                        continue;

                    // not found, so create new
                    JSONObject st = status.getJSONObject("" + cStatus0);
                    String cStatusName = st.getString("name");
                    int cStatusColor = st.getInt("color_id");
                    String cStatusColorHex = st.getString("color_hex");
                    int cStatusTime = st.getInt("time");

                    String cStatusPhone = st.optString("phonenumber");
                    String cAlias = st.optString("alias");
                    boolean show_on_alarm = st.getBoolean("show_on_alarmmonitor");

                    statuses_statusplaner.add(new Status(cStatus0, cStatusName, cStatusColor, cStatusColorHex, cStatusPhone, cAlias));
                }
            }
            catch(JSONException ex){
                Sentry.captureException(ex);
                statuses_statusplaner = new ArrayList();
            }
        } else
            // if not found, use statuses_geber
            statuses_statusplaner = statuses_sg;

        //Consumer
        JSONObject consumer = cluster.getJSONObject("consumer");
        JSONArray cs = consumer.names();

        if (cs!=null) {
            // These parallel arrays are indexed by position in names(), and the final consumers
            // array uses the same positions.
            JSONObject[] consumerJSONs = new JSONObject[cs.length()];
            String[] firstname = new String[cs.length()];    // array of firstnames
            String[] lastname = new String[cs.length()];     // array of lastnames
            int[] ids = new int[cs.length()];

            consumers = new Consumer[cs.length()];
            for (int i = 0; i < cs.length(); i++) {
                // This id conversion sits outside the try. A key that cannot be read as an int
                // throws a JSONException out of the constructor.
                ids[i] = cs.getInt(i);
                try {
                    consumerJSONs[i] = consumer.getJSONObject("" + ids[i]);
                    firstname[i] = consumerJSONs[i].getString("firstname");
                    lastname[i] = consumerJSONs[i].getString("lastname");
                    consumers[i] = new Consumer(consumerJSONs[i], ids[i], firstname[i], lastname[i]);
                } catch (JSONException ex) {
                    Logger.log("Cluster", Log.ERROR, i+ "Consumer " + consumer + " " + ex);
                    // A consumer without firstname or lastname still gets a slot, built from its
                    // id alone, so consumers has no null entries.
                    consumers[i] = new Consumer(ids[i]);
                }
            }
        } else
            consumers = new Consumer[0];

        // Required key: a missing consumersorting or a non-numeric entry makes the constructor
        // throw.
        JSONArray jsorting = cluster.getJSONArray("consumersorting");
        consumerSorting = new int[jsorting.length()];
        for (int i = 0; i < jsorting.length(); i++)
            consumerSorting[i] = jsorting.getInt(i);

        // Sponsor
        if (cluster.has("sponsor")) {
            try {
                JSONObject sponsor_json = cluster.getJSONObject("sponsor");
                // The sponsor is the only section that needs a Context, taken from
                // bestandsdaten.mContext.
                sponsor = new Sponsor(sponsor_json, bestandsdaten.mContext);
            } catch (JSONException je) {
                Logger.log("Cluster", Log.ERROR,shortname+" "+ name + " Sponsor " + je);
                sponsor = null;
            }
        }

        // Categories
        if (cluster.has("statusplancategorysorting")) {
            try {
                JSONObject cs2 = cluster.getJSONObject("statusplancategory");
                JSONArray cs3 = cluster.getJSONArray("statusplancategorysorting");

                statusplanCategories = new StatusplanCategories[cs3.length()];
                for (int i = 0; i < cs3.length(); i++) {
                    JSONObject c = cs2.getJSONObject("" + cs3.getInt(i));
                    statusplanCategories[i] = new StatusplanCategories(cs3.getInt(i),c);
                }

            } catch (JSONException je) {
                Logger.log("Cluster", Log.ERROR, "2: "+ je);
                statusplanCategories = new StatusplanCategories[0];
                Sentry.captureException(je);
            }
        } else {
            Logger.log("Cluster", Log.ERROR,"no categories");
            statusplanCategories = new StatusplanCategories[0];
        }

    }

    /**
     * Load Report Types
     */
    public final void loadReportType(JSONObject root) {
        try {
            JSONArray sorting = root.getJSONArray("sorting");

            if (sorting.length() == 0) {
                reportTypes = new ReportType[0];
                return;
            } else {
                JSONObject items = root.getJSONObject("items");
                reportTypes = new ReportType[sorting.length()];

                for (int i = 0; i < sorting.length(); i++) {
                    try {
                        JSONObject report = items.getJSONObject("" + sorting.optInt(i));
                        reportTypes[i] = new ReportType(report);
                    } catch (Exception l) {
                        Logger.log("Cluster", Log.ERROR, "loadreporttype inner " + l);
                        Sentry.captureException(l);
                    }
                }
            }
        } catch (JSONException json) {
            Logger.log("Cluster", Log.ERROR, "loadreporttype main " + json);
            Sentry.captureException(json);
            reportTypes = new ReportType[0];
        }
    }

    /**
     * Ist Bezahl-Kunde
     */
    public final boolean isPayingCustomer() {
        // A missing version_id defaults to 1, which counts as not paying; 2 or more counts as
        // paying.
        return versionID > 1;
    }

    /**
     * Alarms of the unit go out in time windows (the alarm editor labels its receivers with them); the unit data the
     * server sends has no such setting, so no unit has them.
     */
    public final boolean isWindows() {
        return false;
    }

    /**
     * Scans vehicles linearly and returns the first match. If none matches, it returns a new
     * placeholder that is not stored: getVehicle(12) gives name and shortname "Error 12", and
     * getName on it yields "Error 12 (Error 12)" because its id is not 0.
     */
    public final Vehicle getVehicle (int vehicleID) {
        if (vehicles != null)
            for (Vehicle cVehicle: vehicles) {
                Log.i("Cluster", "vehicle "+cVehicle.id+ " looking for "+ vehicleID);
                if (cVehicle.id == vehicleID)
                    return cVehicle;
            }
        Logger.log("Cluster", Log.ERROR, "getVehicle() not found, returning default / fms "+vehicleID);
        Vehicle vu = new Vehicle();
        vu.id = vehicleID;
        vu.name = vu.shortname = "Error " + vehicleID;
        return vu;
    }

    /**
     * Linear search over groups; it returns null, not a placeholder, for an unknown id.
     */
    public final Group getGroup(int gID) {
        if (groups!=null) for (Group g: groups) {
            if (g.id==gID)
                return g;
        }
        return null;
    }

    /**
     * Returns the union of existingUCRs and the ids of every consumer belonging to any of
     * groupIDs, with duplicates removed by the set. Example: existing [4], groupIDs [2], and
     * consumer 7 with groups [1, 2] give {4, 7}. The break stops checking one consumer's groups
     * after its first match.
     */
    public final HashSet getGroupsUCR (int[] existingUCRs, int[] groupIDs) {
        HashSet ucrs = new HashSet(existingUCRs.length);
        for (int curUCR: existingUCRs) {
            ucrs.add(curUCR);
        }
        for (int groupID: groupIDs) {
            for (Consumer cons:consumers) {
                for (int consGID: cons.groups) {
                    if (consGID == groupID) {
                        ucrs.add(cons.id);
                        break;
                    }
                }
            }
        }
        return ucrs;
    }

    /**
     * Gibt den Namen des Consumers anhand der Usereinstellung für dieses Cluster zurück.
     *
     * @param id - ID des Consumers
     * @return - Name des Nutzers (ohne ID, Fallback bei unbekanntem Benutzer)
     */
    public final String getConsumerName(int id) {
        // Uses the cluster's configured format. With user_format_name absent it is 1, meaning
        // "first last".
        return getConsumerName(id, settings.userFormatName);
    }

    /**
     * The mode picks the format. For firstname "First" and lastname "Last": 1 gives "First Last",
     * 2 "Last, First", 3 "F. Last", 4 "Last, F.", 5 "First L.". Any other mode is logged and
     * formatted like 3.
     */
    public final String getConsumerName(int id, int mode) {                       //TODO was mit -1 ? current->name?

        if (consumers == null) {
            Logger.log("Cluster", Log.ERROR, "getConsumerName consumers null!");
            Log.e("Cluster", "consumers null!");
        }
        else {
            for (Consumer current : consumers) {
                int cid = current.id;
                String cfname = current.firstname;
                String clname = current.lastname;

                if (cid == id) {
                    switch (mode) {
                        //ist auf "fehlende Zahlen" zu testen!
                        case 1: // USER_ORDER_FORENAME
                            return cfname + " " + clname;
                        case 2: // USER_ORDER_LASTNAME
                            return clname + ", " + cfname;
                        case 3: // USER_ORDER_SHORTFORENAME
                            // The isEmpty checks keep charAt(0) from running on an empty name
                            // part; the other part is then returned alone.
                            if (!cfname.isEmpty())
                                return cfname.charAt(0) + ". " + clname;
                            else
                                return clname;
                        case 4: // FORMAT_LASTNAME_COMMA_INITIAL
                            if (!cfname.isEmpty())
                                return clname + ", " + cfname.charAt(0) + ".";
                            else
                                return clname;
                        case 5: // FORMAT_FORENAME_INITIAL
                            if (!clname.isEmpty())
                                return cfname + " " + clname.charAt(0) + ".";
                            else
                                return cfname;
                        default:
                            Logger.log("Cluster", Log.ERROR, "getConsumerName unkown mode "+ mode);
                            // unknown mode falls back to the short forename format
                            if (!cfname.isEmpty())
                                return cfname.charAt(0) + ". " + clname;
                            else
                                return clname;
                    }
                }
            }
        }

        // user not found, display error
        if (mode==1)
            return "";
        else {
            Logger.log("Cluster", Log.ERROR, "getConsumername Unbk " + id);
            return id + " Unbk.";
        }
    }

    /**
     * Gibt den Namen des Consumers anhand der Usereinstellung für dieses Cluster zurück.
     *
     * @param id - ID des Consumers
     * @param cum - Cross Unit Metadaten
     * @return - Name des Nutzers oder Fehler-String ("Name" ... "ID. Unbk.")
     */
    public final String getConsumerName(int id, ANEItem.CrossUnitMeta cum) {
        int usermode = settings.userFormatName;

        if (consumers == null) {
            Logger.log("Cluster", Log.ERROR, "getConsumerName consumers null!");
            Log.e("Cluster", "consumers null!");
        }
        else {
            for (Consumer current : consumers) {
                int cid = current.id;
                String cfname = current.firstname;
                String clname = current.lastname;

                if (cid == id) {
                    switch (usermode) {
                        //ist auf "fehlende Zahlen" zu testen!
                        case 1: // USER_ORDER_FORENAME
                            return cfname + " " + clname;
                        case 2: // USER_ORDER_LASTNAME
                            return clname + ", " + cfname;
                        case 3: // USER_ORDER_SHORTFORENAME
                            if (!cfname.isEmpty())
                                return cfname.charAt(0) + ". " + clname;
                            else
                                return clname;
                        case 4: // FORMAT_LASTNAME_COMMA_INITIAL
                            if (!cfname.isEmpty())
                                return clname + ", " + cfname.charAt(0) + ".";
                            else
                                return clname;
                        case 5: // FORMAT_FORENAME_INITIAL
                            if (!clname.isEmpty())
                                return cfname + " " + clname.charAt(0) + ".";
                            else
                                return cfname;
                        default:
                            Logger.log("Cluster", Log.ERROR, "getConsumerName unkown mode "+ usermode);
                            // unknown mode falls back to the short forename format
                            if (!cfname.isEmpty())
                                return cfname.charAt(0) + ". " + clname;
                            else
                                return clname;
                    }
                }
            }
        }


        // Lookup is keyed by the consumer id; a missing entry is logged with the map size and
        // falls through to the not-found result.
        if (cum.ucrsHashMap != null) {
            // user not found, try crossunitmeta
            ANEItem.CrossUnitMeta.UCR ucr = (ANEItem.CrossUnitMeta.UCR) cum.ucrsHashMap.get(id);
            if (ucr!=null)
                return ucr.stdformat_name;
            else
                Logger.log("Cluster", Log.ERROR,"ucr == null CUM "+id +" s():" + cum.ucrsHashMap.size());
        }
        // Mode 1 again returns an empty string for an unknown id, the same as in the two-argument
        // variant.
        if (usermode==1) {
            // wrong cluster...
            return "";
        } else {
            Logger.log("Cluster", Log.ERROR, "getConsumername Unbk " + id);
            return id + " Unbk.";
        }
    }

    /**
     * Joins the stdformatName of each consumer whose id is in ucrs, in consumers order, not ucrs
     * order. Separators alternate between a line break and "; ", so names A, B, C, D come out as
     * the lines "A", "B; C", "D". Ids with no consumer are skipped, and the inner break lists each
     * consumer at most once.
     */
    public final String getConsumerNames(final int[] ucrs, final Note[] notes) {
        Log.i("Cluster", "getCOnsumerNames: " + ucrs.length + " notes " + ((notes == null) ? " notes null " : notes.length));
        StringBuilder stringBuilder = new StringBuilder();

        if (consumers == null) {
            Log.e("Cluster", "consumers null!");
            return "No Consumers";
        }
        // With a non-empty notes array, a "*" follows the name of every consumer whose id has a
        // note; otherwise the same joining runs without markers.
        if (notes != null && notes.length != 0) { // do we have Notes and not empty?
            // consumers loop
            boolean first = true;
            boolean newline = true;
            Log.i("Cluster", "getCOnsumerNames: notes");
            for (Consumer current : consumers) {
                for (int i = 0; i < ucrs.length; i++) {
                    int ucr = ucrs[i];
                    int cid = current.id;
                    String cfname = current.stdformatName;
                    if (cid == ucr) {
                        if (first) {
                            // The first match replaces the empty builder, so no separator precedes
                            // the first name.
                            stringBuilder = new StringBuilder(cfname);
                            first = false;
                        } else if (newline) {
                            stringBuilder.append(System.lineSeparator());
                            stringBuilder.append(cfname);
                            newline = false;
                        } else {
                            stringBuilder.append("; ");
                            stringBuilder.append(cfname);
                            newline = true;
                        }
                        // TODO check if I can improve this
                        for (Note note : notes) {
                            Log.i("Cluster", cid + " getCOnsumerNames: for note " + note.id);
                            if (note.id == cid) {
                                stringBuilder.append("*");
                                break;
                            }
                        }
                        break;
                    }
                }
            }
        } else { // no notes
            boolean first = true;
            boolean newline = true;
            Log.i("Cluster", "getCOnsumerNames: nonotes");
            for (Consumer current : consumers) {
                for (int ucr : ucrs) {
                    int cid = current.id;
                    String cfname = current.stdformatName;
                    if (cid == ucr) {
                        if (first) {
                            stringBuilder = new StringBuilder(cfname);
                            first = false;
                        } else if (newline) {
                            stringBuilder.append(System.lineSeparator());
                            stringBuilder.append(cfname);
                            newline = false;
                        } else {
                            stringBuilder.append("; ");
                            stringBuilder.append(cfname);
                            newline = true;
                        }
                        break;
                    }
                }
            }
        }
        // This is an empty string when no id in ucrs matched a consumer.
        return stringBuilder.toString();
    }

    /**
     * Fills each note's name using the given format mode. Notes whose id matches no consumer keep
     * their current name, and a null notes array does nothing.
     */
    public final void setUpNotes(Note[] notes, int usermode) {
        if (consumers == null) {
            Log.e("Cluster", "consumers null!");
            return;
        }
        if (notes != null) {
            // consumers loop
            for (Note note : notes) {
                for (Consumer consumer : consumers) {
                    int cid = consumer.id;
                    if (cid == note.id) {
                        note.name = getConsumerName(cid, usermode);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Appends the given text after the name. Name "N", shortname "S" and REAL "R" give "N (S, R)";
     * a blank shortname gives "N (R)".
     */
    public final String getName(String REAL) {
        if (shortname.trim().isEmpty())
            return name + " ("+REAL+")";
        else
            return name + " (" + shortname + ", "+REAL+")";
    }

    @Override
    public final String toString() {
        // name and shortname come from required keys, so the fallback to Object.toString is only
        // reached if they are null.
        if (name != null && shortname != null)
            if (shortname.trim().isEmpty())
                return name;
            else
                return name + " (" + shortname + ")";
        return super.toString();
    }

    /**
     * Returns the short or full name of the matching qualification. Otherwise it falls back to the
     * qualification_default string resource, or "N/A" when there is no Context or the resource
     * lookup throws.
     */
    public final String getQualificationName(int qualificationId, Context mContext, boolean useShortname) {
        if (qualifications != null)
            for (Object j : qualifications) {
                Qualification q = (Qualification) j;
                if (q.id == qualificationId) {
                    if (useShortname)
                        return q.shortname;
                    else
                        return q.name;
                }
            }

        if (mContext != null) {
            try {
                return mContext.getResources().getString(R.string.qualification_default);
            } catch (Exception e) {
                Sentry.captureException(e);
                return "N/A";
            }
        } else
            return "N/A";
    }

    /**
     * Returns the consumer object itself, or null for an unknown id; unlike getConsumerName, it
     * has no placeholder.
     */
    public final Consumer getConsumerFullById(int id) {

        if (consumers == null)
            Log.e("Cluster", "consumers null!");
        else
            for (Consumer current : consumers) {
                int cid = current.id;

                if (cid == id)
                    return current;
            }
        return null;
    }

    /**
     * The sort runs on the shared field array, so after the first call fmsItemses itself stays
     * ordered by number, ascending. The comparator subtracts the two numbers.
     */
    public final FMSItem[] getFmsStatusList() {
        // sort by FMS number
        Arrays.sort(fmsItemses, (FMSItem l, FMSItem r) -> l.number - r.number);
        return fmsItemses;
    }

    /**
     * Inner class built from the cluster's settings object. Every read is an opt* getter or
     * guarded, so an empty object yields all defaults instead of an exception.
     */
    public class Settings {
        public final boolean alarmResponseMultiple;
        public final boolean alarmResponse;
        public final int userOrder;
        public final int userFormatName;
        public final boolean cloud;
        public final boolean alarmNotifcationFilterVehicle;
        public final boolean alarmCustomAnswer;

        //Messages
        public final boolean alarmNotificationFilterStatus;
        public final boolean alarmNotificationFilterAccess;

        public final boolean alarmMessageChannel;
        public final boolean newsMessageChannel;
        public final boolean eventMessageChannel;

        public final boolean messenger;
        public final boolean messageChannelWritable;
        public final boolean messageChannelEditable;
        public final boolean messsageChannelAttachable;
        public final boolean messageChannelNotification;
        public final boolean messageChannelAccessEarly;

        // private mode
        public final boolean alarmPrivateMode;
        public final boolean newsPrivateMode;
        public final boolean eventPrivateMode;

        // Primary Channels, Stati
        // SMS, TTS, Pager (von RIC Funktion)
        public final boolean sms;
        public final boolean tts;
        public final boolean pager;


        /**
         * Never null once the constructor finishes: a missing or unreadable id list gives an empty
         * array.
         */
        public int[] alarmNotificationFilterStatusIDs;

        /**
         * These primary-channel flags start false and are only set by the constructor from the
         * *_notification_primary lists below.
         */
        public boolean alarmprimaryPager;
        public boolean alarmprimaryPush;
        public boolean alarmprimaryMail;
        public boolean alarmprimaryCall;
        public boolean alarmprimarySMS;

        public boolean newsprimaryPager;
        public boolean newsprimaryPush;
        public boolean newsprimaryMail;
        public boolean newsprimaryCall;
        public boolean newsprimarySMS;

        public boolean eventprimaryPager;
        public boolean eventprimaryPush;
        public boolean eventprimaryMail;
        public boolean eventprimaryCall;
        public boolean eventprimarySMS;

        // Statusplan
        public final boolean statusPlanerDefault;
        public final int statusPlanerDefaultAfterStatusId;
        public final int statusPlanerDefaultDuringStatusId;
        public final int statusPlanerDefaultStatusPlanCategoryId;

        //Nachrichten
        // 0 = do not show result count
        // 1 = show result count
        public final int newsSurveyDefaultShowResultCount;
        // 0 = show result names no
        // 1 = show result names yes TODO: um reagieren auf de veraltung
        // 2 = show result names if not closed yet
        public final int newsSurveyDefaultShowResultNames;

        //Termine
        // 0 = do not show result count
        // 1 = show result count
        public final int eventDefaultShowResultCount;
        // 0 = show result names no
        // 1 = show result names yes TODO: um reagieren auf de veraltung
        // 2 = show result names if not closed yet
        public final int eventDefaultShowResultNames;


        public Settings(JSONObject setting) {
            alarmResponseMultiple = setting.optBoolean("alarm_response_multiple", false);
            // The response time is read but not stored.
            int alarmResponseTime = setting.optInt("alarm_response_time", 0);
            alarmResponse = setting.optBoolean("alarm_response", false);
            // Both default to 1; for userFormatName this selects the "first last" format in
            // getConsumerName.
            userOrder = setting.optInt("user_order", 1);
            userFormatName = setting.optInt("user_format_name", 1);
            cloud = setting.optBoolean("cloud", false);

            alarmCustomAnswer = setting.optBoolean("alarm_custom_answers", false);

            // alarm Fliter
            alarmNotificationFilterAccess = setting.optBoolean("alarm_notification_filter_access", false);
            alarmNotificationFilterStatus = setting.optBoolean("alarm_notification_filter_status", false);
            alarmNotifcationFilterVehicle = setting.optBoolean("alarm_notification_filter_vehicle", false);

            // Messages Features
            alarmMessageChannel = setting.optBoolean("alarm_message_channel", false);
            newsMessageChannel = setting.optBoolean("news_message_channel", false);
            eventMessageChannel = setting.optBoolean("event_message_channel", false);

            // optBoolean without a default gives false for a missing or non-boolean value.
            messenger = setting.optBoolean("messenger");
            messageChannelWritable = setting.optBoolean("message_channel_writable");
            messageChannelEditable = setting.optBoolean("message_channel_editable");
            messsageChannelAttachable = setting.optBoolean("message_channel_attachable");
            messageChannelNotification = setting.optBoolean("message_channel_notification");
            messageChannelAccessEarly = setting.optBoolean("message_channel_access_earlier_messages");

            alarmPrivateMode = setting.optBoolean("alarm_private_mode");
            newsPrivateMode = setting.optBoolean("news_private_mode");
            eventPrivateMode = setting.optBoolean("event_private_mode");

            // filter by status ids
            sms = setting.optBoolean("sms");
            tts = setting.optBoolean("tts");
            pager = setting.optBoolean("pager");

            if (setting.has("alarm_notification_filter_status_ids")) {
                try {
                    JSONArray stats = setting.getJSONArray("alarm_notification_filter_status_ids");
                    alarmNotificationFilterStatusIDs = new int[stats.length()];
                    for (int i = 0; i < stats.length(); i++) {
                        alarmNotificationFilterStatusIDs[i] = stats.getInt(i);
                    }
                } catch (JSONException json) {
                    Logger.log("Cluster", Log.ERROR, "alarmDetail JSON " + json);
                    Sentry.captureException(json);
                    alarmNotificationFilterStatusIDs = new int[0];
                }
            } else
                alarmNotificationFilterStatusIDs = new int[0];

            // connection channels
            try {
                // This list has no has() guard. When it is missing, the exception only goes to
                // Sentry and all alarm primary flags stay false. Unknown entries are ignored. For
                // example, ["push", "sms"] with sms false sets only alarmprimaryPush.
                JSONArray prim = setting.getJSONArray("alarm_notification_primary");
                for (int i = 0; i < prim.length(); i++) {
                    String p = prim.getString(i);
                    switch (p) {
                        case "pager":
                            if (pager) this.alarmprimaryPager = true;
                            break;
                        case "mail":
                            this.alarmprimaryMail = true;
                            break;
                        case "push":
                            this.alarmprimaryPush = true;
                            break;
                        case "call":
                            if (tts) this.alarmprimaryCall = true;
                            break;
                        case "sms":
                            if (sms) this.alarmprimarySMS = true;
                            break;
                    }
                } // for prim
            } catch (JSONException json) {
                Sentry.captureException(json);
            }

            try {
                // The news and event lists are guarded by has(), so their absence leaves the flags
                // false without reporting anything.
                if (setting.has("news_notification_primary")) {
                    JSONArray nprim = setting.getJSONArray("news_notification_primary");
                    for (int i = 0; i < nprim.length(); i++) {
                        String p = nprim.getString(i);
                        switch (p) {
                            case "pager":
                                if (pager) this.newsprimaryPager = true;
                                break;
                            case "mail":
                                this.newsprimaryMail = true;
                                break;
                            case "push":
                                this.newsprimaryPush = true;
                                break;
                            case "call":
                                if (tts) this.newsprimaryCall = true;
                                break;
                            case "sms":
                                if (sms) this.newsprimarySMS = true;
                                break;
                        }

                    } // nfor prim
                }
            } catch (JSONException json) {
                Sentry.captureException(json);
            }

            try {
                if (setting.has("event_notification_primary")) {
                    JSONArray nprim = setting.getJSONArray("event_notification_primary");
                    for (int i = 0; i < nprim.length(); i++) {
                        String p = nprim.getString(i);
                        switch (p) {
                            case "pager":
                                if (pager) this.eventprimaryPager = true;
                                break;
                            case "mail":
                                this.eventprimaryMail = true;
                                break;
                            case "push":
                                this.eventprimaryPush = true;
                                break;
                            case "call":
                                if (tts) this.eventprimaryCall = true;
                                break;
                            case "sms":
                                if (sms) this.eventprimarySMS = true;
                                break;
                            }

                    } // nfor prim
                }
            } catch (JSONException json) {
                Sentry.captureException(json);
            }

            // The three acknowledge values are read and discarded; they set no field.
            setting.optBoolean("alarm_acknowledge", false);

            setting.optBoolean("news_acknowledge");

            setting.optBoolean("event_acknowledge");

            statusPlanerDefault = setting.optBoolean("status_planer_default", false);
            statusPlanerDefaultAfterStatusId = setting.optInt("status_planer_default_after_status_id", -1);
            statusPlanerDefaultDuringStatusId = setting.optInt("status_planer_default_during_status_id", -1);
            statusPlanerDefaultStatusPlanCategoryId = setting.optInt("status_planer_default_status_plan_category_id", -1);

            // With no value given, result counts default to 1 (shown) and result names to 2 (shown
            // only while not closed), as the field comments define.
            newsSurveyDefaultShowResultCount = setting.optInt("news_survey_default_show_result_count", 1);
            newsSurveyDefaultShowResultNames = setting.optInt("news_survey_default_show_result_names", 2);
            eventDefaultShowResultCount = setting.optInt("event_default_show_result_count", 1);
            eventDefaultShowResultNames = setting.optInt("event_default_show_result_names", 2);
        }


    }

    public class Alarmcode {
        public final String name, text;
        public final boolean priority;
        public final int id;
        public int[] groups;
        public int[] vehicles;
        public int[] userClusterRelations;
        public boolean sendPager;
        public boolean sendCall, sendSms, sendPush, sendMail, send;
        public int[] notificationFilterStatusIds;
        public boolean notificationFilterVehicle, notificationFilterStatus, notificationFilterAccess;
        public String address;
        public long lat;
        public long lng;
        public boolean notification;
        public int notificationType;

        /**
         * name, text, send_sms, send_call and send_pager are required, and a missing one throws to
         * the caller, which is the cluster's alarm code section. Every other field uses an opt*
         * default, and each id list falls back to an empty array, with the failure sent to Sentry.
         */
        public Alarmcode(int id, JSONObject alarm) throws JSONException {
            this.id = id;
            name = alarm.getString("name");
            text = alarm.getString("text");
            priority = alarm.optBoolean("priority", false);
            address = alarm.optString("address", "");
            lat = alarm.optLong("lat");
            lng = alarm.optLong("lng");
            notification = alarm.optBoolean("notification");
            notificationType = alarm.optInt("notification_type");

            notificationFilterVehicle = alarm.optBoolean("notification_filter_vehicle");
            notificationFilterStatus = alarm.optBoolean("notification_filter_status");
            notificationFilterAccess = alarm.optBoolean("notification_filter_access");

            send = alarm.optBoolean("send");
            sendMail = alarm.optBoolean("send_mail");
            sendPush = alarm.optBoolean("send_push");

            sendSms = alarm.getBoolean("send_sms");
            sendCall = alarm.getBoolean("send_call");
            sendPager = alarm.getBoolean("send_pager");


            // The four id arrays are never null after this constructor; an absent or malformed
            // list becomes an empty array.
            try {
                JSONArray a = alarm.getJSONArray("groups");
                groups = new int[a.length()];
                for (int i = 0; i < a.length(); i++)
                    groups[i] = a.getInt(i);
            } catch (JSONException je) {
                Sentry.captureException(je);
                groups = new int[0];
            }
            try {
                JSONArray a1 = alarm.getJSONArray("user_cluster_relations");
                userClusterRelations = new int[a1.length()];
                for (int i = 0; i < a1.length(); i++)
                    userClusterRelations[i] = a1.getInt(i);
            } catch (JSONException je) {
                Sentry.captureException(je);
                userClusterRelations = new int[0];
            }
            try {
                JSONArray a2 = alarm.getJSONArray("vehicles");
                vehicles = new int[a2.length()];
                for (int i = 0; i < a2.length(); i++)
                    vehicles[i] = a2.getInt(i);
            } catch (JSONException je) {
                Sentry.captureException(je);
                vehicles = new int[0];
            }
            try {
                JSONArray a3 = alarm.getJSONArray("notification_filter_status_ids");
                notificationFilterStatusIds = new int[a3.length()];
                for (int i = 0; i < a3.length(); i++)
                    notificationFilterStatusIds[i] = a3.getInt(i);
            } catch (JSONException je) {
                Sentry.captureException(je);
                notificationFilterStatusIds = new int[0];
            }



        }

        /**
         * Placeholder code with id 0 and empty texts. Its boolean flags are false, address is null
         * and lat/lng are 0; the cluster uses it when no alarm code could be parsed.
         */
        public Alarmcode() {
            id = 0;
            name = "";
            text = "";
            groups = new int[0];
            vehicles = new int[0];
            userClusterRelations = new int[0];
            notificationFilterStatusIds = new int[0];
            priority = false;
        }

        /**
         * Two alarm codes are equal when their ids match, whatever their other fields.
         */
        @Override
        public final boolean equals(Object o) {
            if (o instanceof Alarmcode) {
                return ((Alarmcode)o).id == id;
            } else return (this == o);
        }

    }

    public class Group {
        public final int id;
        public final String name;

        /**
         * ric is required, so a group without it throws, but its value is not stored.
         */
        public Group(int id, JSONObject group) throws JSONException {
            this.id = id;
            name = group.getString("name");
            String ric = group.getString("ric");
        }

        /** the time an alarm published now reaches the group */
        public final String getNowLabel(boolean windows, Context context) {
            return DateUtils.formatDateTime(context, System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME);
        }
    }

    /**
     * Static, so vehicles can be built without a Cluster, as getVehicle's placeholder is.
     */
    public static class Vehicle {
        public int id, FMSStatusID;
        public Date date;
        public String shortname, name, FMSStatusNote;
        public double lat, lng;

        /**
         * fullname, shortname, name, fmsstatus_id and fmsstatus_note are required; lat, lng and
         * the timestamp default when missing.
         */
        public Vehicle(int id, JSONObject v) throws JSONException {
            this.id = id;
            String fullname = v.getString("fullname");
            this.shortname = v.getString("shortname");
            this.name = v.getString("name");
            this.FMSStatusID = v.getInt("fmsstatus_id");
            // The JSON timestamp is in seconds and multiplied into milliseconds: 60 becomes 60000
            // ms. A missing value gives the epoch.
            this.date = new Date(v.optLong("fmsstatus_ts", 0L) * 1000);
            this.FMSStatusNote = v.getString("fmsstatus_note");
            this.lat = v.optDouble("lat", 0.0D);
            this.lng = v.optDouble("lng", 0.0D);
        }

        /**
         * All fields stay at Java defaults: id 0, null strings, null date.
         */
        public Vehicle() {

        }

        /**
         * Because id is 0, getName returns this shortname alone, without parentheses.
         */
        public Vehicle(String shortname) {
            id = 0;
            this.shortname = name = shortname;
        }

        /**
         * For name "N", shortname "S" and FMS status 3, this gives "N (S S3)".
         */
        public final String combinedNameWithStatus() {
            return name + " (" + shortname + " S" + FMSStatusID + ")";
        }

        /**
         * An id of 0 marks a vehicle built from a bare name, which has no separate shortname to
         * show.
         */
        public final String getName() {
            if (id ==0) //fallback
                return name;
            else
                return name + " (" + shortname + ")";
        }
    }

    public class CrewTarget {
        public final String name;
        public final boolean status;
        public final long ts_last_execution;

        public CrewTarget(JSONObject t) throws JSONException {
            name = t.getString("name");
            // Only a status of exactly 1 counts as true; any other number is false, and a missing
            // status throws.
            status = (t.getInt("status") == 1);
            ts_last_execution = t.optLong("ts_last_execution", 0L);
        }
    }

    public class FMSItem {
        public final int id;
        public final int number;
        public final String colorHex;

        /**
         * name is required but not stored. colorHex is the JSON value with "#" put in front, so
         * "FF0000" becomes "#FF0000".
         */
        public FMSItem(int id, JSONObject f) throws JSONException {
            String fmsName = f.getString("name");
            this.id = id;
            number = f.getInt("number");
            colorHex = "#" + f.optString("color_hex", "#BDBDBD");
        }
    }

    public class Child {
        public final String name, shortname;
        public final int cluster_id;

        /**
         * Holds only what the cluster's child map provides: the child cluster's id, name and
         * shortname.
         */
        public Child(String name, int cluster_id, String shortname) {
            this.cluster_id = cluster_id;
            this.name = name;
            this.shortname = shortname;
        }

        /**
         * Same format as Cluster.toString: "name (shortname)", or just the name when shortname is
         * blank.
         */
        @Override
        public final String toString() {
            if (name != null && shortname != null)
                if (shortname.trim().isEmpty())
                    return name;
                else
                    return name + " (" + shortname + ")";
            return super.toString();
        }
    }
}
