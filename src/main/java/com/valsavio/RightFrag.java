/*
 * Runs the right-hand page: a quest card filled from a cached server response, two rows of tool
 * and arcade icons with placeholder circles, and a blurred tip overlay shown when the tip has not
 * yet been recorded for the user. onCreateView inflates the layout, builds the icon views and
 * placeholders, then reads "questResponce" and "currentServerDate" from "mysettings" and passes
 * them through checkQuestStatus to fill the card. onResume reloads purchase data and calls
 * addItemsButton, which attaches each allowed icon once; a long press removes an icon through
 * deleteButton, which marks it in "mysettings" and asks the host activity to refresh. Attaching
 * the AR icon leads to prompt and MakeBlur1, which step through two tips and record "RFragTip" in
 * a per-user preferences file. onDestroyView drops the view and stops the countdown and delayed
 * refreshes.
 */
package com.valsavio;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;

import interfaces.DialogClickListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class RightFrag extends Fragment implements DialogClickListener {
    private static final String mTag = "RightFrag";
    private Display display;
    /**
     * Filled once in onCreateView; widthPixels sets the icon size, the spacing passed to
     * addViewInScrollView and the size of the screen capture that gets blurred.
     */
    private DisplayMetrics metricsB;
    private Fragment curFragment;
    private LinearLayout mainConteinerInRFrag, arcadsScrollView, toolsScrollView;
    private RelativeLayout layoutForBlureInRFrag, layoutForTipTextInRFrag;
    private Context mContext;
    private ImageView gameIcon, photoEditor, arIconInGameZone, questDescriptionInRightFrag;
    /**
     * One fifth of the screen width, so on a 1080 px wide screen icons are 216 px squares and
     * placeholder circles are 72 px.
     */
    private int buttonSize;
    /**
     * Posts the delayed refresh from deleteButton; onDestroyView removes its pending callbacks so
     * the refresh cannot run after the view is gone.
     */
    private Handler callOnResume = new Handler();
    /**
     * Guard addItemsButton, which runs on every onResume, from attaching the same ImageView twice;
     * each long press clears its flag as the icon is deleted.
     */
    private boolean gamePongIconAdded = false, photoEditorIconAdded = false, arIconAdded = false;
    private PersonalData userInfo;
    /**
     * Pixel size of the display; screenWidth also folds the AR icon's x position in MakeBlur1 back
     * onto one screen width.
     */
    private int screenWidth = 0, screenHeight = 0;
    private View mView;
    private SharedPreferences mSettings;
    private Toast   toast;
    private AQuery aq;
    private CommonFunctions commonFunct;
    /**
     * Shared by every quest state that shows a countdown; it is stopped before each restart and in
     * onDestroyView.
     */
    private MyCountDownTimer mCountDownQuestTimer = null;
    /**
     * Per-user preferences opened in prompt; the tip's last tap writes "RFragTip" into it, so
     * prompt must have run before that tap.
     */
    private SharedPreferences userTipInfo;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // инитим наш вью
        curFragment = this;
        mView = inflater.inflate(R.layout.right_frag, null);
        aq = new AQuery(mView);
        //  инитим наш контекст
        mContext = container.getContext();
        commonFunct = new CommonFunctions(mContext);
        mCountDownQuestTimer = new MyCountDownTimer(mContext);
        //  инитим параметры экрана
        userInfo = new PersonalData(mContext);
        // userInfo is built again in onResume before addItemsButton reads its payment fields.
        userInfo.parsePurchase();
        metricsB = new DisplayMetrics();
        display = ((Activity) mContext).getWindowManager()
                .getDefaultDisplay();
        display.getMetrics(metricsB);
        screenWidth = metricsB.widthPixels;
        screenHeight = metricsB.heightPixels;
        // Example: widthPixels 1080 gives buttonSize 216.
        buttonSize = metricsB.widthPixels / 5;

        mainConteinerInRFrag = (LinearLayout) mView.findViewById(R.id.mainConteinerInRFrag);
        layoutForBlureInRFrag = (RelativeLayout) mView.findViewById(R.id.layoutForBlureInRFrag);

        questDescriptionInRightFrag = (ImageView) mView.findViewById(R.id.QuestDescriptionInRightFrag);

        TextView titleInRightFrag = (TextView) mView.findViewById(R.id.TitleInRightFrag);
        titleInRightFrag.setTypeface(commonFunct.customTypeFace1);
        TextView arcadeTextInRightFrag = (TextView) mView.findViewById(R.id.ArcadeTitleInRightFrag);
        arcadeTextInRightFrag.setTypeface(commonFunct.customTypeFace1);
        TextView toolsTextInRightFrag = (TextView) mView.findViewById(R.id.ToolsTitleInRightFrag);
        toolsTextInRightFrag.setTypeface(commonFunct.customTypeFace1);
        TextView questNameInRightFrag = (TextView) mView.findViewById(R.id.QuestNameInRightFrag);
        questNameInRightFrag.setTypeface(commonFunct.customTypeFace1);
        questNameInRightFrag.setText(R.string.questLoading);

        layoutForTipTextInRFrag = (RelativeLayout) mView.findViewById(R.id.layoutForTipTextInRFrag);
        RelativeLayout.LayoutParams relParam = (RelativeLayout.LayoutParams) layoutForTipTextInRFrag.getLayoutParams();
        // The tip text area takes three quarters of the screen width, e.g. 810 px on a 1080 px
        // screen.
        relParam.width = screenWidth * 3 / 4;
        layoutForTipTextInRFrag.setLayoutParams(relParam);

        // initButtons must come first because it looks up the two scroll rows that addEmptyCircle
        // fills; any failure in either is only logged and the view is still returned.
        try {
            initButtons();
            addEmptyCircle();
        }
        catch (Throwable e){
            e.printStackTrace();
            Log.e(mTag, "Error in initButtons void or addEmptyCircle void");
        }

        mSettings = mContext.getSharedPreferences("mysettings", Context.MODE_PRIVATE);
        String questResponce = mSettings.getString("questResponce", "");
        // An empty string means nothing is cached, and the card keeps its "loading" text.
        if (!questResponce.equals("")) {
            String currDate = mSettings.getString("currentServerDate", "");
            JSONObject jObj;
            try {
                jObj = new JSONObject(questResponce);
                // currDate may be empty; checkQuestStatus then falls back to the device clock.
                checkQuestStatus(jObj, currDate);
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // From here on mContext is the application context, which prompt uses to open the
            // per-user preferences; any Throwable here, including a null getActivity, is swallowed
            // and no icons are added.
            this.mContext = this.getActivity().getApplicationContext();
            userInfo = new PersonalData(mContext);
            userInfo.parsePurchase();
            addItemsButton();
        }
        catch (Throwable th) {
        }
    }


    /**
     * Shrinks and fades v over 700 ms, then writes 1 under itemName so addItemsButton's "<= 0"
     * test keeps the icon out from now on, removes v from layoutName, and has the host switch with
     * setCurr(1) and, 700 ms later, callOnResume(2). getActivity must be a
     * FirstScreenSlidePagerActivity or the casts fail.
     */
    public void deleteButton(final View v, final String itemName, final LinearLayout layoutName) {
        v.animate().setDuration(700L).scaleX(0.01f).scaleY(0.01f).alpha(0f).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // помечаем элемент в настройках как удалённый и убираем его из списка
                mSettings = mContext.getSharedPreferences("mysettings", Context.MODE_PRIVATE);
                SharedPreferences.Editor ed = mSettings.edit();
                ed.putInt(itemName, 1);
                ed.apply();
                commonFunct.deleteViewInScrollView(layoutName, v);
                ((FirstScreenSlidePagerActivity) getActivity()).setCurr(1);
                // Posted through callOnResume rather than a new Handler so that onDestroyView can
                // cancel it.
                callOnResume.postDelayed(new Runnable() {
                    public void run() {
                        ((FirstScreenSlidePagerActivity) getActivity()).callOnResume(2);
                    }
                }, 700L);
                // The view keeps this listener on its animator; without clearing it, a later
                // addAnimationEmergence on the same view would run this deletion again when its
                // animation ends.
                v.animate().setListener(null);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }
        });
    }

    /**
     * Builds the three icon views only once; addItemsButton attaches them later. mView and
     * mContext must already be set.
     */
    private void initButtons() {
        arcadsScrollView = (LinearLayout) mView.findViewById(R.id.arcadsScrollView);
        toolsScrollView = (LinearLayout) mView.findViewById(R.id.toolsScrollView);
        /* создаём кнопки миниигр и тулз для игровой зоны */
        photoEditor = new ImageView(mContext);
        gameIcon = new ImageView(mContext);
        arIconInGameZone = new ImageView(mContext);
        photoEditor.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), PhotoEditor.class);
                startActivity(intent);
            }
        });
        photoEditor.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                // These keys are the same ones addItemsButton checks, so a deleted icon stays
                // hidden.
                deleteButton(v, "photoEditorInCenter", toolsScrollView);
                photoEditorIconAdded = false;
                return true;
            }
        });
        arIconInGameZone.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), AugmentedReality.class);
                startActivity(intent);
            }
        });
        arIconInGameZone.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                deleteButton(v, "arIconInCenter", toolsScrollView);
                arIconAdded = false;
                return true;
            }
        });
        gameIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), GamePong.class);
                startActivity(intent);
            }
        });
        gameIcon.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                deleteButton(v, "gamePongIconInCenter", arcadsScrollView);
                gamePongIconAdded = false;
                return true;
            }
        });

        // Each icon is paired with a normal and a pushed drawable.
        commonFunct.changeButtonIcon(photoEditor, R.drawable.photoeditor_button, R.drawable.photoeditor_button_pushed);
        commonFunct.changeButtonIcon(arIconInGameZone, R.drawable.ar_icon, R.drawable.ar_icon_pushed);
        commonFunct.changeButtonIcon(gameIcon, R.drawable.game_icon_button, R.drawable.game_icon_button_pushed);

        // One LayoutParams instance is shared by all three icons, so all are buttonSize squares.
        LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(buttonSize, buttonSize);
        photoEditor.setLayoutParams(parms);
        gameIcon.setLayoutParams(parms);
        arIconInGameZone.setLayoutParams(parms);
    }


    /**
     * Adds three placeholder circles to each row; with buttonSize 216 each circle is 72 px, and
     * every call passes one third of the screen width as spacing.
     */
    private void addEmptyCircle() {
        for (int i = 0; i < 3; i++) {
            // A new params object is made each pass and shared by that pass's two circles.
            LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(buttonSize/3, buttonSize/3);
            ImageView emptyCircle1 = new ImageView(mContext);
            emptyCircle1.setLayoutParams(parms);
            emptyCircle1.setBackgroundResource(R.drawable.empty_place);
            commonFunct.addViewInScrollView(arcadsScrollView, emptyCircle1, (metricsB.widthPixels / 3));

            ImageView emptyCircle2 = new ImageView(mContext);
            emptyCircle2.setLayoutParams(parms);
            emptyCircle2.setBackgroundResource(R.drawable.empty_place);
            commonFunct.addViewInScrollView(toolsScrollView, emptyCircle2, (metricsB.widthPixels / 3));
        }
        mSettings = mContext.getSharedPreferences("mysettings", Context.MODE_PRIVATE);
    }

    /**
     * Reads each icon's key in "mysettings": missing or 0 means show, -1 means show with the
     * grow-in animation, and a positive value, such as the 1 written by deleteButton, means hide.
     * After attaching, the key is reset to 0 so the animation plays once. The photo editor and
     * game need a payment whose getHappened is true; the AR icon has no payment test.
     */
    private void addItemsButton() {
        mSettings = mContext.getSharedPreferences("mysettings", 0);
        if ((userInfo.photoPayment != null)
                && (mSettings.getInt("photoEditorInCenter", 0) <= 0)
                && (userInfo.photoPayment.getHappened())
                && (!photoEditorIconAdded)
                ) {
            photoEditor.setId(111);
            commonFunct.addViewInScrollView(toolsScrollView, photoEditor, (metricsB.widthPixels / 3));
            photoEditorIconAdded = true;
            // This read must come before the reset to 0 below, or the -1 case could never be seen.
            if (mSettings.getInt("photoEditorInCenter", 0) == -1) {
                addAnimationEmergence(photoEditor);
            }
            SharedPreferences.Editor ed = mSettings.edit();
            ed.putInt("photoEditorInCenter", 0);
            ed.apply();
        }

        if ((userInfo.gamePayment != null)
                && (mSettings.getInt("gamePongIconInCenter", 0) <= 0)
                && (userInfo.gamePayment.getHappened())
                && (!gamePongIconAdded)
                ) {
            gameIcon.setId(222);
            commonFunct.addViewInScrollView(arcadsScrollView, gameIcon, (metricsB.widthPixels / 3));
            gamePongIconAdded = true;
            if (mSettings.getInt("gamePongIconInCenter", 0) == -1) {
                addAnimationEmergence(gameIcon);
            }
            SharedPreferences.Editor ed = mSettings.edit();
            ed.putInt("gamePongIconInCenter", 0);
            ed.apply();
        }

        // The AR icon only depends on its key and flag, so on a fresh install it is attached on
        // the first onResume.
        if ((mSettings.getInt("arIconInCenter", 0) <= 0)
                && (!arIconAdded)
                ) {
            arIconInGameZone.setId(333);
            commonFunct.addViewInScrollView(toolsScrollView, arIconInGameZone, (metricsB.widthPixels / 3));
            arIconAdded = true;
            if (mSettings.getInt("arIconInCenter", 0) == -1) {
                addAnimationEmergence(arIconInGameZone);
            }
            SharedPreferences.Editor ed = mSettings.edit();
            ed.putInt("arIconInCenter", 0);
            ed.apply();
            // prompt runs only on the call that attaches the AR icon, 50 ms later on the main
            // thread; MakeBlur1 then reads that icon's screen position.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    prompt();
                }
            }, 50);
        }


    }

    /**
     * An empty user id maps to the file name "nullUser", so tips are still tracked without an
     * account.
     */
    private void prompt() {
        String userId = userInfo.getUserId();
        if (userId.equals("")) {
            userId = "nullUser";
        }
        // подключаем к своему кастом файлу с данными
        userTipInfo = mContext.getSharedPreferences(userId, Context.MODE_PRIVATE);
        // A recorded "RFragTip" means the tip was already dismissed, and nothing is shown.
        if (!userTipInfo.contains("RFragTip")) {
            // обрабатываем блюр
            try {
                // A full-screen ARGB_8888 capture takes 4 bytes per pixel, about 8.3 MB at
                // 1080x1920; any Throwable, including running out of memory, is logged and the tip
                // is skipped.
                Bitmap b = Bitmap.createBitmap(metricsB.widthPixels, metricsB.heightPixels, Bitmap.Config.ARGB_8888);
                Canvas c = new Canvas(b);
                mainConteinerInRFrag.draw(c);
                // The blur runs off the main thread; MakeBlur1 positions the views first and shows
                // the result afterwards.
                new MakeBlur1().execute(b);
            } catch (Throwable error) {
                error.printStackTrace();
                Log.e(mTag, "Failed blur!!");
            }
        }
    }

    /**
     * Second tip step: moves the highlight frame over the quest card, fills it with a snapshot of
     * questInfoInRFrag and sets the second tip text.
     */
    private void changeBlureParam() {
        Rect rectangle = new Rect();
        Window window = getActivity().getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
        // The visible frame's top is the status bar height; screen y values include it, while the
        // overlay's margins do not.
        int statusBarHeight = rectangle.top;

        TextView tipTextInRFrag = (TextView) mView.findViewById(R.id.tipTextInRFrag);
        tipTextInRFrag.setText(getResources().getString(R.string.tipTwoInRFrag));

        // меняем настройки для подсказки 2
        ImageView pictureButtonInRFrag = (ImageView) mView.findViewById(R.id.pictureButtonInRFrag);
        RelativeLayout.LayoutParams relParam = (RelativeLayout.LayoutParams) pictureButtonInRFrag.getLayoutParams();

        // Screen position of the quest card, read after layout; cardLocation[0] is x and
        // cardLocation[1] is y in screen coordinates, which still include the status bar.
        int cardLocation[] = new int[2];
        questDescriptionInRightFrag.getLocationOnScreen(cardLocation);

        int w = questDescriptionInRightFrag.getWidth();
        int h = questDescriptionInRightFrag.getHeight();

        relParam.width = w;
        relParam.height = h;
        // Example: the card at screen y 600 with a 72 px status bar gives topMargin 528.
        relParam.topMargin = (cardLocation[1] - statusBarHeight);
        relParam.leftMargin = cardLocation[0];

        // Generate a screenshot bitmap of the view you want to include in the background.
        RelativeLayout questInfoInRFrag = (RelativeLayout) mView.findViewById(R.id.questInfoInRFrag);
        // The card must already be laid out, because createBitmap rejects a zero width or height.
        Bitmap bMap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bMap);
        questInfoInRFrag.draw(c);
        pictureButtonInRFrag.setImageBitmap(bMap);

        RelativeLayout.LayoutParams tipTextParam = (RelativeLayout.LayoutParams) layoutForTipTextInRFrag.getLayoutParams();
        // Same rule as in MakeBlur1: with the card top at 528 the margin is 30 - 528 = -498.
        tipTextParam.bottomMargin = 30 - (cardLocation[1] - statusBarHeight);
        tipTextParam.addRule(RelativeLayout.ABOVE, pictureButtonInRFrag.getId());
        layoutForTipTextInRFrag.setLayoutParams(tipTextParam);
    }

    //
