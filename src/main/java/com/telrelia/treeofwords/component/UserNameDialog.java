/*
 * Shows a dialog with a text field and a button, and sends the entered name to a registration
 * endpoint through the shared Volley request queue. The name is URL-encoded into the query string.
 * A failed request shows a no-connection toast, and a successful response is not processed.
 */
package com.telrelia.treeofwords.component;

import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.telrelia.treeofwords.R;
import com.telrelia.treeofwords.util.Util;
import com.telrelia.treeofwords.util.Vol;

import org.json.JSONObject;

public class UserNameDialog extends Dialog {

    private Context context;
    private EditText userEditText;
    private Button btnUserEnter;

    public UserNameDialog(@NonNull Context context) {
        super(context);
        this.context = context;

        setContentView(R.layout.dialog_user_name);

        btnUserEnter = findViewById(R.id.dialog_button_enter);
        userEditText = findViewById(R.id.dialog_user_edit_text);

        btnUserEnter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is sent exactly as typed, including an empty string; nothing checks it
                // before the request.
                loginRequest(userEditText.getText().toString());
            }
        });
    }

    private void loginRequest(String userName) {
        // `Uri.encode` percent-escapes the name so spaces and symbols can't break the query, for
        // example "Ann Lee" becomes "Ann%20Lee". With a null body this constructor issues a GET.
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(
                "http://www.wordgame.example:8080/user/register?name=" + Uri.encode(userName),
                null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Any Volley error, such as a timeout or a non-2xx status, ends up here and is
                // reported only as a connection problem.
                Util.showNoConnectionToast();
            }
        });

        // The request runs asynchronously on the app-wide queue, and the dialog stays open while
        // it is pending.
        Vol.getInstance(context).addToRequestQueue(jsonObjReq);
    }
}
