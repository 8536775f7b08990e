/*
 * Takes one string extra and plays it in a VideoView with the standard media controls. Callers
 * build the intent with getStartIntent so that the extra key matches.
 */
package com.quanetro.procedures.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import com.quanetro.procedures.R;

import java.io.File;

/**
 * Plays a recorded video of a job card, from its local file or from its share link.
 */
public class VideoPlayerActivity extends AppCompatActivity {

    private static final String VIDEO_PATH = "video_path";

    public static Intent getStartIntent(Context context, String pathOrUrl) {
        Intent intent = new Intent(context, VideoPlayerActivity.class);
        intent.putExtra(VIDEO_PATH, pathOrUrl);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);
        VideoView videoView = findViewById(R.id.videoView);
        String path = getIntent().getStringExtra(VIDEO_PATH);
        // Without a path there is nothing to play, so the screen closes at once, and return keeps
        // the rest of onCreate from running on a finishing activity.
        if (path == null) {
            finish();
            return;
        }
        Uri uri = path.startsWith("/") ? Uri.fromFile(new File(path)) : Uri.parse(path);
        MediaController mediaController = new MediaController(this);
        mediaController.setAnchorView(videoView);
        videoView.setMediaController(mediaController);
        videoView.setVideoURI(uri);
        videoView.start();
    }
}
