/*
 * Builds a news item from server JSON, on top of fields and a setup step inherited from ANEItem.
 * After setup it reads the cluster ids, the archive flag and date, the delivery channel flags,
 * user-cluster relations, survey data, and the addressed and read relation lists. Most optional
 * parts fall back to empty arrays and report the error to Sentry instead of throwing. However,
 * "survey" is read with a throwing getter, and so is "user_cluster_relation" for notification type
 * 4; if either is absent, the whole constructor fails. SurveyObject parses each survey and orders
 * its answers by the answerSorting array.
 */
package com.norvivan.androidapp.models;

import android.util.Log;

import com.norvivan.androidapp.helper.Logger;

import io.sentry.Sentry;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Newsitem extends ANEItem {

    public boolean survey;
    public SurveyObject[] surveyObjects;
    public boolean archive;
    public Date archiveDate;

    public Newsitem(JSONObject jsonObject) throws JSONException {
        // A null object yields an item whose cluster array is empty; setup is skipped and nothing
        // else is parsed.
        if (jsonObject == null) {
            Logger.log("Newsitem", Log.ERROR, "JSON OBJECT NULL on CREATE");
            this.cluster = new int[]{};
            return;
        }
        setup(jsonObject);
        if (jsonObject.has("cluster")) {
            try {
                JSONArray cluster = jsonObject.getJSONArray("cluster");
                this.cluster = new int[cluster.length()];
                int counter = 0;
                while (counter < cluster.length()) {
                    // A non-numeric entry throws, and the catch then drops the whole list, not
                    // just that entry.
                    this.cluster[counter] = cluster.getInt(counter);
                    counter++;
                }
            } catch (JSONException e) {
                Sentry.captureException(e);
                this.cluster = new int[]{};
            }
        } else {
            this.cluster = new int[]{};
        }

        this.archive = jsonObject.optBoolean("archive", false);
        if (jsonObject.has("ts_archive")) {
            // getLong throws if the key holds a non-numeric value, and that is not caught here.
            long ts = jsonObject.getLong("ts_archive");
            if (ts > 0) {
                // The server value is in seconds, so 1,500 becomes 1,500,000 ms; a value of 0 or
                // less leaves archiveDate null.
                this.archiveDate = new Date(ts * 1000);
            }
        }

        send_call = jsonObject.optBoolean("send_call", false);
        send_mail = jsonObject.optBoolean("send_mail", false);
        send_sms = jsonObject.optBoolean("send_sms", false);
        send_pager = jsonObject.optBoolean("send_pager", false);
        send_push = jsonObject.optBoolean("send_push", false);

        // notificationType is read after setup; only type 4 requires user_cluster_relation, and a
        // missing array there throws out of the constructor. Non-numeric entries become -1.
        if (this.notificationType == 4) {
            JSONArray clusterRelArray = jsonObject.getJSONArray("user_cluster_relation");
            this.userClusterRelation = new int[clusterRelArray.length()];
            for (int i = 0; i < userClusterRelation.length; i++) {
                userClusterRelation[i] = clusterRelArray.optInt(i, -1);
            }
        } else {
            this.userClusterRelation = new int[0];
        }

        // getBoolean throws when "survey" is missing, ending the constructor with a JSONException.
        survey = jsonObject.getBoolean("survey");
        if (survey) {
            try {
                JSONArray surveyArray = jsonObject.getJSONArray("surveys");
                surveyObjects = new SurveyObject[surveyArray.length()];
                for (int i = 0; i < surveyArray.length(); i++) {
                    surveyObjects[i] = new SurveyObject(surveyArray.getJSONObject(i));
                }
            } catch (JSONException e) {
                Sentry.captureException(e);
                // A broken survey list turns the item into a non-survey one with no survey
                // objects; when survey is false from the start, surveyObjects stays null.
                this.survey = false;
                surveyObjects = new SurveyObject[]{};
            }
        }

        try {
            // This list and ucr_read below each end up empty, rather than partly filled, when the
            // key is missing or an entry is non-numeric.
            JSONArray user_cluster_relations_addressed = jsonObject.getJSONArray("ucr_addressed");
            this.ucrAddressed = new int[user_cluster_relations_addressed.length()];
            for (int i = 0; i < user_cluster_relations_addressed.length(); i++) {
                this.ucrAddressed[i] = user_cluster_relations_addressed.getInt(i);
            }
        } catch (JSONException e) {
            Sentry.captureException(e);
            this.ucrAddressed = new int[]{};
        }

        try {
            JSONArray user_cluster_relations_read = jsonObject.getJSONArray("ucr_read");
            this.ucrRead = new int[user_cluster_relations_read.length()];
            for (int i = 0; i < user_cluster_relations_read.length(); i++) {
                this.ucrRead[i] = user_cluster_relations_read.getInt(i);
            }
        } catch (JSONException e) {
            Sentry.captureException(e);
            this.ucrRead = new int[]{};
        }
    }

    /**
     * Holds one survey. Every field is final, so the constructor collects values in locals and
     * assigns them all once at the end, whichever path the parsing takes.
     */
    public static class SurveyObject {

        public final int id;
        public final String title;
        public final int showResultCount;
        public final int showResultNames;
        public final boolean multipleAnswers;
        public final boolean responseUntil;
        public final long tsResponse;
        public final boolean customAnswers;
        public final Answer[] answers;
        public final Answer customAnswer;

        public SurveyObject(JSONObject jsonObject) {
            int id = 0;
            String title = null;
            int showResultCount = 0;
            int showResultsNames = 0;
            boolean multipleAnswers = false;
            boolean responseUntil = false;
            long tsResponse = 0;
            boolean customAnswers = false;
            Answer[] answers = null;
            Answer customAnswer = null;
            // Required keys are read in order, and the first missing one jumps to the outer catch;
            // keys read before it keep their values, later ones stay at the defaults above, and
            // answers becomes an empty array.
            try {
                id = jsonObject.getInt("id");
                title = jsonObject.getString("title");
                showResultCount = jsonObject.getInt("show_result_count");
                showResultsNames = jsonObject.getInt("show_result_names");
                multipleAnswers = jsonObject.getBoolean("multiple_answers");
                responseUntil = jsonObject.getBoolean("response_until");
                tsResponse = jsonObject.getLong("ts_response");
                customAnswers = jsonObject.getBoolean("custom_answers");
                // answerSorting lists answer ids in display order; the answers object is keyed by
                // those ids as strings, and when custom answers are enabled the key "0" holds the
                // custom answer.
                JSONArray answerSorting = jsonObject.getJSONArray("answerSorting");
                try {
                    JSONObject answersObject = jsonObject.getJSONObject("answers");
                    // The array is sized from answerSorting, so an answer that fails to load
                    // leaves a null slot at its position instead of shortening the array; sorting
                    // [4, 2] with only "2" present gives [null, answer2].
                    answers = new Answer[answerSorting.length()];
                    if (customAnswers) {
                        JSONObject customAnswerObject = answersObject.getJSONObject("0");
                        customAnswer = new Answer(customAnswerObject);
                    }

                    for (int i = 0; i < answerSorting.length(); i++) {
                        try {
                            int answerId = answerSorting.getInt(i);
                            JSONObject answerObject = answersObject.getJSONObject(answerId + "");
                            Answer answer = new Answer(answerObject);
                            answers[i] = answer;
                        } catch (Exception e) {
                            Logger.log("Newsitem", Log.ERROR, "1: " + e + " // ");
                        }
                    }
                } catch (JSONException e) {
                    // Reached when answers is not an object, or lacks key "0" while custom answers
                    // are on. The regular list stays empty, and with custom answers the first
                    // element of the answers array becomes the custom answer; if that is not an
                    // array either, the outer catch handles it.
                    Logger.log("Newsitem", Log.DEBUG, "1-2 " + e);
                    answers = new Answer[]{};
                    // answers given as an array: the first entry is the custom answer
                    if (customAnswers) {
                        JSONArray answersArray = jsonObject.getJSONArray("answers");
                        customAnswer = new Answer(answersArray.getJSONObject(0));
                    } else {
                        Sentry.captureException(e);
                    }
                }
            } catch (JSONException e) {
                Logger.log("Newsitem", Log.ERROR, "2: " + e + "//" + jsonObject);
                answers = new Answer[]{};
                Sentry.captureException(e);
            }

            this.id = id;
            this.title = title;
            this.showResultCount = showResultCount;
            this.showResultNames = showResultsNames;
            this.multipleAnswers = multipleAnswers;
            this.responseUntil = responseUntil;
            this.tsResponse = tsResponse;
            this.customAnswers = customAnswers;
            this.answers = answers;
            this.customAnswer = customAnswer;
        }
    }
}
