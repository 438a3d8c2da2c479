/*
 * Assigns LoginActivity's annotated view fields from views found in a source view, and routes
 * clicks on the login button to showLoginConfirmation through a debouncing listener. The
 * one-argument constructor uses the window's decor view as that source. unbind clears every field
 * and the click listener, and it can succeed only once.
 */
package galvario.chat2;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Switch;

import androidx.appcompat.widget.AppCompatTextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class LoginActivity_ViewBinding implements Unbinder {
  private LoginActivity target;

  private View btnLoginView;

  public LoginActivity_ViewBinding(LoginActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public LoginActivity_ViewBinding(final LoginActivity target, View source) {
    this.target = target;

    View view;
    // Each lookup passes a description of the field, which ButterKnife uses in its error when the
    // view is absent or of another type.
    target.edtEmail = Utils.findRequiredViewAsType(source, R.id.edtEmail, "field 'edtEmail'", EditText.class);
    target.edtPassword = Utils.findRequiredViewAsType(source, R.id.edtPassword, "field 'edtPassword'", EditText.class);
    target.edtDomain = Utils.findRequiredViewAsType(source, R.id.edtDomain, "field 'edtDomain'", EditText.class);
    target.tvRegister = Utils.findRequiredViewAsType(source, R.id.tvRegister, "field 'tvRegister'", AppCompatTextView.class);
    target.tvTermsConditions = Utils.findRequiredViewAsType(source, R.id.tvTermsConditions, "field 'tvTermsConditions'", AppCompatTextView.class);
    target.notificationSwitch = Utils.findRequiredViewAsType(source, R.id.notificationSwitch, "field 'notificationSwitch'", Switch.class);
    target.termsCheck = Utils.findRequiredViewAsType(source, R.id.termsCheck, "field 'termsCheck'", CheckBox.class);
    view = Utils.findRequiredView(source, R.id.btnLogin, "method 'showLoginConfirmation'");
    // Kept so unbind can remove the click listener later.
    btnLoginView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.showLoginConfirmation();
      }
    });
  }

  @Override
  public void unbind() {
    LoginActivity target = this.target;
    // A second unbind throws, because the line below nulls target on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.edtEmail = null;
    target.edtPassword = null;
    target.edtDomain = null;
    target.tvRegister = null;
    target.tvTermsConditions = null;
    target.notificationSwitch = null;
    target.termsCheck = null;

    btnLoginView.setOnClickListener(null);
    btnLoginView = null;
  }
}
