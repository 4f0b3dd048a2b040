/*
 * A swipeable screen host: onCreate reads the launch extras (a task JSON, a type, a push message,
 * a screen name, a page count and a starting page) into fields, then attaches a pager whose
 * adapter builds each page's fragment by checking curScreen. The pager's private scroller is
 * replaced by reflection with one that animates every page change for a fixed 700 ms. Only on
 * mainScreen does the adapter keep the fragments it creates, so callOnResume and
 * updateQuestStatusInRight can reach them, and onDestroy drops those references. Back presses step
 * between pages before leaving the activity.
 */
package com.valsavio;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import java.lang.reflect.Field;

import org.json.JSONException;
import org.json.JSONObject;

public class FirstScreenSlidePagerActivity extends FragmentActivity
{
	private ViewPager mPager;
	private PagerAdapter mPagerAdapter;
	private JSONObject task; 
	private PersonalData userInfo;
	
	/**
	 * Default of 3 only applies when no extras arrive; with extras, Bundle.getInt returns 0 if
	 * "num_pages" is absent, and getCount reports that value.
	 */
	private int numPages = 3;// total pages
	private String curScreen = "firstScreen";// what screen shown now
	private String pType = "part";
	private String pushMessage = "";
	
	private final String mTag = "FirstScreenSlidePagerActivity" ;

	/**
	 * Shared by every getItem call and overwritten in place; a position that no branch handles
	 * returns whatever fragment was built last, or null.
	 */
	private Fragment f = null;

