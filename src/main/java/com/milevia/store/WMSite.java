package com.milevia.store;

import java.io.Serializable;

/**
 * Serializable site entry; it has no constructor, so its public fields are set after creation.
 */
public class WMSite implements Serializable {
    public int coverId;
    public String name;
    public int srcType;
}
