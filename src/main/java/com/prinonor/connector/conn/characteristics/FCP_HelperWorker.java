/*
 * Drives a firmware upgrade whose device side is left to a subclass. upgradeFirmware starts an
 * asynchronous download. onFirmwareDownloaded saves the bytes to the version's file and passes
 * them to startTransfer, and the subclass then uses write, expectReply and flashProgress until it
 * calls succeed or fail. All upgrade fields are read and changed while holding this object's
 * monitor, and most listener notifications are made after leaving it. A poller runs from a started
 * upgrade until endUpgrade and turns an expired step deadline into one onStepTimeout call.
 */
package com.prinonor.connector.conn.characteristics;

import android.content.Context;

import com.prinonor.common.datatypes.TimePeriod;
import com.prinonor.common.log.Logger;
import com.prinonor.common.threading.RunPoller;
import com.prinonor.connector.capabilities.FirmwareUpgrade.FirmwareUpgradeResult;
import com.prinonor.connector.conn.devices.btle.BTLECharacteristic;
import com.prinonor.connector.firmware.FirmwareVersion;
import com.prinonor.connector.packets.Packet;
import com.prinonor.connector.util.net.AsyncDownload;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * What the Gen2 and Gen3 upgrade workers share: the firmware file download with its progress,
 * the reply timeout of the transfer step in progress, and the upgrade result. An upgrade runs
 * from upgradeFirmware until succeed() or fail(); the subclass runs the device transfer between
 * startTransfer and succeed().
 */
abstract class FCP_HelperWorker extends FCP_Helper {

    private final Logger L;
    private final Context mContext;
    private final FirmwareVersion.FirmwareFileType mFileType;

    /**
     * Calls checkStepTimeout; it is started in upgradeFirmware and stopped in endUpgrade, so it
     * does no work between upgrades.
     */
    private final RunPoller mTimeoutPoller;

    // Guarded by this.
    private AsyncDownload mDownload;
    /**
     * True from a successful upgradeFirmware until endUpgrade; succeed, fail and cancel do nothing
     * while it is false, so only the first of them ends an upgrade.
     */
    private boolean mInProgress = false;
    private int mDownloadProgress = 0;
    private int mFlashProgress = 0;
    private FirmwareUpgradeResult mLastResult;
    private long mStepStartMs;
    /**
     * Zero means no reply deadline is armed; it is cleared when the deadline fires and when the
     * upgrade ends.
     */
    private long mStepTimeoutMs = 0;
    private int mWriteId = 0;

    FCP_HelperWorker(Observer o, BTLECharacteristic.Type fcp, Context context, FirmwareVersion.FirmwareFileType fileType, String name) {
        super(o, fcp);
        L = new Logger(name);
        mContext = context;
        mFileType = fileType;
        mTimeoutPoller = RunPoller.main(1000, name, new Runnable() {
            @Override
            public void run() {
                checkStepTimeout();
            }
        });
    }

    /**
     * Called with the downloaded firmware file. Returns SUCCESS when the device transfer started.
     */
    protected abstract FirmwareUpgradeResult startTransfer(byte[] firmware);

    /**
     * Called when the step started by expectReply got no reply in time.
     */
    protected abstract void onStepTimeout();

    /**
     * Called on cancel once the device transfer has started; tells the device to stop.
     */
    protected abstract void abortTransfer();

    @Override
    public synchronized boolean isFirmwareUpgradeInProgress() {
        return mInProgress;
    }

    @Override
    public synchronized int getFirmwareDownloadProgess() {
        return mDownloadProgress;
    }

    @Override
    public synchronized int getFirmwareFlashProgess() {
        return mFlashProgress;
    }

    @Override
    public synchronized FirmwareUpgradeResult getLastFirmwareResult() {
        return mLastResult;
    }