	protected void onCreate( Bundle savedInstanceState )
	{
		
		super.onCreate( savedInstanceState );
		setContentView( R.layout.activity_screen_slide );
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		Bundle thisBundle = getIntent().getExtras();
		userInfo = new PersonalData(this);
		// One-based page number; the default 1 selects the first page once setCurr subtracts one.
		int curItem = 1;
		
		if ( thisBundle != null )
		{
			
			if (thisBundle.containsKey("task")){
				try {
					// If parsing fails the stack trace is printed and task stays null, so a
					// questTask screen passes null to QuestTask.
					task = new JSONObject(thisBundle.getString("task"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
				
			if (thisBundle.containsKey("type"))
				pType = thisBundle.getString("type");
			
			if(thisBundle.containsKey("pushMessage"))
				pushMessage = thisBundle.getString("pushMessage");

			// Read whenever extras exist, so a caller that sends extras must also send "Screen",
			// "num_pages" and "CurrentItem".
			curScreen = thisBundle.getString( "Screen" );

			numPages = thisBundle.getInt( "num_pages" );

			curItem = thisBundle.getInt( "CurrentItem" );

		}

		mPager = ( ViewPager )findViewById( R.id.pager );

		mPagerAdapter = new ScreenSlidePagerAdapter( getSupportFragmentManager() );

		mPager.setAdapter( mPagerAdapter );

		// replace the pager's scroller with one of fixed duration
		try
		{
			// ViewPager exposes no setter for its scroller, so its private field is replaced; the
			// three catches swallow failures, leaving the default scroller in place.
			Field mScroller = ViewPager.class.getDeclaredField( "mScroller" );
			mScroller.setAccessible( true );
			FixedSpeedScroller scroller = new FixedSpeedScroller( mPager.getContext() );
			mScroller.set( mPager, scroller );
		}
		catch ( NoSuchFieldException e ) {}
		catch ( IllegalArgumentException e ) {}
		catch ( IllegalAccessException e ) {}
		
		// Converts the one-based extra to the pager's zero-based index, e.g. CurrentItem 2 opens
		// page index 1.
		setCurr(curItem - 1);
	}

	public Context getContext()
	{
		return this;
	}

	public void setCurr( int item )
	{
		mPager.setCurrentItem( item );
	}
	
	/**
	 * number is one-based: 2 resumes the centre fragment, 3 the right one, and 1 does nothing. The
	 * references are only filled on mainScreen, so on other screens the null access throws and the
	 * catch ignores it.
	 */
	public void callOnResume(int number) {
		try {
			ScreenSlidePagerAdapter mAdapter = (ScreenSlidePagerAdapter) mPagerAdapter;
			switch (number) {
			case 1:
				break;
			case 2:
				mAdapter.secondItem.onResume();
				break;
			case 3:
				mAdapter.thirdItem.onResume();
				break;
			}
		} catch (Throwable e) {
		} 
	}

	/**
	 * Both arguments null means there is no quest, so the right fragment shows that state;
	 * otherwise it receives the quest JSON and status.
	 */
	public void updateQuestStatusInRight(JSONObject json, String status)
	{
		try {
			if(json == null && status == null) {
				((RightFrag)((ScreenSlidePagerAdapter) mPagerAdapter).thirdItem).noQuest();
			}
			else {
				((RightFrag)((ScreenSlidePagerAdapter) mPagerAdapter).thirdItem).checkQuestStatus(json, status);
			}
		} catch (Throwable e) {
		}
	}

	@Override
	public void onBackPressed()
	{
		// On mainScreen the centre page exits; from page 0 it moves back to the centre instead.
		// Elsewhere page 0 exits and any other page steps back one, e.g. page 2 goes to 1, then 0,
		// then leaves.
		if ( mPager.getCurrentItem() == 1 && curScreen.equals("mainScreen"))
			super.onBackPressed();
		else if ( mPager.getCurrentItem() == 0 )
			if (!curScreen.equals("mainScreen"))
				super.onBackPressed(); // if at first page, go back to previous activity
			else
				mPager.setCurrentItem( mPager.getCurrentItem() + 1 ); // if at first page, at mainScreen need to go to centerFragment
		else
			mPager.setCurrentItem( mPager.getCurrentItem() - 1 ); // else go to previous fragment
	}

	/**
	 * Pager adapter that builds the fragments for the current screen.
	 */
	private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter
	{
		private int numSlides;
		
		public Fragment firstItem = null;
		public Fragment secondItem = null;
		public Fragment thirdItem = null;
		
		public ScreenSlidePagerAdapter( FragmentManager fm )
		{
			super( fm );
		}
		

		public void changeNumSlides( int num )
		{
			numSlides = num;
		}


		/**
		 * The screen names differ, so at most one branch replaces f; firstScreen builds a
		 * ScreenSlidePageFragment for any position, told which one by init.
		 */
		@Override
		public Fragment getItem( int position )
		{
			if (curScreen.equals("questTask")) {
				switch(position) {
				case 0: 
					f = new LeftFrag();
					break;
				case 1:
					f = new QuestTask(task);
					break;
				case 2:
					f = new RightFrag();
					break;
				}
			}
			
			if(curScreen.equals("participants")) {
				switch(position) {
				case 0:
					f = new QuestParticipantsFrag();
					Bundle b = new Bundle();
					b.putString("type", pType);
					f.setArguments(b);
					break;
				}
			}
			
			if(curScreen.equals("questInfo")) {
				switch(position) {
				case 0:
					f = new QuestInfoFrag();
					Bundle b = new Bundle();
					b.putString("type", pType);
					f.setArguments(b);
					break;
				}
			}
			
			if(curScreen.equals("badges")) {
				// Without personal info the second page asks the user to tie an account instead of
				// showing badges.
				if (userInfo.isPersonalInfo()) {
					switch(position) {
					case 0: 
						f = new LeftFrag();
						break;
					case 1: 
						f = new BadgesFrag();
						break;
					}
				}
				else {
					switch(position) {
					case 0: 
						f = new LeftFrag();
						break;
					case 1: 
						f = new TieAccountFrag();
						break;
					}
				}
			}

			if (curScreen.equals("news")) {
				switch(position) {
				case 0:
					f = new LeftFrag();
					break;
				case 1:
					f = new NewsFrag();
					Bundle b = new Bundle();
					// The same NewsFrag serves two screens; this int argument selects the mode, 1
					// here and 2 for video.
					b.putInt( "type", 1 );
					f.setArguments( b );
					break;
				}
			}

			if (curScreen.equals("video")) {
				switch(position) {
				case 0:
					f = new LeftFrag();
					break;
				case 1:
					f = new NewsFrag();
					Bundle b = new Bundle();
					b.putInt( "type", 2 );
					f.setArguments( b );
					break;
				}
			}

			if (curScreen.equals("gameZone")) {
				switch(position) {
				case 0:
					f = new LeftFrag();
					break;
				case 1:
					f = new GameZone();
					break;
				}
			}

			if (curScreen.equals("settings")) {
				if (userInfo.isPersonalInfo()) {
					switch(position) {
					case 0:
						f = new LeftFrag();
						break;
					case 1:
						f = new SettingsFrag();
						break;
					}
				}
				else {
					switch(position) {
					case 0:
						f = new LeftFrag();
						break;
					case 1: 
						f = new TieAccountFrag();
						break;
					}
				}
			}

			// The only branch that stores its fragments, which is what callOnResume and
			// updateQuestStatusInRight rely on.
			if ( curScreen.equals( "mainScreen" ) )
			{
				switch ( position )
				{
				case 0:
					f = new LeftFrag();
					firstItem = f;
					break;
				case 1:
					f = new CenterFrag();
					Bundle b = new Bundle();
					b.putString("pushMessage", pushMessage);
					f.setArguments(b);
					secondItem = f;
					break;
				case 2:
					f = new RightFrag();
					thirdItem = f;
					break;
				}
			}

			if ( curScreen.equals( "firstScreen" ) )
			{
				ScreenSlidePageFragment screenSlidePageFragment = new ScreenSlidePageFragment();
				screenSlidePageFragment.init( position );
				f = screenSlidePageFragment;
			}

			return f;
		}

		@Override
		public int getCount()
		{
			// Page count comes from the activity's numPages, not numSlides.
			return numPages;
		}


	}

	public class FixedSpeedScroller extends Scroller
	{

		/**
		 * Milliseconds applied to every scroll regardless of the requested duration.
		 */
		private int mDuration = 700;

		public FixedSpeedScroller( Context context )
		{
			super( context );
		}

		public FixedSpeedScroller( Context context, Interpolator interpolator )
		{
			super( context, interpolator );
		}

		public FixedSpeedScroller( Context context, Interpolator interpolator, boolean flywheel )
		{
			super( context, interpolator, flywheel );
		}

		/**
		 * The caller's duration is discarded so swipes and setCurrentItem animations all take
		 * mDuration.
		 */
		@Override
		public void startScroll( int startX, int startY, int dx, int dy, int duration )
		{
			super.startScroll( startX, startY, dx, dy, mDuration );
		}

		@Override
		public void startScroll( int startX, int startY, int dx, int dy )
		{
			super.startScroll( startX, startY, dx, dy, mDuration );
		}
	}
	
	/**
	 * Removes through the fragment's own manager; commit is asynchronous, and any failure is
	 * logged rather than thrown.
	 */
	private void removeFragment(Fragment fragment) {
		try {
			FragmentManager manager = fragment.getFragmentManager();
			FragmentTransaction trans = manager.beginTransaction();
			trans.remove(fragment);
			trans.commit();}
		catch (Throwable e) {
			e.printStackTrace();
			Log.e(mTag, "remove fragment failed");
		}

	}

	/**
	 * Clearing the stored fragments lets them be collected with the activity; later calls that
	 * reach them throw and are swallowed by their catches.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		ScreenSlidePagerAdapter mAdapter = (ScreenSlidePagerAdapter) mPagerAdapter;
		mAdapter.firstItem = null;
		mAdapter.secondItem = null;
		mAdapter.thirdItem = null;
		mPagerAdapter = null;
		f = null;
	}

}
