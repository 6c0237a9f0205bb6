package com.renvator.myjoxko.utilities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.daimajia.slider.library.Animations.DescriptionAnimation;
import com.daimajia.slider.library.Indicators.PagerIndicator;
import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.SliderTypes.DefaultSliderView;
import com.daimajia.slider.library.Transformers.BaseTransformer;
import com.daimajia.slider.library.Tricks.ViewPagerEx;

import java.util.ArrayList;

/**
 * Wraps a SliderLayout and counts the slides added, so that a slider holding exactly one image
 * stops cycling and hides its indicator.
 */
public class SliderAnimatorManager {

    /**
     * Bundle key for each slide's source: the path as given, or the resource id as a decimal
     * string.
     */
    public final static String BUNDLE_EXTRA_BASE_SLIDER_IMAGE_PATH = "EXTRA_IMAGE_PATH";

    private final Activity activity;
    private final SliderLayout sliderLayout;
    /**
     * Total slides added since construction or the last removeAllImages; only those two reset it.
     */
    private int images_count;

    public SliderAnimatorManager(Activity activity, SliderLayout sliderLayout, int duration) {
        this.activity = activity;
        this.sliderLayout = sliderLayout;
        this.images_count = 0;

        //CLEAR ANY OLD SLIDERS JUST TO BE SURE
        sliderLayout.removeAllSliders();

        //set transformer and indicator position
        sliderLayout.setPresetTransformer(SliderLayout.Transformer.Default);
        sliderLayout.setPresetIndicator(SliderLayout.PresetIndicators.Center_Bottom);

        sliderLayout.setCustomAnimation(new DescriptionAnimation());


        sliderLayout.addOnPageChangeListener(onPageChange_slider);

        //if duration is zero or less then automatic animate is stopped
        if (duration <= 0) {
            sliderLayout.stopAutoCycle();
        } else {
            sliderLayout.setDuration(duration);
        }

    }

    public void addAllImages(ArrayList<String> full_image_path, BaseSliderView.ScaleType scaleType, BaseSliderView.OnSliderClickListener sliderClick, boolean show_indicators) {

        // A null list throws before anything is counted.
        for (String fullPath : full_image_path)
            this.addImage(fullPath, scaleType, sliderClick);

        // Counted after the loop, so an exception in addImage leaves the count unchanged.
        images_count += full_image_path.size();

        //indicator is set to visible default
        if (!show_indicators) {
            // Visibility is only ever turned off here, never back on.
            sliderLayout.setIndicatorVisibility(PagerIndicator.IndicatorVisibility.Invisible);
        }

        //IF ONLY ONE IMAGE IS SHOWING AUTOMATICALLY STOP AND NOT SHOW INDICATOR
        if (images_count == 1) {
            sliderLayout.setIndicatorVisibility(PagerIndicator.IndicatorVisibility.Invisible);
            sliderLayout.stopAutoCycle();
            // The empty transformer keeps the single page from animating when swiped.
            sliderLayout.setPagerTransformer(false, new BaseTransformer() {
                @Override
                protected void onTransform(View view, float v) {

                }
            });
        }

    }


    public void addAllImages(int[] resource_ids, BaseSliderView.ScaleType scaleType, BaseSliderView.OnSliderClickListener sliderClick, boolean show_indicators) {

        for (int resource_id : resource_ids)
            this.addImage(resource_id, scaleType, sliderClick);

        images_count += resource_ids.length;

        //indicator is set to visible default
        if (!show_indicators) {
            sliderLayout.setIndicatorVisibility(PagerIndicator.IndicatorVisibility.Invisible);
        }

        //IF ONLY ONE IMAGE IS SHOWING AUTOMATICALLY STOP AND NOT SHOW INDICATOR
        if (images_count == 1) {
            sliderLayout.setIndicatorVisibility(PagerIndicator.IndicatorVisibility.Invisible);
            sliderLayout.stopAutoCycle();
            sliderLayout.setPagerTransformer(false, new BaseTransformer() {
                @Override
                protected void onTransform(View view, float v) {

                }
            });
        }

    }


    private void addImage(int resource_id, BaseSliderView.ScaleType scaleType, BaseSliderView.OnSliderClickListener sliderClick) {
        DefaultSliderView sliderView = new DefaultSliderView(this.activity);
        sliderView.image(resource_id).setScaleType(scaleType).setOnSliderClickListener(sliderClick);

        sliderView.bundle(new Bundle());
        // Stored as a string so both overloads fill the same key with the same type.
        sliderView.getBundle().putString(BUNDLE_EXTRA_BASE_SLIDER_IMAGE_PATH, String.valueOf(resource_id));


        sliderLayout.addSlider(sliderView);
    }

    private void addImage(String full_image_path, BaseSliderView.ScaleType scaleType, BaseSliderView.OnSliderClickListener sliderClick) {
        DefaultSliderView sliderView = new DefaultSliderView(activity);
        sliderView.image(full_image_path).setScaleType(scaleType).setOnSliderClickListener(sliderClick);

        sliderView.bundle(new Bundle());
        sliderView.getBundle().putString(BUNDLE_EXTRA_BASE_SLIDER_IMAGE_PATH, full_image_path);

        sliderLayout.addSlider(sliderView);
    }


    /**
     * Resets the count so a later single image again triggers single-image mode. Indicator
     * visibility and auto cycling are not restored here.
     */
    public void removeAllImages() {
        sliderLayout.removeAllSliders();
        this.images_count = 0;
    }

    private final ViewPagerEx.OnPageChangeListener onPageChange_slider = new ViewPagerEx.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {

        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

}
