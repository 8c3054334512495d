/*
 * Builds the settings screen for the signed-in user and wires each row to a link, dialog, mail
 * intent or action. It reads the shared Bestandsdaten instance for the central user, UCR, cluster
 * and status. Which rows are visible depends on the SDK level, the age of the security patch, the
 * user's usergroup and the user's management access. The logout and error-report rows open
 * AlertDialogs whose buttons hand off to AccountDialog.SimpleDialogOnClickListener and
 * Crashreport. The clear-notification row calls pushkill, which stops alarm sound either
 * in-process or through stop intents to the sound services, then cancels all notifications.
 */
package com.norvivan.androidapp.activity.settings;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.norvivan.androidapp.Bestandsdaten;
import com.norvivan.androidapp.R;
import com.norvivan.androidapp.activity.MainActivity;
import com.norvivan.androidapp.activity.messages.WebviewFragment;
import com.norvivan.androidapp.helper.Crashreport;
import com.norvivan.androidapp.helper.DiveraNPException;
import com.norvivan.androidapp.helper.Logger;
import com.norvivan.androidapp.models.Cluster;
import com.norvivan.androidapp.models.Statusobject;
import com.norvivan.androidapp.models.UCR;
import com.norvivan.androidapp.models.User;
import com.norvivan.androidapp.service.ResetSoundPlayer;
import com.norvivan.androidapp.service.ResetSoundService;
import com.norvivan.androidapp.service.SoundPlayer;
import com.norvivan.androidapp.service.SoundService;
import com.google.android.gms.oss.licenses.OssLicensesMenuActivity;
import com.google.android.material.textfield.TextInputEditText;

import io.sentry.Sentry;

import java.text.SimpleDateFormat;
import java.util.Date;

public class LogoutFragment extends Fragment {

    /**
     * Assigned from the layout each time onCreateView builds the view, so it points at the current
     * view's progress bar.
     */
    public ProgressBar progressBar;

    /**
     * Fetched in onCreateView; the click lambdas read it when clicked, so they see the user, UCR
     * and status current at click time rather than at view creation.
     */
    public Bestandsdaten bestandsdaten;
    /**
     * Fills the logout_version format with the fixed version string, manufacturer and model joined
     * by a space, and the Android release; used both for the version label and for the support
     * mail body.
     */
    public final String getVersionString() {
        return getString(R.string.logout_version,"2.3.05", Build.MANUFACTURER+ " " +Build.MODEL, Build.VERSION.RELEASE);
    }

