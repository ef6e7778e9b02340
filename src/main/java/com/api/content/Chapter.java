/*
 * One directory entry, which cacheDir stores as one JSON line through a plain Gson; equality and
 * hashing use only id.
 */
package com.api.content;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

 public class Chapter implements Serializable {
	@Expose public String id;
	@Expose public String name;
	public static final String VolumeId="volume";

	@Override
	public boolean equals(Object o) {
		boolean bRet=false;
		// Two distinct chapters whose ids are both null are unequal.
		if(o==this){
			bRet=true;
		}else if(o!=null&&o instanceof Chapter){
			Chapter cb=(Chapter)o;
			if(cb.id!=null){
				bRet=cb.id.equals(this.id);
			} 
		} 
		return bRet;
	}

	@Override
	public int hashCode() {
		return id != null ? id.hashCode() : 0;
	}
	
	
	public String getId() {
		// String concatenation turns a null id into the text "null".
		return id+"";
	}

	public void setId(String idString) {
		try {
			this.id = idString;
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}


	public boolean isVolume() {
		return id.equalsIgnoreCase(VolumeId);
	}


	

}
