/*
 * Builds a side menu whose rows reopen FirstScreenSlidePagerActivity on a chosen screen, plus a
 * tappable cow that hides an easter egg. onCreateView stacks nine image slices centred in CowFL
 * under an animated cow, wires the cow's tap counter, then calls getTextViews to fill the row
 * fields before attaching the six row listeners. A fast enough tap run hides the cow, flings the
 * slices outward and asks UserAchievements for a badge; the answer arrives on newBadgeCallback,
 * which shows a dialog only while mContext is set. onDestroyView clears the view fields and
 * mContext so late callbacks and the next onCreateView start from a clean state.
 */
package com.valsavio;

import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import interfaces.TwoStringCallback;

import java.util.ArrayList;

public class LeftFrag extends Fragment {
	private TextView videoTV, mainTV, gameZonaTV, newsTV, bagesTV, settingsTV;
	private LinearLayout videoLinear, mainLinear, gameZonaLinear, newsLinear, bagesLinear, settingsLinear;
	private View mView;
	private Context mContext;
	private ImageView cowAnim;
	private Fragment curFragment;
	private int clickCounter = 0, cowNum = 9;
	private long oldTime = System.currentTimeMillis();
	private ArrayList<ImageView> cowSlicesImages = new ArrayList<ImageView>();
	/**
	 * One drawable per slice; cowNum is used as the loop bound over this array, so it must not
	 * exceed its nine entries.
	 */
	private Integer[] cowSlices = {R.drawable.cow_slices001, R.drawable.cow_slices002, R.drawable.cow_slices003, 
			R.drawable.cow_slices004, R.drawable.cow_slices011, R.drawable.cow_slices012, R.drawable.cow_slices013, 
			R.drawable.cow_slices014, R.drawable.cow_slices015};
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		curFragment = this;
		mView = inflater.inflate(R.layout.left_frag, container, false);
		mContext = container.getContext();
		
		// Every slice goes into the same FrameLayout with CENTER gravity, so all nine start
		// stacked on one spot and only separate when the burst animation moves them.
		FrameLayout cow = (FrameLayout) mView.findViewById(R.id.CowFL);
		for (int i=0; i<cowNum; i++) {
			ImageView cowSlice = new ImageView(mContext);
			cowSlice.setBackgroundResource(cowSlices[i]);
			cowSlice.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
			cowSlicesImages.add(cowSlice);
			cow.addView(cowSlice);
		}
		
		
		cowAnim = (ImageView) mView.findViewById(R.id.CowInMenu);

		// The background must be an animation list, because each tap casts getBackground() to
		// AnimationDrawable.
		cowAnim.setBackgroundResource(R.anim.cow_anim_in_menu);
		cowAnim.setOnClickListener(new OnClickListener() {
			public void onClick (View view) {
				AnimationDrawable animCow = (AnimationDrawable) cowAnim.getBackground();
				// Stopping before starting lets each tap replay the animation even if the previous
				// run has not finished.
				animCow.stop();
				animCow.start();
				
				// Seven quick taps in a row scatter the cow slices and award a badge
				long curTime = System.currentTimeMillis();
				// oldTime begins at construction time, so the first tap usually resets the counter
				// to 0; each later tap within 300 ms adds one. Reaching 7 therefore takes eight
				// taps with seven gaps of at most 300 ms, and any slower gap drops the count back
				// to 0.
				if (curTime - oldTime <= 300) clickCounter++;
				else clickCounter = 0;
				oldTime = curTime;
				if (clickCounter >= 7) {
					int finalHeight = cowAnim.getHeight();
					// Only the width feeds the burst distance, and it is read before the cow is
					// hidden.
					int finalWidth = cowAnim.getWidth();
					int finalBottom = cowAnim.getBottom();
					cowAnim.setVisibility(View.INVISIBLE);
					for(int i=0; i<cowNum; i++) {
						// Successive slices are spaced about 0.698 rad apart, so i = 0..8 covers 0
						// to about 5.58 rad, nearly a full circle. The travel distance is twice
						// the cow's width. For a width of 100 px: i = 0 gives xShift 200, yShift 0
						// (straight right); i = 2 (about 1.396 rad) gives xShift about 35 and
						// yShift about -197. The minus sign sends the slice up, because screen y
						// grows downward.
						float angle = 0.6977778f*i; 
						float static_k = 2;
						float xShift = (float) (finalWidth*static_k*Math.cos(angle));
						float yShift = (float) (-finalWidth*static_k*Math.sin(angle));
						// The slice is kept in a final variable so the anonymous listener still
						// finds it after onDestroyView has emptied the list.
						final ImageView slice = cowSlicesImages.get(i);
						// xBy and yBy move each slice relative to where it is now. Over 400 ms
						// each slice fades to transparent while growing to four times its size.
						// Setting it to GONE at the end takes the invisible view out of layout.
						slice.animate().setDuration(400).xBy(xShift).yBy(yShift).alpha(0f).scaleX((float) 4.0).scaleY((float) 4.0)
										.setListener(new AnimatorListener() {
											
											public void onAnimationStart(Animator animation) {}
											
											public void onAnimationRepeat(Animator animation) {}
											
											public void onAnimationEnd(Animator animation) {
												slice.setVisibility(View.GONE);
											}
											
											public void onAnimationCancel(Animator animation) {}
										});
					}
					// Resetting the counter means a further burst needs a fresh run of quick taps.
					clickCounter = 0;
					UserAchievements userAchievements = new UserAchievements(mContext);
					// The result of this request comes back asynchronously through
					// newBadgeCallback.call or newBadgeCallback.error.
					userAchievements.postNewBadge(newBadgeCallback, 12);
				}
			}
		});
		// This must run before the listeners below, because it is what assigns the TextView and
		// LinearLayout fields they are attached to and update.
		getTextViews();
		
