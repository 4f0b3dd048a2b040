/*
 * Handles a tapped push notification. It stores the push's "alert" text in the "mysettings"
 * preferences under "pushMessage". If stored personal data is present and non-empty, it opens the
 * pager activity's main screen on item 2 of 3 and also passes the alert as an extra. Otherwise it
 * opens Main2x2 with the push's original extras.
 */
package com.valsavio;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.parse.ParsePushBroadcastReceiver;

import org.json.JSONException;
import org.json.JSONObject;

public class Receiver extends ParsePushBroadcastReceiver {
    @Override
    protected void onPushOpen(Context context, Intent intent) {
		Bundle push = intent.getExtras();
		
		if (push != null) {
			try {
				JSONObject json = new JSONObject(push.getString("com.parse.Data"));
				
				String alert = json.getString("alert");
				
				SharedPreferences mSettings = context.getSharedPreferences("mysettings",
						Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = mSettings.edit();
				editor.putString("pushMessage", alert);
				editor.apply();
				
			} catch (JSONException e) {
				e.printStackTrace();
			}		
		}
		SharedPreferences mSettings = context.getSharedPreferences("mysettings", Context.MODE_PRIVATE);
		
		// A user counts as signed in only when "personalData" exists and is not an empty string.
		if ((mSettings.contains("personalData")) && (!mSettings.getString("personalData", null).equals(""))) {		
            Intent _intent = new Intent(context, FirstScreenSlidePagerActivity.class);
            Bundle b = new Bundle();
            b.putString("Screen", "mainScreen");
            
            try {
				// The alert is parsed again here so that it also travels to the activity in the
				// intent extras.
				JSONObject json = new JSONObject(push.getString("com.parse.Data"));
				
				String alert = json.getString("alert");
			
				b.putString("pushMessage", alert);
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
            
            b.putInt("num_pages", 3);
            b.putInt("CurrentItem", 2);
            _intent.putExtras(b);
            // A broadcast receiver has no activity task of its own, so the activity must be
            // started in a new task.
            _intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(_intent);
		} else {
			Intent i = new Intent(context, Main2x2.class);
			
			// All of the push's extras are forwarded unchanged to the other screen.
			i.putExtras(intent.getExtras());
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(i);
		}
    }
	}
