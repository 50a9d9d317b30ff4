/*
 * Scans for Bluetooth LE devices, lists those whose scan record carries the configured marker, and
 * connects to a tapped one through the BtManager connection manager. The search button clears the
 * shared device list, starts a scan and posts a 10 s timeout to the handler. Scan results arrive
 * through leScanCallback and are moved to the UI thread before the list changes. Connection
 * outcomes return as EventBus events while the activity is started. The connect event stores the
 * device name and address, cancels the connection timeout and empties the list. The list lives in
 * AppContent's volumeSettings, so the adapter, the scan callback and the event handler all share
 * it.
 */
package com.cyleto.ry.activity;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyleto.library.BtManager;
import com.cyleto.ry.R;
import com.cyleto.ry.adapter.BaseRecyclerAdapter;
import com.cyleto.ry.adapter.ItemViewHolder;
import com.cyleto.ry.base.AppContent;
import com.cyleto.ry.base.BaseActivity;
import com.cyleto.ry.event.MessageEvent;
import com.cyleto.ry.util.ActivityHelper;
import android.support.v7.widget.DividerItemDecoration;
import com.cyleto.ry.util.LocationUtils;

import java.util.Arrays;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ScanBTActivity extends BaseActivity implements View.OnClickListener {
    private BluetoothAdapter bluetoothAdapter;
    private RecyclerView scanList;
    private LinearLayoutManager layoutManager;
    private BaseRecyclerAdapter adapter;
    private TextView connectDeviceView;
    private ImageView scanningButton;
    private Button searchButton;
    /**
     * Loaded in initViews and started on the scanning image while a scan runs; clearAnimation
     * stops it wherever the scan ends.
     */
    private Animation scanAnimation = null;
    /**
     * Created once in onCreate and reused for every connect attempt; its message is set again
     * before each show.
     */
    private ProgressDialog progressDialog;
    // what == 1: scan timed out, what == 2: connection attempt timed out
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Posted 10 000 ms after a scan starts. Stopping the scan or tapping a device
                // removes it, so this runs only when the scan lasted its full time. It restores
                // the search button.
                case 1:
                    scanningButton.clearAnimation();
                    searchButton.setVisibility(View.VISIBLE);
                    scanningButton.setVisibility(View.GONE);
                    // stopLeScan must get the same callback instance passed to startLeScan, or the
                    // running scan is not stopped.
                    bluetoothAdapter.stopLeScan(leScanCallback);
                    AppContent.getInstance().toaster.show("Search finish", 100, Gravity.CENTER);
                    break;
                // Posted 10 s after a HANDSHAKE_TIMEOUT event. A BLUETOOTHCONNECTION event or Cancel
                // removes it first, so this runs only if the link never came up. It disconnects so
                // the stalled attempt is dropped.
                case 2:
                    progressDialog.dismiss();
                    BtManager.getInstance().getConnectionManager().disconnect();
                    AppContent.getInstance().toaster.show(R.string.connfail_tips, 100, Gravity.CENTER);
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Registered in onCreate with a filter for three actions, none of which is acted on here: the
     * disconnection is handled by the EventBus handler below.
     */
    private BroadcastReceiver disconnectReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
            }
        }
    };
    private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice bluetoothDevice,
                             final int rssi, final byte[] bytes) {
            // Scan callbacks may arrive off the UI thread, so each result is posted to the UI
            // thread before the shared list and the adapter are changed. The rssi value is not
            // used.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    handleScanResult(bluetoothDevice, bytes);
                }
            });
        }
    };

    // Adds a named device to the list when its scan record carries the expected identifier at offset 9
    private void handleScanResult(final BluetoothDevice bluetoothDevice, byte[] bytes){
        // Skips devices already listed and devices with a null or empty name. BluetoothDevice
        // equality compares addresses, so repeated advertisements from one device during a scan
        // add it only once.
        if (!AppContent.getInstance().volumeSettings.getDevices().contains(bluetoothDevice) && bluetoothDevice.getName() != null && bluetoothDevice.getName().length() > 0) {
            // The 9 bytes starting at offset 9 of the raw scan record are decoded with the
            // platform default charset and must equal the cipher string resource exactly.
            if (new String(bytes, 9, 9).equals(getResources().getString(R.string.cipher))) {
                AppContent.getInstance().volumeSettings.getDevices().add(bluetoothDevice);
                Log.e("TAGGG", "calibratorItem: " + Arrays.toString(AppContent.getInstance().volumeSettings.getDevices().toArray()));
                adapter.notifyDataSetChanged();
                adapter.notifyItemInserted(AppContent.getInstance().volumeSettings.getDevices().size() - 1);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_activity);
        returnToMain = true;
        ActivityHelper.addActivity(this);
        ActivityHelper.cleanUp();
        ActivityHelper.setCurrent(getClass());
        // Paired with the unregisterReceiver call in onDestroy.
        registerReceiver(disconnectReceiver, buildIntentFilter());
        initViews();
        initRecyclerView();
        progressDialog = new ProgressDialog(this);
        // Not cancelable, so it closes only through the Cancel button, a connection event, a
        // disconnection, or the timeout. Cancel also disconnects the pending attempt and drops its
        // handshake timeout, which would otherwise end the next attempt.
        progressDialog.setCancelable(false);
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.scan_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int arg1) {
                handler.removeMessages(2);
                BtManager.getInstance().getConnectionManager().disconnect();
                dialog.dismiss();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends any scan still running so its callback stops reporting results for this destroyed
        // activity.
        bluetoothAdapter.stopLeScan(leScanCallback);
        unregisterReceiver(disconnectReceiver);
    }

    private void initViews() {
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        connectDeviceView = (TextView) findViewById(R.id.connectdevice);
        connectDeviceView.setOnClickListener(this);
        scanList = (RecyclerView) findViewById(R.id.scan_list);
        scanningButton = (ImageView) findViewById(R.id.scanningbtn);
        searchButton = (Button) findViewById(R.id.searchbt_btn);
        homeMenuIcon = (ImageView) findViewById(R.id.home_menu);
        homeMenuIcon.setOnClickListener(menuClickListener);
        eqMenuIcon = (ImageView) findViewById(R.id.eq_menu);
        eqMenuIcon.setOnClickListener(menuClickListener);
        lampMenuIcon = (ImageView) findViewById(R.id.lamp_menu);
        lampMenuIcon.setOnClickListener(menuClickListener);
        searchButton.setOnClickListener(this);
        scanningButton.setOnClickListener(this);
        scanAnimation = AnimationUtils.loadAnimation(this, R.anim.searchinganim);
        scanAnimation.setInterpolator(new LinearInterpolator());
        // An empty stored name leaves the view's layout text unchanged; otherwise the name of the
        // last connected device is shown.
        if (!AppContent.getInstance().volumeSettings.getDeviceName().equals(""))
            connectDeviceView.setText(AppContent.getInstance().volumeSettings.getDeviceName());
    }


    private void initRecyclerView() {
        layoutManager = new LinearLayoutManager(this);
        scanList.setLayoutManager(layoutManager);
        scanList.setHasFixedSize(true);
        scanList.addItemDecoration(new DividerItemDecoration(
                this, LinearLayoutManager.VERTICAL));
        // The adapter wraps the list the scan callback appends to and the connect event clears, so
        // every change to that list must be followed by a notify call.
        adapter = new BaseRecyclerAdapter(
                this, R.layout.search_item_list, AppContent.getInstance().volumeSettings.getDevices()) {
            @Override
            public void convert(final ItemViewHolder holder, final Object object, final int position) {
                final BluetoothDevice device = (BluetoothDevice) object;
                holder.setText(R.id.tv_device, device.getName());
                holder.setClickListener(R.id.tv_device, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A tap ends the scan the same way the scanning button does, including
                        // removing the pending timeout, before any connect attempt starts.
                        handler.removeMessages(1);
                        scanningButton.clearAnimation();
                        searchButton.setVisibility(View.VISIBLE);
                        scanningButton.setVisibility(View.GONE);
                        bluetoothAdapter.stopLeScan(leScanCallback);
                        // If a device is already connected, the user must confirm. Confirming
                        // disconnects it and clears its shown name, then connects to the tapped
                        // device. Declining leaves the connection as it is, but the scan stays
                        // stopped.
                        if (AppContent.getInstance().volumeSettings.isConnected()) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(ScanBTActivity.this);
                            builder.setMessage("If we need to disconnect the current connection");
                            builder.setPositiveButton("Ensure", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    disconnectDevice();
                                    BtManager.getInstance().getConnectionManager().connect(device);
                                    // position is the row index captured when this row was bound.
                                    AppContent.getInstance().volumeSettings.setConnectIndex(position);
                                    progressDialog.setMessage(getString(R.string.scan_connecting));
                                    progressDialog.show();
                                }
                            });
                            builder.setNegativeButton("Cancle", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            builder.create().show();
                        } else {
                            BtManager.getInstance().getConnectionManager().connect(device);
                            AppContent.getInstance().volumeSettings.setConnectIndex(position);
                            progressDialog.setMessage(getString(R.string.scan_connecting));
                            // No timeout is posted here. The dialog stays up until a connection,
                            // disconnection or HANDSHAKE_TIMEOUT event, or until Cancel.
                            progressDialog.show();
                        }
                    }
                });
            }
        };
        scanList.setAdapter(adapter);
    }

    private void disconnectDevice() {
        stopConnection();
        // Clears the shown name at once instead of waiting for the disconnection event, which
        // clears it as well.
        connectDeviceView.setText("");
    }

    private void stopConnection() {
        BtManager.getInstance().getConnectionManager().disconnect();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // connectMessage receives events only between this register and the unregister in onStop.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    private static IntentFilter buildIntentFilter() {
        final IntentFilter filter = new IntentFilter();
        filter.addAction("com.cyleto.rc.SPPTHEMATCHERDEVICE");
        filter.addAction("com.cyleto.rc.SCANPERIPHERYDEVICE");
        filter.addAction("com.cyleto.rc.BLUETOOTHDISCONNECTION");
        return filter;
    }

    /**
     * Runs on the main thread, so it can change views and use the handler directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void connectMessage(MessageEvent event) {
        switch (event.getAction()) {
            case "com.cyleto.rc.BLUETOOTHCONNECTION": {
                handler.removeMessages(2);
                progressDialog.dismiss();
                BluetoothDevice bluetoothDevice = (BluetoothDevice) event.getData();
                String devName = bluetoothDevice.getName();
                // When the name is null or empty, the connection steps below still run. The stored
                // name, address and the BLEAddress preference then keep the previous device's
                // values.
                if (devName != null && !devName.equals("")) {
                    AppContent.getInstance().volumeSettings.setDeviceName(devName);
                    connectDeviceView.setText(devName);
                    AppContent.getInstance().volumeSettings.setDeviceAddress(bluetoothDevice.getAddress());
                    AppContent.getInstance().putPref("BLEAddress", bluetoothDevice.getAddress());
                }
                bluetoothAdapter.stopLeScan(leScanCallback);
                AppContent.getInstance().toaster.show("Connected Device", 100, Gravity.CENTER);
                AppContent.getInstance().volumeSettings.setConnected(true);
                // The list is emptied once connected, so a new search is needed before other
                // devices appear again.
                AppContent.getInstance().volumeSettings.getDevices().clear();
                adapter.notifyDataSetChanged();
                AppContent.getInstance().musicPlayer.sendCommand("DEV_MUTE", new byte[]{4, 4});
                break;
            }
            case "com.cyleto.rc.BLUETOOTHDISCONNECTION":
                // The failure toast shows only when an attempt was in progress, meaning the dialog
                // was open. An ordinary disconnect just clears the shown name.
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    AppContent.getInstance().toaster.show(R.string.connfail_tips, 100, Gravity.CENTER);
                }
                connectDeviceView.setText("");
                break;
            case "HANDSHAKE_TIMEOUT":
                // Starts only the 10 s wait and leaves the attempt open. Two HANDSHAKE_TIMEOUT
                // events queue two messages, and a single removeMessages(2) clears both.
                handler.sendEmptyMessageDelayed(2, 10000);
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.searchbt_btn:
                // On API 23 and above, a scan starts only when location services are on. Otherwise
                // the user is sent to the location settings screen and nothing else changes.
                if (!LocationUtils.isLocationEnabled(this) && Build.VERSION.SDK_INT >= 23) {
                    AppContent.getInstance().toaster.show(R.string.need_location, Toast.LENGTH_SHORT);
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivity(intent);
                    return;
                }
                searchButton.setVisibility(View.GONE);
                scanningButton.setVisibility(View.VISIBLE);
                scanningButton.startAnimation(scanAnimation);
                // Stopping before starting keeps at most one scan running with this callback.
                bluetoothAdapter.stopLeScan(leScanCallback);
                AppContent.getInstance().volumeSettings.getDevices().clear();
                adapter.notifyDataSetChanged();
                bluetoothAdapter.startLeScan(leScanCallback);
                // Message 1 ends this scan after 10 000 ms unless the user stops it or taps a
                // device first.
                handler.sendEmptyMessageDelayed(1, 10000);
                break;
            case R.id.connectdevice:
                // With nothing connected, tapping the device name does nothing.
                if (AppContent.getInstance().volumeSettings.isConnected()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage("If we need to disconnect the current connection");
                    builder.setPositiveButton("Ensure", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int position) {
                            disconnectDevice();
                        }
                    });
                    builder.setNegativeButton("Cancle", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int position) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }
                break;
            case R.id.scanningbtn:
                // Stops the scan the way the timeout does, minus the toast. Removing message 1
                // keeps the old timeout from ending a later scan early.
                handler.removeMessages(1);
                scanningButton.clearAnimation();
                searchButton.setVisibility(View.VISIBLE);
                scanningButton.setVisibility(View.GONE);
                bluetoothAdapter.stopLeScan(leScanCallback);
                break;
            default:
                break;
        }
    }
}
