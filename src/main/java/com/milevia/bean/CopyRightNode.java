package com.milevia.bean;

public class CopyRightNode extends BaseNode {

	public String copyRight;

	/**
	 * Fixes the type to node_copyright and keeps the given text as is.
	 */
	public CopyRightNode(String data) {
		type = node_copyright;
		copyRight = data;
	}

}
