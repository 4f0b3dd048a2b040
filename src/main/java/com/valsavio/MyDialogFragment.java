package com.valsavio;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import interfaces.DialogClickListener;

/**
 * The app's message dialog: a title, a message and an OK button in a yellow (good news) or black
 * (failure) box over a veil. When the user closes it (OK, Back or a tap outside the box) a type 1
 * dialog calls DialogType1Dismiss(), type 2 DialogType2Dismiss() and type 3 nothing, on the
 * listener given to setCallback or else on the target fragment.
 */
public class MyDialogFragment extends DialogFragment {

	private static final String TITLE = "title";
	private static final String MESSAGE = "message";
	private static final String TYPE = "type";
	private static final String STYLE = "style";
	private static final String OUTSIDE_COLOR = "outsideColor";

	private DialogClickListener callback;
	private boolean viewDestroyed = false;
	private boolean dismissHandled = false;

	public MyDialogFragment() {
		// The parameters live in the arguments, so a re-created dialog shows the same text
		setArguments(new Bundle());
	}

	/*
	 * Receive: context (any Context, not kept), title, message, type of dismiss callback (1, 2 or 3)
	 */
	public void setDialogParameters(Context context, String title, String message, int type) {
		// Arguments survive re-creation, but the callback field does not. A re-created dialog
		// reaches only the target fragment.
		getArguments().putString(TITLE, title);
		getArguments().putString(MESSAGE, message);
		getArguments().putInt(TYPE, type);
	}

	public void setStyleYellow() {
		getArguments().putString(STYLE, "yellow");
	}

	public void setStyleBlack() {
		getArguments().putString(STYLE, "black");
	}

	// Colour of the area around the box, e.g. "#000000"
	public void setColorInOutsideBackground(String color) {
		getArguments().putString(OUTSIDE_COLOR, color);
	}

	public void setCallback(DialogClickListener callback) {
		this.callback = callback;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A translucent theme, so the view's own background acts as the veil.
		setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Translucent_NoTitleBar);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.my_dialog, container, false);
		Bundle args = getArguments();

		// Default veil: black with alpha 0x99 (153 of 255, about 60%).
		int outsideColor = Color.parseColor("#99000000");
		try {
			if (args.getString(OUTSIDE_COLOR) != null)
				outsideColor = Color.parseColor(args.getString(OUTSIDE_COLOR));
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		view.setBackgroundColor(outsideColor);
		// A tap outside the box closes the dialog
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		View box = view.findViewById(R.id.myDialogBox);
		// Box width is 5/7 of the screen: 1080 px gives 771 px.
		box.getLayoutParams().width = getResources().getDisplayMetrics().widthPixels * 5 / 7;
		// A clickable box takes its own taps, so only taps outside reach the dismissing
		// background.
		box.setClickable(true);
		TextView title = (TextView) view.findViewById(R.id.myDialogTitle);
		TextView message = (TextView) view.findViewById(R.id.myDialogMessage);
		Button okButton = (Button) view.findViewById(R.id.myDialogOk);

		int yellow = getResources().getColor(R.color.yellow2x2);
		int black = getResources().getColor(R.color.black2x2);
		// Any style other than "black", including none, gives the yellow box.
		if ("black".equals(args.getString(STYLE))) {
			box.setBackgroundColor(black);
			title.setTextColor(yellow);
			message.setTextColor(Color.WHITE);
			okButton.setTextColor(yellow);
		} else {
			box.setBackgroundColor(yellow);
			title.setTextColor(black);
			message.setTextColor(black);
			okButton.setTextColor(black);
		}

		String titleText = args.getString(TITLE);
		// A null or empty title hides the title view.
		if (titleText == null || titleText.isEmpty())
			title.setVisibility(View.GONE);
		else
			title.setText(titleText);
		// A missing message shows as "".
		message.setText(args.getString(MESSAGE) == null ? "" : args.getString(MESSAGE));

		try {
			Typeface typeface = Typeface.createFromAsset(getActivity().getAssets(), "FolioCon-Bol.otf");
			title.setTypeface(typeface);
			message.setTypeface(typeface);
			okButton.setTypeface(typeface);
		} catch (RuntimeException e) {
			// the default font stays
		}

		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		return view;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		// Closing the dialog because its screen goes away is not the user's answer
		if (viewDestroyed || dismissHandled)
			return;
		// onDismiss may run more than once. The flag gives at most one callback.
		dismissHandled = true;

		DialogClickListener listener = callback;
		Fragment target = getTargetFragment();
		// setCallback wins over the target fragment.
		if (listener == null && target instanceof DialogClickListener)
			listener = (DialogClickListener) target;
		if (listener == null)
			return;
		// With no stored type, 3 applies and nothing is called.
		switch (getArguments().getInt(TYPE, 3)) {
		case 1:
			listener.DialogType1Dismiss();
			break;
		case 2:
			listener.DialogType2Dismiss();
			break;
		default:
			break;
		}
	}

	@Override
	public void onDestroyView() {
		// Set before super, so a dismiss caused by the view going away is skipped.
		viewDestroyed = true;
		super.onDestroyView();
	}
}
