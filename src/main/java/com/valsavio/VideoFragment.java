/*
 * Shows a grid of videos fetched page by page as JSON, with a drop-down list of sections that
 * filters it. onCreateView wires the grid, its scroll and click listeners and the section list.
 * loadNewPage builds a LoadVideo request from the shared pageNum, pageSize and section fields and
 * records it as lastLoad. LoadVideo drops a reply unless it is still the latest request for the
 * current page, then hands the parsed items to the adapter. Choosing a section clears the shown
 * items and restarts paging at page 1, and the section menu is fetched again each time the panel
 * opens.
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
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import interfaces.AsyncTaskAnswer;
import interfaces.DialogClickListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoFragment extends Fragment implements DialogClickListener
{
	private GridView videoList;

	private TextView choose_video = null;

	/**
	 * Items backing videoAdapter; a clicked grid position indexes this list directly.
	 */
	private ArrayList<VideoElements> baseElements = new ArrayList<VideoElements>();
	private ArrayList<Section> categoryNames = new ArrayList<Section>();

	private LinearLayout categoryListLayout;

	private VideoAdapter videoAdapter;
	private ArrayAdapter<Section> sectionAdapter;

	private CommonFunctions commonFunct;
	private View mView;
	private Fragment mFragment;
	private Context mContext;
	/**
	 * section 0 requests no section filter, pageNum counts from 1, and elementCount holds the
	 * server's total item count for the current listing.
	 */
	private int section=0, pageSize=10, pageNum=1, elementCount=0;
	private int screenWidth;
	private int screenHeight;

	private DisplayMetrics mMetrics = new DisplayMetrics();
	private Display display;
	/**
	 * Upper-cased name of the chosen section, kept so a recreated view shows it again; empty means
	 * none chosen.
	 */
	private String currentCategoryName="";
	/** The latest page request; replies to earlier ones are dropped. */
	private LoadVideo lastLoad;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mView = inflater.inflate(R.layout.video_zone, null);

		videoList = (GridView) mView.findViewById(R.id.grid_video);

		mFragment = this;
		mContext = getActivity();

		commonFunct = new CommonFunctions(mContext);

		display = ((Activity)mContext).getWindowManager().getDefaultDisplay();
		display.getMetrics(mMetrics);
		screenWidth = mMetrics.widthPixels;
		screenHeight = mMetrics.heightPixels;

		RelativeLayout video_zone_layout=(RelativeLayout)mView.findViewById(R.id.video_zone_layout);
		LinearLayout.LayoutParams param = (LinearLayout.LayoutParams)video_zone_layout.getLayoutParams();
		// Each side margin is a twentieth plus three two-hundredths of the width, each term
		// rounded down: at 1080 pixels that is 54 + 16 = 70.
		param.leftMargin=screenWidth/20+screenWidth*3/200;
		param.rightMargin=screenWidth/20+screenWidth*3/200;
		video_zone_layout.setLayoutParams(param);

		videoAdapter = new VideoAdapter(mContext, R.layout.video_list, baseElements);
		videoList.setAdapter(videoAdapter);

		videoList.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
								 int visibleItemCount, int totalItemCount) {
				// A next page is loaded when the last item is on screen and the server reports
				// more items than the grid holds. With element_count 25 and page size 10, 25 > 10
				// after page 1 loads page 2, while after page 3 the grid holds 25 items, 25 > 25
				// fails and paging stops.
				int lastInScreen = firstVisibleItem + visibleItemCount;
				if ((lastInScreen == totalItemCount) && (elementCount > totalItemCount)) {
					pageNum++;
					// Zeroing elementCount blocks further loads until a reply sets it again.
					elementCount = 0;
					loadNewPage();
				}
			}
		});

		videoList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				// The detail screen gets the item's id under the key videoURL, plus its frame_rt
				// value.
				Intent intent = new Intent(getActivity(), VideoElementActivity.class);
				intent.putExtra("videoURL",baseElements.get(position).getId());
				intent.putExtra("frame_rt",baseElements.get(position).getFrameRT());

				startActivity(intent);
			}
		});

		// A view recreated for the same fragment keeps baseElements, so only an empty list fetches
		// the first page; otherwise the adapter is just refreshed.
		if(commonFunct.isConnectingToInternet()) {
			if (baseElements.isEmpty())
				loadNewPage();
			else
				videoAdapter.notifyDataSetChanged();
		}
		else {
			commonFunct.causeNoInternetDialog();
		}

		choose_video = (TextView) mView.findViewById(R.id.chooseVideo);
		choose_video.setTypeface(commonFunct.customTypeFace1);
		if (!currentCategoryName.equals(""))
			choose_video.setText(currentCategoryName);

		categoryListLayout = (LinearLayout) mView.findViewById(R.id.categoryListLayout);
		RelativeLayout.LayoutParams conteinerParams = (RelativeLayout.LayoutParams)categoryListLayout.getLayoutParams();
		// The section panel takes a third of the screen height, e.g. 640 pixels on a 1920-pixel
		// screen.
		conteinerParams.height = screenHeight/3;
		categoryListLayout.setLayoutParams(conteinerParams);

		ListView categoryList = (ListView) mView.findViewById(R.id.categoryList);
		sectionAdapter = new MyArrayAdapter(mContext, R.layout.my_simple_item, categoryNames);
		categoryList.setAdapter(sectionAdapter);

		categoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View itemClicked, int position, long id) {
				categoryListLayout.setVisibility(View.GONE);
				if(commonFunct.isConnectingToInternet()) {
					// Both the adapter and the backing list are cleared, and paging is reset
					// before the section changes. A late response to the previous section's
					// request is dropped, as it is no longer the latest request.
					videoAdapter.clear();
					baseElements.clear();
					pageNum = 1;
					elementCount = 0;
					section = categoryNames.get(position).id;
					loadNewPage();
					// Upper-cased in the default locale, as the rows show names.
					currentCategoryName = categoryNames.get(position).name.toUpperCase(Locale.getDefault());
					choose_video.setText(currentCategoryName);
				}
				else {
					commonFunct.causeNoInternetDialog();
				}
			}
		});


		ImageView view = (ImageView)mView.findViewById(R.id.buttonForChoozeVideo);

		LinearLayout chooseLayout = (LinearLayout)mView.findViewById(R.id.chooseLayout);
		chooseLayout.setOnClickListener(choozeVideoClickListener);

		return mView;
	}

	/**
	 * Toggles the section panel; each time it opens, the menu is requested again and getMenuItems
	 * refills the list when the answer arrives.
	 */
	View.OnClickListener choozeVideoClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (VideoFragment.this.categoryListLayout.getVisibility() == View.VISIBLE) {
				VideoFragment.this.categoryListLayout.setVisibility(View.GONE);
			}
			else {
				VideoFragment.this.categoryListLayout.setVisibility(View.VISIBLE);
				commonFunct.commonAsyncTask(getMenuItems,"GET", "http://2x2tv.ru/api/v2/statics/video/menu");
			}
		}
	};

	/**
	 * An empty answer is ignored, and only status 200 replaces the sections with the name and id
	 * of each entry in response.data. A JSONException partway leaves the entries read so far in
	 * the list without notifying the adapter.
	 */
	AsyncTaskAnswer getMenuItems = new AsyncTaskAnswer() {
		@Override
		public void asyncTaskAnswer(String answer) {
			if (!answer.equals("")) {
				try {
					JSONObject servResponse = new JSONObject(answer);
					int status = servResponse.getInt("status");

					switch (status) {
						case 200:
							categoryNames.clear();
							JSONObject response = servResponse.getJSONObject("response");
							JSONArray menuData = response.getJSONArray("data");
							for(int i=0;i<menuData.length(); i++) {
								JSONObject section = menuData.getJSONObject(i);
								Section newSection = new Section(section.getString("name"),section.getInt("id"));
								categoryNames.add(newSection);
							}
							sectionAdapter.notifyDataSetChanged();
							break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	};

	/**
	 * Shows each section's name upper-cased in the custom typeface, reusing row views through a
	 * ViewHolder stored as the row's tag. The context must be an Activity, because it is cast to
	 * one to get its inflater.
	 */
	public class MyArrayAdapter extends ArrayAdapter<Section> {

		private final Activity context;
		private ArrayList<Section> itemsNames;
		private int res;

		public MyArrayAdapter(Context context, int resource,
							  ArrayList<Section> itemName) {
			super(context, resource, itemName);

			this.context = (Activity) context;
			this.itemsNames = itemName;
			this.res = resource;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			View rowView = view;
			// reuse views
			ViewHolder viewHolder;
			if (rowView == null) {
				viewHolder = new ViewHolder();
				// Inflate the custom row layout from your XML.
				LayoutInflater inflater = context.getLayoutInflater();
				rowView = inflater.inflate(res, null, true);
				// cache the views
				viewHolder.listRowText = (TextView) rowView
						.findViewById(R.id.mySimpleText);
				// link the cached views to the convertview
				rowView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) rowView.getTag();
			}

			viewHolder.listRowText.setTypeface(commonFunct.customTypeFace1);
			viewHolder.listRowText.setText(itemsNames.get(position).name.toUpperCase(Locale.getDefault()));

			return rowView;
		}

		private class ViewHolder {

			public TextView listRowText;

		}
	}

	/**
	 * Each call starts a new request and makes it the latest. For example, pageNum 2 in section 7
	 * sends page=2, page_size=10 and section=7, while section 0 omits the section parameter.
	 */
	private void loadNewPage() {
		LoadVideo loadVideo = new LoadVideo();
		loadVideo.setParametr(new BasicNameValuePair("page", ""+pageNum));
		loadVideo.setParametr(new BasicNameValuePair("page_size", ""+pageSize));
		if (section!=0)
			loadVideo.setParametr(new BasicNameValuePair("section", ""+section));
		lastLoad = loadVideo;
		loadVideo.execute("http://2x2tv.ru/api/v2/statics/video/");
	}

	@Override
	public void DialogType2Dismiss() {
	}

	@Override
	public void DialogType1Dismiss() {
	}

	/**
	 * Parameters must be added with setParametr before execute, because doInBackground sends
	 * userParams as they are then; the first argument is the address requested.
	 */
	private class LoadVideo extends AsyncTask<String, String, JSONObject> {

		private List<NameValuePair> userParams = new ArrayList<NameValuePair>();
		private ParseJson parseJson;

		@Override
		public void onPreExecute() {
			parseJson = new ParseJson();
		}

		public void setParametr(BasicNameValuePair param) {
			userParams.add(param);
		}

		@Override
		protected JSONObject doInBackground(String... args) {
			JSONObject json = parseJson.makeHttpRequest(args[0], userParams);
			// A failed request (null) hands on an empty reply, whose parse fails in onPostExecute.
			return (json == null) ? new JSONObject() : json;
		}

		@Override
		public void onPostExecute(JSONObject json) {
			VideoElements videoElements;
			String idS, seriesS, nameS, imgS, dateS, url,frame_rt;
			ArrayList<VideoElements> nextPage = new ArrayList<VideoElements>();
			// A superseded request returns before touching elementCount or the adapter.
			if (this != lastLoad) return;
			try {
				JSONObject response = json.getJSONObject("response");
				JSONObject data = response.getJSONObject("data");
				// elementCount is set from the response before the page check.
				int curPage = data.getInt("page");
				elementCount = data.getInt("element_count");
				if (curPage != pageNum) return;
				JSONArray jsonArray = data.getJSONArray("list");
				for (int s = 0; s < jsonArray.length(); s++) {
					JSONObject object = jsonArray.getJSONObject(s);
					idS = object.getString("id");
					seriesS = object.getString("series");
					nameS = object.getString("name");
					imgS = object.getString("img");
					frame_rt = object.getString("frame_rt");
					dateS = object.getString("date");
					url = object.getString("url");
					// Only the "&quot;" entity is removed from names; other entities stay as sent.
					nameS = nameS.replaceAll("&quot;", "");
					videoElements = new VideoElements(imgS, nameS, dateS, seriesS, idS, url,frame_rt);
					nextPage.add(videoElements);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Items parsed before a JSONException are still handed to addPage, so a reply missing
			// response or data passes an empty list.
			videoAdapter.addPage(nextPage);
		}
	}

	/**
	 * Pairs a section's name with its id, which loadNewPage sends as the section filter.
	 */
	private class Section {
		public int id = 0;
		public String name = "";
		Section(String name,int id) {
			this.name = name;
			this.id = id;
		}
	}
}
