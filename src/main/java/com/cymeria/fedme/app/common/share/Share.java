/*
 * Builds ACTION_SEND intents and starts each through a system chooser from the given context.
 * shareText composes a message from fixed phrases, the title of a Lap if one is passed, and a
 * store link built from the package name. The other methods share a fixed subject and link, a
 * local image file or an image given by URI. Only shareText adds FLAG_ACTIVITY_NEW_TASK, so it is
 * the one that can start from a non-Activity context.
 */
package com.cymeria.fedme.app.common.share;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.cymeria.fedme.app.common.log.Milog;
import com.cymeria.fedme.app.common.model.Lap;
import com.cymeria.fedme.app.common.utils.Util;

import java.io.File;

public class Share {

    public static void shareText(Application application, Context ctx, Object obj){

        String frase1 = "Me gusta: ";
        String frase2 = "Descubre la app de Fedme a trav\u00e9s de ";
        String nombreItem = "";
        String playURLBase = "http://play.google.com/store/apps/details?id=";

        // The link is the store base followed by the package name that Util returns.
        String pkg=Util.getPackageName(ctx);
        String enlace = playURLBase+pkg;

        // obj is null when the lap has not loaded: the title then stays empty.
        Milog.d("Clase del objeto pasado: "+(obj != null ? obj.getClass().getName() : null));
        /* Dependiendo de la clase */
        if(obj != null && obj.getClass().equals(Lap.class)){
           // This line is reached only when obj's runtime class is exactly Lap; a subclass fails
           // the equals check and leaves the name empty.
           Lap lap=(Lap)obj;
            nombreItem = lap.title;

        }

        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);

        shareIntent.setType("text/plain");

        // The text is frase1, a space, the item name, ". ", frase2 and the link; with no Lap the
        // name part is empty.
        shareIntent.putExtra(Intent.EXTRA_TEXT, frase1+ " " + nombreItem + ". "+frase2 + enlace);
        // NEW_TASK lets this start from a non-Activity context such as the Application; the chooser
        // is what is started, so it carries the flag too.
        shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(Intent.createChooser(shareIntent, "Compartir con").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));

    }

    public static void shareTextUrl(Context ctx) {
        Intent share = new Intent(android.content.Intent.ACTION_SEND);
        share.setType("text/plain");
        // This flag marks the started activity to be cleared from the task when the task is reset.
        share.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

        share.putExtra(Intent.EXTRA_SUBJECT, "Title Of The Post");
        share.putExtra(Intent.EXTRA_TEXT, "http://www.post.example");

        ctx.startActivity(Intent.createChooser(share, "Compartir con"));
    }

    public static void shareLocalImage(Context ctx, String localImagePath) {
        Intent share = new Intent(android.content.Intent.ACTION_SEND);
        share.setType("image/*");

        File imageFileToShare = new File(localImagePath);

        // The URI is a file URI of the path as given; the file's existence is not checked here.
        Uri uri = Uri.fromFile(imageFileToShare);
        share.putExtra(Intent.EXTRA_STREAM, uri);

        ctx.startActivity(Intent.createChooser(share, "Compartir con"));
    }

    public static void shareOnlineImage(Context ctx, String urlImage){
        Intent share = new Intent(android.content.Intent.ACTION_SEND);
        share.setType("image/*");

        // The string is parsed as it stands and sent as the stream extra, with the type set to any
        // image.
        Uri uri = Uri.parse(urlImage);
        share.putExtra(Intent.EXTRA_STREAM, uri);

        ctx.startActivity(Intent.createChooser(share, "Compartir con"));
    }

}
