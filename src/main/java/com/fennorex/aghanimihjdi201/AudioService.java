/*
 * The service owns one MediaPlayer, created in onCreate and released in onDestroy. PLAY selects a
 * track by index, falling back to trackIndex; PAUSE acts only while Playing; NEXT and PREVIOUS
 * move the playlist and reload. prepare resets the player, broadcasts the track change and
 * now-playing text, sets an asset or URL source and prepares asynchronously. onPrepared starts
 * playback, and onCompletion advances and prepares again. Every state change goes through
 * setState, which mirrors it into the playlist and broadcasts it with the current item.
 */
package com.fennorex.aghanimihjdi201;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/** <p>The playback service. The screens bind it, hand it their playlist and send it the play, pause,
 *  stop, next and previous actions; it plays the playlist's tracks through one MediaPlayer and
 *  broadcasts its state, the now-playing text, seek positions, track changes and errors.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

	public enum PlaybackState {
		Preparing,
		Playing,
		Paused,
		Stopped
	}

	private static final String ACTION_PLAY = "com.fennorex.aghanimihjdi201.audio.action.PLAY";
	private static final String ACTION_PAUSE = "com.fennorex.aghanimihjdi201.audio.action.PAUSE";
	private static final String ACTION_STOP = "com.fennorex.aghanimihjdi201.audio.action.STOP";
	private static final String ACTION_NEXT = "com.fennorex.aghanimihjdi201.audio.action.NEXT";
	private static final String ACTION_PREVIOUS = "com.fennorex.aghanimihjdi201.audio.action.PREVIOUS";
	private static final String EXTRA_TRACK_INDEX = "com.fennorex.aghanimihjdi201.extra.TRACK_INDEX";

	/** The track a play intent without a TRACK_INDEX plays; the screens set it to 0. */
	public int trackIndex;

	private MediaPlayer player;
	private Playlist playlist;
	/** The track in the player, or null when stopped. */
	private AudioItem currentItem;
	/**
	 * The service starts Stopped, and only setState changes this field.
	 */
	private PlaybackState state = PlaybackState.Stopped;

	@Override
	public void onCreate() {
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		player.setOnSeekCompleteListener(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent is treated as carrying no action.
		String action = intent != null ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action)) {
			play(intent.getIntExtra(EXTRA_TRACK_INDEX, trackIndex));
		} else if (ACTION_PAUSE.equals(action)) {
			if (state == PlaybackState.Playing) {
				player.pause();
				setState(PlaybackState.Paused);
			}
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_NEXT.equals(action) && playlist != null) {
			playlist.advance(Playlist.AdvanceReason.MANUAL);
			prepare();
		} else if (ACTION_PREVIOUS.equals(action) && playlist != null) {
			playlist.previous();
			prepare();
		}
		// If the process is killed, the system does not recreate the service until a new start
		// command arrives.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		player.release();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new LocalBinder<>(this);
	}

	/** Plays the playlist's track at index: a paused track resumes, the track already playing goes on. */
	private void play(int index) {
		// Without a playlist, or with an index the playlist rejects, playback is left unchanged.
		if (playlist == null || !playlist.isValidIndex(index)) {
			return;
		}
		playlist.setCurrentIndex(index);
		// For example, PLAY with index 2 while track 2 is paused resumes it; while it is playing,
		// nothing happens; a different track is loaded anew.
		if (!AudioItem.sameTrack(playlist.getItem(index), currentItem)) {
			prepare();
		} else if (state == PlaybackState.Paused) {
			player.start();
			setState(PlaybackState.Playing);
		}
	}

	/** Loads the playlist's current track into the player; it starts once prepared. */
	private void prepare() {
		currentItem = playlist.getCurrentItem();
		// Reset returns the player to idle, which setDataSource requires, and drops the previous
		// source.
		player.reset();
		// A playlist with no current item stops playback instead of preparing.
		if (currentItem == null) {
			stop();
			return;
		}
		// The state and track broadcasts go out before the source is set, so the screens show the
		// new track while it loads.
		setState(PlaybackState.Preparing);
		sendBroadcast(broadcast("TRACK_CHANGED"));
		sendBroadcast(broadcast("NOW_PLAYING_TEXT_CHANGED").putExtra("com.fennorex.aghanimihjdi201.extra.NOW_PLAYING_TEXT",
				getNowPlayingText()));
		try {
			if (currentItem.isAsset()) {
				// Asset tracks are found under the playlist's folder; for example, folder "music"
				// and uri "a.mp3" open "music/a.mp3".
				AssetFileDescriptor asset = getAssets().openFd(playlist.folder + "/" + currentItem.uri);
				player.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
				// The descriptor is closed once setDataSource returns, because the player no
				// longer needs the caller's copy.
				asset.close();
			} else {
				player.setDataSource(currentItem.uri);
			}
			// This returns at once, and onPrepared or onError follows later.
			player.prepareAsync();
		} catch (IOException | IllegalArgumentException | IllegalStateException e) {
			fail();
		}
	}

	private void stop() {
		player.reset();
		currentItem = null;
		setState(PlaybackState.Stopped);
	}

	/** Stops and reports the track that could not be played; the error comes last so that the
	 *  screens keep showing it. */
	private void fail() {
		// The title is read before stop clears currentItem.
		String title = currentItem.title;
		stop();
		sendBroadcast(broadcast("ERROR").putExtra("com.fennorex.aghanimihjdi201.extra.ERROR_MESSAGE",
				getString(R.string.unable_to_play_track, title)));
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		player.start();
		setState(PlaybackState.Playing);
	}

	/** At the end of a track the playlist moves on as its repeat and shuffle modes say. */
	@Override
	public void onCompletion(MediaPlayer mp) {
		playlist.advance(Playlist.AdvanceReason.END_OF_TRACK);
		prepare();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		fail();
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {
		sendBroadcast(broadcast("POSITION_CHANGED").putExtra("com.fennorex.aghanimihjdi201.extra.SEEK_POSITION",
				player.getCurrentPosition()));
	}

	private void setState(PlaybackState state) {
		this.state = state;
		if (playlist != null) {
			// The playlist keeps a copy of the state for code that holds the playlist rather than
			// the service.
			playlist.playbackState = state;
		}
		Intent intent = broadcast("STATE_CHANGED");
		intent.putExtra("com.fennorex.aghanimihjdi201.extra.STATE", state.name());
		// One player type: MediaPlayer.
		intent.putExtra("com.fennorex.aghanimihjdi201.extra.PLAYER_TYPE", 0);
		intent.putExtra("com.fennorex.aghanimihjdi201.extra.CURRENT_ITEM", currentItem);
		sendBroadcast(intent);
	}

	/** A broadcast for this app's receivers, whose filters name the default category. */
	private Intent broadcast(String name) {
		Intent intent = new Intent("com.fennorex.aghanimihjdi201.broadcast." + name);
		intent.setPackage(getPackageName());
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	/** The screens turn autostart off with their requests; the service starts a track only on the
	 *  play action, so there is nothing to turn off. */
	public void setAutoStart(boolean autoStart) {
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	public PlaybackState getState() {
		return state;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	/** The position in ms, or -1 without a prepared track. */
	public int getPosition() {
		// The player is queried only in Playing or Paused, where a track is prepared; Preparing
		// and Stopped give -1.
		return isPlaying() || isPaused() ? player.getCurrentPosition() : -1;
	}

	/** The length in ms, or -1 without a prepared track or for a live stream. */
	public int getDuration() {
		return isPlaying() || isPaused() ? player.getDuration() : -1;
	}

	public void seekTo(int position) {
		// Seeks are dropped unless a track is prepared; a seek that is made ends in a
		// POSITION_CHANGED broadcast through onSeekComplete.
		if (isPlaying() || isPaused()) {
			player.seekTo(position);
		}
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	/** Whether the track comes over the network rather than from the app's assets. */
	public boolean isStreaming() {
		// Any non-asset current item counts, remote files and live streams alike.
		return currentItem != null && !currentItem.isAsset();
	}

	public boolean hasTrack() {
		return currentItem != null;
	}

	public String getNowPlayingText() {
		return currentItem != null ? currentItem.title : "";
	}
}
