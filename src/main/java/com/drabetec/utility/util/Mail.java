/*
 * Builds and launches an email to support. The message has a subject made from a fixed text, the
 * app version and today's date, a body with package, version and device details, and the API log
 * files as attachments. Before attaching, it asks ApiLogHelper to save the current log and purge
 * old ones, then shares each remaining file through the app's FileProvider with read permission
 * granted to the chosen app.
 */
package com.drabetec.utility.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class Mail {

    /**
     * Launch the email application to send an email to support.
     */
    public static void sendSupportEmail(Context context) {
        final Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        // The message/rfc822 type asks the chooser for apps that handle email messages.
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_EMAIL    , new String[]{"support@mail.example"});
        final StringBuilder subject = new StringBuilder();
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault());
        subject.append("The subject");
        subject.append(" ").append(getVersionName(context));
        // The subject ends up as "The subject", the version name and the date in yyyy/MM/dd form,
        // separated by spaces.
        subject.append(" ").append(sdf.format(new Date(System.currentTimeMillis())));
        intent.putExtra(Intent.EXTRA_SUBJECT  , subject.toString());
        intent.putExtra(Intent.EXTRA_TEXT     , createSupportInformation(context));

        // Get The Log File(s)
        ApiLogHelper.saveLogFile();
        ApiLogHelper.purgeOldLogFiles();
        final File[] logFiles = ApiLogHelper.getAllLogFiles();

        final ArrayList<Uri> logFileUris = new ArrayList<>();
        // The array is empty when storage is not mounted, and the email is then sent with no
        // attachments. Files go as content URIs of the app's FileProvider, which the mail app may
        // read.
        for (File file : logFiles) {
            logFileUris.add(FileProvider.getUriForFile(context, "com.drabetec.utility.provider", file));
        }
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, logFileUris);
        // Without this flag, the receiving app could not open the content URIs it is given.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(Intent.createChooser(intent, "something"));
    }

    private static String createSupportInformation(Context context) {
        final StringBuilder text = new StringBuilder();
        text.append("Support Information");
        text.append("\nProduct: ").append(context.getPackageName());
        text.append("\nVersion: ").append(getVersionName(context));
        text.append("\nManufacturer: ").append(Build.MANUFACTURER);
        text.append("\nModel: ").append(Build.MODEL);
        text.append("\nSDK: ").append(android.os.Build.VERSION.SDK_INT);

        text.append("\n\n");
        return text.toString();
    }

    /**
     * Returns "N/A" if the package cannot be found; a null versionName would be appended as the
     * text "null".
     */
    private static String getVersionName(Context context) {
        try {
            final PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return pinfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "N/A";
        }
    }
}
