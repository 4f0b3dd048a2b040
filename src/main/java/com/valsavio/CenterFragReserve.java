/*
 * Builds the app's main screen: a title bar with an animated logo and two buttons that move the
 * host pager, the user's photo, rating and badge count from local data, and a quest button. On
 * create, an active user's data starts background requests through GetQuestsStatus; their replies
 * are routed by request type to draw the quest button, register the user and retry, or fetch
 * achievements. Achievements then feed the callback fields, which post badges and rating and
 * redraw the score. The fields questStatus, userInfo and the "wasCheckAchive" preference are
 * shared between these steps.
 */
package com.valsavio;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;

import interfaces.DialogClickListener;
import interfaces.MySimpleCallback;
import interfaces.OneIntCallback;
import interfaces.TwoStringCallback;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements DialogClickListener, whose two dismiss hooks are at the end of the class; the
 * push-message and unlinked-account dialogs opened in onCreateView get this fragment as their
 * target.
 */
public class CenterFragReserve extends Fragment implements DialogClickListener {

    // Переменные для работы кода
    private final DisplayMetrics metricsB = new DisplayMetrics();
    /**
     * Taken from getActivity() once in onCreateView and used there to reach the window manager for
     * the display metrics.
     */
    public Activity curActivity;
    //контекст
    private Context mContext;
    //риальный размер экрана
    private Display display;
    //отступ в местах вывода круглых иконок
    private int span;
    //размер фото пользователя
    private int photo_width;
    //элементы экрана
    private ImageView menuButton, bigTextOnMain, gameZoneButton;
    /**
     * Root view inflated in onCreateView; UpdateReitingOnScreen and handlingQuestStatus look up
     * their views through it, so both need onCreateView to have run first.
     */
    private View mView;
    /**
     * Bound to mView and used to load the user photo and the quest image from URL strings.
     */
    private AQuery aq;
    private CommonFunctions commonFunct;
    /**
     * Replaced with a new PersonalData in several callbacks and in UpdateReitingOnScreen, so later
     * reads do not use the instance built in onCreateView.
     */
    private PersonalData userInfo;
    private CircularImageView photoInMainScreen;
    /**
     * Holds only dialogs created in onCreateView; each callback below keeps its own dialog field.
     */
    private MyDialogFragment myDialog;
    /**
     * This fragment, set at the start of onCreateView and passed to PersonalData calls and as the
     * dialog target.
     */
    private Fragment curFragment;
    //переменные для работы с SharedPreferences
    private SharedPreferences mSettings;
    /**
     * Single editor created in onCreateView and shared by updateBadge and the inactive-user
     * branch; each write there is followed by apply().
     */
    private SharedPreferences.Editor editor;

    /**
     * Code from 0 to 7 set by handlingQuestStatus from the server's status string and read by the
     * quest button's click listener when it is tapped; 0 stands for an unrecognised status.
     */
    private int questStatus = 0;

    /**
     * Passed to UserAchievements.postNewBadge from getAchieveCallback; it shows the badge title
     * and text in a yellow dialog, then asks PersonalData to refresh with updateBadge as the
     * callback.
     */
    TwoStringCallback newBadgeCallback = new TwoStringCallback() {
        private MyDialogFragment myDialog;
        private FragmentTransaction ft;
        @Override
        public void call(String title, String badgeText) {
            try {
                // If the fragment is detached, getActivity() returns null and the exception is
                // swallowed by the catch below, so no dialog appears and no refresh starts.
                ft = getActivity().getSupportFragmentManager().beginTransaction();
                myDialog = new MyDialogFragment();
                myDialog.setDialogParameters(mContext, title, badgeText, 3);
                myDialog.setStyleYellow();
                myDialog.show(ft, "dialog");
                userInfo.updateUserInfo(curFragment, updateBadge);
            }
            catch (Throwable e){

            }
        }
        @Override
        public void error() {
            errorDialog();
        }
    };

    /**
     * Runs after a user-info refresh: it redraws rating and badge, then stores "wasCheckAchive" as
     * true so getStatusAndCheckAchievements skips the achievement request until the inactive-user
     * branch of onCreateView clears the flag.
     */
    MySimpleCallback updateBadge = new MySimpleCallback() {
        @Override
        public void call() {
            UpdateReitingOnScreen();
            editor.putBoolean("wasCheckAchive", true);
            editor.apply();
        }
        @Override
        public void error() {

        }
    };

