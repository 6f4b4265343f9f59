package com.dalsaren.skydrivetv;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * The start: does the launcher's part under Robolectric. Opens MainActivity with the MAIN intent,
 * or with a VIEW intent for -Duri=skydrive://auth?c=…&n=…, runs the main looper past the splash
 * and prints what the app did. Run by name: mvn -q test -Dtest=RunApp
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {
    @Test
    public void start() {
        String uri = System.getProperty("uri");
        Intent i = uri == null || uri.isEmpty()
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        MainActivity a = Robolectric.buildActivity(MainActivity.class, i).setup().get();
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        System.out.println("loaded: " + Shadows.shadowOf(a.web).getLastLoadedUrl());
        System.out.println("splash: " + (a.splash.getVisibility() == View.GONE ? "gone" : "showing"));
    }
}
