/*
 * An Android view that redraws itself every animation frame, painting a neon scene from back to
 * front: a gradient sky with twinkling stars, a rising striped sun cut off at the horizon, a
 * skyline, a perspective grid, a road with moving dashes, a swaying car, title text, and a
 * progress bar with rotating tips. All motion comes from the seconds elapsed since construction.
 * Callers raise the progress through setProgress, and onDraw eases the displayed bar toward it.
 * One shared Paint draws everything, so each step resets the style, color, alpha, shader or shadow
 * it needs.
 */
package com.dalsaren.skydrivetv;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.View;

import java.util.Random;

/** Self-contained animated neon splash: sky → sun → road → title. */
public class SplashView extends View {
    /**
     * Shared by onDraw, fit and title; any setting left by one step carries into the next unless
     * it is reset.
     */
    final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Start time from which onDraw derives the elapsed seconds t.
     */
    final long t0 = SystemClock.uptimeMillis();
    /**
     * Values in [0,1), read as 80 triples (x fraction, y fraction, size and twinkle speed); the
     * same array also serves as a fixed table for building heights and lit windows.
     */
    final float[] stars = new float[240];
    /**
     * Size the shaders were last built for.
     */
    int sw, sh;
    Shader sky, sun;
    /**
     * target holds the highest requested percent and shown trails it; both start at 5 so the bar
     * is not empty at first.
     */
    float target = 5, shown = 5;

    public SplashView(Context c) {
        super(c);
        // The fixed seed gives the same stars and skyline on every launch.
        Random r = new Random(7);
        for (int i = 0; i < stars.length; i++) stars[i] = r.nextFloat();
    }

    /** Progress percentage, 0..100; the bar never moves backwards. */
    public void setProgress(int pct) { target = Math.max(target, pct); }

    /**
     * Shown in order, each for two seconds, wrapping at the end.
     */
    static final String[] TIPS = {
            "Loading the sky roads…",
            "Hold DRIFT through a turn, let go for a boost",
            "EMP (L1) destroys obstacles",
            "New: SONG ROAD · drive your own song",
            "Invite a friend and race together",
            "NYC · Manhattan & Brooklyn",
            "Baku GP · Flame Towers",
    };

