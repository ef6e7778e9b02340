/*
 * Contract for store items, exposing an id, cover, name and description as strings.
 */
package com.milevia.reader.store;

public interface IStoreObj {
	public String getId();
	
	public String getCover();

	public String getName();
	
	public String getDesc();
}