//   ЭФФЕКТ -- ПОЯВЛЕНИЯ ИКОНКИ В ИГРОВОЙ ЗОНЕ
    //
    private void addAnimationEmergence(View v) {
        // Starts at 1% scale and fully transparent, then grows back over 700 ms, the same length
        // as deleteButton's shrink.
        v.setScaleX(0.01f);
        v.setScaleY(0.01f);
        v.setAlpha(0f);
        v.animate().setDuration(700L).scaleX(1).scaleY(1).alpha(1);
    }


    /**
     * Uses mView, so it may only be called between onCreateView and onDestroyView.
     */
    public void noQuest() {
        TextView questNameInRightFrag = (TextView) mView.findViewById(R.id.QuestNameInRightFrag);
        questNameInRightFrag.setText(R.string.noQuests);
    }

    //  Блюрим снимок экрана в фоне и показываем поверх него подсказки
    private class MakeBlur1 extends AsyncTask<Bitmap, Integer, Bitmap> {
        /**
         * Full-screen image that shows the blurred capture and takes the tip taps.
         */
        private ImageView viewForBlureInRFrag;

        /**
         * Runs on the main thread before the blur: frames the AR icon and places the tip text
         * above it.
         */
        @Override
        protected void onPreExecute() {
            Rect rectangle = new Rect();
            Window window = getActivity().getWindow();
            window.getDecorView().getWindowVisibleDisplayFrame(rectangle);

            int statusBarHeight = rectangle.top;
            viewForBlureInRFrag = (ImageView) mView.findViewById(R.id.viewForBlureInRFrag);
            viewForBlureInRFrag.setScaleType(ImageView.ScaleType.CENTER_CROP);

            ImageView pictureButtonInRFrag = (ImageView) mView.findViewById(R.id.pictureButtonInRFrag);
            RelativeLayout.LayoutParams relParam = (RelativeLayout.LayoutParams) pictureButtonInRFrag.getLayoutParams();

            int iconLocation[] = new int[2];
            arIconInGameZone.getLocationOnScreen(iconLocation);

            relParam.width = buttonSize;
            relParam.height = buttonSize;
            relParam.topMargin = iconLocation[1] - statusBarHeight;
            // Example: on a 1080 px screen an icon at x 1300 gets leftMargin 220; an x of 1080 or
            // less is used as is.
            if (iconLocation[0] > screenWidth)
                relParam.leftMargin = iconLocation[0] - screenWidth;
            else
                relParam.leftMargin = iconLocation[0];
            pictureButtonInRFrag.setLayoutParams(relParam);

            relParam = (RelativeLayout.LayoutParams) layoutForTipTextInRFrag.getLayoutParams();
            // The text box sits above the frame; an icon top of 400 below the status bar gives 30
            // - 400 = -370.
            relParam.bottomMargin = 30 - (iconLocation[1] - statusBarHeight);
            relParam.addRule(RelativeLayout.ABOVE, pictureButtonInRFrag.getId());
            layoutForTipTextInRFrag.setLayoutParams(relParam);

            TextView tipTextInRFrag = (TextView) mView.findViewById(R.id.tipTextInRFrag);
            tipTextInRFrag.setTypeface(commonFunct.customTypeFace1);
            layoutForBlureInRFrag.setClickable(false);
        }

        @Override
        protected Bitmap doInBackground(Bitmap... b) {
            // Blurs the capture with radius 40 on the background thread; mContext is the one set
            // when the task ran.
            return myBlur.fastblur(mContext, b[0], 40);

        }

        /**
         * Shows the blurred capture and wires two taps: the first calls changeBlureParam and swaps
         * in a listener whose tap hides the overlay and saves "RFragTip", so prompt skips the tip
         * later. Each step ignores taps for its first 1000 ms.
         */
        @Override
        public void onPostExecute(Bitmap answer) {
            viewForBlureInRFrag.setImageBitmap(answer);
            viewForBlureInRFrag.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    changeBlureParam();

                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            viewForBlureInRFrag.setClickable(true);
                        }
                    }, 1000);

                    // Setting a click listener makes the view clickable again, so
                    // setClickable(false) has to follow it, as it does below.
                    viewForBlureInRFrag.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            layoutForBlureInRFrag.setVisibility(View.GONE);
                            commonFunct.saveInShared(userTipInfo, "RFragTip");
                        }
                    });

                    viewForBlureInRFrag.setClickable(false);
                }
            });
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    viewForBlureInRFrag.setClickable(true);
                }
            }, 1000);
            // Must come after setOnClickListener above, for the same reason; the posted runnable
            // re-enables taps after 1000 ms.
            viewForBlureInRFrag.setClickable(false);
            layoutForBlureInRFrag.setVisibility(View.VISIBLE);
        }
    }

    //
