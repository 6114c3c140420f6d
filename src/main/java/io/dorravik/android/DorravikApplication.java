/*
 * Holds the one sensor connection shared between screens: discovery stores the found device here,
 * and the device screen reads it, then clears it on exit.
 */
package io.dorravik.android;

import android.app.Application;

import io.dorravik.android.bluetooth.SwiftletBluetoothDevice;

public class DorravikApplication extends Application {

    private SwiftletBluetoothDevice mSwiftletBluetoothDevice;

    public SwiftletBluetoothDevice getSwiftletBluetoothDevice() {
        return mSwiftletBluetoothDevice;
    }

    public void setSwiftletBluetoothDevice(final SwiftletBluetoothDevice swiftletBluetoothDevice) {
        mSwiftletBluetoothDevice = swiftletBluetoothDevice;
    }

}
