/*
 * Builds a monitor from a JSON object whose keys are integer status numbers, turning each key's
 * object into a nested Statuscontainer that holds an overall count and per-qualification totals.
 * The constructor fills statuscontainers once, and getStatuscontainers then looks entries up by
 * that status number. Any JSON error in the outer object leaves an empty array rather than a
 * partly filled one.
 */
package com.norvivan.androidapp.models;

import android.util.Log;

import com.norvivan.androidapp.helper.Logger;

import io.sentry.Sentry;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NumberMonitor extends Monitor
{
    public Statuscontainer[] statuscontainers;

    public NumberMonitor(int pos, JSONObject numbers)
    {
        localMonitorId = pos;

        try
        {
            // names() gives the keys, and getInt parses each key string as a number, so {"3":
            // {...}} yields a container with id 3. A non-numeric key throws and drops every
            // container.
            JSONArray ja = numbers.names();

            if (ja != null)
            {
                statuscontainers = new Statuscontainer[ja.length()];
                for (int i = 0; i < statuscontainers.length; i++)
                {
                    int statusfield = ja.getInt(i);
                    statuscontainers[i] = new Statuscontainer(statusfield, numbers.getJSONObject(Integer.toString(statusfield)));
                }
            } else
            {
                statuscontainers = new Statuscontainer[0];
            }
        } catch (JSONException e)
        {
            Logger.log("NumberMonitor", 6, "NumberMonitor JSON " + e, e);
            statuscontainers = new Statuscontainer[0];
        }
    }

    /**
     * Linear search that returns the first container whose id matches, or null when none does,
     * including when the array is empty.
     */
    public final Statuscontainer getStatuscontainers(int statusfield)
    {
        for (Statuscontainer curr_statuscontainer : statuscontainers)
        {
            if (curr_statuscontainer != null && curr_statuscontainer.id == statusfield)
            {
                return curr_statuscontainer;
            }
        }
        return null;
    }

    /**
     * Each entry looks like {"all": 5, "qualification": {"7": 2}}: all becomes 5, and one
     * Qualificationobject gets status 7 and total 2. all defaults to 0, and a missing
     * qualification object gives an empty array.
     */
    public class Statuscontainer extends com.norvivan.androidapp.models.Statuscontainer
    {
        public int all;
        public Qualificationobject[] qualifications;

        public Statuscontainer(int statusfield, JSONObject statuscontainer)
        {
            try
            {
                id = statusfield;
                all = statuscontainer.optInt("all", 0);

                if (statuscontainer.has("qualification"))
                {
                    JSONObject qualification = statuscontainer.getJSONObject("qualification");

                    JSONArray ja = qualification.names();

                    if (ja != null)
                    {
                        qualifications = new Qualificationobject[ja.length()];
                        for (int j = 0; j < qualifications.length; j++)
                        {
                            int qual = ja.getInt(j);

                            int total = qualification.optInt(Integer.toString(qual), 0);

                            Qualificationobject qualificationobject = new Qualificationobject();
                            qualificationobject.status = qual;
                            qualificationobject.total = total;
                            qualifications[j] = qualificationobject;
                        }
                    } else
                    {
                        this.qualifications = new Qualificationobject[0];
                    }
                } else
                {
                    this.qualifications = new Qualificationobject[0];

                }

            } catch (JSONException e)
            {
                // A parse error is logged and reported rather than thrown, so fields set before it
                // keep their values and the others keep their defaults.
                Logger.log("NumberMonitor", Log.DEBUG, statuscontainer + " sc e " + e);
                Sentry.captureException(e);
            }
        }

        public class Qualificationobject extends com.norvivan.androidapp.models.Statuscontainer.Qualificationobject
        {
            public int total;
        }
    }
}
