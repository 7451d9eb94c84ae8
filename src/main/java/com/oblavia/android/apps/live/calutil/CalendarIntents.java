package com.oblavia.android.apps.live.calutil;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.oblavia.android.apps.live.framework.DebugLog;

/**
 * Starts other apps for the app: web links, the dialer, SMS and mail composers, the Facebook
 * app, and share sheets for saved images and files. Each method returns whether an app took the
 * intent.
 */
public class CalendarIntents {

    private static boolean start(Context context, Intent intent) {
        if (context == null) return false;
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException | SecurityException e) {
            DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "CalendarIntents", "start: EXCEPTION e=" + e + " action=" + intent.getAction());
            return false;
        }
    }

    // ---------------------------------------------------------------- links

    /** Opens url in the app that handles it; a url without scheme is taken as http. */
    public static boolean openUrl(Context context, String url) {
        if (url == null || url.trim().isEmpty()) return false;
        Uri uri = Uri.parse(url.trim());
        if (uri.getScheme() == null) {
            uri = Uri.parse("http://" + url.trim());
        }
        return start(context, new Intent(Intent.ACTION_VIEW, uri));
    }

    /** Opens a Facebook page by id in the Facebook app. */
    public static boolean openFacebookApp(Context context, String pageId) {
        return start(context, new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/" + pageId)));
    }

    // ---------------------------------------------------------------- phone and SMS

    /** Opens the dialer with number filled in; nothing is called without the user. */
    public static boolean dialNumber(Context context, String number) {
        if (number == null || number.isEmpty()) return false;
        return start(context, new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", number, null)));
    }

    /**
     * Opens the SMS composer for one number, or several separated by commas or semicolons, with
     * an optional body.
     */
    public static boolean sendSmsTo(Context context, String numbers, String body) {
        String to = (numbers == null) ? "" : numbers.replace(',', ';');
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + Uri.encode(to, ";+")));
        if (body != null) intent.putExtra("sms_body", body);
        return start(context, intent);
    }

    // ---------------------------------------------------------------- mail

    /**
     * Opens a mail composer. Any argument may be null; with an attachment the mail is sent as
     * ACTION_SEND so the stream can travel, otherwise as a mailto: ACTION_SENDTO.
     */
    public static boolean composeEmail(Context context, String[] to, String subject, String body, Uri attachment) {
        Intent intent;
        if (attachment != null) {
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("message/rfc822");
            intent.putExtra(Intent.EXTRA_STREAM, attachment);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        }
        if (to != null) intent.putExtra(Intent.EXTRA_EMAIL, to);
        if (subject != null) intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        if (body != null) intent.putExtra(Intent.EXTRA_TEXT, body);
        return start(context, intent);
    }

    // ---------------------------------------------------------------- share

    private static boolean shareStream(Context context, String subject, String text, Uri uri, String type) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(type);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        if (subject != null) intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        if (text != null) intent.putExtra(Intent.EXTRA_TEXT, text);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return start(context, Intent.createChooser(intent, subject));
    }

    /** Shares a saved image through the system chooser. */
    public static boolean shareImage(Context context, String subject, String text, Uri uri) {
        return shareStream(context, subject, text, uri, "image/*");
    }

    /** Shares a saved file through the system chooser, typed by its content resolver. */
    public static boolean shareUri(Context context, String subject, String text, Uri uri) {
        String type = (context == null) ? null : context.getContentResolver().getType(uri);
        return shareStream(context, subject, text, uri, (type != null) ? type : "*/*");
    }
}
