/*
 * Shows the device details screen by passing the CONNECTION_PARAMS string array from the launching
 * intent to a new DeviceDetailsFragment, enabling the Up button and turning on a fixed set of
 * feature flags.
 */
package com.drabetec.utility.ui.devicedetails;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NavUtils;

import com.prinonor.connector.util.Features;
import com.drabetec.utility.R;

/**
 * Hosts the device details fragment for the selected connections.
 */
public class DeviceDetailsActivity extends AppCompatActivity
{
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.device_details_activity);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    // Only a first launch adds the fragment; after recreation the fragment manager restores the
    // existing one with its arguments, so it is not added twice.
    if (savedInstanceState == null)
    {
      Bundle arguments = new Bundle();
      arguments.putStringArray("CONNECTION_PARAMS",
          getIntent().getStringArrayExtra("CONNECTION_PARAMS"));

      DeviceDetailsFragment fragment = new DeviceDetailsFragment();
      fragment.setArguments(arguments);
      getFragmentManager().beginTransaction()
          .replace(android.R.id.content, fragment)
          .commit();
    }

    // These calls sit outside the savedInstanceState check, so they run on every onCreate,
    // including recreation.
    Features.enable("46626f53-a3cd-4461-91a7-259dca95c703");
    Features.enable("8c4b2144-2171-4d1b-b0a4-1b4097734452");
    Features.enable("17c59a10-8242-439e-a30f-833619b030c1");
    Features.enable("261116d1-2edb-42a4-94aa-dfcf0326bf62");
    Features.enable("c61f1b2f-64da-4e14-ae26-60bfa0bbb45a");
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    // Returning false keeps the options menu from being shown.
    return false;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    switch (item.getItemId())
    {
      // Respond to the action bar's Up/Home button
      case android.R.id.home:
        NavUtils.navigateUpFromSameTask(this);
        return true;
    }
    return super.onOptionsItemSelected(item);
  }
}
