/*
 * Runs a portrait, single-player pong game against a paddle that follows the ball, with ten levels
 * whose number is kept in shared preferences. onCreate sets up the title bar and calls initItem,
 * which builds the paddles and ball as views placed by FrameLayout margins and opens the level's
 * intro dialog through startNewLevel. Touching or dragging the ball calls startGame; moveBall then
 * re-posts itself on a Handler every 2 ms, and before each step the ball checks for bounces and
 * points. A point ends the rally through gameStop. Reaching the match score opens a win or loss
 * dialog, and closing it clears the views and rebuilds everything through initItem.
 */
package com.valsavio;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidquery.AQuery;

import interfaces.DialogClickListener;
import interfaces.OneIntCallback;
import interfaces.TwoStringCallback;

import java.util.ArrayList;
import java.util.Random;

public class GamePong extends FragmentActivity {

	private Context mContext;
	private Paddle userPaddle;
	/**
	 * The opponent's paddle, placed at the top by initItem and moved by movePaddleForBall each
	 * tick.
	 */
	private Paddle twentyTwoPaddle;
	/**
	 * topPaddle and bottomPadle are role references onto userPaddle and twentyTwoPaddle.
	 * Collisions and scoring use the roles, so swapPaddles can exchange them without touching the
	 * paddles themselves.
	 */
	private Paddle topPaddle;
	private Paddle bottomPadle;

	private int screenWidth;
	private int screenHeight;

	private DisplayMetrics mMetrics = new DisplayMetrics();
	private Display display;

	private FrameLayout mainPongConteiner;

	private boolean gameStart = false;

	/**
	 * Three separate handlers let each loop (main rally, level 3 speed bursts, decoy balls) be
	 * cancelled on its own with removeCallbacks.
	 */
	private Handler gameHandler = new Handler();
	private Handler extraHandler = new Handler();
	private Handler fakeBallHandler = new Handler();

	private Ball ball = null;
	private ArrayList<Ball> additionalBalls = new ArrayList<>();

	private TextView scoreTextViewRow;
	private TextView gameLevelName;

	private ImageView backBtn;
	private TextView ratingRow;

	private PersonalData userInfo;
	private AQuery aq;
	private CommonFunctions commonFunct;
	private int maxScores;
	// ball can be touched to start moving
	private boolean touchBall;
	/**
	 * Level 10 only: armed when the next hit on the bottom paddle should catch the ball instead of
	 * bouncing it. It is re-armed whenever the top paddle returns the ball and again in gameStop.
	 */
	private boolean mustCling;
	/**
	 * True while the ball is held on the bottom paddle. moveBall stops re-posting itself and the
	 * touch listener drags the ball along with the paddle.
	 */
	private boolean cling = false;
    /**
     * Multiplier applied to speedX and speedY on every paddle hit. For example, a speed of 11
     * becomes 11.33 after one hit at 1.03.
     */
    private float addSpeed = 1.03f;

    private int fakeBallsCount = 5;

	/**
	 * Rating points requested from the server for each won level.
	 */
	private int raitingForLevel = 50;

