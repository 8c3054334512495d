/*
 * Parses a report type definition from JSON: its identity fields, whether location and uploads are
 * used, and its lists of input fields and attachments. Required keys are read with throwing
 * getters, so a bad definition fails the constructor, while the field and attachment lists fall
 * back to empty arrays on error. Each field and option gets a numeric viewID derived from its
 * parent's number and its position.
 */
package com.norvivan.androidapp.models;

import android.util.Log;

import com.norvivan.androidapp.helper.Logger;

import io.sentry.Sentry;

import java.io.Serializable;
import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportType implements Serializable
{
    public final int id;
    public final String name;
    public final String description;
    public final int clusterID;
    public final boolean useLocation;
    public Fields[] fields;
    public Attachment[] attachments;
    public boolean uploads;

    public ReportType(JSONObject reportType) throws JSONException
    {
        id = reportType.getInt("id");
        name = reportType.getString("name");
        description = reportType.optString("description", "");

        clusterID = reportType.getInt("cluster_id");
        // This value is read only so that a missing or non-boolean anonym entry makes the
        // constructor throw.
        reportType.getBoolean("anonym");

        // location may arrive as a boolean or a number; in the numeric form only 1 counts as true,
        // and a missing key throws.
        if (reportType.get("location") instanceof Boolean)
        {
            useLocation = reportType.getBoolean("location");
        } else
        {
            useLocation = reportType.getInt("location") == 1;
        }

        // uploads is optional and stays false when absent, with the same boolean-or-1 rule as
        // location.
        if (reportType.has("uploads"))
        {
            if (reportType.get("uploads") instanceof Boolean)
            {
                uploads = reportType.getBoolean("uploads");
            } else
            {
                uploads = reportType.getInt("uploads") == 1;
            }
        }


        try
        {

            JSONArray fieldArray = reportType.getJSONArray("fields");
            fields = new Fields[fieldArray.length()];
            for (int j = 0; j < fieldArray.length(); j++)
            {
                JSONObject fields = fieldArray.getJSONObject(j);
                // viewID packs the report id and the field's position: for report 7, the third
                // field gets 7*100+2 = 702.
                this.fields[j] = new Fields((id * 100) + j, fields);
            }
        } catch (JSONException e)
        {
            Logger.log("ReportType", 6, "fields " + e, e);
            // Any bad field discards the whole list, leaving an empty array instead of a partly
            // filled one.
            fields = new Fields[0];
        }

        if (reportType.has("attachments"))
        {
            try
            {
                Logger.log("ReportType", Log.DEBUG, "attachment are present for " + id);
                JSONArray objects = reportType.getJSONArray("attachments");
                attachments = new Attachment[objects.length()];

                for (int i = 0; i < objects.length(); i++)
                {
                    attachments[i] = new Attachment(objects.getJSONObject(i));
                    Logger.log("ReportType", Log.DEBUG, "attachment for loop");
                }
            } catch (JSONException e)
            {
                Logger.log("ReportType", Log.ERROR, "attachments  are not there fir " + id + e);
                Sentry.captureException(e);
                attachments = new Attachment[0];

            }
        } else
        {
            attachments = new Attachment[0];
        }
    }

    public static class Fields implements Serializable
    {
        public final int viewID;
        public final String id;
        public final String name;
        public final FieldType type;
        public final String description;
        public final boolean required;
        public GregorianCalendar calendar; // Not from JSON
        public Options options[];

        public Fields(int viewID, JSONObject field) throws JSONException
        {
            this.viewID = viewID;

            id = field.getString("id");
            name = field.getString("name");
            description = field.optString("description", "");


            FieldType tmp;

            // The JSON type string is upper-cased to match an enum name, so "select_person"
            // becomes SELECT_PERSON. An unknown name throws IllegalArgumentException, which is not
            // a JSONException and so passes out of the ReportType constructor.
            tmp = FieldType.valueOf(field.getString("type").toUpperCase());

            type = tmp;
            // Integer.MAX_VALUE / 1000 is 2147483, and viewIDs above it use 13 instead of 100 as
            // the option multiplier. Field 702 therefore gives option viewIDs 70200, 70201 and so
            // on, while field 3000000 gives 39000000 plus the option index.
            int mult_factor = (viewID > (Integer.MAX_VALUE / 1000)) ? 13 : 100;
            // Only the value 1 marks the field as required; a missing key counts as 0.
            required = field.optInt("required", 0) == 1;

            calendar = null;

            if (field.has("options"))
            {
                try
                {
                    JSONArray options_array = field.getJSONArray("options");
                    options = new Options[options_array.length()];
                    for (int j = 0; j < options_array.length(); j++)
                    {
                        JSONObject JSONoption = options_array.getJSONObject(j);
                        Options tmpOption = new Options();
                        tmpOption.viewID = (viewID * mult_factor) + j;
                        tmpOption.id = JSONoption.getString("id");
                        tmpOption.name = JSONoption.getString("name");

                        options[j] = tmpOption;
                    }

                } catch (JSONException e)
                {
                    Sentry.captureException(e);
                    options = new Options[0];
                }
            } else
            {
                options = new Options[0];
            }
        }
    }

    /**
     * Constant names are the upper-cased forms of the type strings that Fields accepts.
     */
    public enum FieldType
    {
        SELECTBOX,
        CHECKBOX,
        RADIO,
        TEXTINPUT,
        TEXTAREA,
        TEXT,
        TIME,
        NUMBER,
        FLOAT,
        DATETIME,
        DATE,
        HEADLINE,
        SELECT_PERSON,
        CHECKBOX_PERSON,
        SELECT_VEHICLE,
        CHECKBOX_VEHICLE;

        FieldType()
        {
        }
    }

    public static class Options implements Serializable
    {
        public int viewID;
        public String name;
        public String id;
    }
}
