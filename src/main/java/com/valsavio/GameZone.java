/*
 * A fragment that shows two horizontal rows, arcades and tools. Each row gets three placeholder
 * circles and then its feature buttons: the game in arcades, and the photo editor and augmented
 * reality in tools. Purchase state read through PersonalData decides whether the game and photo
 * editor buttons open their activities or start a purchase paid for with rating points. A purchase
 * goes through a chain of steps: buySomething calls the payment endpoint, asyncTaskAnswer deducts
 * the cost from the rating, addRatingCallback confirms it and refetches purchases, and
 * refreshPurchase stores them and redraws the buttons. A one-time tip overlay is also shown: a
 * blurred snapshot of the screen with a sharp copy of the game button on top.
 */
package com.valsavio;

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
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import interfaces.AsyncTaskAnswer;
import interfaces.DialogClickListener;
import interfaces.OneIntCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameZone extends Fragment implements DialogClickListener {

    private static final String Tag = "GameZone";
    /**
     * Filled from the default display in onCreateView; its width sets every button and row size,
     * and its full size sets the tip snapshot.
     */
    private final DisplayMetrics metricsB = new DisplayMetrics();
    private CommonFunctions commonFunct;
    private ImageView photoEditorButton;
    private ImageView gameIconButton;
    private ImageView arIconInGameZone;
    private LinearLayout mainConteinerInGZ;
    private LinearLayout arcadsScrollView;
    private LinearLayout toolsScrollView;
    private SharedPreferences mSettings;
    private PersonalData userInfo;
    private View mView;
    private Context mContext;
    /**
     * Holds this fragment so the anonymous listeners and callbacks can reach it and its activity.
     */
    private Fragment curFragment;
    private Display display;
    /**
     * Per-user preferences opened in prompt; the overlay's dismiss handler writes the "GZTip" flag
     * into them.
     */
    private SharedPreferences userTipInfo;
    /**
     * One fifth of the screen width, used for button edges and the overlay copy of the game
     * button; placeholders are a third of this.
     */
    private int buttonSize;
    /**
     * String resource id of the success message for the purchase in progress. Each click handler
     * sets it before buySomething, and addRatingCallback reads it once the rating deduction
     * succeeds.
     */
    private int curBuy;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        curFragment = this;

        mView = inflater.inflate(R.layout.gz, container, false);

        mContext = getActivity();

        display = getActivity().getWindowManager().getDefaultDisplay();
        display.getMetrics(metricsB);

        commonFunct = new CommonFunctions(mContext);

        userInfo = new PersonalData(mContext);
        // A 1080 px wide screen gives 216 px buttons and 72 px placeholders, and each row entry is
        // given 360 px (width / 3).
        buttonSize = metricsB.widthPixels / 5;

        // If the fresh PersonalData already has a game payment entry, purchases are refetched from
        // the server; otherwise the stored purchase list is parsed.
        if (userInfo.gamePayment != null) {
            userInfo.getUserPurchaseFromServer();
        } else {
            userInfo.parsePurchase();
        }

        curBuy = R.string.buyPhotoEditor;
        TextView title = (TextView) mView.findViewById(R.id.TextInTitle);
        title.setText(getString(R.string.gameZoneTitle));
        title.setVisibility(View.VISIBLE);
        title.setTypeface(commonFunct.customTypeFace1);

        TextView arcadsTitle = (TextView) mView.findViewById(R.id.gzArcadsTitle);
        arcadsTitle.setTypeface(commonFunct.customTypeFace1);

        TextView toolsTitle = (TextView) mView.findViewById(R.id.gzToolsTitle);
        toolsTitle.setTypeface(commonFunct.customTypeFace1);

        mainConteinerInGZ = (LinearLayout) mView.findViewById(R.id.mainConteinerInGZ);

        ImageView menuButton = (ImageView) mView.findViewById(R.id.LeftButtonInTitle);
        menuButton.setBackgroundResource(R.drawable.menubut);
        menuButton.setVisibility(View.VISIBLE);
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((FirstScreenSlidePagerActivity) getActivity()).setCurr(0);
            }
        });

        arcadsScrollView = (LinearLayout) mView.findViewById(R.id.arcadsScrollView);
        toolsScrollView = (LinearLayout) mView.findViewById(R.id.toolsScrollView);
        // Three placeholders go into each row before any real button is added. A single params
        // object is shared by all six placeholders.
        for (int i = 0; i < 3; i++) {
            LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(buttonSize / 3, buttonSize / 3);
            ImageView emptyCircle1 = new ImageView(mContext);
            emptyCircle1.setLayoutParams(parms);
            emptyCircle1.setBackgroundResource(R.drawable.empty_place);
            commonFunct.addViewInScrollView(arcadsScrollView, emptyCircle1, metricsB.widthPixels / 3);

            ImageView emptyCircle2 = new ImageView(mContext);
            emptyCircle2.setLayoutParams(parms);
            emptyCircle2.setBackgroundResource(R.drawable.empty_place);
            commonFunct.addViewInScrollView(toolsScrollView, emptyCircle2, metricsB.widthPixels / 3);
        }

        photoEditorButton = new ImageView(mContext);
        gameIconButton = new ImageView(mContext);
        arIconInGameZone = new ImageView(mContext);
        // Sets each button's icon and size from the current purchase state before the buttons are
        // wrapped and added to the rows.
        refreshButtons();

        photoEditorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null payment entry means no purchase data is known, so an error is shown
                // instead of a purchase offer.
                if (userInfo.photoPayment != null) {
                    if (userInfo.photoPayment.getHappened()) {
                        Intent intent = new Intent(getActivity(), PhotoEditor.class);
                        startActivity(intent);
                    } else {
                        curBuy = R.string.buyPhotoEditor;
                        // getPrice is passed as the rating cost that buySomething compares against
                        // the user's rating.
                        buySomething(userInfo.photoPayment.getPrice(), userInfo.photoPayment.getName());
                    }
                } else {
                    errorDialog();
                }
            }
        });
        commonFunct.addViewInScrollView(toolsScrollView,
                commonFunct.layoutWrapper(photoEditorButton, getString(R.string.discriptionPhotoeditor)),
                metricsB.widthPixels / 3);

        // The augmented reality button has no purchase check and always gets its active icon.
        commonFunct.changeButtonIcon(arIconInGameZone, R.drawable.ar_icon, R.drawable.ar_icon_pushed);
        arIconInGameZone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), AugmentedReality.class);
                startActivity(intent);

            }
        });
        commonFunct.addViewInScrollView(toolsScrollView,
                commonFunct.layoutWrapper(arIconInGameZone, getString(R.string.discriptionAugmentedReality)),
                metricsB.widthPixels / 3);

        gameIconButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (userInfo.gamePayment != null) {
                    if (userInfo.gamePayment.getHappened()) {
                        Intent intent = new Intent(getActivity(), GamePong.class);
                        startActivity(intent);
                    } else {
                        curBuy = R.string.buyGamePong;
                        buySomething(userInfo.gamePayment.getPrice(), userInfo.gamePayment.getName());
                    }
                } else {
                    errorDialog();
                }
            }
        });
        commonFunct.addViewInScrollView(arcadsScrollView,
                commonFunct.layoutWrapper(gameIconButton, getString(R.string.discriptionPong)),
                metricsB.widthPixels / 3);

        final Handler handler = new Handler();
        // Runs prompt 50 ms after the view is returned, once the view has had a chance to be laid
        // out; prompt draws the container and MakeBlur reads the game button's screen position.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                prompt();
            }
        }, 50);

        return mView;
    }

    // Shows the blurred tip overlay once per user
    private void prompt() {
        String userId = userInfo.getUserId();
        // An empty user id falls back to the preferences file name "nullUser", so users who are
        // not logged in share one tip flag.
        if (userId.equals("")) {
            userId = "nullUser";
        }
        userTipInfo = mContext.getSharedPreferences(userId, Context.MODE_PRIVATE);
        // The overlay is shown only while "GZTip" is absent; dismissing it saves that key.
        if (!userTipInfo.contains("GZTip")) {
            try {
                // A full-screen ARGB_8888 bitmap is large: 1080 x 1920 x 4 bytes is about 8.3 MB.
                // That is why Throwable, which includes OutOfMemoryError, is caught and the tip is
                // skipped.
                Bitmap b = Bitmap.createBitmap(metricsB.widthPixels, metricsB.heightPixels, Bitmap.Config.ARGB_8888);
                Canvas c = new Canvas(b);
                mainConteinerInGZ.draw(c);
                (new MakeBlur()).execute(b);
            } catch (Throwable e) {
                e.printStackTrace();
                Log.e(Tag, "Failed blur!");
            }
        }
    }

    @Override
    public void onResume() {
        // Runs again on every resume, so purchases made in other screens show up when the user
        // returns here.
        refreshButtons();
        super.onResume();
    }

    private void refreshButtons() {
        // Builds a new PersonalData and parses the stored purchases each time, replacing userInfo
        // for the click handlers as well.
        userInfo = new PersonalData(mContext);
        userInfo.parsePurchase();

        TextView gzRaitingText = (TextView) mView.findViewById(R.id.gzRaitingText);
        // The rating text is updated only when it is non-empty; otherwise the text already in the
        // layout remains.
        if (!userInfo.getRating().isEmpty()) {
            gzRaitingText.setText(userInfo.getRating());
        }
        gzRaitingText.setTypeface(commonFunct.customTypeFace1);

        if (userInfo.gamePayment != null) {
            if (userInfo.gamePayment.getHappened()) {
                commonFunct.changeButtonIcon(gameIconButton, R.drawable.game_icon_button, R.drawable.game_icon_button_pushed);
            } else {
                gameIconButton.setBackgroundResource(R.drawable.game_icon_button_blocked);
            }
        } else {
            gameIconButton.setBackgroundResource(R.drawable.game_icon_button_blocked);
        }

        if (userInfo.photoPayment != null) {
            if (userInfo.photoPayment.getHappened()) {
                commonFunct.changeButtonIcon(photoEditorButton, R.drawable.photoeditor_button, R.drawable.photoeditor_button_pushed);
            } else {
                photoEditorButton.setBackgroundResource(R.drawable.photoeditor_button_blocked);
            }
        } else {
            photoEditorButton.setBackgroundResource(R.drawable.photoeditor_button_blocked);
        }

        // Every call gives the three buttons a square buttonSize layout, centred in their
        // wrappers; the icon choices above are reapplied too.
        LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(buttonSize, buttonSize);
        parms.gravity = Gravity.CENTER;
        photoEditorButton.setLayoutParams(parms);
        gameIconButton.setLayoutParams(parms);
        arIconInGameZone.setLayoutParams(parms);
    }

    private void errorDialog() {
        FragmentTransaction ft = ((FragmentActivity) mContext).getSupportFragmentManager().beginTransaction();
        MyDialogFragment myDialog = new MyDialogFragment();
        myDialog.setDialogParameters(
                mContext,
                mContext.getString(R.string.failInAlert),
                mContext.getString(R.string.ifErrorInAlert), 3);
        myDialog.setStyleBlack();
        myDialog.show(ft, "dialog");
    }

    private void buySomething(int raiting, String paymentName) {
        // The rating must be a decimal integer string, otherwise parseInt throws
        // NumberFormatException. The comparison is strict: a rating of 100 cannot buy an item
        // priced 100, but 101 can.
        if (Integer.parseInt(userInfo.getRating()) > raiting) {
            if (commonFunct.isConnectingToInternet()) {
                // Sends the user id and payment name to the payment endpoint; the reply goes to
                // asyncTaskAnswer.
                commonFunct.commonAsyncTask(asyncTaskAnswer, "POST",
                        Constants.SECOND_IP_ADDRESS + "/api/v1/payments/add_user_payment",
                        "user_id", userInfo.getUserId(), "payment_name", paymentName
                );
            } else {
                commonFunct.causeNoInternetDialog();
            }
        } else {
            FragmentTransaction ft = ((FragmentActivity) mContext).getSupportFragmentManager().beginTransaction();
            MyDialogFragment myDialog = new MyDialogFragment();
            myDialog.setDialogParameters(
                    mContext,
                    mContext.getString(R.string.failInAlert),
                    mContext.getString(R.string.enoughPoints), 3);
            myDialog.setStyleBlack();
            myDialog.show(ft, "dialog");
        }
    }

    AsyncTaskAnswer asyncTaskAnswer = new AsyncTaskAnswer() {
        @Override
        public void asyncTaskAnswer(String asynkAnswer) {
            // An empty string means no reply. Statuses other than 200 and parse errors are dropped
            // without any dialog.
            if (!asynkAnswer.equals("")) {
                try {
                    JSONObject servResponse = new JSONObject(asynkAnswer).getJSONObject("response");
                    switch (servResponse.getInt("status")) {
                        case 200:
                            // "data" holds the cost charged, and it is passed negated so the
                            // rating drops: data 50 gives -50.
                            int raiting = servResponse.getInt("data");
                            // On success addRatingCallback.call runs; on failure its error method
                            // runs.
                            userInfo.addUserRating(addRatingCallback, -raiting, curFragment);
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    OneIntCallback addRatingCallback = new OneIntCallback() {
        @Override
        public void call(int currentRating) {
            FragmentTransaction ft = ((FragmentActivity) mContext).getSupportFragmentManager().beginTransaction();
            MyDialogFragment myDialog = new MyDialogFragment();
            myDialog.setDialogParameters(
                    mContext,
                    mContext.getString(R.string.yeahInAlert),
                    mContext.getString(curBuy), 3);
            // Success uses the yellow style, while failures in this fragment use the black one.
            myDialog.setStyleYellow();
            myDialog.show(ft, "dialog");
            // Refetches purchases so refreshPurchase can switch the bought button from blocked to
            // active.
            getUserPurchaseFromServer();

        }

        @Override
        public void error() {
            errorDialog();
        }
    };

    AsyncTaskAnswer refreshPurchase = new AsyncTaskAnswer() {
        @Override
        public void asyncTaskAnswer(String asynkAnswer) {
            if (!asynkAnswer.equals("")) {
                try {
                    JSONObject servResponse = new JSONObject(asynkAnswer).getJSONObject("response");
                    switch (servResponse.getInt("status")) {
                        case 200:
                            // Stores the server's purchase array as a JSON string under
                            // "userPurchase" in "mysettings", which parsePurchase then reads back.
                            JSONArray data = servResponse.getJSONArray("data");
                            mSettings = mContext.getSharedPreferences("mysettings", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = mSettings.edit();
                            editor.putString("userPurchase", data.toString());
                            editor.apply();
                            userInfo = new PersonalData(mContext);
                            userInfo.parsePurchase();
                            // Redraws the button icons from the purchases just saved.
                            refreshButtons();
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    public void getUserPurchaseFromServer() {
        CommonFunctions commonFunct = new CommonFunctions(mContext);
        commonFunct.commonAsyncTask(refreshPurchase, "GET",
                Constants.SECOND_IP_ADDRESS + "/api/v1/payments/get_user_payments",
                "user_id", userInfo.getUserId()
        );
    }

    @Override
    public void DialogType1Dismiss() {
        // Called when a type-1 dialog is dismissed; it goes to the main 2x2 screen through the
        // activity hosting this fragment.
        commonFunct.goToMain2x2(curFragment.getActivity());
    }

    @Override
    public void DialogType2Dismiss() {
    }

    /**
     * Builds the tip overlay. Layout work happens on the UI thread, the blur runs on a worker
     * thread, and the result is shown back on the UI thread.
     */
    private class MakeBlur extends AsyncTask<Bitmap, Integer, Bitmap> {
        private RelativeLayout layoutForBlureInGZ;
        private ImageView viewForBlureInGZ;

        @Override
        protected void onPreExecute() {
            Rect rectangle = new Rect();
            Window window = getActivity().getWindow();
            window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
            // The top of the visible frame gives the status bar height in pixels.
            int statusBarHeight = rectangle.top;

            layoutForBlureInGZ = (RelativeLayout) mView.findViewById(R.id.layoutForBlureInGZ);
            // The overlay is kept invisible while the blur runs and is made visible in
            // onPostExecute.
            layoutForBlureInGZ.setVisibility(View.INVISIBLE);
            viewForBlureInGZ = (ImageView) mView.findViewById(R.id.viewForBlureInGZ);
            viewForBlureInGZ.setScaleType(ImageView.ScaleType.CENTER_CROP);
            RelativeLayout layoutForTipTextInGZ = (RelativeLayout) mView.findViewById(R.id.layoutForTipTextInGZ);

            ImageView pictureButtonInGZ = (ImageView) mView.findViewById(R.id.pictureButtonInGZ);
            RelativeLayout.LayoutParams relParam = (RelativeLayout.LayoutParams) pictureButtonInGZ.getLayoutParams();
            int[] buttonLocation = new int[2];
            gameIconButton.getLocationOnScreen(buttonLocation);
            relParam.width = buttonSize;
            relParam.height = buttonSize;
            // getLocationOnScreen counts from the top of the screen while the overlay starts below
            // the status bar, so subtracting the bar height lines the copy up with the real
            // button. A button at y = 600 with a 72 px status bar gives a top margin of 528.
            relParam.topMargin = buttonLocation[1] - statusBarHeight;
            relParam.leftMargin = buttonLocation[0];
            pictureButtonInGZ.setLayoutParams(relParam);

            Bitmap bMap = Bitmap.createBitmap(buttonSize, buttonSize, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(bMap);
            // Draws the live game button into a bitmap so the overlay shows a sharp copy above the
            // blurred background.
            gameIconButton.draw(c);
            pictureButtonInGZ.setImageBitmap(bMap);

            RelativeLayout.LayoutParams tipTextParam = (RelativeLayout.LayoutParams) layoutForTipTextInGZ.getLayoutParams();
            // The tip text box takes three quarters of the screen width, 810 px on a 1080 px
            // screen.
            tipTextParam.width = metricsB.widthPixels * 3 / 4;
            layoutForTipTextInGZ.setLayoutParams(tipTextParam);

            TextView tipTextInGZ = (TextView) mView.findViewById(R.id.tipTextInGZ);
            tipTextInGZ.setTypeface(commonFunct.customTypeFace1);
        }

        @Override
        protected Bitmap doInBackground(Bitmap... b) {
            // Blurs the screen snapshot passed to execute, with 40 as the blur amount, off the UI
            // thread.
            return myBlur.fastblur(mContext, b[0], 40);
        }

        @Override
        public void onPostExecute(Bitmap answer) {
            viewForBlureInGZ.setImageBitmap(answer);
            final Handler handler = new Handler();
            // The dismiss listener is attached only after 1000 ms, so taps in the overlay's first
            // second do not close it.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    layoutForBlureInGZ.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            layoutForBlureInGZ.setVisibility(View.GONE);
                            // Saves "GZTip" so prompt skips the overlay on later visits by this
                            // user.
                            commonFunct.saveInShared(userTipInfo, "GZTip");
                        }
                    });
                }
            }, 1000);
            layoutForBlureInGZ.setVisibility(View.VISIBLE);
        }
    }

}
