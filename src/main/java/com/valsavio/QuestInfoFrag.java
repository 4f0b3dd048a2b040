/*
 * Shows the user's current quest: on creation it asks the server for a status, then sets up the
 * screen (title, background, buttons, countdown or result line) to match the status string it gets
 * back. All network traffic goes through the inner AsyncTask QuestRequest, which collects
 * parameters, sends a GET or a POST, and in onPostExecute either hands the "data" object to
 * changeQuestInfoAppearance (GET) or shows a success dialog and fetches the status again (POST).
 * The accept button is disabled while an apply is in flight and is passed along the request chain
 * so it can be re-enabled. A badge post is started with each apply, and its callback shows a
 * dialog and refreshes the user data.
 */
package com.valsavio;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;

import interfaces.DialogClickListener;
import interfaces.TwoStringCallback;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Both DialogClickListener handlers are empty, so dialogs that target this fragment need nothing
 * done after they close.
 */
public class QuestInfoFrag extends Fragment implements DialogClickListener {

	/**
	 * Taken from the container in onCreateView and used for dialogs, helpers and string lookups in
	 * later callbacks.
	 */
	private Context mContext;
	private CommonFunctions commonFunct;
	private PersonalData userInfo;
	private Toast toast;
	/**
	 * Kept so the anonymous listeners and the inner task can pass this fragment as a dialog
	 * target.
	 */
	private Fragment curFragment;
	private View mView;
	/**
	 * Defaults to empty so the back button treats a missing "type" argument as any value other
	 * than "fromTask".
	 */
	private String mType = "";
	/**
	 * Bound to the root view, so image loads by URL go into views inside this layout.
	 */
	private AQuery aq;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		mView = inflater.inflate(R.layout.quest_info_main, container, false);
		aq = new AQuery(mView);

		curFragment = this;
		// Assumes a non-null container, which means the fragment must be added into a parent view.
		mContext = container.getContext();
		commonFunct = new CommonFunctions(mContext);
		userInfo = new PersonalData(mContext);
		// getArguments() must not be null here, or containsKey throws, so the fragment has to be
		// created with an arguments bundle.
		Bundle bundle = this.getArguments();
		if (bundle.containsKey("type")) {
			mType = bundle.getString("type");
		}

		/*
		 * возвращаемся к экрану Главное
		 */

