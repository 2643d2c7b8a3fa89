/*
 * Wraps one sensor connection and collects pairing and tool settings from whichever capabilities
 * that connection exposes, reporting each step to a single PairDeviceListener. Construction
 * registers a connection listener and tries every capability hook. Each hook attaches its listener
 * once and sends its first queries, and the replies flow into private setters that store a value,
 * mark its slot in infoFlags and run a readiness check. Pair info is ready once the ant id,
 * orientation and paired id slots are set, and tools info once all nine slots are set. Link and
 * verify requests go through the bike trainer capability when present, otherwise through the
 * control point capability.
 */
package com.drabetec.pairtool;

import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.prinonor.common.datatypes.Distance;
import com.prinonor.common.log.Logger;
import com.prinonor.connector.HardwareConnectorEnums;
import com.prinonor.connector.capabilities.Battery;
import com.prinonor.connector.capabilities.BikeTrainer;
import com.prinonor.connector.capabilities.Capability;
import com.prinonor.connector.capabilities.CrankLength;
import com.prinonor.connector.capabilities.FirmwareUpgrade;
import com.prinonor.connector.capabilities.FirmwareVersion;
import com.prinonor.connector.capabilities.ManualZeroCalibration;
import com.prinonor.connector.capabilities.StagesCTRLPT;
import com.prinonor.connector.conn.connections.SensorConnection;
import com.prinonor.connector.packets.stages.StagesCTRLPTPacket;
import com.drabetec.dfu.StagesFirmwareVersion;
import com.drabetec.utility.R;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import stages.BikePowerTypes;
import stages.DeviceCapabilities;

public class PairDevice implements Parcelable {

  /**
   * Tagged with the simple class name and used for the trace messages in the setters and
   * callbacks.
   */
  private static final Logger L = new Logger(PairDevice.class.getSimpleName());
  /**
   * Slot indices into infoFlags, one per setter. NUM_FLAGS is the array length, so
   * checkToolsInfoReady needs all of slots 0 to 8 set.
   */
  private static final int ORIENTATION = 0;
  private static final int ANT_ID = 1;
  private static final int SERIAL_NUMBER = 2;
  private static final int CRANK_LENGTH = 3;
  private static final int SLOPE = 4;
  private static final int TEMP_SLOPE = 5;
  private static final int DPOT = 6;
  private static final int DEVICE_CAPABILITIES = 7;
  private static final int PAIRED_ID = 8;
  private static final int NUM_FLAGS = 9;
  /**
   * Shorthand constants handed to setOrientation from inside the anonymous listeners.
   */
  private final Orientation RIGHT = Orientation.RIGHT;
  private final Orientation LEFT = Orientation.LEFT;
  /**
   * Int id chosen by setConnectionState from the status_* constants. An instance rebuilt from a
   * Parcel keeps 0 here because that path never calls setConnectionState.
   */
  private int connectionState;

  /**
   * Only one listener is held. Every notification checks it for null, so events that arrive before
   * it is set are stored but not reported.
   */
  private PairDeviceListener pairDeviceListener = null;

  private Orientation orientation;
  /**
   * These boxed values stay null until the matching reply arrives. The int and double getters
   * unbox them, so read them only after the matching infoFlags slot is set or after a ready
   * callback.
   */
  private Integer serialNumber;
  private Integer antId;
  private Integer pairedAntId;
  private Double crankLengthVal;
  private Double slope;
  private Double tempSlope;
  private Integer dpot;
  private String deviceType;
  private String deviceId;
  private Integer crankPosition;
  private Integer bikeType;
  private SensorConnection sensorConnection;
  private BikeTrainer bikeTrainer;
  private DeviceCapabilities deviceCapabilities;
  private Battery battery;
  private FirmwareVersion firmwareVersion;
  private List<StagesFirmwareVersion> firmwareVersions = Collections.emptyList();
  private FirmwareVersion firmwareUpgrade;
  private StagesCTRLPT stagesControlPoint;
  private Integer strainTicks;
  /**
   * Left at 1 until a successful enhanced zero calibration, reported while a listener is set,
   * replaces them.
   */
  private Integer leftStrainTicks = 1;
  private Integer rightStrainTicks = 1;
  private String currentFirmwareVersion;

