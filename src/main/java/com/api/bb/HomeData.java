package com.api.bb;

import com.api.utils.FileHelper;
import com.google.gson.Gson;
import com.milevia.ui.XApp;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class HomeData implements Serializable {
    public List<BBNovel> boyRecommends = new ArrayList<>();
    public List<BBNovel> girlRecommends = new ArrayList<>();
    public List<BBNovel> blRecommends = new ArrayList<>();
    public List<BBNovel> jingdian = new ArrayList<>();
    public List<BBNovel> jqnnList = new ArrayList<>();
    public List<BBNovel> dhdzkList = new ArrayList<>();


    /**
     * Tries home_data_x.json first. It falls back to home_data.json only if that read or parse
     * fails or yields null. Returns null if both fail.
     */
    public static HomeData newDefault() {


        HomeData data = null;

        try {
            String json = FileHelper.readAssetsJsonFile(XApp.getInstance(), "home_data_x.json");
            data = new Gson().fromJson(json, HomeData.class);
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (data == null) {
            try {
                String json = FileHelper.readAssetsJsonFile(XApp.getInstance(), "home_data.json");
                data = new Gson().fromJson(json, HomeData.class);
                System.gc();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return data;
    }
}
