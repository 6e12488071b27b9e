/*
 * Draws a virtual gamepad over the screen and turns multitouch input into gamepad state for a
 * Listener. onTouchEvent routes each pointer id to one role. A touch on a button claims that
 * button. A touch on empty space starts out pending and becomes a tap, the movement stick or a
 * camera drag. report() rebuilds the buttons, triggers and axes from those pointer fields and
 * calls onPad only on change. While a look pointer is held, it also schedules the decay runnable,
 * which lowers the look velocity and reports again; onDraw paints from the same fields.
 */
package ch.plum.bfbc2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

public class TouchPad extends View {

    // Button bitmasks; LT and RT are trigger markers, not bits.
    static final int DUP = 0x0001, DDOWN = 0x0002, DLEFT = 0x0004, DRIGHT = 0x0008;
    static final int START = 0x0010, BACK = 0x0020, L3 = 0x0040, R3 = 0x0080;
    static final int LB = 0x0100, RB = 0x0200;
    /**
     * The face buttons use bits 12 to 15, so 0x0400 and 0x0800 are not used in this set.
     */
    static final int A = 0x1000, B = 0x2000, X = 0x4000, Y = 0x8000;
    /**
     * report() tests a button for these two values before it ORs the button into the mask, so the
     * negative values never reach the buttons mask.
     */
    static final int LT = -1, RT = -2;

    /**
     * onPad is called only from report() and only when a value differs from the last one sent;
     * onTap is called only when a pending pointer is lifted.
     */
    public interface Listener {
        /** Analog state. lx/ly = left stick (positive up), rx/ry = right (camera). */
        void onPad(int buttons, int lt, int rt, int lx, int ly, int rx, int ry);
        /** A single tap on empty pad space (screen fractions 0..1). */
        void onTap(float fx, float fy);
    }

    /**
     * A single on-screen button: its layout fractions are fixed, and onSizeChanged fills in the
     * pixel values cx, cy and r. pointer holds the id of the one touch that presses it, or -1.
     */
    static final class Btn {
        String label;
        final int bit;
        final boolean right;
        /**
         * fx is measured from the left edge, or from the right edge when right is true; on a view
         * 1000 px tall, fr 0.070 gives a radius of 70 px.
         */
        final float fx, fy, fr; // fractions of view height
        final int color;
        float cx, cy, r;
        int pointer = -1;
        Btn(String label, int bit, boolean right, float fx, float fy, float fr, int color) {
            this.label = label; this.bit = bit; this.right = right; this.fx = fx; this.fy = fy; this.fr = fr;
            this.color = color;
        }
    }

    private static final int GREEN = Color.rgb(96, 186, 70), RED = Color.rgb(225, 62, 50),
            BLUE = Color.rgb(78, 185, 225), GOLD = Color.rgb(245, 183, 49),
            AMBER = Color.rgb(235, 148, 42), GREY = Color.rgb(212, 216, 224);

    /**
     * hit() returns the first match in this order, so where the enlarged touch circles overlap,
     * the earlier entry wins. START and BACK share fx and fy but sit mirrored on the right and
     * left sides.
     */
    private final Btn[] btns = new Btn[] {
        new Btn("A", A, true, 0.30f, 0.82f, 0.070f, GREEN), new Btn("B", B, true, 0.14f, 0.68f, 0.070f, RED),
        new Btn("X", X, true, 0.45f, 0.68f, 0.070f, BLUE), new Btn("Y", Y, true, 0.30f, 0.54f, 0.070f, GOLD),
        new Btn(S.t(R.string.touch_fire), RT, true, 0.14f, 0.34f, 0.088f, AMBER), new Btn(S.t(R.string.touch_aim), LT, true, 0.36f, 0.30f, 0.072f, BLUE),
        new Btn("RB", RB, true, 0.14f, 0.13f, 0.052f, GREY), new Btn("LB", LB, true, 0.36f, 0.11f, 0.052f, GREY),
        new Btn("☰", START, true, 0.62f, 0.08f, 0.046f, GREY), new Btn("◫", BACK, false, 0.62f, 0.08f, 0.046f, GREY),
        new Btn("L3", L3, false, 0.14f, 0.48f, 0.050f, GREY),
        new Btn("▲", DUP, false, 0.22f, 0.12f, 0.048f, GREY), new Btn("▼", DDOWN, false, 0.22f, 0.32f, 0.048f, GREY),
        new Btn("◀", DLEFT, false, 0.11f, 0.22f, 0.048f, GREY), new Btn("▶", DRIGHT, false, 0.33f, 0.22f, 0.048f, GREY),
    };

