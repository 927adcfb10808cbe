/*
 * Requests and abandons audio focus for the music stream with itself as the listener, and turns
 * focus changes into calls on the application's state machine. A gain calls onAudioFocusGained, a
 * full loss calls onAudioFocusLost(true), and transient or ducking losses call
 * onAudioFocusLost(false). abandon must be called on the same instance that requested focus,
 * because AudioManager identifies the request by its listener.
 */
package com.teltetro.android.player;

import android.content.Context;
import android.media.AudioManager;
import android.support.annotation.NonNull;

import com.teltetro.android.dao.util.Ln;

public class AudioFocus implements AudioManager.OnAudioFocusChangeListener
{

    /**
     * Abandon audio focus.
     * @return true if audio focus was abandoned.
     */
    public boolean abandon(@NonNull Context context)
    {
        // Both request and abandon return false without touching focus when no AudioManager is
        // available.
        final AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if(null == am)
        {
            Ln.e("Unable to abandon audio focus: null audio manager !");
            return false;
        }
        // Only a granted result from abandonAudioFocus counts as success.
        boolean result = (AudioManager.AUDIOFOCUS_REQUEST_GRANTED == am.abandonAudioFocus(this));
        Ln.v("Audio focus abandoned: %b", result);
        return result;
    }

    public void onAudioFocusChange(int focusChange)
    {
        // Any other focus code is ignored.
        switch(focusChange)
        {
            case AudioManager.AUDIOFOCUS_GAIN:
                TeltetroApplication.getInstance().getMachine().onAudioFocusGained();
                break;

            case AudioManager.AUDIOFOCUS_LOSS:
                // Lost focus for an unbounded amount of time
                TeltetroApplication.getInstance().getMachine().onAudioFocusLost(true);
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                // Lost focus for a short time
                TeltetroApplication.getInstance().getMachine().onAudioFocusLost(false);
                break;

            // A loss that allows ducking is treated like a transient loss, not a permanent one.
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                TeltetroApplication.getInstance().getMachine().onAudioFocusLost(false);
                break;
        }
    }

    /**
     * Request audio focus.
     * @return true if audio focus was obtained.
     */
    public boolean request(@NonNull Context context)
    {
        final AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if(null == am)
        {
            Ln.e("Unable to request focus: null audio manager !");
            return false;
        }

        // AUDIOFOCUS_GAIN asks for focus of unbounded length; any result other than granted
        // returns false.
        if (AudioManager.AUDIOFOCUS_REQUEST_GRANTED == am.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN))
        {
            Ln.v("Focus gained.");
            return true;
        }
        Ln.w("Unable to obtain focus !");
        return false;
    }
}
