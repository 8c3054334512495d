/*
 * Abstract base for list fragments that can open a web editor for a super account. createForSuper
 * stores the url in mURL, then either calls openCreateWebview at once or first launches the
 * device-credential screen through activityResultLauncher, whose result reaches the callback
 * registered in onCreate. openCreateWebview needs bestandsdaten set and a live activity.
 */
package com.norvivan.androidapp.activity.messages;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.norvivan.androidapp.Bestandsdaten;
import com.norvivan.androidapp.R;
import com.norvivan.androidapp.helper.Logger;

/**
 * A list page of the notifications tab (alarms, events, news, messenger): the list, its unread filter and
 * "mark all read"; a super account creates in the web editor after the screen lock is confirmed.
 */
public abstract class AbstractMessagesFragment extends Fragment {
    public Bestandsdaten bestandsdaten;
    public RecyclerView recyclerView;
    public View unreadAll;
    public boolean filter;
    public String mURL;
    public ActivityResultLauncher<Intent> activityResultLauncher;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered in onCreate because AndroidX accepts launcher registration only before the
        // fragment is started.
        activityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new NewsFragment$$ExternalSyntheticLambda0(this, 3));
    }

    /** The web editor at url, behind the screen lock if the device has one. */
    public final void createForSuper(String url) {
        mURL = url;
        KeyguardManager keyguardManager = (KeyguardManager) requireContext().getSystemService(Context.KEYGUARD_SERVICE);
        // Secure means a PIN, pattern or password is set; without one the editor opens directly.
        if (keyguardManager.isKeyguardSecure())
            activityResultLauncher.launch(keyguardManager.createConfirmDeviceCredentialIntent(getString(R.string.keyguard_title), getString(R.string.keyguard_text)));
        else openCreateWebview(url);
    }

    public final void openCreateWebview(String url) {
        // Without bestandsdaten no ucr argument can be built, and a missing or finishing activity
        // can't take a new transaction, so the call only logs.
        if (bestandsdaten == null || getActivity() == null || getActivity().isFinishing()) {
            Logger.log("AbstractMessagesFragment", Log.ERROR, "openCreateWebview without data or activity");
            return;
        }
        FragmentManager fm = getActivity().getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment prev = fm.findFragmentByTag("EDIT_TAG");
        if (prev != null) ft.remove(prev);
        // Back then pops the editor dialog; show(ft, tag) commits this transaction. With activeUCR
        // 42 the second argument is ucr=42.
        ft.addToBackStack(null);
        WebviewFragment.newInstance(url, "ucr=" + bestandsdaten.activeUCR, getString(R.string.webview_supermessage)).show(ft, "DIALOG_TAG");
    }
}
