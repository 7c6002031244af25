/*
 * Plays the URI passed in the "uri" extra inside a FullscreenVideoLayout. A URI containing ".mp4"
 * is treated as video. Anything else shows a circular, rotating cover loaded from "thumbnailUrl",
 * with a music-note image as placeholder and on error. Playback starts 100 ms after setup with the
 * controls hidden. It is restarted in onResume and paused in onPause.
 */
package com.fenrevex.savesmuledown;

import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.github.rtoshiro.view.video.FullscreenVideoLayout;

import java.io.IOException;

public final class VideoPlayerActivity extends AppCompatActivity {
    private FullscreenVideoLayout videoLayout;
    private ImageView audioImage;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_video_player);
        Bundle extras = getIntent().getExtras();
        // Missing extras default to "", so the ".mp4" check below always has a string to test.
        String videoUri = extras.getString("uri", "");
        audioImage = findViewById(R.id.audioIV);
        audioImage.setVisibility(View.VISIBLE);
        String thumbnailUrl = extras.getString("thumbnailUrl", "");
        // For example, ".../song.mp4" hides the cover, while ".../song.m4a" takes the audio
        // branch.
        if (videoUri.contains(".mp4")) {
            audioImage.setVisibility(View.GONE);
        } else {
            audioImage.setVisibility(View.VISIBLE);
            RequestOptions options = new RequestOptions().circleCrop().placeholder(R.drawable.ic_audiotrack).error(R.drawable.ic_audiotrack);
            Glide.with(this).load(thumbnailUrl).apply(options).into(audioImage);
            Animation loadAnimation = AnimationUtils.loadAnimation(this, R.anim.rotate);
            // Keeps the image at the animation's final frame instead of snapping back.
            loadAnimation.setFillAfter(true);
            audioImage.startAnimation(loadAnimation);
        }
        videoLayout = findViewById(R.id.player);
        videoLayout.setActivity(this);
        try {
            // A source that cannot be set ends the screen with a message; nothing is played.
            videoLayout.setVideoURI(Uri.parse(videoUri));
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.error, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        // Starting and hiding the controls are deferred by 100 ms on the main thread through a new
        // Handler.
        new Handler().postDelayed(new Runnable() {
            @Override
            public final void run() {
                videoLayout.start();
                videoLayout.hideControls();
            }
        }, 100);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (videoLayout != null) {
            // On first launch this runs right after onCreate, so start is called here before the
            // delayed start also fires.
            videoLayout.start();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (videoLayout != null) {
            videoLayout.pause();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
    }
}
