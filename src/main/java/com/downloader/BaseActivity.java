/*
 * Empty AppCompatActivity subclass that app screens can share as a common base.
 */
package com.downloader;

import android.support.v7.app.AppCompatActivity;

public class BaseActivity extends AppCompatActivity {
}
