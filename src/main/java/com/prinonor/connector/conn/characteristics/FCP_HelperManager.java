/*
 * Manages the firmware control point by keeping the last firmware revision and device-info
 * replies, using them to choose a Gen2 or Gen3 upgrade worker, and running the firmware-required
 * check. On connect a poller keeps writing the device-info request until a reply is stored.
 * Replies arrive through processPacket, which records them under the ML lock and creates the
 * worker once enough is known. It then forwards every packet to the worker and, when the stored
 * info changed, checks for newer firmware. Upgrade, progress and cancel calls go to the worker and
 * fall back to -1, null, false, NOT_READY or no action while none exists. Listener callbacks are
 * posted to mCallbackHandler instead of being called inline.
 */
package com.prinonor.connector.conn.characteristics;

import android.content.Context;
import android.os.Build;

import com.prinonor.common.log.Logger;
import com.prinonor.common.threading.RunPoller;
import com.prinonor.connector.capabilities.Capability;
import com.prinonor.connector.capabilities.FirmwareUpgrade;
import com.prinonor.connector.capabilities.FirmwareVersion;
import com.prinonor.connector.conn.connections.params.ProductType;
import com.prinonor.connector.conn.devices.btle.BTLECharacteristic;
import com.prinonor.connector.conn.devices.btle.BTLEDevice;
import com.prinonor.connector.firmware.FirmwareChecker2;
import com.prinonor.connector.packets.Packet;
import com.prinonor.connector.packets.device.FirmwareRevisionPacket;
import com.prinonor.connector.packets.firmware.response.FCPR_BootloadVersionPacket;
import com.prinonor.connector.packets.firmware.response.FCPR_ReadDeviceInfoPacket;
import com.prinonor.connector.util.Features;

import java.util.Collection;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Firmware control point: firmware version and upgrades
 */
public class FCP_HelperManager extends ControlPointHelper implements FirmwareUpgrade, FirmwareVersion {

    private static final Logger L = new Logger("FCP_HelperManager");

    /**
     * Groups the state that is read or written only while synchronized on the ML instance; the
     * worker field is set once, when processPacket first has enough packets, and this class never
     * clears it afterwards.
     */
    private static class MustLock {
        FirmwareRevisionPacket lastFirmwareRevisionPacket;
        FCPR_ReadDeviceInfoPacket lastReadDeviceInfoPacket;

        FCP_Helper worker;

        /**
         * Recomputed from each firmware revision packet and, unlike the revision packet itself,
         * not reset on disconnect.
         */
        boolean isLegacyCpmmDevice = false;
    }

    /**
     * Adds the two callbacks this manager raises: interupt comes from the worker through
     * mFcpHelperObserver, and onFirmwareUpgradeRequired comes from the firmware checker.
     */
    public interface Observer extends ControlPointHelper.Observer {
        void interupt(boolean fatal, String message);
        void onFirmwareUpgradeRequired(String currentVersion, String suggestedVersion);
    }

    private final Context mContext;

    private final FCP_HelperManager.Observer mFcpObserver;

    private final FirmwareChecker2 mFirmwareChecker;

    /**
     * After start() the Runnable re-sends the device-info request while none is stored and the
     * device is connected, and stops itself otherwise. A failed reply is stored too, so it also
     * ends polling, and because a stored reply survives disconnects, a later reconnect stops at
     * the first run without sending. Reading ML here is fine although ML is initialized further
     * down, since the Runnable only runs after construction.
     */
    private final RunPoller mDeviceInfoRequestPoller = RunPoller.main(5000,
            "FCP_HelperManager.DeviceInfo", new Runnable() {

        @Override
        public void run() {

            boolean noDeviceInfo;

            synchronized (ML) {
                noDeviceInfo = (ML.lastReadDeviceInfoPacket == null);
            }

            if (noDeviceInfo && getObserver().isConnected()) {

                sendDeviceInfoRequest();

            } else {

                mDeviceInfoRequestPoller.stop();
            }
        }
    });

