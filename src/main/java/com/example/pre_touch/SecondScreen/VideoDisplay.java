/*
 * Shows a video full screen on a second display as a Presentation. The layout and player view are
 * looked up once in onCreate, and onStart hands the stored path to that view and starts playback.
 */
package com.example.pre_touch.SecondScreen;

import android.app.Presentation;
import android.content.Context;
import android.os.Bundle;
import android.view.Display;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.example.pre_touch.R;

public class VideoDisplay extends Presentation {
    private final String path;
    private VideoView mPlayerView;

    public VideoDisplay(Context context, Display display, String path) {
        super(context, display);
        this.path = path;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets FLAG_FULLSCREEN in both the flags and the mask so only that bit changes, hiding the
        // status bar on this display's window.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.vice_video_layout);
        FrameLayout playerContainer = findViewById(R.id.playerContainer);
        mPlayerView = playerContainer.findViewById(R.id.mPlayerView);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, so each time the presentation is shown again the video is reloaded
        // from path and plays from its beginning.
        mPlayerView.setVideoPath(path);
        mPlayerView.start();
    }
}
