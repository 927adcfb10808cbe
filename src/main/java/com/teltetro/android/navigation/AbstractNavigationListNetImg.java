/*
 * Base for drawer rows whose icon view is of type T and is filled by the subclass through
 * requestImage. Each getView call inflates a fresh row from the layout given at construction and
 * hands its icon view to requestImage. It then sets the title and colors the row from the selected
 * flag: a selected row gets the accent background with negative text, and any other row gets the
 * list background resource with normal text. In both cases the text color depends on useWhite.
 */
package com.teltetro.android.navigation;

import android.content.Context;
import android.support.annotation.DrawableRes;
import android.support.annotation.LayoutRes;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltetro.android.R;
import com.teltetro.android.RadioPagerAdapter;
import com.teltetro.android.util.AndroidColors;

public abstract class AbstractNavigationListNetImg<T extends ImageView> extends NavigationListModelWithCounter {
    @LayoutRes
    private final int layoutId;

    public AbstractNavigationListNetImg(@LayoutRes int layoutId,
                                        @DrawableRes int drawableId,
                                        String title) {
        // No pager position is given to the base row.
        super(drawableId, title, RadioPagerAdapter.NONE);
        this.layoutId = layoutId;
    }

    protected abstract void requestImage(T image);

    @Override
    public View getView(Context context, int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // convertView is ignored, so every call inflates a new row. attachToRoot is false because
        // the ListView adds the returned row itself.
        View rowView = inflater.inflate(layoutId, parent, false);

        // The layout must contain navigation_item_icon as a view assignable to T, or this
        // assignment fails at runtime.
        T view = rowView.findViewById(R.id.navigation_item_icon);
        requestImage(view);

        TextView textView = rowView.findViewById(R.id.navigation_item_title);
        textView.setText(getTitle());

        if (isSelected()) {
            rowView.setBackgroundColor(getAccentColor(context));
            textView.setTextColor(AndroidColors.getNegativeTextColor(useWhite));
        } else {
            rowView.setBackgroundColor(ContextCompat.getColor(context,R.color.list_background));
            textView.setTextColor(AndroidColors.getTextColor(useWhite));
        }

        return rowView;
    }

    protected void updateColors() {}
}
