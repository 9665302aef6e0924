/*
 * Sends an email whose address, subject and body all come from string resources, by passing them
 * to CompatChecker.sendEmail.
 */
package com.callerio.exolyricswallpaper;

import android.content.Context;
import android.content.res.Resources;

public class Email29469 {

    public void runIntent (Context context) {
        // Strings are read through the application context's resources.
        Resources helperResources = context.getApplicationContext().getResources();
        CompatChecker.sendEmail(context,
                helperResources.getString(R.string.Email29469_address),
                helperResources.getString(R.string.Email29469_subject),
                helperResources.getString(R.string.Email29469_text)
        );
    }
}
