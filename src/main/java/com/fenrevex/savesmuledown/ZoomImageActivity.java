/*
 * Sets the activity_zoom_image layout before anything else so findViewById can find zoomIMG, then
 * has Glide fetch the extra's address into that view.
 */
package com.fenrevex.savesmuledown;

import android.os.Bundle;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;

/**
 * Shows the picture of the "u_img" extra full screen.
 */
public class ZoomImageActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zoom_image);
        Glide.with(this).load(getIntent().getStringExtra("u_img")).into((ImageView) findViewById(R.id.zoomIMG));
    }
}