    /**
     * Used by onCreateView when the stored user is not active: once the server refresh finishes,
     * the user data is rebuilt and either the status and achievement chain starts or a black
     * dialog is shown.
     */
    MySimpleCallback updateUserInfoCallback = new MySimpleCallback() {
        private MyDialogFragment myDialog;
        private FragmentTransaction ft;
        @Override
        public void call() {
            try {
                userInfo = new PersonalData(mContext);
                // Only the exact string "true" counts as active; any other value takes the dialog
                // branch.
                if (userInfo.getActive().equals("true")) {
                    getStatusAndCheckAchievements();
                } else {
                    ft = getActivity().getSupportFragmentManager().beginTransaction();
                    myDialog = new MyDialogFragment();
                    myDialog.setDialogParameters(mContext, mContext.getString(R.string.failInAlert), mContext.getString(R.string.ifNotActiveUserText), 3);
                    myDialog.setStyleBlack();
                    myDialog.show(ft, "dialog");
                }
            }
            catch (Throwable e){

            }
        }

        @Override
        public void error() {
            errorDialog();
        }
    };

    /**
     * Called by UserAchievements.getAchievementsFromServer from GetQuestsStatus.onPostExecute; it
     * acts only for an active user and then posts new badges, converts achievements into rating
     * and asks for the user's purchases.
     */
    MySimpleCallback getAchieveCallback = new MySimpleCallback() {
        private MyDialogFragment myDialog;
        private FragmentTransaction ft;
        @Override
        public void call() {
            try {
                UserAchievements userAchievenents = new UserAchievements(mContext);
                if (userInfo.getActive().equals("true")) {
                    userAchievenents.postNewBadge(newBadgeCallback, 1);
                    // Adds rating to the server only when the achievements yield a positive total.
                    checkAllAchievaments(userAchievenents);
                    userInfo.getUserPurchaseFromServer();
                }
            }
            catch (Throwable e){

            }
        }

        @Override
        public void error() {
            errorDialog();
        }
    };

    /**
     * Receives the rating just added. For 15 the message is the scoreYouGotInAlert text, "15",
     * then the scoreInAlert and ratingWord texts, joined by single spaces.
     */
    OneIntCallback addRatingCallback = new OneIntCallback() {
        private MyDialogFragment myDialog;
        private FragmentTransaction ft;
        @Override
        public void call(int positiveRating) {
            try {
                ft = getActivity().getSupportFragmentManager().beginTransaction();
                myDialog = new MyDialogFragment();
                String alertPhrase = mContext.getString(R.string.scoreYouGotInAlert) + " " + positiveRating + " " + mContext.getString(R.string.scoreInAlert) + " " + mContext.getString(R.string.ratingWord);
                myDialog.setDialogParameters(mContext, mContext.getString(R.string.yeahInAlert), alertPhrase, 3);
                myDialog.setStyleYellow();
                myDialog.show(ft, "dialog");

                // Redrawn after the dialog is shown, so the new total appears behind it.
                UpdateReitingOnScreen();
            }catch (Throwable e ){

            }
        }
        @Override
        public void error() {
            errorDialog();
        }
    };

    /**
     * call is empty, so a success changes nothing on screen; only a failure reaches the user,
     * through errorDialog.
     */
    MySimpleCallback updateCallback = new MySimpleCallback() {
        @Override
        public void call() {
        }

        @Override
        public void error() {
            errorDialog();
        }
    };

    /**
     * State -1 shows the error dialog, 0 reloads the user data and shows the new photo; any other
     * state is ignored.
     */
    OneIntCallback addUserPhotoCallback = new OneIntCallback() {

        @Override
        public void call(int state) {
            switch(state){
                case -1:
                    errorDialog();
                    break;
                case 0:
                    userInfo = new PersonalData(mContext);
                    // An empty photo string skips loading and leaves the view as it is.
                    if(!userInfo.getPhoto().isEmpty())
                        aq.id(photoInMainScreen).image(userInfo.getPhoto());
                    break;
            }
        }
        @Override
        public void error() {
            errorDialog();
        }
    };

