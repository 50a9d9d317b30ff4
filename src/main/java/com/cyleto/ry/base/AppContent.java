/*
 * Application singleton that holds app-wide state. On creation it stores itself in a static field,
 * initializes LitePal, binds three services with BIND_AUTO_CREATE, and creates the music player,
 * toast helper and volume state. The bluetooth and Buildwin connections put their bound services
 * in public fields. Those fields stay null until onServiceConnected runs and go back to null on
 * disconnect, so callers must check them. The music connection passes its service to MusicServic's
 * static setter instead. The typed preference helpers all read and write this application's
 * default SharedPreferences.
 */
package com.cyleto.ry.base;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.cyleto.ry.lamp.AppState;
import com.cyleto.ry.service.BluetoothService;
import com.cyleto.ry.service.BluetoothServiceCyleto;
import com.cyleto.ry.service.MusicServic;
import com.cyleto.ry.util.MusicPlayer;
import com.cyleto.ry.util.ToastHelper;

import org.litepal.LitePal;

public class AppContent extends Application {

    /**
     * Set in onCreate and null before the Application is created, so getInstance returns a usable
     * object only after that.
     */
    private static AppContent instance;
    public BluetoothServiceCyleto bluetoothService;
    public BluetoothService buildwinService;
    public MusicPlayer musicPlayer;
    public AppState volumeSettings;
    public ToastHelper toaster;

    /**
     * 获取全局Application对象
     * @return AppContent instance
     */
    public static AppContent getInstance(){
        return instance;
    }


    /**
     * 蓝牙服务的ServiceConnection，服务连接后初始化蓝牙管理和音乐播放
     */
    public ServiceConnection bluetoothConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            bluetoothService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Binding is asynchronous, so this field is filled some time after onCreate returns,
            // not during it.
            bluetoothService = ((BluetoothServiceCyleto.LocalBinder) service).getService();
        }
    };

    /**
     * The Buildwin service, which carries the named writes of musicPlayer.
     */
    private ServiceConnection buildwinConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            buildwinService = ((BluetoothService.ServiceBinder) service).getService();
        }

        public void onServiceDisconnected(ComponentName name) {
            buildwinService = null;
        }
    };

    /**
     * 音乐播放服务ServiceConnection，用以bindService的调用
     */
    private ServiceConnection musicConnection =new ServiceConnection(){

        //连接服务
        public void onServiceConnected(ComponentName name, IBinder service) {
            MusicServic.setInstance(((MusicServic.LocalBinder)service).getService());
        }

        //断开服务
        public void onServiceDisconnected(ComponentName name) {
            MusicServic.setInstance(null);
        }

    };

    /**
     * Returns 0 rather than defaultValue when no preferences object is available. Otherwise it
     * returns the stored float, or defaultValue when the key is absent.
     */
    public float getFloatPref(String key, float defaultValue){
        if(getPrefs() != null)
            return getPrefs().getFloat(key, defaultValue);
        return 0;
    }

    public int getIntPref(String key, int defaultValue){
        if(getPrefs() != null)
            return getPrefs().getInt(key, defaultValue);
        return 0;
    }

    /**
     * 获取应用共享favorite集
     * <br>--------------------------------------------<br>
     * @return SharedPreferences favorite
     */
    public SharedPreferences getPrefs(){
        return PreferenceManager.getDefaultSharedPreferences(this);
    }

    /**
     * 获取存储的String类型的favorite，默认值为空字符串
     * @param key
     */
    public String getStringPref(String key){
        return getStringPref(key, "");
    }

    /**
     * 获取存储的String类型的favorite
     * @param key
     * @return String favor
     */
    public String getStringPref(String key, String defaultValue){
        if(getPrefs() != null)
            return getPrefs().getString(key, defaultValue);
        return "";
    }

    public float getFloatPref(String key){
        return getFloatPref(key, 0f);
    }

    /**
     * 向应用共享favorite键入对应的键值对
     * @param key key
     * @param value value
     */
    public void putPref(String key, Object value){
        // The type is chosen by the runtime class of value: String, Long, Boolean and Float each
        // get their own put call. Anything else, including Integer, is cast to Integer, so a
        // Double throws ClassCastException and a null value throws NullPointerException on
        // unboxing.
        if(getPrefs() != null) {
            SharedPreferences.Editor editor = getPrefs().edit();
            if (value instanceof String) {
                editor.putString(key, (String) value);
            } else if (value instanceof Long) {
                editor.putLong(key, (Long) value);
            } else if (value instanceof Boolean) {
                editor.putBoolean(key, (Boolean) value);
            } else if (value instanceof Float) {
                editor.putFloat(key, (Float) value);
            } else {
                editor.putInt(key, (Integer) value);
            }
            // apply writes to disk asynchronously, but reads through the in-memory preferences see
            // the new value immediately.
            editor.apply();
        }
    }
    @Override
    public void onCreate() {
        super.onCreate();
        // Keeps only the first instance, so a later call does not replace it.
        if (instance == null) {
            instance = this;
        }
        // LitePal needs this context before any database entity is saved or queried.
        LitePal.initialize(this);
        //应用启动时即绑定播放音乐服务
        Intent musicService = new Intent(this,MusicServic.class);

        bindService(musicService,musicConnection, Context.BIND_AUTO_CREATE);

        Intent bluetoothConnService = new Intent(this, BluetoothServiceCyleto.class);

        bindService(bluetoothConnService,bluetoothConnection, Context.BIND_AUTO_CREATE);

        bindService(new Intent(this, BluetoothService.class), buildwinConnection, Context.BIND_AUTO_CREATE);

        musicPlayer = MusicPlayer.getInstance();

        toaster = new ToastHelper(getApplicationContext());

        volumeSettings = new AppState();
    }
}
