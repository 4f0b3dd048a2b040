/*
 * Lets a user ask for a password reset by email. onCreate builds a portrait screen with a back
 * button in the title bar and an email field inside a container half the screen wide. sendEmail
 * checks the typed address against a regular expression. If it matches, SendEmailToServer sends it
 * in the background and shows the outcome in a dialog on the UI thread. The send button is made
 * unclickable while a request is pending and is made clickable again on every path that ends one.
 */
package com.valsavio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ForgotPassword extends FragmentActivity {
    private EditText editEmailInFagot;
    private Display display;
    /**
     * Filled in onCreate from the default display; only widthPixels is read, to size the email
     * container.
     */
    private final DisplayMetrics metrics = new DisplayMetrics();

    private Context mContext;
    private String emailText;
    private ImageButton sendButton;
    private ImageView backButton;

    /**
     * Supplies the custom typefaces used on this screen and the errorDialog shown when the server
     * reply cannot be parsed.
     */
    private CommonFunctions commonFunct;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forgot_password);

        commonFunct = new CommonFunctions(this);

        display = getWindowManager().getDefaultDisplay();
        display.getMetrics(metrics);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Keeps the keyboard closed when the screen opens, so it only appears once the user taps
        // the email field.
        this.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        mContext = this;

        sendButton = (ImageButton) findViewById(R.id.sendButton);

        backButton = (ImageView) findViewById(R.id.LeftButtonInTitle);
        backButton.setBackgroundResource(R.drawable.backbutton);
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        ImageView centralViewInTitle = (ImageView) findViewById(R.id.CentralViewInTitle);
        centralViewInTitle.setBackgroundResource(R.drawable.logoblack);
        centralViewInTitle.setVisibility(View.VISIBLE);

        LinearLayout titleBackground = (LinearLayout) findViewById(R.id.TitleBackground);
        titleBackground.setBackgroundColor(getResources().getColor(R.color.red2x2));

        LinearLayout mContainerInForgotPass = (LinearLayout) findViewById(R.id.mContainerInForgotPass);
        // Half the screen width: a display 1080 px wide gives a 540 px container.
        int mContainerWidth = metrics.widthPixels / 2;
        mContainerInForgotPass.getLayoutParams().width = mContainerWidth;

        TextView enterYourEmail = (TextView) findViewById(R.id.enterYourEmail);
        enterYourEmail.setTypeface(commonFunct.customTypeFace1);

        TextView emailInstruction = (TextView) findViewById(R.id.EmailInstruction);
        emailInstruction.setTypeface(commonFunct.customTypeFace2);

        editEmailInFagot = (EditText) findViewById(R.id.editEmailInFagot);
        editEmailInFagot.setTypeface(commonFunct.customTypeFace1);
    }

    public void sendEmail(View v) {
        // Disabled at once so a second tap cannot start a second request; the invalid-address
        // branch below and every branch of onPostExecute make it clickable again.
        sendButton.setClickable(false);
        emailText = editEmailInFagot.getText().toString();
        String pattern = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
        if (emailText.matches(pattern)) {
            SendEmailToServer sendEmailToServer = new SendEmailToServer();
            sendEmailToServer.setParameter(new BasicNameValuePair("email",
                    emailText));
            // execute runs onPreExecute on the UI thread, then doInBackground with this address as
            // args[0], then onPostExecute back on the UI thread.
            sendEmailToServer.execute("https://tvchannel.example/api/auth/forgot");
        } else {
            FragmentManager fm = getSupportFragmentManager();
            MyDialogFragment myDialog = new MyDialogFragment();
            myDialog.setDialogParameters(mContext,
                    getString(R.string.failInAlert),
                    getString(R.string.you_entered_wrong_address), 3);
            myDialog.setStyleBlack();
            myDialog.show(fm, "dialog");
            // Re-enabled here because no task was started that would re-enable it later.
            sendButton.setClickable(true);
        }
    }

    @Override
    public void onBackPressed() {
        hideSoftKeyboard(this, editEmailInFagot);
        // overridePendingTransition is called right after finish so that closing this screen uses
        // the slide-right animations.
        finish();
        overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
    }

    private static void hideSoftKeyboard(Activity activity, View v) {
        InputMethodManager imm = (InputMethodManager) activity
                .getSystemService(INPUT_METHOD_SERVICE);
        // Uses the email field's window token to find the input window to close; flag 0 sets no
        // extra conditions.
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    private class SendEmailToServer extends AsyncTask<String, String, String> {
        /**
         * setParameter appends to this list and doInBackground sends the whole list, so every
         * parameter must be added before execute is called.
         */
        private List<NameValuePair> userParams = new ArrayList<NameValuePair>();
        private ParseJson parseJson;

        public void setParameter(BasicNameValuePair nameValuePair) {
            userParams.add(nameValuePair);
        }

        @Override
        public void onPreExecute() {
            // The parser is created on the UI thread before doInBackground runs and uses it.
            parseJson = new ParseJson();
        }

        @Override
        protected String doInBackground(String... args) {
            // args[0] is the URL passed to execute. A null result is returned as null, which makes
            // onPostExecute show the generic error message.
            JSONObject jsonObject = parseJson.makeHttpRequest(args[0],
                    userParams);
            if (jsonObject != null) {
                return jsonObject.toString();
            } else {
                return null;
            }
        }

        @Override
        public void onPostExecute(String asynkAnswer) {
            super.onPostExecute(asynkAnswer);
            LayoutInflater.from(ForgotPassword.this);
            new AlertDialog.Builder(ForgotPassword.this).create();
            if (asynkAnswer != null) {
                try {
                    // Expects a top-level object holding a "response" object with an int "status".
                    // If either key is missing, JSONException is thrown and handled below.
                    JSONObject servResponse = new JSONObject(asynkAnswer)
                            .getJSONObject("response");
                    // Only status 200 counts as success. Any other status shows the wrong-address
                    // message, the same one used for a failed pattern check.
                    switch (servResponse.getInt("status")) {
                        case 200:
                            FragmentManager fm = getSupportFragmentManager();
                            MyDialogFragment myDialog = new MyDialogFragment();
                            myDialog.setDialogParameters(mContext,
                                    getString(R.string.yeahInAlert),
                                    getString(R.string.instruction_was_sent), 3);
                            myDialog.setStyleBlack();
                            myDialog.show(fm, "dialog");
                            break;
                        default:
                            fm = getSupportFragmentManager();
                            myDialog = new MyDialogFragment();
                            myDialog.setDialogParameters(mContext,
                                    getString(R.string.failInAlert),
                                    getString(R.string.you_entered_wrong_address), 3);
                            myDialog.setStyleBlack();
                            myDialog.show(fm, "dialog");
                            break;
                    }
                    sendButton.setClickable(true);
                } catch (JSONException e) {
                    e.printStackTrace();
                    commonFunct.errorDialog();
                    sendButton.setClickable(true);
                }
            } else {
                FragmentManager fm = getSupportFragmentManager();
                MyDialogFragment myDialog = new MyDialogFragment();
                myDialog.setDialogParameters(mContext,
                        getString(R.string.failInAlert),
                        getString(R.string.ifErrorInAlert), 3);
                myDialog.setStyleBlack();
                myDialog.show(fm, "dialog");
                sendButton.setClickable(true);
            }
        }
    }
}
