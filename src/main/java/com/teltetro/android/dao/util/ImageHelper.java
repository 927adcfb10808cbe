package com.teltetro.android.dao.util;

import android.support.annotation.DrawableRes;
import android.view.View;
import android.widget.ImageView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.teltetro.android.R;
import com.teltetro.android.config.AbstractUrlReceiver;
import com.teltetro.android.config.IConfigReceiver;
import com.teltetro.android.config.bo.RemoteConfig;
import com.teltetro.android.event.WorkIndicator;
import com.teltetro.android.player.TeltetroApplication;
import com.teltetro.android.ui.Animations;
import com.teltetro.android.ui.NetworkCircleImageView;

import java.io.Serializable;

public final class ImageHelper {

  /**
   * Constant names become the last path segment of the URL through string concatenation, so
   * renaming one changes the URLs requested.
   */
  public enum Type {
    image, itunes, medium
  }

  /**
   * Constant names appear verbatim as a path segment, "grouop" included.
   */
  public enum Imaged {
    broadcast, channel, emission, grouop, user, guest, sharedDoc
  }

  @DrawableRes
  public static final int DEFAULT_USER_IMAGE = R.drawable.ic_user;

  @DrawableRes
  public static final int DEFAULT_IMAGE = R.drawable.ic_transparent;

  private ImageHelper() {
  }


  public static String buildImageUrl(String platform, Imaged imaged, Type type, Serializable id) {
    return "https://" + platform + "/attachments/images" + "/" + imaged + "/" + id + "/" + type + ".png";
  }

