/*
 * Drives the screen for one sensor: it takes the device that discovery left in the application,
 * connects it, listens for connection state changes, and shows a Status and a Settings tab. A
 * single progress dialog reports each step and is hidden once the sensor connects, or, for
 * non-cellular sensors, once the Sigfox device lookup settles. Leaving by back or the up arrow
 * first asks the sensor to soft close and tears down only after that finishes; mSoftClose keeps
 * the disconnect this causes from being reported as a lost connection. The screen's own exits all
 * go through cleanExit.
 */
package io.dorravik.android.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.Toast;

import io.dorravik.android.R;
import io.dorravik.android.DorravikApplication;
import io.dorravik.android.adapter.DevicePagerAdapter;
import io.dorravik.android.bluetooth.SwiftletBluetoothDevice;
import io.dorravik.errors.BaseError;
import io.dorravik.sigfoxapi.SigfoxRestApi;
import io.dorravik.sigfoxapi.errors.HttpError;
import io.dorravik.sigfoxapi.models.Device;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.Promise;

public class DeviceActivity extends AppCompatActivity implements SwiftletBluetoothDevice.SwiftletBluetoothDeviceListener {

    /**
     * Shared by every step; hideDialog nulls it after dismissing, so showDialogText builds a new
     * one when needed.
     */
    private ProgressDialog dialog;
    private SwiftletBluetoothDevice mSwiftletBTDevice;
    /**
     * True only while softClose is pending, so the disconnect or incompatible state it provokes
     * does not toast and exit early; the softClose callback does the exit instead.
     */
    private boolean mSoftClose = false;
    private SigfoxRestApi mSigfoxApi;

