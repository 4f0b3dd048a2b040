/*
 * Runs a five-page swipeable intro carousel in which each page is a text panel in one frame layout
 * and a full-screen picture in another, and at most three pages (left, current, right) exist as
 * views at once. Dragging shifts the panels' left margins and cross-fades the pictures. On
 * release, the carousel advances, goes back or stays, and a Handler loop then steps the panels
 * into place. A 2x2 icon slides in and its yellow overlay narrows page by page. On page five, a
 * long leftward drag opens Main2x2, and enough leftward scrolling there shows a blurred screenshot
 * overlay built in an AsyncTask.
 */
package com.valsavio;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Locale;

public class FirstSlider extends FragmentActivity {

	private Context mContext;
	
	private FrameLayout layoutForPicture,layoutForTextView;
	private RelativeLayout layoutForBlure;
	private FrameLayout layoutFor2x2Icon;
	
	/**
	 * Text panels for the neighbouring and shown pages; a neighbour is null where no page exists,
	 * as left of page 1 or right of page 5.
	 */
	private LinearLayout leftSlide = null,
			currentSlide = null,
			rightSlide = null;
	private ImageView leftImage = null,
			centerImage = null,
			rightImage = null,
			new2x2ImageBackground = null;
	
	// Information variables about screen
	private final DisplayMetrics metricsB = new DisplayMetrics();
	private Display display;
	
	private LinearLayout mainConteiner;
	
	private CommonFunctions commonFunct;
	
	/**
	 * One-based page number, kept between 1 and 5 by the move and reset logic.
	 */
	private int curSlide;
	private int screenWidth = 0, screenHeight = 0;
	private int width2x2Logo;
	/**
	 * automaticMove gates the makeStatic loop, so a new touch stops the animation;
	 * goToMainActivity keeps Main2x2 from being started twice.
	 */
	private boolean automaticMove = false, goToMainActivity = false;;
	
