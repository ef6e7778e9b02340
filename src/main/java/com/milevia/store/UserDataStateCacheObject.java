package com.milevia.store;

import java.io.Serializable;

/**
 * Serializable holder for per-section loading offsets, each starting at zero.
 */
public class UserDataStateCacheObject implements Serializable {
    public int sub_novel_offset = 0; //小说加载数据偏移
    public int sub_tale_offset = 0; //故事数据加载偏移
    public int home_joke_offset = 0;
}
