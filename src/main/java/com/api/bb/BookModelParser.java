/*
 * Serializable parser settings for one source type: a base URL, a div key and the keys to replace.
 * Keys come from the constructor list or from the JSON text in replacekeys once load() parses it.
 */
package com.api.bb;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class BookModelParser implements Serializable {
    public int srcType;
    public String baseUrl;
    public String divkey;
    public String replacekeys;
    /**
     * This defaults to 1, and the full constructor sets it to 1 again.
     */
    public int online = 1;
    public List<String> replaceKey = new ArrayList<>();

    public BookModelParser() {
    }

    public BookModelParser(int srcType, String baseUrl, String divkey, List<String> replaceKeys) {
        this.online = 1;
        this.srcType = srcType;
        this.baseUrl = baseUrl;
        this.divkey = divkey;
        replaceKey.addAll(replaceKeys);
    }

    /**
     * Parses replacekeys as a JSON string array and appends it to replaceKey. Each call appends
     * again. If parsing fails or yields nothing, the exception is printed and the list stays
     * unchanged.
     */
    public void load() {
        Type listType = new TypeToken<ArrayList<String>>() {
        }.getType();
        try {
            List<String> list = new Gson().fromJson(replacekeys, listType);
            replaceKey.addAll(list);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