  private BikeTrainer.Listener bikeTrainerListener;
  private FirmwareVersion.Listener firmwareVersionListener;
  private FirmwareUpgrade.Listener firmwareUpgradeListener;
  private CrankLength.Listener crankLengthListener;
  private Battery.Listener batteryListener;
  private ManualZeroCalibration.Listener calibrationListener;
  private StagesCTRLPT.Listener stagesControlPointListener;
  /**
   * Readiness bitmap indexed by the slot constants above. Slots are only ever set to true and
   * never cleared.
   */
  private boolean[] infoFlags;
  private boolean isUpdateAvailable;
  private CrankLength crankLength;
  private ManualZeroCalibration manualZeroCalibration;
  private Battery.BatteryLevel batteryLevel;

  /**
   * Required by the Parcelable contract to rebuild instances and arrays from a Parcel.
   */
  public static final Parcelable.Creator<PairDevice> CREATOR = new Parcelable.Creator<PairDevice>() {

    @Override
    public PairDevice createFromParcel(Parcel in) {

      return new PairDevice(in);
    }

    @Override
    public PairDevice[] newArray(int size) {
      return new PairDevice[size];
    }
  };

  /**
   * Reads fields in exactly the order writeToParcel writes them, so the two methods must change
   * together. The result has no connection, capabilities or listeners, and all of its flags are
   * false.
   */
  private PairDevice(Parcel in) {

    ClassLoader classLoader = getClass().getClassLoader();
    infoFlags = new boolean[NUM_FLAGS];
    Arrays.fill(infoFlags, false);
    sensorConnection = null;
    orientation = (Orientation) in.readValue(classLoader);
    serialNumber = in.readInt();
    antId = in.readInt();
    pairedAntId = in.readInt();
    crankLengthVal = in.readDouble();
    slope = in.readDouble();
    tempSlope = in.readDouble();
    dpot = in.readInt();
    deviceType = in.readString();
    deviceId = in.readString();
    crankPosition = in.readInt();
    bikeType = in.readInt();
  }

  /**
   * Flags are allocated before setListeners because the hooks can call setters straight away, for
   * example setFirmwareVersion when a version is already cached. No PairDeviceListener exists yet
   * at this point, so nothing fired during construction reaches a listener.
   */
  public PairDevice(SensorConnection sensorConnection) {

    this.sensorConnection = sensorConnection;
    this.deviceId = sensorConnection.getId();
    crankPosition = 0;
    // Both crankPosition and bikeType start at 0, which keeps writeToParcel from unboxing null for
    // them.
    bikeType = crankPosition;
    infoFlags = new boolean[NUM_FLAGS];
    Arrays.fill(infoFlags, false);

    this.setListeners();
    this.setConnectionState();
  }

  /**
   * A listener attached late is told about readiness only the next time a setter runs a check.
   * Values that arrived earlier are already stored.
   */
  public void setPairDeviceListener(PairDeviceListener listener) {
    pairDeviceListener = listener;
  }

// Initialization
  private void setListeners() {
    // Capabilities can appear after construction. Each detection re-runs the matching hook, and
    // the hook's null-listener guard makes repeated detections harmless.
    this.sensorConnection.addListener(new SensorConnection.Listener() {
      @Override
      public void onNewCapabilityDetected(SensorConnection sensorConnection, Capability.CapabilityType capabilityType) {
        // Capability types without a case here, such as FirmwareUpgrade, are ignored.
        switch (capabilityType) {
          case CrankLength:
            setCrankLengthListener();
            break;
          case BikeTrainer:
            setBikeTrainerListener();
            break;
          case ManualZeroCalibration:
            setZeroCalibrationListener();
            break;
          case Battery:
            setBatteryListener();
            break;
          case FirmwareVersion:
            setFirmwareVersionListener();
            break;
          case StagesControlPoint:
            setStagesControlPointListener();
            break;
        }
      }

      @Override
      public void onSensorConnectionStateChanged(SensorConnection sensorConnection, HardwareConnectorEnums.SensorConnectionState sensorConnectionState) {

        L.d("onSensorConnectionStateChanged " + sensorConnection + " " + sensorConnectionState);
        // Recomputes the id and notifies the listener for every state change.
        setConnectionState();

      }

      @Override
      public void onSensorConnectionError(SensorConnection sensorConnection, HardwareConnectorEnums.SensorConnectionError sensorConnectionError) {

      }
    });

    // Attaches to capabilities already present at construction. A hook whose capability is still
    // absent returns without effect and waits for onNewCapabilityDetected.
    setBikeTrainerListener();
    setBatteryListener();
    setCrankLengthListener();
    setZeroCalibrationListener();
    setFirmwareVersionListener();
    setStagesControlPointListener();

  }

