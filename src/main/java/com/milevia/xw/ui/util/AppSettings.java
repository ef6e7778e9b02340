/*
 * Singleton preference store built on the inherited read and save helpers. Each setting is a fixed
 * key, with a default supplied on read. Structured values are kept as Gson JSON strings and parsed
 * back, falling back to a default, an empty list or null when the string is missing or fails to
 * parse. The translation-mode flag is read once into a field at construction, and the cached user
 * is also mirrored to a file.
 */
package com.milevia.xw.ui.util;

import android.text.TextUtils;

import com.api.bb.CategoryTag;
import com.api.bb.MXRConfig;
import com.api.bb.UserAppState;
import com.api.content.ParserModel;
import com.api.utils.FileHelper;
import com.ft.core.utils.CommonSettings;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.milevia.PathUtil;
import com.milevia.api.beans.App1_AppUser;
import com.milevia.base.model.setting.SettingInfoV1;
import com.milevia.firebase.AccountSyncService;
import com.milevia.locale.LocaleUtil;
import com.milevia.ppdata.SKUConfigV2;
import com.milevia.ppdata.SKUItemV2;
import com.milevia.store.UserDataStateCacheObject;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AppSettings extends CommonSettings {
    private static final String USER_UID = "user_uid";
    private static final String lastBookOrderKey = "lastBookOrderKey";
    private static final String userTokenId = "userTokenId";

    /**
     * Field initializers run before this body, so the -1 on mTransLanMode is always replaced here
     * by the stored or locale-based mode.
     */
    private AppSettings(){
        super();
        mTransLanMode = checkTransLanMode();
    }

    /**
     * Returns this so that setters can be chained.
     */
    public AppSettings setMarkReaded(boolean readed){
        saveBool("is_mark_readed", readed);
        return this;
    }
    private static AppSettings sSettings;

    /**
     * Created on the first call and reused afterwards; the constructor is private, so this is the
     * only way to get an instance.
     */
    public static AppSettings getInstance() {
        if (sSettings == null) {
            sSettings = new AppSettings();
        }
        return sSettings;
    }

    private int mTransLanMode = -1;

    private int checkTransLanMode(){
        // Nothing stored yet reads as -1: the mode is then 0 or 1 by the device locale, written back.
        int cur = readInt("ft_trans_lan_mode", -1);

        if(cur < 0){
            cur = 0;
            if(LocaleUtil.isTransationChineseLan()){
                cur = 1;
            }
            saveInt("ft_trans_lan_mode", cur);
        }

        return cur;
    }

    /**
     * Updates the store and the cached field together. isTransLanMode reads only the field, so
     * writing the key any other way would not show until a new instance is created.
     */
    public void saveTransLanMode(boolean st){
        saveInt("ft_trans_lan_mode", st ? 1 : 0);
        mTransLanMode = st ? 1 : 0;
    }
    public boolean isTransLanMode(){
        return mTransLanMode == 1;
    }

    public void setShowRateUsTip(boolean isShow){
        saveBool("ft_rate_us", isShow);
    }
    /**
     * Defaults to true, so the tip shows until setShowRateUsTip(false) is stored.
     */
    public boolean isShowRateUsTip(){
        return readBool("ft_rate_us",true);
    }
    public boolean isUserHasRateUs(){
        return readBool("ft_rate_state",false);
    }
    public void setUserRateState(boolean isRate){
        saveBool("ft_rate_state",isRate);
    }

    /**
     * A null state is ignored. The stored value is toString() output, which getLocalAppStats
     * parses as JSON, so the two round-trip only when toString yields JSON.
     */
    public void setAppUserState(UserAppState appUserState){
        if(appUserState != null){
            saveStr("ft_app_user_state", appUserState.toString());
        }
    }
    /**
     * Unlike most loaders here, this returns null when nothing is stored or when parsing throws.
     */
    public UserAppState getLocalAppStats(){
        String s = readStr("ft_app_user_state");
        UserAppState r = null;
        if(!TextUtils.isEmpty(s)){
            try{
                r = new Gson().fromJson(s, UserAppState.class);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        return r;
    }
    /**
     * -1 means no version code has been saved yet.
     */
    public int getSaveVerCode(){
        return readInt("ft_save_vercode", -1);
    }
    public void setSaveVersionCode(int vercode){
        saveInt("ft_save_vercode", vercode);
    }
    /**
     * Defaults to 0 when the key is missing.
     */
    public int getAppInvlkeCount(){
        return readInt("app_invoke_count", 0);
    }

    /**
     * Missing or unparsable JSON gives SettingInfoV1.getDefault() in place of a parsed object.
     */
    public SettingInfoV1 getAppSettingInfo(){
        String s = readStr("ft_app_setting_info_v1x");
        SettingInfoV1 info = null;
        if(!TextUtils.isEmpty(s)){
            try{
                info = new Gson().fromJson(s, SettingInfoV1.class);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        if(info == null){
            info = SettingInfoV1.getDefault();
        }
        return info;
    }
    public void saveSettingInfo(SettingInfoV1 info){
        saveStr("ft_app_setting_info_v1x", new Gson().toJson(info));
    }


    public MXRConfig getADC(){
        return MXRConfig.newDefault();
    }

    /**
     * A null config is ignored and leaves the stored JSON as it was.
     */
    public void setADC(MXRConfig config){
        if(config != null){
            saveStr("mx_app_config_vx4", new Gson().toJson(config));
        }
    }

    /**
     * Defaults to 4 when nothing is stored.
     */
    public int getRateUsSkipChapterCount(){
        return readInt("ftr_read_rate_us_skip_chapter_cnt", 4);
    }

    /**
     * False until setNightMode(true) is stored.
     */
    public boolean isNightMode(){
        return readBool("ftr_is_night_mode", false);
    }
    public void setNightMode(boolean nightMode){
        saveBool("ftr_is_night_mode", nightMode);
    }

    /**
     * Always returns a new mutable list, which is empty when the key is missing, when the JSON is
     * null or when parsing throws. The TypeToken keeps CategoryTag as the element type for Gson.
     */
    public List<CategoryTag> loadTaleTagList(){
        String s = readStr("xbook_tale_channel_tag_list", "");

        List<CategoryTag> list = new ArrayList<>();
        if(!TextUtils.isEmpty(s)){
            try{
                Type type = new TypeToken<ArrayList<CategoryTag>>() {
                }.getType();
                List<CategoryTag> temp = new Gson().fromJson(s, type);
                if(temp != null){
                    list.addAll(temp);
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        return list;
    }

    /**
     * Same pattern as loadTaleTagList, with string elements read from its own key, as are the next
     * three loaders.
     */
    public List<String> loadHomeTaleTagList(){
        String s = readStr("xbook_home_tale_channel_tag_list", "");

        List<String> list = new ArrayList<>();
        if(!TextUtils.isEmpty(s)){
            try{
                Type type = new TypeToken<ArrayList<String>>() {
                }.getType();
                List<String> temp = new Gson().fromJson(s, type);
                if(temp != null){
                    list.addAll(temp);
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        return list;
    }

    public List<String> loadHomeNovelTagList(){
        String s = readStr("xbook_home_novel_channel_tag_list", "");

        List<String> list = new ArrayList<>();
        if(!TextUtils.isEmpty(s)){
            try{
                Type type = new TypeToken<ArrayList<String>>() {
                }.getType();
                List<String> temp = new Gson().fromJson(s, type);
                if(temp != null){
                    list.addAll(temp);
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        return list;
    }


    public List<String> loadSearchNovelTagList(){
        String s = readStr("xbook_search_novel_channel_tag_list", "");

        List<String> list = new ArrayList<>();
        if(!TextUtils.isEmpty(s)){
            try{
                Type type = new TypeToken<ArrayList<String>>() {
                }.getType();
                List<String> temp = new Gson().fromJson(s, type);
                if(temp != null){
                    list.addAll(temp);
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        return list;
    }

    public List<String> loadSearchTaleTagList(){
        String s = readStr("xbook_search_tale_channel_tag_list", "");

        List<String> list = new ArrayList<>();
        if(!TextUtils.isEmpty(s)){
            try{
                Type type = new TypeToken<ArrayList<String>>() {
                }.getType();
                List<String> temp = new Gson().fromJson(s, type);
                if(temp != null){
                    list.addAll(temp);
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        return list;
    }

    /**
     * Writes the key that loadSearchTaleTagList reads; a null list leaves it untouched, and an
     * empty one stores [].
     */
    public void saveSearchTaleTagList(List<String> list){
        if(list != null){
            Type type = new TypeToken<ArrayList<String>>() {
            }.getType();
            saveStr("xbook_search_tale_channel_tag_list", new Gson().toJson(list, type));
        }
    }


    /**
     * The file copy is read only when a preference copy exists. Whatever parses from the
     * preferences is handed to mergeUser, but the value returned is the file copy. When the file
     * is missing or fails to parse, the default device user is returned, even if the preference
     * copy parsed.
     */
    public App1_AppUser getCacheUser(){
        String s = readStr("xbook_user_cache_v1");
        App1_AppUser bbUser = null;
        if(!TextUtils.isEmpty(s)){
            try{
                bbUser = new Gson().fromJson(s, App1_AppUser.class);
            }catch (Exception e){
                e.printStackTrace();
            }
            App1_AppUser bbUserFile = null;
            try{
                // Any read or parse failure leaves bbUserFile null and is only printed.
                String json = FileHelper.readFiletoString(PathUtil.DOWNLOAD_INFO_PATH + "/.pix", "utf-8");

                bbUserFile = new Gson().fromJson(json, App1_AppUser.class);

            }catch (Exception e){
                e.printStackTrace();
            }

            // mergeUser is skipped when the preference JSON did not parse.
            if(bbUser != null){
                AccountSyncService.mergeUser(bbUser, bbUserFile);
            }

            if(bbUserFile != null){
                return bbUserFile;
            }
        }

        return App1_AppUser.getDefaultDeviceUser();
    }
    /**
     * Writes the same JSON to the preference key and to the file that getCacheUser reads. A failed
     * file write is printed, and the preference copy stays saved.
     */
    public void saveCacheUser(App1_AppUser user){
        if(user != null){
            saveStr("xbook_user_cache_v1", new Gson().toJson(user));
            try{
                FileHelper.writeFromBuffer(PathUtil.DOWNLOAD_INFO_PATH + "/.pix", new Gson().toJson(user).getBytes("utf-8"));
            }catch (IOException e){
                e.printStackTrace();
            }
        }
    }
    public void setUserCacheState(boolean cached){
        saveBool("x_user_cache_flag", cached);
    }
    /**
     * False until setUserCacheState(true) stores the flag.
     */
    public boolean isUserCache(){
        return readBool("x_user_cache_flag", false);
    }

    public void saveUserDataState(UserDataStateCacheObject data){
        if(data != null){
            saveStr("user_data_cache", new Gson().toJson(data));
        }
    }
    /**
     * An empty or unparsable string makes Gson return null or throw; either way a new empty object
     * is returned.
     */
    public UserDataStateCacheObject loadUserDataStateCacheObject(){
        String s = "";
        UserDataStateCacheObject object = null;
        try{
            s = readStr("user_data_cache", "");
            object = new Gson().fromJson(s, UserDataStateCacheObject.class);
        }catch (Exception e){
            e.printStackTrace();
        }

        if(object == null){
            object = new UserDataStateCacheObject();
        }
        return object;
    }

    /**
     * Built in code on every call with one remove-ad item at order 0; nothing here reads the
     * store.
     */
    private SKUConfigV2 loadDefaultSKU(){
        List<String> keys = new ArrayList<>();


        SKUConfigV2 mSkuConfig = new SKUConfigV2();
        SKUItemV2 skuItem = null;

        skuItem = new SKUItemV2();
        skuItem.action = SKUConfigV2.action_code_remove_ad;
        skuItem.id = "item_remove_ad";
        skuItem.desc = "永久性清除广告";
        skuItem.order = 0;

        keys.add(skuItem.id);
        mSkuConfig.getAllSKUList().add(skuItem);


        return mSkuConfig;
    }
    public SKUConfigV2 getSKUConfig(){

        return loadDefaultSKU();
    }

    /**
     * False until setShowAppInNotifaction(true) stores the flag.
     */
    public boolean isShowAppInNotifaction(){
        return readBool("is_show_app_notifaction_x", false);
    }
    public void setShowAppInNotifaction(boolean is){
        saveBool("is_show_app_notifaction_x", is);
    }

    /**
     * Stores the value under the key that getBookStoreCnt reads, replacing the old value rather
     * than adding to it.
     */
    public void updateBookStoreCount(int update){
        saveInt("mx_app_launch_cnt_x1", update);
    }
    public int getBookStoreCnt(){
        return readInt("mx_app_launch_cnt_x1", 0);
    }

    /**
     * Keys come back without duplicates or empty entries, in HashSet order rather than saved
     * order: "b,a,,b" gives b and a, in either order.
     */
    public List<String> getSearchKey(){

        String s = readStr("wm_ap_setting_info_search_key");
        if(TextUtils.isEmpty(s)){
            return new ArrayList<>();
        }else{
            String[] srcArr = s.split(",");
            Set<String> set = new HashSet<>(Arrays.asList(srcArr));
            set.remove("");

            return new ArrayList(set);
        }

    }
    public void setSearchKey(List<String> keys){
        // A null list leaves the stored keys untouched; an empty one clears them.
        if(keys != null){
            String s = new Gson().toJson(keys);
            // Gson's array text loses its brackets and quotes, so ["a","b"] becomes a,b. An empty
            // list becomes an empty string, which getSearchKey reads as no keys.
            s = s.replace("[", "").replace("]", "").replace("\"", "");
            saveStr("wm_ap_setting_info_search_key", s);
        }
    }


    /**
     * -1 means no manual sync time has been stored.
     */
    public long getLastManualSyncTime(){
        return readLong("shelf_manual_sync_time", -1);
    }
    public void saveManualSyncTime(){
        long t = System.currentTimeMillis();
        saveLong("shelf_manual_sync_time", t);
    }
    /**
     * When no time is stored, the first call stores the current time and returns it, so later
     * calls measure from that moment.
     */
    public long getLastSyncTime(){
        long s = readLong("shelf_sync_time", -1);
        if(s < 0){
            saveSyncTime();
            s = System.currentTimeMillis();
        }
        return s;
    }
    public void saveSyncTime(){
        long t = System.currentTimeMillis();
        saveLong("shelf_sync_time", t);
    }
    
    
    public void saveTTSRoleId(String roleId){
        saveStr("tts_role_id_v1", roleId);
    }
    /**
     * Returns "default" when no role id is stored.
     */
    public String getTTSRoleId(){
        return readStr("tts_role_id_v1", "default");
    }
    
    /**
     * Defaults to 50 when no speed is stored.
     */
    public int getTTSSpeed(){
        return getInstance().readInt("tts_speed", 50);
    }
    public void saveTTSSpeed(int t){
        getInstance().saveInt("tts_speed", t);
    }
    
    public boolean isOpenTTS(){
        return false;
    }
    public void saveOpenTTS(boolean is){
        getInstance().saveBool("is_openning_tts", is);
    }

    /**
     * Defaults to 0 until saveRateCount stores a value.
     */
    public int getRateCount(){
        return readInt("rate_count", 0);
    }
    public void saveRateCount(int t){
        saveInt("rate_count", t);
    }

    /**
     * -1 means no parser model sync time is stored.
     */
    public long getSaveParserModelSyncTime(){
        return readLong("app_parser_model_sync_date", -1);
    }
    public void saveParserModelSyncTime(long t){
        saveLong("app_parser_model_sync_date", t);
    }
    /**
     * Falls back to ParserModel.newDefault() when the string is missing or fails to parse.
     */
    public ParserModel getParserModel(){
        String s = getInstance().readStr("app_parser_model_v1", "");
        ParserModel model = null;
        if(!TextUtils.isEmpty(s)){
            try{
                model = new Gson().fromJson(s, ParserModel.class);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        if(model == null){
            model = ParserModel.newDefault();
        }
        return model;
    }
    public void saveParserModel(ParserModel model){
        if(model != null){
            saveStr("app_parser_model_v1", new Gson().toJson(model));
        }
    }
    public void saveAutoReadSpeed(int speed){
        saveInt("auto_speed",speed);
    }
    /**
     * Defaults to 60 until saveAutoReadSpeed stores a value.
     */
    public int getAutoReadSpeed(){
        return readInt("auto_speed",60);
    }
    /**
     * Defaults to 0 until saveAutoReadAnimationType stores another type.
     */
    public int getAutoReadAnimationType(){
        return readInt("auto_read_animation_type",0);
    }
    public void saveAutoReadAnimationType(int type){
        saveInt("auto_read_animation_type",type);
    }
}
