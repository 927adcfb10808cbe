package com.teltetro.android.player;

import java.io.Serializable;

/**
 * Wrapper around the audio resource
 */

public class AudioContent implements Serializable
{

    /**
     * This stays null until it is assigned.
     */
    public PlayerService.PlaybackStatus status;
    public boolean live;
    public String url;

    /**
     * The three-argument constructor leaves content empty and sets extra.
     */
    public String content = "";
    public String extra = "";

    public AudioContent()
    {

    }

    public AudioContent(String url, String extra, boolean live)
    {
        this.url = url;
        this.live = live;
        // A null extra is stored as "", so this constructor never leaves extra null.
        this.extra = extra == null ? "" : extra;
    }

    @Override
    public String toString()
    {
        final StringBuilder builder = new StringBuilder("AudioContent{");
        builder.append("content='").append(this.content).append('\'');
        builder.append(", extra='").append(this.extra).append('\'');
        builder.append(", status=").append(this.status);
        builder.append(", live=").append(this.live);
        builder.append(", url='").append(this.url).append('\'');
        builder.append('}');
        return builder.toString();
    }
}
