/*
 * In-memory long joke that supplies its content nodes and title to readers of INodeableRead. It
 * has no tags, author or publish date to offer.
 */
package com.milevia.bean;

import java.util.ArrayList;
import java.util.List;

public class BBPFLongJoke implements INodeableRead {
	public List<CommonNode> content = new ArrayList<>();
	public String title;
	public long createTime;
	public String pFId;
	public String coverUrl;

	@Override
	public List<CommonNode> getContent() {
		return content;
	}

	@Override
	public String getTitle() {
		return title;
	}

	/**
	 * Tags, author and publish date are not kept for long jokes, so these return a new empty list
	 * and empty strings.
	 */
	@Override
	public List<String> getTagList() {
		return new ArrayList<>();
	}

	@Override
	public String getAuthor() {
		return "";
	}

	@Override
	public String getPublishDate() {
		return "";
	}

}
