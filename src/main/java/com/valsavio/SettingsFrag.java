/*
 * Builds the profile settings screen: a list of editable rows for the avatar and four name fields,
 * birthdate, sex, phone, city, an about text, three linked accounts, email and one row that leaves
 * to the main screen. onCreateView loads a city table from a raw resource and creates
 * MyArrayAdapter, whose getView draws each row from PersonalData and shows a points badge for
 * every achievement the user has not yet earned. A row tap (onItemClick), a name dialog, the date
 * picker or onActivityResult turns an edit into a PutUpdateSettings task that sends one or more
 * key/value pairs or a photo file to the server. After an answer, updateSettings reloads
 * PersonalData and redraws the list. A first-time edit also posts an achievement, and
 * postAchiveCallback then adds its points to the stored rating and refreshes achievements. Fields
 * such as chosenFemale, parameter and rowView carry state between getView, row taps and the
 * dialogs they open.
 */
package com.valsavio;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.InputFilter;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;

import interfaces.DialogClickListener;
import interfaces.MySimpleCallback;
import interfaces.OneIntCallback;
import interfaces.TwoStringCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the list item listener for row taps and DialogClickListener so that dialogs given
 * this fragment as target can report their dismissal back to it.
 */
public class SettingsFrag extends android.support.v4.app.Fragment implements AdapterView.OnItemClickListener,DialogClickListener
{
	private Context mContext;
	private CommonFunctions commonFunct;
	private PersonalData userInfo;
	private UserAchievements userAchievements;
	private ListView listView;
	/**
	 * Name label being edited; set by the confirmation dialog and read again by the input dialog's
	 * positive button to show the typed text.
	 */
	private TextView rowView;
	/**
	 * Field key for the name being edited; DialogWithChangeUserName stores it with a null value,
	 * and only its name is read when the input is confirmed.
	 */
	private BasicNameValuePair parameter;
	private CircularImageView userPhoto;
	private ImageButton female;
	private ImageButton male;
	/**
	 * Side of the square avatar in pixels, one third of the screen width; also scales the
	 * add-photo button in the avatar row.
	 */
	private int photo_width;
	private Activity curActivity;
	private ImageView menuButton;
	private ImageView addFriendsButton;
	private View mView;
	private AQuery aq;
	private SharedPreferences mSettings;
	private Fragment curFragment;
	private final DisplayMetrics metricsB = new DisplayMetrics();
	private Display display;
	/**
	 * Current sex choice shared between getView, which sets it from the stored value, and the sex
	 * toggle buttons in onItemClick; starts as true if the stored value is neither F nor M.
	 */
	private Boolean chosenFemale = true;
	private MyArrayAdapter myArrayAdapter;
	/**
	 * Two-way lookup: each city entry is stored as id→name and as name→id, so one map turns a
	 * stored id into a display name and a typed name into the id to send. For example, id "7" with
	 * city "Tula" adds "7"→"Tula" and "Tula"→"7".
	 */
	private HashMap<String,String> citiesHashMap = new HashMap<String,String>();
	/**
	 * City names in file order; the only source for the city field's autocomplete suggestions.
	 */
	private ArrayList<String> suitableCities = new ArrayList<String>();
	

	/**
	 * The order here matters: the helpers, metrics and city map must all be ready before
	 * createListView, because the adapter's getView reads commonFunct, userInfo, photo_width and
	 * citiesHashMap as soon as rows are drawn.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		curFragment = this;
		mView = inflater.inflate(R.layout.settings_frag, container, false);
		aq = new AQuery(mView);
		curActivity = getActivity();
		mContext = container.getContext();
		mSettings = ((Activity)mContext).getSharedPreferences("mysettings", Context.MODE_PRIVATE);
		commonFunct = new CommonFunctions(mContext);
		userInfo = new PersonalData(mContext);
		userAchievements = new UserAchievements(mContext);
		display = curActivity.getWindowManager().getDefaultDisplay();
		display.getMetrics(metricsB);
		// For example, a 1080 px wide display gives a 360 px avatar.
		photo_width = metricsB.widthPixels / 3;
		
		//Заголовок страницы
		TextView title = (TextView) mView.findViewById(R.id.TextInTitle);
		title.setText(R.string.settingsTitle);
		title.setVisibility(View.VISIBLE);
		title.setTypeface(commonFunct.customTypeFace1);
		
		//Дисдаем вставать вверх экранной клавиатуре
		((Activity) mContext).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		((Activity) mContext).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		
		// The left title button switches the host pager to page 0, so the host activity must be a
		// FirstScreenSlidePagerActivity or this cast fails on tap.
		menuButton = (ImageView) mView.findViewById(R.id.LeftButtonInTitle);
		menuButton.setBackgroundResource(R.drawable.menubut);
		menuButton.setVisibility(View.VISIBLE);
		menuButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				((FirstScreenSlidePagerActivity) getActivity()).setCurr(0);
			}
		});
		
		addFriendsButton = (ImageView) mView.findViewById(R.id.RightButtonInTitle);
		addFriendsButton.setBackgroundResource(R.drawable.adduser);
		
		//Получаем список городов из рес. файла
		try
		{
			
			// Reads the whole resource in one pass, sizing the buffer from available(). The text
			// must be a JSON array of objects with "id" and "city" strings, and it is decoded with
			// the platform default charset.
			InputStream is = getResources().openRawResource(R.raw.cities);
			
	        int size = is.available();

	        byte[] buffer = new byte[size];

	        is.read(buffer);

	        is.close();
	        
	        String citysRow = new String(buffer);
	        
	        JSONArray citysJsonArray = new JSONArray(citysRow);
	        
	        // Each entry fills both directions of the map and appends its name to the autocomplete
	        // list. If any step throws, the catch below stops loading and keeps what was read so
	        // far, which may be nothing.
	        for(int i=0;i<citysJsonArray.length();i++)
	        {
	        	JSONObject nextCity = citysJsonArray.optJSONObject(i);
	        	
	        	String key = nextCity.optString("id");
	        	String value = nextCity.optString("city");
	        	
	        	citiesHashMap.put(key, value);
	        	citiesHashMap.put(value, key);
	        	
	        	suitableCities.add(value);
	        }
	        
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}

		
		// Runs after the city table is filled, so the city row can already translate a stored id
		// into a name.
		createListView();
		
		return mView;
	}
	
	
	
	/**
	 * Row texts come from the settings_items string array. Their positions must line up with the
	 * icon table and with the position switches in getView and onItemClick, because all three
	 * index the same rows.
	 */
	private void createListView()
	{
		listView = (ListView) mView.findViewById(R.id.ListViewInSettings);
		String[] settings = mView.getResources().getStringArray(R.array.settings_items);//Get array
		ArrayList<String> settings_items = new ArrayList<String>(Arrays.asList(settings));//From array to ArrayList
		
		//Создаем объект адаптера
		 myArrayAdapter = new MyArrayAdapter(mContext,R.layout.my_list_item, settings_items);
		listView.setAdapter(myArrayAdapter);
		listView.setOnItemClickListener(this);
	}

