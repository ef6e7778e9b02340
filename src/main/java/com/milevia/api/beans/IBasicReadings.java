/*
 * Read-only view of a book or reading item that can be serialized. BookType maps the numeric codes
 * 0 to 5 to book sources and converts them back.
 */
package com.milevia.api.beans;

import java.io.Serializable;

public interface IBasicReadings extends Serializable {
	long getDate();

    int getCoverResourceId();

    String getBrief();

    String getCover();

    String getPinYinHeadChar();

    int getSort();

	 String getName();

	/**
	 * 书类别
	 */
	public enum BookType implements Serializable {
		/**
		 * 未知
		 */
		Type_Unkown(0),
		Type_CA(1),
		/**
		 * 红袖书籍
		 */
		TYPE_HONGXIU(2),
		/**
		 * 纵横书籍
		 */
		TYPE_ZONGHENG(3),
		/**
		 * BMOB的书籍
		 */
		TYPE_BMOB(4),
		/**
		 * 笔仙阁的书
		 */
		TYPE_BIXIANGGE(5);

		private int mType;

		private BookType(int type) {
			mType = type;
		}

		@Override
		public String toString() {
			// Yields the numeric code as text, for example "3" for TYPE_ZONGHENG.
			return "" + mType;
		}

		/**
		 * Indexes by ordinal, which matches mType only because the codes are declared in order
		 * from 0. Any value outside 0 to 5 throws ArrayIndexOutOfBoundsException.
		 */
		public static BookType valueOf(int type) {
			return values()[type];
		}

		public int getType() {
			return mType;
		}
	}
}
