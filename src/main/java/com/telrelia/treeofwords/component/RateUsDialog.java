/*
 * Shows a rate-the-app prompt after the app has been launched enough times, and remembers the
 * user's choice in shared preferences. `showRateUsPopup` counts each call, and
 * `shouldShowRateUsPopup` checks the stored flags and count. The static methods and the dialog's
 * buttons use the same three preference keys. "Rate now" and "never ask" stop the prompt for good,
 * while "remind me later" lowers the launch count so the prompt comes back a few calls later. The
 * three buttons also share one touch listener that swaps their colours while pressed.
 */
package com.telrelia.treeofwords.component;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.telrelia.treeofwords.MyApplication;
import com.telrelia.treeofwords.R;
import com.telrelia.treeofwords.util.LanguageLoader;
import com.telrelia.treeofwords.util.SharedPreferenceUtil;
import com.telrelia.treeofwords.util.Util;

public class RateUsDialog extends Dialog implements View.OnTouchListener {

    private Context context;
    private TextView rateUsView, remindMeLaterView, neverAskView, descriptionTextView, titleTextView;
    private static final String TAG = "RateUsDialog";
    /**
     * Threshold the stored launch count must reach, inclusive, before the prompt is shown.
     */
    private static final int LAUNCH_SHOW_COUNT = 10;
    /**
     * Preference key for the launch counter; `showRateUsPopup` increments it and "remind me later"
     * overwrites it.
     */
    private static final String APP_LAUNCH_COUNT_KEY = "APP_LAUNCH_COUNT_RATE_KEY";
    private static final String RATE_US_CLICKED_KEY = "RATE_US_CLICKED_KEY";
    private static final String RATE_US_NEVER_ASK_KEY = "RATE_US_NEVER_ASK_KEY";