		ImageView backButInQuestInfoFrag = (ImageView) mView
				.findViewById(R.id.LeftButtonInTitle);
		backButInQuestInfoFrag.setBackgroundResource(R.drawable.backbutton);
		backButInQuestInfoFrag.setVisibility(View.VISIBLE);
		backButInQuestInfoFrag.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// When opened from a task the activity is simply finished; otherwise the pager
				// slides back to the main screen.
				if (mType.equals("fromTask")) {
					((FirstScreenSlidePagerActivity) QuestInfoFrag.this
							.getActivity()).finish();
				} else {

				commonFunct.GoToScreenSliderPage(
						(FirstScreenSlidePagerActivity) QuestInfoFrag.this.getActivity(),
						"right", "mainScreen", 3, 2);
				}
			}
		});

		/*
		 * посылаем запрос об информации о квесте
		 */

		if (commonFunct.isConnectingToInternet()) {
			// The same four parameters are sent again by the apply request and by the reload after
			// it.
			QuestRequest questRequestStatus = new QuestRequest();
			questRequestStatus.setRequesType("GET");
			questRequestStatus.setParametr(new BasicNameValuePair("city_id",
					userInfo.getCity()));
			questRequestStatus.setParametr(new BasicNameValuePair(
					"timezone_offset", "+3"));
			questRequestStatus.setParametr(new BasicNameValuePair("user_id",
					userInfo.getUserId()));
			questRequestStatus
					.setParametr(new BasicNameValuePair("global_client_token",
							"GLOBAL_CLIENT_TOKEN_PLACEHOLDER"));
			// execute runs doInBackground off the UI thread, then onPostExecute on it, and that is
			// where the screen gets filled in.
			questRequestStatus.execute(Constants.SECOND_IP_ADDRESS
					+ "/api/v1/status");

		} else {
			// When offline, only this dialog appears and the quest views keep their layout
			// defaults, because changeQuestInfoAppearance runs only from a GET response.
			commonFunct.causeNoInternetDialog();
		}

		return mView;
	}

	/*
	 * настраиваем экран в зависимости от статуса квеста
	 */

	private void changeQuestInfoAppearance(JSONObject questJsonData,
			Calendar currDate) {

		// Reads the status, leaves early for "no_quests", reads the quest fields, wires the
		// buttons, shows rating and time, then uses the status switch to decide what is visible;
		// currDate is the server's current time (device time if it failed to parse) and is the
		// base for every countdown.
		int id = 0;

		TextView titleInQuestInfo = (TextView) mView
				.findViewById(R.id.TextInTitle);
		titleInQuestInfo.setVisibility(View.VISIBLE);
		titleInQuestInfo.setTypeface(commonFunct.customTypeFace1);

		TextView questStartRow = (TextView) mView
				.findViewById(R.id.QuestStartRow);
		questStartRow.setTypeface(commonFunct.customTypeFace2);

		TextView questStartDate = (TextView) mView
				.findViewById(R.id.QuestStartDate);
		questStartDate.setTypeface(commonFunct.customTypeFace1);

		TableLayout questparametersInQuestInfo = (TableLayout) mView
				.findViewById(R.id.QuestparametersInQuestInfo);

		String questStatus = null;
		String questName = null;
		String image_url = null;
		String terms_url = null;
		JSONObject questData = null;
		try {
			// Everything below assumes these fields arrived; if the parse throws part way, the
			// error dialog is shown instead.
			questStatus = questJsonData.getString("status");
			// Navigates away and returns before any view is filled or any listener is set.
			if (questStatus.equals("no_quests")) {
				commonFunct.GoToScreenSliderPage(
						(FirstScreenSlidePagerActivity) QuestInfoFrag.this.getActivity(),
						"rigth", "mainScreen", 3, 2);
				return;
			}
			questData = questJsonData.getJSONObject("quest");
			questName = questData.getString("name");
			image_url = questData.getString("image_url");
			terms_url = questData.getString("terms_url");
			id = questData.getInt("id");

 		} catch (JSONException e1) {
			e1.printStackTrace();
			errorDialog();
			return;
		}

		titleInQuestInfo.setText(questName.toUpperCase(Locale.getDefault()));
		// Final copies such as this one, quest_id and qState exist so the anonymous click
		// listeners can capture them.
		final String termsUrl = terms_url;


		ImageView questInfoBackground = (ImageView) mView
				.findViewById(R.id.QuestInfoBackground);
		final ImageView questAcceptButton = (ImageView) mView
				.findViewById(R.id.QuestAcceptButton);

		final ImageView questParticipantsButton = (ImageView) mView
				.findViewById(R.id.QuestParticipantsButton);
		final int quest_id = id;

		final ImageView questAboutButton = (ImageView) mView.findViewById(R.id.QuestAboutButton);
		final ImageView questAboutImage = (ImageView) mView.findViewById(R.id.QuestAboutImage);
		final ImageView questAboutBackground = (ImageView) mView.findViewById(R.id.QuestAboutBackground);

		// Loads the quest background from the server URL into the view through AQuery.
		aq.id(questInfoBackground).image(image_url);

		// The terms overlay starts hidden; tapping the image hides it together with its backdrop.
		questAboutImage.setVisibility(View.INVISIBLE);
		questAboutImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				questAboutImage.setVisibility(View.INVISIBLE);
				questAboutBackground.setVisibility(View.INVISIBLE);
			}
		});

		questAcceptButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (commonFunct.isConnectingToInternet()) {

					// Blocks repeated taps from sending duplicate apply requests until
					// QuestRequest turns the button back on.
					v.setClickable(false);

					QuestRequest questRequestApply = new QuestRequest();
					questRequestApply.setRequesType("POST");
					// Gives the task the button so each outcome of the request can make it
					// clickable again.
					questRequestApply.setViewButton(v);
					questRequestApply.setParametr(new BasicNameValuePair(
							"city_id", userInfo.getCity()));
					questRequestApply.setParametr(new BasicNameValuePair(
							"timezone_offset", "+3"));
					questRequestApply.setParametr(new BasicNameValuePair(
							"user_id", userInfo.getUserId()));
					questRequestApply.setParametr(new BasicNameValuePair(
							"global_client_token",
							"GLOBAL_CLIENT_TOKEN_PLACEHOLDER"));
					questRequestApply.execute(Constants.SECOND_IP_ADDRESS
							+ "/api/v1/quests/" + quest_id
							+ "/apply");

					// The badge post starts alongside the apply request, not after its result;
					// newBadgeCallback receives the outcome.
					UserAchievements userAchievements = new UserAchievements(
							mContext);
					userAchievements.postNewBadge(newBadgeCallback, 5);

					// НОВЫЙ БЕЙДЖ

				} else {
					commonFunct.causeNoInternetDialog();
				}
			}
		});

		final String qState = questStatus;
		questParticipantsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Activity thisAct = (FirstScreenSlidePagerActivity) QuestInfoFrag.this.getActivity();
				Intent intent = new Intent(thisAct,
						FirstScreenSlidePagerActivity.class);
				Bundle b = new Bundle();
				b.putString("Screen", "participants");
				// An awarded quest opens the winners list; every other status opens the
				// participants list.
				if (qState.equals("finished_awarded")) {
					b.putString("type", "winners");
				} else {
					b.putString("type", "part");
				}

				b.putInt("num_pages", 1);
				b.putInt("CurrentItem", 1);
				intent.putExtras(b);
				// A new one-page pager activity is started and the current one finished, so back
				// does not return here.
				thisAct.startActivity(intent);
				thisAct.finish();
				thisAct.overridePendingTransition(R.anim.slide_left_in,
						R.anim.slide_left_out);

			}
		});

		questAboutButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

 					// The terms image is loaded from its URL on every tap, then the overlay is
 					// shown.
 					aq.id(questAboutImage).image(termsUrl);

				questAboutImage.setVisibility(View.VISIBLE);
				questAboutBackground.setVisibility(View.VISIBLE);

			}
		});

		TextView questScoresNameInQuestInfo = (TextView) mView
				.findViewById(R.id.QuestScoresNameInQuestInfo);
		TextView questUserTimeNameInQuestInfo = (TextView) mView
				.findViewById(R.id.QuestUserTimeNameInQuestInfo);
		questScoresNameInQuestInfo.setTypeface(commonFunct.customTypeFace1);
		questUserTimeNameInQuestInfo.setTypeface(commonFunct.customTypeFace1);

		TextView questScoresInQuestInfo = (TextView) mView
				.findViewById(R.id.QuestScoresInQuestInfo);
		TextView questUserTimeInQuestInfo = (TextView) mView
				.findViewById(R.id.QuestUserTimeInQuestInfo);

		ImageView interrogationImageView = (ImageView) mView
				.findViewById(R.id.interrogation_ImageView);
		interrogationImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				MyDialogFragment myDialog = new MyDialogFragment();
				myDialog.setDialogParameters(
						mContext,
						QuestInfoFrag.this.getString(R.string.hintInAlert),
						QuestInfoFrag.this.getString(R.string.hintTextInQuestInfo).toUpperCase(Locale.getDefault()),
						3);
				myDialog.setStyleYellow();
				// Targets this fragment, whose dismiss handlers do nothing.
				myDialog.setTargetFragment(QuestInfoFrag.this.curFragment, 0);
				myDialog.show(QuestInfoFrag.this.getFragmentManager(),"dialog");


			}
		});

		try {
			questScoresInQuestInfo.setTypeface(commonFunct.customTypeFace1);
			questUserTimeInQuestInfo.setTypeface(commonFunct.customTypeFace1);
			// If "rating" or "time" is missing, the JSONException skips the rest of this block and
			// those views keep their layout text.
			questScoresInQuestInfo.setText(questData.getString("rating"));
			int time = Integer.parseInt(questData.getString("time"));
			// The seconds are split into h:m:s, e.g. 3725 gives 3725/3600 = 1 hour, (3725%3600)/60
			// = 2 minutes, 3725%60 = 5 seconds, shown as "01:02:05".
			int questHours = time / 3600;
			int questMins = (time % 3600) / 60;
			int questSecs = time % 60;
			questUserTimeInQuestInfo.setText(String.format(
					"%02d:%02d:%02d",
					questHours, questMins, questSecs));
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		// Starts at the device's current time and keeps it if a date below fails to parse.
		Calendar questStartTime = Calendar.getInstance();

		long timeDiff = 0;

		// Expects milliseconds and an RFC 822 zone offset such as +0300; the ru locale only
		// affects text fields.
		SimpleDateFormat format = new SimpleDateFormat(
				"yyyy-MM-dd'T'HH:mm:ss.SSSZ", new Locale("ru"));


		// questStatus is non-null here, since getString succeeded; a status with no matching case
		// leaves the layout's default visibility.
		switch (questStatus) {

		case "future_quest_not_subscribed":

			questAcceptButton.setVisibility(View.VISIBLE);
			questParticipantsButton.setVisibility(View.INVISIBLE);
			questAboutButton.setVisibility(View.VISIBLE);
			questStartRow.setText(R.string.questStartRow);
			questStartRow.setVisibility(View.VISIBLE);

			try {
				questStartTime.setTime(format.parse(questData
						.getString("start_time")));
			} catch (ParseException | JSONException e) {
				e.printStackTrace();
			}

			// Day of month, full weekday name in Russian, then hour and minute, shown in upper
			// case.
			SimpleDateFormat start_date = new SimpleDateFormat(
					"dd EEEE, HH:mm", new Locale("ru"));
			questStartDate.setText(start_date.format(
					questStartTime.getTime()).toUpperCase(Locale.getDefault()));
			questStartDate.setVisibility(View.VISIBLE);

			break;

		case "future_quest_subscribed":

			questAcceptButton.setVisibility(View.INVISIBLE);
			questParticipantsButton.setVisibility(View.VISIBLE);
			questAboutButton.setVisibility(View.VISIBLE);
			questStartRow.setText(R.string.leftBeforeTheStartRow);
			questStartRow.setVisibility(View.VISIBLE);

			timeDiff = 0;

			try {
				questStartTime.setTime(format.parse(questData
						.getString("start_time")));
				// Milliseconds from server time to the start; if the field or the parse fails,
				// timeDiff stays 0 and the countdown gets zero.
				timeDiff = questStartTime.getTimeInMillis()
						- currDate.getTimeInMillis();
			} catch (ParseException | JSONException e) {
				e.printStackTrace();
			}

			commonFunct.countDownTimer(timeDiff, questStartDate);
			questStartDate.setVisibility(View.VISIBLE);

			break;

		case "not_participating_in_current_quest":

			questAcceptButton.setVisibility(View.VISIBLE);
			questParticipantsButton.setVisibility(View.INVISIBLE);
			questAboutButton.setVisibility(View.VISIBLE);
			questStartRow.setText(R.string.questStartAcceptParticipation);
			questStartRow.setVisibility(View.VISIBLE);
			questStartDate.setVisibility(View.INVISIBLE);

			break;

		case "participating_in_current_quest":

			questAcceptButton.setVisibility(View.INVISIBLE);
			questParticipantsButton.setVisibility(View.VISIBLE);
			questAboutButton.setVisibility(View.VISIBLE);
			questStartRow.setVisibility(View.INVISIBLE);
			questparametersInQuestInfo.setVisibility(View.VISIBLE);

			break;

		case "wait_for_tasks":

			questAcceptButton.setVisibility(View.INVISIBLE);
			questParticipantsButton.setVisibility(View.VISIBLE);
			questAboutButton.setVisibility(View.VISIBLE);
			questStartRow.setText(R.string.leftBeforeNextTaskRow);
			questStartRow.setVisibility(View.VISIBLE);

			timeDiff = 0;

			try {
				// The next task's start comes from the top-level "task" object, not from the quest
				// object.
				questStartTime.setTime(format.parse(questJsonData
						.getJSONObject("task").getString("starts_at")));
				timeDiff = questStartTime.getTimeInMillis()
						- currDate.getTimeInMillis();
			} catch (ParseException | JSONException e) {
				e.printStackTrace();
			}

			commonFunct.countDownTimer(timeDiff, questStartDate);
			questStartDate.setVisibility(View.VISIBLE);
			questparametersInQuestInfo.setVisibility(View.VISIBLE);

			break;

		// Leaves the accept and participants buttons at whatever visibility the layout gives them.
		case "finished_wait_for_award":

			questStartRow.setText(R.string.leftBeforeAwardsRow);
			questStartRow.setVisibility(View.VISIBLE);
			questAboutButton.setVisibility(View.VISIBLE);

			try {
				// Counts down to the award time taken from the quest object.
				questStartTime.setTime(format.parse(questJsonData
						.getJSONObject("quest").getString("award_time")));
				timeDiff = questStartTime.getTimeInMillis()
						- currDate.getTimeInMillis();
			} catch (ParseException | JSONException e) {
				e.printStackTrace();
			}

			commonFunct.countDownTimer(timeDiff, questStartDate);
			questStartDate.setVisibility(View.VISIBLE);
			questparametersInQuestInfo.setVisibility(View.VISIBLE);

			break;

		case "finished_awarded":

			questAcceptButton.setVisibility(View.INVISIBLE);
			// Swaps the participants button image to the winners one, matching the "winners" type
			// its click handler sends.
			questParticipantsButton.setBackgroundResource(R.drawable.winners_button_push);
			questParticipantsButton.setVisibility(View.VISIBLE);
			questAboutButton.setVisibility(View.VISIBLE);

			questparametersInQuestInfo.setVisibility(View.VISIBLE);

			// If "place" or "badge" is missing, record stays empty and the row shows no text.
			String record = "";
 			try {
				record = getString(R.string.yourPlace) + " " + questData.getString("place") + " " +
						getString(R.string.yourBadge) + " " + questData.getString("badge");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}

			questStartRow.setText(record);
			questStartRow.setVisibility(View.VISIBLE);

			break;

		}

	}


	private void errorDialog() {

		// Any Throwable is swallowed, so if the fragment has no activity at this point the dialog
		// is simply not shown.
		try {

			FragmentTransaction ft = getActivity().getSupportFragmentManager()
					.beginTransaction();
			MyDialogFragment myDialog = new MyDialogFragment();
			myDialog.setDialogParameters(mContext,
					mContext.getString(R.string.failInAlert),
					mContext.getString(R.string.ifErrorInAlert),
					3);
			myDialog.setStyleBlack();
			myDialog.show(ft, "dialog");
		} catch (Throwable e) {
		}

	}

	/*
	 * достаем бейдж
	 */

	TwoStringCallback newBadgeCallback = new TwoStringCallback() {

		// Overwritten on each call, so they only ever hold the most recent badge dialog.
		private FragmentTransaction ft;
		private MyDialogFragment myDialog;

		@Override
		public void call(String title, String message) {

			// Shows the badge dialog, then asks PersonalData to refresh the user data for this
			// fragment; a failure in any step, such as a detached fragment, is ignored.
			try {
				ft = QuestInfoFrag.this.getActivity().getSupportFragmentManager()
						.beginTransaction();
				myDialog = new MyDialogFragment();
				myDialog.setDialogParameters(mContext, title, message,
						3);
				myDialog.setStyleYellow();
				myDialog.show(ft, "dialog");
				userInfo.updateUserInfo(curFragment, null);
 			} catch (Throwable e) {
			}

		}

		@Override
		public void error() {

			// A failed badge post shows the same generic error dialog as a bad server answer.
			errorDialog();

		}
	};

	/*
	 * взаимодействие с сервером
	 */

	private class QuestRequest extends AsyncTask<String, String, String> {

		/**
		 * Created in onPreExecute, which runs on the UI thread before doInBackground.
		 */
		private ParseJson parseJson;
		/**
		 * Filled through setParametr before execute; the task sends this list with its request.
		 */
		private List<NameValuePair> userParams = new ArrayList<NameValuePair>();
		private String typeRequest = "GET";
		/**
		 * Null for the initial status load, in which case none of the re-enabling steps apply.
		 */
		private View button = null;

		@Override
		public void onPreExecute() {

			parseJson = new ParseJson();

		}

		public void setParametr(BasicNameValuePair param) {

			userParams.add(param);

		}

		public void setRequesType(String type) {

			typeRequest = type;

		}

		public void setViewButton(View v) {

			button = v;

		}

		@Override
		protected String doInBackground(String... strings) {

			JSONObject jsonObject = null;

			switch (typeRequest) {
			case "GET":
				// The first execute argument is the full endpoint URL.
				jsonObject = parseJson.makeHttpRequest(strings[0], userParams);
				break;
			case "POST":
				jsonObject = parseJson.makePostRequest(strings[0], userParams);
				break;
			}

			// For any type other than GET or POST, or when the request fails, jsonObject is null
			// and an empty answer is handed on, whose parse fails in onPostExecute.
			return (jsonObject == null) ? "" : jsonObject.toString();
		}

		@Override
		public void onPostExecute(String answer) {

			try {
				// An empty answer, or one missing "response" or "status", throws JSONException and
				// lands in the error handler below.
				JSONObject servResponse = new JSONObject(answer);
				JSONObject response = servResponse.getJSONObject("response");

				// This is the status field inside the response body, not the HTTP code.
				int status = response.getInt("status");

				switch (status) {
				case 200:

					// Maps the request type to 0 for GET, 1 for POST and -1 for anything else; the
					// last only re-enables the button.
					int requestKind = 0;

					switch (typeRequest) {
					case "GET":
						requestKind = 0;
						break;
					case "POST":
						requestKind = 1;
						break;
					default:
						requestKind = -1;
						break;
					}

					switch (requestKind) {
					case 0: // GET
						final Calendar current_time = Calendar.getInstance();
						// Unlike the quest dates, the server time carries no milliseconds and no
						// zone, so it is read in the device's default zone; if parsing fails the
						// device time is used.
						SimpleDateFormat format = new SimpleDateFormat(
								"yyyy-MM-dd'T'HH:mm:ss",
								new Locale("ru"));
						try {
							current_time.setTime(format.parse(response
									.getString("current_time")));
						} catch (ParseException | JSONException e) {
							e.printStackTrace();
						}

						changeQuestInfoAppearance(
								response.getJSONObject("data"), current_time);
						// For a reload after an apply, this is the point where the accept button
						// finally becomes clickable again.
						if (button != null) {
							button.setClickable(true);
						}
						break;
					case 1: // POST
						// The success dialog is shown straight away, while the status reload runs
						// after it.
						MyDialogFragment myDialog = new MyDialogFragment();
						myDialog.setDialogParameters(mContext,
								QuestInfoFrag.this.getString(R.string.yeahInAlert),
								QuestInfoFrag.this.getString(R.string.questApplied),
								3);
						myDialog.setStyleYellow();
						myDialog.setTargetFragment(curFragment, 0);
						myDialog.show(QuestInfoFrag.this.getFragmentManager(),
								"dialog");
						// After a successful apply, the status is loaded again so the screen moves
						// to its subscribed state; the same button is handed over so it is made
						// clickable again, or, offline, it is made clickable here.
						if (commonFunct.isConnectingToInternet()) {
							QuestRequest questRequestStatus = new QuestRequest();
							questRequestStatus.setRequesType("GET");
							questRequestStatus.setViewButton(button);
							questRequestStatus.setParametr(new BasicNameValuePair(
									"city_id", userInfo.getCity()));
							questRequestStatus.setParametr(new BasicNameValuePair(
									"timezone_offset", "+3"));
							questRequestStatus.setParametr(new BasicNameValuePair(
									"user_id", userInfo.getUserId()));
							questRequestStatus
									.setParametr(new BasicNameValuePair(
											"global_client_token",
											"GLOBAL_CLIENT_TOKEN_PLACEHOLDER"));
							questRequestStatus.execute(Constants.SECOND_IP_ADDRESS
									+ "/api/v1/status");

						} else {
							if (button != null) {
								button.setClickable(true);
							}
							commonFunct.causeNoInternetDialog();
						}
						break;
					default:
						if (button != null) {
							button.setClickable(true);
						}
						break;

					}

					break;

				default:
					// For any non-200 status, the server's "messages" string is shown in the error
					// dialog.
					String message = servResponse.getJSONObject("response")
							.getString("messages");
					MyDialogFragment myDialog = new MyDialogFragment();
					myDialog.setDialogParameters(mContext,
							QuestInfoFrag.this.getString(R.string.failInAlert), message,
							3);
					myDialog.setStyleBlack();
					myDialog.setTargetFragment(curFragment, 0);
					myDialog.show(QuestInfoFrag.this.getFragmentManager(), "dialog");
					if (button != null) {
						button.setClickable(true);
					}
					break;
				}

			} catch (JSONException e) {
				// Covers malformed answers and any missing field read along the paths above, and
				// always frees the button.
				e.printStackTrace();
				errorDialog();
				if (button != null) {
					button.setClickable(true);
				}
			}

		}

	}

	/**
	 * Nothing needs to happen when either dialog type closes.
	 */
	@Override
	public void DialogType2Dismiss() {

	}

	@Override
	public void DialogType1Dismiss() {

	}

}
