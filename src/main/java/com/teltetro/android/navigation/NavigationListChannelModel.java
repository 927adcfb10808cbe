/*
 * A drawer row for one channel. Its icon is the channel image, loaded into a NetworkImageView by
 * channel id, and clicking the row asks the channel manager to make this channel current. The
 * selected highlight comes from updateSelected, which Navigation's buildList calls with the
 * current channel's id.
 */
package com.teltetro.android.navigation;

import android.content.Context;

import com.android.volley.toolbox.NetworkImageView;
import com.teltetro.android.R;
import com.teltetro.android.bo.Channel;
import com.teltetro.android.channels.IChannelsCallback;
import com.teltetro.android.dao.util.ImageHelper;
import com.teltetro.android.dao.util.Ln;
import com.teltetro.android.player.TeltetroApplication;

import java.util.Collection;

public class NavigationListChannelModel extends AbstractNavigationListNetImg<NetworkImageView> {
    protected final Channel channel;

    public NavigationListChannelModel(String title, Channel channel) {
        // The icon is loaded by requestImage into the layout's NetworkImageView, so -1 is passed
        // as the drawable id.
        super(R.layout.navigation_list_channel_item, -1, title);
        this.channel = channel;
    }

    @Override
    public void onItemClicked(Context context, Navigation navigation) {
        if(null == navigation) return;
        if(null == navigation.getActivity()) return;
        if(null == navigation.getActivity().getSApplication()) return;
        // The success callback is empty, so this click does not refresh the drawer itself; only a
        // failure is reported.
        TeltetroApplication.getInstance().getChannelManager().setCurrentChannel(context, channel, new IChannelsCallback() {
            @Override
            public void onChannels(Collection<Channel> channels, Channel current) {

            }

            @Override
            public void onError(String errorMessage) {
                Ln.e("Error setting %s: %s", channel, errorMessage);
            }
        });
    }

    @Override
    public void requestImage(NetworkImageView view) {
        ImageHelper.loadChannelImage(view, channel.getChannelId());
    }

    void updateSelected(long channelId) {
        if(null != channel) {
            // Selection is by id equality, so exactly the row whose channel id matches is
            // highlighted.
            setSelected(channelId == channel.getChannelId());
        }
    }
}
