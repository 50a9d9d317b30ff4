/*
 * Bridges a Bluetooth power library to the app. onCreate creates the library singleton and
 * registers this service as its callback, and each callback then becomes an app broadcast, an
 * EventBus post or an update to the shared AppContent settings. Once services are discovered, it
 * caches the control object and registers named write and notify commands. Notify payloads then
 * arrive in onCustomNotice, which decodes their leading bytes into play-mode, EQ preset, stop,
 * mute and check-code notices. Disconnection resets the shared playback and device state, and
 * bound clients reach the instance through ServiceBinder.
 */
package com.cyleto.ry.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.view.Gravity;

import com.buildwin.power.callback.BlueToothCallback;
import com.buildwin.power.cwpower.BuildwinPowerControl;
import com.buildwin.power.cwpower.CwBluetoothPower;
import com.buildwin.power.model.BWCom;
import com.buildwin.power.model.BWNotify;
import com.buildwin.power.model.BWmoduleLocation;
import com.buildwin.power.model.BwConten;
import com.cyleto.ry.R;
import com.cyleto.ry.base.AppContent;
import com.cyleto.ry.lamp.LampTables;
import com.cyleto.ry.event.MessageEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;

public class BluetoothService extends Service implements BlueToothCallback {
	 static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();
	 private BuildwinPowerControl buildwinControl; // 开关控制类
	 private ServiceBinder binder;
	 private CwBluetoothPower bluetoothPower; // 炬为蓝牙控制类
	 private BluetoothAdapter bluetoothAdapter;
	 private BroadcastReceiver stateReceiver;
	 /**
	  * Set from the MAC on connection and cleared on disconnection.
	  */
	 private BluetoothDevice connectedDevice;
	 /**
	  * Compared with byte 8 of a check-code notice in onCustomNotice.
	  */
	 private byte checkCode;
	 
	 

	 // 启动服务 
	 @Override
	 public void onStartService() {
	 }
	@Override
	public void onServicesDiscovered() { 
		 // Cached once discovery completes, whereas getPowerControl asks the library again on
		 // every call.
		 buildwinControl = bluetoothPower.getPowerControl();
		 // The stable-connection broadcast goes out first, and the command table is registered
		 // after it on the discovered services.
		 Intent it = new Intent("com.cyleto.rc.CONNSTABLEBLEANDSPP");
		 sendBroadcast(it);
		 registerCommands();
	}
	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
	 
