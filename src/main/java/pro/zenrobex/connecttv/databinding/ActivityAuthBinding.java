/*
 * Finds the ten child views of activity_auth by id and keeps them as typed, non-null fields for
 * the screen's code. inflate builds the layout and passes its root to bind. bind finds each child
 * in turn and either builds the binding through the private constructor or throws, so no binding
 * exists with a view missing. All fields are final and set once.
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
import com.google.android.material.textfield.TextInputEditText;

import pro.zenrobex.connecttv.R;

/**
 * Binds activity_auth: a LinearLayout root and its ten required children.
 */
public final class ActivityAuthBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton back;

  @NonNull
  public final TextInputEditText email;

  @NonNull
  public final MaterialButton forgotBtn;

  @NonNull
  public final MaterialButton languageBtn;

  @NonNull
  public final ProgressBar loading;

  @NonNull
  public final TextInputEditText password;

  @NonNull
  public final MaterialButton submit;

  @NonNull
  public final MaterialButton supportBtn;

  @NonNull
  public final MaterialButton switchBtn;

  @NonNull
  public final TextView title;

  /**
   * Private: only bind calls it, and only after every lookup has returned a view.
   */
  private ActivityAuthBinding(@NonNull LinearLayout rootView, @NonNull MaterialButton back,
      @NonNull TextInputEditText email, @NonNull MaterialButton forgotBtn,
      @NonNull MaterialButton languageBtn, @NonNull ProgressBar loading,
      @NonNull TextInputEditText password, @NonNull MaterialButton submit,
      @NonNull MaterialButton supportBtn, @NonNull MaterialButton switchBtn,
      @NonNull TextView title) {
    this.rootView = rootView;
    this.back = back;
    this.email = email;
    this.forgotBtn = forgotBtn;
    this.languageBtn = languageBtn;
    this.loading = loading;
    this.password = password;
    this.submit = submit;
    this.supportBtn = supportBtn;
    this.switchBtn = switchBtn;
    this.title = title;
  }

@NonNull
@Override
public LinearLayout getRoot() {
  return rootView;
}

@NonNull
public static ActivityAuthBinding inflate(@NonNull LayoutInflater inflater) {
  // With no parent, the root gets no layout params from one and is attached to nothing.
  return inflate(inflater, null, false);
}

@NonNull
public static ActivityAuthBinding inflate(@NonNull LayoutInflater inflater,
    @Nullable ViewGroup parent, boolean attachToParent) {
  // Inflating with attach false returns the layout's own root rather than the parent, and bind
  // needs that root. The parent still supplies layout params, and the root is added by hand.
  // attachToParent true needs a non-null parent.
  View root = inflater.inflate(R.layout.activity_auth, parent, false);
  if (attachToParent) {
    parent.addView(root);
  }
  return bind(root);
}

@NonNull
public static ActivityAuthBinding bind(@NonNull View rootView) {
  // Look up each required child; the first one missing breaks out with its id.
  int id;
  // A full pass returns from inside the labeled block, so the lines after it run only after a
  // break, with id holding the failed lookup. findChildViewById searches the views below rootView,
  // not rootView itself.
  missingId: {
    id = R.id.back;
    // The result is cast to the field's type, so a view of another class under this id throws
    // ClassCastException instead of breaking out.
    MaterialButton back = ViewBindings.findChildViewById(rootView, id);
    if (back == null) {
      break missingId;
    }

    id = R.id.email;
    TextInputEditText email = ViewBindings.findChildViewById(rootView, id);
    if (email == null) {
      break missingId;
    }

    id = R.id.forgot_btn;
    MaterialButton forgotBtn = ViewBindings.findChildViewById(rootView, id);
    if (forgotBtn == null) {
      break missingId;
    }

    id = R.id.language_btn;
    MaterialButton languageBtn = ViewBindings.findChildViewById(rootView, id);
    if (languageBtn == null) {
      break missingId;
    }

    id = R.id.loading;
    ProgressBar loading = ViewBindings.findChildViewById(rootView, id);
    if (loading == null) {
      break missingId;
    }

    id = R.id.password;
    TextInputEditText password = ViewBindings.findChildViewById(rootView, id);
    if (password == null) {
      break missingId;
    }

    id = R.id.submit;
    MaterialButton submit = ViewBindings.findChildViewById(rootView, id);
    if (submit == null) {
      break missingId;
    }

    id = R.id.support_btn;
    MaterialButton supportBtn = ViewBindings.findChildViewById(rootView, id);
    if (supportBtn == null) {
      break missingId;
    }

    id = R.id.switch_btn;
    MaterialButton switchBtn = ViewBindings.findChildViewById(rootView, id);
    if (switchBtn == null) {
      break missingId;
    }

    id = R.id.title;
    TextView title = ViewBindings.findChildViewById(rootView, id);
    if (title == null) {
      break missingId;
    }

    // The root must be a LinearLayout; any other type throws ClassCastException here even when all
    // ten children were found.
    return new ActivityAuthBinding((LinearLayout) rootView, back, email, forgotBtn, languageBtn,
        loading, password, submit, supportBtn, switchBtn, title);
  }
  // Lookups run in field order, so with both back and title missing, the message names back, as
  // pro.zenrobex.connecttv:id/back.
  String missingId = rootView.getResources().getResourceName(id);
  throw new NullPointerException("Missing required view with ID: ".concat(missingId));
}
}
