package galvario.chat2.utils;

import android.app.Activity;
import android.app.AlertDialog;

public class Utils {
    // the boolean is false at every call and changes nothing
    public static void showMessage(Activity activity, String message, boolean unused) {
        new AlertDialog.Builder(activity).setMessage(message).setPositiveButton("OK", null).show();
    }
}
