/*
 * Shows a ranked score list in one of two modes, chosen by the boolean argument under
 * FROM_GAME_FRAGMENT_KEY. In game-result mode it copies the current Game's scores into the list,
 * scrolls to the device user's row, counts the finished game toward an interstitial ad, and starts
 * a half-second loop that either shows the game's time or fetches the next game and switches
 * fragments. In the other mode it hides the timer and fills the same list from a network request
 * for the current language. Both paths write into one shared scoreList that the adapter renders,
 * and each finishes with notifyDataSetChanged.
 */
package com.telrelia.treeofwords.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.telrelia.treeofwords.MyApplication;
import com.telrelia.treeofwords.R;
import com.telrelia.treeofwords.activity.GameFragment;
import com.telrelia.treeofwords.activity.MainActivity;
import com.telrelia.treeofwords.core.GameProperties;
import com.telrelia.treeofwords.core.GameWorld;
import com.telrelia.treeofwords.model.Game;
import com.telrelia.treeofwords.model.ScoreDTO;
import com.telrelia.treeofwords.model.entity.Language;
import com.telrelia.treeofwords.util.Constant;
import com.telrelia.treeofwords.util.LanguageLoader;
import com.telrelia.treeofwords.util.SharedPreferenceUtil;
import com.telrelia.treeofwords.util.SoundUtils;
import com.telrelia.treeofwords.util.Util;
import com.telrelia.treeofwords.util.Vol;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;

