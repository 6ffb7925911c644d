package com.welvilin.stopmotionstudio.export;

import com.welvilin.stopmotionstudio.files.FileManagerException;
import com.welvilin.stopmotionstudio.files.Logger;
import com.f.a.a.b.a_2;

import java.io.File;
import java.io.FileOutputStream;
import java.util.LinkedList;
import java.util.List;

/**
 * Combines a separate video file and audio file into a new mp4 file.
 */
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
			com.f.a.f m2tsVideo = new com.f.a.f(videoPath);
			com.f.a.a.b.a.b videoTrack = new com.f.a.a.b.a.b(m2tsVideo, "eng", trackNumberToDrop, 1);
			a_2 m2tsAudio = new a_2(new com.f.a.f(audioPath));
			
			List<com.f.a.a.f> videoTracks = new LinkedList<com.f.a.a.f>();
			List<com.f.a.a.f> audioTracks = new LinkedList<com.f.a.a.f>();
			videoTracks.add(videoTrack);
			audioTracks.add(m2tsAudio);
			
			com.f.a.a.c mp4file = new com.f.a.a.c();
			if (audioTracks.size() > 0) {
				mp4file.a(new com.f.a.a.b.c(audioTracks.toArray(new com.f.a.a.f[audioTracks.size()])));
			}
			if (videoTracks.size() > 0) {
				mp4file.a(new com.f.a.a.b.c(videoTracks.toArray(new com.f.a.a.f[videoTracks.size()])));
			}
	
			com.b.a.a.e out = new com.f.a.a.a.b().a(mp4file);
			// An existing file at outputPath is overwritten.
			FileOutputStream fos = new FileOutputStream(new File(outputPath));
			out.b(fos.getChannel());
			fos.close();
			
			// Never returns false. Every failure surfaces as a FileManagerException, including
			// Errors, since Throwable is caught.
			return true;
		} catch (Throwable ex) {
			Logger.logException(ex);
			throw new FileManagerException("Error muxing audio and video. " + ex.getLocalizedMessage(), "Mp4ParserAudioMuxer", 77, ex);
		}
	}
}
