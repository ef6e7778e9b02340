/*
 * Bmob-backed user record holding the profile, VIP state, diamonds and paid book ids. Identity is
 * the uid compared without case, and equals and hashCode agree on that. getDefaultDeviceUser
 * lazily builds one guest user per installation. It first reads the user from ACache; if none is
 * cached, it creates one from the Bmob installation id and writes it back. isDeviceUser compares
 * any user against that guest.
 */
package com.milevia.api.beans;

import android.text.TextUtils;

import cn.bmob.v3.BmobInstallation;
import cn.bmob.v3.BmobObject;

import com.ft.core.utils.ACache;
import com.onedrop.reader.R;
import com.milevia.ui.XApp;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class App1_AppUser extends BmobObject {
    /**
     * Expiry dates are stored as eight-digit year-month-day strings in this format.
     */
    public static final SimpleDateFormat vipExpireDateFormat = new SimpleDateFormat("yyyyMMdd");
    private String displayName = "";
    private String uid = "";
    private String headCover = "";
    private boolean isVIP = false;
    private int diamonds;
    private String transCode; // 转让码
    public Set<String> payedBookIds = new HashSet<String>();
    public boolean removeADFlag = false;

    private String vipExpireDate = "";

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getHeadCover() {
        return headCover;
    }

    public void setHeadCover(String headCover) {
        this.headCover = headCover;
    }

    public boolean isVIP() {
        return isVIP;
    }

    /**
     * 全站VIP
     */
    public boolean isSuperVIP() {
        // A VIP flag with no expiry string counts as permanent, site-wide VIP.
        return isVIP && TextUtils.isEmpty(vipExpireDate);
    }

    public void setVIP(boolean VIP) {
        isVIP = VIP;
    }

    public String getStrVipExpireDate() {
        return vipExpireDate;
    }

    /**
     * Returns null when the expiry string is empty or cannot be parsed.
     */
    public Date getVIPExpiredDate() {
        Date date = null;
        if (!TextUtils.isEmpty(getStrVipExpireDate())) {
            try {
                date = App1_AppUser.vipExpireDateFormat.parse(getStrVipExpireDate());
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return date;
    }

    /**
     * Converts the date into the stored string form, so the date and string setters both write the
     * same field.
     */
    public void setVipExpireDate(Date date){
        this.vipExpireDate = App1_AppUser.vipExpireDateFormat.format(date);
    }

    public void setVipExpireDate(String vipExpireDate) {
        this.vipExpireDate = vipExpireDate;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }

        if (o instanceof App1_AppUser) {
            App1_AppUser opt = (App1_AppUser) o;
            return opt.getUid().equalsIgnoreCase(this.getUid());
        } else {
            return super.equals(o);
        }
    }

    @Override
    public int hashCode() {
        // Lower-cases with Locale.ROOT so that uids differing only in case, which equals treats as
        // equal, also hash equally.
        return getUid() == null ? 0 : getUid().toLowerCase(Locale.ROOT).hashCode();
    }

    private static App1_AppUser mSingleDeviceUser = null;

    /**
     * Synchronized so concurrent first calls share one instance. A cached object under
     * "device_user_1" wins; otherwise a non-VIP guest with uid "BBID:" plus the installation id is
     * created and cached.
     */
    public static synchronized App1_AppUser getDefaultDeviceUser() {
        if (mSingleDeviceUser == null) {
            App1_AppUser tmp = null;

            try {
                tmp = (App1_AppUser) ACache.get(XApp.getInstance())
                        .getAsObject("device_user_1");
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            if (tmp != null)
                mSingleDeviceUser = tmp;
            else {
                mSingleDeviceUser = new App1_AppUser();
                mSingleDeviceUser.setDisplayName(XApp.getInstance().getResources().getString(R.string.str_user_nick_guide));
                mSingleDeviceUser.setVipExpireDate("");
                mSingleDeviceUser.setVIP(false);
                BmobInstallation installation = new BmobInstallation();
                String deviceUID = installation.getInstallationId();
                mSingleDeviceUser.setUid("BBID:" + deviceUID);

                ACache.get(XApp.getInstance()).put(
                        "device_user_1", mSingleDeviceUser);// 回写
            }
        }

        return mSingleDeviceUser;
    }

    /**
     * Calling this may create and cache the device user as a side effect.
     */
    public static final boolean isDeviceUser(App1_AppUser user) {
        if (user != null) {
            return user.equals(getDefaultDeviceUser());
        } else {
            return false;
        }

    }

    public int getDiamonds() {
        return diamonds;
    }

    /**
     * Returns this so calls can be chained.
     */
    public App1_AppUser setDiamonds(int diamonds) {
        this.diamonds = diamonds;
        return this;
    }
}
