/*
 * Shows a news screen with three tab buttons (schedule, video, blog). Each tab swaps a matching
 * fragment into one container with a sliding animation, and the tab buttons are sized and placed
 * from the screen width. The field button_pressed holds the current tab; click handlers, the
 * delayed transitions and the back-stack listener all read and update it. When the screen opens on
 * the schedule tab, an open counter in shared preferences is incremented, and every fifth open
 * posts a badge whose result is shown in a dialog.
 */
package com.valsavio;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import interfaces.TwoStringCallback;

public class NewsFrag extends Fragment  {

	/**
	 * Id of the view the tab fragments are placed into; every transaction and the back-stack
	 * listener look fragments up by it.
	 */
	private int fragmentConteiner;

	private View mView;

	private ImageView menuBtn;
	private FragmentTransaction transaction;
	private CommonFunctions commonFunct;
	private Context mContext;
	/**
	 * Current tab: 1 is schedule, 2 is video, 3 is blog. It starts at 1 unless the "type" argument
	 * overrides it.
	 */
	private int button_pressed = 1;
	private Display display;
	private int screenWidth, screenHeight, buttonWidth, buttonHeight;
	/**
	 * Fraction of buttonWidth by which buttons overlap at rest and by which the selected button
	 * shrinks; it is set in improveButtons.
	 */
	private float shadow;
	/**
	 * Created once per onCreateView and reused for every tab switch, so going back to a tab shows
	 * the same instance.
	 */
	private Fragment scheduleFragment=null, videoFragment=null, blogFragment=null;
	private final DisplayMetrics mMetrics = new DisplayMetrics();
	private Button btnSchedule, btnVideo, btnBlog;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mView=inflater.inflate( R.layout.news_zone,  container, false);
		//прописываем "заглушку" для вложенного фрагмента
		fragmentConteiner = R.id.mainNewsFragment;

		mContext=getActivity();
		commonFunct=new CommonFunctions(mContext);
		display = getActivity().getWindowManager().getDefaultDisplay();
		display.getMetrics(mMetrics);
		// The width drives all button geometry in improveButtons; the height is stored but not
		// used later here.
		screenWidth = mMetrics.widthPixels;
		screenHeight = mMetrics.heightPixels;

		TextView title = (TextView) mView.findViewById(R.id.TextInTitle);
		title.setText(R.string.news);
		title.setVisibility(View.VISIBLE);
		title.setTypeface(commonFunct.customTypeFace1);
		// ====  получаем параметры запуска активи  ====
		Bundle thisBundle = getArguments();
		// A "type" outside 1..3 falls to the default branches below, so no fragment is placed and
		// no button is marked.
		if (thisBundle != null)
		{
			if (thisBundle.containsKey("type"))
		    	button_pressed = thisBundle.getInt("type");
		}

		// This must run after screenWidth is read, since every button size and margin derives from
		// it.
		improveButtons();

	    // так как надо переходить на следующий фрагмент то создаем новую транцакцию
		scheduleFragment = new ScheduleFragment();
		videoFragment = new VideoFragment();
		blogFragment = new BlogFragment();
		// The first tab goes in with animation code 0, meaning no custom animation.
		switch (button_pressed) {
		case 1:
			doTransaction(scheduleFragment, 0);

		    // увеличиваем кол-во открытий экрана
			SharedPreferences mSettings;
			int openNewsCount;
			SharedPreferences.Editor editor;

			mSettings = mContext.getSharedPreferences("mysettings", Context.MODE_PRIVATE);
			// The stored count is read with default 0, so the first open saves 1.
			openNewsCount = mSettings.getInt("openNewsCount", 0) + 1;
			// The badge is posted on opens 5, 10, 15 and so on, and only when the screen starts on
			// the schedule tab.
			if ( openNewsCount % 5 == 0) {
				// получаем новое достижение
				UserAchievements userAchievements = new UserAchievements(mContext);
				userAchievements.postNewBadge(newBadgeCallback, 9);
			}
			// Save the new open count
			editor = mSettings.edit();
			editor.putInt("openNewsCount", openNewsCount);
			editor.apply();

			break;
		case 2:
			doTransaction(videoFragment, 0);
			break;
		case 3:
			doTransaction(blogFragment, 0);
			break;
		default:
			break;
		}
		// Registered on each view creation and removed in onDestroyView, so a recreated view does
		// not add a second listener.
		getFragmentManager().addOnBackStackChangedListener(tabPopListener);

