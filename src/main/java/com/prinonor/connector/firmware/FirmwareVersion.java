/*
 * Parses the firmware versions list from JSON into immutable entries sorted by a dotted-version
 * comparison. Each entry derives a download URL on the firmware server and a local file path under
 * the app's data directory. Version strings are normalised in the constructor, and that normalised
 * form is what lookups, sorting, URLs and paths use.
 */
package com.prinonor.connector.firmware;

import android.content.Context;

import com.prinonor.common.log.Logger;
import com.prinonor.connector.util.net.DownloadServer;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FirmwareVersion
{
	/**
	 * Returns null when the text is not a JSON array at all. Entries missing any of the five
	 * required string keys are logged and skipped, so the list may be empty. A null argument
	 * throws NullPointerException at the first replaceAll.
	 */
	public static List<FirmwareVersion> fromJson( String jsonStr )
	{
		// remove trailing commas before closing braces and brackets
		jsonStr = jsonStr.replaceAll(",\\s*?\\}", "\\}");
		// Example: '{"a":"1", }' becomes '{"a":"1"}', so org.json sees no trailing comma.
		jsonStr = jsonStr.replaceAll(",\\s*?\\]", "\\]");

		List<FirmwareVersion> firmwareVersions = null;

		try
		{
			JSONArray jsonArray = new JSONArray( jsonStr );

			List<FirmwareVersion> newList = new ArrayList<FirmwareVersion>();

			for (int i = 0; i < jsonArray.length(); ++i)
			{
				try
				{
					JSONObject jsonObject = jsonArray.getJSONObject(i);

					String firmwareName = jsonObject.getString( "firmware_name" );
					String firmwareDirectory = jsonObject.getString( "firmware_directory" );
					String firmwareVendor = jsonObject.getString( "firmware_vendor" );
					String firmwareVersion = jsonObject.getString( "firmware_version" );
					String firmwareComment = jsonObject.getString( "firmware_comment" );
					// Missing flags default to false and a missing password to null. A flag
					// present but unreadable as a boolean throws, and that entry is dropped.
					boolean isCurrent = jsonObject.has( "firmware_current_version" ) ? jsonObject.getBoolean( "firmware_current_version" ) : false;
					boolean isBeta = jsonObject.has( "firmware_beta_version" ) ? jsonObject.getBoolean( "firmware_beta_version" ) : false;
					String password = jsonObject.has("firmware_password") ? jsonObject.getString("firmware_password") : null;

					newList.add(new FirmwareVersion(
							firmwareName,
							firmwareDirectory,
							firmwareVendor,
							firmwareVersion,
							firmwareComment,
							isCurrent,
							isBeta,
							password));
				}
				catch( JSONException e )
				{
					L.e("fromJson failed to parse JSON element", e.getMessage() );
					e.printStackTrace();
				}
			}

			// sort by version
			Collections.sort( newList, new Comparator<FirmwareVersion>()
			{
				@Override
				public int compare(FirmwareVersion lhs, FirmwareVersion rhs)
				{
					// Parts are compared numerically, so "1.9.0" sorts before "1.10.0".
					return compareVersions( lhs.getVersion(), rhs.getVersion() );
				}
			});

			firmwareVersions = newList;
		}
		catch( JSONException e )
		{
			L.e("fromJson failed to parse JSON array", e.getMessage() );
			e.printStackTrace();
		}

		return firmwareVersions;
	}

	private static final String FIRMWARE_SERVER = "https://firmware.example/powermeter/v2/firmware/";

    private FirmwareVersion(String name, String directory, String vendor, String version, String comment, boolean isCurrent, boolean isBeta, String password)
	{
		this.mName = name.trim();
		this.mDirectory = directory.trim();
		this.mVendor = vendor.trim();
		this.mVersion = fixVersionString(version);
		this.mComment = comment.trim();
		this.mIsCurrentVersion = isCurrent;
		this.mIsBetaVersion = isBeta;

		StringBuilder download = new StringBuilder();

		download.append(DownloadServer.url(FIRMWARE_SERVER));

		if( password != null )
		{
			download.append( "private/" );
			this.mPassword = password.trim();
		}
		else
		{
			this.mPassword = null;
		}

		download.append( this.mName ).append( "_" );
		download.append( this.mVendor ).append( "." );
		download.append( this.mVersion ) ;

		mDownloadUrl = download.toString();
	}

	public String getComment()
	{
		return mComment;
	}

	public String getDirectory()
	{
		return mDirectory;
	}

	public enum FirmwareFileType
	{
		BIN,
		WFFIRMWARE,
	}

	/**
	 * Builds dataDir/directory/name_vendor.version plus the type's extension; the directory is
	 * neither checked nor created here.
	 */
	public File getDownloadFile( Context context, FirmwareFileType type )
	{
		StringBuilder path = new StringBuilder();

		path.append(context.getApplicationInfo().dataDir).append("/");
		path.append( mDirectory ).append("/");
		path.append( mName ).append("_");
		path.append( mVendor ).append(".");
		path.append( mVersion ) ;

		switch( type )
		{
			case BIN:
				path.append( ".bin" );
				break;

			case WFFIRMWARE:
				path.append( ".WFFirmware" );
				break;

			default:
				throw new AssertionError( "Unexpected enum constant " + type );
		}

		return new File(path.toString() );
	}

	/**
	 * Appends the extension for the type to the URL fixed in the constructor.
	 */
	public String getDownloadUrl( FirmwareFileType type )
	{
		switch( type )
		{
			case BIN:
				return mDownloadUrl + ".bin";

			case WFFIRMWARE:
				return mDownloadUrl + ".WFFirmware";

			default:
				throw new AssertionError( "Unexpected enum constant " + type );
		}
	}

	public String getName()
	{
		return mName;
	}

	public String getVendor()
	{
		return mVendor;
	}

	public String getVersion()
	{
		return mVersion;
	}

	public String getPassword()
	{
		return mPassword;
	}

	private static String fixVersionString( final String version )
	{
		String fixed = version;

		String[] dotSplit = version.split( "\\." );

		// if and only if there are 4 parts do we drop the first part
		if( dotSplit.length == 4 )
			fixed = dotSplit[ 1 ] + "." + dotSplit[ 2 ] + "." + dotSplit[ 3 ];

		return fixed;
	}

	/**
	 * Compares part by part and returns at the first difference. If all shared parts are equal,
	 * the version with fewer parts sorts first, so "1.2" is before "1.2.0".
	 */
	public static int compareVersions( String lhs, String rhs )
	{
		String[] l = lhs.split( "\\." );
		String[] r = rhs.split( "\\." );

		for( int i = 0; i < l.length && i < r.length; ++i )
		{
			int cmp = compareVersionPart( l[ i ], r[ i ] );
			if( cmp != 0 )
				return cmp;
		}

		return l.length - r.length;
	}

	/**
	 * Leading digits are compared as numbers: leading zeros are stripped, the shorter digit string
	 * is smaller, and equal lengths compare as text. So "9" is before "10" and "007" equals "7".
	 * Any remaining suffix breaks a tie as text, so "3a" is before "3b".
	 */
	private static int compareVersionPart( String lhs, String rhs )
	{
		int ln = 0;
		int rn = 0;
		while( ln < lhs.length() && lhs.charAt( ln ) >= '0' && lhs.charAt( ln ) <= '9' )
			++ln;
		while( rn < rhs.length() && rhs.charAt( rn ) >= '0' && rhs.charAt( rn ) <= '9' )
			++rn;

		String ld = lhs.substring( 0, ln ).replaceFirst( "^0+", "" );
		String rd = rhs.substring( 0, rn ).replaceFirst( "^0+", "" );

		if( ld.length() != rd.length() )
			return ld.length() - rd.length();

		int cmp = ld.compareTo( rd );
		if( cmp != 0 )
			return cmp;

		return lhs.substring( ln ).compareTo( rhs.substring( rn ) );
	}

	public boolean isBetaVersion()
	{
		return mIsBetaVersion;
	}

	public boolean isCurrentVersion()
	{
		return mIsCurrentVersion;
	}

	@Override
	public String toString()
	{
		return "FirmwareVersion [mName=" + mName + ", mDirectory=" + mDirectory + ", mVendor=" + mVendor
				+ ", mVersion=" + mVersion + ", mComment=" + mComment + ", mIsCurrentVersion=" + mIsCurrentVersion
				+ ", mIsBetaVersion=" + mIsBetaVersion + "]";
	}

	private static final String TAG = "FirmwareVersion";

	private final String mName;
	private final String mDirectory;
	private final String mVendor;
	private final String mVersion;
	private final String mComment;
	private final boolean mIsCurrentVersion;
	private final boolean mIsBetaVersion;
	private final String mPassword;
	private final String mDownloadUrl;

	private static Logger L = new Logger( TAG );
}
