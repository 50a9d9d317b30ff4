package com.cyleto.library.callback;

/**
 * Describe:进度
 */

public interface ProgressListener {
//    返回百分比
    void onProgress(int percent);
}
