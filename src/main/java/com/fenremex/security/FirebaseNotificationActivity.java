/*
 * Shows a dialog that cannot be cancelled, using the title extra from the launching intent, and on
 * OPEN views the url extra in another app. Either button finishes the activity, so it closes as
 * soon as the user picks one.
 */
package com.fenremex.security;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

public class FirebaseNotificationActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without extras no dialog is built and the activity finishes at once.
        if(getIntent().getExtras() != null) {
            String title = getIntent().getExtras().getString("title");
            final String url = getIntent().getExtras().getString("url");
            // setCancelable(false) stops the back key and outside taps from dismissing the dialog,
            // so only OPEN and CANCEL can end it, and both call finish.
            AlertDialog.Builder build = new AlertDialog.Builder(this)
                    .setMessage(title)
                    .setPositiveButton("OPEN", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Without a url there is nothing to open, and the button only closes.
                            if (url != null) {
                                Uri webpage = Uri.parse(url);
                                Intent webIntent = new Intent(Intent.ACTION_VIEW,
                                        webpage);
                                // The new-task flag starts the viewer in a separate task instead
                                // of on top of this activity.
                                webIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(webIntent);
                            }
                            // Finishing after the launch keeps this dialog-only activity from
                            // staying behind the opened page.
                            FirebaseNotificationActivity.this.finish();
                        }
                    })
                    .setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            FirebaseNotificationActivity.this.finish();
                        }
                    })
                    .setCancelable(false);
            build.show();
        } else {
            finish();
        }
    }
}
