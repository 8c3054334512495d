package com.norvivan.androidapp.activity.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.util.Pair;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.textfield.TextInputLayout;
import com.norvivan.androidapp.Bestandsdaten;
import com.norvivan.androidapp.R;
import com.norvivan.androidapp.activity.MainActivity;
import com.norvivan.androidapp.activity.SignedIn;
import com.norvivan.androidapp.activity.login.twofactor.TwoFactorAuthActivity;
import com.norvivan.androidapp.activity.login.twofactor.TwoFactorDevice;
import com.norvivan.androidapp.activity.login.twofactor.TwoFactorStep;
import com.norvivan.androidapp.activity.login.twofactor.TwoFactorUiState;
import com.norvivan.androidapp.activity.messages.WebviewFragment;
import com.norvivan.androidapp.elements.KnownLoginButton;
import com.norvivan.androidapp.service.ServiceHandler;
import com.norvivan.backend.Backend;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Sign-in (jobs A1-A7) through LoginActivity as the manifest starts it, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    private static final String ANNA = "anna.brand@ff-musterstadt.example";
    private static final String BEN = "ben.loescher@ff-musterstadt.example";
    private static final String CARLA = "carla.schlauch@ff-musterstadt.example";

    private Application app;

    @Before
    public void setUp() {
        Backend.start();
        SignedIn.fresh();
        app = RuntimeEnvironment.getApplication();
        SignedIn.online();
        // Storing the current version code marks onboarding as done, so sign-ins here go straight
        // to the main screen. The new-install test removes the key again.
        app.getSharedPreferences("DIVERA_LOCALSETTINGS", 0).edit().putInt("Onboarding", versionCode()).apply(); // this version's pages were seen
    }

    /**
     * Read from Robolectric's package info for this app, so it follows whatever version code the
     * build declares.
     */
    private int versionCode() {
        return shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode;
    }

    /**
     * Built from the package's launch intent, so these tests only work while LoginActivity is the
     * launcher entry. setup() runs it through create, start, resume and visible.
     */
    private LoginActivity start() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class, launch);
        return controller.setup().get();
    }

    /**
     * Polls up to 400 times with a 50 ms sleep, about 20 s in all, draining the main looper each
     * round so callbacks posted by background work run. It ends with one more idle and fails with
     * "timed out" if the condition still does not hold.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", condition.getAsBoolean());
    }

    /**
     * Every queued start intent is consumed each round, and the last one whose class name matches
     * is kept. Intents for other activities are dropped, so call this only for the activity
     * expected next.
     */
    private Intent started(Class<?> cls) throws InterruptedException {
        AtomicReference<Intent> found = new AtomicReference<>();
        waitFor(() -> {
            Intent next;
            while ((next = shadowOf(app).getNextStartedActivity()) != null) {
                if (next.getComponent() != null && next.getComponent().getClassName().equals(cls.getName())) found.set(next);
            }
            return found.get() != null;
        });
        return found.get();
    }

    private void signIn(LoginActivity activity, String email, String password) {
        activity.mEmailView.setText(email);
        activity.mPasswordView.setText(password);
        activity.findViewById(R.id.email_sign_in_button).performClick();
    }

    /**
     * Signs in through ServiceHandler without any UI and reads data.user.access_token from the
     * JSON body. A failed login or a different body shape throws instead of returning null.
     */
    private static String accessToken(String email, String password) throws Exception {
        JSONObject login = new JSONObject().put("Login", new JSONObject().put("username", email).put("password", password));
        Pair<?, ?> response = new ServiceHandler(RuntimeEnvironment.getApplication())
                .makeServiceCall(2, "https://app.portal.example/api/v2/auth/login?jwt=true", login.toString(), false);
        return new JSONObject((String) response.first).getJSONObject("data").getJSONObject("user").getString("access_token");
    }

    @Test
    public void storedAccessTokenPullsAndGoesOnToMain() throws Exception {
        // With a token already stored, the activity skips the form and pulls data on launch.
        Bestandsdaten.getInstance(app, true).setAccessToken(accessToken(ANNA, "Florian-112"));
        start();
        started(MainActivity.class);
        assertTrue(Bestandsdaten.getInstance(app, false).activeUCR > 0);
    }

    @Test
    public void loginWithPasswordSavesItAndGoesOnToMain_errorsOtherwise() throws Exception {
        LoginActivity activity = start();
        // An empty password is refused locally, so the error is set at once with no request.
        signIn(activity, ANNA, "");
        assertEquals(activity.getString(R.string.error_field_required), activity.passwordLayout.getError().toString());

        signIn(activity, ANNA, "falsch");
        // Waits for the request to finish as well as for the error, so the next sign-in starts on
        // an idle form.
        waitFor(() -> activity.passwordLayout.getError() != null && !activity.mAuthTask);
        assertEquals("E-Mail-Adresse oder Passwort falsch.", activity.passwordLayout.getError().toString());

        ((CheckBox) activity.findViewById(R.id.saveButton)).setChecked(true);
        signIn(activity, ANNA, "Florian-112");
        started(MainActivity.class);
        assertEquals(11, Bestandsdaten.getInstance(app, false).activeUCR);
        try (Cursor known = Bestandsdaten.getDatabase(app, false).rawQuery("SELECT username FROM known_login", null)) {
            assertTrue(known.moveToFirst());
            assertEquals(ANNA, known.getString(0));
        }
    }

    @Test
    public void savedLoginSignsInWithOneTap_longPressDeletesIt() throws Exception {
        ContentValues row = new ContentValues();
        row.put("username", ANNA);
        row.put("auth", accessToken(ANNA, "Florian-112"));
        Bestandsdaten.getDatabase(app, true).replace("known_login", null, row);
        row.put("username", "old@ff-musterstadt.example");
        // The second row reuses the same token and differs only in username.
        Bestandsdaten.getDatabase(app, true).replace("known_login", null, row);

        LoginActivity activity = start();
        LinearLayout known = activity.mKnownLogin;
        // Child 1 is taken to be the row added second.
        KnownLoginButton old = (KnownLoginButton) known.getChildAt(1);
        old.performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, old.getVisibility());
        try (Cursor rows = Bestandsdaten.getDatabase(app, false).rawQuery("SELECT username FROM known_login", null)) {
            assertEquals(1, rows.getCount());
        }

        // The remaining saved login signs in with its stored token alone.
        known.getChildAt(0).performClick();
        started(MainActivity.class);
        assertEquals(11, Bestandsdaten.getInstance(app, false).activeUCR);
    }

    @Test
    public void twoFactorLoginChoosesDeviceEntersCodeAndGoesOn() throws Exception {
        LoginActivity login = start();
        signIn(login, BEN, "Wasser-2024");
        // This account needs a second factor, so sign-in starts TwoFactorAuthActivity instead of
        // the main screen.
        Intent twoFactor = started(TwoFactorAuthActivity.class);

        // Robolectric only records the intent, so the activity is built from it here.
        TwoFactorAuthActivity activity = Robolectric.buildActivity(TwoFactorAuthActivity.class, twoFactor).setup().get();
        TwoFactorUiState state = activity.getViewModel().getUiState().getValue();
        assertEquals(TwoFactorStep.SELECT, state.getCurrentStep());
        TwoFactorDevice device = state.getEmailDevices().get(0);

        // The code only appears on standard output. System.out is swapped for a buffer and
        // restored in finally, even on a timeout.
        PrintStream out = System.out;
        ByteArrayOutputStream console = new ByteArrayOutputStream();
        System.setOut(new PrintStream(console, true));
        try {
            activity.getViewModel().selectDevice(device);
            waitFor(() -> console.toString().contains("2FA code for " + BEN));
        } finally {
            System.setOut(out);
        }
        // A positive resend countdown shows the code was sent.
        waitFor(() -> activity.getViewModel().getUiState().getValue().getResendCountdownSeconds() > 0);
        assertEquals(TwoFactorStep.CODE, activity.getViewModel().getUiState().getValue().getCurrentStep());
        Matcher code = Pattern.compile("2FA code for " + Pattern.quote(BEN) + ": (\\d{6})").matcher(console.toString());
        assertTrue(code.find());

        AtomicReference<String> answer = new AtomicReference<>();
        // A code that surely differs from the real one: 000000, or 111111 when the real one is
        // 000000.
        setCode(activity, "000000".equals(code.group(1)) ? "111111" : "000000");
        activity.getViewModel().submitCode(s -> { answer.set(s); return kotlin.Unit.INSTANCE; });
        waitFor(() -> activity.getViewModel().getUiState().getValue().getCodeErrorMessage() != null);
        // A wrong code sets an error and never calls the success callback.
        assertNull(answer.get());

        setCode(activity, code.group(1));
        activity.getViewModel().submitCode(s -> { answer.set(s); return kotlin.Unit.INSTANCE; });
        waitFor(() -> answer.get() != null);

        // Hands the success data back as the two-factor screen's result, under the extra key the
        // sign-in screen reads.
        shadowOf(login).receiveResult(twoFactor, Activity.RESULT_OK, new Intent().putExtra("extra_2fa_success_data", answer.get()));
        started(MainActivity.class);
        assertEquals(21, Bestandsdaten.getInstance(app, false).activeUCR);
    }

    /**
     * Writes the code straight into the UI state through copy. The arguments are positional, so
     * this follows the state's field order.
     */
    private static void setCode(TwoFactorAuthActivity activity, String code) {
        TwoFactorUiState state = activity.getViewModel().getUiState().getValue();
        activity.getViewModel().get_uiState().setValue(state.copy(state.getUserEmail(), state.getUserPassword(), state.getTotpDevices(),
                state.getEmailDevices(), state.getSelectedDevice(), state.getCurrentStep(), code, false, null, null,
                state.getResendCountdownSeconds(), state.isResendEnabled(), state.getResendAttemptsCount(), false));
    }

    @Test
    public void expiredPasswordCanBeSkippedFor24hThenChanged() throws Exception {
        LoginActivity activity = start();
        signIn(activity, CARLA, "Schlauch-19");
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The negative button skips the prompt for now. It stores an expired_skip time and carries
        // on to the main screen.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, started(MainActivity.class)).setup().get();
        assertTrue(app.getSharedPreferences("DIVERA_LOCALSETTINGS", 0).getLong("expired_skip", 0) > 0);
        waitFor(() -> shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> i.getBooleanExtra("pw_expired", false))); // its pull went on
        assertNull(main.pwExpiredDialog); // the main screen does not ask again within the day

        SignedIn.fresh();
        LoginActivity again = start();
        signIn(again, CARLA, "Schlauch-19");
        // The first dialog stays the latest until a new prompt appears, so it is passed in and
        // excluded.
        waitFor(() -> prompt(dialog) != null);
        AlertDialog change = prompt(dialog);
        // A skip is already stored, so this prompt offers none.
        assertFalse(change.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility() == View.VISIBLE);
        changePassword(change, "Schlauch-18"); // a wrong old password: refused, the prompt comes back
        // After a refused change a toast shows and a fresh prompt opens. Passing change ensures it
        // is the new one.
        waitFor(() -> app.getString(R.string.pw_change_error).equals(ShadowToast.getTextOfLatestToast()) && prompt(change) != null);
        changePassword(prompt(change), "Schlauch-19");
        started(MainActivity.class);
        // Proves the new password took effect, since a direct login with it returns a token.
        assertNotNull(accessToken(CARLA, "Schlauch-2025"));
    }

    /** The expired-password prompt shown after the given one (the main screen shows its own dialogs too). */
    private static AlertDialog prompt(Dialog before) {
        Dialog latest = ShadowDialog.getLatestDialog();
        return latest != before && latest instanceof AlertDialog && latest.findViewById(R.id.pw_old) != null ? (AlertDialog) latest : null;
    }

    /**
     * The new password and its confirmation are always the same; only the old password varies.
     */
    private static void changePassword(AlertDialog prompt, String old) {
        ((EditText) prompt.findViewById(R.id.pw_old)).setText(old);
        ((EditText) prompt.findViewById(R.id.pw)).setText("Schlauch-2025");
        ((EditText) prompt.findViewById(R.id.pwconfirm)).setText("Schlauch-2025");
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void passwordResetAndRegisterOpenInWebview() throws Exception {
        LoginActivity activity = start();
        activity.findViewById(R.id.password_recovery).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        WebviewFragment reset = (WebviewFragment) activity.getSupportFragmentManager().findFragmentByTag("webview_dialog");
        // Robolectric's default locale gives lang=en.
        assertEquals("https://" + Bestandsdaten.diveraHost + "/password/reset?lang=en", reset.mURL);
        assertNotNull(reset.webView);
        // Dismissed and idled so the register click is checked against its own fragment under the
        // same tag.
        reset.dismiss();
        shadowOf(Looper.getMainLooper()).idle();

        activity.findViewById(R.id.register_link).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        WebviewFragment register = (WebviewFragment) activity.getSupportFragmentManager().findFragmentByTag("webview_dialog");
        assertEquals("https://" + Bestandsdaten.diveraHost + "/register?lang=en", register.mURL);
        assertEquals(activity.getString(R.string.menu_register), register.mTitle);
    }

    @Test
    public void aNewInstallNamesItsVersionAndShowsTheOnboardingPagesThenMain() throws Exception {
        app.getSharedPreferences("DIVERA_LOCALSETTINGS", 0).edit().remove("Onboarding").apply(); // none stored yet
        LoginActivity activity = start();
        // The label begins with the build's version name.
        assertTrue(((TextView) activity.findViewById(R.id.versionTV)).getText().toString().startsWith("App 2.3.05, "));
        signIn(activity, ANNA, "Florian-112");
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof BottomSheetDialog);
        Dialog sheet = ShadowDialog.getLatestDialog();
        androidx.viewpager2.widget.ViewPager2 pager = sheet.findViewById(R.id.pager);
        assertEquals(2, pager.getAdapter().getItemCount());
        sheet.dismiss();
        started(MainActivity.class);
        // The version code is stored once the sheet closes, so the pages show once per version.
        assertEquals(versionCode(), app.getSharedPreferences("DIVERA_LOCALSETTINGS", 0).getInt("Onboarding", 0));
    }
}
