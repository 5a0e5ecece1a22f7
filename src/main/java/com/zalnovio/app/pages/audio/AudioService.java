/*
 * Runs a bound Android service that plays a list of tracks through an AudioPlayer and lets clients
 * control it through the LocalBinder returned by onBind. Clients bind, call setTracks and then
 * play by index; play and resume stream the selected track's URL, post a persistent "Now playing"
 * notification and notify the single registered listener. A player state callback clears
 * notifications whenever playback is not running and moves on to the next track when one stops. A
 * phone-state receiver pauses playback on a ringing or off-hook call and resumes it once the phone
 * is idle again.
 */
package com.zalnovio.app.pages.audio;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.telephony.TelephonyManager;

import com.zalnovio.app.ConduitFragAct;
import com.zalnovio.app.data.AppDataOld;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class AudioService extends Service {
	private static final String INCOMING_CALL_ACTION = "android.intent.action.PHONE_STATE";
	private static final int NOTIFICATION_ID = 1;
	public static final String MUSIC_INTENT = "some";

	/**
	 * Marks that no track has been chosen; nextTrack and the auto-advance callback both require an
	 * index of at least zero.
	 */
	private static final int TRACK_IDX_UNSELECTED = -1;
	
	public static class Track {
		public String name;
		public String url;
	}

	public interface AudioEventListener {
		public void onAudioEvent();
	}
	
	/**
	 * Delegates to the enclosing service, so every bound client shares one track list, one player
	 * and one listener.
	 */
	public class LocalBinder extends Binder {
		public void registerEventListener(AudioEventListener listener) {
			// Only one listener is held, and a later registration replaces the earlier one.
			mListener = listener;
		}

		public void setTracks(Track[] tracks) {
			mTracks = tracks;
		}
		
		public boolean play(int trackIdx) {
			return AudioService.this.play(trackIdx);
		}
		
		public boolean resume() {
			return AudioService.this.resume();
		}

		public boolean pause() {
			boolean success = false;
			// The listener hears about the pause only when the player reports that it actually
			// paused.
			if (mAudioPlayer.pausePlaying()) {
				if (mListener != null) {
					mListener.onAudioEvent();
				}
				success = true;
			}
			return success;
		}
		
		public int getState() {
			return mAudioPlayer.getState();
		}

		public String getCurrentTrackName() {
			return mCurrentTrackName;
		}

		public long getCurrentTrackPosition() {
			return mAudioPlayer.getCurrentPosition();
		}

		public boolean setCurrentTrackPosition(int posInSec) {
			// Converts seconds to the milliseconds the player takes, so 30 becomes 30000.
			return mAudioPlayer.seekToPlaying(posInSec * 1000);
		}

		public float getCurrentTrackDuration() {
			return mAudioPlayer.getDuration(null);
		}
		
		public boolean prevTrack() {
			boolean success = false;
			// From the first track (index 0) or with no selection this returns false; true only
			// means a play was attempted, not that it succeeded.
			if (mTracks != null && mCurrentTrackIdx > 0) {
				play(mCurrentTrackIdx - 1);
				success = true;
			}
			return success;
		}
		
		public boolean nextTrack() {
			boolean success = false;
			// With three tracks, index 2 is the last, so the check fails and false is returned.
			if (mTracks != null && mCurrentTrackIdx >= 0 && mCurrentTrackIdx < mTracks.length - 1) {
				play(mCurrentTrackIdx + 1);
				success = true;
			}
			return success;
		}

		public void stop() {
			mAudioPlayer.stopPlaying();
		}
	}

	private final IBinder mBinder = new LocalBinder();
	private AudioEventListener mListener;

	private Track[] mTracks;
	private int mCurrentTrackIdx;
	private String mCurrentTrackName;
	private String mCurrentTrackUrl;
	private AudioPlayer mAudioPlayer;

	private NotificationManager mNotificationManager;

	private BroadcastReceiver mCallReceiver;
	/**
	 * Set from the moment a call pauses playback until the phone goes idle; while set, player
	 * state changes are not passed to the listener, and the idle state triggers resume().
	 */
	private boolean isMusicPausedForCall = false;
	
	@Override
	public void onCreate() {
		super.onCreate();
		mNotificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		// Runs before mAudioPlayer is created, so here it only resets the track selection.
		initState();
		IntentFilter ifilter = new IntentFilter();
		ifilter.addAction(INCOMING_CALL_ACTION);
		mCallReceiver = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {

				String phoneState = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
				if (phoneState != null && (
						phoneState.equals(TelephonyManager.EXTRA_STATE_OFFHOOK) ||
						phoneState.equals(TelephonyManager.EXTRA_STATE_RINGING))) {
					int audioState = mAudioPlayer.getState();
					// Only active playback is paused, so a track the user had already paused stays
					// paused after the call.
					if (audioState == AudioPlayer.MEDIA_RUNNING || audioState == AudioPlayer.MEDIA_STARTING) {
						isMusicPausedForCall = true;
						mAudioPlayer.pausePlaying();
					}
				} else if (phoneState.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
					if (isMusicPausedForCall) {
						isMusicPausedForCall = false;
						resume();
					}
				}
			}
		};

		mAudioPlayer = new AudioPlayer(this, new AudioPlayer.PlayerStateListener() {
			@Override
			public void onPlayerState(int state) {
				// Removes the "Now playing" notification for every state other than running, pause
				// included.
				if (state != AudioPlayer.MEDIA_RUNNING) {
					mNotificationManager.cancelAll();
				}
				// When a track stops and it is not the last one, the next index is played, so a
				// list plays through to its end.
				if (state == AudioPlayer.MEDIA_STOPPED && mTracks != null && 
						mCurrentTrackIdx < mTracks.length - 1 && 
						mCurrentTrackIdx >= 0) {
					play(mCurrentTrackIdx + 1);
				}
				if (mListener != null && !isMusicPausedForCall) {
					mListener.onAudioEvent();
				}
			}
		});

		// Registered after mAudioPlayer exists because the receiver reads the player state.
		registerReceiver(mCallReceiver, ifilter); 
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mCallReceiver);
		mAudioPlayer.destroy();
	}

	private void initState() {
		mCurrentTrackIdx = TRACK_IDX_UNSELECTED;
		mCurrentTrackUrl = "";
		mCurrentTrackName = "";
		// TODO: Need to reset state if playing
		if (mAudioPlayer != null) {
			mAudioPlayer.destroy();
			mAudioPlayer = null;
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		//We want this service to continue running until it is explicitly stopped, so return sticky.
		return START_STICKY;
	}

	@SuppressWarnings("deprecation")
	protected void notify(String message) {
		Intent notificationIntent = new Intent(this, ConduitFragAct.class);
		notificationIntent.putExtra(MUSIC_INTENT, true);
		// The service may be started from an Activity by few instances
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		// The PendingIntent to launch our activity if the user selects this notification
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				notificationIntent, 0);

		String title = AppDataOld.getInstance().getAppLabel();
		// Looks up the icon by resource name at runtime; getIdentifier returns 0 if no such
		// resource exists.
		int iconResource = getResources().getIdentifier("drawable/icon", null, getPackageName());

		Notification notification;

		// The Builder class for Notifications was added in API Level 11.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			notification = new Notification
					.Builder(getApplicationContext())
					.setContentTitle(title)
					.setContentText(message)
					.setSmallIcon(iconResource)
					.setContentIntent(contentIntent)
					.setWhen(System.currentTimeMillis())
					.getNotification();
		} else {
			// Before 11 - we have to use the (now depricated) constructor and setLatestEventInfo.
			notification = new Notification(iconResource, message, System.currentTimeMillis());
			notification.setLatestEventInfo(getApplicationContext(), title,
					message, contentIntent);
		}

		// We don't want the user to 'Clear all' this message, so set the no-clear flag
		notification.flags |= Notification.FLAG_NO_CLEAR; 
		// A fixed id means each call replaces the previous notification instead of adding another.
		mNotificationManager.notify(NOTIFICATION_ID, notification);
	}


	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	public boolean resume() {
		boolean success = false;

		int audioState = mAudioPlayer.getState();
		// A player that is already running or starting counts as success, and the stream is not
		// restarted.
		success = (audioState == AudioPlayer.MEDIA_RUNNING || 
				audioState == AudioPlayer.MEDIA_STARTING);
		if (!success) {
			// Needs setTracks and a selected index first, since mTracks is indexed by
			// mCurrentTrackIdx.
			String urlToStreamAudio = resolveSoundCloudUrl(mTracks[mCurrentTrackIdx].url);
			success = mAudioPlayer.startPlaying(urlToStreamAudio);
			if (success) {
				// Name and URL are recorded only after the player accepts the stream, so a failed
				// start leaves the previous track as current.
				mCurrentTrackName = mTracks[mCurrentTrackIdx].name;
				mCurrentTrackUrl = mTracks[mCurrentTrackIdx].url;
				notify("Now playing: " + mCurrentTrackName);
				if (mListener != null) {
					mListener.onAudioEvent();
				}
			}
		}

		return success;
	}

	private String resolveSoundCloudUrl(String urlToStreamAudio) {
		// Applies only on API level 7 and below, and only to URLs containing this path; any other
		// URL is returned unchanged.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ECLAIR_MR1 && urlToStreamAudio.contains("soundcloud/transformStream")) {
			try {
				URL url = new URL(urlToStreamAudio);
				HttpURLConnection ucon = (HttpURLConnection)url.openConnection();
				// Redirects are not followed, so the Location header of the first response can be
				// read and handed to the player as the direct stream URL.
				ucon.setInstanceFollowRedirects(false);
				String redirectUrl = ucon.getHeaderField("Location");
				if (redirectUrl != null) {
					urlToStreamAudio = redirectUrl;
				} 
			} catch (IOException e) {
				
			}
		}
		// On an I/O error or a missing Location header, the original URL is returned.
		return urlToStreamAudio;
	}

	public boolean play(int trackIdx) {
		boolean success = false;
		boolean needToStopPlaying = false;

		if (trackIdx >= 0 && mTracks != null && trackIdx < mTracks.length) {
			int audioState = mAudioPlayer.getState();
			// A player that is running, paused or starting has a stream loaded that may need
			// stopping.
			success = (audioState == AudioPlayer.MEDIA_RUNNING || 
					audioState == AudioPlayer.MEDIA_PAUSED ||
					audioState == AudioPlayer.MEDIA_STARTING);

			// The index changes only when the requested track's URL differs from the loaded one;
			// asking for the same track goes straight to resume(), which leaves it playing if it
			// is already running or starting.
			if (!mCurrentTrackUrl.equals(mTracks[trackIdx].url)) {
				mCurrentTrackIdx = trackIdx;
				if (success) {
					needToStopPlaying = true;
				}
			} 

			if (needToStopPlaying) {
				// Stops the loaded stream before resume() starts the newly selected one.
				mAudioPlayer.stopPlaying();
			}

			success = resume();
		}

		return success;
	}
}
