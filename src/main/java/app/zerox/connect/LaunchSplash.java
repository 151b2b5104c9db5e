/*
 * Shows a white full-screen overlay over the activity's content while that content loads, and
 * hides the content's first child both on screen and from accessibility until it is dismissed. The
 * overlay shows an icon, a title and, after a delay, a loading label over a bar with a moving
 * glow. Calling ready(), or the 12-second watchdog doing so, schedules the fade and keeps the
 * overlay up for at least 2150 ms from creation when motion is on. remove() restores the hidden
 * view, detaches the overlay and runs the callback passed to whenGone. dispose() cancels every
 * pending post and the fade animation.
 */
package app.zerox.connect;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

final class LaunchSplash extends FrameLayout {
    private final FrameLayout root;
    private final View account;
    /**
     * The hidden view's accessibility mode from before the constructor changed it, so remove() can
     * put it back.
     */
    private final int accountAccessibility;
    private final LinearLayout loading;
    /**
     * Creation time, shared by ready() for the minimum display time and by LightTrack for its
     * animation phase.
     */
    private final long opened = SystemClock.uptimeMillis();
    /**
     * True only when the reduceMotion preference is off and the system animator duration scale is
     * above zero; when false, all delays and the fade are skipped.
     */
    private final boolean motion;
    private final Runnable startLoading;
    private final Runnable fade;
    private final Runnable watchdog = this::ready;
    /**
     * At most one pending callback from whenGone; a later call replaces an earlier one.
     */
    private Runnable after;
    /**
     * Makes ready() act once, whether the caller or the watchdog gets there first.
     */
    private boolean leaving;

