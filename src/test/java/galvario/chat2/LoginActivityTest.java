/*
 * Robolectric tests for the login flow. Each test starts a RestApiStub HTTP server, launches the
 * app's launcher activity, fills or changes its fields, then checks the shown dialogs, the saved
 * preferences, the started activities and the server's account and request count. click and
 * awaitAnswer run the main looper so that dialogs and request results land before the asserts.
 * Every test gets a fresh server, set up in startApi and stopped in stopApi.
 */
package galvario.chat2;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import galvario.chat2.pref.ReadPref;
import galvario.chat2.pref.SavePref;
import galvario.chat2.widget.Progressbar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stubs.RestApiStub;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    Application app = RuntimeEnvironment.getApplication();
    RestApiStub api;

    @Before
    public void startApi() throws Exception {
        // Port 0 lets the system pick a free port, and the real one is read back from the server's
        // address. The proxy properties send the app's plain-http requests to that local server.
        api = new RestApiStub(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(api.server.getAddress().getPort()));
    }

    @After
    public void stopApi() {
        // Stops at once without waiting for open exchanges, since the next test starts its own
        // server.
        api.server.stop(0);
    }

    @SuppressWarnings("unchecked")
    LoginActivity launch() throws Exception {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage("galvario.chat2");
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return (LoginActivity) Robolectric.buildActivity(launcher, intent).setup().get();
    }

    /**
     * Checks the terms box and the notification switch so that every client-side check passes
     * unless a test undoes one of them.
     */
    LoginActivity launchFilled(String username, String password, String domain) throws Exception {
        LoginActivity activity = launch();
        activity.edtEmail.setText(username);
        activity.edtPassword.setText(password);
        activity.edtDomain.setText(domain);
        activity.termsCheck.setChecked(true);
        activity.notificationSwitch.setChecked(true);
        return activity;
    }

    LoginActivity logIn(String username, String password, String domain) throws Exception {
        LoginActivity activity = launchFilled(username, password, domain);
        click(activity.findViewById(R.id.btnLogin));
        awaitAnswer();
        return activity;
    }

    /**
     * Idling the main looper runs the tasks the click posted, such as showing a dialog.
     */
    static void click(View view) {
        view.performClick();
        shadowOf(getMainLooper()).idle();
    }

    static boolean progressShows() {
        // getShownDialogs keeps dialogs that were already dismissed, so the isShowing filter is
        // needed.
        return ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof Progressbar && d.isShowing());
    }

    /**
     * Polls while a Progressbar shows, at most 500 rounds of 10 ms, about 5 seconds. Each round
     * idles the main looper so that a result posted from the background thread can run and dismiss
     * the progress. If no progress shows, it returns at once.
     */
    static void awaitAnswer() throws InterruptedException {
        for (int i = 0; i < 500 && progressShows(); i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
    }

    static String message() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /**
     * Takes the first URLSpan in the text and throws if the text holds no link.
     */
    static String link(TextView view) {
        Spanned text = (Spanned) view.getText();
        return text.getSpans(0, text.length(), URLSpan.class)[0].getURL();
    }

    boolean startedMain(LoginActivity activity) {
        // getNextStartedActivity removes the intent it returns, so each started activity can be
        // checked only once.
        Intent started = shadowOf(activity).getNextStartedActivity();
        return started != null && started.getComponent().getClassName().equals(MainActivity.class.getName());
    }

    @Test
    public void loginScreenOpensFromLauncherWithSavedFieldsAndLinks() throws Exception {
        // Values saved under these keys are expected to prefill the three fields at launch.
        SavePref pref = new SavePref(app);
        pref.saveString("username", "ann");
        pref.saveString("password", "secret");
        pref.saveString("domain_to_show", "acme");

        LoginActivity activity = launch();

        assertEquals("ann", activity.edtEmail.getText().toString());
        assertEquals("secret", activity.edtPassword.getText().toString());
        assertEquals("acme", activity.edtDomain.getText().toString());
        assertEquals(BuildConfig.registerURL, link(activity.tvRegister));
        assertEquals(BuildConfig.termsURL, link(activity.tvTermsConditions));
    }

    @Test
    public void loginSavesTheSessionAndOpensMain() throws Exception {
        LoginActivity activity = launchFilled("ann", "secret", "Acme");

        // No looper idle happens between the click and the assert, so the progress dialog must
        // appear synchronously inside the click.
        activity.findViewById(R.id.btnLogin).performClick();
        assertTrue(progressShows());
        awaitAnswer();

        ReadPref pref = new ReadPref(app);
        assertFalse(pref.getStringValue("session_token").isEmpty());
        assertEquals("ann", pref.getStringValue("username"));
        assertEquals("secret", pref.getStringValue("password"));
        assertEquals("Acme", pref.getStringValue("domain_to_show"));
        // Reads the int through the raw preferences file, since ReadPref offers no int getter. A
        // missing timeout would read as 0 and fail against TIMEOUT, which is 30.
        assertEquals(RestApiStub.TIMEOUT, app.getSharedPreferences("galvario.chat2", 0).getInt("timeout", 0));
        // Without a registration id, login is expected to send an empty device token.
        assertEquals("", api.account("acme", "ann").deviceToken);
        assertTrue(startedMain(activity));
    }

    @Test
    public void wrongPasswordShowsTheServersMessageAndSavesNothing() throws Exception {
        LoginActivity activity = logIn("ann", "wrong", "acme");

        assertEquals("Wrong username or password.", message());
        // keyExists is used because getStringValue would give an empty string either way.
        assertFalse(new ReadPref(app).keyExists("session_token"));
        assertFalse(startedMain(activity));
    }

    @Test
    public void eachCheckShowsItsMessageAndSendsNothing() throws Exception {
        // The fields are made valid one at a time, so each click trips only the next check. The
        // expected order is username, password, domain, terms, then network.
        LoginActivity activity = launchFilled("", "secret", "acme");
        View login = activity.findViewById(R.id.btnLogin);

        click(login);
        assertEquals("Please enter username.", message());
        activity.edtEmail.setText("ann");
        activity.edtPassword.setText("");
        click(login);
        assertEquals("Please enter password.", message());
        activity.edtPassword.setText("secret");
        // A domain of only a space must count as empty.
        activity.edtDomain.setText(" ");
        click(login);
        assertEquals("Please enter domain.", message());
        activity.edtDomain.setText("acme");
        activity.termsCheck.setChecked(false);
        click(login);
        assertEquals("Please accept Software service Agreement.", message());
        activity.termsCheck.setChecked(true);
        // Removing the active network makes NetworkUtils.isNetworkConnected return false.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        click(login);
        assertEquals("Please check your internet connection.", message());

        assertFalse(progressShows());
        // No check may reach the server, and no progress may show.
        assertEquals(0, api.requests);
    }

    @Test
    public void withNotificationsOffLoginAsksFirst() throws Exception {
        LoginActivity activity = launchFilled("ann", "secret", "acme");
        View login = activity.findViewById(R.id.btnLogin);

        activity.notificationSwitch.setChecked(false);
        click(login);
        assertEquals(app.getString(R.string.login_message), message());
        // The negative button must turn the switch back on and send nothing.
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE));
        assertTrue(activity.notificationSwitch.isChecked());
        assertEquals(0, api.requests);

        activity.notificationSwitch.setChecked(false);
        click(login);
        // The positive button goes on with the login with notifications off, so the server records
        // status 0.
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        awaitAnswer();
        assertTrue(startedMain(activity));
        assertEquals(0, api.account("acme", "ann").notificationStatus);
    }

    @Test
    public void domainTypedAsAnAddressReachesItsHost() throws Exception {
        // A domain typed as a full https address, with a www prefix and mixed case, is still
        // expected to log in and open the main screen.
        LoginActivity activity = logIn("bob", "hunter2", "https://www.Acme.com");

        assertTrue(startedMain(activity));
    }

    @Test
    public void switchShowsAndSetsTheServersNotificationStatus() throws Exception {
        logIn("ann", "secret", "acme");

        // Relaunching with the saved session is expected to ask the server for the notification
        // status. Login stored the switch as on, so the switch must show checked.
        LoginActivity activity = launch();
        awaitAnswer();
        assertTrue(activity.notificationSwitch.isChecked());

        // Clicking the switch turns it off on the server, whose message is shown. The next launch
        // must then read the status back as off.
        click(activity.notificationSwitch);
        awaitAnswer();
        assertEquals("Notifications turned off.", message());
        assertEquals(0, api.account("acme", "ann").notificationStatus);

        LoginActivity reopened = launch();
        awaitAnswer();
        assertFalse(reopened.notificationSwitch.isChecked());
    }

    @Test
    public void unknownTokenShowsTheServersMessageAndLeavesTheSwitchUnheard() throws Exception {
        // A token the server never issued, saved with a domain, makes launch query the
        // notification status and get an error back.
        new SavePref(app).saveString("session_token", "forged");
        new SavePref(app).saveString("domain", "acme");

        LoginActivity activity = launch();
        awaitAnswer();
        assertEquals("Unknown session token.", message());

        click(activity.notificationSwitch);
        awaitAnswer();
        // The one request is the status query made at launch, so after that failure the switch
        // click must not reach the server.
        assertEquals(1, api.requests);
    }

    @Test
    public void missingPlayServicesAskForAnUpdateFromTheStore() throws Exception {
        // Launching is expected to show an update dialog whose message starts with the app name.
        LoginActivity activity = launch();
        AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(message().startsWith(app.getString(R.string.app_name)));

        click(update.getButton(AlertDialog.BUTTON_POSITIVE));
        // Without activity checks, Robolectric records the market intent even though nothing
        // resolves it.
        assertEquals("market://details?id=com.google.android.gms", shadowOf(activity).getNextStartedActivity().getDataString());

        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.gms"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "browser.Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, browser);
        // With activity checks on, starting an intent that no activity resolves throws
        // ActivityNotFoundException. Only the browser resolves the web address, so the second
        // click must fall back to the Play Store web page.
        shadowOf(app).checkActivities(true);
        click(update.getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals(web.getDataString(), shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void registrationIdFromTheBroadcastGoesWithTheNextLogin() throws Exception {
        // commit() writes synchronously, so the id is in place before the activity starts and the
        // broadcast is sent.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("sentTokenToLocal", true).putString("registrationID", "device-42").commit();
        LoginActivity activity = launchFilled("ann", "secret", "acme");

        // The registrationComplete broadcast is expected to make the activity pick up the stored
        // id and send it as the device token with the next login.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("registrationComplete"));
        shadowOf(getMainLooper()).idle();
        click(activity.findViewById(R.id.btnLogin));
        awaitAnswer();

        assertEquals("device-42", api.account("acme", "ann").deviceToken);
    }
}