		ImageView rightBtn;
		rightBtn = (ImageView) mView.findViewById(R.id.RightButtonInTitle);
		rightBtn.setVisibility(View.INVISIBLE);
		
		menuBtn = (ImageView) mView.findViewById(R.id.LeftButtonInTitle);
		menuBtn.setBackgroundResource(R.drawable.menubut);
		menuBtn.setVisibility(View.VISIBLE);
		
		// Asks the hosting activity to set its current item to 0; this assumes the host is a
		// FirstScreenSlidePagerActivity.
		menuBtn.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
				((FirstScreenSlidePagerActivity)getActivity()).setCurr(0);
	        }
		});
		
		return mView;
	}

	private void improveButtons() {
		// Example: on a 1080-pixel-wide screen the buttons are 324 by 162, and the container gets
		// 81 above and below.
		buttonWidth = screenWidth*3/10;
		buttonHeight = buttonWidth/2;
		shadow = (float) 0.05;

		FrameLayout btnsConteiner = (FrameLayout) mView.findViewById(R.id.btnsConteiner);
		LinearLayout.LayoutParams paramConteiner = (LinearLayout.LayoutParams) btnsConteiner.getLayoutParams();
		paramConteiner.topMargin = buttonHeight/2;
		paramConteiner.bottomMargin = buttonHeight/2;
		btnsConteiner.setLayoutParams(paramConteiner);

		btnSchedule = (Button) mView.findViewById(R.id.btnSchedule);
		btnVideo = (Button) mView.findViewById(R.id.btnVideo);
		btnBlog = (Button) mView.findViewById(R.id.btnBlog);
		btnSchedule.setFocusable(false);
		btnVideo.setFocusable(false);
		btnBlog.setFocusable(false);

		setStartPosition(buttonWidth, buttonHeight, shadow);

        // Each handler ignores a click on the tab already shown. button_pressed is updated only
        // after show*Fragment, because those methods choose the animation from the previous tab.
        btnSchedule.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
        		if (button_pressed != 1) {
        			setCurFrag(v, (int)(buttonWidth * shadow));
        			showScheduleFragment();
        			button_pressed = 1;
        		}
            }
        });
        btnVideo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
        		if (button_pressed != 2) {
        			setCurFrag(v, buttonWidth);
        			showVideoFragment();
        			button_pressed = 2;
        		}
            }
        });
        btnBlog.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
        		if (button_pressed != 3) {
        			setCurFrag(v, (int)(buttonWidth * 2 - buttonWidth * shadow));
        			showBlogFragment();
        			button_pressed = 3;
        		}
            }
        });

        // Marks the starting tab with the same offsets the click handlers use.
        switch (button_pressed) {
        case 1:
			setCurFrag(btnSchedule, (int)(buttonWidth * shadow));
			break;
        case 2:
			setCurFrag(btnVideo, buttonWidth);
			break;
        case 3:
			setCurFrag(btnBlog, (int)(buttonWidth * 2 - buttonWidth * shadow));
			break;
        default:
        	break;
        }
	}
	
	/**
	 * Marks v as the selected tab. Everything is first reset to the rest layout, then v is shrunk,
	 * moved and coloured yellow and made unclickable. The reset must come first, or the height
	 * below would shrink again on each call.
	 */
	public void setCurFrag(View v, int leftMargin) {
		setStartPosition(buttonWidth, buttonHeight, shadow);
		v.setClickable(false);
		// The height was just reset to buttonHeight, so it becomes 90% of it: 162 gives 145.
		v.getLayoutParams().height = (int) ((v.getLayoutParams().height) * (1 - shadow * 2));
		// Example: 324 × 0.95 = 307.8, which becomes 307. The left margins passed in are 16, 324
		// or 631, so the smaller button sits inside its resting slot.
		v.getLayoutParams().width = (int) (buttonWidth * (1 - shadow));
		setBtnLeftMargin(v, leftMargin);
		v.setBackgroundColor(0xffffd800);
	}

	/**
	 * Rest layout: all three buttons use the unselected background, full size, overlapping by
	 * shadow, and clickable.
	 */
	public void setStartPosition(int buttonWidth, int buttonHeight, float shadow) {
		btnSchedule.setBackgroundResource(R.drawable.newsnonsel);
		btnVideo.setBackgroundResource(R.drawable.newsnonsel);
		btnBlog.setBackgroundResource(R.drawable.newsnonsel);

		setBtnsStile(buttonWidth, buttonHeight, btnSchedule, btnVideo, btnBlog);

		setBtnLeftMargin(btnSchedule, 0);
		// Example with buttonWidth 324: the margins are 0, 307 and 615.
		setBtnLeftMargin(btnVideo, (int)(buttonWidth * (1 - shadow)));
		setBtnLeftMargin(btnBlog, (int)(buttonWidth * 2 * (1 - shadow)));
		btnSchedule.setClickable(true);
		btnVideo.setClickable(true);
		btnBlog.setClickable(true);
	}

	public void setBtnsStile(int w, int h, Button... btns) {
		for (Button btn: btns) {
			btn.getLayoutParams().width = w;
			btn.getLayoutParams().height = h;
			btn.setTypeface(commonFunct.customTypeFace1);
		}
	}

	public void setBtnLeftMargin(View btn, int leftMargin) {
		// The cast requires the buttons to sit directly in a FrameLayout.
		FrameLayout.LayoutParams param = (FrameLayout.LayoutParams) btn.getLayoutParams();
		param.leftMargin = leftMargin;
		// Assigning the params back requests a new layout, so size and margin edits made through
		// getLayoutParams are applied.
		btn.setLayoutParams(param); //very important line !!!
	}
	
	/**
	 * Transaction for fragment
	 * @param newFragment
	 */

	private void doTransaction(Fragment newFragment, int customAnim)
	{
		// customAnim 1 slides left (moving toward blog) and 2 slides right (moving toward
		// schedule); any other value uses no custom animation.
		transaction = getFragmentManager().beginTransaction();
		if (customAnim==1)
	        transaction.setCustomAnimations(R.anim.slide_left_in, R.anim.slide_left_out);
		if (customAnim==2)
	        transaction.setCustomAnimations(R.anim.slide_right_in, R.anim.slide_right_out);
		transaction.replace(fragmentConteiner, newFragment);
		// Every tab switch is added to the back stack, so Back on the menu page steps through
		// earlier tabs inside the nested container (tabPopListener marks them). The first tab put
		// into the empty container is not, so Back never empties it.
		if (getFragmentManager().findFragmentById(fragmentConteiner) != null)
			transaction.addToBackStack(null);
		transaction.commit();
	}

	/**
	 * The animation follows the tab order: from video it slides right in one step, and from blog
	 * it goes through video. From schedule it does nothing.
	 */
	public void showScheduleFragment() {
		switch (button_pressed) {
		case 2:
			doTransaction(scheduleFragment, 2);
			break;
		case 3:
			doTransaction(videoFragment, 2);
			// Going from blog to schedule passes through the video fragment first, then replaces
			// it with schedule 700 ms later, so both steps slide the same way. The second step is
			// skipped when another tab was chosen meanwhile or this fragment is gone.
			Handler newTransaction = new Handler();
			newTransaction.postDelayed(new Runnable() {
				public void run() {
					if (button_pressed == 1 && isAdded())
	    				doTransaction(scheduleFragment, 2);
				}
			}, 700);
			break;
		default:
			break;
		}
	}

	/**
	 * From schedule it slides left and from blog it slides right; when video is already shown it
	 * does nothing.
	 */
	public void showVideoFragment() {
		switch (button_pressed) {
		case 1:
			doTransaction(videoFragment, 1);
			break;
		case 3:
			doTransaction(videoFragment, 2);
			break;
		default:
			break;
		}
	}

	/**
	 * From video it slides left in one step; from schedule it goes through video, mirroring
	 * showScheduleFragment.
	 */
	public void showBlogFragment() {
		Handler newTransaction;
		switch (button_pressed) {
		case 1:
			doTransaction(videoFragment, 1);
			newTransaction = new Handler();
			// Going from schedule to blog passes through video first, then shows blog 700 ms
			// later, so both steps slide left. The second step is skipped when another tab was
			// chosen meanwhile or this fragment is gone.
			newTransaction.postDelayed(new Runnable() {
				public void run() {
					if (button_pressed == 3 && isAdded())
	    				doTransaction(blogFragment, 1);
				}
			}, 700);
			break;
		case 2:
			doTransaction(blogFragment, 1);
			break;
		default:
			break;
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Pairs with the registration in onCreateView, so the listener does not touch this
		// fragment's views after they are destroyed.
		getFragmentManager().removeOnBackStackChangedListener(tabPopListener);
	}

	/** Back on the menu page pops the last tab switch; the tab shown again is then marked. */
	FragmentManager.OnBackStackChangedListener tabPopListener = new FragmentManager.OnBackStackChangedListener() {
		// Back-stack size seen on the previous call. A smaller count now means an entry was
		// popped, not added.
		private int entries = 0;

		@Override
		public void onBackStackChanged() {
			Fragment shown = getFragmentManager().findFragmentById(fragmentConteiner);
			// Only pops re-mark a tab; pushes are already marked by the click handlers. The type
			// of fragment now in the container chooses the tab.
			if (getFragmentManager().getBackStackEntryCount() < entries) {
				if (shown instanceof ScheduleFragment) {
					setCurFrag(btnSchedule, (int)(buttonWidth * shadow));
					button_pressed = 1;
				} else if (shown instanceof VideoFragment) {
					setCurFrag(btnVideo, buttonWidth);
					button_pressed = 2;
				} else if (shown instanceof BlogFragment) {
					setCurFrag(btnBlog, (int)(buttonWidth * 2 - buttonWidth * shadow));
					button_pressed = 3;
				}
			}
			entries = getFragmentManager().getBackStackEntryCount();
		}
	};

	/**
	 * Receives the result of postNewBadge in onCreateView.
	 */
	TwoStringCallback newBadgeCallback = new TwoStringCallback() {
		private MyDialogFragment myDialog;
		private FragmentTransaction ft;

		@Override
		public void error() {
			// A failed badge post shows the fixed error text in the black style. A successful one
			// shows the two returned strings in the yellow style. Neither is shown once the user
			// has left this screen.
			if (!isAdded()) return;
			ft = getActivity().getSupportFragmentManager().beginTransaction();
			myDialog= new MyDialogFragment();
			myDialog.setDialogParameters(mContext, mContext.getString(R.string.failInAlert), mContext.getString(R.string.ifErrorInAlert), 3);
			myDialog.setStyleBlack();
			myDialog.show(ft, "dialog");
		}
		@Override
		public void call(String title, String message) {
			if (!isAdded()) return;
			// Here the support fragment manager comes from mContext cast to FragmentActivity,
			// while error() uses getActivity(); both refer to the activity saved in onCreateView.
			ft = ((FragmentActivity)mContext).getSupportFragmentManager().beginTransaction();
			myDialog= new MyDialogFragment();
			myDialog.setDialogParameters(mContext, title, message, 3);
			myDialog.setStyleYellow();
			myDialog.show(ft, "dialog");
		}

	};
}
