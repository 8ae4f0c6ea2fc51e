package com.cymeria.fedme.app.common.ui;

import android.content.Context;
import android.graphics.Color;

public class AppColor {

    /**
     * The source alpha byte is discarded and replaced; alphaToApply must be 0..255.
     */
    public static int getColorWithAlpha(int colorHex, int alphaToApply) {
        int red = (colorHex >> 16) & 0xFF;
        int green = (colorHex >> 8) & 0xFF;
        int blue = (colorHex >> 0) & 0xFF;

        return Color.argb(alphaToApply, red, green, blue);
    }

    /**
     * Returns the Android-converted color.
     *
     * @param ctx          Context
     * @param colorResId   color resource id
     * @param alphaToApply Alpha between 0 and 255
     */

    public static int getColor(Context ctx, int colorResId, int alphaToApply) {
        int color =ctx.getResources().getColor(colorResId);
        return getColorWithAlpha(color,alphaToApply);
    }

    public static int getColor(Context ctx, int colorResId) {
        // 255 makes the color fully opaque.
        return AppColor.getColor(ctx, colorResId, 255);
    }

}