    /**
     * Adapter handed to each worker: every call forwards to the outer observer except
     * getFirmwareUpgradeListeners, which returns this manager's own live set, so listeners added
     * or removed here are seen by the worker at once.
     */
    private final FCP_Helper.Observer mFcpHelperObserver = new FCP_Helper.Observer() {

        @Override
        public BTLEDevice getBtleDevice() {
            return mFcpObserver.getBtleDevice();
        }

        @Override
        public Capability getCurrentCapability(Capability.CapabilityType capabilityType) {
            return mFcpObserver.getCurrentCapability(capabilityType);
        }

        @Override
        public Collection<FirmwareUpgrade.Listener> getFirmwareUpgradeListeners() {
            return mFirmwareUpgradeListeners;
        }

        @Override
        public ProductType getProductType() {
            return mFcpObserver.getProductType();
        }

        @Override
        public void interupt(boolean isFatal, String debugMessage) {
            mFcpObserver.interupt(isFatal, debugMessage);
        }

        @Override
        public boolean isConnected() {
            return mFcpObserver.isConnected();
        }

        @Override
        public void onNewCapabilityDetected(Capability.CapabilityType capabilityType) {
            mFcpObserver.onNewCapabilityDetected(capabilityType);
        }
    };

    private final CopyOnWriteArraySet<FirmwareUpgrade.Listener> mFirmwareUpgradeListeners =
            new CopyOnWriteArraySet<>();

    private final CopyOnWriteArraySet<FirmwareVersion.Listener> mFirmwareVersionListeners =
            new CopyOnWriteArraySet<>();

    private final FCP_HelperManager.MustLock ML = new FCP_HelperManager.MustLock();


    public FCP_HelperManager(FCP_HelperManager.Observer observer, BTLECharacteristic.Type charType,
                             Context context) {

        super(observer, charType);

        // The type check can only run after super, so the base constructor has already run when a
        // wrong characteristic type is rejected.
        if (!charType.equals(BTLECharacteristic.Type.FIRMWARE_CONTROL_POINT)) {

            throw new IllegalArgumentException("BTLECharacteristic.Type.FIRMWARE_CONTROL_POINT expected");
        }

        mContext = context;
        mFcpObserver = observer;

        // The checker subclass reports a required upgrade on two paths: once to the outer observer
        // and once to the FirmwareVersion listeners, both through mCallbackHandler.
        mFirmwareChecker = new FirmwareChecker2(context, observer.getProductType()) {
            @Override
            protected void onFirmwareUpdateRequired(final String source, final String target) {

                mCallbackHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        mFcpObserver.onFirmwareUpgradeRequired(source, target);
                    }
                });

