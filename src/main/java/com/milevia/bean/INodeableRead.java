/*
 * Common read model for tales and long jokes: content nodes, title, tags, author and publish date.
 * It is Serializable so that implementations can be passed whole.
 */
package com.milevia.bean;

import java.io.Serializable;
import java.util.List;

public interface INodeableRead extends Serializable{
	public List<CommonNode> getContent();

	public String getTitle();

	public List<String> getTagList();

	public String getAuthor();

	public String getPublishDate();

}