    /**
     * Sets up context, preferences and user data before anything else, because the callbacks and
     * UpdateReitingOnScreen use them. The context is read from container, so container must be
     * non-null here.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        curFragment = this;
        mView = inflater.inflate(R.layout.main_frag, container, false);
        aq = new AQuery(mView);
        mContext = container.getContext();
        curActivity = getActivity();
        //обявление интерфейса для работы интернета
        commonFunct = new CommonFunctions(mContext);
        //настраиваем работу с данными пользователя
        userInfo = new PersonalData(mContext);
        //получаем доступ к шаверпреференсам
        mSettings = mContext.getSharedPreferences("mysettings", Context.MODE_PRIVATE);
        editor = mSettings.edit();
        //если пришло сообщение
        Bundle thisBundle = getArguments();
        // A push message is shown only when the "pushMessage" key is present and its value is not
        // empty.
        if (thisBundle != null && thisBundle.containsKey("pushMessage")) {
            String message = thisBundle.getString("pushMessage");
            if (!message.equals("")) {
                myDialog = new MyDialogFragment();
                myDialog.setDialogParameters(mContext, getString(R.string.yeahInAlert), message, 3);
                myDialog.setStyleYellow();
                myDialog.setTargetFragment(curFragment, 0);
                myDialog.show(getFragmentManager(), "dialog");
            }
        }

        //замеряем рельный размер экрана
        display = curActivity.getWindowManager().getDefaultDisplay();
        // The metrics size the user photo to a third of the screen width (1080 px gives 360 px)
        // and the quest circle in handlingQuestStatus.
        display.getMetrics(metricsB);

        // размеры отступов между двумя большими кнопками
        span = getResources().getDimensionPixelOffset(R.dimen.span_size_in_badges_frag);

        //размер фото пользователя
        photo_width = metricsB.widthPixels / 3;
        /*
        Обработка элементов Action Bar
         */

        // Обработка большой картинки
        bigTextOnMain = (ImageView) mView.findViewById(R.id.CentralViewInTitle);
        // The image is cleared and the animation is set as the background, so the click handler
        // below reads it back with getBackground().
        bigTextOnMain.setImageResource(android.R.color.transparent);
        bigTextOnMain.setVisibility(View.VISIBLE);
        bigTextOnMain.setBackgroundResource(R.anim.logoanimat);

