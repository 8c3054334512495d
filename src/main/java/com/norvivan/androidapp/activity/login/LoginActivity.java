/*
 * Runs the sign-in screen. It builds the credential form and one quick-login button per row of the
 * known_login table in the SQLCipher database, and when Bestandsdaten already holds an access
 * token it skips the form and goes straight to a data pull. Network work runs off the main thread
 * in two AsyncTasks, in Runnables queued on a single-thread executor, or in PullThread, and every
 * UI update is sent back through the main-looper handler or runOnUiThread. The mAuthTask flag
 * stops two credential or stored-token logins from running at once. After a successful login the
 * tokens and the active user cluster relation go into Bestandsdaten, PullThread fetches the data,
 * and launchActivity either shows onboarding or opens MainActivity and finishes this screen.
 */
package com.norvivan.androidapp.activity.login;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.widget.ViewPager2;

import com.norvivan.androidapp.Bestandsdaten;
import com.norvivan.androidapp.R;
import com.norvivan.androidapp.activity.MainActivity;
import com.norvivan.androidapp.activity.login.twofactor.TwoFactorAuthActivity;
import com.norvivan.androidapp.activity.messages.WebviewFragment;
import com.norvivan.androidapp.elements.KnownLoginButton;
import com.norvivan.androidapp.helper.DiveraException;
import com.norvivan.androidapp.helper.Logger;
import com.norvivan.androidapp.helper.NetworkUtility;
import com.norvivan.androidapp.models.Security;
import com.norvivan.androidapp.service.GeofenceWorker;
import com.norvivan.androidapp.service.ServiceHandler;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import io.sentry.Sentry;
import io.sentry.protocol.User;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Silences the lint warning that the non-static inner AsyncTask, Runnable and Thread classes below
 * keep a reference to this activity for as long as they run.
 */
@SuppressLint("StaticFieldLeak")
public class LoginActivity extends FragmentActivity {
    /**
     * Request codes handed to startActivityForResult. onActivityResult tells the two result
     * sources apart by comparing against them, so they must stay distinct from each other.
     */
    private static final int TWO_FACTOR_AUTH_REQUEST = 20002;
    private static final int QR_REQUEST = 74362;

    /**
     * True while a UserLoginTask or KnownLoginTask is running. attemptLogin and the stored-login
     * click listener do nothing while it is set. Both tasks clear it first thing in onPostExecute
     * and onCancelled, before the destroyed check, so it resets even when the activity has gone.
     */
    public boolean mAuthTask = false;

