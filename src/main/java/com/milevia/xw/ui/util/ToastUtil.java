package com.milevia.xw.ui.util;

import com.ft.core.utils.CommonToast;

/**
 * Toast 辅助类
 */

public class ToastUtil extends CommonToast {
}
