/*
 * Downloads a firmware file into the app cache, or reuses one already there, and then starts a DFU
 * upload to the device named in the launching intent, showing progress on screen. onCreate reads
 * the intent extras, binds the main service connection, builds the discovery and firmware-version
 * listeners, registers the progress listener and then calls downloadAndUploadFirmwareFile. That
 * method either calls onUploadClicked at once or runs DownloadFirmwareFileTask, whose listener
 * calls onUploadClicked when the download succeeds. When the DFU library reports completion,
 * success is shown at once if there is no hardware connector; otherwise BTLE discovery starts, and
 * the next firmware version the device reports is compared with the intended version to choose
 * success or failure. mResumed, mDfuCompleted and mDfuError hold a completion or error that
 * arrives while the screen is not resumed, so that onResume can report it.
 */
package com.drabetec.dfu;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.prinonor.connector.HardwareConnector;
import com.prinonor.connector.HardwareConnectorTypes;
import com.prinonor.connector.capabilities.Capability;
import com.prinonor.connector.capabilities.FirmwareVersion;
import com.prinonor.connector.conn.connections.SensorConnection;
import com.prinonor.connector.conn.connections.params.ConnectionParams;
import com.prinonor.connector.listeners.discovery.DiscoveryListener;
import com.prinonor.connector.util.net.DownloadServer;
import com.drabetec.utility.BuildConfig;
import com.drabetec.utility.R;
import com.drabetec.utility.service.MainServiceConnection;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import no.nordicsemi.android.dfu.DfuBaseService;
import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

public class StagesDfuActivity extends AppCompatActivity {

    private static final String TAG = "StagesDFU";

    /**
     * Advertised name that discovery matches, together with mBootloaderAddress, to recognise the
     * device after the upload.
     */
    private static final String BOOTLOADER_NAME = "DfuTarg";

    /**
     * Device name and address are read from the intent and are also saved in instance state; the
     * firmware version and file name keys below are read only from the intent.
     */
    private static final String DATA_DEVICE_NAME = "device_name";
    private static final String DATA_DEVICE_ADDRESS = "device_address";
    private static final String DATA_FILE_TYPE = "file_type";
    private static final String DATA_FILE_TYPE_TMP = "file_type_tmp";
    private static final String DATA_FILE_STREAM = "file_stream"; // current file URI
    private static final String DATA_FIRMWARE_VERSION = "firmware_version";
    private static final String DATA_FILE_PATH = "file_path";
    private static final String DATA_INIT_FILE_PATH = "init_file_path";
    private static final String DATA_INIT_FILE_STREAM = "init_file_stream";
    private static final String DATA_STATUS = "status";
    private static final String DATA_FIRMWARE_FILENAME = "file_name";

    private static final String DATA_DFU_COMPLETED = "dfu_completed";
    private static final String DATA_DFU_ERROR = "dfu_error";

    /**
     * Request code that onRequestPermissionsResult compares against.
     */
    private static final int PERMISSION_REQ = 25;

    private static final String PREFS_DEVICE_NAME = "no.nordicsemi.android.nrftoolbox.dfu.PREFS_DEVICE_NAME";
    private static final String PREFS_FILE_NAME = "no.nordicsemi.android.nrftoolbox.dfu.PREFS_FILE_NAME";
    private static final String PREFS_FILE_SIZE = "no.nordicsemi.android.nrftoolbox.dfu.PREFS_FILE_SIZE";
    private static final String PREFS_FILE_TYPE = "no.nordicsemi.android.nrftoolbox.dfu.PREFS_FILE_TYPE";

    private ProgressBar mProgressBar;
    private TextView mTextPercentage;
    private TextView mTextUploading;


    // Main service connection to obtain sensor connections and the hardware connector
    private MainServiceConnection mMainServiceConnection;
    // Sensor connection to read power meter device info from
    private SensorConnection mSensorConnection;

