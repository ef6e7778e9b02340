/*
 * Hashes the UTF-8 bytes of a string with MD5 and returns 32 lowercase hex digits. Any failure,
 * including a null key, is printed and yields an empty string.
 */
package com.milevia.api.encript;

import java.security.MessageDigest;

public final class MD5Util {
	
    public static String md5(String key) {
        String md5;
        try {
            // 得到一个md5的消息摘要
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // 添加要进行计算摘要的信息
            digest.update(key.getBytes("UTF-8"));
            // 得到该摘要
            byte[] bs = digest.digest();
            // 将得到的字节数组变成字符串返回
            StringBuffer hexValue = new StringBuffer();
            for (int i = 0; i < bs.length; i++) {
                // Masking turns the signed byte into 0–255. Values under 16 get a leading zero (10
                // gives 0a), so every byte yields two digits.
                int val = ((int) bs[i]) & 0xff;
                if (val < 16){
                    hexValue.append("0" + Integer.toHexString(val));
                }else{
                    hexValue.append(Integer.toHexString(val));
                }
            }
            md5=hexValue.toString();
        } catch (Exception e) {
            e.printStackTrace();
            md5="";
        }
        return md5;
    }
}
