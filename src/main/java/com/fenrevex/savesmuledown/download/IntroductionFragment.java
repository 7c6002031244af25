/*
 * Shows one guide image in the layout's image view, loaded with Glide and picked by the "position"
 * argument.
 */
package com.fenrevex.savesmuledown.download;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.fenrevex.savesmuledown.R;
import com.bumptech.glide.Glide;

public class IntroductionFragment extends Fragment
{

        // Store instance variables
        private int[] guideImages = new int[]{R.drawable.guide_img1, R.drawable.guide_img2, R.drawable.guide_img3, R.drawable.guide_img4};
        private int position=0;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            return inflater.inflate(R.layout.fragment_introduction, container, false);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState)
        {
            super.onViewCreated(view,savedInstanceState);
            final ImageView imageView = view.findViewById(R.id.imgIntroduction);
            // Runs after onCreate, so position is already read; it indexes four images, so only 0
            // to 3 are valid.
            Glide.with(this).load(guideImages[position]).into(imageView);
        }

        @Override
        public void onCreate(Bundle savedInstanceState){
            super.onCreate(savedInstanceState);
            Bundle bundle = getArguments();
            // The arguments bundle must be set before the fragment is created; a bundle without
            // the key gives 0, the first image.
            position = bundle.getInt("position",0);

        }


}
