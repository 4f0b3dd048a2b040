/*
 * Shows one quest task as a support-library fragment: it builds the screen from the task's type
 * string and sends the player's answer when the further button is pressed. onCreateView picks a
 * layout, wires the shared controls (exit, quest info, hint link), then switches on the type to
 * set up a text field, a list of options, image options, photo capture and sharing, or a QR
 * scanner fed by camera preview frames through zbar. The press handler turns the state those
 * handlers gathered (selectItem, graphicalMultipleQuestionAnswer, photoIsShared, typed text) into
 * a call to doAnswerOnTask or doOptionsOnTask. The overridden result callbacks then show dialogs,
 * and DialogType1Dismiss either announces when the next task opens or restarts the pager activity
 * with it. The camera is opened in onResume or by the scan button and released in onPause, gated
 * by barcodeScanned and isCameraQuest.
 */
package com.valsavio;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.hardware.Camera;
import android.hardware.Camera.PreviewCallback;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.androidquery.AQuery;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import net.sourceforge.zbar.Config;
import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.Symbol;
import net.sourceforge.zbar.SymbolSet;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One fragment instance serves one task; it is its own OnItemClickListener, so taps on the option
 * list of both list-based task types come to onItemClick below.
 */
public class QuestTask extends QuestsTaskAbstract implements AdapterView.OnItemClickListener{
	
    private static final String TAG = "QuestTask"; 
    static{ 
        // Runs once when the class is first initialised, so the native library is loaded before
        // any instance builds an ImageScanner.
        System.loadLibrary("iconv");  //connecting library 
    }
    
	/**
	 * Wraps the task JSON; every branch on task type in this class reads Type() from it.
	 */
	private CurrentTask currentTask;
	private View mView;
	private EditText userAnswerInQuestTask;
	private ScrollView description_ScrollView;
	private ArrayList<String> testItems;
	private ImageButton furtherButtonInQuestTask;
	private MyArrayAdapter myArrayAdapter;
	/**
	 * -1 means no row is picked. For MultipleChoiceQuestion it is the chosen row; for
	 * HierarchyQuestion it is the first row of a swap still waiting for its second tap.
	 */
	private int selectItem = -1;
	private JSONObject questData;
	private MyDialogFragment myDialog;
	private AQuery aq;
	private Display display;
	private final DisplayMetrics metricsB = new DisplayMetrics();
	private int span;
	private ScrollView scrollViewWithTestAnswers;
	private Fragment thisFragment;
	
	/**
	 * Stays -1 until one of the four images is tapped, then holds that image's index from 0 to 3.
	 */
	private int graphicalMultipleQuestionAnswer = -1;
	
	// Working with camera
	private Camera mCamera;
	/**
	 * While true, preview frames are not scanned. It starts true so that no task but QRQuestion
	 * ever scans; the QR setup and the scan button set it to false, and the first web link found
	 * sets it back to true.
	 */
	private boolean barcodeScanned = true;
	private CameraPreview mPreview;
	private FrameLayout qRScanerImageInQuestTask;
	private Image codeImage;
	private ImageScanner scanner;
	private WebView mWebView;
	private FrameLayout cornerCconteiner;
	/**
	 * Set only for QRQuestion, and cleared once an answer is sent or accepted, so that onResume
	 * stops reopening the camera. A wrong answer sets it again.
	 */
	private boolean isCameraQuest = false;
	
	//Working with Photo task
	private boolean presencePhoto = false;
	/**
	 * Set only when a share activity returns with a "result" extra; a PhotoQuestion answer is sent
	 * only once this is true.
	 */
	private boolean photoIsShared = false;
	/**
	 * Stays empty until the camera app reports success; the share buttons pass it on only when
	 * presencePhoto is set.
	 */
	private String userPhotoPath = "";
	
	/**
	 * Side of one square image cell: two cells per row with three gaps of span between and around
	 * them.
	 */
	private int cell_width;
	