		// All six row handlers follow one pattern. Exactly one row gets the highlighted
		// backrowinmainmenu background and the other five get easydraw. The handler then starts a
		// new FirstScreenSlidePagerActivity with extras naming the screen, finishes the current
		// activity and plays a slide-left transition.
		mainTV.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				mainLinear.setBackgroundResource(R.drawable.backrowinmainmenu);
				gameZonaLinear.setBackgroundResource(R.drawable.easydraw);
				newsLinear.setBackgroundResource(R.drawable.easydraw);
				bagesLinear.setBackgroundResource(R.drawable.easydraw);
				settingsLinear.setBackgroundResource(R.drawable.easydraw);
				videoLinear.setBackgroundResource(R.drawable.easydraw);
				Activity thisAct = getActivity();
				// The cast throws ClassCastException if the host activity is not a
				// FirstScreenSlidePagerActivity; the result is still held as a plain Activity.
				thisAct = (FirstScreenSlidePagerActivity) thisAct;
				Intent intent = new Intent(thisAct, FirstScreenSlidePagerActivity.class);
				Bundle b = new Bundle();
				b.putString("Screen", "mainScreen");
				// Only the main screen asks for three pages; every other row passes two. All rows
				// pass CurrentItem 2.
				b.putInt("num_pages", 3);
				b.putInt("CurrentItem", 2);
				intent.putExtras(b);
				
