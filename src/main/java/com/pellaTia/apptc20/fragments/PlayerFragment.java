/*
 * Plays the video at the indirizzo argument in a VideoView, with a MediaController anchored to the
 * view for play, pause and seek, and starts playback as soon as the view is created.
 */
package com.pellaTia.apptc20.fragments;

import android.app.Fragment;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.VideoView;

import com.pellaTia.apptc20.commons.R;

/**
 * Riproduce il video all'indirizzo passato nell'argomento "indirizzo".
 */
public class PlayerFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.player_layout, container, false);
		VideoView video = (VideoView) view.findViewById(R.id.player_video);
		MediaController controlli = new MediaController(getActivity());
		controlli.setAnchorView(video);
		video.setMediaController(controlli);
		video.setVideoURI(Uri.parse(getArguments().getString("indirizzo")));
		video.start();
		return view;
	}
}