    /**
     * Starts the download of the firmware file; the transfer to the device follows it. SUCCESS
     * means the upgrade started, its end is reported to the listeners.
     */
    @Override
    public synchronized FirmwareUpgradeResult upgradeFirmware(final FirmwareVersion firmwareVersion) {
        L.i("upgradeFirmware", firmwareVersion);
        // A second call while an upgrade runs returns an error and leaves the running upgrade
        // untouched.
        if (mInProgress) {
            return FirmwareUpgradeResult.UPGRADE_ALREADY_IN_PROGRESS;
        }
        if (!isConnected()) {
            return FirmwareUpgradeResult.DEVICE_CONNECTION_ERROR;
        }
        // Each callback first checks that this download is still mDownload, so a download that
        // fail cancelled or that already completed cannot touch the current upgrade.
        final AsyncDownload download = new AsyncDownload(firmwareVersion.getDownloadUrl(mFileType), mContext) {
            @Override
            protected void onDownloadComplete(byte[] data) {
                onFirmwareDownloaded(this, firmwareVersion, data);
            }

            @Override
            protected void onDownloadProgressChanged(int progressPercent) {
                synchronized (FCP_HelperWorker.this) {
                    if (mDownload != this) {
                        return;
                    }
                    mDownloadProgress = progressPercent;
                }
                notifyFirmwareDownloadProgressChanged(progressPercent, false);
            }

            @Override
            protected void onDownloadFailed(AsyncDownloadError error) {
                synchronized (FCP_HelperWorker.this) {
                    if (mDownload != this) {
                        return;
                    }
                }
                // SERVER_ERROR maps to DOWNLOAD_SERVER_ERROR, and every other download error
                // counts as a connection error.
                fail(error == AsyncDownloadError.SERVER_ERROR ? FirmwareUpgradeResult.DOWNLOAD_SERVER_ERROR
                        : FirmwareUpgradeResult.DOWNLOAD_CONNECTION_ERROR);
            }
        };
        // If the download cannot begin, the error is returned without changing any state or
        // notifying listeners, so the previous last result stays.
        if (!download.begin().success()) {
            return FirmwareUpgradeResult.DOWNLOAD_CONNECTION_ERROR;
        }
        // State is reset only after the download has begun, so a failed start leaves the worker
        // idle.
        mDownload = download;
        mInProgress = true;
        mDownloadProgress = 0;
        mFlashProgress = 0;
        mLastResult = null;
        mTimeoutPoller.start();
        return FirmwareUpgradeResult.SUCCESS;
    }

    @Override
    public void cancelFirmwareUpgrade() {
        synchronized (this) {
            if (!mInProgress) {
                return;
            }
            L.i("cancelFirmwareUpgrade");
            // While an upgrade runs, a null mDownload means the download has completed and the
            // device side has been reached, so the subclass must stop it; during the download,
            // fail cancels the download instead.
            if (mDownload == null) {
                abortTransfer();
            }
        }
        // Runs outside the lock because it notifies listeners; if the upgrade has ended meanwhile,
        // it does nothing.
        fail(FirmwareUpgradeResult.USER_CANCELLED);
    }

    private void onFirmwareDownloaded(AsyncDownload download, FirmwareVersion firmwareVersion, byte[] data) {
        FirmwareUpgradeResult result;
        synchronized (this) {
            if (mDownload != download) {
                return;
            }
            // Clearing mDownload ends the download phase: later callbacks of this download are
            // ignored, and cancel now calls abortTransfer.
            mDownload = null;
            mDownloadProgress = 100;
            // The file is written before the transfer starts; a FILE_ERROR skips startTransfer and
            // ends the upgrade with that result.
            result = save(firmwareVersion.getDownloadFile(mContext, mFileType), data);
            if (result.success()) {
                notifyFirmwareDownloadProgressChanged(100, true);
                // Runs while holding the monitor, so cancel and the step-timeout check wait until
                // the transfer has started.
                result = startTransfer(data);
            }
        }
        if (!result.success()) {
            fail(result);
        }
    }

