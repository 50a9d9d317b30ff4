package com.cyleto.library.callback;

/**
 * Describe:布尔值结果
 */

public interface BooleanListener {
//    返回boolean值
    void onResult(boolean result);
}
