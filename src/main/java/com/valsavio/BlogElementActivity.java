/*
 * Shows a single blog post, whose id comes in the intent extra "id". If the device is online,
 * onCreate starts a LoadPost task that GETs the post through ParseJson off the main thread.
 * onPostExecute then hides the loader and passes the "response"."data" object to showPost, which
 * fills in the title, the date, the HTML text with clickable links, and the picture. A missing
 * answer or a wrong JSON shape opens a black error dialog instead. When offline, no request is
 * sent and the no-internet dialog appears. onDestroy cancels the task, so a late answer is not
 * shown.
 */
package com.valsavio;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One blog post, opened from the blog list with the extra "id": loads
 * /api/v2/statics/blog/<id>/ off the main thread and shows its picture, title, date and text
 * under the title bar with the back button.
 */
public class BlogElementActivity extends FragmentActivity {

    /**
     * The post id and a closing "/" are appended to this base, e.g. id 42 gives ".../blog/42/".
     */
    private static final String BLOG_URL = "http://blog-api.example/api/v2/statics/blog/";

    private CommonFunctions commonFunct;
    private View loader;
    private LoadPost loadPost;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.blog_element);
        commonFunct = new CommonFunctions(this);
        commonFunct.setTitleWithBack(this, R.string.blogPostScreenTitle);
        loader = findViewById(R.id.blogPostLoader);

        String id = getIntent().getStringExtra("id");
        // A missing extra becomes "", so the request goes to the base URL alone.
        if (id == null)
            id = "";
        if (commonFunct.isConnectingToInternet()) {
            loadPost = new LoadPost();
            loadPost.execute(BLOG_URL + id + "/");
        } else {
            loader.setVisibility(View.GONE);
            commonFunct.causeNoInternetDialog();
        }
    }

    @Override
    protected void onDestroy() {
        if (loadPost != null)
            loadPost.cancel(false);
        super.onDestroy();
    }

    private void showPost(JSONObject post) {
        TextView name = (TextView) findViewById(R.id.blogPostName);
        TextView date = (TextView) findViewById(R.id.blogPostDate);
        TextView text = (TextView) findViewById(R.id.blogPostText);
        ImageView image = (ImageView) findViewById(R.id.blogPostImage);

        name.setTypeface(commonFunct.customTypeFace1);
        // The title may hold "&quot;" entities, which are replaced by plain quote marks.
        name.setText(post.optString("name", "").replaceAll("&quot;", "\""));
        date.setText(post.optString("date", ""));
        text.setText(Html.fromHtml(post.optString("text", "")));
        text.setMovementMethod(LinkMovementMethod.getInstance());
        String img = post.optString("img", "");
        // org.json's optString returns the text "null" for a JSON null, so isNull is also checked
        // before the picture is hidden.
        if (img.isEmpty() || post.isNull("img")) {
            image.setVisibility(View.GONE);
        } else {
            image.setVisibility(View.VISIBLE);
            new AQuery(this).id(image).image(img, true, true);
        }
    }

    private void errorDialog() {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        MyDialogFragment myDialog = new MyDialogFragment();
        // Type 3 means that closing the dialog triggers no callback.
        myDialog.setDialogParameters(this, getString(R.string.failInAlert), getString(R.string.ifErrorInAlert), 3);
        myDialog.setStyleBlack();
        myDialog.show(ft, "dialog");
    }

    /**
     * GET of one post; the answer is {"response":{"data":{"id","name","text","img","date",...}}}.
     */
    private class LoadPost extends AsyncTask<String, Void, JSONObject> {
        @Override
        protected JSONObject doInBackground(String... url) {
            return new ParseJson().makeHttpRequest(url[0], null);
        }

        @Override
        protected void onPostExecute(JSONObject json) {
            // Does nothing if the screen is already closing, so no views are touched and no dialog
            // is shown.
            if (isFinishing())
                return;
            loader.setVisibility(View.GONE);
            try {
                // A failed request returns null, which goes through the same error dialog path as
                // a bad JSON shape.
                if (json == null)
                    throw new JSONException("no answer");
                showPost(json.getJSONObject("response").getJSONObject("data"));
            } catch (JSONException e) {
                e.printStackTrace();
                errorDialog();
            }
        }
    }
}
