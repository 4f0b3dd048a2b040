/*
 * Shows the user's badges as a three-column grid inside a child container, and swaps that grid for
 * a one-badge detail page when a cell is tapped. onCreateView sizes the cells from the screen
 * width and installs the grid. When online, it also starts a background request whose result
 * refills the shared userBadges list and notifies the adapter. The grid, the adapter and the
 * detail page all read userBadges by position, so cells follow the order of the server's array.
 * Tapping an earned, unviewed badge posts a viewed mark and asks PersonalData to add its rating,
 * which reports back through addRatingCallback. After each badge load, a blurred snapshot with a
 * tip appears until the user taps it once.
 */
package com.valsavio;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;

import interfaces.DialogClickListener;
import interfaces.OneIntCallback;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * As DialogClickListener, DialogType1Dismiss hands the activity to commonFunct.goToMain2x2, and
 * DialogType2Dismiss does nothing.
 */
public class BadgesFrag extends Fragment implements DialogClickListener {
	private final static String mTag = "BadgesFrag"; // for logcat
	/**
	 * One list is shared by reference with every adapter, the detail page, the click listener and
	 * both network tasks. It is refilled only in GetUpdateBages.onPostExecute, and a grid position
	 * is used directly as its index.
	 */
	private java.util.List<Badge> userBadges = new java.util.ArrayList<Badge>();
	private CommonFunctions commonFunct;
	private TextView titleInBadge;
	private ImageView menuButton;
	private Context mContext;
	private Fragment curFragment;
	private FragmentTransaction transaction;
	private AQuery aq;
	/**
	 * Sets both the grid's column count and the cell-width formula, so the two stay in step if it
	 * changes.
	 */
	private int BADGES_COLUMNS = 3;
	private ImageAdapter imageAdapter;
	private Display display;
	private int span;
	private int cell_width;
	private final DisplayMetrics metricsB = new DisplayMetrics();
	private View mView;
	/**
	 * True while the detail page fills the container. The title button reads it to choose between
	 * going back to the table and going to pager page 0.
	 */
	private boolean inBadgeInfo = false;
	private SharedPreferences mSettings;
	/**
	 * Assigned in prompt and read later by the tip's dismiss handler in MakeBlur, so prompt must
	 * run before that handler can work.
	 */
	private SharedPreferences userTipInfo;
	private RelativeLayout layoutForBlure;
	private RelativeLayout mainConteinerInBadges;
	private PersonalData userInfo;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		curFragment = this;
		mView = inflater.inflate(R.layout.badges_frag, container, false);
		titleInBadge = (TextView) mView.findViewById(R.id.TextInTitle);
		titleInBadge.setText(R.string.badgesTitle);
		titleInBadge.setVisibility(View.VISIBLE);
		// The cast to Activity below relies on the container being non-null and on its context
		// being an Activity.
		mContext = container.getContext();
		commonFunct = new CommonFunctions(mContext);
		titleInBadge.setTypeface(commonFunct.customTypeFace1);
		// BadgesTable.fillTable replaces this adapter with a new one. Both wrap the same
		// userBadges, so notifying whichever adapter imageAdapter holds when the load ends
		// refreshes the grid built last.
		imageAdapter = new ImageAdapter(mContext, userBadges);
		aq = new AQuery(mView);
		display = ((Activity) mContext).getWindowManager().getDefaultDisplay();
		display.getMetrics(metricsB);
		span = getResources().getDimensionPixelOffset(R.dimen.span_size_in_badges_frag);
		// The width holds one span before each column plus one after the last, so four gaps for
		// three columns. For example, a 1080 px width with a 12 px span gives (1080 - 48) / 3 =
		// 344 px; integer division drops any remainder.
		cell_width = (metricsB.widthPixels - (BADGES_COLUMNS + 1) * span) / BADGES_COLUMNS;
		mSettings = ((Activity) mContext).getSharedPreferences("mysettings", Context.MODE_PRIVATE);
		// Mode 0 installs the first table without any slide animation.
		doTransaction(R.id.mainBadgesFragment, new BadgesTable(), 0);
		userInfo = new PersonalData(mContext);
		mainConteinerInBadges = (RelativeLayout) mView.findViewById(R.id.mainConteinerInBadges);
		layoutForBlure = (RelativeLayout) mView.findViewById(R.id.layoutForBlureInBadges);
		// When offline, only the dialog appears. The list stays empty and prompt is never
		// scheduled, because only the load's onPostExecute posts it.
		if (commonFunct.isConnectingToInternet()) {
			GetUpdateBages getUpdateBages = new GetUpdateBages();
			getUpdateBages.setParametr(new BasicNameValuePair("city_id", userInfo.getCity()));
			getUpdateBages.setParametr(new BasicNameValuePair("timezone_offset", "+3"));
			getUpdateBages.setParametr(new BasicNameValuePair("user_id", userInfo.getUserId()));
			getUpdateBages.setParametr(new BasicNameValuePair("global_client_token", "YOUR_GLOBAL_CLIENT_TOKEN"));
			getUpdateBages.execute(Constants.SECOND_IP_ADDRESS + "/api/v1/badges/get_user_badges");
		} else {
			commonFunct.causeNoInternetDialog();
		}
		menuButton = (ImageView) mView.findViewById(R.id.LeftButtonInTitle);
		menuButton.setBackgroundResource(R.drawable.menubut);
		menuButton.setVisibility(View.VISIBLE);
		menuButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// From the detail page the button returns to the table and restores the menu icon
				// and title. From the table it moves the pager to its first page.
				if (inBadgeInfo) {
					inBadgeInfo = false;
					menuButton.setBackgroundResource(R.drawable.menubut);
					titleInBadge.setText(R.string.badgesTitle);
					// Mode 2 slides right for the return. The new BadgesTable builds a fresh
					// adapter over the already loaded list, so no refetch is needed.
					doTransaction(R.id.mainBadgesFragment, new BadgesTable(), 2);
				} else {
					((FirstScreenSlidePagerActivity) getActivity()).setCurr(0);

				}

			}
		});

		return mView;
	}
	/**
	 * Tip prefs live in a file named by the user id, and an empty id falls back to "nullUser". Any
	 * Throwable from the snapshot, including an allocation failure, is logged and the tip is
	 * skipped for this load.
	 */
	private void prompt() {
		String userId = userInfo.getUserId();
		if (userId.equals("")) {
			userId = "nullUser";
		}
		userTipInfo = mContext.getSharedPreferences(userId, Context.MODE_PRIVATE);
		// The "badgeTip" key is written only when the overlay is tapped, so the tip reappears
		// after every load until then.
		if (!userTipInfo.contains("badgeTip")) {
			try {
				// The bitmap spans the whole display, not just the container. At 4 bytes per
				// ARGB_8888 pixel, a 1080 x 1920 screen needs 8,294,400 bytes.
				Bitmap b = Bitmap.createBitmap(metricsB.widthPixels, metricsB.heightPixels, Bitmap.Config.ARGB_8888);
				Canvas c = new Canvas(b);
				mainConteinerInBadges.draw(c);
				MakeBlur mkBlur = new MakeBlur();
				mkBlur.execute(b);
			} catch (Throwable e) {
				e.printStackTrace();
				Log.e(mTag, "Failed blur");
			}
		}
	}

	/**
	 * Mode 1 slides left, mode 2 slides right, and any other value adds no animation.
	 */
	private void doTransaction(int fragId, Fragment mainBadgesFragment, int customAnim) {
		transaction = getFragmentManager().beginTransaction();
		if (customAnim == 1) {
			transaction.setCustomAnimations(R.anim.slide_left_in, R.anim.slide_left_out);
		}
		if (customAnim == 2) {
			transaction.setCustomAnimations(R.anim.slide_right_in, R.anim.slide_right_out);
		}
		transaction.replace(fragId, mainBadgesFragment);
		// No replace goes onto the back stack: the title's button steps between table and
		// description, and Back belongs to the pager.
		transaction.commit();
	}

	@Override
	public void DialogType1Dismiss() {
		commonFunct.goToMain2x2(curFragment.getActivity());
	}

	@Override
	public void DialogType2Dismiss() {
	}

	/**
	 * As an inner class it reads the outer fields metricsB, span, aq, commonFunct and userBadges
	 * directly. Without arguments it returns the bare layout.
	 */
	private class BadgesDescription extends Fragment {
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View mView = inflater.inflate(R.layout.badge_description, container, false);
			Bundle bundle = this.getArguments();
			if (bundle != null) {
				// The position indexes userBadges as it stands now, so it assumes the list has not
				// been refilled since the tap.
				Integer badgePosition = bundle.getInt("currentBadgePosition");
				ImageView badgeImageInDescription = (ImageView) mView.findViewById(R.id.badgeImageInDescription);
				// The image is a square of half the screen width, 540 x 540 on a 1080 px screen,
				// with a top margin of two spans.
				int viewWidth = metricsB.widthPixels / 2;
				RelativeLayout.LayoutParams badgeImageInDescriptionParam = new RelativeLayout.LayoutParams(
						viewWidth, viewWidth);
				badgeImageInDescriptionParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
				badgeImageInDescriptionParam.setMargins(0, span * 2, 0, 0);
				badgeImageInDescription.setLayoutParams(badgeImageInDescriptionParam);
				// Unearned badges show the locked drawable instead of the server image, both here
				// and in the grid.
				if (userBadges.get(badgePosition).happened) {
					aq.id(badgeImageInDescription).image(userBadges.get(badgePosition).image_url);
				} else {
					aq.id(badgeImageInDescription).image(R.drawable.blocked_bage2x2app);
				}

				TextView badgeName = (TextView) mView.findViewById(R.id.badgeNameInDescription);
				badgeName.setTypeface(commonFunct.customTypeFace1);
				badgeName.setText(userBadges.get(badgePosition).name.toUpperCase(Locale.getDefault()));   
				
				TextView badgeDescription = (TextView) mView.findViewById(R.id.badgeDescriptionInDescription);

				badgeDescription.setTypeface(commonFunct.customTypeFace2);
				badgeDescription.setText(userBadges.get(badgePosition).description);
				
				if (userBadges.get(badgePosition).happened) {
					TextView badgeAwardedName = (TextView) mView.findViewById(R.id.badgeAwardedAtTextName);
					badgeAwardedName.setTypeface(commonFunct.customTypeFace2);
					badgeAwardedName.setText(R.string.badgeAwardedName);
					TextView badgeAwarded = (TextView) mView.findViewById(R.id.badgeAwardedAtText);
					badgeAwarded.setTypeface(commonFunct.customTypeFace2);
					// The Z pattern letter expects a numeric offset such as +0300. If parsing
					// fails, the trace is printed and the calendar keeps the current time, so the
					// label shows the moment the page opened.
					SimpleDateFormat format = new SimpleDateFormat(
							"yyyy-MM-dd'T'HH:mm:ss.SSSZ", new Locale("ru"));
					Calendar badgeAwardedDate = Calendar.getInstance();
					try {
						badgeAwardedDate.setTime(format.parse(userBadges.get(badgePosition).awarded_at));
					} catch (ParseException e) {
						e.printStackTrace();
					}
					// Gives a two-digit day, the full weekday name in Russian and 24-hour time,
					// all uppercased under the default locale.
					SimpleDateFormat newFormat = new SimpleDateFormat(
							"dd EEEE, HH:mm", new Locale("ru"));
					badgeAwarded.setText(newFormat.format(badgeAwardedDate.getTime()).toUpperCase(Locale.getDefault()));
					TextView badgeRating = (TextView) mView.findViewById(R.id.badgeRating);
					badgeRating.setTypeface(commonFunct.customTypeFace1);
					// A rating of 15 shows as "+15 ". Unearned badges show "+??? " instead.
					badgeRating.setText("+" + userBadges.get(badgePosition).rating+" ");
				} else {
					TextView badgeRating = (TextView) mView.findViewById(R.id.badgeRating);
					badgeRating.setTypeface(commonFunct.customTypeFace1);
					badgeRating.setText("+??? ");
				}
				
			}
			return mView;
		}
	}
	/**
	 * Only earned badges get viewed and received_id from the server, so others keep false and 0.
	 * The other defaults are overwritten for every badge that parses.
	 */
	private class Badge {
		public int id = 0;
		public String name = "";
		public String description = "";
		public String awarded_at = "";
		public String image_url = "";
		public int rating = -1;
		public int received_id = 0;
		public boolean viewed = false;
		public boolean happened = false;
		
	}

	// after click on badge
	private AdapterView.OnItemClickListener gridviewOnItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View v, final int position, long id) {
			menuButton.setBackgroundResource(R.drawable.backbutton);
			titleInBadge.setText(R.string.badgesDescriptionTitle);
			inBadgeInfo = true;
			BadgesDescription badgesDescription = new BadgesDescription();
			Bundle bundle = new Bundle();
			bundle.putInt("currentBadgePosition", position);
			badgesDescription.setArguments(bundle);
			doTransaction(R.id.mainBadgesFragment, badgesDescription, 1);
			
			if(!userBadges.get(position).viewed && 
					userInfo.getActive().equals("true") && 
					userBadges.get(position).happened) {
				if (commonFunct.isConnectingToInternet()) {
					
					// отсылаем на сервер инфу о том что данный бэйдж просмотрен
					MarkBadgeAsViewed markBadgeAsViewed = new MarkBadgeAsViewed();
					markBadgeAsViewed.setPosViewed(position);
					markBadgeAsViewed.setParametr(new BasicNameValuePair("city_id", userInfo.getCity()));
					markBadgeAsViewed.setParametr(new BasicNameValuePair("timezone_offset", "+3"));
					markBadgeAsViewed.setParametr(new BasicNameValuePair("user_id", userInfo.getUserId()));
					markBadgeAsViewed.setParametr(new BasicNameValuePair("global_client_token", "YOUR_GLOBAL_CLIENT_TOKEN"));
					// The path uses received_id, not id. For example, received_id 57 gives
					// ".../api/v1/badges/57/mark_as_viewed".
					String markViewedUrl = Constants.SECOND_IP_ADDRESS + "/api/v1/badges/" + userBadges.get(position).received_id + "/mark_as_viewed";
					markBadgeAsViewed.execute(markViewedUrl);
					
					// добавляем пользователю рейтинг 
					userInfo = new PersonalData(mContext);
					// The result comes back through addRatingCallback, as call(value) or error().
					userInfo.addUserRating(addRatingCallback, userBadges.get(position).rating, curFragment);
				} else {
					commonFunct.causeNoInternetDialog();
				}
			}
		}
	};
	/**
	 * Both paths return early when the fragment has no activity, because the dialog needs the
	 * activity's fragment manager. call builds the text from the gained value, for example
	 * "<scoreYouGot> 10 <score> <ratingWord>" for 10, and shows it in the yellow style.
	 */
	OneIntCallback addRatingCallback = new OneIntCallback() {
		private FragmentTransaction ft;
		private MyDialogFragment myDialog;

		@Override
		public void error() {
			if (getActivity() == null)
				return; // the user has left the screen
			ft = getActivity().getSupportFragmentManager().beginTransaction();
			myDialog = new MyDialogFragment();
			myDialog.setDialogParameters(mContext,
					mContext.getString(R.string.failInAlert),
					mContext.getString(R.string.ifErrorInAlert),
					3);
			myDialog.setStyleBlack();
			myDialog.show(ft, "dialog");
		}

		@Override
		public void call(int value) {
			if (getActivity() == null)
				return; // the user has left the screen
			ft = getActivity().getSupportFragmentManager().beginTransaction();
			myDialog = new MyDialogFragment();

			String alertPhrase = mContext.getString(R.string.scoreYouGotInAlert) + " "
					+ value + " " + mContext.getString(R.string.scoreInAlert) + " "
					+ mContext.getString(R.string.ratingWord);
			myDialog.setDialogParameters(mContext,
					mContext.getString(R.string.yeahInAlert),
					alertPhrase,
					3);
			myDialog.setStyleYellow();
			myDialog.show(ft, "dialog");
		}
	};

	/**
	 * Each cell is inflated fresh and convertView is ignored, so no recycled state needs
	 * resetting. getItem returns null, so callers look badges up in userBadges by position.
	 * getCount tracks the list's size, which lets notifyDataSetChanged show a refilled list.
	 */
	public class ImageAdapter extends BaseAdapter {
		private Context context;
		private java.util.List<Badge> receivedBadges;

		public ImageAdapter(Context c, java.util.List<Badge> badges) {
			context = c;
			Log.e("bd", "ImageAdapter");
			receivedBadges = badges;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View cellView = null;

			// Inflates with the outer mContext rather than the adapter's own context field.
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			cellView = inflater.inflate(R.layout.badge_layout, null);
			ImageView badgeImage = (ImageView) cellView.findViewById(R.id.badgeImage);
			FrameLayout.LayoutParams badgeImageParam = new FrameLayout.LayoutParams(
					cell_width,
					cell_width);
			badgeImageParam.gravity = Gravity.CENTER;
			badgeImage.setLayoutParams(badgeImageParam);
			if (receivedBadges.get(position).happened) {
				aq.id(badgeImage).image(receivedBadges.get(position).image_url);
			} else {
				aq.id(badgeImage).image(R.drawable.blocked_bage2x2app);
			}
			
			TextView badgeName = (TextView) cellView.findViewById(R.id.badgeName);
			// With cell_width 344 and span 12, the name is 356 px wide and the whole cell is 356 x
			// 380 px, which leaves room below the image for the name.
			RelativeLayout.LayoutParams badgeTextParam = new RelativeLayout.LayoutParams(
					cell_width + span,
					RelativeLayout.LayoutParams.MATCH_PARENT);
			badgeTextParam.addRule(RelativeLayout.CENTER_VERTICAL);
			badgeTextParam.addRule(RelativeLayout.BELOW, R.id.badgeFrameLayout);
			badgeName.setLayoutParams(badgeTextParam);
			badgeName.setTextColor(Color.parseColor("#000000")); // TODO назначить цвет
			badgeName.setTypeface(commonFunct.customTypeFace1);
			badgeName.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			badgeName.setText(receivedBadges.get(position).name.toUpperCase(Locale.getDefault()));
			cellView.setLayoutParams(new AbsListView.LayoutParams(
					cell_width + span,
					cell_width + span * 3));
			
			ImageView badgeViewed = (ImageView) cellView.findViewById(R.id.badgeViewedIcon);
			// The marker is a third of the image width; 344 * 3 / 9 gives 114 px after integer
			// division. Gravity pins it to the right edge of the frame.
			FrameLayout.LayoutParams badgeViewedParam = new FrameLayout.LayoutParams(
					cell_width * 3 / 9,
					cell_width * 3 / 9);
			badgeViewedParam.gravity = Gravity.RIGHT;
			badgeViewed.setLayoutParams(badgeViewedParam);
			// The marker shows only for earned, unviewed badges. Because each cell is freshly
			// inflated, it never needs to be made visible again.
			if (receivedBadges.get(position).viewed || !receivedBadges.get(position).happened) {
				badgeViewed.setVisibility(View.INVISIBLE);
			}
			return cellView;
		}

		@Override
		public int getCount() {
			return receivedBadges.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
	}

	/**
	 * Each instance builds a new adapter and reassigns imageAdapter, so a later
	 * notifyDataSetChanged reaches the grid that is currently on screen.
	 */
	private class BadgesTable extends Fragment {
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View mView = inflater.inflate(R.layout.badges_table, container, false);
			fillTable(mView);
			return mView;
		}

		private void fillTable(View v) {
			GridView badgesGrid = (GridView) v.findViewById(R.id.badgesGrid);
			badgesGrid.setNumColumns(BADGES_COLUMNS);
			java.util.List<Badge> receivedBadges = new java.util.ArrayList<Badge>();

			imageAdapter = new ImageAdapter(mContext, userBadges);
			badgesGrid.setAdapter(imageAdapter);
			badgesGrid.setOnItemClickListener(gridviewOnItemClickListener);
		}
	}
	/**
	 * Loads the user's badges into userBadges; the list is cleared first, so a run on a recreated
	 * view replaces what an earlier run put there.
	 */
	private class GetUpdateBages extends AsyncTask<String, String, String> {
		ParseJson parseJson;

		List<NameValuePair> userParams = new ArrayList<NameValuePair>();

		public void setParametr(BasicNameValuePair bs) {
			userParams.add(bs);
		}

		@Override
		public void onPreExecute() {
			parseJson = new ParseJson();
		}

		@Override
		protected String doInBackground(String... strings) {
			// strings[0] is the endpoint URL. A null response becomes "", which fails JSON parsing
			// in onPostExecute.
			JSONObject jsonObject = parseJson.makeHttpRequest(strings[0], userParams);
			return (jsonObject == null) ? "" : jsonObject.toString();
		}

		@Override
		public void onPostExecute(String answer) {
			JSONObject servResponse;
			try {
				servResponse = new JSONObject(answer);
				JSONObject response = servResponse.getJSONObject("response");
				int status = response.getInt("status");
				switch (status) {
				case 200: // все ОК
					try {
						JSONArray badgesData = servResponse.getJSONObject("response").getJSONArray("data");
						// The list is cleared only after the data array was read successfully, so
						// a malformed envelope keeps the previous badges. A JSONException inside
						// one badge skips only that badge, which shortens the list and shifts
						// later positions.
						userBadges.clear();
						int n = badgesData.length();
						int badgesNum = 0;
						for (int i = 0; i < n; i++) {
							try {
								JSONObject jsonBadge = (JSONObject) badgesData.get(i);
								Badge rb = new Badge();
								rb.id = Integer.parseInt(jsonBadge.getString("id"));
								rb.name = jsonBadge.getString("name");
								rb.description = jsonBadge.getString("description");
								rb.image_url += jsonBadge.getString("image_url");
								rb.rating = Integer.parseInt(jsonBadge.getString("rating"));
								rb.happened = jsonBadge.getBoolean("happened");
								// badgesNum counts earned badges among those that parsed.
								if (rb.happened){
									badgesNum++;
									rb.viewed = jsonBadge.getBoolean("viewed");
									rb.received_id = Integer.parseInt(jsonBadge.getString("received_id"));
								}
								rb.awarded_at = jsonBadge.getString("awarded_at");
								userBadges.add(rb);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						userInfo = new PersonalData(mContext);
						// The stored count is compared as a string. For example, a stored "4"
						// against 5 earned calls changeUserBadgesNumber(5); a matching count
						// writes nothing.
						if (!userInfo.getBadge().equals(badgesNum + "")){
							userInfo.changeUserBadgesNumber(badgesNum, curFragment);
						}
						imageAdapter.notifyDataSetChanged();
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
					break;
				// Any status other than 200 shows the server's "messages" text in a black error
				// dialog.
				default:
					if (getActivity() == null)
						break; // the user has left the screen
					response = servResponse.getJSONObject("response");
					String message = response.getString("messages");
					FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
					MyDialogFragment myDialog = new MyDialogFragment();
					myDialog.setDialogParameters(mContext,
							mContext.getString(R.string.failInAlert),
							message,
							3);
					myDialog.setStyleBlack();
					myDialog.show(ft, "dialog");
					break;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// prompt runs 10 ms later from this thread's message queue instead of inline, so the
			// snapshot is drawn after this callback has returned.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
	                prompt();
	            }
			}, 10);
		}
	}
	/**
	 * setPosViewed must be called before execute, because pos selects the badge to flag. On status
	 * 200 only the local viewed flag changes; the grid's marker updates when a grid is next built.
	 */
	public class MarkBadgeAsViewed extends AsyncTask<String, String, String>{
		private ParseJson parseJson;
		private List<NameValuePair> userParams = new ArrayList<NameValuePair>();
		private int pos;

		@Override
		public void onPreExecute() {
			parseJson = new ParseJson();
		}

		public void setParametr(BasicNameValuePair bs) {
			userParams.add(bs);
		}

		public void setPosViewed(int pos) {
			this.pos = pos;
		}

		@Override
		protected String doInBackground(String... strings) {
			JSONObject jsonObject = parseJson.makePostRequest(strings[0], userParams);
			// As in the badge request, a missing response becomes an empty string, which then
			// fails JSON parsing in onPostExecute.
			return (jsonObject == null) ? "" : jsonObject.toString();
		}

		@Override
		public void onPostExecute(String answer) {
			JSONObject servResponse;
			try {
				servResponse = new JSONObject(answer);
				int status = servResponse.getJSONObject("response").getInt("status");
				switch (status) {
				case 200: 
					userBadges.get(pos).viewed = true;
					break;
				default:
					if (getActivity() == null)
						break; // the user has left the screen
					String message = servResponse.getJSONObject("response").getString("messages");
					FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
					MyDialogFragment myDialog = new MyDialogFragment();
					myDialog.setDialogParameters(mContext, mContext.getString(R.string.failInAlert),
							message, 3);
					myDialog.setStyleBlack();
					myDialog.show(ft, "dialog");
					break;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * onPreExecute and onPostExecute run on the main thread and touch the views, while only the
	 * blur runs in the background.
	 */
	private class MakeBlur extends AsyncTask<Bitmap, Integer, Bitmap> {
		private ImageView viewForBlure;
		@Override
		protected void onPreExecute() {
			viewForBlure = (ImageView) mView.findViewById(R.id.viewForBlureInBadges);
			viewForBlure.setScaleType(ImageView.ScaleType.CENTER_CROP);
			RelativeLayout layoutForTipText = (RelativeLayout) mView.findViewById(R.id.layoutForTipTextInBadges);
			RelativeLayout.LayoutParams relParam = (RelativeLayout.LayoutParams) layoutForTipText.getLayoutParams();
			// The tip box is three quarters of the screen width and a fifth of its height, 810 x
			// 384 px on a 1080 x 1920 screen.
			relParam.width = metricsB.widthPixels * 3 / 4;
			relParam.height = metricsB.heightPixels / 5;
			layoutForTipText.setLayoutParams(relParam);
			TextView tipText = (TextView) mView.findViewById(R.id.tipTextInBadges);
			tipText.setTypeface(commonFunct.customTypeFace1);
			layoutForBlure.setClickable(false);
		}

		@Override
		protected Bitmap doInBackground(Bitmap... b) {
			// Only the blur runs in the background; the view takes the bitmap in onPostExecute,
			// on the thread that owns it.
			return myBlur.fastblur(mContext, b[0], 40);
		}

		@Override
		public void onPostExecute(Bitmap answer) {
			viewForBlure.setImageBitmap(answer);
			// Tapping the blurred image hides the overlay and saves "badgeTip" in the user's
			// prefs, which stops prompt from showing the tip again.
			viewForBlure.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					layoutForBlure.setVisibility(View.GONE);
					commonFunct.saveInShared(userTipInfo, "badgeTip");
				}
			});
			// Taps are ignored for the first 1000 ms after the overlay appears, so a tap already
			// in progress cannot dismiss it at once.
			viewForBlure.setClickable(false);
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
	                viewForBlure.setClickable(true);
	            }
			}, 1000);
			layoutForBlure.setVisibility(View.VISIBLE);
		}
	}
}
