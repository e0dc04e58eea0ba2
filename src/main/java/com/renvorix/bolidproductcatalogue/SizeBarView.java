/*
 * Draws a horizontal bar split into coloured segments whose widths are proportional to their sizes
 * over the range minValue to maxValue. Sizes, colours and the range come from XML attributes at
 * construction or from the setters, and each setter invalidates the view so it redraws. A segment
 * without a colour of its own takes one from a fixed palette, cycling by index.
 */
package com.renvorix.bolidproductcatalogue;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class SizeBarView extends View {
    Paint paint;
    
    /**
     * Palette of twenty colours, picked by index modulo its length for any segment without its own
     * colour; segment index 20 reuses the first entry.
     */
    private static final int[] DEFAULT_COLORS = new int[] {
            0xffffb300,
            0xff803e75,
            0xffff6800,
            0xffa6bdd7,
            0xffc10020,
            0xffcea262,
            0xff817066,
            0xff007d34,
            0xfff6768e,
            0xff00538a,
            0xffff7a5c,
            0xff53377a,
            0xffff8e00,
            0xffb32851,
            0xfff4c800,
            0xff7f180d,
            0xff93aa00,
            0xff593315,
            0xfff13a13,
            0xff232c16
    };
    
    /**
     * Given the same length as sizes when loaded from attributes; setColors may store a shorter
     * array, and onDraw tops it up from the palette.
     */
    private int[] colors = new int[0];
    private int[] sizes = new int[0];
    private int minValue = 0;
    /**
     * Default range is 0 to 1 when no attribute sets it; onDraw divides by maxValue minus
     * minValue, so the range must not be empty.
     */
    private int maxValue = 1;
    
    public SizeBarView(Context context) {
        super(context);
        initAttributes(null, 0);
    }
    
    public SizeBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(attrs, 0);
    }
    
    public SizeBarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(attrs, defStyle);
    }
    
    private void initAttributes(AttributeSet attrs, int defStyle) {
        // Load attributes
        final TypedArray a = getContext().obtainStyledAttributes(
                attrs, R.styleable.SizeBarView, defStyle, 0);
        
        minValue = a.getInt(R.styleable.SizeBarView_barValueMin, minValue);
        maxValue = a.getInt(R.styleable.SizeBarView_barValueMax, maxValue);
    
        paint = new Paint();
    
        String str = a.getString(R.styleable.SizeBarView_barColors);
        // Both lists are comma-separated, and the regex also takes the spaces around each comma,
        // so "10, 20 ,30" gives three items. The sizes list sets the segment count: extra colours
        // are ignored and missing ones come from the palette.
        String[] colors = (str != null ? str.split(" *, *") : new String[0]);

        str = a.getString(R.styleable.SizeBarView_barSizes);
        String[] sizes = (str != null ? str.split(" *, *") : new String[0]);
    
        this.sizes = new int[sizes.length];
        this.colors = new int[sizes.length];
        for (int i = 0; i < sizes.length; ++i) {
            // Integer.valueOf throws NumberFormatException on a non-numeric item, which aborts
            // construction of the view.
            this.sizes[i] = Integer.valueOf(sizes[i]);
            if (colors.length > i) {
                // A value starting with @ is looked up by name as a color resource in the app
                // package; anything else goes to Color.parseColor, for example #ff0000.
                if (colors[i].charAt(0) == '@') {
                    int colorId = getResources().getIdentifier(colors[i], "color", getContext().getPackageName());
                    this.colors[i] = getResources().getColor(colorId);
                } else
                    this.colors[i] = Color.parseColor(colors[i]);
            } else
                this.colors[i] = DEFAULT_COLORS[i % DEFAULT_COLORS.length];
        }
        
        // The TypedArray is returned to the system once every attribute has been read.
        a.recycle();
    }
    
    public int[] getColors() {
        return colors;
    }
    
    public int getMaxValue() {
        return maxValue;
    }
    
    public int getMinValue() {
        return minValue;
    }
    
    public int[] getSizes() {
        return sizes;
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    
        int paddingLeft = getPaddingLeft();
        int paddingTop = getPaddingTop();
        int paddingRight = getPaddingRight();
        int paddingBottom = getPaddingBottom();
    
        int contentWidth = getWidth() - paddingLeft - paddingRight;
        int contentHeight = getHeight() - paddingTop - paddingBottom;
        
        // Segments are laid left to right from the left padding. With width 200, range 0 to 100
        // and sizes 30 and 50, scale is 2, so the rectangles span 0 to 60 and 60 to 160 past the
        // padding, leaving 40 pixels blank. The loop stops once the summed sizes reach maxValue,
        // so later sizes are skipped, but a segment that crosses maxValue is still drawn at full
        // width.
        int currentLeft = minValue;
        float scale = (float)contentWidth / (float)(maxValue - minValue);
        float left = (float)paddingLeft;
        for (int i = 0; i < sizes.length && currentLeft < maxValue; ++i) {
            int size = sizes[i];
            int color;
            if (i >= colors.length)
                color = DEFAULT_COLORS[i % DEFAULT_COLORS.length];
            else
                color = colors[i];
            
            float right = left + (float)size * scale;
            paint.setColor(color);
            canvas.drawRect(left, (float)paddingTop, right, (float)(paddingTop + contentHeight), paint);
            left = right;
            currentLeft += size;
        }
    }
    
    /**
     * The view keeps the passed array itself and draws whatever it holds at the next draw;
     * setSizes works the same way.
     */
    public void setColors(int[] colors) {
        this.colors = colors;
        this.invalidate();
    }
    
    public void setMaxValue(int maxValue) {
        this.maxValue = maxValue;
        this.invalidate();
    }
    
    public void setMinValue(int minValue) {
        this.minValue = minValue;
        this.invalidate();
    }
    
    public void setSizes(int[] sizes) {
        this.sizes = sizes;
        this.invalidate();
    }
}
