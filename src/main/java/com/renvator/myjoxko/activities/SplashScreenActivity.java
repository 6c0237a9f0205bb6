package com.renvator.myjoxko.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.renvator.myjoxko.ActivityManager;

/**
 * Splash screen of application.
 */
public class SplashScreenActivity extends AppCompatActivity
{
    @Override protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Start Main activity and finish this one
        ActivityManager.showMainActivity(this);
        finish();
    }
}