    public RateUsDialog(@NonNull Context context) {
        super(context);
        this.context = context;

        // Clears the default window background so only the layout's own drawables are visible
        // around the content.
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        setContentView(R.layout.dialog_rate_us);

        titleTextView = findViewById(R.id.dialog_rate_us_title);
        rateUsView = findViewById(R.id.dialog_rate_us_rate_now);
        remindMeLaterView = findViewById(R.id.dialog_rate_us_remind_me_later);
        neverAskView = findViewById(R.id.dialog_rate_us_never_ask);
        descriptionTextView = findViewById(R.id.dialog_rate_us_context);

        // These touch listeners only change appearance; the click listeners set below still
        // receive the clicks because `onTouch` returns false.
        remindMeLaterView.setOnTouchListener(this);
        rateUsView.setOnTouchListener(this);
        neverAskView.setOnTouchListener(this);

        // Sets the default description text; `setTextViews` at the end of the constructor replaces
        // it with the language-specific text, passed through the same HTML conversion.
        descriptionTextView.setText(Util.fromHtml(context.getString(R.string.rate_us_desc)));

        neverAskView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Once this flag is true, `shouldShowRateUsPopup` returns false on every later
                // call, whatever the launch count.
                SharedPreferenceUtil.saveBoolean(MyApplication.getStaticContext(), RATE_US_NEVER_ASK_KEY, true);
                dismiss();
            }
        });

        rateUsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is stored before the store page opens, so the prompt is suppressed even
                // if the user never actually rates.
                SharedPreferenceUtil.saveBoolean(MyApplication.getStaticContext(), RATE_US_CLICKED_KEY, true);
                dismiss();
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName())));
            }
        });

        // Resetting the counter to 7 makes the prompt return three calls later: `showRateUsPopup`
        // raises it to 8 and 9 without showing, and shows at 10 since 10 >= `LAUNCH_SHOW_COUNT`.
        remindMeLaterView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ask again a few launches later
                SharedPreferenceUtil.saveInteger(context, APP_LAUNCH_COUNT_KEY, 7);
                dismiss();
            }
        });

        setTextViews();
    }

    /**
     * Each label comes from `LanguageLoader` under its own key, and the bundled string resource is
     * used as the fallback when the loader has no entry.
     */
    private void setTextViews() {
        titleTextView.setText(LanguageLoader.getInstance(MyApplication.getStaticContext()).
                get(LanguageLoader.Keys.RATE_US_TITLE, MyApplication.getStaticContext().getString(R.string.rate_us_header)));
        descriptionTextView.setText(Util.fromHtml(LanguageLoader.getInstance(MyApplication.getStaticContext()).
                get(LanguageLoader.Keys.RATE_US_TEXT, MyApplication.getStaticContext().getString(R.string.rate_us_desc))));

        rateUsView.setText(LanguageLoader.getInstance(MyApplication.getStaticContext()).
                get(LanguageLoader.Keys.RATE_NOW, MyApplication.getStaticContext().getString(R.string.rate_now)));

        remindMeLaterView.setText(LanguageLoader.getInstance(MyApplication.getStaticContext()).
                get(LanguageLoader.Keys.REMIND_LATER, MyApplication.getStaticContext().getString(R.string.ask_me_later)));

        neverAskView.setText(LanguageLoader.getInstance(MyApplication.getStaticContext()).
                get(LanguageLoader.Keys.NEVER_ASK, MyApplication.getStaticContext().getString(R.string.remind_never)));
    }

    /**
     * Entry point meant to be called once per app launch. The counter is incremented and saved
     * before the check, so the call that reaches 10 is the one that shows the dialog. If the
     * dialog is later closed without pressing a button, the count stays at or above 10 and the
     * prompt appears on every later call.
     */
    public static void showRateUsPopup(Context context) {
        int appLaunchCount = SharedPreferenceUtil.readInteger(context, APP_LAUNCH_COUNT_KEY, 0);
        // increment app launch count each time this method is called
        appLaunchCount++;
        SharedPreferenceUtil.saveInteger(context, APP_LAUNCH_COUNT_KEY, appLaunchCount);
        if (!shouldShowRateUsPopup(context)) {
            Util.logInfo(TAG, "Rate us popup is not ready yet!!");
            return;
        }
        Util.logInfo(TAG, "Showing rate us popup");
        RateUsDialog rateUsDialog = new RateUsDialog(context);
        // Any exception thrown while showing the window is logged, and the prompt is simply
        // skipped for this launch.
        try {
            rateUsDialog.show();
        } catch (Exception ex) {
            Util.logError(ex);
        }
    }

    /**
     * The two persistent flags are checked before the counter, so either choice overrides any
     * launch count.
     */
    private static boolean shouldShowRateUsPopup(Context context) {
        // Check if user dont ask again check box has clicked?
        // Check if user clicked rate us command before
        // Check if app started at least LAUNCH_SHOW_COUNT times
        // If all results are positive then show popup otherwise return false
        boolean isNeverAskClicked = SharedPreferenceUtil.readBoolean(context, RATE_US_NEVER_ASK_KEY, false);
        if (isNeverAskClicked)
            return false;
        boolean isRateUsClickedBefore = SharedPreferenceUtil.readBoolean(context, RATE_US_CLICKED_KEY, false);
        if (isRateUsClickedBefore)
            return false;
        int launchCount = SharedPreferenceUtil.readInteger(context, APP_LAUNCH_COUNT_KEY, 0);
        return launchCount >= LAUNCH_SHOW_COUNT;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {

        // Only events whose action index is the first pointer change the colours; touches from
        // extra fingers are ignored.
        int pointerIndex = motionEvent.getActionIndex();
        if (pointerIndex == 0) {
            // The cast holds because this listener is attached only to the three `TextView`
            // buttons.
            TextView textView = (TextView) view;
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                textView.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary));
                textView.setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.menu_button_selected));

            } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                textView.setTextColor(ContextCompat.getColor(context, R.color.colorWhite));
                textView.setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.menu_button_not_selected));

            }
        }
        // Returning false leaves the event unconsumed, so the view still detects the click and
        // runs its `OnClickListener`.
        return false;
    }
}
