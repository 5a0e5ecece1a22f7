package com.zalnovio.app.pages.audio;

import android.support.v4.app.FragmentActivity;

import com.zalnovio.app.pages.IListController;

/**
 * Controller interface for audio page
 */
public interface IAudioController extends IListController {
	
    /**
     * Called when the user selected a track in the current album.
     */
    public void onTrackSelected(FragmentActivity activity, int trackIdx);
    
    /**
     * Called when user selected an album
     * @param activity
     * @param albumIdx
     */
    public void onAlbumSelected(FragmentActivity activity, int albumIdx);
    
    public interface BinderCallback {
    	public void execute();
    }
    
    public boolean bindAudioService(FragmentActivity activity);
    
    /**
     * The callback lets the caller act once the tracks are handed to the service.
     */
    public void setTracks(AudioService.Track[] tracks, BinderCallback callback);
}
