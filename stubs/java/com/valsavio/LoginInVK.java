/*
 * Stand-in for the VKontakte sign-in and photo-sharing screen (the social network's SDK is not
 * part of this build). Started for a result with the String extra "typeRequest":
 *  - "login": a dialog asks for the account id; OK with text returns RESULT_OK and the String
 *    extra "user_id"; anything else returns RESULT_CANCELED.
 *  - "sharePhoto" (String extra "userPhotoPath"): if the file exists, a dialog asks to confirm the
 *    share; OK returns RESULT_OK with the extra "result". Otherwise RESULT_CANCELED.
 * LoginInFB and LoginInTW extend this class and change only the network's name.
 */
package com.valsavio;

import java.io.File;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;
import android.widget.Toast;

public class LoginInVK extends Activity {
	private AlertDialog dialog;

	/** The network's name shown in the dialogs. */
	protected String networkName() {
		return "VKontakte";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String typeRequest = getIntent().getStringExtra("typeRequest");
		if ("login".equals(typeRequest)) {
			askAccountId();
		} else if ("sharePhoto".equals(typeRequest)) {
			confirmShare(getIntent().getStringExtra("userPhotoPath"));
		} else {
			cancel();
		}
	}

	private void askAccountId() {
		final EditText accountId = new EditText(this);
		accountId.setHint("Account ID");
		accountId.setInputType(InputType.TYPE_CLASS_TEXT);
		accountId.setSingleLine(true);
		dialog = new AlertDialog.Builder(this)
				.setTitle("Sign in with " + networkName())
				.setView(accountId)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						String id = accountId.getText().toString().trim();
						if (id.isEmpty()) {
							cancel();
							return;
						}
						Intent data = new Intent();
						data.putExtra("user_id", id);
						setResult(RESULT_OK, data);
						finish();
					}
				})
				.setNegativeButton(android.R.string.cancel, cancelClick)
				.setOnCancelListener(onCancel)
				.show();
	}

	private void confirmShare(String photoPath) {
		if (photoPath == null || !new File(photoPath).isFile()) {
			Toast.makeText(this, "Photo not found", Toast.LENGTH_SHORT).show();
			cancel();
			return;
		}
		dialog = new AlertDialog.Builder(this)
				.setTitle(networkName())
				.setMessage("Share the photo on " + networkName() + "?")
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						Intent data = new Intent();
						data.putExtra("result", "shared");
						setResult(RESULT_OK, data);
						finish();
					}
				})
				.setNegativeButton(android.R.string.cancel, cancelClick)
				.setOnCancelListener(onCancel)
				.show();
	}

	private final DialogInterface.OnClickListener cancelClick = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface d, int which) {
			cancel();
		}
	};

	private final DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
		@Override
		public void onCancel(DialogInterface d) {
			cancel();
		}
	};

	private void cancel() {
		setResult(RESULT_CANCELED);
		finish();
	}

	@Override
	protected void onDestroy() {
		if (dialog != null && dialog.isShowing()) dialog.dismiss();
		super.onDestroy();
	}
}
