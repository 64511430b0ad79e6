/*
 * Holds three fixed durations and four easing curves, plus a check of whether the system lets
 * animators run; all of it is static and built once at class load.
 */
package io.github.melvibex.encore;

import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.graphics.Path;
import android.view.animation.PathInterpolator;

/** Shared animation durations and easing curves. */
final class Motion {
    private Motion() {}

    static final long SHORT = 150L;
    static final long MEDIUM = 300L;
    static final long LONG = 500L;

    /**
     * A four-argument PathInterpolator is a cubic Bézier from (0,0) to (1,1) with control points
     * (x1,y1) and (x2,y2).
     */
    static final TimeInterpolator EMPHASIZED_DECELERATE =
            new PathInterpolator(0.05f, 0.7f, 0.1f, 1f);
    static final TimeInterpolator EMPHASIZED_ACCELERATE =
            new PathInterpolator(0.3f, 0f, 0.8f, 0.15f);
    static final TimeInterpolator STANDARD = new PathInterpolator(0.2f, 0f, 0f, 1f);

    // Emphasized curve, built as a two-segment cubic path.
    static final TimeInterpolator EMPHASIZED;

    static {
        // The path starts at the origin and its second segment ends at (1,1), as PathInterpolator
        // requires; it throws IllegalArgumentException otherwise.
        Path path = new Path();
        path.cubicTo(0.05f, 0f, 0.133333f, 0.06f, 0.166666f, 0.4f);
        path.cubicTo(0.208333f, 0.82f, 0.25f, 1f, 1f, 1f);
        EMPHASIZED = new PathInterpolator(path);
    }

    // False when the system animator duration scale is off; respect it.
    static boolean enabled() {
        return ValueAnimator.areAnimatorsEnabled();
    }
}