  /**
   * Detaches every listener but keeps the listener fields set. After this call the set*Listener
   * guards therefore won't attach new ones on this instance.
   */
  public void removeListeners() {
    if (sensorConnection != null)
      sensorConnection.removeAllListeners();

    if (bikeTrainer != null) {
      bikeTrainer.removeListener(bikeTrainerListener);
    }
    if (battery != null) {
      battery.removeListener(batteryListener);
    }
    if (crankLength != null) {
      crankLength.removeListener(crankLengthListener);
    }
    if (manualZeroCalibration != null) {
      manualZeroCalibration.removeListener(calibrationListener);
    }
    if (firmwareVersion != null) {
      firmwareVersion.removeListener(firmwareVersionListener);
    }
    if (stagesControlPoint != null) {
      stagesControlPoint.removeListener(stagesControlPointListener);
    }

  }

  private void setBikeTrainerListener() {
    // The capability field is refreshed on every call, even when the listener already exists.
    bikeTrainer = (BikeTrainer) sensorConnection.getCurrentCapability(Capability.CapabilityType.BikeTrainer);
    // Attaches once per instance, and the four queries below are sent only on that first attach.
    if(bikeTrainer != null && bikeTrainerListener == null) {
      this.bikeTrainerListener = new BikeTrainer.Listener() {

        @Override
        public void onGetCalibrationInfoResponse(boolean b, BikeTrainer.CalibrationInfo calibrationInfo) {

          if (b) {
            PairDevice.this.setSlope(calibrationInfo.getStrainGaugeSlope());
            PairDevice.this.setTempSlope(calibrationInfo.getTemperatureSlope());
            PairDevice.this.setDpot(calibrationInfo.getDpot());
          }
          else
            L.e("could not get calibration info.");
        }

        @Override
        public void onGetDeviceCapabilitiesResponse(boolean b, DeviceCapabilities deviceCapabilities) {

          if (b) {
            PairDevice.this.setDeviceCapabilities(b, deviceCapabilities);
            // ROAD_RIGHT maps to RIGHT, and ROAD or GENERAL map to LEFT. Any other bike type
            // leaves orientation unset, so pair info cannot become ready from this reply.
            if (deviceCapabilities.bikeType == BikePowerTypes.BikeType.STAGES_BIKE_TYPE_ROAD_RIGHT) {
              PairDevice.this.setOrientation(RIGHT);
            }
            else if (deviceCapabilities.bikeType == BikePowerTypes.BikeType.STAGES_BIKE_TYPE_ROAD || deviceCapabilities.bikeType == BikePowerTypes.BikeType.STAGES_BIKE_TYPE_GENERAL) {
              PairDevice.this.setOrientation(LEFT);
            }
          }

        }

        @Override
        public void onSetDeviceCapabilitiesResponse(boolean b, DeviceCapabilities deviceCapabilities) {
          PairDevice.this.onSetDeviceCapabilitiesResponse(b, deviceCapabilities);
        }

        @Override
        public void onGetAccelerometerInfoResponse(boolean b, BikeTrainer.AccelerometerInfo accelerometerInfo) {

        }

        @Override
        public void onGetTemperatureResponse(boolean b, int i) {

        }

        @Override
        public void onGetDeviceInfoResponse(boolean b, BikeTrainer.DeviceInfo deviceInfo) {

          // Only the first ant id is kept, including one already set by the control point's
          // onSettings. Serial number is stored alongside it.
          if (PairDevice.this.antId == null) {
            PairDevice.this.setAntId(deviceInfo.getAntId());
            PairDevice.this.setSerialNumber(deviceInfo.getSerialNumber());
          }
        }

        @Override
        public void onGetPairedAntIdResponse(boolean b, int pairedAntId) {

          // Stored whatever the success flag is, which marks the PAIRED_ID slot.
          PairDevice.this.setPairedAntId(pairedAntId);

        }

        @Override
        public void onSetPairedAntIdResponse(boolean b, Integer integer) {
          // Routed through the shared handler so that the trainer and the control point paths
          // report link results the same way.
          PairDevice.this.onLinkDeviceResponse(b, integer);
        }

        @Override
        public void onConfirmPairedDeviceConnectionResponse(boolean b) {
          PairDevice.this.onVerifyDeviceResponse(b);
        }

        @Override
        public void onTestOpticalResponse(boolean b) {

        }
      };

      bikeTrainer.addListener(bikeTrainerListener);


      // The replies come back through the methods above and fill the ORIENTATION,
      // DEVICE_CAPABILITIES, ANT_ID, SERIAL_NUMBER, PAIRED_ID, SLOPE, TEMP_SLOPE and DPOT slots.
      bikeTrainer.sendGetDeviceCapabilities();
      bikeTrainer.sendGetDeviceInfo();
      bikeTrainer.sendGetPairedAntId();
      bikeTrainer.sendGetCalibrationInfo();
    }
  }

