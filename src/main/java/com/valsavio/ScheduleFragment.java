/*
 * Shows the TV schedule for one day in a list and lets the user pick another day from a calendar
 * dialog. onCreateView builds the screen, shows today's date and starts a LoadNews request for it.
 * Picking a date in DatePickerFragment stores it in newDate and starts another LoadNews on this
 * fragment. LoadNews fetches the day's JSON off the main thread, then on the main thread refills
 * the shared baseElements list behind the adapter. curDate changes only when a reply has items; an
 * empty day shows a dialog and the header goes back to the last date that loaded.
 */
package com.valsavio;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import interfaces.DialogClickListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScheduleFragment extends Fragment implements DialogClickListener {

    /** Main view for fragment  */
    private View                            mView;
    /**
     * Holds this fragment so the anonymous click listener and LoadNews can make it the target of
     * the dialogs they open.
     */
    private Fragment                        curFragment;
    private Context                         mContext;
    private CommonFunctions                 commonFunct;
    private int                             screenWidth;
    private Display                         display;
    private final DisplayMetrics            mMetrics = new DisplayMetrics();

    /** Array of schedule items  */
    private ArrayList<ScheduleElements>     baseElements = new ArrayList<ScheduleElements>();

    /** Internal list object  */
    private ListView                        tvList;

    /** Adapter for main list. Contain any ListView object params and data  */
    private ScheduleAdapter                 scheduleAdapter;

    /**
     * Header showing the loaded day; tapping it opens the date picker.
     */
    private TextView                        displayDate;

    /** Current date  */
    public String                           curDate = "";

    /** New (selected from Calendar) date  */
    public String                           newDate = "";

    /**
     * Builds the view, fills the header with today's date and starts loading it; nothing appears
     * in the list until LoadNews returns.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        curFragment = this;
        mContext = getActivity();
        commonFunct = new CommonFunctions(mContext);

        mView =inflater.inflate(R.layout.schedule_zone, null);

        // The view is set up the same way when it is restored from saved state.
        {
            // Screen width in pixels drives the side margins below.
            display = getActivity().getWindowManager().getDefaultDisplay();
            display.getMetrics(mMetrics);
            screenWidth = mMetrics.widthPixels;

            RelativeLayout schedule_zone_layout = (RelativeLayout) mView.findViewById(R.id.schedule_zone_layout);
            LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) schedule_zone_layout.getLayoutParams();
            // The left margin is 5% plus 3% of the width and the right margin is 5% plus 1.5%, in
            // integer math; at 1080 px that gives 54 + 32 = 86 on the left and 54 + 16 = 70 on the
            // right.
            param.leftMargin = (screenWidth/20)+(screenWidth)*3/100;
            param.rightMargin = (screenWidth/20)+(screenWidth)*3/200;
            schedule_zone_layout.setLayoutParams(param);

            tvList = (ListView) mView.findViewById(R.id.setka_list);
            displayDate = (TextView) mView.findViewById(R.id.displayDate);
            displayDate.setTypeface(commonFunct.customTypeFace1);
            // The adapter is built on baseElements, the same list LoadNews clears and refills, so
            // the list shows whatever that list holds.
            scheduleAdapter = new ScheduleAdapter(getActivity(), R.layout.schedule_list, baseElements);
            tvList.setAdapter(scheduleAdapter);

            displayDate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    android.support.v4.app.DialogFragment newFragment = new DatePickerFragment();
                    // The picker finds this fragment through its target, casts it back to
                    // ScheduleFragment and writes the chosen date into it.
                    newFragment.setTargetFragment(curFragment, 0);
                    newFragment.show(getFragmentManager(), "displayDate");
                }
            });

            // On start the requested and shown dates are both today, so an empty first reply shows
            // today in the header.
            newDate = getCurrentDate();
            curDate = newDate;
            displayDate.setText(getNewDateFormat(newDate));

            // With no connection no request is sent; the list stays empty and only the no-internet
            // dialog appears.
            if (commonFunct.isConnectingToInternet()) {
                new LoadNews().execute("http://tv.example/api/v2/statics/schedule/?date="+newDate);
            } else {
                commonFunct.causeNoInternetDialog();
            }

        }

        return mView;
    }

    /** Get current date in format (dd.MM.yyyy) */
    public String  getCurrentDate(){
        // Calendar months are zero-based, so one is added before formatting; the result is local
        // today as dd.MM.yyyy.
        Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH)+1;         //getting month like this: months begin from 0
        int day = c.get(Calendar.DAY_OF_MONTH);

        return changeDateFormat(year, month, day);
    }

    /** Get the (new) selected date in convenient format */
    public String getNewDateFormat(String date) {
        // Parses a dd.MM.yyyy string and formats it as short weekday, day and full month name in
        // Russian, then upper-cases it; if parsing fails the error is printed and an empty string
        // is returned.
        SimpleDateFormat oldFormat = new SimpleDateFormat("dd.MM.yyyy", new Locale("ru"));
        SimpleDateFormat newFormat = new SimpleDateFormat("EE, dd MMMM", new Locale("ru"));
        Date oldDate = new Date();
        String s = "";
        try {
            oldDate = oldFormat.parse(date);
            s = newFormat.format(oldDate).toUpperCase(Locale.getDefault());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return s;
    }

    /** Get date in format (dd.MM.yyyy)  */
    private String changeDateFormat(int year, int month, int day) {
        // Pads day and month to two digits; day 7 and month 3 give "07.03." followed by the year.
        // The month must already be one-based.
        String dayS = Integer.toString(day);
        String monthS = Integer.toString(month);
        if (day < 10) {
            dayS = "0" + dayS;
        }
        if (month < 10) {
            monthS = "0" + monthS;
        }
        return dayS + "." + monthS + "." + year;
    }

    @Override
    public void DialogType1Dismiss() {

    }

    @Override
    public void DialogType2Dismiss() {

    }

    /** Class window of calendar; the schedule it loads into is its target fragment  */
    public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

        Context mContext;
        Bundle b = new Bundle();
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the current time as the default values for the picker
            final Calendar c = Calendar.getInstance();

            // The picker starts on today; the month stays zero-based here because DatePickerDialog
            // expects that.
            mContext = getActivity().getApplicationContext();
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);

        // Create a new instance of DatePickerDialog and return it
            return new DatePickerDialog(getActivity(), this, year, month, day);
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            // Requires setTargetFragment to a ScheduleFragment before show, as the header click
            // does.
            ScheduleFragment schedule = (ScheduleFragment) getTargetFragment();
            // The picker reports a zero-based month, so one is added. Only newDate is set; curDate
            // waits until the server returns items for that day.
            schedule.newDate = schedule.changeDateFormat(year, month + 1, day);
            // Starts the load through the target fragment, so the reply fills that fragment's list
            // and header.
            schedule.new LoadNews().execute("http://tv.example/api/v2/statics/schedule/?date="+schedule.newDate);
        }
    }

    /** Get data from server  */
    public class LoadNews extends AsyncTask<String, String, JSONObject> {

        /**
         * Created in onPreExecute on the main thread before doInBackground uses it.
         */
        ParseJson parseJson;

        @Override
        public void onPreExecute() {
            parseJson = new ParseJson();
        }

        @Override
        protected JSONObject doInBackground(String... strings) {
            // The date string built by changeDateFormat is the only query parameter.
            JSONObject jsonObject = parseJson.makeHttpRequest(strings[0], null);
            // A failed request (null) hands on an empty reply, whose parse fails in onPostExecute.
            return (jsonObject == null) ? new JSONObject() : jsonObject;
        }

        @Override
        public void onPostExecute(JSONObject json) {
            // A reply that arrives after the user left this screen is dropped.
            if (!isAdded()) return;
            // The reply must hold a "response" object; the empty object from a failed request
            // throws here, and the error is only printed, so the screen keeps its old list.
            try {
                JSONObject response = json.getJSONObject("response");
                    // The server sends the literal "[]" as data for a day with no schedule; any
                    // other value must be an object with a "list" array.
                    if (!response.getString("data").equals("[]")) {
                        JSONObject data = response.getJSONObject("data");
                        JSONArray jsonArray = data.getJSONArray("list");

                        // The old items are dropped only once a non-empty reply has arrived, so a
                        // failed or empty day keeps showing the previous list.
                        baseElements.clear();
                        // The requested date becomes the shown date here, and the header is
                        // redrawn from it.
                        curDate = newDate;
                        displayDate.setText(getNewDateFormat(curDate));
                        int size = jsonArray.length();
                        for (int s = 0; s < size; s++) {
                            JSONObject object = jsonArray.getJSONObject(s);
                            String durationS = object.getString("duration");
                            String textS = object.getString("text");
                            String nameS = object.getString("name");
                            String imgS = object.getString("img");
                            // "marking" is optional; when it is missing or not a number the item
                            // keeps 0.
                            int marking = 0;
                            try {
                                marking = object.getInt("marking");
                            } catch (Exception e) {

                            }
                            String fromS = object.getString("from");
                            object.getString("url");
                            // Keeps the characters at indexes 11 to 15 of "from" as the shown
                            // start time; the value must be at least 16 characters long.
                            fromS = fromS.substring(11,16);
                            // Removes the HTML entities the server leaves in titles and
                            // descriptions.
                            nameS = nameS.replaceAll("&quot;","");
                            textS = textS.replaceAll("&quot;","");
                            textS = textS.replaceAll("&nbsp;","");
                            // A JSON null read with getString comes back as the text "null", so it
                            // is turned into an empty description.
                            if (textS.equals("null")) {
                                textS = "";
                            }

                            if (curFragment ==null) {
                                return;
                            };

                            // mContext is the host activity, so the cast only serves to read the
                            // localized minutes suffix.
                            durationS = durationS + " " + ((Activity) mContext).getString(R.string.DurationInMin);

                            ScheduleElements scheduleElements= new ScheduleElements(fromS,imgS,nameS,textS,durationS,marking);
                            baseElements.add(scheduleElements);

                            tvList.smoothScrollToPositionFromTop(0,0,500);
                            scheduleAdapter.upDateEntries(baseElements);
                        }
                    } else {
                        // Nothing was loaded for newDate, so the header returns to the last date
                        // that did load.
                        displayDate.setText(getNewDateFormat(curDate));
                        MyDialogFragment myDialog = new MyDialogFragment();
                        // Dialog type 3 with the black style shows the "no schedule" message, with
                        // this fragment as its target.
                        myDialog.setDialogParameters(mContext, getString(R.string.failInAlert), getString(R.string.noShedule), 3);
                        myDialog.setStyleBlack();
                        myDialog.setTargetFragment(curFragment, 0);
                        myDialog.show(getFragmentManager(), "dialog");
                    }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
