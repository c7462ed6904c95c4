/*
 * Tests user registration. A first start shows a dialog that cannot be cancelled and that rejects
 * a two-letter name. A failed offline attempt leaves the dialog open, and a valid name stores an
 * id and closes it. A stored name is registered without a dialog, and on restart the stored id is
 * kept. login() asks the server directly whether it knows an id.
 */
package com.telrelia.treeofwords;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import com.telrelia.treeofwords.component.InputDialog;
import com.telrelia.treeofwords.util.Constant;
import com.telrelia.treeofwords.util.SharedPreferenceUtil;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class UserTest extends AppTestBase {

    static String id() {
        // The id the app stores once the server has registered the user.
        return SharedPreferenceUtil.readString(RuntimeEnvironment.getApplication(), Constant.USER_NAME_UUID_KEY);
    }

    /** The server stand-in's answer to a login with the id: 200 when it knows the user. */
    static int login(String id) throws Exception {
        URL url = new URL("http://api.game.example:8080/user/login?uniqueId=" + id);
        // getResponseCode returns the status even for an error reply such as 404 instead of
        // throwing.
        return ((HttpURLConnection) url.openConnection()).getResponseCode();
    }

    @Test
    public void aFirstStartAsksANameAndRegistersOnlyAValidOne() throws Exception {
        startApp();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof InputDialog && dialog.isShowing());
        assertFalse(shadowOf(dialog).isCancelable());
        View container = dialog.findViewById(R.id.dialog_container);
        EditText name = dialog.findViewById(R.id.dialog_user_edit_text);
        // A two-character name is refused in the app: the container is animated, no id is stored
        // and the dialog stays open.
        name.setText("ab");
        dialog.findViewById(R.id.dialog_button_enter).performClick();
        assertNotNull(container.getAnimation());
        assertEquals("", id());
        assertTrue(dialog.isShowing());
        name.setText("Player One");
        View enter = dialog.findViewById(R.id.dialog_button_enter);
        // with no network the player is told and can try again
        offline(enter::performClick);
        waitFor("the no-connection toast", () -> ShadowToast.getLatestToast() != null);
        // After the offline failure the dialog must still be open and Enter clickable, so the same
        // click can succeed once the network is back.
        assertTrue(dialog.isShowing() && enter.isClickable());
        enter.performClick();
        waitFor("the user's id", () -> !id().isEmpty());
        assertFalse(dialog.isShowing());
        assertEquals(200, login(id()));
    }

    @Test
    public void aStoredNameIsRegisteredAgainAndAStoredIdLogsInWithoutADialog() throws Exception {
        // Only a name is stored and no id, so the start must register it without showing the
        // dialog.
        SharedPreferenceUtil.saveString(RuntimeEnvironment.getApplication(), Constant.USER_NAME_KEY, "tester");
        startApp();
        waitFor("the user's id", () -> !id().isEmpty());
        String id = id();
        assertNull(ShadowDialog.getLatestDialog());
        controller.pause().stop().destroy();
        startApp();
        assertNull(ShadowDialog.getLatestDialog());
        // After the restart the id is unchanged and no dialog appears, so the stored id is reused
        // rather than a new one registered.
        assertEquals(id, id());
        assertEquals(200, login(id));
    }
}
