/*
 * Base full-screen dialog for choosing a notification sound, with the custom sound stored in the
 * app's soundfiles directory. Subclasses must set sp, soundRadioGroup and customSoundCheckbox
 * before calling createCommonViews. That method wires the back and done buttons, the audio picker,
 * the permission request and the checkbox listener. A picked file is copied on a worker thread,
 * and SoundUiRunnable then reports the result on the main thread. Checking the box lets
 * SoundCheckedChangeListener play the file through the shared player mp, whose onPrepared callback
 * is this class.
 */
package com.norvivan.androidapp.activity.settings;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.fragment.app.DialogFragment;

import com.norvivan.androidapp.Bestandsdaten;
import com.norvivan.androidapp.R;
import com.norvivan.androidapp.helper.Logger;
import com.norvivan.androidapp.models.Cluster;
import com.google.android.material.button.MaterialButton;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class SoundAbstractFragment extends DialogFragment implements MediaPlayer.OnPreparedListener {
	/**
	 * Set up only in createCommonViews, so openStorageForAudio can run only after that method.
	 */
	protected ActivityResultLauncher<Intent> fileRequest;
	/**
	 * Shared with SoundCheckedChangeListener, which replaces it each time the custom sound is
	 * switched on; it stays null until then.
	 */
	protected MediaPlayer mp = null;
	/**
	 * Read from the "ucr" argument in onCreate; it stays 0 when no arguments were passed.
	 */
	protected int mUCR;
	protected SharedPreferences sp;
	protected RadioGroup soundRadioGroup;
	protected ActivityResultLauncher<String> requestPermissionLauncher;
	protected CheckBox customSoundCheckbox;
	
	
	/**
	 * filename is the name under soundfiles that the copy is written to and played from;
	 * becauseKey stores the picked Uri as text; enabledKey and durationKey go to the checkbox
	 * listener.
	 */
	protected void createCommonViews(View view, String filename, String enabledKey, String durationKey, String epCousin, String becauseKey){
		AppCompatImageButton backIB = view.findViewById(R.id.backIB);
		// One listener instance serves both the back button and the done button.
		View.OnClickListener ncl = new PushFragmentActionClickListener(this, 4, epCousin);
		backIB.setOnClickListener(ncl);
		
		MaterialButton bottomDone = view.findViewById(R.id.bottom_done);
		bottomDone.setOnClickListener(ncl);
		
		//Callback nach späterem Dateiauswahl-Intent
		fileRequest = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
				result -> {
					// The result Intent may be absent, so the Uri is read only when it exists.
					Uri uri = result.getData() == null ? null : result.getData().getData();
					// A cancelled picker, or one that returns no Uri, ends here without touching
					// files or preferences.
					if (result.getResultCode() != Activity.RESULT_OK || uri == null) return;
					// The context is taken on the main thread before the copy thread starts.
					Context context = requireContext();
					new Thread(() -> {
						// copy the chosen file to filesDir/soundfiles/filename, where the players read it
						File dir = new File(context.getFilesDir(), "soundfiles");
						// The result of mkdirs is ignored; if the directory is still missing,
						// opening the output stream throws and the error branch runs.
						dir.mkdirs();
						try (InputStream in = context.getContentResolver().openInputStream(uri);
							 OutputStream out = new FileOutputStream(new File(dir, filename))) {
							byte[] buffer = new byte[8192];
							// Copies in 8192-byte chunks until read signals end of stream with -1.
							for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
							// The Uri is saved only after the whole file has been copied without
							// an exception.
							sp.edit().putString(becauseKey, uri.toString()).apply();
							// Checking the box fires SoundCheckedChangeListener, which plays the
							// file and stores its duration, but only if the box was unchecked
							// before.
							requireActivity().runOnUiThread(new SoundUiRunnable(this, 0));
						} catch (IOException | RuntimeException e) {
							Logger.log("SoundAbstractFragment", 6, "custom file " + e);
							// On any I/O or runtime failure the error toast is shown and
							// becauseKey keeps its old value.
							requireActivity().runOnUiThread(new SoundUiRunnable(this, 1));
						}
					}).start();
				});
	
		customSoundCheckbox.setOnCheckedChangeListener(new SoundCheckedChangeListener(this, filename, durationKey, enabledKey));
	
		requestPermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(),
				granted -> {
					// A refused permission opens nothing.
					if (granted) openStorageForAudio();
				});
	
	
		Button customFile = view.findViewById(R.id.customFile);
		View.OnClickListener cfcl = new PushFragmentSoundClickListener(3, this);
		customFile.setOnClickListener(cfcl);
	}
	
	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		// Called when prepareAsync from SoundCheckedChangeListener finishes, so the preview starts
		// without blocking the main thread.
		mediaPlayer.start();
	}
	
	/**
	 * Fenster im Vollbild öffnen
	 */
	@Override
	public void onStart() {
		super.onStart();
		
		Dialog dialog = getDialog();
		// The dialog and its window can be absent, hence both null checks before resizing.
		if(dialog != null){
			Window window = dialog.getWindow();
			if(window != null) window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		}
	}
	
	@Override
	public void onDestroy() {
		// Stops a running preview when the fragment is destroyed.
		if(mp != null) mp.stop();
		super.onDestroy();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NO_FRAME, R.style.full_screen_dialog);
		
		Bundle bundle = getArguments();
		if(bundle != null) {
			mUCR = bundle.getInt("ucr");
		} else {
			Logger.log("SoundAbstractFragment", 6, "GetArguments == null");
		}
	}
	
	/**
	 * Subheader aus UCR erstellen
	 */
	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		Bestandsdaten bestandsdaten = Bestandsdaten.getInstance(getContext(), false);
		TextView subHeader = view.findViewById(R.id.sub_header);
		// If no cluster matches mUCR, the subheader keeps its layout text.
		Cluster smallCluster = bestandsdaten.getCentralCluster(mUCR);
		if(smallCluster != null){
			String shortName = smallCluster.shortname;
			String clusterName = smallCluster.name;
			// A non-empty cluster name produces the formatted name-and-short-name string;
			// otherwise only the short name is shown.
			if(!clusterName.isEmpty()){
				String subheaderText = getString(R.string.mucr_clustername, clusterName, shortName);
				subHeader.setText(subheaderText);
			} else {
				subHeader.setText(shortName);
			}
		}
	}
	
	protected final void openStorageForAudio(){
		Intent intent = new Intent();
		String audioDefinitionString = "audio/*";
		intent.setType(audioDefinitionString);
		intent.setAction(Intent.ACTION_GET_CONTENT);
		Intent chooserIntent = Intent.createChooser(intent, getString(R.string.settings_customfile_text));
		// The chooser accepts any audio type, and its result arrives in the fileRequest callback.
		fileRequest.launch(chooserIntent);
	}
}
