/*
 * Parses one answer option. id and title are required; checked and note are read only when
 * present. A missing answeredlist becomes an empty array and a missing answeredcount becomes 0.
 * notes stays null when "custom_answers" is absent, and becomes empty when it fails to parse.
 */
package com.norvivan.androidapp.models;

import com.norvivan.androidapp.helper.Logger;

import android.util.Log;

import io.sentry.Sentry;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Answer
{
	public int      id;
	public String   title;
	public String   note;
	public Note[] 	notes; // Kommentar
	public boolean  checked;
	public boolean  shouldBeFocused = false;
	public int 		answeredcount;
	public int[] 	answeredlist;
	public long 	ts;

	public Answer() {
	}

	/**
	 * Throws JSONException only when id or title is missing; the other keys have fallbacks.
	 */
	public Answer(final JSONObject jsonObject) throws JSONException {
		this.id 	= jsonObject.getInt("id");
		this.title	= jsonObject.getString("title");
		if (jsonObject.has("checked"))
			this.checked = jsonObject.getBoolean("checked");
		if (jsonObject.has("note"))
			this.note = jsonObject.getString("note");

		try {
			JSONArray jsonArray = jsonObject.getJSONArray("answeredlist");
			this.answeredlist 	= new int[jsonArray.length()];
			for (int i = 0; i < jsonArray.length(); i++) {
				this.answeredlist[i] 	= jsonArray.getInt(i);
			}
		} catch (JSONException e) {
			Sentry.captureException(e);
			this.answeredlist 	= new int[0];
		}

		this.answeredcount	= jsonObject.optInt("answeredcount", 0);

		Log.i("Answer", "pre Note");

		if (jsonObject.has("custom_answers")) {
			try {
				JSONArray notejsonArray = jsonObject.getJSONArray("custom_answers");
				this.notes = new Note[notejsonArray.length()];
				Log.i("Answer", "Note length " + notejsonArray.length());
				for (int i = 0; i < notejsonArray.length(); i++) {
					notes[i] = new Note(notejsonArray.getJSONObject(i));
				}
			} catch (JSONException e) {
				Logger.log("Answer", 6, "notes: " + e);
				this.notes = new Note[0];
			}
		}
	}

	@Override
	public final String toString() {
		return id + " " + title + " " + checked;
	}
}
