/*
 * Bmob record that ties a trans code to the current user's uid and the creation time.
 */
package com.api.bb;

import cn.bmob.v3.BmobObject;

import com.milevia.firebase.AccountSyncService;

public class BBTransCode extends BmobObject {
    public String BID;
    public String transCode;
    public long date;

    /**
     * Stamps the current app user's uid and System.currentTimeMillis() at creation time.
     */
    public static BBTransCode newTransCode(String transCode) {
        BBTransCode tmpTransCode = new BBTransCode();
        tmpTransCode.BID = AccountSyncService.getAppUser().getUid();
        tmpTransCode.date = System.currentTimeMillis();
        tmpTransCode.transCode = transCode;
        return tmpTransCode;
    }
}
