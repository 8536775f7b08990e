/*
 * The file holds one timed text track and no picture or sound. isCameraShutdown is ignored, so a
 * stop caused by camera shutdown finishes the file as usual.
 */
package com.otaliastudios.cameraview.video;

import android.os.SystemClock;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.tracks.TextTrackImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Stands in for the phone camera's video recorder behind CameraView (Robolectric has no camera):
 * the host's record action starts it on the camera on screen; from then on the view takes it for
 * recording, and when the app stops the video it writes what was filmed into the file, an MP4 of
 * the time it ran (one timed text track), and hands the result to the camera engine as a recorder
 * does. In CameraView's own package, as its recorders are.
 */
public class StandInVideoRecorder extends VideoRecorder {

    private final File file;
    private long started;

    public StandInVideoRecorder(VideoResultListener listener, File file) {
        super(listener);
        this.file = file;
    }

    @Override
    protected void onStart() {
        started = SystemClock.uptimeMillis();
        dispatchVideoRecordingStart();
    }

    @Override
    protected void onStop(boolean isCameraShutdown) {
        dispatchVideoRecordingEnd();
        TextTrackImpl filmed = new TextTrackImpl();
        filmed.getSubs().add(new TextTrackImpl.Line(0, Math.max(1, SystemClock.uptimeMillis() - started), "stand-in camera"));
        Movie movie = new Movie();
        movie.addTrack(filmed);
        Container mp4 = new DefaultMp4Builder().build(movie);
        try (FileOutputStream out = new FileOutputStream(file)) {
            mp4.writeContainer(out.getChannel());
            mResult.file = file;
        } catch (IOException e) {
            mError = e;
        }
        dispatchResult();
    }
}
