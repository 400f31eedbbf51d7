/*
 * Binds activity_home: its ten child views are found by id and held as typed, non-null fields, and
 * the root is kept for getRoot. inflate builds the view tree and hands the root to bind. bind
 * either returns a complete binding or throws a NullPointerException naming the first id it could
 * not find, so callers never see a partly filled binding.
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

/**
 * Holds the root LinearLayout of activity_home and its ten required children.
 */
public final class ActivityHomeBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton connectBtn;

  @NonNull
  public final MaterialButton languageBtn;

  @NonNull
  public final TextView locationDisplay;

  @NonNull
  public final MaterialButton locationPickBtn;

  @NonNull
  public final LinearLayout locationRow;

  @NonNull
  public final MaterialButton menuBtn;

  @NonNull
  public final MaterialButton refreshBtn;

  @NonNull
  public final TextView status;

  @NonNull
  public final TextView timeLeft;

  @NonNull
  public final TextView titleBrand;

  private ActivityHomeBinding(@NonNull LinearLayout rootView, @NonNull MaterialButton connectBtn,
      @NonNull MaterialButton languageBtn, @NonNull TextView locationDisplay,
      @NonNull MaterialButton locationPickBtn, @NonNull LinearLayout locationRow,
      @NonNull MaterialButton menuBtn, @NonNull MaterialButton refreshBtn, @NonNull TextView status,
      @NonNull TextView timeLeft, @NonNull TextView titleBrand) {
    this.rootView = rootView;
    this.connectBtn = connectBtn;
    this.languageBtn = languageBtn;
    this.locationDisplay = locationDisplay;
    this.locationPickBtn = locationPickBtn;
    this.locationRow = locationRow;
    this.menuBtn = menuBtn;
    this.refreshBtn = refreshBtn;
    this.status = status;
    this.timeLeft = timeLeft;
    this.titleBrand = titleBrand;
  }

@NonNull
@Override
public LinearLayout getRoot() {
  return rootView;
}

@NonNull
public static ActivityHomeBinding inflate(@NonNull LayoutInflater inflater) {
  // Same as inflating with no parent and no attaching.
  return inflate(inflater, null, false);
}

@NonNull
public static ActivityHomeBinding inflate(@NonNull LayoutInflater inflater,
    @Nullable ViewGroup parent, boolean attachToParent) {
  // attach stays false so inflate returns the layout root itself, which bind needs; when asked,
  // the root is added to parent afterwards, and parent must then be non-null.
  View root = inflater.inflate(R.layout.activity_home, parent, false);
  if (attachToParent) {
    parent.addView(root);
  }
  return bind(root);
}

@NonNull
public static ActivityHomeBinding bind(@NonNull View rootView) {
  int id;
  // Any failed lookup breaks out of this block with id set to the failing id; reaching the return
  // means all ten were found. Lookups search below rootView, not rootView itself.
  missingId: {
    id = R.id.connect_btn;
    // Each result is cast to its field's type, so a different view class under this id throws
    // ClassCastException.
    MaterialButton connectBtn = ViewBindings.findChildViewById(rootView, id);
    if (connectBtn == null) {
      break missingId;
    }

    id = R.id.language_btn;
    MaterialButton languageBtn = ViewBindings.findChildViewById(rootView, id);
    if (languageBtn == null) {
      break missingId;
    }

    id = R.id.location_display;
    TextView locationDisplay = ViewBindings.findChildViewById(rootView, id);
    if (locationDisplay == null) {
      break missingId;
    }

    id = R.id.location_pick_btn;
    MaterialButton locationPickBtn = ViewBindings.findChildViewById(rootView, id);
    if (locationPickBtn == null) {
      break missingId;
    }

    id = R.id.location_row;
    LinearLayout locationRow = ViewBindings.findChildViewById(rootView, id);
    if (locationRow == null) {
      break missingId;
    }

    id = R.id.menu_btn;
    MaterialButton menuBtn = ViewBindings.findChildViewById(rootView, id);
    if (menuBtn == null) {
      break missingId;
    }

    id = R.id.refresh_btn;
    MaterialButton refreshBtn = ViewBindings.findChildViewById(rootView, id);
    if (refreshBtn == null) {
      break missingId;
    }

    id = R.id.status;
    TextView status = ViewBindings.findChildViewById(rootView, id);
    if (status == null) {
      break missingId;
    }

    id = R.id.time_left;
    TextView timeLeft = ViewBindings.findChildViewById(rootView, id);
    if (timeLeft == null) {
      break missingId;
    }

    id = R.id.title_brand;
    TextView titleBrand = ViewBindings.findChildViewById(rootView, id);
    if (titleBrand == null) {
      break missingId;
    }

    // rootView must be a LinearLayout, or this cast throws ClassCastException.
    return new ActivityHomeBinding((LinearLayout) rootView, connectBtn, languageBtn,
        locationDisplay, locationPickBtn, locationRow, menuBtn, refreshBtn, status, timeLeft,
        titleBrand);
  }
  // Reached only after a break. getResourceName turns the id into package:type/name for the
  // message, for example pro.zenrobex.connecttv:id/status.
  String missingId = rootView.getResources().getResourceName(id);
  throw new NullPointerException("Missing required view with ID: ".concat(missingId));
}
}
