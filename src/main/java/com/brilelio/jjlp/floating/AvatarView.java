/*
 * Draws an animated cartoon avatar entirely with Canvas calls and redraws it every frame. setFace
 * and setFaceLost only store a target pose. Each onDraw eases the current pose a fixed fraction
 * toward that target, reads the mouth opening from VoiceLevel, then paints ears, face, snout, eyes
 * and mouth in that order under one rotation about the face centre. The draw helpers share one
 * Paint, Path and RectF, so each helper sets the paint style and color it needs before drawing.
 * Blinks come from a clock-driven schedule that onDraw polls once per frame through drawEyes.
 */
package com.brilelio.jjlp.floating;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.View;

import com.brilelio.jjlp.common.VoiceLevel;

/**
 * The talking avatar that sits in the floating window when the style is not
 * the real camera feed.
 *
 * <p>Everything is drawn procedurally with a {@link Canvas}. The avatar reacts
 * to two live signals:
 *
 * <ul>
 *   <li>speech loudness, via {@link VoiceLevel} — the mouth opens when the
 *       user is talking;</li>
 *   <li>head pose, via {@link #setFace} — the body translates, scales and
 *       tilts along with the user's head.</li>
 * </ul>
 */
public class AvatarView extends View {

    // ---- tunables ----
    /** Follow the face center (0-1) within this fraction of the view. */
    private static final float TRACK_GAIN = 0.45f;
    /**
     * Bounds on the horizontal target. With TRACK_GAIN 0.45, a face at the far left (cxFrac 0)
     * gives 0.5 - 0.225 = 0.275, which clamps up to 0.42.
     */
    private static final float MIN_CX = 0.42f, MAX_CX = 0.58f;
    /**
     * Bounds on the vertical target. The range is narrow and sits slightly below the middle, so
     * vertical head motion moves the avatar only a little.
     */
    private static final float MIN_CY = 0.50f, MAX_CY = 0.57f;
    /** Apparent-size response: a bigger face (closer to camera) grows the blob. */
    private static final float MIN_SCALE = 0.80f, MAX_SCALE = 1.05f;
    /** Maximum body tilt in degrees. */
    private static final float MAX_ROLL = 22f;
    /** Per-frame smoothing toward the target pose (0-1). */
    private static final float SMOOTH = 0.25f;

    // Resting face center (fraction of view) and overall guide radius.
    private static final float CENTER_X = 0.5f;
    /**
     * Resting vertical centre, slightly below the middle, which leaves room for ears above the
     * head.
     */
    private static final float CENTER_Y = 0.53f;
    /**
     * Multiplied by the shorter view side and the current scale. In a 1000x800 view at scale 1,
     * the head radius is 208 px.
     */
    private static final float HEAD_RADIUS = 0.26f;

    // Ear reach multipliers (how far ears extend past the head radius).
    private static final float REACH_TOPPER = 1.3f; // crest and horn tips
    private static final float REACH_LONG = 1.45f;  // rabbit-style ears are tall
    private static final float REACH_CAT = 1.15f;   // cat ears
    private static final float SIDE_REACH = 1.18f;          // floppy ears stick out to the side
    /**
     * The first blink comes exactly this long after construction. Each later gap adds a random
     * extra of up to 2200 ms.
     */
    private static final long BLINK_INTERVAL_MS = 3200;
    /**
     * Length of one whole close-and-open blink.
     */
    private static final long BLINK_MS = 140;

    /**
     * One Paint is shared by every helper. Its style, color, stroke width and cap carry over
     * between calls, so a helper that changes one of them either resets it or relies on the next
     * helper setting it again.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Reused for every custom shape and reset before each one, so nothing is allocated per frame.
     */
    private final Path path = new Path();
    /**
     * Scratch rectangle, overwritten before each arc, rounded rectangle or pupil square.
     */
    private final RectF rect = new RectF();

    /**
     * Holds whatever AvatarStyle.byId returns for null until setStyle supplies another style.
     */
    private AvatarStyle style = AvatarStyle.byId(null);

