/*
 * Gives typed access to the history screen's views. inflate builds activity_history with no parent
 * and passes the root to bind, which casts it to LinearLayout and looks up the two delete buttons,
 * the search box and the list by id once, so later reads are plain field loads. HistoryActivity
 * hands getRoot to setContentView and wires its listeners through the public fields.
 */
package com.jallevel.textscanner.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import com.jallevel.textscanner.R;

/** Hand-written in the shape that the view binding generator gives for activity_history.xml. */
public final class ActivityHistoryBinding implements ViewBinding {
  @NonNull private final LinearLayout rootView;
  @NonNull public final Button btnDeleteAll;
  @NonNull public final Button btnDeleteSelected;
  @NonNull public final EditText etSearch;
  @NonNull public final RecyclerView recyclerView;

  private ActivityHistoryBinding(@NonNull LinearLayout rootView, @NonNull Button btnDeleteAll, @NonNull Button btnDeleteSelected, @NonNull EditText etSearch, @NonNull RecyclerView recyclerView) {
    this.rootView = rootView;
    this.btnDeleteAll = btnDeleteAll;
    this.btnDeleteSelected = btnDeleteSelected;
    this.etSearch = etSearch;
    this.recyclerView = recyclerView;
  }

  @Override @NonNull public LinearLayout getRoot() { return rootView; }

  @NonNull public static ActivityHistoryBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent and attachToParent false the root comes back detached; setContentView
    // attaches it later.
    return bind(inflater.inflate(R.layout.activity_history, null, false));
  }

  @NonNull public static ActivityHistoryBinding bind(@NonNull View root) {
    return new ActivityHistoryBinding((LinearLayout) root, root.findViewById(R.id.btnDeleteAll), root.findViewById(R.id.btnDeleteSelected), root.findViewById(R.id.etSearch), root.findViewById(R.id.recyclerView));
  }
}