    private String mFirmwareFilename;
    private String mFilePath;
    private Uri mFileStreamUri;
    private String mInitFilePath;
    private Uri mInitFileStreamUri;
    private int mFileType;
    private int mFileTypeTmp;
    private String mDeviceName;
    private String mDeviceAddress;
    /**
     * Address last reported by onProgressChanged; discovery compares each found device's id
     * against it, so it stays null if no progress event has arrived.
     */
    private String mBootloaderAddress;
    private boolean mStatusOk;
    /**
     * Set in onResume and cleared only in onDestroy; listener events are shown at once while it is
     * true and stored for onResume while it is false.
     */
    private boolean mResumed;
    /**
     * Set when the DFU completes before the screen is resumed; onResume reports it and clears it.
     */
    private boolean mDfuCompleted;
    private String mDfuError;
    /**
     * Blocks a second download while one is running. It is not saved in instance state: onDestroy
     * cancels the running download, and a recreated screen starts it again.
     */
    private boolean mIsDownloadInProgress;
    private DownloadFirmwareFileTask mDownloadTask;
    /**
     * True once the library reports completion; the firmware-version listener treats a version
     * report as the upgrade result only while this is set.
     */
    private boolean mDfuUploadFinished;

    /**
     * Version expected after the upload, taken from the intent; a null value never equals a
     * reported version, so a finished upload then takes the failure branch.
     */
    private String mIntendedVersion;
    private FirmwareVersion mFirmwareVersion;
    private FirmwareVersion.Listener mFirmwareVersionListener;
    private DiscoveryListener mDiscoveryListener;
    /**
     * Set only when the main service connects with at least one sensor connection; while it is
     * null, completion is reported as success without checking the version.
     */
    private HardwareConnector mHardwareConnector;