                notifyFirmwareUpgradeRequired(source, target);
            }
        };
    }


    //
    // FirmwareUpgrade
    //
    @Override
    public void addListener(FirmwareUpgrade.Listener listener) {

        // The backing set ignores a listener that is already registered, so adding it twice needs
        // only one removal.
        mFirmwareUpgradeListeners.add(listener);
    }

    @Override
    public void addListener(FirmwareVersion.Listener listener) {

        mFirmwareVersionListeners.add(listener);
    }


    @Override
    public void cancelFirmwareUpgrade() {

        L.i("cancelFirmwareUpgrade");

        FCP_Helper workerNotNull = getWorker();
        if (workerNotNull != null) {
            workerNotNull.cancelFirmwareUpgrade();
        }
    }


    @Override
    public String getFirmwareDescription(final String number) {

        // Returns the checker's comment for that version number, or null when the checker does not
        // know the number.
        final com.prinonor.connector.firmware.FirmwareVersion fv = mFirmwareChecker.getFirmware(number);
        if (fv != null) {

            return fv.getComment();
        }

        return null;
    }


    public FirmwareChecker2 getFirmwareChecker() {

        return mFirmwareChecker;
    }


    @Override
    public int getFirmwareDownloadProgess() {

        // Both progress getters return -1 while no worker exists, that is, before the device info
        // allows a Gen2 or Gen3 choice.
        FCP_Helper workerNotNull = getWorker();
        if (workerNotNull != null) {

            return workerNotNull.getFirmwareDownloadProgess();
        }

        return -1;
    }


    @Override
    public int getFirmwareFlashProgess() {

        FCP_Helper workerNotNull = getWorker();
        if (workerNotNull != null) {

            return workerNotNull.getFirmwareFlashProgess();
        }

        return -1;
    }


    @Override
    public String getFirmwareVersion() {

        // Returns the current firmware version already read from the Device.
        // Firmware version is automatically read upon connection.

        synchronized (ML) {

            // Null until a FirmwareRevisionPacket has been processed, and null again after a
            // disconnect or a successful upgrade start, since both call forgetFirmwareVersion.
            if (ML.lastFirmwareRevisionPacket != null) {

                return ML.lastFirmwareRevisionPacket.getFirmwareRevisionNumber();
            }
        }

        return null;
    }


    @Override
    public FirmwareUpgradeResult getLastFirmwareUpgradeResult() {

        FCP_Helper workerNotNull = getWorker();
        if (workerNotNull != null) {

            return workerNotNull.getLastFirmwareResult();
        }

        return null;
    }


    @Override
    public boolean isFirmwareUpgradeInProgress() {

        FCP_Helper workerNotNull = getWorker();
        if (workerNotNull != null) {

            return workerNotNull.isFirmwareUpgradeInProgress();
        }

        return false;
    }


    @Override
    public boolean isFirmwareUpgradeRequired() {

        final String currentFirmware = getFirmwareVersion();

        if (currentFirmware != null) {

            // The checker returns a non-null value when an upgrade is needed; with no known
            // version the answer is false rather than a guess.
            return mFirmwareChecker.isFirmwareUpgradeRequired(currentFirmware) != null;
        }

        return false; // unknown
    }


    @Override
    protected void onDeviceConnected() {

        L.i("onDeviceConnected");

        super.onDeviceConnected();

        // Device-info requests are sent from this poller, and no worker is created until a
        // device-info reply arrives.
        mDeviceInfoRequestPoller.start();

        FCP_Helper workerNotNull = getWorker();
        // A worker created on an earlier connection is kept and is told about the new one.
        if (workerNotNull != null) {
            workerNotNull.onDeviceConnected();
        }

        registerCapability(Capability.CapabilityType.FirmwareVersion);
    }


    @Override
    protected void onDeviceNotConnected() {

        L.i("onDeviceNotConnected");

        // Only the revision packet is dropped; the device-info reply and the worker stay, so the
        // next connection reuses the same worker type.
        forgetFirmwareVersion();

        FCP_Helper workerNotNull = getWorker();
        if (workerNotNull != null) {
            workerNotNull.onDeviceNotConnected();
        }
    }


    // This implementation of processPacket passes the packet to the worker instead of super
    @Override
    public void processPacket(Packet packet) {

        // Set only for the two packet types that feed worker selection and the firmware check; all
        // other types skip both steps.
        boolean deviceInfoUpdated = false;    // did packet update the device info or firmware revision

        synchronized (ML) {

            final ProductType productType = getObserver().getProductType();

            switch (packet.getType()) {

                case FirmwareRevisionPacket: {
                    ML.lastFirmwareRevisionPacket = (FirmwareRevisionPacket) packet;

                    final String fw = ML.lastFirmwareRevisionPacket.getFirmwareRevisionNumber();

                    // Legacy status is re-derived from every new revision, so a device that
                    // reports a newer revision after an upgrade can lose the flag.
                    ML.isLegacyCpmmDevice = isCpmmLegacyDevice(productType, fw);

                    L.i("processPacket", productType, fw, "isLegacyCpmmDevice=", ML.isLegacyCpmmDevice);

                    deviceInfoUpdated = true;

                    // This only queues a Runnable, so no listener code runs inside this
                    // synchronized block.
                    notifyFirmwareVersion(fw);

                    break;
                }
                case FCPR_ReadDeviceInfoPacket: {
                    ML.lastReadDeviceInfoPacket = (FCPR_ReadDeviceInfoPacket) packet;
                    deviceInfoUpdated = true;
                    break;
                }
                // A bootloader version reply is only logged, at error level when it reports
                // failure; it does not set deviceInfoUpdated.
                case FCPR_BootloadVersionPacket: {

                    FCPR_BootloadVersionPacket actual = (FCPR_BootloadVersionPacket) packet;
                    if (actual.successfull()) {
                        L.i("processPacket", actual);
                    } else {
                        L.e("processPacket", actual);
                    }
                    break;
                }
                default:
                    // unhandled here
                    break;
            }

            if (deviceInfoUpdated) {

                final FCPR_ReadDeviceInfoPacket deviceInfo = ML.lastReadDeviceInfoPacket;
                final FirmwareRevisionPacket firmwareVer = ML.lastFirmwareRevisionPacket;

                // A worker is chosen at most once and later packets never replace it, so the first
                // combination of packets that satisfies a branch below fixes Gen2 or Gen3.
                if (ML.worker == null) { // createWorker

                    if (Features.isFirmwareUpgradeEnabled(productType)) {

                        // Nothing is created until a device-info reply is stored, whether that
                        // reply succeeded or not.
                        if (deviceInfo != null) {

                            if (deviceInfo.successfull()) {

                                byte wahooBluePlatform = deviceInfo.getWahooBluePlatform();

                                // Platform value 3 selects Gen3 and needs no firmware revision;
                                // any other value selects Gen2, which also needs the revision
                                // packet. For example, a successful reply with value 2 that
                                // arrives before the revision creates nothing, and the later
                                // revision packet then creates the Gen2 worker.
                                if (wahooBluePlatform == 3) {

                                    L.i("processPacket WahooBluePlatform 3 using Gen3 worker");

                                    ML.worker = new FCP_HelperGen3(mFcpHelperObserver, getCharacteristic(), mContext);

                                    registerCapability(Capability.CapabilityType.FirmwareUpgrade);
                                } else {
                                    if (firmwareVer != null) {

                                        L.i("processPacket WahooBluePlatform", (int) wahooBluePlatform, "using Gen2 worker");

                                        ML.worker = new FCP_HelperGen2(mFcpHelperObserver, getCharacteristic(),
                                                mContext, deviceInfo, firmwareVer);

                                        registerCapability(Capability.CapabilityType.FirmwareUpgrade);
                                    }
                                }
                            } else if (firmwareVer != null) {

                                // A failed device-info reply still leads to Gen2, with the failed
                                // reply passed along, as long as the revision is known.
                                L.i("processPacket FCPR_ReadDeviceInfoPacket failed, using Gen2 worker");
                                ML.worker = new FCP_HelperGen2(mFcpHelperObserver, getCharacteristic(),
                                        mContext, deviceInfo, firmwareVer);

                                registerCapability(Capability.CapabilityType.FirmwareUpgrade);
                            }
                        }

                    } else {
                        L.i("processPacket upgrade not enabled");
                    }
                }
            }
        }

        // The worker is read again outside the lock and receives every packet, including the one
        // that just caused it to be created.
        FCP_Helper workerNotNull = getWorker();
        if (workerNotNull != null) {
            workerNotNull.processPacket(packet);
        }

        // check whether newer firmware is required (outside lock)

        if (deviceInfoUpdated) {

            // The running SDK level chooses which of two feature flags gates the check: above 18
            // uses the POST flag, 18 and below uses the PRE flag.
            final boolean sdkGT18 = Build.VERSION.SDK_INT > 18;

            boolean checkFirmwareEnabled;

            if (sdkGT18) {
                checkFirmwareEnabled = Features.isEnabled(Features.Type.FIRMWARE_CHECK_POST_SDK18);
            } else {
                checkFirmwareEnabled = Features.isEnabled(Features.Type.FIRMWARE_CHECK_PRE_SDK18);
            }

            if (checkFirmwareEnabled) {

                L.i("processPacket checkFirmware enabled postSdk18=", sdkGT18);
                // Runs outside ML because checkFirmware takes the lock itself and also asks the
                // worker whether an upgrade is in progress.
                checkFirmware();

            } else {

                L.i("processPacket checkFirmware NOT enabled postSdk18=", sdkGT18);
            }
        }
    }


    @Override
    public void removeListener(FirmwareUpgrade.Listener listener) {

        mFirmwareUpgradeListeners.remove(listener);
    }


    @Override
    public void removeListener(FirmwareVersion.Listener listener) {

        mFirmwareVersionListeners.remove(listener);
    }


    /**
     * Only a Gen3 worker accepts these characteristic types; with a Gen2 worker, or before any
     * worker exists, the call only logs an error.
     */
    public void setNordicDfuCharacteristic(BTLECharacteristic.Type controlType, BTLECharacteristic.Type packetType) {

        L.i("setNordicDfuCharacteristic", controlType, packetType);

        FCP_Helper workerNotNull = getWorker();
        if (workerNotNull != null) {

            if (workerNotNull instanceof FCP_HelperGen3) {

                FCP_HelperGen3 gen3 = (FCP_HelperGen3) workerNotNull;
                gen3.setNordicDfuCharacteristic(controlType, packetType);
            } else {

                L.e("setNordicDfuCharacteristic nordic characteristic cannot be set for Gen2 devices");
            }
        } else {

            L.e("setNordicDfuCharacteristic not ready. Gen2/Gen3 unknown");
        }
    }


    @Override
    public FirmwareUpgradeResult upgradeFirmware() {

        L.i("upgradeFirmware recommended");

        // The recommended version comes from the checker; if it has none, FIRMWARE_MISSING_ERROR
        // is returned without consulting the worker, even when no worker exists.
        com.prinonor.connector.firmware.FirmwareVersion fw = mFirmwareChecker.getRecommendedFirmwareVersion();
        if (fw != null) {

            return upgradeFirmware(fw);
        }

        L.e("upgradeFirmware recommended firmware version not found");
        return FirmwareUpgradeResult.FIRMWARE_MISSING_ERROR;
    }


    private FirmwareUpgradeResult upgradeFirmware(final com.prinonor.connector.firmware.FirmwareVersion fw) {

        L.i("upgradeFirmware", fw);

        FCP_Helper workerNotNull = getWorker();
        if (workerNotNull != null) {

            FirmwareUpgradeResult result = workerNotNull.upgradeFirmware(fw);

            // After a successful start the stored revision is dropped, so getFirmwareVersion and
            // isFirmwareUpgradeRequired report unknown until the device sends its revision again.
            if (result.success()) {
                forgetFirmwareVersion();
            }

            return result;
        }

        L.e("upgradeFirmware not ready. Gen2/Gen3 unknown");

        return FirmwareUpgradeResult.NOT_READY;
    }


    @Override
    public FirmwareUpgradeResult upgradeFirmware(String desiredVersion) {

        L.i("upgradeFirmware", desiredVersion);

        // An unknown version number returns FIRMWARE_MISSING_ERROR without touching the worker.
        com.prinonor.connector.firmware.FirmwareVersion fw = mFirmwareChecker.getFirmware(desiredVersion);

        if (fw != null) {

            return upgradeFirmware(fw);
        }

        L.e("upgradeFirmware FirmwareVersion not found", desiredVersion);

        return FirmwareUpgradeResult.FIRMWARE_MISSING_ERROR;
    }


    @Override
    protected void clearListeners() {

        // mFirmwareUpgradeListeners is the same set the worker reads through mFcpHelperObserver,
        // so clearing it also stops the worker's upgrade callbacks.
        mFirmwareUpgradeListeners.clear();
        mFirmwareVersionListeners.clear();
    }


    /**
     * Returns whether the checker reported an upgrade; a false result also covers the disabled,
     * in-progress and still-waiting cases, which are only logged.
     */
    private boolean checkFirmware() {

        boolean upgradeRequired = false;

        final ProductType productType = getObserver().getProductType();

        if (Features.isFirmwareCheckEnabled(productType)) {

            if (!isFirmwareUpgradeInProgress()) {

                FirmwareRevisionPacket firmwareRevisionPacket;
                FCPR_ReadDeviceInfoPacket deviceInfoPacket;

                // Both packets are copied out under ML, and the checker is called outside the
                // lock.
                synchronized (ML) {

                    firmwareRevisionPacket = ML.lastFirmwareRevisionPacket;
                    deviceInfoPacket = ML.lastReadDeviceInfoPacket;
                }

                // Both replies are needed: when the revision arrives first, this call only logs,
                // and the check runs again when processPacket stores the device info.
                if ((firmwareRevisionPacket != null) && (deviceInfoPacket != null)) {

                    if (deviceInfoPacket.successfull()) {

                        L.i("checkFirmware required packets received - using device info");

                        // A successful reply is passed whole to the checker together with the
                        // revision number.
                        upgradeRequired = mFirmwareChecker.checkFirmwareUsingDeviceInfo(deviceInfoPacket,
                                firmwareRevisionPacket.getFirmwareRevisionNumber());

                    } else {

                        // device info request failed, fall back to the product type

                        L.i("checkFirmware required packets received - using device name");

                        upgradeRequired = mFirmwareChecker.checkFirmwareProductType(
                                firmwareRevisionPacket.getFirmwareRevisionNumber());
                    }

                } else {

                    L.i("checkFirmware still waiting firmwareRevisionPacket",
                            (firmwareRevisionPacket != null) ? "rcvd" : "wait",
                            "deviceInfoPacket", (deviceInfoPacket != null) ? "rcvd" : "wait");
                }

            } else {
                L.e("checkFirmware firmware in progress, cannot check");
            }

        } else {
            L.e("checkFirmware check not enabled for", productType);
        }

        return upgradeRequired;
    }


    private void forgetFirmwareVersion() {

        synchronized (ML) {

            ML.lastFirmwareRevisionPacket = null;
        }
    }


    /**
     * Callers copy the worker out under ML and then call it, so calls on the worker made through
     * this getter happen without ML held.
     */
    private FCP_Helper getWorker() {

        synchronized (ML) {
            return ML.worker;
        }
    }


    private boolean sendGetBootloaderVersion() {

        L.i("sendGetBootloaderVersion");

        // This command will produce a response from the firmware

        return executeWriteCommand(FCPR_BootloadVersionPacket.encodeRequest(),
                Packet.Type.FCPR_BootloadVersionPacket).success();
    }


    private void notifyFirmwareUpgradeRequired(final String source, final String target) {

        L.d("notifyFirmwareUpgradeRequired", source, target);

        // Goes to the FirmwareVersion listeners, not the FirmwareUpgrade ones, and nothing is
        // posted when none are registered. The set is read when the Runnable runs, so a listener
        // added after posting is also called.
        if (mFirmwareVersionListeners.isEmpty()) {
            return;
        }

        mCallbackHandler.post(new Runnable() {

            @Override
            public void run() {

                for (FirmwareVersion.Listener listener : mFirmwareVersionListeners) {

                    listener.onFirmwareUpgradeRequired(source, target);
                }
            }
        });
    }


    private void notifyFirmwareVersion(final String version) {

        L.d("notifyFirmwareVersion", version);

        if (mFirmwareVersionListeners.isEmpty()) {
            return;
        }

        mCallbackHandler.post(new Runnable() {

            @Override
            public void run() {

                for (FirmwareVersion.Listener listener : mFirmwareVersionListeners) {

                    listener.onFirmwareVersion(version);
                }
            }
        });
    }


    /**
     * The reply arrives later as a FCPR_ReadDeviceInfoPacket through processPacket; the poller
     * ignores the returned flag and sends again on its next run if no reply is stored.
     */
    private boolean sendDeviceInfoRequest() {

        boolean success = executeWriteCommand(FCPR_ReadDeviceInfoPacket.encodeRequest(),
                Packet.Type.FCPR_ReadDeviceInfoPacket).success();

        L.i("sendDeviceInfoRequest:", success);

        return success;
    }


    @Override
    public String getRecommendedFirmwareVersion() {

        return mFirmwareChecker.getRecommendedFirmwareVersionNumber();
    }


    public boolean isLegacyCpmmDevice() {

        boolean legacy;

        synchronized (ML) {
            legacy = ML.isLegacyCpmmDevice;
        }

        return legacy;
    }


    /**
     * Only one product type can be legacy; every other type, and a version that cannot be parsed,
     * gives false.
     */
    private static boolean isCpmmLegacyDevice(ProductType pt, final String version) {

        boolean legacy = false;

        switch (pt) {
            case STAGES_POWER: {

                // firmware versions below 2.0.22 use the legacy CPMM protocol

                Long result = parseVersionToLong(version);
                if (result != null) {

                    // 2000022 is "2.0.22" encoded by parseVersionToLong. Versions with fewer
                    // segments are padded on the right: "2.1" becomes 2001000, which is not legacy.
                    if (result < 2000022) {
                        legacy = true;
                    }

                } else {
                    L.e("isCpmmLegacyDevice failed to determine CPMM legacy for", pt, "from", version);
                }

                break;
            }
            default: {

                break;
            }
        }

        return legacy;
    }


    /**
     * Each dot-separated segment is weighted by 1000 raised to its distance from the rightmost
     * segment, with fewer than three segments treated as padded by zero segments on the right.
     * For example, "2.0.22" gives 2*1000000 + 0*1000 + 22 = 2000022. A segment of 1000 or
     * more spills into the next segment. The version must be non-null, because split runs outside
     * the try.
     */
    private static Long parseVersionToLong(final String version) {

        // convert the version string into a single long, if possible

        long result;

        // An empty version gives one empty segment, which fails parseInt and returns null; any
        // non-numeric segment, as in 2.0b, also returns null.
        String[] segs = version.split("\\.");

        result = 0;

        for (int i = segs.length - 1; i >= 0; i--) {

            String seg = segs[i];

            double segVal = 0;

            try {

                int segInt = Integer.parseInt(seg);

                int exp = Math.max(segs.length, 3) - i - 1;

                double multiplier = 1000;

                segVal = segInt * Math.pow(multiplier, exp);

            } catch (Exception ignored) {

                return null;
            }

            // The compound assignment narrows the double to long; each product here is a whole
            // number, so no fraction is dropped.
            result += segVal;
        }

        return result;
    }
}
