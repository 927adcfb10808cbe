/*
 * Adapts the drawer row models to the ListView by delegating each row's view to its model's
 * getView, passing the adapter's context. Since getView is overridden, the layout passed to the
 * super constructor is not used to build rows.
 */
package com.teltetro.android.navigation;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.teltetro.android.R;

import java.util.ArrayList;

class NavigationListAdapter extends ArrayAdapter<AbstractNavigationListModel> {
    private final ArrayList<AbstractNavigationListModel> modelsArrayList;

    NavigationListAdapter(Context context, ArrayList<AbstractNavigationListModel> modelsArrayList) {
        super(context, R.layout.navigation_list_item, modelsArrayList);
        this.modelsArrayList = modelsArrayList;
    }

    @Override
    @NonNull
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        // Reads from the same list given to ArrayAdapter, so positions line up with getItem, which
        // onItemClick uses.
        return modelsArrayList.get(position).getView(getContext(), position, convertView, parent);
    }
}
