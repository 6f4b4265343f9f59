/*
 * Drives MainActivity under Robolectric and checks each of its jobs: loading the app page with its
 * settings, splash and progress timing, which links stay in the WebView, reload after a failed
 * page, the sign-in round trip and its nonce checks, orientation, gallery saves, the Back key and
 * the lifecycle. Each test builds a fresh activity through start, which keeps the controller so
 * later steps can pause, resume or deliver a new intent to that same instance. Page-side calls go
 * through bridge, which invokes the SkyApp JavaScript interface by reflection and then runs the
 * main looper. Timed behaviour is checked by idling the looper by set milliseconds and then
 * reading the last loaded URL, the latest toast or a view's visibility.
 */
package com.dalsaren.skydrivetv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Collections;
import java.util.Map;

/** Each job of the app, run through MainActivity as the launcher and the page reach it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The page a valid sign-in redirect should load: the auth endpoint under BASE, carrying
     * c=ab12, the code every auth intent in these tests uses.
     */
    static final String AUTH_PAGE = MainActivity.BASE + "api/app-auth.php?c=ab12&to=skydrive";

    /**
     * Reassigned by every start call and used afterwards for pause, resume and newIntent, so it
     * always points at the activity started last.
     */
    ActivityController<MainActivity> controller;

    MainActivity start(Intent i) {
        // setup runs create, start, resume and visible, so the first page load has already been
        // requested when a test reads loaded.
        controller = Robolectric.buildActivity(MainActivity.class, i).setup();
        return controller.get();
    }

    MainActivity start() {
        return start(new Intent(Intent.ACTION_MAIN));
    }

    static void idle(long ms) {
        // Advances the fake clock by ms and runs every main-looper task due by then; idle(0) runs
        // only what is already due.
        ShadowLooper.idleMainLooper(ms, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    static String loaded(MainActivity a) {
        // Reports the URL last passed to the WebView's loadUrl.
        return shadowOf(a.web).getLastLoadedUrl();
    }

    /** Calls a method of the page's SkyApp bridge, as the page's JavaScript does. */
    static void bridge(MainActivity a, String name, Object... args) throws Exception {
        // Returns the object the activity registered under the name SkyApp.
        Object sky = shadowOf(a.web).getJavascriptInterface("SkyApp");
        // getMethods also lists inherited public methods, and every method whose name matches is
        // invoked with the same arguments.
        for (Method m : sky.getClass().getMethods()) {
            if (m.getName().equals(name)) {
                // Without this, a public method declared on a class the test cannot access throws
                // IllegalAccessException when invoked.
                m.setAccessible(true);
                m.invoke(sky, args);
            }
        }
        // Bridge calls may post work to the UI thread, so the looper runs once before the caller
        // asserts.
        idle(0);
    }

    /**
     * Lets tests call the client's callbacks directly; mainFrame decides whether the request
     * counts as the page itself or as a sub-resource.
     */
    static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    static Intent auth(String code, String nonce) {
        // The deep link the browser returns after sign-in: c is the one-time code and n must match
        // the nonce from the latest signIn.
        return new Intent(Intent.ACTION_VIEW, Uri.parse("skydrive://auth?c=" + code + "&n=" + nonce));
    }

    /** Starts the Google sign-in from the page and returns the nonce the browser was sent. */
    static String signIn(MainActivity a) throws Exception {
        bridge(a, "googleLogin");
        // getNextStartedActivity removes the oldest started intent, so each signIn takes the
        // browser intent its own googleLogin produced.
        Intent browser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        String u = browser.getDataString();
        // Passing u as the message makes a failed prefix check print the whole URL.
        assertTrue(u, u.startsWith(MainActivity.BASE + "giris.php?google=1&back=skyapp&n="));
        String n = browser.getData().getQueryParameter("n");
        // Returned so that tests can redeem it, replay it or send it after it has gone stale.
        assertEquals(32, n.length());
        return n;
    }

    @Test
    public void launchLoadsTheAppPageFullScreen() {
        MainActivity a = start();
        assertEquals(MainActivity.URL, loaded(a));
        assertTrue(a.web.getSettings().getJavaScriptEnabled());
        assertTrue(a.web.getSettings().getDomStorageEnabled());
        assertTrue(a.web.getSettings().getUserAgentString().endsWith(" SkydriveApp/1.1"));
        assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        int ui = a.getWindow().getDecorView().getSystemUiVisibility();
        // The mask keeps only these two bits, so other system UI flags, such as immersive sticky,
        // may also be set.
        assertEquals(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION,
                ui & (View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION));
    }

    @Test
    public void splashFollowsProgressAndFadesAfterThePage() {
        MainActivity a = start();
        assertEquals(View.VISIBLE, a.splash.getVisibility());
        // 100 arrives before 40 to show two rules at once: the target stops at 96 until the page
        // finishes, and a later lower report does not pull it back.
        shadowOf(a.web).getWebChromeClient().onProgressChanged(a.web, 100);
        shadowOf(a.web).getWebChromeClient().onProgressChanged(a.web, 40);
        assertEquals(96f, a.loading.target, 0f);   // held short of done, never backwards
        // Drawing once into an offscreen bitmap moves shown toward target, so shown has passed 5
        // after that single frame.
        Bitmap frame = Bitmap.createBitmap(a.loading.getWidth(), a.loading.getHeight(), Bitmap.Config.ARGB_8888);
        a.loading.draw(new Canvas(frame));
        assertTrue(a.loading.shown > 5f);          // the drawn bar moves toward it

        // Only onPageFinished lets the target reach 100; after it, the splash is still visible at
        // 2.0 s and gone by 3.5 s.
        shadowOf(a.web).getWebViewClient().onPageFinished(a.web, MainActivity.URL);
        idle(2000);
        assertEquals(View.VISIBLE, a.splash.getVisibility());   // not before 2.6 s
        idle(1500);
        assertEquals(View.GONE, a.splash.getVisibility());
        assertEquals(100f, a.loading.target, 0f);
    }

    @Test
    public void splashLeavesAtTheCeilingWithoutAPage() {
        MainActivity a = start();
        // With no onPageFinished at all, the splash is still visible at 8.5 s and gone by 10 s.
        idle(8500);
        assertEquals(View.VISIBLE, a.splash.getVisibility());
        idle(1500);
        assertEquals(View.GONE, a.splash.getVisibility());
    }

    @Test
    public void linkPolicy() {
        MainActivity a = start();
        WebViewClient client = shadowOf(a.web).getWebViewClient();
        // false lets the WebView load the link itself, so pages under BASE stay in the app.
        assertFalse(client.shouldOverrideUrlLoading(a.web, request(MainActivity.BASE + "video/7", true)));

        // index.php under BASE is intercepted and replaced by the app page with ?login=ok added.
        assertTrue(client.shouldOverrideUrlLoading(a.web, request(MainActivity.BASE + "index.php", true)));
        assertEquals(MainActivity.URL + "?login=ok", loaded(a));

        // The sign-in provider's page is kept out of the WebView and the browser sign-in is
        // started instead; idle(0) runs any posted start before the check.
        assertTrue(client.shouldOverrideUrlLoading(a.web, request("https://accounts.google.com/o/oauth2", true)));
        idle(0);
        assertTrue(shadowOf(a).getNextStartedActivity().getDataString().contains("giris.php?google=1&back=skyapp"));

        // Another host, a plain http URL and a mailto link are each handed unchanged to an outside
        // VIEW activity.
        for (String other : new String[]{"https://other.example/x", "http://tvsite.example/lab/skydrive", "mailto:a@b.c"}) {
            assertTrue(other, client.shouldOverrideUrlLoading(a.web, request(other, true)));
            Intent sent = shadowOf(a).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, sent.getAction());
            assertEquals(other, sent.getDataString());
        }

        // checkActivities(true) makes startActivity throw when nothing resolves the intent; the
        // link is still consumed, and a toast appears instead of a crash.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(a.web, request("https://other.example/x", true)));
        assertEquals("No browser found", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failedMainFrameReloadsAfterFiveSeconds() {
        MainActivity a = start();
        WebViewClient client = shadowOf(a.web).getWebViewClient();
        a.web.loadUrl(MainActivity.BASE + "video/7");
        // The sub-resource error must not schedule anything; a null error object is passed to both
        // calls.
        client.onReceivedError(a.web, request(MainActivity.BASE + "pic.png", false), null);
        client.onReceivedError(a.web, request(MainActivity.BASE + "video/7", true), null);
        idle(4900);
        // At 4.9 s the failed URL is still the last one loaded.
        assertEquals(MainActivity.BASE + "video/7", loaded(a));
        idle(200);
        // By 5.1 s the app page has been loaded, not the URL that failed.
        assertEquals(MainActivity.URL, loaded(a));
    }

    @Test
    public void googleSignInReturnsThroughTheRedirect() throws Exception {
        MainActivity a = start();
        // Warm path: the redirect reaches the running activity through onNewIntent with the nonce
        // it just issued.
        controller.newIntent(auth("ab12", signIn(a)));
        assertEquals(AUTH_PAGE, loaded(a));

        String n = signIn(a);
        // Cold path: a new activity accepts a nonce issued by the first one, so the nonce outlives
        // that instance.
        MainActivity cold = start(auth("ab12", n));
        assertEquals(AUTH_PAGE, loaded(cold));
    }

    /** Instrumenting the app's package lets the test's clock reach its System.currentTimeMillis. */
    @Config(instrumentedPackages = "com.dalsaren.skydrivetv")
    @Test
    public void signInRedirectIsRefusedUnlessFreshSingleUseAndWithACode() throws Exception {
        MainActivity a = start();
        String n = signIn(a);
        controller.newIntent(auth("ab12", n));
        controller.newIntent(auth("ab12", n));           // replayed
        // A refused redirect ends with the app page loaded, so URL as the last load shows that the
        // replay was turned away after the first use succeeded.
        assertEquals(MainActivity.URL, loaded(a));

        signIn(a);
        // Issuing a new nonce retires the previous one, even if it was never used.
        controller.newIntent(auth("ab12", n));           // an older nonce
        assertEquals(MainActivity.URL, loaded(a));

        n = signIn(a);
        // Ten minutes after issue the nonce is too old; the instrumented package lets this clock
        // advance reach the app.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(10));
        controller.newIntent(auth("ab12", n));
        assertEquals(MainActivity.URL, loaded(a));

        n = signIn(a);
        // The nonce here is fresh and unused, so the code alone decides the refusal.
        controller.newIntent(auth("XY-Z", n));           // nothing left after sanitizing
        assertEquals(MainActivity.URL, loaded(a));
    }

    @Test
    public void pageSetsTheOrientation() throws Exception {
        MainActivity a = start();
        bridge(a, "setOrientation", "portrait");
        // Each call replaces the requested orientation; it is not combined with the earlier one.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT, a.getRequestedOrientation());
        bridge(a, "setOrientation", "landscape");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE, a.getRequestedOrientation());
        // The cast passes one null argument, not a null varargs array; null gives full user
        // rotation.
        bridge(a, "setOrientation", (Object) null);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_FULL_USER, a.getRequestedOrientation());
    }

    @Test
    public void savedPictureLandsInTheGallery() throws Exception {
        MainActivity a = start();
        // Sixteen bytes are split 8 and 8 over two chunks, so the stored file must equal both
        // chunks joined in order.
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 0, 0, 0, 13, 'I', 'H', 'D', 'R'};
        // The trailing flags are true,false here and false,true on the next call; the gallery
        // toast is checked only after the second.
        bridge(a, "saveChunk", "my pic/1.png", "image/png", Base64.encodeToString(png, 0, 8, 0), true, false);
        bridge(a, "saveChunk", "my pic/1.png", "image/png", Base64.encodeToString(png, 8, 8, 0), false, true);
        assertEquals("Saved to your gallery (SKYDRIVE)", ShadowToast.getTextOfLatestToast());

        ContentResolver cr = a.getContentResolver();
        Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        try (Cursor c = cr.query(images, null, null, null, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            // The space and the slash in my pic/1.png each become an underscore, and the file
            // lands in Pictures/SKYDRIVE.
            assertEquals("my_pic_1.png", c.getString(c.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME)));
            assertEquals("Pictures/SKYDRIVE", c.getString(c.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH)));
            Uri item = Uri.withAppendedPath(images, c.getString(c.getColumnIndexOrThrow(MediaStore.MediaColumns._ID)));
            try (InputStream in = cr.openInputStream(item)) {
                // Reading the row back shows both chunks were decoded and written in order.
                assertArrayEquals(png, in.readAllBytes());
            }
        }
    }

    @Test
    public void saveIgnoresOtherTypesAndReportsBadChunks() throws Exception {
        MainActivity a = start();
        String b64 = Base64.encodeToString(new byte[]{1, 2, 3}, 0);
        // A text type is skipped silently: no toast and no MediaStore row.
        bridge(a, "saveChunk", "notes.txt", "text/plain", b64, true, true);
        assertNull(ShadowToast.getTextOfLatestToast());
        try (Cursor c = a.getContentResolver().query(MediaStore.Files.getContentUri("external"), null, null, null, null)) {
            assertTrue(c == null || c.getCount() == 0);
        }

        // A video type that carries parameters passes the type check, so the failure comes from
        // the data that will not decode and is reported.
        bridge(a, "saveChunk", "clip.webm", "video/webm; codecs=vp9", "@@not base64@@", true, true);
        assertEquals("Could not save", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backEscapesThenExitsOnTheAppPage() {
        MainActivity a = start();
        // The first Back is consumed: the page gets an Escape key through evaluated JavaScript, a
        // toast warns, and the second Back finishes the activity.
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(a.isFinishing());
        assertEquals("Press Back again to exit SKYDRIVE", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(a.web).getLastEvaluatedJavascript().contains("'Escape'"));
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(a.isFinishing());
    }

    @Test
    public void backOffTheAppPageGoesBackInHistory() {
        MainActivity a = start();
        a.web.loadUrl(MainActivity.BASE + "video/7");
        // With history on a page other than the app page, Back calls goBack once and the activity
        // stays open.
        shadowOf(a.web).setCanGoBack(true);
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadowOf(a.web).getGoBackInvocations());
        assertFalse(a.isFinishing());
    }

    @Test
    public void lifecyclePausesResumesAndRestoresImmersiveMode() {
        MainActivity a = start();
        controller.pause();
        // Pausing and resuming the activity also pauses and resumes the WebView.
        assertTrue(shadowOf(a.web).wasOnPauseCalled());
        controller.resume();
        assertTrue(shadowOf(a.web).wasOnResumeCalled());
        // Clearing every flag and then regaining focus shows that focus gain sets immersive sticky
        // mode again.
        a.getWindow().getDecorView().setSystemUiVisibility(0);
        a.onWindowFocusChanged(true);
        assertTrue((a.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) != 0);
    }
}
