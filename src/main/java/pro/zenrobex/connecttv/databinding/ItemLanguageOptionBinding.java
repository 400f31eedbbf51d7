/*
 * Binds one language row from item_language_option: a flag image, a selected-marker image and a
 * title text under a LinearLayout root. Each inflate overload loads the layout and passes its root
 * to bind. bind requires all three children and throws NullPointerException naming the first one
 * missing. Each inflate call creates new views, so a binding is tied to the one row it was built
 * from.
 */
package pro.zenrobex.connecttv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import pro.zenrobex.connecttv.R;

public final class ItemLanguageOptionBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView langFlag;

  @NonNull
  public final ImageView langSelected;

  @NonNull
  public final TextView langTitle;

  private ItemLanguageOptionBinding(@NonNull LinearLayout rootView, @NonNull ImageView langFlag,
      @NonNull ImageView langSelected, @NonNull TextView langTitle) {
    this.rootView = rootView;
    this.langFlag = langFlag;
    this.langSelected = langSelected;
    this.langTitle = langTitle;
  }

@NonNull
@Override
public LinearLayout getRoot() {
  return rootView;
}

@NonNull
public static ItemLanguageOptionBinding inflate(@NonNull LayoutInflater inflater) {
  return inflate(inflater, null, false);
}

@NonNull
public static ItemLanguageOptionBinding inflate(@NonNull LayoutInflater inflater,
    @Nullable ViewGroup parent, boolean attachToParent) {
  // Same pattern as the other bindings: the parent supplies layout params, attaching happens only
  // on request, and a null parent with attachToParent true fails at addView.
  View root = inflater.inflate(R.layout.item_language_option, parent, false);
  if (attachToParent) {
    parent.addView(root);
  }
  return bind(root);
}

@NonNull
public static ItemLanguageOptionBinding bind(@NonNull View rootView) {
  // Look up each required child; the first one missing breaks out with its id.
  int id;
  // Order is flag, selected marker, title. A row lacking only lang_title, for instance, passes the
  // first two lookups and fails with lang_title in the message.
  missingId: {
    id = R.id.lang_flag;
    ImageView langFlag = ViewBindings.findChildViewById(rootView, id);
    if (langFlag == null) {
      break missingId;
    }

    id = R.id.lang_selected;
    ImageView langSelected = ViewBindings.findChildViewById(rootView, id);
    if (langSelected == null) {
      break missingId;
    }

    id = R.id.lang_title;
    TextView langTitle = ViewBindings.findChildViewById(rootView, id);
    if (langTitle == null) {
      break missingId;
    }

    // The cast requires the row root to be a LinearLayout; any other root type throws
    // ClassCastException.
    return new ItemLanguageOptionBinding((LinearLayout) rootView, langFlag, langSelected,
        langTitle);
  }
  // Only reached after a break, when id still holds the id of the child that was not found.
  String missingId = rootView.getResources().getResourceName(id);
  throw new NullPointerException("Missing required view with ID: ".concat(missingId));
}
}
