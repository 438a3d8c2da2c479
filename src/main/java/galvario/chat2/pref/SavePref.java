/*
 * Writes strings and ints into the private preferences file that ReadPref reads. apply() updates
 * memory at once and writes to disk in the background, so later reads in this process see the
 * value.
 */
package galvario.chat2.pref;

import android.content.Context;
import android.content.SharedPreferences;

public class SavePref {
    static final String PREF_NAME = "galvario.chat2";
    private SharedPreferences preferences;

    public SavePref(Context context) {
        preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public void saveString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public void saveInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }
}