	/**
	 * Builds CurrentTask before any view exists, so onCreateView can branch on the task type
	 * straight away.
	 */
	QuestTask(JSONObject task){
		currentTask = new CurrentTask(task);
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Инициализируем ссылку на фрагмент
		thisFragment = this;
		
		curActivity = getActivity();
		
		// Default layout for most task types; the photo, graphical multiple and guess word types
		// replace it with their own layouts just below.
		mView = inflater.inflate(R.layout.quest_task, null);

		if(currentTask.Type().equals("PhotoQuestion")){
			// Inflate the layout for this fragment
			mView = inflater.inflate(R.layout.quest_task_4, container, false);
		}
		
		if(currentTask.Type().equals("GraphicalMultipleQuestion")){
			// Inflate the layout for this fragment
			mView = inflater.inflate(R.layout.quest_task_8, container, false);
		}
		if(currentTask.Type().equals("GuessWordQuestion")){
			// Inflate the layout for this fragment
			mView = inflater.inflate(R.layout.quest_task_10, container, false); 
		}
		
		// Context used for dialogs, adapters and helpers; it comes from the container, so this
		// needs a non-null parent view.
		mContext = container.getContext(); 
		
		// Keeps the soft keyboard closed when the task opens, even on types that show the answer
		// field.
		curActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		commonFunct = new CommonFunctions(mContext);
		userInfo = new PersonalData(mContext);

		aq = new AQuery(mView);

		display = curActivity.getWindowManager().getDefaultDisplay();
		
		display.getMetrics(metricsB); 
		
		span = getResources().getDimensionPixelOffset(R.dimen.span_size_in_badges_frag);
		
		// Example: widthPixels 1080 and span 20 give (1080 - 60) / 2 = 510 pixels per cell.
		cell_width = (metricsB.widthPixels - span*3) / 2;
		
		ImageButton exitInQuestTask = (ImageButton) mView.findViewById(R.id.ExitInQuestTask);
		exitInQuestTask.setOnClickListener( new OnClickListener(){
			@Override
			public void onClick(View v) {
				// Leaves the task and slides back to the main screen page.
				commonFunct.GoToScreenSliderPage((FirstScreenSlidePagerActivity) getActivity(), "right", "mainScreen", 3, 2);
			}	
		});

		ImageButton questInfoInQuestTask = (ImageButton) mView.findViewById(R.id.QuestInfoInQuestTask);
		questInfoInQuestTask.setOnClickListener( new OnClickListener(){

			@Override
			public void onClick(View v) {
				// Opens quest info in a new single-page pager activity, tagged "fromTask" so that
				// screen knows it came from a task.
				Intent intent=new Intent(curActivity, FirstScreenSlidePagerActivity.class);
				Bundle b = new Bundle();
				b.putString("Screen", "questInfo");
				b.putInt("num_pages", 1);
				b.putInt("CurrentItem", 1);
				b.putString("type", "fromTask");
				intent.putExtras(b);
				curActivity.startActivity(intent);
				curActivity.overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
			}
			
		});
		
		TextView taskRatingInQuestTask = (TextView) mView.findViewById(R.id.TaskRatingInQuestTask);
		taskRatingInQuestTask.setTypeface(commonFunct.customTypeFace1);
		taskRatingInQuestTask.setText(userInfo.getUserRatingInQuest()+"");
		
		TextView titleInQuestTask = (TextView) mView.findViewById(R.id.TitleInQuestTask);
		titleInQuestTask.setTypeface(commonFunct.customTypeFace1);
		
		userAnswerInQuestTask = (EditText) mView.findViewById(R.id.UserAnswerInQuestTask);
		userAnswerInQuestTask.setTypeface(commonFunct.customTypeFace1);
		
		userAnswerInQuestTask.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);		
		
		description_ScrollView = (ScrollView) mView.findViewById(R.id.Description_ScrollView);
		
		// The description height is known only after the first layout pass, so the cap is applied
		// from a global layout listener.
		ViewTreeObserver vto = mView.getViewTreeObserver(); 
		vto.addOnGlobalLayoutListener(new OnGlobalLayoutListener() { 
		    @Override 
		    public void onGlobalLayout() { 
		    	// Caps the description box at 300 pixels by editing its layout params; the
		    	// listener removes itself so this runs only on the first layout.
		    	if( description_ScrollView.getHeight() > 300){
					RelativeLayout.LayoutParams descriptionParams = (RelativeLayout.LayoutParams) description_ScrollView.getLayoutParams();
					descriptionParams.height = 300;
		    	}
		        Log.d("TEST", "Height = "+description_ScrollView.getHeight()+" Width = "+description_ScrollView.getWidth()); 
		        // Ensure you call it only once :
		        ViewTreeObserver obs =mView.getViewTreeObserver();
		        obs.removeGlobalOnLayoutListener(this);
		    } 
		});
		
		
		TextView descriptionInQuestTask = (TextView) mView.findViewById(R.id.DescriptionInQuestTask);
		descriptionInQuestTask.setTypeface(commonFunct.customTypeFace2);
		
		furtherButtonInQuestTask = (ImageButton) mView.findViewById(R.id.FurtherButtonInQuestTask);

