/*
 * Two tests of the rate-us dialog over successive launches. launched stores a user id and a launch
 * count. launch ends the previous activity, starts a new one and checks after 2.2 s whether a
 * RateUsDialog shows. Rate now closes the dialog and opens the app's store page, after which it
 * isn't asked again. Remind me later skips two launches before asking again, and Never ask stops
 * the dialog.
 */
package com.telrelia.treeofwords;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;

import com.telrelia.treeofwords.component.RateUsDialog;
import com.telrelia.treeofwords.util.Constant;
import com.telrelia.treeofwords.util.SharedPreferenceUtil;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class RateUsTest extends AppTestBase {

    private final Context context = RuntimeEnvironment.getApplication();

    /** A registered user with the given launches behind. */
    private void launched(int count) {
        SharedPreferenceUtil.saveString(context, Constant.USER_NAME_UUID_KEY, "rater");
        SharedPreferenceUtil.saveInteger(context, "APP_LAUNCH_COUNT_RATE_KEY", count);
    }

    /** Starts MainActivity again and checks whether the rate-us dialog is shown 2 s later. */
    private Dialog launch(boolean asked) {
        if (controller != null) {
            // The earlier activity is taken down as on a real relaunch.
            controller.pause().stop().destroy();
        }
        startApp();
        // 2.2 s covers the 2 s wait with room to spare; pause also runs the looper's delayed work.
        pause(2200);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(asked, dialog instanceof RateUsDialog && dialog.isShowing());
        return dialog;
    }

    @Test
    public void rateNowFromTheTenthLaunchOpensTheStoreAndIsNotAskedAgain() {
        launched(8);
        launch(false);
        Dialog dialog = launch(true);
        dialog.findViewById(R.id.dialog_rate_us_rate_now).performClick();
        assertFalse(dialog.isShowing());
        Intent intent = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market://details?id=com.telrelia.treeofwords", intent.getDataString());
        launch(false);
    }

    @Test
    public void laterAsksAgainThreeLaunchesLaterAndNeverStopsIt() {
        launched(9);
        launch(true).findViewById(R.id.dialog_rate_us_remind_me_later).performClick();
        launch(false);
        launch(false);
        launch(true).findViewById(R.id.dialog_rate_us_never_ask).performClick();
        launch(false);
    }
}
