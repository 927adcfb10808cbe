/*
 * Displays a podcast element with a play control that starts audio playback through the
 * application, and an action button that plays the element's videocast. Video playback fetches the
 * remote config asynchronously, builds the videocast URL from it and hands that URL to the
 * PodcastActivity given through setPodcastActivity. Listen-status notifications are reposted to
 * the handler before the displayed element is refreshed.
 */
package com.teltetro.android.ui.element;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.View;

import com.teltetro.android.DialogHelper;
import com.teltetro.android.PodcastActivity;
import com.teltetro.android.R;
import com.teltetro.android.bo.ProgramElement;
import com.teltetro.android.bo.VideocastStatus;
import com.teltetro.android.config.IConfigReceiver;
import com.teltetro.android.config.UrlBuilder;
import com.teltetro.android.config.bo.RemoteConfig;
import com.teltetro.android.dao.util.Ln;
import com.teltetro.android.player.LocalPodcastInfo;
import com.teltetro.android.player.TeltetroApplication;
import com.teltetro.android.ui.IPlayPodcastListener;
import com.teltetro.android.util.AndroidColors;

public class PodcastLayout extends AbstractElementLayout implements LocalPodcastInfo.PodcastStatusChangeListener {

  private PodcastActivity podcastActivity;

  public PodcastLayout(Context context) {
    super(context);
  }

  public PodcastLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  /**
   * The parent's initialisation runs first so its setup is in place before the play control and
   * action button are configured here.
   */
  @Override
  public void _initialize(Context context) {
    super._initialize(context);

    play.setVisibility(View.VISIBLE);
    play.setListener(new IPlayPodcastListener() {
        @Override
        public void onPlayPodcast() {
          startPodcastPlayback();
        }
    });

    actionButton.setText(getResources().getString(R.string.watch_videocast));
    actionButton.setOnClickListener (new View.OnClickListener() {
      @Override
      public void onClick(final View view) {
        startVideoPlayback();
      }
    });

  }

  @Override
  public void displayRetrievalError() {
      DialogHelper.showError(getContext(), R.string.err_retrieve_podcast);
  }

  /**
   * Returns false for a null element; otherwise requires a positive videocast id, a non-private
   * element and status VISIBLE_AND_DOWNLOADABLE.
   */
  protected boolean hasVideocast() {
    return currentElement != null
        && currentElement.getVideocastId() > 0
        && !currentElement.isPrivate()
        && VideocastStatus.VISIBLE_AND_DOWNLOADABLE.equals(currentElement.getVideocastStatus());
  }

  /**
   * The refresh is posted to the handler rather than run in place. The id is compared with the
   * broadcast id of whatever element is current when the runnable runs, so notifications for other
   * elements are ignored.
   */
  @Override
  public void podcastListenStatusChanged(final long elementId) {

    handler.post(new Runnable() {
      @Override
      public void run() {
        if (currentElement != null && elementId == currentElement.getBroadcastId()) {
          updateListenStatus(currentElement);
        }
      }
    });
  }

  public void setPodcastActivity(PodcastActivity podcastActivity) {
    this.podcastActivity = podcastActivity;
  }

  /**
   * Passes the element's podcast duration and broadcast title along with the element; a null
   * element only logs a warning.
   */
  private void startPodcastPlayback() {
    if (currentElement == null) {
      Ln.w("Unable to start playback : no current element !");
    } else {
      if (Ln.isDebugEnabled()) {
        Ln.d("Request for podcast playback %s", currentElement);
      }
      TeltetroApplication.getInstance().startMediaPlayback(
          currentElement, currentElement.getPodcastDuration(), currentElement.getBroadcastTitle()
      );
    }
  }

  /**
   * Checks run in order: no element, private element, then no videocast, and each only logs.
   * hasVideocast also rejects private elements, so the private branch just gives a more specific
   * log line.
   */
  protected void startVideoPlayback() {
    if (currentElement == null) {
      Ln.w("Unable to start videocast : no current element !");
    } else if (currentElement.isPrivate()) {
      Ln.w("Playback disallowed for private %s", currentElement);
    } else if (!hasVideocast()) {
      Ln.w("No videocast for element %s", currentElement);
    } else {
        // The config arrives asynchronously. The element is kept at click time, so the callback
        // plays the video clicked even if the layout has since been cleared or rebound.
        final ProgramElement element = currentElement;
        TeltetroApplication.getInstance().getConfigProvider().getConfig( new IConfigReceiver() {
        @Override
        public void onConfig(@NonNull RemoteConfig config) {
          String videocastUrl = new UrlBuilder(config).buildVideocastDownloadUrl(element.getVideocastId());
          // podcastActivity is read when the config arrives, not at click time, so it has to be
          // set before the config callback runs.
          if (podcastActivity == null) {
            Ln.e("Unable to play video %s: No podcast activity set !", videocastUrl);
          } else {
            podcastActivity.startPlayback(videocastUrl);
          }
        }

        @Override
        public void onConfigError(@NonNull String error) {
            DialogHelper.showError(getContext(), "Unable to start video playback:"+error);
        }
      });
    }
  }

  /**
   * Shows the button for a positive videocast id with status VISIBLE_AND_DOWNLOADABLE. Privacy is
   * not checked here; startVideoPlayback rejects private elements when clicked.
   */
  @Override
  protected void updateActionButton(ProgramElement element) {
    super.updateActionButton(element);
    // For a null element the button keeps whatever visibility the parent's update gave it.
    if (element == null) {
      return;
    }
    Ln.w( "VideocastId="+element.getVideocastId()+"state="+element.getVideocastStatus());
    if (element.getVideocastId() > 0
        && VideocastStatus.VISIBLE_AND_DOWNLOADABLE.equals(element.getVideocastStatus())) {
      actionButton.setVisibility(View.VISIBLE);
    } else {
      actionButton.setVisibility(View.GONE);
    }
  }

  @Override
  public void updateGuiInUiThread(@NonNull RemoteConfig config, ProgramElement element) {
    super.updateGuiInUiThread(config, element);
    if(timeAndDuration!=null)
      timeAndDuration.setVisibility(View.VISIBLE);
    // Recolours the action button from the config's customization on every GUI update.
    AndroidColors colors = new AndroidColors(getContext(), config.getCustomization());
    colors.setColor(actionButton);
  }
}
