/*
 * Parses calendar JSON grouped by week into CalendarEntry lists, keyed by a week tag of the form
 * week-year. The constructor calls addObjects once, and later calls merge more weeks into the same
 * object, replacing the entries of any week tag already present. Each event is matched against the
 * status items of the central Statusplan from Bestandsdaten, which supply its title and fullday
 * flag. Bestandsdaten also resolves the during and after statuses. weekTag builds the same key
 * from a Calendar, so callers can look weeks up in calendarEntrys.
 */
package com.norvivan.androidapp.models;

import android.util.Log;

import com.norvivan.androidapp.Bestandsdaten;
import com.norvivan.androidapp.helper.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Calendarobject {

    public final int ucr;

    /**
     * Week tags in the order they were first seen; a week that is sent again keeps its place.
     */
    public final ArrayList weeks;
    /**
     * Maps each week tag to the ArrayList of CalendarEntry for that week.
     */
    public final HashMap calendarEntrys;

    public Calendarobject(JSONArray data, int ucr, Bestandsdaten bd, String key) {
        this.calendarEntrys = new HashMap();
        this.weeks = new ArrayList();
        this.ucr = ucr;
        Logger.log("Calendarobject", Log.INFO, "new, " + key);

        addObjects(data, ucr, bd);
    }

    public void addObjects(JSONArray data, final int ucr, final Bestandsdaten bd) {
        final String tag = "Calendarobject";

        final ArrayList weeks = this.weeks;
        Logger.log(tag, Log.DEBUG, data.toString());
        try {

            final Statusplan statusplan = bd.getCentralStatusplan(ucr);
            // Without a Statusplan no event type can be resolved, so nothing is added.
            if (statusplan == null) {
                Logger.log(tag, Log.ERROR, "statusplan null!");
                return;
            }

            for (int i = 0; i < data.length(); i++) {
                JSONObject jsonObject = data.getJSONObject(i);
                String w = jsonObject.getString("weeknumber");
                ArrayList<CalendarEntry> weeklyCalenderEntries;

                JSONObject days = jsonObject.getJSONObject("days");

                Iterator<?> keysDays = days.keys();
                boolean first = true;

                String weekTag = w;
                List<Statusitem> statusitems = Arrays.asList(statusplan.statusitems);

                weeklyCalenderEntries = new ArrayList();

                while (keysDays.hasNext()) {

                    String ts = (String) keysDays.next();
                    // The week tag comes from the first day key the iterator yields; keys are Unix
                    // timestamps in seconds, hence the factor 1000.
                    if (first) {
                        Calendar c = Calendar.getInstance();
                        c.setTimeInMillis(Long.parseLong(ts) * 1000);
                        // Week 1 can start in December, and such a week is filed under the next
                        // year: a first day in December of year Y with weeknumber 1 gives
                        // "1-(Y+1)" rather than "1-Y".
                        if (w.equals("1") && c.get(Calendar.MONTH) == Calendar.DECEMBER) {
                            c.add(Calendar.YEAR, 1);
                        }

                        weekTag = w + "-" + c.get(Calendar.YEAR);
                        // For a week already known, the old entry list is dropped so that the list
                        // put below replaces it, while its position in weeks stays.
                        if (weeks.contains(weekTag)) {
                            this.calendarEntrys.remove(weekTag);
                            Logger.log(tag, Log.DEBUG, "removed " + weekTag);
                        } else {
                            weeks.add(weekTag);
                        }

                        first = false;
                    }

                    JSONObject dayObject = days.getJSONObject(ts);
                    JSONObject dates = dayObject.optJSONObject("dates");
                    if (dates != null) {
                        Iterator<?> keysTime = dates.keys();
                        while (keysTime.hasNext()) {
                            String eventTime = (String) keysTime.next();

                            JSONArray events = dates.getJSONArray(eventTime);
                            for (int j = 0; j < events.length(); j++) {
                                JSONObject event = events.getJSONObject(j);
                                int id = event.getInt("id");
                                int eventTypeId = event.getInt("event");

                                Statusitem statusitemToAddTo = null;
                                for (Statusitem statusitem : statusitems) {
                                    if (statusitem.id == eventTypeId) {
                                        statusitemToAddTo = statusitem;
                                        break;
                                    }
                                }

                                // Events whose type has no status item are skipped, so a week's
                                // list can be shorter than the events sent.
                                if (statusitemToAddTo == null) {
                                    Logger.log(tag, Log.ERROR, "statusitem with ID not found " + eventTypeId);
                                    continue;
                                }

                                String title = statusitemToAddTo.title;
                                long begin = event.getLong("begin");
                                long end = event.getLong("end");
                                boolean fullday = statusitemToAddTo.fullday;
                                int duringInt = event.getInt("during");
                                int afterId = event.getInt("after");
                                Status during = bd.getStatusWithID(duringInt);
                                Status after = bd.getStatusWithID(afterId);
                                boolean prio = event.getBoolean("prio");

                                CalendarEntry calendarEntry = new CalendarEntry();
                                calendarEntry.id = id;
                                calendarEntry.title = title;
                                // begin and end arrive in seconds and are stored in milliseconds.
                                calendarEntry.beginn = begin * 1000;
                                calendarEntry.end = end * 1000;
                                calendarEntry.fullday = fullday;
                                calendarEntry.duringStatus = during;
                                calendarEntry.afterStatus = after;
                                calendarEntry.prio = prio;
                                weeklyCalenderEntries.add(calendarEntry);
                            }
                        }
                    }

                }
                Logger.log(tag, Log.DEBUG, "iv: " + weekTag + " " + weeklyCalenderEntries.size());
                this.calendarEntrys.put(weekTag, weeklyCalenderEntries);
            }
        } catch (Exception e) {
            Logger.log(tag, Log.ERROR, e.toString());
        }
    }


    /**
     * Gives the same tag as addObjects for the week containing c, using c's own WEEK_OF_YEAR and
     * the same December rule; week 12 gives "12-" followed by c's year.
     */
    public static String weekTag(Calendar c) {
        final String w = c.get(Calendar.WEEK_OF_YEAR) + "";
        int year = c.get(Calendar.YEAR);
        return w + "-" + (w.equals("1") && c.get(Calendar.MONTH) == Calendar.DECEMBER ? year + 1 : year);
    }

    public class CalendarEntry {
        public int id;
        public String title;

        /**
         * beginn and end hold milliseconds since the epoch.
         */
        public long beginn;
        public long end;
        public boolean fullday;

        public Status duringStatus;
        public Status afterStatus;

        public boolean prio;

        /**
         * Entries are equal when their ids match, so list contains or remove calls treat two
         * parses of one event as the same entry.
         */
        @Override
        public boolean equals(Object obj) {
            if (obj instanceof CalendarEntry) {
                return ((CalendarEntry) obj).id == this.id;
            }
            return this == obj;
        }

    }
}
