package com.cyleto.ry.model;

import com.alibaba.fastjson.JSONObject;

/**
 * A custom equalizer setting of eight bands, saved as text under its preference key. The text is
 * a JSON object with the bands under "seek1" to "seek8", which EqualizerFragment reads back.
 */
public class EqPreset {
    private String key;
    private int[] seeks;

    public EqPreset(String key, int... seeks) {
        this.key = key;
        this.seeks = seeks;
    }

    /**
     * The preference key the preset is saved under.
     */
    public String getKey() {
        return key;
    }

    /**
     * For example {"seek1":12,"seek2":12,...,"seek8":12}.
     */
    @Override
    public String toString() {
        JSONObject json = new JSONObject(true);
        for (int i = 0; i < seeks.length; i++) {
            json.put("seek" + (i + 1), seeks[i]);
        }
        return json.toJSONString();
    }
}