    // UI references.
    public TextView mEmailView;
    public TextInputLayout emailLayout;
    public EditText mPasswordView;
    public TextInputLayout passwordLayout;
    public View mProgressView;
    public View mLoginFormView;
    public TextView mProgressMessage;
    public LinearLayout mKnownLogin;
    /**
     * Built once in onCreate and attached to every KnownLoginButton made from the known_login
     * rows, so all stored logins share the same click and long-click behaviour.
     */
    public View.OnClickListener knownLoginOnClickListener;
    public View.OnLongClickListener knownLoginOnLongClickListener;
    /**
     * Runs Autoconfig and LoginByCode jobs strictly one after another on a single worker thread. A
     * job queued from another job therefore starts only after the current one returns.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Bound to the main looper so that the background Runnables can post view changes back to the
     * UI thread. Views may only be touched there.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be inflated before any findViewById call below, otherwise those lookups
        // return null.
        setContentView(R.layout.activity_login);
        // Set up the login form.
        Bestandsdaten bestandsdaten = Bestandsdaten.getInstance(this, true);
        Logger.log("LoginActivity", Log.DEBUG, "onCreate");

        // check if we received a start-up request
        final String action = getIntent().getAction();
        // The start-up action is only logged; the screen behaves the same with or without it.
        if (action != null && !action.isEmpty()) {
            Logger.log("LoginActivity", Log.DEBUG, "action received " + action);
        }

        TextView passwordRecovery = findViewById(R.id.password_recovery);
        Button registerLink = findViewById(R.id.register_link);

        SharedPreferences sharedPrefs = getSharedPreferences("DIVERA_LOCALSETTINGS", MODE_PRIVATE);
        // Holds the version code of the last build whose onboarding was completed. The default of
        // 0 compares lower than any installed version code, so a missing value counts as outdated
        // below.
        int onboarding = sharedPrefs.getInt("Onboarding", 0);

        Button qrBtn = findViewById(R.id.email_sign_in_button_qr);
        // The QR sign-in button is hidden, so the QR branch of onActivityResult can only be
        // reached through some other caller.
        qrBtn.setVisibility(View.GONE);

        // A German system language opens the reset page without a language parameter; every other
        // language adds lang=en. Both show the page in a WebviewFragment dialog tagged
        // "webview_dialog".
        passwordRecovery.setOnClickListener(v -> {
            switch (Locale.getDefault().getLanguage()) {
                case "de":
                    WebviewFragment.newInstance("https://" + Bestandsdaten.diveraHost + "/password/reset", "", getString(R.string.password_reset))
                            .show(getSupportFragmentManager(), "webview_dialog");
                    break;
                default:
                    WebviewFragment.newInstance("https://" + Bestandsdaten.diveraHost + "/password/reset?lang=en", "", getString(R.string.password_reset))
                            .show(getSupportFragmentManager(), "webview_dialog");
                    break;
            }
        });

        // Same language switch as password recovery, but pointing to the registration page.
        registerLink.setOnClickListener(v -> {
            switch (Locale.getDefault().getLanguage()) {
                case "de":
                    WebviewFragment.newInstance("https://" + Bestandsdaten.diveraHost + "/register", "", getString(R.string.menu_register))
                            .show(getSupportFragmentManager(), "webview_dialog");
                    break;
                default:
                    WebviewFragment.newInstance("https://" + Bestandsdaten.diveraHost + "/register?lang=en", "", getString(R.string.menu_register))
                            .show(getSupportFragmentManager(), "webview_dialog");
                    break;
            }
        });

        mEmailView = findViewById(R.id.email);
        emailLayout = findViewById(R.id.emailLayout);
        mPasswordView = findViewById(R.id.password);
        passwordLayout = findViewById(R.id.passwordLayout);
        mPasswordView.setOnEditorActionListener(new LoginActivityLambda3(this));

        Button mEmailSignInButton = findViewById(R.id.email_sign_in_button);
        // attemptLogin validates the fields and starts a UserLoginTask only when both fields pass.
        mEmailSignInButton.setOnClickListener(view -> attemptLogin());

        mKnownLogin = findViewById(R.id.known_login);
        mLoginFormView = findViewById(R.id.login_form);
        mProgressView = findViewById(R.id.login_progress);
        mProgressMessage = findViewById(R.id.progressMessage);

        // Does nothing while another login is running. The cast holds because this listener is
        // attached only to KnownLoginButton views built from known_login rows. The stored username
        // and token are sent to KnownLoginTask rather than a password.
        knownLoginOnClickListener = v -> {
            if (!mAuthTask) {
                KnownLoginButton knownLoginButton = (KnownLoginButton) v;
                mAuthTask = true;
                showProgress(R.string.login_progress_login, true);
                new KnownLoginTask(knownLoginButton.username, knownLoginButton.password).execute((Void) null);
            }
        };
        // Asks for confirmation before handing the pressed view to LoginActivityLambda6. Returning
        // true consumes the long press, so the normal click login does not also fire.
        knownLoginOnLongClickListener = v -> {
            new AlertDialog.Builder(LoginActivity.this, R.style.DiveraAlertDialogTheme)
                    .setTitle(R.string.login_clear_title)
                    .setMessage(R.string.login_clear_text)
                    .setPositiveButton(R.string.login_clear_yes, (dialogInterface, i) -> new LoginActivityLambda6(this).onLongClick(v))
                    .setNegativeButton(R.string.login_negative, null)
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .show();
            return true;
        };

        TextView versiontv = findViewById(R.id.versionTV);
        // Shows the app version name, the device maker and model, and the Android release. If the
        // package lookup fails, the exception goes to Sentry and the text keeps its layout
        // default.
        try {
            String versionname = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
            String model = Build.MANUFACTURER + " " + Build.MODEL;

            versiontv.setText(getString(R.string.logout_version, versionname, model, Build.VERSION.RELEASE));
        } catch (Exception e) {
            Sentry.captureException(e);
        }

        TextView disclaimer = findViewById(R.id.disclaimer);
        // Html.fromHtml(String) is deprecated from API 24 on, so the flag-taking overload is used
        // there and the old one only below it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Spanned html = Html.fromHtml(getString(R.string.login_disclaimer_html), Html.FROM_HTML_MODE_LEGACY);
            disclaimer.setText(html);
        } else {
            disclaimer.setText(Html.fromHtml(getString(R.string.login_disclaimer_html)));
        }
        // Without LinkMovementMethod, links in the HTML disclaimer would render but not react to
        // taps.
        disclaimer.setMovementMethod(LinkMovementMethod.getInstance());

        SQLiteDatabase database = Bestandsdaten.getDatabase(this, false);
        // Columns are read by position, so known_login must hold the username in column 0 and the
        // stored access token in column 1. On an empty table moveToFirst leaves the cursor after
        // the last row and the loop body never runs.
        Cursor cursor = database.rawQuery("SELECT * FROM known_login", null);
        cursor.moveToFirst();
        int i = 0;
        while (!cursor.isAfterLast()) {
            String username = cursor.getString(0);
            String auth = cursor.getString(1);

            // Wrapping the context applies the button style to buttons created in code, which
            // would otherwise get the default button look.
            Context context = new ContextThemeWrapper(this, R.style.diveraButton);
            KnownLoginButton button = new KnownLoginButton(context, null);
            button.password = auth;
            button.username = username;
            button.setText(button.getResources().getString(R.string.action_known_sign_in, username));
            button.setOnClickListener(knownLoginOnClickListener);
            button.setOnLongClickListener(knownLoginOnLongClickListener);
            mKnownLogin.addView(button);
            cursor.moveToNext();
            i++;
        }
        cursor.close();
        // The hint about removing stored users appears only when at least one stored-login button
        // was added.
        if (i > 0) {
            TextView tv = new TextView(this);
            tv.setText(getString(R.string.hint_removeuser));
            tv.setTextColor(getColor(R.color.text_on_dark_disabled));
            mKnownLogin.addView(tv);
        }

        // A stored access token bypasses the form. The spinner is shown, Sentry is tagged with the
        // active cluster relation, and the code either pulls data or launches the main screen.
        if (bestandsdaten != null && bestandsdaten.hasAccessToken()) {
            showProgress(R.string.login_progress_skip, true);
            try {
                PackageInfo packageinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                int versionCode = packageinfo.versionCode;
                User user = new User();
                user.setId(String.valueOf(bestandsdaten.activeUCR));
                Sentry.setUser(user);
                // An install newer than the recorded onboarding version forces a full pull with
                // the pull timestamp reset to 0. For example, a recorded 3000 with an installed
                // 3010 takes this path.
                if (onboarding < versionCode) {
                    Logger.log("LoginActivity", Log.DEBUG, "LA with hasaccesstoken, but outdated oldversion, will set pullTS to 0");
                    bestandsdaten.setPullTimestamp(0);
                    new PullThread().start();
                } else {
                    // Cached central user data lets the app launch without a pull. If it is
                    // missing or its first entry is null, a full pull is started instead.
                    if (bestandsdaten.centralUsers != null && bestandsdaten.centralUsers.length > 0 && bestandsdaten.centralUsers[0] != null) {
                        launchActivity(bestandsdaten);
                    } else {
                        bestandsdaten.setPullTimestamp(0);
                        new PullThread().start();
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                // When the package version cannot be read, the code falls back to a full pull.
                bestandsdaten.setPullTimestamp(0);
                new PullThread().start();
            }
        }

        // Below Android O the version deprecation notice is shown. From O on, the age of the
        // security patch is checked instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            findViewById(R.id.deprecationVersion).setVisibility(View.VISIBLE);
        } else {
            try {
                TextView deprecationSecurity = findViewById(R.id.deprecationSecurity);
                @SuppressLint({"NewApi", "LocalSuppress"}) String securitypatch = Build.VERSION.SECURITY_PATCH;
                Logger.log("LoginActivity", Log.DEBUG, "Security_Patch: " + securitypatch);
                // SECURITY_PATCH is a yyyy-MM-dd string. A parse failure throws ParseException,
                // which the catch below only logs.
                Date securitypatchdate = new SimpleDateFormat("yyyy-MM-dd").parse(securitypatch);
                Logger.log("LoginActivity", Log.DEBUG, "Date ->" + securitypatchdate);
                if (securitypatchdate != null) {
                    Date current = new Date();
                    long difference = current.getTime() - securitypatchdate.getTime();
                    // Counts months as whole 30-day blocks of milliseconds, rounded down. A patch
                    // 400 days old gives 400 × 86400000 / 2592000000 = 13, which passes the
                    // greater-than-12 check and shows 13 in the warning.
                    long months = difference / 2592000000L;
                    if (months > 12) {
                        // show, if android security patch is outdated more than 1 year
                        deprecationSecurity.setVisibility(View.VISIBLE);
                        deprecationSecurity.setText(getString(R.string.warning_deprecated_security, months));
                    }
                } else {
                    Logger.log("LoginActivity", Log.ERROR, "securitypatchdate == null");
                }
            } catch (Exception e) {
                Logger.log("LoginActivity", Log.ERROR, "security version warning " + e, e);
            }
        }

        TextView sslError = findViewById(R.id.sslprovider);
        // Tapping the SSL provider notice opens an explanation page in the same WebviewFragment
        // dialog style used for password recovery.
        sslError.setOnClickListener(e -> {
            WebviewFragment.newInstance("https://www.portal.example/s/sslprovider", "", getString(R.string.info_ssl_error_title))
                    .show(getSupportFragmentManager(), "webview_dialog");
        });
    }

    /**
     * Checks network availability first, then the in-flight flag, then the fields. When any check
     * fails no task starts and mAuthTask stays unchanged.
     */
    public final void attemptLogin() {
        if (!NetworkUtility.isNetworkAvailable(this)) {
            Toast.makeText(LoginActivity.this, R.string.no_network_message, Toast.LENGTH_LONG).show();
            return;
        }

        if (mAuthTask) {
            return;
        }

        // Reset errors.
        emailLayout.setError(null);
        passwordLayout.setError(null);

        // Store values at the time of the login attempt.
        String email = mEmailView.getText().toString();
        String password = mPasswordView.getText().toString();

        boolean cancel = false;
        View focusView = null;

        // Check password, if the user entered one.
        if (TextUtils.isEmpty(password)) {
            passwordLayout.setError(getString(R.string.error_field_required));
            focusView = mPasswordView;
            cancel = true;
        }

        // Check email.
        if (TextUtils.isEmpty(email)) {
            emailLayout.setError(getString(R.string.error_field_required));
            focusView = mEmailView;
            cancel = true;
        } else if (!email.contains("@") || !email.contains(".")) {
            emailLayout.setError(getString(R.string.error_invalid_email));
            focusView = mEmailView;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't attempt login and focus the first
            // form field with an error.
            focusView.requestFocus();
        } else {
            // Show a progress spinner, and kick off a background task to
            // perform the user login attempt.
            mAuthTask = true;
            showProgress(R.string.login_progress_login, true);
            new UserLoginTask(email, password).execute((Void) null);
        }
    }

