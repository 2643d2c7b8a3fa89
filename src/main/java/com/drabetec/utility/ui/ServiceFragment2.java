/*
 * Provides a base Fragment that reaches the main service through one MainServiceConnection and
 * relays sensor broadcasts to its subclasses. onCreate builds the connection, whose observer
 * forwards connect and disconnect events to abstract hooks. It then registers a local receiver for
 * the connection-state and device-info actions and keeps the screen on; onDestroy unbinds and
 * unregisters. A state broadcast carries serialized ConnectionParams, which are turned back into a
 * live SensorConnection through the service and mapped to a status string for setConnectedState or
 * setDisconnectedState. Each service wrapper checks for the connection object and returns false,
 * null or an empty collection when it is absent.
 */
package com.drabetec.utility.ui;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.prinonor.common.log.Logger;
import com.prinonor.connector.HardwareConnectorEnums;
import com.prinonor.connector.capabilities.FirmwareDebug;
import com.prinonor.connector.conn.connections.SensorConnection;
import com.prinonor.connector.conn.connections.params.ConnectionParams;
import com.prinonor.connector.listeners.discovery.DiscoveryResult;
import com.drabetec.utility.R;
import com.drabetec.utility.service.MainServiceConnection;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Base fragment that binds to the main service and forwards sensor connection broadcasts.
 */
public abstract class ServiceFragment2 extends Fragment
{
  private static final Logger L = new Logger("ServiceFragment2");

  /**
   * Created in onCreate and never set back to null in this class, so the null checks in the
   * service methods only matter for calls made before onCreate.
   */
  private MainServiceConnection mMainServiceConnection;
  /**
   * The same instance must be passed to registerReceiver in onCreate and unregisterReceiver in
   * onDestroy, so it is kept in a field.
   */
  private BroadcastReceiver     mBroadcastReceiver;

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // The observer relays binding changes to the abstract hooks, so subclasses react without
    // handling MainServiceConnection themselves.
    mMainServiceConnection = new MainServiceConnection(getActivity(), new MainServiceConnection.Observer()
    {
      @Override
      public void onMainServiceConnected()
      {
        ServiceFragment2.this.onMainServiceConnected();
      }

      @Override
      public void onMainServiceDisconnected()
      {
        ServiceFragment2.this.onMainServiceDisconnected();
      }
    });

    // Only these two action strings reach onReceive, and the comparisons below match them exactly,
    // so a sender must use the same literals.
    final IntentFilter filter = new IntentFilter();
    filter.addAction("INTENT_ON_SENSOR_CONNECTION_STATE_CHANGED");
    filter.addAction("INTENT_ON_GET_DEVICE_INFO_RESPONSE");

    mBroadcastReceiver = new BroadcastReceiver()
    {
      @Override
      public void onReceive(Context context, Intent intent)
      {
        final String action = intent.getAction();

        if (action.equals("INTENT_ON_SENSOR_CONNECTION_STATE_CHANGED"))
        {
          // A null result has already been logged inside getSensorConnectionFromIntent and is
          // logged again here with the action, so onSensorConnectionStateChanged never receives
          // null from this path.
          final SensorConnection sensorConnection = getSensorConnectionFromIntent(intent);
          if (sensorConnection != null)
          {
            onSensorConnectionStateChanged(sensorConnection);
          }
          else
          {
            L.e("onReceive", action, "getSensorConnectionFromIntent() return null");
          }
        }
        else if (action.equals("INTENT_ON_GET_DEVICE_INFO_RESPONSE"))
        {
          // Yields -1 when the intent carries no SerialNumber extra, so subclasses get -1 rather
          // than an exception for a missing value.
          final long serialNumber = intent.getLongExtra("SerialNumber", -1);
          onGetDeviceInfoResponse(serialNumber);
        }
      }
    };

