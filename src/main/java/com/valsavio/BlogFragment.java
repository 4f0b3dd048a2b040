/*
 * Shows a paged list of blog entries that grows as the user scrolls. onCreateView sets the
 * layout's side margins from the screen width and binds BlogAdapter to baseElements. It starts the
 * first LoadBlog only when a connection exists and the list is empty. Each LoadBlog runs the HTTP
 * request off the main thread, parses the reply into BlogElements and hands them to
 * blogAdapter.addPage. The element_count it stores is what the scroll listener compares with the
 * list size to decide whether to request another page. Tapping a row opens BlogElementActivity
 * with that entry's id.
 */
package com.valsavio;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BlogFragment extends Fragment {

    private View mView;
    private BlogAdapter blogAdapter;
    private Fragment mFragment;
    private CommonFunctions commonFunct;
    private Context mContext;
    private ListView blogList;
    private Display display;
    private int screenWidth;
    private int screenHeight;
    ArrayList<BlogElements> baseElements = new ArrayList<BlogElements>();
    /**
     * Number of the last page requested; it starts at 1 because the first request fetches page=1,
     * and it is raised before each later request.
     */
    private int pageNum = 1;
    private int pageSize = 10;
    /**
     * Total entry count reported by the server's last reply. It stays 0 while a request is
     * running, so elementCount > totalItemCount is false and scroll events during a load cannot
     * start a second request.
     */
    private int elementCount = 0;
    private DisplayMetrics mMetrics = new DisplayMetrics();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanseState) {
        super.onCreate(savedInstanseState);
        mView = inflater.inflate(R.layout.blog_zone, null);
        blogList = (ListView) mView.findViewById(R.id.blog_list);
        mFragment = this;
        mContext = getActivity();
        commonFunct = new CommonFunctions(mContext);
        display = ((Activity) mContext).getWindowManager()
                .getDefaultDisplay();
        display.getMetrics(mMetrics);
        screenWidth = mMetrics.widthPixels;
        screenHeight = mMetrics.heightPixels;
        RelativeLayout blog_zone_layout = (RelativeLayout) mView
                .findViewById(R.id.blog_zone_layout);
        // The cast requires blog_zone_layout's parent in blog_zone to be a LinearLayout, otherwise
        // a ClassCastException is thrown here.
        LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) blog_zone_layout.getLayoutParams();
        // Each side gets 5% plus 1.5% of the width, using integer division; for 1080 px that is 54
        // + 16 = 70 px.
        param.leftMargin = (screenWidth / 20) + ((screenWidth * 3) / 200);
        param.rightMargin = (screenWidth / 20) + ((screenWidth * 3) / 200);
        blog_zone_layout.setLayoutParams(param);
        blogAdapter = new BlogAdapter(mContext, R.layout.blog_list,
                baseElements);
        blogList.setAdapter(blogAdapter);
        blogList.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            // Load the next page once the end of the list is visible and more elements remain
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                    int visibleItemCount, int totalItemCount) {
                // This is the count of rows up to the last visible one. For example, first row 5
                // with 6 visible gives 11, which matches a total of 11 only when the bottom row is
                // on screen.
                int lastInScreen = firstVisibleItem + visibleItemCount;
                if ((lastInScreen == totalItemCount)
                        && (elementCount > totalItemCount)) {
                    pageNum++;
                    // If the next reply fails to parse, elementCount stays 0 and no further pages
                    // are requested.
                    elementCount = 0;
                    LoadBlog loadBlog = new LoadBlog();
                    loadBlog.setParametr(new BasicNameValuePair("page_size", ""
                            + pageSize));
                    loadBlog.execute(
                            "http://blog-api.example/api/v2/statics/blog/?page="
                                    + pageNum);
                }
            }
        });
        blogList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id) {
                Intent intent = new Intent(getActivity(),
                        BlogElementActivity.class);
                // The position is used as an index straight into baseElements.
                intent.putExtra("id", baseElements.get(position).getId());
                startActivity(intent);
            }
        });

        if (commonFunct.isConnectingToInternet()) {
            // Skips the initial load when entries are already held, for example when the view is
            // recreated for the same fragment instance.
            if (baseElements.isEmpty()) {
                LoadBlog loadBlog = new LoadBlog();
                loadBlog.setParametr(new BasicNameValuePair("page_size", ""
                        + pageSize));
                loadBlog.execute("http://blog-api.example/api/v2/statics/blog/?page=1");
            }
        } else
            commonFunct.causeNoInternetDialog();
        return mView;
    }

    private class LoadBlog extends AsyncTask<String, String, JSONObject> {

        private ParseJson parseJson;
        private List<NameValuePair> userParams = new ArrayList<NameValuePair>();

        /**
         * Each call appends one pair, so calling it twice would send the parameter twice. Both
         * requests here add page_size once.
         */
        public void setParametr(BasicNameValuePair params) {
            userParams.add(params);
        }

        @Override
        public void onPreExecute() {
            parseJson = new ParseJson();
        }

        @Override
        protected JSONObject doInBackground(String... strings) {
            // Only the first URL passed to execute is used.
            JSONObject jsonObject = parseJson.makeHttpRequest(strings[0],
                    userParams);
            // A failed request (null) hands on an empty reply, whose parse fails in onPostExecute.
            return (jsonObject == null) ? new JSONObject() : jsonObject;
        }

        @Override
        public void onPostExecute(JSONObject json) {
            ArrayList<BlogElements> nextPage = new ArrayList<BlogElements>();
            try {
                JSONObject data = json.getJSONObject("response").getJSONObject(
                        "data");
                // The total is stored before the list is read. If a later entry lacks a field, the
                // JSONException stops the loop, but the count and the entries parsed so far are
                // kept.
                elementCount = data.getInt("element_count");
                JSONArray jsonArray = data.getJSONArray("list");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject listObject = jsonArray.getJSONObject(i);
                    String imgStr = listObject.getString("img");
                    String idStr = listObject.getString("id");
                    String textStr = listObject.getString("text");
                    String dateStr = listObject.getString("date");
                    @SuppressWarnings("unused")
                    String urlStr = listObject.getString("url");
                    String nameStr = listObject.getString("name");
                    // Literal &quot; entities are dropped rather than turned into quote marks.
                    nameStr = nameStr.replaceAll("&quot;", "");
                    textStr = textStr.replaceAll("&quot;", "");
                    BlogElements blogElements = new BlogElements(imgStr,
                            nameStr, textStr, dateStr, idStr);
                    nextPage.add(blogElements);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Runs even after a parse failure, possibly with an empty page.
            blogAdapter.addPage(nextPage);
        }
    }
}
