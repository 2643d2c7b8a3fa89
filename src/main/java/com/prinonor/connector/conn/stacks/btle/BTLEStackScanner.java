/*
 * Scans for Bluetooth LE peripherals and passes each accepted advertisement to a Parent as a name,
 * a device, a signal strength and a sensor type. create picks one of three private subclasses from
 * the running SDK level. Sdk18 uses the adapter's startLeScan callback and classifies the raw
 * advertisement bytes. Sdk21 and Sdk23 use BluetoothLeScanner with a single service-UUID filter
 * and classify the parsed service UUID list. Each subclass keeps one callback object for its whole
 * life, so stopDiscovery hands the scanner the same instance that startDiscovery registered.
 */
package com.prinonor.connector.conn.stacks.btle;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.location.LocationManager;
import android.os.Build;
import android.os.ParcelUuid;

import com.prinonor.common.android.PermissionChecker;
import com.prinonor.common.log.Logger;
import com.prinonor.connector.HardwareConnectorTypes;
import com.prinonor.connector.conn.devices.btle.BTLEStrings;
import com.prinonor.connector.listeners.discovery.DiscoveryResult;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Instances come only from create. The constructor is private, so only the nested classes can
 * extend this class.
 */
abstract class BTLEStackScanner
  {

   // OBJECT
   //------------------------------------------------------------------------------------------------------------------

   interface Parent
      {
      /**
       * The Context is read again on every getBtAdapter call and, in Sdk23, to reach the
       * LocationManager.
       */
      Context                 getContext                    ();
      /**
       * This is called only after a sensor type was derived. In Sdk18 the name comes from
       * BluetoothDevice.getName and may be null. In Sdk21 and Sdk23 it comes from the scan record
       * and has already been null-checked.
       */
      void                    onDiscoveryResult             (String name, BluetoothDevice device, int rssi, HardwareConnectorTypes.SensorType sensorType);
      }

   /**
    * This is set once by the constructor and returned as is by getParent.
    */
   private final Parent    mParent;

   /**
    * Being private, this constructor can be reached only through super calls in the nested
    * subclasses.
    */
   private BTLEStackScanner(Parent parent)
      {
      mParent = parent;
      }

   protected BluetoothAdapter getBtAdapter()
      {
      // Nothing is cached, so each start or stop repeats the BluetoothManager lookup through the
      // Parent's Context.
      return ((BluetoothManager)getParent().getContext().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
      }

   protected Parent getParent()
      {
      return mParent;
      }

   /**
    * The checks run from the highest level down. SDK 23 or above gives Sdk23, 21 or 22 gives
    * Sdk21, and anything lower gives Sdk18. For SDK 22 the first test fails (22 < 23) and the
    * second passes (22 >= 21), so Sdk21 is returned.
    */
   static BTLEStackScanner create(Parent parent)
      {
      if      (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) return new Sdk23(parent);
      else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) return new Sdk21(parent);
      else                                                            return new Sdk18(parent);
      }

   /**
    * This returns SUCCESS when the platform call that starts scanning was accepted, and FAILED
    * otherwise.
    */
   abstract DiscoveryResult.DiscoveryResultCode startDiscovery();
   /**
    * There is no return value, so problems while stopping are caught or reported inside the
    * subclasses rather than surfaced.
    */
   abstract void stopDiscovery();

   /**
    * No filter is given to the scan here, so every nearby advertisement reaches onLeScan and the
    * filtering happens entirely there.
    */
   private static class Sdk18 extends BTLEStackScanner
      {

      // TAGS
      //---------------------------------------------------------------------------------------------------------------

      private static final Logger      L                             = new Logger("BTLEStackScanner.Sdk18");

      // OBJECT
      //---------------------------------------------------------------------------------------------------------------

      private Sdk18(Parent parent)
         {
         super(parent);
         }

      // INSTANCE
      //---------------------------------------------------------------------------------------------------------------

      @Override
      DiscoveryResult.DiscoveryResultCode startDiscovery()
         {
         // The boolean from startLeScan is the only success signal on this path. The same
         // mLeScanCallback instance must later reach stopLeScan.
         boolean ok = getBtAdapter().startLeScan(mLeScanCallback);
         if (ok) L.i("startDiscovery startLeScan OK");
         else    L.e("startDiscovery startLeScan FAILED");
         // The boolean is mapped onto the two result codes: true gives SUCCESS and false gives
         // FAILED.
         return ok ? DiscoveryResult.DiscoveryResultCode.SUCCESS : DiscoveryResult.DiscoveryResultCode.FAILED;
         }

      @Override
      void stopDiscovery()
         {
         L.i("stopDiscovery");
         // Any exception from stopLeScan is caught here, so a stop never throws to the caller.
         try
            {
            getBtAdapter().stopLeScan(mLeScanCallback);
            }
         catch(Exception e)
            {
            L.e("stopDiscovery",e.getMessage());
            e.printStackTrace();
            }
         }

      // INTERNAL
      //---------------------------------------------------------------------------------------------------------------

      private final BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback()
         {
         // This runs once for each advertisement received, with the raw record bytes.
         @Override
         public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord)
            {
            // A null result means the bytes matched no known sensor type, and the advertisement is
            // dropped without reaching the Parent.
            final HardwareConnectorTypes.SensorType sensorType = BTLEScanRecord.getSensorTypeFromScanRecord(scanRecord);

            if (sensorType != null)
               {
               getParent().onDiscoveryResult(device.getName(), device, rssi, sensorType);
               }

            }
         };
      }

   /**
    * This variant scans through BluetoothLeScanner. It builds its ScanCallback in the constructor
    * and keeps it in a final field for both start and stop.
    */
   private static class Sdk21 extends BTLEStackScanner
      {

      // TAGS
      //---------------------------------------------------------------------------------------------------------------

      private static final Logger L = new Logger("BTLEStackScanner.Sdk21");

      // OBJECT
      //---------------------------------------------------------------------------------------------------------------

      private Sdk21(Parent parent)
         {
         super(parent);
         // The same SDK guard is repeated at each entry point that uses API 21 classes, and it
         // aborts with an AssertionError on an older platform.
         if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) throw new AssertionError("SDK="+ Build.VERSION.SDK_INT);

         //---------------------------------------------------
         mScanCallback = new ScanCallback()
            {
            // This only reports the error text. startDiscovery has already returned SUCCESS by the
            // time this runs, so the caller gets no result code for this failure.
            @Override
            public void onScanFailed(int errorCode)
               {
               L.e("onScanFailed", BTLEStrings.scanCallbackErrorCode(errorCode));
               }

            // Each null check returns early. Only a result that has a scan record, a service UUID
            // list, an advertised name and a device gets as far as classification. For example, a
            // peripheral that advertises the filtered service but no local name stops at the name
            // check.
            @Override
            public void onScanResult(final int callbackType, final ScanResult result)
               {
               if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) throw new AssertionError("SDK="+ Build.VERSION.SDK_INT);

               if (result == null)
                  {
                  L.e("onScanResult result null");
                  return;
                  }

               ScanRecord scanRecord = result.getScanRecord();

               if (scanRecord == null)
                  {
                  L.e("onScanResult scanRecord null",result);
                  return;
                  }

               List<ParcelUuid> serviceUuids = scanRecord.getServiceUuids();

               if (serviceUuids == null)
                  {
                  L.v("onScanResult ServiceUuids null",result);
                  return;
                  }

               // The name is taken from the advertisement itself, not from
               // BluetoothDevice.getName, so a device that advertises no name is skipped even if
               // the platform knows one.
               String name = scanRecord.getDeviceName();

               if (name == null)
                  {
                  L.e("onScanResult Name null",result);
                  return;
                  }

               BluetoothDevice device = result.getDevice();

               if (device == null)
                  {
                  L.e("onScanResult Device null",result);
                  return;
                  }

               // The RSSI is read before classification but is only forwarded if a sensor type is
               // found.
               int rssi = result.getRssi();

               // Unlike Sdk18, this classifies from the parsed service UUID list rather than from
               // raw bytes.
               HardwareConnectorTypes.SensorType sensorType = BTLEScanRecord.getSensorTypeFromServiceUuids(serviceUuids);

               if (sensorType != null)
                  {
                  // startDiscovery never sets a callback type, so the scan uses the platform
                  // default of all matches. A first-match or match-lost result is rejected before
                  // it reaches the Parent.
                  switch(callbackType)
                     {
                     case ScanSettings.CALLBACK_TYPE_ALL_MATCHES:
                        L.i("onScanResult ALL_MATCHES",name,rssi);
                        break;

                     case ScanSettings.CALLBACK_TYPE_FIRST_MATCH:
                     case ScanSettings.CALLBACK_TYPE_MATCH_LOST:
                     default:
                        L.e("onScanResult unexpected callbackType",callbackType);
                        return;
                     }

                  // This is reached only for CALLBACK_TYPE_ALL_MATCHES with a non-null sensor
                  // type.
                  getParent().onDiscoveryResult(name, device, rssi, sensorType);
                  }
               }
            };
         }

      // INSTANCE
      //---------------------------------------------------------------------------------------------------------------

      @Override
      DiscoveryResult.DiscoveryResultCode startDiscovery()
         {
         L.i("startDiscovery");

         if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) throw new AssertionError("SDK="+ Build.VERSION.SDK_INT);

         //------------------------------------------------------------------------------------------------- Scan Filter

         ParcelUuid uuid = new ParcelUuid(UUID.fromString("00001818-0000-1000-8000-00805f9b34fb")); // Cycling Power service UUID.

         // With this single filter, the scanner reports only advertisements that carry this one
         // service UUID. The classification in onScanResult therefore only ever sees such devices.
         List<ScanFilter> scanFilters = new ArrayList<>();
         scanFilters.add(new ScanFilter.Builder().setServiceUuid(uuid).build());

         //------------------------------------------------------------------------------------------------ Start scan

         BluetoothLeScanner bluetoothLeScanner = getBtAdapter().getBluetoothLeScanner();

         // getBluetoothLeScanner returns null while Bluetooth is turned off, and that case is
         // reported as FAILED.
         if (bluetoothLeScanner!=null)
            {
            ScanSettings.Builder builder = new ScanSettings.Builder();

            // Low-latency mode trades power for the fastest discovery while scanning runs.
            builder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);

            bluetoothLeScanner.startScan(scanFilters, builder.build(), mScanCallback);

            // SUCCESS here means only that startScan was called. Failures after that arrive later
            // in onScanFailed.
            return DiscoveryResult.DiscoveryResultCode.SUCCESS;
            }
         else
            {
            L.e("startDiscovery getBluetoothLeScanner() returned null");
            return DiscoveryResult.DiscoveryResultCode.FAILED;
            }
         }

      @Override
      void stopDiscovery()
         {
         L.i("stopDiscovery");

         // The same SDK guard applies here as in startDiscovery.
         if (Build.VERSION.SDK_INT<Build.VERSION_CODES.LOLLIPOP) throw new AssertionError("SDK="+Build.VERSION.SDK_INT);

         BluetoothLeScanner bluetoothLeScanner = getBtAdapter().getBluetoothLeScanner();

         if (bluetoothLeScanner != null)
            {
            // stopScan is given the same mScanCallback instance that startScan registered.
            bluetoothLeScanner.stopScan(mScanCallback);
            }
         else
            {
            // When no scanner is available, nothing is stopped and the method returns normally.
            L.e("stopDiscovery getBluetoothLeScanner() returned null");
            }
         }

      // INTERNAL
      //---------------------------------------------------------------------------------------------------------------

      private final ScanCallback mScanCallback;
      }

   /**
    * This variant behaves like Sdk21 for filtering and callbacks, but requires SDK 23 and queries
    * the location permission and location provider state before scanning.
    */
   private static class Sdk23 extends BTLEStackScanner
      {

      // TAGS
      //---------------------------------------------------------------------------------------------------------------

      private static final Logger L = new Logger("BTLEStackScanner.Sdk23");

      // OBJECT
      //---------------------------------------------------------------------------------------------------------------

      private Sdk23(Parent parent)
         {
         super(parent);
         // Unlike Sdk21, the guard here requires SDK 23, which matches the threshold create uses.
         if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) throw new AssertionError("SDK=" + Build.VERSION.SDK_INT);

         //---------------------------------------------------
         mScanCallback = new ScanCallback()
            {
            @Override
            public void onScanFailed(int errorCode)
               {
               L.e("onScanFailed", BTLEStrings.scanCallbackErrorCode(errorCode));
               }

            @Override
            public void onScanResult(final int callbackType, final ScanResult result)
               {
               // The guard is repeated inside the callback with the SDK 23 threshold.
               if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) throw new AssertionError("SDK=" + Build.VERSION.SDK_INT);

               if (result == null)
                  {
                  L.e("onScanResult result null");
                  return;
                  }

               ScanRecord scanRecord = result.getScanRecord();

               if (scanRecord == null)
                  {
                  L.e("onScanResult scanRecord null", result);
                  return;
                  }

               List<ParcelUuid> serviceUuids = scanRecord.getServiceUuids();

               if (serviceUuids == null)
                  {
                  L.v("onScanResult ServiceUuids null", result);
                  return;
                  }

               String name = scanRecord.getDeviceName();

               if (name == null)
                  {
                  L.e("onScanResult Name null", result);
                  return;
                  }

               BluetoothDevice device = result.getDevice();

               if (device == null)
                  {
                  L.e("onScanResult Device null", result);
                  return;
                  }

               int rssi = result.getRssi();

               // Classification and callback-type handling below are the same as in Sdk21.
               HardwareConnectorTypes.SensorType sensorType = BTLEScanRecord.getSensorTypeFromServiceUuids(serviceUuids);

               if (sensorType != null)
                  {
                  switch (callbackType)
                     {
                     case ScanSettings.CALLBACK_TYPE_ALL_MATCHES:
                        L.i("onScanResult ALL_MATCHES", name, rssi);
                        break;

                     case ScanSettings.CALLBACK_TYPE_FIRST_MATCH:
                     case ScanSettings.CALLBACK_TYPE_MATCH_LOST:
                     default:
                        L.e("onScanResult unexpected callbackType", callbackType);
                        return;
                     }

                  getParent().onDiscoveryResult(name, device, rssi, sensorType);
                  }
               }
            };
         }

      // INSTANCE
      //---------------------------------------------------------------------------------------------------------------

      @Override
      DiscoveryResult.DiscoveryResultCode startDiscovery()
         {
         L.i("startDiscovery");

         if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) throw new AssertionError("SDK="+Build.VERSION.SDK_INT);

         // The Context comes from the Parent, and the same Parent also supplies the adapter.
         Context context = getParent().getContext();

         // Permission and location provider state are queried but not acted upon.

         PermissionChecker.hasAny(context, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);

         LocationManager locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);

         boolean enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

         //------------------------------------------------------------------------------------------------------------

         enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

         //------------------------------------------------------------------------------------------------- Scan Filter

         ParcelUuid uuid = new ParcelUuid(UUID.fromString("00001818-0000-1000-8000-00805f9b34fb")); // Cycling Power service UUID.

         // A single service-UUID filter is used here, the same as in Sdk21.
         List<ScanFilter> scanFilters = new ArrayList<>();
         scanFilters.add(new ScanFilter.Builder().setServiceUuid(uuid).build());

         //--------------------------------------------------------------------------------------------- Start discovery

         BluetoothLeScanner bluetoothLeScanner = getBtAdapter().getBluetoothLeScanner();

         if (bluetoothLeScanner != null)
            {
            ScanSettings.Builder builder = new ScanSettings.Builder();

            builder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);

            // mScanCallback is passed so that stopDiscovery can cancel exactly this scan.
            bluetoothLeScanner.startScan(scanFilters, builder.build(), mScanCallback);

            return DiscoveryResult.DiscoveryResultCode.SUCCESS;
            }
         else
            {
            L.e("startDiscovery getBluetoothLeScanner() returned null");
            return DiscoveryResult.DiscoveryResultCode.FAILED;
            }
         }

      @Override
      void stopDiscovery()
         {
         L.i("stopDiscovery");

         if (Build.VERSION.SDK_INT<Build.VERSION_CODES.M) throw new AssertionError("SDK="+Build.VERSION.SDK_INT);

         BluetoothLeScanner bluetoothLeScanner = getBtAdapter().getBluetoothLeScanner();

         if (bluetoothLeScanner != null)
            {
            // stopScan is given the instance that startScan registered.
            bluetoothLeScanner.stopScan(mScanCallback);
            }
         else
            {
            L.e("stopDiscovery getBluetoothLeScanner() returned null");
            }
         }

      // INTERNAL
      //---------------------------------------------------------------------------------------------------------------

      private final ScanCallback mScanCallback;
      }

  }
