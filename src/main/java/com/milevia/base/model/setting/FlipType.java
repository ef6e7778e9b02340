/*
 * Enumerates the page-turning modes that reading settings can select between.
 */
package com.milevia.base.model.setting;

public enum FlipType {
    none,
    slide,
    overLap,
    curl,
    vertical,//上下翻页
    auto_read,//自动阅读
}
