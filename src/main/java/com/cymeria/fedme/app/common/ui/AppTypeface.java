/*
 * Loads typefaces from the app's assets by path; the named helper reads one bundled font file
 * under the fonts folder.
 */
package com.cymeria.fedme.app.common.ui;

import android.content.Context;
import android.graphics.Typeface;

public class AppTypeface {

    public static Typeface getTypeface(Context ctx, String path){
        return Typeface.createFromAsset(ctx.getAssets(), path);
    }

    public static Typeface getHelveticaNeueCondensedBoldTypeface(Context ctx){
        return AppTypeface.getTypeface(ctx, "fonts/HelveticaNeueCondensedBold.ttf");
    }


}
