/*
 * Drives the audio page: it chooses between an album grid and a single track list, opens an
 * album's tracks or a track's details, and links the page to AudioService through a bound
 * connection. Track arrays from the list fragments go to the service's binder at once when it is
 * connected. Otherwise the latest array and callback wait and are delivered in onServiceConnected.
 * A selected index goes straight to the binder's play, so callers must send tracks in list order.
 */
package com.zalnovio.app.pages.audio;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.zalnovio.app.R;
import com.zalnovio.app.data.BasePageData;
import com.zalnovio.app.data.ItemData;
import com.zalnovio.app.pages.BaseCmsPageController;
import com.zalnovio.app.pages.audio.AudioService.Track;

public class AudioController extends BaseCmsPageController implements IAudioController {

    /**
     * Null until the service connects and again after it disconnects; setTracks, bindAudioService
     * and unbindAudioService test it.
     */
    private AudioService.LocalBinder mBinder;
    /**
     * Pending callback and tracks; a second setTracks before the connection replaces both, so only
     * the last pair is delivered.
     */
    private BinderCallback mCb;
    private Track[] mTracks;
    private boolean mIsAlbumSelected = false;

    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mBinder = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mBinder = (AudioService.LocalBinder) service;

            if (mCb != null) {
                mBinder.setTracks(mTracks);
                mCb.execute();
            }
        }
    };

    public AudioController(BasePageData pageData, Context context) {
        super(pageData, context);
    }

    @Override
    public boolean selectPage(FragmentActivity activity) {
        // Bind the audio service before super.selectPage
        bindAudioService(activity);
        // Binding is requested before the page's fragments are created; until it connects, their
        // setTracks calls are held in mCb and mTracks.
        return super.selectPage(activity);
    }

    @Override
    protected ItemData createItemData(int index) {
        return null;
    }

    @Override
    public Fragment getPageFragment() {
        // More than one feed shows the album grid, and a single feed goes straight to its track
        // list; with three feeds the grid shows three cells.
        return getIPageData().getFeeds().size() > 1 ?
                new AudioAlbumsGridFragment(this) : new AudioAlbumTracksListFragment(this);
    }

    @Override
    public Fragment getPageDetailFragment() {
        // After an album tap the detail is that album's track list; after a track tap it is the
        // track's details.
        return mIsAlbumSelected ? new AudioAlbumTracksListFragment(this) : new
                AudioTrackDetailsFragment(this);
    }

    @Override
    public boolean bindAudioService(FragmentActivity activity) {
        boolean bound = true;
        // When already connected this returns true without binding again; otherwise it returns
        // bindService's result, which tells whether a bind was started.
        if (mBinder == null) {
            Intent intent = new Intent(activity, AudioService.class);
            bound = activity.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        }
        return bound;
    }

    public void unbindAudioService(FragmentActivity activity) {
        if (mBinder != null) {
            activity.unbindService(mConnection);
            this.mConnection = null;
        }
    }

    @Override
    public void setTracks(Track[] tracks, BinderCallback cb) {
        // When connected, the tracks go to the service and the callback runs now, on the calling
        // thread; otherwise both are kept for onServiceConnected.
        if (mBinder != null) {
            mBinder.setTracks(tracks);
            cb.execute();
        } else {
            this.mCb = cb;
            this.mTracks = tracks;
        }
    }

    @Override
    public void onTrackSelected(FragmentActivity activity, int index) {
        // Cleared first, so that getPageDetailFragment now returns track details rather than a
        // track list.
        mIsAlbumSelected = false;
        // Notify that the list item has been selected
        super.onItemClicked(activity, index, true);


        // index is both the feed index and the position in the track array the list sent, and
        // mBinder must already be connected here.
        mBinder.play(index);

        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        Fragment musicFragment = fragmentManager
                .findFragmentById(R.id.music_layout_container);
        // The playback panel is added only once; later track taps reuse it.
        if (musicFragment == null) {
            FragmentTransaction musicTransaction = activity.getSupportFragmentManager()
                    .beginTransaction();

            Fragment panelFragment = new AudioPanelFragment();
            musicTransaction.replace(R.id.music_layout_container, panelFragment);
            musicTransaction.commit();
        }
    }

    @Override
    public void onAlbumSelected(FragmentActivity activity, int index) {
        //Remember selected tab in order to open the correct feed
        mSelectedTab = index;
        // Remember that we are in album state
        mIsAlbumSelected = true;

        // Create fragment
        Fragment detailFragment = getPageDetailFragment();
        if (detailFragment != null) {
            Bundle bundle = new Bundle();
            bundle.putInt(KEY_PAGE_INDEX, mPageIndex);
            bundle.putInt(KEY_TAB_INDEX, mSelectedTab);
            // Tab and item index both carry the album position; the tracks list reads
            // KEY_TAB_INDEX to pick its feed.
            bundle.putInt(KEY_ITEM_INDEX, index);
            detailFragment.setArguments(bundle);

            if (supportDualPaneDisplay(detailFragment)) {
                openListFragment(activity, detailFragment, true, activity.getSupportFragmentManager().beginTransaction(), true);
            } else {
                openDetailsFragment(activity, detailFragment);
            }
        }
    }

    @Override
    public boolean selectTab(FragmentActivity activity, int tabIndex) {
        // With several feeds the tab is rendered as the grid page instead of going through the
        // base tab handling.
        return getIPageData().getFeeds().size() > 1 ?
                renderUI(activity, tabIndex) : super.selectTab(activity, tabIndex);
    }

    @Override
    protected boolean supportDualPaneDisplay(Fragment fragment) {
        // Only the fragments below support dual pane display
        return fragment instanceof AudioAlbumTracksListFragment || fragment instanceof
                AudioTrackDetailsFragment;
    }
}
