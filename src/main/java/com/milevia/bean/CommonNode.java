package com.milevia.bean;

/**
 * Generic node carrying a resource uri and a width and height, all of which default to empty or 0.
 */
public class CommonNode extends BaseNode {
	public String uri = "";
	public int w = 0;
	public int h = 0;
}
