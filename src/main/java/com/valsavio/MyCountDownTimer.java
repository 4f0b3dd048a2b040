package com.valsavio;

import android.app.Activity;
import android.content.Context;
import android.os.CountDownTimer;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

/*
 * CommonFunctions.countDownTimer that can be stopped:
 * writes the time left (HH:MM:SS) into a TextView every second, and at the end
 * finishes the current screen and opens the main screen again.
 */
public class MyCountDownTimer {

	private Context mContext;
	private CountDownTimer mTimer = null;

	public MyCountDownTimer(Context context) {
		mContext = context;
	}

	/*
	 * Start the count down (only when timeDiff > 0)
	 * Receive time left in ms, textview to show the remaining time in
	 */
	public void countDownTimer(long timeDiff, final TextView textView) {
		// Zero or negative time: no timer, the text is not touched and no screen is opened.
		if (timeDiff > 0) {
			mTimer = new CountDownTimer(timeDiff, 1000) {

				public void onTick(long millisUntilFinished) {
					// Hours are not capped at 24. Example: 3,725,000 ms gives "01:02:05".
					String hms = String.format("%02d:%02d:%02d",
							TimeUnit.MILLISECONDS.toHours(millisUntilFinished),
							TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished)
							- TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinished)),
							TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished)
							- TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished)));
					textView.setText(hms);
				}

				public void onFinish() {
					// Cleared first, so stopTimer after the end does nothing.
					mTimer = null;
					try {
						// The context must be an Activity. Otherwise the ClassCastException is
						// caught and only printed.
						Activity activity = (Activity) mContext;
						// the screen is already being closed: nothing to refresh
						if (activity.isFinishing())
							return;
						// Finish current screen
						activity.finish();
						new CommonFunctions(mContext).GoToScreenSliderPage(activity, "left",
								"mainScreen", 3, 2);
					} catch (Throwable e) {
						e.printStackTrace();
					}
				}
			}.start();
		}
	}

	/*
	 * Cancel the running count down, if any
	 */
	public void stopTimer() {
		if (mTimer != null) {
			// A cancelled timer never reaches onFinish, so no screen is opened.
			mTimer.cancel();
			mTimer = null;
		}
	}
}