	/**
	 * Each entry names a command and locates it by service and characteristic identifier, with the
	 * name reused as SPP head. DEV_MUTE and CHECK_CODE are registered both as write and as notify.
	 * Each notify ident pair equals the first two payload bytes onCustomNotice switches on:
	 * DEV_BTN_EQ carries 0x04,0x03, which that method maps to the EQ case.
	 */
	private void registerCommands() {
		
		// write 
		addWriteCommand("FM_CHANLE","FFF0","FFF6","FM_CHANLE");
		addWriteCommand("SET_NATIVE_PLAY","FFF0","FFF2","SET_NATIVE_PLAY");
		addWriteCommand("GET_MUSIC_LIST","FFF0","FFF2","GET_MUSIC_LIST");
		addWriteCommand("DEV_MUTE","FFF0","FFF5","DEV_MUTE");
		addWriteCommand("DEV_VOLUME","FFF0","FFF5","DEV_VOLUME");
		addWriteCommand("CHECK_CODE","FFF0","FFF1","CHECK_CODE");
		
		
		// notify
		
//		  REP 交互
		addNotifyCommand("DEV_BTN_REP","FFF0","FFF2","DEV_BTN_REP",0x04,0x02);
		
//		  EQ  交互
		addNotifyCommand("DEV_BTN_EQ","FFF0","FFF2","DEV_BTN_EQ",0x04,0x03);
		
//		  STOP  交互
		addNotifyCommand("DEV_BTN_STOP","FFF0","FFF2","DEV_BTN_STOP",0x04,0x04);
		
//		  MUTE交互
		addNotifyCommand("DEV_MUTE","FFF0","FFF5","DEV_MUTE",0x03,0x03);
		
		addNotifyCommand("CHECK_CODE","FFF0","FFF1","CHECK_CODE",0x02,0x02);

	}
	 public BuildwinPowerControl getPowerControl() { 
		  return bluetoothPower.getPowerControl();

		 }
	/**
	 * Builds a write command from its name and location and hands it to the library; it needs
	 * bluetoothPower, so it works only after onCreate.
	 */
	public void addWriteCommand(String name,String service,String character,String sspHead) { 
		 BWCom bw = new BWCom();
		 bw.setName(name);
		 BWmoduleLocation location = new BWmoduleLocation();
		 location.setCharacter(character); 
		 location.setService(service); 
		 location.setSSPhead(sspHead);   
		 bw.setLocation(location); 
		 bluetoothPower.addWrite(bw); 
	}
	/**
	 * Both content entries use the key "ident", and the array keeps ident1 first and ident2
	 * second.
	 */
	public void addNotifyCommand(String name,String service,String character,String sspHead,int ident1,int ident2) { 
		 
		 BWNotify bw1 = new BWNotify();
		 bw1.setName(name);
		 
		 BWmoduleLocation location = new BWmoduleLocation();
		 location.setCharacter(character); 
		 location.setService(service); 
		 location.setSSPhead(sspHead);  
		 bw1.setLocation(location); 
		 
		 BwConten bwc = new BwConten();
		 bwc.setKey("ident");
		 bwc.setVal(ident1);
		 BwConten bwc1 = new BwConten();
		 bwc1.setKey("ident");
		 bwc1.setVal(ident2);
		  
		 bw1.setContent(new BwConten[] {bwc,bwc1});
		 
		 bluetoothPower.addNotify(bw1); 
	}
	@Override
	@SuppressLint("NewApi")
	public void onBluetoothScanDevice(BluetoothDevice device, int rssi, byte[] scanRecord) {

		 // In BLE mode every scanned device is forwarded. Otherwise LE-only devices are dropped,
		 // while classic and dual-mode devices still pass. getType needs API 18, hence the lint
		 // suppression.
		 if(bluetoothPower.getDevicePowerControl().getIsBle()){
		    Intent it = new Intent("com.cyleto.rc.SCANPERIPHERYDEVICE");
		   it.putExtra("scandevice", device);
		   sendBroadcast(it); 
		  }else{
		   // 非BLE模式下跳过仅BLE的设备
		   if (device.getType() != BluetoothDevice.DEVICE_TYPE_LE) { 
		    Intent it = new Intent("com.cyleto.rc.SCANPERIPHERYDEVICE");
		    it.putExtra("scandevice", device);
		    sendBroadcast(it); 
		   }   
		  }
	}
	@Override
	public void onCustomNotice(HashMap map) {  
		 // Payloads that are missing or shorter than two bytes are ignored, because the dispatch
		 // below reads bytes 0 and 1.
		 byte[] data = (byte[])map.get("data");
		   if(data!=null){
		    if(data.length<2){
		     return;
		    } 
		   }else{
		    return;
		   }
		   // noticeType stays 0 for unknown byte pairs, and 0 matches no branch below. Byte 0 is
		   // masked to 0..255, while byte 1 is compared as a signed byte, which gives the same
		   // result for these small values.
		   int noticeType = 0x00;
		   int flag = data[0] & 0xff;   
		   switch(flag)
		   {
		   case 0x04:
		    if(data[1]== 0x02){
		     noticeType = 0x01;
		    }else if(data[1]== 0x03){ 
		     noticeType = 0x02;
		    }else if(data[1]== 0x04){ 
		     noticeType = 0x03;
		    } 
		    break;
		   case 0x02:
		    if(data[1]== 2){
		     noticeType = 0x06;
		    }   
		    break;
		   case 0x03:
		    if(data[1]== 3){
		     noticeType = 0x05;
		    }
		    break; 
		   default:
		    break;
		   } 
		   // Kinds that read byte 2 need at least three bytes, and the check-code kind reads byte
		   // 8, so it needs nine. The stop kind uses only the first two bytes.
		   if((noticeType == 0x01 || noticeType == 0x02 || noticeType == 0x05) && data.length < 3){
		    return;
		   }
		   if(noticeType == 0x06 && data.length < 9){
		    return;
		   }
		   if(noticeType == 0x01){
//		     设备按键切换循环模式
		      if(AppContent.getInstance().volumeSettings.isNativePlaying()){
		       AppContent.getInstance().volumeSettings.setPlayMode(data[2]);
		       AppContent.getInstance().volumeSettings.setPlayMode(data[2]);
		       EventBus.getDefault().post(new MessageEvent("MUSICPLAYREP",data[2]));
		       return ;
		      }
			   // Values 1, 2 and 3 each show a toast, and any other value is still stored below.
			   switch(data[2])
				  {
				  case 0x01:
		     {
		      AppContent.getInstance().toaster.show(R.string.list_loop,100,Gravity.CENTER);
		      break;
		     }
				  case 0x02:
		     {
		      AppContent.getInstance().toaster.show(R.string.single_cycle,100,Gravity.CENTER);
		      break;
		     }
				  case 0x03:
		     { 
		      AppContent.getInstance().toaster.show(R.string.random_play,100,Gravity.CENTER);
		      break;
		     }
				  default:
				   break;
				  }
		     AppContent.getInstance().volumeSettings.setPlayMode(data[2]);
		     AppContent.getInstance().volumeSettings.setPlayMode(data[2]);
		    
		   }else if(noticeType == 0x02){

			   // Worked example: payload 04 03 02 gives noticeType 2, and data[2]=2 selects
			   // eqIndex 4 with rangeTable4. Payload values and eqIndex differ, so this mapping
			   // must be changed as a whole table.
			   switch(data[2])
				  {
				  case 0x00:

				   AppContent.getInstance().volumeSettings.eqIndex = 0;
				   AppContent.getInstance().volumeSettings.setPresetValues(LampTables.rangeTable5);
		     EventBus.getDefault().post(new MessageEvent("ACTION_EQ_CHANGE"));
		     break; 
				  case 0x01:

				   AppContent.getInstance().volumeSettings.eqIndex = 2;
				   AppContent.getInstance().volumeSettings.setPresetValues(LampTables.rangeTable3);
		     EventBus.getDefault().post(new MessageEvent("ACTION_EQ_CHANGE"));
		     break;  
				  case 0x02:

				   AppContent.getInstance().volumeSettings.eqIndex = 4;
				   AppContent.getInstance().volumeSettings.setPresetValues(LampTables.rangeTable4);
		     EventBus.getDefault().post(new MessageEvent("ACTION_EQ_CHANGE"));
		     break;   
				  case 0x03:

				   AppContent.getInstance().volumeSettings.eqIndex = 3;
				   AppContent.getInstance().volumeSettings.setPresetValues(LampTables.rangeTable2);
		     EventBus.getDefault().post(new MessageEvent("ACTION_EQ_CHANGE"));
		     break;   
				  case 0x04:

				   AppContent.getInstance().volumeSettings.eqIndex = 1;
				   AppContent.getInstance().volumeSettings.setPresetValues(LampTables.rangeTable1);
		     EventBus.getDefault().post(new MessageEvent("ACTION_EQ_CHANGE"));
		     break; 
				  default:
				   break;
				  } 
		  
		   }else if(noticeType == 0x03){
		    AppContent.getInstance().volumeSettings.isNativePlaying();
		    // Clears both the native and the device playback flags before listeners are told.
		    AppContent.getInstance().volumeSettings.setNativePlaying(false);
			AppContent.getInstance().volumeSettings.setDevicePlayback(false);
			EventBus.getDefault().post(new MessageEvent("DEV_BTN_STOP_STATE"));
		   }else if(noticeType == 0x05){

			   // 0 sets muted and 1 clears it. Other values change nothing and post nothing.
			   switch(data[2])
				  {
				  case 0x00:

				   AppContent.getInstance().volumeSettings.setMuted(true);
				   EventBus.getDefault().post(new MessageEvent("DEV_MUTE_EVE_MSG"));
		     break; 
				  case 0x01:
				   AppContent.getInstance().volumeSettings.setMuted(false);
				   EventBus.getDefault().post(new MessageEvent("DEV_MUTE_EVE_MSG"));
		     break; 
				  default:
				   break;
				  } 
		   } else if(noticeType == 0x06){
		    // Only a notice whose byte 8 equals checkCode triggers the state and
		    // current-connection requests.
		    if(data[8] == checkCode){
			     bluetoothPower.getPowerControl().getState();
			     bluetoothPower.getDevicePowerControl().getCurrentConnect();
		    }

		   } 
	}
	@Override
	public void onBluetoothDisconnection(String mac) {
		// Runs only while the settings record a connection, so a repeated disconnect callback
		// resets nothing twice. The connected flag is cleared last, after the broadcast, and
		// MusicServic answers that broadcast by stopping playback.
		if(AppContent.getInstance().volumeSettings.isConnected()){
		    AppContent.getInstance().volumeSettings.setDeviceAddress("");
		    AppContent.getInstance().volumeSettings.getDevices().clear();
		    AppContent.getInstance().volumeSettings.getPlaylist().clear();
		    AppContent.getInstance().volumeSettings.setPlayIndex(-1); 
		    AppContent.getInstance().volumeSettings.setCurrentIndex(-1);
		    AppContent.getInstance().volumeSettings.setPlaying(false);
		    AppContent.getInstance().volumeSettings.volume = 127;
		    AppContent.getInstance().volumeSettings.setStopFlag(false);  
		    AppContent.getInstance().toaster.show("Connection is broken...",100,Gravity.CENTER);
		    AppContent.getInstance().volumeSettings.setDeviceReady(false);
		    connectedDevice = null;
		    Intent it = new Intent("com.cyleto.rc.BLUETOOTHDISCONNECTION");
		    it.putExtra("disconnaddress", mac);
		        sendBroadcast(it);
		    AppContent.getInstance().volumeSettings.setConnected(false); 
		   }
	}
	@Override
	public void onBluetoothSppBondedDevices(Set bondedDevices) {
		 // The Set is copied into an ArrayList so it can travel as an Intent extra.
		 ArrayList<BluetoothDevice> devices = new ArrayList<>(bondedDevices);
		 Intent it = new Intent("com.cyleto.rc.SPPTHEMATCHERDEVICE");
		 it.putExtra("devicelist", devices);
		 sendBroadcast(it);
	}
	@Override
	public void onBluetoothConnection(String mac, String name) {
		// getRemoteDevice throws IllegalArgumentException for a malformed MAC, and then the
		// connected flag is never set.
		connectedDevice = bluetoothAdapter.getRemoteDevice(mac);
	    AppContent.getInstance().volumeSettings.setConnected(true);
	}
	@Override
	public void onBluetoothConnect(BluetoothDevice device) {
		 Intent it = new Intent("com.cyleto.rc.THECONNDIVICE");
		 it.putExtra("theconndevice", device);
		 sendBroadcast(it);
	}
	 
	/**
	 * Lets a client bound in the same process call the service's methods directly.
	 */
	public class ServiceBinder extends Binder { 
		public BluetoothService getService() {
			return BluetoothService.this;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The binder exists before any bind. init hands the library this service as both context
		// and callback, so the callbacks above can arrive only after this point.
		binder = new ServiceBinder();
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		bluetoothPower = CwBluetoothPower.getInstance();
		bluetoothPower.init(this, this);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy(); 
	  // unregisterReceiver throws for a receiver that was never registered, so only a set one is
	  // removed.
	  if (stateReceiver != null) {
	  unregisterReceiver(stateReceiver); 
	  }
	}
}
