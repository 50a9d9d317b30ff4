package com.cyleto.ry.util;

import android.content.res.TypedArray;

import com.cyleto.library.BtManager;
import com.cyleto.library.controller.FmController;
import com.cyleto.library.controller.LightController;
import com.cyleto.library.controller.ModeController;
import com.cyleto.library.controller.MusicController;
import com.cyleto.ry.R;
import com.cyleto.ry.base.AppContent;
import com.cyleto.ry.lamp.AppState;

/**
 * The app's shared player commands: named writes to the Buildwin link and the actions of a shake.
 */
public class MusicPlayer {
    private static MusicPlayer instance;

    public static MusicPlayer getInstance() {
        if (instance == null)
            instance = new MusicPlayer();
        return instance;
    }

    /**
     * Sends a named command that BluetoothService registered with the Buildwin SDK.
     */
    public void sendCommand(String name, byte[] data) {
        AppContent.getInstance().serviceHelper.getPowerControl().customMethod(name, data);
    }

    /**
     * 1: next song (the phone's own while it plays them, else the speaker's); 2: next lamp scene;
     * 3: next work mode.
     */
    public void handleShake(int type) {
        AppState state = AppContent.getInstance().volumeSettings;
        switch (type) {
            case 1:
                if (state.isNativePlaying())
                    new PlayerController().playNext();
                else
                    BtManager.getInstance().attach(new MusicController()).pressKey5();
                break;
            case 2:
                // Scenes are numbered 2..n for the lamp page's presets 1..n-1.
                TypedArray presets = AppContent.getInstance().getResources().obtainTypedArray(R.array.presets_normal);
                int scenes = presets.length();
                presets.recycle();
                state.sceneMode = state.sceneMode + 1 > scenes || state.sceneMode < 1 ? 2 : state.sceneMode + 1;
                BtManager.getInstance().attach(new LightController()).setSceneMode(state.sceneMode);
                break;
            case 3:
                switch ((state.workMode + 1) % 5) {
                    case 0:
                        BtManager.getInstance().attach(new MusicController()).setBtMode();
                        break;
                    case 1:
                        BtManager.getInstance().attach(new MusicController()).setSdMode();
                        break;
                    case 2:
                        BtManager.getInstance().attach(new MusicController()).setLineInMode();
                        break;
                    case 3:
                        BtManager.getInstance().attach(new FmController()).setFmMode();
                        break;
                    case 4:
                        BtManager.getInstance().attach(new ModeController()).setAuxMode();
                        break;
                }
                break;
        }
    }
}