        bigTextOnMain.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The cast relies on the animation resource set as the background above.
                AnimationDrawable animation2x2 = (AnimationDrawable) bigTextOnMain.getBackground();
                animation2x2.stop();
                // AnimationDrawable.start does nothing while already running, so stop comes first
                // to replay from the first frame.
                animation2x2.start();

            }
        });
        // не актуальный TextView
        TextView removeTextView = (TextView) mView.findViewById(R.id.TextInTitle);
        // The title text view is hidden; this screen shows the logo image instead.
        removeTextView.setVisibility(View.GONE);
        //кнока меню
        menuButton = (ImageView) mView.findViewById(R.id.LeftButtonInTitle);
        menuButton.setBackgroundResource(R.drawable.menubut);
        menuButton.setVisibility(View.VISIBLE);

        // The left button switches the host pager to page 0; the right button below switches it to
        // page 2.
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLeftFragment();
            }
        });

        gameZoneButton = (ImageView) mView.findViewById(R.id.RightButtonInTitle);
        gameZoneButton.setBackgroundResource(R.drawable.gogame);
        gameZoneButton.setVisibility(View.VISIBLE);

        gameZoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gameRightButton();
            }
        });

        photoInMainScreen = (CircularImageView) mView.findViewById(R.id.UserPhotoInAvatar);
        photoInMainScreen.setBorder1Width(0);
        // меняем размеры для фото пользователя
        photoInMainScreen.getLayoutParams().height = photo_width;
        // Width and height are both set to photo_width to keep the round photo square.
        photoInMainScreen.getLayoutParams().width = photo_width;

        // The stored photo is shown at once, before any server call.
        if(!userInfo.getPhoto().isEmpty())
            aq.id(photoInMainScreen).image(userInfo.getPhoto());

        // A "newPhoto" value of "yes" starts the upload. The key is removed right after the upload
        // starts, whatever its result, so the next onCreateView does not start it again.
        if(mSettings.getString("newPhoto", "").equals("yes")){
            userInfo.addUserPhoto(addUserPhotoCallback);
            SharedPreferences.Editor editor = mSettings.edit();
            editor.remove("newPhoto");
            editor.apply();
        }

        // Rating and badge are drawn from local data before any request is sent.
        UpdateReitingOnScreen();

        // Three paths: no personal info shows a black dialog targeted at this fragment; an active
        // user starts the server chain; an inactive user clears the achievement flag and refreshes
        // through updateUserInfoCallback.
        if (userInfo.isPersonalInfo()) {
            if (userInfo.getActive().equals("true")) {
                getStatusAndCheckAchievements();
            } else {
                // Cleared and saved before the refresh, so the achievements are checked again
                // once the user is active.
                editor.putBoolean("wasCheckAchive", false);
                editor.apply();
                userInfo.updateUserInfo(curFragment, updateUserInfoCallback);
            }
        }
        else {
            myDialog = new MyDialogFragment();
            myDialog.setDialogParameters(mContext, getString(R.string.failInAlert), getString(R.string.tieAccountInAlert), 3);
            myDialog.setStyleBlack();
            myDialog.setTargetFragment(curFragment, 0);
            myDialog.show(getFragmentManager(), "dialog");
        }

        return mView;
    }

    /**
     * Sends the quest-status GET every time. It sends the GETACHIEVE request and the pong-level
     * request only while "wasCheckAchive" is false, which is also its default. Without a
     * connection nothing is sent and the no-internet dialog appears.
     */
    private void getStatusAndCheckAchievements() {
        if (commonFunct.isConnectingToInternet()) {
            GetQuestsStatus getQuestsStatus = new GetQuestsStatus();
            getQuestsStatus.setRequesType("GET");
            getQuestsStatus.setParametr(new BasicNameValuePair("user_id", userInfo.getUserId()));
            getQuestsStatus.execute(Constants.SECOND_IP_ADDRESS + "/api/v1/status");
            boolean wasCheckAchive = mSettings.getBoolean("wasCheckAchive", false);
            if (!wasCheckAchive) {
                GetQuestsStatus getAcieve = new GetQuestsStatus();
                getAcieve.setRequesType("GETACHIEVE");
                getAcieve.setParametr(new BasicNameValuePair("user_id", userInfo.getUserId()));
                getAcieve.execute(Constants.SECOND_IP_ADDRESS + "/api/v1/ratings/get_user_rating");

                userInfo.getLevelPongFromServer();
            }
        } else {
            commonFunct.causeNoInternetDialog();
        }
    }

    /**
     * The cast requires the host activity to be a FirstScreenSlidePagerActivity; this holds for
     * gameRightButton too.
     */
    public void showLeftFragment() {
        ((FirstScreenSlidePagerActivity) getActivity()).setCurr(0);
    }

    public void gameRightButton() {
        ((FirstScreenSlidePagerActivity) getActivity()).setCurr(2);
    }

    /**
     * If "status" cannot be read, all four strings stay empty and the switch hides the quest
     * circle. If only the "quest" object is missing, the status is kept but the image URL and name
     * are empty.
     */
    public void handlingQuestStatus(JSONObject questJsonData) {
        String task = "";
        String responseQuestStatus = "";
        String image_url = "";
        String questName = "";

        try {
            responseQuestStatus = questJsonData.getString("status");
            image_url = questJsonData.getJSONObject("quest").getString("image_url");
            questName = questJsonData.getJSONObject("quest").getString("name");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        RelativeLayout questCircleFrameLayout = (RelativeLayout) mView.findViewById(R.id.QuestCircleFrameLayout);
        // The circle takes half the screen width minus span: at 1080 px with a span of 20 it is
        // 520 px square. The quest image below uses the same size.
        questCircleFrameLayout.getLayoutParams().height = metricsB.widthPixels / 2 - span;
        questCircleFrameLayout.getLayoutParams().width = metricsB.widthPixels / 2 - span;
        TextView textOnQuestButtonInmainScreen = (TextView) mView.findViewById(R.id.TextOnQuestButtonInmainScreen);
        textOnQuestButtonInmainScreen.setTypeface(commonFunct.customTypeFace1);

        // Reset first, so that an unrecognised status does not keep the code from an earlier call.
        questStatus = 0;
        questCircleFrameLayout.setVisibility(View.VISIBLE);
        // Each known status gets its code and its button text. Any other string hides the circle
        // but still falls through to load the image and set the click listener.
        switch (responseQuestStatus) {
            case "future_quest_not_subscribed":
                questStatus = 1;
                textOnQuestButtonInmainScreen.setText(questName);
                break;
            case "future_quest_subscribed":
                questStatus = 2;
                textOnQuestButtonInmainScreen.setText(R.string.futureQuest);
                break;
            case "not_participating_in_current_quest":
                questStatus = 3;
                textOnQuestButtonInmainScreen.setText(R.string.questInProgress);
                break;
            case "participating_in_current_quest":
                questStatus = 4;
                textOnQuestButtonInmainScreen.setText(R.string.performsQuestTask);
                try {
                    // Quest rating and task are read only for a participating user. If either is
                    // missing, the exception is printed and the task stays empty.
                    int userQuestRating = questJsonData.getJSONObject("quest").getInt("rating");
                    userInfo.setUserRatingInQuest(userQuestRating);
                    task = questJsonData.getString("task");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case "wait_for_tasks":
                questStatus = 5;
                textOnQuestButtonInmainScreen.setText(R.string.waitQuestTask);
                break;
            case "finished_wait_for_award":
                questStatus = 6;
                textOnQuestButtonInmainScreen.setText(R.string.waitAwards);
                break;
            case "finished_awarded":
                questStatus = 7;
                textOnQuestButtonInmainScreen.setText(R.string.seeQuestResult);
                break;
            default:
                questCircleFrameLayout.setVisibility(View.INVISIBLE);
                break;
        }

        CircularImageView questButtonInMainSrceen = (CircularImageView) mView.findViewById(R.id.QuestButtonInMainSrceen);
        aq.id(questButtonInMainSrceen).image(image_url);
        questButtonInMainSrceen.getLayoutParams().height = metricsB.widthPixels / 2 - span;
        questButtonInMainSrceen.getLayoutParams().width = metricsB.widthPixels / 2 - span;
        // The task is copied into a final local for the listener. questStatus, by contrast, is
        // read when the button is clicked.
        final String questTask = task;
        questButtonInMainSrceen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each branch restarts FirstScreenSlidePagerActivity with a bundle, finishes the
                // current one and slides left. Codes 1, 3 and 7 open "questInfo" at item 2; 4
                // opens "questTask" with the task; 0, 2, 5 and 6 reopen "mainScreen" at item 3.
                Activity thisAct = (FirstScreenSlidePagerActivity) getActivity();
                Intent intent;
                Bundle b;
                switch (questStatus) {
                    case 1:
                    case 3:
                    case 7:
                        intent = new Intent(thisAct, FirstScreenSlidePagerActivity.class);
                        b = new Bundle();
                        b.putString("Screen", "questInfo");
                        b.putInt("num_pages", 3); //Number of pages
                        b.putInt("CurrentItem", 2);
                        intent.putExtras(b);
                        thisAct.startActivity(intent);
                        thisAct.finish();
                        thisAct.overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
                        break;
                    case 4:
                        intent = new Intent(thisAct, FirstScreenSlidePagerActivity.class);
                        b = new Bundle();
                        b.putString("Screen", "questTask");
                        b.putInt("num_pages", 3); //Number of pages
                        b.putInt("CurrentItem", 2);
                        b.putString("task", questTask);
                        intent.putExtras(b);
                        thisAct.startActivity(intent);
                        thisAct.finish();
                        thisAct.overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
                        break;
                    default:
                        intent = new Intent(thisAct, FirstScreenSlidePagerActivity.class);
                        b = new Bundle();
                        b.putString("Screen", "mainScreen");
                        b.putInt("num_pages", 3); //Number of pages
                        b.putInt("CurrentItem", 3);
                        intent.putExtras(b);
                        thisAct.startActivity(intent);
                        thisAct.finish();
                        thisAct.overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
                        break;
                }

            }
        });

    }

    /**
     * One task class serves four request kinds. The caller sets the kind with setRequesType and
     * adds parameters with setParametr before execute, and the kind decides both the HTTP method
     * and how onPostExecute routes the reply.
     */
    private class GetQuestsStatus extends AsyncTask<String, String, String> {

        private String typeRequest = "GET";
        private List<NameValuePair> userParams = new ArrayList<>();
        private ParseJson parseJson;

        @Override
        public void onPreExecute() {
            parseJson = new ParseJson();
        }

        /**
         * Parameters are appended in call order and never replaced, so each task instance carries
         * its own list.
         */
        public void setParametr(BasicNameValuePair param) {
            userParams.add(param);
        }

        public void setRequesType(String type) {
            typeRequest = type;
        }

        protected String doInBackground(String... args) {
            JSONObject jsonObject = null;
            switch (typeRequest) {
                case "GET":
                case "GETACHIEVE":
                    jsonObject = parseJson.makeHttpRequest(args[0], userParams);
                    break;
                case "POST":
                case "POSTACHIEVE":
                    jsonObject = parseJson.makePostRequest(args[0], userParams);
                    break;
            }
            // A null result, or an unknown request type, becomes an empty string; parsing it in
            // onPostExecute throws JSONException, which is printed, and nothing else happens.
            return jsonObject == null ? "" : jsonObject.toString();
        }

        // регистрация пользователя на втором сервере
        private void PostUserDataOnServer(String type) {
            // Registers the user with city, timezone offset, id, client token, names, login and
            // email. The type passed in, POST or POSTACHIEVE, makes onPostExecute go on to the
            // quest status or to the achievements after a successful reply.
            if (commonFunct.isConnectingToInternet()) {
                GetQuestsStatus getQuestsStatus = new GetQuestsStatus();
                getQuestsStatus.setRequesType(type);
                getQuestsStatus.setParametr(new BasicNameValuePair("city_id", userInfo.getCity()));
                getQuestsStatus.setParametr(new BasicNameValuePair("timezone_offset", "+3"));
                getQuestsStatus.setParametr(new BasicNameValuePair("user_id", userInfo.getUserId()));
                getQuestsStatus.setParametr(new BasicNameValuePair("global_client_token", "YOUR_GLOBAL_CLIENT_TOKEN"));
                getQuestsStatus.setParametr(new BasicNameValuePair("nick", userInfo.getNickName()));
                getQuestsStatus.setParametr(new BasicNameValuePair("last_name", userInfo.getLastName()));
                getQuestsStatus.setParametr(new BasicNameValuePair("first_name", userInfo.getFirstName()));
                getQuestsStatus.setParametr(new BasicNameValuePair("login", userInfo.getLogin()));
                getQuestsStatus.setParametr(new BasicNameValuePair("email", userInfo.getEmail()));
                getQuestsStatus.execute(Constants.SECOND_IP_ADDRESS + "/api/v1/users");
            } else {
                commonFunct.causeNoInternetDialog();
            }
        }

        /**
         * GET or GETACHIEVE replies with status 200 or 500 whose first error code is 5 start a
         * registration. A 200 without errors draws the quest button or fetches achievements. A 200
         * to a registration repeats the matching step. For example, a GET answered by error 5
         * leads to a POST, whose 200 leads to a new GET and then to handlingQuestStatus. Other
         * status codes are ignored.
         */
        public void onPostExecute(String answer) {
            try {
                JSONObject response = new JSONObject(answer).getJSONObject("response");
                int status = response.getInt("status");
                if (typeRequest.equals("GET")) {
                    switch (status) {
                        case 200:
                            if (response.has("errors")) {
                                if (response.getJSONArray("errors").getInt(0) == 5) {
                                    PostUserDataOnServer("POST");
                                }
                            } else {
                                // A "no_quests" status leaves the quest circle untouched.
                                if (!response.getJSONObject("data").getString("status").equals("no_quests")) {
                                    handlingQuestStatus(response.getJSONObject("data"));
                                }
                            }
                            break;
                        case 500:
                            if (response.has("errors")) {
                                if (response.getJSONArray("errors").getInt(0) == 5) {
                                    PostUserDataOnServer("POST");
                                }
                            }
                            break;
                    }
                }
                else if (typeRequest.equals("POST")) {
                    switch (status) {
                        case 200:
                            if (commonFunct.isConnectingToInternet()) {
                                GetQuestsStatus getQuestsStatus = new GetQuestsStatus();
                                getQuestsStatus.setRequesType("GET");
                                getQuestsStatus.setParametr(new BasicNameValuePair("user_id", userInfo.getUserId()));
                                getQuestsStatus.execute(Constants.SECOND_IP_ADDRESS + "/api/v1/status");
                            } else {
                                commonFunct.causeNoInternetDialog();
                            }
                            break;
                    }
                }
                else if (typeRequest.equals("GETACHIEVE")) {
                    switch (status) {
                        case 200:
                            if (response.has("errors")) {
                                if (response.getJSONArray("errors").getInt(0) == 5) {
                                    PostUserDataOnServer("POSTACHIEVE");
                                }
                            } else {

                                //проверка на достижения
                                UserAchievements userAchievenents = new UserAchievements(mContext);
                                    // The achievements are fetched with getAchieveCallback, which
                                    // then posts badges and rating.
                                    userAchievenents.getAchievementsFromServer(getAchieveCallback);

                            }
                            break;
                        case 500:
                            if (response.has("errors")) {
                                if (response.getJSONArray("errors").getInt(0) == 5) {
                                    PostUserDataOnServer("POSTACHIEVE");
                                }
                            }
                            break;
                    }
                }
                else if (typeRequest.equals("POSTACHIEVE")) {
                    switch (status) {
                        case 200:
                            if (commonFunct.isConnectingToInternet()) {

                                //проверка на достижения
                                UserAchievements userAchievenents = new UserAchievements(mContext);
                                userAchievenents.getAchievementsFromServer(getAchieveCallback);

                            } else {
                                commonFunct.causeNoInternetDialog();
                            }
                            break;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A total of zero or less sends nothing to the server.
     */
    private void checkAllAchievaments(UserAchievements userAch){

        int raiting = userAch.checkAllAchievements();
        if(raiting > 0){
            //забить рейтинг на сервер
            userInfo.addUserRating(addRatingCallback, raiting, curFragment);
        }
    }

    public void DialogType1Dismiss() {
        // Closing a type-1 dialog goes through CommonFunctions to the main 2x2 screen of the host
        // activity.
        commonFunct.goToMain2x2(curFragment.getActivity());
    }

    public void DialogType2Dismiss() {

    }

    /**
     * The shared failure dialog for the callbacks. If the fragment is no longer attached, the
     * exception is caught and no dialog appears.
     */
    private void errorDialog() {
        try {
            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
            MyDialogFragment myDialog = new MyDialogFragment();
            myDialog.setDialogParameters(mContext, mContext.getString(R.string.failInAlert), mContext.getString(R.string.ifErrorInAlert), 3);
            myDialog.setStyleBlack();
            myDialog.show(ft, "dialog");
        }
        catch (Throwable e){

        }
    }

    /**
     * Rebuilds the user data and updates rating and badge texts only when the values are not
     * empty, so empty values keep the previous text. The typeface is applied on every call. It
     * needs mView, so it works only after onCreateView.
     */
    public void UpdateReitingOnScreen() {
        try {
            userInfo = new PersonalData(mContext);
            TextView scoreText = (TextView) mView.findViewById(R.id.ScoreTextInAvatar);
            if (!userInfo.getRating().isEmpty()) {
                scoreText.setText(userInfo.getRating());
            }

            scoreText.setTypeface(commonFunct.customTypeFace1);

            TextView baidgNumber = (TextView) mView.findViewById(R.id.BaidgNumberInAvatar);
            if (!userInfo.getBadge().isEmpty()) {
                baidgNumber.setText(userInfo.getBadge());
            }
            baidgNumber.setTypeface(commonFunct.customTypeFace1);
        } catch (Throwable e) {

        }
    }

}
