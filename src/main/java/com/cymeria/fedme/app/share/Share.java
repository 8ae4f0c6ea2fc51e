package com.cymeria.fedme.app.share;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.cymeria.fedme.app.common.log.Milog;
import com.cymeria.fedme.app.common.model.Lap;
import com.cymeria.fedme.app.common.utils.Util;

import java.io.File;

/**
 * Static helpers that open the system chooser with an ACTION_SEND intent; nothing here checks
 * whether any app can handle it.
 */
public class Share {

    // Compartir con intent
    public static void shareText(Application application, Context context,  Object obj) {

        String frase1 = "Me gusta: ";
        String frase2 = "Descubre más senderos a traves de ";
        String nombreItem = "";
        String playURLBase = "http://play.google.com/store/apps/details?";
        String pkg = Util.getPackageName(context);

        // The package name is appended straight after the "?", so the link only resolves if that
        // value already carries the query key.
        final String enlace = playURLBase + pkg;


        if(obj!=null){
            Milog.d("obj != null");

            // Exact class match, so a subclass of Lap is not recognised and falls back to the
            // empty name.
            if(obj.getClass().equals(Lap.class)){
                Milog.d("obj de la clase Lap");
                final Lap lap = (Lap) obj;
                nombreItem =  lap.title;
                Milog.d("lap.title: " + nombreItem);
            }
        }

        // frase1 already ends in a space and another is added, giving two spaces before the item
        // name.
        String shareBody = frase1 + " " + nombreItem + ". " + frase2 + enlace;
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
        // NEW_TASK is needed because the given context may not be an Activity; without it
        // startActivity from a non-Activity context throws. The chooser is what is started, so it
        // carries the flag too.
        sharingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Permite seleccionar desde una lista las aplicaciones sociales
        // con las que se quiere compartir
        context.startActivity(Intent.createChooser(sharingIntent, "Compartir con").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    // Compartir con intent
    public static void shareTextUrl(Context context) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        // The chooser is dropped from the task if the user relaunches the app from the launcher.
        share.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        // Add data to the intent, the receiving app will decide
        // what to do with it.
        share.putExtra(Intent.EXTRA_SUBJECT, "Title Of The Post");
        share.putExtra(Intent.EXTRA_TEXT, "http://www.sample-post.example");
        // Permite seleccionar desde una lista las aplicaciones sociales
        // con las que se quiere compartir
        context.startActivity(Intent.createChooser(share, "Compartir con"));
    }


    public static void shareLocalImage(Context context, String localImagePath) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("image/*");

        File imageFileToShare = new File(localImagePath);
        Uri uri = Uri.fromFile(imageFileToShare);
        share.putExtra(Intent.EXTRA_STREAM, uri);
        // Permite seleccionar desde una lista las aplicaciones sociales
        // con las que se quiere compartir
        context.startActivity(Intent.createChooser(share, "Compartir con"));
    }


    /**
     * The web address is sent as a stream Uri; whether the receiving app can fetch it depends on
     * that app.
     */
    public static void shareOnlineImage(Context context, String urlImage) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("image/*");

        Uri uri = Uri.parse(urlImage);
        share.putExtra(Intent.EXTRA_STREAM, uri);
        // Permite seleccionar desde una lista las aplicaciones sociales
        // con las que se quiere compartir
        context.startActivity(Intent.createChooser(share, "Compartir con"));
    }
}
