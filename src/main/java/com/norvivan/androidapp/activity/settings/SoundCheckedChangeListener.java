/*
 * Reacts to the custom-sound checkbox in a SoundAbstractFragment. Switching it on replaces the
 * fragment's MediaPlayer with one reading filename from soundfiles, saves the file's length in
 * milliseconds under durationKey, and plays the file once prepared. The checked state is then
 * saved under enabledKey, and the standard-sound radio buttons stay enabled only while the box is
 * off.
 */
package com.norvivan.androidapp.activity.settings;

import android.content.SharedPreferences;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.widget.CompoundButton;

import com.norvivan.androidapp.helper.Logger;

import io.sentry.Sentry;

import java.io.File;
import java.io.IOException;

final class SoundCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
	private final SoundAbstractFragment fragment;
	private final String fileName;
	private final String durationKey;
	private final String enabledKey;
	
	protected SoundCheckedChangeListener(SoundAbstractFragment fragment, String fileName, String durationKey, String enabledKey) {
		this.fragment = fragment;
		this.fileName = fileName;
		this.durationKey = durationKey;
		this.enabledKey = enabledKey;
	}
	
	@Override
	public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
		if(b){
			// Without a context the method returns before saving the state or touching the radio
			// buttons.
			if(fragment.getContext() == null) {
				Logger.log("SoundAbstractFragment", 6, "getCOntext null 00");
				return;
			}
			File soundFileDir = new File(fragment.getContext().getFilesDir(), "soundfiles");
			// If nothing was ever copied, the directory is missing: no sound plays, but the state
			// below is still saved.
			if (soundFileDir.exists()) {
				String fileDirPath = soundFileDir.getAbsolutePath() + File.separator;
	
				// The old player is stopped before it is replaced, so its preview does not keep
				// sounding.
				if(fragment.mp != null) fragment.mp.stop();
				fragment.mp = new MediaPlayer();
				try {
					String source = fileDirPath.concat(fileName);
					fragment.mp.setDataSource(source);
					try {
						int length;//Dauer der Datei in Millisekunden
						MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
						mediaMetadataRetriever.setDataSource(source);
						String lengthAsString = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
						if(lengthAsString != null){
							// A non-numeric value throws NumberFormatException, which is caught
							// below as IllegalArgumentException, so no duration is stored.
							length = Integer.parseInt(lengthAsString);
						} else length = 30000;
						SharedPreferences.Editor editor = fragment.sp.edit();
						editor.putInt(durationKey, length);
						editor.apply();
					} catch (IllegalArgumentException e) {
						Logger.log("SoundAbstractFragment", 6, "msgC IAE " + e + " src " + source);
						Sentry.captureException(e);
					} catch (RuntimeException e) {
						Logger.log("SoundAbstractFragment", 6, "msgC RuntimeE " + e + " src: " + source);
						Sentry.captureException(e);
						SharedPreferences.Editor editor = fragment.sp.edit();
						editor.putBoolean(enabledKey, false);
						editor.apply();
					}
					// Preparation runs even if reading the metadata failed; the fragment's
					// onPrepared starts playback.
					fragment.mp.setOnPreparedListener(fragment);
					fragment.mp.prepareAsync();
				} catch (IOException e) {
					Logger.log("SoundAbstractFragment", 6, "IO AC " + e);
					Sentry.captureException(e);
				}
			}
		}
		//Zustand speichern
		SharedPreferences.Editor editor = fragment.sp.edit();
		editor.putBoolean(enabledKey, b);
		editor.apply();
		//Radiogroup für Standardsounds deaktivieren, wenn eigener Sound aktiviert
		int i = 0;
		while(i < fragment.soundRadioGroup.getChildCount()){
			//Deaktivieren falls b==true; aktivieren falls b==false
			fragment.soundRadioGroup.getChildAt(i).setEnabled(!b);
			i++;
		}
	}
}
