/*
 * Hosts the app's fragments full screen, starting with MainFragment, and swaps them through
 * setFragment. On creation it registers a one-shot GameWorld listener, schedules a delayed rate-us
 * prompt and triggers fetchGame. The listener is set before fetchGame is called, so it is in place
 * when the loaded game arrives. When that happens, it restores the node saved in preferences, but
 * only if the saved game has the same id.
 */
package com.telrelia.treeofwords.activity;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Window;
import android.view.WindowManager;

import com.telrelia.treeofwords.MyApplication;
import com.telrelia.treeofwords.component.RateUsDialog;
import com.telrelia.treeofwords.core.GameProperties;
import com.telrelia.treeofwords.core.GameWorld;
import com.telrelia.treeofwords.fragment.MainFragment;
import com.telrelia.treeofwords.model.Game;
import com.telrelia.treeofwords.model.Node;
import com.telrelia.treeofwords.util.Constant;
import com.telrelia.treeofwords.util.SharedPreferenceUtil;
import com.telrelia.treeofwords.util.Util;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class MainActivity extends FragmentActivity {

    /**
     * The last fragment passed to setFragment; onBackPressed reads it to decide between finishing
     * and returning home.
     */
    Fragment currentFragment;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before any content is added, which is why this comes
        // before setFragment.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setFragment(new MainFragment());

        // Restore the last saved node if it belongs to the loaded game
        GameWorld.getInstance(getApplicationContext()).setGameListener(new GameWorld.GameListener() {
            @Override
            public void onGameLoaded(final Game game) {
                String gameString =  SharedPreferenceUtil.readString(getApplicationContext(), Constant.LAST_GAME_SHARED_KEY);
                String nodeString = SharedPreferenceUtil.readString(getApplicationContext(), Constant.LAST_NODE_SHARED_KEY);
                if(StringUtils.isNotEmpty(gameString) && StringUtils.isNotEmpty(nodeString)) {
                    try {
                        JSONObject jsonObject = new JSONObject(gameString);
                        Game internalGame = Game.fromJson(jsonObject);
                        // Ids are compared through longValue because == on two Long objects
                        // compares references, not values.
                        if (internalGame.getId().longValue() == game.getId().longValue()) {
                            // Only the shuffle flag is copied from the saved game; the node then
                            // becomes GameWorld's current node.
                            game.setShuffleUsed(internalGame.isShuffleUsed());
                            Node node = Node.fromJson(new JSONObject(nodeString));
                            GameWorld.getInstance().setCurrentNode(node);
                        }
                    } catch (Exception ex) {
                        Util.logError(ex);
                    }
                }
                // Removes the listener after the first load, so later loads do not restore again;
                // onGameFailed leaves it registered.
                GameWorld.getInstance().setGameListener(null);
            }

            @Override
            public void onGameFailed() { }
        });

        Handler handler = new Handler();
        // After 2000 ms, offers the rate-us prompt only when a user UUID is stored, which
        // InputDialog saves after a successful registration.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                String userUUID =  SharedPreferenceUtil.readString(MyApplication.getStaticContext(), Constant.USER_NAME_UUID_KEY);
                if (StringUtils.isNotEmpty(userUUID)) {
                    RateUsDialog.showRateUsPopup(MainActivity.this);
                }
            }
        }, 2000);

        GameProperties.getInstance();
        GameWorld.getInstance(getApplicationContext()).fetchGame();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // An exception from the framework's state saving is logged instead of crashing the
        // activity.
        try {
            super.onSaveInstanceState(outState);
        } catch (Exception ex) {
            Util.logError(ex);
        }
    }

    /**
     * Replaces whatever fills the content root. commitAllowingStateLoss lets this run even after
     * the state has been saved, where commit would throw.
     */
    public void setFragment(Fragment fragment) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        fragmentTransaction.replace(android.R.id.content, fragment);
        fragmentTransaction.commitAllowingStateLoss();

        currentFragment = fragment;

        if(fragment instanceof GameFragment) {
            Util.makeLoginRequest();
        }
    }

    @Override
    public void onBackPressed() {
        // Back finishes the activity from MainFragment; from any other fragment it returns to a
        // new MainFragment.
        if (currentFragment instanceof MainFragment) {
            finish();
        } else {
            setFragment(new MainFragment());
        }
    }
}
