/*
 * Loads a text asset into a string and fills its format placeholders with colours from the current
 * theme. readAsset reads the whole asset into a StringBuilder, then passes the text to
 * applyThemeColors. That method reads three theme attributes, strips their alpha, derives three
 * blends, and passes all six values to String.format. The asset must therefore be a valid format
 * string whose specifiers take up to six int arguments in a fixed order. Any literal percent sign
 * in the asset must be written as %%.
 */
package com.renvorix.bolidproductcatalogue;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.TypedArray;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public final class AssetReader {
    public static String readAsset(Context context, String name) throws IOException {
        AssetManager mgr = context.getAssets();
        // Streaming mode suits a single front-to-back read of the asset.
        InputStream rs = mgr.open(name, AssetManager.ACCESS_STREAMING);
        // No charset is given, so bytes are decoded with the platform default charset.
        InputStreamReader reader = new InputStreamReader(rs);
        // The initial capacity is only a size hint; larger assets still fit because the builder
        // grows.
        StringBuilder sb = new StringBuilder(256*1024);

        char[] buffer = new char[8096];
        int count;
        // read returns -1 at end of stream, which ends the loop.
        while ((count = reader.read(buffer)) > 0)
            sb.append(buffer, 0, count);

        reader.close();
        rs.close();

        return applyThemeColors(context, sb.toString());
    }

    private static String applyThemeColors(Context context, String value) {
        TypedArray textColorLinkArray =
                context.obtainStyledAttributes(new int[] { android.R.attr.textColorLink });

        TypedArray textColorPrimaryArray =
                context.obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary });

        TypedArray colorBackgroundArray =
                context.obtainStyledAttributes(new int[] { android.R.attr.colorBackground });

        // If the theme does not define an attribute, opaque red (0xFFFF0000) is used instead.
        int textColorLink = textColorLinkArray.getColor(0, 0xFFFF0000);
        int textColorPrimary = textColorPrimaryArray.getColor(0, 0xFFFF0000);
        int colorBackground = colorBackgroundArray.getColor(0, 0xFFFF0000);

        //convert to RGB
        textColorLink = textColorLink & 0x00FFFFFF;
        // With the alpha byte cleared, an opaque 0xFF336699 becomes 0x336699, so each value has at
        // most six hex digits.
        textColorPrimary = textColorPrimary & 0x00FFFFFF;
        colorBackground = colorBackground & 0x00FFFFFF;

        colorBackgroundArray.recycle();
        textColorLinkArray.recycle();
        textColorPrimaryArray.recycle();

        // blendARGB returns the first colour at ratio 0 and the second at ratio 1. P10 is 90%
        // primary text and 10% background, P50 is their midpoint, and the third value is 80%
        // background and 20% primary text.
        int textColorPrimaryP10 = androidx.core.graphics.ColorUtils.blendARGB(textColorPrimary, colorBackground, 0.1f);
        int textColorPrimaryP50 = androidx.core.graphics.ColorUtils.blendARGB(textColorPrimary, colorBackground, 0.5f);
        int textColorLinkBackP20 = androidx.core.graphics.ColorUtils.blendARGB(colorBackground, textColorPrimary, 0.2f);

        // Argument order fixes the positions: primary, P10, P50, background, link, then the 80/20
        // background blend, as positions 1 to 6.
        return String.format(value, textColorPrimary,
                                    textColorPrimaryP10,
                                    textColorPrimaryP50,
                                    colorBackground,
                                    textColorLink,
                                    textColorLinkBackP20);
    }
}
