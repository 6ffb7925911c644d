/*
 * Combines a raw H.264 video stream and an AAC audio stream into one MP4 file using the mp4parser
 * library. The one method reads both inputs, wraps each track in an AppendTrack, builds the movie
 * container and writes it to the output path.
 */
package com.welvilin.stopmotionstudio.export;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.FileDataSourceImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.tracks.AACTrackImpl;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;
import com.googlecode.mp4parser.authoring.tracks.h264.H264TrackImpl;
import com.welvilin.stopmotionstudio.files.FileManagerException;
import com.welvilin.stopmotionstudio.files.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.util.LinkedList;
import java.util.List;

public class Mp4AudioMuxer {

	/**
	 * Mux video and audio.
	 * @param videoPath Video path.
	 * @param audioPath Audio path.
	 * @param outputPath Path to the new mp4 file.
	 * @param trackNumberToDrop Value passed on to the video track.
	 * @return true on success.
	 * @throws FileManagerException
	 */
	public boolean mux(String videoPath, String audioPath,String outputPath, int trackNumberToDrop)  throws FileManagerException {
		try {
			FileDataSourceImpl videoSource = new FileDataSourceImpl(videoPath);
			// The third argument is used as the video track's timescale, and 1 as the ticks per
			// frame.
			H264TrackImpl videoTrack = new H264TrackImpl(videoSource, "eng", trackNumberToDrop, 1);
			AACTrackImpl audioTrack = new AACTrackImpl(new FileDataSourceImpl(audioPath));
			
			List<Track> videoTracks = new LinkedList<Track>();
			List<Track> audioTracks = new LinkedList<Track>();
			videoTracks.add(videoTrack);
			audioTracks.add(audioTrack);
			
			Movie movie = new Movie();
			// Each list holds exactly one track, so both checks pass; audio is added before video,
			// which sets the track order in the output.
			if (audioTracks.size() > 0) {
				movie.addTrack(new AppendTrack(audioTracks.toArray(new Track[audioTracks.size()])));
			}
			if (videoTracks.size() > 0) {
				movie.addTrack(new AppendTrack(videoTracks.toArray(new Track[videoTracks.size()])));
			}
	
			Container out = new DefaultMp4Builder().build(movie);
			// Try-with-resources closes the output stream even when writing the container fails.
			try (FileOutputStream fos = new FileOutputStream(new File(outputPath))) {
				out.writeContainer(fos.getChannel());
			}
			
			return true;
		} catch (Throwable ex) {
			Logger.logException(ex);
			throw new FileManagerException("Error muxing audio and video. " + ex.getLocalizedMessage(), "Mp4ParserAudioMuxer", 77, ex);
		}
	}
}