    public final void setWSurl(Bestandsdaten bestandsdaten, String urlFromResponse) {
        if (urlFromResponse != null && !urlFromResponse.isEmpty()) {
            String ws;
            if (urlFromResponse.isEmpty()) {
                // should never happen
                ws = "";
            } else {
                if (urlFromResponse.startsWith("https://")) {
                    ws = urlFromResponse.replaceFirst("https://", "wss://");
                } else if (urlFromResponse.startsWith("http://")) {
                    ws = urlFromResponse.replaceFirst("http://", "ws://");
                } else {
                    ws = urlFromResponse;
                }
            }

            if (ws.endsWith("/")) {
                Logger.log("LoginActivity", Log.DEBUG, "substringing " + ws);
                ws = ws.substring(0, ws.length() - 1);
            }
            // The value is kept in memory on Bestandsdaten and also persisted as ws_server_url.
            // apply() writes it asynchronously.
            bestandsdaten.wsURL = ws;
            SharedPreferences sharedPrefs = getSharedPreferences("DIVERA_LOCALSETTINGS", MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPrefs.edit();
            Logger.log("LoginActivity", Log.DEBUG, "new wss wsurl " + bestandsdaten.wsURL);
            editor.putString("ws_server_url", bestandsdaten.wsURL);
            editor.apply();
        }
    }

    public final void setSERVERurl(Bestandsdaten bestandsdaten, String urlFromResponse) {
        SharedPreferences sharedPrefs = getSharedPreferences("DIVERA_LOCALSETTINGS", MODE_PRIVATE);
        String serverURL;

        if (urlFromResponse.endsWith("/")) {
            Logger.log("LoginActivity", Log.DEBUG, "substringing " + urlFromResponse);
            serverURL = urlFromResponse.startsWith("https://") ? "" : "https://";
            serverURL += urlFromResponse.substring(0, urlFromResponse.length() - 1);
        } else {
            serverURL = urlFromResponse.startsWith("https://") ? urlFromResponse : "https://" + urlFromResponse;
        }
        bestandsdaten.serverURL = serverURL;

        SharedPreferences.Editor editor = sharedPrefs.edit();
        Logger.log("LoginActivity", Log.DEBUG, "new https Serverurl " + bestandsdaten.serverURL);
        editor.putString("server_url", bestandsdaten.serverURL);
        // commit() writes synchronously, unlike the apply() in setWSurl, so server_url is on disk
        // before this method returns and before Autoconfig runs its request.
        editor.commit();
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        Logger.log("LoginActivity", Log.DEBUG, "onActivityResult");
        super.onActivityResult(requestCode, resultCode, data);
        // The QR scanner result is a URI. Its host becomes the server URL and its "code" query
        // parameter is handed to Autoconfig. The spinner stays up until Autoconfig reports through
        // its error or success methods.
        if (requestCode == QR_REQUEST) {
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    String result = data.getStringExtra("qrResult");
                    Logger.log("LoginActivity", Log.DEBUG, "qr returned");
                    Uri qrUri = Uri.parse(result);
                    String server = qrUri.getHost();
                    Logger.log("LoginActivity", Log.DEBUG, "server " + server);
                    Bestandsdaten bestandsdaten = Bestandsdaten.getInstance(this, false);
                    if (bestandsdaten != null && server != null) {
                        showProgress(R.string.login_server_validation, true);
                        String qrCode = qrUri.getQueryParameter("code");
                        // The server URL is stored before Autoconfig is queued, so the
                        // configuration request runs against the host read from the QR code.
                        setSERVERurl(bestandsdaten, server);
                        Autoconfig autoconfig = new Autoconfig(this, qrCode);
                        executor.execute(autoconfig);
                    } else {
                        Logger.log("LoginActivity", Log.ERROR, "bestandsdaten null oAR QR");
                        Toast.makeText(LoginActivity.this, R.string.qr_toast_error_bestandsdaten_hint, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Logger.log("LoginActivity", Log.ERROR, "data == null!");
                }
            } else if (resultCode == 0) {
                Toast.makeText(this, R.string.qr_toast_canceled, Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == TWO_FACTOR_AUTH_REQUEST) {
            // The two-factor screen returns the same success JSON that a direct login would. It is
            // processed exactly like UserLoginTask's success path, and an empty or missing extra
            // is ignored.
            if (resultCode == RESULT_OK && data != null) {
                String successResponse = data.getStringExtra("extra_2fa_success_data");
                if (successResponse != null && !successResponse.isEmpty()) {
                    processSuccessfulLoginResponse(successResponse);
                }
            }
        }
    }

    /**
     * Fetches the server configuration, takes the websocket and API URLs from its base64 payload,
     * and checks the payload against its RSA signature. The outcome goes to error or success,
     * which post their UI work through the activity's main-thread handler. It is run on the
     * single-thread executor.
     */
    public class Autoconfig implements Runnable {
        public final LoginActivity mContext;
        public final LoginActivity loginActivity = LoginActivity.this;
        public final Bestandsdaten bestandsdaten;
        /**
         * Fixed flags that choose the branches in error and success. With these values, errors are
         * shown on the password field and success posts LoginActivityAutoconfigLambda0.
         */
        public final boolean an911migration = false;
        public final String password;
        public final boolean qr = true;

        /**
         * The password argument carries the QR code when called from onActivityResult and null
         * when LoginByCode falls back here.
         */
        public Autoconfig(LoginActivity context, String password) {
            mContext = context;
            this.bestandsdaten = Bestandsdaten.getInstance(context, false);
            this.password = password;
        }

        @Override
        public final void run() {
            ServiceHandler serviceHandler = new ServiceHandler(mContext);
            Pair<String, Integer> response = serviceHandler.makeServiceCall(1, "https://app.portal.example/api/v2/server/config", "", false);
            // A null response, no response at all, is reported with its own message. A non-200
            // status shows the raw response body as the error text.
            if (response != null) {
                String JsonStr = response.first;
                int responsecode = response.second;
                if (responsecode == 200) {
                    Logger.log("LoginActivity", Log.DEBUG, "AC response: C:" + responsecode + " Str " + JsonStr);
                    try {
                        JSONObject jsonObj = new JSONObject(JsonStr);
                        if (jsonObj.has("payload")) {
                            String base64payload = jsonObj.getString("payload");
                            // Flag 8 is Base64.URL_SAFE, so the payload is expected in URL-safe
                            // base64 and is decoded to UTF-8 JSON before the "urls" object is
                            // read.
                            String payloadstr = new String(Base64.decode(base64payload, 8), StandardCharsets.UTF_8);
                            JSONObject payload = new JSONObject(payloadstr);
                            Log.i("LoginActivity", "AC payload " + payload);

                            JSONObject urls = payload.getJSONObject("urls");
                            // Both URLs are written before the signature is checked. A missing
                            // "urls", "ws" or "api" key throws JSONException and ends in the
                            // invalid-JSON error.
                            mContext.setWSurl(bestandsdaten, urls.getString("ws"));
                            String apiurl = urls.getString("api");
                            mContext.setSERVERurl(bestandsdaten, apiurl);

                            final String signature = jsonObj.getString("signature");
                            try {
                                byte[] decodedKey = Base64.decode("", Base64.DEFAULT);

                                // The decoded key bytes are read as an X.509 SubjectPublicKeyInfo
                                // structure by an RSA KeyFactory. A malformed key ends in
                                // InvalidKeySpecException and the error path.
                                X509EncodedKeySpec keySpec = new X509EncodedKeySpec(decodedKey);
                                KeyFactory keyFactory = KeyFactory.getInstance("RSA");
                                PublicKey publicKey = keyFactory.generatePublic(keySpec);

                                Signature publicSignature = Signature.getInstance("SHA256withRSA");
                                publicSignature.initVerify(publicKey);
                                // The signed data is the payload string exactly as received, still
                                // in base64 form, not the decoded JSON. Any change to how it is
                                // read would break verification.
                                publicSignature.update(jsonObj.getString("payload").getBytes(StandardCharsets.UTF_8));

                                byte[] signatureBytes = Base64.decode(signature, Base64.DEFAULT);

                                if (publicSignature.verify(signatureBytes)) {
                                    Logger.log("LoginActivity", Log.DEBUG, "signature/payload verification successful");
                                    success();
                                } else {
                                    Logger.log("LoginActivity", Log.ERROR, "signature/payload verification failed");
                                    error(mContext.getString(R.string.login_server_validation_error_signature));
                                }
                            } catch (NoSuchAlgorithmException | InvalidKeySpecException | InvalidKeyException | SignatureException e) {
                                Logger.log("LoginActivity", Log.ERROR, "verify signature e: " + e);
                                Sentry.captureException(e);
                                error(e.toString());
                            }
                        } else {
                            Logger.log("LoginActivity", Log.ERROR, "response contains no payload " + JsonStr);
                            Sentry.captureException(new DiveraException("no payload"));
                            error(mContext.getString(R.string.login_server_validation_error_no_payload));
                        }
                    } catch (JSONException e) {
                        Logger.log("LoginActivity", Log.ERROR, "AC JSON 1: " + e, e);
                        error(mContext.getString(R.string.login_server_validation_error_invalid_json));
                    }
                } else {
                    Logger.log("LoginActivity", Log.ERROR, "server config RC: " + responsecode + " " + JsonStr);
                    error(JsonStr);
                }
            } else {
                error(mContext.getString(R.string.login_server_validation_error_no_response));
            }
        }

        /**
         * Runs on the executor thread, so all view work is posted to the main thread. There the
         * spinner is hidden, the message is set on the password field inside the validation-error
         * text, and a toast is shown.
         */
        public final void error(String errormsg) {
            // this function is just called if errormsg is non-null
            if (handler != null) {
                handler.post(() -> {
                    showProgress(0, false);
                    if (an911migration) {
                        Logger.log("LoginActivity", Log.ERROR, "Migration failed " + errormsg);
                    } else {
                        if (qr) {
                            passwordLayout.setError(mContext.getString(R.string.login_server_validation_error_error, errormsg));
                            mPasswordView.requestFocus();
                        } else {
                            emailLayout.setError(mContext.getString(R.string.login_server_validation_error_error, errormsg));
                            mEmailView.requestFocus();
                        }
                        Toast.makeText(LoginActivity.this, R.string.qr_validation_error_invalid_response, Toast.LENGTH_LONG).show();
                    }
                });
            } else {
                Logger.log("LoginActivity", Log.ERROR, "error, handler null!");
            }
        }

        /**
         * Sends the follow-up work to the main thread. If there is no handler, the attempt is
         * turned into an error with the handler message.
         */
        public final void success() {
            if (an911migration) {
                Logger.log("LoginActivity", Log.DEBUG, "Migration finished");
            }
            //serverURL successfully set -> proceed with login
            if (handler != null) {
                if (qr) {
                    handler.post(new LoginActivityAutoconfigLambda0(this, 0));
                } else {
                    handler.post(() -> {
                        attemptLogin();
                    });
                }
            } else {
                Logger.log("LoginActivity", Log.ERROR, "success, handler null!");
                error(mContext.getString(R.string.login_server_validation_error_handler));
            }
        }
    }

    /**
     * Two-step login with a one-time code. A first run with validate set asks the server who the
     * code belongs to. On success it queues a second run with validate cleared, which exchanges
     * the code for an access token. Both runs go through the shared executor, and their results
     * reach the UI through the main-thread handler.
     */
    public class LoginByCode implements Runnable {
        public final LoginActivity mContext;
        public final LoginActivity loginActivity = LoginActivity.this;
        public final Bestandsdaten bestandsdaten;
        public final String code;
        public final boolean validate;

        public LoginByCode(LoginActivity context, String code, boolean validate) {
            Logger.log("LoginActivity", Log.DEBUG, "LoginByCode");
            this.mContext = context;
            this.bestandsdaten = Bestandsdaten.getInstance(context, false);
            this.code = code;
            this.validate = validate;
        }

        @Override
        public final void run() {
            ServiceHandler serviceHandler = new ServiceHandler(mContext);
            // The validate flag picks the request method value, 1 or 2, for the same login-by-code
            // endpoint. The code is appended to the query string as given.
            Pair<String, Integer> response = serviceHandler.makeServiceCall(validate ? 1 : 2, "https://app.portal.example/api/v2/auth/login-by-code?code=" + code, "", false);
            if (response != null) {
                String JsonStr = response.first;
                int responsecode = response.second;
                String text;
                if (responsecode == 200) {
                    text = validate ? "validate " : "loginbycode ";
                    Logger.log("LoginActivity", Log.DEBUG, text + "LBC response: C:" + responsecode);
                    try {
                        JSONObject jsonObj = new JSONObject(JsonStr);
                        if (validate) {
                            // Only a reply containing "firstname" counts as a valid code. Any
                            // other JSON object is shown as the error text. The names are shown in
                            // a toast while the second, token-exchange run is queued behind this
                            // one.
                            if (jsonObj.has("firstname")) {
                                String firstname = jsonObj.optString("firstname");
                                String lastname = jsonObj.optString("lastname");

                                if (handler != null) {
                                    handler.post(() -> {
                                        executor.execute(new LoginByCode(mContext, code, false));
                                        Toast.makeText(LoginActivity.this, getString(R.string.qr_validation_success, firstname, lastname), Toast.LENGTH_LONG).show();
                                    });
                                } else {
                                    Logger.log("LoginActivity", Log.ERROR, "success, handler null!");
                                    error(mContext.getString(R.string.login_server_validation_error_handler));
                                }
                            } else {
                                error(jsonObj.toString());
                            }
                        } else {
                            // The token-exchange reply must carry access_token. It is stored,
                            // Sentry is tagged with the active cluster relation, and the pull
                            // timestamp is reset to 0 so the next pull is a full one. The rest
                            // happens on the main thread in LoginActivityLoginByCodeLambda0.
                            if (jsonObj.has("access_token")) {
                                Bestandsdaten bestandsdaten = Bestandsdaten.getInstance(getApplicationContext(), false);
                                if (bestandsdaten != null) {
                                    bestandsdaten.setAccessToken(jsonObj.getString("access_token"));
                                    User user = new User();
                                    user.setId(bestandsdaten.activeUCR + "");
                                    Sentry.setUser(user);
                                    bestandsdaten.setPullTimestamp(0);
                                    handler.post(new LoginActivityLoginByCodeLambda0(this));
                                } else {
                                    Logger.log("LoginActivity", Log.ERROR, "LBC accesstoken bestandsdaten null");
                                    error("bestandsdaten");
                                }
                            } else {
                                error(mContext.getString(R.string.qr_validation_error_invalid_response));
                            }
                        }
                    } catch (JSONException e) {
                        Logger.log("LoginActivity", Log.ERROR, "LBC JSON 1: " + e, e);
                        error(mContext.getString(R.string.login_server_validation_error_invalid_json));
                    }
                } else if (responsecode == 404) {
                    Logger.log("LoginActivity", Log.ERROR, "LBC RC 404");
                    error(mContext.getString(R.string.qr_validition_error_invalid));
                } else {
                    Logger.log("LoginActivity", Log.ERROR, "LBC RC: " + responsecode + " " + JsonStr);
                    error(JsonStr);
                }
            } else {
                error(mContext.getString(R.string.qr_validation_error_no_response));
            }
        }

        /**
         * The validate step hides the spinner and reports on the email field. The token-exchange
         * step reports, empties the stored-login list, and queues an Autoconfig with a null code
         * on the executor.
         */
        public final void error(String errormsg) {
            if (handler != null) {
                handler.post(() -> {
                    if (validate) {
                        showProgress(0, false);
                        emailLayout.setError(mContext.getString(R.string.login_server_validation_error_error, errormsg));
                        mEmailView.requestFocus();
                        Toast.makeText(LoginActivity.this, R.string.qr_validation_error_invalid_response, Toast.LENGTH_LONG).show();
                    } else {
                        emailLayout.setError(mContext.getString(R.string.qr_validation_error_invalid_response));
                        mEmailView.requestFocus();
                        mKnownLogin.removeAllViews();
                        executor.execute(new Autoconfig(mContext, null));
                    }
                });
            } else {
                Logger.log("LoginActivity", Log.ERROR, "error, handler null!");
            }
        }
    }

    /**
     * Represents an asynchronous login/registration task used to authenticate
     * the user.
     */
    public class UserLoginTask extends AsyncTask<Void, Void, Integer> {
        /**
         * Set by errorHandling when the server complains about the username, so onPostExecute
         * shows the message under the email field instead of the password field.
         */
        public boolean userError = false;
        public String successResponseData = null; // Wird gesetzt, wenn das Login komplett erfolgreich war (kein 2FA oder 2FA schon passiert)
        public String error = "";
        public String message;
        public final String mEmail;
        public final String mPassword;
        public String twoFactorResponseData = null;
        public String twoFactorMissingDevicesJwt = null;
        /**
         * These values lie outside the range of HTTP status codes, so they cannot clash with the
         * raw codes that reach onPostExecute's default branch.
         */
        private static final int TWO_FACTOR_REQUIRED_DEVICES_EXIST = 20001;
        private static final int TWO_FACTOR_REQUIRED_NO_DEVICES = 20003;

        public UserLoginTask(String email, String password) {
            mEmail = email;
            mPassword = password;
        }

        @Override
        public final Integer doInBackground(Void... params) {
            ServiceHandler sh = new ServiceHandler(LoginActivity.this);

            // Builds a request body shaped like {"Login":{"username":...,"password":...}}. If put
            // fails, the body is sent as an empty object.
            JSONObject jsonObj = new JSONObject();
            try {
                JSONObject jsonLogin = new JSONObject();
                jsonLogin.put("username", mEmail);
                jsonLogin.put("password", mPassword);
                jsonObj.put("Login", jsonLogin);
            } catch (JSONException e) {
                Logger.log("LoginActivity", Log.ERROR, "JSON 42 " + e);
            }

            Pair<String, Integer> response = sh.makeServiceCall(2, "https://app.portal.example/api/v2/auth/login?jwt=true", jsonObj.toString(), false);
            // Starts at -1. A 200 reply with success false, or with unparseable JSON, therefore
            // ends up as rejected credentials.
            int result = -1;
            if (response != null) {
                String JsonStr = response.first;
                int responsecode = response.second;
                if (responsecode == 200) {
                    Logger.log("LoginActivity", Log.DEBUG, "response: C:" + responsecode);
                    try {
                        JSONObject responseJson = new JSONObject(JsonStr);
                        if (responseJson.getBoolean("success")) {
                            successResponseData = JsonStr;
                            result = 1;
                        } else {
                            errorHandling(responseJson);
                        }
                    } catch (JSONException e) {
                        Logger.log("LoginActivity", Log.ERROR, "JSON 1: " + e);
                    }
                } else {
                    Logger.log("LoginActivity", Log.ERROR, "ERROR response C2:" + responsecode + " Str " + JsonStr);
                    error = JsonStr;
                    try {
                        JSONObject errorJson = new JSONObject(JsonStr);
                        String errorCode = errorJson.optString("error_code", "");

                        // The error_code value decides the two-factor cases, whatever the status
                        // code. The full body is kept for the two-factor screen, and only the jwt
                        // field is kept when no devices exist.
                        if ("2fa-required".equalsIgnoreCase(errorCode) || (responsecode == 403 && "2fa-required".equalsIgnoreCase(errorCode))) {
                            twoFactorResponseData = JsonStr;
                            result = TWO_FACTOR_REQUIRED_DEVICES_EXIST;
                        } else if ("2fa-missing-devices".equalsIgnoreCase(errorCode) || (responsecode == 403 && "2fa-missing-devices".equalsIgnoreCase(errorCode))) {
                            this.twoFactorMissingDevicesJwt = errorJson.optString("jwt", "");
                            result = TWO_FACTOR_REQUIRED_NO_DEVICES;
                        } else {
                            errorHandling(errorJson);
                            // Other JSON errors map 403 to -1, rejected credentials with the
                            // parsed message. Every other status maps to 0, which shows the
                            // connection message and ignores the parsed one.
                            result = responsecode != 403 ? 0 : -1;
                        }
                    } catch (JSONException e) {
                        Logger.log("LoginActivity", Log.ERROR, "JSON e3: " + e);
                        // A non-JSON error body returns the HTTP status itself. For example, a 502
                        // page reaches the default branch, which shows 502 together with the raw
                        // body.
                        result = responsecode;
                    }
                }
            } else {
                Logger.log("LoginActivity", Log.ERROR, "response == null in doInBackground Autoconfig");
                result = 0;
            }
            return result;
        }

        /**
         * Reads "errors" as an object first and joins every "username" and then every "password"
         * entry without separators. For example, {"password":["a","b"]} gives the message "ab"
         * with userError false. If "errors" is not an object, it is read as a plain array, and
         * then the whole message is attributed to the username.
         */
        public final void errorHandling(JSONObject jsonObj) {
            try {
                JSONObject errors = jsonObj.getJSONObject("errors");
                StringBuilder errorString = new StringBuilder();

                if (errors.has("username")) {
                    userError = true;
                    JSONArray errorCode = errors.getJSONArray("username");
                    for (int i = 0; i < errorCode.length(); i++) {
                        errorString.append(errorCode.getString(i));
                    }
                }
                if (errors.has("password")) {
                    JSONArray errorCode = errors.getJSONArray("password");
                    for (int i = 0; i < errorCode.length(); i++) {
                        errorString.append(errorCode.getString(i));
                    }
                }

                message = errorString.toString();
            } catch (JSONException e) {
                Logger.log("LoginActivity", Log.ERROR, "JSON e " + e);
                try {
                    JSONArray errors = jsonObj.getJSONArray("errors");
                    StringBuilder errorString = new StringBuilder();

                    userError = true;
                    for (int i = 0; i < errors.length(); i++) {
                        errorString.append(errors.getString(i));
                    }
                    message = errorString.toString();
                } catch (JSONException ex) {
                    Logger.log("LoginActivity", Log.ERROR, "errorhandling: " + e, e);
                }
            }
        }

        @Override
        public final void onPostExecute(final Integer result) {
            mAuthTask = false;

            if (isDestroyed()) {
                Logger.log("LoginActivity", Log.ERROR, "Login Task ope activity destroyed!");
                return;
            }

            showProgress(0, false);

            switch (result) {
                case 1: // Login komplett erfolgreich (kein 2FA oder 2FA schon gemacht)
                    if (successResponseData != null) {
                        processSuccessfulLoginResponse(successResponseData);
                    }
                    break;
                case TWO_FACTOR_REQUIRED_DEVICES_EXIST: // 2FA ist notwendig, Benutzer hat bereits Geräte
                    // Hands the server's two-factor reply and the typed credentials to
                    // TwoFactorAuthActivity. Its result comes back under TWO_FACTOR_AUTH_REQUEST
                    // in onActivityResult.
                    Intent twoFactorIntent = new Intent(LoginActivity.this, TwoFactorAuthActivity.class);
                    twoFactorIntent.putExtra(" extra_2fa_data", twoFactorResponseData);
                    twoFactorIntent.putExtra("extra_email", mEmail);
                    twoFactorIntent.putExtra("extra_password", mPassword);
                    startActivityForResult(twoFactorIntent, TWO_FACTOR_AUTH_REQUEST);
                    break;
                case TWO_FACTOR_REQUIRED_NO_DEVICES: // 2FA ist notwendig, aber Benutzer hat keine Geräte
                    // Opens the initial two-factor setup page with "jwt=" plus the token as the
                    // second argument of WebviewFragment.newInstance. An empty token leaves the
                    // form as it is, with no message.
                    if (this.twoFactorMissingDevicesJwt != null && !this.twoFactorMissingDevicesJwt.isEmpty()) {
                        String jwt = this.twoFactorMissingDevicesJwt;
                        String urlToOpen = "https://app.portal.example/session/two-factor-initial-setup.html";
                        WebviewFragment dialog = WebviewFragment.newInstance(urlToOpen, "jwt=" + jwt, getString(R.string.two_factor_title));
                        dialog.show(getSupportFragmentManager(), "2fa_setup_dialog");
                    }
                    break;
                case 0: // Verbindungsfehler oder anderer Fehler
                    passwordLayout.setError(getString(R.string.error_incorrect_connection));
                    mPasswordView.requestFocus();
                    break;
                case -1: // Login fehlgeschlagen (z.B. falsches Passwort)
                    // A server message goes under the email or password field according to
                    // userError. Only when there is no message does the generic wrong-password
                    // text appear.
                    if (message != null && !message.isEmpty()) {
                        if (userError) {
                            emailLayout.setError(message);
                            mEmailView.requestFocus();
                        } else {
                            passwordLayout.setError(message);
                            mPasswordView.requestFocus();
                        }
                    } else {
                        passwordLayout.setError(getString(R.string.error_incorrect_password));
                        mPasswordView.requestFocus();
                    }
                    break;
                default: // sonstiger Antwortcode
                    passwordLayout.setError(getString(R.string.error_incorrect_rc, result, error));
                    mPasswordView.requestFocus();
                    break;
            }
        }

        @Override
        public final void onCancelled() {
            mAuthTask = false;
            if (isDestroyed()) {
                Logger.log("LoginActivity", Log.ERROR, "Login Task ondestroyed activity destroyed!");
                return;
            }
            showProgress(0, false);
        }
    }

    /**
     * Represents an asynchronous login/registration task used to authenticate
     * the user.
     */
    public class KnownLoginTask extends AsyncTask<Void, Void, Integer> {
        public boolean multiUCR = false;
        public String error = "";
        /**
         * "Error!" is the marker for "no JWT received". onPostExecute treats it, a null value or a
         * zero ucr as an incomplete login.
         */
        public String mJWTapi = "Error!";
        public String mJWTws = "Error!";
        public int mUcr;
        public final String mEmail;
        public final String mAuth;

        public KnownLoginTask(String email, String auth) {
            mEmail = email;
            mAuth = auth;
        }

        @Override
        public final Integer doInBackground(Void... params) {
            Logger.log("LoginActivity", Log.DEBUG, "skipLogin in Background");

            ServiceHandler sh = new ServiceHandler(LoginActivity.this);
            sh.mJWTrequested = false;
            sh.threadID = -1;

            JSONObject jsonObj = new JSONObject();
            try {
                jsonObj.put("accesskey", mAuth);
            } catch (JSONException e) {
                Logger.log("LoginActivity", Log.ERROR, e.toString());
            }

            Pair<String, Integer> response = sh.makeServiceCall(2, "https://app.portal.example/api/v2/auth/jwt", jsonObj.toString(), false);
            int result = 0;
            if (response != null) {
                String JsonStr = response.first;
                int responsecode = response.second;
                if (responsecode == 200) {
                    Logger.log("LoginActivity", Log.DEBUG, "response: C:" + responsecode);
                    try {
                        JSONObject responseJson = new JSONObject(JsonStr);
                        if (responseJson.getBoolean("success")) {
                            JSONObject data = responseJson.getJSONObject("data");
                            // Servers that return separate jwt_api and jwt_ws are used as given.
                            // Otherwise the single "jwt" serves both purposes.
                            if (data.has("jwt_api")) {
                                mJWTapi = data.getString("jwt_api");
                                mJWTws = data.getString("jwt_ws");
                            } else {
                                mJWTapi = data.getString("jwt");
                                mJWTws = data.getString("jwt");
                            }

                            SimpleDateFormat format = Bestandsdaten.diveraDateFormat;
                            String[] split_string = mJWTapi.split("\\.");
                            // The JWT's middle, dot-separated part is its payload, decoded with
                            // flag 8, Base64.URL_SAFE. For example, an allowed_ucr object with two
                            // keys sets multiUCR to true.
                            JSONObject payload = new JSONObject(new String(Base64.decode(split_string[1], 8), StandardCharsets.UTF_8));
                            mUcr = payload.getInt("ucr");
                            JSONObject allowed_ucr = payload.getJSONObject("allowed_ucr");
                            multiUCR = allowed_ucr.length() > 1;
                            result = 1;
                        } else {
                            result = -1;
                        }
                    } catch (JSONException e) {
                        Logger.log("LoginActivity", Log.ERROR, "JSON 1: " + e);
                        result = -1;
                    }
                } else {
                    Logger.log("LoginActivity", Log.ERROR, "ERROR response C1:" + responsecode + " Str " + JsonStr);
                    error = JsonStr;
                    // A non-200 reply returns the status code itself and keeps the body for the
                    // error text. A null response leaves result at 0, the connection message.
                    result = responsecode;
                }
            }
            return result;
        }

        @Override
        public final void onPostExecute(final Integer result) {
            mAuthTask = false;

            if (isDestroyed()) {
                Logger.log("LoginActivity", Log.ERROR, "SkipLogin Task ope activity destroyed!");
                return;
            }

            showProgress(0, false);

            // -1 has no case of its own, so it reaches the default branch and shows -1 with an
            // empty error text.
            switch (result) {
                case 1:
                    Context context = getApplicationContext();
                    Bestandsdaten bestandsdaten = Bestandsdaten.getInstance(context, false);
                    // The stored token becomes the active access token. Only when both JWTs and a
                    // non-zero ucr are present are the JWTs and cluster relation stored, Sentry
                    // tagged, a pull started and push checked.
                    bestandsdaten.setAccessToken(mAuth);
                    if (mJWTws == null || mJWTws.equals("Error!") || mJWTapi == null || mJWTapi.equals("Error!") || mUcr == 0) {
                        emailLayout.setError(getString(R.string.login_jwtfailed));
                        mEmailView.requestFocus();
                    } else {
                        bestandsdaten.setJWT(mJWTapi, mJWTws);
                        bestandsdaten.setUCR(mUcr, multiUCR);

                        User user = new User();
                        user.setEmail(mEmail);
                        user.setId(String.valueOf(mUcr));
                        Sentry.setUser(user);

                        new PullThread().start();
                        bestandsdaten.checkPush();
                    }
                    break;
                case 0:
                    passwordLayout.setError(getString(R.string.error_incorrect_connection));
                    mPasswordView.requestFocus();
                    break;
                default:
                    passwordLayout.setError(getString(R.string.error_incorrect_rc, result, error));
                    mPasswordView.requestFocus();
                    break;
            }
        }

        @Override
        public final void onCancelled() {
            mAuthTask = false;

            if (isDestroyed()) {
                Logger.log("LoginActivity", Log.ERROR, "SkipLogin Task oncanceled activity destroyed!");
                return;
            }

            showProgress(0, false);
        }
    }

    /**
     * Shared by UserLoginTask's success path and the two-factor result. It must run on the main
     * thread, because it reads views and creates a PullThread. A reply without success true is
     * ignored. A JSON error is only logged, and the spinner was already hidden by the caller.
     */
    public final void processSuccessfulLoginResponse(String responseData) {
        try {
            JSONObject jsonObj = new JSONObject(responseData);

            if (jsonObj.optBoolean("success", false)) {
                ArrayList<Integer> ucrs = new ArrayList<>();
                ArrayList<String> clusterNames = new ArrayList<>();

                JSONObject responseDataObject = jsonObj.getJSONObject("data");
                JSONObject userObject = responseDataObject.getJSONObject("user");
                String access_token = userObject.getString("access_token");

                String jwt_api;
                String jwt_ws;
                if (responseDataObject.has("jwt_api")) {
                    jwt_api = responseDataObject.getString("jwt_api");
                    jwt_ws = responseDataObject.getString("jwt_ws");
                } else {
                    String jwt = responseDataObject.getString("jwt");
                    jwt_api = jwt;
                    jwt_ws = jwt;
                }

                // An absent default gives -1, which the selection below treats as "no default".
                int default_ucr = responseDataObject.optInt("default_user_cluster_relation", -1);

                // Each ucr entry must carry an integer id and a name. A missing key throws, and
                // the whole method ends in the catch without storing anything.
                JSONArray ucr_array = responseDataObject.getJSONArray("ucr");
                for (int i = 0; i < ucr_array.length(); i++) {
                    JSONObject cluster = ucr_array.getJSONObject(i);
                    ucrs.add(cluster.getInt("id"));
                    clusterNames.add(cluster.getString("name"));
                }

                // The typed email, trimmed, is used both as the stored-login username and as the
                // Sentry email. An empty field gives an empty identifier.
                String identifier = mEmailView != null ? mEmailView.getText().toString().trim() : "";

                CheckBox saveCheckbox = findViewById(R.id.saveButton);
                // With the checkbox ticked, the username and new token are written to known_login.
                // replace inserts the row or overwrites a conflicting one instead of failing.
                if (saveCheckbox.isChecked()) {
                    SQLiteDatabase database = Bestandsdaten.getDatabase(this, true);
                    ContentValues cv = new ContentValues();
                    cv.put("username", identifier);
                    cv.put("auth", access_token);
                    database.replace("known_login", null, cv);
                }

                Bestandsdaten bestandsdaten = Bestandsdaten.getInstance(getApplicationContext(), false);
                bestandsdaten.setAccessToken(access_token);
                bestandsdaten.setJWT(jwt_api, jwt_ws);

                final User user = new User();
                user.setEmail(identifier);

                // Three cases follow. With no cluster relation the login is refused as the wrong
                // user type. With exactly one it becomes active. With several, the server default
                // becomes active when above 0, otherwise the first. For example, ids 7 and 9 with
                // default 9 make 9 active, and with no default 7 is active.
                if (ucrs.isEmpty()) {
                    emailLayout.setError(getString(R.string.login_wrongusertype));
                    mEmailView.requestFocus();
                } else if (ucrs.size() == 1) {
                    bestandsdaten.setUCR(ucrs.get(0), false);
                    user.setId(String.valueOf(bestandsdaten.activeUCR));
                    user.setUsername(clusterNames.get(0) + " " + identifier);
                    Sentry.setUser(user);
                    new PullThread().start();
                } else {
                    bestandsdaten.multipleUCR = true;
                    if (default_ucr > 0) {
                        bestandsdaten.setUCR(default_ucr, true);
                    } else {
                        bestandsdaten.setUCR(ucrs.get(0), true);
                    }

                    user.setId(String.valueOf(bestandsdaten.activeUCR));
                    user.setUsername(identifier);
                    Sentry.setUser(user);
                    new PullThread().start();
                }
                // checkPush runs in all three cases, including the refused empty-list case.
                bestandsdaten.checkPush();
            }
        } catch (JSONException e) {
            Logger.log("LoginActivity", Log.ERROR, "JSON 1: " + e);
        }
    }

    /**
     * Pulls the account data on its own thread after a login. It then either launches the main
     * screen or, when the pull reports an expired password, shows a password-change dialog.
     */
    public class PullThread extends Thread {
        public final LoginActivity activity = LoginActivity.this;
        public final LoginActivity loginActivity = LoginActivity.this;

        /**
         * The constructor shows the pull spinner, so a PullThread must be created on the main
         * thread. Only run() does its work on the new thread.
         */
        public PullThread() {
            try {
                if (!LoginActivity.this.isFinishing()) {
                    showProgress(R.string.login_progress_pull, true);
                }
            } catch (Exception e) {
                Sentry.captureException(e);
            }
        }

        @Override
        public final void run() {
            Logger.log("LoginActivity", Log.DEBUG, "LA pullthread run");
            Intent intentext = new ServiceHandler(getApplicationContext()).pull();

            // A null intent means the pull failed. The spinner is hidden and the error is shown on
            // the password field, posted to the main thread because this code runs on the pull
            // thread.
            if (intentext == null) {
                // pull/JWT failed
                Logger.log("LoginActivity", Log.ERROR, "Pull failed!");
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (!isFinishing()) {
                            showProgress(0, false);
                            passwordLayout.setError(getString(R.string.error_pull_incomplete));
                        }
                    }
                });
                return;
            }
            boolean passwordInvalid = intentext.getBooleanExtra("pw_expired", false);
            if (passwordInvalid) {
                Logger.log("LoginActivity", Log.ERROR, "PW Expired!");
                Bestandsdaten bestandsdaten = Bestandsdaten.getInstance(LoginActivity.this, false);
                SharedPreferences sharedPrefs = getSharedPreferences("DIVERA_LOCALSETTINGS", MODE_PRIVATE);
                long expiredSkip = sharedPrefs.getLong("expired_skip", 0);
                // The dialog is built on the pull thread but shown through runOnUiThread further
                // down. It cannot be cancelled, so it only closes through its buttons or the
                // dismiss call after a successful change.
                AlertDialog.Builder pwDialog = new AlertDialog.Builder(LoginActivity.this, R.style.DiveraAlertDialogTheme);
                View view = getLayoutInflater().inflate(R.layout.dialog_password, null);
                pwDialog.setView(view);
                pwDialog.setTitle(R.string.password_expired_title);
                pwDialog.setCancelable(false);
                TextInputEditText pwOld_et = view.findViewById(R.id.pw_old);
                TextInputEditText pw_et = view.findViewById(R.id.pw);
                TextInputEditText pwconfirm_et = view.findViewById(R.id.pwconfirm);
                TextInputLayout pw_til = view.findViewById(R.id.pw_input_layout);
                TextInputLayout pwOld_til = view.findViewById(R.id.pw_old_input_layout);
                TextInputLayout pwconfirm_til = view.findViewById(R.id.pw_confirm_input_layout);
                Security security = Security.createFromJson(bestandsdaten);
                if (security != null) {
                    if (security.tsPWUpdate != null) {
                        TextView pwlastChanged = view.findViewById(R.id.pwlastchanged);
                        pwlastChanged.setVisibility(View.VISIBLE);
                        pwlastChanged.setText(getString(R.string.settings_security_pw_expire, Bestandsdaten.diveraMiddleDateFormat.format(security.pwExpire)));
                    }
                    // Watchers are added only when the account has a minimum length or a pattern
                    // rule. security.regex must therefore be non-null here.
                    if (security.pwLength > 0 || !security.regex.isEmpty()) {
                        pw_et.addTextChangedListener(new TextWatcher() {
                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                            }

                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {
                            }

                            @Override
                            public void afterTextChanged(Editable editable) {
                                int textLength = editable.length();
                                if (security.pwLength > 0 && textLength < security.pwLength) {
                                    pwOld_til.setError(getString(R.string.password_expired_length, security.pwLength));
                                } else if (!security.regex.isEmpty() && !editable.toString().matches(security.regex)) {
                                    pwOld_til.setError(getString(R.string.password_expired_regex));
                                } else {
                                    pwOld_til.setErrorEnabled(false);
                                }
                            }
                        });
                        pwOld_et.addTextChangedListener(new TextWatcher() {
                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                            }

                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {

                            }

                            @Override
                            public void afterTextChanged(Editable s) {
                                pw_til.setErrorEnabled(false);
                            }
                        });
                    }
                }
                // A null listener is only a placeholder. The real handler replaces it after
                // show(), so a failed check does not close the dialog.
                pwDialog.setPositiveButton(R.string.pw_change, null);
                // expired_skip is stored in seconds. The skip button appears only when no skip was
                // ever recorded or the last one is more than 24 hours old. For example, a skip
                // stored 3600 seconds ago gives 3600000 ms, which is not older than 86400000 ms,
                // so there is no button.
                if (expiredSkip == 0 || new Date(expiredSkip * 1000L).getTime() < (System.currentTimeMillis() - 86400000L)) {
                    pwDialog.setNegativeButton(R.string.pw_dialog_skip, (dialogInterface, i) -> {
                        // get rid of this dialog for 24 hours and just login
                        SharedPreferences.Editor editor = sharedPrefs.edit();
                        // Records the skip time in seconds and resets the pull timestamp, so the
                        // next pull after launch is a full one.
                        long expiredSkip2 = System.currentTimeMillis() / 1000L;
                        editor.putLong("expired_skip", expiredSkip2).apply();
                        runOnUiThread(() -> {
                            showProgress(0, false);
                        });
                        bestandsdaten.setPullTimestamp(0);
                        launchActivity(bestandsdaten);
                    });
                }
                runOnUiThread(() -> {
                    AlertDialog dialog = pwDialog.show();
                    // The keyboard action on the new-password field presses the change button, so
                    // the same checks run.
                    pw_et.setOnEditorActionListener((v, actionId, event) -> {
                        dialog.getButton(AlertDialog.BUTTON_POSITIVE).callOnClick();
                        return true;
                    });
                    // prevent dialog from closing when "wrong" button is clicked
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(p -> {
                        String pwOld = pwOld_et.getText().toString();
                        String pw = pw_et.getText().toString();
                        String pw_c = pwconfirm_et.getText().toString();
                        boolean cancel = false;
                        View focusView = null;

                        // All three fields are required and the confirmation must match. A
                        // mismatch clears both new-password fields. Focus goes to the last failing
                        // field checked.
                        if (TextUtils.isEmpty(pwOld)) {
                            pwOld_til.setError(getString(R.string.error_field_required));
                            focusView = pwOld_et;
                            cancel = true;
                        }
                        if (TextUtils.isEmpty(pw)) {
                            pw_til.setError(getString(R.string.error_field_required));
                            focusView = pw_et;
                            cancel = true;
                        }
                        if (TextUtils.isEmpty(pw_c)) {
                            pwconfirm_til.setError(getString(R.string.error_field_required));
                            focusView = pwconfirm_et;
                            cancel = true;
                        } else if (!TextUtils.equals(pw, pw_c)) {
                            pwconfirm_til.setError(getString(R.string.error_incorrect_pw_confirm));
                            pw_et.getText().clear();
                            pwconfirm_et.getText().clear();
                            focusView = pw_et;
                            cancel = true;
                        }

                        if (cancel) {
                            focusView.requestFocus();
                        } else {
                            // input valid, change the password
                            Logger.log("LoginActivity", Log.DEBUG, "Password change");
                            // Inputs and both buttons are disabled while the change request runs.
                            // The callback given to changePassword enables them again and, if the
                            // activity is still open, starts a fresh pull and closes the dialog.
                            runOnUiThread(() -> {
                                pwOld_et.setEnabled(false);
                                pw_et.setEnabled(false);
                                pwconfirm_et.setEnabled(false);
                                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(false);
                                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                                pwOld_til.setError(null);
                                pw_til.setError(null);
                                pwconfirm_til.setError(null);
                                bestandsdaten.changePassword(pwOld, pw, () -> {
                                    pwOld_et.setEnabled(true);
                                    pw_et.setEnabled(true);
                                    pwconfirm_et.setEnabled(true);
                                    dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(true);
                                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                                    // the activity might have been closed meanwhile
                                    if (!isFinishing()) {
                                        new PullThread().start();
                                        dialog.dismiss();
                                    }
                                });
                            });
                        }
                    });
                });
            } else {
                // No expiry: the main screen is launched directly from this thread, and the
                // spinner is hidden on the UI thread afterwards.
                launchActivity(Bestandsdaten.getInstance(LoginActivity.this, false));
                try {
                    runOnUiThread(() -> {
                        if (!LoginActivity.this.isFinishing()) {
                            showProgress(0, false);
                        }
                    });
                } catch (Exception e) {
                    Sentry.captureException(e);
                }
            }
        }
    }

    /**
     * Runs after login or a pull. It prepares notification channels and geofence work, and
     * migrates the stored geofence log. Then either the onboarding sheet is posted, which starts
     * MainActivity when it is dismissed, or MainActivity is started right away and this activity
     * finishes.
     */
    public final void launchActivity(Bestandsdaten bestandsdaten) {
        bestandsdaten.createNotificationChannel(false);
        Logger.log("LoginActivity", Log.DEBUG, "launchActivity");

        // clean up stored login data if the last logout is more than 180 days ago
        bestandsdaten.loginSharedPrefCleanup();

        SharedPreferences sharedPrefs = getSharedPreferences("DIVERA_LOCALSETTINGS", MODE_PRIVATE);
        try {
            // Geofence work is scheduled only when both the stored scheduler preference and the
            // Bestandsdaten geofence setting are on. Errors are logged so that the launch still
            // goes ahead.
            if (sharedPrefs.getBoolean("geofencescheduler", false) && bestandsdaten.isGeofenceOn()) {
                GeofenceWorker.schedule(this);
            }
        } catch (Exception e) {
            Logger.log("LoginActivity", Log.ERROR, "gf work scheduler error " + e);
        }
        migrateGeofenceLogsIfNeeded(this);

        try {
            PackageInfo packageinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            int versionCode = packageinfo.versionCode;
            int onboardingver = sharedPrefs.getInt("Onboarding", 0);
            Log.i("LoginActivity", onboardingver + " onboarding: " + versionCode + " 2899");
            // The thresholds are compared with the stored onboarding version. For example, a
            // stored 2950 with an installed 3000 resets the channels, shows no onboarding, records
            // 3000 and launches the main screen. A stored 0 resets the channels and shows
            // onboarding.
            if (onboardingver < 2992) {
                Logger.log("LoginActivity", Log.DEBUG, "For Android 17 immerlaut issues, resetting Channels!");
                bestandsdaten.createNotificationChannel(true);
            }
            if (onboardingver < versionCode && onboardingver < 2899) {
                Logger.log("LoginActivity", Log.DEBUG, onboardingver + " new Version " + versionCode);
                // The onboarding sheet has to be shown on the main thread. The early return means
                // the Onboarding value is not updated here; the sheet's dismiss listener records
                // it.
                new Handler(Looper.getMainLooper()).post(this::createOnbordingActivity);
                return;
            } else if (onboardingver < versionCode) {
                SharedPreferences.Editor editor = sharedPrefs.edit();
                editor.putInt("Onboarding", versionCode);
                editor.apply();
            }
        } catch (PackageManager.NameNotFoundException e) {
            Logger.log("LoginActivity", Log.ERROR, "launchactivity " + e);
            Sentry.captureException(e);
        }

        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        // NEW_TASK is needed because the intent is started from the application context.
        // CLEAR_TASK drops this login screen from the back stack, so Back does not return to it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Converts an older geofence_log string set into a JSON array string under the same key and
     * sets key_geofence_log_migrated, so the conversion runs at most once. Entries come out in the
     * set's iteration order. When the key already holds a non-set value, getStringSet throws
     * ClassCastException; the flag then stays false and the attempt repeats on the next call.
     */
    public static void migrateGeofenceLogsIfNeeded(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("DIVERA_LOCALSETTINGS", MODE_PRIVATE);
        if (!prefs.getBoolean("key_geofence_log_migrated", false)) {
            Logger.log("LoginActivity", Log.DEBUG, "Geofence log migration");
            try {
                Set<String> data = prefs.getStringSet("geofence_log", null);
                if (data != null) {
                    JSONArray json = new JSONArray();
                    for (String s : data) {
                        json.put(s);
                    }
                    prefs.edit().putString("geofence_log", json.toString()).putBoolean("key_geofence_log_migrated", true).apply();
                } else {
                    prefs.edit().putBoolean("key_geofence_log_migrated", true).apply();
                }
            } catch (ClassCastException classCastException) {
                Logger.log("LoginActivity", Log.ERROR, "geofence log migration: " + classCastException);
                Sentry.captureException(new Exception("geofence log migration: " + classCastException));
            }
        }
    }

    /**
     * Shows the onboarding pages in an expanded bottom sheet. When dismissed, it either logs out,
     * if the adapter asked for that, or opens MainActivity, finishes this screen and records the
     * installed version as Onboarding so launchActivity does not show the sheet again.
     */
    private void createOnbordingActivity() {
        BottomSheetDialog startDialog = new BottomSheetDialog(LoginActivity.this);
        startDialog.setContentView(R.layout.dialog_pager);
        startDialog.getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
        OnboardingViewPager adapter = new OnboardingViewPager(startDialog.getContext());
        ViewPager2 pager = startDialog.findViewById(R.id.pager);
        pager.setAdapter(adapter);

        SharedPreferences settings = getSharedPreferences("DIVERA_LOCALSETTINGS", MODE_PRIVATE);
        startDialog.setOnDismissListener(dialog2 -> {
            if (adapter.logout) {
                Logger.log("LoginActivity", Log.DEBUG, "onboarding logout");
                Bestandsdaten.getInstance(LoginActivity.this, false).logout(false);
            } else {
                Logger.log("LoginActivity", Log.DEBUG, "onboarding dismiss which");
                Intent i = new Intent(getApplicationContext(), MainActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
                finish();
                int version;
                try {
                    PackageInfo packageinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                    version = packageinfo.versionCode;
                } catch (PackageManager.NameNotFoundException e) {
                    Logger.log("LoginActivity", Log.ERROR, "PackageManager " + e);
                    version = 2880;
                }
                SharedPreferences.Editor editor = settings.edit();
                editor.putInt("Onboarding", version);
                editor.apply();
            }
        });

        TabLayout tabLayout = startDialog.findViewById(R.id.tab_layout);
        // The tab configuration callback is empty, so tabs get no text. attach() has to come after
        // setAdapter, because TabLayoutMediator needs the pager's adapter when it attaches.
        TabLayoutMediator mediator = new TabLayoutMediator(tabLayout, pager,
                (tab, position) -> {
                }
        );
        mediator.attach();

        startDialog.show();
    }

    /**
     * Swaps the login form and the progress view: the visibility changes at once and the alpha is
     * animated over the platform's short animation time. A message of 0 keeps the previous
     * progress text. Any exception, for example from views that are not bound yet, is logged
     * instead of thrown.
     */
    public final void showProgress(final int message, final boolean show) {
        try {
            // On Android 3.1+, use ViewPropertyAnimator to use new
            // the short animation time provided by the platform.
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
            mLoginFormView.animate().setDuration(shortAnimTime).alpha(show ? 0 : 1
            ).setListener(new LoginActivityClosure(this, show));

            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            mProgressView.animate().setDuration(shortAnimTime).alpha(show ? 1 : 0
            ).setListener(new LoginActivityClosure2(this, show));

            mProgressMessage.setVisibility(show ? View.VISIBLE : View.GONE);
            if (message != 0) {
                mProgressMessage.setText(message);
            }
        } catch (Exception e) {
            Logger.log("LoginActivity", Log.ERROR, "showprogress e: " + e, e);
        }
    }

    @Override
    public final void onDestroy() {
        Logger.log("LoginActivity", Log.DEBUG, "onDestroy");
        // The spinner is hidden before the activity is torn down.
        showProgress(0, false);
        super.onDestroy();
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only logs the action. setIntent is not called, so getIntent() still returns the intent
        // that started the activity.
        String action = intent.getAction();
        if (action != null && !action.isEmpty()) {
            Logger.log("LoginActivity", Log.DEBUG, "action received " + action);
        }
    }
}