public class MainScoreBoardFragment extends Fragment {
    /**
     * Callers put true under this key to get game-result mode; missing arguments or a missing key
     * both mean the plain leaderboard mode.
     */
    public static final String FROM_GAME_FRAGMENT_KEY = "FROM_GAME_FRAGMENT_KEY";
    private ProgressBar progressBar;
    private TextView progressTextView;
    private ListView scoreBoardListView;
    private ScoreBoardListAdapter adapter;
    /**
     * This is the same list instance the adapter was built with, so contents added by load or
     * fetchScoreDTOList appear only after notifyDataSetChanged.
     */
    private List<ScoreDTO> scoreList;
    private TextView backTextView;
    private TextView remainingTimeTextView;
    private AdView mAdView;
    private InterstitialAd mInterstitialAd;


    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_score_board, container, false);
        this.scoreBoardListView = view.findViewById(R.id.score_board_list_view);
        this.progressBar = view.findViewById(R.id.score_board_progress_bar);
        this.progressTextView = view.findViewById(R.id.score_board_progress_text_bar);
        this.backTextView = view.findViewById(R.id.score_board_back_text_view);
        this.remainingTimeTextView = view.findViewById(R.id.score_board_txt_remaining_time);
        this.scoreList = new ArrayList<>();
        // The adapter must be built after scoreList exists, because it keeps the list reference
        // rather than a snapshot.
        this.adapter = new ScoreBoardListAdapter(scoreList);
        scoreBoardListView.setAdapter(adapter);
        Util.initHeaderTextView(view.findViewById(R.id.score_board_header_text_view));
        SoundUtils.initTextView(view.findViewById(R.id.score_board_sound_text_view));

        backTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(getActivity()!=null) {
                    MainActivity mainActivity = (MainActivity) getActivity();
                    mainActivity.setFragment(new MainFragment());
                }
            }
        });

        // Runs before ads and resizing; in game-result mode with no current Game it swaps in
        // MainFragment, yet the remaining steps still run on this view.
        load();
        createAds(view);
        rescaleLayoutIfTablet(view);
        showInterstitialIfNecessary();
        return view;
    }

    /**
     * The ten-inch check wins over the seven-inch one, and phones keep the layout's own sizes;
     * setTextSize(float) values are in scaled pixels, while the header height is converted from
     * dp.
     */
    private void rescaleLayoutIfTablet(View view) {
        if(Util.is10InchTablet()){
            backTextView.setTextSize(35);

            RelativeLayout headerLayout = view.findViewById(R.id.score_board_header_container);
            headerLayout.getLayoutParams().height = Util.dpToPx(200);

            TextView headerTextView = view.findViewById(R.id.score_board_header_text_view);
            headerTextView.setTextSize(45);
            remainingTimeTextView.setTextSize(30);
        } else if(Util.is7InchTablet()){
            backTextView.setTextSize(35);

            RelativeLayout headerLayout = view.findViewById(R.id.score_board_header_container);
            headerLayout.getLayoutParams().height = Util.dpToPx(150);

            TextView headerTextView = view.findViewById(R.id.score_board_header_text_view);
            headerTextView.setTextSize(35);

            remainingTimeTextView.setTextSize(30);
        }
    }

    /**
     * The end-game counter is incremented before it is read, so the current game counts. Example:
     * with PROP_INTERTSTITIAL at 3, counts 3, 6 and 9 show an ad. A zero or negative setting
     * disables the count rule, and any exception while reading is logged and leaves the ad off.
     */
    private void showInterstitialIfNecessary() {
        boolean showInterstitial = false;
        if(isGameResult()) {
            // Runs on every view creation in game-result mode, so a recreated view adds to the
            // count again.
            SharedPreferenceUtil.updateEndGameCount();

            // When this property is true, the count rule is skipped and an ad is requested for
            // every game result.
            showInterstitial = GameProperties.getInstance().getBoolean("PROP_INTERTSTITIAL_ALWAYS");
            if(!showInterstitial) {
                try {
                    int count = SharedPreferenceUtil.readInteger(MyApplication.getStaticContext(), Constant.END_GAME_COUNT_KEY);
                    int interstitialPoint = GameProperties.getInstance().getInteger("PROP_INTERTSTITIAL");
                    if (count != 0 && interstitialPoint > 0 && count % interstitialPoint == 0) {
                        showInterstitial = true;
                    }
                } catch (Exception e) {
                    Util.logError(e);
                }
            }
        }
        if(showInterstitial) {
            // The field keeps the ad so the listener can show it; showing waits for onAdLoaded
            // because the load is asynchronous.
            mInterstitialAd = new InterstitialAd(getActivity());
            mInterstitialAd.setAdUnitId(GameProperties.getInstance().getInterstitialAdId());
            mInterstitialAd.loadAd(new AdRequest.Builder().build());
            mInterstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    mInterstitialAd.show();
                }
            });
        }
    }

    /**
     * Returns the first row whose id matches the stored user id, or -1 for no match or an empty
     * list. StringUtils.equals treats two nulls as equal, so a null stored id matches a row with a
     * null id.
     */
    private int findUserIndex(List<ScoreDTO> userList){
        for (int i = 0; i < userList.size(); i++) {
            ScoreDTO score = userList.get(i);
            if (StringUtils.equals(score.getUserUniqueId(), SharedPreferenceUtil.readString(MyApplication.getStaticContext(), Constant.USER_NAME_UUID_KEY))) {
                return i;
            }
        }
        return -1;
    }


    private void scrollToUserPosition() {
        // Only reached from load after getGame returned non-null, and it searches the Game's list,
        // which load has just copied into scoreList, so indexes line up.
        Game game = GameWorld.getInstance(MyApplication.getStaticContext()).getGame();

        int userIndex = findUserIndex(game.getScoreDTOList());
        if(userIndex != -1){
            scoreBoardListView.smoothScrollToPosition(userIndex);
        }
    }

    /**
     * The Handler binds to the looper of the thread creating the fragment, so every post below
     * runs there.
     */
    private Handler handler = new Handler();
    /**
     * Each tick reads the current Game. Below ten seconds it shows the time; otherwise it
     * registers a listener and starts a game fetch, and every tick reposts itself.
     */
    private Runnable handlerRunnable = new Runnable() {
        @Override
        public void run() {
            if(getActivity()!=null) {
                Game game = GameWorld.getInstance(getActivity()).getGame();
                if (game != null) {
                    // Integer division truncates toward zero. Example: leftTime 25,000 ms ahead
                    // gives 25 and goes to the fetch branch; 9,500 ms gives 9; 2,000 ms in the
                    // past gives -2; both of the last take the display branch.
                    long remainingSec = (game.getLeftTime() - System.currentTimeMillis()) / 1000;
                    if (remainingSec < 10) {
                        remainingTimeTextView.setText(Util.secToDateFormat(game.getLeftTime()));
                    } else {
                        // The listener is replaced on each tick in this branch, so while ten or
                        // more seconds remain, a new listener and another fetchGame call come
                        // every 500 ms until a callback clears it.
                        GameWorld.getInstance(MyApplication.getStaticContext()).setGameListener(new GameWorld.GameListener() {
                            @Override
                            public void onGameLoaded(final Game game) {
                                // Cleared before anything else so later loads no longer reach this
                                // fragment, whatever the mode.
                                GameWorld.getInstance(MyApplication.getStaticContext()).setGameListener(null);
                                if(isGameResult()){
                                    Util.loginGame();
                                    if(getActivity()!=null) {
                                        // The switch is posted to the handler so the fragment
                                        // transaction runs on the handler's thread; removing the
                                        // loop afterwards stops further ticks on this fragment.
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    MainActivity activity = (MainActivity) getActivity();
                                                    activity.setFragment(new GameFragment());
                                                    handler.removeCallbacks(handlerRunnable);
                                                } catch (Exception e) {
                                                    Util.logError(e);
                                                }
                                            }
                                        });
                                    }
                                }
                            }

                            @Override
                            public void onGameFailed() {
                                // On failure in game-result mode the user is sent back to
                                // MainFragment and the loop stops; outside that mode the listener
                                // stays registered.
                                if(isGameResult()) {
                                    try {
                                        GameWorld.getInstance(MyApplication.getStaticContext()).setGameListener(null);
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                MainActivity activity = (MainActivity) getActivity();
                                                if (activity != null) {
                                                    activity.setFragment(new MainFragment());
                                                }
                                                handler.removeCallbacks(handlerRunnable);
                                            }
                                        });
                                    } catch (Exception e) {
                                        Util.logError(e);
                                    }
                                }
                            }

                        });
                        GameWorld.getInstance(MyApplication.getStaticContext()).fetchGame();
                    }
                }
            }
            // Reposted even when the activity or game is null, so the loop only ends through
            // removeCallbacks in onPause, onResume or the switches above.
            handler.postDelayed(this, 500);
        }
    };


    /**
     * Game-result mode needs a current Game; without one it leaves for MainFragment. The other
     * mode goes to the network.
     */
    private void load() {
        if(isGameResult()) {
            Game game = GameWorld.getInstance(MyApplication.getStaticContext()).getGame();
            if(game != null) {
                progressBar.setVisibility(View.GONE);
                progressTextView.setVisibility(View.GONE);
                // Cleared first so a repeated load does not duplicate rows.
                scoreList.clear();
                scoreList.addAll(game.getScoreDTOList());
                adapter.notifyDataSetChanged();
                scrollToUserPosition();
                // Starts the loop; onResume removes this post and queues it again, so only one
                // copy runs.
                handler.post(handlerRunnable);
            }else {
                if(getActivity()!=null) {
                    MainActivity mainActivity = (MainActivity) getActivity();
                    mainActivity.setFragment(new MainFragment());
                }
            }
        } else {
            // INVISIBLE rather than GONE keeps the timer's space in the layout.
            remainingTimeTextView.setVisibility(View.INVISIBLE);
            fetchScoreDTOList();
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // The polling loop is stopped while the fragment is not visible. onResume posts it again
        // for a game result.
        handler.removeCallbacks(handlerRunnable);
    }

    /**
     * Rows are appended to scoreList without clearing it first. If one element fails to parse, the
     * rows parsed before it stay and are still shown, since notifyDataSetChanged runs after the
     * catch.
     */
    private void fetchScoreDTOList() {
        Language language = LanguageLoader.getInstance(MyApplication.getStaticContext()).getCurrentLanguage();

        // The request asks for the list for the current language's code, added to the URL as the
        // code query parameter.
        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest("http://www.scoreserver.example:8080/score/list?code=" + language.getCode(),
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        progressBar.setVisibility(View.INVISIBLE);
                        try {
                            for (int i = 0; i < response.length(); i++) {
                                ScoreDTO scoreDTO = ScoreDTO.fromJson(response.getJSONObject(i));
                                scoreList.add(scoreDTO);
                            }
                            progressTextView.setVisibility(View.INVISIBLE);
                        } catch (JSONException e) {
                            // parse error
                            Util.logError(e);
                            progressTextView.setTextSize(25);
                            progressTextView.setText(Util.getErrorOccurredText());
                        }
                        adapter.notifyDataSetChanged();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On a network error the progress bar stays visible and only the text changes to
                // the no-connection message.
                Util.logError(error);
                error.printStackTrace();
                progressTextView.setText(LanguageLoader.getInstance(MyApplication.getStaticContext()).get(LanguageLoader.Keys.NO_CONNECTION, "No connection"));
            }
        });

        // Adding request to request queue
        Vol.getInstance(MyApplication.getStaticContext()).addToRequestQueue(jsonArrayRequest);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The loop runs only for a game result; one already queued by load() is replaced.
        handler.removeCallbacks(handlerRunnable);
        if (isGameResult()) {
            handler.post(handlerRunnable);
        }
    }

    /**
     * Returns false when there are no arguments or the key is absent.
     */
    private boolean isGameResult(){
        boolean isGameResult = false;
        if(getArguments()!=null){
            isGameResult = getArguments().getBoolean(FROM_GAME_FRAGMENT_KEY, false);
        }
        return isGameResult;
    }

    private void createAds(View view){
        // The view is looked up even when no banner is shown, so onDestroy can always release it.
        mAdView = view.findViewById(R.id.score_board_ad_view);

        if(GameProperties.getInstance().showScoreboardBanner()) {
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mAdView != null) {
            mAdView.destroy();
        }
    }
    /**
     * Renders one score per row from the shared list, recycling rows through ViewHolder tags.
     */
    private class ScoreBoardListAdapter extends ArrayAdapter<ScoreDTO> {
        private List<ScoreDTO> scores;

        public ScoreBoardListAdapter(@NonNull List<ScoreDTO> objects) {
            super(getActivity(), R.layout.row_score_board, objects);
            this.scores = objects;
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            // A new row is inflated and its views cached only when there is no recycled row;
            // otherwise the cached holder from the tag is reused.
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.row_score_board, parent, false);
                holder.container = convertView.findViewById(R.id.row_score_board_container);
                holder.firstLetterTextView = convertView.findViewById(R.id.row_score_board_first_letter_text_view);
                holder.scoreTextView = convertView.findViewById(R.id.row_score_board_score_text_view);
                holder.orderTextView = convertView.findViewById(R.id.row_score_board_order_text_view);
                holder.userProfileNameTextView = convertView.findViewById(R.id.row_score_board_name_text_view);
                holder.userProfileImageView = convertView.findViewById(R.id.row_score_board_profile_image_view);
                holder.maximumWordTextView = convertView.findViewById(R.id.row_score_board_word_text_view);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            ScoreDTO scoreDTO = scores.get(position);
            // Every branch below sets background and alpha, because a recycled row would otherwise
            // keep the previous row's styling.
            if (StringUtils.equals(scoreDTO.getUserUniqueId(), SharedPreferenceUtil.readString(MyApplication.getStaticContext(), Constant.USER_NAME_UUID_KEY))) {
                holder.container.setBackgroundResource(R.drawable.row_score_board_orange);
                holder.container.setAlpha(1f);
                holder.orderTextView.setAlpha(1f);
            } else {
                holder.orderTextView.setAlpha(0.22f);
                // Odd positions, that is the 2nd, 4th and later rows, get a white background at
                // alpha 0.1, giving alternating stripes.
                if (position % 2 == 1) {
                    holder.container.setBackgroundColor(ContextCompat.getColor(getActivity(), android.R.color.white));
                    holder.container.setAlpha(.1f);
                } else {
                    holder.container.setBackgroundColor(ContextCompat.getColor(getActivity(), android.R.color.transparent));
                    holder.container.setAlpha(1f);
                }
            }

            if (scoreDTO.getScore() != null) {
                // Larger score values get a smaller font. Above 5 the size is 14, above 4 it is
                // 16, and otherwise the layout's size of 18.
                if (scoreDTO.getScore() > 5) {
                    holder.scoreTextView.setTextSize(14);
                }else if(scoreDTO.getScore() > 4){
                    holder.scoreTextView.setTextSize(16);
                } else {
                    holder.scoreTextView.setTextSize(18);
                }
                holder.scoreTextView.setText(String.valueOf(scoreDTO.getScore()));
            } else {
                holder.scoreTextView.setText("");
            }

            // The rank is the list position plus one, so it depends entirely on the order the Game
            // or server gave the list.
            holder.orderTextView.setText(String.valueOf(position + 1));
            holder.userProfileNameTextView.setText(scoreDTO.getUserName());

            if (StringUtils.isNotEmpty(scoreDTO.getUserName())) {
                // Only the name's first character is shown in the letter view; an empty or null
                // name clears it.
                holder.firstLetterTextView.setText(String.valueOf(scoreDTO.getUserName().charAt(0)));
            } else {
                holder.firstLetterTextView.setText("");
            }
            // The literal word null, in any letter case, is treated like an empty value and shows
            // nothing.
            if (StringUtils.isNotEmpty(scoreDTO.getMaxKey()) && !StringUtils.equalsIgnoreCase(scoreDTO.getMaxKey(), "null")) {
                holder.maximumWordTextView.setText(scoreDTO.getMaxKey());
            } else {
                holder.maximumWordTextView.setText("");
            }

            return convertView;
        }
    }

    /**
     * Caches a row's child views in its tag so getView skips findViewById for recycled rows.
     */
    private static class ViewHolder {
        View container;
        TextView firstLetterTextView;
        TextView userProfileNameTextView;
        ImageView userProfileImageView;
        TextView maximumWordTextView;
        TextView scoreTextView;
        TextView orderTextView;
    }
}
