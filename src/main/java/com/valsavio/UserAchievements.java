/*
 * Tracks which profile-completion achievements a user has earned and how many points each one is
 * worth, keeps that state in step with a rating server, and awards badges. The constructor loads
 * the last server answer cached in SharedPreferences under "achievements" and copies each entry's
 * "happened" flag onto the matching Achieve field through getAchieve. checkAllAchievements
 * compares those flags with the profile values from PersonalData, sums the points of the tasks now
 * filled in and posts each one. A successful post fires postAchiveCallback, which refetches the
 * list so the cache and flags update. Badges go through postNewBadge, and received badge ids are
 * kept locally as a comma-separated string so that a badge already in the list is not requested
 * again.
 */
package com.valsavio;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import interfaces.MySimpleCallback;
import interfaces.OneIntCallback;
import interfaces.TwoStringCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserAchievements {
    private Context mContext;
    private CommonFunctions commonFunct;
    private PersonalData userInfo;
    private SharedPreferences mSettings;
    /**
     * Set once a cached achievement list exists and has parsed; cleared on a parse error. While it
     * is false, checkAllAchievements returns 0 and posts nothing, so no points are counted before
     * the server state is known.
     */
    public boolean achievementRseceived = false;

    /**
     * One achievement: whether the server reports it done and how many points it adds. The fields
     * are public and mutable, and getAchievementsInfo updates them in place.
     */
    public class Achieve {
        public boolean happened;
        public int points;

        public Achieve(boolean happened, int points) {
            this.happened = happened;
            this.points = points;
        }
    }

    /**
     * Defaults apply until the cached list overrides them. Every entry except download starts as
     * happened, so a name missing from the server list is treated as done. download starts as not
     * happened, so checkAllAchievements counts it unless the list says otherwise. Names that
     * differ only in case (Download/download, SendName/sendname, AddPhoto/addphoto) are separate
     * entries with their own points.
     */
    public Achieve quest = new Achieve(true, 0);
    public Achieve Download = new Achieve(true, 0);
    public Achieve SendName = new Achieve(true, 0);
    public Achieve AddPhoto = new Achieve(true, 0);
    public Achieve vk = new Achieve(true, 50);
    public Achieve second_name = new Achieve(true, 50);
    public Achieve city = new Achieve(true, 50);
    public Achieve last_name = new Achieve(true, 50);
    public Achieve sex = new Achieve(true, 50);
    public Achieve birthdate = new Achieve(true, 50);
    public Achieve slogan = new Achieve(true, 50);
    public Achieve EnterSocial = new Achieve(true, 0);
    public Achieve nickname = new Achieve(true, 50);
    public Achieve phone = new Achieve(true, 50);
    public Achieve listover = new Achieve(true, 0);
    public Achieve download = new Achieve(false, 250);
    public Achieve sendname = new Achieve(true, 150);
    public Achieve luckypoints = new Achieve(true, 0);
    public Achieve entersocial = new Achieve(true, 0);
    public Achieve addphoto = new Achieve(true, 150);
    public Achieve fb = new Achieve(true, 50);
    public Achieve tw = new Achieve(true, 50);
    public Achieve game = new Achieve(true, 50);
    public Achieve badge = new Achieve(true, 0);

    public UserAchievements(Context contextIn) {
        mContext = contextIn;
        commonFunct = new CommonFunctions(mContext);
        userInfo = new PersonalData(mContext);
        // The same "mysettings" file holds both the cached achievement JSON and the received-badge
        // string.
        mSettings = mContext.getSharedPreferences("mysettings", Context.MODE_PRIVATE);
        if(mSettings.contains("achievements")) {
            achievementRseceived = true;
        }
        // getAchievementsInfo calls equals on the stored value read with a null default, so it
        // must only run when the key exists, as this check ensures.
        if (achievementRseceived)
            getAchievementsInfo();
    }

    /**
     * Expects {"response":{"data":[{"name":...,"happened":...},...]}}. Each entry whose name
     * getAchieve knows overwrites that field's happened flag. Unknown names are skipped, and
     * fields absent from the list keep their previous value. An empty stored string leaves both
     * the flags and achievementRseceived untouched.
     */
    private void getAchievementsInfo() {
        try {
            String achievements = mSettings.getString("achievements", null);
            if (!achievements.equals("")) {
                JSONArray achievementList = new JSONObject(achievements).getJSONObject("response").getJSONArray("data");
                for (int i = 0; i < achievementList.length(); i++) {
                    JSONObject currAchievement = achievementList.getJSONObject(i);
                    if (getAchieve(currAchievement.getString("name")) != null)
                        getAchieve(currAchievement.getString("name")).happened = currAchievement.getBoolean("happened");
                }
                achievementRseceived = true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // Clearing the flag here disables checkAllAchievements until a later fetch parses
            // successfully.
            achievementRseceived = false;
        }
    }

    /**
     * After a post returns status 200, the points value is ignored and the whole list is
     * refetched, so the cache and happened flags reflect the new award. Errors are ignored.
     */
    OneIntCallback postAchiveCallback = new OneIntCallback() {
        @Override
        public void error() {

        }

        @Override
        public void call(int value) {
            getAchievementsFromServer(emptyCallback);
        }
    };

    /**
     * No-op callback for that refetch. RatingRequest calls getCallback.call() after a GET with a
     * non-empty answer, so a non-null callback must be passed.
     */
    MySimpleCallback emptyCallback = new MySimpleCallback() {
        @Override
        public void error() {

        }

        @Override
        public void call() {
        }
    };

    /**
     * Fetches the user's achievement list. When the answer arrives, RatingRequest caches it,
     * reparses it and then calls the given callback. An empty answer from a failed request skips
     * all three steps.
     */
    public void getAchievementsFromServer(MySimpleCallback mySimpleCallback) {
        RatingRequest ratingRequest = new RatingRequest();
        ratingRequest.setRequesType("GET");
        ratingRequest.getCallback = mySimpleCallback;
        ratingRequest.setParametr(new BasicNameValuePair("user_id", userInfo.getUserId()));
        ratingRequest.execute(Constants.SECOND_IP_ADDRESS + "/api/v1/ratings/get_user_rating");
    }

    /**
     * Runs only when getActive() returns the string "true"; otherwise nothing is sent and the
     * callback is never called. value is sent as action_name and is also the key that getAchieve
     * later uses to find the points to report.
     */
    public void postAchievementsOnServer(final String value, final OneIntCallback postcallback) {
        if (userInfo.getActive().equals("true")) {
            RatingRequest ratingRequest = new RatingRequest();
            ratingRequest.setRequesType("POST");
            ratingRequest.postCallback = postcallback;
            ratingRequest.setParametr(new BasicNameValuePair("user_id", userInfo.getUserId()));
            ratingRequest.setParametr(new BasicNameValuePair("action_name", value));
            ratingRequest.setAchieveName(value);
            ratingRequest.execute(Constants.SECOND_IP_ADDRESS + "/api/v1/ratings/add_user_rating");
        }
    }

    /**
     * A one-shot AsyncTask. The caller sets the type, parameters and callbacks before execute,
     * because doInBackground reads them on the worker thread and onPostExecute dispatches on
     * typeRequest on the UI thread.
     */
    private class RatingRequest extends AsyncTask<String, String, String> {

        public MySimpleCallback getCallback = null;
        public OneIntCallback postCallback = null;
        private ParseJson parseJson;
        private String typeRequest = "GET";
        private String achieveName = "";
        private List<NameValuePair> userParams = new ArrayList<>();

        public void setRequesType(String typeIn) {
            typeRequest = typeIn;
        }

        public void setParametr(BasicNameValuePair param) {
            userParams.add(param);
        }

        public void setAchieveName(String name) {achieveName = name;}

        @Override
        public void onPreExecute() {
            parseJson = new ParseJson();
        }

        @Override
        protected String doInBackground(String... strings) {
            JSONObject jsonObject = null;
            // Any type other than GET or POST leaves jsonObject null, so the answer is "" and
            // onPostExecute does nothing.
            switch(typeRequest) {
                case "GET":
                    jsonObject = parseJson.makeHttpRequest(strings[0], userParams);
                    break;
                case "POST":
                    jsonObject = parseJson.makePostRequest(strings[0], userParams);
                    break;
            }
            // A null result becomes "" so that onPostExecute can detect failure with equals.
            return jsonObject == null ? "" : jsonObject.toString();
        }

        @Override
        public void onPostExecute(String answer) {
            // The raw JSON is stored before reparsing because getAchievementsInfo reads from
            // preferences, not from this answer.
            if (typeRequest.equals("GET") && !answer.equals("")) {
                SharedPreferences mSettings = mContext.getSharedPreferences("mysettings", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = mSettings.edit();
                editor.putString("achievements", answer);
                editor.apply();
                getAchievementsInfo();
                getCallback.call();
            } else if (typeRequest.equals("POST") && !answer.equals("")) {
                try {
                    JSONObject json = new JSONObject(answer);
                    JSONObject response = json.getJSONObject("response");
                    int status = response.getInt("status");
                    // Only status 200 inside "response" counts as success. The points passed on
                    // come from the local Achieve defaults: posting "addphoto" reports 150. A JSON
                    // error only logs, and neither callback runs.
                    switch (status) {
                        case 200:
                            int point = getAchieve(achieveName).points;
                            postCallback.call(point);
                            break;
                        default:
                            postCallback.error();
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Skipped when the user is not active or the id is already in the local list. The badge id is
     * part of the URL, and user_id is sent as a POST parameter.
     */
    public void postNewBadge(TwoStringCallback callback, int badgeId) {
        if (userInfo.getActive().equals("true") && !isBadgeInList(badgeId)) {
            PostBadge postBadge = new PostBadge();
            postBadge.badgeId = badgeId;
            postBadge.callback = callback;
            postBadge.setParametr(new BasicNameValuePair("user_id", userInfo.getUserId()));
            postBadge.execute(Constants.SECOND_IP_ADDRESS + "/api/v1/badges/" + badgeId + "/get");
        }
    }

    /**
     * Posts one badge request. For a newly received badge, the callback gets a localized title and
     * an upper-cased message; it gets error() for an unhandled id or for any status other than 200
     * or 500.
     */
    private class PostBadge extends AsyncTask<String, String, String> {

        public TwoStringCallback callback = null;
        public int badgeId;
        private ParseJson parseJson;
        private List<NameValuePair> userParams = new ArrayList<>();

        public void setParametr(BasicNameValuePair param) {
            userParams.add(param);
        }

        @Override
        public void onPreExecute() {
            parseJson = new ParseJson();
        }

        @Override
        protected String doInBackground(String... strings) {
            JSONObject jsonObject = parseJson.makePostRequest(strings[0], userParams);
            return jsonObject == null ? "" : jsonObject.toString();
        }

        @Override
        public void onPostExecute(String answer) {
            try {
                // The empty answer from a failed request makes this constructor throw. The outer
                // catch handles it, so no callback runs.
                JSONObject servResponse = new JSONObject(answer);
                JSONObject response = servResponse.getJSONObject("response");
                int status = response.getInt("status");
                switch (status) {
                    case 200:
                        String title;
                        String message;
                        JSONObject jsonObject = servResponse.getJSONObject("response").getJSONObject("data");
                        try {
                            int resivedBadgeId = jsonObject.getInt("id");
                            // The new badge count is the stored count plus one, or 1 when nothing
                            // is stored; a stored "2" gives 3.
                            int badgesNum = 1;
                            String badgesCount = userInfo.getBadge();
                            if (badgesCount != null && !badgesCount.equals(""))
                                badgesNum = Integer.parseInt(userInfo.getBadge()) + 1;
                            // The returned id is recorded before the switch. So every id the
                            // server returns, including 5 and ids with no case, is marked received
                            // and will not be requested again.
                            addBadgeInList(resivedBadgeId);
                            // Ids 1–4, 6, 7, 9 and 12 show their string resources and raise the
                            // stored badge count. Id 5 is recorded silently. Any other id calls
                            // callback.error().
                            switch (resivedBadgeId) {
                                case 1:
                                    title = mContext.getString(R.string.titleBadge1);
                                    message = mContext.getString(R.string.messageBadge1);
                                    callback.call(title, message.toUpperCase(Locale.getDefault()));
                                    userInfo.changeUserBadgesNumber(badgesNum, null);
                                    break;
                                case 2:
                                    title = mContext.getString(R.string.titleBadge2);
                                    message = mContext.getString(R.string.messageBadge2);
                                    callback.call(title, message.toUpperCase(Locale.getDefault()));
                                    userInfo.changeUserBadgesNumber(badgesNum, null);
                                    break;
                                case 3:
                                    title = mContext.getString(R.string.titleBadge3);
                                    message = mContext.getString(R.string.messageBadge3);
                                    callback.call(title, message.toUpperCase(Locale.getDefault()));
                                    userInfo.changeUserBadgesNumber(badgesNum, null);
                                    break;
                                case 4:
                                    title = mContext.getString(R.string.titleBadge4);
                                    message = mContext.getString(R.string.messageBadge4);
                                    callback.call(title, message.toUpperCase(Locale.getDefault()));
                                    userInfo.changeUserBadgesNumber(badgesNum, null);
                                    break;
                                case 5:
                                    break;
                                case 6:
                                    title = mContext.getString(R.string.titleBadge6);
                                    message = mContext.getString(R.string.messageBadge6);
                                    callback.call(title, message.toUpperCase(Locale.getDefault()));
                                    userInfo.changeUserBadgesNumber(badgesNum, null);
                                    break;
                                case 7:
                                    title = mContext.getString(R.string.titleBadge7);
                                    message = mContext.getString(R.string.messageBadge7);
                                    callback.call(title, message.toUpperCase(Locale.getDefault()));
                                    userInfo.changeUserBadgesNumber(badgesNum, null);
                                    break;
                                case 9:
                                    title = mContext.getString(R.string.titleBadge9);
                                    message = mContext.getString(R.string.messageBadge9);
                                    callback.call(title, message.toUpperCase(Locale.getDefault()));
                                    userInfo.changeUserBadgesNumber(badgesNum, null);
                                    break;
                                case 12:
                                    title = mContext.getString(R.string.titleBadge12);
                                    message = mContext.getString(R.string.messageBadge12);
                                    callback.call(title, message.toUpperCase(Locale.getDefault()));
                                    userInfo.changeUserBadgesNumber(badgesNum, null);
                                    break;
                                default:
                                    callback.error();
                                    break;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    // A 500 whose errors array contains code 9 marks the requested badgeId as
                    // received locally, so later postNewBadge calls skip it. Other 500 errors
                    // neither record anything nor call the callback.
                    case 500:
                        JSONArray errors = response.getJSONArray("errors");
                        for (int i = 0; i < errors.length(); i++) {
                            if (errors.getInt(i) == 9) {
                                addBadgeInList(badgeId);
                                break;
                            }
                        }
                        break;
                    default:
                        callback.error();
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Appends "id,": starting from "", adding 3 and then 7 gives "3,7,". Duplicates are not
     * checked.
     */
    private void addBadgeInList(int id) {
        String resivedBadges = mSettings.getString("resivedBadges", "");
        resivedBadges += id + ",";
        SharedPreferences.Editor editor = mSettings.edit();
        editor.putString("resivedBadges", resivedBadges);
        editor.apply();
    }

    /**
     * StringTokenizer skips the empty token after the trailing comma, and each remaining token is
     * compared as an integer.
     */
    private boolean isBadgeInList(int id) {
        if (mSettings.contains("resivedBadges")) {
            String resivedBadges = mSettings.getString("resivedBadges", "");
            StringTokenizer st = new StringTokenizer(resivedBadges, ",");
            while (st.hasMoreTokens()) {
                if (id == Integer.parseInt(st.nextToken())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Maps a server action name to its field. Matching is case-sensitive, and an unknown name
     * returns null, which getAchievementsInfo checks before use.
     */
    public Achieve getAchieve(String achieveName) {
        switch (achieveName) {
            case "quest":
                return quest;
            case "Download":
                return Download;
            case "SendName":
                return SendName;
            case "AddPhoto":
                return AddPhoto;
            case "vk":
                return vk;
            case "second_name":
                return second_name;
            case "city":
                return city;
            case "last_name":
                return last_name;
            case "sex":
                return sex;
            case "birthdate":
                return birthdate;
            case "slogan":
                return slogan;
            case "EnterSocial":
                return EnterSocial;
            case "nickname":
                return nickname;
            case "phone":
                return phone;
            case "listover":
                return listover;
            case "download":
                return download;
            case "sendname":
                return sendname;
            case "luckypoints":
                return luckypoints;
            case "entersocial":
                return entersocial;
            case "addphoto":
                return addphoto;
            case "fb":
                return fb;
            case "tw":
                return tw;
            case "game":
                return game;
            case "badge":
                return badge;
            default:
                return null;
        }
    }

    /*
    Sums the points of newly completed tasks and reports each of them to the server
     */
    public int checkAllAchievements() {
        // Each item needs its flag false and its profile value non-empty. With only nickname and
        // city newly filled, the result is 50+50=100 and two posts are sent. The total is computed
        // at once, but the flags change only after the refetch that follows each successful post.
        int raiting = 0;
        if (achievementRseceived) {
            if (!addphoto.happened && !userInfo.getPhoto().equals("")) {
                raiting += addphoto.points;
                postAchievementsOnServer("addphoto", postAchiveCallback);
            }
            if (!nickname.happened && !userInfo.getNickName().equals("")) {
                raiting += nickname.points;
                postAchievementsOnServer("nickname", postAchiveCallback);
            }
            if (!sendname.happened && !userInfo.getFirstName().equals("")) {
                raiting += sendname.points;
                postAchievementsOnServer("sendname", postAchiveCallback);
            }
            if (!last_name.happened && !userInfo.getLastName().equals("")) {
                raiting += last_name.points;
                postAchievementsOnServer("last_name", postAchiveCallback);
            }
            if (!second_name.happened && !userInfo.getSecondName().equals("")) {
                raiting += second_name.points;
                postAchievementsOnServer("second_name", postAchiveCallback);
            }
            if (!birthdate.happened && !userInfo.getBirthdate().equals("")) {
                raiting += birthdate.points;
                postAchievementsOnServer("birthdate", postAchiveCallback);
            }
            if (!sex.happened && !userInfo.getSex().equals("")) {
                raiting += sex.points;
                postAchievementsOnServer("sex", postAchiveCallback);
            }
            if (!phone.happened && !userInfo.getPhone().equals("")) {
                raiting += phone.points;
                postAchievementsOnServer("phone", postAchiveCallback);
            }
            if (!city.happened && !userInfo.getCity().equals("")) {
                raiting += city.points;
                postAchievementsOnServer("city", postAchiveCallback);
            }
            if (!slogan.happened && !userInfo.getAbout().equals("")) {
                raiting += slogan.points;
                postAchievementsOnServer("slogan", postAchiveCallback);
            }
            if (!vk.happened && !userInfo.getVK().equals("")) {
                raiting += vk.points;
                postAchievementsOnServer("vk", postAchiveCallback);
            }
            if (!fb.happened && !userInfo.getFB().equals("")) {
                raiting += fb.points;
                postAchievementsOnServer("fb", postAchiveCallback);
            }
            // download has no profile condition: it counts whenever its flag is false, adding 250.
            if (!download.happened) {
                raiting += download.points;
                postAchievementsOnServer("download", postAchiveCallback);
            }
        }
        return raiting;
    }
}
