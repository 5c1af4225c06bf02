/*
 * Chooses the first screen at launch and then waits for its results. onCreate makes sure the app's
 * external files folder exists and checks it for a DATAS directory; if it is there, ActivityPlay
 * starts, otherwise ActivityExtractDatas runs first. onActivityResult moves on to ActivityPlay
 * only after extraction reports success, and finishes this activity in every other case.
 */
package com.calderen.izzielite;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;

import java.io.File;

public class DGandroidActivity extends Activity {

	@Override 
	public void onConfigurationChanged(Configuration newConfig) { 
		super.onConfigurationChanged(newConfig); 
	}

	@Override
	public void onDestroy() {
	    super.onDestroy();
	}
	
	/** Called when the activity is first created. */
	@Override 
	protected void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState);
		final String packageName = getPackageName();
		String pathToDatas = "";
		// Builds <external storage>/Android/data/<package>/<app_name>/files; mkdirs also creates
		// any missing parents and is harmless when the folder already exists.
		File appFiles = new File(Environment.getExternalStorageDirectory() + File.separator + "Android" + File.separator + "data" + File.separator + packageName + File.separator + this.getString(R.string.app_name) + File.separator + "files");
		appFiles.mkdirs();
		pathToDatas = appFiles.getAbsolutePath();
		File appDirDATAS = new File(pathToDatas+File.separator+"DATAS");
		// The DATAS subfolder marks a completed extraction, so its presence alone decides whether
		// extraction is skipped.
		if(appDirDATAS.exists()){
			Intent myIntent = new Intent(DGandroidActivity.this, ActivityPlay.class);
			startActivityForResult(myIntent, REQUESTCODE_PLAY);
		}else{
			Intent myIntent = new Intent(DGandroidActivity.this, ActivityExtractDatas.class);
			startActivityForResult(myIntent, REQUESTCODE_EXTRACTDATAS);
		}
	} 
	
	/**
	 * Only REQUESTCODE_EXTRACTDATAS with RESULT_DATASEXTRACTED leads on to ActivityPlay; any other
	 * request or result code, including cancellation, ends this activity, so closing the game also
	 * closes the launcher.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		switch (requestCode){
		case REQUESTCODE_EXTRACTDATAS: {
			switch (resultCode) {
			case RESULT_DATASEXTRACTED : {
				Intent myIntent = new Intent(DGandroidActivity.this, ActivityPlay.class);
				startActivityForResult(myIntent, REQUESTCODE_PLAY);
				break;
			}
			default: {
				finish();
				break;
			}
			}
			break;
		}
		case REQUESTCODE_PLAY: {
			switch (resultCode) {
			case RESULT_PLAYEDSUCCESSFULLY : {
				finish();
				break;
			}
			case RESULT_ERROR : {
				finish();
				break;
			}
			default: {
				finish();
				break;
			}
			}
			break;
		}
		default: {
			finish();
			break;
		}
		}
	}
	
    /**
     * Request codes tell onActivityResult which child returned, and the RESULT_ values are
     * compared against the resultCode each child sets.
     */
    public static final int REQUESTCODE_EXTRACTDATAS = 11;
    public static final int RESULT_DATASEXTRACTED = 1;
	public static final int REQUESTCODE_PLAY = 22;
	public static final int RESULT_PLAYEDSUCCESSFULLY = 2;
    public static final int RESULT_ERROR = -1;
}
