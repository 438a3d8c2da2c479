/*
 * Base activity that gives out preference reader and writer objects bound to itself and shows at
 * most one progress indicator at a time through these methods.
 */
package galvario.chat2;

import galvario.chat2.pref.ReadPref;
import galvario.chat2.pref.SavePref;
import galvario.chat2.widget.Progressbar;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

public class BaseActivity extends AppCompatActivity {
    private Progressbar progressbar;

    public SavePref getSavedPref(){
        return new SavePref(this);
    }

    public ReadPref getreadPref(){
        return new ReadPref(this);
    }
    /**
     * Calling this while an indicator is already up does nothing; hiding clears the reference, so
     * the next call to show creates a new one.
     */
    public void showProgressBar(){
        if(progressbar==null){
            progressbar = Progressbar.show(this);
        }
    }
    public void hideProgressBar(){
        if(progressbar!=null){
            progressbar.dismiss();
            progressbar=null;
        }
    }
    public Context getContext() {
        return this;
    }
}
