/*
 * Non-clickable section title row, such as the Channels label in the drawer, inflated fresh from
 * the header layout on each getView call.
 */
package com.teltetro.android.navigation;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.teltetro.android.R;
import com.teltetro.android.util.AndroidColors;

public class NavigationListModelHeader extends AbstractNavigationListModel {
    public NavigationListModelHeader(String title) {
        super(title);
    }

    public View getView(Context context, int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.navigation_list_header, parent, false);
        TextView textView = rowView.findViewById(R.id.header);
        textView.setText(getTitle());

        // When useWhite is true the text is black, otherwise white. useWhite stays true until
        // onCustomColors copies it from a color set.
        if (useWhite) {
            textView.setTextColor(Color.BLACK);
        } else {
            textView.setTextColor(Color.WHITE);
        }

        return rowView;
    }

    @Override
    public void onCustomColors(@NonNull AndroidColors colors) {
        super.onCustomColors(colors);
    }

    /**
     * Overrides the base handler, so a header tap does not even reach the base Ln.v call.
     */
    @Override
    public void onItemClicked(Context context, Navigation navigation) {
        // Nothing to do here...
    }
}
