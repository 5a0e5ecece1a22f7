/*
 * Shows every album feed of the audio page as a grid of covers and titles, and hands a tapped
 * cell's position to the controller's onAlbumSelected. The adapter holds the page data's feed list
 * itself, so a cell position is the feed index the controller uses to open that album's tracks.
 */
package com.zalnovio.app.pages.audio;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.IController;
import com.zalnovio.app.pages.audio.data.IAudioPageData;
import com.zalnovio.app.pages.audio.data.IAudioPageData.IAudioFeedData;

import java.util.List;

public class AudioAlbumsGridFragment extends Fragment {

	private IAudioController mController;
    private IAudioPageData mPageData;

	/**
	 * The controller must be an IAudioController, or the cast fails.
	 */
	public AudioAlbumsGridFragment(IController controller) {
		this.mController = (IAudioController) controller;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        this.mPageData = (IAudioPageData) mController.getIPageData();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.audio_page, container, false);

        // resource is the cell layout and 0 is the text view id; getView inflates and binds its
        // own cells, so ArrayAdapter's default text binding is never used.
        AlbumsArrayAdapter albumsAdapter = new AlbumsArrayAdapter(getActivity(), R.layout.audio_page_album, 0, mPageData.getFeeds());

		GridView albumsContainer = (GridView)root.findViewById(R.id.audio_page_albums_container);
        albumsContainer.setAdapter(albumsAdapter);
        albumsContainer.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Positions count from the first feed, so the controller can use this one directly
                // as the tab index.
                mController.onAlbumSelected(getActivity(), position);
            }
        });

        LayoutApplier.getInstance().applyColors(root);

		return root;
	}
    private static class AlbumViewHolder {

        private ImageView ivAlbumImg;
        private TextView tvAlbumName;

    }
    private static class AlbumsArrayAdapter extends ArrayAdapter<IAudioFeedData> {

        public AlbumsArrayAdapter(Context context, int resource, int textViewResourceId,List<IAudioFeedData> objects) {

            super(context, resource, textViewResourceId, objects);

        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            AlbumViewHolder holder;
            if (convertView == null) {
                LayoutInflater li = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Inflated with no parent, so the cell root's layout_ attributes are not applied
                // and the grid supplies its layout params.
                convertView = li.inflate(R.layout.audio_page_album, null);
                holder = new AlbumViewHolder();
                holder.ivAlbumImg = (ImageView) convertView.findViewById(R.id.audio_page_album_image);
                holder.tvAlbumName = (TextView) convertView.findViewById(R.id.audio_page_album_title);
                // The holder is tagged under the cell layout's id, and the same key reads it back
                // for recycled cells.
                convertView.setTag(R.layout.audio_page_album, holder);
                LayoutApplier.getInstance().applyColors(convertView);
            }else{
                holder = (AlbumViewHolder) convertView.getTag(R.layout.audio_page_album);
            }

            //Set values
            IAudioFeedData albumData = getItem(position);
            // The last argument is the placeholder cover, shown while the image loads and used as
            // the fallback.
            // AQuery 0.25.9 sets up an image request only through id(), so the view goes there.
            new AQuery(convertView).id(holder.ivAlbumImg)
                    .image(albumData.getImageUrl(), true, true, 0,
                            R.drawable.audio_album_default_cover);
            // Both branches set the visibility, so a recycled cell that hid an untitled album
            // shows the title again.
            if(Utils.Strings.isBlankString(albumData.getTitle())){
                holder.tvAlbumName.setVisibility(View.GONE);
            }else{
                holder.tvAlbumName.setText(albumData.getTitle());
                holder.tvAlbumName.setVisibility(View.VISIBLE);
            }

            return convertView;
        }


    }
}