	private int oneTimeMoment = 5;		// time of one step in the animation in milliseconds
	private float oneStep = 30;			// value of one step in the animation in pixels
	/**
	 * Adds up only leftward drag distance on page 5; setStartPosition compares it with 300 pixels.
	 */
	private float pathInLastScreen = 0;	// path overcomed in the last screen for time connected to show blure screen
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set view
		setContentView(R.layout.first_slider_layout);
		// initElement must run first, because setStartState needs the layouts and the measured
		// screen size.
		initElement();
		setStartState();
	}

	public void initElement() {
		mContext = getApplicationContext();
		
		// Make vertical oritnatation of screen
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		commonFunct = new CommonFunctions(mContext);
		
		// Set active layouts and views
		layoutForTextView = (FrameLayout) findViewById (R.id.layoutForTextView);
		layoutForPicture = (FrameLayout) findViewById (R.id.layoutForPicture);
		layoutForBlure = (RelativeLayout) findViewById (R.id.layoutForBlure);
		// Tapping the blur overlay hides it; MakeBlur turns its clickability off and back on so it
		// is not dismissed at once.
		layoutForBlure.setOnClickListener(new OnClickListener()
        {   public void onClick(View v)
            {   v.setVisibility(View.GONE);
            }
        });
		
		// Get screen information
		display = getWindowManager().getDefaultDisplay();
		display.getMetrics(metricsB);
		// screenWidth is the panel width and the base of every margin threshold below.
		screenWidth = metricsB.widthPixels;
		screenHeight = metricsB.heightPixels;
		
		// Set active layouts and views
		mainConteiner = (LinearLayout) findViewById (R.id.mainConteiner);
		mainConteiner.setOnTouchListener(mainConteinerListener);
		
		// Start slide variables
		curSlide = 1;
	}
	
	// OnTouch listener
	OnTouchListener mainConteinerListener = new OnTouchListener () {
		// A previousX of -1 means no drag reference yet, so the first move after a release only
		// records its position.
		private float previousX = -1;
		private long time = 0;
		private float speed = 0;
		
		public boolean onTouch(View view, MotionEvent event) {
			try {
				if (currentSlide != null) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						automaticMove = false;
						speed = 0;
					}
					
					if (event.getAction() == MotionEvent.ACTION_MOVE) {
						if (previousX > -1) {
							float deltaX = event.getX()-previousX;
							// Speed is in pixels per millisecond and negative for leftward drags;
							// startAutomaticMove treats a magnitude over 1 as a fling.
							speed = deltaX / (System.currentTimeMillis() - time);
							time = System.currentTimeMillis();
							
							// previousX is not updated for moves of one pixel or less, so small
							// moves add up until they pass the threshold.
							if (Math.abs(deltaX) > 1) {
								// Dont allow scroll past the first slide to the right
								if (curSlide == 1) {
									LayoutParams param = (LayoutParams) currentSlide.getLayoutParams();
									// On page 1 dragging right stops once the current panel is
									// more than a screen width right of its place.
									if (param.leftMargin > screenWidth) {
										return true;
									}
								}
								
								if (currentSlide != null)
									changeViewX(currentSlide, deltaX);
								
								if (leftSlide != null)
									changeViewX(leftSlide, deltaX);
								
								if (rightSlide != null)
									changeViewX(rightSlide, deltaX);
								
								// change alpha of all images
								changeAllViewsAlpha();
								
								previousX = event.getX();
								
								automaticMove = false;
								
								// If we are on last slide, allow scroll to main activity
								if (curSlide == 5) {
									LayoutParams param = (LayoutParams) currentSlide.getLayoutParams();
									// With a 1080 px screen the threshold is -1080*2/3 = -720, so
									// dragging page 5 two thirds off the left edge leaves the
									// carousel.
									if (param.leftMargin < -screenWidth * 2 / 3) {
										goNextActivity();
									}
									
									if (deltaX < 0) {
										pathInLastScreen += Math.abs(deltaX);
									}
								}
								
								move2x2Layout();
							}
						} else {
							previousX = event.getX();
						}
					}
					
					if (event.getAction() == MotionEvent.ACTION_UP) {
						previousX = -1;
						// The speed of the last applied move decides whether the release counts as
						// a fling.
						startAutomaticMove(speed);						
					}
					
					if (event.getAction() == MotionEvent.ACTION_CANCEL) {
						previousX = -1;
						startAutomaticMove(speed);
					}
				}
			} catch (Throwable e) {
				// Any failure while moving rebuilds all views for the current page.
				e.printStackTrace();
				setStartState();
			}
			return true;
		}
	};
	
	// Add the new ImageView for image
	private ImageView addPicture(int num) {
		ImageView newPicture;
		FrameLayout.LayoutParams newLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		newPicture = new ImageView(mContext);
		switch (num) {
		case 1:
			newPicture.setImageResource(R.drawable.start1);
			break;
		case 2:
			newPicture.setImageResource(R.drawable.start2);
			break;
		case 3:
			newPicture.setImageResource(R.drawable.start3);
			break;
		case 4:
			newPicture.setImageResource(R.drawable.start4);
			break;
		case 5:
			newPicture.setImageResource(R.drawable.start5);
			break;
		default:
			return null;
		}
		newPicture.setAlpha(0f);
		newPicture.setScaleType(ScaleType.CENTER_CROP);
		newPicture.setLayoutParams(newLayoutParams);
		return newPicture;
	}
	
	// Add the new LinearLayout for text
	private LinearLayout addNewTextElement(int pageNum) {
		int titleId;
		int textId;
		
		switch (pageNum) {
		case 1:
			titleId = R.string.slideOneTitle;
			textId = R.string.slideOneText;
			break;
		case 2:
			titleId = R.string.slideTwoTitle;
			textId = R.string.slideTwoText;
			break;
		case 3:
			titleId = R.string.slideThreeTitle;
			textId = R.string.slideThreeText;
			break;
		case 4:
			titleId = R.string.slideFourTitle;
			textId = R.string.slideFourText;
			break;
		case 5:
			titleId = R.string.slideFiveTitle;
			textId = R.string.slideFiveText;
			break;
		default:
			return null;
		}
		
		return makeNewTextElement(titleId, textId);
	}
	
	private void addRightSlide() {
		// The right page sits one screen width to the right, just off screen.
		rightSlide = addNewTextElement(curSlide + 1);
		if (rightSlide != null) {
			layoutForTextView.addView(rightSlide);
			setViewX(rightSlide, screenWidth);
			// An existing rightImage is kept, because going back turns the old centre image into
			// the right image.
			if (rightImage == null) {
				rightImage = addPicture(curSlide + 1);
				// Index 0 puts the new picture beneath the others, so the centre picture covers it
				// until it fades.
				layoutForPicture.addView(rightImage, 0);
			}
		}	
	}
	
	private void addLeftSlide() {
		leftSlide = addNewTextElement(curSlide - 1);
		if (leftSlide != null) {
			setViewX(leftSlide, -screenWidth);
			layoutForTextView.addView(leftSlide);
			if (leftImage == null) {
				leftImage = addPicture(curSlide - 1);
				layoutForPicture.addView(leftImage, 0);
			}
		}
	}
	
	public void makeScreenBlure()
    {   Bitmap b=Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        mainConteiner.draw(c);
        
        MakeBlur mkBlur=new MakeBlur();
		mkBlur.execute(b);
    }
	
	// Make the slide view
	private LinearLayout makeNewTextElement(int titleId, int textId) {
		LinearLayout newLayoutForText;
		// The panel is exactly one screen wide, so margins of plus or minus screenWidth place
		// neighbours just off screen.
		FrameLayout.LayoutParams newLayoutParams = new FrameLayout.LayoutParams(screenWidth, FrameLayout.LayoutParams.MATCH_PARENT);
		newLayoutForText = new LinearLayout(mContext);
		newLayoutForText.setLayoutParams(newLayoutParams);
		newLayoutForText.setOrientation(LinearLayout.VERTICAL);
		newLayoutForText.setPadding(30, 0, 30, 0);
		// The title takes two of three vertical parts, with its text at the bottom, and the body
		// text takes one.
		newLayoutForText.setWeightSum(3);

		LinearLayout.LayoutParams titleParam = new LinearLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT);
		titleParam.weight = 2;
		titleParam.bottomMargin = 10;
		TextView newTitle = new TextView(mContext);
		newTitle.setLayoutParams(titleParam);
		newTitle.setTypeface(commonFunct.customTypeFace1);
		newTitle.setText(titleId);
		newTitle.setTextColor(getResources().getColor(R.color.black2x2));
		newTitle.setGravity(Gravity.BOTTOM);
		newTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, 
				getResources().getDimension(R.dimen.title_text_size));

		LinearLayout.LayoutParams textParam = new LinearLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT);
		textParam.weight = 1;
		TextView newText = new TextView(mContext);
		newText.setLayoutParams(textParam);
		newText.setTypeface(commonFunct.customTypeFace1);
		newText.setText(getString(textId).toUpperCase(Locale.getDefault()));
		newText.setTextColor(getResources().getColor(R.color.black2x2));
		newText.setGravity(Gravity.CENTER_VERTICAL);
		newText.setTextSize(TypedValue.COMPLEX_UNIT_PX,	
				getResources().getDimension(R.dimen.normal_text_size));

		newLayoutForText.addView(newTitle);
		newLayoutForText.addView(newText);
		
		return newLayoutForText;
	}
	
	// Change the X position of inserted View
	private void changeViewX(View v, float leftMargin) {
		if (v != null) {
			FrameLayout.LayoutParams param = (FrameLayout.LayoutParams) v.getLayoutParams();
			// The (int) cast drops the fraction of each delta.
			param.leftMargin = param.leftMargin + (int) leftMargin;
			v.setLayoutParams(param);
		}
	}
	
	private void setViewX(View v, float leftMargin) {
		if (v != null) {
			FrameLayout.LayoutParams param = (FrameLayout.LayoutParams) v.getLayoutParams();
			param.leftMargin = (int) leftMargin;
			v.setLayoutParams(param);
		}
	}
	
	/**
	 * Centre alpha falls linearly with the panel offset: on a 1080 px screen a margin of -270
	 * gives 0.75. The neighbour being revealed (left for a positive margin, right otherwise) is
	 * fully opaque beneath it.
	 */
	private void changeAllViewsAlpha() {
		if (currentSlide != null) {
			float lAlpha = 0, cAlpha = 0, rAlpha = 0;
			LayoutParams param = (LayoutParams) currentSlide.getLayoutParams();
			float lMargin = Math.abs(param.leftMargin);
			cAlpha = 1 - lMargin / screenWidth;
			if (param.leftMargin > 0) {
				lAlpha = 1;
			} else {
				rAlpha = 1;
			}
			
			if (centerImage != null) {
				centerImage.setAlpha(cAlpha);
			}
			
			if (leftImage != null) {
				leftImage.setAlpha(lAlpha);
			}
			
			if (rightImage != null) {
				rightImage.setAlpha(rAlpha);
			}
		}
	}
	
	private void move2x2Layout() {
		LayoutParams paramCurrentSlide = (LayoutParams) currentSlide.getLayoutParams();
		if (curSlide == 1) {
			// On page 1 the icon starts half off the right edge and moves at half the drag speed.
			// With a 1080 px screen and a 270 px icon, a margin of -1080 gives -540 + 1080 - 135 =
			// 405, which is exactly centred.
			setViewX(layoutFor2x2Icon, paramCurrentSlide.leftMargin / 2 + screenWidth - width2x2Logo / 2);
		}
		
		if (curSlide == 2) {
			float curPos = paramCurrentSlide.leftMargin / 2 + (screenWidth - width2x2Logo) / 2;
			// On page 2 the icon only moves for rightward drags and stays centred when heading to
			// page 3.
			if (curPos > (screenWidth - width2x2Logo) / 2) {
				setViewX(layoutFor2x2Icon, paramCurrentSlide.leftMargin / 2 + (screenWidth - width2x2Logo) / 2);
			}
		}
		
		// The overlay covers (5 - page) quarters of the icon, less the share of the drag. For
		// example, page 2 with a 270 px icon gives 202, and a -540 margin on a 1080 px screen
		// takes off 33, leaving 169. It is then right-aligned.
		int quarter = 5 - curSlide;
		if ((quarter >= 0) && (quarter < 5)){
			int width = width2x2Logo * quarter / 4;
			width += paramCurrentSlide.leftMargin * width2x2Logo / (screenWidth * 4);
			LayoutParams p = (LayoutParams) new2x2ImageBackground.getLayoutParams();
			p.width = width;
			
			p = (FrameLayout.LayoutParams) new2x2ImageBackground.getLayoutParams();
	        p.leftMargin = width2x2Logo - width;
	        new2x2ImageBackground.setLayoutParams(p);
		}
	}
	
	// Start the automatic move of scroll
	private void startAutomaticMove(float speed) {
		automaticMove = true;
		if (currentSlide != null) {
			LayoutParams currentSlideParam = (LayoutParams) currentSlide.getLayoutParams();
			float curSlideLMargin = currentSlideParam.leftMargin;
			// Advances if the panel is over half a screen left or was flung left, unless on page
			// 5. The references shift one place and the page that falls out of the three is
			// removed.
			if (((curSlideLMargin < -screenWidth / 2) || (speed < -1)) && (curSlide < 5)) {
				layoutForTextView.removeView(leftSlide);
				layoutForPicture.removeView(leftImage);
				leftSlide = currentSlide;
				currentSlide = rightSlide;
				rightSlide = null;
				curSlide++;
				
				leftImage = centerImage;
				centerImage = rightImage;
				rightImage = null;
			} else if (((curSlideLMargin > screenWidth / 2) || (speed > 1)) && (curSlide > 1)) {
				layoutForTextView.removeView(rightSlide);
				layoutForPicture.removeView(rightImage);
				rightSlide = currentSlide;
				currentSlide = leftSlide;
				leftSlide = null;
				curSlide--;
				
				rightImage = centerImage;
				centerImage = leftImage;
				leftImage = null;
			}
			
			// The centre picture goes on top so that fading it reveals the neighbour; the icon is
			// kept above it.
			centerImage.bringToFront();
			layoutFor2x2Icon.bringToFront();
			
			makeStatic();
		}
	}
	
	// Reset the slides to their initial state
	private void setStartState() {
		automaticMove = false;		
		if ((curSlide < 1) || (curSlide > 5) ) {
			curSlide = 1;
		}
		
		leftImage = null;
		currentSlide = null;
		rightImage = null;
		centerImage = null;
		rightSlide = null;
		leftSlide = null;
		layoutForTextView.removeAllViews();
		layoutForPicture.removeAllViews();

		currentSlide = addNewTextElement(curSlide);
		layoutForTextView.addView(currentSlide);
		
		centerImage = addPicture(curSlide);
		centerImage.setAlpha(1f);
		layoutForPicture.addView(centerImage);
		
		addRightSlide();
		addLeftSlide();
		create2x2Icon();
	}
	
	// Create 2x2 icon
	private void create2x2Icon() {
		int h;
		// The icon is a quarter of the screen wide with a 140:60 width-to-height ratio; for
		// example, 1080 px gives 270 by 115.
		width2x2Logo = screenWidth / 4;
		h = width2x2Logo * 60 / 140;
		
		FrameLayout new2x2IconLayout = new FrameLayout(mContext);
        LayoutParams newParam = new FrameLayout.LayoutParams(width2x2Logo, h);
        if (curSlide == 1) {
        	newParam.leftMargin = screenWidth - width2x2Logo / 2;
        } else {
        	newParam.leftMargin = (screenWidth - width2x2Logo) / 2;
        }
        newParam.topMargin = screenHeight / 10;
        new2x2IconLayout.setLayoutParams(newParam);
		
		ImageView new2x2Image = new ImageView(mContext);
		FrameLayout.LayoutParams imageParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		new2x2Image.setLayoutParams(imageParam);
		new2x2Image.setImageResource(R.drawable.anim_2x2_1);
		new2x2IconLayout.addView(new2x2Image);
		
		new2x2ImageBackground = new ImageView(mContext);
		newParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT);
		new2x2ImageBackground.setLayoutParams(newParam);
		new2x2ImageBackground.setBackgroundColor(getResources().getColor(R.color.yellow2x2));
		new2x2ImageBackground.setAlpha((float) 0.7);
		new2x2IconLayout.addView(new2x2ImageBackground);
		
		layoutFor2x2Icon = new2x2IconLayout;
		layoutForPicture.addView(layoutFor2x2Icon);
		
		move2x2Layout();
	}
	
	// Automatic move of program
	private void makeStatic() {
		if (automaticMove && (currentSlide != null)) {
			LayoutParams currentSlideParam = (LayoutParams) currentSlide.getLayoutParams();
			float curSlideLMargin = currentSlideParam.leftMargin;
			if (Math.abs(curSlideLMargin) < oneStep) {
				setStartPosition();
			} else {
				float curStep = oneStep;
				
				// A positive margin means the panels sit to the right, so the step moves them
				// left.
				if (curSlideLMargin > 0) {
					curStep = -curStep;
				}	
				
				if (currentSlide != null)
					changeViewX(currentSlide, curStep);
				
				if (leftSlide != null)
					changeViewX(leftSlide, curStep);
				
				if (rightSlide != null)
					changeViewX(rightSlide, curStep);
				
				move2x2Layout();
				
				// Change alpha of images according to position of current view
				// (left and right slide)
				changeAllViewsAlpha();
				
				new Handler().postDelayed(new Runnable() {
					@Override
                    public void run() {
						makeStatic();
					}
				}, oneTimeMoment);	
			}
		}
	}
	
	// Set the starting position of elements
	private void setStartPosition() {
		if (curSlide > 1) {
			if (leftSlide == null) {
				addLeftSlide();
			}
			setViewX(leftSlide, -screenWidth);
		}
		
		if (currentSlide != null)
			setViewX(currentSlide, 0);
		
		if (curSlide < 5) {
			if (rightSlide == null) {
				addRightSlide();
			}
			setViewX(rightSlide, screenWidth);
		}
		
		if (centerImage != null)
			centerImage.setAlpha(1f);
		if (leftImage != null)
			leftImage.setAlpha(0f);
		if (rightImage != null)
			rightImage.setAlpha(0f);
		
		move2x2Layout();
		
		// Make blure screen after time passed in the last screen
		if ((curSlide == 5) && (pathInLastScreen > 300)) {
			pathInLastScreen = 0;
			makeScreenBlure();
		}
	}
	
	// Open the main activity
	private void goNextActivity() {
		// Touch moves keep arriving past the threshold, so the flag limits the start to one.
		if (!goToMainActivity) {
			goToMainActivity = true;
			Intent i = new Intent(FirstSlider.this, Main2x2.class);
			startActivity(i);
			overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
			finish();
		}
	}
	
	private class MakeBlur extends AsyncTask<Bitmap, Integer, Bitmap>
	{   ImageView viewForBlure;

	    @Override
	    protected void onPreExecute() {
	        super.onPreExecute();
	        // Sizes the tip box and the pointer image relative to the screen before the overlay is
	        // shown.
	        viewForBlure=(ImageView) findViewById (R.id.viewForBlure);
	        viewForBlure.setScaleType(ScaleType.CENTER_CROP);
	        
	        RelativeLayout layoutForTipText=(RelativeLayout) findViewById(R.id.layoutForTipText);
	        RelativeLayout.LayoutParams relParam = (RelativeLayout.LayoutParams) layoutForTipText.getLayoutParams();
	        relParam.width=screenWidth*3/4;
	        relParam.height=screenHeight/5;
	        layoutForTipText.setLayoutParams(relParam);
	        
	        TextView tipText=(TextView) findViewById(R.id.tipText);
	        tipText.setTypeface(commonFunct.customTypeFace1);
	        
	        ImageView picturePointer=(ImageView) findViewById(R.id.picturePointer);
	        relParam = (RelativeLayout.LayoutParams) picturePointer.getLayoutParams();
	        relParam.width=screenWidth/5;
	        // The pointer height keeps a 71:107 width-to-height ratio.
	        relParam.height=relParam.width*107/71;
	        picturePointer.setLayoutParams(relParam);
	        
	        // The overlay stays unclickable until a second after it appears, so the tap that
	        // brought it up cannot close it.
	        layoutForBlure.setClickable(false);
	    }

	    @Override
	    protected  Bitmap doInBackground(Bitmap... b) {
	        // Blurs the first bitmap passed to execute, with argument 40, on the background
	        // thread.
	        return (myBlur.fastblur(FirstSlider.this, b[0], 40));
	    }

	    @Override
	    public void onPostExecute(Bitmap answer){
	    	viewForBlure.setImageBitmap(answer);
	    	new Handler().postDelayed(new Runnable()
            {   @Override
                public void run()
                {   layoutForBlure.setClickable(true);
                }
            },1000);
	       // The overlay becomes visible at once; the tap listener set in initElement can close it
	       // once it is clickable again.
	       layoutForBlure.setVisibility(View.VISIBLE);
	    }
	}
}