    @Override
    protected void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device);

        // The device arrives through the application, not the intent; null means nothing was
        // stored or an earlier screen already cleared it.
        mSwiftletBTDevice = ((DorravikApplication) getApplication()).getSwiftletBluetoothDevice();

        if (mSwiftletBTDevice == null) {
            Toast.makeText(getApplicationContext(), "Disconnected From Sensor", Toast.LENGTH_SHORT).show();
            // With no device, cleanExit skips close and listener removal and just finishes.
            cleanExit();
        } else {

            mSwiftletBTDevice.connect();
            // From here connection states reach onConnectionStateChanged, which moves the dialog
            // text and triggers onConnected.
            mSwiftletBTDevice.addListener(this);

            mSigfoxApi = new SigfoxRestApi();

            dialog = new ProgressDialog(DeviceActivity.this);
            dialog.setCancelable(false);
            dialog.setMessage("Connecting to LS1 Water Level Sensor...");
            // A screen the system recreates, as on rotation, finds its sensor already connecting
            // or connected, and the state changes that would hide this dialog have passed.
            if (savedInstanceState == null) {
                dialog.show();
            }

            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setTitle(mSwiftletBTDevice.getName());

            final TabLayout tabLayout = findViewById(R.id.tab_layout);
            tabLayout.addTab(tabLayout.newTab().setText("Status"));
            tabLayout.addTab(tabLayout.newTab().setText("Settings"));
            tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

            final ViewPager viewPager = findViewById(R.id.pager);
            // The adapter gets the tab count, two here, so pages and tabs match by position.
            final PagerAdapter adapter = new DevicePagerAdapter(getSupportFragmentManager(), tabLayout.getTabCount());
            viewPager.setAdapter(adapter);
            // Swipes select the matching tab, and the tab listener below moves the pager on taps,
            // keeping both in step.
            viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
            tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    viewPager.setCurrentItem(tab.getPosition());
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {

                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {

                }
            });
        }

    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                // Up is routed through onBackPressed so it also soft closes the sensor before
                // leaving.
                onBackPressed();
                break;

        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Repeated calls only swap the text of the visible dialog; a dialog is created or shown only
     * when missing or hidden.
     */
    private void showDialogText(final String text) {
        if (dialog == null) {
            dialog = new ProgressDialog(DeviceActivity.this);
            dialog.setCancelable(false);
        }

        dialog.setMessage(text);
        if (!dialog.isShowing()) {
            dialog.show();
        }
    }

    private void hideDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            // Nulled only when it was showing, so a dialog that was never shown stays and is
            // reused.
            dialog = null;
        }
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called; the screen finishes only in the callback below.
        showDialogText("Restarting Sensor...");

        mSoftClose = true;
        // always runs whether softClose resolves or rejects, so the screen exits even if the
        // sensor fails to respond.
        mSwiftletBTDevice.softClose().always(new AlwaysCallback<Void, BaseError>() {
            @Override
            public void onAlways(final Promise.State state, final Void resolved, final BaseError rejected) {
                hideDialog();
                // Cleared before cleanExit so any later disconnect is handled normally again.
                mSoftClose = false;
                cleanExit();
            }
        });

    }

    /**
     * Clearing the application's device makes any later DeviceActivity without a fresh discovery
     * toast and exit at once.
     */
    public void cleanExit() {
        hideDialog();
        if (mSwiftletBTDevice != null) {
            mSwiftletBTDevice.close();
            mSwiftletBTDevice.removeListener(this);
        }

        ((DorravikApplication) getApplication()).setSwiftletBluetoothDevice(null);
        finish();
    }

    /**
     * The shared device outlives this screen when the system recreates it, so the listener goes
     * with the screen.
     */
    @Override
    protected void onDestroy() {
        if (mSwiftletBTDevice != null) {
            mSwiftletBTDevice.removeListener(this);
        }
        super.onDestroy();
    }

    @Override
    public void onConnectionStateChanged(final int newState) {
        // CONNECTING only changes the dialog text; states not listed here are ignored.
        switch (newState) {
            case SwiftletBluetoothDevice.STATE_CONNECTING:
                showDialogText("Retrieving Status...");
                break;
            case SwiftletBluetoothDevice.STATE_CONNECTED:
                onConnected();
                break;
            case SwiftletBluetoothDevice.STATE_DISCONNECTED:
                // During a soft close the disconnect is expected, and the softClose callback exits
                // instead.
                if (!mSoftClose) {
                    Toast.makeText(getApplicationContext(), "Disconnected From Sensor", Toast.LENGTH_SHORT).show();
                    cleanExit();
                }
                break;
            case SwiftletBluetoothDevice.STATE_INCOMPATIBLE:
                if (!mSoftClose) {
                    Toast.makeText(getApplicationContext(), "Sensor not Compatible", Toast.LENGTH_SHORT).show();
                    cleanExit();
                }
                break;
        }
    }

    @Override
    public void onStatusUpdated(final SwiftletBluetoothDevice.Status newStatus) {

    }

    private void onConnected() {

        // Cellular sensors skip the Sigfox lookup, so the dialog is hidden as soon as they
        // connect.
        if (mSwiftletBTDevice.isCellular()) {
            hideDialog();
        } else {

            /* Get sigfox device info, warn if the device is not registered */
            mSigfoxApi.getDevice(mSwiftletBTDevice.getSerial()).always(new AlwaysCallback<Device, BaseError>() {
                @Override
                public void onAlways(Promise.State state, Device resolved, BaseError rejected) {
                    hideDialog();

                    // Only an HTTP 404 shows the registration warning; success and every other
                    // error just hide the dialog.
                    if (rejected instanceof HttpError) {
                        if (((HttpError) rejected).getCode() == 404) {
                            showRegistrationDialog();
                        }
                    }
                }
            });
        }
    }

    private void registerDevice() {
        showDialogText("Registering Device");
        mSigfoxApi.registerDevice(mSwiftletBTDevice.getSerial(), mSwiftletBTDevice.getPac())
                .always(new AlwaysCallback<Void, BaseError>() {
                    @Override
                    public void onAlways(Promise.State state, Void resolved, BaseError rejected) {
                        hideDialog();

                        final String result;
                        if (rejected != null) {
                            result = "Registration Failed";
                        } else {
                            result = "Device Registered";
                        }
                        Toast.makeText(getApplicationContext(), result, Toast.LENGTH_LONG).show();
                    }
                });
    }

    private void showRegistrationDialog() {

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The single button only dismisses; nothing else is done.
        builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int id) {
            }
        });
        builder.setMessage("This sensor is no longer registered with Dorravik. Some features in this app may be unavailable.")
                .setTitle("Unregistered Sensor");
        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
