package com.valsavio;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import interfaces.DialogClickListener;
import interfaces.MySimpleCallback;
import interfaces.OneIntCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The signed-in user: reads the stored login/user reply (pref "personalData" in "mysettings",
 * fields of response.data) and the session, and keeps the profile on the server up to date.
 * Server calls run off the main thread and call back on it. A new instance reads the freshly
 * stored values.
 */
public class PersonalData {

	// The user resource, the same URL SettingsFrag updates
	private static final String USER_URL = "http://tvapp.example/api/v2/user/";

	private Context mContext;
	private SharedPreferences mSettings;
	private JSONObject userData;

	// Purchasable items of the game zone; null when nothing is known about them
	public Payment gamePayment;
	public Payment photoPayment;

	/**
	 * One purchasable item: its name on the server, its price in rating points and whether the
	 * user has bought it.
	 */
	public static class Payment {
		private final String name;
		private final int price;
		private final boolean happened;

		public Payment(String name, int price, boolean happened) {
			this.name = name;
			this.price = price;
			this.happened = happened;
		}

		public String getName() {
			return name;
		}

		public int getPrice() {
			return price;
		}

		public boolean getHappened() {
			return happened;
		}
	}

	public PersonalData(Context context) {
		// The application context is kept because the AsyncTasks below can outlive the screen that
		// started them. The given context is used only when getApplicationContext() returns null.
		mContext = (context.getApplicationContext() != null) ? context.getApplicationContext() : context;
		mSettings = mContext.getSharedPreferences("mysettings", Context.MODE_PRIVATE);
		userData = readUserData(mSettings);
		parsePurchase();
	}

	// response.data of the stored reply, or an empty object
	private static JSONObject readUserData(SharedPreferences settings) {
		try {
			// A missing pref, text that is not JSON, or a reply without response.data all end in
			// the catch. The getters then read an empty object and return "".
			JSONObject data = new JSONObject(settings.getString("personalData", ""))
					.getJSONObject("response").getJSONObject("data");
			return data;
		} catch (Exception e) {
			return new JSONObject();
		}
	}

	private String field(String name) {
		// isNull is true both for an absent key and for an explicit JSON null. Without it,
		// optString would return the text "null" for a JSON null.
		if (userData.isNull(name))
			return "";
		// Non-string values come back as text, e.g. a numeric rating 1150 gives "1150".
		return userData.optString(name, "");
	}

	public String getUserId() {
		return field("id");
	}

	public String getEmail() {
		return field("email");
	}

	public String getLogin() {
		return field("login");
	}

	public String getNickName() {
		return field("nickname");
	}

	public String getFirstName() {
		return field("first_name");
	}

	public String getLastName() {
		return field("last_name");
	}

	public String getSecondName() {
		return field("second_name");
	}

	public String getBirthdate() {
		return field("birthdate");
	}

	public String getSex() {
		return field("sex");
	}

	public String getPhone() {
		return field("phone");
	}

	public String getCity() {
		return field("city");
	}

	public String getAbout() {
		return field("about");
	}

	public String getPhoto() {
		return field("photo");
	}

	public String getRating() {
		return field("rating");
	}

	public String getBadge() {
		return field("badge");
	}

	public String getActive() {
		return field("active");
	}

	public String getVK() {
		return field("vk");
	}

	public String getFB() {
		return field("fb");
	}

	public String getTW() {
		return field("tw");
	}

	public String getSessoinId() {
		return mSettings.getString("session_id", "");
	}

	// True when a login/user reply is stored (an e-mail account, not a guest)
	public boolean isPersonalInfo() {
		return !mSettings.getString("personalData", "").isEmpty();
	}

	// True when every profile field is filled
	public boolean settingsIsFull() {
		// Only these ten fields count. E-mail, login and the social links are not checked.
		String[] fields = { getPhoto(), getNickName(), getFirstName(), getLastName(),
				getSecondName(), getBirthdate(), getSex(), getPhone(), getCity(), getAbout() };
		for (String value : fields) {
			if (value.isEmpty())
				return false;
		}
		return true;
	}

	public int getUserRatingInQuest() {
		return mSettings.getInt("userRatingInQuest", 0);
	}

	public void setUserRatingInQuest(int rating) {
		mSettings.edit().putInt("userRatingInQuest", rating).apply();
	}

