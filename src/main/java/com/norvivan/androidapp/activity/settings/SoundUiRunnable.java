/*
 * Posted to the main thread by the copy thread in SoundAbstractFragment. Kind 0 reports success by
 * checking the custom-sound box, which fires its change listener. Any other kind shows the long
 * error toast.
 */
package com.norvivan.androidapp.activity.settings;

import android.widget.Toast;

import com.norvivan.androidapp.R;

final class SoundUiRunnable implements Runnable {
	private final int kind;
	private final SoundAbstractFragment fragment;
	
	protected SoundUiRunnable(SoundAbstractFragment fragment, int i) {
		this.kind = i;
		this.fragment = fragment;
	}
	
	@Override
	public void run() {
		switch (kind) {
			case 0 -> fragment.customSoundCheckbox.setChecked(true);
			default -> Toast.makeText(fragment.getContext(), R.string.settings_customfile_errortoast, Toast.LENGTH_LONG).show();
		}
	}
}
