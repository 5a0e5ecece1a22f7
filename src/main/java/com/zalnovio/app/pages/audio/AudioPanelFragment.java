/*
 * Binds the audio service for as long as the fragment exists and mirrors its track name, play
 * state and position in a playback bar. Once connected, the fragment registers itself as the
 * binder's event listener, and each event redraws the panel through updatePanel. A Handler repeats
 * updatePosition every second, but only between onResume and onPause. The seek bar works in whole
 * seconds. Every control does nothing until the binder is connected.
 */
package com.zalnovio.app.pages.audio;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zalnovio.app.R;

/**
 * The playback bar: previous, play/pause, next, a seek bar with the position and the track name.
 * It binds AudioService itself, since it is also opened from the "Now playing" notification when
 * no audio page is shown.
 */
public class AudioPanelFragment extends Fragment implements AudioService.AudioEventListener {

	/**
	 * Milliseconds, as postDelayed takes them, so the position refreshes once a second.
	 */
	private static final int POSITION_UPDATE_INTERVAL = 1000;

	private AudioService.LocalBinder mBinder;
	private ImageView mPlayButton;
	private SeekBar mSeekBar;
	private TextView mTrackName;
	private TextView mTrackPosition;
	private final Handler mHandler = new Handler();
	/**
	 * Set while the thumb is held, so polling does not move it under the finger.
	 */
	private boolean mIsSeeking = false;

	private ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mBinder = (AudioService.LocalBinder) service;
			mBinder.registerEventListener(AudioPanelFragment.this);
			// The view may already exist by now, so the panel is drawn here and not only in
			// onCreateView.
			updatePanel();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mBinder = null;
		}
	};

	/**
	 * Reposts itself after each run until onPause removes it.
	 */
	private Runnable mPositionUpdater = new Runnable() {
		@Override
		public void run() {
			updatePosition();
			mHandler.postDelayed(this, POSITION_UPDATE_INTERVAL);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Paired with unbindService in onDestroy, so the binding lasts the fragment's whole life.
		getActivity().bindService(new Intent(getActivity(), AudioService.class), mConnection,
				Context.BIND_AUTO_CREATE);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.audio_page_control_bar, container, false);
		mPlayButton = (ImageView) root.findViewById(R.id.action_play);
		mSeekBar = (SeekBar) root.findViewById(R.id.action_seek);
		mTrackName = (TextView) root.findViewById(R.id.track_name);
		mTrackPosition = (TextView) root.findViewById(R.id.track_position);

		root.findViewById(R.id.action_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Taps before the service connects are ignored.
				if (mBinder != null) {
					mBinder.prevTrack();
				}
			}
		});
		root.findViewById(R.id.action_forward).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mBinder != null) {
					mBinder.nextTrack();
				}
			}
		});
		mPlayButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mBinder != null) {
					if (isPlaying()) {
						mBinder.pause();
					} else {
						mBinder.resume();
					}
				}
			}
		});
		mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only drags update the label here; updatePosition writes it itself when it sets
				// progress.
				if (fromUser) {
					mTrackPosition.setText(formatTime(progress));
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				mIsSeeking = true;
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				mIsSeeking = false;
				if (mBinder != null) {
					// The bar counts seconds, as the binder takes them.
					mBinder.setCurrentTrackPosition(seekBar.getProgress());
				}
			}
		});
		// Covers the service connecting before the view was created, when updatePanel returned
		// early.
		updatePanel();
		return root;
	}

	@Override
	public void onResume() {
		super.onResume();
		mHandler.post(mPositionUpdater);
	}

	@Override
	public void onPause() {
		super.onPause();
		mHandler.removeCallbacks(mPositionUpdater);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mBinder != null) {
			mBinder.registerEventListener(null);
		}
		getActivity().unbindService(mConnection);
		mBinder = null;
	}

	@Override
	public void onAudioEvent() {
		updatePanel();
	}

	private boolean isPlaying() {
		int state = mBinder.getState();
		// STARTING counts as playing, so a tap during preparation pauses, which pausePlaying
		// accepts.
		return state == AudioPlayer.MEDIA_RUNNING || state == AudioPlayer.MEDIA_STARTING;
	}

	/**
	 * Shows the binder's track name, the play or pause button for its state, and the position.
	 */
	private void updatePanel() {
		// A null button means the view is not created yet.
		if (mBinder == null || mPlayButton == null) {
			return;
		}
		mTrackName.setText(mBinder.getCurrentTrackName());
		mPlayButton.setImageResource(isPlaying() ? R.drawable.audio_player_pause_selector
				: R.drawable.audio_player_play_selector);
		updatePosition();
	}

	private void updatePosition() {
		if (mBinder == null || mSeekBar == null || mIsSeeking) {
			return;
		}
		float duration = mBinder.getCurrentTrackDuration();
		// The binder position is divided by 1000 into whole seconds, so 125400 becomes 125.
		int position = (int) (mBinder.getCurrentTrackPosition() / 1000);
		// A duration of zero or less, such as -1 while it is unknown, gives a max of 0. The cast
		// truncates, so 215.7 gives 215.
		mSeekBar.setMax(duration > 0 ? (int) duration : 0);
		mSeekBar.setProgress(position);
		mTrackPosition.setText(formatTime(position));
	}

	private static String formatTime(int seconds) {
		// 125 seconds gives "2:05", and minutes never roll into hours, so 3725 gives "62:05".
		return String.format("%d:%02d", seconds / 60, seconds % 60);
	}
}
