package com.example.chillpaydemo;

import android.app.Activity;

// the app's base activity: its screens use only Activity's own members
public class BaseClass extends Activity {
}
