/*
 * Helpers for Robolectric tests that drive the real MainActivity over HTTP. Posted work on the
 * main looper runs only when a helper idles it: touch does so after each event, and pause does so
 * after sleeping, advancing the looper by the same span. waitFor polls through pause, and
 * startRegistered and openBoard both rest on waitFor. queued and offline reach into Android and
 * java.net internals to count pending runnables and to make a request fail.
 */
package com.telrelia.treeofwords;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Point;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telrelia.treeofwords.activity.GameFragment;
import com.telrelia.treeofwords.activity.MainActivity;
import com.telrelia.treeofwords.core.GameWorld;
import com.telrelia.treeofwords.util.Constant;
import com.telrelia.treeofwords.util.SharedPreferenceUtil;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app as the host does (MyApplication, then MainActivity) against the server stand-in,
 * and waits for its replies while the main looper's clock follows real time.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /**
     * Set by startApp and null before it; subclasses pause, resume or destroy the activity through
     * it.
     */
    protected ActivityController<MainActivity> controller;

    protected MainActivity startApp() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    /** A registered user on the menu of a round with at least the given seconds left. */
    protected MainActivity startRegistered(int loginGameCount, int secondsLeft) {
        Context context = RuntimeEnvironment.getApplication();
        // Written before launch so the app starts as a registered user. The id itself is not
        // written; the test waits for the app to store one.
        SharedPreferenceUtil.saveString(context, Constant.USER_NAME_KEY, "tester");
        SharedPreferenceUtil.saveInteger(context, Constant.LOGIN_GAME_COUNT, loginGameCount);
        MainActivity activity = startApp();
        waitFor("the user's id", () -> !SharedPreferenceUtil.readString(context, Constant.USER_NAME_UUID_KEY).isEmpty());
        waitFor("a round with time to play", () -> GameWorld.getInstance().getGame() != null
                && GameWorld.getInstance().getGame().getLeftTime() - System.currentTimeMillis() >= secondsLeft * 1000L);
        return activity;
    }

    /** Taps Start Game and waits for the laid-out board. */
    protected GameFragment openBoard(MainActivity activity) {
        activity.findViewById(R.id.new_game_container).performClick();
        // The first button must be laid out with a width, because drag aims its touches by that
        // width.
        waitFor("the board", () -> currentFragment(activity) instanceof GameFragment
                && ((GameFragment) currentFragment(activity)).getButtons()[0][0] != null
                && ((GameFragment) currentFragment(activity)).getButtons()[0][0].getWidth() > 0);
        return (GameFragment) currentFragment(activity);
    }

    protected static Fragment currentFragment(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Drags over the given cells ("i,j;i,j;...") of the board and releases. */
    protected static void drag(GameFragment fragment, String cells) {
        View board = fragment.getView().findViewById(R.id.game_matrix);
        String[] path = cells.split(";");
        for (int k = 0; k < path.length; k++) {
            String[] cell = path[k].split(",");
            Point point = fragment.getButtonPoints()[Integer.parseInt(cell[0])][Integer.parseInt(cell[1])];
            int half = fragment.getButtons()[0][0].getWidth() / 2;
            // Each cell is hit at its centre: the button's point, plus the board's padding, plus
            // half the first button's width on both axes. The first cell gets ACTION_DOWN and the
            // rest get ACTION_MOVE.
            touch(board, k == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE,
                    point.x + board.getPaddingLeft() + half, point.y + board.getPaddingTop() + half);
        }
        touch(board, MotionEvent.ACTION_UP, 0, 0);
    }

    protected static void touch(View view, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
        // Runs what the event made due, so its effects show before touch returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void waitFor(String what, BooleanSupplier condition) {
        // Allows 40 s of real time; fail throws, which ends the loop.
        long deadline = System.currentTimeMillis() + 40000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting for " + what);
            }
            pause(50);
        }
    }

    /** Lets the given real time pass, running what the main looper has due meanwhile. */
    protected static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ex) {
            throw new IllegalStateException(ex);
        }
        // idleFor moves the looper's clock by the span the sleep took. Delays posted to the looper
        // then stay in step with System.currentTimeMillis, which the app compares round ends
        // against.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** How many of the fragment's own runnables the main looper holds. */
    protected static int queued(Fragment fragment) throws ReflectiveOperationException {
        Field head = MessageQueue.class.getDeclaredField("mMessages");
        Field next = Message.class.getDeclaredField("next");
        head.setAccessible(true);
        next.setAccessible(true);
        int count = 0;
        // Walks the queue's private list of pending messages from mMessages along next. A message
        // counts when its Runnable's class is declared inside the fragment's class, as an
        // anonymous or inner class of it is.
        for (Message m = (Message) head.get(Looper.getMainLooper().getQueue()); m != null; m = (Message) next.get(m)) {
            if (m.getCallback() != null && m.getCallback().getClass().getEnclosingClass() == fragment.getClass()) {
                count++;
            }
        }
        return count;
    }

    /** Runs the steps with the network down: the first request they send fails after they return. */
    protected static void offline(Runnable steps) throws IOException {
        // Port 0 takes any free port. During the steps, HTTP goes through a proxy that listens but
        // doesn't answer; afterwards one connection is accepted and closed without a reply.
        try (ServerSocket nowhere = new ServerSocket(0)) {
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(nowhere.getLocalPort()));
            steps.run();
            // If no request arrives within 10 s, accept throws SocketTimeoutException and the test
            // fails.
            nowhere.setSoTimeout(10000);
            nowhere.accept().close();
        } finally {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }

    /** The texts that the view tree shows, in order. */
    protected static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // isShown needs the view and all its ancestors to be visible. Children are visited depth
        // first, in index order.
        if (view instanceof TextView && view.isShown()) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
