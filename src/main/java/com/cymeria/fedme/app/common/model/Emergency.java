/*
 * Starts the device's phone and messaging activities through intents.
 */
package com.cymeria.fedme.app.common.model;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class Emergency {

    public static void call112(Context ctx) {
        // ACTION_CALL dials 112 at once; unlike the SMS method, exceptions are not caught and
        // reach the caller.
        Intent callIntent = new Intent(Intent.ACTION_CALL);
        callIntent.setData(Uri.parse("tel:112"));
        ctx.startActivity(callIntent);

    }

    public static void sendSmsByIntent(Context ctx, String toNumber, String body) {
        Uri uri = Uri.parse("smsto:"+toNumber);
        Intent smsIntent = new Intent(Intent.ACTION_SENDTO, uri);
        // The message text is prefilled, and the user still sends it.
        smsIntent.putExtra("sms_body", body);

        try {
            ctx.startActivity(smsIntent);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

}
