/*
 * Builds the device details screen from its layout and drives every visible status on it. The
 * constructor inflates the view and looks up the widgets. It pairs each status, serial and ANT id
 * field with a second copy so callers address them by index 0 or 1, and routes each button tap to
 * an abstract hook that a subclass implements. Connection updates go through refreshView, which
 * sends CONNECTED to setConnectedState and every other listed state to setDisconnectedState; the
 * action buttons are shared by both slots. setBatteryData picks the battery icon from the reported
 * level and fades it in or out.
 */
package com.drabetec.utility.ui.devicedetails;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.prinonor.common.log.Logger;
import com.prinonor.connector.HardwareConnectorEnums;
import com.prinonor.connector.capabilities.Battery;
import com.prinonor.connector.conn.connections.SensorConnection;
import com.drabetec.utility.R;
import com.drabetec.utility.ui.widgets.RowView;
import com.drabetec.utility.ui.widgets.Widget;
import com.drabetec.utility.util.AnimationHelper;

import java.util.ArrayList;

public abstract class DeviceDetailsFragmentView
{
  private static final Logger L = new Logger("DeviceDetails");

  private final View mView;
  private final TextView mConnectionView;
  private final TextView mSerialNumberView;
  private final TextView mAntIdView;
  private final TextView mConnectionView2;
  private final TextView mSerialNumberView2;
  private final TextView mAntIdView2;

  private final ImageView mBatteryLevel;

  public final RowView mFirmwareVersion;
  protected final Widget mPowerWidget;
  protected final Widget mCadenceWidget;

  private final ImageButton mZeroReset;
  private final ImageButton mTools;
  private final ImageButton mFirmware;
  private final ImageButton mHighSpeed;
  public final ImageButton mSupport;

  public final Button mEmailLogs;
  private final Button mSetSleepButton;

  /**
   * Alpha values for active and dimmed buttons; a disabled button stays visible at 30% opacity
   * rather than being hidden.
   */
  private final float Enabled  = 1.0f;
  private final float Disabled = 0.3f;

  /**
   * Each list holds the primary view at index 0 and its _2 counterpart at index 1; the index
   * parameters of the setters choose between them, and any other index makes ArrayList.get throw
   * IndexOutOfBoundsException.
   */
  private ArrayList<TextView> connectionViews;
  private ArrayList<TextView> serialNumberViews;
  private ArrayList<TextView> antIdViews;


