/*
 * Shows the list of a quest's participants or winners, chosen by the "type" argument, in a
 * fragment with a title bar and a back button. onCreateView sends a GET to the status endpoint.
 * The status reply gives the quest id, which a second GET uses to fetch the players or winners
 * list. The fragment-level flag statusObtained tells onPostExecute which of the two replies it is
 * handling. The list reply fills playersNames, and in winners mode also playersData.
 * MyArrayAdapter then reads both by row position to draw each row.
 */
package com.valsavio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuestParticipantsFrag extends Fragment {

private Context mContext;
private Toast toast;
private View mView;
private CommonFunctions commonFunct;
private PersonalData userInfo;
/**
 * Lives in the fragment rather than in a QuestRequest, so the second task sees the value set while
 * the first task's reply was handled.
 */
private boolean statusObtained = false;
/**
 * Every branch compares against "winners" except the trailing blank row, which needs exactly
 * "part"; any other value gets neither the winners layout nor the blank row.
 */
private String pType = "part";
/**
 * Filled only in winners mode; getView reads it at the same index as the row, so its size must
 * match the adapter's list there.
 */
private ArrayList<Player> playersData = new ArrayList<Player>();

@Override
public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	mView = inflater.inflate(R.layout.quest_participants_frag,
			container, false);
	// This context is later cast to Activity in MyArrayAdapter.getView to get a layout inflater.
	mContext = container.getContext();
	commonFunct = new CommonFunctions(mContext);
	userInfo = new PersonalData(mContext);
	Bundle bundle = getArguments();
	
	// Without a "type" key the fragment keeps the default participants mode.
	if (bundle.containsKey("type"))  {		
		pType = bundle.getString("type");	
	}
			
	TextView questParticipantsTitle = (TextView) mView
			.findViewById(R.id.TextInTitle);
	
	questParticipantsTitle.setTypeface(commonFunct.customTypeFace1);
	
	if (pType.equals("winners")) {
		questParticipantsTitle.setText(R.string.questWinnersTitle);
	} else {
		questParticipantsTitle.setText(R.string.questParticipantsTitle);
	}
		questParticipantsTitle.setVisibility(View.VISIBLE);
		
	ImageView backButInQuestParticipantsFrag = (ImageView) mView
			.findViewById(R.id.LeftButtonInTitle);
		backButInQuestParticipantsFrag
				.setBackgroundResource(R.drawable.backbutton);
		backButInQuestParticipantsFrag.setVisibility(View.VISIBLE);
		backButInQuestParticipantsFrag
				.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Going back restarts the pager activity on its questInfo screen with one
						// page and item 1. The current activity is finished first, and only then
						// is the slide-right transition applied.
						Activity thisAct = (FirstScreenSlidePagerActivity) getActivity();
						Intent intent = new Intent(thisAct,
								FirstScreenSlidePagerActivity.class);
						Bundle b = new Bundle();
						b.putString("Screen", "questInfo");
						b.putInt("num_pages", 1);
						b.putInt("CurrentItem", 1);
						intent.putExtras(b);
						thisAct.startActivity(intent);
						thisAct.finish();
						thisAct.overridePendingTransition(R.anim.slide_right_in,
								R.anim.slide_right_out);
					}
				});

	// With statusObtained still false, the reply to this request takes the else branch in
	// onPostExecute, which sends the list request.
	if (commonFunct.isConnectingToInternet()) {
		QuestRequest questRequestStatus = new QuestRequest();
						
				questRequestStatus.setRequesType("GET");
				questRequestStatus.setParametr(new BasicNameValuePair("city_id",
						userInfo.getCity()));
				questRequestStatus.setParametr((new BasicNameValuePair(
						"timezone_offset", "+3")));
				questRequestStatus.setParametr((new BasicNameValuePair(
						"user_id", userInfo.getUserId())));
				questRequestStatus
						.setParametr((new BasicNameValuePair(
								"global_client_token",
								"YOUR_GLOBAL_CLIENT_TOKEN")));
				questRequestStatus.execute(Constants.SECOND_IP_ADDRESS
						+ "/api/v1/status");
			
	} else
		commonFunct.causeNoInternetDialog();
		
		return mView;
	
	}

