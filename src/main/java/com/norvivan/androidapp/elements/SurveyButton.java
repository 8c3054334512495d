/*
 * Toggle button for one survey answer that holds news, survey and answer ids, adds a check mark to
 * its label when on, and turns its ids and checked state into JSON.
 */
package com.norvivan.androidapp.elements;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatToggleButton;

import io.sentry.Sentry;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Toggle button for one answer of a news survey
 */

@SuppressWarnings("Annotator")
public class SurveyButton extends AppCompatToggleButton {
    /**
     * Stay zero when the first constructor is used, so the JSON then reports survey id 0.
     */
    public int group = 0;
    public int newssurveyid = 0;
    public int newssurveyanswerid;
    public int newsId;
    public int ucr;

    public SurveyButton(Context context, int newsIdp,
                        int newssurveyanswerid, int ucr, String label) {
        super(context, null);
        this.newssurveyanswerid = newssurveyanswerid;
        this.newsId = newsIdp;
        this.ucr = ucr;
        // The on text appends a ballot box with check; the off text is the bare label.
        setTextOn(label + " \u2611");
        setTextOff(label);
    }

    public SurveyButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SurveyButton(Context context, int group, int newsId,
                        int newssurveyid, int newssurveyanswerid, String label, int ucr) {
        super(context, null);
        this.group = group;
        this.newssurveyid = newssurveyid;
        this.newssurveyanswerid = newssurveyanswerid;

        this.newsId = newsId;
        this.ucr = ucr;
        setTextOn(label + " \u2611");
        setTextOff(label);
    }

    public SurveyButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * For survey 3 and checked answer 7 this gives
     * {"NewsSurvey":{"id":3},"NewsSurveyAnswer":{"id":7,"checked":true}}; newsId, ucr and group
     * are left out.
     */
    public final String jsonNewsRequest() {
        try {
            JSONObject object = new JSONObject();
            JSONObject innerObject = new JSONObject();
            // Ids
            innerObject.put("id", newssurveyid);
            object.put("NewsSurvey", innerObject);
            innerObject = new JSONObject();
            innerObject.put("id", newssurveyanswerid);
            innerObject.put("checked", this.isChecked());
            object.put("NewsSurveyAnswer", innerObject);
            String string = object.toString();
            return string;
        } catch (JSONException e) {
            // On a JSON error the exception goes to Sentry and the method returns an empty string.
            Sentry.captureException(e);
        }
        return "";
    }
}
