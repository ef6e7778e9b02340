/*
 * Node carrying a list of tags, copied from the caller's list when the node is built.
 */
package com.milevia.bean;

import java.util.ArrayList;
import java.util.List;

public class TagListNode extends BaseNode {
	public List<String> tagList = new ArrayList<String>();

	public TagListNode(List<String> list) {
		type = node_taglist;
		tagList.addAll(list);

	}

}