		String description = currentTask.Description();		
		// A hint equal to the text "null" or empty counts as no hint, and the description is shown
		// plain with no link.
		if(currentTask.Hint().equals("null") || currentTask.Hint().equals("")){
			 descriptionInQuestTask.setText(description);
		}
		else{
			description += " "+getString(R.string.hintTextInQuestTask);
			// The clickable span covers the hint label at the end of the parsed text. It is counted
			// from the end, because markup and entities make the parsed description shorter.
			Spanned parsedDescription = Html.fromHtml(description);
			// Example: if the parsed text is 120 characters and the hint label is 10, the span
			// covers characters 110 to 120.
			int start = parsedDescription.length() - getString(R.string.hintTextInQuestTask).length();

			SpannableString mySpannable = new SpannableString(parsedDescription);

			ClickableSpan clickableSpan = new ClickableSpan() {
				   @Override
				   public void onClick(View textView) {
						final ImageView almostBlureBackgraund = (ImageView) mView.findViewById(R.id.AlmostBlureBackgraund);
						final ImageView almostBlureHintImage = (ImageView) mView.findViewById(R.id.AlmostBlureHintImage);
						// The hint value is handed to AQuery as an image source; tapping the shown
						// image hides it and its dimmed background again.
						aq.id(almostBlureHintImage).image(currentTask.Hint()); 
						almostBlureHintImage.setVisibility(View.VISIBLE);
						almostBlureBackgraund.setVisibility(View.VISIBLE);
						almostBlureHintImage.setOnClickListener(new OnClickListener(){
							@Override
							public void onClick(View v) {
								almostBlureHintImage.setVisibility(View.GONE);
								almostBlureBackgraund.setVisibility(View.GONE);
							}
						});
				   }
			};

			mySpannable.setSpan(clickableSpan, start, mySpannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			descriptionInQuestTask.setText(mySpannable);
			descriptionInQuestTask.setMovementMethod(LinkMovementMethod.getInstance());
			// The link colour is parsed from a string resource, so that resource must hold a
			// colour string Color.parseColor accepts.
			descriptionInQuestTask.setLinkTextColor(Color.parseColor(getString(R.string.yellow2x2)));
		}
		
		scrollViewWithTestAnswers = (ScrollView) mView.findViewById(R.id.ScrollViewWithTestAnswers);
		
		// Set appearance of the fragment
		switch (currentTask.Type()) {
			case "TextQuestion":{
				userAnswerInQuestTask.setVisibility(View.VISIBLE);
				titleInQuestTask.setText(R.string.answerType1);
				break;
			}
			case "MultipleChoiceQuestion":{	

				titleInQuestTask.setText(R.string.answerType2);	
				
				// Exactly four options are read, indices 0 to 3, whatever the task holds.
				testItems = new ArrayList<String>();
				
				// Read the options and save them
				for(int i=0; i<4; i++){				
					testItems.add(currentTask.Option(i));
				}
				
				// Create an adapter to describe how the items are displayed
				myArrayAdapter = new MyArrayAdapter(mContext, R.layout.quest_task_test_list_item, testItems);				

				// Apply the adapter to the ListView
				ListView listView = (ListView) mView.findViewById(R.id.ListViewInTestTask);
				listView.setAdapter(myArrayAdapter);		
			    listView.setOnItemClickListener(this);
			    listView.setVisibility(View.VISIBLE);
	            
				break;
			}
			case "HierarchyQuestion":{
				titleInQuestTask.setText(R.string.answerType3);	
				
				testItems = new ArrayList<String>();
				
				// Read the options and save them
				for(int i=0; i<4; i++){
					testItems.add(currentTask.Option(i));
				}
				
				// Create an adapter to describe how the items are displayed
				myArrayAdapter = new MyArrayAdapter(mContext, R.layout.quest_task_test_list_item, testItems);

				// Apply the adapter to the ListView
				ListView listView = (ListView) mView.findViewById(R.id.ListViewInTestTask);
				listView.setAdapter(myArrayAdapter);
				listView.setOnItemClickListener(this);
				listView.setVisibility(View.VISIBLE);
	            
				break;
			}
			case "PhotoQuestion":{
				
				titleInQuestTask.setText(R.string.answerType4);	
				
				ImageView userPhotoInQuestTask = (ImageView) mView.findViewById(R.id.UserPhotoInQuestTask);
				// The taken photo gets half the screen height.
				userPhotoInQuestTask.getLayoutParams().height = metricsB.heightPixels / 2;
				
				ImageButton shareInVK = (ImageButton) mView.findViewById(R.id.ShareInVK);
				shareInVK.setOnClickListener( new OnClickListener(){
					@Override
					public void onClick(final View v) {
						// With a photo present, the button is made unclickable for one second so a
						// double tap cannot start two share activities; without one, a dialog says
						// there is no photo yet.
						if(presencePhoto){
							v.setClickable(false);
	                    	new Handler().postDelayed(new Runnable() {
	                    		@Override
	                    		public void run() {
	                    			v.setClickable(true);
	                    		}
	                    	}, 1000);
							
							Intent intent=new Intent(curActivity, LoginInVK.class);
							intent.putExtra("userPhotoPath", userPhotoPath);
							intent.putExtra("typeRequest", "sharePhoto");
							// Request code 2 here; the next two share buttons both use 3.
							// onActivityResult handles 2, 3 and 44 the same way, so the code only
							// has to reach that shared case.
							startActivityForResult(intent,2); 
						}
						else{
							myDialog = new MyDialogFragment();
							myDialog.setDialogParameters(mContext, getString(R.string.failInAlert), getString(R.string.noPhotoinAlert), 3);
							myDialog.setStyleBlack();
							myDialog.setColorInOutsideBackground("#000000");
							myDialog.setTargetFragment(thisFragment, 0);
							myDialog.show(getFragmentManager(), "dialog"); 
						}
					}
					
				});
				
				ImageButton shareInFB = (ImageButton) mView.findViewById(R.id.ShareInFB);
				shareInFB.setOnClickListener( new OnClickListener(){

					@Override
					public void onClick(final View v) {
						if(presencePhoto){
							v.setClickable(false);
	                    	new Handler().postDelayed(new Runnable() {
	                    		@Override
	                    		public void run() {
	                    			v.setClickable(true);
	                    		}
	                    	}, 1000);
							
							Intent intent=new Intent(curActivity, LoginInFB.class);
							intent.putExtra("userPhotoPath", userPhotoPath);
							intent.putExtra("typeRequest", "sharePhoto");					
							startActivityForResult(intent,3);  
						}
						else{
							myDialog = new MyDialogFragment();
							myDialog.setDialogParameters(mContext, getString(R.string.failInAlert), getString(R.string.noPhotoinAlert), 3);
							myDialog.setStyleBlack();
							myDialog.setColorInOutsideBackground("#000000");
							myDialog.setTargetFragment(thisFragment, 0);
							myDialog.show(getFragmentManager(), "dialog");
						}
					}
					
				});
				
				ImageButton shareInTW = (ImageButton) mView.findViewById(R.id.ShareInTW);
				shareInTW.setOnClickListener( new OnClickListener(){
					
					@Override
					public void onClick(final View v) {
						if(presencePhoto){
							v.setClickable(false);
	                    	new Handler().postDelayed(new Runnable() {
	                    		@Override
	                    		public void run() {
	                    			v.setClickable(true);
	                    		}
	                    	}, 1000);
							
							Intent intent=new Intent(curActivity, LoginInTW.class);
							intent.putExtra("userPhotoPath", userPhotoPath);
							intent.putExtra("typeRequest", "sharePhoto");					
							startActivityForResult(intent,3);  
						}
						else{
							myDialog = new MyDialogFragment();
							myDialog.setDialogParameters(mContext, getString(R.string.failInAlert), getString(R.string.noPhotoinAlert), 3);
							myDialog.setStyleBlack();
							myDialog.setColorInOutsideBackground("#000000");
							myDialog.setTargetFragment(thisFragment, 0);
							myDialog.show(getFragmentManager(), "dialog");
						}
					}
					
				});
				
				ImageButton makePhotoInQuestTask = (ImageButton) mView.findViewById(R.id.MakePhotoInQuestTask);
				makePhotoInQuestTask.setOnClickListener( new OnClickListener(){

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        try {
                                // The camera app is told to write to sharePhoto.jpg in the
                                // external storage root; onActivityResult rebuilds the same path
                                // to read it back.
                                String f = "sharePhoto.jpg";
                                intent.putExtra( MediaStore.EXTRA_OUTPUT, Uri.fromFile( new File(Environment.getExternalStorageDirectory(),f) ) );
                                startActivityForResult( intent, 1 );
                        } catch ( Exception e ) {
                                Log.v(TAG, "Can't create file to take picture!");   
                			myDialog = new MyDialogFragment();
                        	myDialog.setDialogParameters(mContext, getString(R.string.failInAlert), getString(R.string.ifErrorInAlert), 3);
                        	myDialog.setStyleYellow();
                			myDialog.setColorInOutsideBackground("#000000");
                        	myDialog.setTargetFragment(thisFragment, 0);
                        	myDialog.show(getFragmentManager(), "dialog");
                        }
					}
					
				});
				
				// A warning dialog is shown as soon as a photo task opens, before the player does
				// anything.
				myDialog = new MyDialogFragment();
	        	myDialog.setDialogParameters(mContext, getString(R.string.yeahInAlert), getString(R.string.warningPhotoQuestInAlert), 3);
	        	myDialog.setStyleYellow();
				myDialog.setColorInOutsideBackground("#000000");
	        	myDialog.setTargetFragment(this, 0);
	        	myDialog.show(getFragmentManager(), "dialog");
				
				// Posted so the scroll runs after layout, when getBottom returns a real value and
				// the view ends scrolled to its bottom.
				scrollViewWithTestAnswers.post(new Runnable() {            
				    @Override
				    public void run() {
				    	scrollViewWithTestAnswers.scrollTo(0, scrollViewWithTestAnswers.getBottom());
				    }
				});
				break;
			}
			case "QRQuestion":{
				isCameraQuest = true;
				// Arms frame scanning; together with isCameraQuest this lets onResume open the
				// camera once the fragment is resumed.
				barcodeScanned = false;
				qRScanerImageInQuestTask = (FrameLayout) mView.findViewById(R.id.QRScanerImageInQuestTask);
				
				// Square scan frame; example: width 1080 and span 20 give 1080 - 100 = 980 pixels
				// per side.
				qRScanerImageInQuestTask.getLayoutParams().height = metricsB.widthPixels - span*5;
				qRScanerImageInQuestTask.getLayoutParams().width = metricsB.widthPixels - span*5;
				qRScanerImageInQuestTask.setVisibility(View.VISIBLE);
				
				cornerCconteiner = (FrameLayout) mView.findViewById(R.id.corner_conteiner);				
				
				cornerCconteiner.getLayoutParams().height = metricsB.widthPixels - span*5;
				cornerCconteiner.getLayoutParams().width = metricsB.widthPixels - span*5;
				cornerCconteiner.setVisibility(View.VISIBLE);
				
				// Places the far corner images; example: width 1080 and span 20 give 810 - 120 =
				// 690, and each corner is 1080 / 4 = 270 pixels square.
				int rightIndent = metricsB.widthPixels*3/4 - span*6;
				int topIndent = metricsB.widthPixels*3/4 - span*6; 
				
				cornerCconteiner.addView(addCorner(R.drawable.qr1, new Point(span, span)));
				cornerCconteiner.addView(addCorner(R.drawable.qr2, new Point(rightIndent, span)));
				cornerCconteiner.addView(addCorner(R.drawable.qr3, new Point(span, topIndent)));
				cornerCconteiner.addView(addCorner(R.drawable.qr4, new Point(rightIndent, topIndent)));
				mWebView = (WebView) mView.findViewById(R.id.WebViewInQuestTask);
							
				// Instance barcode scanner
				scanner = new ImageScanner();
				// Density 3 makes zbar scan every third pixel line in each direction, trading
				// accuracy for speed.
				scanner.setConfig(0, Config.X_DENSITY, 3);
				scanner.setConfig(0, Config.Y_DENSITY, 3);
	
				ImageButton qRScanerButtonInQuestTask = (ImageButton) mView.findViewById(R.id.QRScanerButtonInQuestTask);
				qRScanerButtonInQuestTask.setOnClickListener( new OnClickListener( ){

					@Override
					public void onClick(View v) {
						// Re-arms scanning and reopens the camera if a pause released it. If a
						// scanned page is showing, it is cleared and the camera frame is shown again.
						barcodeScanned = false;						
						if(mCamera == null)
							resumeCamera();
						if(mWebView.getVisibility() == View.VISIBLE){
							mWebView.setVisibility(View.GONE);
							// Loading a blank page drops the scanned page before the camera frame
							// is shown again.
							mWebView.loadUrl("about:blank"); 
							cornerCconteiner.setVisibility(View.VISIBLE);
							qRScanerImageInQuestTask.setVisibility(View.VISIBLE);
						}
					}
					
				});
				qRScanerButtonInQuestTask.setVisibility(View.VISIBLE);				
				userAnswerInQuestTask.setVisibility(View.VISIBLE);
				titleInQuestTask.setText(R.string.answerType5);
				scrollViewWithTestAnswers.post(new Runnable() {            
				    @Override
				    public void run() {
				    	scrollViewWithTestAnswers.scrollTo(0, scrollViewWithTestAnswers.getBottom());
				    }
				});
				break;
			}
			case "GeoQuestion":{
				
				titleInQuestTask.setText(R.string.answerType6);	
				break;
			}
			case "GraphicalQuestion":{
				userAnswerInQuestTask.setVisibility(View.VISIBLE);
				
				ImageView bigImageInQuestTask = (ImageView) mView.findViewById(R.id.BigImageInQuestTask);
				aq.id(bigImageInQuestTask).image(currentTask.Image()); 
				bigImageInQuestTask.getLayoutParams().height = metricsB.widthPixels - span*5;
				bigImageInQuestTask.getLayoutParams().width = metricsB.widthPixels - span*5;
				
				bigImageInQuestTask.setVisibility(View.VISIBLE);
				
				titleInQuestTask.setText(R.string.answerType7); 
			
				break;
			}
			case "GraphicalMultipleQuestion":{
							
				setGraphicalMultipleQuestion(0, R.id.ImageViewOption1);	
				setGraphicalMultipleQuestion(1, R.id.ImageViewOption2);	
				setGraphicalMultipleQuestion(2, R.id.ImageViewOption3);	
				setGraphicalMultipleQuestion(3, R.id.ImageViewOption4);
				
				titleInQuestTask.setText(R.string.answerType8);
				break;
			}
			case "QuoteQuestion":{
				userAnswerInQuestTask.setVisibility(View.VISIBLE); 
				titleInQuestTask.setText(R.string.answerType9);
				break;
			}
			case "GuessWordQuestion":{
				userAnswerInQuestTask.setVisibility(View.VISIBLE);
				
				setGuessWordQuestion(0, R.id.ImageViewOption1);	
				setGuessWordQuestion(1, R.id.ImageViewOption2);	
				setGuessWordQuestion(2, R.id.ImageViewOption3);	
				setGuessWordQuestion(3, R.id.ImageViewOption4);
				
				titleInQuestTask.setText(R.string.answerType10);
				break;
			}
		} 