  private void setCrankLengthListener() {
    crankLength = (CrankLength) sensorConnection.getCurrentCapability(Capability.CapabilityType.CrankLength);
    // Same once-only guard as the other hooks. A successful reply fills the CRANK_LENGTH slot.
    if(crankLength != null && crankLengthListener == null) {
      crankLengthListener = new CrankLength.Listener() {
        @Override
        public void onGetCrankLengthResponse(boolean b, Distance distance) {

          if (b) {
            PairDevice.this.setCrankLength(distance);
          } else {
            L.e("get crank length was not successful.");
          }
        }

        @Override
        public void onSetCrankLengthResponse(boolean b, Distance distance) {

        }
      };

      crankLength.addListener(crankLengthListener);

      crankLength.sendGetCrankLength();
    }
  }

  private void setStagesControlPointListener() {
    stagesControlPoint = (StagesCTRLPT) sensorConnection.getCurrentCapability(Capability.CapabilityType.StagesControlPoint);
    if(stagesControlPoint != null && stagesControlPointListener == null) {
      stagesControlPointListener = new StagesCTRLPT.Listener() {
        // A single settings reply carries every value. Crank length arrives in millimetres and is
        // wrapped as a Distance, and crankPosition and bikeType take the raw enum values.
        @Override
        public void onSettings(int antId, int pairedAntId, double slope, double tempSlope, double crankLength, int dpot, BikePowerTypes.CrankPosition position, BikePowerTypes.CrankPairing pairing, BikePowerTypes.BikeTypeV3 type, int version) {
          PairDevice.this.setAntId(antId);
          PairDevice.this.setPairedAntId(pairedAntId);
          PairDevice.this.setSlope(slope);
          PairDevice.this.setTempSlope(tempSlope);
          PairDevice.this.setDpot(dpot);
          PairDevice.this.setCrankLength(Distance.fromMillimeters(crankLength));
          PairDevice.this.crankPosition = position.val;
          PairDevice.this.bikeType = type.val;
          DeviceCapabilities caps = new DeviceCapabilities(type, position, pairing);
          PairDevice.this.deviceCapabilities = caps;
          // Orientation is derived only while the capability slot is still unset. A LEFT crank
          // position gives LEFT, and any other position gives RIGHT.
          if(!infoFlags[DEVICE_CAPABILITIES]) {
            if(position == BikePowerTypes.CrankPosition.LEFT) {
              PairDevice.this.setOrientation(LEFT);
            } else {
              PairDevice.this.setOrientation(RIGHT);
            }
            infoFlags[DEVICE_CAPABILITIES] = true;
            L.i("Device capabilities received");
            checkToolsInfoReady();
          }
          // Both calls notify the listener: setDeviceCapabilities once, then
          // onSetDeviceCapabilitiesResponse calls it again and notifies once more. With a listener
          // set, each settings reply therefore reaches onSetDeviceCapabilitiesResponse three
          // times.
          PairDevice.this.setDeviceCapabilities(true, caps);
          PairDevice.this.onSetDeviceCapabilitiesResponse(true, caps);
          // The serial number is not part of the settings reply. It is requested here and arrives
          // through onSerialNumber.
          PairDevice.this.stagesControlPoint.getSerialNumber();
        }

        @Override
        public void onSerialNumber(long serialNumber) {
          // The long is boxed to Long for setSerialNumber.
          setSerialNumber(serialNumber);
        }

        @Override
        public void onSetValueResponse(StagesCTRLPTPacket.StagesControlPointOpCode requestOpCode, StagesCTRLPTPacket.StagesControlPointResultCode resultCode) {
          Log.i("PAIR_DEVICE", "Received opcode " + requestOpCode + " with result " + resultCode);
          // Success means exactly SCS_RESPONSE_SUCCESS. The paired-id case reports the pairedAntId
          // field, which requestLinkDevice sets before sending, and the crank-type case reports
          // the current deviceCapabilities.
          switch (requestOpCode) {
            case SET_PAIRED_ANT_ID:
              onLinkDeviceResponse(resultCode == StagesCTRLPTPacket.StagesControlPointResultCode.SCS_RESPONSE_SUCCESS, pairedAntId);
              break;
            case SET_CRANK_TYPE:
              onSetDeviceCapabilitiesResponse(resultCode == StagesCTRLPTPacket.StagesControlPointResultCode.SCS_RESPONSE_SUCCESS, deviceCapabilities);
              break;
            default:
              break;
          }
        }


        @Override
        public void onConfirmPairingActive(boolean b) {
          PairDevice.this.onVerifyDeviceResponse(b);
        }
      };
      stagesControlPoint.addListener(stagesControlPointListener);

      // Only the return value of getSettings is logged. The settings themselves arrive through
      // onSettings.
      L.i("Getting settings " + stagesControlPoint.getSettings());
    }
  }