    /**
     * Wiring follows the view's inflation; if neither the activity nor the fragment context is
     * available, only the licence row is wired before returning.
     */
    @SuppressLint({"SetTextI18n", "StringFormatInvalid", "StringFormatMatches"})
    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup mContainer, Bundle savedInstanceState) {
        // The activity is preferred; getContext is the fallback, and the error log records that
        // the activity was missing.
        Context context = getActivity();
        if (context == null) {
            Logger.log("LogoutFragment", Log.ERROR, "getActivity null");
            context = getContext();
        }
        bestandsdaten = Bestandsdaten.getInstance(context, false);

        Logger.log("LogoutFragment", Log.DEBUG,"LogoutFragment on CreateView");
        final View view = inflater.inflate(R.layout.fragment_logout, mContainer, false);

        // for license display
        ((TextView) view.findViewById(R.id.tvLicences)).setOnClickListener(v -> {
            Intent intent = new Intent(getActivity(), OssLicensesMenuActivity.class);
            startActivity(intent);
        });


        // Everything below needs SharedPreferences, resources or dialogs, so without a context the
        // partly wired view is returned after a Sentry report.
        if (context == null) {
            Logger.log("LogoutFragment", Log.ERROR, "Context still null in oCV");
            Sentry.captureException(new DiveraNPException("Context null in oCV"));
            return view;
        }
        // The lambdas below need an effectively final variable, and context was reassigned above.
        final Context finalContext = context;
        bestandsdaten = Bestandsdaten.getInstance(context, false);


        // Opening this screen clears the errorpush flag; the editor is only used when the flag is
        // actually set, avoiding a needless write.
        SharedPreferences sharedPref = context.getSharedPreferences("DIVERA_LOCALSETTINGS", Context.MODE_PRIVATE);
        if (sharedPref.getBoolean("errorpush", false)) {
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putBoolean("errorpush", false);
            editor.apply();
        }

        // Below Android 8.0 only the version deprecation notice is shown; the security patch check
        // runs on 8.0 and later.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O){
            TextView textView = view.findViewById(R.id.deprecationVersion);
            textView.setVisibility(View.VISIBLE);
        }else {
            try {
                TextView textView = view.findViewById(R.id.deprecationSecurity);
                String securitypatchstr = Build.VERSION.SECURITY_PATCH;
                Logger.log("LogoutFragment", Log.DEBUG,"Security_Patch: " + securitypatchstr);
                // SECURITY_PATCH is expected as year-month-day; any other text makes parse throw,
                // which the catch below handles by leaving the warning hidden.
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
                Date securitypatchdate = formatter.parse(securitypatchstr);
                Logger.log("LogoutFragment", Log.DEBUG,"Date ->" + securitypatchdate);
                if (securitypatchdate != null) {
                    Date currentdate = new Date();
                    long diff = currentdate.getTime() - securitypatchdate.getTime();
                    // A month is approximated as 30 days, 2,592,000,000 ms; the L suffix keeps
                    // this in long arithmetic, since the product exceeds the int range. A patch
                    // 400 days old gives 13 and shows the warning; 365 days gives 12 and does not,
                    // as the test is strictly greater than 12.
                    long monthdiff = diff / (30 * 24 * 60 * 60 * 1000L);
                    if (monthdiff > 12) {
                        textView.setVisibility(View.VISIBLE);
                        textView.setText(getString(R.string.warning_deprecated_security, monthdiff));
                    }
                } else {
                    Logger.log("LogoutFragment", Log.ERROR,"securitypatchdate == null");
                }
            } catch (Exception e) {
                // Any failure only logs and reports to Sentry; the security warning then stays
                // hidden.
                Logger.log("LogoutFragment", Log.ERROR,"security version warning " + e);
                Sentry.captureException(e);
            }
        }

        ((TextView) view.findViewById(R.id.tvAccount)).setOnClickListener(v -> {
            try {
                // The cast expects the host to be MainActivity; a different host throws
                // ClassCastException, which the catch reports.
                MainActivity mainActivity = (MainActivity) getActivity();
                if (mainActivity != null) {
                    DialogFragment newFragment = new AccountDialog();
                    newFragment.show(mainActivity.getSupportFragmentManager(), "AccountDialog");
                } else {
                    Logger.log("LogoutFragment", Log.ERROR,"cf: MainActiv null");
                }
            } catch (Exception e) {
                Logger.log("LogoutFragment", Log.ERROR,"account error " + e);
                Sentry.captureException(e);
            }
        });

        TextView qualificationsButton = view.findViewById(R.id.settings_qualifications);
        TextView faqButton = view.findViewById(R.id.tvFAQ);
        TextView datenschutzButton = view.findViewById(R.id.tvPrivacy);
        TextView nutzungsbedingungenButton = view.findViewById(R.id.tvUserAgreement);
        TextView impressumButton = view.findViewById(R.id.tvImprint);
        TextView localManagementButton = view.findViewById(R.id.settings_localmanagement);
        TextView onBoarding = view.findViewById(R.id.buttonOnboarding);

        // Each external link row gets a PushFragment.OnClickAndHide built from its address.
        view.findViewById(R.id.support).setOnClickListener(new PushFragment.OnClickAndHide("https://support.vendor.example"));
        view.findViewById(R.id.tvFacebook).setOnClickListener(new PushFragment.OnClickAndHide("https://www.facebook.com/vendorapp"));
        view.findViewById(R.id.tvInstagram).setOnClickListener(new PushFragment.OnClickAndHide("https://www.instagram.com/vendorapp"));
        view.findViewById(R.id.tvYoutube).setOnClickListener(new PushFragment.OnClickAndHide("https://www.youtube.com/channel/UC0000000000000000000000"));
        onBoarding.setOnClickListener(new PushFragment.OnClickAndHide("https://help.vendor.example/x/ogDg"));
        impressumButton.setOnClickListener(new PushFragment.OnClickAndHide("https://www.vendor.example/impressum.html"));
        nutzungsbedingungenButton.setOnClickListener(new PushFragment.OnClickAndHide("http://vendor.example/nutzungsbedingungen.html"));
        datenschutzButton.setOnClickListener(new PushFragment.OnClickAndHide("http://vendor.example/datenschutz.html"));
        faqButton.setOnClickListener(new PushFragment.OnClickAndHide("http://help.vendor.example/x/TAAB"));

        final String URL = "https://app.vendor.example/account/qualification.html";
        final String DIALOG_TAG = "DIALOG_TAG";
        // The ucr query parameter uses activeUCR as it is when the row is tapped, not when the
        // view was built.
        qualificationsButton.setOnClickListener((v) -> {
            DialogFragment newFragment = WebviewFragment.newInstance
                    (URL,"ucr="+bestandsdaten.activeUCR, getString(R.string.webview_qualifications));

            FragmentTransaction ft = getFragmentManager().beginTransaction();
            // show with a transaction commits it, adding the web view dialog under DIALOG_TAG.
            newFragment.show(ft, DIALOG_TAG);
        });

        User centralUser = bestandsdaten.getCentralUser();

        // Without a central user, the qualifications and local management rows keep the visibility
        // set in the layout.
        if (centralUser != null) {
            UCR ucrObject = bestandsdaten.getCentralUCR(centralUser.ucr);

            // A UCR with usergroup_id 21 hides qualifications; any other group, or no UCR found,
            // shows it.
            if (ucrObject != null && ucrObject.usergroup_id == 21) {
                qualificationsButton.setVisibility(View.GONE);
            }else {
                qualificationsButton.setVisibility(View.VISIBLE);
            }

            if(centralUser.access.management){
                localManagementButton.setVisibility(View.VISIBLE);
                // This listener is built from the UCR object instead of an address.
                localManagementButton.setOnClickListener(new PushFragment.OnClickAndHide(ucrObject));
            }else{
                localManagementButton.setVisibility(View.GONE);
            }
        }

        LinearLayout logoutButton  = view.findViewById(R.id.buttonLogout);
        progressBar = view.findViewById(R.id.progressBar2);



        TextView versionTV = view.findViewById(R.id.versionTV);
        versionTV.setText(getVersionString());

        if (logoutButton != null) {
            logoutButton.setOnClickListener(v -> {
                final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.DiveraAlertDialogTheme);
                builder.setTitle(R.string.logout_title);
                // The message is chosen at click time: users with status access see their current
                // status name, with the literal "Error" when no status object exists for the
                // active UCR.
                User centralUser1 = bestandsdaten.getCentralUser();
                if (centralUser1.access.status) {
                    Statusobject statusobject = bestandsdaten.getCentralStatusobject(bestandsdaten.activeUCR);
                    String stat = "Error";
                    if(statusobject != null){
                        stat = bestandsdaten.getStatusWithID(statusobject.status_id).name;
                    }
                    builder.setMessage(getString(R.string.logout_message, stat));
                } else {
                    builder.setMessage(R.string.logout_message_no_status);
                }

                // The positive listener gets this fragment and the context to perform the logout;
                // the negative one is built without arguments.
                builder.setPositiveButton(R.string.logout, new AccountDialog.SimpleDialogOnClickListener(this, finalContext));
                builder.setNegativeButton(R.string.cancel, new AccountDialog.SimpleDialogOnClickListener());
                AlertDialog dialog = builder.create();
                dialog.show();
            });
        } else {
            Toast.makeText(context, "LOGOUT BUTTON = NULL!!", Toast.LENGTH_LONG).show();
        }

        (view.findViewById(R.id.clear_notification)).setOnClickListener(v -> pushkill(finalContext));

        CheckBox ec = view.findViewById(R.id.errorcollection);
        // The error-collection checkbox is always hidden here.
        ec.setVisibility(View.GONE);

        (view.findViewById(R.id.send_error)).setOnClickListener((v) -> {
            User user = bestandsdaten.getCentralUser();
            Cluster centralCluster = bestandsdaten.getCentralCluster(bestandsdaten.activeUCR);
            // Both the user and the cluster are required; if both are missing, the reported
            // message names the cluster, because that case is checked first.
            if (user == null || centralCluster == null) {
                Logger.log("LogoutFragment", Log.ERROR, "startCrashreport stopping, no centralcluster or user");
                Sentry.captureException(new DiveraNPException(centralCluster == null ? "centralCluster null" : "centraluser null"));
                return;
            }

            // The Sentry user is set before the dialog opens, so later Sentry events carry the
            // ucr, full name and email.
            io.sentry.protocol.User user_sentry = new io.sentry.protocol.User();
            user_sentry.setId(String.valueOf(user.ucr));
            user_sentry.setUsername(user.firstname + " " + user.lastname);
            user_sentry.setEmail(user.email);
            Sentry.setUser(user_sentry);

            final AlertDialog.Builder builder = new AlertDialog.Builder(finalContext, R.style.DiveraAlertDialogTheme);
            builder.setTitle(R.string.logout_report_dialog_title);

            // The fragment's root view is passed only for layout parameters; the false flag keeps
            // the dialog view unattached so builder.setView can own it.
            final View view1 = LayoutInflater.from(getContext()).inflate(R.layout.dialog_crashreport, (ViewGroup) getView(), false);
            final TextInputEditText message = view1.findViewById(R.id.message);
            builder.setView(view1);
            final AutoCompleteTextView auto = view1.findViewById(R.id.reason);

            final int resource =  R.layout.crashreport_reasons_item;
            String[] reasons = finalContext.getResources().getStringArray(R.array.crashreport_reasons);
            // The reason field offers the crashreport_reasons array as drop-down choices, each
            // rendered with crashreport_reasons_item.
            auto.setAdapter(new ArrayAdapter<>(finalContext, resource, reasons));

            builder.setNegativeButton(android.R.string.cancel, new AccountDialog.SimpleDialogOnClickListener());
            builder.setPositiveButton(android.R.string.ok, (dialog, id) -> {
                String mes = message.getEditableText().toString();
                String str = String.valueOf(auto.getText());
                // a reason must be chosen and the message must hold at least 6 characters besides whitespace only
                if (str.codePoints().allMatch(Character::isWhitespace)) {
                    Toast.makeText(finalContext, R.string.logout_report_dialog_missing_reason, Toast.LENGTH_LONG).show();
                } else if (mes.codePoints().allMatch(Character::isWhitespace) || mes.length() < 6) {
                    Toast.makeText(finalContext, R.string.logout_report_dialog_missing_message, Toast.LENGTH_LONG).show();
                } else {
                    // The report text is the reason and message joined by ": "; cluster name,
                    // email and ucr travel as the second argument.
                    Crashreport.reportCrash(finalContext, str + ": " + mes, centralCluster.name + " " + user.email + " " + user.ucr);
                    Toast.makeText(finalContext, getString(R.string.logout_report_toast), Toast.LENGTH_LONG).show();
                    dialog.dismiss();
                }
            });
            builder.show();
        });

        ((MainActivity) getActivity()).mContainer = mContainer;

        View support = view.findViewById(R.id.tvSupport);
        support.setOnClickListener((v) -> {
            User user = bestandsdaten.getCentralUser();
            Cluster centralCluster = bestandsdaten.getCentralCluster(bestandsdaten.activeUCR);
            // The same user and cluster check as the error report guards the support mail.
            if (user == null || centralCluster == null) {
                Logger.log("LogoutFragment", Log.ERROR, "startSupportemail stopping, no centralcluster or user");
                Sentry.captureException(new DiveraNPException(centralCluster == null ? "centralCluster null" : "centraluser null"));
                return;
            }
            String Subject = "Android: ";
            String Text =
                    user.firstname + " " +
                    user.lastname + " " +
                    user.email + "\n" +
                    getString(R.string.logout_support_mail_cluster) +
                    centralCluster.name + "\n" +
                    getVersionString() + "\n--------\n" +
                    getString(R.string.logout_support_mail_description) + "\n";
            // Subject and body are URI-encoded into the mailto address; the same values are also
            // put as extras for mail apps that read extras instead of the URI.
            String mailto = "mailto:" + Uri.encode("support@vendor-mail.example") +
                    "?subject=" + Uri.encode(Subject) +
                    "&body=" + Uri.encode(Text);

            Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse(mailto));
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@vendor-mail.example"});
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, Subject);
            emailIntent.putExtra(Intent.EXTRA_TEXT, Text);

            try {
                // With no app able to handle SENDTO, startActivity throws
                // ActivityNotFoundException, which is logged and shown to the user as a toast.
                emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(emailIntent);
            } catch (ActivityNotFoundException ignored) {
                Logger.log("LogoutFragment", Log.ERROR,"startSupportemail: " + ignored);
                Toast.makeText(finalContext, R.string.logout_start_support_missing_email_client, Toast.LENGTH_LONG).show();
            }
        });
        ((MainActivity) getActivity()).mContainer = mContainer;
        return view;
    }

    /**
     * Up to API level 35, unless the legacy flag use_old_way_of_playing_sounds is set, the sound
     * player singletons are stopped directly; otherwise stop intents go to the sound services.
     * Each step catches and reports its own exception, so one failure does not stop the rest, and
     * all notifications are cancelled last.
     */
    public final void pushkill(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences("DIVERA_LOCALSETTINGS", Context.MODE_PRIVATE);
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.VANILLA_ICE_CREAM && !sharedPref.getBoolean("use_old_way_of_playing_sounds", false)) {
            ResetSoundPlayer resetSoundPlayer = ResetSoundPlayer.getInstance(context);
            resetSoundPlayer.stopSound();
            SoundPlayer soundPlayer = SoundPlayer.getInstance(context);
            soundPlayer.stopSound();
        } else {
            try {
                sendCancelResetSoundIntent();
            } catch (Exception exception) {
                Sentry.captureException(exception);
            }
            try{
                sendCancelIntent(context);
            } catch (Exception exception) {
                Sentry.captureException(exception);
            }
        }
        try {
            NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            mNotifyMgr.cancelAll();
        } catch (Exception exception) {
            Sentry.captureException(exception);
        }
    }

    /**
     * The intent targets SoundService with ACTION_STOP_PLAYBACK but is started through the host
     * activity; when the fragment is detached, nothing is sent and only an error is logged.
     */
    private void sendCancelIntent(Context context) {
        Intent cancelIntent = new Intent(context, SoundService.class);
        cancelIntent.setAction("ACTION_STOP_PLAYBACK");
        Context activity = this.getActivity();
        if (activity != null) {
            activity.startService(cancelIntent);
        } else {
            Logger.log("LogoutFragment", Log.ERROR, "activity null for startService");
        }
    }

    /**
     * Sends action_cancel_not to ResetSoundService through the host activity; when no activity is
     * available, the error is only logged.
     */
    private void sendCancelResetSoundIntent() {
        Intent cancelIntent = new Intent(this.getActivity(), ResetSoundService.class);
        cancelIntent.setAction("action_cancel_not");
        Context context = this.getActivity();
        if (context != null) {
            context.startService(cancelIntent);
        } else {
            Logger.log("LogoutFragment", Log.ERROR, "activity null for startService");
        }
    }


}