    // Smoothed rendering state.
    private float cx = CENTER_X, cy = CENTER_Y, scale = 1f, roll = 0f;
    /**
     * Written by setFace and setFaceLost and read only in onDraw, where the rendered pose eases
     * toward them.
     */
    private float targetCx = CENTER_X, targetCy = CENTER_Y, targetScale = 1f, targetRoll = 0f;
    /**
     * Refreshed from VoiceLevel.current at the start of each frame. drawMouth grows the mouth
     * linearly with it.
     */
    private float mouthOpen = 0f;

    // Blink schedule.
    private long blinkStartedAt = -1;
    /**
     * Uptime in milliseconds at which the next blink may start.
     */
    private long nextBlinkAt;

    public AvatarView(Context context) {
        super(context);
        // Render into a hardware layer.
        setLayerType(View.LAYER_TYPE_HARDWARE, null);
        // The first blink is scheduled without the random spread that later blinks get.
        nextBlinkAt = SystemClock.uptimeMillis() + BLINK_INTERVAL_MS;
    }

    /**
     * The invalidate schedules a redraw. It also restarts the frame loop if the loop stopped
     * because an earlier frame returned early.
     */
    public void setStyle(AvatarStyle newStyle) {
        this.style = newStyle;
        invalidate();
    }

    /**
     * Feed the latest face geometry.
     *
     * @param cxFrac      face center x as a view fraction
     * @param cyFrac      face center y as a view fraction
     * @param sizeFrac    apparent face size; 0.35 maps to scale 1
     * @param rollDeg     head tilt in degrees
     */
    public void setFace(float cxFrac, float cyFrac, float sizeFrac, float rollDeg) {
        // The face offset from centre is scaled by TRACK_GAIN, then clamped. For example, cxFrac
        // 0.9 gives 0.5 + 0.4 * 0.45 = 0.68, which clamps to 0.58.
        targetCx = clamp(CENTER_X + (cxFrac - CENTER_X) * TRACK_GAIN, MIN_CX, MAX_CX);
        // The offset is measured from 0.5 but added to CENTER_Y 0.53. For example, cyFrac 0.6
        // gives 0.53 + 0.045 = 0.575, which clamps to 0.57.
        targetCy = clamp(CENTER_Y + (cyFrac - 0.5f) * TRACK_GAIN, MIN_CY, MAX_CY);
        // A size fraction of 0.2 gives 0.571, which clamps to 0.80. A size fraction of 0.5 gives
        // 1.43, which clamps to 1.05.
        targetScale = clamp(sizeFrac / 0.35f, MIN_SCALE, MAX_SCALE);
        // Head tilt is followed one to one but limited to ±22 degrees.
        targetRoll = clamp(rollDeg, -MAX_ROLL, MAX_ROLL);
    }

    /** Call when no face is detected — ease back to centered and neutral. */
    public void setFaceLost() {
        // Only the targets reset here. The drawn pose glides back over the following frames
        // through the smoothing in onDraw.
        targetCx = CENTER_X;
        targetCy = CENTER_Y;
        targetScale = 1f;
        targetRoll = 0f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A real-feed style draws nothing. This return also skips the invalidate at the end, so
        // the frame loop stops until something invalidates the view again.
        if (style.isReal()) {
            return;
        }
        int w = getWidth();
        int h = getHeight();
        // A zero-size view also returns before invalidating, so the loop pauses until layout
        // triggers a redraw.
        if (w == 0 || h == 0) return;

        // Smooth toward targets for fluid motion.
        cx += (targetCx - cx) * SMOOTH;
        // Each frame closes 25% of the remaining gap. After four frames about 68% of a step has
        // been covered (1 - 0.75^4). The easing speed therefore depends on the frame rate, not on
        // elapsed time.
        cy += (targetCy - cy) * SMOOTH;
        scale += (targetScale - scale) * SMOOTH;
        roll += (targetRoll - roll) * SMOOTH;

        mouthOpen = VoiceLevel.current();

        // Backdrop — a deep, soft tone.
        canvas.drawColor(0xFF1B2430);

        // The radius follows the shorter side, so the avatar fits both portrait and landscape
        // views.
        float baseR = Math.min(w, h) * HEAD_RADIUS * scale;
        float px = cx * w;
        float py = cy * h;

        canvas.save();
        // Every layer is rotated about the face centre, so ears, eyes and mouth tilt together. The
        // restore below undoes this rotation.
        canvas.rotate(roll, px, py);

        // Draw back-to-front: ears, face, snout, features.
        drawEars(canvas, px, py, baseR);
        drawFace(canvas, px, py, baseR);
        drawSnout(canvas, px, py, baseR);
        drawEyes(canvas, px, py, baseR);
        drawMouth(canvas, px, py, baseR);

        canvas.restore();

        // Requests the next frame right away, which keeps smoothing, blinking and lip-sync running
        // continuously.
        invalidate(); // keep animating
    }

