/*
 * The header row of the navigation drawer. getView inflates the top layout, picks the title colour
 * from the base class's useWhite flag and paints the background with the primary colour. It keeps
 * the logo view in a field and registers itself as the channel callback. When the channels arrive,
 * onChannels loads the current channel's image into that stored view. Clicking the header does
 * nothing.
 */
package com.teltetro.android.navigation;

import android.content.Context;
import android.support.annotation.UiThread;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.teltetro.android.R;
import com.teltetro.android.bo.Channel;
import com.teltetro.android.channels.IChannelsCallback;
import com.teltetro.android.dao.util.ImageHelper;
import com.teltetro.android.dao.util.Ln;
import com.teltetro.android.player.TeltetroApplication;
import com.teltetro.android.util.AndroidColors;

import java.util.Collection;

public class NavigationTopModel extends AbstractNavigationListModel implements IChannelsCallback
{
    /**
     * Written by each getView and read by updateLogo; it stays null until the first getView, then
     * refers to the most recently inflated header.
     */
    private NetworkImageView logo;

    public NavigationTopModel(String title)
    {
        super(title);
    }

    @Override
    public View getView(Context context, int position, View convertView, ViewGroup parent)
    {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        convertView = inflater.inflate(R.layout.navigation_list_top, parent, false);
        logo = (NetworkImageView) convertView.findViewById(R.id.logo);
        TextView title = (TextView) convertView.findViewById(R.id.title);
        title.setTextColor(AndroidColors.getNegativeTextColor(useWhite));

        title.setText(getTitle());
        LinearLayout topBackground=(LinearLayout)convertView.findViewById(R.id.top_background);
        topBackground.setBackgroundColor(getPrimaryColor(context));

        // Updating the logo from IChannelCallback...
        TeltetroApplication.getInstance().getChannelManager().getChannels(context, this);
        return convertView;
    }

    
	/**
	 * Only the current channel is used; the list of available channels is ignored.
	 */
	public void onChannels(Collection<Channel> availableChannels, Channel currentChannel)
	{
		this.updateLogo(currentChannel);	
	}
	/**
	 * Errors are only logged, so no channel image is loaded.
	 */
	public void onError(String err)
	{
		Ln.w("Error getting current channel: %s", err);
	}
	@UiThread
	public void updateLogo(Channel currentChannel)
	{ 
	    // Either guard makes the call a no-op: there is no current channel, or no header has been
	    // inflated yet.
	    if (currentChannel == null)
	        return;
	
	    if (logo == null)
	        return;
	    ImageHelper.loadChannelImage(logo, currentChannel.getChannelId());
	}
	@Override
	public void onItemClicked(Context context, Navigation navigation) {
		
	}
}
