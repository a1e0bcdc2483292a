/*
 * Wraps a view tree of the item_section_row layout and keeps typed references to its two text
 * views and its LinearLayout root. Both inflate overloads end in bind. bind looks up each required
 * ID once and throws if one is absent, so a built instance never holds a null view.
 */
package online.welvinia.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import online.welvinia.android.R;

public final class ItemSectionRowBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView sectionAction;

  @NonNull
  public final TextView sectionTitle;

  private ItemSectionRowBinding(@NonNull LinearLayout rootView,
      @NonNull TextView sectionAction, @NonNull TextView sectionTitle) {
    this.rootView = rootView;
    this.sectionAction = sectionAction;
    this.sectionTitle = sectionTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemSectionRowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemSectionRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with false still lets parent supply layout params. The view is attached on the
    // next lines, so parent must be non-null whenever attachToParent is true.
    View root = inflater.inflate(R.layout.item_section_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemSectionRowBinding bind(@NonNull View rootView) {
    int id;
    // id always holds the last ID tried, so after a break it names the first missing view. For
    // example, if sectionAction is found and sectionTitle is not, the message reports
    // sectionTitle.
    missingId: {
      id = R.id.sectionAction;
      TextView sectionAction = ViewBindings.findChildViewById(rootView, id);
      if (sectionAction == null) {
        break missingId;
      }

      id = R.id.sectionTitle;
      TextView sectionTitle = ViewBindings.findChildViewById(rootView, id);
      if (sectionTitle == null) {
        break missingId;
      }

      // The root must be a LinearLayout, or this cast throws ClassCastException.
      return new ItemSectionRowBinding((LinearLayout) rootView, sectionAction, sectionTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