    /**
     * Listener that updates the UI with the DFU progress
     */
    private final DfuProgressListener mDfuProgressListener = new DfuProgressListenerAdapter() {
        @Override
        public void onDeviceConnecting(final String deviceAddress) {
            mProgressBar.setIndeterminate(true);
            mTextPercentage.setText(R.string.dfu_status_connecting);
        }

        @Override
        public void onDfuProcessStarting(final String deviceAddress) {
            mProgressBar.setIndeterminate(true);
            mTextPercentage.setText(R.string.dfu_status_starting);
        }

        @Override
        public void onEnablingDfuMode(final String deviceAddress) {
            Log.i(TAG, "Device address while enabling is " + deviceAddress);
            mProgressBar.setIndeterminate(true);
            mTextPercentage.setText(R.string.dfu_status_switching_to_dfu);
        }

        @Override
        public void onProgressChanged(final String deviceAddress, final int percent, final float speed, final float avgSpeed, final int currentPart, final int partsTotal) {
            Log.i(TAG, "Address is " + deviceAddress);
            // Kept so that the discovery listener can match the bootloader device by the address
            // seen during the upload.
            mBootloaderAddress = deviceAddress;
            mProgressBar.setIndeterminate(false);
            mProgressBar.setProgress(percent);
            mTextPercentage.setText(percent + "%");
            // Multi-part uploads show which part is running, e.g. currentPart 1 with partsTotal 2
            // selects the part string with those two numbers; a single part shows the plain
            // uploading text.
            if (partsTotal > 1)
                mTextUploading.setText(getString(R.string.dfu_status_uploading_part, currentPart, partsTotal));
            else
                mTextUploading.setText(R.string.dfu_status_uploading);
        }

        @Override
        public void onFirmwareValidating(final String deviceAddress) {
            mProgressBar.setIndeterminate(true);
            mTextPercentage.setText(R.string.dfu_status_validating);
        }

        @Override
        public void onDeviceDisconnecting(final String deviceAddress) {
            mProgressBar.setIndeterminate(true);
            mTextPercentage.setText(R.string.dfu_status_disconnecting);
        }

        @Override
        public void onDfuCompleted(final String deviceAddress) {
            mTextPercentage.setText(R.string.stages_dfu_upload_complete);
            mDfuUploadFinished = true;

            // Without a connector, success is declared straight away; with one, discovery runs and
            // the firmware-version listener decides the result once the device reports its
            // version.
            if (mHardwareConnector == null)
                dfuSuccessUi();
            else
                mHardwareConnector.startDiscovery(mDiscoveryListener, HardwareConnectorTypes.NetworkType.BTLE);


            // Only recorded when the screen is not resumed, so that onResume can report the
            // completion later.
            if (!mResumed) {
                mDfuCompleted = true;
            }
        }

        @Override
        public void onDfuAborted(final String deviceAddress) {
            mTextPercentage.setText(R.string.dfu_status_aborted);
            // Cancel the DFU notification after a short delay
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    onUploadCanceled();

                    final NotificationManager manager = (NotificationManager) StagesDfuActivity.this.getSystemService(NOTIFICATION_SERVICE);
                    manager.cancel(DfuBaseService.NOTIFICATION_ID);
                }
            }, 200);
        }

        @Override
        public void onError(final String deviceAddress, final int error, final int errorType, final String message) {
            // Discovery is restarted here as on completion; because mDfuUploadFinished stays
            // false, a later version report only stops discovery, or notes that no intended
            // version was set.
            if (mHardwareConnector != null) {
                mHardwareConnector.startDiscovery(mDiscoveryListener, HardwareConnectorTypes.NetworkType.BTLE);
            }

            // The error is shown now only while resumed; otherwise it is kept in mDfuError for
            // onResume.
            if (mResumed) {
                showErrorMessage(message);
                // Cancel the DFU notification after a short delay
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        final NotificationManager manager = (NotificationManager) StagesDfuActivity.this.getSystemService(NOTIFICATION_SERVICE);
                        manager.cancel(DfuBaseService.NOTIFICATION_ID);
                    }
                }, 200);
            } else {
                // save the error to show it later
                mDfuError = message;
            }
        }
    };

    /**
     * Create UI views
     */
    private void setGUI() {
        // Needs the layout from setContentView first; the listeners and UI helpers below use these
        // views without null checks.
        mProgressBar = (ProgressBar) findViewById(R.id.dfu_progress);
        mTextPercentage = (TextView) findViewById(R.id.dfu_download_text);
        mTextUploading = (TextView) findViewById(R.id.dfu_upload_text);
    }

    /**
     * Display success UI
     */
    private void dfuSuccessUi() {
        // Reached directly on completion when there is no hardware connector, or from the version
        // listener when the reported version equals the intended one.
        mTextPercentage.setText(R.string.stages_dfu_upgrade_success);
        // Cancel the DFU notification after a short delay
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                onTransferCompleted();

                final NotificationManager manager = (NotificationManager) StagesDfuActivity.this.getSystemService(NOTIFICATION_SERVICE);
                manager.cancel(DfuBaseService.NOTIFICATION_ID);
            }
        }, 200);
    }

    private void dfuFailUi() {
    }

    /**
     * Saved state is restored before the progress listener is registered and the download starts,
     * so the restored file type and device fields are in place by the time onUploadClicked reads
     * them.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stages_dfu);

        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        setGUI();

        mDeviceName = getIntent().getStringExtra(DATA_DEVICE_NAME);
        mDeviceAddress = getIntent().getStringExtra(DATA_DEVICE_ADDRESS);

        mIntendedVersion = getIntent().getStringExtra(DATA_FIRMWARE_VERSION);

        mMainServiceConnection = new MainServiceConnection(this, new MainServiceConnection.Observer() {
            @Override
            public void onMainServiceConnected() {
                // Only the first connection from the iterator is used; with no connections,
                // mHardwareConnector stays null and completion counts as success without a version
                // check.
                if (!mMainServiceConnection.getSensorConnections().isEmpty()) {
                    // Get power meter connection
                    mSensorConnection = mMainServiceConnection.getSensorConnections().iterator().next();
                    // Get firmware version capability of the connection
                    mFirmwareVersion = (FirmwareVersion) mSensorConnection.getCurrentCapability(Capability.CapabilityType.FirmwareVersion);

                    // Obtain access to current firmware version
                    mFirmwareVersion.removeListener(mFirmwareVersionListener);
                    mFirmwareVersion.addListener(mFirmwareVersionListener);

                    mHardwareConnector = mMainServiceConnection.getHardwareConnector();
                }
            }

            @Override
            public void onMainServiceDisconnected() {

            }
        });

        mDiscoveryListener = new DiscoveryListener() {
            @Override
            public void onDeviceDiscovered(ConnectionParams connectionParams) {
                Log.i(TAG, "Discovered " + connectionParams.getName() + " " + connectionParams.getId());
                Log.i(TAG, "Devices IDs match: " + connectionParams.getId().equals(mBootloaderAddress));

                // Both the bootloader name and the address stored by onProgressChanged must match;
                // a match only cancels the DFU notification.
                if (connectionParams.getName().equals(BOOTLOADER_NAME) && connectionParams.getId().equals(mBootloaderAddress)) {
                    // Cancel the DFU notification after a short delay
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            final NotificationManager manager = (NotificationManager) StagesDfuActivity.this.getSystemService(NOTIFICATION_SERVICE);
                            manager.cancel(DfuBaseService.NOTIFICATION_ID);
                        }
                    }, 200);
                }
            }

            @Override
            public void onDiscoveredDeviceLost(ConnectionParams connectionParams) {

            }

            @Override
            public void onDiscoveredDeviceRssiChanged(ConnectionParams connectionParams, int i) {

            }
        };

        mFirmwareVersionListener = new FirmwareVersion.Listener() {
            public void onFirmwareVersion(String version) {
                Log.i(TAG, "Firmware version is " + version + " upload finished is " + (mDfuUploadFinished ? "TRUE" : "FALSE") + " intended version was " + mIntendedVersion);

                // Any version report ends the discovery that was started on completion or on
                // error.
                mHardwareConnector.stopDiscovery();

                // E.g. with intended version "2.1.0", a report of "2.1.0" after the upload shows
                // success, while "2.0.9" shows the failure title, clears the UI and cancels the
                // notification.
                if (mDfuUploadFinished && version.equals(mIntendedVersion)) {
                    dfuSuccessUi();
                }
                else if (mDfuUploadFinished && !version.equals(mIntendedVersion)) {
                    mTextPercentage.setText(R.string.ff_firmware_failed_title);
                    // Cancel the DFU notification after a short delay
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            onUploadCanceled();

                            final NotificationManager manager = (NotificationManager) StagesDfuActivity.this.getSystemService(NOTIFICATION_SERVICE);
                            manager.cancel(DfuBaseService.NOTIFICATION_ID);
                        }
                    }, 200);
                }
                else {
                    // Reached only before the upload has finished; it only flags a missing
                    // intended version.
                    if (mIntendedVersion == null) {
                        mTextPercentage.setText("Intended version not set");
                    }
                }
            }

            @Override
            public void onFirmwareUpgradeRequired(String s, String s1) {
                // Nothing required here
            }
        };

        if (savedInstanceState != null) {
            mFileType = savedInstanceState.getInt(DATA_FILE_TYPE);
            mFileTypeTmp = savedInstanceState.getInt(DATA_FILE_TYPE_TMP);
            mFilePath = savedInstanceState.getString(DATA_FILE_PATH);
            mFileStreamUri = savedInstanceState.getParcelable(DATA_FILE_STREAM);
            mInitFilePath = savedInstanceState.getString(DATA_INIT_FILE_PATH);
            mInitFileStreamUri = savedInstanceState.getParcelable(DATA_INIT_FILE_STREAM);
            mDeviceName = savedInstanceState.getString(DATA_DEVICE_NAME);
            mDeviceAddress = savedInstanceState.getString(DATA_DEVICE_ADDRESS);
            mStatusOk = mStatusOk || savedInstanceState.getBoolean(DATA_STATUS);
            mDfuCompleted = savedInstanceState.getBoolean(DATA_DFU_COMPLETED);
            mDfuError = savedInstanceState.getString(DATA_DFU_ERROR);
        } else {
            // A fresh start uses TYPE_AUTO, the only type for which onUploadClicked hands the file
            // to the DFU starter.
            mFileType = DfuBaseService.TYPE_AUTO; // default
        }

        // Registered before the download and upload begin, so progress events from the service
        // reach this screen; it is unregistered in onDestroy.
        DfuServiceListenerHelper.registerProgressListener(this, mDfuProgressListener);

        mFirmwareFilename = getIntent().getStringExtra(DATA_FIRMWARE_FILENAME);
        downloadAndUploadFirmwareFile(mFirmwareFilename);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        DfuServiceListenerHelper.unregisterProgressListener(this, mDfuProgressListener);

        if (mFirmwareVersion != null) {
            mFirmwareVersion.removeListener(mFirmwareVersionListener);
        }

        mResumed = false;

        // A cancelled download calls no listener, so it never starts an upload from this screen.
        if (mDownloadTask != null) {
            mDownloadTask.cancel(true);
        }

        // Unbinds only if still bound, so a connection that never bound is left alone.
        if (mMainServiceConnection != null && mMainServiceConnection.isBound()) {
            mMainServiceConnection.unbind();
        }
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        // Mirrors the restore block in onCreate key for key.
        super.onSaveInstanceState(outState);
        outState.putInt(DATA_FILE_TYPE, mFileType);
        outState.putInt(DATA_FILE_TYPE_TMP, mFileTypeTmp);
        outState.putString(DATA_FILE_PATH, mFilePath);
        outState.putParcelable(DATA_FILE_STREAM, mFileStreamUri);
        outState.putString(DATA_INIT_FILE_PATH, mInitFilePath);
        outState.putParcelable(DATA_INIT_FILE_STREAM, mInitFileStreamUri);
        outState.putString(DATA_DEVICE_NAME, mDeviceName);
        outState.putString(DATA_DEVICE_ADDRESS, mDeviceAddress);
        outState.putBoolean(DATA_STATUS, mStatusOk);
        outState.putBoolean(DATA_DFU_COMPLETED, mDfuCompleted);
        outState.putString(DATA_DFU_ERROR, mDfuError);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mResumed = true;

        // Events stored while the screen was not resumed are reported here and then cleared, so
        // each is shown only once.
        if (mDfuCompleted)
            onTransferCompleted();

        if (mDfuError != null)
            showErrorMessage(mDfuError);

        if (mDfuCompleted || mDfuError != null) {
            // Service has been completed while the activity was in the background.
            final NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.cancel(DfuBaseService.NOTIFICATION_ID);
            mDfuCompleted = false;
            mDfuError = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_REQ && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(this, R.string.no_required_permission, Toast.LENGTH_SHORT).show();
        }
    }

    private void showToast(final int messageResId) {
        Toast.makeText(this, messageResId, Toast.LENGTH_SHORT).show();
    }

    private void showToast(final String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Called in onResume if the firmware was uploaded while the app was in the background
     */
    private void onTransferCompleted() {
        // Also reached from dfuSuccessUi after its 200 ms delay, not only from onResume.
        Log.i(TAG, "Transfer complete");
        clearUI();

        showToast(R.string.ff_firmware_success_title);
    }

    /**
     * Called after an abort and when the reported version differs from the intended one.
     */
    public void onUploadCanceled() {
        clearUI();
        showToast(R.string.ff_firmware_failed_title);
    }

    private void clearUI() {
        Log.i(TAG, "Clearing UI");
        // Only the progress bar and upload text are hidden; mTextPercentage stays visible, so the
        // last status message remains on screen.
        mProgressBar.setVisibility(View.INVISIBLE);
        mTextUploading.setVisibility(View.INVISIBLE);
    }

    public void onUploadClicked() {
        // do nothing if the DFU service is already running
        if (isDfuServiceRunning())
            return;

        mProgressBar.setVisibility(View.VISIBLE);

        // Packet receipt notifications are only enabled below API 23
        boolean enablePRNs = Build.VERSION.SDK_INT < Build.VERSION_CODES.M;
        final DfuServiceInitiator starter = new DfuServiceInitiator(mDeviceAddress)
                .setDeviceName(mDeviceName)
                .setKeepBond(false)
                .setForceDfu(false)
                .setPacketsReceiptNotificationsEnabled(enablePRNs)
                .setPacketsReceiptNotificationsValue(DfuServiceInitiator.DEFAULT_PRN_VALUE)
                .setUnsafeExperimentalButtonlessServiceInSecureDfuEnabled(false);

        // For TYPE_AUTO the zip is given by mFileStreamUri and mFilePath; mFileStreamUri is
        // assigned only by the restore in onCreate, and mFilePath is set just before each call
        // from downloadAndUploadFirmwareFile.
        if (mFileType == DfuBaseService.TYPE_AUTO) {
            starter.setZip(mFileStreamUri, mFilePath);
        }

        // The DFU service posts its foreground notification on the library's channel.
        DfuServiceInitiator.createDfuNotificationChannel(this);
        // Starts StagesDfuService, the same class that isDfuServiceRunning looks for.
        starter.start(this, StagesDfuService.class);
    }

    private void showErrorMessage(final String message) {
        clearUI();
        showToast("Upload failed: " + message);
    }

    /**
     * Matches running services by class name against StagesDfuService; the first match returns
     * true.
     */
    private boolean isDfuServiceRunning() {
        final ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (StagesDfuService.class.getName().equals(service.service.getClassName()))
                return true;
        }
        return false;
    }

    private void downloadAndUploadFirmwareFile(String firmwareFilename) {
        // Reset first, so that a version report arriving before this upload finishes is not taken
        // as its result.
        mDfuUploadFinished = false;

        // Returns while a download task or the DFU service is running, so a second call starts
        // nothing.
        if (mIsDownloadInProgress || isDfuServiceRunning()) {
            Log.w(TAG, "Firmware download/upload is already in progress.");
            return;
        }

        final File firmwareFile = new File(getCacheDir(), firmwareFilename);
        // Rejects names that resolve outside the cache directory once canonicalised, such as one
        // that climbs out with "..".
        if (!isInsideDirectory(getCacheDir(), firmwareFile)) {
            Log.w(TAG, "Firmware file name does not resolve inside the cache directory.");
            return;
        }
        // If the firmware file has already been downloaded, just start upload.
        if (firmwareFile.exists() && firmwareFile.length() > 0) {
            mFilePath = firmwareFile.getAbsolutePath();
            onUploadClicked();
        } else {
            // Begin download of firmware file
            mDownloadTask = new DownloadFirmwareFileTask(new DownloadFirmwareFileTask.TaskListener() {
                // Called on the UI thread after the download task ends. A failed download (0
                // bytes) is shown as an error and starts no upload.
                public void onFinished(long totalBytes) {
                    mIsDownloadInProgress = false;
                    if (totalBytes == 0) {
                        showErrorMessage(getString(R.string.ff_error_download_connection_error));
                        return;
                    }
                    mFilePath = firmwareFile.getAbsolutePath();
                    mTextPercentage.setText(R.string.ff_download_complete_text);
                    onUploadClicked();
                }
            });

            // Set before execute, so any call that arrives before onFinished returns early.
            mIsDownloadInProgress = true;
            // Order matters: doInBackground reads the remote name from params[0] and the
            // destination path from params[1].
            mDownloadTask.execute(new String[]{
                    firmwareFilename,
                    firmwareFile.getAbsolutePath()
            });
        }
    }

    /**
     * The separator appended to the base keeps a sibling from passing: for dir /x/cache and file
     * /x/cache2/f, "/x/cache2/f" does not start with "/x/cache/"; a file equal to dir fails as
     * well, and any IOException counts as outside.
     */
    private static boolean isInsideDirectory(final File dir, final File file) {
        try {
            final String base = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * An AsyncTask to asynchronously download firmware files.
     */
    public static class DownloadFirmwareFileTask extends AsyncTask<String, Integer, Long> {
        /**
         * onFinished receives the task's result; 0 signals a failed download.
         */
        public interface TaskListener {
            public void onFinished(long totalBytes);
        }

        private final TaskListener taskListener;

        public DownloadFirmwareFileTask(final TaskListener taskListener) {
            this.taskListener = taskListener;
        }

        @Override
        /**
         * @param params A two member string array. The first member should be the name of the remote firmware file. The
         *               second member should be the full path to the destination of the downloaded file.
         */
        protected Long doInBackground(String... params) {
            try {
                final String firmwareFilename = params[0];
                final String savePath = params[1];
                // The remote file is looked up as base URL, "/", then the file name, as the format
                // on the next line shows.
                final String baseUrl = DownloadServer.url(BuildConfig.GEN_3_FIRMWARE_URL);
                final URL url = new URL(String.format("%s/%s", baseUrl, firmwareFilename));
                final URLConnection connection = url.openConnection();
                connection.connect();
                final long fileSize = connection.getContentLength();
                Log.i(TAG, String.format("Size is %d", fileSize));
                // Opens a second connection for the body; the one above is used only to read the
                // content length.
                final InputStream in = new BufferedInputStream(url.openStream(), 8192);
                // Written under a temporary name, which takes the firmware file's name only once
                // the whole file is in, so a cut-off download is never taken for a complete one.
                final File partFile = new File(savePath + ".part");
                final OutputStream outstream = new FileOutputStream(partFile);

                byte data[] = new byte[1024];
                long total = 0;
                int read;
                int percent;

                // Cancellation is checked before each read of up to 1024 bytes; e.g. after 512000
                // of 1024000 bytes, 50 is published.
                while (!isCancelled() && (read = in.read(data)) != -1) {
                    total += read;
                    percent = (int) ((total * 100) / fileSize);
                    publishProgress(percent);
                    outstream.write(data, 0, read);
                }
                outstream.flush();
                outstream.close();
                in.close();

                // A cancelled download or a failed rename returns 0, which the listener shows as a
                // download error.
                if (isCancelled() || !partFile.renameTo(new File(savePath))) {
                    return 0L;
                }
                return fileSize + total;
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            }
            return 0L;
        }

        protected void onProgressUpdate(Integer percent) {
            Log.i(TAG, String.format("Download progress %d", percent));
        }

        @Override
        protected void onPostExecute(Long l) {
            if (taskListener != null) {
                taskListener.onFinished(l);
            }
        }
    }
}
