package com.cyleto.ry.model;

import com.alibaba.fastjson.JSONObject;

/**
 * A custom equalizer setting of eight bands, saved as text under its preference key. The text is
 * a JSON object with the bands under "seek1" to "seek8", which EqualizerFragment reads back.
 */
public class EqPreset {
    private String key;
    private int seek1;
    private int seek2;
    private int seek3;
    private int seek4;
    private int seek5;
    private int seek6;
    private int seek7;
    private int seek8;

    public EqPreset(String key, int seek1, int seek2, int seek3, int seek4, int seek5, int seek6, int seek7, int seek8) {
        this.key = key;
        this.seek1 = seek1;
        this.seek2 = seek2;
        this.seek3 = seek3;
        this.seek4 = seek4;
        this.seek5 = seek5;
        this.seek6 = seek6;
        this.seek7 = seek7;
        this.seek8 = seek8;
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
        json.put("seek1", seek1);
        json.put("seek2", seek2);
        json.put("seek3", seek3);
        json.put("seek4", seek4);
        json.put("seek5", seek5);
        json.put("seek6", seek6);
        json.put("seek7", seek7);
        json.put("seek8", seek8);
        return json.toJSONString();
    }
}
