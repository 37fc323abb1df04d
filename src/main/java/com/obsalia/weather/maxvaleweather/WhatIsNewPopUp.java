package com.obsalia.weather.maxvaleweather;

import android.app.Activity;

/**
 * Started by MainActivity.showWhatisNewPopUp, which the app never calls while isShowWhatIsNew
 * stays false.
 */
public class WhatIsNewPopUp extends Activity {
}