  private void setFirmwareVersionListener() {
    firmwareVersion = (FirmwareVersion) sensorConnection.getCurrentCapability(Capability.CapabilityType.FirmwareVersion);
    if(firmwareVersion != null && firmwareVersionListener == null) {
      firmwareVersionListener = new FirmwareVersion.Listener() {

        @Override
        public void onFirmwareVersion(String s) {
          PairDevice.this.setFirmwareVersion(s);
        }

        // Only the current version s is stored, and the second argument is not read.
        @Override
        public void onFirmwareUpgradeRequired(String s, String s1) {
          PairDevice.this.setFirmwareVersion(s);
        }
      };
      firmwareVersion.addListener(firmwareVersionListener);

      // Reads a version the capability already holds, so the listener gets it without waiting for
      // a callback.
      String s = firmwareVersion.getFirmwareVersion();
      if(s != null)
        PairDevice.this.setFirmwareVersion(s);
    }
  }

  private void setBatteryListener() {
    battery = (Battery) sensorConnection.getCurrentCapability(Capability.CapabilityType.Battery);
    if(battery != null && batteryListener == null) {
      batteryListener = new Battery.Listener() {
        @Override
        public void onBatteryData(final Battery.Data data) {
          PairDevice.this.setBatteryLevel(data.getBatteryLevel());
          // Each reply schedules the next read: after 3000 ms while the level is UNKNOWN,
          // otherwise after 600000 ms (ten minutes). new Handler() binds to the calling thread's
          // Looper, so this callback must arrive on a thread that has one.
          int delay = data.getBatteryLevel() == Battery.BatteryLevel.UNKNOWN ? 3000 : 600000;
          new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
              battery.sendReadBatteryData();
            }
          }, delay);

        }
      };
      battery.addListener(batteryListener);

      // The first read starts the polling chain kept alive by onBatteryData.
      battery.sendReadBatteryData();
    }
  }

  private void setZeroCalibrationListener() {
    manualZeroCalibration = (ManualZeroCalibration) sensorConnection.getCurrentCapability(Capability.CapabilityType.ManualZeroCalibration);
    // Only the enhanced result is forwarded. The plain result callback does nothing.
    if(manualZeroCalibration != null && calibrationListener == null) {
      L.i("Adding calibration listener");
      calibrationListener = new ManualZeroCalibration.Listener() {
        @Override
        public void onEnhancedManualZeroCalibrationResult(boolean b, ManualZeroCalibration.EnhancedManualZeroCalibrationResult result) {
          PairDevice.this.setCalibrationResult(b, result);
        }

        @Override
        public void onManualZeroCalibrationResult(boolean b, ManualZeroCalibration.ManualZeroCalibrationResult manualZeroCalibrationResult) {

        }
      };
      manualZeroCalibration.addListener(calibrationListener);
    }

  }

