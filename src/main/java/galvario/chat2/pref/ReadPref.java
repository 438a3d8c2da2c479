/*
 * Reads from the private preferences file that SavePref writes. A missing key reads as an empty
 * string, so keyExists is what separates absent from saved-empty.
 */
package galvario.chat2.pref;

import android.content.Context;
import android.content.SharedPreferences;

public class ReadPref {
    private SharedPreferences preferences;

    public ReadPref(Context context) {
        preferences = context.getSharedPreferences(SavePref.PREF_NAME, Context.MODE_PRIVATE);
    }

    public String getStringValue(String key) {
        return preferences.getString(key, "");
    }

    public boolean keyExists(String key) {
        return preferences.contains(key);
    }
}
