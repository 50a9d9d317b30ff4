/*
 * Turns phone shakes into commands for the shared music player. A reading counts as a shake when
 * any accelerometer axis reaches 15 or more in either direction, and at most one shake counts per
 * 600 ms. Each counted shake plays a short vibration and calls handleShake with 1, 2 or 3,
 * following the selected radio button. The mode is read from volumeSettings in onStart, shown on
 * the radios in onResume, and saved in onStop, which also marks shaking inactive. sensorManager
 * and vibrator are fetched in onStart, so onResume and onStop depend on onStart having run first.
 */
package com.cyleto.ry.activity;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;

import com.cyleto.ry.R;
import com.cyleto.ry.base.AppContent;
import com.cyleto.ry.base.BaseActivity;
import com.cyleto.ry.util.ActivityHelper;

public class ShakeAcitivity extends BaseActivity implements SensorEventListener, View.OnClickListener {
    private SensorManager sensorManager;
    private Vibrator vibrator;
    private RadioButton songRadio;
    private RadioButton lightRadio;
    private RadioButton modeRadio;
    /**
     * Used with repeat index -1: wait 200 ms, vibrate 200 ms, play once.
     */
    private long[] vibratePattern = new long[]{200, 200};
    /**
     * Starts at 0, so the first shake after launch always passes the 600 ms check.
     */
    private long lastShakeTime;
    /**
     * 0, 1 or 2 for the song, light and mode radios. onStart overwrites it from the saved
     * settings.
     */
    private int shakeMode = 0;

    private void initViews() {
        songRadio = (RadioButton) findViewById(R.id.shake_song_bt);
        lightRadio = (RadioButton) findViewById(R.id.shake_light_bt);
        modeRadio = (RadioButton) findViewById(R.id.shake_mode_bt);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.shake_song_bt:
                shakeMode = 0;
                break;
            case R.id.shake_light_bt:
                shakeMode = 1;
                break;
            case R.id.shake_mode_bt:
                shakeMode = 2;
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.shake_layout);
        returnToMain = true;
        initViews();
        ActivityHelper.addActivity(this);
        ActivityHelper.cleanUp();
        ActivityHelper.setCurrent(getClass());
        songRadio.setOnClickListener(this);
        lightRadio.setOnClickListener(this);
        modeRadio.setOnClickListener(this);
        homeMenuIcon = (ImageView) findViewById(R.id.home_menu);
        homeMenuIcon.setOnClickListener(menuClickListener);
        eqMenuIcon = (ImageView) findViewById(R.id.eq_menu);
        eqMenuIcon.setOnClickListener(menuClickListener);
        lampMenuIcon = (ImageView) findViewById(R.id.lamp_menu);
        lampMenuIcon.setOnClickListener(menuClickListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        sensorManager.registerListener(this,
                sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_NORMAL);
        // Any value other than 1 or 2 checks the song radio, while onSensorChanged ignores such
        // values.
        switch (shakeMode) {
            case 1:
                lightRadio.setChecked(true);
                break;
            case 2:
                modeRadio.setChecked(true);
                break;
            default:
                songRadio.setChecked(true);
                break;
        }
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        int sensorType = sensorEvent.sensor.getType();
        float[] values = sensorEvent.values;
        float ax = values[0];
        float ay = values[1];
        float az = values[2];
        if (sensorType == Sensor.TYPE_ACCELEROMETER) {
            // Example: a reading of (3, 16, 9) counts because ay ≥ 15. At rest, gravity gives
            // about 9.8 on one axis, which is below the threshold.
            if ((ax >= 15) || (ax <= -15)
                    || (ay >= 15) || (ay <= -15)
                    || (az >= 15) || (az <= -15)) {
                long currentTime = System.currentTimeMillis();
                long timeInterval = currentTime - lastShakeTime;
                // Ignore shakes closer together than 600 ms
                if (timeInterval > 600) {
                    // The interval runs from the last accepted shake. Shakes at 0 and 500 ms
                    // trigger once, and a third at 700 ms triggers again.
                    lastShakeTime = currentTime;
                    vibrator.vibrate(vibratePattern, -1);
                    switch (shakeMode) {
                        case 0:
                            // The command sent is shakeMode + 1, so 0 sends 1, 1 sends 2 and 2
                            // sends 3.
                            AppContent.getInstance().musicPlayer.handleShake(1);
                            break;
                        case 1:
                            AppContent.getInstance().musicPlayer.handleShake(2);
                            break;
                        case 2:
                            AppContent.getInstance().musicPlayer.handleShake(3);
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        shakeMode = AppContent.getInstance().volumeSettings.getShakeMode();
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        vibrator = (Vibrator) getSystemService(android.content.Context.VIBRATOR_SERVICE);
        AppContent.getInstance().volumeSettings.setShakeActive(true);
    }

    @Override
    protected void onStop() {
        super.onStop();
        AppContent.getInstance().volumeSettings.setShakeActive(false);
        AppContent.getInstance().volumeSettings.setShakeMode(shakeMode);
        sensorManager.unregisterListener(this);
        // Stops any vibration pattern still playing when the activity leaves the screen.
        vibrator.cancel();
    }
}