// Public method
  public SensorConnection getSensorConnection() {
    return sensorConnection;
  }

  /**
   * The trainer path sends the paired id and the raw capability int. The control point path
   * ignores the int, forces DUO pairing on the stored capabilities, and sends the crank type 500
   * ms after the paired id. That path needs deviceCapabilities already filled, which onSettings
   * does.
   */
  public void requestLinkDevice(int antId, int deviceCapabilities) {
    if(bikeTrainer != null) {
      bikeTrainer.sendSetPairedAntId(antId);
      bikeTrainer.sendSetDeviceCapabilities(deviceCapabilities);
    } else if(stagesControlPoint != null) {
      // Stored before the reply arrives, so onSetValueResponse can report this id.
      pairedAntId = antId;
      stagesControlPoint.setPairedAntId(antId);
      this.deviceCapabilities.crankPairing = BikePowerTypes.CrankPairing.DUO;
      new Handler().postDelayed(new Runnable() {
        @Override
        public void run() {
          stagesControlPoint.setCrankType(PairDevice.this.deviceCapabilities.crankPosition, PairDevice.this.deviceCapabilities.crankPairing, PairDevice.this.deviceCapabilities.bikeTypeV3);
        }
      }, 500);

    }
  }

  /**
   * On success the paired id is stored, which can make pair info ready. The listener hears the
   * result either way, through the same onConnectionResponse that verify uses.
   */
  private void onLinkDeviceResponse(boolean success, Integer antId) {
    if (success) {
      setPairedAntId(antId);
    }

    if (pairDeviceListener != null)
      pairDeviceListener.onConnectionResponse(this, success);
  }

  /**
   * On the trainer path, capabilities are queried again after the confirmation so that orientation
   * and device type are refreshed.
   */
  public void requestVerifyDevice() {
    if(bikeTrainer != null) {
      bikeTrainer.sendConfirmPairedDeviceConnection();
      bikeTrainer.sendGetDeviceCapabilities();
    }
    else if(stagesControlPoint != null) {
      stagesControlPoint.confirmPairingActive();
    }
  }

  private void onVerifyDeviceResponse(boolean success) {
    if (pairDeviceListener != null)
      pairDeviceListener.onConnectionResponse(this, success);

    // Re-reading settings refreshes every stored value through onSettings.
    if(stagesControlPoint != null) {
      stagesControlPoint.getSettings();
    }
  }

  private void onSetDeviceCapabilitiesResponse(boolean b, DeviceCapabilities deviceCapabilities) {

    // The stored capabilities change only on success, but the listener hears both outcomes.
    if (b)
      setDeviceCapabilities( b, deviceCapabilities);

    if (pairDeviceListener != null)
      pairDeviceListener.onSetDeviceCapabilitiesResponse(this, b);
  }

  /**
   * Does nothing without the calibration capability. The result arrives through
   * setCalibrationResult.
   */
  public void startManualZeroCalibration() {
    if(manualZeroCalibration != null) {
      manualZeroCalibration.sendStartEnhancedManualZeroCalibration();
    }
  }

  /// Sets members ///

  private void setConnectionState() {
    // Any state other than the four listed throws AssertionError after storing the disconnected
    // id, and the listener is not notified.
    switch (sensorConnection.getConnectionState()) {

      case CONNECTED:
        connectionState = R.string.status_connected;
        break;

      case CONNECTING:
        connectionState = R.string.status_connecting;
        break;

      case DISCONNECTED:
        connectionState = R.string.status_disconnected;
        break;

      case DISCONNECTING:
        connectionState = R.string.status_disconnecting;
        break;

      default:
        connectionState = R.string.status_disconnected;
        throw new AssertionError("Unexpected enum constant " + getSensorConnection().getConnectionState());
    }

    if (pairDeviceListener != null)
      pairDeviceListener.onSensorConnectionStateChanged(this);

  }

  private void setDeviceCapabilities(Boolean success, DeviceCapabilities deviceCapabilities) {

    this.deviceCapabilities = deviceCapabilities;

    // Gen2 capabilities name the device from bikeType, and others from bikeTypeV3. A null in the
    // chosen field falls back to the GENERAL name.
    if (deviceCapabilities.isGen2()) {
      if (deviceCapabilities.bikeType!= null) {
        this.deviceType = deviceCapabilities.bikeType.name;
      }
      else {
        L.i("Unknown device type", deviceCapabilities.bikeType);
        this.deviceType = BikePowerTypes.BikeType.STAGES_BIKE_TYPE_GENERAL.name;
      }
    }
    else {
      if (deviceCapabilities.bikeTypeV3 != null) {
        this.deviceType = deviceCapabilities.bikeTypeV3.name;
      }
      else {
        this.deviceType = BikePowerTypes.BikeType.STAGES_BIKE_TYPE_GENERAL.name;
      }
    }
    L.i("Set device caps");
    // Marking the slot here also serves the bike trainer path, whose reply never passes through
    // onSettings.
    infoFlags[DEVICE_CAPABILITIES] = true;
    if (pairDeviceListener != null)
      pairDeviceListener.onSetDeviceCapabilitiesResponse(this, success);

    checkToolsInfoReady();
  }

  /**
   * Orientation, ant id and paired id are the three pair slots, so their setters run
   * checkPairInfoReady. The remaining setters run checkToolsInfoReady.
   */
  private void setOrientation(Orientation orientation) {
    L.i("Set orientation " + orientation);
    this.orientation = orientation;
    infoFlags[ORIENTATION] = true;

    checkPairInfoReady();
  }

  private void setAntId(Integer antId) {
    L.i("Set ant id " + antId);
    this.antId = antId;
    infoFlags[ANT_ID] = true;

    checkPairInfoReady();
  }

  private void setPairedAntId(Integer pairedAntId) {

    L.i("Set paired ant id " + pairedAntId);
    this.pairedAntId = pairedAntId;
    infoFlags[PAIRED_ID] = true;

    checkPairInfoReady();
  }

  private void setSerialNumber(Long serialNumber) {
    L.i("Set serial number " + serialNumber);
    // intValue keeps the low 32 bits of the long.
    this.serialNumber = serialNumber.intValue();
    infoFlags[SERIAL_NUMBER] = true;

    checkToolsInfoReady();
  }

  private void setCrankLength(Distance crankLength) {
    L.i("Set crank length " + crankLength);
    // Stored as millimetres, the unit getCrankLength returns.
    this.crankLengthVal = crankLength.asMm();
    infoFlags[CRANK_LENGTH] = true;

    checkToolsInfoReady();
  }

  private void setSlope(Double slope) {
    L.i("Set slope " + slope);
    this.slope = slope;
    infoFlags[SLOPE] = true;

    checkToolsInfoReady();
  }

  private void setTempSlope(Double tempSlope) {
    L.i("Set temp slope " + tempSlope);
    this.tempSlope = tempSlope;
    infoFlags[TEMP_SLOPE] = true;

    checkToolsInfoReady();
  }

  private void setDpot(Integer dpot) {
    L.i("Set dpot " + dpot);
    this.dpot = dpot;
    infoFlags[DPOT] = true;

    checkToolsInfoReady();
  }

  private void setFirmwareVersion(String firmwareVersion) {
    this.currentFirmwareVersion = firmwareVersion;

    // Requires the firmwareVersion capability field to be set. Its only caller is the firmware
    // hook, which runs only after that field is found non-null.
    this.isUpdateAvailable = this.firmwareVersion.isFirmwareUpgradeRequired();

    if (pairDeviceListener != null)
      pairDeviceListener.onFirmwareVersionReceived(this, this.currentFirmwareVersion);
  }

  private void setBatteryLevel(Battery.BatteryLevel batteryLevel) {
    this.batteryLevel = batteryLevel;
    if (pairDeviceListener != null)
      pairDeviceListener.onBatteryLevelReceived(this, batteryLevel);
  }

  private void setCalibrationResult(boolean b, ManualZeroCalibration.EnhancedManualZeroCalibrationResult result) {
    // A failure reports 0 ticks. Success stores the three tick values only while a listener is
    // set, so without a listener strainTicks can stay null.
    if(!b) {
      if(pairDeviceListener != null) {
        pairDeviceListener.onZeroCalibrationResult(this, b, 0);
      }
    } else {
      if(pairDeviceListener != null) {
        strainTicks = result.getStrainTicks();
        leftStrainTicks = result.getLeftStrainTicks();
        rightStrainTicks = result.getRightStrainTicks();
        pairDeviceListener.onZeroCalibrationResult(this, b, strainTicks);
      }
    }

  }

  /// Checks ///

  private void checkPairInfoReady() {

    // Fires again on each later pair setter once all three slots are set, so onPairInfoReady can
    // arrive several times.
    if (infoFlags[ANT_ID] &&
        infoFlags[ORIENTATION] &&
        infoFlags[PAIRED_ID]) {

      if (pairDeviceListener != null)
        pairDeviceListener.onPairInfoReady(this);
    }
  }

  /**
   * The three pair slots are included, so tools readiness implies pair readiness. The check can
   * also fire repeatedly.
   */
  private void checkToolsInfoReady() {
    boolean ready = true;
    for(boolean f:infoFlags) {
      if(!f) {
        ready = false;
        break;
      }
    }

    if (ready) {

      if (pairDeviceListener != null)
        pairDeviceListener.onToolsInfoReady(this);
    }
  }

  /// Getters ///

  public int getConnectionState() {
    return connectionState;
  }

  public Orientation getOrientation() {
    return orientation;
  }

  /**
   * Unboxing throws NullPointerException until an ant id has been stored.
   */
  public int getAntId() {
    return antId;
  }

  public int getSerialNumber() {
    return serialNumber;
  }

  public double getCrankLength() {
    return crankLengthVal;
  }

  public double getSlope() {
    return slope;
  }

  public double getTempSlope() {
    return tempSlope;
  }

  public int getDpot() {
    return dpot;
  }

  public String getDeviceType() {
    return deviceType;
  }

  public int getPairedAntId() {
    return pairedAntId;
  }

  public DeviceCapabilities getDeviceCapabilities() {
    return deviceCapabilities;
  }

  public int getStrainTicks() {
    return strainTicks;
  }

  public int getLeftStrainTicks() { return leftStrainTicks; }

  public int getRightStrainTicks() { return rightStrainTicks; }

  public String getFirmwareVersion() {
    return currentFirmwareVersion;
  }

  /**
   * Returns null when there is no firmware capability, as in an instance rebuilt from a Parcel.
   */
  public String getRecommendedFirmwareVersion() {
    if(firmwareVersion != null) {
      return this.firmwareVersion.getRecommendedFirmwareVersion();
    } else {
      return null;
    }
  }

  public String getDeviceId() {
    return deviceId;
  }

  public Integer getCrankPosition() {
    return crankPosition;
  }

  public Integer getBikeType() {
    return bikeType;
  }

  public boolean isUpdateAvailable() {
    return this.isUpdateAvailable;
  }

  @Override
  public int describeContents() {
    // No file descriptors are written, so 0 is returned.
    return 0;
  }

  @Override
  public String toString() {
    return "Sensor " + this.antId;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {

    // Order must match the Parcel constructor. The boxed values are unboxed here, so every one of
    // them must be non-null before writing.
    dest.writeValue(orientation);
    dest.writeInt(serialNumber);
    dest.writeInt(antId);
    dest.writeInt(pairedAntId);
    dest.writeDouble(crankLengthVal);
    dest.writeDouble(slope);
    dest.writeDouble(tempSlope);
    dest.writeInt(dpot);
    dest.writeString(deviceType);
    dest.writeString(deviceId);
    dest.writeInt(crankPosition);
    dest.writeInt(bikeType);
  }

// Interface
  public interface PairDeviceListener {
    /**
     * Carries both link results and verify results, without saying which one.
     */
    void onConnectionResponse(PairDevice pairDevice, Boolean success);

    void onSensorConnectionStateChanged(PairDevice pairDevice);
    void onPairInfoReady(PairDevice pairDevice);
    void onToolsInfoReady(PairDevice pairDevice);
    /**
     * strainTicks is 0 when success is false.
     */
    void onZeroCalibrationResult(PairDevice pairDevice, Boolean success, Integer strainTicks);
    void onSetDeviceCapabilitiesResponse(PairDevice pairDevice, Boolean b);
    void onFirmwareVersionReceived(PairDevice pairDevice, String firmwareVersion);
    void onBatteryLevelReceived(PairDevice pairDevice, Battery.BatteryLevel batteryLevel);
  }

}
