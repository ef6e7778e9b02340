/*
 * Heading node holding the title, author and publish date, with its type fixed to node_title.
 */
package com.milevia.bean;

public class TitleNode extends BaseNode {
	public String title;
	public String author;
	public String publishDate;

	public TitleNode(String data,String author,String publishDate) {
		title = data;
		type = node_title;
		this.author=author;
		this.publishDate=publishDate;
	}

}