    LaunchSplash(Activity activity) {
        super(activity);
        root = activity.findViewById(android.R.id.content);
        // The content frame must already have a child, so the activity's content view has to be
        // set before this constructor runs.
        account = root.getChildAt(0);
        accountAccessibility = account.getImportantForAccessibility();
        account.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        account.setVisibility(INVISIBLE);
        motion = !AppPreferences.prefs(activity)
                .getBoolean("reduceMotion", false)
                && Settings.Global.getFloat(activity.getContentResolver(),
                        Settings.Global.ANIMATOR_DURATION_SCALE, 1f) > 0f;
        setBackgroundColor(Color.WHITE);
        // A clickable overlay takes the touches, so taps cannot reach the hidden view underneath.
        setClickable(true);
        LinearLayout column = new LinearLayout(activity);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setGravity(Gravity.CENTER_HORIZONTAL);
        addView(column, new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        ImageView icon = new ImageView(activity);
        icon.setImageResource(R.drawable.zerox_icon);
        icon.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        column.addView(icon, new LinearLayout.LayoutParams(dp(80), dp(80)));
        TextView name = new TextView(activity);
        name.setText("ZeroX Connect");
        name.setTextSize(31);
        name.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        name.setLetterSpacing(-0.035f);
        name.setTextColor(0xff142b37);
        LinearLayout.LayoutParams nameBox = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        nameBox.topMargin = dp(14);
        column.addView(name, nameBox);
        loading = new LinearLayout(activity);
        loading.setGravity(Gravity.CENTER_HORIZONTAL);
        loading.setOrientation(LinearLayout.VERTICAL);
        loading.setVisibility(INVISIBLE);
        LinearLayout.LayoutParams loadingBox = new LinearLayout.LayoutParams(
                dp(152), LinearLayout.LayoutParams.WRAP_CONTENT);
        loadingBox.topMargin = dp(36);
        column.addView(loading, loadingBox);
        TextView label = new TextView(activity);
        label.setText(UiText.t("\u8f09\u5165\u4e2d", "Loading"));
        label.setTextColor(0xff496970);
        label.setTextSize(14);
        label.setLetterSpacing(0.08f);
        loading.addView(label);
        LinearLayout.LayoutParams trackBox = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(4));
        trackBox.topMargin = dp(10);
        loading.addView(new LightTrack(), trackBox);
        startLoading = () -> loading.setVisibility(VISIBLE);
        fade = () -> {
            // The content is made visible before the fade starts, so it shows through as the
            // overlay's alpha drops.
            account.setVisibility(VISIBLE);
            if (motion) {
                animate().alpha(0f)
                        .setDuration(410)
                        .withEndAction(this::remove)
                        .start();
            } else {
                remove();
            }
        };
        root.addView(this, new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // With motion on, the loading row appears only if the overlay is still up after 1450 ms;
        // otherwise it shows at once.
        postDelayed(startLoading, motion ? 1450 : 0);
        // Ends the splash after 12 seconds even if ready() is never called.
        postDelayed(watchdog, 12_000);
    }

    /**
     * Waits out the rest of the 2150 ms minimum when motion is on. For example, a call 600 ms
     * after creation delays the fade 1550 ms, and a call at 3000 ms gives max(0, -850) = 0, so the
     * fade starts at once.
     */
    void ready() {
        if (leaving) return;
        leaving = true;
        removeCallbacks(watchdog);
        postDelayed(fade, motion
                ? Math.max(0, 2150 - (SystemClock.uptimeMillis() - opened)) : 0);
    }

    /**
     * If the overlay is already detached, the callback runs at once; otherwise remove() runs it
     * later.
     */
    void whenGone(Runnable next) {
        if (getParent() == null) next.run();
        else after = next;
    }

    private void remove() {
        // Cancels all remaining posts first, so the watchdog or fade cannot run again after
        // removal.
        dispose();
        account.setImportantForAccessibility(accountAccessibility);
        if (getParent() != null) root.removeView(this);
        // The callback is cleared before it runs, so it runs at most once.
        Runnable next = after;
        after = null;
        if (next != null) next.run();
    }

    /**
     * Cancels timers and the animation without detaching the view, for owners that tear the splash
     * down themselves.
     */
    void dispose() {
        removeCallbacks(startLoading);
        removeCallbacks(fade);
        removeCallbacks(watchdog);
        animate().cancel();
    }

    /**
     * Converts density-independent units to pixels. For example, 80 at density 2.75 gives
     * round(220) = 220.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * A rounded pale track. With motion on, a gradient segment 70% of the track's width sweeps
     * across it every 1550 ms.
     */
    private final class LightTrack extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Matrix matrix = new Matrix();
        private LinearGradient glow;

        LightTrack() {
            super(LaunchSplash.this.getContext());
        }

        @Override
        protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
            // The gradient is only built for a nonzero width; until then glow stays null and
            // onDraw draws just the plain track.
            if (width > 0) {
                glow = new LinearGradient(
                        0, 0, width * 0.7f, 0,
                        new int[]{
                                0xff159e93,
                                0xff2ce0c5,
                                0xffb7fff0,
                                0xff24c6b3
                        },
                        new float[]{0f, 0.54f, 0.74f, 1f},
                        Shader.TileMode.CLAMP);
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int width = getWidth();
            int height = getHeight();
            // The shader left from the last frame must be cleared, or the background track would
            // be painted with the gradient.
            paint.setShader(null);
            paint.setColor(0xffe0f2ef);
            canvas.drawRoundRect(0, 0, width, height, height / 2f, height / 2f, paint);
            if (glow == null) return;
            // Phase in [0, 1) of the current 1550 ms cycle, taken from time since creation.
            float progress = motion
                    ? (SystemClock.uptimeMillis() - opened) % 1550 / 1550f
                    : 0f;
            // The segment's left edge goes from -0.7 × width to +1.0 × width, so it starts just
            // off the left side and ends off the right. For a 300 px track, phase 0 gives -210,
            // phase 0.5 gives 45 and phase 1 gives 300. Without motion it stays still at 0.
            float travel = motion ? (progress * 1.7f - 0.7f) * width : 0;
            // The gradient is shifted by the same amount as the segment, so its colours move with
            // the segment instead of staying fixed on the track.
            matrix.setTranslate(travel, 0);
            glow.setLocalMatrix(matrix);
            paint.setColor(Color.WHITE);
            paint.setShader(glow);
            canvas.drawRoundRect(travel, 0, travel + width * 0.7f, height,
                    height / 2f, height / 2f, paint);
            // Schedules the next frame only while the view is on screen, so the loop stops once
            // the overlay is hidden or removed.
            if (motion && isShown()) postInvalidateOnAnimation();
        }
    }
}
