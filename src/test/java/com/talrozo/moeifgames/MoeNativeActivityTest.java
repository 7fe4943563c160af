/*
 * Checks the launcher activity's first-start privacy flow under Robolectric. Each test resolves
 * the launch intent from the manifest and builds the named activity. It then inspects the latest
 * AlertDialog, the "isFirstStart" flag in the "base" preferences, process kills and the next
 * started activity. Tests that must change the activity before onCreate take the controller first,
 * adjust the shadow, and only then call setup.
 */
package com.talrozo.moeifgames;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.Process;
import android.view.MotionEvent;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

/** One test a job of ../shared/JOBS.md, each starting the app as the home screen does. */
@RunWith(RobolectricTestRunner.class)
public class MoeNativeActivityTest {

    /** The launch intent that the package manager resolves from the app's manifest. */
    static Intent launchIntent() {
        Context context = RuntimeEnvironment.getApplication();
        // This returns null when the manifest declares no launcher activity. The assert turns that
        // null into a failure with a clear message.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertNotNull("the manifest registers no launcher activity", intent);
        return intent;
    }

    /** Builds the activity that the intent names; onCreate has not run yet. */
    static ActivityController<? extends Activity> controller(Intent intent) throws ClassNotFoundException {
        // The class comes from the resolved intent's name, so the tests follow whichever activity
        // the manifest marks as launcher. asSubclass throws ClassCastException if that class is
        // not an Activity.
        Class<? extends Activity> type =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent);
    }

    private static Activity launch(Intent intent) throws ClassNotFoundException {
        // setup runs create, start, postCreate, resume and visible, in that order.
        return controller(intent).setup().get();
    }

    private static SharedPreferences base() {
        // The flag checks read this file. They pass only if the app stores its flag in private
        // preferences named "base".
        return RuntimeEnvironment.getApplication().getSharedPreferences("base", Context.MODE_PRIVATE);
    }

    private static void assertStartedUnity(Activity activity) {
        // getNextStartedActivity removes the intent it returns, so a second call for the same
        // launch gives null.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertNotNull("Unity was not started", started);
        assertEquals(UnityPlayerActivity.class.getName(), started.getComponent().getClassName());
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling runs the dismiss and click messages that the button posts to the main looper.
        // Without it, the asserts would see the dialog still showing and the preferences
        // unchanged.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void firstLaunchShowsTheConsentDialogAndStartsNothing() throws Exception {
        Intent intent = launchIntent();
        assertEquals("com.sytevio.xmj", intent.getComponent().getPackageName());
        Activity activity = launch(intent);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        assertEquals("隐私协议", shadowOf(dialog).getTitle().toString());
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("隐私政策\n隐私政策发布日期"));
        assertEquals("拒绝", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        assertEquals("同意", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // Because the dialog is cancelable, back or an outside tap can close it without running
        // either button's handler. backOrAnOutsideTap depends on this.
        assertTrue(shadowOf(dialog).isCancelable());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void agreeingStoresTheFlagAndStartsUnity() throws Exception {
        Activity activity = launch(launchIntent());

        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);

        // The default of true makes a missing key fail this check, so the flag must actually be
        // written as false.
        assertFalse(base().getBoolean("isFirstStart", true));
        assertStartedUnity(activity);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void refusingDismissesAndKillsTheProcessWithoutStoringTheFlag() throws Exception {
        Activity activity = launch(launchIntent());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();

        press(dialog, AlertDialog.BUTTON_NEGATIVE);

        assertFalse(dialog.isShowing());
        // ShadowProcess records the kill for this pid instead of ending the test JVM. The test can
        // therefore go on to check that no flag was stored.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertFalse(base().contains("isFirstStart"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void backOrAnOutsideTapClosesTheDialogAndRunsNoButton() throws Exception {
        Activity activity = launch(launchIntent());
        AlertDialog back = ShadowAlertDialog.getLatestAlertDialog();
        // Back cancels a cancelable dialog. The idle then runs any cancel or dismiss message that
        // was posted.
        back.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(back.isShowing());

        // The flag was never stored, so this second launch shows a fresh dialog.
        Activity again = launch(launchIntent());
        AlertDialog outside = ShadowAlertDialog.getLatestAlertDialog();
        // A touch at (-500, -500) lies outside the dialog window. A dialog that closes on outside
        // touch cancels itself on this ACTION_UP.
        outside.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, -500, -500, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(outside.isShowing());

        // No kill shows the refuse handler did not run, and no flag shows the agree handler did
        // not run.
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        assertFalse(base().contains("isFirstStart"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void repeatLaunchAfterAgreeingStartsUnityWithoutTheDialog() throws Exception {
        // commit writes synchronously, so the flag is already stored when onCreate reads it.
        base().edit().putBoolean("isFirstStart", false).commit();

        Activity activity = launch(launchIntent());

        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertStartedUnity(activity);
    }

    @Test
    public void launcherTapOnAnExistingTaskFinishesAtOnce() throws Exception {
        ActivityController<? extends Activity> controller = controller(launchIntent());
        // This must be set before setup, so the activity already counts as not being the task root
        // during onCreate. That imitates a launcher tap that brings an existing task forward.
        shadowOf(controller.get()).setIsTaskRoot(false);

        Activity activity = controller.setup().get();

        assertTrue(activity.isFinishing());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void nonRootStartWithoutMainOrLauncherGoesOn() throws Exception {
        // new Intent(Intent) copies the launch intent. Clearing the action, or removing LAUNCHER,
        // gives a non-root start that is not a launcher tap, so the activity must keep going and
        // show the dialog.
        Intent noAction = new Intent(launchIntent()).setAction(null);
        Intent noLauncher = new Intent(launchIntent());
        noLauncher.removeCategory(Intent.CATEGORY_LAUNCHER);

        for (Intent intent : new Intent[] {noAction, noLauncher}) {
            // Resetting clears the previous pass's dialog, so the check below sees only the dialog
            // from this start.
            ShadowAlertDialog.reset();
            ActivityController<? extends Activity> controller = controller(intent);
            shadowOf(controller.get()).setIsTaskRoot(false);

            Activity activity = controller.setup().get();

            assertFalse(activity.isFinishing());
            assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        }
    }
}
