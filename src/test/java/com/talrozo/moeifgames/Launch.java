/*
 * Resolves the launcher intent and builds its activity through MoeNativeActivityTest's helpers,
 * then runs setup, which creates, starts and resumes it. It then prints the component, the latest
 * dialog's title and button labels, and the class of any activity the launch started.
 */
package com.talrozo.moeifgames;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The app's start command (see README): starts it in Robolectric as the home screen does and prints
 * what then shows. Surefire's default pattern does not pick this class; run it with -Dtest=Launch.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void start() throws Exception {
        Intent intent = MoeNativeActivityTest.launchIntent();
        System.out.println("launch: " + intent.getComponent().flattenToShortString());
        Activity activity = MoeNativeActivityTest.controller(intent).setup().get();

        // This is null when no dialog was shown, for example on a repeat start after agreeing. In
        // that case the dialog lines are skipped.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null) {
            System.out.println("dialog: " + shadowOf(dialog).getTitle());
            System.out.println("buttons: " + dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText()
                    + " / " + dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        }
        // Null means the launch started nothing, as when the consent dialog is still waiting for
        // an answer.
        Intent started = shadowOf(activity).getNextStartedActivity();
        if (started != null) {
            System.out.println("started: " + started.getComponent().getClassName());
        }
    }
}
