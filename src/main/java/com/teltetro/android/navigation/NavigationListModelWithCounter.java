/*
 * A navigation drawer entry that carries an optional icon resource and a pager position. Clicking
 * it asks the given Navigation to move its pager to that position. getView builds the row from the
 * navigation_list_item layout, filling in the icon, the title, the text colour and a background
 * that depends on the selection state held by the base class.
 */
package com.teltetro.android.navigation;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltetro.android.R;
import com.teltetro.android.RadioPagerAdapter;

/**
 * {@link AbstractNavigationListModel} for simple action
 */
public class NavigationListModelWithCounter extends AbstractNavigationListModel 
{
    /**
     * -1 is the "no icon" marker that getView checks; any other value is passed to
     * setImageResource as a drawable id.
     */
    private int     icon = -1;
    private int     pagerPosition = RadioPagerAdapter.NONE;


    public NavigationListModelWithCounter(int icon, String title, int positionInPager)
    {
        super(title);
        this.icon = icon;
        this.pagerPosition = positionInPager;
    }
    public int getIcon()
    {
        return icon;
    }
    public void setIcon(int icon)
    {
        this.icon = icon;
    }
    public int getPagerIndex()
    {
        return pagerPosition;
    }
    @Override
    public void onItemClicked(Context context, Navigation navigation)
    {
        // A null Navigation turns the click into a no-op.
        if(navigation!=null)
        	navigation.setPagerPosition(pagerPosition);
    }
    @Override
    public View getView(Context context, int position, View convertView, ViewGroup parent) 
    {
        // Inflate the layout
        LayoutInflater    inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on each call; attachToRoot is false, so the list adds the row to
        // the parent itself.
        convertView = inflater.inflate(R.layout.navigation_list_item, parent, false);
        ImageView icon = (ImageView) convertView.findViewById(R.id.navigation_item_icon);
        TextView title = (TextView) convertView.findViewById(R.id.navigation_item_title);
        
        // Setting the image resource
        if (-1 == this.icon)
        {
            // INVISIBLE rather than GONE keeps the icon's space in the row layout.
            icon.setVisibility(View.INVISIBLE);
        }
        else
        {
            icon.setImageResource(this.icon);
            icon.setVisibility(View.VISIBLE);
        }
        // Setting the text
        title.setText(getTitle());
        // The useWhite flag comes from the base class and picks white or black title text.
        if(useWhite)
        	title.setTextColor(Color.WHITE);
        else
        	title.setTextColor(Color.BLACK);
        
        // Selected rows take the accent colour; all others take the list_background colour
        // resource.
        if(isSelected())
        	convertView.setBackgroundColor(getAccentColor(context));
        else
        	convertView.setBackgroundColor(ContextCompat.getColor(context,R.color.list_background));
        return convertView;
    }

}
