/*
 * Gives typed access to one history row: inflate builds item_history against the given parent, and
 * bind casts the root to LinearLayout and resolves the checkbox, date, language and text views by
 * id. HistoryActivityTest reads these through a view holder's binding, clicking cbSelect to mark a
 * row for deletion.
 */
package com.jallevel.textscanner.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import com.jallevel.textscanner.R;

/** Hand-written in the shape that the view binding generator gives for item_history.xml. */
public final class ItemHistoryBinding implements ViewBinding {
  @NonNull private final LinearLayout rootView;
  @NonNull public final CheckBox cbSelect;
  /**
   * HistoryActivityTest expects the saved timestamp formatted as a medium date with a short time.
   */
  @NonNull public final TextView tvDate;
  @NonNull public final TextView tvLanguage;
  @NonNull public final TextView tvText;

  private ItemHistoryBinding(@NonNull LinearLayout rootView, @NonNull CheckBox cbSelect, @NonNull TextView tvDate, @NonNull TextView tvLanguage, @NonNull TextView tvText) {
    this.rootView = rootView;
    this.cbSelect = cbSelect;
    this.tvDate = tvDate;
    this.tvLanguage = tvLanguage;
    this.tvText = tvText;
  }

  @Override @NonNull public LinearLayout getRoot() { return rootView; }

  @NonNull public static ItemHistoryBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_history, parent, false);
    // parent must be non-null when attachToParent is true.
    if (attachToParent) parent.addView(root);
    return bind(root);
  }

  @NonNull public static ItemHistoryBinding bind(@NonNull View root) {
    return new ItemHistoryBinding((LinearLayout) root, root.findViewById(R.id.cbSelect), root.findViewById(R.id.tvDate), root.findViewById(R.id.tvLanguage), root.findViewById(R.id.tvText));
  }
}