				thisAct.startActivity(intent);
				thisAct.finish();
				thisAct.overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
			}
		});
		
		// Same pattern as the main row, but with screen "gameZone" and two pages.
		gameZonaTV.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				mainLinear.setBackgroundResource(R.drawable.easydraw);
				gameZonaLinear.setBackgroundResource(R.drawable.backrowinmainmenu);
				newsLinear.setBackgroundResource(R.drawable.easydraw);
				bagesLinear.setBackgroundResource(R.drawable.easydraw);
				settingsLinear.setBackgroundResource(R.drawable.easydraw);
				videoLinear.setBackgroundResource(R.drawable.easydraw);
				Activity thisAct = getActivity();
				thisAct = (FirstScreenSlidePagerActivity) thisAct;
				Intent intent = new Intent(thisAct, FirstScreenSlidePagerActivity.class);
				Bundle b = new Bundle();
				b.putString("Screen", "gameZone");
				b.putInt("num_pages", 2);
				b.putInt("CurrentItem", 2);
				intent.putExtras(b);
				
				thisAct.startActivity(intent);
				thisAct.finish();
				thisAct.overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
			}
		});
		
		// Same pattern, with screen "news".
		newsTV.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				mainLinear.setBackgroundResource(R.drawable.easydraw);
				gameZonaLinear.setBackgroundResource(R.drawable.easydraw);
				newsLinear.setBackgroundResource(R.drawable.backrowinmainmenu);
				bagesLinear.setBackgroundResource(R.drawable.easydraw);
				settingsLinear.setBackgroundResource(R.drawable.easydraw);
				videoLinear.setBackgroundResource(R.drawable.easydraw);
				Activity thisAct = getActivity();
				thisAct = (FirstScreenSlidePagerActivity) thisAct;
				Intent intent = new Intent(thisAct, FirstScreenSlidePagerActivity.class);
				Bundle b = new Bundle();
				b.putString("Screen", "news");
				b.putInt("num_pages", 2);
				b.putInt("CurrentItem", 2);
				intent.putExtras(b);
				
				thisAct.startActivity(intent);
				thisAct.finish();
				thisAct.overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
			}
		});
		
		// Same pattern, with screen "badges"; here the transition is set before finish rather than
		// after it.
		bagesTV.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {		
				mainLinear.setBackgroundResource(R.drawable.easydraw);
				gameZonaLinear.setBackgroundResource(R.drawable.easydraw);
				newsLinear.setBackgroundResource(R.drawable.easydraw);
				bagesLinear.setBackgroundResource(R.drawable.backrowinmainmenu);
				settingsLinear.setBackgroundResource(R.drawable.easydraw);
				videoLinear.setBackgroundResource(R.drawable.easydraw);
				Activity thisAct = getActivity();
				thisAct = (FirstScreenSlidePagerActivity) thisAct;
				Intent intent = new Intent(thisAct, FirstScreenSlidePagerActivity.class);
				Bundle b = new Bundle();
				b.putString("Screen", "badges");
				b.putInt("num_pages", 2);
				b.putInt("CurrentItem", 2);
				intent.putExtras(b);
				
				thisAct.startActivity(intent);
				thisAct.overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
				thisAct.finish();
			}
		});

		// Same pattern, with screen "settings", again setting the transition before finish.
		settingsTV.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				mainLinear.setBackgroundResource(R.drawable.easydraw);
				gameZonaLinear.setBackgroundResource(R.drawable.easydraw);
				newsLinear.setBackgroundResource(R.drawable.easydraw);
				bagesLinear.setBackgroundResource(R.drawable.easydraw);
				settingsLinear.setBackgroundResource(R.drawable.backrowinmainmenu);
				videoLinear.setBackgroundResource(R.drawable.easydraw);			
				Activity thisAct = getActivity();
				thisAct = (FirstScreenSlidePagerActivity) thisAct;
				Intent intent = new Intent(thisAct, FirstScreenSlidePagerActivity.class);
				Bundle b = new Bundle();
				b.putString("Screen", "settings");
				b.putInt("num_pages", 2);
				b.putInt("CurrentItem", 2);
				intent.putExtras(b);
				
				thisAct.startActivity(intent);
				thisAct.overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
				thisAct.finish();
			}
		});
		
		// Same pattern, with screen "video".
		videoTV.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {		
				mainLinear.setBackgroundResource(R.drawable.easydraw);
				gameZonaLinear.setBackgroundResource(R.drawable.easydraw);
				newsLinear.setBackgroundResource(R.drawable.easydraw);
				bagesLinear.setBackgroundResource(R.drawable.easydraw);
				settingsLinear.setBackgroundResource(R.drawable.easydraw);
				videoLinear.setBackgroundResource(R.drawable.backrowinmainmenu);	
					Activity thisAct = getActivity();
					thisAct = (FirstScreenSlidePagerActivity) thisAct;
					Intent intent = new Intent(thisAct, FirstScreenSlidePagerActivity.class);
					Bundle b = new Bundle();
					b.putString("Screen", "video");
					b.putInt("num_pages", 2);
					b.putInt("CurrentItem", 2);
					intent.putExtras(b);
					
					thisAct.startActivity(intent);
					thisAct.finish();
					thisAct.overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
			}
		});

		return mView;
	}
	
	
	/**
	 * Requires mView to be inflated already. It looks up the six row labels and applies one
	 * FolioCon-Bol.otf typeface, loaded from the app's assets on each call, then looks up the six
	 * row background layouts that the click handlers recolour.
	 */
	private void getTextViews() {
		mainTV = (TextView) mView.findViewById(R.id.MainMenuTextLeftFrag);
		gameZonaTV = (TextView) mView.findViewById(R.id.GameZoneTextLeftFrag);
		bagesTV = (TextView) mView.findViewById(R.id.BadgesTextLeftFrag);
		newsTV = (TextView) mView.findViewById(R.id.NewsTextLeftFrag);
		videoTV = (TextView) mView.findViewById(R.id.VideoTextLeftFrag);
		settingsTV = (TextView) mView.findViewById(R.id.SettingsTextLeftFrag);
		
		Typeface customTypeFace = Typeface.createFromAsset(getActivity().getApplicationContext().getAssets(),"FolioCon-Bol.otf");
		mainTV.setTypeface(customTypeFace);
		gameZonaTV.setTypeface(customTypeFace);
		bagesTV.setTypeface(customTypeFace);
		newsTV.setTypeface(customTypeFace);
		videoTV.setTypeface(customTypeFace);
		settingsTV.setTypeface(customTypeFace);
		
		mainLinear = (LinearLayout) mView.findViewById(R.id.MainMenuBackgroundLeftFrag);
		gameZonaLinear =  (LinearLayout) mView.findViewById(R.id.GameZoneBackgroundLeftFrag);
		bagesLinear =  (LinearLayout) mView.findViewById(R.id.BadgesBackgroundLeftFrag);
		newsLinear = (LinearLayout) mView.findViewById(R.id.NewsBackgroundLeftFrag);
		videoLinear = (LinearLayout) mView.findViewById(R.id.VideoBackgroundLeftFrag);
		settingsLinear =  (LinearLayout) mView.findViewById(R.id.SettingsBackgroundLeftFrag);
	}


	/**
	 * This field is created when the fragment is constructed, but it reads mContext only when a
	 * call arrives. A callback that comes after onDestroyView finds mContext null and shows nothing.
	 */
	TwoStringCallback newBadgeCallback = new TwoStringCallback() {

			// These hold only the most recent transaction and dialog; each call or error replaces
			// them.
			private FragmentTransaction ft;
			private MyDialogFragment myDialog;
			// Shows the two strings returned by the badge request in a yellow-styled dialog.
			public void call(String answer, String text) {
				if (mContext == null) return;
				// The cast requires the context taken from the container to be a FragmentActivity,
				// or it throws ClassCastException.
				ft = ((FragmentActivity) mContext).getSupportFragmentManager().beginTransaction();
				
				 myDialog = new MyDialogFragment();
				myDialog.setDialogParameters(mContext, answer, text, 3);
				myDialog.setStyleYellow();
				// show commits the transaction and adds the dialog under the tag "dialog".
				myDialog.show(ft, "dialog");
			}

			// On failure, shows the app's failInAlert and ifErrorInAlert strings in a black-styled
			// dialog.
			public void error() {
				if (mContext == null) return;
				ft = ((FragmentActivity) mContext).getSupportFragmentManager().beginTransaction();
				 
				myDialog = new MyDialogFragment();
				myDialog.setDialogParameters(mContext, mContext.getString(R.string.failInAlert), mContext.getString(R.string.ifErrorInAlert), 3);
				myDialog.setStyleBlack();
				myDialog.show(ft, "dialog");
			}
		};
		
		
		@Override
		public void onDestroyView() {
			// The view references are dropped so a detached fragment does not keep its old view
			// tree alive. After this, mContext is null and cowSlicesImages is empty until
			// onCreateView runs again.
			super.onDestroyView();
			mainTV = null;
			gameZonaTV = null;
			newsTV = null;
			videoTV = null;
			bagesTV = null;
			settingsTV = null;
			mainLinear = null;
			gameZonaLinear = null;
			newsLinear = null;
			videoLinear = null;
			bagesLinear = null;
			settingsLinear = null;
			mView = null;
			mContext = null;
			curFragment = null;
			// A new list is needed rather than keeping the old one, because onCreateView appends
			// nine slices. Without the reset, a second view creation would leave get(i) returning
			// the old, detached slices.
			cowSlicesImages = new ArrayList<ImageView>();
			cowAnim = null;
		}

}
