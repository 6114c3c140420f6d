/*
 * Shows and edits the settings of the application-wide sensor and runs a Sigfox message test.
 * onCreateView fetches the shared SwiftletBluetoothDevice, registers this fragment as its listener
 * and draws the current Status. Later status pushes replace mDeviceStatus and redraw through
 * updateUI, which shows either the cellular APN section or the Sigfox section. Saving an APN
 * writes it to the device and then leaves through the host DeviceActivity. The Sigfox test asks
 * the device to send, counts down 20 seconds in a shared progress dialog, then fetches the latest
 * message for the device serial from the Sigfox REST API and accepts it only if it is newer than
 * the test start.
 */
package io.dorravik.android.fragment;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import io.dorravik.android.R;
import io.dorravik.android.DorravikApplication;
import io.dorravik.android.activity.DeviceActivity;
import io.dorravik.android.bluetooth.SwiftletBluetoothDevice;
import io.dorravik.errors.BaseError;
import io.dorravik.sigfoxapi.SigfoxRestApi;
import io.dorravik.sigfoxapi.models.Message;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.Deferred;
import org.jdeferred.DoneCallback;
import org.jdeferred.DonePipe;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;

public class SettingsFragment extends Fragment implements SwiftletBluetoothDevice.SwiftletBluetoothDeviceListener {
    private static final String LOG_TAG = "SETTINGS_FRAG";


    private View mCellularSettingsContainer;
    private TextView mApnTv;
    private Button mSetApnBtn;

    private View mSigfoxSettingsContainer;
    private TextView mSigfoxTestTv;
    private Button mSigfoxTestBtn;

    private View mGeneralSettingsContainer;
    private TextView mTxIntervalTv;
    private TextView mMeasurementIntervalTv;
    private TextView mMeasurementEnabledTv;
    private TextView mFirmwareVersionTv;
    private SwitchCompat mMeasurementEnableSwitch;

    /**
     * mDialog carries the Sigfox test progress text through showDialogText and hideDialog;
     * mProgressDialog belongs to the APN save flow and is closed by closeInOneSecond.
     */
    private ProgressDialog mDialog;
    private ProgressDialog mProgressDialog;

    private SwiftletBluetoothDevice mDevice;
    private SigfoxRestApi mSigfoxApi;
    /**
     * Last status drawn; onStatusUpdated replaces it wholesale.
     */
    private SwiftletBluetoothDevice.Status mDeviceStatus;
    /**
     * Countdown state: clearing mRefreshEnabled is what stops the ticking runnable, and countdown
     * starts at 20 to match the 20000 ms wait in completeTest.
     */
    private Handler mRefreshHandler;
    private boolean mRefreshEnabled = false;
    private int countdown = 20;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //Inflate the Fragment

        View v = inflater.inflate(R.layout.fragment_settings, container, false);
        setHasOptionsMenu(true);

        mApnTv = v.findViewById(R.id.tv_apn);
        mSetApnBtn = v.findViewById(R.id.btn_edit_apn);
        mCellularSettingsContainer = v.findViewById(R.id.container_apn);
        mSigfoxSettingsContainer = v.findViewById(R.id.container_sigfox_test);
        mMeasurementIntervalTv = v.findViewById(R.id.tv_measurement_interval);
        mTxIntervalTv = v.findViewById(R.id.tv_tx_interval);
        mMeasurementEnabledTv = v.findViewById(R.id.tv_measurement_enabled);
        mMeasurementEnableSwitch = v.findViewById(R.id.switch_enable_measurement);
        mMeasurementEnableSwitch.setOnClickListener(measurementEnableSwitchListener);
        mFirmwareVersionTv = v.findViewById(R.id.tv_firmware_version);
        mGeneralSettingsContainer = v.findViewById(R.id.container_general_settings);
        mSigfoxTestTv = v.findViewById(R.id.tv_sigfox_test);
        mSigfoxTestBtn = v.findViewById(R.id.btn_sigfox_test);
        mSigfoxTestBtn.setOnClickListener(sigfoxTestClickListener);
        mSetApnBtn.setOnClickListener(apnEditClickListener);
        // The device lives in the application, not the fragment, so the listener added here must
        // be removed when the view goes.
        mDevice = ((DorravikApplication) getActivity().getApplication()).getSwiftletBluetoothDevice();
        mDevice.addListener(this);
        mDeviceStatus = mDevice.getStatus();
        mSigfoxApi = new SigfoxRestApi();

        // Runs last because it reads every view found above and the status just copied from the
        // device.
        updateUI();

