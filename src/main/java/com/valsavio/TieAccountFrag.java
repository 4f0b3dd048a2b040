/*
 * Registration form for a user account, sized to the screen and styled with a custom font.
 * Pressing the ready button, when online, shows a loader, disables the button and posts nickname,
 * e-mail, password and any stored social account to the registration endpoint through
 * TryRegisterIn2x2. On status 201 that task starts a TryLoggingIn2x2 login with the same e-mail
 * and password and gives it the button and loader. Any other status, or an unreadable reply, hides
 * the loader, shows an error dialog and makes the button clickable again. A partly underlined line
 * under the form opens a dialog with the rules text read from a raw resource.
 */
package com.valsavio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class TieAccountFrag extends Fragment {

    /**
     * Public no-argument constructor, so the system can recreate the fragment.
     */
    public TieAccountFrag(){};

    private Display                         display;
    private final DisplayMetrics            metricsB = new DisplayMetrics();
    private EditText                        editEmailInTie;
    private EditText                        editPassInTie;
    private EditText                        editNickInTie;
    private Context                         mContext;
    private View                            mView;
    private RelativeLayout                  loader;
    private Activity                        curActivity;
    private ImageButton                     regReadyButton;
    private CommonFunctions                 commonFunct;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        mView = inflater.inflate(R.layout.tie_account_frag, container, false);
        // Both hold the host activity; the task casts its context to FragmentActivity when it
        // shows a dialog.
        curActivity = getActivity();
        mContext = getActivity();
        commonFunct = new CommonFunctions(mContext);

        // get size metrix of display
        display = curActivity.getWindowManager().getDefaultDisplay();
        display.getMetrics(metricsB);
        // Keeps the keyboard hidden when the form first appears.
        curActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // Must run before any click, because it assigns the three EditText fields the ready button
        // reads.
        makeCustomStyle();
        addSRulestring();

        loader = (RelativeLayout) mView.findViewById(R.id.LoaderInTie);
        regReadyButton = (ImageButton)mView.findViewById(R.id.tieAccauntReadyButt);

        regReadyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Without a connection only the no-internet dialog is shown and the button stays
                // usable.
                if (commonFunct.isConnectingToInternet()) {

                    loader.setVisibility(View.VISIBLE);

                    // This is code for correct displaying of text in RelativeLayout
                    TextView loderRow = (TextView)mView.findViewById(R.id.loaderRowInTie);
                    loderRow.setTypeface(commonFunct.customTypeFace1);

                    // Disabled so a second tap can't send a second registration while this one
                    // runs; every failure path in TryRegisterIn2x2 turns it back on.
                    v.setClickable(false);
                    String nick = editNickInTie.getText().toString();
                    String eMail = editEmailInTie.getText().toString();
                    String password = editPassInTie.getText().toString();

                    // Both values are null when no social account was saved, and then no extra
                    // pair is sent.
                    SharedPreferences mSettings = mContext.getSharedPreferences("mysettings", Context.MODE_PRIVATE);
                    String social_name = mSettings.getString("social_name", null);
                    String social_id = mSettings.getString("social_id", null);

                    TryRegisterIn2x2 tryRegisterIn2x2 = new TryRegisterIn2x2();
                    // E-mail and password are kept in the task as well as in the pairs, because a
                    // successful registration logs in with them.
                    tryRegisterIn2x2.init(mContext, eMail, password);
                    tryRegisterIn2x2.setViewButton(v);
                    tryRegisterIn2x2.setParametr(new BasicNameValuePair("nickname", nick));
                    tryRegisterIn2x2.setParametr(new BasicNameValuePair("email", eMail));
                    tryRegisterIn2x2.setParametr(new BasicNameValuePair("password", password));
                    // Adds the stored social account as a pair named by its network, when one is
                    // stored.
                    if (social_name != null)
                        tryRegisterIn2x2.setParametr(new BasicNameValuePair(social_name, social_id));

                    // The pairs go out in the order they were added, as a POST request.
                    tryRegisterIn2x2.execute("https://tv.example/api/v2/auth/reg/");

                } else {
                    commonFunct.causeNoInternetDialog();
                    v.setClickable(true);
                }
            }
        });

        return mView;
    }

    /**
     * Sets each input to half the screen width, 540 px on a 1080 px screen, and gives it the
     * custom font.
     */
    private void makeCustomStyle() {
        // Apply size view
        int editViewWidth =  metricsB.widthPixels/2;

        editNickInTie = (EditText) mView.findViewById(R.id.editNickInTie);
        editEmailInTie = (EditText) mView.findViewById(R.id.EditEmailInTie);
        editPassInTie = (EditText) mView.findViewById(R.id.EditPassInTie);
        editNickInTie.getLayoutParams().width=editViewWidth;
        editEmailInTie.getLayoutParams().width=editViewWidth;
        editPassInTie.getLayoutParams().width=editViewWidth;

        // Apply user font for EditText  views
        editNickInTie.setTypeface(commonFunct.customTypeFace1);
        editEmailInTie.setTypeface(commonFunct.customTypeFace1);
        editPassInTie.setTypeface(commonFunct.customTypeFace1);

    }

    /**
     * Underlines the rules line from character 47 to its end and makes the whole line open the
     * rules dialog.
     */
    private void addSRulestring() {
        String rulesRow = getString(R.string.rulesRow);
        TextView textViewBott = (TextView)mView.findViewById(R.id.BottomTextInTie);

        SpannableStringBuilder spb = new SpannableStringBuilder(rulesRow);
        // The rules string must be at least 47 characters long or setSpan throws.
        spb.setSpan(new UnderlineSpan(), 47, spb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        textViewBott.setText(spb);
        textViewBott.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final AlertDialog alert = new AlertDialog.Builder(mContext).create();
                View alertView = LayoutInflater.from(mContext).inflate(R.layout.rules_view, null);
                TextView text = (TextView)alertView.findViewById(R.id.RulesView);
                String rulesText= "";
                try {
                    // The whole raw file is read in one call into a buffer sized by available().
                    InputStream is = getResources().openRawResource(R.raw.rules);
                    int size = is.available();

                    byte[] buffer = new byte[size];

                    is.read(buffer);
                    is.close();
                    // Decodes the bytes with the platform default charset; on an IO error the
                    // dialog shows empty text.
                    rulesText = new String(buffer);

                } catch (IOException e) {
                    e.printStackTrace();
                }

                text.setText(rulesText);

                ImageButton yellowOk = (ImageButton)alertView.findViewById(R.id.YellowOkInRules);
                yellowOk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        alert.dismiss();
                    }
                });
                alert.setView(alertView);
                alert.show();
                // Metrics are read again at click time, and the window is set after show(); on
                // 1080x1920 the dialog is 1060 by 1820 px.
                display.getMetrics(metricsB);
                alert.getWindow().setLayout(metricsB.widthPixels - 20, metricsB.heightPixels - 100);
            }
        });
    }

    /**
     * Sends the registration request and, on success, chains into login; it runs once per button
     * press, as AsyncTask instances can't be reused.
     */
    public class TryRegisterIn2x2 extends AsyncTask<String, String, String> {

        ParseJson parseJson;
        Context mContext;
        String email;
        String paxx;
        private View button;
        ImageButton registReadyToSend;
        private List<NameValuePair> userParams = new ArrayList<NameValuePair>();

        /**
         * Stores the context and the credentials the follow-up login needs.
         */
        public void init(Context context,String mail,String p) {
            mContext = context;
            paxx = p;
            email=mail;
        }

        /**
         * Collects form pairs in order; all of them must be added before execute, because
         * doInBackground reads the list.
         */
        public void setParametr(BasicNameValuePair param) {
            userParams.add(param);
        }

        @Override
        public void onPreExecute() {
            parseJson = new ParseJson();
        }

        public void setViewButton(View v){
            button =v;
        }

        @Override
        protected String doInBackground(String... strings) {
            // A failed request becomes an empty string, which the JSON parse in onPostExecute
            // rejects, sending it to the error branch.
            JSONObject jsonObject = parseJson.makePostRequest(strings[0], userParams);
            return (jsonObject == null) ? "" : jsonObject.toString();
        }

        @Override
        public void onPostExecute(String answer) {

            // Logs the raw reply at error level, credentials errors included.
            Log.e("server response", answer);
            try {
                JSONObject servResponse = new JSONObject(answer);
                int status = servResponse.getInt("status");
                switch (status) {
                    // Status 201 means the account was made, so the loader stays visible and the
                    // button stays disabled; the login task is handed both to restore them.
                    case 201:

                        TryLoggingIn2x2 tryLoggingIn2x2 = new TryLoggingIn2x2();
                        tryLoggingIn2x2.init(mContext, email,paxx);
                        tryLoggingIn2x2.setViewButton(button);
                        tryLoggingIn2x2.setLoader(loader);
                        tryLoggingIn2x2.setParametr(new BasicNameValuePair("email", email));
                        tryLoggingIn2x2.setParametr(new BasicNameValuePair("password", paxx));
                        tryLoggingIn2x2.execute("https://tv.example/api/v2/auth/login/");
                        break;

                    default:
                        // Any other status is a failure whose "messages" text is shown, with known
                        // server texts replaced by localized ones.
                        loader.setVisibility(View.GONE);
                        String message = servResponse.getJSONObject("response").getString("messages");
                        // Each check tests the current value of message, so once a text is
                        // replaced the later English patterns test the localized string instead.
                        // The first pattern includes the quotes, so it matches only a quoted
                        // message.
                        if (message.contains("\"The e-mail is not valid.\"")) message = ((FragmentActivity)mContext).getString(R.string.you_entered_wrong_address);
                        if (message.contains("The password is required.")) message = ((FragmentActivity)mContext).getString(R.string.you_entered_wrong_pass);
                        if (message.contains("unable to authenticate")) message = ((FragmentActivity)mContext).getString(R.string.you_entered_wrong_pass);
                        if (message.contains("Wrong Login or Email")) message = ((FragmentActivity)mContext).getString(R.string.you_entered_wrong_login_or_pass);
                        // mContext must be a FragmentActivity to reach its fragment manager for
                        // the dialog.
                        FragmentManager fm = ((FragmentActivity)mContext).getSupportFragmentManager();
                        MyDialogFragment myDialog = new MyDialogFragment();
                        myDialog.setDialogParameters(mContext, mContext.getString(R.string.failInAlert), message, 3);
                        myDialog.setStyleBlack();
                        myDialog.show(fm, "dialog");
                        button.setClickable(true);
                }


            } catch(JSONException e){
                // A reply that isn't JSON, or has no status or messages, resets the loader and
                // button and shows the generic error dialog.
                e.printStackTrace();
                loader.setVisibility(View.GONE);
                button.setClickable(true);
                commonFunct.errorDialog();
            }
        }
    }


}
