/*
 * Builds the central pager page as a zero-gravity JBox2D world. The user's avatar, three menu
 * buttons across the top, any unlocked app icons and a quest circle are all bodies, and their
 * views follow the simulation. The user drags them by touch, and a Handler loop steps the world
 * every 10 ms. After an intro animation the page takes a screenshot for a one-time blurred tip
 * overlay. It then asks the server for quest status and achievements; when the server answers with
 * error code 5 it registers the user and asks again. Quest data is cached in the "mysettings"
 * preferences so a later tap on the quest circle can open the right screen. Each body's index in
 * the world's lists is also its view's id, so creating and deleting objects must keep those lists
 * in step.
 */
package com.valsavio;

import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;

import interfaces.AsyncTaskAnswer;
import interfaces.DialogClickListener;
import interfaces.MySimpleCallback;
import interfaces.OneIntCallback;
import interfaces.TwoStringCallback;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.jbox2d.collision.AABB;
import org.jbox2d.collision.shapes.CircleDef;
import org.jbox2d.collision.shapes.PolygonDef;
import org.jbox2d.collision.shapes.ShapeDef;
import org.jbox2d.common.Vec2;
import org.jbox2d.dynamics.Body;
import org.jbox2d.dynamics.BodyDef;
import org.jbox2d.dynamics.World;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CenterFrag extends Fragment implements DialogClickListener{
    private static final String mTag = "CenterFrag";

    /**
     * Filled from the default display in onCreateView. screenWidth and screenHeight are read from
     * it, and nearly every view and body size on this page is derived from those two values.
     */
    private final DisplayMetrics mMetrics = new DisplayMetrics();
    private Display display;

    /**
     * Index into questStatusTexts of the status last handled by mHandlingQuestStatus, or -1 when
     * the server text matched no entry. It stays 0 until the first status arrives.
     * clickOnQuestButton switches on it.
     */
    private int questStatus = 0;

    private View mView;
    private PersonalData userInfo;
    private CommonFunctions commonFunct;

    private Context mContext;

    private FrameLayout mainFrameLayout;

    private RelativeLayout userAvatarView;
    private TextView baidgNumber;
    private TextView scoreText;
    private CircularImageView userPhoto;

    private Activity curActivity;

    private AQuery aq;
    private Fragment curFragment;

    /**
     * Full-screen snapshot of mainFrameLayout, taken during the intro. prompt and MakeMyBlur blur
     * it for the tip overlay, and onDestroy recycles it.
     */
    private Bitmap mainContainerScreenShot;

    private RelativeLayout layoutForBlureInCenter;
    private MyDialogFragment myDialog;

    private int screenHeight, screenWidth, span;


    private CenterFragPhysicsWorld myWorld;
    /**
     * Delay in milliseconds between posts of the update runnable. This is not the simulation step;
     * CenterFragPhysicsWorld has its own timeStep field that world.step uses.
     */
    private int timeStep = 10;//in milliseconds

    /**
     * Each delayed job has its own Handler, so onDestroy can clear every queue and no runnable
     * touches views after the fragment is gone.
     */
    private Handler  callOnResume = new Handler();
    private Handler  worldHandler = new Handler();
    private Handler  userAvatarAnimateHandler = new Handler();
    private Handler  serverRequestAndPromptHandler = new Handler();


    /**
     * mSettings is the shared "mysettings" file used for cached quest data, icon states and flags.
     * userTipInfo is a per-user file that is opened in prompt.
     */
    private SharedPreferences mSettings;
    private SharedPreferences.Editor editor;
    private SharedPreferences userTipInfo;

    /**
     * The three icon flags stop onResume from adding the same icon twice, and a long-press delete
     * clears them again. canMoveCircle blocks dragging while a deletion animation runs. canTouch
     * stops repeated taps on the quest circle from opening more than one screen.
     */
    private boolean     gamePongIconAdded       = false,
                        photoEditorIconAdded    = false,
                        arIconAdded             = false,
                        canMoveCircle           = true,
                        canTouch                = true;


    private int mAnimDuration = 1000;
    private boolean activityEnd = false;


    /**
     * Parallel to questStatusTexts, index by index, and holds the string resources shown under the
     * quest circle. Slot 1 holds 0 because that status shows the quest's own name instead of a
     * resource.
     */
    private int questStatusNames[]={R.string.noQuests
            ,0 // here is questName
            ,R.string.futureQuest
            ,R.string.questInProgress
            ,R.string.performsQuestTask
            ,R.string.waitQuestTask
            ,R.string.waitAwards
            ,R.string.seeQuestResult};

    /**
     * Server status strings in index order. For example, "participating_in_current_quest" is index
     * 4, which shows R.string.performsQuestTask and makes a quest tap open the task screen.
     */
    private String questStatusTexts[]={
        "no_quests","future_quest_not_subscribed","future_quest_subscribed","not_participating_in_current_quest","participating_in_current_quest",
        "wait_for_tasks","finished_wait_for_award","finished_awarded"};

    /**
     * Self-reposting game loop. Each run advances the world one step and schedules the next run
     * timeStep (10) ms later. The loop keeps going until onDestroy clears worldHandler's queue.
     */
    Runnable update = new Runnable() {
        @Override
        public void run(){
            myWorld.update();
            if(worldHandler != null) worldHandler.postDelayed(update,timeStep);
        }
    };


    /**
     * Builds the page in a fixed order. The world view comes first, then the avatar body (index
     * 0), then the three menu bodies (indices 1 to 3). The intro animation and the server requests
     * run later from delayed runnables.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        curFragment         =   this;

        mView               =   inflater.inflate(R.layout.my_2dbox, container, false);
        aq                  =   new AQuery(mView);
        mContext            =   container.getContext();
        curActivity         =   getActivity();
        commonFunct         =   new CommonFunctions(mContext);
        userInfo            =   new PersonalData(mContext);
        mSettings           =   mContext.getSharedPreferences("mysettings", Context.MODE_PRIVATE);
        editor              =   mSettings.edit();

        // Drops quest data cached by an earlier session, so clickOnQuestButton does nothing until
        // a fresh status response stores new data.
        editor.remove("questResponce");
        editor.remove("currentServerDate");
        editor.apply();

        Bundle thisBundle =getArguments();
        // A non-empty "pushMessage" argument is shown at once in a yellow dialog that targets this
        // fragment, so the dialog's dismiss callbacks come back here.
        if(thisBundle!=null&&thisBundle.containsKey("pushMessage")){
            String message=thisBundle.getString("pushMessage");
            if(!message.equals("")){
                myDialog= new MyDialogFragment();
                myDialog.setDialogParameters(mContext, getString(R.string.yeahInAlert),message,3);
                myDialog.setStyleYellow();
                myDialog.setTargetFragment(curFragment, 0);
                myDialog.show(getFragmentManager(),"dialog");
            }
        }

        display             =   curActivity.getWindowManager().getDefaultDisplay();
        display.getMetrics(mMetrics);

        screenWidth         =   mMetrics.widthPixels;
        screenHeight        =   mMetrics.heightPixels;


        //create physic world
        myWorld         =   new CenterFragPhysicsWorld(mContext,screenWidth,screenHeight);
        mainFrameLayout =   (FrameLayout)mView.findViewById(R.id.mainFrameLayout);
        mainFrameLayout.addView(myWorld);

        layoutForBlureInCenter = (RelativeLayout)mView.findViewById(R.id.layoutForBlureInCenter);
        // The avatar views come from the XML layout inside mainFrameLayout. Their size and place
        // are set here and then driven by the physics body.
        userAvatarView = (RelativeLayout)mainFrameLayout.findViewById(R.id.user_avatar);
        userPhoto = (CircularImageView)userAvatarView.findViewById(R.id.UserPhotoInAvatar);
        userPhoto.setBorder1Width(0);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)userPhoto.getLayoutParams();
        layoutParams.addRule(RelativeLayout.ALIGN_LEFT, -1);
        userPhoto.setLayoutParams(layoutParams);
        // Avatar photo is a third of the screen width; on a 1080-pixel-wide screen that is 360 px,
        // the same diameter as its circle body.
        userPhoto.getLayoutParams().width = screenWidth / 3;
        userPhoto.getLayoutParams().height = screenWidth / 3;
        if(!userInfo.getPhoto().isEmpty()) aq.id(userPhoto).image(userInfo.getPhoto());
        scoreText = (TextView)mainFrameLayout.findViewById(R.id.ScoreTextInAvatar);
        baidgNumber = (TextView)mainFrameLayout.findViewById(R.id.BaidgNumberInAvatar);

        // Score, badge and avatar stay hidden until the intro animation runs.
        scoreText.setVisibility(View.INVISIBLE);
        baidgNumber.setVisibility(View.INVISIBLE);
        userAvatarView.setVisibility(View.INVISIBLE);

        //add User Avatar
        final CircleObject userAvatar = new CircleObject(userAvatarView, screenWidth/3, screenWidth/3, 0.1f
                , null, null, new Vec2(screenWidth / 2,screenHeight / 2));

                // The first object created, so it gets index 0 and view id 0. Its CircleObject
                // constructor attached the shared touch listener, which the next line removes.
                myWorld.createObject(userAvatar);
                // Dragging is turned off during the intro and turned back on when the scale
                // animation ends.
                userAvatar.view.setOnTouchListener(null);
                // The avatar starts at 1.7 times its size and shrinks to 1 in the delayed
                // animation below.
                userAvatarView.setScaleX(1.7f);
                userAvatarView.setScaleY(1.7f);

                // The 50 ms delay lets the layout be measured and drawn before it is captured.
                userAvatarAnimateHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        mainContainerScreenShot=null;
                        try{
                            // ARGB_8888 uses 4 bytes per pixel, so a 1080×1920 screen needs about
                            // 8.3 MB. Catching Throwable also covers OutOfMemoryError, which
                            // leaves the snapshot null and skips the tip.
                            mainContainerScreenShot = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.ARGB_8888);
                        }catch (Throwable e){
                            e.printStackTrace();
                            Log.e(mTag,"Failed blur!");
                        }
                        if(mainContainerScreenShot!=null){
                            Canvas c = new Canvas(mainContainerScreenShot);
                            // The frame is drawn while the avatar is still invisible. The blurred
                            // background therefore lacks the avatar, and MakeMyBlur lays a sharp
                            // copy on top of it.
                            mainFrameLayout.draw(c);
                        }else Log.e(mTag,"center frag 177!");

                        userAvatarView.setVisibility(View.VISIBLE);
                        userAvatarView.animate().setDuration(mAnimDuration).scaleX(1).scaleY(1).setListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                scoreText.setVisibility(View.VISIBLE);
                                baidgNumber.setVisibility(View.VISIBLE);
                                // Touch is turned back on only after the intro, and it uses the
                                // shared listener that drags bodies and opens icons.
                                userAvatar.view.setOnTouchListener(onlyCircleObjectsTouchListener);

                                // Another 50 ms before the tip and network work start. Both calls
                                // share one try, so an exception thrown by prompt also skips
                                // requestOnServer.
                                serverRequestAndPromptHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        try{
                                            if(mainContainerScreenShot!=null) prompt();
                                            requestOnServer();
                                        }catch (Throwable e){
                                            e.printStackTrace();
                                        }
                                    }
                                },50);
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {

                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {

                            }
                        });

                    }
                    }, 50);


        //constants for my world creating
        int FirstInRectX    =   screenWidth/5,
            FirstOutRectX   =   screenWidth/10,
            FirstY          =   screenWidth/10,

            SecondInRectX   =   screenWidth*7/30,
            SecondOutRectX  =   screenWidth*7/30,
            SecondY         =   screenWidth/10,

            ThirdInRectX    =   screenWidth/5,
            ThirdOutRectX   =   screenWidth/10,
            ThirdY          =   screenWidth/10;

        //add left menu button
        addMenuButton(new Vec2(FirstOutRectX,FirstY),new Vec2(FirstInRectX,FirstY),new Vec2(screenWidth*1/7,FirstY)
                ,R.drawable.menu_button_for_center,leftButtonClick);

        //add middle menu button
        addMenuButton(new Vec2(SecondOutRectX,SecondY),new Vec2(SecondInRectX,SecondY),new Vec2(screenWidth/2,SecondY)
                ,R.anim.logoanimat,twentyTwoIconClick);

        //add right menu button
        addMenuButton(new Vec2(ThirdOutRectX,ThirdY),new Vec2(ThirdInRectX,ThirdY),new Vec2(screenWidth*6/7,ThirdY)
                ,R.drawable.go_game_for_center,rightButtonClick);

        // Starts the simulation loop only after the avatar and the menu buttons exist, so update()
        // has bodies to sync.
        worldHandler.post(update);


        // A "newPhoto" flag of "yes" uploads the user's photo once. The flag is removed right away
        // so later views don't upload it again.
        if(mSettings.getString("newPhoto", "").equals("yes")){
            userInfo.addUserPhoto(addUserPhotoCallback);
            editor = mSettings.edit();
            editor.remove("newPhoto");
            editor.apply();
        }

        // Fills the score and badge counts from stored data before any server answer arrives.
        UpdateReitingOnScreen();//update reitings

        return mView;
    }


    /**
     * Chooses the startup path. An active user gets status and achievement checks. An inactive
     * user has their info refreshed first, and updateUserInfoCallback then re-checks the active
     * flag. A user without personal data gets an error dialog about linking an account.
     */
    private void requestOnServer(){
        if(userInfo.isPersonalInfo()){
            if(userInfo.getActive().equals("true")){
                getStatusAndCheckAchievements();

            }else{
               Log.e(mTag, "Check user active");
                //refresh user info from server, then check achievements again
                editor.putBoolean("wasCheckAchive",false);
                editor.apply();
                // Clearing "wasCheckAchive" above makes the achievement request run again once the
                // refresh finds the user active.
                userInfo.updateUserInfo(curFragment,updateUserInfoCallback);
            }

        }else{
            // Black error dialog of type 3 that targets this fragment.
            myDialog= new MyDialogFragment();
            myDialog.setDialogParameters(mContext, getString(R.string.failInAlert), getString(R.string.tieAccountInAlert),3);
            myDialog.setStyleBlack();
            myDialog.setTargetFragment(curFragment, 0);
            myDialog.show(getFragmentManager(),"dialog");
        }
    }


    /**
     * Starts the blur for the tip overlay unless this user has already dismissed it.
     */
    private void prompt(){
        String userId=userInfo.getUserId();
        // Tip state is kept in a preferences file named after the user id, so each account sees
        // the tip once. An empty id maps to the file "nullUser".
        if(userId.equals("")) userId="nullUser";
        userTipInfo = mContext.getSharedPreferences(userId, Context.MODE_PRIVATE);

        // The "CenterFragTip" key is written when the overlay is tapped away, so its presence
        // alone means the tip was seen.
        if(!userTipInfo.contains("CenterFragTip")){
            MakeMyBlur myBlur = new MakeMyBlur();
            myBlur.execute(mainContainerScreenShot);
        }
    }
    /**
     * Adds each unlocked app icon as a circle body the first time its preference value is
     * non-zero. A value of 1 also plays the grow-in animation and stores 2, so the animation plays
     * once. Every error is swallowed.
     */
    @Override
    public void onResume(){
        super.onResume();
        try{
            //get context
            mContext = getActivity().getApplicationContext();
            mSettings = mContext.getSharedPreferences("mysettings", Context.MODE_PRIVATE);

            //get new icons
            if(!gamePongIconAdded && mSettings.getInt("gamePongIconInCenter",0)!=0){
                gamePongIconAdded = true;
                // Icons are a sixth of the width, about 180 px on a 1080 px screen. The game icon
                // is centred at (180, 3/12 of the height), the photo editor at (900, 3/12) and AR
                // at (180, 9/12).
                View v = addCircleObj(screenWidth/6, new Vec2(screenWidth*2/12,screenHeight*3/12),
                        R.drawable.game_icon_button_push,null,null);
                // The drawable id doubles as the tag that the touch listener switches on for taps
                // and long-press deletion.
                v.setTag(R.drawable.game_icon_button_push);
                // addCircleObj only makes the view and its body, so the caller has to attach the
                // view here.
                mainFrameLayout.addView(v);

                if(mSettings.getInt("gamePongIconInCenter",0)==1){
                    addAnimationEmergence(v);
                    changeItemInfo("gamePongIconInCenter");
                }
            }

            if(!photoEditorIconAdded && mSettings.getInt("photoEditorInCenter",0)!=0){
                photoEditorIconAdded = true;
                View v = addCircleObj( screenWidth/6, new Vec2(screenWidth*10/12,screenHeight*3/12),
                        R.drawable.photoeditor_button_push,null,null);
                v.setTag(R.drawable.photoeditor_button_push);
                mainFrameLayout.addView(v);

                if(mSettings.getInt("photoEditorInCenter",0)==1){
                    addAnimationEmergence(v);
                    changeItemInfo("photoEditorInCenter");
                }
            }

            if(!arIconAdded && mSettings.getInt("arIconInCenter",0)!=0){
                arIconAdded = true;
                View v = addCircleObj(screenWidth/6, new Vec2(screenWidth*2/12,screenHeight*9/12),
                        R.drawable.ar_icon_push,null,null);
                v.setTag(R.drawable.ar_icon_push);
                mainFrameLayout.addView(v);

                if(mSettings.getInt("arIconInCenter",0)==1){
                    addAnimationEmergence(v);
                    changeItemInfo("arIconInCenter");
                }
            }

            // When all three icon values are non-zero, UserAchievements.postNewBadge is called
            // with badge number 2.
            if(mSettings.getInt("arIconInCenter",0)!=0 && mSettings.getInt("gamePongIconInCenter",0)!=0 && mSettings.getInt("photoEditorInCenter",0)!=0){
                UserAchievements userAchievements = new UserAchievements(mContext);
                userAchievements.postNewBadge(newBadgeCallback,2);
            }

        }catch (Throwable e){}

    }
    /**
     * Deletes a long-pressed icon. It stores -1 for the item, destroys its body at once so the
     * world stops moving it, and shrinks and fades the view over 700 ms. Dragging stays blocked
     * until 700 ms after the view is removed.
     */
    public void deleteButton(final View v, String itemName){
        canMoveCircle = false;

        mSettings = mContext.getSharedPreferences("mysettings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mSettings.edit();
        // The icon's preference value is set to -1, replacing whatever state onResume had stored.
        editor.putInt(itemName,-1);
        editor.apply();

        // The view's id equals its body's index, because createObject and deleteObject keep ids
        // renumbered.
        myWorld.deleteObject(v.getId());
        v.animate().setDuration(700).scaleX(0.01f).scaleY(0.01f).alpha(0).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The view is removed only once the animation has finished, so the fade stays
                // visible.
                mainFrameLayout.removeView(v);
                ((FirstScreenSlidePagerActivity)getActivity()).setCurr(2);
                // After switching the pager to page 2, a further 700 ms pass before dragging is
                // turned back on and the activity's callOnResume is called with 3.
                callOnResume.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        canMoveCircle = true;
                        ((FirstScreenSlidePagerActivity)getActivity()).callOnResume(3);
                    }
                },700);

            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

    }
    /**
     * Grow-in effect. The view starts at 1% scale and fully transparent, then animates to full
     * size and opacity over 700 ms.
     */
    private void addAnimationEmergence(View v){

        v.setScaleX(0.01f);
        v.setScaleY(0.01f);
        v.setAlpha(0f);

        v.animate().setDuration(700).scaleX(1).scaleY(1).alpha(1);
    }
    /**
     * Stores 2 for the item so the next onResume adds the icon without playing the grow-in again.
     */
    private void changeItemInfo(String itemName){

        SharedPreferences.Editor editor = mSettings.edit();
        editor.putInt(itemName,2);
        editor.apply();
    }
    /**
     * Creates an image view of size×size and a circle body centred at position with density 0.05.
     * The view is returned unattached, so the caller must add it to mainFrameLayout.
     */
    private View addCircleObj(int size, Vec2 position,int resource,OnClickListener clickListener,OnLongClickListener longClick){

        LayoutParams temp_param = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        ImageView buttonView = new ImageView(mContext);
        buttonView.setLayoutParams(temp_param);
        buttonView.getLayoutParams().width = size;
        buttonView.getLayoutParams().height = size;
        buttonView.setBackgroundResource(resource);

        CircleObject iconObject = new CircleObject(buttonView, size, size, 0.05f, clickListener,longClick, position);
        myWorld.createObject(iconObject);
        return buttonView;
    }

    /**
     * The first Vec2 sizes the image and the second sizes the outer box and its rectangle body.
     * With 1080 px width, the left button is a 108×108 image in a 216×108 box centred at
     * (154,108). The middle one is 252×108 for both at (540,108), and the right one sits at
     * (925,108).
     */
    private void addMenuButton(Vec2 insideSize,Vec2 outsideSize,Vec2 position,int res,OnClickListener clickListener){

        android.widget.FrameLayout.LayoutParams frame_param = new android.widget.FrameLayout.LayoutParams((int)outsideSize.x, (int)outsideSize.y);
        LayoutParams linear_param = new LinearLayout.LayoutParams((int)insideSize.x, (int)insideSize.y);

        ImageView buttonImage = new ImageView(mContext);
        buttonImage.setLayoutParams(linear_param);
        buttonImage.setScaleType(ScaleType.CENTER_CROP);

        buttonImage.setImageResource(res);

        LinearLayout buttonBox = new LinearLayout(mContext);
        buttonBox.setLayoutParams(frame_param);
        buttonBox.setGravity(Gravity.CENTER_HORIZONTAL);
        buttonBox.addView(buttonImage);

        // A density of 1.0 makes these boxes much heavier than the circles, which use 0.05 to 0.2,
        // so collisions barely push them.
        RectangleObject menuButton = new RectangleObject(buttonBox, outsideSize.x, outsideSize.y, 1.0f, clickListener,position);
        myWorld.createObject(menuButton);
        // The body is created before the view is added, so createObject has already given the box
        // its id.
        mainFrameLayout.addView(buttonBox);

        // Leashing stores the body's list index, and update() pulls the body back to its start
        // position every step. Leashed indices stay correct only while no earlier object is
        // deleted. The menu buttons take indices 1 to 3, right after the avatar.
        myWorld.putOnLeash(menuButton.getViewId());
    }

    private void getStatusAndCheckAchievements(){
        // Without a connection nothing is requested and the shared no-internet dialog is shown.
        if(commonFunct.isConnectingToInternet()){//get quests status from server
            GetQuestsStatus getQuestsStatus = new GetQuestsStatus();
            getQuestsStatus.setRequesType("GET");
            getQuestsStatus.setParametr(new BasicNameValuePair("user_id", userInfo.getUserId()));
            // Quest status request. Its onPostExecute handles registration, caching and the quest
            // circle.
            getQuestsStatus.execute(Constants.SECOND_IP_ADDRESS+"/api/v1/status");

            // "wasCheckAchive" becomes true only in updateBadge, after a new badge has been
            // posted. Until then, every pass through here asks for the rating and the pong level
            // again.
            boolean wasCheckAchive = mSettings.getBoolean("wasCheckAchive", false);
            if(!wasCheckAchive){//achievements not checked yet: request user rating from server
                GetQuestsStatus getAcieve = new GetQuestsStatus();
                getAcieve.setRequesType("GETACHIEVE");
                getAcieve.setParametr(new BasicNameValuePair("user_id", userInfo.getUserId()));
                // The "GETACHIEVE" type sends the same GET but sends the answer to the achievement
                // branch of onPostExecute.
                getAcieve.execute(Constants.SECOND_IP_ADDRESS + "/api/v1/ratings/get_user_rating");

                userInfo.getLevelPongFromServer();
            }



        }else commonFunct.causeNoInternetDialog();
    }



    OnClickListener leftButtonClick =new OnClickListener() {

        @Override
        public void onClick(View v) {
            showLeftFragment();

        }

    };
    /**
     * The clicked view is the LinearLayout box that addMenuButton built; its only child is the
     * image holding the R.anim.logoanimat drawable.
     */
    OnClickListener twentyTwoIconClick =new OnClickListener() {

        @Override
        public void onClick(View v) {
            ViewGroup choosedGroup =(ViewGroup) v;
            ImageView curBut = (ImageView) choosedGroup.getChildAt(0);

            try{
                // Stopping before starting makes every tap replay the frame animation from its
                // first frame. If the drawable is not an AnimationDrawable, the cast throws and
                // the tap does nothing.
                AnimationDrawable animation2x2 = (AnimationDrawable) curBut.getDrawable();
                animation2x2.stop();
                animation2x2.start();
            }catch (Throwable e){

            }
        }

    };

    OnClickListener rightButtonClick =new OnClickListener() {

        @Override

        public void onClick(View v) {
            gameRightButton();

        }

    };
    /**
     * Switches the host pager to page 0; gameRightButton switches to page 2.
     */
    public void showLeftFragment(){
        ((FirstScreenSlidePagerActivity) getActivity()).setCurr(0);
    }

    public void gameRightButton(){
        ((FirstScreenSlidePagerActivity) getActivity()).setCurr(2);
    }


    /**
     * One task class for four request kinds. The type string picks GET or POST in the background
     * and picks the result branch in onPostExecute. Each instance runs only once, so every retry
     * builds a new task.
     */
    private class GetQuestsStatus extends AsyncTask<String, String, String> {

        private ParseJson parseJson;
        /**
         * Set through setRequesType before execute; "GET" is the default.
         */
        private String typeRequest ="GET";

        /**
         * Every parameter added with setParametr is sent with the request.
         */
        private List<NameValuePair> userParams = new ArrayList<>();

        @Override
        public void onPreExecute() {
            // The parser is created on the main thread before doInBackground uses it.
            parseJson = new ParseJson();
        }
        public void setParametr(BasicNameValuePair param){
            userParams.add(param);
        }
        public void setRequesType(String type){

            typeRequest=type;
        }
        @Override
        protected String doInBackground(String... strings) {

            JSONObject jsonObject=null;

            // "GETACHIEVE" and "POSTACHIEVE" make the same HTTP calls as "GET" and "POST"; only
            // the handling of the answer differs. An unknown type sends nothing.
            switch (typeRequest) {
                case "GET":
                    jsonObject= parseJson.makeHttpRequest(strings[0],userParams);
                    break;
                case "POST":
                    jsonObject= parseJson.makePostRequest(strings[0],userParams);
                    break;
                case "GETACHIEVE":
                    jsonObject= parseJson.makeHttpRequest(strings[0],userParams);
                    break;
                case "POSTACHIEVE":
                    jsonObject= parseJson.makePostRequest(strings[0],userParams);
                    break;
            }
            // A null parse result becomes "", which makes onPostExecute's JSON parsing throw and
            // end in the JSONException catch.
            return jsonObject==null?"": jsonObject.toString();
        }
        /**
         * Registers the user through a POST to /users, using the given type so the answer returns
         * to the branch that asked. A 200 answer then repeats the original status or achievement
         * request.
         */
        private void PostUserDataOnServer(String type){
            if (commonFunct.isConnectingToInternet()) {
                GetQuestsStatus getQuestsStatus = new GetQuestsStatus();
                getQuestsStatus.setRequesType(type);
                getQuestsStatus.setParametr(new BasicNameValuePair("city_id", userInfo.getCity()));
                // The timezone offset is sent as the fixed text "+3", not taken from the device.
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
        @Override
        public void onPostExecute(String answer) {
            try {

                if (curActivity != null) {

                    // The server wraps everything in a "response" object whose numeric "status"
                    // picks the branch below.
                    JSONObject response = new JSONObject(answer).getJSONObject("response");
                    int status = response.getInt("status");

                    if(typeRequest.equals("GET")){

                        switch (status) {
                            case 200:
                                if(response.has("errors")){
                                   // Error code 5 in the errors array triggers registration and
                                   // then a retry. Other error codes are ignored.
                                   if(response.getJSONArray("errors").getInt(0) == 5) PostUserDataOnServer("POST");

                                }else{

                                    String qStatus = response.getJSONObject("data").getString("status");

                                    // "no_quests" (index 0) only tells the right page there is
                                    // nothing to show; it stores nothing and builds no quest
                                    // circle.
                                    if (qStatus.equals(questStatusTexts[0])){

                                        try {
                                            ((FirstScreenSlidePagerActivity) getActivity()).updateQuestStatusInRight(null,null);
                                        }catch (Throwable e){e.printStackTrace();}
                                    }else{
                                        // The quest data and the server time are cached before the
                                        // circle is built, and clickOnQuestButton later reads
                                        // "questResponce" from here.
                                        mSettings = mContext.getSharedPreferences("mysettings", Context.MODE_PRIVATE);
                                        SharedPreferences.Editor editor = mSettings.edit();
                                        editor.putString("questResponce",response.getJSONObject("data").toString());
                                        editor.putString("currentServerDate",response.getString("current_time"));
                                        editor.apply();

                                        mHandlingQuestStatus(response.getJSONObject("data"));
                                        try {
                                            ((FirstScreenSlidePagerActivity) getActivity()).updateQuestStatusInRight(response.getJSONObject("data"),response.getString("current_time"));
                                        }catch (Throwable e){e.printStackTrace();}
                                    }
                                }
                                break;
                            case 500:
                                // A 500 answer also triggers registration when its first error
                                // code is 5.
                                if(response.has("errors")) if(response.getJSONArray("errors").getInt(0) == 5) PostUserDataOnServer("POST");
                                break;
                            default:
                                break;
                        }

                    }else if(typeRequest.equals("POST")){

                        switch (status) {
                            case 200:
                                // After a successful registration the status is asked for again
                                // with a fresh task, since the first task already ran.
                                if (commonFunct.isConnectingToInternet()) {
                                    GetQuestsStatus getQuestsStatus = new GetQuestsStatus();
                                    getQuestsStatus.setRequesType("GET");
                                    getQuestsStatus.setParametr(new BasicNameValuePair("user_id", userInfo.getUserId()));
                                    getQuestsStatus.execute(Constants.SECOND_IP_ADDRESS + "/api/v1/status");
                                } else
                                    commonFunct.causeNoInternetDialog();

                                break;
                            default:
                                break;
                        }

                    }else if(typeRequest.equals("GETACHIEVE")){

                        // With no errors, the achievement list is loaded, and getAchieveCallback
                        // carries the flow on to badges, rating and purchases.
                        if(status==200){
                            if(response.has("errors")){
                                if(response.getJSONArray("errors").getInt(0) == 5) PostUserDataOnServer("POSTACHIEVE");
                            }else{

                                UserAchievements userAchievenents =  new UserAchievements(mContext);
                                userAchievenents.getAchievementsFromServer(getAchieveCallback);
                            }
                        }else if(status ==500){
                            if(response.has("errors")){
                             if(response.getJSONArray("errors").getInt(0) == 5)
                                 PostUserDataOnServer("POSTACHIEVE");
                            }
                        }

                    }else if(typeRequest.equals("POSTACHIEVE")){

                        switch (status) {
                            case 200:
                                // After registration for achievements, the list is fetched
                                // directly instead of asking for the rating again.
                                if (commonFunct.isConnectingToInternet()) {
                                    UserAchievements userAchievenents =  new UserAchievements(mContext);
                                    userAchievenents.getAchievementsFromServer(getAchieveCallback);
                                } else
                                    commonFunct.causeNoInternetDialog();

                                break;
                            default:
                                break;
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds the quest circle from the status data. It sizes and places the layout, loads the
     * quest image, slides the circle up into place, and only then adds it as a physics body. The
     * caption shows the status text.
     */
    public void mHandlingQuestStatus(JSONObject questJsonData){
        try {

            String questStatus = questJsonData.getString("status");//get status, which user has
            String image_url = questJsonData.getJSONObject("quest").getString("image_url");
            String questName = questJsonData.getJSONObject("quest").getString("name");

            RelativeLayout questCircleRelativeLayout = (RelativeLayout)mView.findViewById(R.id.quest_circle_relativeLayout);
            // The circle is two fifths of the width, 432 px on a 1080 px screen, centred
            // horizontally with a 324 px left margin.
            int circleSize = screenWidth*2/5;

            questCircleRelativeLayout.getLayoutParams().height=circleSize;
            questCircleRelativeLayout.getLayoutParams().width=circleSize;


            final FrameLayout.LayoutParams paramForRelative= (FrameLayout.LayoutParams)questCircleRelativeLayout.getLayoutParams();
            // The top margin is two thirds of the height, 1280 px on a 1920 px screen, so the
            // body's centre becomes (540, 1496) in that case.
            paramForRelative.topMargin=(screenHeight * 2)/3;
            paramForRelative.leftMargin=(screenWidth-circleSize)/2;

            CircularImageView questStatusCircularImageView = (CircularImageView)mView.findViewById(R.id.quest_status_CircularImageView);
            // setBlackoutAlpha(130) is applied before the quest image is loaded into the view.
            questStatusCircularImageView.setBlackoutAlpha(130);
            aq.id(questStatusCircularImageView).image(image_url);

            // The circle starts offset downward, and the translationY(0) animation below slides it
            // back to its laid-out position over mAnimDuration.
            questCircleRelativeLayout.setY(screenHeight/3 + circleSize);


            questCircleRelativeLayout.animate().setDuration(mAnimDuration).translationY(0).setDuration(mAnimDuration).setListener(new AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // The body is centred on the margins set above, not on where the view
                    // currently is, because the slide has just ended at that laid-out spot.
                    Vec2 position = new Vec2(((paramForRelative.leftMargin+circleSize/2)),((paramForRelative.topMargin+circleSize/2)));
                    CircleObject questStatusView = new CircleObject(questCircleRelativeLayout,circleSize,circleSize,0.2f
                        ,null,null, position);

                    // The body is created only after the slide, so its index is whatever count is
                    // at that moment.
                    myWorld.createObject(questStatusView);

                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }
            });
            // Tag 1111101 marks the quest circle, and the touch listener calls clickOnQuestButton
            // for it on release.
            questCircleRelativeLayout.setTag(1111101);

            TextView questStatusTextView = (TextView)mView.findViewById(R.id.quest_status_TextView);
            questStatusTextView.setTypeface(commonFunct.customTypeFace1);
            this.questStatus=getQuestStatusNumber(questStatus);
            // Status 1 shows the quest name. Other matched statuses show their resource text, and
            // -1 leaves the caption as it was.
            if(this.questStatus == 1) questStatusTextView.setText(questName);
            else{
                if(this.questStatus!=-1)questStatusTextView.setText(questStatusNames[this.questStatus]);
            }
            questCircleRelativeLayout.setVisibility(View.VISIBLE);
        }catch (Throwable e){
            e.printStackTrace();
        }

    }
    /**
     * Linear search that returns the first index whose text equals status, or -1. For example,
     * "wait_for_tasks" returns 5.
     */
    private int getQuestStatusNumber(String status){
        int answer = -1;
        for(int i=0;i<questStatusTexts.length;i++){
            if(questStatusTexts[i].equals(status)){
                answer = i;
                break;
            }
        }
       return answer;
    }

    /**
     * Shared by every circle body. A press marks the view pressed. Moving more than 1 px from the
     * press point flings the body toward the finger and cancels the tap. Holding still for over
     * 800 ms deletes an icon. Releasing while still pressed opens the tagged target.
     */
    OnTouchListener onlyCircleObjectsTouchListener =new OnTouchListener() {
        // Set only on ACTION_DOWN, so every later move is compared with the original press point,
        // not the previous move.
        float previousX;
        float previousY;
        long time = 0;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            try{
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    previousX = event.getRawX();
                    previousY = event.getRawY();
                    time = System.currentTimeMillis();
                    v.setPressed(true);
                }
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    // While a deletion runs, moves are consumed without changing any body.
                    if(!canMoveCircle){
                        return true;
                    }
                    // Beyond the 1 px threshold the finger drives the body. The time is reset and
                    // the press is cleared, so neither a long press nor a tap fires from this
                    // gesture.
                    if(Math.abs(previousX - event.getRawX())>1||Math.abs(previousY - event.getRawY())>1){
                        // Bodies live in mainFrameLayout's coordinates, so its place on the screen
                        // is taken off the raw touch point.
                        int[] origin = new int[2];
                        mainFrameLayout.getLocationOnScreen(origin);
                        // changeVelocity works in the world's coordinates, which are pixels inside
                        // mainFrameLayout.
                        Vec2 point = new Vec2(event.getRawX()-origin[0],event.getRawY()-origin[1]);
                        myWorld.changeVelocity(point,v.getId());
                        time = System.currentTimeMillis();
                        v.setPressed(false);
                    }else if(System.currentTimeMillis()-time>800){

                        // Only the three icon tags can be deleted. A quest circle tag matches no
                        // case here. A view without a tag, such as the avatar, makes the unboxing
                        // throw, and the outer catch ends the event.
                        switch ((int) v.getTag()) {

                            case R.drawable.game_icon_button_push:
                                gamePongIconAdded = false;
                                deleteButton(v, "gamePongIconInCenter");
                                break;

                            case R.drawable.photoeditor_button_push:
                                photoEditorIconAdded = false;
                                deleteButton(v, "photoEditorInCenter");
                                break;

                            case R.drawable.ar_icon_push:
                                arIconAdded = false;
                                deleteButton(v, "arIconInCenter");
                                break;
                        }

                        // Resetting the time and clearing the press stop a second deletion and the
                        // tap action on release.
                        time = System.currentTimeMillis();
                        v.setPressed(false);
                    }

                }
                if(event.getAction()==MotionEvent.ACTION_UP){
                    // Still being pressed means there was no drag and no long press since
                    // ACTION_DOWN, so this counts as a tap.
                    if(v.isPressed()){

                        switch ((int) v.getTag()) {
                            case R.drawable.game_icon_button_push:
                                Intent intent = new Intent(mContext, GamePong.class);
                                startActivity(intent);
                                break;

                            case R.drawable.photoeditor_button_push:
                                intent = new Intent(mContext, PhotoEditor.class);
                                startActivity(intent);
                                break;

                            case R.drawable.ar_icon_push:
                                intent = new Intent(mContext, AugmentedReality.class);
                                startActivity(intent);
                                break;

                            // The quest circle's tag sends the tap to clickOnQuestButton.
                            case 1111101:
                                clickOnQuestButton();
                                break;
                        }
                    }
                    v.setPressed(false);
                }
                if(event.getAction()==MotionEvent.ACTION_CANCEL){
                    v.setPressed(false);
                }
            }catch (Throwable e){
                e.printStackTrace();
            }
            // Every event is consumed, so views with this listener never get ordinary click or
            // long-click callbacks.
            return true;
        }
    };
    /** processes click action on the quest button
     * depending on the user status transfers it to the appropriate screen
     * also choose quest button has tag = 1111101 to make the differences between other clicking objects
     **/
    private void clickOnQuestButton(){
        // canTouch is cleared before the cached data is read. Only the default branch sets it
        // back; the other branches leave this page.
        if(canTouch){
            canTouch =false;
            String task = "";

            mSettings = mContext.getSharedPreferences("mysettings", Context.MODE_PRIVATE);
            // The cached "questResponce" is written by GetQuestsStatus and cleared in
            // onCreateView, so an empty value means no status has arrived yet and the tap does
            // nothing.
            String questResponce = mSettings.getString("questResponce", "");
            if (!questResponce.equals("")) {
                try {
                    task = new JSONObject(questResponce).getString("task");
                    // Before navigating, the quest's rating is stored with the user's data. A JSON
                    // error leaves task empty and skips this, but the switch still runs.
                    userInfo.setUserRatingInQuest(new JSONObject(questResponce).getJSONObject("quest").getInt("rating"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                Intent intent;

                final Activity thisAct = (FirstScreenSlidePagerActivity) getActivity();
                intent = new Intent(thisAct, FirstScreenSlidePagerActivity.class);

                // Statuses 1, 3 and 7 (not subscribed, not participating, awarded) open the quest
                // info page.
                switch (this.questStatus) {
                    case 1:
                    case 3:
                    case 7:
                        commonFunct.GoToScreenSliderPage(thisAct, "left", "questInfo", 1, 1);
                        break;
                    // Status 4, participating, restarts the pager activity on its task screen with
                    // three pages at item 2. The task text is passed along, and the current
                    // activity is finished with a slide transition.
                    case 4:
                        intent = new Intent(thisAct, FirstScreenSlidePagerActivity.class);
                        Bundle b = new Bundle();
                        b.putString("Screen", "questTask");
                        b.putInt("num_pages", 3);
                        b.putInt("CurrentItem", 2);
                        b.putString("task", task);
                        intent.putExtras(b);
                        thisAct.startActivity(intent);
                        thisAct.finish();
                        thisAct.overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
                        break;

                    // Every other status, including -1, only moves the pager to page 2 and
                    // re-enables taps.
                    default:
                        ((FirstScreenSlidePagerActivity) getActivity()).setCurr(2);
                        canTouch =true;
                        break;
                }
            }
        }
    }

    /**
     * View that owns the JBox2D world. Three parallel lists hold bodies, their wrapper objects and
     * the leashed indices, and a body's index is its view's id. update() steps the world, moves
     * each view to its body, and pulls leashed bodies home. Positions are in layout pixels with no
     * scale factor.
     */
    public class CenterFragPhysicsWorld extends View {
        private float speed = 10;
        public int World_W,World_H;
        private AABB worldAABB;
        public  World world;
        public int targetFPS = 40;
        /**
         * 10 / 40 gives a step of 0.25 simulation seconds per update call; iterations is passed to
         * world.step with it.
         */
        public float timeStep = (float)10 / (float)targetFPS;
        public int iterations = 10;
        private Body upBox,downBox,leftBox,rightBox;
        private PolygonDef groundShapeDef;
        private Paint paint;
        protected static final int GUIUPDATEIDENTIFIER = 0x231;
        /**
         * myBodys and objectClases must stay the same length and order, and count equals their
         * size. createObject and deleteObject are the only places that change them.
         */
        private ArrayList<Body> myBodys = new ArrayList<Body>();
        private ArrayList<Integer> onLeash = new ArrayList<Integer>();
        private ArrayList<CenterFragSimpleBox2dObject> objectClases = new ArrayList<CenterFragSimpleBox2dObject>();
        private  int count = 0;


        /**
         * One flag shared by all leashed bodies. After a settled frame it is set; on the next
         * settled frame the body is put to sleep. Any leashed body that still moves clears it.
         */
        private boolean mayGoToSleep = false;
        public CenterFragPhysicsWorld(final Context context, int W, int H) {
            super(context);
            World_W = W;
            World_H = H;
            // The world bounds reach 50 px past every screen edge, giving bodies pushed against
            // the walls room to stay inside.
            worldAABB = new AABB();
            Vec2 min = new Vec2(-50.0f,-50.0f);
            Vec2 max = new Vec2(World_W + 50, World_H + 50);
            worldAABB.lowerBound.set(min);
            worldAABB.upperBound.set(max);
            // No gravity and no automatic sleeping, so bodies drift only under damping and their
            // own velocity.
            Vec2 gravity = new Vec2(0.0f, 0.0f);
            boolean doSleep = false;
            world = new World(worldAABB, gravity, doSleep);

            // Four static walls. setAsBox takes half extents, so the top box at y=-90 with
            // half-height 100 covers y from -190 to 10. Each wall reaches 10 px onto the screen,
            // which keeps bodies on screen.
            BodyDef upBoxDef = new BodyDef();
            upBoxDef.position.set(new Vec2(-50.0f, -90.0f));
            upBox = world.createBody(upBoxDef);
            groundShapeDef = new PolygonDef();
            groundShapeDef.setAsBox(World_W + 100,  100.0f);
            upBox.createShape(groundShapeDef);

            BodyDef downBoxDef = new BodyDef();
            downBoxDef.position.set(new Vec2(-50.0f, World_H + 90));
            downBox = world.createBody(downBoxDef);
            groundShapeDef = new PolygonDef();
            groundShapeDef.setAsBox(World_W + 100,  100.0f);
            downBox.createShape(groundShapeDef);

            BodyDef leftBoxDef = new BodyDef();
            leftBoxDef.position.set(new Vec2(-90.0f, 0.0f));
            leftBox = world.createBody(leftBoxDef);
            groundShapeDef = new PolygonDef();
            groundShapeDef.setAsBox( 100, World_H );
            leftBox.createShape(groundShapeDef);

            BodyDef rightBoxDef = new BodyDef();
            rightBoxDef.position.set(new Vec2(World_W + 90, 0.0f));
            rightBox = world.createBody(rightBoxDef);
            groundShapeDef = new PolygonDef();
            groundShapeDef.setAsBox(100, World_H);
            rightBox.createShape(groundShapeDef);

            paint=new Paint();
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            paint.setColor(Color.BLUE);
        }

        /**
         * Stores a list index, so the leash follows whichever body is at that index later.
         */
        public void putOnLeash(int id){
            onLeash.add(id);
        }
        /**
         * create object in PhysicsWorld
         * @param newObject CenterFragSimpleBox2dObject to create
         */
        public void createObject(CenterFragSimpleBox2dObject newObject){

            // The new object's index is count before the increment. That index becomes its view
            // id, and it is how deleteObject and changeVelocity find the body.
            objectClases.add(newObject);
            objectClases.get(count).setViewId(count);
            Body newBody = world.createBody(newObject.getBodyDef());
            myBodys.add(newBody);
            myBodys.get(count).createShape(newObject.getShapeDef());
            myBodys.get(count).setMassFromShapes();
            myBodys.get(count).setLinearVelocity(new Vec2(0,0));
            // The body is moved to its start position after its mass is set; body definitions
            // carry no position of their own.
            myBodys.get(count).setXForm(objectClases.get(count).startPosition, 0.0f);

            count++;
        }

        /**
         * delete object by its id
         * @param id the ID of the deleted object
         */
        public void deleteObject(int id){

            // Destroys the body and removes both list entries at the same index. It then renumbers
            // the view ids of the shifted objects so ids keep matching indices. An index out of
            // range is swallowed and leaves the world unchanged.
            try {
                world.destroyBody(myBodys.get(id));
                myBodys.remove(id);
                objectClases.remove(id);
                count--;
                for(int i = id;i<count;i++) objectClases.get(i).setViewId(i);
            }catch (Throwable e){

            }
        }
        /**
         * Sets the velocity to the vector from the body's centre to the touch point. A body at
         * (100,200) touched at (160,170) gets velocity (60,-30), so faster drags fling it harder.
         * Damping then slows it.
         */
        public void changeVelocity(Vec2 point, int num){
            myBodys.get(num).wakeUp();
            float linearVelocityX = point.x - myBodys.get(num).getPosition().x;
            float linearVelocityY = point.y - myBodys.get(num).getPosition().y;
            Vec2 linearVelocity = new Vec2(linearVelocityX,linearVelocityY);
            myBodys.get(num).setLinearVelocity(linearVelocity);

        }
        /**
         * change coordinate to equal Box2d body coordinates
         */
        public void update(){
            //advance the physics simulation by one step
            world.step(timeStep, iterations);

            // Each view is moved to its body's centre after the step, which keeps the layout in
            // step with the simulation.
            for(int i = 0 ; i < count ; i++){
                Body curBody = myBodys.get(i);
                objectClases.get(i).changeViewCoord(curBody.getPosition().x, curBody.getPosition().y);
            }

            //pull leashed objects back towards their start positions
            for(int i = 0 ; i < onLeash.size(); i++){

                // Each leashed index is read again every step, so the entry must still name the
                // same body.
                int num=onLeash.get(i);
                Vec2 startPosition = objectClases.get(num).startPosition;
                Vec2 curPosition = myBodys.get(num).getPosition();
                myBodys.get(num).getLinearVelocity();
                Vec2 newPosition = new Vec2(curPosition);

                // Closes a seventh of the gap each step. Starting 70 px right of home, the body
                // moves 10 px to 60 px away, then about 8.6 px, and so on.
                float deltaX = ((startPosition.x - curPosition.x)/7);
                float deltaY = ((startPosition.y - curPosition.y)/7);

                Boolean flag = false;
                float step=0.5f;

                // A step is taken only when that axis's move would exceed 0.5 px, meaning the body
                // is more than 3.5 px from home on that axis.
                if(deltaX>step||deltaX<-step){
                    newPosition.x += deltaX;
                    flag = true;
                }
                if(deltaY>step||deltaY<-step){
                    newPosition.y += deltaY;
                    flag = true;
                }

                // Moving the body directly with setXForm overrides the simulation, so a leashed
                // box drifts home even while other bodies push it.
                if(flag){
                    mayGoToSleep = false;
                    myBodys.get(num).wakeUp();
                    myBodys.get(num).setXForm(newPosition, 0.0f);
                }else{
                    // On the first settled frame the body is snapped exactly to home and its
                    // velocity zeroed. On the next settled frame it sleeps, unless another leashed
                    // body has cleared the flag in between.
                    if(mayGoToSleep){
                        myBodys.get(num).putToSleep();
                    }else{
                        mayGoToSleep = true;
                        myBodys.get(num).setXForm(startPosition, 0.0f);
                        myBodys.get(num).setLinearVelocity(new Vec2(0, 0));
                    }
                }
            }
            postInvalidate();
        }
    }

    /**
     * Links one view to one body definition. The base class keeps the size, density and start
     * position, sets the click listener and a default damping of 0.5, and then calls makeBodyDef
     * so subclasses can set shapeDef.
     */
    public class CenterFragSimpleBox2dObject{

        public View view;
        /**
         * Final because createObject and the leash logic both treat it as the body's fixed home.
         */
        public final Vec2 startPosition;
        public float width,height,density;
        public BodyDef bodyDef;
        public ShapeDef shapeDef;

        public CenterFragSimpleBox2dObject(View view, float width, float height, float density
                ,OnClickListener clickListener, Vec2 position)
        {
            super();

            this.view = view;
            this.width= width;
            this.height= height;
            this.density= density;
            this.startPosition = position;

            // The listener may be null, which leaves the view without a click action.
            this.view.setOnClickListener(clickListener);
            bodyDef = new BodyDef();
            bodyDef.linearDamping = 0.5f;

            // This is called from the constructor, after width, height and density are assigned; a
            // subclass's own fields are not yet set at that point, so the overrides use only these
            // base fields.
            makeBodyDef();
        }
        public void setViewId(int id){
            this.view.setId(id);
        }
        public int getViewId(){
            return this.view.getId();
        }

        public BodyDef getBodyDef(){return this.bodyDef;}
        public ShapeDef getShapeDef(){return this.shapeDef;}

        /**
         * Views are placed by their top-left corner and bodies by their centre. A 360 px avatar
         * centred at (540, 960) gets x 360 and y 780.
         */
        public void changeViewCoord(float centerX,float centerY){
            view.setX(centerX - width / 2);
            view.setY(centerY - height / 2);
        }

        public void makeBodyDef(){}
    }
    /**
     * Circle body whose view gets the shared drag-and-tap touch listener and an optional
     * long-click listener.
     */
    private class CircleObject extends CenterFragSimpleBox2dObject{

        public CircleObject(View view, float width, float height, float density
                ,OnClickListener clickListener,OnLongClickListener longClick, Vec2 position)
        {
            super(view, width, height, density,clickListener,position);
            this.view.setOnTouchListener(onlyCircleObjectsTouchListener);
            this.view.setOnLongClickListener(longClick);
        }
        @Override
        public void makeBodyDef(){
            CircleDef circle = new CircleDef();
            // The radius is half the given width, so the circle's diameter matches the view.
            circle.radius = width/2;
            circle.density = density;
            circle.friction = 0.1f;
            // A restitution of 1 keeps the full speed on each bounce off a wall or another body.
            circle.restitution=1f;
            shapeDef = circle;
        }
    }
    /**
     * Box body used for the menu buttons, with higher damping than circles so leashed buttons
     * settle sooner.
     */
    private class RectangleObject extends CenterFragSimpleBox2dObject{

        public RectangleObject(View view, float width, float height, float density
                ,OnClickListener clickListener, Vec2 position)
        {
            super(view, width, height, density,clickListener,position);
            // This overrides the base damping after the super constructor runs; the value is read
            // when createObject builds the body.
            bodyDef.linearDamping = 0.7f;
        }
        @Override
        public void makeBodyDef(){
            PolygonDef polygon = new PolygonDef();
            // Half extents again, so the box is exactly width×height, the same as the button box.
            polygon.setAsBox(width / 2, height / 2);
            polygon.density = density;
            polygon.friction = 0.5f;
            polygon.restitution=2f;
            shapeDef = polygon;
        }
    }
    /**
     * Builds the one-time tip overlay. On the main thread it fills in a sharp avatar copy and the
     * tip text. The screenshot is blurred in the background, then the blurred image is shown and
     * can be dismissed after a delay.
     */
    private class MakeMyBlur extends AsyncTask<Bitmap, Integer, Bitmap> {

        private ImageView viewForBlureInCenter;

        @Override
        protected void onPreExecute(){
            // The layer is hidden until the blur is ready. Making it clickable lets it take the
            // taps meant for the bodies beneath once it is shown.
            layoutForBlureInCenter.setVisibility(View.INVISIBLE);
            layoutForBlureInCenter.setClickable(true);

            //get layout for Text In Center;
            RelativeLayout layoutForTipTextInCenter = (RelativeLayout)mView.findViewById(R.id.layoutForTipTextInCenter);


            //get statusBar Height
            Rect rectangle = new Rect();
            Window window = getActivity().getWindow();
            window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
            // The top of the visible display frame gives the status bar's height, which is used
            // below to turn screen coordinates into the overlay's coordinates.
            int statusBarHeight = rectangle.top;

            //get image for blure in center
            viewForBlureInCenter = (ImageView)mView.findViewById(R.id.viewForBlureInCenter);
            viewForBlureInCenter.setScaleType(ScaleType.CENTER_CROP);

            //find  photo layout for paste under blur
            RelativeLayout pictureUserAvatar=(RelativeLayout)mView.findViewById(R.id.pictureUserAvatar);
            RelativeLayout.LayoutParams relParam = (RelativeLayout.LayoutParams) pictureUserAvatar.getLayoutParams();

            CircularImageView uPhoto = (CircularImageView) pictureUserAvatar.findViewById(R.id.UserPhotoInAvatar);
            if(!userInfo.getPhoto().isEmpty()) aq.id(uPhoto).image(userInfo.getPhoto());
            uPhoto.setBorder1Width(0);
            //get user's  reyt
            TextView scoreTextInAvatar = (TextView)pictureUserAvatar.findViewById(R.id.ScoreTextInAvatar);
            // The copy shows the same score and badge text as the live avatar at this moment.
            scoreTextInAvatar.setText(scoreText.getText().toString());
            scoreTextInAvatar.setTypeface(commonFunct.customTypeFace1);
            //get user's bages
            TextView baidgNumberInAvatar = (TextView)pictureUserAvatar.findViewById(R.id.BaidgNumberInAvatar);
            baidgNumberInAvatar.setText(baidgNumber.getText().toString());
            baidgNumberInAvatar.setTypeface(commonFunct.customTypeFace1);


            //Parametrs for picture
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)uPhoto.getLayoutParams();
            layoutParams.addRule(RelativeLayout.ALIGN_LEFT, -1);
            uPhoto.setLayoutParams(layoutParams);
            uPhoto.getLayoutParams().width = screenWidth / 3;
            uPhoto.getLayoutParams().height = screenWidth / 3;

            int[] avatarLocation = new int[2];
            // The sharp copy is placed where the real avatar is on screen, less the status bar
            // height, so it lines up over the gap left in the blurred screenshot.
            userAvatarView.getLocationOnScreen(avatarLocation);

            //set margins
            relParam.topMargin = avatarLocation[1] - statusBarHeight;
            relParam.leftMargin = avatarLocation[0];

            //out text under avatar
            RelativeLayout.LayoutParams tipTextParam = (RelativeLayout.LayoutParams)layoutForTipTextInCenter.getLayoutParams();
            // The tip text is three quarters of the width, 810 px on a 1080 px screen.
            tipTextParam.width = screenWidth*3/4;
            layoutForTipTextInCenter.setLayoutParams(tipTextParam);

            TextView tipTextInCenter = (TextView)mView.findViewById(R.id.tipTextInCenter);
            tipTextInCenter.setTypeface(commonFunct.customTypeFace1);
        }

        @Override
        protected Bitmap doInBackground(Bitmap... bitmaps) {

            // The blur runs off the main thread on the screenshot with radius argument 40 and
            // returns a new bitmap for the overlay.
            return myBlur.fastblur(mContext, bitmaps[0], 40);
        }

        @Override
        public void onPostExecute(Bitmap answer) {
            viewForBlureInCenter.setImageBitmap(answer);
            // The dismissal listener is attached only after 1000 ms; until then the clickable
            // layer takes taps without closing.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    layoutForBlureInCenter.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            layoutForBlureInCenter.setVisibility(View.GONE);
                            // Saving "CenterFragTip" in the per-user file stops prompt from
                            // showing the tip again for this account.
                            commonFunct.saveInShared(userTipInfo,"CenterFragTip");
                        }
                    });
                }
            }, 1000);
            layoutForBlureInCenter.setVisibility(View.VISIBLE);
        }
    }
    /**
     * The dismiss callback for dialogs that target this fragment; it sends the user to the main
     * 2x2 screen through CommonFunctions.
     */
    @Override
    public void DialogType1Dismiss() {
        commonFunct.goToMain2x2(curFragment.getActivity());
    }
    @Override
    public void DialogType2Dismiss() {

    }

    /**
     * Shows a generic black error dialog. Failures, such as the fragment no longer having an
     * activity, are swallowed.
     */
    private void errorDialog(){
        try{
            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
            MyDialogFragment myDialog= new MyDialogFragment();
            myDialog.setDialogParameters(mContext,mContext.getString(R.string.failInAlert), mContext.getString(R.string.ifErrorInAlert),3);
            myDialog.setStyleBlack();
            myDialog.show(ft, "dialog");
        }catch (Throwable e){

        }
    }
    /**
     * Runs after the achievement list is loaded. For an active user it posts badge 1, adds rating
     * for newly met achievements, and loads the user's purchases.
     */
    MySimpleCallback getAchieveCallback  = new MySimpleCallback() {
        @Override
        public void error() {
            errorDialog();
        }

        @Override
        public void call() {

            try{
                UserAchievements userAchievements = new UserAchievements(mContext);
                if(userInfo.getActive().equals("true")) {
                    userAchievements.postNewBadge(newBadgeCallback,1);
                    checkAllAchievaments(userAchievements);
                    getUserPurchaseFromServer();
                }
            }catch (Throwable e){
                e.printStackTrace();
            }
        }
    };
    /**
     * Shows the badge title and message in a yellow dialog. It then refreshes user info, and
     * updateBadge redraws the counts and marks achievements as checked.
     */
    TwoStringCallback newBadgeCallback = new TwoStringCallback() {
        @Override
        public void error() {
            errorDialog();
        }

        @Override
        public void call(String title, String massage) {
            try{
                FragmentTransaction   ft = getActivity().getSupportFragmentManager().beginTransaction();
                MyDialogFragment myDialog= new MyDialogFragment();
                myDialog.setDialogParameters(mContext, title, massage, 3);
                myDialog.setStyleYellow();
                myDialog.show(ft, "dialog");
                userInfo.updateUserInfo(curFragment, updateBadge);
            }catch (Throwable e){

            }
        }
    };

    MySimpleCallback updateBadge = new MySimpleCallback() {
        @Override
        public void call() {

            UpdateReitingOnScreen();//update reitings
            // Once this is set, getStatusAndCheckAchievements stops asking for the rating and the
            // pong level.
            editor.putBoolean("wasCheckAchive", true);
            editor.apply();
        }

        @Override
        public void error() {

        }
    };

    /**
     * checkAllAchievements returns the rating to add; zero or less adds nothing and shows no
     * dialog.
     */
    private void checkAllAchievaments(UserAchievements userAch){
        int raiting = userAch.checkAllAchievements();
        if(raiting>0) userInfo.addUserRating(addRatingCallback, raiting,curFragment);
    }
    OneIntCallback addRatingCallback =new OneIntCallback() {

        @Override
        public void call(int amount) {
            try{
                FragmentTransaction   ft = getActivity().getSupportFragmentManager().beginTransaction();
                MyDialogFragment myDialog= new MyDialogFragment();
                // The message joins the resource strings around the amount, for example
                // "<scoreYouGot> 50 <score> <rating>" for an amount of 50.
                String alertPhrase = mContext.getString(R.string.scoreYouGotInAlert)+" "+amount+" "+mContext.getString(R.string.scoreInAlert)+" "+mContext.getString(R.string.ratingWord);
                myDialog.setDialogParameters(mContext,mContext.getString(R.string.yeahInAlert),alertPhrase, 3);
                myDialog.setStyleYellow();
                myDialog.show(ft, "dialog");

                UpdateReitingOnScreen();
            }catch (Throwable e){

            }
        }

        @Override
        public void error() {
            errorDialog();
        }
    };
    MySimpleCallback updateCallback = new MySimpleCallback() {
        @Override
        public void call() {

        }

        @Override
        public void error() {
            error();
        }
    };

    /**
     * Runs after the user info refresh started by requestOnServer. It reloads the stored data into
     * a new PersonalData, then either continues with the server checks or reports that the user is
     * not active.
     */
    MySimpleCallback updateUserInfoCallback = new MySimpleCallback() {
        @Override
        public void call() {
            try{
                userInfo=new PersonalData(mContext);
                if(userInfo.getActive().equals("true")) {
                    getStatusAndCheckAchievements();
                }else{
                    FragmentTransaction   ft = getActivity().getSupportFragmentManager().beginTransaction();
                    MyDialogFragment myDialog= new MyDialogFragment();
                    myDialog.setDialogParameters(mContext,mContext.getString(R.string.failInAlert), mContext.getString(R.string.ifNotActiveUserText),3);
                    myDialog.setStyleBlack();
                    myDialog.show(ft, "dialog");
                }
            }catch (Throwable e){
                e.printStackTrace();
                Log.e(mTag, "Failed updateUserInfoCallback!");
            }

        }

        @Override
        public void error() {
            errorDialog();
        }
    };
    /**
     * Asks the payments endpoint for this user's purchases through CommonFunctions; the answer
     * arrives in asyncTaskAnswer.
     */
    public void getUserPurchaseFromServer(){
        CommonFunctions commonFunct = new CommonFunctions(mContext);
        commonFunct.commonAsyncTask(asyncTaskAnswer,"GET",Constants.SECOND_IP_ADDRESS+"/api/v1/payments/get_user_payments",
                "user_id",userInfo.getUserId());
    }
    AsyncTaskAnswer asyncTaskAnswer=new AsyncTaskAnswer() {
        @Override
        public void asyncTaskAnswer(String answer) {

            // Empty answers are ignored. JSON errors and other failures are caught, so nothing is
            // stored.
            if(curActivity!=null){
                if(!answer.equals("")){
                    try {
                        JSONObject servResponse = new JSONObject(answer).getJSONObject("response");
                        int status = servResponse.getInt("status");
                        switch (status) {
                            case 200:
                                JSONArray data = servResponse.getJSONArray("data");
                                mSettings = mContext.getSharedPreferences("mysettings", 0);
                                SharedPreferences.Editor editor = mSettings.edit();
                                // The data array is stored as "userPurchase", and the activity's
                                // callOnResume is then called with 3.
                                editor.putString("userPurchase", data.toString());
                                editor.apply();
                                ((FirstScreenSlidePagerActivity)getActivity()).callOnResume(3);

                                break;
                            default:
                                break;
                        }
                    } catch (JSONException e) {

                        e.printStackTrace();
                    }catch (Throwable e){e.printStackTrace();}
                }
            }

        }
    };

    /**
     * -1 shows the error dialog. 0 reloads the stored data and shows the new photo if a URL is
     * present. Other results are ignored.
     */
    OneIntCallback addUserPhotoCallback = new OneIntCallback() {
        @Override
        public void call(int result) {
            switch (result){
                case -1:
                    errorDialog();
                    break;
                case 0:
                    userInfo=new PersonalData(mContext);
                    if(!userInfo.getPhoto().isEmpty()){
                        try {
                            aq.id(userPhoto).image(userInfo.getPhoto());
                        }catch (Throwable e){
                            e.printStackTrace();
                            Log.e(mTag, "load photo failed");
                        }

                    }
                    break;
            }
        }
        @Override
        public void error() {
            errorDialog();
        }
    };

    /**
     * Reloads the stored data and shows the rating and badge count; an empty value leaves the
     * current text. Called on creation and after any badge or rating change.
     */
    public void UpdateReitingOnScreen(){
        try {
            userInfo=new PersonalData(mContext);

            if(!userInfo.getRating().isEmpty()) scoreText.setText(userInfo.getRating());
            scoreText.setTypeface(commonFunct.customTypeFace1);
            if(!userInfo.getBadge().isEmpty()) baidgNumber.setText(userInfo.getBadge());
            baidgNumber.setTypeface(commonFunct.customTypeFace1);
        }catch (Throwable e){
            e.printStackTrace();
        }
    }
    /**
     * Only the root view reference is dropped; the world and handlers are cleaned up in onDestroy.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mView = null;
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        activityEnd = true;
        mView = null;
        // Recycling frees the snapshot's pixels at once; the field is then cleared so prompt sees
        // no bitmap.
        if(mainContainerScreenShot!=null) mainContainerScreenShot.recycle();
        mainContainerScreenShot=null;
        aq=null;

        // Clearing every handler queue stops the physics loop and any pending intro, prompt or
        // deletion runnables once the fragment is destroyed.
        callOnResume.removeCallbacksAndMessages(null);
        worldHandler.removeCallbacksAndMessages(null);
        userAvatarAnimateHandler.removeCallbacksAndMessages(null);
        serverRequestAndPromptHandler.removeCallbacksAndMessages(null);
    }

}
