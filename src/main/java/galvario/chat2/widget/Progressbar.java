/*
 * A dialog holding only a default ProgressBar. The private constructor leaves show(context) as the
 * only way to make one; it builds, shows and returns the dialog so the caller can dismiss it.
 */
package galvario.chat2.widget;

import android.app.Dialog;
import android.content.Context;
import android.widget.ProgressBar;

public class Progressbar extends Dialog {
    private Progressbar(Context context) {
        super(context);
    }

    public static Progressbar show(Context context) {
        Progressbar progressbar = new Progressbar(context);
        progressbar.setContentView(new ProgressBar(context));
        progressbar.show();
        return progressbar;
    }
}