  /**
   * Every path through the listener that finishes the load calls stopWorking(url), which pairs
   * with the startWorking(url) in the circle-view loadImage.
   */
  private static ImageLoader.ImageListener buildListener(final ImageView image, final String url, final @DrawableRes int defaultImage) {
    return new ImageLoader.ImageListener() {

      @Override
      public void onErrorResponse(VolleyError error) {
        // On failure the default image is shown and the view is made visible, so a view hidden
        // before loading does not stay empty.
        image.setImageResource(defaultImage);
        image.setVisibility(View.VISIBLE);
        Ln.w("Error loading image at %s: %s", url, error.getMessage());
        Animations.fadeIn(image);
        WorkIndicator.instance().stopWorking(url);
      }

      @Override
      public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
        // A bitmap ends the work whether it came immediately from the cache or later from the
        // network.
        if (response.getBitmap() != null) {
          image.setImageBitmap(response.getBitmap());
        } else {
          image.setImageResource(defaultImage);
          Ln.w("No bitmap available at %s, using default", response.getRequestUrl());
          // An immediate answer is followed by the real load's, which ends the work.
          if (isImmediate)
            return;
        }
        Animations.fadeIn(image);
        WorkIndicator.instance().stopWorking(url);
      }

    };
  }

  /**
   * Without a config nothing is loaded. The platform comes straight from the given config instead
   * of the config provider.
   */
  public static void loadBroadcastImage(RemoteConfig config, NetworkImageView image, long broadcastId) {
    if (config == null) {
      Ln.e("Unable to load broadcast %d image: Null config", broadcastId);
      return;
    }
    loadImage(image, buildImageUrl(config.getPlatform(), Imaged.broadcast, Type.image, broadcastId),
            DEFAULT_IMAGE);
  }

  public static void loadBroadcastImage(final NetworkImageView image, final long broadcastId) {
    TeltetroApplication.getInstance().getConfigProvider().getConfig(new IConfigReceiver() {

      @Override
      public void onConfigError(String ex) {
        Ln.e("Unable to load broadcast %d image: %s", broadcastId, ex);
      }

      @Override
      public void onConfig(RemoteConfig config) {
        loadBroadcastImage(config, image, broadcastId);
      }
    });
  }

  /**
   * Same as loadChannelMediumImage but with the broadcast segment; AbstractUrlReceiver hands over
   * the platform value as platformUrl.
   */
  public static void loadBroadcastMediumImage(final NetworkImageView image, final long broadcastId) {
    TeltetroApplication
		.getInstance()
		.getConfigProvider()
		.getConfig(new AbstractUrlReceiver("Unable to get broadcast " + broadcastId + " medium image") {

		  @Override
		  public void onPlatformUrl(String platformUrl) {
			String url = buildImageUrl(platformUrl, Imaged.broadcast, Type.medium, broadcastId);
			loadImage(image, url, DEFAULT_IMAGE);
		  }

		});
  }

  public static void loadChannelImage(final NetworkImageView image, final long channelId) {
    TeltetroApplication
		.getInstance()
		.getConfigProvider()
		.getConfig(new AbstractUrlReceiver("Unable to get channel " + channelId + " image") {

		  @Override
		  public void onPlatformUrl(String platformUrl) {
			loadChannelImage(image, platformUrl, channelId);
		  }
		});
  }

  /**
   * Lets callers that already have the platform skip the config lookup.
   */
  public static void loadChannelImage(NetworkImageView image, String platformUrl, long channelId) {
    loadImage(image, buildImageUrl(platformUrl, Imaged.channel, Type.image, channelId), DEFAULT_IMAGE);
  }

  public static void loadChannelMediumImage(final NetworkImageView image, final long channelId) {
    TeltetroApplication
		.getInstance()
		.getConfigProvider()
		.getConfig(new AbstractUrlReceiver("Unable to get channel " + channelId + " medium image") {

		  @Override
		  public void onPlatformUrl(String platformUrl) {
			String url = buildImageUrl(platformUrl, Imaged.channel, Type.medium, channelId);
			loadImage(image, url, DEFAULT_IMAGE);
		  }

		});
  }

  /**
   * Emission images are requested with Type.medium, so their file name is medium.png.
   */
  public static void loadEmissionImage(final NetworkImageView image, final long emissionId) {
    TeltetroApplication
		.getInstance()
		.getConfigProvider()
		.getConfig(new AbstractUrlReceiver("Unable to get emission " + emissionId + " image") {

		  @Override
		  public void onPlatformUrl(String platformUrl) {
			String url = buildImageUrl(platformUrl, Imaged.emission, Type.medium, emissionId);
			loadImage(image, url, DEFAULT_IMAGE);
		  }
		});
  }

  /**
   * The guest view goes through the circle-view overload, so the WorkIndicator tracks it; the
   * returned container is discarded.
   */
  public static void loadGuestImage(final NetworkCircleImageView image, final long guestId) {
    TeltetroApplication
		.getInstance()
		.getConfigProvider()
		.getConfig(new AbstractUrlReceiver("Unable to get guest " + guestId + " image") {

		  @Override
		  public void onPlatformUrl(String platformUrl) {
			String url = buildImageUrl(platformUrl, Imaged.guest, Type.image, guestId);
			loadImage(image, url, DEFAULT_IMAGE);
		  }

		});
  }

  /**
   * The view's settings are applied inside a Runnable posted to the view, so they run on the UI
   * thread even when this is called from a config callback. The view shows defaultImage while
   * loading and ic_error on failure, and no WorkIndicator call is made.
   */
  public static void loadImage(final NetworkImageView image, final String url, final @DrawableRes int defaultImage) {
    image.post(new Runnable() {

      @Override
	  public void run() {
			image.setDefaultImageResId(defaultImage);
			image.setErrorImageResId(R.drawable.ic_error);
			image.setImageUrl(url, TeltetroApplication.getHttp().getImageLoader());
		}
	});
  }

  public static ImageLoader.ImageContainer loadImage(NetworkCircleImageView image, String url, final @DrawableRes int defaultImage) {
    // Work is started before get because Volley may call the listener from inside get with a
    // cached result, and that stopWorking must come after the start. The returned container lets a
    // caller cancel the request.
    WorkIndicator.instance().startWorking(url);
    return TeltetroApplication.getHttp().getImageLoader().get(url, buildListener(image, url, defaultImage));
  }

  public static void loadSharedDocumentImage(final NetworkImageView image, final long sharedDocumentId) {
    TeltetroApplication
		.getInstance()
		.getConfigProvider()
		.getConfig(new AbstractUrlReceiver("Unable to get shared doc " + sharedDocumentId + " image") {

		  @Override
		  public void onPlatformUrl(String platformUrl) {
			String url = buildImageUrl(platformUrl, Imaged.sharedDoc, Type.image, sharedDocumentId);
			loadImage(image, url, DEFAULT_IMAGE);
		  }

		});
  }

  /**
   * Returns null when the config is missing, otherwise the container of the started request.
   */
  public static ImageLoader.ImageContainer loadUserImage(RemoteConfig config, NetworkCircleImageView image, long userId) {
    if (config == null) {
      Ln.e("Unable to load image of user %d.", userId);
      return null;
    }
    return loadImage(image, buildImageUrl(config.getPlatform(), Imaged.user, Type.image, userId),
            DEFAULT_IMAGE);
  }

  /**
   * Fetches the config first, so the returned container of the three-argument version is lost
   * here.
   */
  public static void loadUserImage(final NetworkCircleImageView image, final long userId) {
    TeltetroApplication.getInstance().getConfigProvider().getConfig(new IConfigReceiver() {

      @Override
      public void onConfigError(String ex) {
        Ln.e("Unable to load image of user %d: %s", userId, ex);
      }

      @Override
      public void onConfig(RemoteConfig config) {
        loadUserImage(config, image, userId);
      }
    });
  }
}