/**
 * Each instance is one-shot. setRequesType and setParametr must be called before execute, because
 * doInBackground reads typeRequest and userParams on the worker thread.
 */
private class QuestRequest extends AsyncTask<String, String, String> {

	private ParseJson parseJson;
	private List<NameValuePair> userParams = new ArrayList<NameValuePair>();
	private String typeRequest = "GET";

	@Override
	public void onPreExecute() {
		// Created on the UI thread just before doInBackground uses it.
		parseJson = new ParseJson();

	}

	public void setParametr(BasicNameValuePair param) {
		userParams.add(param);
	}

	public void setRequesType(String type) {
		typeRequest = type;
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
		// If the typeRequest value is neither "GET" nor "POST", or the helper returns null (the
		// request failed), an empty answer is handed on and its parse fails in onPostExecute.
		return (jsonObject == null) ? "" : jsonObject.toString();
	}

	@Override
	public void onPostExecute(String answer) {
		try {
			// The reply is expected as {"response":{"status":…, "data":… or "messages":…}}; any
			// missing key throws into the catch at the end.
			JSONObject servResponse = new JSONObject(answer);
			JSONObject response;
			JSONArray dataArr;
			response = servResponse.getJSONObject("response");
			// Only status 200 is handled as success; every other status shows the server's
			// "messages" text in a custom alert.
			switch (response.getInt("status")) {
			case 200:
				switch (typeRequest) {
				case "GET":					
					// The first answer is the quest status; it is used to request the players or winners list.
					if (statusObtained) {						
						statusObtained = false;
						dataArr = response.getJSONArray("data");
						
						ArrayList<String> playersNames = new ArrayList<String>();
						// A new list reply replaces the winners of an earlier one.
						playersData.clear();
												
						int count = dataArr.length();
						
						JSONObject player;
						Player user;
						
						for (int i=0 ;i<count; i++) {
							try {
								// A malformed entry is logged and skipped, so the list can be
								// shorter than the server array; in winners mode names and
								// playersData stay aligned because the name is added only after
								// its player was read.
								player = dataArr.getJSONObject(i);
		
								if (pType.equals("winners")) {
									user = new Player(player.getString("nick"),
											player.getInt("rating"),
											player.getInt("time"));
									
									playersData.add(user);
								}
								
								playersNames.add(player.getString("nick"));
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						
						// In participants mode playersData stays empty and only names are shown,
						// so the extra blank row is harmless. Winners mode adds none, because
						// getView would index playersData past its end.
						if (pType.equals("part")) {
							playersNames.add("");
						}
						
						ListView participantsList = (ListView) mView.findViewById(R.id.ListViewInQuestParticipantsFrag);
						// The names list is handed to the adapter as is; the adapter reads it
						// directly through itemsNames by position.
						MyArrayAdapter myAdapter = new MyArrayAdapter(mContext,R.layout.quest_participants_list_item,playersNames);						
						participantsList.setAdapter(myAdapter);
					} else {
						// The status reply sets the flag once the follow-up request is sent, so
						// the next 200 GET reply is parsed as the list. The flag stays clear if the
						// device is offline here or the quest id is missing.
						if (commonFunct.isConnectingToInternet()) {
							QuestRequest questRequestStatus = new QuestRequest();
									
							questRequestStatus.setRequesType("GET");
							questRequestStatus.setParametr(new BasicNameValuePair("city_id",
									userInfo.getCity()));
							questRequestStatus.setParametr((new BasicNameValuePair(
									"timezone_offset", "+3")));
							questRequestStatus.setParametr((new BasicNameValuePair(
									"user_id", userInfo.getUserId())));
							questRequestStatus
									.setParametr((new BasicNameValuePair(
											"global_client_token",
											"YOUR_GLOBAL_CLIENT_TOKEN")));
							
							if (pType.equals("winners")) {
							// The list URL is built from data.quest.id of the status reply, for
							// example .../api/v1/quests/42/winners; a missing id throws
							// JSONException, which the catch below reports.
							questRequestStatus.execute(Constants.SECOND_IP_ADDRESS
									+ "/api/v1/quests/"
									+ response.getJSONObject("data").getJSONObject(
											"quest").getInt("id") + "/winners");
							} else {
								questRequestStatus.execute(Constants.SECOND_IP_ADDRESS
										+ "/api/v1/quests/"
										+ response.getJSONObject("data").getJSONObject(
												"quest").getInt("id") + "/players");
							}
							statusObtained = true;
						} else
							commonFunct.causeNoInternetDialog();					
					}
					break;
				// This fragment sends only GET requests, so this case does nothing.
				case "POST":
					break;
				}
				break;
			default:
				// Reads the same "response" object again; a missing "messages" string falls
				// through to the catch toast.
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
			toast = Toast.makeText(mContext, R.string.ifErrorInAlert, Toast.LENGTH_LONG);
			toast.show();
		}
	}

	}

/**
 * Draws one row per name. In winners mode the nick, rating and time come from playersData at the
 * same position instead.
 */
public class MyArrayAdapter extends ArrayAdapter<String> {
	ArrayList<String> itemsNames;
	Context context;
	int layoutResourceId;
	
	public MyArrayAdapter(Context context, int resource,
			ArrayList<String> itemName) {
		super(context, resource, itemName);
		itemsNames = itemName;
		this.context = context;
		layoutResourceId = resource;
		
	}

	@Override
	public View getView(final int position, View convertView,
			ViewGroup parent) {
		View rowView = convertView;
		ViewHolder holder;
		// Inflating a new row happens only when there is no recycled view. The holder caches the
		// row's views in the view tag so recycled rows skip findViewById.
		if (rowView == null) {
			LayoutInflater inflater = ((Activity) context)
					.getLayoutInflater();
			rowView = inflater.inflate(
					R.layout.quest_participants_list_item, parent, false);
			
			holder = new ViewHolder();
			
			holder.participantName = (TextView) rowView
					.findViewById(R.id.ParticipantNameInList);
			
			// The result views are looked up and shown only in winners mode, so resultRating and
			// resultTime stay null otherwise. pType does not change after onCreateView, so a
			// recycled row always matches the current mode.
			if (pType.equals("winners")) {			
				holder.resultRating = (TextView) rowView
						.findViewById(R.id.ParticipantResultRatingInList);
				holder.resultTime = (TextView) rowView
						.findViewById(R.id.ParticipantResultTimeInList);
				((LinearLayout) rowView.findViewById(R.id.ResultLayoutInList)).setVisibility(View.VISIBLE);
				
            } 
			
			rowView.setTag(holder);
		} else {
			holder = (ViewHolder)rowView.getTag();
		}

		holder.participantName.setTypeface(commonFunct.customTypeFace1);
		// In winners mode this text is overwritten just below by the nick from playersData.
		holder.participantName.setText(itemsNames.get(position).toUpperCase(Locale.getDefault()));
		
		if (pType.equals("winners")) {
			holder.participantName.setText(playersData.get(position).nick.toUpperCase(Locale.getDefault()));
			holder.resultRating.setTypeface(commonFunct.customTypeFace1);
			holder.resultTime.setTypeface(commonFunct.customTypeFace1);
			
			int userTime = playersData.get(position).time;
			
			// time is split as seconds: 3725 gives 1 hour, (3725 % 3600) / 60 = 2 minutes and 3725
			// % 60 = 5 seconds, shown as "01:02:05". Hours above 99 print with more digits.
			int hours = userTime/3600; 
			int minutes = (userTime%3600)/60; 
			int seconds = userTime % 60;
			
			// The rating text ends with a space and the time text starts with five spaces, which
			// separate the two values visually in the row.
			String resRating = getString(R.string.questScoresShort) +  " " + playersData.get(position).rating + " ";
			String resTime = "     " + getString(R.string.questTimeShort) + " " + String.format("%02d:%02d:%02d", hours, minutes, seconds);
	
			holder.resultRating.setText(resRating);
			holder.resultTime.setText(resTime);
		}
		
		return rowView;
	}
	
	class ViewHolder {
		TextView participantName;
		TextView resultRating;
		TextView resultTime;
	}

}	

/**
 * Holds one winner's entry from the winners reply; getView treats time as a count of seconds.
 */
private class Player {
	public String nick = "";
	public int rating = 0;
	public int time = 0;
	
	
	public Player(String name, int r, int t) {
		nick = name;
		rating = r;
		time = t;
	}
}
}