    @Override protected void onDraw(Canvas c) {
        int w = getWidth(), h = getHeight();
        if (w == 0 || h == 0) return;
        float t = (SystemClock.uptimeMillis() - t0) / 1000f;
        float den = getResources().getDisplayMetrics().density;
        boolean portrait = h > w;
        float horizon = h * (portrait ? 0.54f : 0.58f), cx = w / 2f;
        // For example, a 1080x1920 portrait gives min(388.8, 576) = 388.8 px.
        float sunR = Math.min(w * (portrait ? 0.36f : 0.2f), h * 0.3f);

        // Both gradients depend only on horizon and sunR, which come from the size, so they are
        // rebuilt only when the size changes.
        if (w != sw || h != sh) {
            sw = w; sh = h;
            sky = new LinearGradient(0, 0, 0, horizon, new int[]{0xFF05020F, 0xFF230745, 0xFF7A1478},
                    new float[]{0f, 0.55f, 1f}, Shader.TileMode.CLAMP);
            sun = new LinearGradient(0, horizon - sunR, 0, horizon,
                    new int[]{0xFFFFE657, 0xFFFF7A4A, 0xFFFF2BD6}, null, Shader.TileMode.CLAMP);
        }

        // sky + stars
        p.setStyle(Paint.Style.FILL); p.setShader(sky);
        c.drawRect(0, 0, w, horizon, p); p.setShader(null);
        for (int i = 0; i < stars.length; i += 3) {
            // Brightness stays between 0.35 and 1.0; adding i to the phase keeps stars from
            // pulsing together.
            float tw = 0.35f + 0.65f * (float) Math.abs(Math.sin(t * (0.6f + stars[i + 2]) + i));
            p.setColor(Color.argb((int) (tw * 200), 255, 255, 255));
            c.drawCircle(stars[i] * w, stars[i + 1] * horizon * 0.8f, (0.6f + stars[i + 2]) * den, p);
        }

        // sun (with ease-out rise) clipped above the horizon, cut by heat bands
        float rise = (float) Math.min(1.0, t / 2.2);
        // rise*(2-rise) eases out; at t = 1.1 s rise is 0.5 and the factor is 0.75, so the centre
        // sits 0.45*sunR*0.25 below the horizon; from 2.2 s on it rests on the horizon.
        float sunY = horizon + sunR * 0.45f * (1f - rise * (2f - rise));
        c.save();
        // The clip hides the part of the disc below the horizon; save and restore keep it from
        // affecting later drawing.
        c.clipRect(0, 0, w, horizon);
        p.setColor(0xFFFFFFFF); p.setShader(sun);
        c.drawCircle(cx, sunY, sunR, p); p.setShader(null);
        p.setColor(0xFF4A0E5E);
        for (int i = 0; i < 6; i++) {
            // % binds tighter than +, so only t*0.35 wraps; the bands drift downward and repeat
            // about every 2.86 s, growing thicker as k nears 1.
            float k = (i + t * 0.35f % 1f) / 6f;
            float y = sunY - sunR * 0.55f + sunR * k * 0.9f, bh = 0.012f * sunR + k * (0.045f * sunR);
            c.drawRect(cx - sunR, y, cx + sunR, y + bh, p);
        }
        c.restore();

        // city silhouette
        p.setColor(0xFF12042A);
        // Columns are w/22 wide and each building fills 86% of its column, leaving gaps.
        float bw = w / 22f;
        for (int i = 0; i < 23; i++) {
            float bhh = h * (0.03f + 0.1f * stars[(i * 7) % stars.length]);
            float bx = i * bw;
            // Buildings whose centre lies near the sun are cut to 35% so the sun stays visible.
            if (Math.abs(bx + bw / 2f - cx) < sunR * 0.75f) bhh *= 0.35f;
            c.drawRect(bx, horizon - bhh, bx + bw * 0.86f, horizon, p);
            p.setColor(0x99FFD98A);
            // Window slots sit every 9 dp up the building; one is lit only if the table value
            // exceeds 0.5 and it fits under the roof.
            for (int win = 1; win < 5; win++)
                if (stars[(i * 11 + win) % stars.length] > 0.5f && win * 9 * den < bhh)
                    c.drawRect(bx + bw * 0.3f, horizon - win * 9 * den, bx + bw * 0.3f + 2.5f * den,
                            horizon - win * 9 * den + 3f * den, p);
            // Puts the building color back after the window color.
            p.setColor(0xFF12042A);
        }

        // ground + 80s perspective grid
        p.setColor(0xFF06020E);
        c.drawRect(0, horizon, w, h, p);
        p.setStyle(Paint.Style.STROKE);
        p.setColor(0xFF2EE6FF);
        // Nineteen lines fan from near the horizon centre out to the bottom edge.
        for (int i = -9; i <= 9; i++) {
            p.setStrokeWidth(1.2f * den); p.setAlpha(150);
            c.drawLine(cx + i * w * 0.012f, horizon, cx + i * w * 0.2f, h, p);
        }
        for (int r = 0; r < 12; r++) {
            // Squaring k crowds the lines near the horizon; the wrapped t*1.9 term moves them
            // toward the viewer and repeats about every 0.53 s, and they grow brighter and thicker
            // as they come closer.
            float k = (r + t * 1.9f % 1f) / 12f, y = horizon + (h - horizon) * k * k;
            p.setAlpha((int) (60 + 195 * k)); p.setStrokeWidth((0.5f + 2.2f * k) * den);
            c.drawLine(0, y, w, y, p);
        }

        // road trapezoid + edge glow + rushing dashes
        p.setStyle(Paint.Style.FILL); p.setAlpha(255);
        p.setColor(0xFF0C0618);
        Path road = new Path();
        // tw is the road's half-width at the bottom and nt its half-width at the horizon.
        float tw = w * (portrait ? 0.46f : 0.26f), nt = w * 0.015f;
        road.moveTo(cx - nt, horizon); road.lineTo(cx + nt, horizon);
        road.lineTo(cx + tw, h); road.lineTo(cx - tw, h); road.close();
        c.drawPath(road, p);
        p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(3.5f * den);
        p.setColor(0xFFFF2BD6); p.setShadowLayer(12 * den, 0, 0, 0xFFFF2BD6);
        c.drawLine(cx - nt, horizon, cx - tw, h, p);
        c.drawLine(cx + nt, horizon, cx + tw, h, p); p.clearShadowLayer();
        p.setStyle(Paint.Style.FILL);
        for (int d = 0; d < 6; d++) {
            float k = (d + t * 1.4f % 1f) / 6f;
            // Each dash spans k to k+0.07 on the same squared depth scale, clamped at 1 so that it
            // stops at the bottom edge.
            float h0 = horizon + (h - horizon) * k * k, h1 = horizon + (h - horizon) * Math.min(1f, k + 0.07f) * Math.min(1f, k + 0.07f);
            p.setColor(0xFFFFFFFF); p.setAlpha((int) (80 + 175 * k));
            Path dash = new Path();
            float w0 = (0.6f + 7 * k * k) * den, w1 = (0.6f + 7 * Math.min(1f, k + 0.07f) * Math.min(1f, k + 0.07f)) * den;
            dash.moveTo(cx - w0, h0); dash.lineTo(cx + w0, h0);
            dash.lineTo(cx + w1, h1); dash.lineTo(cx - w1, h1); dash.close();
            c.drawPath(dash, p);
        }

        // player car bobbing
        float carX = cx + (float) Math.sin(t * 1.3f) * w * 0.06f, carY = horizon + (h - horizon) * 0.3f;
        float cs = Math.min(w, h) * 0.07f;
        p.setColor(0xFF1A1030);
        c.drawRoundRect(carX - cs, carY - cs * 0.55f, carX + cs, carY + cs * 0.12f, cs * 0.25f, cs * 0.25f, p);
        c.drawRoundRect(carX - cs * 0.6f, carY - cs * 0.9f, carX + cs * 0.6f, carY - cs * 0.45f, cs * 0.2f, cs * 0.2f, p);
        p.setColor(0xFFFF3355); p.setShadowLayer(14 * den, 0, 0, 0xFFFF3355);
        c.drawRoundRect(carX - cs * 0.86f, carY - cs * 0.34f, carX - cs * 0.3f, carY - cs * 0.16f, 4, 4, p);
        c.drawRoundRect(carX + cs * 0.3f, carY - cs * 0.34f, carX + cs * 0.86f, carY - cs * 0.16f, 4, 4, p);
        p.clearShadowLayer();

        // title crossfade — fills the screen, fits its actual width
        Typeface bold = Typeface.create("sans-serif-condensed", Typeface.BOLD_ITALIC);
        p.setTypeface(bold); p.setTextAlign(Paint.Align.CENTER);
        // textAlpha eases in over 0.7 s, and the same factor slides each title down into place.
        float flip = (float) Math.min(1.0, t / 0.7), textAlpha = 1f - (1f - flip) * (1f - flip);
        if (portrait) {
            float y = h * 0.17f;
            title(c, "SKY", cx, y - 60 * den * (1f - textAlpha), w * 0.62f, 0xFFFFFFFF, 0xFFFF2BD6, textAlpha);
            title(c, "DRIVE", cx, y + w * 0.27f - 30 * den * (1f - textAlpha), w * 0.82f, 0xFF2EE6FF, 0xFF2EE6FF, textAlpha);
        } else {
            title(c, "SKYDRIVE", cx, h * 0.25f - 40 * den * (1f - textAlpha), Math.min(w * 0.62f, h * 1.2f), 0xFFFFFFFF, 0xFF2EE6FF, textAlpha);
        }
        p.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
        p.setColor(0xFFFFD8F4); p.setAlpha((int) (textAlpha * 255));
        fit("NEON RACING ABOVE THE CLOUDS", w * (portrait ? 0.8f : 0.4f));
        // The gap scales with the size that fit just set.
        float subY = portrait ? h * 0.17f + w * 0.27f + p.getTextSize() * 2f : h * 0.25f + p.getTextSize() * 2.2f;
        c.drawText("NEON RACING ABOVE THE CLOUDS", cx, subY, p);

        // progress bar + rotating tip
        shown += (target - shown) * 0.08f;
        float barW = Math.min(w * 0.76f, 420 * den), barY = h - h * (portrait ? 0.12f : 0.14f), barH = 9 * den;
        p.setAlpha(255); p.setColor(0xCC07030F);
        c.drawRoundRect(cx - barW / 2 - 16 * den, barY - 18 * den, cx + barW / 2 + 16 * den, barY + barH + 44 * den, 18 * den, 18 * den, p);
        p.setColor(0x332EE6FF); c.drawRoundRect(cx - barW / 2, barY, cx + barW / 2, barY + barH, barH, barH, p);
        p.setColor(0xFFFF2BD6); p.setShadowLayer(10 * den, 0, 0, 0xFFFF2BD6);
        // The fill is at least barH wide so its rounded end still shows at 0%, and shown is capped
        // at 100.
        c.drawRoundRect(cx - barW / 2, barY, cx - barW / 2 + Math.max(barH, barW * Math.min(100, shown) / 100f), barY + barH, barH, barH, p);
        p.clearShadowLayer();
        int ti = (int) (t / 2f) % TIPS.length;
        // Each tip fades in over the first 0.25 s of its two-second slot.
        float tipAlpha = Math.min(1f, (t % 2f) / 0.25f);
        p.setColor(0xFFFFFFFF); p.setAlpha((int) (tipAlpha * 255));
        p.setTextSize(14 * den);
        // Only shrinks long tips; short ones keep 14 dp.
        if (p.measureText(TIPS[ti]) > barW) fit(TIPS[ti], barW);
        c.drawText(TIPS[ti], cx, barY + barH + 26 * den, p);

        // Schedules the next frame, so the animation keeps running.
        postInvalidateOnAnimation();
    }

    /** Sets the text size so the string spans maxW px. */
    void fit(String s, float maxW) {
        // Measures at size 100 and scales linearly: if the text is 500 px wide at 100 and maxW is
        // 250, the size becomes 50.
        p.setTextSize(100f);
        p.setTextSize(maxW * 100f / p.measureText(s));
    }

    /**
     * Alpha is set after the color because setColor replaces it; the glow radius is 16% of the
     * fitted size and is cleared afterwards.
     */
    void title(Canvas c, String s, float x, float y, float maxW, int color, int glow, float a) {
        fit(s, maxW); p.setColor(color); p.setAlpha((int) (a * 255));
        p.setShadowLayer(p.getTextSize() * 0.16f, 0, 0, glow);
        c.drawText(s, x, y, p); p.clearShadowLayer();
    }
}
