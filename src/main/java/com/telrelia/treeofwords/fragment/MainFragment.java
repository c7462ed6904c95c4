/*
 * Builds the game's main menu: start-game and achievements buttons, a row of selectable languages,
 * a countdown to the current round and an optional banner ad. onCreateView binds the views, fills
 * the texts, handles the user login or sign-up, and then scales the layout for tablets and 480x800
 * screens. One self-reposting runnable polls GameWorld for the current game: it runs between
 * onResume and onPause, updates the countdown, and replays a start tap that arrived too early.
 * Starting a game may first load the keywords for the current language, which shows progress in a
 * panel and then tries the start again.
 */
package com.telrelia.treeofwords.fragment;

import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.telrelia.treeofwords.MyApplication;
import com.telrelia.treeofwords.R;
import com.telrelia.treeofwords.activity.GameFragment;
import com.telrelia.treeofwords.activity.MainActivity;
import com.telrelia.treeofwords.component.InputDialog;
import com.telrelia.treeofwords.core.DecisionMaker;
import com.telrelia.treeofwords.core.GameProperties;
import com.telrelia.treeofwords.core.GameWorld;
import com.telrelia.treeofwords.model.Game;
import com.telrelia.treeofwords.model.entity.Language;
import com.telrelia.treeofwords.service.PushNofiticationService;
import com.telrelia.treeofwords.util.Constant;
import com.telrelia.treeofwords.util.KeywordLoader;
import com.telrelia.treeofwords.util.LanguageLoader;
import com.telrelia.treeofwords.util.SharedPreferenceUtil;
import com.telrelia.treeofwords.util.SoundUtils;
import com.telrelia.treeofwords.util.Util;

import java.util.Iterator;

public class MainFragment extends Fragment {

    /**
     * View references are set once in onCreateView; the other methods assume they are non-null.
     */
    private TextView titleTextView;
    private TextView remainingTimeTextView;

    private ViewGroup newGameContainer;
    private TextView newGameTextView;
    private ImageView newGameImageView;
    private ProgressBar newGameProgressBarWaiting;

    private ViewGroup achievementContainer;
    private ImageView achievementImageView;
    private TextView achievementTextView;
    private HorizontalScrollView languageScrollView;

    private TextView copyrightTextView;

    private TextView progressTextView;
    private TextView progressSecondaryTextView;

    private View progressContainer;

    private AdView mAdView;

    /**
     * Created on the thread that builds the fragment, so every posted runnable runs there and may
     * touch views.
     */
    private Handler handler = new Handler();
    /**
     * True while a start tap waits for a joinable game; handlerRunnable reads it and calls
     * startGame when a round has at least 10 seconds left.
     */
    private boolean clickedOnWait = false;

    /**
     * Base polling interval in milliseconds, multiplied by the failure count plus one.
     */
    private int fetchingGameTimeDelay = 500;
    /**
     * Counts consecutive polls that found no game; reset to 0 once a running game is seen.
     * Example: after 3 misses the next poll waits 500 * 4 = 2000 ms.
     */
    private int fetchingGameFailCount = 0;



    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false, because the fragment manager adds the returned view
        // itself.
        View view = inflater.inflate(R.layout.fragment_main, container,false);

        titleTextView = view.findViewById(R.id.title_main);
        remainingTimeTextView = view.findViewById(R.id.remaining_time_text_view_main);

        newGameContainer = view.findViewById(R.id.new_game_container);
        newGameTextView = view.findViewById(R.id.new_game_text_view);
        newGameImageView = view.findViewById(R.id.new_game_image_view);

        achievementContainer = view.findViewById(R.id.achievement_container);
        achievementTextView = view.findViewById(R.id.achievements_text_view);
        achievementImageView = view.findViewById(R.id.achievements_image_view);
        languageScrollView = view.findViewById(R.id.language_scroll_view_main);

        copyrightTextView = view.findViewById(R.id.menu_copyright_text_view);
        newGameProgressBarWaiting = view.findViewById(R.id.new_game_progress_bar_waiting);

        progressContainer = view.findViewById(R.id.progress_keyword_container);
        progressTextView =view.findViewById(R.id.progress_keyword_loading_text_view);
        progressSecondaryTextView = view.findViewById(R.id.progress_secondary_keyword_loading_text_view);

