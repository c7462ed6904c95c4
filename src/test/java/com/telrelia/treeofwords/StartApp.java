package com.telrelia.treeofwords;

import android.app.Dialog;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * Not a test: the start command. Robolectric plays the host (MyApplication, then MainActivity)
 * against the game-server stand-in, and the main menu's texts are printed once the replies are in.
 */
@Config(application = MyApplication.class)
public class StartApp extends AppTestBase {

    @Test
    public void start() {
        startApp();
        pause(3000);
        System.out.println("Main menu: " + texts(controller.get().findViewById(android.R.id.content)));
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog: " + texts(dialog.getWindow().getDecorView()));
        }
    }
}