		// Working with ok button
		furtherButtonInQuestTask.setOnClickListener( new OnClickListener( ){

			@Override
			public void onClick(View v) {
				// The button is made unclickable before any answer is sent; only the PhotoQuestion
				// failure branch below makes it clickable again here, while every other branch
				// passes the view on to the answer call.
				v.setClickable(false);
				switch (currentTask.Type()) {
				case "TextQuestion":{
					doAnswerOnTask(currentTask.ID(), userAnswerInQuestTask.getText().toString(), v);
					break;
				}
				case "MultipleChoiceQuestion":{
					
					// With no option picked, an empty answer is sent rather than nothing.
					if(selectItem >= 0)
						doAnswerOnTask(currentTask.ID(), currentTask.Option(selectItem), v);
					else
						doAnswerOnTask(currentTask.ID(), "", v);
					
					break;
				}
				case "HierarchyQuestion":{
					// Sends the four items in their current order, after any swaps made in
					// onItemClick.
					doOptionsOnTask(currentTask.ID(), v, testItems.get(0), testItems.get(1), testItems.get(2), testItems.get(3));
					break;
				}
				case "PhotoQuestion":{
					// The answer text is empty because having shared the photo is what counts;
					// without a share, a wrong-answer dialog is shown instead.
					if(photoIsShared)
						doAnswerOnTask(currentTask.ID(), "", v);
					else{
						myDialog = new MyDialogFragment();
		    			myDialog.setDialogParameters(mContext, getString(R.string.failInAlert), getString(R.string.wrongAnswerInAlert), 3);
		    			myDialog.setStyleBlack();
		    			myDialog.setColorInOutsideBackground("#000000");
		    			myDialog.setTargetFragment(thisFragment, 0);
		    			myDialog.show(getFragmentManager(), "dialog");
		    			v.setClickable(true);
					}
					break;
				}
				case "QRQuestion":{
					// Cleared first so that a later onResume does not reopen the camera for a task
					// already answered. doIfIncorrectAnswer sets it again.
					isCameraQuest = false;
					doAnswerOnTask(currentTask.ID(), userAnswerInQuestTask.getText().toString(), v);
					break;
				}
				case "GraphicalQuestion":{
					doAnswerOnTask(currentTask.ID(), userAnswerInQuestTask.getText().toString(), v);
					break;
				}
				case "GraphicalMultipleQuestion":{
					// Example: tapping the third image sends "2"; with no image tapped the value
					// is still -1, and an empty answer is sent.
					switch (graphicalMultipleQuestionAnswer) {
					case 0: case 1: case 2: case 3:{
						doAnswerOnTask(currentTask.ID(), "" + graphicalMultipleQuestionAnswer, v);
						break;
					}
					default:
						doAnswerOnTask(currentTask.ID(), "", v);
						break;
					}
					break;
				}
				case "QuoteQuestion":{
					doAnswerOnTask(currentTask.ID(), userAnswerInQuestTask.getText().toString(), v);
					break;
				}
				case "GuessWordQuestion":{
					doAnswerOnTask(currentTask.ID(), userAnswerInQuestTask.getText().toString(), v);
					break;
				}
				
				}
			}
			
		});
		return mView;
	}
	
	/**
	 * Makes one corner image, a quarter of the screen width square, placed by absolute x and y
	 * inside the frame container.
	 */
	private ImageView addCorner(int resourseId, Point cornerIndent){
		ImageView corner = new ImageView(mContext);
		corner.setImageResource(resourseId);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(metricsB.widthPixels / 4, metricsB.widthPixels / 4);
		corner.setLayoutParams(lp);
		corner.setX(cornerIndent.x);
		corner.setY(cornerIndent.y);
		return corner;
	}
	
	/**
	 * Guess word images are only loaded and sized as cells; they get no click handler, since the
	 * answer is typed.
	 */
	private void setGuessWordQuestion(final int num, int id){
		final ImageView currImageViewOption = (ImageView) mView.findViewById(id);
		aq.id(currImageViewOption).image(currentTask.Option(num));
		currImageViewOption.getLayoutParams().height = cell_width;
		currImageViewOption.getLayoutParams().width = cell_width;
	}
	
	/**
	 * Loads option num into its circular image and sizes it as a cell. A tap clears focus on all
	 * four images, focuses the tapped one and records num as the answer.
	 */
	private void setGraphicalMultipleQuestion(final int num, int id){
    	final CircularImageView currImageViewOption = (CircularImageView) mView.findViewById(id);
    	aq.id(currImageViewOption).image(currentTask.Option(num));
    	currImageViewOption.getLayoutParams().height = cell_width;
		currImageViewOption.getLayoutParams().width = cell_width;
    	currImageViewOption.setOnClickListener( new OnClickListener(){
    		@Override
    		public void onClick(View v) {				
    			final CircularImageView imageViewOption1 = (CircularImageView) mView.findViewById(R.id.ImageViewOption1);
    			final CircularImageView imageViewOption2 = (CircularImageView) mView.findViewById(R.id.ImageViewOption2);
    			final CircularImageView imageViewOption3 = (CircularImageView) mView.findViewById(R.id.ImageViewOption3);
    			final CircularImageView imageViewOption4 = (CircularImageView) mView.findViewById(R.id.ImageViewOption4);
    			
    			imageViewOption1.removeFocus();
    			imageViewOption2.removeFocus();
    			imageViewOption3.removeFocus();
    			imageViewOption4.removeFocus();
    			
    			currImageViewOption.addFocus();
    			
    			graphicalMultipleQuestionAnswer = num;
    		}
    	});
	}

	@Override
    public void onResume() {
        super.onResume();
        // Opens the camera only for a QR task not yet scanned or answered while no camera is held;
        // in every other case it releases, which does nothing when no camera is open.
        if(!barcodeScanned && isCameraQuest && mCamera == null)
        	resumeCamera();
        else
        	releaseCamera();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Releasing on every pause frees the camera for other apps; onResume or the scan button
        // opens it again.
        releaseCamera();
    }

    private void releaseCamera(){
        // The preview callback is cleared before stopping and releasing so no frame arrives for a
        // released camera; mCamera is nulled so the null checks elsewhere reopen it.
        if (mCamera != null){
            mCamera.cancelAutoFocus();
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
        	mCamera.release();
            mCamera = null;
        }
    }
    private void resumeCamera(){

    	// getCameraInstance returns null when the camera cannot be opened; the preview view is
    	// still built and added, but codeImage is only made when a camera was opened.
    	mCamera = getCameraInstance();
    	
        mPreview = new CameraPreview(mContext, mCamera, previewCb);
    	
        // Old preview views are removed first, so each reopen leaves just one preview in the
        // frame.
        qRScanerImageInQuestTask.removeAllViews();
		qRScanerImageInQuestTask.addView(mPreview);
		
  		if(mCamera != null){
  			Camera.Parameters parameters = mCamera.getParameters();
  			Camera.Size size = parameters.getPreviewSize();
	        // The zbar image is sized to the camera's preview size so each frame's data can be
	        // placed into it without resizing.
	        codeImage = new Image(size.width, size.height, "Y800");
	        mPreview.refreshDrawableState();
	    }  		
    }

    /**
     * Scans each preview frame while barcodeScanned is false. A symbol whose data is an http or
     * https link is opened in the web view, the camera frame is hidden and scanning stops; any
     * other symbol is ignored and scanning goes on.
     */
    PreviewCallback previewCb = new PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
        	if(!barcodeScanned){
	            codeImage.setData(data);
	            int result = scanner.scanImage(codeImage);
	
	            // A non-zero result means zbar found at least one symbol in this frame.
	            if (result != 0) {
	                SymbolSet syms = scanner.getResults();
	                for (Symbol sym : syms) {
						String lastScannedCode = sym.getData();
						if (lastScannedCode != null && isWebUrl(lastScannedCode)) {
							mWebView.getLayoutParams().height = metricsB.widthPixels - span*5;
							mWebView.getLayoutParams().width = metricsB.widthPixels - span*5;
							mWebView.setWebViewClient(new MyWebViewClient());
							mWebView.getSettings().setJavaScriptEnabled(true);
							mWebView.loadUrl(lastScannedCode);
							mWebView.setVisibility(View.VISIBLE);
							cornerCconteiner.setVisibility(View.GONE);
							qRScanerImageInQuestTask.setVisibility(View.GONE);
							barcodeScanned = true;
						}
	                }
	            }
        	}
            // The data array is handed back to the camera for every frame, scanned or not.
            camera.addCallbackBuffer(data);
        }
    };
    
    /**
     * Keeps link taps inside the web view: returning true means the view never navigates by
     * itself, and only http and https links are loaded, so any other scheme is dropped.
     */
    private class MyWebViewClient extends WebViewClient {
        @Override  
        public boolean shouldOverrideUrlLoading(WebView view, String url) { 
         if (isWebUrl(url))
        	 view.loadUrl(url); 
         return true; 
        } 
    } 
    
    private static boolean isWebUrl(String url) {
    	String scheme = Uri.parse(url).getScheme();
    	return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }
    
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
		// MultipleChoiceQuestion just records the tapped row. HierarchyQuestion works in pairs:
		// the first tap marks a row and the second swaps the two rows and clears the mark.
		switch (currentTask.Type()) {
			case "MultipleChoiceQuestion":{
				selectItem = position;
				break;
			}
			case "HierarchyQuestion":{
				// Example: tapping row 0 then row 2 swaps those items; tapping the same row twice
				// swaps it with itself, which only clears the mark.
				if(selectItem > -1){
					String toMove = testItems.get(selectItem);
					testItems.set(selectItem, testItems.get(position));
					testItems.set(position, toMove);
					selectItem = -1;
				}
				else
					selectItem = position;		
				break;
			}
		}
		// The adapter shares testItems, so redrawing shows both the new highlight and any swapped
		// order.
		myArrayAdapter.notifyDataSetChanged();
	}

	
	@Override
	public void onActivityResult ( int requestCode, int resultCode, Intent data ) {
			
		super.onActivityResult( requestCode, resultCode, data );
		
            switch (requestCode){
                // If the user took a picture, show it
                case 1:
                	// Request code 1 is the camera app; the photo is only loaded and the share
                	// buttons enabled when it reports success.
                	if(resultCode == Activity.RESULT_OK){
            			presencePhoto = true;
                		userPhotoPath = Environment.getExternalStorageDirectory() + "/"  + "sharePhoto" + ".jpg";
                		ImageView userPhotoInQuestTask = (ImageView) mView.findViewById(R.id.UserPhotoInQuestTask);
                		userPhotoInQuestTask.setImageBitmap(commonFunct.getImageFromResourse(userPhotoPath, 100));
                		userPhotoInQuestTask.setVisibility(View.VISIBLE);
                	}
                    break;
                case 44:
                case 2:
                case 3:
            		
                	// For the share request codes, a missing intent or missing "result" extra
                	// shows an error dialog; only a returned "result" extra marks the photo as
                	// shared.
                	if(data == null || !data.hasExtra("result")){
                		// This error dialog goes through the activity's fragment manager and has
                		// no target fragment.
                		FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();

                		MyDialogFragment myDialog = new MyDialogFragment();
        	        	myDialog.setDialogParameters(mContext, mContext.getString(R.string.failInAlert), mContext.getString(R.string.ifErrorInAlert), 3);
        	        	myDialog.setStyleBlack();
        	  			myDialog.setColorInOutsideBackground("#000000");
        	        	myDialog.show(ft, "dialog");

                	}else if(data.hasExtra("result"))
                		photoIsShared = true;
                	
                	break;
            }
			
    }
	
	/** Check if this device has a camera */
		private boolean checkCameraHardware(Context context) {
		    if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)){
		        // this device has a camera
		        return true;
		    } else {
		        // no camera on this device
		        return false;
		    }
		}

		/** A safe way to get an instance of the Camera object. */
		public static Camera getCameraInstance(){
		    // The attempt is wrapped so an unavailable camera gives null instead of an exception;
		    // callers check mCamera for null before use.
		    Camera c = null;
		    try {
		        c = Camera.open(); // attempt to get a Camera instance
		    }
		    catch (Exception e){
		        // Camera is not available (in use or does not exist)
		    }
		    return c; // returns null if camera is unavailable
		}		
 
		@Override
		public void doIfCorrectAnswer(JSONObject data){
			
			TextView taskRatingInQuestTask = (TextView) mView.findViewById(R.id.TaskRatingInQuestTask);
			taskRatingInQuestTask.setTypeface(commonFunct.customTypeFace1);
			try {
				// Example: a stored quest rating of 40 and a task rating of 10 show 50. The stored
				// value is only raised later, in DialogType1Dismiss.
				int newQuestRating = userInfo.getUserRatingInQuest() + data.getInt("rating");
				taskRatingInQuestTask.setText(newQuestRating +"");
				
				UserAchievements userAchievements =  new UserAchievements(mContext);				
				// Points from newly met achievements are added to the task rating in the single
				// addUserRating call.
				int raiting = userAchievements.checkAllAchievements();
				userInfo.addUserRating(null, (data.getInt("rating") + raiting), thisFragment);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			
			if(isCameraQuest)
				isCameraQuest  = false;
			hideSoftKeyboard((Activity) mContext, userAnswerInQuestTask);
			// Kept for DialogType1Dismiss, which reads "rating" and "next_task" from it.
			questData = data;
			MyDialogFragment myDialog = new MyDialogFragment();
			try {
				myDialog.setDialogParameters(mContext, getString(R.string.yeahInAlert), commonFunct.BuildScoreMessage(data.getInt("rating")) + "\n" + getString(R.string.nextQuestTaskInAlert), 1);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			myDialog.setStyleYellow();
  			myDialog.setColorInOutsideBackground("#000000");
			myDialog.setTargetFragment(this, 0);
			myDialog.show(getFragmentManager(), "dialog");
		}

		@Override
		public void doIfIncorrectAnswer(){
			// The QR task is still unsolved, so onResume opens its camera again.
			if(currentTask.Type().equals("QRQuestion"))
				isCameraQuest = true;
			hideSoftKeyboard((Activity) mContext, userAnswerInQuestTask);
			MyDialogFragment myDialog = new MyDialogFragment();
			myDialog.setDialogParameters(mContext, getString(R.string.failInAlert), getString(R.string.wrongAnswerInAlert), 3);
			myDialog.setStyleBlack();
  			myDialog.setColorInOutsideBackground("#000000");
			myDialog.setTargetFragment(this, 0);
			myDialog.show(getFragmentManager(), "dialog");
		}
		
		@Override
		public void DialogType1Dismiss(){
			long timeDiff = 0;
			JSONObject nextTask = null;
			try {	
				// The stored quest rating is raised here, once the success dialog is dismissed, by
				// the same rating shown earlier.
				userInfo.setUserRatingInQuest(userInfo.getUserRatingInQuest() + questData.getInt("rating"));
				nextTask = questData.getJSONObject("next_task");
			} catch (JSONException e1) {
				e1.printStackTrace(); 
			}
			Calendar currDate = Calendar.getInstance(); 
			Calendar questStartTime = Calendar.getInstance();
			// Parses a timestamp with milliseconds and a numeric zone offset such as +0300 after
			// the seconds.
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", new Locale("ru"));
			try {
				questStartTime.setTime(format.parse(nextTask.getString("starts_at")));
				timeDiff = questStartTime.getTimeInMillis() - currDate.getTimeInMillis();
			} catch (ParseException | JSONException e) {
				e.printStackTrace();
			} 
			// A positive difference means the next task opens later, so a dialog shows its start
			// time. Zero or less, including when parsing failed and timeDiff stayed 0, opens the
			// next task at once.
			if(timeDiff > 0){

				MyDialogFragment myDialog = new MyDialogFragment();
				// The start time is shown as day, full month name in the Russian locale, and time,
				// then upper-cased.
				SimpleDateFormat start_date = new SimpleDateFormat("dd MMMM, HH:mm", new Locale("ru"));
				myDialog.setDialogParameters(mContext, getString(R.string.toBeContinuedInAlert), getString(R.string.nextTaskAppearInAlert) + "\n" + start_date.format(questStartTime.getTime()).toUpperCase(Locale.getDefault()), 2);           
				myDialog.setStyleYellow();
				myDialog.setColorInOutsideBackground("#000000");
				myDialog.setTargetFragment(this, 0);
				myDialog.show(getFragmentManager(), "dialog");			
			}
			else{
				// Starts a fresh three-page pager activity on page 2 carrying the next task's
				// JSON, and finishes the current one so back does not return to the solved task.
				Activity thisAct = (FirstScreenSlidePagerActivity) getActivity();
				Intent intent=new Intent(thisAct, FirstScreenSlidePagerActivity.class);
				Bundle b = new Bundle();
				b.putString("Screen", "questTask");
				b.putInt("num_pages", 3);
				b.putInt("CurrentItem", 2);
				b.putString("task", nextTask.toString()); 
				intent.putExtras(b);
				thisAct.startActivity(intent);
				thisAct.finish();
				thisAct.overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
			}
		}
		
		@Override
		public void DialogType2Dismiss(){
			// Closing the "to be continued" or quest-finished dialog slides back to the main
			// screen page.
			commonFunct.GoToScreenSliderPage((FirstScreenSlidePagerActivity) getActivity(), "left", "mainScreen", 3, 2);
		}
		
		@Override
		public void questIsOver(int rating){
			// Adds the final rating plus any achievement points in one call, then shows the
			// quest-finished dialog.
			hideSoftKeyboard((Activity) mContext, userAnswerInQuestTask);
			
			UserAchievements userAchievements =  new UserAchievements(mContext);
			int userRating = userAchievements.checkAllAchievements(); 
			userInfo.addUserRating(null, userRating + rating, thisFragment);
			
			MyDialogFragment myDialog = new MyDialogFragment();
       		myDialog.setDialogParameters(mContext, getString(R.string.yeahInAlert), getString(R.string.questIsFinished), 2);
       		myDialog.setStyleYellow();
      		myDialog.setColorInOutsideBackground("#000000");
       		myDialog.setTargetFragment(this, 0);
       		myDialog.show(getFragmentManager(), "dialog");
		}
		

	/**
	 * Shows the option rows as upper-case text. It holds the same testItems list the fragment
	 * swaps, and reads the fragment's selectItem and task type to style each row.
	 */
	public class MyArrayAdapter extends ArrayAdapter<String>{

		ArrayList<String> itemsNames;
		Context context; 
		int layoutResourceId;    
		
		public MyArrayAdapter(Context context,int resource, ArrayList<String> itemName) {
			super(context, resource, itemName);
			
			itemsNames = itemName;
			this.context = context;
			layoutResourceId    = resource;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder = null;
			View rowView = convertView;

			// Rows are inflated once; their child views are cached in a ViewHolder stored as the
			// tag and reused when the list recycles the row.
			if(rowView == null){

				LayoutInflater inflater = ((Activity)context).getLayoutInflater();
				rowView = inflater.inflate(layoutResourceId, parent, false);

				holder = new ViewHolder();

				holder.imageInTestRow = (ImageView) rowView.findViewById(R.id.SelectIimageInTest);
				holder.textIntestRow = (TextView) rowView.findViewById(R.id.SelectTextInTest);				
		        
				rowView.setTag(holder);


			}else{
				holder = (ViewHolder)rowView.getTag();
			}
			
			// Task types other than the two below leave the row unstyled.
			switch (currentTask.Type()) {
				case "MultipleChoiceQuestion":{		
		                
	                if(selectItem == position)
	        			 holder.imageInTestRow.setBackgroundResource(R.drawable.quest_test_select);
	                else
	                	 holder.imageInTestRow.setBackgroundResource(R.drawable.quest_test_no_select);
			            
				    break;
				}
				case "HierarchyQuestion":{
					// Hierarchy rows all get a fixed background colour; the row waiting for its
					// swap partner is drawn half transparent.
					rowView.setBackgroundColor(Color.parseColor("#ffc50f"));
					
					if(selectItem == position)
						rowView.setAlpha(0.5f);
					else
						rowView.setAlpha(1.0f);	
					
					break;
				}
			}
            
	        holder.textIntestRow.setTypeface(commonFunct.customTypeFace1);			
			// Text is upper-cased with the device's default locale, so the displayed case follows
			// that locale's rules.
			holder.textIntestRow.setText(itemsNames.get(position).toUpperCase(Locale.getDefault()));

			return rowView;
		}

		@Override
		public int getCount() {
			// A null list gives zero rows instead of throwing.
			return itemsNames != null ? itemsNames.size() : 0;
		}

		/**
		 * Cache of one row's image and text views, kept in the row's tag.
		 */
		class ViewHolder{
			ImageView imageInTestRow;
			TextView textIntestRow;
		}
	}
}
