package com.teltetro.android;

import android.content.Context;
import android.content.Intent;

import com.teltetro.android.bo.Channel;
import com.teltetro.android.bo.ProgramElement;
import com.teltetro.android.config.ConfigHelper;
import com.teltetro.android.config.bo.RemoteConfig;
import com.teltetro.android.dao.util.Ln;

/**
 * Utility class for sharing elements with third party applications/services.
 *
 */
public final class Sharing {

	/**
	 * No instances.
	 */
	private Sharing() {
	}

	/**
	 * Build the sharing {@link Intent} to share a given {@link Channel} with a third party application.
	 *
	 * @param context base context, mostly useful for i18n,
	 * @param config server configuration (if any),
	 * @param channel radio channel to share.
	 * @return a share intent for the given channel, {@code NULL} if it cannot be created.
	 */
	public static Intent buildChannelIntent(final Context context, final RemoteConfig config, final Channel channel) {
		if (null == channel) {
			Ln.w("No channel radio to share.");
			return null;
		} else if (null == context) {
			Ln.w("No context !");
			return null;
		} else if (null == config) {
			Ln.w("No config !");
			return null;
		}
		final String url = buildStaticChannelUrl(config,channel);
		final String subject = context.getResources().getString(R.string.share_channel_title, config.getRadio().getName());
		String description =  ConfigHelper.instance().getDefaultSharingDescription(context);
		if (description == null) {
			// The configured default sharing description takes precedence. The channel's own
			// description is used only when that default is null.
			description = channel.getDescription();
		}
		// The message combines the channel name, the description and the static URL.
		final String text = context.getResources().getString(R.string.share_channel_message, channel.getName(), description, url);
		return buildShareIntent(subject, text);
	}

	/**
	 * Build the sharing {@link Intent} to share a given {@link ProgramElement} with a third party application.
	 *
	 * @param context base context, mostly useful for i18n,
	 * @param config server configuration (if any),
	 * @param element track to share.
	 * @return a share intent for the given track, {@code NULL} if it cannot be created.
	 */
	public static Intent buildShareBroadcastIntent(final Context context, RemoteConfig config, final ProgramElement element) {
		if (null == element) {
			Ln.w("No element to share.");
			return null;
		} else if (null == config) {
			Ln.w("No config !");
			return null;
		}
		final String url = buildStaticBroadcastUrl(config, element);
		final String subject = context.getResources().getString(R.string.share_broadcast_title, config.getRadio().getName());
		// context and element.getChannel() must be non-null here. Only element and config are
		// checked.
		final String text = context.getResources().getString(R.string.share_broadcast_message, element.getChannel().getName(), element.getBroadcastTitle(), url);
		return buildShareIntent(subject, text);
	}

	/**
	 * Build a new generic sharing intent for the given data (subject/text).
	 *
	 * @param subject subject of the intended sharing.
	 * @param text text of the intended sharing.
	 * @return the sharing intent.
	 */
	public static Intent buildShareIntent(final String subject, final String text) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
		Ln.v("New sharing intent : %s/%s",subject,text);
		return intent;
	}

	/**
	 * Remove all special charaters from the given title.
	 *
	 * @param title mostly the track/broadcast title,
	 * @return the clean title.
	 */
	public static String encodeTitle(final String title) {
		if (null == title) {
			return null;
		}
		try {
			// Each listed symbol becomes a space, runs of spaces collapse, ends are trimmed and
			// spaces become dashes. Example: "Rock & Roll (Live)!" gives "Rock-Roll-Live".
			// Letters, digits and tabs are kept.
			return title.replaceAll("[`~!@#$%^&*()\\-_|\\+=\\?;:'\",\\.<>\\{\\}\\[\\]\\\\\\/]", " ")
					.replaceAll(" +", " ")
					.trim()
					.replace(" ", "-");
		} catch (Exception e) {
			Ln.e(e,"Error encoding share link title '"+title+"': ", e);
			// On failure the unmodified title goes into the URL.
			return title;
		}
	}

	/**
	 * Build the static track/broadcast sharing URL.
	 *
	 * @param config server configuration (if any),
	 * @param element cast to share.
	 * @return sharing track/broadcast URL.
	 */
	public static String buildStaticBroadcastUrl(final RemoteConfig config, final ProgramElement element) {
		if (null == element) {
			return null;
		} else if (null == config) {
			return null;
		}
		return "https://"+config.getPlatform()+"/broadcast/" + element.getBroadcastId().longValue() + "-" + encodeTitle(element.getBroadcastTitle());
	}

	/**
	 * Build the static channel sharing URL.
	 *
	 * @param config server configuration (if any),
	 * @param channel radio channel to share.
	 * @return sharing channel URL.
	 */
	private static String buildStaticChannelUrl(final RemoteConfig config, final Channel channel) {
		if (null == channel) {
			return null;
		} else if (null == config) {
			return null;
		}
		// Same pattern as broadcasts, under /channel/. The id is concatenated as is, with no
		// unboxing.
		return "https://"+config.getPlatform()+"/channel/" + channel.getChannelId() + "-" + encodeTitle(channel.getName());
	}
}
