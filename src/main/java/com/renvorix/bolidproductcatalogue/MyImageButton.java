/*
 * Draws a button whose text and an image sit side by side as one centered group. Every constructor
 * runs initAttributes, which reads the image drawable, its tint color and mode, the side and the
 * gap from the styled attributes. It then turns the drawable into a cached bitmap and stores its
 * size and source rectangle. The minimum-size getters enlarge the button by that size. onDraw
 * shifts the text away from the image by half of image width plus gap, then paints the bitmap
 * beside the measured text.
 */
package com.renvorix.bolidproductcatalogue;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff.Mode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.ViewCompat;

//реализация кнопки с картинкой и текстом
public class MyImageButton extends AppCompatButton {
    //перечисление для выбора расположения картинки
    public enum ImagePosition { left, right }

    //растровая биткарта для отрисовки на кнопке
    private Bitmap imageBitmap = null;
    //параметры позиционирования картинки относительно текста
    private Rect textBounds, destRect, srcRect;
    //позиция картинки на кнопке
    private ImagePosition imagePosition;
    //отступ между текстом и картинкой, размеры картинки
    private float imagePadding, imageWidth = -1, imageHeight = -1;

    public MyImageButton(Context context) {
        super(context);
        initAttributes(null, 0);
    }

    public MyImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(attrs, 0);
    }

    public MyImageButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(attrs, defStyleAttr);
    }

    /**
     * Runs once from a constructor. defStyle is passed as the default style attribute, with no
     * default style resource. Without an image attribute, imageBitmap stays null, so onDraw adds
     * no shift and draws no bitmap.
     */
    private void initAttributes(AttributeSet attrs, int defStyle) {
        // Load attributes
        final TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.MyImageButton, defStyle, 0);

        textBounds = new Rect();
        destRect = new Rect();
        srcRect = new Rect();

        Drawable image = a.getDrawable(R.styleable.MyImageButton_image);
        Mode mode = Mode.SRC_IN;
        if (image != null) {
            // mutate gives this button its own drawable state, so the tint set below does not
            // reach other drawables loaded from the same resource.
            image = DrawableCompat.wrap(image.mutate());
            ColorStateList colors = a.getColorStateList(R.styleable.MyImageButton_android_textColor);
            int color = 0xFF000000;
            if (colors != null) {
                // The tint color is taken once, for the enabled or the empty state as it is at
                // construction time; nothing in this class sets the tint again.
                color = colors.getColorForState(isEnabled()?ENABLED_STATE_SET:EMPTY_STATE_SET, 0xFF000000);
                // The image color mode is read only when a text color is given, and its value is
                // used as an index into the PorterDuff.Mode enum order.
                final int colorMode = a.getInt(R.styleable.MyImageButton_imageColorMode, -1);
                if (colorMode >= 0)
                    mode = Mode.values()[colorMode];
            }
            else {
                try {
                    TypedValue typedValue = new TypedValue();
                    Resources.Theme theme = getContext().getTheme();
                    // Without a text color, the theme attribute colorImage supplies the tint; if
                    // it does not resolve, the color stays opaque black.
                    if (theme.resolveAttribute(R.attr.colorImage, typedValue, true)){
                        color =  typedValue.data;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Mode.SRC leaves the drawable untinted; the default SRC_IN paints the color through
            // the drawable's alpha.
            if (!mode.equals(Mode.SRC)) {
                DrawableCompat.setTint(image, color);
                DrawableCompat.setTintMode(image, mode);
            }
            // The bitmap and srcRect cover the whole image at its own pixel size, and onDraw draws
            // it at that same size.
            imageBitmap = toBitmap(image);
            imageWidth = imageBitmap.getWidth();
            imageHeight = imageBitmap.getHeight();
            srcRect.left = 0;
            srcRect.right = (int)imageWidth;
            srcRect.top = 0;
            srcRect.bottom = (int)imageHeight;
        }
        else {
            imageHeight = imageWidth = 0;
        }
        // Values 0 and 1 choose the side from the result of ViewCompat.getLayoutDirection, and 2 and 3 fix the
        // side. Any other value, including a missing attribute, logs a warning and falls back to
        // left.
        int iPos = a.getInt(R.styleable.MyImageButton_imagePosition, -1);
        switch (iPos) {
            case 0: if (ViewCompat.getLayoutDirection(this) == ViewCompat.LAYOUT_DIRECTION_RTL)
                        imagePosition = ImagePosition.right;
                    else
                        imagePosition = ImagePosition.left;
                    break;
            case 1: if (ViewCompat.getLayoutDirection(this) == ViewCompat.LAYOUT_DIRECTION_LTR)
                        imagePosition = ImagePosition.right;
                    else
                        imagePosition = ImagePosition.left;
                    break;
            case 2: imagePosition = ImagePosition.left;
                    break;
            case 3: imagePosition = ImagePosition.right;
                    break;
            default:
                Log.w("layout","Wrong parameter value for imagePosition");
                imagePosition = ImagePosition.left;
        }
        // The gap is a dimension converted to pixels, 0 when absent; it also enlarges getMinWidth
        // when there is no image.
        imagePadding = a.getDimension(R.styleable.MyImageButton_imagePadding, 0);
        a.recycle();
    }

    @Override
    public int getMinHeight() {
        int minHeight = super.getMinHeight();
        // Takes the larger of the inherited minimum and the image height, e.g. 48 and 64 give 64.
        return minHeight < imageHeight ? (int)imageHeight : minHeight;
    }

    @Override
    public int getMinWidth() {
        int minWidth = super.getMinWidth();
        // -1 is passed through as is; otherwise the image width and gap are added, e.g. 88 + 24 +
        // 8 gives 120.
        if (minWidth == -1)
            return -1;
        else
            return minWidth + (int)(imageWidth + imagePadding);
    }

    @Override
    public int getMinimumHeight() {
        return getMinHeight();
    }

    @Override
    public int getMinimumWidth() {
        return getMinWidth();
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // With a 24 px image and an 8 px gap the text moves 16 px away from the image side, so
        // that text and image are centered together.
        final float totalWidth = imageWidth + imagePadding;
        final float xOffset = totalWidth / 2;
        if (imageBitmap != null) {
            // The canvas is saved only when there is a bitmap, which matches the single restore
            // after the bitmap is drawn.
            canvas.save();
            if (imagePosition == ImagePosition.left)
                canvas.translate(xOffset, 0);
            else
                canvas.translate(-xOffset, 0);
        }
        super.onDraw(canvas);
        if (imageBitmap != null) {
            final TextPaint paint = getPaint();
            final String text = getText().toString();
            getPaint().getTextBounds(text, 0, text.length(), textBounds);
            final float textWidth = textBounds.width();
            if (imagePosition == ImagePosition.left) {
                // Coordinates are in the shifted canvas. For a 200 px wide button, 60 px of text,
                // a 24 px image and an 8 px gap, left = 100 - 30 - 24 - 8 = 38. After the +16
                // shift the image covers 54 to 78 and the text 86 to 146, a group centered on 100.
                destRect.left = (int)(getWidth() / 2.0f - textWidth / 2 - imageWidth - imagePadding);
                destRect.right = (int)(destRect.left + imageWidth);
            }
            else {
                destRect.left = (int) (getWidth() / 2.0f + textWidth / 2 + imagePadding);
                destRect.right = (int) (destRect.left + imageWidth);
            }
            // Centers the image on the full view height.
            destRect.top = (int)(getHeight() / 2.0f - imageHeight / 2);
            destRect.bottom = (int)(destRect.top + imageHeight);
            canvas.drawBitmap(imageBitmap, srcRect, destRect, paint);
            canvas.restore();
        }
    }

    //преобразование картинки в растровую биткарту её собственного размера
    private static Bitmap toBitmap(Drawable drawable) {
        // A BitmapDrawable hands back its own bitmap. Any other drawable is rendered into a new
        // ARGB_8888 bitmap of its intrinsic size.
        if (drawable instanceof BitmapDrawable)
            return ((BitmapDrawable) drawable).getBitmap();
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }
}
