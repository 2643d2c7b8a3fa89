/*
 * Obtains a device from another app's bound service instead of a radio scan. startDiscovery binds
 * to that service once. When the connection completes, register and get-address requests are sent
 * with mIncomingMessenger as the reply target. IncomingHandler turns a valid address reply into a
 * BluetoothDevice and reports it through onTimexDiscovered, and mPoller repeats that report while
 * the device is known. mContext serves as the started flag: it is non-null from a successful bind
 * until stopDiscovery unregisters, unbinds and clears the shared state.
 */
package com.prinonor.connector.conn.stacks.btle;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.prinonor.common.log.Logger;
import com.prinonor.connector.util.threading.Handler;
import com.prinonor.connector.util.threading.RunPoller;

abstract class TimexChecker
  {

   // TAGS
   //------------------------------------------------------------------------------------------------------------------

   private static final Logger   L                              = new Logger("TimexChecker");

   /**
    * These message codes must match the ones the remote service expects. Replies are dispatched on
    * the same values.
    */
   private static final int      IDE_BTS_MSG_REGISTER_CLIENT    = 111;
   private static final int      IDE_BTS_MSG_UNREGISTER_CLIENT  = 112;
   private static final int      IDE_BTS_MSG_GET_ADDRESS        = 113;

   /**
    * Every report carries this fixed name, whatever name the remote device itself has.
    */
   private static final String   DEVICE_NAME                    = "RUNx50 abcd";

   // OBJECT
   //------------------------------------------------------------------------------------------------------------------

   private class IncomingHandler extends Handler
     {
     public IncomingHandler(String name)
        {
        super(name);
        }

     @Override
     public void handleMessage(Message msg)
         {
         switch (msg.what)
            {
            // An unregister message ends discovery here through the same stopDiscovery that a
            // local stop uses.
            case IDE_BTS_MSG_UNREGISTER_CLIENT :
               {
               L.i("handleMessage IDE_BTS_MSG_UNREGISTER_CLIENT");
               stopDiscovery();
               }
               break;

            case IDE_BTS_MSG_GET_ADDRESS :
               {
               L.i("handleMessage IDE_BTS_MSG_GET_ADDRESS");

               try
                  {
                  Bundle data = msg.getData();

                  // checkBluetoothAddress rejects a missing or malformed value, so such a reply is
                  // ignored.
                  String deviceAddress = data.getString("com.idevicesllc.bluetooth.smart.IDE_BTS_Service.bluetooth_mac_address");

                  if (BluetoothAdapter.checkBluetoothAddress(deviceAddress))
                     {
                     // The device is stored so that mPoller keeps re-reporting it after this first
                     // report.
                     mTimexDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(deviceAddress);

                     onTimexDiscovered(DEVICE_NAME,mTimexDevice);
                     }
                  }
               catch(Exception e)
                  {
                  // Any exception while reading the reply is caught, so a bad message never
                  // escapes the handler.
                  L.e("handleMessage Exception",e.getMessage());
                  e.printStackTrace();
                  }
               }
               break;

            default:
               // Other codes, including a reply to the register request, go to the base Handler.
               super.handleMessage(msg);
            }
         }
     }

   /**
    * One messenger is reused as replyTo on every request, so all replies reach IncomingHandler.
    */
   private final Messenger mIncomingMessenger = new Messenger(new IncomingHandler("Timex"));

   private Context mContext;

   BluetoothDevice mTimexDevice;

   void startDiscovery(Context context)
      {
      // Repeated calls while already started do nothing.
      if (mContext==null)
         {
         Intent bindIntent = new Intent();

         bindIntent.setComponent(new ComponentName("com.timex.TimexConnected", "com.idevicesllc.bluetooth.smart.IDE_BTS_Service"));
         bindIntent.setAction("com.idevicesllc.bluetooth.smart.IDE_BTS_Service.action_bind_external");

         boolean ok = false;

         try
            {
            ok = context.bindService(bindIntent, mTimexConnection, Context.BIND_AUTO_CREATE);
            }
         catch(Exception e)
            {
            L.e("startDiscovery Exception",e.getMessage());
            e.printStackTrace();
            }

         // State is set only when the bind succeeds, so a failed attempt leaves mContext null and
         // a later call retries.
         if (ok)
            {
            L.i("startDiscovery bindService OK");
            mContext = context;

            mPoller.start();
            }
         else
            {
            L.w("startDiscovery bindService NOK");

            try
               {
               // Unbinding is attempted even though binding failed. Any exception from it is
               // caught and only reported.
               context.unbindService(mTimexConnection);
               }
            catch(Exception e)
               {
               L.e("startDiscovery unbindService Exception",e.getMessage());
               }
            }
         }
      else
         {
         L.i("startDiscovery already started");
         }
      }

   void stopDiscovery()
      {
      if (mContext != null)
         {
         // This is null if the connection has not completed or was lost. In that case the method
         // unbinds without sending the unregister request.
         if (mTimexConnectedService != null)
            {
            try
               {
               Message msg = Message.obtain(null, IDE_BTS_MSG_UNREGISTER_CLIENT);

               msg.replyTo = mIncomingMessenger;

               mTimexConnectedService.send(msg);
               }
            catch(RemoteException e)
               {
               L.e("stopDiscovery RemoteException",e.getMessage());
               e.printStackTrace();
               }
            }

         L.i("stopDiscovery OK");

         // Unbinding must happen before mContext is cleared, because the call needs that context.
         mContext.unbindService(mTimexConnection);

         mContext       = null;
         mTimexDevice   = null;
         mTimexConnectedService = null;

         // mTimexDevice is already null here, so any poll that runs before the stop takes effect
         // reports nothing.
         mPoller.stop();
         }
      else
         {
         L.i("stopDiscovery already stopped");
         }
      }

   /**
    * This is called from both the reply handler and the poller, so the same device may be reported
    * many times.
    */
   protected abstract void onTimexDiscovered(String name, BluetoothDevice device);
   
   // TIMEX
   //------------------------------------------------------------------------------------------------------------------

   // Re-reports the known device every second while discovery runs.
   private final RunPoller mPoller =  RunPoller.main(1000, "TimexChecker", new Runnable()
      {
      @Override
      public void run()
         {
         if (mTimexDevice!=null)
            {
            onTimexDiscovered(DEVICE_NAME, mTimexDevice);
            }
         }
      });

   /**
    * This is non-null only between onServiceConnected and either a disconnect or stopDiscovery.
    */
   private Messenger mTimexConnectedService = null;

   private final ServiceConnection mTimexConnection = new ServiceConnection()
      {
      @Override
      public void onServiceConnected(ComponentName className, IBinder service)
         {
         L.i("onServiceConnected");

         // This is called when the connection with the service has been established

         mTimexConnectedService = new Messenger(service);

         try
            {
            // Registration is sent before the address request, and both carry the reply messenger.
            Message msg = Message.obtain(null, IDE_BTS_MSG_REGISTER_CLIENT);

            msg.replyTo = mIncomingMessenger;

            mTimexConnectedService.send(msg);

            msg = Message.obtain(null, IDE_BTS_MSG_GET_ADDRESS);

            msg.replyTo = mIncomingMessenger;

            mTimexConnectedService.send(msg);
            }
         catch(RemoteException e)
            {
            L.e("onServiceConnected RemoteException",e.getMessage());
            e.printStackTrace();
            }
         }

      @Override
      public void onServiceDisconnected(ComponentName className)
         {
         L.e("onServiceDisconnected");

         // Only the service messenger is cleared here. mContext stays set, so discovery still
         // counts as started and startDiscovery will not bind again until stopDiscovery runs.
         mTimexConnectedService = null;
         }
      };
   }
