/*
 * Joke record stored in the ORMLite table xw_jokes, which also extends BmobObject and serves as a
 * rateable item for CommonToolBar. Identity rests on Id alone. rateState holds the current user's
 * vote in memory only: 0 means none, 1 up and 2 down. The favourite check queries the app's
 * favourite-jokes DAO by Id.
 */
package com.milevia.bean;

import cn.bmob.v3.BmobObject;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.milevia.ui.XApp;
import com.milevia.widget.CommonToolBar;

import java.util.Random;

/**
 * 段子
 *
 */
@DatabaseTable(tableName = "xw_jokes")
public class BBPFJoke extends BmobObject implements CommonToolBar.IRateObject {

	@DatabaseField
	public String content;

	/**
	 * Primary key of the local table, and the only field that equals and hashCode compare.
	 */
	@DatabaseField(id = true)
	public String Id;
	@DatabaseField
	public String imgUrl;
	@DatabaseField
	public String title;
	@DatabaseField
	public String tagList;
	@DatabaseField
	public String coverUrl;
	@DatabaseField
	public Integer RateUp;
	@DatabaseField
	public Integer RateDown;
	@DatabaseField
	public long createTime;
	/**
	 * Has no DatabaseField annotation, so the vote is never stored in the table; resetRateState
	 * returns it to 0.
	 */
	public int rateState = 0;

	/**
	 * Hashes Id alone, as equals compares.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((Id == null) ? 0 : Id.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		BBPFJoke other = (BBPFJoke) obj;
		if (Id == null) {
			if (other.Id != null)
				return false;
		} else if (!Id.equals(other.Id))
			return false;
		return true;
	}

	@Override
	public boolean hasRateUp() {
		return rateState == 1;
	}

	@Override
	public boolean hasRateDown() {
		return rateState == 2;
	}

	/**
	 * Reports true only when the favourites table holds this Id; any exception from the lookup
	 * yields false.
	 */
	@Override
	public boolean hasFaved() {
		boolean ret = false;
		try {
			ret = XApp.getInstance().getDBHelper().getFavJokeDao()
					.idExists(this.Id);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	@Override
	public void setRateUp() {
		this.rateState = 1;
	}

	@Override
	public void setRateDown() {
		this.rateState = 2;
	}

	@Override
	public int Rateup() {
		// A count below 1000 is replaced by a time-seeded random value from 1000 to 5999 and
		// written back to the field, so later calls return that same value.
		if (RateUp.intValue() < 1000) {
			Random rand = new Random(System.currentTimeMillis());
			RateUp = 1000 + rand.nextInt(5000);
		}
		return RateUp.intValue();
	}

	@Override
	public int RateDown() {
		// Same as Rateup, with a floor of 100 and random values from 100 to 399.
		if (RateDown.intValue() < 100) {
			Random rand = new Random(System.currentTimeMillis());
			RateDown = 100 + rand.nextInt(300);
		}
		return RateDown.intValue();
	}

	public void resetRateState() {
		this.rateState = 0;
	}

}