    // ------------------------------------------------------------------
    // Ears
    // ------------------------------------------------------------------

    private void drawEars(Canvas canvas, float cx, float cy, float r) {
        // Every ear shape is drawn in the accent color. Ear types without a case below draw
        // nothing.
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(style.accentColor);

        switch (style.ears) {
            case CAT:
                drawCatEar(canvas, cx, cy, r, -1);
                drawCatEar(canvas, cx, cy, r, 1);
                break;
            case ROUND:
                canvas.drawCircle(cx - r * 0.75f, cy - r * 0.70f, r * 0.33f, paint);
                canvas.drawCircle(cx + r * 0.75f, cy - r * 0.70f, r * 0.33f, paint);
                break;
            case BIG_ROUND:
                canvas.drawCircle(cx - r * 0.86f, cy - r * 0.42f, r * 0.44f, paint);
                canvas.drawCircle(cx + r * 0.86f, cy - r * 0.42f, r * 0.44f, paint);
                // Lighter inner ears.
                paint.setColor(lighten(style.accentColor, 0.45f));
                canvas.drawCircle(cx - r * 0.9f, cy - r * 0.42f, r * 0.24f, paint);
                canvas.drawCircle(cx + r * 0.9f, cy - r * 0.42f, r * 0.24f, paint);
                paint.setColor(style.accentColor);
                break;
            case LONG:
                drawLongEar(canvas, cx, cy, r, -1);
                drawLongEar(canvas, cx, cy, r, 1);
                break;
            case FLOPPY:
                // Ellipses hanging down the sides.
                canvas.drawOval(cx - r * SIDE_REACH, cy - r * 0.45f, cx - r * 0.58f, cy + r * 0.72f, paint);
                canvas.drawOval(cx + r * 0.58f, cy - r * 0.45f, cx + r * SIDE_REACH, cy + r * 0.72f, paint);
                break;
            case HORN:
                path.reset();
                path.moveTo(cx - r * 0.18f, cy - r * 0.88f);
                // The horn base sits inside the head top at 0.88r, and its tip reaches 1.3r above
                // the centre.
                path.lineTo(cx, cy - r * REACH_TOPPER);
                path.lineTo(cx + r * 0.18f, cy - r * 0.88f);
                path.close();
                canvas.drawPath(path, paint);
                break;
            case CREST:
                // Three feather tips, the middle one tallest.
                for (int i = -1; i <= 1; i++) {
                    float tipX = cx + i * r * 0.30f;
                    // The middle tip reaches 1.30r above the centre and the two side tips reach
                    // 1.14r, so the middle feather is the tallest.
                    float tipY = cy - r * (REACH_TOPPER - Math.abs(i) * 0.16f);
                    path.reset();
                    path.moveTo(tipX - r * 0.13f, cy - r * 0.82f);
                    path.lineTo(tipX, tipY);
                    path.lineTo(tipX + r * 0.13f, cy - r * 0.82f);
                    path.close();
                    canvas.drawPath(path, paint);
                }
                break;
            case ANTENNA:
                // The stem is drawn as a stroke and the ball as a fill. The stroke width is left
                // changed, but the style goes back to FILL.
                paint.setStrokeWidth(r * 0.09f);
                paint.setStyle(Paint.Style.STROKE);
                canvas.drawLine(cx, cy - r * 0.90f, cx, cy - r * 1.15f, paint);
                paint.setStyle(Paint.Style.FILL);
                canvas.drawCircle(cx, cy - r * 1.30f, r * 0.13f, paint);
                break;
            default:
                break;
        }
    }

