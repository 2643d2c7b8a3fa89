/*
 * Fetches a firmware version manifest for one device type on a background thread and answers
 * upgrade questions against the parsed list. The download task builds the manifest URL from the
 * device type and reads the whole response as text. It parses that text with
 * StagesFirmwareVersion.fromJson and hands the list to its listener on the UI thread. The static
 * helpers then take that list: the entry marked current is the recommended target, and each
 * version's patch map decides which file to flash.
 */
package com.drabetec.dfu;

import android.os.AsyncTask;
import android.util.Log;

import com.drabetec.utility.BuildConfig;
import com.prinonor.connector.util.net.DownloadServer;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class FirmwareVersionHelper
{
	private final static String TAG = "Manifest_Helper";

	public static class FirmwareVersionsDownloadTask extends AsyncTask<FirmwareVersionHelper.ConnectedDeviceType, Integer, List<StagesFirmwareVersion>>
	{
		public interface TaskListener 
		{
			public abstract void onFinished(List<StagesFirmwareVersion> result);
		}

		private final TaskListener taskListener;

		public FirmwareVersionsDownloadTask(TaskListener listener)
		{
			this.taskListener = listener;
		}

		@Override
		protected List<StagesFirmwareVersion> doInBackground(ConnectedDeviceType... deviceTypes)
		{
			// Any failure, including an empty argument array, is logged and turned into an empty
			// list, so a failed download reaches the listener as an empty list rather than as an
			// exception.
			try
			{
				String url = "";

				// Only the first device type passed to execute is used.
				switch (deviceTypes[0])
				{
					case GEN_1_POWER_METER:
						url = DownloadServer.url(BuildConfig.GEN_2_FIRMWARE_URL + "/versions.txt");
						break;

					case GEN_3_POWER_METER:
						url = DownloadServer.url(BuildConfig.GEN_3_FIRMWARE_URL + "/versions.json");
						break;

					case IC_CONSOLE:
						url = DownloadServer.url(BuildConfig.CONSOLE_FIRMWARE_URL + "/console_versions.json");
						break;
				}

				URL whereYouWantToGo = new URL(url);

				Log.i(TAG, "Manifest URL is " + url);
				
		        URLConnection connection = whereYouWantToGo.openConnection();
			    connection.connect();
			        
			    InputStream input = new BufferedInputStream(whereYouWantToGo.openStream(), 8192);

                try (BufferedReader in = new BufferedReader(
                        new InputStreamReader(input))) {
                StringBuffer response = new StringBuffer();
                String line;

                 while ((line = in.readLine()) != null) {
                     // readLine strips line endings, so each one is put back as a newline before
                     // parsing.
                     response.append(line+"\n");
                 }

                 return StagesFirmwareVersion.fromJson(response.toString());
                }
			} 
			catch (Exception e) 
			{
				Log.e(TAG, e.getMessage());
                return Collections.emptyList();
			}
		}
		
		@Override
		protected void onPostExecute(List<StagesFirmwareVersion> result)
		{
			// Runs on the UI thread; without a listener the result is dropped.
			if( this.taskListener != null )
				this.taskListener.onFinished(result);
		}
	}

	public enum ConnectedDeviceType 
	{ 
		GEN_1_POWER_METER, 
		GEN_3_POWER_METER, 
		IC_CONSOLE, 
	}

	public static boolean isVersionUpgradeable(List<StagesFirmwareVersion> manifest, String currentVersion) {
		if (manifest.isEmpty() || currentVersion == null) {
			return false;
		}

		for (StagesFirmwareVersion version : manifest) {
			if (version.isCurrent()) {
				// Any difference from the current entry counts as upgradeable, including an
				// installed version newer than it, and only the first current entry is checked.
				return !currentVersion.equals(version.getVersion());
			}
		}

		return false;
	}

	public static boolean isVersionBeta(List<StagesFirmwareVersion> versions, String version) {
		if (versions.isEmpty() || version == null) {
			return false;
		}

		for (StagesFirmwareVersion v : versions) {
			if (version.equals(v.getVersion())) {
				return v.isBeta();
			}
		}

		return false;
	}

	public static String getFirmwareUpgradeFilename(List<StagesFirmwareVersion> manifest, String currentVersion, String nextVersion) {
		if (manifest.isEmpty() || currentVersion == null) {
			return null;
		}

		// A null nextVersion means the entry marked current is the target.
		boolean selectCurrent = nextVersion == null;
		String filename = null;

		// Prefer a patch from the installed version, otherwise the full image
		for (StagesFirmwareVersion version : manifest) {
			// The loop does not stop at a match, so the last matching entry decides. For example,
			// with 1.0 installed and a target entry whose patches are {1.0 → p.bin}, the result is
			// p.bin; with 0.9 installed, it is that entry's full filename.
			if ((selectCurrent && version.isCurrent()) || version.getVersion().equals(nextVersion)) {
				Map<String, String> patches = version.getPatches();
				filename = patches.containsKey(currentVersion)
						? patches.get(currentVersion)
						: version.getFullFilename();
			}
		}

		return filename;
	}

	public static String getRecommendedFirmwareUpgradeVersion(List<StagesFirmwareVersion> manifest) {
		if (manifest.isEmpty()) {
			return null;
		}

		for (StagesFirmwareVersion version : manifest) {
			if (version.isCurrent()) {
				return version.getVersion();
			}
		}

		return null;
	}
}