	private SharedPreferences mSettings;

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedIsntanceState) {
		super.onCreate(savedIsntanceState);
		setContentView(R.layout.game_pong);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		mainPongConteiner = (FrameLayout) findViewById(R.id.mainPongConteiner);

		display = getWindowManager().getDefaultDisplay();
		display.getMetrics(mMetrics);

		screenWidth = mMetrics.widthPixels;
		screenHeight = mMetrics.heightPixels;

		mContext = this;
		mSettings = mContext.getSharedPreferences("mysettings", Context.MODE_PRIVATE);
		commonFunct = new CommonFunctions(mContext);
		aq = new AQuery(mContext);
		userInfo = new PersonalData(mContext);

		// init title
		backBtn = (ImageView) findViewById(R.id.LeftButtonInTitle);
		backBtn.setBackgroundResource(R.drawable.backbutton);
		backBtn.setVisibility(View.VISIBLE);
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// in sub title
		ratingRow = new TextView(mContext);
		ratingRow.setTextColor(Color.parseColor(getString(R.color.yellow2x2)));
		ratingRow.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.title_text_size));
		ratingRow.setText(userInfo.getRating() + "  ");
		ratingRow.setTypeface(commonFunct.customTypeFace1);

		LinearLayout rightButtonLayoutInTitle = (LinearLayout) findViewById(R.id.rightButtonLayoutInTitle);
		rightButtonLayoutInTitle.addView(ratingRow, 0);

		// init rating button
		ImageView rightButtonInTitle = (ImageView) findViewById(R.id.RightButtonInTitle);
		rightButtonInTitle.setBackgroundResource(R.drawable.rating_star);
		rightButtonInTitle.getLayoutParams().width = (int) getResources().getDimension(R.dimen.rating_star_size_in_row);
		rightButtonInTitle.getLayoutParams().height = (int) getResources().getDimension(R.dimen.rating_star_size_in_row);
		rightButtonInTitle.setVisibility(View.VISIBLE);

		initItem();
	}

	/**
	 * Speed bursts start 2 s after launch, and only on level 3. Any pending extraRun is removed
	 * first, so relaunching never leaves two burst loops running.
	 */
	private void startGame() {
		if (getUserPongLevel() == 3) {
			extraHandler.removeCallbacks(extraRun);
			extraHandler.postDelayed(extraRun, 2000);
		}
		moveBall();
	}

	Runnable runnable = new Runnable() {
		@Override
		public void run() {
			moveBall();
		}
	};

	/**
	 * One tick of the rally. Bounces and scoring are checked before the step, so a point that
	 * clears gameStart still lets this step and one more post happen; the next tick then sees
	 * gameStart false and resets through gameStop. While cling is true nothing is re-posted, and
	 * the loop only resumes when the ball is touched and startGame runs again.
	 */
	private void moveBall() {
		if (gameStart) {
			ball.checkAndChangeDirection();
            if (!cling) {
                ball.oneStep();
                twentyTwoPaddle.movePaddleForBall();
                try {
                    gameHandler.postDelayed(runnable, 2);
                } catch (Throwable e) {
                }
            }

		} else {
			gameStop();
		}
	}

	/**
	 * Ends a rally after a point: ball and both paddles return to their start places, the ball's
	 * speeds and direction are reset, and touchBall lets the next touch relaunch it.
	 */
	private void gameStop() {
		ball.setBallStartLocation();
		userPaddle.moveToStart();
		twentyTwoPaddle.moveToStart();

		initScores();
		touchBall = true;
		if (getUserPongLevel() == 10) {
            mustCling = true;
        }
	}

	private void initScores() {
		// The score reads bottom:top by role, so after the level 5 swap the user's score shows on
		// the right.
		scoreTextViewRow.setText(bottomPadle.scores + ":" + topPaddle.scores);
	}

	/**
	 * Called from onCreate and again after every result dialog, once clearLevelSettings has
	 * removed the old views. Each call adds fresh paddle and ball views to the container, so the
	 * two must stay paired.
	 */
	private void initItem() {
		maxScores = 11;

		// With a 720x1280 screen, the user paddle is 180x67 at x 270, which is centred since 270 +
		// 90 = 360. It sits at y 1280*18/19 - 720/6 = 1212 - 120 = 1092.
		userPaddle = new Paddle(screenWidth / 4, screenHeight / 19, screenWidth * 3 / 8,
                screenHeight * 18 /  19 - screenWidth / 6, 8, -1);
		twentyTwoPaddle = new Paddle(screenWidth / 4, screenWidth * 3 / 28, screenWidth * 3 / 8,
                0, 8, R.drawable.anim_2x2_1);
		topPaddle = twentyTwoPaddle;
		bottomPadle = userPaddle;

        // Integer division happens before the float conversion, so 720/6 gives 120 exactly. Level
        // 6 enlarges it to 156.
        float size = screenWidth / 6;
        if (getUserPongLevel() == 6) {
            size = size * 1.3f;
        }

        // The start y centres the ball between the two paddles. With the numbers above, the top
        // paddle is 0 + 77 high, so (77 + 1092 - 120) / 2 = 524.5, and x is 360 - 60 = 300.
        ball = new Ball(11, 11, 1, -1, screenWidth / 2 - size / 2,
                (topPaddle.topMargin + topPaddle.height + bottomPadle.topMargin - size) / 2, size, false);

		userPaddle.view.setBackgroundColor(Color.parseColor(getString(R.color.red2x2)));

		mainPongConteiner.setOnTouchListener(mainConteinerListener);

		// game score text view in the top middle
		scoreTextViewRow = (TextView) findViewById(R.id.gameScoresRow);
		scoreTextViewRow.setTypeface(commonFunct.customTypeFace1);
		gameLevelName = (TextView) findViewById(R.id.gameLevelName);
		gameLevelName.setTypeface(commonFunct.customTypeFace1);

        LinearLayout gameLevelConteiner = (LinearLayout) findViewById(R.id.gameLevelConteiner);
        LayoutParams conteinerParams = (LayoutParams) gameLevelConteiner.getLayoutParams();
        // Puts the level name halfway between the top of the screen and the ball, so it depends on
        // the ball having been built above.
        conteinerParams.setMargins(0, (int) (ball.topMargin / 2), 0, 0);
        conteinerParams.gravity = Gravity.CENTER_HORIZONTAL;
        gameLevelConteiner.setLayoutParams(conteinerParams);

        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        scoreTextViewRow.setLayoutParams(params);

		// Set updated score
		bottomPadle.scores = 0;
		topPaddle.scores = 0;
		initScores();
		touchBall = true;
        mustCling = false;
		// Applies the level's rules to the objects just built and opens its intro dialog. It must
		// run last, because level cases change paddles, ball and speeds that the lines above set
		// to defaults.
		startNewLevel(getUserPongLevel());
	}

	View.OnTouchListener mainConteinerListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			try {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					break;
				case MotionEvent.ACTION_UP:
					break;
				case MotionEvent.ACTION_MOVE: {
					// Distance from the paddle's centre to the finger's raw X. Level 7 moves the
					// paddle toward the finger by at most speed (8 px) per move event, so fast
					// swipes lag behind.
					int delta = (int) (event.getRawX() - userPaddle.leftMargin - userPaddle.width / 2);
					if (getUserPongLevel() == 7) {
						if (delta > 0) {
							userPaddle.moveToX(userPaddle.leftMargin + Math.min(delta, userPaddle.speed));
						} else if (delta < 0) {
							userPaddle.moveToX(userPaddle.leftMargin - Math.min(-delta, userPaddle.speed));
						}
					} else {
						// The ball's offset is taken before the paddle moves, so a ball held on
						// the paddle keeps the same relative position when dragged along.
						int ballOffset = (int) (ball.leftMargin - userPaddle.leftMargin);
						userPaddle.moveToX((int) event.getRawX() - userPaddle.width / 2);

                        if (cling) {
                            ball.moveToX(userPaddle.leftMargin + ballOffset);
                        }
					}
					break;
				}
				}
			} catch (Throwable e) {

			}

			return true;
		}
	};

	/**
	 * Undoes every per-level change (scores, alpha, bursts, addSpeed, decoys) and removes the
	 * current ball and paddle views, ready for initItem to rebuild them. Clearing additionalBalls
	 * also stops the decoy loop, because moveAdditionalBalls only runs at full count.
	 */
	private void clearLevelSettings() {
		topPaddle.scores = 0;
		bottomPadle.scores = 0;
		initScores();
		ball.view.setAlpha(1);
		ball.extraSpeed = 1;
        addSpeed = 1.03f;

        for (Ball additionalBall :additionalBalls) {
			mainPongConteiner.removeView(additionalBall.view);
		}
		additionalBalls.clear();

		mainPongConteiner.removeView(ball.view);
		mainPongConteiner.removeView(userPaddle.view);
		mainPongConteiner.removeView(twentyTwoPaddle.view);
		fakeBallHandler.removeCallbacks(additionalRunnable);
	}

	Runnable extraRun = new Runnable() {
		@Override
		public void run() {
			if (gameStart) {
				// nextInt(3) returns 0, 1 or 2, so each second there is a one in three chance of
				// running at 1.5x speed.
				if ((new Random()).nextInt(3) == 1) {
					ball.extraSpeed = 1.5f;
				} else {
					ball.extraSpeed = 1;
				}
				try {
					extraHandler.postDelayed(extraRun, 1000);
				} catch (Throwable e) {
				}
			}
		}
	};

	/**
	 * Each case changes the freshly built objects for one level and shows its intro dialog. Levels
	 * 1 and 7 change nothing here: level 7's rule lives in the touch listener and level 10's
	 * partly in the ball's collision code.
	 */
	private void startNewLevel(int level) {
		switch (level) {
		case 1: {
			showDialog("", getString(R.string.pong_title_level_1), getString(R.string.pong_message_level_1), 3);
			gameLevelName.setText(getString(R.string.pong_title_level_1));
			break;
		}
		case 2: {
			ball.view.setAlpha(0.2f);
			showDialog("", getString(R.string.pong_title_level_2), getString(R.string.pong_message_level_2), 3);
			gameLevelName.setText(getString(R.string.pong_title_level_2));
			break;
		}
		case 3: {
			showDialog("", getString(R.string.pong_title_level_3), getString(R.string.pong_message_level_3), 3);
			gameLevelName.setText(getString(R.string.pong_title_level_3));
			break;
		}
		case 4: {
			// The opponent drops from 8 to 5.6 px per tick, and all four ball speeds become 11 / 2
			// = 5.5, including the start speeds that gameStop restores.
			twentyTwoPaddle.speed *= 0.7;
			ball.startSpeedX = ball.startSpeedY = ball.speedX = ball.speedY = ball.speedY / 2;
			showDialog("", getString(R.string.pong_title_level_4), getString(R.string.pong_message_level_4), 3);
			gameLevelName.setText(getString(R.string.pong_title_level_4));
			break;
		}
		case 5: {
			swapPaddles(2000);
			showDialog("", getString(R.string.pong_title_level_5), getString(R.string.pong_message_level_5), 3);
			gameLevelName.setText(getString(R.string.pong_title_level_5));
			break;
		}
		case 6: {
            addSpeed = 1.05f;
			showDialog("", getString(R.string.pong_title_level_6), getString(R.string.pong_message_level_6), 3);
			gameLevelName.setText(getString(R.string.pong_title_level_6));
			break;
		}
		case 7: {
			showDialog("", getString(R.string.pong_title_level_7), getString(R.string.pong_message_level_7), 3);
			gameLevelName.setText(getString(R.string.pong_title_level_7));
			break;
		}
		case 8: {
			addAdditionalBalls(15, 25);
			showDialog("", getString(R.string.pong_title_level_8), getString(R.string.pong_message_level_8), 3);
			gameLevelName.setText(getString(R.string.pong_title_level_8));
			break;
		}
		case 9: {
            // Moves the opponent down to the ball's old row, then re-centres the ball's start y
            // between the new top paddle and the user paddle.
            topPaddle.topMargin = topPaddle.startY = ball.topMargin;
            topPaddle.moveToStart();
            ball.startY = (topPaddle.topMargin + topPaddle.height + bottomPadle.topMargin - ball.height) / 2;
            ball.setBallStartLocation();
			showDialog("", getString(R.string.pong_title_level_9), getString(R.string.pong_message_level_9), 3);
			gameLevelName.setText(getString(R.string.pong_title_level_9));
			break;
		}
        case 10: {
            mustCling = true;
            showDialog("", getString(R.string.pong_title_level_10), getString(R.string.pong_message_level_10), 3);
            gameLevelName.setText(getString(R.string.pong_title_level_10));
            break;
        }
		}
	}

	/**
	 * Adds fakeBallsCount decoy balls that bounce off all four edges without scoring or paddle
	 * collisions. Each takes a total speed between lefteSpeed and rightSpeed - 1, split into x and
	 * y parts.
	 */
	private void addAdditionalBalls(int lefteSpeed, int rightSpeed) {
		for (int i = 0; i < fakeBallsCount; i++) {
			int middleSpeed = new Random().nextInt(rightSpeed - lefteSpeed) + lefteSpeed;
			// For example, middleSpeed 20 and spX 12 give spY = floor(sqrt(400 - 144)) = 16, so
			// the vector's length stays close to middleSpeed.
			int spX = new Random().nextInt(middleSpeed - 2) + 1;
			int spY = (int) Math.sqrt(middleSpeed * middleSpeed - spX * spX);
			// Each direction is 1 or -1.
			Ball addBall = new Ball(spX, spY, new Random().nextInt(2) * 2 - 1, new Random().nextInt(2) * 2 - 1,
                    screenWidth * 5 / 12, screenHeight / 2 - screenWidth / 6, screenWidth / 6, true);
			addBall.fake = true;
			additionalBalls.add(addBall);
			addBall.view.setAlpha(0.8f);
		}
		moveAdditionalBalls();
	}

	/**
	 * Animates each paddle view to the other's start row over the given duration, then exchanges
	 * the top and bottom role references and their startY values. From then on the user's paddle
	 * collides and scores as the top paddle.
	 */
	private void swapPaddles(int duration) {

		bottomPadle.view.setY(bottomPadle.startY);
		topPaddle.view.setY(topPaddle.startY);

		topPaddle.view.animate().setDuration(duration).y(bottomPadle.startY);
		bottomPadle.view.animate().setDuration(duration).y(topPaddle.startY);

		Paddle swap = topPaddle;
		topPaddle = bottomPadle;
		bottomPadle = swap;
		float startYSwap = bottomPadle.startY;
		bottomPadle.startY = topPaddle.startY;
		topPaddle.startY = startYSwap;

		userPaddle.moveToStart();
		twentyTwoPaddle.moveToStart();
	}

	private void showDialog(String style, String title, String message, int callbackNumber) {
		MyDialogFragment myDialog = new MyDialogFragment();
		myDialog.setDialogParameters(mContext, title, message, callbackNumber);
		// Any style other than "black", including the empty string the level intros pass, gets the
		// yellow look.
		if (style.equals("black")) {
			myDialog.setStyleBlack();
		} else {
			myDialog.setStyleYellow();
		}
		myDialog.setCallback(dialogCallback);
		myDialog.show(getSupportFragmentManager(), "dialog");
	}

	/**
	 * Both dismiss paths rebuild the level from scratch. Type 1 first stores the next level, so
	 * the rebuild starts it; type 2 replays the current one.
	 */
	DialogClickListener dialogCallback = new DialogClickListener() {
		@Override
		public void DialogType2Dismiss() {
			clearLevelSettings();
			initItem();
		}

		@Override
		public void DialogType1Dismiss() {
			int level = getUserPongLevel() + 1;
			addPongLevel(level);
			clearLevelSettings();
			initItem();
		}
	};

	/**
	 * The match ends once either side has at least maxScores with a lead of two or more. With 11,
	 * a score of 11:9 ends it, 11:10 does not, and 12:10 does. It compares the user's and
	 * opponent's paddles directly, not the roles, so it is unaffected by swapPaddles.
	 */
	private void checkGameEnd() {
		try {
			if (Math.max(userPaddle.scores, twentyTwoPaddle.scores) >= maxScores
					&& Math.abs(userPaddle.scores - twentyTwoPaddle.scores) > 1) {

				if (userPaddle.scores > twentyTwoPaddle.scores) {
					showDialog("yellow", getString(R.string.yeahInAlert), getString(R.string.pong_win_message),
							1);
					addReitingForLevel();
				}
				if (userPaddle.scores < twentyTwoPaddle.scores) {

					showDialog("black", getString(R.string.failInAlert), getString(R.string.pong_looze_message),
							2);
				}
			}
		} catch (Throwable e) {
		}
	}

	OneIntCallback addRatingCallback = new OneIntCallback() {
		private FragmentTransaction ft;
		private MyDialogFragment myDialog;

		@Override
		public void error() {
			ft = ((FragmentActivity) mContext).getSupportFragmentManager().beginTransaction();
			myDialog = new MyDialogFragment();
			myDialog.setDialogParameters(mContext, mContext.getString(R.string.failInAlert),
					mContext.getString(R.string.ifErrorInAlert), 3);
			myDialog.setStyleBlack();
			myDialog.show(ft, "dialog");
		}

		@Override
		public void call(int ratingAdd) {

			String alertPhrase;
			// A value of -1 from the rating request shows the authorization error. Any other value
			// is the number of points gained.
			if (ratingAdd == -1) {
				ft = ((FragmentActivity) mContext).getSupportFragmentManager().beginTransaction();
				myDialog = new MyDialogFragment();
				myDialog.setDialogParameters(mContext, mContext.getString(R.string.failInAlert),
						mContext.getString(R.string.AuthorizationError2), 3);
				myDialog.setStyleBlack();
				myDialog.show(ft, "dialog");
			} else {
				ft = ((FragmentActivity) mContext).getSupportFragmentManager().beginTransaction();
				myDialog = new MyDialogFragment();
				alertPhrase = mContext.getString(R.string.scoreYouGotInAlert) + " " + ratingAdd + " "
						+ mContext.getString(R.string.scoreInAlert) + " " + mContext.getString(R.string.ratingWord);
				myDialog.setDialogParameters(mContext, mContext.getString(R.string.yeahInAlert), alertPhrase, 3);
				myDialog.setStyleYellow();
				myDialog.show(ft, "dialog");

				// Changed rating
				userInfo = new PersonalData(mContext);
				ratingRow.setText(userInfo.getRating() + "  ");
			}
		}
	};

	TwoStringCallback newBadgeCallback = new TwoStringCallback() {
		private FragmentTransaction ft;
		private MyDialogFragment myDialog;

		@Override
		public void error() {
			ft = ((FragmentActivity) mContext).getSupportFragmentManager().beginTransaction();
			myDialog = new MyDialogFragment();
			myDialog.setDialogParameters(mContext, mContext.getString(R.string.failInAlert),
					mContext.getString(R.string.ifErrorInAlert), 3);
			myDialog.setStyleBlack();
			myDialog.show(ft, "dialog");
		}

		@Override
		public void call(String title, String description) {
			ft = ((FragmentActivity) mContext).getSupportFragmentManager().beginTransaction();
			myDialog = new MyDialogFragment();
			myDialog.setDialogParameters(mContext, title, description, 3);
			myDialog.setStyleYellow();
			myDialog.show(ft, "dialog");
		}
	};

	private void addReitingForLevel() {
		userInfo.addUserRating(addRatingCallback, raitingForLevel, null);

    }

	private void moveAdditionalBalls() {

		// Runs only while the list holds exactly fakeBallsCount balls. Once clearLevelSettings
		// empties it, the next call does nothing and the 40 ms loop stops.
		if (additionalBalls.size() == fakeBallsCount) {
			for (int i = 0; i < fakeBallsCount; i++) {
				Ball additionalBall = additionalBalls.get(i);
				additionalBall.checkAndChangeDirection();
				additionalBall.oneStep();
			}
			try {
				fakeBallHandler.postDelayed(additionalRunnable, 40);
			} catch (Throwable e) {
			}
		}
	}

	Runnable additionalRunnable = new Runnable() {
		@Override
		public void run() {
			moveAdditionalBalls();
		}
	};

	private int getUserPongLevel() {
        // Levels are read from the "level_pong" key, starting at 1 when nothing is stored.
        return mSettings.getInt("level_pong", 1);
	}

	private void addPongLevel(int level) {
		// Passing level 10 wraps back to 1 and posts badge 7. The stored level is also sent to the
		// server through postLevelPongOnServer.
		if (level > 10) {
			level = 1;
			UserAchievements userAchievements = new UserAchievements(mContext);
			userAchievements.postNewBadge(newBadgeCallback, 7);
		}
		SharedPreferences.Editor editor = mSettings.edit();
		editor.putInt("level_pong", level);
		editor.apply();
		userInfo.postLevelPongOnServer(level);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Drops every pending runnable, so no loop keeps moving views after the activity is gone.
		gameHandler.removeCallbacksAndMessages(null);
		extraHandler.removeCallbacksAndMessages(null);
		fakeBallHandler.removeCallbacksAndMessages(null);
	}

	/**
	 * A rectangle drawn by an ImageView inside mainPongConteiner, placed only by its layout
	 * margins. leftMargin and topMargin mirror those margins as floats for collision maths.
	 */
	private class Paddle {
		public int width;
		public int height;
		public float startX;
		public float startY;
		public ImageView view = null;
		public float speed;
		public float leftMargin;
		public float topMargin;
		public int scores = 0;

		/**
		 * Adds its own view to the container and applies the start position at once. An imageResId
		 * of -1 means no image, leaving the colour set by the caller.
		 */
		Paddle(int width, int height, int startX, int startY, int speed, int imageResId) {
			FrameLayout.LayoutParams param = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			view = new ImageView(mContext);
			view.setLayoutParams(param);
			if (imageResId != -1) {
				aq.id(view).image(imageResId);
			}
			mainPongConteiner.addView(view);

			this.width = width;
			this.height = height;
			this.startX = startX;
			this.startY = startY;
			this.speed = speed;
			view.getLayoutParams().width = width;
			view.getLayoutParams().height = height;

			moveToStart();
		}

		public void moveToX(float leftMargin) {
			FrameLayout.LayoutParams param = (FrameLayout.LayoutParams) view.getLayoutParams();
			param.leftMargin = (int) leftMargin;
			this.leftMargin = leftMargin;
			view.setLayoutParams(param);
		}

		public void moveToY(float topMargin) {
			FrameLayout.LayoutParams param = (FrameLayout.LayoutParams) view.getLayoutParams();
			param.topMargin = (int) topMargin;
			// Stores the value after int truncation, so the field matches the pixel margin
			// exactly.
			this.topMargin = param.topMargin;
			view.setLayoutParams(param);
		}

		public void moveToStart() {
			FrameLayout.LayoutParams param = (FrameLayout.LayoutParams) view.getLayoutParams();
			this.topMargin = startY;
			param.topMargin = (int) topMargin;
			this.leftMargin = startX;
			param.leftMargin = (int) leftMargin;
			view.setLayoutParams(param);
		}

		/**
		 * delta is the paddle centre minus the ball centre. The paddle moves toward the ball by at
		 * most speed per tick and never overshoots: with speed 8 and centres 360 and 340, delta is
		 * 20, so it moves 8 px left.
		 */
		public void movePaddleForBall() {
			int delta = (int) (leftMargin - ball.leftMargin + (width - ball.width) / 2);
			if (delta > 0) {
				moveToX(leftMargin - Math.min(speed, Math.abs(delta)));
			} else if (delta < 0) {
				moveToX(leftMargin + Math.min(speed, Math.abs(delta)));
			}
		}

	}

	/**
	 * A circular view moved by margins with a direction vector and per-axis speed. Each step
	 * advances by speed * direction * extraSpeed. Fake balls only bounce off the screen edges.
	 */
	private class Ball {
		public float leftMargin;
		public float topMargin;
		public float height;
		public float width;
		public float directionY;
		public float directionX;
		public float startSpeedY;
		public float startSpeedX;
		public CircularImageView view = null;
		public boolean fake = false;

		public float extraSpeed;
		public float speedX;
		public float speedY;

		public float startX;
		public float startY;

		FrameLayout.LayoutParams param;

		Ball(float speedX, float speedY, int dirX, int dirY, float startX, float startY, float size, boolean fake) {
			this.fake = fake;
			FrameLayout.LayoutParams param = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			view = new CircularImageView(mContext);
			view.setLayoutParams(param);
			view.setBorder1Width(5);
			extraSpeed = 1;
			// Decoys and users without a photo get the default drawable; otherwise the user's
			// photo is loaded.
			if (userInfo.getPhoto().isEmpty() || fake) {
				aq.id(view).image(R.drawable.registerlogo);
			} else {
				aq.id(view).image(userInfo.getPhoto());
			}
			mainPongConteiner.addView(view);

			this.speedX = speedX;
			this.startSpeedX = speedX;
			this.speedY = speedY;
			this.startSpeedY = speedY;
			directionX = dirX;
			directionY = dirY;
			this.startX = startX;
			this.startY = startY;

			this.height = size;
			this.width = size;
			view.getLayoutParams().width = (int) width;
			view.getLayoutParams().height = (int) height;
			float speedLength = (float) Math.sqrt(speedX * speedX + speedY * speedY);

			view.setOnTouchListener(new View.OnTouchListener() {
				float xCoord, yCoord;

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// The ball can only be launched while touchBall is set, which happens at level
					// start, after each point, and while held on the paddle in level 10.
					if (touchBall) {
						switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							xCoord = (int) event.getRawX();
							yCoord = (int) event.getRawY();
							break;
						case MotionEvent.ACTION_UP:
							touchBall = false;
							gameStart = true;
                            cling = false;
							startGame();
							break;
						case MotionEvent.ACTION_MOVE:
							float dx = event.getRawX() - xCoord;
							float dy = event.getRawY() - yCoord;

							// A drag launches only after it exceeds 1 px on both axes. The
							// direction becomes the drag's unit vector times 2: a drag of (30,
							// -40) has length 50 and gives (1.2, -1.6).
							if (Math.abs(dx) > 1 && Math.abs(dy) > 1) {
								directionX = dx / Math.abs(dx);
								directionY = dy / Math.abs(dy);

								float dragLength = (float) Math.sqrt(dx * dx + dy * dy);
								directionX *= Math.abs(dx) * 2 / dragLength;
								directionY *= Math.abs(dy) * 2 / dragLength;

								touchBall = false;
								gameStart = true;
                                cling = false;
								startGame();
							}
							break;
						default:
							break;
						}
					}
					return true;
				}
			});
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!gameStart) {
						gameStart = true;
						startGame();
					}
				}
			});
			setBallStartLocation();
		}

		/**
		 * Edge bounces keep the size of directionX but flip its sign. Reaching the top or bottom
		 * edge awards a point to the opposite role and ends the rally. Paddle hits require the
		 * ball's leading face to be past the paddle's face while the ball's centre has not yet
		 * crossed the paddle's centre, plus some horizontal overlap.
		 */
		public void checkAndChangeDirection() {
			if (leftMargin <= 0) {
				directionX = Math.abs(directionX);
			}
			if (leftMargin + width >= screenWidth) {
				directionX = -1 * Math.abs(directionX);
			}
			if (topMargin <= 0) {
				directionY = 1;
				if (!fake) {
					gameStart = false;
					bottomPadle.scores++;
					checkGameEnd();
				}
			}
			if (topMargin + height >= screenHeight) {
				directionY = -1;
				if (!fake) {
					gameStart = false;
					topPaddle.scores++;
					checkGameEnd();
				}
			}
			if (!fake) {
				if (topMargin + height >= bottomPadle.topMargin
						&& topMargin + height / 2 < bottomPadle.topMargin + bottomPadle.height / 2) {
					// left and right are both positive only when the ball and paddle overlap
					// horizontally by at least one pixel.
					int left = (int) (bottomPadle.leftMargin + bottomPadle.width - leftMargin);
					int right = (int) (leftMargin + width - bottomPadle.leftMargin);

					if (left > 0 && right > 0) {
						if (getUserPongLevel() == 10 && mustCling) {
                            cling = true;
                            mustCling = false;
                            touchBall = true;
                            moveToY(bottomPadle.topMargin - height);
                        } else if (!cling && directionY > 0) {
                            speedX *= addSpeed;
                            speedY *= addSpeed;

                            // Offset from centre to centre, scaled so that hitting the very edge
                            // gives about ±1.4. For example, 45 px right of centre with a 180 px
                            // paddle and a 120 px ball gives 45 * 2.8 / 300 = 0.42.
                            directionX = (float) ((((leftMargin + width / 2) - (bottomPadle.leftMargin + bottomPadle.width / 2)) * 2.8) / (bottomPadle.width + width));
                            changeY(-1);
                        }
					}
				}

				if (topMargin <= topPaddle.topMargin + topPaddle.height
						&& topMargin + height / 2 > topPaddle.topMargin + topPaddle.height / 2) {
					int left = (int) (topPaddle.leftMargin + topPaddle.width - leftMargin);
					int right = (int) (leftMargin + width - topPaddle.leftMargin);

					if (left > 0 && right > 0) {
						speedX *= addSpeed;
						speedY *= addSpeed;

						directionX = (float) ((((leftMargin + width / 2) - (topPaddle.leftMargin + topPaddle.width / 2)) * 2.8) / (topPaddle.width + width));
						changeY(1);
                        if (getUserPongLevel() == 10) {
                            mustCling = true;
                        }
					}
				}
			}
		}

		/**
		 * Sets directionY so that the direction vector keeps length sqrt(2), like the starting (1,
		 * -1). A directionX of 0.42 gives sqrt(2 - 0.1764) ≈ 1.35.
		 */
		private void changeY(int sing) {
			directionY = sing * (float) Math.sqrt(2 - directionX * directionX);
		}

		/**
		 * The vertical move is clamped to a paddle's face when it would cross it in one step, so a
		 * fast ball cannot pass through. With height 120, paddle top 1092 and ball top 960, a step
		 * of 15 would reach 1095, so the top is set to 972 and the next check bounces it.
		 */
		public void oneStep() {
			param = (LayoutParams) view.getLayoutParams();

			float tempTopMargin = topMargin + speedY * directionY * extraSpeed;
			if (topMargin + height < bottomPadle.topMargin && height + tempTopMargin > bottomPadle.topMargin) {
				topMargin = bottomPadle.topMargin - height;
			} else if (topMargin > topPaddle.topMargin + topPaddle.height
					&& tempTopMargin < topPaddle.topMargin + topPaddle.height) {
				topMargin = topPaddle.topMargin + topPaddle.height;
			} else {
				topMargin += speedY * directionY * extraSpeed;
			}
			leftMargin += speedX * directionX * extraSpeed;

			param.topMargin = (int) topMargin;
			param.leftMargin = (int) leftMargin;
			view.setLayoutParams(param);
		}

		public void moveToX(float leftMargin) {
			FrameLayout.LayoutParams param = (FrameLayout.LayoutParams) view.getLayoutParams();
			param.leftMargin = (int) leftMargin;
			this.leftMargin = leftMargin;
			view.setLayoutParams(param);
		}

		public void moveToY(float topMargin) {
			FrameLayout.LayoutParams param = (FrameLayout.LayoutParams) view.getLayoutParams();
			param.topMargin = (int) topMargin;
			this.topMargin = param.topMargin;
			view.setLayoutParams(param);
		}

		/**
		 * Restores start place, start speeds and the default up-right direction (1, -1), so a drag
		 * from the last launch does not carry over.
		 */
		public void setBallStartLocation() {
			param = (LayoutParams) view.getLayoutParams();

			topMargin = startY;
			param.topMargin = (int) topMargin;
			leftMargin = startX;
			param.leftMargin = (int) leftMargin;
			view.setLayoutParams(param);

			speedX = startSpeedX;
			speedY = startSpeedY;
			directionX = 1;
			directionY = -1;
		}
	}
}