	/*
	 * Fills gamePayment (item "pong") and photoPayment (item "photoeditor") from the pref
	 * "userPurchase": [{"name":String, "price":int, "happened":boolean}, ...]
	 */
	public void parsePurchase() {
		// Both fields are reset first. A list that no longer names an item, or a parse failure,
		// then leaves null rather than an older Payment.
		gamePayment = null;
		photoPayment = null;
		try {
			// With no stored list, parsing throws and both items stay null.
			JSONArray items = new JSONArray(mSettings.getString("userPurchase", ""));
			for (int i = 0; i < items.length(); i++) {
				JSONObject item = items.getJSONObject(i);
				// Missing fields fall back to "", 0 and false. An entry without a name matches
				// neither item, and a later entry with the same name replaces an earlier one.
				Payment payment = new Payment(item.optString("name", ""),
						item.optInt("price", 0), item.optBoolean("happened", false));
				if (payment.getName().equals("pong"))
					gamePayment = payment;
				else if (payment.getName().equals("photoeditor"))
					photoPayment = payment;
			}
		} catch (Exception e) {
			// nothing stored yet
		}
	}

	/*
	 * Reloads the profile from the server and stores it, then cb.call() or cb.error().
	 * Receive: fragment for the authorisation error dialog (nullable), callback (nullable)
	 */
	public void updateUserInfo(Fragment fragment, MySimpleCallback cb) {
		UserRequest request = new UserRequest(UserRequest.GET, fragment);
		request.simpleCallback = cb;
		request.execute();
	}

	/*
	 * Adds points (negative for a purchase) to the rating on the server and stores the new
	 * profile, then cb.call(points).
	 */
	public void addUserRating(OneIntCallback cb, int points, Fragment fragment) {
		// The rating is sent as a total, not as a change. It is summed in the background from the
		// stored profile: stored 1000 and points 150 send rating=1150. The callback receives the
		// points themselves.
		UserRequest request = new UserRequest(UserRequest.PUT, fragment);
		request.ratingToAdd = points;
		request.intCallback = cb;
		request.intAnswer = points;
		request.execute();
	}

	// Stores the new number of badges on the server
	public void changeUserBadgesNumber(int count, Fragment fragment) {
		UserRequest request = new UserRequest(UserRequest.PUT, fragment);
		request.params.add(new BasicNameValuePair("badge", "" + count));
		request.execute();
	}

	// Uploads <external storage>/photo.jpg as the user's photo, then cb.call(0)
	public void addUserPhoto(OneIntCallback cb) {
		// With no fragment, a 401 reaches the callback as call(-1) instead of a dialog.
		UserRequest request = new UserRequest(UserRequest.PUT, null);
		// This is the file the camera writes to in PhotoEditor's REQUEST_CAMERA branch.
		request.photoPath = Environment.getExternalStorageDirectory().toString() + "/photo.jpg";
		request.intCallback = cb;
		request.intAnswer = 0;
		request.execute();
	}

	public void postLevelPongOnServer(int level) {
		// Nothing is reported back. On success the reply is still stored as "personalData".
		UserRequest request = new UserRequest(UserRequest.PUT, null);
		request.params.add(new BasicNameValuePair("level_pong", "" + level));
		request.execute();
	}

	// Reads the user's level_pong from the server into the int pref "level_pong"
	public void getLevelPongFromServer() {
		// LEVEL sends the same GET as GET, but its reply is not stored as "personalData".
		new UserRequest(UserRequest.LEVEL, null).execute();
	}

	// Loads the user's purchases into the pref "userPurchase" and parses them
	public void getUserPurchaseFromServer() {
		// The id is read here, on the caller's thread, from the profile this instance last read.
		// It is "" when no profile is stored.
		new PurchaseRequest().execute(getUserId());
	}

