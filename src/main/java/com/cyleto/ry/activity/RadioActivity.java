/*
 * Runs an FM radio screen that drives a connected device through an FmController attached to
 * BtManager and mirrors the device's replies. Buttons, the frequency seek bar and the channel grid
 * send commands, while replies arrive as local broadcasts that deviceReceiver turns into updates
 * of the shared AppContent volumeSettings and of the views. A scan runs in stages: pressKey16
 * starts it and arms a 60 second timeout, search status 1 opens the progress dialog and clears the
 * stored channels, and a later status triggers fresh total and list queries. After that,
 * DEVICE_FM_LIST replies append channels and DEVICE_LIST_OVER closes the dialog and cancels the
 * timeout. Mute changes also come through EventBus, which is registered only between onStart and
 * onStop.
 */
package com.cyleto.ry.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArrayMap;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.cyleto.library.BtManager;
import com.cyleto.library.controller.FmController;
import com.cyleto.library.message.DeviceMessage;
import com.cyleto.library.message.FmList;
import com.cyleto.ry.R;
import com.cyleto.ry.adapter.CustomGridLayoutManager;
import com.cyleto.ry.adapter.ItemViewHolder;
import com.cyleto.ry.adapter.MultiTypeRecyclerAdapter;
import com.cyleto.ry.adapter.ViewTypeProvider;
import com.cyleto.ry.base.AppContent;
import com.cyleto.ry.base.BaseActivity;
import com.cyleto.ry.event.MessageEvent;
import com.cyleto.ry.util.ActivityHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class RadioActivity extends BaseActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    private ImageView leftButton;
    private ImageView scanButton;
    private ImageView rightButton;
    private SeekBar frequencyBar;
    private RecyclerView channelList;

    private MultiTypeRecyclerAdapter channelAdapter;

    private ProgressDialog progressDialog;

    private BroadcastReceiver deviceReceiver;
    private FmController radioController;
    private LocalBroadcastManager localBroadcastManager;
    private ImageView muteButton;

    private boolean searching = false;

    /**
     * Fires only for the message with what 0, posted by the scan button with a 60000 ms delay and
     * removed by DEVICE_LIST_OVER, so it runs only when the list never finished arriving.
     */
    Handler timeoutHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            AppContent.getInstance().toaster.show("The search timeout",1000,Gravity.CENTER);
            RadioActivity.this.progressDialog.dismiss();
        }
    };

    /**
     * Status 1 shows the unmuted image and 0 the muted one. Any other value leaves the icon as it
     * was.
     */
    private void setMuteIcon(int status) {
        switch (status) {
            case 1:
                muteButton.setImageResource(R.mipmap.fm_mutebtn);
                break;
            case 0:
                muteButton.setImageResource(R.mipmap.fm_mutedbtn);
                break;
        }
    }

    /**
     * Set only by user drags in onProgressChanged and cleared in onStopTrackingTouch, so each drag
     * sends at most one setFrequency.
     */
    private boolean frequencyChanged = false;

    public RadioActivity() {
        // The receiver is built in the constructor but touches views, the dialog and the adapter
        // that exist only after initViews and setupChannelList. It must therefore stay
        // unregistered until the end of onCreate.
        deviceReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Cases that return skip the grid refresh at the end. Only DEVICE_FM_LIST and a
                // search status of 1 break out and reach notifyDataSetChanged.
                switch (action) {
                    case "DEVICE_FM_CUR_CH":
                        return;
                    case "DEVICE_FM_TOTAL_CH": {
                        DeviceMessage totalChannelMessage = (DeviceMessage) intent
                                .getSerializableExtra("DEVICE_FM_TOTAL_CH");
                        int total = (Integer) totalChannelMessage.getData();
                        // The stored total decides in convert which cells are drawn as active, yet
                        // this case returns without redrawing the grid.
                        AppContent.getInstance().volumeSettings.setTotalChannels(total);
                    }
                    return;
                    case "DEVICE_FM_SEARCH": {
                        DeviceMessage searchMessage = (DeviceMessage) intent.getSerializableExtra("DEVICE_FM_SEARCH");
                        // Status 1 opens the dialog and empties the channel list so that appended
                        // DEVICE_FM_LIST entries do not follow stale ones. Any other status asks
                        // the device for the new total and list instead.
                        if (((Integer) searchMessage.getData()) == 1) {
                            searching = true;

                            if (!progressDialog.isShowing()) {
                                progressDialog.setMessage("Search the channel");
                                progressDialog.show();
                            }
                            AppContent.getInstance().volumeSettings.fmChannels.clear();
                        } else {
                            searching = false;
                            if (null != radioController) {
                                radioController.queryTotalChannels();
                                radioController.queryChannelList();
                            }
                            return;
                        }
                    }
                    break;
                    case "DEVICE_FM_CURRENT_FREQ": {
                        DeviceMessage freqMessage = (DeviceMessage) intent
                                .getSerializableExtra("DEVICE_FM_CURRENT_FREQ");
                        float freq = (Float) freqMessage.getData();
                        // Maps the reported value onto the bar's offset from 875, the same offset
                        // onProgressChanged adds back. For example, 1011.0 gives progress 136.
                        // Because this setProgress call is not from the user, it does not mark the
                        // bar as changed.
                        frequencyBar.setProgress((int) (freq - 875));
                    }
                    return;

                    case "DEVICE_MUTE_STATUS":
                        return;

                    case "DEVICE_PLAY_STATUS":
                        DeviceMessage playMessage = (DeviceMessage) intent
                                .getSerializableExtra("DEVICE_PLAY_STATUS");
                        int[] playState = (int[]) playMessage.getData();
                        // Only when the first element is 3, the value DEVICE_WORK_MODE also
                        // checks, does the second element choose the icon: 0 gives the muted image
                        // and anything else the unmuted one.
                        if (playState[0] == 3) {
                            if (playState[1] == 0) {
                                setMuteIcon(0);
                            } else {
                                setMuteIcon(1);
                            }
                        }
                        return;

                    case "DEVICE_WORK_MODE":
                        DeviceMessage systemMode = (DeviceMessage) intent
                                .getSerializableExtra("DEVICE_WORK_MODE");
                        int[] mode = (int[]) systemMode.getData();
                        if (mode[0] == 3) {
                            // The reply comes back as DEVICE_FM_CURRENT_FREQ, which moves the seek
                            // bar.
                            radioController.queryFrequency();
                        }
                        return;

                    case "DEVICE_FM_LIST":
                        DeviceMessage fmList = (DeviceMessage) intent.getSerializableExtra("DEVICE_FM_LIST");
                        FmList fm = (FmList) fmList.getData();
                        for (int i = 0; i < fm.getChannels().length; i++) {
                            // Divides each channel by 10 before storing it, so 1011 is stored as
                            // 101.1. That stored value is what a cell shows and what a cell tap
                            // passes straight to setFrequency. Entries are appended, so the list
                            // must be cleared before each new scan.
                            Float item = fm.getChannels()[i].floatValue() / 10.0F;
                            AppContent.getInstance().volumeSettings.getFmChannels().add(item);
                        }
                        break;

                    case "DEVICE_LIST_OVER":
                        // Cancels the pending 60 second timeout so it cannot dismiss a later
                        // dialog or show its toast.
                        timeoutHandler.removeMessages(0);
                        scanButton.setImageResource(R.mipmap.scan);
                        if(progressDialog.isShowing())
                            progressDialog.dismiss();
                        return;

                    default:
                        return;
                }

                channelAdapter.notifyDataSetChanged();
            }
        };
    }

    /**
     * Lists every action the receiver's switch handles. An action missing here would never reach
     * it.
     */
    private IntentFilter buildActionFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("DEVICE_FM_CUR_CH");
        filter.addAction("DEVICE_FM_CURRENT_FREQ");
        filter.addAction("DEVICE_FM_TOTAL_CH");
        filter.addAction("DEVICE_FM_SEARCH");
        filter.addAction("DEVICE_MUTE_STATUS");
        filter.addAction("DEVICE_PLAY_STATUS");
        filter.addAction("DEVICE_WORK_MODE");
        filter.addAction("DEVICE_FM_LIST");
        filter.addAction("DEVICE_LIST_OVER");
        return filter;
    }

    private void initViews() {
        // Other code null-checks the returned controller before queries, while the click handlers
        // use it directly.
        radioController = BtManager.getInstance().attach(new FmController());
        frequencyBar = (SeekBar) findViewById(R.id.fm_radio);
        leftButton = (ImageView) findViewById(R.id.radio_leftbtn);
        scanButton = (ImageView) findViewById(R.id.radio_scanbtn);
        rightButton = (ImageView) findViewById(R.id.radio_rightbtn);
        channelList = (RecyclerView) findViewById(R.id.radio_list);

        homeMenuIcon = (ImageView) findViewById(R.id.home_menu);
        homeMenuIcon.setOnClickListener(this.menuClickListener);

        eqMenuIcon = (ImageView) findViewById(R.id.eq_menu);
        eqMenuIcon.setOnClickListener(this.menuClickListener);

        lampMenuIcon = (ImageView) findViewById(R.id.lamp_menu);
        lampMenuIcon.setOnClickListener(this.menuClickListener);

        // The dialog cannot be cancelled by back or outside touches. It closes only through its
        // stop button, the timeout handler or DEVICE_LIST_OVER.
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,getString(R.string.stop_scanfm), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Sends the follow-up scan-key command under the stop-scan label and resets the
                // scan icon, since no DEVICE_LIST_OVER may follow.
                radioController.pressKey16Again();
                scanButton.setImageResource(R.mipmap.scan);
                progressDialog.dismiss();
            }
        });
        leftButton.setOnClickListener(this);
        scanButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);

        frequencyBar.setOnSeekBarChangeListener(this);

        // With a list already loaded, work mode 3 asks for the default mode and any other mode
        // switches to FM. Without a list, the total and channel list are requested, and the
        // replies fill the grid through the receiver.
        if (AppContent.getInstance().volumeSettings.isFmListLoaded()) {
            if (null != radioController) {
                if(AppContent.getInstance().volumeSettings.workMode==3)
                    BtManager.getInstance().getConnectionManager().requestWorkModeDefault();
                else
                    radioController.setFmMode();
            }
        }

        else {
            BtManager.getInstance().getConnectionManager().requestWorkModeDefault();
            if (null != radioController) {
                radioController.queryTotalChannels();
                radioController.queryChannelList();
            }
        }

        muteButton = (ImageView) findViewById(R.id.radio_mutebtn);
        muteButton.setOnClickListener(this);
        // Sets the initial mute icon from stored state. onResume and the mute event repeat this
        // check later.
        if (AppContent.getInstance().volumeSettings.isMuted()) {
            muteButton.setImageResource(R.mipmap.fm_mutedbtn);
        } else {
            muteButton.setImageResource(R.mipmap.fm_mutebtn);
        }
    }

    private void setupChannelList() {
        // Ten placeholder rows fix the grid at ten cells. convert ignores the row data and reads
        // only the shared volumeSettings for each position.
        List<Map<String, Object>> channels = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            Map<String, Object> channelEntry = new ArrayMap<>();
            channelEntry.put("img", R.mipmap.radio_btn);
            channels.add(channelEntry);
        }

        channelAdapter = new MultiTypeRecyclerAdapter(this, channels, new ViewTypeProvider() {
            @Override
            public int getLayoutId(int viewType) {
                return R.layout.radio_listbtn_layout;
            }

            @Override
            public int getItemViewType(int position, Object data) {
                return 0;
            }
        }) {
            @Override
            public void convert(ItemViewHolder holder, Object rowData, final int position) {
                // Cells at or past the stored total get the unchecked background and no click
                // listener. After a scan press the total is -1, so every cell is drawn unchecked
                // until DEVICE_FM_TOTAL_CH arrives.
                if (position >= AppContent.getInstance().volumeSettings.getTotalChannels()) {
                    holder.setBackgroundRes(R.id.radio_fmbtn, R.mipmap.radio_btn_uncheck);
                    return;
                }
                holder.setBackgroundRes(R.id.radio_fmbtn, R.mipmap.radio_btn);
                // The total can exceed the number of channels received so far. A cell without its
                // channel keeps its active background but shows no new text.
                if (AppContent.getInstance().volumeSettings.getFmChannels().size()>position) {
                    holder.setText(R.id.radio_fmbtn,String.valueOf(AppContent.getInstance().volumeSettings.getFmChannels().get(position)));
                }

                holder.setClickListener(R.id.radio_fmbtn, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Log.e("TAG", "onClick: "+position);
                        // The stored value is already in MHz. A cell whose channel has not arrived
                        // yet has none to tune.
                        if (AppContent.getInstance().volumeSettings.getFmChannels().size()>position)
                            radioController.setFrequency(AppContent.getInstance().volumeSettings.getFmChannels().get(position));
                    }
                });
            }
        };

        // Five columns over ten cells give two fixed rows. Scrolling is turned off because the
        // grid never grows.
        CustomGridLayoutManager layoutManager = new CustomGridLayoutManager(this, 5, LinearLayout.VERTICAL, false);
        layoutManager.setHorizontalScrollEnabled(false);
        layoutManager.setVerticalScrollEnabled(false);

        channelList.setAdapter(channelAdapter);
        channelList.setLayoutManager(layoutManager);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.radio_scanbtn:
                // Starts the device scan and arms the timeout (60000 ms, 60 s). Progress then
                // arrives as DEVICE_FM_SEARCH broadcasts.
                radioController.pressKey16();
                timeoutHandler.sendEmptyMessageDelayed(0, 60000);

                // A total of -1 makes convert grey out every cell during the scan.
                AppContent.getInstance().volumeSettings.setTotalChannels(-1);
                channelAdapter.notifyDataSetChanged();

                break;

            case R.id.radio_leftbtn:
                radioController.pressKey12();
                break;

            case R.id.radio_rightbtn:
                radioController.pressKey11();
                break;
            case R.id.radio_mutebtn:
                // The mute icon is not changed here. It follows DEVICE_PLAY_STATUS or the mute
                // event once the device responds.
                radioController.pressKey1();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.radio_activity);
        returnToMain = true;
        ActivityHelper.addActivity(this);
        ActivityHelper.cleanUp();
        ActivityHelper.setCurrent(this.getClass());

        // Views and the controller must exist before setupChannelList and before the receiver is
        // registered, because the receiver's cases use both.
        initViews();
        setupChannelList();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        localBroadcastManager.registerReceiver(deviceReceiver, buildActionFilter());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate, so no broadcast reaches views of a destroyed
        // screen.
        localBroadcastManager.unregisterReceiver(deviceReceiver);
    }

    /**
     * Holds the frequency in tenths of the displayed unit, computed as progress plus 875. For
     * example, progress 136 gives 1011, sent as 101.1 when the drag ends.
     */
    private int selectedFrequency = 875;

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // fromUser keeps device-driven setProgress calls from marking the bar as changed.
        if (fromUser) {
            // frequency in 0.1 MHz steps, starting at 87.5 MHz
            selectedFrequency = progress + 875;
            frequencyChanged = true;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Mute state can change while the screen is hidden, so the icon is re-read from stored
        // state on each resume.
        if (AppContent.getInstance().volumeSettings.isMuted()) {
            muteButton.setImageResource(R.mipmap.fm_mutedbtn);
        } else {
            muteButton.setImageResource(R.mipmap.fm_mutebtn);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered only while started, so mute events that arrive while the screen is stopped
        // are not delivered here.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Sends the frequency once when the finger lifts rather than on every progress step, then
        // clears the flag so a plain tap without movement sends nothing.
        if (frequencyChanged) {
            radioController.setFrequency(selectedFrequency / 10.0F);
            frequencyChanged = false;
        }
    }

    /**
     * Delivered on the main thread, so the view can be updated directly. The null check covers an
     * event arriving before initViews has set the mute button.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent messageEvent){
        switch(messageEvent.getAction()){
            case "DEV_MUTE_EVE_MSG":
                if(muteButton==null) return;
                if (AppContent.getInstance().volumeSettings.isMuted()) {
                    muteButton.setImageResource(R.mipmap.fm_mutedbtn);
                } else {
                    muteButton.setImageResource(R.mipmap.fm_mutebtn);
                }
                break;
        }
    }
}
