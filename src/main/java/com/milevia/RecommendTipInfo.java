/*
 * Serializable holder pairing an id and JSON text with a never-show flag.
 */
package com.milevia;

import java.io.Serializable;

public class RecommendTipInfo implements Serializable {
	public  String id;
	public  String strJson;
	public  boolean neverShowFlag = false;
}