    /**
     * Only the two trigger labels are fetched again; every other label is fixed text.
     */
    void refreshLabels() {
        for (Btn b : btns) {
            if (b.bit == RT) b.label = S.t(R.string.touch_fire);
            else if (b.bit == LT) b.label = S.t(R.string.touch_aim);
        }
        invalidate();
    }

    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Listener listener;

    /**
     * -1 means the role is free, and each role holds at most one pointer id. pendingPointer is a
     * touch on empty space that has not yet been sorted into tap, stick or look.
     */
    private int stickPointer = -1, camPointer = -1, pendingPointer = -1, fireAimPointer = -1;
    private float stickX0, stickY0, stickX, stickY;             // stick anchor + current thumb
    private float camX, camY, fireAimX, fireAimY;               // last drag positions
    private float camDx, camDy;                                 // smoothed drag velocity (px/ms)
    private long camLast, fireAimLast;
    private float pendingX0, pendingY0;
    private long pendingDownAt;
    /**
     * These are the values last sent to onPad. They start at zero, so an all-zero first report
     * sends nothing.
     */
    private int lastButtons, lastLt, lastRt, lastLx, lastLy, lastRx, lastRy;

    public TouchPad(Context ctx, Listener l) {
        super(ctx);
        listener = l;
        ring.setStyle(Paint.Style.STROKE);
        text.setTextAlign(Paint.Align.CENTER);
        text.setTypeface(Typeface.create(Typeface.DEFAULT_BOLD, Typeface.BOLD));
        text.setShadowLayer(4f, 0, 1.5f, Color.argb(210, 0, 0, 0));
        setHapticFeedbackEnabled(true);
    }

    private float stickRadius() {
        // Full stick deflection is reached at this distance; a view 1000 px tall gives 130 px.
        return getHeight() * 0.13f;
    }

    private float tapSlop() {
        // The value is at least 14 px, and the height term only wins above about 778 px; for 1000
        // px the result is 18 px.
        return Math.max(14f, getHeight() * 0.018f);
    }

