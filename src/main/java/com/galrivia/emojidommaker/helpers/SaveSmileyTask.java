/*
 * Shows a progress dialog with the saving message while the background step runs, and dismisses it
 * afterwards; back press and outside touches cannot cancel the dialog.
 */
package com.galrivia.emojidommaker.helpers;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.galrivia.emojidommaker.R;

public class SaveSmileyTask extends AsyncTask<Void, Integer, Boolean> {
	protected Context mContext;
	ProgressDialog mSaveDialog;

	public SaveSmileyTask(Context context) {
		mContext = context;
	}

	@Override
	protected void onPreExecute() {
		mSaveDialog = new ProgressDialog(mContext);
		mSaveDialog.setCancelable(false);
		mSaveDialog.setCanceledOnTouchOutside(false);
		mSaveDialog.setIndeterminate(false);
		mSaveDialog.setMessage(mContext.getString(R.string.saving_smiley));
		mSaveDialog.show();
		super.onPreExecute();
	}

	@Override
	protected void onPostExecute(Boolean aBoolean) {
		super.onPostExecute(aBoolean);
		if (mSaveDialog != null) {
			mSaveDialog.dismiss();
		}
	}

	/**
	 * Does no work here and returns null, so onPostExecute receives null.
	 */
	@Override
	protected Boolean doInBackground(Void... params) {
		return null;
	}
}
