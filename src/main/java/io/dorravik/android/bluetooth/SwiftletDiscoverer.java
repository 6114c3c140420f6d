/*
 * Finds a nearby sensor over Bluetooth Low Energy and turns its advertisement into a
 * SwiftletBluetoothDevice. Callers first use btIsAvailable, btIsEnabled and locationIsEnabled,
 * which open the system prompts when something is missing, and then call startDiscovery.
 * startDiscovery uses the Android 5.0 scanner API or the older LeScanCallback API, chosen by SDK
 * level. Both callbacks feed onBeaconReceived, which cancels the timeout and the scan, reads
 * serial, firmware and Bluetooth versions and build type from fixed byte offsets of the raw scan
 * record, and resolves the shared deferred. onBeaconReceived relies on the handler and runnable
 * that stopScanTimer sets up for the timeout.
 */
package io.dorravik.android.bluetooth;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;

import io.dorravik.errors.BaseError;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.jdeferred.Deferred;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;

/**
 * Scans over BLE for a device advertising the name "Dorravik LS1" and resolves the promise with
 * the first match. It rejects after SCAN_DEVICES_TIMEOUT ms. The deferred is created once per
 * instance, so one instance serves a single discovery.
 */
public class SwiftletDiscoverer {
    /**
     * Request code sent with the enable-Bluetooth intent in btIsEnabled, so the caller's
     * onActivityResult can recognise the reply.
     */
    public static int REQUEST_BLUETOOTH = 1;
    static final int REQUEST_ENABLE_BT = 1;
    /**
     * Discovery timeout in milliseconds (16 seconds), armed by startDiscovery through
     * stopScanTimer.
     */
    static final int SCAN_DEVICES_TIMEOUT = 16000;
    /**
     * The promise is taken from this deferred once, so promise() and startDiscovery always hand
     * out the same object.
     */
    private final Deferred<SwiftletBluetoothDevice, BaseError, Double> deferred = new DeferredObject<>();
    private final Promise<SwiftletBluetoothDevice, BaseError, Double> promise = deferred.promise();

    private final String LOG_TAG = "SwiftletBTDiscovery";

    /**
     * Application context, taken in the constructor so the instance does not keep the caller's
     * Activity; it is used for the permission check and passed to each found device.
     */
    private Context mContext;
    private BluetoothAdapter mAdapter;

    /**
     * The constructor creates at most one of the two callbacks, chosen by SDK level. mScanCallback
     * serves API 18 to 20 and mNewScanCallback serves API 21 and up; below API 18 neither exists.
     */
    BluetoothAdapter.LeScanCallback mScanCallback;

    /**
     * Set by startDiscovery on API 21 and up; cancelScan uses it only when it is non-null.
     */
    BluetoothLeScanner mBluetoothLeScanner;
    ScanCallback mNewScanCallback;
    /**
     * mHandler and mStopScanRunnable are both set by stopScanTimer; onBeaconReceived uses them to
     * remove the pending timeout.
     */
    Handler mHandler;

    Runnable mStopScanRunnable;


