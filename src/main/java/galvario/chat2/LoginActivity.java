/*
 * Signs a user in against a per-customer REST host and manages the account's push-notification
 * setting. onCreate refills the form from saved preferences. When a session token is already
 * stored, it fetches the server's notification status to set the switch, and only then attaches
 * the switch listener that posts changes back. The login button validates input and may ask for
 * confirmation when notifications are off. It then posts the credentials with the registration ID;
 * a successful reply is saved to preferences and opens MainActivity. Every request builds its URL
 * by putting the saved 'domain' preference into BuildConfig.apiDomainName, and shows the shared
 * progress bar until its callback runs.
 */
package galvario.chat2;

import galvario.chat2.asynctask.AsyncRequest;
import galvario.chat2.utils.NetworkUtils;
import galvario.chat2.utils.Utils;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.ExecutionException;

import okhttp3.FormBody;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity {
    private static final String TAG = "LoginActivity";
    /**
     * Sent as device_token on login. It stays empty until onResume or the broadcast receiver reads
     * it from default shared preferences after the 'sentTokenToLocal' flag is set.
     */
    String regID = "";
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    /**
     * Registered in onResume and unregistered in onPause, so it receives 'registrationComplete'
     * broadcasts only while the activity is in the foreground.
     */
    private BroadcastReceiver mRegistrationBroadcastReceiver;
    /**
     * Default shared preferences, assigned in onCreate; onResume and the receiver rely on it,
     * which works because onCreate runs before both.
     */
    SharedPreferences sharedPreferences;
    /**
     * The view fields below are assigned by ButterKnife.bind through LoginActivity_ViewBinding, so
     * they must stay non-private for that class to reach them.
     */
    @BindView(R.id.edtEmail)
    EditText edtEmail;
    @BindView(R.id.edtPassword)
    EditText edtPassword;
    @BindView(R.id.edtDomain)
    EditText edtDomain;
    @BindView(R.id.tvRegister)
    AppCompatTextView tvRegister;
    @BindView(R.id.tvTermsConditions)
    AppCompatTextView tvTermsConditions;
    @BindView(R.id.notificationSwitch)
    Switch notificationSwitch;
    @BindView(R.id.termsCheck)
    CheckBox termsCheck;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // Must run right after setContentView, because every bound field used below is null until
        // this call.
        ButterKnife.bind(this);

        getreadPref().getStringValue("session_token");
        // Prefills the form from the last successful login; domain_to_show holds the domain text
        // as typed, not the reduced host saved under 'domain'.
        edtEmail.setText(getreadPref().getStringValue("username"));
        edtPassword.setText(getreadPref().getStringValue("password"));
        edtDomain.setText(getreadPref().getStringValue("domain_to_show"));

        notificationSwitch.setVisibility(View.VISIBLE);

        // Does anything only when a session token is saved, and it also decides whether the switch
        // listener gets attached.
        getNotificationStatus();

        getIntent().hasExtra("logout");

        // Deferred with post so the caret is placed at the end of the prefilled username once the
        // view is ready.
        edtEmail.post(new Runnable() {
            @Override
            public void run() {
                edtEmail.setSelection(edtEmail.getText().toString().length());
            }
        });
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        mRegistrationBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Reads the same preference keys as onResume; the broadcast only signals that
                // those values may have changed.
                if (sharedPreferences.getBoolean("sentTokenToLocal", false)) {
                    Log.e(TAG, "Token retrieved and sent to server! You can now use gcmsender to\n" +
                            "        send downstream messages to this app.");
                    regID = sharedPreferences.getString("registrationID", "");
                    Log.i(TAG, "Registration ID From Received Intent------  " + regID);
                } else {
                    Log.e(TAG, "An error occurred while either fetching the InstanceID token,\n" +
                            "        sending the fetched token to the server or subscribing to the PubSub topic. Please try\n" +
                            "        running the sample again.");
                }
            }
        };

        String Register = getString(R.string.registerText);
        String TermsConditions = getString(R.string.termsText);
        SpannableString spannableStringRegister = new SpannableString(Register);
        SpannableString spannableStringTermsConditions = new SpannableString(TermsConditions);

        // Links just the 'app.example' part of the register text: the span starts where that text
        // is found and covers its 11 characters. The registerText resource must contain that text
        // for the range to be valid.
        spannableStringRegister.setSpan(new URLSpan(BuildConfig.registerURL), Register.indexOf("app.example"), Register.indexOf("app.example") + 11, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvRegister.setText(spannableStringRegister);
        tvRegister.setMovementMethod(LinkMovementMethod.getInstance());

        // Same approach for the terms text: 'SOFTWARE SERVICE AGREEMENT' is 26 characters (8 + 1 +
        // 7 + 1 + 9), which matches the offset added to its start.
        spannableStringTermsConditions.setSpan(new URLSpan(BuildConfig.termsURL), TermsConditions.indexOf("SOFTWARE SERVICE AGREEMENT"), TermsConditions.indexOf("SOFTWARE SERVICE AGREEMENT") + 26, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvTermsConditions.setText(spannableStringTermsConditions);
        tvTermsConditions.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Returns true only when Play services report SUCCESS. A user-fixable problem shows a
     * non-cancelable dialog that leads to the store page, and any other problem finishes the
     * activity. Both failure paths return false, so onResume skips reading the registration ID.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                alertDialog.setMessage(getString(R.string.app_name) + " won't run unless you update Google Play services").setTitle("Update Google Play services");
                alertDialog.setPositiveButton("Update", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Tries the store app's market: URI first, and falls back to the web store
                        // page when no activity can handle it.
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=" + "com.google.android.gms")));
                        } catch (android.content.ActivityNotFoundException anfe) {
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("https://play.google.com/store/apps/details?id=" +
                                            "com.google.android.gms")));
                        }
                    }
                });
                AlertDialog dialog = alertDialog.create();
                dialog.setCancelable(false);
                dialog.show();
            } else {
                Log.i(TAG, "This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered before the Play services check, so the receiver is active even when the check
        // fails; onPause undoes this registration.
        LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver, new IntentFilter("registrationComplete"));
        if (checkPlayServices()) {
            // Picks up a registration ID stored while the activity was paused, because the
            // receiver was unregistered then and would have missed the broadcast.
            if (sharedPreferences.getBoolean("sentTokenToLocal", false)) {
                regID = sharedPreferences.getString("registrationID", "");
                Log.i(TAG, "Registration ID from Local ------  " + regID);

            }
        }
    }

    @Override
    protected void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(
                mRegistrationBroadcastReceiver);
        super.onPause();
    }

    /**
     * Bound to the login button through ButterKnife. The checks run in order (network, username,
     * password, domain, terms), and the first failure shows its message and stops. Spaces are
     * removed only from the domain.
     */
    @OnClick(R.id.btnLogin)
    public void showLoginConfirmation() {
        final String email = edtEmail.getText().toString();
        final String password = edtPassword.getText().toString();
        final String domain = edtDomain.getText().toString().replace(" ", "");

        if (!NetworkUtils.isNetworkConnected(getContext())) {
            Utils.showMessage(this, "Please check your internet connection.", false);
            return;
        }
        if (email.isEmpty()) {
            Utils.showMessage(this, "Please enter username.", false);
            return;
        }

        if (password.isEmpty()) {
            Utils.showMessage(this, "Please enter password.", false);
            return;
        }

        if (domain.isEmpty()) {
            Utils.showMessage(this, "Please enter domain.", false);
            return;
        }

        if (!termsCheck.isChecked()) {
            Utils.showMessage(this, "Please accept Software service Agreement.", false);
            return;
        }


        // With notifications on, login starts at once; with them off, the user is asked first. Yes
        // logs in with notifications off. No turns the switch on without logging in, so the user
        // must tap again. If the switch listener is attached, that setChecked(true) also sends
        // status 1 to the server.
        if (notificationSwitch.isChecked()) {
            login(email, password, domain);
        } else {
            AlertDialog alertDialog = new AlertDialog.Builder(getContext()).create();
            alertDialog.setTitle("");
            alertDialog.setMessage(getResources().getString(R.string.login_message));
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.yes),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                            login(email, password, domain);
                        }
                    });
            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.no),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            notificationSwitch.post(new Runnable() {
                                @Override
                                public void run() {
                                    notificationSwitch.setChecked(true);
                                }
                            });
                        }
                    });
            alertDialog.show();
        }
    }

    void login(String email, String password, String domain) {
        domain = getHostName(domain).replace(".","");
        getSavedPref().saveString("domain",domain);

        showProgressBar();
        // notifications_status copies the switch state at send time as '1' or '0'. device_token is
        // regID, which is empty when no registration ID has been read.
        FormBody parameters = new FormBody.Builder()
                .add("username", email)
                .add("password", password)
                .add("generate_token", "true")
                .add("device_token", regID)
                .add("device", "android")
                .add("notifications_status", notificationSwitch.isChecked() ? "1" : "0")
                .build();


        // Reads back the 'domain' saved at the top of this method, so that save must stay before
        // this line.
        String url = String.format(BuildConfig.apiDomainName,getreadPref().getStringValue("domain"))+"login";
        new AsyncRequest(url, parameters, false, new AsyncRequest.OnTaskCompleted() {
            @Override
            public void onTaskCompleted(AsyncRequest asyncTask, String result) {

                // The response is read through asyncTask.get() rather than the result argument. A
                // null task skips parsing, but the progress bar is still hidden.
                if (asyncTask != null) {
                    try {
                        String resultStr = asyncTask.get();
                        JSONObject resultJSON = new JSONObject(resultStr);
                        // getBoolean throws JSONException when 'error' is missing, as do the later
                        // reads of 'session_token', 'timeout' and 'msg'. That case shows the
                        // generic error message.
                        boolean isError = resultJSON.getBoolean("error");

                        if (!isError) {
                            // The session and credentials are stored before checkLoggedIn, which
                            // needs the session_token key to exist in order to open MainActivity
                            // and finish this activity.
                            getSavedPref().saveString("session_token", resultJSON.getString("session_token"));
                            getSavedPref().saveString("username", email);
                            getSavedPref().saveString("password", password);
                            getSavedPref().saveInt("timeout",resultJSON.getInt("timeout"));
                            // Keeps the domain field's raw text for refilling the form; the
                            // reduced host was already saved as 'domain'.
                            getSavedPref().saveString("domain_to_show",edtDomain.getText().toString());

                            checkLoggedIn();
                        } else {
                            Utils.showMessage(LoginActivity.this, resultJSON.getString("msg"), false);
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    } catch (ExecutionException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Utils.showMessage(LoginActivity.this, getString(R.string.something_went_wrong), false);
                    }
                }
                // Placed outside the try, so it runs for every outcome, including a null task.
                hideProgressBar();
            }
        }).execute();
    }

    /**
     * Returns at once when no token is saved. In that case the switch listener is never attached,
     * so toggling the switch sends nothing.
     */
    public void getNotificationStatus() {
        if (!getreadPref().keyExists("session_token")) {
            return;
        }
        showProgressBar();
        FormBody parameters = new FormBody.Builder()
                .add("token", getreadPref().getStringValue("session_token"))
                .build();


        String url = String.format(BuildConfig.apiDomainName,getreadPref().getStringValue("domain"))+"getnotificationstatus";
        new AsyncRequest(url, parameters, false, new AsyncRequest.OnTaskCompleted() {
            @Override
            public void onTaskCompleted(AsyncRequest asyncTask, String result) {

                if (asyncTask != null) {
                    try {
                        String resultStr = asyncTask.get();
                        Log.e(TAG, resultStr);
                        JSONObject resultJSON = new JSONObject(resultStr);
                        boolean isError = resultJSON.getBoolean("error");

                        if (!isError) {

                            // A status of 1 turns the switch on; any other value turns it off.
                            if (resultJSON.getInt("status") == 1) {
                                notificationSwitch.setChecked(true);
                            } else {
                                notificationSwitch.setChecked(false);
                            }
                            // The listener is attached only after setChecked, so setting the
                            // initial state here does not echo back to the server as a
                            // setNotificationStatus call.
                            setCheckedListener();

                        } else {
                            Utils.showMessage(LoginActivity.this, resultJSON.getString("msg"), false);
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    } catch (ExecutionException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Utils.showMessage(LoginActivity.this, getString(R.string.something_went_wrong), false);
                    }
                }
                hideProgressBar();
            }
        }).execute();
    }

    /**
     * Each toggle posts the new state as '1' or '0'. Calling this again replaces the previous
     * listener rather than adding a second one.
     */
    void setCheckedListener() {
        notificationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    setNotificationStatus("1");
                } else {
                    setNotificationStatus("0");
                }
            }
        });
    }

    /**
     * Sends the token and the new status, then shows the server's 'msg' whether or not it reports
     * an error.
     */
    public void setNotificationStatus(String status) {
        if (!getreadPref().keyExists("session_token")) {
            return;
        }
        // showProgressBar keeps a single instance, so overlapping requests share it, and the first
        // one to finish hides it.
        showProgressBar();
        FormBody parameters = new FormBody.Builder()
                .add("token", getreadPref().getStringValue("session_token"))
                .add("status", status)
                .build();


        String url = String.format(BuildConfig.apiDomainName,getreadPref().getStringValue("domain"))+"setnotificationstatus";
        new AsyncRequest(url, parameters, false, new AsyncRequest.OnTaskCompleted() {
            @Override
            public void onTaskCompleted(AsyncRequest asyncTask, String result) {

                if (asyncTask != null) {
                    try {
                        String resultStr = asyncTask.get();
                        Log.e(TAG, resultStr);
                        JSONObject resultJSON = new JSONObject(resultStr);
                        boolean isError = resultJSON.getBoolean("error");

                        if (!isError) {
                            Utils.showMessage(LoginActivity.this, resultJSON.getString("msg"), false);

                        } else {
                            Utils.showMessage(LoginActivity.this, resultJSON.getString("msg"), false);
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    } catch (ExecutionException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Utils.showMessage(LoginActivity.this, getString(R.string.something_went_wrong), false);
                    }
                }
                hideProgressBar();
            }
        }).execute();
    }
    private String getHostName(String url){

        String foundHost = url.toLowerCase();

        if(!foundHost.equals("")){

            if(foundHost.startsWith("http") || foundHost.startsWith("https")){
                try{
                    URL netUrl = new URL(foundHost);
                    String host = netUrl.getHost();

                    if(host.startsWith("www")){
                        // 'www'.length()+1 is 4, which skips 'www' and the dot after it.
                        host = host.substring("www".length()+1);
                    }
                    foundHost = host;
                }catch (MalformedURLException e){
                }
            }
            else if(foundHost.startsWith("www")){
                foundHost = foundHost.substring("www".length()+1);
            }
            return foundHost;
        }else{
            return "";
        }
    }
    /**
     * Opens MainActivity and closes this screen only if a session token is stored; otherwise
     * nothing happens.
     */
    public void checkLoggedIn(){
        if (getreadPref().keyExists("session_token")) {
            startActivity(new Intent(getContext(), MainActivity.class));
            finish();
        }
    }
}