  public DeviceDetailsFragmentView(LayoutInflater inflater)
  {
    // Inflated without a parent, so the root is not attached anywhere here; getView hands it to
    // the host.
    mView = inflater.inflate(R.layout.device_details_fragment, null, false);

    mConnectionView = (TextView) mView.findViewById(R.id.connection_status);
    connectionViews = new ArrayList<>();
    connectionViews.add(mConnectionView);

    mSerialNumberView = (TextView) mView.findViewById(R.id.serial_number);
    serialNumberViews = new ArrayList<>();
    serialNumberViews.add(mSerialNumberView);

    mAntIdView = (TextView) mView.findViewById(R.id.ant_id);
    antIdViews = new ArrayList<>();
    antIdViews.add(mAntIdView);

    mConnectionView2 = (TextView) mView.findViewById(R.id.connection_status_2);
    mSerialNumberView2 = (TextView) mView.findViewById(R.id.serial_number_2);
    mAntIdView2 = (TextView) mView.findViewById(R.id.ant_id_2);

    connectionViews.add(mConnectionView2);
    serialNumberViews.add(mSerialNumberView2);
    antIdViews.add(mAntIdView2);

    mBatteryLevel = (ImageView) mView.findViewById(R.id.battery_level_green);

    mFirmwareVersion = (RowView) mView.findViewById(R.id.ddf_firmwareversion);

    mPowerWidget = (Widget) mView.findViewById(R.id.ddf_power_widget);
    mCadenceWidget = (Widget) mView.findViewById(R.id.ddf_cadence_widget);

    mZeroReset = (ImageButton) mView.findViewById(R.id.ddf_zero_reset);
    mTools = (ImageButton) mView.findViewById(R.id.ddf_tools);
    mFirmware = (ImageButton) mView.findViewById(R.id.ddf_upgradefirmware);
    mHighSpeed = (ImageButton) mView.findViewById(R.id.ddf_highspeed);
    mSupport = (ImageButton) mView.findViewById(R.id.ddf_support);

    mEmailLogs = (Button) mView.findViewById(R.id.button_email_logs);
    // Both buttons start hidden, and nothing in this class makes them visible again.
    mEmailLogs.setVisibility(View.GONE);
    mSetSleepButton = (Button) mView.findViewById(R.id.set_sleep_button);
    mSetSleepButton.setVisibility(View.GONE);
    mSetSleepButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        onSetSleepClicked();
      }
    });

    // The battery icon and firmware row start fully transparent and the firmware button starts
    // disabled; setBatteryData is what fades the battery icon in later.
    mBatteryLevel.setAlpha(0f);
    mFirmwareVersion.setAlpha(0f);
    showFirmwareButton(false, false);

    mFirmware.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        onFirmwareUpgradeClicked();
      }
    });

    mZeroReset.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        onZeroResetClicked();
      }
    });

    mTools.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        onToolsClicked();
      }
    });

    mHighSpeed.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        onHighSpeedClicked();
      }
    });

    mSupport.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        onSupportClicked();
      }
    });

    // ten taps on the connection status open the firmware backdoor
    mConnectionView.setOnClickListener(new View.OnClickListener()
    {
      // The count lives in the listener for as long as the view exists and has no time limit; it
      // resets on the tenth tap, so twenty taps fire the hook twice.
      private int mClickCount = 0;

      @Override
      public void onClick(View v)
      {
        if (++mClickCount >= 10)
        {
          mClickCount = 0;
          onFirmwareBackdoorSelected();
        }
      }
    });
  }

  protected abstract void onFirmwareUpgradeClicked();

  protected abstract void onZeroResetClicked();

  protected abstract void onToolsClicked();

  protected abstract void onHighSpeedClicked();

  protected abstract void onSupportClicked();

  protected abstract void onFirmwareBackdoorSelected();

  protected abstract void onSetSleepClicked();


  public View getView()
  {
    return mView;
  }

  /**
   * Index 0 writes the primary serial field and 1 the second; for example, setSerialNumber(12345,
   * 1) shows "12345" in serial_number_2.
   */
  public void setSerialNumber(long serialNumber, int index)
  {
    serialNumberViews.get(index).setText(Long.toString(serialNumber));
  }

  public void setAntId(long antId, int index)
  {
    antIdViews.get(index).setText(Long.toString(antId));
  }

  /**
   * Unlike the string id used by ServiceFragment2, this takes a slot index and lets
   * setDisconnectedState read the exact text from the connection itself.
   */
  public void refreshView(SensorConnection sensorConnection, int index)
  {

    final HardwareConnectorEnums.SensorConnectionState sensorConnectionState = sensorConnection.getConnectionState();

    switch (sensorConnectionState)
    {
      case CONNECTED:
        setConnectedState(index);
        break;
      case CONNECTING:
        setDisconnectedState(sensorConnection, index);
        break;
      case DISCONNECTING:
        setDisconnectedState(sensorConnection, index);
        break;
      case DISCONNECTED:
        setDisconnectedState(sensorConnection, index);
        break;
      default:
        throw new AssertionError("Unexpected enum constant " + sensorConnectionState);
    }

  }

  /**
   * Enables zero reset, tools and high speed, but leaves the firmware button to showFirmwareButton
   * and the battery and firmware row hidden. Because these buttons are shared, they reflect
   * whichever slot was refreshed last.
   */
  public void setConnectedState(int index)
  {
    connectionViews.get(index).setText(R.string.status_connected);
    mZeroReset.setEnabled(true);
    mZeroReset.setAlpha(Enabled);
    mTools.setEnabled(true);
    mTools.setAlpha(Enabled);
    mHighSpeed.setEnabled(true);
    mHighSpeed.setAlpha(Enabled);
  }

  public void setDisconnectedState(SensorConnection sensorConnection, int index)
  {
    final TextView connectionView = connectionViews.get(index);

    final HardwareConnectorEnums.SensorConnectionState sensorConnectionState = sensorConnection.getConnectionState();

    // If the state matches none of the three checks, the text keeps its previous value while the
    // buttons below are still disabled.
    if (sensorConnectionState.isConnecting())
    {
      connectionView.setText(R.string.status_connecting);
    }
    else if (sensorConnectionState.isDisconnecting())
    {
      connectionView.setText(R.string.status_disconnecting);
    }
    else if (sensorConnectionState.isDisconnected())
    {
      connectionView.setText(R.string.status_disconnected);
    }

    mZeroReset.setEnabled(false);
    mZeroReset.setAlpha(Disabled);
    mTools.setEnabled(false);
    mTools.setAlpha(Disabled);
    mFirmware.setEnabled(false);
    mFirmware.setAlpha(Disabled);
    mHighSpeed.setEnabled(false);
    mHighSpeed.setAlpha(Disabled);

    mFirmwareVersion.setAlpha(0f);
    mBatteryLevel.setAlpha(0f);
  }

  /**
   * Sets every slot to connecting, not just one index, and dims all four action buttons.
   */
  public void setInitialState()
  {
    for (TextView textView : connectionViews)
    {
      textView.setText(R.string.status_connecting);
    }
    mZeroReset.setEnabled(false);
    mZeroReset.setAlpha(Disabled);
    mTools.setEnabled(false);
    mTools.setAlpha(Disabled);
    mFirmware.setEnabled(false);
    mFirmware.setAlpha(Disabled);
    mHighSpeed.setEnabled(false);
    mHighSpeed.setAlpha(Disabled);

    mFirmwareVersion.setAlpha(0f);
    mBatteryLevel.setAlpha(0f);
  }


  /**
   * Only enables or dims the tools button; it stays visible either way.
   */
  public void showPairToolsButton(boolean forceShow)
  {
    if (forceShow)
    {
      mTools.setEnabled(true);
      mTools.setAlpha(Enabled);
    }
    else
    {
      mTools.setEnabled(false);
      mTools.setAlpha(Disabled);
    }
  }

  /**
   * Toggles enabled state and opacity only; the button's visibility does not change.
   */
  public void showFirmwareButton(boolean show, boolean newFirmware)
  {
    if (show)
    {
      mFirmware.setEnabled(true);
      mFirmware.setAlpha(Enabled);
    }
    else
    {
      mFirmware.setEnabled(false);
      mFirmware.setAlpha(Disabled);
    }
  }

  public void setBatteryData(Battery.Data batteryData)
  {
    // Null data hides the icon and returns before the level switch.
    if (batteryData == null)
    {
      AnimationHelper.fadeOutInvisible(mBatteryLevel, false);
      return;
    }

    Battery.BatteryLevel batteryLevel = batteryData.getBatteryLevel();

    // GOOD, LOW and CRITICAL set the green, yellow and red icon; UNKNOWN fades the icon out
    // instead.
    switch (batteryLevel)
    {
      case GOOD:
        mBatteryLevel.setImageResource(R.drawable.battery_green);
        break;
      case LOW:
        mBatteryLevel.setImageResource(R.drawable.battery_yellow);
        break;
      case CRITICAL:
        mBatteryLevel.setImageResource(R.drawable.battery_red);
        break;
      case UNKNOWN:
        L.i("Fading out battery. Level unknown");
        AnimationHelper.fadeOutInvisible(mBatteryLevel, false);
        break;
      default:
        L.e("Battery level reported incorrectly:", batteryLevel);
        AnimationHelper.fadeOutInvisible(mBatteryLevel, false);
        break;
    }

    // Runs for any level other than UNKNOWN, after the switch has run, and fades the icon in.
    if (batteryLevel != Battery.BatteryLevel.UNKNOWN)
    {
      AnimationHelper.fadeIn(mBatteryLevel, true);
    }
  }
}
