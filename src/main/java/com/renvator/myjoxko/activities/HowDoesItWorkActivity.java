package com.renvator.myjoxko.activities;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.renvator.myjoxko.R;
import com.renvator.myjoxko.utilities.SliderAnimatorManager;

/**
 * Shows the steps of a top-up as slides.
 */
public class HowDoesItWorkActivity extends AppCompatActivity {

    private SliderLayout sliderLayout;

    private final View.OnClickListener onClick_bt_how_it_works_close = new View.OnClickListener() {
        public void onClick(View v) {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_how_does_it_work);

        // Choose the number, choose the top-up, validate the cart.
        sliderLayout = findViewById(R.id.slider_how_it_works);
        new SliderAnimatorManager(this, sliderLayout, 4000).addAllImages(
                new int[]{R.drawable.how_it_works_step_1, R.drawable.how_it_works_step_2, R.drawable.how_it_works_step_3},
                BaseSliderView.ScaleType.CenterInside, null, true);

        findViewById(R.id.bt_how_it_works_close).setOnClickListener(onClick_bt_how_it_works_close);
    }

    @Override
    protected void onDestroy() {
        // The slider cycles on a java.util.Timer that outlives the screen unless it is stopped.
        sliderLayout.stopAutoCycle();
        super.onDestroy();
    }
}
