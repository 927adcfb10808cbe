/*
 * Vertical layout made of a title row followed by one view per item. Subclasses build each row in
 * buildItemViews. updateContent replaces all rows and fills the title from a plurals resource
 * using the shown count and the total. When there is nothing to show, it hides the whole view.
 */
package com.teltetro.android.ui;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teltetro.android.R;
import com.teltetro.android.bo.IWithId;
import com.teltetro.android.util.AndroidColors;

import java.util.Collection;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A vertical layout made of:
 *    - title
 *    - list of items
 */
public abstract class AbstractTitledItemList<T extends IWithId> extends LinearLayout {
  /**
   * Shared by all list instances, so every row gets a distinct id in the process; the first id
   * handed out is 1.
   */
  protected static final AtomicInteger VIEW_ID_COUNTER = new AtomicInteger();
  private TextView title;
  /**
   * Plurals resource chosen by the shown item count and formatted with that count and the total.
   */
  private final int pluralResourceId;

  public AbstractTitledItemList(Context context, AttributeSet attrs, int pluralResourceId) {
    super(context, attrs);
    this.pluralResourceId = pluralResourceId;
    _initialize(context);
  }

  public AbstractTitledItemList(Context context, int pluralResourceId) {
    super(context);
    this.pluralResourceId = pluralResourceId;
    _initialize(context);
  }

  private void _initialize(Context context) {
    setOrientation(VERTICAL);
    LayoutInflater.from(context).inflate(R.layout.titled_item_list, this, true);
    title = (TextView) findViewById(R.id.titled_list_title);
  }

  protected abstract View buildItemViews(@NonNull Context context, @NonNull AndroidColors colors, T item);

  public void updateContent(@NonNull final AndroidColors colors, Collection<T> items, int totalCount) {
    if (items != null && !items.isEmpty()) {
      // The quantity and the first argument are the number of items shown, and the second argument
      // is totalCount. For example, 3 items out of 12 select the plural for 3, formatted with 3
      // and 12.
      title.setText(getResources().getQuantityString(pluralResourceId, items.size(), items.size(), totalCount));
      title.setVisibility(VISIBLE);
      setVisibility(VISIBLE);

      // Remove previous items (keep the title) and create layout parameters
      removeViews(1, this.getChildCount() - 1);
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      // Every row except the first gets a top margin of defaultPadding, so there is no extra gap
      // under the title.
      params.setMargins(0, getResources().getDimensionPixelSize(R.dimen.defaultPadding), 0, 0);

      // Add each elements
      boolean first = true;
      for (T item : items) {
        View toAdd = buildItemViews(getContext(), colors, item);
        // addAndGet yields 1, 2, 3 and so on across all lists.
        int id = VIEW_ID_COUNTER.addAndGet(1);
        toAdd.setId(id);
        if (first) {
          addView(toAdd);
          first = false;
        } else {
          addView(toAdd, params);
        }
      }
    } else {
      // An empty or null collection leaves the old rows in place but hides the whole view.
      title.setVisibility(GONE);
      title.setText(getResources().getQuantityString(pluralResourceId, 0, 0));
      setVisibility(GONE);
    }
  }
}
