/*
 * Bmob record of a user's app state: whether they rated the app, whether a new reply exists, and
 * the installation id.
 */
package com.api.bb;

import cn.bmob.v3.BmobInstallation;
import cn.bmob.v3.BmobObject;

import com.google.gson.Gson;

import java.io.Serializable;

public class UserAppState extends BmobObject implements Serializable {
    public boolean rateState = false;
    public boolean hasNewReply = false;
    public String installationId;

    public UserAppState() {
        // The id gets a "dd:" prefix before the Bmob installation id.
        installationId = "dd:" + new BmobInstallation().getInstallationId();
    }

    @Override
    public String toString() {
        // Returns the state as Gson JSON.
        return new Gson().toJson(this);
    }
}