    private FirmwareUpgradeResult save(File file, byte[] data) {
        final File folder = file.getParentFile();
        if (folder != null && !folder.isDirectory() && !folder.mkdirs()) {
            L.e("save cannot create", folder);
            return FirmwareUpgradeResult.FILE_ERROR;
        }
        // try-with-resources closes the stream on both paths; an IOException returns FILE_ERROR
        // even if part of the data was written.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
            return FirmwareUpgradeResult.SUCCESS;
        } catch (IOException e) {
            L.e("save", file, e);
            return FirmwareUpgradeResult.FILE_ERROR;
        }
    }

    /**
     * Queues a write with its own id, so that queued writes of the same packet type do not
     * replace one another in the command queue.
     */
    protected synchronized boolean write(BTLECharacteristic.Type characteristic, byte[] data, Packet.Type packetType) {
        // Example: after 9999 the next id is (9999 + 1) % 10000 = 0, so ids stay within 0..9999
        // and repeat only after 10000 writes.
        mWriteId = (mWriteId + 1) % 10000;
        final boolean queued = executeWriteCommand(characteristic, data, packetType, mWriteId).success();
        if (!queued) {
            L.e("write not queued", characteristic, packetType);
        }
        return queued;
    }

    /**
     * Starts the reply timeout of a transfer step.
     */
    protected synchronized void expectReply(long timeoutMs) {
        // A new call replaces any armed deadline. Example: expectReply(5000) at uptime 20000 makes
        // the first poll after 25000 ms call onStepTimeout.
        mStepStartMs = TimePeriod.upTimeMs();
        mStepTimeoutMs = timeoutMs;
    }

    protected void flashProgress(int percent) {
        synchronized (this) {
            // Repeated values are dropped, so listeners hear only of changes.
            if (percent == mFlashProgress) {
                return;
            }
            mFlashProgress = percent;
        }
        notifyFirmwareFlashProgressChanged(percent, false);
    }

    protected void succeed() {
        synchronized (this) {
            // A succeed that arrives after fail or cancel reports nothing.
            if (!mInProgress) {
                return;
            }
            L.i("succeed");
            endUpgrade(FirmwareUpgradeResult.SUCCESS);
            // Set after endUpgrade, so getFirmwareFlashProgess reads 100 once the upgrade has
            // succeeded.
            mFlashProgress = 100;
        }
        notifyFirmwareFlashProgressChanged(100, true);
    }

    protected void fail(FirmwareUpgradeResult result) {
        synchronized (this) {
            if (!mInProgress) {
                return;
            }
            L.e("fail", result);
            if (mDownload != null) {
                mDownload.cancel();
                mDownload = null;
            }
            endUpgrade(result);
        }
        // Listeners are told after the monitor is released; the result is already visible through
        // getLastFirmwareResult.
        notifyFirmwareUpgradeFailed(result);
    }

    private void endUpgrade(FirmwareUpgradeResult result) {
        mInProgress = false;
        mLastResult = result;
        // Clearing the deadline keeps a late poll from calling onStepTimeout after the upgrade has
        // ended.
        mStepTimeoutMs = 0;
        mTimeoutPoller.stop();
    }

    private void checkStepTimeout() {
        synchronized (this) {
            if (mStepTimeoutMs == 0 || !TimePeriod.upTimeHasElapsed(mStepStartMs, mStepTimeoutMs)) {
                return;
            }
            L.w("checkStepTimeout no reply in", mStepTimeoutMs, "ms");
            // The deadline is disarmed before the callback, so each expectReply yields at most one
            // onStepTimeout; the subclass must call expectReply again to arm the next step.
            mStepTimeoutMs = 0;
        }
        // Called outside the monitor, so the subclass may call fail from here.
        onStepTimeout();
    }

    @Override
    protected void clearListeners() {
        // The upgrade listeners belong to FCP_HelperManager, which clears them.
    }
}
