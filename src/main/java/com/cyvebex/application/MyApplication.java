package com.cyvebex.application;

import android.app.Application;

import com.cyvebex.tool.Tool;

/**
 * The start of the app: hands the application context to Tool, which keeps it for storage and the
 * network check.
 */
public class MyApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Tool.context = getApplicationContext();
    }
}
