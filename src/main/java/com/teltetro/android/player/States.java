package com.teltetro.android.player;

/**
 * Each state class passes one of these values to its superclass constructor. For example,
 * StatePodcastPreparing passes PREPARING_PODCAST.
 */
public enum States {
	/**
	 * At startup: we do need to retrieve last played channel / broadcast id from storage
	 */
	INIT,

	/**
	 * Nothing is played now because user has not set his preferred hearing.
	 */
	MAX_HEARING,

	/**
	 * There is no  channel set as current channel (typically at first startup)
	 */
	NO_CHANNEL,

	/**
	 * Player is playing requested channel live.
	 */
	PLAYING_LIVE,

	/**
	 * Player is playing requested podcast
	 */
	PLAYING_PODCAST,
	/**
	 * Player has been paused : source is still set for quick resuming
	 */
	PODCAST_PAUSED,

	/**
	 * Player is being prepared to play user requested live source.
	 */
	PREPARING_LIVE,

	/**
	 * Player is being prepared to play user requested podcast
	 */
	PREPARING_PODCAST,

	/**
	 * For audio restrictions (no mobile data) and permission denied : we do not even mess with playable assets
	 */
	NOT_ALLOWED,
	/*
	 * for state pattern, not real states
	 */
	STATE_LIVE_FOCUS_LOST,

	STATE_AUDIO_FOCUS_LOST,

	/**
	 * Used by StateStopped, which extends StateInit but carries this distinct value.
	 */
	STOPPED
}