    /**
     * Builds the scan callback for the running SDK level and takes the default adapter, which is
     * null on hardware without Bluetooth, as btIsAvailable reports.
     */
    public SwiftletDiscoverer(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mNewScanCallback = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    // Results without a scan record are dropped, since every parse step reads raw
                    // record bytes.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && result.getScanRecord() != null) {
                        int rssi = result.getRssi();
                        byte[] scanRecord = result.getScanRecord().getBytes();
                        onBeaconReceived(rssi, scanRecord, result.getDevice());
                    }
                }
            };
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            mScanCallback = new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                    if (scanRecord != null) {
                        onBeaconReceived(rssi, scanRecord, device);
                    }
                }
            };
        }


        mAdapter = BluetoothAdapter.getDefaultAdapter();
        mContext = context.getApplicationContext();

    }


    public Promise<SwiftletBluetoothDevice, BaseError, Double> promise() {
        return promise;
    }

    /**
     * Lets a caller fail the discovery from outside, wrapping the cause in a BaseError; it settles
     * the same deferred that promise() exposes.
     */
    public Promise<SwiftletBluetoothDevice, BaseError, Double> reject(Throwable e) {
        return deferred.reject(new BaseError(e));
    }

    /**
     * Resolves only once. Matches that were already queued when the scan was cancelled or timed
     * out are ignored.
     */
    private void notifyDiscoveredDevice(SwiftletBluetoothDevice device) {
        if (deferred.isPending()) {
            deferred.resolve(device);
        }
    }

    public boolean btIsAvailable() {
        return (mAdapter != null);
    }

    /**
     * Returns true only when the adapter exists and is on. When Bluetooth is off, the system
     * enable prompt is launched with REQUEST_BLUETOOTH and false is returned, so the caller should
     * check again after the activity result. With no adapter it returns false without a prompt.
     */
    public boolean btIsEnabled(Activity activity) {
        if (mAdapter != null) {
            if (!mAdapter.isEnabled()) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                activity.startActivityForResult(enableBtIntent, REQUEST_BLUETOOTH);
                return false;
            } else {
                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * Returns true only when location services are on and fine or coarse location is granted. With
     * location off, the location settings screen opens. With neither permission granted, both are
     * requested with request code 0. Either false case means the caller must check again later.
     */
    public boolean locationIsEnabled(Activity activity) {
        if (!checkLocationEnabled(activity)) {
            Intent viewIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            activity.startActivity(viewIntent);
            return false;
        } else if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, 0);
            return false;
        } else {
            return true;
        }
    }


    /**
     * Reads the three serial bytes at offsets 8 to 10 in reverse order, each as two uppercase hex
     * digits. For 0x01, 0x02, 0xAB at offsets 8, 9, 10 the result is "AB0201". Formatter prints a
     * negative byte as unsigned, so -85 still shows as AB.
     */
    public String parseSerialFromByteArray(byte[] bytes) {
        return String.format(
                Locale.getDefault(),
                "%02X%02X%02X",
                bytes[DORRAVIK_ADV_DEVICE_ID_INDEX + 2],
                bytes[DORRAVIK_ADV_DEVICE_ID_INDEX + 1],
                bytes[DORRAVIK_ADV_DEVICE_ID_INDEX]);
    }

    /**
     * Only advertisements with Bluetooth version 3 or higher have their build type read from
     * offset 12; older ones give an empty string whatever that byte holds. Build type 0 gives
     * "alpha", 1 gives "beta" and 2 gives an empty string. Any other value, negative ones
     * included, gives "dev".
     */
    @NonNull
    public String parseFirmwareTypeFromByteArray(byte[] bytes) {
        String firmwareType;
        if (parseBluetoothVersionFromByteArray(bytes) >= 3) {
            switch (bytes[DORRAVIK_ADV_BUILD_TYPE_INDEX]) {
                case 0:
                    firmwareType = "alpha";
                    break;
                case 1:
                    firmwareType = "beta";
                    break;
                case 2:
                    firmwareType = "";
                    break;
                default:
                    firmwareType = "dev";
            }
        } else {
            firmwareType = "";
        }
        return firmwareType;
    }


    /**
     * Returns the signed byte at offset 6 widened to int, so a raw 0x80 comes back as -128.
     */
    public int parseFirmwareVersionFromByteArray(byte[] bytes) {
        return bytes[DORRAVIK_ADV_FW_VER_INDEX];
    }

    /**
     * Signed byte at offset 7; parseFirmwareTypeFromByteArray compares it against 3.
     */
    public int parseBluetoothVersionFromByteArray(byte[] bytes) {
        return bytes[DORRAVIK_ADV_BT_VER_INDEX];
    }


    /**
     * Byte offsets into the raw scan record exactly as the scan callbacks deliver it.
     */
    private static final int DORRAVIK_ADV_START_INDEX = 5;
    private static final int DORRAVIK_ADV_HW_VER_INDEX = 5;
    private static final int DORRAVIK_ADV_FW_VER_INDEX = 6;
    private static final int DORRAVIK_ADV_BT_VER_INDEX = 7;
    private static final int DORRAVIK_ADV_DEVICE_ID_INDEX = 8;//24 bits, bytes 8,9,10 are serial number.
    private static final int DORRAVIK_ADV_BUILD_TYPE_INDEX = 12;

    private static final String UUIDSTRING = "5C94542E-B390-60B6-9342-0E4B010088CB";

    private void onBeaconReceived(int rssi, byte[] scanRecord, BluetoothDevice device) {
        // Only devices whose advertised name equals "Dorravik LS1", ignoring case, count, and
        // unnamed devices are skipped. The pending timeout is removed first; otherwise its
        // runnable would later try to reject a deferred this match has already resolved.
        if (device.getName() != null && device.getName().equalsIgnoreCase("Dorravik LS1")) {
            mHandler.removeCallbacks(mStopScanRunnable);
            cancelScan();
            // Parsing assumes the record reaches offset 10, and offset 12 when the Bluetooth
            // version byte is 3 or more; a shorter record throws ArrayIndexOutOfBoundsException.
            String serial = parseSerialFromByteArray(scanRecord);
            int firmwareVer = parseFirmwareVersionFromByteArray(scanRecord);
            int bluetoothVer = parseBluetoothVersionFromByteArray(scanRecord);
            String firmwareType = parseFirmwareTypeFromByteArray(scanRecord);
            notifyDiscoveredDevice(new SwiftletBluetoothDevice(device, serial, mContext, firmwareVer, bluetoothVer, firmwareType));
        }
    }

    public Promise<SwiftletBluetoothDevice, BaseError, Double> startDiscovery() {
        Log.i(LOG_TAG, "Start Discovery");
        // Rejects at once if Bluetooth is off or the adapter reports discovery in progress; either
        // way the rejected promise is returned and no scan starts.
        if (!mAdapter.isEnabled()) {
            return deferred.reject(new BluetoothError("Bluetooth Disabled"));
        } else if (mAdapter.isDiscovering()) {
            return deferred.reject(new BluetoothError("Already Discovering"));
        } else {
            Log.i("BLE", "Scan Started");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mBluetoothLeScanner = mAdapter.getBluetoothLeScanner();
                // Low-latency mode with an empty filter list reports every advertiser, and the
                // name match happens in onBeaconReceived.
                ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
                List<ScanFilter> filters = new ArrayList<>();

                // Without coarse location permission the API 21+ scan is not started, and the
                // promise is rejected with the "Bluetooth Disabled" message.
                if ((PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION))) {
                    return deferred.reject(new BluetoothError("Bluetooth Disabled"));
                }
                mBluetoothLeScanner.startScan(filters, settings, mNewScanCallback);

            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                // On API 18 to 20 a missing permission only skips the scan; the timer below still
                // runs, so the promise then rejects with the timeout.
                if (PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    mAdapter.startLeScan(mScanCallback);
                }

            }

            // Armed after the scan has been started, so the 16 seconds count from scan start.
            stopScanTimer(SCAN_DEVICES_TIMEOUT);

            return promise;

        }
    }

    /**
     * Arms the discovery timeout rather than stopping anything right away. new Handler() binds to
     * the calling thread's Looper, so this must run on a thread that has one. When the timeout
     * fires, the scan is cancelled and the deferred rejected with "Discovery Timed out".
     */
    public void stopScanTimer(int timeoutInMilliSeconds) {
        mHandler = new Handler();
        mStopScanRunnable = new Runnable() {
            @Override
            public void run() {
                cancelScan();
                Log.i(LOG_TAG, "Cancel Scan");
                deferred.reject(new BluetoothError("Discovery Timed out"));
            }
        };
        mHandler.postDelayed(mStopScanRunnable, timeoutInMilliSeconds);
    }

    private static boolean checkLocationEnabled(Context context) {
        boolean locationMode = false;
        // API 19 and up reads the LOCATION_MODE setting, and a missing setting leaves the result
        // false. Older releases count location as on when the allowed-providers list is non-empty.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE) != Settings.Secure.LOCATION_MODE_OFF;
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
        } else {
            String locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            locationMode = !TextUtils.isEmpty(locationProviders);
        }
        return locationMode;
    }

    private void cancelScan() {
        Log.i("BLE", "Scan Stopped");
        // Stops whichever API the SDK level selects; on API 21 and up the newer scanner is stopped
        // only if startDiscovery obtained it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && mBluetoothLeScanner != null) {
            mBluetoothLeScanner.stopScan(mNewScanCallback);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && mAdapter != null) {
            mAdapter.stopLeScan(mScanCallback);
        }
    }


}
