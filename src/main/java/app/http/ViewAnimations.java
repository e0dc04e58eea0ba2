/*
 * Fades list views and images in over a shared duration and hides views at once. Both fades start
 * from alpha 0 on the view's own property animator, and setListener(null) clears any listener an
 * earlier animation left on that animator.
 */
package app.http;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

/*
    Показ и скрытие элементов списков с плавным переходом.
 */

public final class ViewAnimations {
    private static final int DURATION = 300;

    private ViewAnimations() {
    }

    public static void expandView(View view) {
        view.setAlpha(0f);
        view.setVisibility(View.VISIBLE);
        view.animate().alpha(1f).setDuration(DURATION).setListener(null);
    }

    /**
     * Ends GONE at once, so a caller may test the visibility right after the call.
     */
    public static void collapseView(View view) {
        // Cancelling stops a fade-in that is still running, so it can't keep changing alpha after
        // the view is hidden; expandView resets alpha to 0 anyway.
        view.animate().cancel();
        view.setVisibility(View.GONE);
    }

    public static void crossfadeImageResource(Context context, ImageView view, int drawableRes) {
        if (view == null)
            return;
        crossfadeImageDrawable(context, view, ContextCompat.getDrawable(context, drawableRes), DURATION);
    }

    /**
     * A null drawable clears the image.
     */
    public static void crossfadeImageDrawable(Context context, ImageView view, Drawable drawable, int durationMs) {
        if (view == null)
            return;
        view.setImageDrawable(drawable);
        // With no drawable, the alpha is left as it was.
        if (drawable != null) {
            view.setAlpha(0f);
            view.animate().alpha(1f).setDuration(durationMs).setListener(null);
        }
    }
}