        return v;
    }

    View.OnClickListener apnEditClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            createChangeApnDialog().show();
        }
    };

    /**
     * A click listener rather than a checked-change listener: updateUI calls setChecked, which
     * fires no click, so redrawing never writes back to the device. isChecked already holds the
     * toggled value here, while the text view waits for the device's next status.
     */
    View.OnClickListener measurementEnableSwitchListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            mDevice.setMeasurementEnabled(mMeasurementEnableSwitch.isChecked());
        }
    };

    View.OnClickListener sigfoxTestClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            doSigfoxTest();
        }
    };


    /**
     * mTxIntervalTv is filled from txCount. In the cellular branch the APN shows "Loading..." and
     * the edit button stays disabled until the APN is non-null, and both the Sigfox and general
     * sections are hidden. The Sigfox branch leaves the general section's visibility as it is.
     */
    void updateUI() {
        mFirmwareVersionTv.setText(String.valueOf(mDevice.getFirmwareVersion()) + " " + mDevice.getFirmwareType());
        mTxIntervalTv.setText(String.valueOf(mDeviceStatus.txCount));
        mMeasurementIntervalTv.setText(String.valueOf(mDeviceStatus.measurementInterval) + " minutes");
        mMeasurementEnabledTv.setText(mDeviceStatus.measurementEnabled ? "Enabled" : "Disabled");
        mMeasurementEnableSwitch.setChecked(mDeviceStatus.measurementEnabled);
        if (mDeviceStatus.isCellular) {
            mApnTv.setText(mDeviceStatus.apn != null ? mDeviceStatus.apn : "Loading...");
            mSetApnBtn.setEnabled(mDeviceStatus.apn != null);
            mCellularSettingsContainer.setVisibility(View.VISIBLE);
            mSigfoxSettingsContainer.setVisibility(View.GONE);
            mGeneralSettingsContainer.setVisibility(View.GONE);
        } else {
            mCellularSettingsContainer.setVisibility(View.GONE);
            mSigfoxSettingsContainer.setVisibility(View.VISIBLE);
            mSigfoxTestTv.setText(mDeviceStatus.mSigfoxTestRunning ? "Sending Message..." : "Idle");
        }


    }

    /**
     * Waits 1500 ms, closes the APN progress dialog if it is still showing, then asks the host to
     * exit; the cast requires the host to be a DeviceActivity.
     */
    private void closeInOneSecond() {
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                    mProgressDialog = null;
                }
                ((DeviceActivity) getActivity()).cleanExit();
            }
        }, 1500);
    }

    /**
     * The edit field starts with the current APN; updateUI keeps the button that opens this dialog
     * disabled while that APN is null.
     */
    public AlertDialog createChangeApnDialog() {
        final EditText editText = new EditText(getContext());
        editText.setText(mDeviceStatus.apn);
        final AlertDialog dialog =
                new AlertDialog.Builder(getContext())
                        .setTitle("Change APN")
                        .setView(editText)
                        .setPositiveButton("Save and Reset", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Non-cancelable, so the user cannot back out while the write is
                                // in flight; the label is updated before the device confirms
                                // anything.
                                mProgressDialog = new ProgressDialog(getContext());
                                mProgressDialog.setCancelable(false);
                                mProgressDialog.setMessage("Saving APN...");
                                mProgressDialog.show();
                                String newApn = editText.getText().toString();
                                mApnTv.setText(newApn);

                                // always runs the same path on success and failure: it shows the
                                // reset message and exits after the delay. The work is posted to
                                // the main looper so the dialog calls do not run on whatever
                                // thread the promise settles on.
                                mDevice.setApn(newApn).always(new AlwaysCallback<Void, BaseError>() {
                                    @Override
                                    public void onAlways(final Promise.State state,final Void resolved, final BaseError rejected) {
                                        new Handler(getContext().getMainLooper()).post(new Runnable() {
                                            @Override
                                            public void run() {
                                                mProgressDialog.setMessage("Resetting Sensor...");
                                                closeInOneSecond();
                                            }
                                        });
                                    }
                                });
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .create();

        return dialog;

    }

    /**
     * The application-wide device outlives this view, so the listener added with it goes with it.
     */
    @Override
    public void onDestroyView() {
        mDevice.removeListener(this);
        super.onDestroyView();
    }

    @Override
    public void onConnectionStateChanged(int newState) {

    }

    @Override
    public void onStatusUpdated(SwiftletBluetoothDevice.Status newStatus) {
        // Replaces the whole status and redraws every field from it.
        mDeviceStatus = newStatus;
        updateUI();
    }

    private void showDialogText(String text) {
        // One dialog is created lazily and reused, so the once-a-second countdown updates its
        // message in place instead of stacking dialogs. hideDialog nulls it, so the next call
        // builds a fresh one.
        if (mDialog == null) {
            mDialog = new ProgressDialog(getContext());
            mDialog.setCancelable(false);
        }
        mDialog.setMessage(text);
        if (!mDialog.isShowing()) {
            mDialog.show();
        }
    }

    private void hideDialog() {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
            mDialog = null;
        }
    }


    /**
     * Returns a promise resolved with null after ms on the main looper; it never rejects, so it
     * only delays the chain.
     */
    private Promise<Void, BaseError, Double> waitMs(int ms) {
        final Deferred<Void, BaseError, Double> deferred = new DeferredObject<>();
        new Handler(getContext().getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {

                deferred.resolve(null);
            }
        }, ms);
        return deferred.promise();
    }

    private void startRefresher() {
        // A second start only logs; it carries on, resets the countdown and posts a new ticker.
        if (mRefreshHandler != null) {
            Log.e("", "Refresh already running");
        }
        countdown = 20;
        mRefreshEnabled = true;
        mRefreshHandler = new Handler();
        // The first tick runs at once and shows 20s, then one tick per second shows 19, 18 and so
        // on. Each tick checks mRefreshEnabled before touching mRefreshHandler, which lets
        // stopRefresher end the loop by clearing the flag and nulling the handler.
        mRefreshHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mRefreshEnabled) {
                    showDialogText("Waiting for response... (" + countdown + "s)");
                    countdown--;
                    mRefreshHandler.postDelayed(this, 1000);
                }
            }
        });

    }

    private void stopRefresher() {
        // The already posted tick is not removed; it runs once more, finds the flag false and does
        // not reschedule.
        if (mRefreshHandler != null) {
            mRefreshEnabled = false;
            mRefreshHandler = null;
        }
    }

    private void completeTest(final long startTime) {
        // The start time is turned into seconds for comparison with message.time, with one second
        // of slack. A start at 10,500 ms gives 10, so startSeconds is 9, and a message stamped 9
        // or later counts as from this test.
        final long startSeconds = (startTime / 1000) - 1;
        new Handler(getContext().getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                startRefresher();
                // Waits the full 20 seconds before querying, then swaps the countdown for a fetch
                // of the latest message for this device's serial.
                waitMs(20000).then(
                        new DonePipe<Void, Message, BaseError, Double>() {
                            @Override
                            public Promise<Message, BaseError, Double> pipeDone(Void result) {
                                stopRefresher();
                                showDialogText("Checking for result...");
                                return mSigfoxApi.getLatestMessage(mDevice.getSerial());
                            }
                        })
                        .always(new AlwaysCallback<Message, BaseError>() {
                            @Override
                            public void onAlways(final Promise.State state, final Message message, final BaseError rejected) {
                                // Both outcomes first drop the progress dialog. A rejection from
                                // either the wait or the fetch gives the generic error, and a
                                // message older than startSeconds gives "No message received".
                                // Otherwise the link quality, best RSSI and number of rinfos
                                // entries, shown as towers seen, are reported.
                                hideDialog();
                                if (rejected != null) {
                                    showTestError("Error encountered during test procedure.");
                                } else if (message.time < startSeconds) {
                                    showTestError("No message received.");
                                } else {
                                    String linkQuality = message.linkQuality;
                                    double bestRssi = message.getBestRssi();
                                    mDevice.getSignalQuality();
                                    showTestResults(linkQuality, bestRssi, message.rinfos.size());
                                }
                            }
                        });
            }
        });
    }

    private void doSigfoxTest() {
        showDialogText("Sending test measurement...");
        // The start time is taken before the send request, so the later age check accepts any
        // message this test produces.
        final long startTime = new Date().getTime();
        // Only a successful send starts the countdown and the message check.
        mDevice.performSigfoxTest().done(new DoneCallback<Void>() {
            @Override
            public void onDone(Void result) {
                completeTest(startTime);
            }
        }).fail(new FailCallback<BaseError>() {
            @Override
            public void onFail(BaseError result) {
                // As in completeTest, the dialogs are only touched on the main looper.
                new Handler(getContext().getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        hideDialog();
                        showTestError("Error encountered during test procedure.");
                    }
                });
            }
        });
    }

    void showTestError(String message) {
        // The OK listener does nothing; the dialog closes itself when a button is pressed.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Test Failed").setMessage(message);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        // Get the AlertDialog from create()
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Results appear as a plain list with no item listener, one line each for link quality, best
     * RSSI and tower count.
     */
    void showTestResults(String linkQuality, double bestRssi, int seenTowers) {
        List<CharSequence> resultList = new ArrayList<>();
        resultList.add("Signal Quality: " + linkQuality);
        resultList.add("Best RSSI: " + bestRssi);
        resultList.add("Towers Seen: " + seenTowers);
        CharSequence[] myItems = resultList.toArray(new CharSequence[resultList.size()]);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Test Results").setItems(myItems, null);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        // Get the AlertDialog from create()
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onStop() {
        // Dismisses the Sigfox progress dialog when the fragment stops; the next showDialogText
        // builds a new one.
        hideDialog();
        super.onStop();
    }
}
