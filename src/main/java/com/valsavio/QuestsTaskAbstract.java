/*
 * Serves as an abstract base fragment for quest task screens that submit answers to a task and
 * react to the server's verdict. A subclass calls doAnswerOnTask with free text or doOptionsOnTask
 * with four options. Either call POSTs to /api/v1/tasks/{id} through a one-shot QuestRequest. Its
 * reply's data.status routes to questIsOver, doIfCorrectAnswer or doIfIncorrectAnswer, which the
 * subclass implements. The optional view passed in is made clickable again once the request cannot
 * be sent or its reply arrives. CurrentTask wraps a task's JSON with default values for missing
 * keys.
 */
package com.valsavio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;

import interfaces.DialogClickListener;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class QuestsTaskAbstract extends Fragment implements DialogClickListener {

public Activity curActivity;
public Toast toast;

/**
 * mContext, commonFunct and userInfo are read here but never assigned, so a subclass must set them
 * before either request method runs.
 */
public Context mContext;
public CommonFunctions commonFunct;
public PersonalData userInfo;
public AQuery aq;

/**
 * v may be null. When it is given, its clickability is restored on every path that ends this
 * request.
 */
public void doAnswerOnTask(int id, String answer, View v) {
	Log.e("quest","answer - "+answer);
	
	if (commonFunct.isConnectingToInternet()) {
		QuestRequest questRequestStatus = new QuestRequest();
				
			questRequestStatus.setRequesType("POST");
			questRequestStatus.setView(v);
			questRequestStatus.setParametr(new BasicNameValuePair("city_id",
				userInfo.getCity()));
			questRequestStatus.setParametr((new BasicNameValuePair(
					"timezone_offset", "+3")));
			questRequestStatus.setParametr((new BasicNameValuePair(
					"user_id", userInfo.getUserId())));
			questRequestStatus.setParametr((new BasicNameValuePair(
					"answer", answer)));	
			questRequestStatus
					.setParametr((new BasicNameValuePair(
							"global_client_token",
							"YOUR_GLOBAL_CLIENT_TOKEN")));
			questRequestStatus.execute(Constants.SECOND_IP_ADDRESS
					+ "/api/v1/tasks/" + id);
		
} else {
	// No reply will arrive here, so the control is given back right away.
	if (v != null) v.setClickable(true);
	commonFunct.causeNoInternetDialog();
	}
}

/**
 * All four values go under the same key "options[]" in the order option1 to option4, so the server
 * receives them as one array.
 */
public void doOptionsOnTask(int id, View v, String option1, String option2, String option3, String option4) {
	if (commonFunct.isConnectingToInternet()) {
		QuestRequest questRequestStatus = new QuestRequest();
				
			questRequestStatus.setRequesType("POST");
			questRequestStatus.setView(v);
			questRequestStatus.setParametr(new BasicNameValuePair("city_id",
				userInfo.getCity()));
			questRequestStatus.setParametr((new BasicNameValuePair(
					"timezone_offset", "+3")));
			questRequestStatus.setParametr((new BasicNameValuePair(
					"user_id", userInfo.getUserId())));
			
			questRequestStatus.setParametr((new BasicNameValuePair(
					"options[]", option1)));
			questRequestStatus.setParametr((new BasicNameValuePair(
					"options[]", option2)));
			questRequestStatus.setParametr((new BasicNameValuePair(
					"options[]", option3)));
			questRequestStatus.setParametr((new BasicNameValuePair(
					"options[]", option4)));
			
			questRequestStatus
					.setParametr((new BasicNameValuePair(
							"global_client_token",
							"YOUR_GLOBAL_CLIENT_TOKEN")));
			questRequestStatus.execute(Constants.SECOND_IP_ADDRESS
					+ "/api/v1/tasks/" + id);		
} else {
	if (v != null) v.setClickable(true);
	commonFunct.causeNoInternetDialog();	
	}
}

/**
 * Matches the participants fragment's request task, with one addition: it holds the control to
 * re-enable after the reply.
 */
private class QuestRequest extends AsyncTask<String, String, String> {

	private ParseJson parseJson;
	private List<NameValuePair> userParams = new ArrayList<NameValuePair>();
	private String typeRequest = "GET";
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
	
	public void setView(View v) {
		button = v;
	}

	@Override
	protected String doInBackground(String... strings) {
		JSONObject jsonObject = null;
		switch (typeRequest) {
		case "GET":
			jsonObject = parseJson.makeHttpRequest(strings[0], userParams);
			break;
		case "POST":
			jsonObject = parseJson.makePostRequest(strings[0], userParams);
			break;
		}
		// A failed request (null) hands on an empty answer, whose parse fails in onPostExecute.
		return (jsonObject == null) ? "" : jsonObject.toString();
	}

	@Override
	public void onPostExecute(String answer) {
		try {
			JSONObject servResponse = new JSONObject(answer);
			JSONObject response;
			JSONObject data;
			int rating = 0;
			response = servResponse.getJSONObject("response");
			int status = response.getInt("status");
			
			// Clickability comes back before the status is checked, so the control is re-enabled
			// on both success and error replies; if parsing the reply fails, the catch below
			// re-enables it.
			if (button != null) button.setClickable(true);
			switch (status) {
			case 200:
				switch (typeRequest) {
				// This class sends only POST requests, so a GET reply is ignored.
				case "GET":
					break;
				case "POST":
					// data.status selects the callback. rating defaults to 0 when the reply has no
					// "rating" key, and only questIsOver receives it.
					data = response.getJSONObject("data");
					String answerStatus = data.getString("status");
					if (data.has("rating")) rating = data.getInt("rating");
					switch (answerStatus) {
					case "correct_and_completed_quest":
						questIsOver(rating);
						break;
					case "correct":
						doIfCorrectAnswer(data);
						break;
						
					case "incorrect":
						doIfIncorrectAnswer();
						break;
						
					// An unknown status string is shown to the user exactly as the server sent it,
					// in a centered toast.
					default :
						toast = Toast.makeText(mContext,
							answerStatus, Toast.LENGTH_LONG);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
						break;
					}					
					break;
				}
				break;
			default:
				response = servResponse.getJSONObject("response");
				String message = response.getString("messages");

				final AlertDialog alert = new AlertDialog.Builder(mContext).create();

				LayoutInflater inflater = LayoutInflater.from(mContext);

				View alertView = inflater.inflate(R.layout.my_alert, null);
				TextView text = (TextView) alertView
						.findViewById(R.id.TextViewInMyAlert);
				text.setText(message);
				ImageButton yellowOk = (ImageButton) alertView
						.findViewById(R.id.YellowOk);
				yellowOk.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						alert.dismiss();
					}
				});

				alert.setView(alertView);
				alert.show();
				break;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			if (button != null) button.setClickable(true);
			toast = Toast.makeText(mContext, R.string.ifErrorInAlert, Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
	}

	}

/**
 * Reads a task's JSON once in the constructor; the getters return the stored values.
 */
public class CurrentTask {
	private int id;
	private String type;
	private String hint;
	private String rating;
	private String image;
	private String description;
	private JSONObject _task;
	private JSONArray options;
	private String option;
	
	CurrentTask(JSONObject task) {
		id = 0;
		image = "";
		hint = "";
		rating = "";
		description = "";
		type = "";		
		
		// Keys are read in order, and the first missing one stops the rest. For example, without
		// "rating", both rating and hint stay "" and options and image are never read.
		try {
			_task = task;
			id = _task.getInt("id");
			type = _task.getString("type");
			description = _task.getString("description");
			rating = _task.getString("rating");
			hint = _task.getString("hint");
			if (_task.has("options")) options = _task.getJSONArray("options"); 
			if (_task.has("image")) image = _task.getString("image");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public int ID() {
		return id;
	}
	public String Type() {
		return type;
	}
	public String Description() {	
		return description;
	}
	public String Rating() {
		return rating;
	}
	public String Hint() {
		return hint;
	}
	/**
	 * Returns "" when the task has no "options" array, or when index is outside it, since
	 * getString then throws and the exception is caught.
	 */
	public String Option(int index) {
		option = "";
		try {
			Log.e("quest","_task - "+_task.toString());
			if (options != null)  option = options.getString(index);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return option;
	}
	public String Image() {
		return image;
	}		
	}

/**
 * Hides the soft keyboard attached to the window that v belongs to; the 0 passes no extra flags.
 */
public static void hideSoftKeyboard(Activity activity, View v) {
	InputMethodManager imm = (InputMethodManager) activity
			.getSystemService(Activity.INPUT_METHOD_SERVICE);
	imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
}

/**
 * Called from onPostExecute on the UI thread; the correct-answer callback gets the whole "data"
 * object of the reply.
 */
abstract public void doIfCorrectAnswer(JSONObject data);
abstract public void doIfIncorrectAnswer();
abstract public void questIsOver(int rating);
}
