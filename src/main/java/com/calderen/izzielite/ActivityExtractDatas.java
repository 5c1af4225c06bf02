/*
 * Copies the bundled raw zip resource into Android/data/<package>/<app name>/files on external
 * storage the first time the app needs it, then returns to the calling activity. onCreate builds
 * that path, and if a DATAS folder already exists it finishes at once with RESULT_DATASEXTRACTED;
 * otherwise it starts UnpackTask. The task reads the archive on a background thread, and its
 * onPostExecute, on the UI thread, sets the result code and finishes. On an IOException it removes
 * the DATAS folder and reports RESULT_CANCELED, so the next launch starts again.
 */
package com.calderen.izzielite;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.widget.ProgressBar;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unpacks the bundled data archive into the external files directory once, then finishes with
 * result code 1, or RESULT_CANCELED when unpacking fails.
 */
public class ActivityExtractDatas extends Activity {

	private ProgressBar mProgress;
	public String pathToDatas;

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		String packageName = getPackageName();
		File appFiles = new File(Environment.getExternalStorageDirectory()
				+ File.separator + "Android" + File.separator + "data"
				+ File.separator + packageName + File.separator
				+ getString(R.string.app_name) + File.separator + "files");
		// The mkdirs result is ignored; it is false both when the folder already exists and when
		// creation fails, and the DATAS test below decides either way.
		appFiles.mkdirs();	
		pathToDatas = appFiles.getAbsolutePath();
		File appDirDATAS = new File(pathToDatas + File.separator + "DATAS");
		// DATAS alone counts as proof of a complete unpack, which holds only because a failed run
		// deletes it.
		if (appDirDATAS.exists()) {
			setResult(DGandroidActivity.RESULT_DATASEXTRACTED);
			finish();
		} else
			new UnpackTask().execute(pathToDatas);

	}

	// Unpacks the bundled data archive into the external files directory
	private class UnpackTask extends AsyncTask<String, Integer, Integer> {

		@Override
		protected void onProgressUpdate(Integer... progress) {
			mProgress.setIndeterminate(true);
		}

		protected Integer doInBackground(String... paths) {

			try {
				Resources res = getResources();
				ZipInputStream inputStream = new ZipInputStream(
						res.openRawResource(R.raw.datas_zip));

				ZipEntry entry;

				String path, fname;

				entry = inputStream.getNextEntry();
				while (entry != null) {
					fname = entry.getName();
					// Entry names are joined onto the files folder as they stand, so an entry
					// named DATAS/x lands inside the folder that onCreate checks.
					path = pathToDatas + File.separator + fname;
					File newFile = new File(path);

					if (newFile.exists())
						newFile.delete();

					if (!entry.isDirectory()) {

						// FileOutputStream needs the parent folder to exist, so a directory entry
						// must come before its files; otherwise the IOException path below is
						// taken.
						FileOutputStream outputStream = new FileOutputStream(
								path);
						BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(
								outputStream, 1024 * 2);
						int count;
						byte data[] = new byte[1024 * 2];
						// read returns -1 at the end of the current entry, not of the whole
						// archive, so each loop copies one file in 2 KB chunks.
						while ((count = inputStream.read(data, 0, 1024 * 2)) != -1)
							bufferedOutputStream.write(data, 0, count);
						bufferedOutputStream.flush();
						bufferedOutputStream.close();

					} else {
						newFile.mkdirs();
					}

					inputStream.closeEntry();
					entry = inputStream.getNextEntry();

				}
				inputStream.close();

			} catch (IOException e) {
				e.printStackTrace();
				// What was unpacked goes, so the next launch unpacks again.
				delete(new File(pathToDatas + File.separator + "DATAS"));
				return RESULT_CANCELED;
			}
			return DGandroidActivity.RESULT_DATASEXTRACTED;
		}

		@Override
		protected void onPostExecute(Integer result) {
			setResult(result);
			finish();
		}

		private void delete(File file) {
			// Children go first because File.delete removes only empty folders; listFiles gives
			// null for a plain file or a missing path, which ends the recursion.
			File[] children = file.listFiles();
			if (children != null)
				for (File child : children)
					delete(child);
			file.delete();
		}

	}

}