    /** Left-hand zone where a new touch drops the movement stick. */
    private boolean inStickZone(float x, float y) {
        // The zone is the left 42% of the width and the lower 58% of the height.
        return x < getWidth() * 0.42f && y > getHeight() * 0.42f;
    }

    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh) {
        for (Btn b : btns) {
            b.r = b.fr * h;
            // For example, with w=2000 and h=1000, A (fx 0.30, right) gets cx = 1700.
            b.cx = b.right ? (w - b.fx * h) : b.fx * h;  // anchor corner keeps constant pixel offset
            b.cy = b.fy * h;
        }
        // The stroke is never thinner than 2 px.
        ring.setStrokeWidth(Math.max(2f, h * 0.004f));
    }

    private Btn hit(float x, float y) {
        for (Btn b : btns) {
            float dx = x - b.cx, dy = y - b.cy, rr = b.r * 1.22f;
            // The touch radius is 1.22 times the drawn radius: a 70 px button accepts touches up
            // to 85.4 px from its centre.
            if (dx * dx + dy * dy <= rr * rr) return b;
        }
        return null;
    }

    /** Anything that isn't a button: fly stick in the left zone, drag-to-look elsewhere —
     *  and a short tap is reported through onTap. */
    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // idx and id only mean something for down and up actions; ACTION_MOVE walks through every
        // pointer below.
        int act = e.getActionMasked(), idx = e.getActionIndex(), id = e.getPointerId(idx);
        switch (act) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN: {
                float x = e.getX(idx), y = e.getY(idx);
                Btn b = hit(x, y);
                // If the button is already held by another pointer, the new touch matches neither
                // branch and is ignored.
                if (b != null && b.pointer < 0) {
                    b.pointer = id;
                    // Fire & aim also double as a look zone
                    if ((b.bit == RT || b.bit == LT) && camPointer < 0 && fireAimPointer < 0) {
                        // A trigger touch also drives the look velocity, but only when no camera
                        // drag and no other fire or aim drag is active.
                        fireAimPointer = id; fireAimX = x; fireAimY = y;
                        fireAimLast = e.getEventTime();
                    }
                    performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                } else if (b == null) {
                    // There is only one pending slot, so a second empty-space touch made at the
                    // same time is sorted at once by the zone it lands in.
                    if (pendingPointer < 0) {
                        // Undecided: stays a tap until it moves past the slop
                        pendingPointer = id; pendingX0 = x; pendingY0 = y; pendingDownAt = e.getEventTime();
                    } else if (stickPointer < 0 && inStickZone(x, y)) {
                        stickPointer = id; stickX0 = stickX = x; stickY0 = stickY = y;
                    } else if (camPointer < 0 && !inStickZone(x, y)) {
                        camPointer = id; camX = x; camY = y; camDx = camDy = 0; camLast = e.getEventTime();
                    }
                }
                break;
            }
            case MotionEvent.ACTION_MOVE:
                float slop = tapSlop();
                for (int i = 0; i < e.getPointerCount(); i++) {
                    int pid = e.getPointerId(i);
                    float x = e.getX(i), y = e.getY(i);
                    if (pid == pendingPointer) {
                        float dx = x - pendingX0, dy = y - pendingY0;
                        // Comparing squared distances avoids a square root.
                        if (dx * dx + dy * dy >= slop * slop) {        // classified: not a tap
                            pendingPointer = -1;
                            // The pointer is sorted by where it went down, not where it is now.
                            // The stick anchor stays at the down point, so the stick is already
                            // deflected on this first move.
                            if (inStickZone(pendingX0, pendingY0) && stickPointer < 0) {
                                stickPointer = pid; stickX0 = pendingX0; stickY0 = pendingY0;
                                stickX = x; stickY = y;
                            } else if (camPointer < 0) {
                                // A camera drag takes over the look role from a fire or aim drag.
                                // The trigger button itself stays pressed, because its Btn.pointer
                                // is left untouched.
                                camPointer = pid; camX = x; camY = y; camDx = camDy = 0; camLast = e.getEventTime();
                                if (fireAimPointer >= 0) fireAimPointer = -1;
                            }
                        }
                    } else if (pid == stickPointer) {
                        stickX = x; stickY = y;
                    } else if (pid == camPointer) {
                        // dt is floored at 6 ms so that events close together give no huge spikes;
                        // 12 px in 2 ms counts as 2 px/ms, not 6. Each sample is blended 55% new
                        // to 45% old.
                        float dt = Math.max(6, e.getEventTime() - camLast);
                        camDx = camDx * 0.45f + ((x - camX) / dt) * 0.55f;
                        camDy = camDy * 0.45f + ((y - camY) / dt) * 0.55f;
                        camX = x; camY = y; camLast = e.getEventTime();
                    } else if (pid == fireAimPointer && camPointer < 0) {
                        // A fire or aim drag feeds the same velocity, but only while no camera
                        // drag exists.
                        float dt = Math.max(6, e.getEventTime() - fireAimLast);
                        camDx = camDx * 0.45f + ((x - fireAimX) / dt) * 0.55f;
                        camDy = camDy * 0.45f + ((y - fireAimY) / dt) * 0.55f;
                        fireAimX = x; fireAimY = y; fireAimLast = e.getEventTime();
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_CANCEL:
                // A cancel drops every role and button at once instead of handling one pointer.
                if (act == MotionEvent.ACTION_CANCEL) {
                    reset();
                    break;
                }
                if (id == pendingPointer) {
                    pendingPointer = -1;
                    // A tap must be lifted within 260 ms and must not have passed the slop, which
                    // would already have cleared pendingPointer. The size check guards the
                    // division into 0..1 fractions.
                    if (e.getEventTime() - pendingDownAt <= 260 && getWidth() > 0 && getHeight() > 0)
                        listener.onTap(e.getX(idx) / getWidth(), e.getY(idx) / getHeight());
                }
                if (id == stickPointer) stickPointer = -1;
                // Lifting the camera finger zeroes the velocity, so the right stick returns to
                // centre.
                if (id == camPointer) { camPointer = -1; camDx = camDy = 0; }
                if (id == fireAimPointer) {
                    fireAimPointer = -1;
                    if (camPointer < 0) camDx = camDy = 0;  // an active camera drag keeps its velocity
                }
                // A pointer that is lifted releases any button it held.
                for (Btn b : btns)
                    if (b.pointer == id) { b.pointer = -1; }
                break;
        }
        // report() runs after every event; it filters out state that has not changed.
        report();
        invalidate();
        return true;
    }

    /** Drop every touch and stop decay. */
    void reset() {
        fireAimPointer = pendingPointer = camPointer = stickPointer = -1;
        camDx = camDy = 0;
        for (Btn b : btns) b.pointer = -1;
        report();
        invalidate();
    }

    private static int clamp(float v) {
        // The value is rounded and kept within the symmetric range -32767..32767.
        return Math.max(-32767, Math.min(32767, Math.round(v)));
    }

    private void report() {
        int buttons = 0, lt = 0, rt = 0, lx = 0, ly = 0, rx = 0, ry = 0;
        for (Btn b : btns) {
            if (b.pointer < 0) continue;
            // The triggers are digital: each is either 0 or 255.
            if (b.bit == LT) lt = 255;
            else if (b.bit == RT) rt = 255;
            else buttons |= b.bit;
        }
        if (stickPointer >= 0) {
            // The offset is scaled so that stickRadius equals 1 and then capped at length 1. With
            // r=130, a thumb 65 px right and 260 px up gives a length of about 2.06, then lx ≈
            // 7947 and ly ≈ 31787.
            float r = stickRadius(), dx = (stickX - stickX0) / r, dy = (stickY - stickY0) / r,
                    len = (float) Math.hypot(dx, dy);
            if (len > 1f) { dx /= len; dy /= len; }
            lx = clamp(dx * 32767);
            ly = clamp((-dy) * 32767);   // screen y grows downward, stick y upward
        }
        if (camPointer >= 0 || fireAimPointer >= 0) {
            // A speed of 0.85 px/ms gives full deflection; 0.425 px/ms gives 16384, and anything
            // faster is clamped.
            rx = clamp(camDx / 0.85f * 32767);   // px/ms -> full deflection
            ry = clamp((-camDy) / 0.85f * 32767);
        }
        // The listener is called only on change, so fingers held at rest do not send repeated
        // identical callbacks.
        if (buttons != lastButtons || lt != lastLt || rt != lastRt
                || lx != lastLx || ly != lastLy || rx != lastRx || ry != lastRy) {
            lastButtons = buttons; lastLt = lt; lastRt = rt;
            lastLx = lx; lastLy = ly; lastRx = rx; lastRy = ry;
            listener.onPad(buttons, lt, rt, lx, ly, rx, ry);
        }
        // Keep decaying the look velocity while a finger is held still
        if ((camPointer >= 0 || fireAimPointer >= 0) && (camDx != 0 || camDy != 0)) {
            // The old callback is removed before a new one is posted, so at most one decay tick is
            // waiting, 35 ms ahead.
            removeCallbacks(decay);
            postDelayed(decay, 35);
        }
    }

    /**
     * Each tick multiplies the velocity by 0.55 and snaps it to zero below 0.02; then report()
     * stops posting new ticks. Starting from 0.85, this takes 7 ticks, about 245 ms.
     */
    private final Runnable decay = () -> {
        // If no look pointer remains, the tick does nothing and the chain ends.
        if (camPointer < 0 && fireAimPointer < 0) return;
        camDx *= 0.55f; camDy *= 0.55f;          // glide to rest once the finger stops
        if (Math.abs(camDx) < 0.02f && Math.abs(camDy) < 0.02f) camDy = camDx = 0;
        report();
    };

    @Override
    protected void onDraw(Canvas c) {
        float h = getHeight();
        for (Btn b : btns) {
            boolean on = b.pointer >= 0;
            // A pressed button is filled with its own colour at alpha 175; an idle button gets a
            // dim dark fill.
            fill.setColor(on ? Color.argb(175, Color.red(b.color), Color.green(b.color), Color.blue(b.color))
                             : Color.argb(56, 20, 24, 30));
            c.drawCircle(b.cx, b.cy, b.r, fill);
            ring.setColor(Color.argb(on ? 245 : 155, Color.red(b.color), Color.green(b.color), Color.blue(b.color)));
            c.drawCircle(b.cx, b.cy, b.r, ring);
            text.setColor(on ? Color.WHITE : Color.argb(238, 255, 255, 255));
            // Labels longer than two characters use the smaller size, 0.022 of the height against
            // 0.038.
            text.setTextSize((b.label.length() > 2 ? 0.022f : 0.038f) * h);
            // Moving the baseline down by 0.36 of the text size roughly centres the glyphs on cy.
            c.drawText(b.label, b.cx, b.cy + text.getTextSize() * 0.36f, text);
        }
        if (stickPointer >= 0) {
            float r = stickRadius();
            fill.setColor(Color.argb(46, 255, 255, 255));
            c.drawCircle(stickX0, stickY0, r, fill);
            ring.setColor(Color.argb(155, 255, 255, 255));
            c.drawCircle(stickX0, stickY0, r, ring);
            float dx = stickX - stickX0, dy = stickY - stickY0, len = (float) Math.hypot(dx, dy);
            // The knob is held at the ring edge, matching the length cap in report(), so what is
            // drawn matches what is sent.
            if (len > r) { dx = dx / len * r; dy = dy / len * r; }
            fill.setColor(Color.argb(165, 255, 255, 255));
            c.drawCircle(stickX0 + dx, stickY0 + dy, r * 0.42f, fill);
        } else {
            // Always-visible hint: where and how big the fly stick is
            float r = stickRadius() * 0.85f, cx = 0.25f * h, cy = 0.78f * h;
            // The hint is drawn at a fixed spot scaled by height, not at the place where a touch
            // will anchor the stick.
            ring.setColor(Color.argb(65, 255, 255, 255));
            c.drawCircle(cx, cy, r, ring);
            fill.setColor(Color.argb(55, 255, 255, 255));
            c.drawCircle(cx, cy, r * 0.35f, fill);
        }
    }
}