	/**
	 * Offers camera, gallery or cancel. The camera writes straight to photo.jpg in external
	 * storage under request code 1, and the gallery returns a content address under request code
	 * 4. onActivityResult handles both and uploads that same file.
	 */
	private void selectImage()
	{

		final CharSequence[] items = { getString(R.string.makePhoto), getString(R.string.getPhotoFromResource),getString(R.string.CANCEL) };

		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(getString(R.string.getPhotoTitleInAlert));
		builder.setItems(items, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int item)
			{
				switch (item)
				{
				case 0:
					Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
					File f = new File(android.os.Environment.getExternalStorageDirectory(), "photo.jpg");
					intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));
					startActivityForResult(intent, 1);
					break;
				case 1:
					Intent intent2 = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					intent2.setType("image/*");
					startActivityForResult(Intent.createChooser(intent2, "Select File"), 4);
					break;
				case 2:
					dialog.dismiss();
					break;
				}
			}
		});
		builder.show();
	}
	
	

	/**
	 * Dispatches on row position. Rows 1–5 switch the tapped row into edit mode and attach a
	 * confirm handler, rows 6–8 link or unlink an account, and row 10 leaves to the main screen.
	 * Rows 0 and 9 do nothing here; the avatar row handles taps on its own child views.
	 */
	public void onItemClick(AdapterView<?> parent, final View itemClicked, final int position, final long id)
	{
		// A fresh instance, so the linked-account checks in rows 6–8 see the values as they are
		// now rather than those loaded when the fragment was created.
		final PersonalData curPersonalData = new PersonalData(mContext);
		final TextView userBirthday;
		final LinearLayout ratingPointLayout;
		switch (position)
		{
		case 1:
			userBirthday = (TextView) itemClicked.findViewById(R.id.itemText);
			
			// The row label doubles as the picker's start date. For example, "03.07.1990" opens
			// the picker at 3 July 1990 (month index 6). A placeholder that does not parse leaves
			// the calendar at today.
			SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
			final Calendar c = Calendar.getInstance();
			try
			{
				c.setTime(dateFormat.parse(userBirthday.getText().toString()));
			}
			catch (ParseException e)
			{
				e.printStackTrace();
			}
			
			// The chosen date is handled by datePickerListener, which formats and sends it.
			new DatePickerDialog(getActivity(), datePickerListener, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();
			break;
		case 2:
			// Hides the points badge and the label while the sex buttons are shown; the confirm
			// handler shows the label again.
			ratingPointLayout = (LinearLayout) itemClicked.findViewById(R.id.ratingPointLayout);
			ratingPointLayout.setVisibility(View.INVISIBLE);
			final TextView sexText = (TextView) itemClicked.findViewById(R.id.sexItemText);
			sexText.setVisibility(View.INVISIBLE);
			final ImageButton sexYellowOk = (ImageButton) itemClicked.findViewById(R.id.yellowOkInSex);
			sexYellowOk.setVisibility(View.VISIBLE);
			
			// Both buttons are kept in fields because each click handler repaints the pair to show
			// which one is selected.
			female = (ImageButton) itemClicked.findViewById(R.id.ChoiceFemale);
	    	female.setOnClickListener(new OnClickListener()
	        {
	        	
	    		public void onClick(View v)
	    		{
	    			chosenFemale = true;
	    			female.setBackgroundResource(R.drawable.button_female_selected);
	    			male.setBackgroundResource(R.drawable.button_male_normal);
	    		}
	        });
	    	
	    	male = (ImageButton) itemClicked.findViewById(R.id.ChoiceMale);
	    	male.setOnClickListener(new OnClickListener()
	        {
	        	
	    		public void onClick(View v)
	    		{
	    			chosenFemale = false;
	    			female.setBackgroundResource(R.drawable.button_female_normal);
	    			male.setBackgroundResource(R.drawable.button_male_selected);
	    		}
	        });
	    	
	    	// The first highlight reflects chosenFemale, which getView set from the stored sex or
	    	// an earlier tap changed.
	    	if(chosenFemale)
	    	{
	    		female.setBackgroundResource(R.drawable.button_female_selected);
	    		male.setBackgroundResource(R.drawable.button_male_normal);
	    	}
	    	else
	    	{
	    		female.setBackgroundResource(R.drawable.button_female_normal);
	    		male.setBackgroundResource(R.drawable.button_male_selected);
	    	}
	    	
	    	female.setVisibility(View.VISIBLE);
	    	male.setVisibility(View.VISIBLE);
	    	
	    	
	    	// On confirm the label shows the chosen sex at once, and "F" or "M" is sent only when
	    	// the device is online; offline, the label still changes but nothing is sent.
	    	sexYellowOk.setOnClickListener(new OnClickListener()
	        {
	        	public void onClick(final View v)
	        	{
	        		v.setVisibility(View.INVISIBLE);
	        		female.setVisibility(View.INVISIBLE);
	        		male.setVisibility(View.INVISIBLE);
	        		
	        		new PersonalData(mContext);
	        		final String sex;
	        		if(chosenFemale)
	        		{
	        			sex = "F";
	            		sexText.setTextColor(Color.parseColor("#000000"));
	            		sexText.setText(R.string.female);
	        		}
	        			
	        		else
	        		{
	        			sex = "M";
	            		sexText.setTextColor(Color.parseColor("#000000"));
	            		sexText.setText(R.string.male);
	        		}
	        			
	        		sexText.setVisibility(View.VISIBLE);
	        		
	        		if(commonFunct.isConnectingToInternet())
	        		{
	        			PutUpdateSettings putUpdateSettings = new PutUpdateSettings();
		    	        putUpdateSettings.setParametr(new BasicNameValuePair("sex", sex));
		    	        putUpdateSettings.execute("http://tvapp.example/api/v2/user/");
		    	        
		    	        // The achievement is posted only while it has not happened; its callback
		    	        // adds the points to the rating.
		    	        if(!userAchievements.sex.happened)
	        			{
	        				userAchievements.postAchievementsOnServer("sex",postAchiveCallback);
	        			}
	        		}
	        		else
	        		{
	        			commonFunct.causeNoInternetDialog();
	        		}
	        		
	        	}
	        });
	    	
			break;
		case 3:
			// Replaces the phone label with an editor and a confirm button; the badge is hidden
			// while editing.
			ratingPointLayout = (LinearLayout) itemClicked.findViewById(R.id.ratingPointLayout);
			ratingPointLayout.setVisibility(View.INVISIBLE);
			final TextView phoneText = (TextView) itemClicked.findViewById(R.id.phoneItemTextView);
			phoneText.setVisibility(View.INVISIBLE);
			final EditText phoneEditText = (EditText) itemClicked.findViewById(R.id.phoneItemEditView);
			phoneEditText.setVisibility(View.VISIBLE);
			final ImageButton phoneYellowOk = (ImageButton) itemClicked.findViewById(R.id.yellowOkInPhone);
			phoneYellowOk.setVisibility(View.VISIBLE);
			
			phoneYellowOk.setOnClickListener(new OnClickListener()
			{
				
				@Override
				public void onClick(View v)
				{
					v.setVisibility(View.INVISIBLE);
					if(commonFunct.isConnectingToInternet())
	        		{
						// Empty input sends nothing. If the phone achievement is still open, its
						// points badge, hidden when editing began, is shown again.
						if(!phoneEditText.getText().toString().equals(""))
						{
							PutUpdateSettings putUpdateSettings = new PutUpdateSettings();
				    		BasicNameValuePair parameter = new BasicNameValuePair("phone",phoneEditText.getText().toString()); 
				    		putUpdateSettings.setParametr(new BasicNameValuePair(parameter.getName(), parameter.getValue()));
				    		putUpdateSettings.execute("http://tvapp.example/api/v2/user/");
				    		
				    		if(!userAchievements.phone.happened)
				    		{
				    			userAchievements.postAchievementsOnServer("phone",postAchiveCallback);
				    		}
			    		}
			    		else
			    		{
			    			if(!userAchievements.phone.happened)
			    			{
			    				LinearLayout ratingPointLayout = (LinearLayout) itemClicked.findViewById(R.id.ratingPointLayout);
			        			ratingPointLayout.setVisibility(View.VISIBLE);
			    			}
			    		}
	        		}
	        		else
	        		{
	        			commonFunct.causeNoInternetDialog();
	        		}
					
					// Runs on every outcome, so the row always returns to display mode with an
					// empty editor. The label text is not changed here; it is rebuilt when
					// updateSettings redraws the list after the server answers.
					phoneEditText.setVisibility(View.INVISIBLE);
					phoneText.setVisibility(View.VISIBLE);
					phoneEditText.setText("");
					hideSoftKeyboard((Activity) mContext,phoneEditText);
				}
			});
			
			break;
		case 4:
			ratingPointLayout = (LinearLayout) itemClicked.findViewById(R.id.ratingPointLayout);
			ratingPointLayout.setVisibility(View.INVISIBLE);
			final TextView cityText = (TextView) itemClicked.findViewById(R.id.cityItemTextView);
			cityText.setVisibility(View.INVISIBLE);
			final AutoCompleteTextView cityEditText = (AutoCompleteTextView) itemClicked.findViewById(R.id.cityItemEditView);
			cityEditText.setVisibility(View.VISIBLE);
			// Suggestions come from the city names read in onCreateView.
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(mContext,android.R.layout.simple_list_item_1,suitableCities);
			cityEditText.setAdapter(adapter);
			final ImageButton cityYellowOk = (ImageButton) itemClicked.findViewById(R.id.yellowOkInCity);
			cityYellowOk.setVisibility(View.VISIBLE);
			
			cityYellowOk.setOnClickListener(new OnClickListener()
			{
				
				@Override
				public void onClick(View v)
				{
				
					v.setVisibility(View.INVISIBLE);
					if(commonFunct.isConnectingToInternet())
	        		{
						String citytext = cityEditText.getText().toString();
						if(!citytext.equals(""))
						{
							// Only text that exactly matches a map key is sent, and what is sent
							// is the mapped value. For example, picking "Tula" sends city=7. Any
							// other non-empty text is dropped without a message.
							if(citiesHashMap.containsKey(citytext))
			        		{
								PutUpdateSettings putUpdateSettings = new PutUpdateSettings();
			    	            BasicNameValuePair parameter = new BasicNameValuePair("city",citiesHashMap.get(citytext)); 
			    	            putUpdateSettings.setParametr(new BasicNameValuePair(parameter.getName(), parameter.getValue()));
			    	            putUpdateSettings.execute("http://tvapp.example/api/v2/user/");
			    	            if(!userAchievements.city.happened)
			    	            {
			    	            	userAchievements.postAchievementsOnServer("city",postAchiveCallback);
			    	            }
			        		}
						}
						else
						{
							// An empty field restores the hidden points badge if the city
							// achievement is still open.
							if(!userAchievements.city.happened)
			    			{
								
			    				LinearLayout ratingPointLayout = (LinearLayout) itemClicked.findViewById(R.id.ratingPointLayout);
			        			ratingPointLayout.setVisibility(View.VISIBLE);
			    			}
						}
	        		}
	        		else
	        		{
	        			commonFunct.causeNoInternetDialog();
	        		}	
					
					cityEditText.setVisibility(View.INVISIBLE);
					cityText.setVisibility(View.VISIBLE);
					cityEditText.setText("");
					hideSoftKeyboard((Activity)mContext,cityEditText);
					
				}
			});
			
			break;
		case 5:
			// Same edit cycle as the phone row, for the about text; the achievement involved is
			// slogan.
			ratingPointLayout = (LinearLayout) itemClicked.findViewById(R.id.ratingPointLayout);
			ratingPointLayout.setVisibility(View.INVISIBLE);
			final TextView aboutText = (TextView) itemClicked.findViewById(R.id.aboutItemTextView);
			aboutText.setVisibility(View.INVISIBLE);
			final EditText aboutEditText = (EditText) itemClicked.findViewById(R.id.aboutItemEditView);
			aboutEditText.setVisibility(View.VISIBLE);
			final ImageButton aboutYellowOk = (ImageButton) itemClicked.findViewById(R.id.yellowOkInAbout);
			aboutYellowOk.setVisibility(View.VISIBLE);
			
			aboutYellowOk.setOnClickListener(new OnClickListener()
			{
				
				@Override
				public void onClick(View v)
				{
					v.setVisibility(View.INVISIBLE);
					if(commonFunct.isConnectingToInternet())
	        		{
						// Empty text sends nothing and only restores the points badge when the
						// slogan achievement is open.
						if(!aboutEditText.getText().toString().equals(""))
						{
							PutUpdateSettings putUpdateSettings = new PutUpdateSettings();
				    		BasicNameValuePair parameter = new BasicNameValuePair("about",aboutEditText.getText().toString()); 
				    		putUpdateSettings.setParametr(new BasicNameValuePair(parameter.getName(), parameter.getValue()));
				    		putUpdateSettings.execute("http://tvapp.example/api/v2/user/");
				    		
				    		if(!userAchievements.slogan.happened)
				    		{
				    			userAchievements.postAchievementsOnServer("slogan",postAchiveCallback);
				    		}
						}
						else
						{
							if(!userAchievements.slogan.happened)
			    			{
								
			    				LinearLayout ratingPointLayout = (LinearLayout) itemClicked.findViewById(R.id.ratingPointLayout);
			        			ratingPointLayout.setVisibility(View.VISIBLE);
			    			}
						}
	        		}
	        		else
	        		{
	        			commonFunct.causeNoInternetDialog();
	        		}
					
					
					aboutEditText.setVisibility(View.INVISIBLE);
					aboutText.setVisibility(View.VISIBLE);
					aboutEditText.setText("");
					hideSoftKeyboard((Activity)mContext,aboutEditText);
					
					
				}
			});
			
			
			
			break;
		case 6:
			
			// An empty stored id means no account is linked, so a login is started; otherwise the
			// user is asked whether to unlink.
			if(curPersonalData.getVK().isEmpty())
			{
				TryAddVkontakteAccount();
			}
			else
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				builder.setMessage(R.string.undock_vkontakte);
				builder.setCancelable(true);
				builder.setPositiveButton(R.string.YES, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						
						if(commonFunct.isConnectingToInternet())
		        		{
							PutUpdateSettings putUpdateSettings = new PutUpdateSettings();
							// Unlinking sends the key with a null value.
							putUpdateSettings.setParametr(new BasicNameValuePair("vk", null));
					        putUpdateSettings.execute("http://tvapp.example/api/v2/user/");
		        		}
		        		else
		        		{
		        			commonFunct.causeNoInternetDialog();
		        		}
					}
				});
				
				builder.setNegativeButton(R.string.NO, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{	
						
					}
				});
				

				AlertDialog dialog = builder.create();
				// The dialog's message view and buttons exist only after show(), so the typeface
				// changes must come after it.
				dialog.show();
				((TextView)dialog.findViewById(android.R.id.message)).setTypeface(commonFunct.customTypeFace1);
				Button button_positive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
				button_positive.setTypeface(commonFunct.customTypeFace1);
				Button button_negative = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
				button_negative.setTypeface(commonFunct.customTypeFace1);
			}
				
			break;
		case 7:
			// Same link/unlink flow as the row above, with the key fb and request code 3.
			if(curPersonalData.getFB().isEmpty())
			{
				TryAddFacebookAccount();
			}
			else
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				builder.setMessage(R.string.undock_facebook);
				builder.setCancelable(true);
				builder.setPositiveButton(R.string.YES, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						
						if(commonFunct.isConnectingToInternet())
		        		{
							PutUpdateSettings putUpdateSettings = new PutUpdateSettings();
							putUpdateSettings.setParametr(new BasicNameValuePair("fb", null));
					        putUpdateSettings.execute("http://tvapp.example/api/v2/user/");
		        		}
		        		else
		        		{
		        			commonFunct.causeNoInternetDialog();
		        		}
						
						
					}
				});
				
				builder.setNegativeButton(R.string.NO, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						
					}
				});
				

				AlertDialog dialog = builder.create();
				dialog.show();
				((TextView)dialog.findViewById(android.R.id.message)).setTypeface(commonFunct.customTypeFace1);
				Button button_positive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
				button_positive.setTypeface(commonFunct.customTypeFace1);
				Button button_negative = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
				button_negative.setTypeface(commonFunct.customTypeFace1);
			}
				
			break;
		case 8:
			// Same link/unlink flow, with the key tw and request code 44.
			if(curPersonalData.getTW().isEmpty())
			{
				TryAddTwitterAccount();
			}
			else
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				builder.setMessage(R.string.undock_twitter);
				builder.setCancelable(true);
				builder.setPositiveButton(R.string.YES, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						
						if(commonFunct.isConnectingToInternet())
		        		{
							PutUpdateSettings putUpdateSettings = new PutUpdateSettings();
							putUpdateSettings.setParametr(new BasicNameValuePair("tw", null));
					        putUpdateSettings.execute("http://tvapp.example/api/v2/user/");
		        		}
		        		else
		        		{
		        			commonFunct.causeNoInternetDialog();
		        		}	
					}
				});
				
				builder.setNegativeButton(R.string.NO, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						
					}
				});
				

				AlertDialog dialog = builder.create();
				dialog.show();
				((TextView)dialog.findViewById(android.R.id.message)).setTypeface(commonFunct.customTypeFace1);
				Button button_positive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
				button_positive.setTypeface(commonFunct.customTypeFace1);
				Button button_negative = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
				button_negative.setTypeface(commonFunct.customTypeFace1);
			}
				
			break;
		// Tapping the last row sends the user to the main screen.
		case 10:
			commonFunct.goToMain2x2(curFragment.getActivity());
			break;
		default:
		}
	}
	
	
	/**
	 * Request code 2 tells onActivityResult to store the returned id under vk.
	 */
	public void TryAddVkontakteAccount()
	{
		Intent intent = new Intent(curActivity, LoginInVK.class);
		intent.putExtra("typeRequest", "login");
		startActivityForResult(intent, 2);
	}
	
	/**
	 * Request code 3 maps to the key fb in onActivityResult.
	 */
	private void TryAddFacebookAccount()
	{
		Intent intent = new Intent(curActivity, LoginInFB.class);
		intent.putExtra("typeRequest", "login");
		startActivityForResult(intent, 3);
	}
	
	/**
	 * Request code 44 maps to the key tw in onActivityResult.
	 */
	private void TryAddTwitterAccount()
	{
		Intent intent = new Intent(curActivity, LoginInTW.class);
		intent.putExtra("typeRequest", "login");
		startActivityForResult(intent, 44);
	}
	
	/**
	 * Only RESULT_OK results are handled; cancelled camera, gallery or login screens change
	 * nothing.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK)
		{
			switch (requestCode)
			{
			case 1:
			case 4:
				// A gallery pick is decoded and re-encoded as JPEG at quality 85 into the same
				// photo.jpg the camera writes. Both sources then share the upload below.
				if (requestCode == 4)
				{
					Uri photoUri = data.getData();
					if (photoUri != null)
					{
						try
						{
							InputStream stream = curActivity.getContentResolver().openInputStream(data.getData());
							Bitmap bitmap = BitmapFactory.decodeStream(stream);
							stream.close();

							FileOutputStream fOut = new FileOutputStream(Environment.getExternalStorageDirectory().toString() + "/photo.jpg");

							bitmap.compress(Bitmap.CompressFormat.JPEG, 85, fOut);
							fOut.close();
						}
						catch (Exception e)
						{
							// unreadable or not a picture: nothing is uploaded
							errorDialog();
							// Leaves the switch, so a failed decode or write shows the error
							// dialog and skips the upload.
							break;
						}
					}
				}
				
				
				if (commonFunct.isConnectingToInternet())
				{
					PutUpdateSettings putUpdateSettings = new PutUpdateSettings();
					// The photo goes up as a file with no key/value pairs; the first photo also
					// posts the addphoto achievement.
					putUpdateSettings.setFile(Environment.getExternalStorageDirectory().toString() + "/photo.jpg");
					putUpdateSettings.execute("http://tvapp.example/api/v2/user/");
					if(!userAchievements.addphoto.happened)
					{
						userAchievements.postAchievementsOnServer("addphoto",postAchiveCallback);
					}
				}
				else
				{
					commonFunct.causeNoInternetDialog();
				}
				break;
			default:
				if (commonFunct.isConnectingToInternet())
				{
					// A missing user_id extra leaves an empty string, which is sent as the account
					// id.
					String user_id = "";
					if (data.hasExtra("user_id"))
					{
						user_id = data.getStringExtra("user_id");
					}
					
					String social;
					// Maps request codes to account keys: 2→vk, 3→fb, 44→tw. Any other code
					// returns before anything is sent.
					switch (requestCode)
					{
					case 2:
						social = "vk";
						break;
					case 3:
						social = "fb";
						break;
					case 44:
						social = "tw";
						break;
					default:
						return;
					}

					PutUpdateSettings putUpdateSettings = new PutUpdateSettings();
					putUpdateSettings.setParametr(new BasicNameValuePair(social, user_id));
					putUpdateSettings.execute("http://tvapp.example/api/v2/user/");
					// Each linked account has its own achievement, posted only the first time.
					if(social.equals("vk"))
					{
						if(!userAchievements.vk.happened)
						{
							userAchievements.postAchievementsOnServer("vk",postAchiveCallback);
						}
					}
					if(social.equals("fb"))
					{
						if(!userAchievements.fb.happened)
						{
							userAchievements.postAchievementsOnServer("fb",postAchiveCallback);
						}
					}
					if(social.equals("tw"))
					{
						if(!userAchievements.tw.happened)
						{
							userAchievements.postAchievementsOnServer("tw",postAchiveCallback);
						}
					}
					
					
				}
				else
				{
					commonFunct.causeNoInternetDialog();
				}
				break;
			}
		}

	}

	/**
	 * Inner class because getView reads the fragment's helpers, user data, metrics and city map
	 * directly.
	 */
	public class MyArrayAdapter extends ArrayAdapter<String>
	{
		private final Activity context;
		ArrayList<String> itemsNames;
		/**
		 * One icon per row, indexed by position, so the list may hold at most 11 rows or getView
		 * goes out of bounds.
		 */
		private Integer[] imgid =
			{ R.drawable.registerlogo, R.drawable.birthday_date, R.drawable.sex, R.drawable.phone_number, R.drawable.city,R.drawable.about_me,R.drawable.empty,R.drawable.empty,R.drawable.empty,R.drawable.email,R.drawable.exit };

		
		public MyArrayAdapter(Context context, int resource, ArrayList<String> itemName)
		{
			super(context, resource, itemName);
			// The cast requires an Activity context, which holds because onCreateView passes the
			// container's context.
			this.context = (Activity) context;
			this.itemsNames = itemName;
			
		}

		/**
		 * Inflates a new row on every call and ignores convertView. A redraw therefore rebuilds
		 * listeners, badges and visibilities from current data and drops any edit mode a tap had
		 * switched on. Rows 0 and 2–5 swap in their own layouts; the others keep the generic item
		 * filled in first.
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			LayoutInflater inflater = context.getLayoutInflater();
			View rowView = inflater.inflate(R.layout.my_list_item, null, true);
			TextView textView = (TextView) rowView.findViewById(R.id.itemText);
			ImageView imageView = (ImageView) rowView.findViewById(R.id.itemIcon);
			textView.setTypeface(commonFunct.customTypeFace1);
			
			textView.setText(itemsNames.get(position));
			textView.setTextColor(Color.parseColor("#AAAAAA"));
			imageView.setImageResource(imgid[position]);
			switch (position)
			{
			case 0:
			{
				// The avatar row replaces the generic item entirely; the text and icon set above
				// belong to the discarded view.
				rowView = inflater.inflate(R.layout.settings_item_avatar, null, true);
				userPhoto = (CircularImageView) rowView.findViewById(R.id.UserPhotoInAvatar);
				userPhoto.setBorder1Width(0);
				// The photo is square, photo_width on each side, and centred in its container.
				userPhoto.getLayoutParams().height = photo_width;
				userPhoto.getLayoutParams().width = photo_width;
				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) userPhoto.getLayoutParams();
				layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT,RelativeLayout.TRUE);
				userPhoto.setLayoutParams(layoutParams);
				
				// With no stored photo the layout's default image stays.
				if (!userInfo.getPhoto().isEmpty())
					aq.id(userPhoto).image(userInfo.getPhoto());
				
				userPhoto.setOnClickListener(new OnClickListener()
				{
					
					public void onClick(View v)
					{
						selectImage();
					}
				});
				//ADD PHOTOBUTTON
				RelativeLayout mainFragContainer = (RelativeLayout) rowView.findViewById(R.id.MainFragContainer);
				// For a 1080 px screen: photo_width 360 gives a 90×90 px button, a top margin of
				// 135 and a left margin of 540−225=315, while the centred photo starts at 360, so
				// the button overlaps the photo's left edge.
				RelativeLayout.LayoutParams addPhotoParams = new RelativeLayout.LayoutParams(photo_width / 4,photo_width / 4);
				ImageView addPhotoButton = new ImageView(mContext);
	            addPhotoButton.setImageResource(R.drawable.addphotocolor);
	            addPhotoParams.topMargin = 3 * photo_width / 8;
	            addPhotoParams.leftMargin = (metricsB.widthPixels / 2) - (5 * photo_width / 8);
	            addPhotoButton.setLayoutParams(addPhotoParams);
	            mainFragContainer.addView(addPhotoButton);
	            
	            addPhotoButton.setOnClickListener(new OnClickListener()
				{
					
					public void onClick(View v)
					{
						selectImage();
					}
				});
	            
	            TextView baidgNumberInSettings = (TextView) rowView.findViewById(R.id.BaidgNumberInAvatar);
	            baidgNumberInSettings.setTypeface(commonFunct.customTypeFace1);
	            TextView scoreTextInSettings = (TextView) rowView.findViewById(R.id.ScoreTextInAvatar);
	            scoreTextInSettings.setTypeface(commonFunct.customTypeFace1);
				
	            // One listener serves all four name labels; the confirmation dialog tells them
	            // apart by view id.
	            OnClickListener textViewClickListener = new OnClickListener()
				{
					
					public void onClick(View v)
					{
						doDialogWithChangeUserNameQuestion(v);
					}
				};
				
				TextView userNickName = (TextView) rowView.findViewById(R.id.nickNameTextInSettings);
				userNickName.setOnClickListener(textViewClickListener);
				userNickName.setTypeface(commonFunct.customTypeFace1);
				TextView userFirstName = (TextView) rowView.findViewById(R.id.firstNameTextInSettings);
				userFirstName.setOnClickListener(textViewClickListener);
				userFirstName.setTypeface(commonFunct.customTypeFace1);
				TextView userLastName = (TextView) rowView.findViewById(R.id.lastNameTextInSettings);
				userLastName.setOnClickListener(textViewClickListener);
				userLastName.setTypeface(commonFunct.customTypeFace1);
				TextView userSecondName = (TextView) rowView.findViewById(R.id.secondNameTextInSettings);
				userSecondName.setOnClickListener(textViewClickListener);
				userSecondName.setTypeface(commonFunct.customTypeFace1);
				
				// Empty stored values leave the layout's default text.
				if(!userInfo.getBadge().isEmpty()) baidgNumberInSettings.setText(userInfo.getBadge());
				
				if(!userInfo.getRating().isEmpty()) scoreTextInSettings.setText(userInfo.getRating());
				
				if(!userInfo.getNickName().isEmpty()) userNickName.setText(userInfo.getNickName().toUpperCase(Locale.getDefault()));
				
				if(!userInfo.getFirstName().isEmpty()) userFirstName.setText(userInfo.getFirstName().toUpperCase(Locale.getDefault()));
				
				if(!userInfo.getLastName().isEmpty()) userLastName.setText(userInfo.getLastName().toUpperCase(Locale.getDefault()));
				
				if(!userInfo.getSecondName().isEmpty()) userSecondName.setText(userInfo.getSecondName().toUpperCase(Locale.getDefault()));
				
				LinearLayout ratingPointLayout;
				TextView pointCountText;
				View scoreRow1;
				View scoreRow2;
				View scoreRow3;
				View scoreRow4;
				
				scoreRow1 = rowView.findViewById(R.id.scoreRow1);
				scoreRow2 = rowView.findViewById(R.id.scoreRow2);
				scoreRow3 = rowView.findViewById(R.id.scoreRow3);
				scoreRow4 = rowView.findViewById(R.id.scoreRow4);
				
				// scoreRow1–4 hold the badges for nickname, first name (achievement sendname),
				// last name and second name. A badge is shown only while its achievement has not
				// happened.
				if(!userAchievements.nickname.happened)
				{
					ratingPointLayout = (LinearLayout) scoreRow1.findViewById(R.id.ratingPointLayout);
					ratingPointLayout.setVisibility(View.VISIBLE);
					pointCountText = (TextView) scoreRow1.findViewById(R.id.pointCountText);
					pointCountText.setText("+"+userAchievements.nickname.points);
					pointCountText.setTypeface(commonFunct.customTypeFace1);
				}
				
				if(!userAchievements.sendname.happened)
				{
					ratingPointLayout = (LinearLayout) scoreRow2.findViewById(R.id.ratingPointLayout);
					ratingPointLayout.setVisibility(View.VISIBLE);
					pointCountText = (TextView) scoreRow2.findViewById(R.id.pointCountText);
					pointCountText.setText("+"+userAchievements.sendname.points);
					pointCountText.setTypeface(commonFunct.customTypeFace1);
				}
				
				if(!userAchievements.last_name.happened)
				{
					ratingPointLayout = (LinearLayout) scoreRow3.findViewById(R.id.ratingPointLayout);
					ratingPointLayout.setVisibility(View.VISIBLE);
					pointCountText = (TextView) scoreRow3.findViewById(R.id.pointCountText);
					pointCountText.setText("+"+userAchievements.last_name.points);
					pointCountText.setTypeface(commonFunct.customTypeFace1);
				}
				
				if(!userAchievements.second_name.happened)
				{
					ratingPointLayout = (LinearLayout) scoreRow4.findViewById(R.id.ratingPointLayout);
					ratingPointLayout.setVisibility(View.VISIBLE);
					pointCountText = (TextView) scoreRow4.findViewById(R.id.pointCountText);
					pointCountText.setText("+"+userAchievements.second_name.points);
					pointCountText.setTypeface(commonFunct.customTypeFace1);
				}
				
				
				
				break;
			}
			case 1:
				
				// A stored birthdate replaces the placeholder in black text.
				if(!userInfo.getBirthdate().isEmpty())
				{
					textView.setText(userInfo.getBirthdate());
					textView.setTextColor(Color.parseColor("#000000"));
				}
				Calendar c = Calendar.getInstance();
				SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
				try
				{
					// An empty or unparsable birthdate leaves the calendar at now, which never
					// passes the age test below.
					c.setTime(dateFormat.parse(userInfo.getBirthdate()));
				}
				catch (ParseException e)
				{
					e.printStackTrace();
				}
				
				
				// Cut-off is the current moment moved back 35 years. A birthdate before it, for
				// example one 36 years ago, requests badge 6 each time this row is drawn, while
				// one 34 years ago does not.
				Calendar thirtyFiveYearsAgo= Calendar.getInstance();
				int currentYear = thirtyFiveYearsAgo.get(Calendar.YEAR);
				thirtyFiveYearsAgo.set(Calendar.YEAR,currentYear - 35); // - на 35 лет
				
				if (c.getTimeInMillis() < thirtyFiveYearsAgo.getTimeInMillis())
				{

					userAchievements.postNewBadge(newBadgeCallback, 6);
				}
				
				if(!userAchievements.birthdate.happened)
				{
					LinearLayout ratingPointLayout = (LinearLayout) rowView.findViewById(R.id.ratingPointLayout);
					ratingPointLayout.setVisibility(View.VISIBLE);
					TextView pointCountText = (TextView) rowView.findViewById(R.id.pointCountText);
					pointCountText.setText("+"+userAchievements.birthdate.points);
					pointCountText.setTypeface(commonFunct.customTypeFace1);
				}
				
				break;
			case 2:
				
				rowView = inflater.inflate(R.layout.settings_item_sex, null, true);
	
				TextView sexText = (TextView) rowView.findViewById(R.id.sexItemText);
				sexText.setTypeface(commonFunct.customTypeFace1);
				sexText.setText(itemsNames.get(position));
				sexText.setTextColor(Color.parseColor("#AAAAAA"));
				ImageView sexIcon = (ImageView) rowView.findViewById(R.id.sexItemIcon);
				sexIcon.setImageResource(R.drawable.sex);
				
				// Syncs chosenFemale with the stored sex so the toggle opens on it; a value other
				// than F or M leaves the previous choice.
				if(userInfo.getSex().equals("F"))
				{
					
					chosenFemale = true;
					Log.e("chosenSex","F");
					sexText.setTextColor(Color.parseColor("#000000"));
					sexText.setText(R.string.female);
				}
				
				if(userInfo.getSex().equals("M"))
				{
					chosenFemale = false;
					Log.e("chosenSex","M");
					sexText.setTextColor(Color.parseColor("#000000"));
					sexText.setText(R.string.male);
				}
				
				
				if(!userAchievements.sex.happened)
				{
					LinearLayout ratingPointForSex = (LinearLayout) rowView.findViewById(R.id.ratingPointLayout);
					ratingPointForSex.setVisibility(View.VISIBLE);
					TextView pointCountText = (TextView) rowView.findViewById(R.id.pointCountText);
					pointCountText.setText("+"+userAchievements.sex.points);
					pointCountText.setTypeface(commonFunct.customTypeFace1);
				}
				
		        break;
			case 3:
				rowView = inflater.inflate(R.layout.settings_item_phone, null, true);
				
				ImageView phoneIcon = (ImageView) rowView.findViewById(R.id.phoneItemIcon);
				phoneIcon.setImageResource(imgid[position]);
				TextView phoneText = (TextView) rowView.findViewById(R.id.phoneItemTextView);
				phoneText.setTypeface(commonFunct.customTypeFace1);
				phoneText.setTextColor(Color.parseColor("#AAAAAA"));
				phoneText.setText(itemsNames.get(position));
				
				EditText phoneEditText = (EditText) rowView.findViewById(R.id.phoneItemEditView);
				phoneEditText.setTypeface(commonFunct.customTypeFace1);
				
				// A stored phone replaces the placeholder text in black.
				if(!userInfo.getPhone().isEmpty())
				{
					phoneText.setTextColor(Color.parseColor("#000000"));
					phoneText.setText(userInfo.getPhone());
				}
				
				
				if(!userAchievements.phone.happened)
				{
					LinearLayout ratingPointLayout = (LinearLayout) rowView.findViewById(R.id.ratingPointLayout);
					ratingPointLayout.setVisibility(View.VISIBLE);
					TextView pointCountText = (TextView) rowView.findViewById(R.id.pointCountText);
					pointCountText.setText("+"+userAchievements.phone.points);
					pointCountText.setTypeface(commonFunct.customTypeFace1);
				}
				
				
				break;

			case 4:
				
				rowView = inflater.inflate(R.layout.settings_item_city, null, true);
				
				ImageView cityIcon = (ImageView) rowView.findViewById(R.id.cityItemIcon);
				cityIcon.setImageResource(imgid[position]);
				TextView cityText = (TextView) rowView.findViewById(R.id.cityItemTextView);
				cityText.setTypeface(commonFunct.customTypeFace1);
				cityText.setTextColor(Color.parseColor("#AAAAAA"));
				cityText.setText(itemsNames.get(position));
				
				AutoCompleteTextView cityTextView = (AutoCompleteTextView) rowView.findViewById(R.id.cityItemEditView);
				cityTextView.setTypeface(commonFunct.customTypeFace1);
				
				// The stored city is an id; the two-way map turns it into an upper-cased name. An
				// id missing from the table keeps the placeholder.
				if(!userInfo.getCity().isEmpty())
				{
					if(citiesHashMap.containsKey(userInfo.getCity()))
					{
						cityText.setTextColor(Color.parseColor("#000000"));
						cityText.setText(citiesHashMap.get(userInfo.getCity()).toUpperCase(Locale.getDefault()));
					}
				}
				
				
				if(!userAchievements.city.happened)
				{
					LinearLayout ratingPointLayout = (LinearLayout) rowView.findViewById(R.id.ratingPointLayout);
					ratingPointLayout.setVisibility(View.VISIBLE);
					TextView pointCountText = (TextView) rowView.findViewById(R.id.pointCountText);
					pointCountText.setText("+"+userAchievements.city.points);
					pointCountText.setTypeface(commonFunct.customTypeFace1);
				}
				
				break;
			case 5:
				
				rowView = inflater.inflate(R.layout.settings_item_about, null, true);
				
				ImageView aboutIcon = (ImageView) rowView.findViewById(R.id.aboutItemIcon);
				aboutIcon.setImageResource(imgid[position]);
				TextView aboutText = (TextView) rowView.findViewById(R.id.aboutItemTextView);
				aboutText.setTypeface(commonFunct.customTypeFace1);
				aboutText.setTextColor(Color.parseColor("#AAAAAA"));
				aboutText.setText(itemsNames.get(position));
				
				EditText aboutEditText = (EditText) rowView.findViewById(R.id.aboutItemEditView);
				aboutEditText.setTypeface(commonFunct.customTypeFace1);
				
				// A stored about text is shown upper-cased in black.
				if(!userInfo.getAbout().isEmpty())
				{
					aboutText.setTextColor(Color.parseColor("#000000"));
					aboutText.setText(userInfo.getAbout().toUpperCase(Locale.getDefault()));
				}
				
				
				if(!userAchievements.slogan.happened)
				{
					LinearLayout ratingPointLayout = (LinearLayout) rowView.findViewById(R.id.ratingPointLayout);
					ratingPointLayout.setVisibility(View.VISIBLE);
					TextView pointCountText = (TextView) rowView.findViewById(R.id.pointCountText);
					pointCountText.setText("+"+userAchievements.slogan.points);
					pointCountText.setTypeface(commonFunct.customTypeFace1);
				}
				
				
				break;
			case 6:
				// A linked account shows black text on a coloured background; the colour differs
				// for each account row.
				if (!userInfo.getVK().isEmpty())
				{
					
					textView.setTextColor(Color.parseColor("#000000"));
					
					FrameLayout mylistViewFL = (FrameLayout) rowView.findViewById(R.id.frameLayoutInMyListItem);
					mylistViewFL.setBackgroundColor(Color.parseColor("#54769B"));
					
				}
				
				if(!userAchievements.vk.happened)
				{
					LinearLayout ratingPointLayout = (LinearLayout) rowView.findViewById(R.id.ratingPointLayout);
					ratingPointLayout.setVisibility(View.VISIBLE);
					TextView pointCountText = (TextView) rowView.findViewById(R.id.pointCountText);
					pointCountText.setText("+"+userAchievements.vk.points);
					pointCountText.setTypeface(commonFunct.customTypeFace1);
				}
				break;
			case 7:
				if (!userInfo.getFB().isEmpty())
				{
					
					textView.setTextColor(Color.parseColor("#000000"));
					
					FrameLayout mylistViewFL = (FrameLayout) rowView.findViewById(R.id.frameLayoutInMyListItem);
					mylistViewFL.setBackgroundColor(Color.parseColor("#3B5998"));
					
				}
				
				if(!userAchievements.fb.happened)
				{
					LinearLayout ratingPointLayout = (LinearLayout) rowView.findViewById(R.id.ratingPointLayout);
					ratingPointLayout.setVisibility(View.VISIBLE);
					TextView pointCountText = (TextView) rowView.findViewById(R.id.pointCountText);
					pointCountText.setText("+"+userAchievements.fb.points);
					pointCountText.setTypeface(commonFunct.customTypeFace1);
				}
				
				break;
			case 8:
				if (!userInfo.getTW().isEmpty())
				{
					
					textView.setTextColor(Color.parseColor("#000000"));
					
					FrameLayout mylistViewFL = (FrameLayout) rowView.findViewById(R.id.frameLayoutInMyListItem);
					mylistViewFL.setBackgroundColor(Color.parseColor("#54ACED"));
					
				}
				
				if(!userAchievements.tw.happened)
				{
					LinearLayout ratingPointLayout = (LinearLayout) rowView.findViewById(R.id.ratingPointLayout);
					ratingPointLayout.setVisibility(View.VISIBLE);
					TextView pointCountText = (TextView) rowView.findViewById(R.id.pointCountText);
					pointCountText.setText("+"+userAchievements.tw.points);
					pointCountText.setTypeface(commonFunct.customTypeFace1);
				}
				
				break;
			case 9:
				// Email is only displayed; onItemClick has no case for this row.
				if (!userInfo.getEmail().isEmpty())
				{
					textView.setTextColor(Color.parseColor("#000000"));
					textView.setText(userInfo.getEmail().toUpperCase(Locale.getDefault()));
				}
				break;
			case 10:
				textView.setText(itemsNames.get(position));
				textView.setTextColor(Color.parseColor("#000000"));
				break;
			default:
				break;
			}
			return rowView;
		}

	}
	
	//Диалог с полем ввода
	private void DialogWithChangeUserName(final View v)
	{
		// Builds the text-input dialog for whichever name label was tapped. Input is forced to
		// capitals by both the input type and the AllCaps filter.
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		
		
		
		 // Set up the input
	    final EditText userInput = new EditText(mContext);
	    
	    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
	    userInput.setLayoutParams(lp);
	    userInput.setTypeface(commonFunct.customTypeFace1);
	    userInput.setHintTextColor(Color.parseColor("#888888"));
	    userInput.setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
	    
	    InputFilter[] FilterArray = new InputFilter[1];
        FilterArray[0] = new InputFilter.AllCaps();
        userInput.setFilters(FilterArray);
	    
	    
	    // The view id picks the prompt, the hint and the field key stored in parameter.
	    switch (v.getId())
		{
			case R.id.nickNameTextInSettings:
				builder.setMessage(R.string.enter_your_nick_name);
				userInput.setHint(R.string.NikInRegis);
				parameter = new BasicNameValuePair("nickname",null); 
				break;
			case R.id.firstNameTextInSettings:
				builder.setMessage(R.string.enter_your_first_name);
				userInput.setHint(R.string.first_name);
				parameter = new BasicNameValuePair("first_name",null); 
				break;
			case R.id.lastNameTextInSettings:
				builder.setMessage(R.string.enter_your_last_name);
				userInput.setHint(R.string.last_name);
				parameter = new BasicNameValuePair("last_name",null); 
				break;
			case R.id.secondNameTextInSettings:
				builder.setMessage(R.string.enter_your_second_name);
				userInput.setHint(R.string.second_name);
				parameter = new BasicNameValuePair("second_name",null); 
				break;
		}
	    
		rowView = (TextView) v;
	    
	    builder.setView(userInput);
		// Not cancelable, so the dialog closes only through its buttons, each of which hides the
		// keyboard.
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.YES, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				// The label shows the typed text at once, even when the text is empty or the
				// device is offline and nothing gets sent.
				rowView.setText(userInput.getText().toString());
				hideSoftKeyboard((Activity)mContext,userInput);
				if(commonFunct.isConnectingToInternet())
				{
					String userInp = userInput.getText().toString();
					if(!userInp.equals(""))
					{
						PutUpdateSettings putUpdateSettings = new PutUpdateSettings();
						putUpdateSettings.setParametr(new BasicNameValuePair(parameter.getName(), userInp));
				        putUpdateSettings.execute("http://tvapp.example/api/v2/user/");
				        
						// Maps field keys to achievement names; first_name maps to sendname, and
						// the other three use the same name.
						if(parameter.getName().equals("nickname"))
						{
							if(!userAchievements.nickname.happened)
			        		{
			        			userAchievements.postAchievementsOnServer("nickname",postAchiveCallback);
			        		}
						}
						
						if(parameter.getName().equals("first_name"))
						{
							if(!userAchievements.sendname.happened)
			        		{
			        			userAchievements.postAchievementsOnServer("sendname",postAchiveCallback);
			        		}
						}
						
						if(parameter.getName().equals("last_name"))
						{
							if(!userAchievements.last_name.happened)
			        		{
			        			userAchievements.postAchievementsOnServer("last_name",postAchiveCallback);
			        		}
						}
						
						if(parameter.getName().equals("second_name"))
						{
							if(!userAchievements.second_name.happened)
			        		{
			        			userAchievements.postAchievementsOnServer("second_name",postAchiveCallback);
			        		}
						}
						
					}
				}
				else
				{
					commonFunct.causeNoInternetDialog();
				}
			
			}
		});
		
		builder.setNegativeButton(R.string.CANCEL, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				hideSoftKeyboard((Activity)mContext,userInput);
			}
		});
		

		AlertDialog dialog = builder.create();
		dialog.show();
		((TextView)dialog.findViewById(android.R.id.message)).setTypeface(commonFunct.customTypeFace1);
		Button button_positive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
		button_positive.setTypeface(commonFunct.customTypeFace1);
		Button button_negative = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
		button_negative.setTypeface(commonFunct.customTypeFace1);
	}
	
	//Диалог - вопрос
	private void doDialogWithChangeUserNameQuestion(View v)
	{
		// Asks whether to change the tapped name; only YES opens the input dialog, for the same
		// label stored in rowView.
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		
		switch (v.getId())
		{
			case R.id.nickNameTextInSettings:
				builder.setMessage(R.string.change_nick_name_question);
				
				break;
			case R.id.firstNameTextInSettings:
				builder.setMessage(R.string.change_first_name_question);
				
				break;
			case R.id.lastNameTextInSettings:
				builder.setMessage(R.string.change_last_name_question);
				
				break;
			case R.id.secondNameTextInSettings:
				builder.setMessage(R.string.change_second_name_question);
				
				break;
		}
		

		builder.setCancelable(true);
		rowView = (TextView) v;
		builder.setPositiveButton(R.string.YES, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				DialogWithChangeUserName(rowView);
			}
		});
		
	    
		builder.setNegativeButton(R.string.NO, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
			}
		});
		

		AlertDialog dialog = builder.create();
		dialog.show();
		((TextView)dialog.findViewById(android.R.id.message)).setTypeface(commonFunct.customTypeFace1);
		Button button_positive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
		button_positive.setTypeface(commonFunct.customTypeFace1);
		Button button_negative = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
		button_negative.setTypeface(commonFunct.customTypeFace1);
	}

	/**
	 * Needs the view's window token, so the view must still be attached when this runs.
	 */
	private static void hideSoftKeyboard(Activity activity, View v) 
	{
	    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
	    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}
	
	
	
	/**
	 * Called through DialogClickListener; the authorization-error dialog in PutUpdateSettings
	 * targets this fragment with type 1, and its dismissal leads to the main screen.
	 */
	@Override
	public void DialogType1Dismiss()
	{
		commonFunct.goToMain2x2(curFragment.getActivity());
	}
	
	@Override
	public void DialogType2Dismiss()
	{
		
	}
	
	/**
	 * Acts only while the picker view is on screen, so a date-set callback that arrives after it
	 * has closed is ignored.
	 */
	private DatePickerDialog.OnDateSetListener datePickerListener = new DatePickerDialog.OnDateSetListener()
	{
		public void onDateSet(DatePicker view, int selectedYear, int selectedMonth, int selectedDay)
		{
			if (view.isShown())
			{
				Calendar c = Calendar.getInstance();
				// Month is zero-based. For example, year 1990, month 6, day 3 becomes "03.07.1990"
				// in the dd.MM.yyyy format the row and server use.
				c.set(selectedYear, selectedMonth, selectedDay);
				
				SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
				String selectedDate = dateFormat.format(c.getTime());
				
				if (commonFunct.isConnectingToInternet())
				{
					PutUpdateSettings putUpdateSettings = new PutUpdateSettings();
					parameter = new BasicNameValuePair("birthdate", selectedDate);
					putUpdateSettings.setParametr(new BasicNameValuePair(parameter.getName(), parameter.getValue()));
					putUpdateSettings.execute("http://tvapp.example/api/v2/user/");
					if(!userAchievements.birthdate.happened)
        			{
        				// Marks the achievement as happened before posting, so picking another
        				// date right away does not post it again.
        				userAchievements.birthdate.happened = true;
        				userAchievements.postAchievementsOnServer("birthdate",postAchiveCallback);
        			}
				}
				else
				{
					commonFunct.causeNoInternetDialog();
				}
			}
		}
	};
	
	/**
	 * Runs when an achievement post succeeds, with the points awarded. It refreshes achievements
	 * (whose callback calls updateSettings), adds the points to the stored rating and sends the
	 * sum, then shows a congratulation dialog. For example, a stored rating of "120" and 15 points
	 * sends rating=135; an empty rating counts as 0.
	 */
	OneIntCallback postAchiveCallback = new OneIntCallback()
	{
		MyDialogFragment myDialog;
		FragmentTransaction ft;

		@Override
		public void call(int point)
		{
			if (commonFunct.isConnectingToInternet())
			{
				
				userAchievements.getAchievementsFromServer(updateCallback);
				
				PutUpdateSettings putUpdateSettings = new PutUpdateSettings();
				String curRatingStr = userInfo.getRating();
				int curRating = 0;
				if(!curRatingStr.isEmpty()) curRating = Integer.parseInt(curRatingStr);
				putUpdateSettings.setParametr(new BasicNameValuePair("rating", "" + (point+curRating)));
				putUpdateSettings.execute("http://tvapp.example/api/v2/user/");
				
				ft = ((FragmentActivity) mContext).getSupportFragmentManager().beginTransaction();
				myDialog = new MyDialogFragment();
				
				String alertPhrase = mContext.getString(R.string.scoreYouGotInAlert) + " " + point + " " + mContext.getString(R.string.scoreInAlert) + " " + mContext.getString(R.string.ratingWord);
				myDialog.setDialogParameters(mContext,mContext.getString(R.string.yeahInAlert),alertPhrase, 3);
				myDialog.setStyleYellow();
				myDialog.show(ft, "dialog");
			}
			else
			{
				commonFunct.causeNoInternetDialog();
			}
		}
		
		public void error()
		{
			errorDialog();
		}
	};
	
	/**
	 * Shows the title and message of a newly awarded badge in a yellow dialog.
	 */
	TwoStringCallback newBadgeCallback = new TwoStringCallback()
	{

		FragmentTransaction ft;
		MyDialogFragment myDialog;
		
		@Override
		public void error()
		{
			errorDialog();
		}
		
		@Override
		public void call(String title, String message)
		{
			ft = ((FragmentActivity) mContext).getSupportFragmentManager().beginTransaction();
			myDialog = new MyDialogFragment();
			myDialog.setDialogParameters(mContext,title,message, 3);
			myDialog.setStyleYellow();
			myDialog.show(ft, "dialog");
			
		}
	};
	
	/**
	 * After achievements are reloaded, redraws the settings so earned badges disappear.
	 */
	MySimpleCallback updateCallback = new MySimpleCallback()
	{
		@Override
		public void error()
		{
			errorDialog();
		}

		@Override
		public void call()
		{
			updateSettings();
		}
	};
	
	/**
	 * Reloads PersonalData so getView sees the newest values. It requests badge 3 when the
	 * settings are complete and badge 4 when all three accounts are linked, then redraws every
	 * row.
	 */
	private void updateSettings()
	{
		userInfo = new PersonalData(mContext);
		if(userInfo.settingsIsFull())
		{
			userAchievements.postNewBadge(newBadgeCallback, 3);
		}
		if((!userInfo.getVK().isEmpty())&&(!userInfo.getFB().isEmpty())&&(!userInfo.getTW().isEmpty()))
		{
			userAchievements.postNewBadge(newBadgeCallback, 4);
		}
		myArrayAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Generic failure dialog, used for upload errors, decode errors and failing achievement or
	 * badge requests.
	 */
	private void errorDialog()
	{
		FragmentTransaction ft = ((FragmentActivity) mContext).getSupportFragmentManager().beginTransaction();
		MyDialogFragment myDialog = new MyDialogFragment();
		myDialog.setDialogParameters(mContext,mContext.getString(R.string.failInAlert),mContext.getString(R.string.ifErrorInAlert),3);
		myDialog.setStyleBlack();
		myDialog.show(ft, "dialog");
	}
	
	/**
	 * One-shot upload task: the caller adds pairs with setParametr, optionally sets a file with
	 * setFile, then calls execute with the target address. An AsyncTask runs only once, so each
	 * change creates a new instance.
	 */
	public class PutUpdateSettings extends AsyncTask<String, String, String>
	{
		

		private ParseJson parseJson;
		private List<NameValuePair> userParams = new ArrayList<NameValuePair>();
		/**
		 * An empty path means no file is attached.
		 */
		private String photoFilePath = "";

		public void setParametr(BasicNameValuePair param)
		{
			userParams.add(param);
		}

		public void setFile(String photoFilePath)
		{
			this.photoFilePath = photoFilePath;
		}

		@Override
		public void onPreExecute()
		{
			parseJson = new ParseJson();

		}

		@Override
		protected String doInBackground(String... strings)
		{

			// Sends the collected pairs, the optional file and the session id, and returns the
			// server JSON as text, or "" when no JSON came back.
			JSONObject jsonObject = parseJson.UpdateUserData(strings[0], userParams, photoFilePath, userInfo.getSessoinId());

			if (jsonObject == null)
				return "";
			else
				return jsonObject.toString();

		}

		@Override
		public void onPostExecute(String answer)
		{
			JSONObject servResponse;
			JSONObject response;
			String message;
			int status;
			
			try
			{
				// Expects an object with an int status and a response object. An empty or
				// malformed answer throws JSONException and ends in the catch below.
				servResponse = new JSONObject(answer);
				status = servResponse.getInt("status");
				response = servResponse.getJSONObject("response");
				
				switch(status)
				{
				case 200:
					
					// On success the whole answer is stored as personalData in the mysettings
					// preferences, replacing the previous copy.
					mSettings = mContext.getSharedPreferences("mysettings", Context.MODE_PRIVATE);
			    	SharedPreferences.Editor editor = mSettings.edit();
			    	editor.putString("personalData", answer);
			    	editor.apply();
					break;
				case 401:
					// getString and getFragmentManager need the fragment to be attached, so the
					// dialog is skipped if it has been detached.
					if (!isAdded())
						break; // the user has left the screen
					MyDialogFragment myDialog = new MyDialogFragment();
					// Type 1 with this fragment as target; dismissing it leads to the main screen
					// through DialogType1Dismiss.
					myDialog.setDialogParameters(mContext, getString(R.string.failInAlert), getString(R.string.AuthorizationError).toUpperCase(Locale.getDefault()), 1);
					myDialog.setStyleBlack();
					myDialog.setTargetFragment(curFragment, 0);
					myDialog.show(getFragmentManager(), "dialog");
					break;
				default:
					if (!isAdded())
						break; // the user has left the screen
					// Any other status shows the server's messages text after a generic prefix.
					message = response.getString("messages");
					myDialog = new MyDialogFragment();
					myDialog.setDialogParameters(mContext, getString(R.string.failInAlert), getString(R.string.strangeThings) + " \n" + message, 3);
					myDialog.setStyleBlack();
					myDialog.setTargetFragment(curFragment, 0);
					myDialog.show(getFragmentManager(), "dialog");
					break;
				}
				
			}
			catch (JSONException e)
			{
				e.printStackTrace();
				if (isAdded())
					errorDialog();
			}
			
		// Runs after every answer, success or failure, so the rows always reflect what
		// PersonalData holds now.
		updateSettings();
		}

	}
	
	

}