    /**
     * side is -1 for the left ear and +1 for the right, which mirrors every x offset. The triangle
     * runs from an outer base at 0.82r, up to the tip at 1.15r above centre, to an inner base at
     * 0.14r.
     */
    private void drawCatEar(Canvas canvas, float cx, float cy, float r, int side) {
        path.reset();
        path.moveTo(cx + side * r * 0.82f, cy - r * 0.52f);
        path.lineTo(cx + side * r * 0.52f, cy - r * REACH_CAT);
        path.lineTo(cx + side * r * 0.14f, cy - r * 0.84f);
        path.close();
        canvas.drawPath(path, paint);
    }

    private void drawLongEar(Canvas canvas, float cx, float cy, float r, int side) {
        float ex = cx + side * r * 0.34f;
        canvas.save();
        // Each ear leans outward by 12 degrees about a point 0.6r above centre. The save/restore
        // pair keeps this rotation off later shapes.
        canvas.rotate(side * 12f, ex, cy - r * 0.6f);
        paint.setColor(style.accentColor);
        canvas.drawOval(ex - r * 0.20f, cy - r * REACH_LONG, ex + r * 0.20f, cy - r * 0.30f, paint);
        paint.setColor(style.faceColor);
        // A narrower inner oval in the face color, set inside the outer one. The accent color is
        // then restored.
        canvas.drawOval(ex - r * 0.11f, cy - r * 1.33f, ex + r * 0.11f, cy - r * 0.42f, paint);
        paint.setColor(style.accentColor);
        canvas.restore();
    }

    // ------------------------------------------------------------------
    // Face
    // ------------------------------------------------------------------

    private void drawFace(Canvas canvas, float cx, float cy, float r) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(style.faceColor);

