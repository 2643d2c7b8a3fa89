/*
 * Decides whether a device's firmware should be upgraded by comparing its version string against a
 * list of firmware versions delivered as JSON by a download server. checkFirmware either evaluates
 * a list it already holds or starts an asynchronous download. That download's observer parses the
 * JSON, stores the list, writes the raw text to a private file and then runs the same upgrade
 * test; if the download fails, it parses the last written file instead. The version list and the
 * in-flight download are shared state kept in ML and touched only under its lock. Subclasses learn
 * the outcome through onFirmwareUpdateRequired, which is called only when the recommended version
 * differs from the device's version.
 */
package com.prinonor.connector.firmware;

import android.content.Context;

import com.prinonor.common.log.Logger;
import com.prinonor.connector.conn.connections.params.ProductType;
import com.prinonor.connector.packets.firmware.response.FCPR_ReadDeviceInfoPacket;
import com.prinonor.connector.util.net.AsyncDownload;
import com.prinonor.connector.util.net.AsyncStringDownload;
import com.prinonor.connector.util.net.DownloadServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class FirmwareChecker2
{
    public FirmwareChecker2( Context context, ProductType productType )
    {
        mContext = context;
        mProductType = productType;
    }

    /**
     * Only reports whether the product type maps to a firmware name, so it returns true only for
     * STAGES_POWER. The reason is used for logging and nothing else.
     */
    public boolean checkFirmwareProductType( String reason)
    {
        L.i("checkFirmwareProductType", reason );

        boolean bOK = false;

        String firmwareName = getFirmwareNameFromProductType( mProductType );

        if( firmwareName != null )
            bOK = true;
        else
            L.e("checkFirmwareProductType failed to find firmware name for productType", mProductType);

        return bOK;
    }

    /**
     * The packet is only logged, and the result comes entirely from checkFirmware against the
     * fixed versions list. True therefore means a list was already held or a download started, not
     * that the firmware is up to date.
     */
    public boolean checkFirmwareUsingDeviceInfo(FCPR_ReadDeviceInfoPacket packet, String currentFirmwareVersionNumber )
    {
        L.i( "checkFirmwareUsingDeviceInfo", packet, currentFirmwareVersionNumber );

        boolean bOK = false;

        bOK = checkFirmware(DownloadServer.url("https://firmware.example/powermeter/v2/firmware/versions.txt") , currentFirmwareVersionNumber);

        return bOK;
    }

    /**
     * A null product type makes the switch throw NullPointerException. Any type other than
     * STAGES_POWER is logged and yields null.
     */
    private static String getFirmwareNameFromProductType( ProductType productType )
    {
        String firmwareName = null;

        switch( productType )
        {
            case STAGES_POWER:
                firmwareName = "stages";
                break;
            default:
                L.e("getFirmwareNameFromDeviceName Unexpected device", productType);
                break;
        }

        return firmwareName;
    }

    /**
     * Overwrites the app-private file with the raw JSON so the failure path in checkFirmware can
     * parse it later. IO errors are logged and not reported to the caller.
     */
    private void cacheFirmwareVersions( String jsonVersions )
    {
        try
        {
            File.createTempFile("firmware_versions.json", null, mContext.getCacheDir() );

            FileOutputStream fos = mContext.openFileOutput("firmware_versions.json", Context.MODE_PRIVATE);
            fos.write( jsonVersions.getBytes() );
            fos.close();

            L.i("Wrote file data");
        }
        catch (IOException e)
        {
            L.e( e );
        }
    }

    /**
     * Reads the file written by cacheFirmwareVersions in 1024-byte chunks. Any IOException,
     * including a missing file before the first successful download, is logged, and the text read
     * so far is returned, which may be empty. An empty string then makes FirmwareVersion.fromJson
     * return null.
     */
    private String readCachedFirmwareVersions()
    {
        StringBuffer fileContent = new StringBuffer("");

        try
        {
            File.createTempFile("firmware_versions.json", null, mContext.getCacheDir() );

            FileInputStream fis = mContext.openFileInput( "firmware_versions.json");

            try
            {
                byte[] buffer = new byte[1024];
                int n;
                while ( (n = fis.read(buffer)) != -1)
                    fileContent.append( new String(buffer, 0, n) );
            }
            finally
            {
                // Closes the stream even when a read throws, before the outer catch logs the
                // error.
                fis.close();
            }
        }
        catch (IOException e)
        {
            L.e( e );
        }

        return fileContent.toString();
    }

    /**
     * Returns true when the upgrade test ran on a list already held, or when this call started the
     * download. Returns false for a null or empty version, when another download already owns the
     * slot, or when the download fails to start. On the download path the answer arrives later
     * through the observer, so true does not mean no upgrade is needed.
     */
    private boolean checkFirmware( final String firmwareUrlStr, final String currentFirmwareVersionNumber )
    {
        boolean bOK = false;

        L.i("checkFirmware", firmwareUrlStr, currentFirmwareVersionNumber);

        if( currentFirmwareVersionNumber != null && !currentFirmwareVersionNumber.isEmpty() )
        {
            boolean bWeHaveVersions;

            // The presence test is made under the lock, but the list itself is read later through
            // isFirmwareUpgradeRequired, which takes its own locked snapshot.
            synchronized (ML)
            {
                bWeHaveVersions = ML.availableVersions != null;
            }

            if( bWeHaveVersions )
            {
                // there is no need to download the versions, we already have them
                L.w("checkFirmware versions have already been downloaded");
                // Runs the same upgrade test as the download callbacks, but synchronously on the
                // caller's thread.
                String availUpdate = isFirmwareUpgradeRequired( currentFirmwareVersionNumber );
                if( availUpdate != null )
                {
                    onFirmwareUpdateRequired( currentFirmwareVersionNumber, availUpdate );
                }
                bOK = true;
            }
            else
            {
                // create new download task
                AsyncStringDownload asyncDownloader = new AsyncStringDownload(firmwareUrlStr, mContext,
                        new AsyncStringDownload.Observer()
                        {
                            @Override
                            public void onDownloadComplete(AsyncStringDownload downloader, String jsonVersions)
                            {
                                L.i("checkFirmware onDownloadComplete", jsonVersions);

                                // Null here means the whole text failed to parse as a JSON array.
                                // Single bad entries are skipped inside fromJson and do not make
                                // the list null.
                                List<FirmwareVersion> versions = FirmwareVersion.fromJson(jsonVersions );
                                if( versions != null )
                                {
                                    // we want to cache these so that if we cannot contact the server for further downloads
                                    // at least we know the latest information that we had. That information doesn't need to be
                                    // the SAME as in the remote server.
                                    cacheFirmwareVersions( jsonVersions );

                                    synchronized( ML )
                                    {
                                        // Stores a copy, so later getAvailableVersions calls see
                                        // the new entries and the next checkFirmware takes the
                                        // already-held path instead of downloading.
                                        ML.availableVersions = new ArrayList<FirmwareVersion>( versions );
                                    }

                                    String availUpdate = isFirmwareUpgradeRequired( currentFirmwareVersionNumber );
                                    if( availUpdate != null )
                                    {
                                        onFirmwareUpdateRequired( currentFirmwareVersionNumber, availUpdate );
                                    }
                                }
                                else
                                {
                                    L.e("checkFirmware onDownloadComplete failed to parse JSON '", jsonVersions, "'" );
                                }

                                // Clears the slot whether or not parsing succeeded, so a later
                                // checkFirmware can start a fresh download when no list was
                                // stored.
                                synchronized( ML )
                                {
                                    // clear this version download
                                    ML.versionDownLoad = null;
                                }
                            }

                            @Override
                            public void onDownloadProgressChanged(AsyncStringDownload downloader, int progressPercent)
                            {
                                L.d("checkFirmware onDownloadProgressChanged", progressPercent );
                            }

                            @Override
                            public void onDownloadFailed(AsyncStringDownload downloader, AsyncDownload.AsyncDownloadError error)
                            {
                                L.e("checkFirmware onDownloadFailed", error );

                                // Falls back to the JSON saved by the last successful download. On
                                // a first run with no file this yields an empty string, fromJson
                                // returns null, and only the error is logged.
                                String jsonVersions = readCachedFirmwareVersions();

                                List<FirmwareVersion> versions = FirmwareVersion.fromJson(jsonVersions );
                                if( versions != null )
                                {
                                    synchronized( ML )
                                    {
                                        // A list loaded from the file is stored just like a
                                        // downloaded one. Nothing in this class clears
                                        // availableVersions, so later calls on this instance use
                                        // it and never download again.
                                        ML.availableVersions = new ArrayList<FirmwareVersion>( versions );
                                    }

                                    String availUpdate = isFirmwareUpgradeRequired( currentFirmwareVersionNumber );
                                    if( availUpdate != null )
                                    {
                                        onFirmwareUpdateRequired( currentFirmwareVersionNumber, availUpdate );
                                    }
                                }
                                else
                                {
                                    L.e("checkFirmware onDownloadFailed failed to parse JSON '", jsonVersions, "'" );
                                }

                                // Clears the slot on failure too; otherwise every later call would
                                // report a download in progress.
                                synchronized( ML )
                                {
                                    // clear this version download
                                    ML.versionDownLoad = null;
                                }
                            }
                        }
                );

                // Allows only one version download per instance at a time. The first caller to
                // find the slot empty claims it under the lock and starts it; any other caller
                // logs and returns false.
                boolean bBeginDownload = false;

                synchronized( ML )
                {
                    if( ML.versionDownLoad == null )
                    {
                        ML.versionDownLoad = asyncDownloader;
                        bBeginDownload = true;
                    }
                }

                if( bBeginDownload )
                {
                    L.i("checkFirmware starting download of versions", firmwareUrlStr );

                    if( asyncDownloader.begin().success() )
                    {
                        L.i("checkFirmware download started OK");

                        bOK = true;
                    }
                    else
                    {
                        L.i("checkFirmware download start FAILED" );

                        // The identity check clears the slot only while it still holds this
                        // downloader, never one that another call has claimed since.
                        synchronized( ML )
                        {
                            // release the slot so a later call can try again
                            if( ML.versionDownLoad == asyncDownloader )
                                ML.versionDownLoad = null;
                        }
                    }
                }
                else
                {
                    L.e("checkFirmware download already in progress" );
                }
            }
        }
        else
        {
            L.e("checkFirmware invalid arg currentFirmwareVersionNumber '", currentFirmwareVersionNumber, "'" );
        }

        return bOK;
    }

    /**
     * @return the list of available versions that are known to us. Returns an empty list if
     * we are not aware of any versions
     */
    public Collection<FirmwareVersion> getAvailableVersions()
    {
        // Each call builds a new ArrayList under the lock, so callers can iterate or change it
        // without holding ML and without touching the stored list.
        Collection<FirmwareVersion> versions = null;

        synchronized (ML)
        {
            if( ML.availableVersions != null )
                versions = new ArrayList<FirmwareVersion>( ML.availableVersions );
            else
                versions = new ArrayList<FirmwareVersion>();
        }

        return versions;
    }

    /**
     * @return the FirmwareVersion instance associated with the version number string else null
     * if this firmware version is not listed in the check firmware request
     */
    public FirmwareVersion getFirmware( final String versionNumber )
    {
        for( FirmwareVersion fwv : getAvailableVersions() )
        {
            if( fwv.getVersion().equals( versionNumber ) )
                return fwv;
        }

        return null;
    }

    /**
     * @return the firmware version that has been marked as the current/recommended firmware version
     */
    public String getRecommendedFirmwareVersionNumber()
    {
        String firmwareVersion = null;

        // Null when no list is held or no entry is flagged as current.
        FirmwareVersion recommendedFirmwareVersion = getRecommendedFirmwareVersion();
        if( recommendedFirmwareVersion != null )
            firmwareVersion = recommendedFirmwareVersion.getVersion();

        return firmwareVersion;
    }

    public FirmwareVersion getRecommendedFirmwareVersion()
    {
        FirmwareVersion firmwareVersion = null;

        // get the current recommended firmware (also known as current)
        for( FirmwareVersion fwv : getAvailableVersions() )
        {
            if( fwv.isCurrentVersion() )
            {
                firmwareVersion = fwv;
                break;
            }
        }

        return firmwareVersion;
    }

    /**
     * @return the version number string for a firmware update version that is the current version if the
     * current version is not a Beta version and the input version string is not equal to the
     * recommended firmware version. Otherwise NULL is returned
     */
    public String isFirmwareUpgradeRequired( String currentFirmwareVersionNumber )
    {
        String firmwareVersion = null;

        // An exact lookup in the list. A device version that is not listed is not treated as beta
        // and falls through to the comparison below.
        FirmwareVersion currentFirwmare = getVersion( currentFirmwareVersionNumber );
        if( currentFirwmare != null && currentFirwmare.isBetaVersion() )
        {
            L.v("isFirmwareUpgradeRequired current version is BETA, no need to upgrade", currentFirmwareVersionNumber );
            return null;
        }

        // get the current recommended firmware (also known as current)
        FirmwareVersion currentFirmware = getRecommendedFirmwareVersion();

        // if there is one listed
        if( currentFirmware != null )
        {
            String currentFirmwareVersionNumberV = currentFirmware.getVersion();
            // Only string equality is tested, not ordering: any version that differs from the
            // recommended one counts as needing the upgrade. For example, device "1.9.0" with
            // recommended "1.10.0" returns "1.10.0".
            if( !currentFirmwareVersionNumberV.equals( currentFirmwareVersionNumber ) )
            {
                L.v("isFirmwareUpgradeRequired upgrade available", currentFirwmare, currentFirmwareVersionNumberV );
                firmwareVersion = currentFirmwareVersionNumberV;
            }
            else
                L.v("isFirmwareUpgradeRequired current version is recommended, no need to upgrade", currentFirmwareVersionNumber );
        }
        else
            L.e("isFirmwareUpgradeRequired no versions are marked as current/recommended", currentFirmwareVersionNumber );

        return firmwareVersion;
    }

    private FirmwareVersion getVersion( String versionNumber )
    {
        FirmwareVersion fwv = null;

        for( FirmwareVersion i : getAvailableVersions() )
            if( i.getVersion().equals( versionNumber ) )
            {
                fwv = i;
                break;
            }

        return fwv;
    }

    /**
     * called once a firmware update has been identified
     * @param currentFWVersion the firmware version currently used by the device
     * @param upgradeFWVersion the firmware version that the device can be upgraded to
     */
    protected abstract void onFirmwareUpdateRequired( String currentFWVersion, String upgradeFWVersion );

    private final Context mContext;
    private final ProductType mProductType;

    /**
     * Holds the state shared between callers and the download callbacks; both fields start null.
     * versionDownLoad is non-null from the moment a call claims it until that download's callback
     * or failed start clears it.
     */
    private static class MustLock
    {
        // guarded by ML object
        AsyncStringDownload versionDownLoad;
        Collection<FirmwareVersion> availableVersions;
    }

    /**
     * An instance field, so the lock, the stored list and the download slot all belong to one
     * checker; two checkers can each run their own download.
     */
    private final MustLock ML = new MustLock();

    private static final Logger L = new Logger( FirmwareChecker2.class.getSimpleName() );
}
