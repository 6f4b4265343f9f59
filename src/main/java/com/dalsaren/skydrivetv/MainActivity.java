package com.dalsaren.skydrivetv;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class MainActivity extends Activity {

    /**
     * BASE ends in a slash so relative paths such as "api/app-auth.php" append directly; URL is
     * the page loaded after errors, failed sign-in and landing-page redirects.
     */
    static final String BASE = "https://tvsite.example/";
    static final String URL  = BASE + "lab/skydrive";

    WebView web;
    View splash;
    SplashView loading;
    /**
     * Lets hideSplash fade only once, although it is scheduled from every page finish, the 9
     * second ceiling and its own re-posts.
     */
    boolean splashGone = false;
    /**
     * Taken when the activity object is constructed, in uptime milliseconds, so the splash minimum
     * in hideSplash counts from here and ignores wall-clock changes.
     */
    final long born = SystemClock.uptimeMillis();
    /**
     * Wall-clock time of the previous Back press on the app page; 0 means none yet.
     */
    long lastBack = 0;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            getWindow().getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }
        getWindow().setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(Color.parseColor("#07030f")));

        android.webkit.CookieManager.getInstance().setAcceptCookie(true);

        web = new WebView(this);
        web.setBackgroundColor(Color.parseColor("#07030f"));
        web.setOverScrollMode(WebView.OVER_SCROLL_NEVER);
        web.setHapticFeedbackEnabled(true);
        web.setOnLongClickListener(v -> true);              // no long-press copy/context menu
        web.setLongClickable(false);
        // GPU compositing + always-focused so every remote key reaches the page
        web.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        web.setFocusable(true);
        web.setFocusableInTouchMode(true);
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setUseWideViewPort(true);
        s.setLoadWithOverviewMode(true);
        s.setDatabaseEnabled(true);
        s.setCacheMode(WebSettings.LOAD_DEFAULT);
        // identify the app to the site
        s.setUserAgentString(s.getUserAgentString() + " SkydriveApp/1.1");

        // JavaScript bridge for the page: sign-in, orientation and saving media
        web.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void googleLogin() { startGoogleLogin(); }

            @JavascriptInterface
            public void setOrientation(String mode) {
                // Any other mode, including null, falls to FULL_USER, which follows the user's
                // rotation setting.
                final int o = "portrait".equals(mode)
                        ? ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT
                        : ("landscape".equals(mode)
                            ? ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE
                            : ActivityInfo.SCREEN_ORIENTATION_FULL_USER);
                // Bridge methods run on a WebView background thread, so the orientation change is
                // posted to the UI thread.
                runOnUiThread(() -> setRequestedOrientation(o));
            }

            /** Receives one base64 chunk of a picture/video the page wants saved to the gallery. */
            @JavascriptInterface
            public void saveChunk(String name, String mime, String b64, boolean first, boolean last) {
                // saveMedia is synchronized, so overlapping calls are serialized; the page must
                // send chunks in order, with first set on the opening one.
                saveMedia(name, mime, b64, first, last);
            }
        }, "SkyApp");

        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
                Uri u = req.getUrl();
                // getHost is null for URIs without an authority, such as mailto: links; mapping it
                // to "" lets them fall through to openExternal.
                String host = u.getHost() == null ? "" : u.getHost();
                String s = u.toString();
                // Google Sign-In is done in the external browser instead of the WebView
                if (host.endsWith("accounts.google.com") || s.contains("giris.php?google=1")) {
                    startGoogleLogin();
                    return true;
                }
                // keep the site's own pages inside the WebView; everything else opens externally
                if ("https".equals(u.getScheme()) && (host.equals("tvsite.example") || host.endsWith(".tvsite.example"))) {
                    String path = u.getPath() == null ? "/" : u.getPath();
                    boolean appPage = path.startsWith("/lab/skydrive") || path.startsWith("/giris")
                            || path.startsWith("/api/") || path.startsWith("/qeydiyyat")
                            || path.startsWith("/video/") || path.startsWith("/foto/");
                    if (!appPage && (path.equals("/") || path.equals("/index.php"))) {
                        // dropped onto the site's landing page: jump to the app page
                        view.loadUrl(URL + "?login=ok");
                        return true;
                    }
                    return false; // stay in WebView
                }
                // Every other host or scheme goes to an ACTION_VIEW intent, and the WebView stays
                // on its current page.
                openExternal(u);
                return true;
            }
            @Override
            public void onPageFinished(WebView v, String url) {
                // flush the session cookie to storage so it survives an app restart
                android.webkit.CookieManager.getInstance().flush();
                // keep the splash up for a minimum time so it never just blinks
                v.postDelayed(MainActivity.this::hideSplash, 900);
            }
            @Override
            public void onReceivedError(WebView v, WebResourceRequest req, WebResourceError e) {
                // retry a failed main-frame load rather than leaving the user staring at a dead screen
                if (req.isForMainFrame()) v.postDelayed(() -> v.loadUrl(URL), 5000);
            }
        });

        // real loading progress ...
        FrameLayout root = new FrameLayout(this);
        // The WebView is added first and the splash second, so the splash draws on top until it
        // fades.
        root.addView(web);
        final SplashView sp = new SplashView(this);
        loading = sp;
        web.setWebChromeClient(new WebChromeClient() {
            @Override public void onProgressChanged(WebView v, int p) {
                // Capping at 96 leaves the final step to hideSplash, which sets 100 just before
                // fading.
                sp.setProgress(Math.min(96, p)); // real progress, held just shy of done
            }
        });
        root.addView(sp);
        splash = sp;
        // ... and a hard ceiling so the splash can NEVER get stuck on screen
        sp.postDelayed(this::hideSplash, 9000);

        setContentView(root);
        web.requestFocus();

        if (!handle(getIntent())) {
            web.loadUrl(URL);
        }
        immersive();
    }

    /** Fade the splash out — but never before it has been on screen a minimum time, so it doesn't blink. */
    void hideSplash() {
        if (splashGone || splash == null) return;
        long minMs = 2600;
        // Example: a page finishing 1200 ms in calls this at 2100 ms; remaining = 2600 - 2100 =
        // 500, so it re-posts itself for 500 ms and fades on that call.
        long remaining = minMs - (SystemClock.uptimeMillis() - born);
        if (remaining > 0) { splash.postDelayed(this::hideSplash, remaining); return; }
        // Set before the animation so a later call cannot start a second fade.
        splashGone = true;
        if (loading != null) loading.setProgress(100); // sweep to done, then fade
        // The 220 ms delay lets the sweep to 100 show before the 450 ms fade; GONE then removes
        // the splash from layout and touch.
        splash.animate().setStartDelay(220).alpha(0f).setDuration(450)
              .withEndAction(() -> splash.setVisibility(View.GONE)).start();
    }

    // --- Save the photo/video sent by the page to the gallery, streamed in base64 chunks.
    //     Public Pictures/Movies/SKYDRIVE album on Android 10+ (scoped storage, no permission);
    //     app files dir on older Android. Hard cap so it can't fill the storage. ---
    private static final long MAX_SAVE = 150L * 1024 * 1024;
    private OutputStream out;
    private long outSize;
    private Uri outUri;

    synchronized void saveMedia(String name, String mime, String b64, boolean first, boolean last) {
        try {
            // Parameters such as "; codecs=..." are dropped before the type check; a null mime
            // becomes "" and fails it.
            String m = (mime == null) ? "" : mime.split(";")[0];
            if (first) {
                // Only these four types start a save; a rejected first chunk returns before any
                // file is created.
                if (!(m.equals("image/png") || m.equals("image/jpeg") || m.equals("video/mp4") || m.equals("video/webm"))) return;
                boolean isVideo = m.startsWith("video");
                // Each character outside letters, digits, dot, underscore and hyphen becomes "_",
                // so "my pic/1.png" becomes "my_pic_1.png" and stays a single path segment.
                String safe = name.replaceAll("[^A-Za-z0-9._-]", "_");
                // A save that never sent its last chunk is closed before the new one replaces it.
                if (out != null) { try { out.close(); } catch (Exception ignored) { } out = null; }
                outSize = 0; outUri = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    android.content.ContentValues cv = new android.content.ContentValues();
                    cv.put(MediaStore.MediaColumns.DISPLAY_NAME, safe);
                    cv.put(MediaStore.MediaColumns.MIME_TYPE, m);
                    // RELATIVE_PATH places the file in Movies/SKYDRIVE or Pictures/SKYDRIVE under
                    // shared storage.
                    cv.put(MediaStore.MediaColumns.RELATIVE_PATH, (isVideo ? "Movies" : "Pictures") + "/SKYDRIVE");
                    Uri col = isVideo ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    outUri = getContentResolver().insert(col, cv);
                    out = getContentResolver().openOutputStream(outUri);
                } else {
                    // Below API 29 the file goes into the app-specific external directory, which
                    // needs no storage permission.
                    out = new FileOutputStream(new File(getExternalFilesDir(isVideo ? "Movies" : "Pictures"), safe));
                }
            }
            // After a rejected first chunk, an overflow, an error or a finished save, out is null
            // and later chunks are dropped.
            if (out == null) return; // no open file: ignore this chunk
            // Each chunk is decoded on its own, so every chunk must be complete base64 by itself.
            byte[] data = android.util.Base64.decode(b64, android.util.Base64.DEFAULT);
            outSize += data.length;
            // Size is checked before writing: with MAX_SAVE at 157,286,400 bytes, the chunk that
            // would pass it is not written, and the file is closed with what was written so far.
            if (outSize > MAX_SAVE) { out.close(); out = null; return; } // too large: abort
            out.write(data);
            if (last) {
                out.close(); out = null;
                runOnUiThread(() -> Toast.makeText(this, "Saved to your gallery (SKYDRIVE)", Toast.LENGTH_SHORT).show());
            }
        } catch (Exception e) {
            // Any exception closes and drops the stream and shows the failure toast on the UI
            // thread.
            if (out != null) { try { out.close(); } catch (Exception ignored) { } }
            out = null;
            runOnUiThread(() -> Toast.makeText(this, "Could not save", Toast.LENGTH_SHORT).show());
        }
    }

    /** Open the Google login in the external browser; it redirects back to skydrive://auth,
     *  which signs the app in. */
    void startGoogleLogin() {
        java.security.SecureRandom rnd = new java.security.SecureRandom();
        // OR-ing bit 62 makes each half's top hex digit at least 4, so each half prints as 16
        // digits and n is always 32 hex characters.
        String n = Long.toHexString(rnd.nextLong() | 0x4000000000000000L) + Long.toHexString(rnd.nextLong() | 0x4000000000000000L);
        // Stored as "nonce:millis" so handle can match the nonce prefix and check its age.
        getSharedPreferences("auth", MODE_PRIVATE).edit().putString("n", n + ":" + System.currentTimeMillis()).apply();
        // This is also called from the bridge on a background thread, so the browser is launched
        // on the UI thread.
        runOnUiThread(() -> openExternal(Uri.parse(BASE + "giris.php?google=1&back=skyapp&n=" + n)));
    }

    void openExternal(Uri u) {
        // A device with no handler for the URI throws ActivityNotFoundException, which lands here.
        try { startActivity(new Intent(Intent.ACTION_VIEW, u)); }
        catch (Exception e) { Toast.makeText(this, "No browser found", Toast.LENGTH_SHORT).show(); }
    }

    /** Handle the skydrive://auth?c=…&n=… redirect from the Google sign-in — but only sign in when the
     *  returned nonce matches the one stored in the last 10 minutes (CSRF / fixation guard). */
    boolean handle(Intent i) {
        if (i == null) return false;
        Uri d = i.getData();
        // Any other data URI returns false so the caller loads the app page.
        if (d == null || !"skydrive".equals(d.getScheme()) || !"auth".equals(d.getHost())) return false;
        String c = d.getQueryParameter("c");
        // Everything except lowercase hex is stripped, so "AB12-cd" becomes "12cd"; an empty
        // result fails the check below.
        c = (c == null) ? "" : c.replaceAll("[^a-f0-9]", "");             // sanitize the one-time code
        String saved = getSharedPreferences("auth", MODE_PRIVATE).getString("n", "");
        String returned = d.getQueryParameter("n");
        // Removed before comparing, so the nonce is cleared on success and failure alike, and a
        // replayed redirect finds saved empty.
        getSharedPreferences("auth", MODE_PRIVATE).edit().remove("n").apply();   // single-use
        // Matching on returned + ":" rejects a mere prefix of the nonce; the age must stay under
        // 600,000 ms, the 10 minutes counted from when startGoogleLogin stored it.
        boolean nonceOk = (returned != null && !saved.isEmpty() && saved.startsWith(returned + ":")
                && (System.currentTimeMillis() - Long.parseLong(saved.substring(saved.indexOf(':') + 1))) < 10 * 60 * 1000);
        if (nonceOk && !c.isEmpty()) {
            web.loadUrl(BASE + "api/app-auth.php?c=" + c + "&to=skydrive");
        } else {
            web.loadUrl(URL);
        }
        return true;
    }

    @Override
    protected void onNewIntent(Intent i) {
        super.onNewIntent(i);
        // Replaces the stored intent so getIntent reflects the redirect; handle ignores intents
        // that are not auth redirects.
        setIntent(i);
        handle(i);
    }

    void immersive() {
        // Re-applied whenever the window regains focus.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
              | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
              | View.SYSTEM_UI_FLAG_FULLSCREEN
              | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            immersive();
            // Returns focus to the WebView so remote keys keep reaching the page.
            if (web != null) web.requestFocus();
        }
    }

    @Override
    protected void onPause() {
        if (web != null) web.onPause();          // stop WebView timers/videos when backgrounded
        android.webkit.CookieManager.getInstance().flush(); // never lose the login session
        super.onPause();
    }
    @Override
    protected void onResume() {
        super.onResume();
        if (web != null) web.onResume();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            String u = web == null ? null : web.getUrl();
            // Back walks WebView history only off the app page; on any URL containing
            // /lab/skydrive it takes the double-press path.
            if (u != null && !u.contains("/lab/skydrive") && web.canGoBack()) {
                web.goBack(); return true; // navigate within the app first
            }
            // On the app page: first Back sends Escape to the page;
            // a second Back within 1.8s exits the app.
            long now = System.currentTimeMillis();
            // Example: presses 1,500 ms apart are under 1800, so the activity finishes; 2,000 ms
            // apart resets lastBack and repeats the Escape path.
            if (now - lastBack < 1800) { finish(); return true; }
            lastBack = now;
            // The page receives this as a keydown on window, like a real Escape key.
            if (web != null) web.evaluateJavascript(
                "window.dispatchEvent(new KeyboardEvent('keydown',{code:'Escape',key:'Escape'}))", null);
            Toast.makeText(this, "Press Back again to exit SKYDRIVE", Toast.LENGTH_SHORT).show();
            return true;
        }
        // Keys other than Back get the default Activity handling.
        return super.onKeyDown(keyCode, event);
    }
}
