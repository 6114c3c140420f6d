/*
 * Drives the device status screen from one shared Bluetooth device object. onCreateView looks up
 * the views, registers this fragment as a listener on the application-wide device, takes its
 * current Status snapshot, asks for signal quality and draws once. Later snapshots arrive through
 * onStatusUpdated, which replaces mDeviceStatus and redraws while the fragment is attached. The
 * two buttons only send requests to the device, and the screen changes only when a new Status is
 * delivered. onDestroyView removes the listener again.
 */
package io.dorravik.android.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import io.dorravik.android.R;
import io.dorravik.android.DorravikApplication;
import io.dorravik.android.bluetooth.SwiftletBluetoothDevice;

public class StatusFragment extends Fragment implements SwiftletBluetoothDevice.SwiftletBluetoothDeviceListener {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        //Inflate the layout
        View rootView = inflater.inflate(R.layout.fragment_status, container, false);

        setHasOptionsMenu(true);

        mTypeTxt = rootView.findViewById(R.id.tv_device_type);
        mSerialTv = rootView.findViewById(R.id.tv_serial);
        mNetworkStatusTv = rootView.findViewById(R.id.tv_network_status);
        mNetworkStatusLayout = rootView.findViewById(R.id.layout_network_status);
        mNetworkStatusLabelTv = rootView.findViewById(R.id.tv_network_status_label);
        mMeasurementTv = rootView.findViewById(R.id.tv_last_measurement);
        mMeasurementRefreshBtn = rootView.findViewById(R.id.btn_measurement_refresh);
        mLastTransmitLayout = rootView.findViewById(R.id.layout_last_transmit);
        mLastTransmitTv = rootView.findViewById(R.id.tv_last_transmit);
        mLastTransmitUpdateBtn = rootView.findViewById(R.id.btn_update_last_transmit);

        // The cast requires the activity's Application to be a DorravikApplication, otherwise it
        // throws ClassCastException; the same device instance is shared with the rest of the app.
        mDevice = ((DorravikApplication) getActivity().getApplication()).getSwiftletBluetoothDevice();
        // A listener is added on every view creation, and onDestroyView removes it, so repeated
        // view creation does not leave stale registrations behind.
        mDevice.addListener(this);
        // Seeds the snapshot so updateUI has data before any callback arrives; it must be set
        // before the updateUI call below, or updateUI dereferences null.
        mDeviceStatus = mDevice.getStatus();

        mMeasurementRefreshBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mDevice.updateMeasurement();
            }
        });

        mLastTransmitUpdateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sends the same request as the initial fetch after this listener; any redraw
                // comes only through onStatusUpdated.
                mDevice.getSignalQuality();
            }
        });

        // do this initial fetch
        mDevice.getSignalQuality();

        // Runs last because it reads every view field and mDeviceStatus assigned above.
        updateUI();

        return rootView;
    }

    /**
     * Updates the UI to reflect the current status.
     */
    void updateUI() {
        mSerialTv.setText(mDevice.getSerial());
        // A lastMeasurement of 0 counts as not yet received: 0 shows "Loading..." while 42 shows
        // "42".
        mMeasurementTv.setText(mDeviceStatus.lastMeasurement != 0 ? String.valueOf(mDeviceStatus.lastMeasurement) : "Loading...");
        // Refresh stays disabled until a nonzero measurement has arrived.
        mMeasurementRefreshBtn.setEnabled(mDeviceStatus.lastMeasurement != 0);

        // Cellular devices show network status and hide the last-transmit row; other devices show
        // link quality and the time of the last successful transmit.
        if (mDeviceStatus.isCellular) {
            mNetworkStatusLabelTv.setText("Network Status");
            mTypeTxt.setText("LS1 - 2G/3G");
            mNetworkStatusTv.setText(mDeviceStatus.networkStatus != null ? mDeviceStatus.networkStatus : "Loading...");
            mNetworkStatusLayout.setVisibility(View.VISIBLE);
            mLastTransmitLayout.setVisibility(View.GONE);
        } else {
            mTypeTxt.setText("LS1 - SIGFOX");
            mNetworkStatusLabelTv.setText("Signal Quality");
            mNetworkStatusLayout.setVisibility(View.VISIBLE);
            mNetworkStatusTv.setText(mDeviceStatus.linkQuality != null ? mDeviceStatus.linkQuality : "Loading...");
            mLastTransmitLayout.setVisibility(View.VISIBLE);
            String timeString = "Unknown";
            if (mDeviceStatus.lastSuccessfulTransmit != null) {
                // Gives a relative phrase at one-second resolution and switches to an absolute
                // date once the time is more than a week old.
                timeString = DateUtils.getRelativeDateTimeString(
                        getContext(),
                        mDeviceStatus.lastSuccessfulTransmit.getTime(),
                        DateUtils.SECOND_IN_MILLIS,
                        DateUtils.WEEK_IN_MILLIS, 0).toString();
            }
            mLastTransmitTv.setText(timeString);
        }
    }

    /**
     * The application-wide device outlives this view, so the listener added with it goes with it.
     */
    @Override
    public void onDestroyView() {
        // Detaches before super so the device stops calling back into views being torn down.
        mDevice.removeListener(this);
        super.onDestroyView();
    }

    /**
     * Connection changes are ignored here; only status snapshots affect this screen.
     */
    @Override
    public void onConnectionStateChanged(int newState) {

    }

    @Override
    public void onStatusUpdated(SwiftletBluetoothDevice.Status newStatus) {
        mDeviceStatus = newStatus;
        // The snapshot is stored either way, but the redraw runs only while attached, because
        // updateUI needs getContext() and the views.
        if (isAdded()) {
            updateUI();
        }
    }

    private SwiftletBluetoothDevice mDevice;
    private TextView mTypeTxt;
    private TextView mSerialTv;
    private TextView mLastTransmitTv;
    private TextView mNetworkStatusTv;
    private TextView mNetworkStatusLabelTv;
    private View mLastTransmitLayout;
    private View mNetworkStatusLayout;
    private Button   mLastTransmitUpdateBtn;
    private TextView mMeasurementTv;
    private Button   mMeasurementRefreshBtn;

    /**
     * The latest status snapshot, replaced whole on each update and read only by updateUI.
     */
    private SwiftletBluetoothDevice.Status mDeviceStatus;
}
