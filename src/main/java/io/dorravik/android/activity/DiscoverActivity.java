/*
 * Lets the user search for a sensor and opens the device screen when one is found. Each tap builds
 * a new discoverer, checks Bluetooth support, then requires Bluetooth and location to be enabled
 * before starting discovery. While the discovery promise is pending the sensor image pulses and
 * the button is disabled; the found device is stored in the application for DeviceActivity to
 * read, since the intent carries nothing.
 */
package io.dorravik.android.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;

import io.dorravik.android.R;
import io.dorravik.android.DorravikApplication;
import io.dorravik.android.bluetooth.SwiftletBluetoothDevice;
import io.dorravik.android.bluetooth.SwiftletDiscoverer;
import io.dorravik.errors.BaseError;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;

public class DiscoverActivity extends AppCompatActivity {

    SwiftletDiscoverer mSwiftletDiscoverer;
    Button mSearchButton;


    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setIcon(R.mipmap.ic_dorravik);

        setContentView(R.layout.activity_discover);
        mSearchButton = findViewById(R.id.searchButton);
        mSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                discoverSensors();
            }
        });
    }

    /**
     * The animation is loaded on every call, even when stopping; clearAnimation ends the pulse on
     * the image.
     */
    private void setImagePulseEnabled(final boolean isEnabled) {
        ImageView myImageView = findViewById(R.id.sensorImageView);
        Animation myFadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.tween);
        if (isEnabled) {
            myImageView.startAnimation(myFadeInAnimation);
        } else {
            myImageView.clearAnimation();
        }


    }

    private void discoverSensors() {

        mSwiftletDiscoverer = new SwiftletDiscoverer(this);

        if (!mSwiftletDiscoverer.btIsAvailable()) {

            new AlertDialog.Builder(this).setTitle("Not compatible").setMessage("Your phone does not support Bluetooth")
                    .setPositiveButton("Exit", new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int which) {
                            // Exit ends the whole process, not just this screen.
                            System.exit(0);
                        }
                    }).setIcon(android.R.drawable.ic_dialog_alert).show();
        }

        // Discovery starts only when both checks pass; otherwise the button and image stay
        // unchanged.
        if (mSwiftletDiscoverer.btIsEnabled(this) && mSwiftletDiscoverer.locationIsEnabled(this)) {

            setImagePulseEnabled(true);
            mSearchButton.setEnabled(false);
            mSearchButton.setText("Searching...");

            mSwiftletDiscoverer.startDiscovery().then(new DoneCallback<SwiftletBluetoothDevice>() {
                @Override
                public void onDone(final SwiftletBluetoothDevice device) {
                    Log.i("DiscoveryActivity", "Found Device");
                    // A null result resolves without opening the device screen.
                    if (device != null) {
                        ((DorravikApplication) getApplication()).setSwiftletBluetoothDevice(device);
                        Intent intent = new Intent(DiscoverActivity.this, DeviceActivity.class);
                        startActivity(intent);
                    }
                }
            }).fail(new FailCallback<BaseError>() {
                // A rejected discovery is only logged; the user sees the button reset below.
                @Override
                public void onFail(final BaseError result) {
                    Log.i("DiscoveryActivity", "Discovery finished");
                }
            }).always(new AlwaysCallback<SwiftletBluetoothDevice, BaseError>() {
                // Runs on either outcome, restoring the button label and stopping the pulse so
                // another search can start.
                @Override
                public void onAlways(final Promise.State state, final SwiftletBluetoothDevice resolved, final BaseError rejected) {
                    setImagePulseEnabled(false);
                    mSearchButton.setEnabled(true);
                    mSearchButton.setText("Search for sensors");
                }
            });
        }
    }
}
