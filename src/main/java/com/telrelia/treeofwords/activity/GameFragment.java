/*
 * Runs one round of a letter-grid word game: builds a square grid of letter buttons, lets the
 * player drag a path through neighbouring cells, and checks the spelled word against the local
 * Keyword table. A valid word starts a chain of steps. The chosen buttons fade out, then
 * startMoveAnimation drops the survivors down their columns, passes the new grid to DecisionMaker
 * and GameWorld, and slides new buttons in from above. The play is also posted to the server. The
 * lock flag and lastTouchedDown block input while this chain runs. A handler polls the shared Game
 * every 500 ms to refresh score, rank and time, and switches to the scoreboard when
 * Util.isScoreBoard says so.
 */
package com.telrelia.treeofwords.activity;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.telrelia.treeofwords.MyApplication;
import com.telrelia.treeofwords.R;
import com.telrelia.treeofwords.component.GameButton;
import com.telrelia.treeofwords.component.MatrixContainer;
import com.telrelia.treeofwords.core.DecisionMaker;
import com.telrelia.treeofwords.core.GameProperties;
import com.telrelia.treeofwords.core.GameWorld;
import com.telrelia.treeofwords.core.ShuffleHandler;
import com.telrelia.treeofwords.fragment.MainFragment;
import com.telrelia.treeofwords.fragment.MainScoreBoardFragment;
import com.telrelia.treeofwords.model.Game;
import com.telrelia.treeofwords.model.Node;
import com.telrelia.treeofwords.model.entity.Keyword;
import com.telrelia.treeofwords.model.entity.Language;
import com.telrelia.treeofwords.service.HintAnimationCreator;
import com.telrelia.treeofwords.service.ScoreAnimationGenerator;
import com.telrelia.treeofwords.util.Anims;
import com.telrelia.treeofwords.util.Constant;
import com.telrelia.treeofwords.util.LanguageLoader;
import com.telrelia.treeofwords.util.MovementAnimation;
import com.telrelia.treeofwords.util.SharedPreferenceUtil;
import com.telrelia.treeofwords.util.SoundUtils;
import com.telrelia.treeofwords.util.Util;
import com.telrelia.treeofwords.util.Vol;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GameFragment extends Fragment {

    /**
     * 250 ms. Touch-down time.
     */
    private static final long TOUCH_DOWN_MS = 250;

    /**
     * Shows the characters of the current selection in order, rebuilt after every touch event and
     * after each hint step.
     */
    private TextView selectedCharacterTextView;

    /**
     * Container that holds the button views; all touch coordinates are read relative to it.
     */
    private MatrixContainer viewGroup;

    /**
     * Fixed top-left slot position of each cell, taken from the button margins in initButtons and
     * never moved afterwards, so hit testing and drop targets always use slot positions rather
     * than where a button is drawn; sized by getMatrixSize() when the fragment is constructed.
     */
    private Point[][] buttonPoints =
            new Point[getMatrixSize()][getMatrixSize()];

    /**
     * Owns the one-per-game shuffle; while it reports shuffling, every touch event is ignored.
     */
    private ShuffleHandler shuffler;

    /**
     * Logical matrix
     */
    private GameButton[][] buttons =
            new GameButton[getMatrixSize()][getMatrixSize()];


    /**
     * True from the start of the fade-out of a played word until 200 ms after the drop animation
     * ends, or cleared at once on a failed play; while set, ACTION_DOWN and ACTION_UP are ignored.
     */
    private volatile boolean lock = false;

    /**
     * Time of the last successful play; ACTION_DOWN and ACTION_MOVE within TOUCH_DOWN_MS of it are
     * dropped so a finger still on the screen cannot start a new path over the falling buttons.
     */
    private volatile long lastTouchedDown = 0;

    private TextView backTextView;

    private TextView rankTextView;

    private TextView remainingTimeTextView;

    private TextView totalUserTextView;

    private TextView shuffleIcon;

    private TextView scoreTextView;

    /**
     * Selected buttons
     */
    private final List<GameButton> selectedButtons = new ArrayList<>();

    /**
     * Runs the 500 ms status poll, the hint delay and the lock release on the thread that created
     * the fragment.
     */
    private Handler handler = new Handler();

    /**
     * The poll posted by the latest onResume; kept so onPause can cancel exactly that runnable.
     */
    private Runnable handlerRunnable;

    /**
     * Shares selectedButtons and the buttons array with the fragment once the hint starts; an
     * ACTION_DOWN dismisses it and shuffle is refused while it runs.
     */
    private HintAnimationCreator hintAnimationCreator = new HintAnimationCreator();

    /**
     * Total width for container that contains buttons.
     */
    private int viewGroupRealWidth;

    /**
     * Kept as a field so onDestroy can release the banner even when no ad was requested.
     */
    private AdView mAdView;

    /**
     * Builds the screen. Grid creation is deferred to the first global layout because the cell
     * size depends on the container's measured width, which is zero until layout. The tablet
     * rescale below runs before that layout, so the grid is sized from the resized container.
     */
    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_game, container, false);
        shuffler = new ShuffleHandler();
        viewGroup = view.findViewById(R.id.game_matrix);
        // The score animation draws inside the same container as the buttons, so it gets the
        // container before any play can happen.
        ScoreAnimationGenerator.getInstance().setMatrixContainer(viewGroup);
        LanguageLoader.getInstance(getActivity());
        viewGroup.getViewTreeObserver().addOnGlobalLayoutListener
                (new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // The listener removes itself first so initButtons runs only once; a later
                        // layout pass would otherwise add a second full set of buttons.
                        if (Build.VERSION.SDK_INT > 15) {
                            viewGroup.getViewTreeObserver()
                                    .removeOnGlobalLayoutListener(this);
                        } else {
                            //noinspection deprecation
                            viewGroup.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        }
                        // setButtons follows initButtons because it fills letters only into
                        // buttons that already exist.
                        try {
                            initButtons(viewGroup.getWidth(), viewGroup.getHeight());
                            setButtons();
                        } catch (Exception ex) {
                            Util.logError(ex);
                        }
                    }
                });
        // Because the container is clickable, its own touch handling still consumes the gesture
        // even though the listener returns false, so MOVE and UP events keep arriving.
        viewGroup.setFocusable(true);
        viewGroup.setClickable(true);
        viewGroup.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (GameFragment.this.shuffler.isShuffling()) {
                    return false;
                }
                // ACTION_UP ends the drag: the path is turned into a key and checked; note that an
                // empty selection also goes through this lookup.
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    if(GameFragment.this.lock) {
                        return false;
                    }
                    // getKey encodes letters and cell positions, e.g. A at (0,0) then B at (0,1)
                    // gives "AB-0,0;0,1;".
                    String generatedKey = GameFragment.this.getKey(selectedButtons);
                    boolean isPlaySuccess = GameFragment.this.userPlays(generatedKey);
                    // userPlays returns as soon as the local dictionary says yes; the server call
                    // it starts finishes later and does not affect this branch.
                    if (isPlaySuccess) {
                        lastTouchedDown = System.currentTimeMillis();
                        // Only the highlight is cleared here; selectedButtons is kept because the
                        // score animation, the fade-out and the death check all walk it, and
                        // startMoveAnimation clears it afterwards.
                        for(int i = 0; i < buttons.length; i++) {
                            for(int j = 0; j < buttons[i].length; j++) {
                                if(buttons[i][j] != null) {
                                    buttons[i][j].removeSelection();
                                }
                            }
                        }
                        ScoreAnimationGenerator.getInstance().generate(selectedButtons);
                        buttonAnimations();
                        SoundUtils.play("correct.mp3");
                        Util.logInfo("User selected key", generatedKey);
                    } else {
                        // On a miss, each chosen button shakes, and the list is emptied so the
                        // next ACTION_DOWN is accepted.
                        SoundUtils.play("fail_effect.wav");
                        for(int i = 0; i < selectedButtons.size(); i++) {
                            selectedButtons.get(i).startShakingAnimation();
                        }
                        lock = false;
                        selectedButtons.clear();
                    }
                }
                // ACTION_DOWN starts a path only when nothing is selected, nothing is locked and
                // TOUCH_DOWN_MS has passed since the last successful play.
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    // Any new touch cancels a running hint, even one that is then ignored.
                    hintAnimationCreator.dismiss();
                    if (!selectedButtons.isEmpty()) {
                        return false;
                    }
                    if (lock) {
                        return false;
                    }
                    /*
                     *  Ignore touches arriving too soon after the last
                     *  successful play.
                     */
                    if ((System.currentTimeMillis() - lastTouchedDown) < TOUCH_DOWN_MS) {
                        return false;
                    }
                    GameButton btn = findGameButton(motionEvent.getX(), motionEvent.getY());
                    if(btn != null) {
                        selectedButtons.add(btn);
                        btn.select();
                    }
                } else {
                    // ACTION_MOVE extends the path. Dragging back onto an already chosen button
                    // trims the path at that button and then re-adds it when it is next to the new
                    // last button.
                    if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
                        if ((System.currentTimeMillis() - lastTouchedDown) < TOUCH_DOWN_MS) {
                            return false;
                        }
                        GameButton btn = findGameButton(motionEvent.getX(), motionEvent.getY());
                        if(btn != null) {
                            // Example: with [A,B,C] chosen and the finger back on B (index 1), the
                            // loop removes B and then C, because each removal shifts the next
                            // element into that index; the loop ends when the index equals the
                            // size.
                            int index = selectedButtons.indexOf(btn);
                            while(index != -1 && index < selectedButtons.size()) {
                                selectedButtons.get(index).removeSelection();
                                selectedButtons.remove(index);
                            }
                            boolean insertToSelectedButtons = false;
                            // The adjacency test accepts any of the eight neighbours. From (2,2),
                            // the cell (3,3) gives di=1 and dj=1 and is added; (2,4) gives dj=2
                            // and is skipped, so the path stays unchanged until the finger reaches
                            // a neighbour.
                            if(selectedButtons.size() != 0) {
                                GameButton lastButton = selectedButtons
                                        .get(selectedButtons.size() - 1);
                                int di = Math.abs(lastButton.getI() - btn.getI());
                                int dj = Math.abs(lastButton.getJ() - btn.getJ());
                                if(di <= 1 && dj <= 1) {
                                    insertToSelectedButtons = true;
                                }else {
                                    insertToSelectedButtons = false;
                                }
                            }else {
                                insertToSelectedButtons = true;
                            }
                            if(insertToSelectedButtons) {
                                selectedButtons.add(btn);
                                btn.select();
                            }
                        }
                    } else if(motionEvent.getAction() == MotionEvent.ACTION_HOVER_EXIT) {
                        Util.logInfo("MotionEvent", "ACTION_HOVER_EXIT");
                    }
                }
                // Runs for every event that got past the early returns, including ACTION_UP, so
                // the text reflects the list after a failed play empties it.
                updateSelectedCharacterTextView();
                // Returning false leaves normal view handling in place; the listener's own state
                // carries the gesture.
                return false;
            }
        });
        // The ad view is looked up whether or not a banner is requested, so onDestroy always has
        // it.
        createAds(view);
        selectedCharacterTextView = view.findViewById(R.id.txtSelectedChars);


        backTextView = view.findViewById(R.id.game_activity_back_text_view);
        rankTextView = view.findViewById(R.id.game_activity_rank_text_view);
        totalUserTextView = view.findViewById(R.id.game_activity_total_player_text_view);
        shuffleIcon = view.findViewById(R.id.game_activity_shuffle_icon);
        remainingTimeTextView = view.findViewById(R.id.game_activity_txt_remaining_time);
        scoreTextView = view.findViewById(R.id.game_activity_score_text_view);

        // Shuffle is allowed once per game: only when a game is loaded, its shuffle flag is still
        // unset and no hint is running. The flag is saved before shuffling starts, and the icon is
        // dimmed right after.
        shuffleIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(GameWorld.getInstance().getGame() != null) {
                    if(!GameWorld.getInstance().getGame().isShuffleUsed()) {
                        if(!hintAnimationCreator.isRunning()) {
                            GameWorld.getInstance().getGame().setShuffleUsed(true);
                            SharedPreferenceUtil.save(GameWorld.getInstance().getGame(), false);
                            shuffler.start(GameFragment.this);
                            setShuffleIcon();
                        }
                    }
                }
            }
        });

        TextView titleTextView = view.findViewById(R.id.game_activity_header_text_view);
        Util.initHeaderTextView(titleTextView);

        TextView soundTextView = view.findViewById(R.id.game_activity_sound_text_view);
        SoundUtils.initTextView(soundTextView);

        // Leaves the game for the main menu; the cast assumes the host activity is MainActivity.
        backTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(getActivity() != null) {
                    MainActivity mainActivity = (MainActivity) getActivity();
                    mainActivity.setFragment(new MainFragment());
                }
            }
        });

        // Dims or lights the shuffle icon from the saved game state before the first frame.
        setShuffleIcon();

        rescaleLayoutIfTablet(view);

        // Counts each time this screen's view is created.
        updateLoginGameCount();

        // The hint is delayed 750 ms so the grid, built on the first layout, exists before the
        // hint reads the buttons.
        showHintIfNecessary();

        return view;
    }

    /**
     * Rescale UI components for large tablets.
     */
    private void rescaleLayoutIfTablet(View view) {
        // The branch is chosen by the display's smallest width in dp (pixels divided by density);
        // the matrix size is taken from the shorter pixel side.
        WindowManager wm = (WindowManager) MyApplication.getStaticContext()
                .getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        int widthPixels = metrics.widthPixels;
        int heightPixels = metrics.heightPixels;
        float scaleFactor = metrics.density;

        float widthDp = widthPixels / scaleFactor;
        float heightDp = heightPixels / scaleFactor;

        Point size = new Point();
        display.getSize(size);
        int width  = size.x;
        int height = size.y;

        // The matrix container is made square on the shorter side so it fits in either
        // orientation.
        int verticalLength = 0;
        if(width > height) {
            verticalLength = height;
        } else {
            verticalLength = width;
        }
        // Example: 1600x2560 px at density 2 gives 800x1280 dp, so the smallest width is 800,
        // which falls in the first branch.
        float smallestWidth = Math.min(widthDp, heightDp);
        TextView titleTextView = view.findViewById(
                        R.id.game_activity_header_text_view);

        // Above 720 dp the matrix becomes a square of the shorter side minus 20 dp on each side,
        // e.g. 1600 px - 80 px = 1520 px at density 2, and the header and icons get the largest
        // text. Screens of 600 dp or less keep the layout from XML.
        if(smallestWidth > 720) {
            View matrixContainer =
                    view.findViewById(R.id.game_activity_matrix_container);
            RelativeLayout.LayoutParams matrixLayoutParams =
                (RelativeLayout.LayoutParams) matrixContainer.getLayoutParams();
            matrixLayoutParams.width = verticalLength - Util.dpToPx(20) - Util.dpToPx(20);
            matrixLayoutParams.height = matrixLayoutParams.width;
            matrixLayoutParams.leftMargin = Util.dpToPx(20);
            shuffleIcon.invalidate();
            ((View)shuffleIcon.getParent()).invalidate();
            matrixContainer.setLayoutParams(matrixLayoutParams);
            titleTextView.setTextSize(40f);
            remainingTimeTextView.setTextSize(30f);

            /* TITLE TEXT - USER COUNT - SCORE - BACK ICON -
               SHUFFLE ICON - CHARACTERS STRING
             */
            RelativeLayout.LayoutParams titleTextLayoutParams =
                (RelativeLayout.LayoutParams) view.findViewById(R.id.game_activity_header_container)
                                            .getLayoutParams();
            titleTextLayoutParams.height = Util.dpToPx(100);
            TextView backIconTextView = view.findViewById(R.id.game_activity_back_text_view);
            backIconTextView.setTextSize(40f);

            totalUserTextView.setTextSize(30f);

            rankTextView.setTextSize(30f);

            shuffleIcon.setTextSize(60f);

            selectedCharacterTextView.setTextSize(40f);
        } else if (smallestWidth > 600){
            View matrixContainer = view.findViewById(
                    R.id.game_activity_matrix_container);
            RelativeLayout.LayoutParams matrixLayoutParams =
                (RelativeLayout.LayoutParams)matrixContainer.getLayoutParams();
            matrixLayoutParams.width = verticalLength - Util.dpToPx(20) - Util.dpToPx(20);
            matrixLayoutParams.height = matrixLayoutParams.width;
            TextView backIconTextView = view.findViewById(R.id.game_activity_back_text_view);
            backIconTextView.setTextSize(35f);
            matrixLayoutParams.leftMargin = Util.dpToPx(20);
            totalUserTextView.setTextSize(30f);
            remainingTimeTextView.setTextSize(30f);
            rankTextView.setTextSize(30f);
            titleTextView.setTextSize(35f);
            shuffleIcon.setTextSize(50f);
            backTextView.setTextSize(35f);
            selectedCharacterTextView.setTextSize(35f);
            matrixContainer.setLayoutParams(matrixLayoutParams);
        }
    }

    /**
     * The icon is dimmed (dark, 30% alpha) when there is no game or its shuffle is used up;
     * otherwise it is white and opaque.
     */
    private void setShuffleIcon() {
        boolean notEnough = false;
        if(GameWorld.getInstance().getGame() == null) {
            notEnough = true;
        }
        Game game = GameWorld.getInstance().getGame();
        if(game != null) {
            if (game.isShuffleUsed()) {
                notEnough = true;
            }
        }
        if(notEnough) {
            shuffleIcon.setTextColor(ContextCompat.getColor
                    (MyApplication.getStaticContext(), R.color.colorDark));
            shuffleIcon.setAlpha(0.3f);
        } else {
            shuffleIcon.setTextColor(ContextCompat.getColor
                    (MyApplication.getStaticContext(), R.color.colorWhite));
            shuffleIcon.setAlpha(1.0f);
        }
    }

    /**
     * With no game loaded the screen returns to the main menu. Otherwise it starts a poll that
     * repeats every 500 ms until onPause cancels it or the game reaches its scoreboard state.
     */
    @Override
    public void onResume() {
        super.onResume();
        Game game = GameWorld.getInstance(getActivity()).getGame();
        if(game == null) {
            if (getActivity() != null) {
                MainActivity activity = (MainActivity) getActivity();
                activity.setFragment(new MainFragment());
            }
        }else {
            // A new runnable is created on each resume and stored, so onPause cancels the current
            // one.
            handler.post(handlerRunnable = new Runnable() {
                @Override
                public void run() {
                    Game game = GameWorld.getInstance(getActivity()).getGame();
                    if (game != null) {
                        scoreTextView.setText
                                (Util.getScoreText
                                        (game.getScore()));
                        rankTextView.setText
                                (Util.rankText
                                        (game.getRank()));
                        totalUserTextView.setText
                                (Util.totalUserText
                                        (game.getTotalUserCount()));
                        // The remaining-time text is formatted from getLeftTime() minus 10000.
                        remainingTimeTextView.setText(Util.secToDateFormat
                                (game.getLeftTime() - 10000));
                        // Once Util.isScoreBoard reports the game as finished, the scoreboard is
                        // opened with the from-game flag set, and the poll stops without
                        // rescheduling.
                        if(Util.isScoreBoard(game)) {
                            if (getActivity() != null) {
                                MainActivity activity = (MainActivity) getActivity();
                                Bundle bundle = new Bundle();
                                bundle.putBoolean(MainScoreBoardFragment.FROM_GAME_FRAGMENT_KEY, true);
                                MainScoreBoardFragment mainScoreBoardFragment = new MainScoreBoardFragment();
                                mainScoreBoardFragment.setArguments(bundle);
                                activity.setFragment(mainScoreBoardFragment);
                            }
                            handler.removeCallbacks(this);
                            return;
                        }
                    }
                    // Reschedules itself even while the game is null, so the poll survives a game
                    // that has not loaded yet.
                    handler.postDelayed(this, 500);
                }
            });
        }
    }

    /**
     * Updates textview containing selected characters.
     */
    private void updateSelectedCharacterTextView() {
        StringBuilder builder = new StringBuilder();
        for(int i = 0; i < selectedButtons.size(); i++) {
            builder.append(selectedButtons.get(i).getCharacter());
        }
        selectedCharacterTextView.setText(builder.toString());
    }

    /**
     * Builds the full key as all letters, a '-', then "i,j;" for each button, using the indices
     * the buttons hold at call time.
     */
    private String getKey(List<GameButton> btns) {
        StringBuilder builder = new StringBuilder();
        int i;
        for(i = 0; i < btns.size(); i++) {
            builder.append(btns.get(i).getCharacter());
        }
        // The '-' separates the spelled word from the path coordinates; Util.pureKey derives the
        // looked-up key from this full string.
        builder.append('-');
        for(i = 0; i < btns.size(); i++) {
            builder.append(btns.get(i).getI());
            builder.append(',');
            builder.append(btns.get(i).getJ());
            builder.append(';');
        }
        return builder.toString();
    }

    /**
     * When this runs the grid cells are still empty (initButtons waits for layout), so setButtons
     * skips every null slot here; the letters come in after the first layout.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setButtons();
    }

    /**
     * Whenever a key is selected, it is searched in database. If it exists, it is
     * considered as an answer and the play is sent to the server. If it doesn't,
     * it is not considered as an answer.
     * @param fullKey full user entered key
     * @return true, if the key exists for the current language.
     */
    private boolean userPlays(final String fullKey) {
        boolean isKey;
        Language lang = LanguageLoader.getInstance(getActivity()).getCurrentLanguage();
        System.out.println(fullKey);
        // Only the pure key is checked against the Keyword table, filtered by the current language
        // id; any matching row counts as a word.
        String key = Util.pureKey(fullKey);

        isKey = 0 != Keyword.count(Keyword.class,
                        "language = ? AND key = ?", new String[]
                { String.valueOf(lang.getId()), key });

        // The payload uses the current node before startMoveAnimation replaces it, so the server
        // receives the matrix the word was found on.
        if (isKey) {
            Game game = GameWorld.getInstance
                    (getActivity()).getGame();
            // The node's id is sent as null, alongside its matrix, depth and last key.
            Node node = GameWorld.getInstance(MyApplication.getStaticContext()).getCurrentNode();

            Map<String, Object> gameValues = new HashMap<>();
            gameValues.put("id", game.getId());
            gameValues.put("matrixSize", game.getMatrixSize());

            Map<String, Object> userValues = new HashMap<>();
            String userUUID = SharedPreferenceUtil
                    .readString(MyApplication.getStaticContext(), Constant.USER_NAME_UUID_KEY);
            String userName = SharedPreferenceUtil
                    .readString(MyApplication.getStaticContext(), Constant.USER_NAME_KEY);
            userValues.put("uniqueId", userUUID);
            userValues.put("name", userName);

            Map<String, Object> nodeValues = new HashMap<>();
            nodeValues.put("matrix", node.getMatrix());
            nodeValues.put("id", null);
            nodeValues.put("depth", node.getDepth());
            nodeValues.put("lastKey", node.getLastKey());

            Map<String, Object> values = new HashMap<>();
            try {
                // The key is URL-encoded as UTF-8 before it goes into the JSON body; if encoding
                // throws, the request goes out without a key.
                String encodedKey = URLEncoder.encode(key, "UTF-8");
                values.put("key", encodedKey);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            values.put("node", nodeValues);
            values.put("user", userValues);
            values.put("game", gameValues);
            // Sent asynchronously through the shared Volley queue; the result only updates the
            // game's score list or triggers a reload, and never affects the value this method
            // returns.
            JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST,
                    "http://www.game-server.example:8080/userPlays", new JSONObject(values),
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            Util.logInfo("RESPONSE", response.toString());
                            Game game = GameWorld.getInstance
                                    (MyApplication.getStaticContext()).getGame();
                            try {
                                // Only the "scores" array of the response is read; it replaces the
                                // game's score list.
                                game.setScoreDTOList(response.getJSONArray("scores"));
                            } catch (JSONException ex) {
                                Util.logError(ex);
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            if (error.networkResponse != null) {
                                // HTTP 409 (conflict) makes the client reload the game. The
                                // listener is registered before fetchGame so its callback is in
                                // place when the fetch ends. A loaded game opens a fresh
                                // GameFragment; a failed fetch goes back to the main menu.
                                if (error.networkResponse.statusCode == 409) {
                                    GameWorld.getInstance(MyApplication.getStaticContext()).setGameListener(new GameWorld.GameListener() {
                                        @Override
                                        public void onGameLoaded(Game game) {
                                            if (getActivity() != null) {
                                                MainActivity activity = (MainActivity) getActivity();
                                                activity.setFragment(new GameFragment());
                                            }
                                        }

                                        @Override
                                        public void onGameFailed() {
                                            if (getActivity() != null) {
                                                MainActivity activity = (MainActivity) getActivity();
                                                activity.setFragment(new MainFragment());
                                            }
                                        }
                                    });
                                    GameWorld.getInstance(MyApplication.getStaticContext()).fetchGame();
                                }
                            }
                            Util.logError(error);
                        }
                    });
            // Errors are always logged, including after a 409 reload starts.
            Vol.getInstance(MyApplication.getStaticContext()).addToRequestQueue(request);
        }
        return isKey;
    }

    /**
     * Copies the current node's characters into both the logical character and the label of each
     * existing button.
     */
    private void setButtons() {
        if (buttons == null) {
            return;
        }
        Node node = GameWorld.getInstance(getActivity())
                .getCurrentNode();
        try {
            // A node without a matrix sends the player back to the main menu instead of showing an
            // empty grid.
            if (node.getMatrix() == null) {
                if (getActivity() != null) {
                    MainActivity mainActivity = (MainActivity) getActivity();
                    mainActivity.setFragment(new MainFragment());
                }
                return;
            }
        } catch (Exception ex) {
            Util.logError(ex);
        }
        // Rows and columns come from the node matrix, so it must not be larger than the buttons
        // array sized by getMatrixSize().
        char[][] mtr = node.getMatrix();
        for (int i = 0; i < mtr.length; i++) {
            for (int j = 0; j < mtr[0].length; j++) {
                if (buttons[i][j] != null) {
                    buttons[i][j].setCharacter(mtr[i][j]);
                    buttons[i][j].setText(String.valueOf(mtr[i][j]));
                }
            }
        }
    }

    /**
     * Executes animations...
     */
    private void buttonAnimations() {
        // Sets the lock before any fade starts so no new path can begin while buttons disappear.
        lock = true;
        for(int i = 0; i < selectedButtons.size(); i++) {
            final GameButton gameButton =  selectedButtons.get(i);
            // Each chosen button fades out on its own. On end it is marked dead, blanked to ' ' so
            // shift() will drop it, and removed from the container. Only the callback that finds
            // every chosen button dead starts the drop, so it runs once, after the last fade.
            gameButton.startAnimation(Anims
                .fadeOutAnimation(new Anims.CustomAnimationListener(gameButton) {
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        GameButton btn = (GameButton) getTarget();
                        btn.setDead(true);
                        btn.setCharacter(' ');
                        GameFragment.this.viewGroup.removeView(btn);
                        if(isButtonAlphaAnimationCompleted()) {
                            GameFragment.this.startMoveAnimation();
                        }
                    }
                }));
        }
    }

    /**
     * Executes moving animations, etc...
     */
    private void startMoveAnimation() {
        // Clearing here is safe because every fade has ended; ACTION_DOWN is still refused until
        // the lock is released below.
        selectedButtons.clear();
        // Survivors are compacted to the bottom of each column; the cleared top cells are later
        // filled with new buttons.
        GameButton[][] newButtons = shift(buttons);
        LanguageLoader languageLoader = LanguageLoader.getInstance
                (MyApplication.getStaticContext());
        char[][] newMatrix = new char[newButtons.length][newButtons.length];
        int vowelCount = 0;
        int nonVowelCount = 0;
        Util.spaceOnly(newMatrix);
        for(int i = 0; i < newButtons.length; i++) {
            for(int j = 0; j < newButtons[i].length; j++) {
                if(newButtons[i][j] != null) {
                    GameButton btn = newButtons[i][j];
                    if(languageLoader.isVowel(btn.getCharacter())) {
                        vowelCount++;
                    } else {
                        nonVowelCount++;
                    }
                    newMatrix[i][j] = btn.getCharacter();
                    // Only buttons whose slot changed are animated. translationY is the target
                    // slot's y minus the layout topMargin, e.g. a button laid out in row 1
                    // (topMargin 180 with 180 px cells) dropping to row 3 (y 540) animates to 360.
                    if(i != btn.getI() || j != btn.getJ()) {
                        btn.setI(i);
                        btn.setJ(j);
                        /* Set final coordinate */
                        float finalY  = buttonPoints[i][j].y -
                                ((RelativeLayout.LayoutParams)btn.getLayoutParams()).topMargin;
                        ObjectAnimator animator =
                                ObjectAnimator.ofFloat(btn, "translationY", finalY);
                        animator.setDuration(Anims.MOVE_DURATION);
                        animator.addListener(
                                new MovementAnimation(btn, buttonPoints[i][j].y));
                        animator.start();
                    }
                }
            }
        }
        // The compacted matrix, with spaces where cells were cleared, goes to DecisionMaker and
        // then becomes the current node; the new buttons below read their letters from that node,
        // so these calls must come first.
        DecisionMaker.getInstance().makeDecision(newMatrix);
        GameWorld.getInstance
                (MyApplication.getStaticContext())
                .setCurrentNode(newMatrix, null);
        // The array is replaced as a whole; any holder of the old array keeps the old layout.
        buttons = newButtons;
        // Every surviving button gets its new row and column, including ones that did not move, so
        // later keys and hit tests match the slots.
        for(int i = 0; i < newButtons.length; i++) {
            for(int j = 0; j < newButtons[i].length; j++) {
                if(newButtons[i][j] != null) {
                    newButtons[i][j].setI(i);
                    newButtons[i][j].setJ(j);
                }
            }
        }

        /* Create new buttons for emptied cells, starting above the matrix */
        int matrixSize = getMatrixSize();
        // Because shift() leaves the gaps at the top of each column, scanning each column top-down
        // finds every empty cell.
        for(int j = 0; j < matrixSize; j++) {
            // New buttons are laid out above the grid: the first empty cell of a column starts at
            // row -1, and each further one starts one row higher.
            int outOfMatrixButtonCoord = -1;
            for(int i = 0; i < matrixSize; i++) {
                if(buttons[i][j] == null) {
                    // Example with 180 px cells: a button for row 0 is laid out at topMargin -180
                    // and animates translationY to 0 - (-180) = 180, landing on slot y 0.
                    GameButton gameButton = createBtn(outOfMatrixButtonCoord--, j);
                    gameButton.setCharacter(GameWorld.getInstance
                            (MyApplication.getStaticContext()).getCurrentNode().getMatrix()[i][j]);
                    gameButton.setI(i);
                    gameButton.setJ(j);
                    buttons[i][j] = gameButton;
                    /* Set final coordinate */
                    float finalY  = buttonPoints[i][j].y -
                            ((RelativeLayout.LayoutParams)gameButton.getLayoutParams()).topMargin;
                    ObjectAnimator animator =
                            ObjectAnimator.ofFloat(gameButton, "translationY", finalY);
                    animator.setDuration(Anims.MOVE_DURATION);
                    animator.addListener(
                            new MovementAnimation(gameButton, buttonPoints[i][j].y));
                    animator.start();
                    // Added after its animation starts, so the first frame already uses the
                    // animated offset.
                    viewGroup.addView(gameButton);
                }
            }
        }

        // Lets the shuffler refresh its data from the new grid.
        shuffler.fetch();

        // The lock is released 200 ms after the drop duration, so ACTION_DOWN stays blocked until
        // every button has landed.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                lock = false;
            }
        }, Anims.MOVE_DURATION + 200);
    }

    /**
     * Falls back to 5 when no game is loaded. The field initializers call this at construction, so
     * buttons and buttonPoints keep that size for the fragment's life.
     */
    public int getMatrixSize() {
        return GameWorld.getInstance(MyApplication.getStaticContext()).getGame() != null ?
                GameWorld.getInstance(MyApplication.getStaticContext()).getGame().getMatrixSize() : 5;
    }

    /**
     * Check death status for all char buttons.
     *
     * @return true if all buttons are dead. Otherwise false.
     */
    private boolean isButtonAlphaAnimationCompleted() {
        // An empty selection counts as done.
        for(int i = 0; i < selectedButtons.size(); i++) {
            GameButton btn = selectedButtons.get(i);
            if(!btn.isDead()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Shifts buttons down within each column in order to close empty places in the matrix.
     * @param real real matrix. Maybe contains empty places.
     * @return output matrix with the empty places at the top of each column.
     */
    public GameButton[][] shift(GameButton[][] real) {
        // Walks each column from the bottom up and copies every button that is non-null and not
        // blanked into the lowest free row. Example, top to bottom: [X, dead, Y, dead, Z] becomes
        // [null, null, X, Y, Z]. The column count is taken from the row count, so the matrix is
        // treated as square.
        GameButton[][] mtr = new GameButton
                [real.length][real[0].length];
        for(int col = mtr.length - 1; col >= 0; col--) {
            int rowTmp = mtr.length - 1;
            // rowTmp is the next free row from the bottom and moves up one row per kept button.
            for(int row = getMatrixSize() - 1; row >= 0; row--) {
                if(real[row][col] != null && real[row][col].getCharacter() != ' ') {
                    mtr[rowTmp][col] = real[row][col];
                    rowTmp--;
                }
            }
            // New arrays already hold null, so the cells above the kept buttons stay empty.
            for(int row = rowTmp; row >=0; row--) {
                mtr[rowTmp][col] = null;
            }
        }
        return mtr;
    }

    /**
     * Exposes the fixed slot positions, for example to the shuffler.
     */
    public Point[][] getButtonPoints() {
        return buttonPoints;
    }

    /**
     * Called once from the first global layout with the container's size.
     */
    private void initButtons(int w, int h) {
        /* Initialize absolute coordinates */
        int containerPaddingSize = viewGroup.getPaddingLeft();
        // Sets the usable width first, since createBtn derives the cell size from it. Example:
        // 1000 px wide with 50 px padding gives 900 px, so a 5x5 grid has 180 px cells.
        viewGroupRealWidth = w - containerPaddingSize * 2;
        for(int i = 0; i < buttons.length; i++) {
            for(int j = 0; j < buttons[i].length; j++) {
                // Each slot's point is read straight from its button's margins; with 180 px cells,
                // cell (2,3) gets point (540, 360).
                GameButton btn = createBtn(i, j);
                buttons[i][j] = btn;
                buttonPoints[i][j] = new Point
                        (((RelativeLayout.LayoutParams)btn.getLayoutParams()).leftMargin,
                                ((RelativeLayout.LayoutParams)btn.getLayoutParams()).topMargin);
            }
        }
        // All buttons are added only after every slot point has been computed.
        for(int i = 0; i < buttons.length; i++) {
            for (int j = 0; j < buttons[i].length; j++) {
                viewGroup.addView(buttons[i][j]);
            }
        }
    }

    /**
     * Returns the live array, which startMoveAnimation replaces after each play.
     */
    public GameButton[][] getButtons() {
        return buttons;
    }

    /**
     * Creates a game button for given matrix location, it is not added to the viewGroup!
     */
    private GameButton createBtn(int i, int j) {
        // Size is the usable width divided by the matrix size, so initButtons must have set
        // viewGroupRealWidth. Negative i values place the button above the grid.
        GameButton btn = new GameButton(MyApplication.getStaticContext());
        btn.setI(i);
        btn.setJ(j);
        btn.setDead(false);
        RelativeLayout.LayoutParams relativeLayoutParams =
                new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
        relativeLayoutParams.height = viewGroupRealWidth / getMatrixSize();
        relativeLayoutParams.width = viewGroupRealWidth / getMatrixSize();
        // Cells are square, so height and width are interchangeable in these margins.
        relativeLayoutParams.leftMargin =
                relativeLayoutParams.height * j;
        relativeLayoutParams.topMargin =
                relativeLayoutParams.width * i;
        btn.setLayoutParams(relativeLayoutParams);
        return btn;
    }

    /**
     * Maps a touch point to a button by testing each slot's square, shifted by the container
     * padding and shrunk by a quarter of the button width on every side. With 180 px cells, 50 px
     * padding and slot (540, 360), x must lie strictly between 635 and 725, and y between 455 and
     * 545.
     */
    private GameButton findGameButton(float xx, float yy) {
        int x = Math.round(xx);
        int y = Math.round(yy);
        // Returns the first match; the shrunk squares do not overlap, so at most one button can
        // match.
        for(int i = 0; i < buttons.length; i++) {
            for(int j = 0; j < buttons[0].length; j++) {
                GameButton b = buttons[i][j];
                if(b != null) {
                    int leftPadding = viewGroup.getPaddingLeft();
                    int topPadding = viewGroup.getPaddingTop();
                    // Uses the button's measured width, so a button that has not been laid out yet
                    // has a zero-size target.
                    int btnSize = b.getWidth();
                    int left = buttonPoints[i][j].x + leftPadding;
                    int top = buttonPoints[i][j].y + topPadding;
                    int right = buttonPoints[i][j].x + btnSize + leftPadding;
                    int bottom = buttonPoints[i][j].y + btnSize + topPadding;
                    int empty = b.getWidth() / 4;
                    if( x > left + empty && x < right - empty &&
                        y > top + empty && y < bottom - empty) {
                        return b;
                    }
                }
            }
        }
        return null;
    }

    /**
     * The banner loads only when GameProperties allows it on this screen.
     */
    private void createAds(View view) {
        mAdView = view.findViewById(R.id.game_activity_ad_view);
        if(GameProperties.getInstance().showGameScreenBanner()) {
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
        }
    }

    /**
     * Stops the status poll while the fragment is paused; onResume posts a new one.
     */
    @Override
    public void onPause() {
        super.onPause();
        handler.removeCallbacks(handlerRunnable);
    }

    /**
     * Releases the banner view, which was assigned in createAds even when no ad was loaded.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if(mAdView != null) {
            mAdView.destroy();
        }
    }

    /**
     * Reads the stored count (0 if missing) and saves it plus one.
     */
    private void updateLoginGameCount() {
        int count = SharedPreferenceUtil.readInteger
                (MyApplication.getStaticContext(), Constant.LOGIN_GAME_COUNT, 0);
        SharedPreferenceUtil.saveInteger(MyApplication
                .getStaticContext(), Constant.LOGIN_GAME_COUNT, ++count);
    }

    /**
     * After 750 ms, a hint that should be shown is handed the container, the live selection list
     * and the button grid, so it can select buttons the way a finger would.
     */
    private void showHintIfNecessary() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(hintAnimationCreator.isShowHint()) {
                    hintAnimationCreator.setContainer(viewGroup);
                    // The hint shares selectedButtons with the touch handler, so its picks look
                    // like a real selection.
                    hintAnimationCreator.setGameButtonList(selectedButtons);
                    hintAnimationCreator.setGameButtons(buttons);
                    hintAnimationCreator.setHint(GameWorld
                            .getInstance().getGame().getHint());
                    hintAnimationCreator.start();
                    // The listener is set after start(); each hint step then refreshes the
                    // selected-characters text.
                    hintAnimationCreator.setHintListener(new HintAnimationCreator.HintListener() {
                        @Override
                        public void updateSelectedButtons() {
                            updateSelectedCharacterTextView();
                        }
                    });
                }
            }
        }, 750);
    }
}
