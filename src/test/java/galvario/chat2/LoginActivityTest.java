package galvario.chat2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.TextView;

import galvario.chat2.pref.SavePref;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    Application app = RuntimeEnvironment.getApplication();

    @SuppressWarnings("unchecked")
    LoginActivity launch() throws Exception {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage("galvario.chat2");
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return (LoginActivity) Robolectric.buildActivity(launcher, intent).setup().get();
    }

    static String link(TextView view) {
        Spanned text = (Spanned) view.getText();
        return text.getSpans(0, text.length(), URLSpan.class)[0].getURL();
    }

    @Test
    public void loginScreenOpensFromLauncherWithSavedFieldsAndLinks() throws Exception {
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
}
