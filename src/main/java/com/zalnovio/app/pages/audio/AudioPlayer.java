package com.zalnovio.app.pages.audio;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

import com.zalnovio.app.Utils;

/**
 * Plays one audio stream at a time through a MediaPlayer and hands every state change to its
 * listener. MEDIA_STOPPED is reported only when a track plays to its end; stopPlaying reports
 * MEDIA_NONE, so stopping a track is not taken for its end.
 */
public class AudioPlayer implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	private static final String TAG = "AudioPlayer";

	public static final int MEDIA_NONE = 0;
	public static final int MEDIA_STARTING = 1;
	public static final int MEDIA_RUNNING = 2;
	public static final int MEDIA_PAUSED = 3;
	public static final int MEDIA_STOPPED = 4;

	public interface PlayerStateListener {
		public void onPlayerState(int state);
	}

	private PlayerStateListener mListener;
	private MediaPlayer mPlayer;
	private String mUrl;
	private boolean mPrepared;
	private int mState = MEDIA_NONE;

	/**
	 * The context is taken for the caller's convenience; the player needs none.
	 */
	public AudioPlayer(Context ctx, PlayerStateListener listener) {
		mListener = listener;
	}

	/**
	 * Resumes the track when url is the paused one; otherwise starts url from its beginning,
	 * preparing it asynchronously. Returns false when the player refuses the url.
	 */
	public boolean startPlaying(String url) {
		// The same url while running or starting changes nothing and returns true.
		if (mPlayer != null && url.equals(mUrl)) {
			if (mState == MEDIA_RUNNING || mState == MEDIA_STARTING) {
				return true;
			}
			if (mState == MEDIA_PAUSED) {
				if (mPrepared) {
					mPlayer.start();
					setState(MEDIA_RUNNING);
				} else {
					// Paused while it was still preparing: onPrepared starts it.
					setState(MEDIA_STARTING);
				}
				return true;
			}
		}

		// Any other url, or a stopped or failed track, gets a fresh player and starts from the
		// beginning.
		release();
		mUrl = url;
		mPlayer = new MediaPlayer();
		mPlayer.setOnPreparedListener(this);
		mPlayer.setOnCompletionListener(this);
		mPlayer.setOnErrorListener(this);
		try {
			mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mPlayer.setDataSource(url);
			// Set before prepareAsync so that onPrepared finds MEDIA_STARTING and starts playback.
			setState(MEDIA_STARTING);
			mPlayer.prepareAsync();
			return true;
		} catch (Exception e) {
			Utils.Log.e(TAG, "Cannot play " + url, e);
			release();
			setState(MEDIA_NONE);
			return false;
		}
	}

	public boolean pausePlaying() {
		// A track still preparing was never started, so it is not paused; MEDIA_PAUSED alone keeps
		// onPrepared from starting it.
		if (mState == MEDIA_RUNNING) {
			mPlayer.pause();
		} else if (mState != MEDIA_STARTING) {
			return false;
		}
		setState(MEDIA_PAUSED);
		return true;
	}

	public void stopPlaying() {
		if (mPlayer != null) {
			release();
			setState(MEDIA_NONE);
		}
	}

	/**
	 * Moves the current track to the given millisecond; only a prepared track can move.
	 */
	public boolean seekToPlaying(int milliseconds) {
		if (mPlayer == null || !mPrepared) {
			return false;
		}
		mPlayer.seekTo(milliseconds);
		return true;
	}

	/**
	 * Position of the current track in milliseconds, 0 when nothing is prepared.
	 */
	public long getCurrentPosition() {
		return mPlayer != null && mPrepared ? mPlayer.getCurrentPosition() : 0;
	}

	/**
	 * Duration in seconds of the track named by file (null for the current track), or -1 while it
	 * is unknown.
	 */
	public float getDuration(String file) {
		if (mPlayer == null || !mPrepared || (file != null && !file.equals(mUrl))) {
			return -1;
		}
		// Milliseconds to seconds, e.g. 215700 gives 215.7.
		return mPlayer.getDuration() / 1000.0f;
	}

	public int getState() {
		return mState;
	}

	/**
	 * Frees the player without telling the listener.
	 */
	public void destroy() {
		release();
		// Set directly rather than through setState, so the listener hears nothing.
		mState = MEDIA_NONE;
	}

	@Override
	public void onPrepared(MediaPlayer player) {
		mPrepared = true;
		// A pause during preparation keeps the track paused at its start.
		if (mState == MEDIA_STARTING) {
			player.start();
			setState(MEDIA_RUNNING);
		}
	}

	@Override
	public void onCompletion(MediaPlayer player) {
		setState(MEDIA_STOPPED);
	}

	@Override
	public boolean onError(MediaPlayer player, int what, int extra) {
		Utils.Log.e(TAG, "Playback error " + what + "/" + extra + " for " + mUrl);
		release();
		setState(MEDIA_NONE);
		// Returning true marks the error as handled, so MediaPlayer does not follow it with
		// onCompletion and no MEDIA_STOPPED is reported.
		return true;
	}

	private void release() {
		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
		}
		mPrepared = false;
	}

	private void setState(int state) {
		mState = state;
		// The listener is called on every change, even a repeat of the same state.
		mListener.onPlayerState(state);
	}
}
