/*
 * Drives one Bluetooth LE sensor unit over GATT. connect() opens the link, the GATT callback
 * discovers services, and onConnected() looks up the characteristics, reads cellular info, the
 * interval, the configuration and one measurement, then starts a two-second refresher. Every
 * characteristic read or write goes through queueTransaction(), which keeps a FIFO with at most
 * one access in flight and settles each access's promise from the matching GATT callback. Results
 * land in a shared Status object, and listeners learn of status and connection-state changes
 * through runnables posted to the main looper. A dropped link fails all pending accesses and
 * closes the handle.
 */
package io.dorravik.android.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import io.dorravik.errors.BaseError;
import io.dorravik.sigfoxapi.SigfoxRestApi;
import io.dorravik.sigfoxapi.models.Message;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.Deferred;
import org.jdeferred.DoneCallback;
import org.jdeferred.DonePipe;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;

/**
 * One instance per discovered unit. The package-private constructor takes the firmware and
 * Bluetooth versions already known for it, and these fields are not reassigned afterwards.
 */
public class SwiftletBluetoothDevice {
    private Context mContext;

    private static final String LOG_TAG = "SwiftletBluetoothDevice";

    private BluetoothGatt mBluetoothGatt;
    private BluetoothDevice mBtDevice;

    private String mSerial;
    private int mFwVersion;
    private int mBtVersion;
    private String mFwType;

    private LS1BTServices mBtServices;

    /**
     * Holds one of the four STATE_ values below. It starts disconnected, becomes CONNECTING when
     * the link is up, and becomes CONNECTED only after the setup chain in onConnected() has ended,
     * whether that chain succeeded or not.
     */
    private int mConnectionState = STATE_DISCONNECTED;
    public static final int STATE_DISCONNECTED = 0;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_CONNECTED = 2;
    public static final int STATE_INCOMPATIBLE = 3;

    private List<SwiftletBluetoothDeviceListener> mListeners;

    /**
     * Guarded by this object's monitor, like mCurrentTransaction. Accesses wait here in arrival
     * order while another one is in flight.
     */
    private Queue<CharacteristicTransaction> mTransactionQueue = new LinkedList<>();
    /**
     * The single access whose GATT callback is awaited, or null when none is.
     */
    private CharacteristicTransaction mCurrentTransaction = null;

    private SigfoxRestApi mSigfoxApi;

    private Handler mRefreshHandler;

    /**
     * Each refresher tick checks this flag, so a tick that is already running when stopRefresher()
     * is called posts no further tick.
     */
    private boolean mRefreshEnabled = false;

    /**
     * Picks the UUID table by Bluetooth version: btVersion 2 gives LS1BTServicesV1, and 3 or more
     * gives LS1BTServicesV3. No GATT link is opened here; connect() does that.
     */
    SwiftletBluetoothDevice(BluetoothDevice btDevice, String serial, Context context, int fwVersion, int btVersion, String firmwareType) {
        mBtDevice = btDevice;
        mContext = context;
        mStatus = new Status();
        mSerial = serial;
        // GATT callbacks walk the listeners while the main thread adds and removes them.
        mListeners = new CopyOnWriteArrayList<>();
        mFwVersion = fwVersion;
        mBtVersion = btVersion;
        mFwType = firmwareType;

        mSigfoxApi = new SigfoxRestApi();

        if (mBtVersion >= 3) {
            mBtServices = new LS1BTServicesV3();
        } else {
            mBtServices = new LS1BTServicesV1();
        }
    }

