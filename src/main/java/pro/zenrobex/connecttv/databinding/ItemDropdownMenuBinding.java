/*
 * Binds item_dropdown_menu, whose root is itself the only view: one TextView exposed both as the
 * root and as text1. bind does no child lookup, just a null check and a cast.
 */
package pro.zenrobex.connecttv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import pro.zenrobex.connecttv.R;

public final class ItemDropdownMenuBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  @NonNull
  public final TextView text1;

  private ItemDropdownMenuBinding(@NonNull TextView rootView, @NonNull TextView text1) {
    this.rootView = rootView;
    this.text1 = text1;
  }

@NonNull
@Override
public TextView getRoot() {
  return rootView;
}

@NonNull
public static ItemDropdownMenuBinding inflate(@NonNull LayoutInflater inflater) {
  return inflate(inflater, null, false);
}

@NonNull
public static ItemDropdownMenuBinding inflate(@NonNull LayoutInflater inflater,
    @Nullable ViewGroup parent, boolean attachToParent) {
  View root = inflater.inflate(R.layout.item_dropdown_menu, parent, false);
  if (attachToParent) {
    parent.addView(root);
  }
  return bind(root);
}

@NonNull
public static ItemDropdownMenuBinding bind(@NonNull View rootView) {
  // Explicit check, since no child lookup runs that would otherwise fail on a null root; the
  // message names the parameter.
  if (rootView == null) {
    throw new NullPointerException("rootView");
  }

  // The same view fills both fields, so text1 and getRoot refer to one TextView. A root of any
  // other type throws ClassCastException.
  return new ItemDropdownMenuBinding((TextView) rootView, (TextView) rootView);
}
}
