/*
 * Wraps the support options dialog layout in a typed object holding a close button, two further
 * buttons and a title under a LinearLayout root. Both inflate overloads load
 * dialog_support_options and hand the root to bind. bind looks up each of the four children by id
 * and builds the binding only if all are found; otherwise it throws. The fields are final and set
 * once in the private constructor, so they never change after binding.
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

public final class DialogSupportOptionsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton supportCloseBtn;

  @NonNull
  public final MaterialButton supportSiteBtn;

  @NonNull
  public final MaterialButton supportTelegramBtn;

  @NonNull
  public final TextView supportTitle;

  /**
   * Reached only from bind, after all four lookups have succeeded.
   */
  private DialogSupportOptionsBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton supportCloseBtn, @NonNull MaterialButton supportSiteBtn,
      @NonNull MaterialButton supportTelegramBtn, @NonNull TextView supportTitle) {
    this.rootView = rootView;
    this.supportCloseBtn = supportCloseBtn;
    this.supportSiteBtn = supportSiteBtn;
    this.supportTelegramBtn = supportTelegramBtn;
    this.supportTitle = supportTitle;
  }

@NonNull
@Override
public LinearLayout getRoot() {
  return rootView;
}

/**
 * With no parent, the root's layout attributes produce no parent-specific layout params at this
 * point.
 */
@NonNull
public static DialogSupportOptionsBinding inflate(@NonNull LayoutInflater inflater) {
  return inflate(inflater, null, false);
}

@NonNull
public static DialogSupportOptionsBinding inflate(@NonNull LayoutInflater inflater,
    @Nullable ViewGroup parent, boolean attachToParent) {
  View root = inflater.inflate(R.layout.dialog_support_options, parent, false);
  // Keeps one flow for both cases: inflate detached, add only if asked, then bind. A null parent
  // with attachToParent true fails here.
  if (attachToParent) {
    parent.addView(root);
  }
  return bind(root);
}

@NonNull
public static DialogSupportOptionsBinding bind(@NonNull View rootView) {
  // Look up each required child; the first one missing breaks out with its id.
  int id;
  // If support_site_btn is missing, for example, the close button was already found. At the break,
  // id holds R.id.support_site_btn, and that name goes into the message.
  missingId: {
    id = R.id.support_close_btn;
    MaterialButton supportCloseBtn = ViewBindings.findChildViewById(rootView, id);
    if (supportCloseBtn == null) {
      break missingId;
    }

    id = R.id.support_site_btn;
    MaterialButton supportSiteBtn = ViewBindings.findChildViewById(rootView, id);
    if (supportSiteBtn == null) {
      break missingId;
    }

    id = R.id.support_telegram_btn;
    MaterialButton supportTelegramBtn = ViewBindings.findChildViewById(rootView, id);
    if (supportTelegramBtn == null) {
      break missingId;
    }

    id = R.id.support_title;
    TextView supportTitle = ViewBindings.findChildViewById(rootView, id);
    if (supportTitle == null) {
      break missingId;
    }

    return new DialogSupportOptionsBinding((LinearLayout) rootView, supportCloseBtn, supportSiteBtn,
        supportTelegramBtn, supportTitle);
  }
  // Reached only through a break, with id holding the id whose lookup returned null.
  String missingId = rootView.getResources().getResourceName(id);
  throw new NullPointerException("Missing required view with ID: ".concat(missingId));
}
}
