/*
 * Holds typed references to the settings screen's views: text fields for country and phone with
 * their layouts, email text views, a progress bar, a title and three buttons. Both inflate
 * overloads load activity_settings and pass the root to bind. Every route ends in bind. It finds
 * each child by id and calls the private constructor only when all eleven are present, so a
 * binding never has a null field. getRoot returns the same view that bind cast to LinearLayout.
 */
package pro.zenrobex.connecttv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.MaterialAutoCompleteTextView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import pro.zenrobex.connecttv.R;

public final class ActivitySettingsBinding implements ViewBinding {
  /**
   * Root of the layout, kept private and reachable only through getRoot.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton backBtn;

  @NonNull
  public final MaterialAutoCompleteTextView countryInput;

  @NonNull
  public final TextInputLayout countryInputLayout;

  @NonNull
  public final TextView emailStatus;

  @NonNull
  public final TextView emailValue;

  @NonNull
  public final ProgressBar loading;

  @NonNull
  public final TextInputEditText phoneInput;

  @NonNull
  public final TextInputLayout phoneInputLayout;

  @NonNull
  public final MaterialButton savePhoneBtn;

  @NonNull
  public final TextView title;

  @NonNull
  public final MaterialButton verifyEmailBtn;

  /**
   * Private, so instances come only from bind after every lookup has returned non-null; it only
   * stores the references.
   */
  private ActivitySettingsBinding(@NonNull LinearLayout rootView, @NonNull MaterialButton backBtn,
      @NonNull MaterialAutoCompleteTextView countryInput,
      @NonNull TextInputLayout countryInputLayout, @NonNull TextView emailStatus,
      @NonNull TextView emailValue, @NonNull ProgressBar loading,
      @NonNull TextInputEditText phoneInput, @NonNull TextInputLayout phoneInputLayout,
      @NonNull MaterialButton savePhoneBtn, @NonNull TextView title,
      @NonNull MaterialButton verifyEmailBtn) {
    this.rootView = rootView;
    this.backBtn = backBtn;
    this.countryInput = countryInput;
    this.countryInputLayout = countryInputLayout;
    this.emailStatus = emailStatus;
    this.emailValue = emailValue;
    this.loading = loading;
    this.phoneInput = phoneInput;
    this.phoneInputLayout = phoneInputLayout;
    this.savePhoneBtn = savePhoneBtn;
    this.title = title;
    this.verifyEmailBtn = verifyEmailBtn;
  }

@NonNull
@Override
public LinearLayout getRoot() {
  return rootView;
}

/**
 * Shorthand for the three-argument form with no parent and no attach, so the root gets no layout
 * params from a parent.
 */
@NonNull
public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater) {
  return inflate(inflater, null, false);
}

@NonNull
public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater,
    @Nullable ViewGroup parent, boolean attachToParent) {
  // Parent is passed although attachToRoot is false so the inflater can build the root's layout
  // params from it; attaching is done by hand below. If attachToParent is true, parent must be
  // non-null or addView throws NullPointerException.
  View root = inflater.inflate(R.layout.activity_settings, parent, false);
  if (attachToParent) {
    parent.addView(root);
  }
  // Binding runs after the attach, so if a child is missing the exception is thrown with the root
  // already added to parent.
  return bind(root);
}

@NonNull
public static ActivitySettingsBinding bind(@NonNull View rootView) {
  // Look up each required child; the first one missing breaks out with its id.
  int id;
  // Lookups run in a fixed order, so when several children are absent the message names the
  // earliest in this sequence, for example back_btn before title.
  missingId: {
    id = R.id.back_btn;
    MaterialButton backBtn = ViewBindings.findChildViewById(rootView, id);
    if (backBtn == null) {
      break missingId;
    }

    id = R.id.country_input;
    MaterialAutoCompleteTextView countryInput = ViewBindings.findChildViewById(rootView, id);
    if (countryInput == null) {
      break missingId;
    }

    id = R.id.country_input_layout;
    TextInputLayout countryInputLayout = ViewBindings.findChildViewById(rootView, id);
    if (countryInputLayout == null) {
      break missingId;
    }

    id = R.id.email_status;
    TextView emailStatus = ViewBindings.findChildViewById(rootView, id);
    if (emailStatus == null) {
      break missingId;
    }

    id = R.id.email_value;
    TextView emailValue = ViewBindings.findChildViewById(rootView, id);
    if (emailValue == null) {
      break missingId;
    }

    id = R.id.loading;
    ProgressBar loading = ViewBindings.findChildViewById(rootView, id);
    if (loading == null) {
      break missingId;
    }

    id = R.id.phone_input;
    TextInputEditText phoneInput = ViewBindings.findChildViewById(rootView, id);
    if (phoneInput == null) {
      break missingId;
    }

    id = R.id.phone_input_layout;
    TextInputLayout phoneInputLayout = ViewBindings.findChildViewById(rootView, id);
    if (phoneInputLayout == null) {
      break missingId;
    }

    id = R.id.save_phone_btn;
    MaterialButton savePhoneBtn = ViewBindings.findChildViewById(rootView, id);
    if (savePhoneBtn == null) {
      break missingId;
    }

    id = R.id.title;
    TextView title = ViewBindings.findChildViewById(rootView, id);
    if (title == null) {
      break missingId;
    }

    id = R.id.verify_email_btn;
    MaterialButton verifyEmailBtn = ViewBindings.findChildViewById(rootView, id);
    if (verifyEmailBtn == null) {
      break missingId;
    }

    // Reached only after all eleven lookups succeed; a layout root that is not a LinearLayout
    // fails here with ClassCastException.
    return new ActivitySettingsBinding((LinearLayout) rootView, backBtn, countryInput,
        countryInputLayout, emailStatus, emailValue, loading, phoneInput, phoneInputLayout,
        savePhoneBtn, title, verifyEmailBtn);
  }
  // Turns the numeric id into its resource name for the message, e.g.
  // "pro.zenrobex.connecttv:id/back_btn".
  String missingId = rootView.getResources().getResourceName(id);
  // A missing view becomes an exception instead of a null or partly filled binding, so callers
  // never have to null-check the fields.
  throw new NullPointerException("Missing required view with ID: ".concat(missingId));
}
}