    /**
     * Stores the state at once, then posts one runnable per listener to the main looper, each
     * carrying the value passed in. Listeners are therefore called on the main thread in posting
     * order, even when a GATT callback thread changes the state.
     */
    private void setConnectionState(int state) {
        mConnectionState = state;
        if (!mListeners.isEmpty()) {
            for (final SwiftletBluetoothDeviceListener listener : mListeners) {
                new Handler(mContext.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onConnectionStateChanged(state);
                    }
                });
            }
        }
    }

    /**
     * Posts a single runnable that walks the listeners when it runs, not when it is posted. It
     * hands each listener the same mutable Status object, so a listener sees the field values as
     * they stand at that moment.
     */
    private void postStatusUpdate() {
        new Handler(mContext.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!mListeners.isEmpty()) {
                    for (SwiftletBluetoothDeviceListener listener : mListeners) {
                        listener.onStatusUpdated(mStatus);
                    }
                }
            }
        });
    }

    public String getSerial() {
        return mSerial;
    }
    public String getPac() {
        //TODO: Remove hard coded pac
        return "PAC_PLACEHOLDER";
    }

    public String getName() {
        return mBtDevice.getName();
    }

    public int getFirmwareVersion() {
        return mFwVersion;
    }

    public String getFirmwareType() {
        return mFwType;
    }

    public Status getStatus() {
        return mStatus;
    }

    /**
     * Filled by onConnected() from the discovered services. They stay null before discovery and
     * when a service lacks the characteristic. mKeepAliveChar is looked up only for Bluetooth
     * version 3 and above, and mStatusChar and mApnChar only when the cellular service exists.
     */
    BluetoothGattCharacteristic mTestTxChar;
    BluetoothGattCharacteristic mTestRebootChar;
    BluetoothGattCharacteristic mTestMeasureChar;
    BluetoothGattCharacteristic mConfigIntervalChar;
    BluetoothGattCharacteristic mConfigMeasActiveChar;
    BluetoothGattCharacteristic mConfigTxCountChar;
    BluetoothGattCharacteristic mConfigSamplesChar;
    BluetoothGattCharacteristic mConfigZeroLevelChar;
    BluetoothGattCharacteristic mApnChar;
    BluetoothGattCharacteristic mStatusChar;
    BluetoothGattCharacteristic mKeepAliveChar;

    /**
     * Mutable record of what the unit reported. Its fields are written by both GATT callback code
     * and main-thread code, and it is passed by reference to listeners.
     */
    public class Status {
        public String linkQuality;
        public String apn;
        public int lastMeasurement;
        public Date lastSuccessfulTransmit;
        public String networkStatus;
        public boolean measurementEnabled;
        public int measurementInterval;
        public int txCount;
        public int samplesPerMeasurement;
        public int zeroLevel;
        public boolean isCellular;

        /**
         * Set while performSigfoxTest() is waiting, so a second request is rejected instead of
         * writing the test characteristic again.
         */
        public boolean mSigfoxTestRunning = false;
    }

    Status mStatus;

    /**
     * Opens the link only when no handle is held; autoConnect false asks for a direct connection.
     * The outcome arrives through mGattCallback, not through a return value.
     */
    public void connect() {
        Log.i(LOG_TAG, "Connecting");
        if (mBluetoothGatt == null) {
            mBluetoothGatt = mBtDevice.connectGatt(mContext, false, mGattCallback);
        }
    }

    public void addListener(SwiftletBluetoothDeviceListener listener) {
        mListeners.add(listener);
    }

    public void removeListener(SwiftletBluetoothDeviceListener listener) {
        mListeners.remove(listener);
    }

    /**
     * Below Bluetooth version 3, a 1 is written to the reboot characteristic, and the handle is
     * closed only once that write is acknowledged. If the write fails, the promise rejects and
     * close() is not called. Version 3 and above closes at once and returns a resolved promise.
     */
    public Promise<Void, BaseError, Double> softClose() {
        if (mBtVersion < 3) {
            mTestRebootChar.setValue(1, BluetoothGattCharacteristic.FORMAT_UINT8, 0);

            return queueTransaction(new WriteTransaction(mTestRebootChar)).then(new DonePipe<BluetoothGattCharacteristic, Void, BaseError, Double>() {
                @Override
                public Promise<Void, BaseError, Double> pipeDone(BluetoothGattCharacteristic result) {
                    close();
                    return new DeferredObject<Void, BaseError, Double>().resolve(null);
                }
            });
        } else {
            close();
            return new DeferredObject<Void, BaseError, Double>().resolve(null);
        }
    }

    /**
     * Writes 1 to the test-transmit characteristic and, after the write succeeds, reads the same
     * characteristic back. The promise carries the read result, and a failed write rejects without
     * queuing the read.
     */
    public Promise<BluetoothGattCharacteristic, BaseError, Double> testSigfox() {
        mTestTxChar.setValue(1, BluetoothGattCharacteristic.FORMAT_UINT8, 0);
        return queueTransaction(new WriteTransaction(mTestTxChar)).then(new DonePipe<BluetoothGattCharacteristic, BluetoothGattCharacteristic, BaseError, Double>() {
            @Override
            public Promise<BluetoothGattCharacteristic, BaseError, Double> pipeDone(BluetoothGattCharacteristic result) {
                return queueTransaction(new ReadTransaction(mTestTxChar));
            }
        });
    }

    /**
     * Wraps testSigfox() with the running flag. The flag is set and posted before the write is
     * queued, and it is cleared, with another post, on either outcome. The returned promise
     * resolves with no value or rejects with the test's error.
     */
    public Promise<Void, BaseError, Double> performSigfoxTest() {
        if (mStatus.mSigfoxTestRunning) {
            return new DeferredObject<Void, BaseError, Double>().reject(new BluetoothError("Test already running"));
        } else {
            mStatus.mSigfoxTestRunning = true;
            postStatusUpdate();
            // fail() returns the same promise, so then() below still sees the original result, and
            // a rejection also reaches the caller.
            return testSigfox().fail(new FailCallback<BaseError>() {
                @Override
                public void onFail(BaseError result) {
                    mStatus.mSigfoxTestRunning = false;
                    postStatusUpdate();
                }
            }).then(new DonePipe<BluetoothGattCharacteristic, Void, BaseError, Double>() {
                @Override
                public Promise<Void, BaseError, Double> pipeDone(BluetoothGattCharacteristic result) {
                    mStatus.mSigfoxTestRunning = false;
                    postStatusUpdate();
                    return new DeferredObject<Void, BaseError, Double>().resolve(null);
                }
            });
        }
    }

    private Promise<BluetoothGattCharacteristic, BaseError, Double> getMeasurement() {
        return queueTransaction(new ReadTransaction(mTestMeasureChar));
    }

    /**
     * Stops the refresher first, so no further reads are queued against a closed handle. It then
     * drops the handle so that a later connect() opens a new one. With no handle held, only the
     * refresher is stopped.
     */
    public void close() {
        stopRefresher();
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
    }

    /**
     * Android calls these methods on a Binder thread, not on the main thread. Read and write
     * completions feed back into the queue through completeCurrentTransaction().
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status,
                                            int newState) {
            // Link-up is reported as CONNECTING, because the characteristics are not known until
            // discovery and onConnected() have finished.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                setConnectionState(STATE_CONNECTING);
                // Attempts to discover services after successful connection.
                Log.i(LOG_TAG, "Connected to GATT server.");
                Log.i(LOG_TAG, "Attempting to start service discovery:" +
                        mBluetoothGatt.discoverServices());

            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Log.i(LOG_TAG, "Disconnected from GATT server.");
                // No answer comes over a dropped link, so the waiting accesses fail. close() comes
                // after them, to stop a refresher that their callbacks start, and lets connect()
                // open a new handle.
                synchronized (SwiftletBluetoothDevice.this) {
                    // Starts from the in-flight access, then takes the queued ones with poll()
                    // until poll() returns null on an empty queue.
                    for (CharacteristicTransaction t = mCurrentTransaction; t != null; t = mTransactionQueue.poll()) {
                        t.reject(new IllegalStateException("Disconnected"));
                    }
                    mCurrentTransaction = null;
                }
                close();
                setConnectionState(STATE_DISCONNECTED);
            }
        }

        @Override
        // New services discovered
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // On failure only a warning is logged. The state stays CONNECTING and no
            // characteristics are looked up.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.i(LOG_TAG, "services discovered.");
                onConnected();
            } else {
                Log.w(LOG_TAG, "onServicesDiscovered received: " + status);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Read and write completions share one path. finalise() checks the characteristic
            // passed in against the access in flight.
            completeCurrentTransaction(characteristic, status == BluetoothGatt.GATT_SUCCESS);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            completeCurrentTransaction(characteristic, status == BluetoothGatt.GATT_SUCCESS);
        }
    };

    /**
     * One queued read or write of a characteristic, with its own deferred. The caller holds
     * promise(), while the queue later settles the deferred through finalise() or reject().
     */
    private abstract class CharacteristicTransaction {
        protected BluetoothGattCharacteristic mChar;
        private final Deferred<BluetoothGattCharacteristic, BaseError, Double> deferred = new DeferredObject<BluetoothGattCharacteristic, BaseError, Double>();
        private final Promise<BluetoothGattCharacteristic, BaseError, Double> promise = deferred.promise();
        protected int mTransactionType;

        public final static int TRANSACTION_READ = 0;
        public final static int TRANSACTION_WRITE = 1;

        public CharacteristicTransaction(BluetoothGattCharacteristic btChar, int type) {
            mChar = btChar;
            mTransactionType = type;
        }

        public Promise<BluetoothGattCharacteristic, BaseError, Double> promise() {
            return promise;
        }

        /**
         * Wraps any Throwable in a BaseError, so every rejection on these promises carries the
         * same error type.
         */
        public Promise<BluetoothGattCharacteristic, BaseError, Double> reject(Throwable t) {
            return deferred.reject(new BaseError(t));
        }

        /**
         * A callback for a UUID other than the one in flight rejects with a mismatch error;
         * otherwise the GATT status decides. For example, a read that completes with GATT_SUCCESS
         * on the matching UUID resolves with the characteristic, and the caller then decodes its
         * value.
         */
        public void finalise(BluetoothGattCharacteristic characteristic, boolean success) {
            if (characteristic.getUuid().compareTo(mChar.getUuid()) != 0) {
                deferred.reject(new BluetoothError("Transaction uuid mismatch"));
            } else {
                // getStringValue(0) decodes the whole value from offset 0, and here it is used
                // only for logging.
                Log.i("SnarkCommsTransaction", "Finalised transaction: Result: " + success + " response: " + characteristic.getStringValue(0));
                if (success) {
                    deferred.resolve(characteristic);
                } else {
                    Log.e(LOG_TAG, "Transaction Failed");
                    deferred.reject(new BluetoothError("Transaction Failed"));
                }
            }
        }

        /**
         * Returns false when nothing was issued: a missing characteristic, a type other than read
         * or write, or an access the GATT refuses. No callback comes then.
         */
        public boolean execute() {
            if (mChar != null && mTransactionType == TRANSACTION_READ)
                return mBluetoothGatt.readCharacteristic(mChar);
            else if (mChar != null && mTransactionType == TRANSACTION_WRITE) {
                return mBluetoothGatt.writeCharacteristic(mChar);
            }
            return false;
        }

    }

    private class ReadTransaction extends  CharacteristicTransaction {
        public ReadTransaction(BluetoothGattCharacteristic btChar) {
            super(btChar, TRANSACTION_READ);
        }
    }

    private class WriteTransaction extends  CharacteristicTransaction {
        public WriteTransaction(BluetoothGattCharacteristic btChar) {
            super(btChar, TRANSACTION_WRITE);
        }
    }

    /**
     * Called from main-thread code and from promise callbacks. The promise is returned after
     * processQueue() has run, so an access that cannot be issued may already be rejected when the
     * caller receives it; callbacks added afterwards still run.
     */
    private synchronized Promise<BluetoothGattCharacteristic, BaseError, Double> queueTransaction(CharacteristicTransaction transaction) {
        mTransactionQueue.add(transaction);
        processQueue();
        return transaction.promise();
    }

    /**
     * A callback that arrives with nothing in flight, such as one after a disconnect has cleared
     * the slot, is dropped. Callbacks run by finalise() may queue new accesses; those wait because
     * the slot is still taken, and processQueue() below starts the first of them once the slot is
     * cleared.
     */
    private synchronized void completeCurrentTransaction(BluetoothGattCharacteristic characteristic, boolean success) {
        if (mCurrentTransaction != null) {
            mCurrentTransaction.finalise(characteristic, success);
            mCurrentTransaction = null;
            processQueue();
        }
    }

    /**
     * Starts the next transaction only when none is in flight, in FIFO order. It does nothing on
     * an empty queue. One that cannot be issued fails, in the same order as a callback, and the
     * next one starts. GATT callbacks and the main thread both get here, hence synchronized.
     */
    private synchronized void processQueue() {
        // For example, with A in flight and B and C queued, the callback for A finalises it and B
        // starts here, while C waits for B's callback.
        if (mCurrentTransaction == null && mTransactionQueue.size() > 0) {
            mCurrentTransaction = mTransactionQueue.remove();
            if (!mCurrentTransaction.execute()) {
                mCurrentTransaction.reject(new IllegalStateException("Transaction not issued"));
                mCurrentTransaction = null;
                // Recursion moves on to the next access. Its depth grows with the number of
                // consecutive accesses that cannot be issued.
                processQueue();
            }
        }
    }

    /**
     * A zero-length apn is sent as a single zero byte instead of an empty value; any other string
     * is set through setValue(String). The write's result is reduced to a plain resolved promise.
     */
    public Promise<Void,BaseError, Double> setApn(String apn) {
        if (apn.length() == 0) {
            byte[] emptyString = { 0 };
            mApnChar.setValue(emptyString);
        } else {
            mApnChar.setValue(apn);
        }

        return queueTransaction(new WriteTransaction(mApnChar)).then(new DonePipe<BluetoothGattCharacteristic, Void, BaseError, Double>() {
            @Override
            public Promise<Void, BaseError, Double> pipeDone(BluetoothGattCharacteristic result) {
                return new DeferredObject<Void, BaseError, Double>().resolve(null);
            }
        });
    }

    /**
     * Only firmware version 3 is touched; other versions resolve at once. The interval is read as
     * an unsigned 32-bit value at offset 0, and 5 is written only when the value differs: a read
     * of 10 queues a write of 5, while a read of 5 queues nothing.
     */
    private Promise<Void, BaseError, Double> setDefaultInterval() {
        if (mFwVersion != 3) {
            return new DeferredObject<Void, BaseError, Double>().resolve(null);
        }
        return queueTransaction(new ReadTransaction(mConfigIntervalChar)).then(new DonePipe<BluetoothGattCharacteristic, Void, BaseError, Double>() {
            @Override
            public Promise<Void, BaseError, Double> pipeDone(BluetoothGattCharacteristic result) {
                int interval = result.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, 0);
                if (interval != 5) {
                    mConfigIntervalChar.setValue(5, BluetoothGattCharacteristic.FORMAT_UINT32, 0);
                    Log.i(LOG_TAG, "Updating Interval");
                    return queueTransaction(new WriteTransaction(mConfigIntervalChar)).then(new DonePipe<BluetoothGattCharacteristic, Void, BaseError, Double>() {
                        @Override
                        public Promise<Void, BaseError, Double> pipeDone(BluetoothGattCharacteristic result) {
                            return new DeferredObject<Void, BaseError, Double>().resolve(null);
                        }
                    });
                } else {
                    return new DeferredObject<Void, BaseError, Double>().resolve(null);
                }
            }
        });
    }

    /**
     * The presence of the cellular service alone sets isCellular. When the service is present, the
     * APN and then the network status are read in turn into Status. A failed APN read skips the
     * status read and rejects the returned promise, which stops the chain in onConnected().
     */
    private Promise<Void, BaseError, Double> getCellularInfo() {
        BluetoothGattService cellService = mBluetoothGatt.getService(mBtServices.getServiceUUID(LS1BTServicesV1.Services.CELL));
        if (cellService != null) {
            mStatus.isCellular = true;

            mStatusChar = cellService.getCharacteristic(mBtServices.getCharacteristicUUID(LS1BTServicesV1.CellChars.STATUS));
            mApnChar = cellService.getCharacteristic(mBtServices.getCharacteristicUUID(LS1BTServicesV1.CellChars.APN));

            return queueTransaction(new ReadTransaction(mApnChar)).then(new DonePipe<BluetoothGattCharacteristic, BluetoothGattCharacteristic, BaseError, Double>() {
                @Override
                public Promise<BluetoothGattCharacteristic, BaseError, Double> pipeDone(BluetoothGattCharacteristic result) {
                    mStatus.apn = result.getStringValue(0);
                    return queueTransaction(new ReadTransaction(mStatusChar));
                }
            }).then(new DonePipe<BluetoothGattCharacteristic, Void, BaseError, Double>() {
                @Override
                public Promise<Void, BaseError, Double> pipeDone(BluetoothGattCharacteristic result) {
                    mStatus.networkStatus = result.getStringValue(0);
                    return new DeferredObject<Void, BaseError, Double>().resolve(null);
                }
            });

        } else {
            mStatus.isCellular = false;
            return new DeferredObject<Void, BaseError, Double>().resolve(null);
        }
    }

    /**
     * Every 2000 ms on the main looper, a keep-alive read and, for cellular devices, a status read
     * are queued. mRefreshEnabled is checked on each tick, and stopRefresher() also removes the
     * tick that is waiting.
     */
    private void startRefresher() {
        if (mRefreshHandler != null) {
            Log.e(LOG_TAG, "Refresh already running");
        }
        mRefreshEnabled = true;
        mRefreshHandler = new Handler(mContext.getMainLooper());
        mRefreshHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mRefreshEnabled) {
                    sendKeepAlive();
                    getNetworkStatus();
                    // Posting this same runnable again keeps one tick pending after each run.
                    mRefreshHandler.postDelayed(this, 2000);
                }
            }
        }, 2000);
    }

    /**
     * The tick already posted is removed, so a refresher started again soon after has no second
     * loop running beside it.
     */
    private void stopRefresher() {
        if (mRefreshHandler != null) {
            // A null token matches every callback and message on this handler.
            mRefreshHandler.removeCallbacksAndMessages(null);
            mRefreshEnabled = false;
            mRefreshHandler = null;
        }
    }

    /**
     * Non-cellular units skip the read. On success, the string value at offset 0 replaces
     * networkStatus and listeners are told. A failed read keeps the old value and posts nothing.
     */
    private void getNetworkStatus() {
        if (mStatus.isCellular) {
            queueTransaction(new ReadTransaction(mStatusChar)).then(new DoneCallback<BluetoothGattCharacteristic>() {
                @Override
                public void onDone(BluetoothGattCharacteristic result) {
                    mStatus.networkStatus = result.getStringValue(0);
                    postStatusUpdate();
                }
            });
        }
    }

    /**
     * Only the read itself is needed here; its value is discarded. Without the characteristic, as
     * below Bluetooth version 3, nothing is queued.
     */
    private void sendKeepAlive() {
        if (mKeepAliveChar != null) {
            queueTransaction(new ReadTransaction(mKeepAliveChar)).then(new DoneCallback<BluetoothGattCharacteristic>() {
                @Override
                public void onDone(BluetoothGattCharacteristic result) {
                    return;
                }
            });
        }
    }

    /**
     * Five reads run one after another through the queue, each started by the previous read's
     * success. The interval is read as unsigned 32-bit, samples and transmit count as unsigned
     * 8-bit, measurement-active as an unsigned byte, and zero level as unsigned 16-bit. A failure
     * stops the chain and leaves the fields already read in place.
     */
    private Promise<Void, BaseError, Double> getDeviceConfig() {
        return queueTransaction(new ReadTransaction(mConfigIntervalChar)).then(new DonePipe<BluetoothGattCharacteristic, BluetoothGattCharacteristic, BaseError, Double>() {
            @Override
            public Promise<BluetoothGattCharacteristic, BaseError, Double> pipeDone(BluetoothGattCharacteristic result) {
                mStatus.measurementInterval = result.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, 0);
                return queueTransaction(new ReadTransaction(mConfigSamplesChar));
            }
        }).then(new DonePipe<BluetoothGattCharacteristic, BluetoothGattCharacteristic, BaseError, Double>() {
            @Override
            public Promise<BluetoothGattCharacteristic, BaseError, Double> pipeDone(BluetoothGattCharacteristic result) {
                mStatus.samplesPerMeasurement = result.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                return queueTransaction(new ReadTransaction(mConfigTxCountChar));
            }
        }).then(new DonePipe<BluetoothGattCharacteristic, BluetoothGattCharacteristic, BaseError, Double>() {
            @Override
            public Promise<BluetoothGattCharacteristic, BaseError, Double> pipeDone(BluetoothGattCharacteristic result) {
                mStatus.txCount = result.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                return queueTransaction(new ReadTransaction(mConfigMeasActiveChar));
            }
        }).then(new DonePipe<BluetoothGattCharacteristic, BluetoothGattCharacteristic, BaseError, Double>() {
            @Override
            public Promise<BluetoothGattCharacteristic, BaseError, Double> pipeDone(BluetoothGattCharacteristic result) {
                // Only a byte of exactly 1 means enabled, so a byte of 2 reads as disabled.
                mStatus.measurementEnabled = result.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0) == 1;
                Log.i(LOG_TAG, "Measurement Enabled: " + mStatus.measurementEnabled);
                return queueTransaction(new ReadTransaction(mConfigZeroLevelChar));
            }
        }).then(new DonePipe<BluetoothGattCharacteristic, Void, BaseError, Double>() {
            @Override
            public Promise<Void, BaseError, Double> pipeDone(BluetoothGattCharacteristic result) {
                mStatus.zeroLevel = result.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0);
                return new DeferredObject<Void, BaseError, Double>().resolve(null);
            }
        });
    }

    /**
     * Cellular units do nothing here. Others show a loading text at once, then ask the Sigfox REST
     * API for the unit's latest message by serial. On failure the text becomes Unknown.
     */
    public void getSignalQuality() {
        if (!mStatus.isCellular) {
            mStatus.linkQuality = "Loading...";
            postStatusUpdate();
            mSigfoxApi.getLatestMessage(mSerial).then(new DoneCallback<Message>() {
                @Override
                public void onDone(Message result) {
                    mStatus.linkQuality = result.linkQuality;
                    // time is treated as seconds and turned into milliseconds for Date.
                    // Multiplying by 1000L does the product in long arithmetic, so 1500 seconds
                    // gives 1,500,000 ms.
                    mStatus.lastSuccessfulTransmit = new Date(result.time * 1000L);
                    postStatusUpdate();
                }
            }).fail(new FailCallback<BaseError>() {
                @Override
                public void onFail(BaseError result) {
                    mStatus.linkQuality = "Unknown";
                    postStatusUpdate();
                }
            });
        }
    }

    /**
     * Shows 0 while the read is pending. The measurement is then taken as an unsigned 16-bit value
     * at offset 0, and a failed read leaves the 0 in place.
     */
    public void updateMeasurement() {
        mStatus.lastMeasurement = 0;
        postStatusUpdate();
        getMeasurement().then(new DoneCallback<BluetoothGattCharacteristic>() {
            @Override
            public void onDone(BluetoothGattCharacteristic result) {
                mStatus.lastMeasurement = result.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0);
                postStatusUpdate();
            }
        });
    }

    /**
     * Updates Status before the write so listeners see the change at once, then writes 1 or 0.
     * Once the write is acknowledged, the value carried by the callback's characteristic is
     * decoded again. A failed write leaves the value set before the write.
     */
    public void setMeasurementEnabled(boolean enabled) {
        mStatus.measurementEnabled = enabled;
        postStatusUpdate();
        mConfigMeasActiveChar.setValue(enabled ? 1 : 0, BluetoothGattCharacteristic.FORMAT_UINT8, 0);
        queueTransaction(new WriteTransaction(mConfigMeasActiveChar)).then(new DoneCallback<BluetoothGattCharacteristic>() {
            @Override
            public void onDone(BluetoothGattCharacteristic result) {
                mStatus.measurementEnabled = result.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0) == 1;
                Log.i(LOG_TAG, "Measurement Enabled: " + mStatus.measurementEnabled);
                postStatusUpdate();
            }
        });
    }

    public boolean isCellular() {
        return mStatus.isCellular;
    }

    /**
     * Runs after discovery has succeeded. Both the test and config services must exist, or the
     * state becomes INCOMPATIBLE and nothing is queued; the cellular service is optional.
     */
    private void onConnected() {
        // TODO: Check for valid service uuids

        BluetoothGattService testService = mBluetoothGatt.getService(mBtServices.getServiceUUID(LS1BTServicesV1.Services.TEST));
        BluetoothGattService configService = mBluetoothGatt.getService(mBtServices.getServiceUUID(LS1BTServicesV1.Services.CONFIG));

        if (testService != null && configService != null) {
            mTestTxChar = testService.getCharacteristic(mBtServices.getCharacteristicUUID(LS1BTServicesV1.TestChars.TX));
            mTestRebootChar = testService.getCharacteristic(mBtServices.getCharacteristicUUID(LS1BTServicesV1.TestChars.REBOOT));
            mTestMeasureChar = testService.getCharacteristic(mBtServices.getCharacteristicUUID(LS1BTServicesV1.TestChars.MEASURE));

            // Only version 3 tables define the keep-alive characteristic, so below that version
            // mKeepAliveChar stays null and sendKeepAlive() queues nothing.
            if (mBtVersion >= 3) {
                mKeepAliveChar = testService.getCharacteristic(mBtServices.getCharacteristicUUID(LS1BTServicesV3.TestChars.KEEP_ALIVE));
            }

            mConfigIntervalChar = configService.getCharacteristic(mBtServices.getCharacteristicUUID(LS1BTServicesV1.ConfChars.MEAS_INTERVAL));
            mConfigMeasActiveChar = configService.getCharacteristic(mBtServices.getCharacteristicUUID(LS1BTServicesV1.ConfChars.MEAS_ACTIVE_CHAR));
            mConfigSamplesChar = configService.getCharacteristic(mBtServices.getCharacteristicUUID(LS1BTServicesV1.ConfChars.MEAS_SAMPLES_CHAR));
            mConfigTxCountChar = configService.getCharacteristic(mBtServices.getCharacteristicUUID(LS1BTServicesV1.ConfChars.MEAS_TX_COUNT));
            mConfigZeroLevelChar = configService.getCharacteristic(mBtServices.getCharacteristicUUID(LS1BTServicesV1.ConfChars.MEAS_ZERO_LEVEL));


            // Ensure we notify listeners when we are finished setup
            getCellularInfo()
                    .then(new DonePipe<Void, Void, BaseError, Double>() {
                        @Override
                        public Promise<Void, BaseError, Double> pipeDone(Void result) {
                            // The steps run strictly in order, each started by the previous step's
                            // success: cellular info, default interval, device configuration, then
                            // one measurement read. A rejection skips the remaining steps and goes
                            // straight to the always callback below.
                            return setDefaultInterval();
                        }
                    })
                    .then(new DonePipe<Void, Void, BaseError, Double>() {
                        @Override
                        public Promise<Void, BaseError, Double> pipeDone(Void result) {
                            return getDeviceConfig();
                        }
                    })
                    .then(new DonePipe<Void, BluetoothGattCharacteristic, BaseError, Double>(){
                        @Override
                        public Promise<BluetoothGattCharacteristic, BaseError, Double> pipeDone(Void result) {
                            return getMeasurement();
                        }})
                    .always(new AlwaysCallback<BluetoothGattCharacteristic, BaseError>() {
                        @Override
                        public void onAlways(Promise.State state, BluetoothGattCharacteristic resolved, BaseError rejected) {
                            // On failure resolved is null and the last measurement keeps its
                            // value. The refresher, the status post and the CONNECTED state follow
                            // on either outcome, so a unit whose setup read failed still reports
                            // as connected.
                            if (resolved != null) {
                                mStatus.lastMeasurement = resolved.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0);
                            }
                            startRefresher();
                            postStatusUpdate();
                            setConnectionState(STATE_CONNECTED);
                        }
                    });

        } else {
            Log.e(LOG_TAG, "Key Services not available");
            setConnectionState(STATE_INCOMPATIBLE);
        }
    }

    /**
     * Both methods are called on the main looper through posted runnables, and the int is one of
     * the STATE_ constants.
     */
    public interface SwiftletBluetoothDeviceListener {
        void onConnectionStateChanged(int state);
        void onStatusUpdated(Status status);
    }
}