        if (style.face == AvatarStyle.Face.GHOST) {
            // Dome top, wavy bottom.
            float bottom = cy + r * 0.45f;
            // The bottom edge, 2r wide, is split into four scallops. With r = 100, segW is 50 and
            // the bottom sits 45 below centre.
            float segW = (r * 2) / 4f;
            path.reset();
            rect.set(cx - r, cy - r, cx + r, cy + r);
            // Starting at 180 degrees and sweeping 180 clockwise traces the upper half circle from
            // the left point, over the top, to the right point. The line below then drops down the
            // right side.
            path.addArc(rect, 180, 180);
            path.lineTo(cx + r, bottom);
            // Scallop the bottom edge.
            for (int i = 0; i < 4; i++) {
                // Each segment steps right to left. Its control point at 1.05r below centre bulges
                // under the bottom line at 0.45r. After four segments the path ends at cx - r, and
                // close draws the left side back up.
                float x = cx + r - i * segW;
                path.quadTo(x - segW * 0.5f, cy + r * 1.05f, x - segW, bottom);
            }
            path.close();
            canvas.drawPath(path, paint);
        } else if (style.face == AvatarStyle.Face.BOX) {
            // A rounded square slightly narrower than the circle guide, with corners of 0.28r.
            rect.set(cx - r * 0.95f, cy - r * 0.90f, cx + r * 0.95f, cy + r * 0.90f);
            canvas.drawRoundRect(rect, r * 0.28f, r * 0.28f, paint);
        } else if (style.face == AvatarStyle.Face.TALL) {
            // A tall oval.
            canvas.drawOval(cx - r * 0.82f, cy - r * 1.02f, cx + r * 0.82f, cy + r, paint);
        } else {
            canvas.drawCircle(cx, cy, r, paint);
            // Stripes are only drawn on the plain circular face.
            if (style.stripes) {
                // Forehead stripes, drawn in the accent color.
                paint.setColor(style.accentColor);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(r * 0.085f);
                paint.setStrokeCap(Paint.Cap.ROUND);
                for (int i = -1; i <= 1; i++) {
                    float sx = cx + i * r * 0.30f;
                    // The outer stripes slant inward by 0.06r as they run down from 0.86r to 0.50r
                    // above centre.
                    canvas.drawLine(sx, cy - r * 0.86f, sx - i * r * 0.06f, cy - r * 0.50f, paint);
                }
                // The cap, style and color are put back so later strokes and fills are not
                // affected by the round cap or the accent color.
                paint.setStrokeCap(Paint.Cap.BUTT);
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(style.faceColor);
            }
        }
    }

    // ------------------------------------------------------------------
    // Snout / mouth region
    // ------------------------------------------------------------------

    private void drawSnout(Canvas canvas, float cx, float cy, float r) {
        // Snout kinds other than MUZZLE and BEAK add nothing here.
        if (style.snout == AvatarStyle.Snout.MUZZLE) {
            paint.setStyle(Paint.Style.FILL);
            // The muzzle is a lightened copy of the face color, covering the lower half of the
            // face.
            paint.setColor(lighten(style.faceColor, 0.42f));
            canvas.drawOval(cx - r * 0.44f, cy + r * 0.12f, cx + r * 0.44f, cy + r * 0.76f, paint);
            // Nose.
            paint.setColor(style.featureColor);
            canvas.drawOval(cx - r * 0.13f, cy + r * 0.13f, cx + r * 0.13f, cy + r * 0.31f, paint);
        } else if (style.snout == AvatarStyle.Snout.BEAK) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(style.accentColor);
            path.reset();
            path.moveTo(cx - r * 0.26f, cy + r * 0.20f);
            path.lineTo(cx + r * 0.26f, cy + r * 0.20f);
            path.lineTo(cx, cy + r * 0.58f);
            path.close();
            canvas.drawPath(path, paint);
        }
    }

    /** 0-255 perceptual luma, used to pick readable facial-feature colors. */
    private static int luma(int color) {
        // Alpha is ignored. The weights 30, 59 and 11 sum to 100, so white gives 255 and pure red
        // gives 76.
        int r = (color >> 16) & 0xFF;
        int g = (color >> 8) & 0xFF;
        int b = color & 0xFF;
        return (r * 30 + g * 59 + b * 11) / 100;
    }

    /** Mix a color toward white by {@code amount} (0-1), for pastel accents. */
    private static int lighten(int color, float amount) {
        // Each channel moves the given fraction of the way to 255. For example, a channel of 100
        // with amount 0.45 becomes 100 + 155 * 0.45 = 169.75, which rounds to 170. The result is
        // always fully opaque.
        int r = (color >> 16) & 0xFF;
        int g = (color >> 8) & 0xFF;
        int b = color & 0xFF;
        r = Math.round(r + (255 - r) * amount);
        g = Math.round(g + (255 - g) * amount);
        b = Math.round(b + (255 - b) * amount);
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }

    // ------------------------------------------------------------------
    // Eyes (with blinking)
    // ------------------------------------------------------------------

    private void drawEyes(Canvas canvas, float cx, float cy, float r) {
        // Read once per frame, so both eyes and every branch below use the same openness.
        float open = blinkOpenness();
        // ON_TOP eyes are set wider, higher and larger than the default placement.
        float eyeDx = style.eyes == AvatarStyle.Eyes.ON_TOP ? r * 0.52f : r * 0.40f;
        float eyeY = cy - r * (style.eyes == AvatarStyle.Eyes.ON_TOP ? 0.78f : 0.12f);
        float eyeR = r * (style.eyes == AvatarStyle.Eyes.ON_TOP ? 0.22f : 0.155f);

        // These sockets and whites are drawn first. Execution then falls through to the shared
        // pupil code below.
        if (style.eyes == AvatarStyle.Eyes.ON_TOP) {
            // Eyes pop up over the head line.
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(style.faceColor);
            canvas.drawCircle(cx - eyeDx, eyeY, r * 0.34f, paint);
            canvas.drawCircle(cx + eyeDx, eyeY, r * 0.34f, paint);
            paint.setColor(0xFFFFFFFF);
            canvas.drawCircle(cx - eyeDx, eyeY, r * 0.26f, paint);
            canvas.drawCircle(cx + eyeDx, eyeY, r * 0.26f, paint);
        }

        // This branch returns early, skipping the shared pupils, but still draws the blush.
        if (style.eyes == AvatarStyle.Eyes.BIG_DARK) {
            // Huge tilted ovals with a sparkle highlight.
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(style.featureColor);
            float ew = r * 0.30f; // half-width
            // The floor of 0.12 keeps a visible sliver when the eye is closed: a half-height of
            // 0.048r instead of zero.
            float eh = r * 0.40f * Math.max(open, 0.12f); // half-height, collapses on blink
            canvas.save();
            // The left eye tilts -16 degrees and the right +16, each about its own centre, so the
            // ovals slant in mirror image.
            canvas.rotate(-16f, cx - r * 0.38f, cy - r * 0.08f);
            canvas.drawOval(cx - r * 0.38f - ew, cy - r * 0.08f - eh,
                    cx - r * 0.38f + ew, cy - r * 0.08f + eh, paint);
            canvas.restore();
            canvas.save();
            canvas.rotate(16f, cx + r * 0.38f, cy - r * 0.08f);
            canvas.drawOval(cx + r * 0.38f - ew, cy - r * 0.08f - eh,
                    cx + r * 0.38f + ew, cy - r * 0.08f + eh, paint);
            canvas.restore();
            // Sparkles (skip when blinking shut).
            if (open > 0.5f) {
                paint.setColor(0x99FFFFFF);
                canvas.drawCircle(cx - r * 0.44f, cy - r * 0.20f, r * 0.07f, paint);
                canvas.drawCircle(cx + r * 0.32f, cy - r * 0.20f, r * 0.07f, paint);
            }
            drawBlush(canvas, cx, cy, r);
            return;
        } else if (style.eyes == AvatarStyle.Eyes.PATCH) {
            // Accent-colored patches behind both eyes, with light eye whites
            // while the eyes are open.
            paint.setColor(style.accentColor);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(cx - eyeDx, eyeY, r * 0.30f, paint);
            canvas.drawCircle(cx + eyeDx, eyeY, r * 0.30f, paint);
            // Uses the same 0.15 threshold as the closed-eye lines below, so a shut eye shows a
            // line over the bare patch.
            if (open >= 0.15f) {
                paint.setColor(0xFFF7F7F7);
                // The whites are 1.35 times the pupil radius wide, and their height shrinks with
                // openness.
                float whiteW = eyeR * 1.35f;
                float whiteH = whiteW * open;
                canvas.drawOval(cx - eyeDx - whiteW, eyeY - whiteH,
                        cx - eyeDx + whiteW, eyeY + whiteH, paint);
                canvas.drawOval(cx + eyeDx - whiteW, eyeY - whiteH,
                        cx + eyeDx + whiteW, eyeY + whiteH, paint);
            }
        }

        paint.setColor(style.featureColor);
        paint.setStyle(Paint.Style.FILL);

        // With the triangle-wave blink, openness drops below 0.15 only while t is between 0.425
        // and 0.575, which is about 21 ms of the 140 ms blink.
        if (open < 0.15f) {
            // Closed — draw a short line for each eye.
            paint.setStrokeWidth(r * 0.06f);
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawLine(cx - eyeDx - eyeR, eyeY, cx - eyeDx + eyeR, eyeY, paint);
            canvas.drawLine(cx + eyeDx - eyeR, eyeY, cx + eyeDx + eyeR, eyeY, paint);
            paint.setStyle(Paint.Style.FILL);
        } else if (style.face == AvatarStyle.Face.BOX) {
            // Pixel-style squares.
            rect.set(cx - eyeDx - eyeR, eyeY - eyeR * open, cx - eyeDx + eyeR, eyeY + eyeR * open);
            canvas.drawRoundRect(rect, eyeR * 0.4f, eyeR * 0.4f, paint);
            rect.set(cx + eyeDx - eyeR, eyeY - eyeR * open, cx + eyeDx + eyeR, eyeY + eyeR * open);
            canvas.drawRoundRect(rect, eyeR * 0.4f, eyeR * 0.4f, paint);
        } else {
            canvas.drawOval(cx - eyeDx - eyeR, eyeY - eyeR * open,
                    cx - eyeDx + eyeR, eyeY + eyeR * open, paint);
            canvas.drawOval(cx + eyeDx - eyeR, eyeY - eyeR * open,
                    cx + eyeDx + eyeR, eyeY + eyeR * open, paint);
            // Eye shine — white by default, a centered dark dot for light eye colors.
            boolean lightEye = luma(style.featureColor) > 140;
            // Eye colors with luma above 140 get a larger, centred dark dot (0.46 eyeR). Darker
            // eyes get a smaller white glint (0.28 eyeR) offset up and to the right. Size and
            // vertical offset both shrink with openness.
            paint.setColor(lightEye ? 0xFF23292E : 0xFFFFFFFF);
            float spark = eyeR * (lightEye ? 0.46f : 0.28f) * open;
            float sx = eyeR * (lightEye ? 0f : 0.35f);
            float sy = -eyeR * (lightEye ? 0f : 0.35f) * open;
            canvas.drawCircle(cx - eyeDx + sx, eyeY + sy, spark, paint);
            canvas.drawCircle(cx + eyeDx + sx, eyeY + sy, spark, paint);
        }

        // Blush is drawn after the eyes so it lies on top of the face and any patches.
        drawBlush(canvas, cx, cy, r);
    }

    private void drawBlush(Canvas canvas, float cx, float cy, float r) {
        // A transparent blush color turns the cheeks off entirely.
        if (style.blushColor == Color.TRANSPARENT) return;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(style.blushColor);
        canvas.drawCircle(cx - r * 0.66f, cy + r * 0.26f, r * 0.17f, paint);
        canvas.drawCircle(cx + r * 0.66f, cy + r * 0.26f, r * 0.17f, paint);
    }

    // ------------------------------------------------------------------
    // Mouth (lip-sync)
    // ------------------------------------------------------------------

    private void drawMouth(Canvas canvas, float cx, float cy, float r) {
        if (style.snout == AvatarStyle.Snout.BEAK) return; // beak has no mouth

        // The mouth sits lower when a muzzle is present, so it lands on the muzzle oval.
        float mouthY = cy + r * (style.snout == AvatarStyle.Snout.MUZZLE ? 0.50f : 0.42f);
        paint.setColor(style.featureColor);

        if (style.whiskers) {
            // Whiskers: 3 strokes a side, fanning out toward the tips.
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(r * 0.035f);
            for (int i = -1; i <= 1; i++) {
                // The rows sit 0.13r apart around a line just above the mouth. Each outer end is
                // shifted by -i * 0.06r, so the top whisker angles up and the bottom one down.
                float wy = mouthY - r * 0.05f + i * r * 0.13f;
                canvas.drawLine(cx - r * 0.55f, wy, cx - r * 1.05f, wy - i * r * 0.06f, paint);
                canvas.drawLine(cx + r * 0.55f, wy, cx + r * 1.05f, wy - i * r * 0.06f, paint);
            }
        }

        // Lip-sync opening grows with the voice level.
        float open = mouthOpen;
        // At opening 0 with r = 100, the rectangle is 40 wide and 6 tall. At opening 1 it grows to
        // 64 wide and 40 tall. halfH is used as the full height.
        float halfW = r * (0.20f + open * 0.12f);
        float halfH = r * (0.06f + open * 0.34f);

        paint.setStyle(Paint.Style.FILL);
        rect.set(cx - halfW, mouthY - halfH * 0.5f, cx + halfW, mouthY + halfH * 0.5f);
        canvas.drawRoundRect(rect, halfW * 0.5f, halfH * 0.5f, paint);
    }

    // ------------------------------------------------------------------
    // Blink scheduler — returns eye openness 0 (closed) .. 1 (open).
    // ------------------------------------------------------------------

    private float blinkOpenness() {
        // Uptime is monotonic, so wall-clock changes do not disturb the blink schedule.
        long now = SystemClock.uptimeMillis();
        // A blink starts only when none is running and the scheduled time has passed.
        if (blinkStartedAt < 0 && now >= nextBlinkAt) {
            blinkStartedAt = now;
        }
        if (blinkStartedAt >= 0) {
            long elapsed = now - blinkStartedAt;
            if (elapsed >= BLINK_MS) {
                blinkStartedAt = -1;
                // The next blink is 3200 to just under 5400 ms after this one ends, because
                // Math.random is below 1.
                nextBlinkAt = now + BLINK_INTERVAL_MS + (long) (Math.random() * 2200);
                return 1f;
            }
            // Triangle wave: open -> closed -> open.
            float t = elapsed / (float) BLINK_MS;           // 0..1
            // For example, t = 0.25 gives 0.5 (half closed), and t = 0.5 gives 0 (fully shut).
            return Math.abs(t - 0.5f) * 2f;                 // 1..0..1
        }
        return 1f;
    }

    /**
     * Assumes lo <= hi, which every caller here satisfies. A NaN input fails both comparisons and
     * is returned unchanged.
     */
    private static float clamp(float v, float lo, float hi) {
        return v < lo ? lo : (v > hi ? hi : v);
    }
}
