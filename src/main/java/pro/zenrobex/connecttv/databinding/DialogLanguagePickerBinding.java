/*
 * Binds the language picker dialog layout: a close button, a title, and a LinearLayout container.
 * Either inflate overload loads dialog_language_picker and forwards the root to bind. bind needs
 * all three children and casts the root to LinearLayout before it builds the object, so each
 * public field is non-null once a binding exists.
 */
package pro.zenrobex.connecttv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import pro.zenrobex.connecttv.R;

public final class DialogLanguagePickerBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton languageCloseBtn;

  /**
   * Container located by id; nothing in this class adds children to it.
   */
  @NonNull
  public final LinearLayout languageList;

  @NonNull
  public final TextView languageTitle;

  private DialogLanguagePickerBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton languageCloseBtn, @NonNull LinearLayout languageList,
      @NonNull TextView languageTitle) {
    this.rootView = rootView;
    this.languageCloseBtn = languageCloseBtn;
    this.languageList = languageList;
    this.languageTitle = languageTitle;
  }

@NonNull
@Override
public LinearLayout getRoot() {
  return rootView;
}

@NonNull
public static DialogLanguagePickerBinding inflate(@NonNull LayoutInflater inflater) {
  return inflate(inflater, null, false);
}

@NonNull
public static DialogLanguagePickerBinding inflate(@NonNull LayoutInflater inflater,
    @Nullable ViewGroup parent, boolean attachToParent) {
  // Parent only supplies layout params here, and attaching happens below on request.
  // attachToParent true with a null parent fails at addView.
  View root = inflater.inflate(R.layout.dialog_language_picker, parent, false);
  if (attachToParent) {
    parent.addView(root);
  }
  return bind(root);
}

@NonNull
public static DialogLanguagePickerBinding bind(@NonNull View rootView) {
  // Look up each required child; the first one missing breaks out with its id.
  int id;
  // Checked in the order close button, list, title. The first one that is missing decides the
  // resource name in the exception.
  missingId: {
    id = R.id.language_close_btn;
    MaterialButton languageCloseBtn = ViewBindings.findChildViewById(rootView, id);
    if (languageCloseBtn == null) {
      break missingId;
    }

    id = R.id.language_list;
    LinearLayout languageList = ViewBindings.findChildViewById(rootView, id);
    if (languageList == null) {
      break missingId;
    }

    id = R.id.language_title;
    TextView languageTitle = ViewBindings.findChildViewById(rootView, id);
    if (languageTitle == null) {
      break missingId;
    }

    // A root that is not a LinearLayout throws ClassCastException at this cast.
    return new DialogLanguagePickerBinding((LinearLayout) rootView, languageCloseBtn, languageList,
        languageTitle);
  }
  String missingId = rootView.getResources().getResourceName(id);
  throw new NullPointerException("Missing required view with ID: ".concat(missingId));
}
}