	/*
	 * A 401 answer: with a fragment, a black type-1 dialog on it whose dismissal logs out;
	 * without one, the callback gets call(-1) (or error()).
	 */
	private void authorizationError(Fragment fragment, OneIntCallback intCallback,
			MySimpleCallback simpleCallback) {
		// getActivity() is null once the fragment is detached. isAdded() makes sure the dialog is
		// shown only on an attached fragment.
		final FragmentActivity activity = (fragment != null) ? fragment.getActivity() : null;
		if (activity != null && fragment.isAdded()) {
			try {
				MyDialogFragment myDialog = new MyDialogFragment();
				myDialog.setDialogParameters(activity, activity.getString(R.string.failInAlert),
						activity.getString(R.string.AuthorizationError).toUpperCase(Locale.getDefault()), 1);
				myDialog.setStyleBlack();
				myDialog.setCallback(new DialogClickListener() {
					@Override
					public void DialogType1Dismiss() {
						// The tests expect "personalData" and "session_id" to be gone and the
						// screen finished after this.
						new CommonFunctions(activity).goToMain2x2(activity);
					}

					@Override
					public void DialogType2Dismiss() {
					}
				});
				// The tests look the dialog up by the tag "dialog" and check that this fragment is
				// its target.
				myDialog.setTargetFragment(fragment, 0);
				myDialog.show(fragment.getFragmentManager(), "dialog");
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
			// When a dialog is shown, neither callback is called.
			return;
		}
		// -1 marks the authorisation failure. A plain failure goes to error() instead.
		if (intCallback != null)
			intCallback.call(-1);
		if (simpleCallback != null)
			simpleCallback.error();
	}

	/**
	 * GET or PUT of the user resource. The reply of a successful call is stored as
	 * "personalData" in the background, so that requests run one after another always start
	 * from the stored rating.
	 */
	private class UserRequest extends AsyncTask<Void, Void, JSONObject> {
		/**
		 * LEVEL is a GET whose reply only feeds the int pref "level_pong".
		 */
		static final int GET = 0;
		static final int PUT = 1;
		static final int LEVEL = 2;

		private final int kind;
		private final Fragment fragment;
		/**
		 * The caller fills this before execute(). doInBackground adds rating or session_id. An
		 * AsyncTask runs once, so each request needs a new instance.
		 */
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		String photoPath = "";
		/**
		 * null leaves the rating alone. Any number, 0 included, re-sends the rating.
		 */
		Integer ratingToAdd = null;
		OneIntCallback intCallback;
		int intAnswer;
		MySimpleCallback simpleCallback;

		UserRequest(int kind, Fragment fragment) {
			this.kind = kind;
			this.fragment = fragment;
		}

		@Override
		protected JSONObject doInBackground(Void... nothing) {
			ParseJson parseJson = new ParseJson();
			// The session is read when the task runs, not when it is built.
			String sessionId = mSettings.getString("session_id", "");
			JSONObject answer;
			if (kind == PUT) {
				if (ratingToAdd != null) {
					int rating = 0;
					try {
						// The pref is read here, not userData. An earlier request in the serial
						// queue may have stored a newer reply after this object was built. An
						// empty or non-numeric rating counts as 0.
						rating = Integer.parseInt(readUserData(mSettings).optString("rating", "0").trim());
					} catch (NumberFormatException e) {
						rating = 0;
					}
					params.add(new BasicNameValuePair("rating", "" + (rating + ratingToAdd)));
				}
				answer = parseJson.UpdateUserData(USER_URL, params, photoPath, sessionId);
			} else {
				params.add(new BasicNameValuePair("session_id", sessionId));
				answer = parseJson.makeHttpRequest(USER_URL, params);
			}
			// optInt gives 0 when "status" is absent, so such a reply counts as a failure.
			if (answer != null && answer.optInt("status") == 200) {
				SharedPreferences.Editor editor = mSettings.edit();
				if (kind == LEVEL) {
					JSONObject data = answer.optJSONObject("response");
					data = (data == null) ? null : data.optJSONObject("data");
					try {
						// A missing response or data object makes data null. The resulting
						// exception is caught and the stored level is kept. Levels of 0 or less
						// are never stored.
						int level = Integer.parseInt(data.optString("level_pong", "").trim());
						if (level > 0)
							editor.putInt("level_pong", level);
					} catch (Exception e) {
						// no level stored on the server yet
					}
				} else {
					// The whole reply is stored, which is the shape readUserData expects
					// (response.data).
					editor.putString("personalData", answer.toString());
				}
				// commit() rather than apply(): the write must be on disk before the next serial
				// request reads the pref.
				editor.commit();
			}
			return answer;
		}

		@Override
		protected void onPostExecute(JSONObject answer) {
			// No reply (e.g. no connection) counts as status 0 and goes to the error branch.
			int status = (answer == null) ? 0 : answer.optInt("status");
			if (status == 200) {
				// Only this instance's copy is refreshed. Other PersonalData objects keep what
				// they read.
				userData = readUserData(mSettings);
				if (intCallback != null)
					intCallback.call(intAnswer);
				if (simpleCallback != null)
					simpleCallback.call();
			} else if (status == 401) {
				authorizationError(fragment, intCallback, simpleCallback);
			} else {
				if (intCallback != null)
					intCallback.error();
				if (simpleCallback != null)
					simpleCallback.error();
			}
		}
	}

	/**
	 * GET payments/get_user_payments on the quest server; response.data (an array) is stored as
	 * "userPurchase".
	 */
	private class PurchaseRequest extends AsyncTask<String, Void, Boolean> {
		@Override
		protected Boolean doInBackground(String... userId) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("user_id", userId[0]));
			// A null answer throws in the try and gives false.
			JSONObject answer = new ParseJson().makeHttpRequest(
					Constants.SECOND_IP_ADDRESS + "/api/v1/payments/get_user_payments", params);
			try {
				// Here the status sits inside "response", not at the top level as in UserRequest.
				JSONObject response = answer.getJSONObject("response");
				if (response.getInt("status") != 200)
					return false;
				JSONArray data = response.getJSONArray("data");
				mSettings.edit().putString("userPurchase", data.toString()).commit();
				return true;
			} catch (Exception e) {
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean stored) {
			// This runs on the main thread. On failure the previous gamePayment and photoPayment
			// stay as they were.
			if (stored)
				parsePurchase();
		}
	}
}