        TextView soundTextView = view.findViewById(R.id.main_fragment_sound_text_view);
        SoundUtils.initTextView(soundTextView);

        // initViews comes after every findViewById, since it reads the fields set above.
        initViews();
        doUserJobs();

        createAds(view);
        // The 480x800 check runs before the tablet check; both change layout params in place
        // before the first layout pass.
        reScaleLayoutIf480800(view);
        rescaleLayoutIfTablet(view);
        return view;
    }

    /**
     * The 10-inch check comes first, so a device matching both sizes gets the larger values. Only
     * the 10-inch branch also raises the language row's bottom margin. Container heights are
     * changed on their existing params without setLayoutParams, which works here because the view
     * has not been laid out yet.
     */
    private void rescaleLayoutIfTablet(View view) {
        ImageView icon = view.findViewById(R.id.main_fragment_icon);
        if(Util.is10InchTablet()) {
            LinearLayout.LayoutParams imageIconParams = (LinearLayout.LayoutParams)icon.getLayoutParams();
            imageIconParams.height = Util.dpToPx(200);
            imageIconParams.width = Util.dpToPx(200);
            icon.setLayoutParams(imageIconParams);
            icon.requestLayout();

            newGameContainer.getLayoutParams().height = Util.dpToPx(100);
            achievementContainer.getLayoutParams().height = Util.dpToPx(100);

            // setTextSize(float) uses sp units.
            newGameTextView.setTextSize(45);
            achievementTextView.setTextSize(45);
            titleTextView.setTextSize(45);
            remainingTimeTextView.setTextSize(40);

            RelativeLayout.LayoutParams languageParams = (RelativeLayout.LayoutParams)languageScrollView.getLayoutParams();
            languageParams.bottomMargin = Util.dpToPx(80);
        }else if(Util.is7InchTablet()) {
            LinearLayout.LayoutParams imageIconParams = (LinearLayout.LayoutParams)icon.getLayoutParams();
            imageIconParams.height = Util.dpToPx(150);
            imageIconParams.width = Util.dpToPx(150);
            icon.setLayoutParams(imageIconParams);
            icon.requestLayout();

            newGameContainer.getLayoutParams().height = Util.dpToPx(80);
            achievementContainer.getLayoutParams().height = Util.dpToPx(80);

            newGameTextView.setTextSize(40);
            achievementTextView.setTextSize(40);
            titleTextView.setTextSize(40);
            remainingTimeTextView.setTextSize(35);
        }
    }

    /**
     * Matches only an exact pixel size from Display.getSize; for example, 480x854 or 800x480
     * leaves the layout unchanged.
     */
    private void reScaleLayoutIf480800(View view) {
        WindowManager wm = (WindowManager) MyApplication.getStaticContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;

        if(width == 480 && height == 800) {
            LinearLayout linearLayoutContainer = view.findViewById(R.id.main_fragment_linear_container);
            RelativeLayout.LayoutParams imageViewLayoutParams = (RelativeLayout.LayoutParams) linearLayoutContainer.getLayoutParams();
            imageViewLayoutParams.topMargin = Util.dpToPx(10);
            linearLayoutContainer.setLayoutParams(imageViewLayoutParams);

            LinearLayout.LayoutParams titleLayoutParams = (LinearLayout.LayoutParams) titleTextView.getLayoutParams();
            titleLayoutParams.topMargin = Util.dpToPx(3);
            titleTextView.setLayoutParams(titleLayoutParams);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Removing before posting keeps a single polling chain, even when onResume follows a
        // setViews call that already posted one.
        handler.removeCallbacks(handlerRunnable);
        handler.post(handlerRunnable);
    }


    private void initViews() {
        achievementContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(getActivity() != null) {
                    MainActivity mainActivity = (MainActivity) getActivity();
                    mainActivity.setFragment(new MainScoreBoardFragment());
                }
            }
        });
        newGameContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(getActivity() != null) {
                    startGame();
                }
            }
        });

        // Returns false so that the click listener still gets the tap after the highlight changes.
        newGameContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                int index = motionEvent.getActionIndex();
                if(index == 0) {
                    // getAction is compared without masking, so the highlight follows only the
                    // first finger's down and its up or cancel.
                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                        newGameTextView.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorPrimary));
                        newGameImageView.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.menu_button_selected));
                    }else if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                        newGameTextView.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorWhite));
                        newGameImageView.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.menu_button_not_selected));
                    }
                }
                return false;
            }
        });
        achievementContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                int index = motionEvent.getActionIndex();
                if(index == 0) {
                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                        achievementTextView.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorPrimary));
                        achievementImageView.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.menu_button_selected));
                    }else if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                        achievementTextView.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorWhite));
                        achievementImageView.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.menu_button_not_selected));
                    }
                }

                return false;
            }
        });


        initHorizontal();
        setViews();
    }
    private void startGame() {
        // Set before any check so that, if no game is ready or the round is closing, the polling
        // runnable retries the start when conditions allow; cleared when the start goes ahead.
        clickedOnWait = true;
        // A null game means no round has been fetched yet.
        Game game = GameWorld.getInstance(MyApplication.getStaticContext()).getGame();
        if(game == null) {
            Util.showNoConnectionToast();
        }else {
            KeywordLoader keywordLoader = KeywordLoader.getInstance(
                    LanguageLoader.getInstance(MyApplication.getStaticContext()).getCurrentLanguage(),
                    MyApplication.getStaticContext());

            // Keywords for the current language come first; when loading finishes,
            // onLanguageLoaded calls startGame again, which runs these checks again.
            if(keywordLoader.shouldLoadKeywords()) {
                // Cleared because the keyword load, not the polling runnable, drives the retry.
                clickedOnWait = false;
                progressContainer.setVisibility(View.VISIBLE);
                loadKeywords();
            } else {
                // Seconds left, truncated toward zero: 9,999 ms gives 9 and a toast, 10,400 ms
                // gives 10 and a join, and -500 ms gives 0, so it still shows the remaining-time
                // toast rather than the waiting text.
                long leftTime = (game.getLeftTime() - System.currentTimeMillis()) / 1000;
                if(leftTime >= 10) {
                    clickedOnWait = false;
                    Util.loginGame();
                    if(getActivity() != null) {
                        MainActivity mainActivity = (MainActivity) getActivity();
                        mainActivity.setFragment(new GameFragment());
                    }
                } else if(leftTime >= 0) {
                    Toast.makeText(MyApplication.getStaticContext(), Util.fromHtml(String.format(Util.getRemainingTimeText(), leftTime)), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(MyApplication.getStaticContext(), Util.fromHtml(String.format(Util.getWaitingConnectionText(), leftTime)), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
    /**
     * Clears the scroll view first, so rebuilding after a language change replaces the row instead
     * of adding a second one. Languages are shown in the order Language.findAll returns them.
     */
    private void initHorizontal() {
        languageScrollView.removeAllViews();
        if(getActivity() != null) {
            LinearLayout layout = new LinearLayout(getActivity());
            layout.setOrientation(LinearLayout.HORIZONTAL);
            layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            languageScrollView.addView(layout);

            Iterator<Language> languageIterator = Language.findAll(Language.class);
            while (languageIterator.hasNext()) {
                Language language = languageIterator.next();
                Util.logInfo("InitHorizontal", language.getCode() + ", " + language.getName());
                String name = language.getName();
                boolean selected = language.isSelected();
                TextView textView = new TextView(getActivity());
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                params.leftMargin = Util.dpToPx(15);
                params.rightMargin = Util.dpToPx(15);
                // Padding is in raw pixels, while the margins above go through dpToPx.
                textView.setPadding(0, 10, 0, 10);
                textView.setLayoutParams(params);

                textView.setText(name);
                // The selection flag is stored on the view so the click listener can read it later
                // without a lookup.
                textView.setTag(R.integer.HORIZONTAL_TEXT_VIEW_TAG_SELECTION_ID, selected);

                // The selected language is larger and white, the others smaller and gray, with
                // sizes in three tiers by screen class.
                if (selected) {
                    if(Util.is10InchTablet()) {
                        textView.setTextSize(40);
                    }else if (Util.is7InchTablet()) {
                        textView.setTextSize(35);
                    } else {
                        textView.setTextSize(26);
                    }
                    textView.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorWhite));
                } else {
                    if(Util.is10InchTablet()) {
                        textView.setTextSize(30);
                    }else if (Util.is7InchTablet()) {
                        textView.setTextSize(25);
                    } else {
                        textView.setTextSize(16);
                    }
                    textView.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorGray));
                }
                textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        TextView tv = (TextView) view;
                        boolean selection = (boolean)view.getTag(R.integer.HORIZONTAL_TEXT_VIEW_TAG_SELECTION_ID);
                        // Tapping the language that is already selected does nothing.
                        if(!selection) {
                            // The listener is set before change() is called, so a load that
                            // finishes during the call still reaches it.
                            LanguageLoader.getInstance(getActivity()).setLanguageLoadListener(new LanguageLoader.LanguageLoadListener() {
                                @Override
                                public void onLoaded(Language language) {
                                    // The rebuild is posted to the handler so the views are
                                    // rebuilt on the handler's thread.
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            initHorizontal();
                                            setViews();
                                        }
                                    });
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                        }
                                    }, 200);
                                }

                                @Override
                                public void onFailed(Language language) {

                                }
                            });
                            // The language is picked by its display name, taken from the tapped
                            // text.
                            LanguageLoader.getInstance(getActivity()).change(tv.getText().toString());
                            // The game world and DecisionMaker are told of the change right after
                            // change() is called, without waiting for onLoaded.
                            GameWorld.getInstance(MyApplication.getStaticContext()).changeGameLanguage();
                            DecisionMaker.getInstance().change();
                        }
                    }
                });

                layout.addView(textView);
            }

        }
    }
    /**
     * All three callbacks post to the handler before touching views.
     */
    private void loadKeywords() {
        Language currentLanguage = LanguageLoader.getInstance(getActivity()).getCurrentLanguage();
        KeywordLoader keywordLoader = KeywordLoader.getInstance(currentLanguage, MyApplication.getStaticContext());
        // load() starts before the listener is set.
        keywordLoader.load();
        keywordLoader.setKeywordLoadListener(new KeywordLoader.KeywordLoadListener() {
            @Override
            public void onLanguageLoaded(Language language) {
                Util.logInfo("Keyword Loader", "OnLanguageLoaded :" + language.getName());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The panel is hidden before the start is retried; if keywords are still
                        // needed, startGame shows it again.
                        progressContainer.setVisibility(View.GONE);
                        startGame();
                    }
                });
            }

            @Override
            public void onKeywordLoaded(int size, int totalElements) {
                handler.post(new KeywordLoadRunnableForHandler(size, totalElements));
            }

            @Override
            public void onKeywordLoadFails() {
                // On failure the panel is only hidden. clickedOnWait was cleared before loading,
                // so the polling runnable does not retry the start.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        progressContainer.setVisibility(View.GONE);
                    }
                });
            }
        });
    }

    /**
     * Texts come from the current language, so this runs again after each language change.
     */
    private void setViews() {
        LanguageLoader languageLoader = LanguageLoader.getInstance(getContext());
        titleTextView.setText(languageLoader.get(LanguageLoader.Keys.TITLE));
        newGameTextView.setText(languageLoader.get(LanguageLoader.Keys.START_GAME));
        achievementTextView.setText(languageLoader.get(LanguageLoader.Keys.ACHIEVEMENTS));

        copyrightTextView.setText("");
        if(getActivity() != null) {
            // Restarts the one polling chain, so that the new texts show at once.
            handler.removeCallbacks(handlerRunnable);
            handler.post(handlerRunnable);
        }
        // Set after the post, so the waiting text shows until the posted runnable first runs and
        // replaces it.
        remainingTimeTextView.setText(Util.getWaitingConnectionText());
    }
    // Polls the current game and updates the countdown; retries back off with each failed fetch
    private Runnable handlerRunnable = new Runnable() {
        @Override
        public void run() {
            if(getActivity() != null) {
                // A null game triggers a fetch and counts as a failure, which stretches the next
                // delay. An expired round is fetched again, but the failure count stays the same.
                Game game = GameWorld.getInstance(getActivity()).getGame();
                if (game == null) {
                    GameWorld.getInstance(getActivity()).fetchGame();
                    remainingTimeTextView.setText(Util.getWaitingConnectionText());
                    fetchingGameFailCount++;
                } else if (System.currentTimeMillis() >= game.getLeftTime()) {
                    GameWorld.getInstance(getActivity()).fetchGame();
                } else {
                    fetchingGameFailCount = 0;
                    // Example: a round ending 25,400 ms from now gives 25 seconds, and the label
                    // shows 15, the time left before joining closes at 10 seconds.
                    long leftTime = (game.getLeftTime() - System.currentTimeMillis()) / 1000;
                    if (leftTime >= 10) {
                        // A tap that arrived while no game was ready or the round was closing is
                        // replayed here once a joinable game appears, then cleared so it fires only
                        // once.
                        if (clickedOnWait) {
                            startGame();
                            clickedOnWait = false;
                        }
                        remainingTimeTextView.setText(Util.fromHtml(String.format(Util.getLeftTimeText(), leftTime - 10)));
                    } else if (leftTime <= 10) {
                        remainingTimeTextView.setText(Util.fromHtml(String.format(Util.getRemainingTimeText(), leftTime)));
                        GameWorld.getInstance(getActivity()).fetchGame();
                    } else if (leftTime < -15) {
                        remainingTimeTextView.setText(Util.getWaitingConnectionText());
                    }
                }
            }
            // Reposts itself every run, whether or not the fragment is attached; only
            // removeCallbacks in onPause or a restart ends the chain.
            handler.postDelayed(this, (fetchingGameTimeDelay * (fetchingGameFailCount+1)));
        }
    };


    /**
     * A stored UUID means the user is registered, so it logs in and notifies the push service.
     * With no UUID and no name, a dialog that cannot be dismissed asks for a name. A name without
     * a UUID sends the registration again.
     */
    private void doUserJobs() {
        String userUUID = SharedPreferenceUtil.readString(MyApplication.getStaticContext(), Constant.USER_NAME_UUID_KEY);
        String userName = SharedPreferenceUtil.readString(MyApplication.getStaticContext(), Constant.USER_NAME_KEY);
        if (!userUUID.equals("")) {
            Util.makeLoginRequest(userUUID);
            PushNofiticationService.sendToService();
        } else if (userName.equals("")) {
            InputDialog inputDialog = new InputDialog(getActivity());
            inputDialog.setCancelable(false);
            inputDialog.show();
        } else {
            InputDialog.doRegisterRequest(userName);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Ends the polling chain while the fragment is not visible; onResume starts it again.
        handler.removeCallbacks(handlerRunnable);
    }

    private void createAds(View view) {
        // The view reference is kept even when no ad is requested, so onDestroy can release it
        // either way.
        mAdView = view.findViewById(R.id.main_fragment_ad_view);
        if(GameProperties.getInstance().showMainScreenBanner()) {
            AdRequest adRequest = new AdRequest.Builder()
                    .build();
            mAdView.loadAd(adRequest);
        }
    }

    /**
     * Keeps the counts from one progress callback, so each posted update shows its own values
     * rather than the latest ones.
     */
    private class KeywordLoadRunnableForHandler implements Runnable {
        private int size;
        private int totalElements;

        public KeywordLoadRunnableForHandler(int size, int totalElements) {
            this.size = size;
            this.totalElements = totalElements;
        }

        @Override
        public void run() {
            String keywordLoadedText = Util.getKeywordLoaded(size, totalElements);
            progressTextView.setText(Util.fromHtml(keywordLoadedText));
            // Truncated to a whole percent and then stored as a float, so size 37 of 150 gives
            // 24.66, then 24, and the text shows "%24.0". A total of 0 makes the float division
            // NaN or infinite, and the cast turns these into 0 or Integer.MAX_VALUE.
            float percentage = (int)(((float)size / totalElements) * 100f);
            progressSecondaryTextView.setText("%" + percentage);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Null only if the fragment is destroyed before onCreateView ran.
        if(mAdView != null) {
            mAdView.destroy();
        }
    }
}
