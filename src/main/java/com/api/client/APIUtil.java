/*
 * Calls the reader backend under one base URL. reportBookError posts a batch of client records,
 * and getAllParser fetches and loads the parser definitions. Both catch exceptions themselves and
 * return false or an empty list instead.
 */
package com.api.client;

import com.api.bb.BookModelParser;
import com.api.exception.NetErrorException;
import com.api.net.NetWorkUtil;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 客户端相关API接口
 */
public class APIUtil {
	
	
	/**
	 * The base URL is read from the reader.api.url system property and falls back to the built-in
	 * address when the property is unset.
	 */
	public final static String url = System.getProperty("reader.api.url", "http://203.0.113.10:8080/PerfectReader/cdm");

	public static boolean reportBookError(List<ClientUserData> reports) throws NetErrorException{
		boolean result = false;
		try {
			Map<String, String> params = new HashMap<>();
			Gson gson = new Gson();
			String json = gson.toJson(reports);
			params.put("data", json);
			String ret = NetWorkUtil.postNetString(url+"/reportBookError", params);
			// Success is judged by the raw response text containing "code":0, not by parsing the
			// JSON.
			result = ret.contains("\"code\":0");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * 获取所有的数据解析转换器
	 * @throws NetErrorException 
	 */
	public static List<BookModelParser> getAllParser() throws NetErrorException{
		List<BookModelParser> rets;
		try {
			rets = new ArrayList<>();
			String res = NetWorkUtil.getNetString(url+"/getParser");
			JSONObject jsonObject = new JSONObject(res);
			// optInt yields 0 when code is absent, so a response without a code is read as
			// success.
			if(jsonObject.optInt("code") == 0){
				JSONArray datas = jsonObject.optJSONArray("data");
				if(datas!=null && datas.length()>0){
					for(int i=0;i<datas.length();i++){
						JSONObject parser = datas.optJSONObject(i);
						BookModelParser b = new Gson().fromJson(parser.toString(), BookModelParser.class);
						if(b!=null){
							b.load();
						}
						rets.add(b);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure, even after some parsers were added, returns a fresh empty list.
			rets = new ArrayList<>();
		}
		return rets;
	}
}
