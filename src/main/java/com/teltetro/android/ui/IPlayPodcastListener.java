/*
 * Single-method callback with no arguments and no result; implementers react in onPlayPodcast.
 */
package com.teltetro.android.ui;

public interface IPlayPodcastListener {
  void onPlayPodcast();
}