// разбираем серверное время и обновляем описание квеста
//
    public void checkQuestStatus(JSONObject jObj, String currDate) {
        // Starts as the device time and is replaced only if currDate parses; an empty or malformed
        // date keeps the device time.
        Calendar currentTime = Calendar.getInstance();
        try {
            // The pattern has no zone, so the server date is read in the device's default time
            // zone.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", new Locale("ru"));
            currentTime.setTime(format.parse(currDate));
        }
        catch (Throwable th) {
            th.printStackTrace();
        }
        updateQuestDescriptionInRightFrag(jObj, currentTime);
    }

    //
// заполняем карточку квеста в зависимости от его статуса
//
    private void updateQuestDescriptionInRightFrag(final JSONObject questJsonData, Calendar currDate) {
        // Reads "status", "quest", "name" and "image_url" in order; the first missing one stops
        // the rest, and the card keeps defaults for what is left unread.
        ImageView questBackgroundInRightFrag = (ImageView) mView.findViewById(R.id.QuestBackgroundInRightFrag);
        TextView questNameInRightFrag = (TextView) mView.findViewById(R.id.QuestNameInRightFrag);
        TextView leftBeforeTheQuestStartRowInRightFrag = (TextView) mView.findViewById(R.id.LeftBeforeTheQuestStartRowInRightFrag);
        TextView countdownRowInRightFrag = (TextView) mView.findViewById(R.id.CountdownRowInRightFrag);
        leftBeforeTheQuestStartRowInRightFrag.setTypeface(commonFunct.customTypeFace1);
        countdownRowInRightFrag.setTypeface(commonFunct.customTypeFace1);

        JSONObject questData = new JSONObject();
        String questStatus = "", questName = null, image_url = null, questTask = "";
        try {
            questStatus = questJsonData.getString("status");
            questData = questJsonData.getJSONObject("quest");
            questName = questData.getString("name");
            image_url = questData.getString("image_url");
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        final String currQuestStatus = questStatus;
        // вносим полученные данные
        aq.id(questDescriptionInRightFrag).image(image_url);
        questNameInRightFrag.setText(questName);

        /// активируем дальше квест в зависимости от статуса
        TextView questRowInRightFrag = (TextView) mView.findViewById(R.id.QuestRowInRightFrag);
        questRowInRightFrag.setTypeface(commonFunct.customTypeFace1);
        // Stays 0 when a time field is missing or unparsable, so the countdown is then started
        // with 0.
        long timeDiff = 0;
        // Quest times need milliseconds and a numeric zone offset such as +0300, unlike the plain
        // server date in checkQuestStatus.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", new Locale("ru"));
        Calendar questStartTime = Calendar.getInstance();
        // A missing "status" leaves it empty, which matches no case; a missing "quest" leaves
        // questData empty, so its times do not parse.
        switch (questStatus) {
            case "future_quest_not_subscribed":
            case "future_quest_subscribed":
                questRowInRightFrag.setVisibility(View.VISIBLE);
                leftBeforeTheQuestStartRowInRightFrag.setVisibility(View.VISIBLE);
                countdownRowInRightFrag.setVisibility(View.VISIBLE);
                try {
                    String str = questData.getString("start_time");
                    questStartTime.setTime(format.parse(str));
                    // Example: a start 90 minutes after the server time gives 5,400,000 ms; a
                    // start already past gives a negative value.
                    timeDiff = questStartTime.getTimeInMillis() - currDate.getTimeInMillis();
                }
                catch (ParseException pe) {
                    pe.printStackTrace();
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
                // Stopping first keeps only one countdown writing to the row.
                mCountDownQuestTimer.stopTimer();
                mCountDownQuestTimer.countDownTimer(timeDiff, countdownRowInRightFrag);
                break;
            // This case and the next show a fixed message and hide the countdown instead of
            // reading a time.
            case "not_participating_in_current_quest":
                questRowInRightFrag.setVisibility(View.VISIBLE);
                leftBeforeTheQuestStartRowInRightFrag.setVisibility(View.VISIBLE);
                countdownRowInRightFrag.setVisibility(View.INVISIBLE);
                leftBeforeTheQuestStartRowInRightFrag.setText(R.string.questStartAcceptParticipationInRightFrag);
                break;
            case "participating_in_current_quest":
                questRowInRightFrag.setVisibility(View.VISIBLE);
                leftBeforeTheQuestStartRowInRightFrag.setVisibility(View.VISIBLE);
                countdownRowInRightFrag.setVisibility(View.INVISIBLE);
                leftBeforeTheQuestStartRowInRightFrag.setText(R.string.questStartClickForexecuteTaskInRightFrag);
                try {
                    // The task text is kept for the card's click, which passes it to the task
                    // screen.
                    questTask = questJsonData.getString("task");
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case "wait_for_tasks":
                questRowInRightFrag.setVisibility(View.VISIBLE);
                leftBeforeTheQuestStartRowInRightFrag.setVisibility(View.VISIBLE);
                leftBeforeTheQuestStartRowInRightFrag.setText(R.string.leftBeforeNextTaskRow);
                try {
                    // Unlike the other timed states, the next task's start is read from the "task"
                    // object as "starts_at".
                    JSONObject taskObj = questJsonData.getJSONObject("task");
                    String str = taskObj.getString("starts_at");
                    questStartTime.setTime(format.parse(str));
                    timeDiff = questStartTime.getTimeInMillis() - currDate.getTimeInMillis();
                }
                catch (ParseException pe) {
                    pe.printStackTrace();
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
                mCountDownQuestTimer.stopTimer();
                mCountDownQuestTimer.countDownTimer(timeDiff, countdownRowInRightFrag);
                countdownRowInRightFrag.setVisibility(View.VISIBLE);
                break;
            case "finished_wait_for_award":
                questRowInRightFrag.setVisibility(View.VISIBLE);
                leftBeforeTheQuestStartRowInRightFrag.setVisibility(View.VISIBLE);
                leftBeforeTheQuestStartRowInRightFrag.setText(R.string.leftBeforeAwardsRow);
                try {
                    // The award time is read from the "quest" object as "award_time".
                    JSONObject taskObj = questJsonData.getJSONObject("quest");
                    String str = taskObj.getString("award_time");
                    questStartTime.setTime(format.parse(str));
                    timeDiff = questStartTime.getTimeInMillis() - currDate.getTimeInMillis();
                }
                catch (ParseException pe) {
                    pe.printStackTrace();
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
                mCountDownQuestTimer.stopTimer();
                mCountDownQuestTimer.countDownTimer(timeDiff, countdownRowInRightFrag);
                countdownRowInRightFrag.setVisibility(View.VISIBLE);
                break;
            // Only the quest row is changed here; the other rows keep whatever visibility they
            // already had.
            case "finished_awarded":
                questRowInRightFrag.setText(R.string.seeQuestResult);
                questRowInRightFrag.setVisibility(View.VISIBLE);
                break;
        }
        final String task = questTask;

        // The listener uses the status captured at fill time. "participating_in_current_quest"
        // reopens the pager with Screen questTask, 3 pages, item 2 and the task; every other
        // status, including an empty one, opens questInfo with 1 page, item 1. Each path finishes
        // the current activity and then applies the slide transition.
        questBackgroundInRightFrag.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Fails with a ClassCastException if the host is not a
                // FirstScreenSlidePagerActivity.
                Activity thisAct = (FirstScreenSlidePagerActivity) getActivity();
                switch (currQuestStatus) {
                    case "participating_in_current_quest":
                        Intent intent = new Intent(thisAct, FirstScreenSlidePagerActivity.class);
                        Bundle b = new Bundle();
                        b.putString("Screen", "questTask");
                        b.putInt("num_pages", 3);
                        b.putInt("CurrentItem", 2);
                        b.putString("task", task);
                        intent.putExtras(b);
                        thisAct.startActivity(intent);
                        thisAct.finish();
                        thisAct.overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
                        break;
                    default:
                        Intent intentDefault = new Intent(thisAct, FirstScreenSlidePagerActivity.class);
                        Bundle bDefault = new Bundle();
                        bDefault.putString("Screen", "questInfo");
                        bDefault.putInt("num_pages", 1);
                        bDefault.putInt("CurrentItem", 1);
                        intentDefault.putExtras(bDefault);
                        thisAct.startActivity(intentDefault);
                        thisAct.finish();
                        thisAct.overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
                        break;
                }

            }
        });
    }

    //
// интерфейс диалогов
//
    @Override
    public void DialogType1Dismiss() {
    }

    /**
     * Both dialog callbacks do nothing in this fragment.
     */
    @Override
    public void DialogType2Dismiss() {
    }

    /**
     * Drops the view references, stops the quest countdown and cancels the refresh still pending
     * from deleteButton; the tip handlers are posted on other Handlers and are not removed here.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Set the view variable to null
        mView = null;
        aq = null;
        mCountDownQuestTimer.stopTimer();
        // Clear the message handler
        callOnResume.removeCallbacksAndMessages(null);
    }
}
