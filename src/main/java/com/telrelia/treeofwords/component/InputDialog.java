/*
 * Dialog that asks for a user name and registers it with the remote service through a Volley GET.
 * The name is saved at once, and the returned uniqueId is stored under USER_NAME_UUID_KEY, which
 * MainActivity checks before showing the rate-us prompt. The dialog dismisses only when the
 * response contains uniqueId. The static doRegisterRequest sends the same request without UI and
 * adds device=Android.
 */
package com.telrelia.treeofwords.component;

import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.telrelia.treeofwords.MyApplication;
import com.telrelia.treeofwords.R;
import com.telrelia.treeofwords.util.Constant;
import com.telrelia.treeofwords.util.LanguageLoader;
import com.telrelia.treeofwords.util.SharedPreferenceUtil;
import com.telrelia.treeofwords.util.Util;
import com.telrelia.treeofwords.util.Vol;

import java.util.Random;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class InputDialog extends Dialog {

    private Context mContext;
    private Button enterButton;
    private View container;
    private EditText inputEditText;

    public InputDialog(@NonNull Context context) {
        super(context);

        setContentView(R.layout.dialog_user_name);
        // A transparent window background lets the layout's own shape show instead of the default
        // dialog frame.
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        container = findViewById(R.id.dialog_container);
        enterButton = findViewById(R.id.dialog_button_enter);
        inputEditText = findViewById(R.id.dialog_user_edit_text);

        enterButton.setTextColor(ContextCompat.getColor(context, R.color.colorWhite));

        // Must be set before getEnterText and getHintText run, because both pass it to
        // LanguageLoader.
        this.mContext = context;

        enterButton.setText(getEnterText());
        inputEditText.setHint(getHintText());

        // User names shorter than three characters are rejected with a shake
        enterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String userName = inputEditText.getText().toString();
                // Names shorter than three characters shake the container and send nothing: "ab"
                // shakes, "abc" is sent.
                if(userName.length() < 3) {
                    Animation anim = AnimationUtils.loadAnimation(mContext, R.anim.shaking);
                    container.startAnimation(anim);
                } else {
                    doRegisterRequestAndDismiss(userName);
                }
            }
        });
    }

    /**
     * Falls back to the string resource when the translation is null or empty, since isEmpty
     * covers both.
     */
    private String getHintText() {
        return StringUtils.isEmpty(LanguageLoader.getInstance(mContext).get(LanguageLoader.Keys.USER_LOGIN_HINT_DIALOG)) ?
            MyApplication.getStaticContext().getString(R.string.user_login_hint_dialog) : LanguageLoader.getInstance(mContext).get(LanguageLoader.Keys.USER_LOGIN_HINT_DIALOG);
    }

    /**
     * Unlike the hint, only a null translation falls back to the resource; an empty translation is
     * used as it is.
     */
    private String getEnterText() {
        return LanguageLoader.getInstance(mContext).get(LanguageLoader.Keys.USER_LOGIN_DIALOG) == null ?
                MyApplication.getStaticContext().getString(R.string.user_login_dialog) : LanguageLoader.getInstance(mContext).get(LanguageLoader.Keys.USER_LOGIN_DIALOG);

    }

    private void doRegisterRequestAndDismiss(String userName) {
        // This local shadows the mContext field and uses the application context for preferences
        // and the queue.
        Context mContext = MyApplication.getStaticContext();
        // The name is stored before the request, so it stays saved even if registration fails.
        SharedPreferenceUtil.saveString(mContext, Constant.USER_NAME_KEY, userName);
        // Disabled while the request is in flight to block repeat submissions; the response's
        // finally block and the error listener enable it again.
        enterButton.setClickable(false);
        // Uri.encode makes the name safe for the query, for example "Ali Veli" becomes
        // "Ali%20Veli". A null body makes this JsonObjectRequest a GET.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest("http://api.game.example:8080/user/register?name=" + Uri.encode(userName), null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) { Util.logInfo("Do Register Request", response.toString());
                try {
                    // getString throws if uniqueId is missing; the catch then shows the
                    // no-connection toast and the dialog stays open.
                    SharedPreferenceUtil.saveString(MyApplication.getStaticContext(), Constant.USER_NAME_UUID_KEY, response.getString("uniqueId"));
                    dismiss();
                } catch (Exception ex) {
                    Util.logError(ex);
                    Util.showNoConnectionToast();
                } finally {
                    enterButton.setClickable(true);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Util.logError(error);
                Util.showNoConnectionToast();
                enterButton.setClickable(true);
            }
        });

        Vol.getInstance(mContext).addToRequestQueue(jsonObjectRequest);
    }

    /**
     * Same registration without a dialog: failures are only logged and nothing is shown to the
     * user.
     */
    public static void doRegisterRequest(String userName) {
        Context mContext = MyApplication.getStaticContext();
        SharedPreferenceUtil.saveString(mContext, Constant.USER_NAME_KEY, userName);
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest("http://api.game.example:8080/user/register?name=" + Uri.encode(userName) + "&device=Android", null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) { Util.logInfo("Do Register Request", response.toString());
                try {
                    SharedPreferenceUtil.saveString(MyApplication.getStaticContext(), Constant.USER_NAME_UUID_KEY, response.getString("uniqueId"));
                } catch (Exception ex) {
                    Util.logError(ex);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Util.logError(error);
            }
        });

        Vol.getInstance(mContext).addToRequestQueue(jsonObjectRequest);
    }


    private String generateUserName() {
        // nextInt(10000) yields 0 to 9999, so the suffix runs from 10000 to 19999; a draw of 4321
        // gives the guest word followed by "_14321".
        return LanguageLoader.getInstance(mContext).get(LanguageLoader.Keys.GUEST) + "_" + (new Random().nextInt(10000) + 10000);
    }
}