    // The receiver is looked up through getActivity(), the same lookup onDestroy uses to
    // unregister it.
    LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mBroadcastReceiver, filter);

    // keep screen on while this fragment is in use
    getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
  }

  @Override
  public void onDestroy()
  {
    super.onDestroy();
    // Unbinding and unregistering run after super.onDestroy(), still using getActivity() to reach
    // the broadcast manager.
    mMainServiceConnection.unbind();

    LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mBroadcastReceiver);
  }


  //
  //
  // Abstracts
  //
  //

  protected abstract void onMainServiceDisconnected();

  protected abstract void onMainServiceConnected();

  protected abstract void onGetDeviceInfoResponse(long serialNumber);

  /**
   * In this class both state setters receive a string resource id for the status text, such as
   * R.string.status_connected, not a view id or slot index.
   */
  protected abstract void setConnectedState(int id);

  protected abstract void setDisconnectedState(int id);


  //
  //
  // Service Methods
  //
  //

  protected boolean isBound()
  {
    // False until the connection object exists, otherwise whatever MainServiceConnection reports.
    return mMainServiceConnection != null ? mMainServiceConnection.isBound() : false;
  }

  /**
   * Returns null when there is no connection object, so callers must check the DiscoveryResult
   * before using it.
   */
  protected DiscoveryResult startDiscovery()
  {
    if (mMainServiceConnection != null)
    {
      return mMainServiceConnection.startDiscovery();
    }
    else
    {
      return null;
    }
  }

  protected void stopDiscovery()
  {
    if (mMainServiceConnection != null)
    {
      mMainServiceConnection.stopDiscovery();
    }
  }

  protected boolean isDiscovering()
  {
    return mMainServiceConnection != null ? mMainServiceConnection.isDiscovering() : false;
  }

  public Collection<ConnectionParams> getDiscoveredConnectionParams()
  {
    // Returns a new empty list when no connection exists, so callers can iterate without a null
    // check.
    return mMainServiceConnection != null ? mMainServiceConnection.getDiscoveredConnectionParams() : new ArrayList<ConnectionParams>();
  }

  public SensorConnection getSensorConnection(ConnectionParams connectionParams)
  {
    return mMainServiceConnection != null ? mMainServiceConnection.getSensorConnection(connectionParams) : null;
  }

  public SensorConnection requestSensorConnection(ConnectionParams connectionParams)
  {
    return mMainServiceConnection != null ? mMainServiceConnection.requestSensorConnection(connectionParams) : null;
  }


  /**
   * Rebuilds ConnectionParams from the string extra and asks the service for the matching live
   * SensorConnection; each failing step logs its own message and returns null. For example, when
   * deserialize returns null the log says the params could not be extracted, while params with no
   * matching connection are logged alongside the failure.
   */
  private SensorConnection getSensorConnectionFromIntent(Intent intent)
  {
    final String connectionParamsString = intent.getStringExtra("ConnectionParams");

    final ConnectionParams connectionParams = ConnectionParams.deserialize(connectionParamsString);
    if (connectionParams != null)
    {
      final SensorConnection sensorConnection = getSensorConnection(connectionParams);
      if (sensorConnection != null)
      {
        return sensorConnection;
      }
      else
      {
        L.e("getSensorConnection", "failed to find SensorConnection for", connectionParams);
        return null;
      }
    }
    else
    {
      L.e("getSensorConnection", "failed to extract ConnectionParams");
      return null;
    }
  }

  public void disconnectAll()
  {
    if (mMainServiceConnection != null)
    {
      mMainServiceConnection.disconnectAll();
    }
  }


  protected void getDeviceInfo(SensorConnection sensorConnection)
  {
    if (mMainServiceConnection != null)
    {
      mMainServiceConnection.getDeviceInfo(sensorConnection);
    }
  }

  protected void getCalibrationInfo(SensorConnection sensorConnection)
  {
    if (mMainServiceConnection != null)
    {
      mMainServiceConnection.getCalibrationInfo(sensorConnection);
    }
  }

  protected void getCrankLength(SensorConnection sensorConnection)
  {
    if (mMainServiceConnection != null)
    {
      mMainServiceConnection.getCrankLength(sensorConnection);
    }
  }

  protected void setCrankLength(SensorConnection sensorConnection, double crankLength)
  {
    if (mMainServiceConnection != null)
    {
      mMainServiceConnection.setCrankLength(sensorConnection, crankLength);
    }
  }

  protected void getDeviceCapabilities(SensorConnection sensorConnection)
  {
    if (mMainServiceConnection != null)
    {
      mMainServiceConnection.getDeviceCapabilities(sensorConnection);
    }
  }

  protected void startHighSpeed(SensorConnection sensorConnection, FirmwareDebug.Listener listener)
  {
    if (mMainServiceConnection != null)
    {
      mMainServiceConnection.startHighSpeed(sensorConnection, listener);
    }
    else
    {
      L.e("No main serivce connection. Could not start high speed");
    }
  }

  protected void stopHighSpeed(SensorConnection sensorConnection, FirmwareDebug.Listener listener)
  {
    if (mMainServiceConnection != null)
    {
      mMainServiceConnection.stopHighSpeed(sensorConnection, listener);
    }
    else
    {
      L.e("No main service connection. Could not stop high speed");
    }
  }

  //
  //
  // Common actions/view logic
  //
  //


  protected void onSensorConnectionStateChanged(SensorConnection sensorConnection)
  {
    // Only CONNECTED goes to setConnectedState; CONNECTING, DISCONNECTING and DISCONNECTED all go
    // to setDisconnectedState, each with its own status string.
    final HardwareConnectorEnums.SensorConnectionState sensorConnectionState = sensorConnection.getConnectionState();

    L.d("onSensorConnectionStateChanged fragment2");

    switch (sensorConnectionState)
    {
      case CONNECTED:
        setConnectedState(R.string.status_connected);
        break;
      case CONNECTING:
        setDisconnectedState(R.string.status_connecting);
        break;
      case DISCONNECTING:
        setDisconnectedState(R.string.status_disconnecting);
        break;
      case DISCONNECTED:
        setDisconnectedState(R.string.status_disconnected);
        break;
      default:
        // Any constant not listed above throws, so a new SensorConnectionState value needs its own
        // case here.
        throw new AssertionError("Unexpected enum constant " + sensorConnectionState);
    }
  }


  /**
   * Returns the first connection in the collection's iteration order, or null when there are none,
   * for example before the connection object exists.
   */
  public SensorConnection getSensorConnection()
  {
    final Collection<SensorConnection> sensorConnections = getSensorConnections();
    return sensorConnections.size() > 0 ? sensorConnections.iterator().next() : null;
  }

  protected Collection<SensorConnection> getSensorConnections()
  {
    return mMainServiceConnection != null ? mMainServiceConnection.getSensorConnections() : new ArrayList<SensorConnection>();
  }

  protected void saveString(String key, String value)
  {
    // getPreferences keys the file by the activity class, so values are not shared with other
    // activities.
    SharedPreferences settings = getActivity().getPreferences(Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = settings.edit();
    editor.putString(key, value);
    // commit writes before returning, unlike apply, so it blocks the calling thread for the write.
    editor.commit();
  }

  protected String loadString(String key, String defaultValue)
  {
    SharedPreferences settings = getActivity().getPreferences(Context.MODE_PRIVATE);
    // Returns defaultValue when the key was never saved for this activity class.
    return settings.getString(key, defaultValue);
  }

}
