/*
 * Serializable category entry holding a name, a source type and category strings.
 */
package com.api.bb;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class BBCategoryItem implements Serializable {
    public String name;
    public int srcType;
    public List<String> categoryList = new ArrayList<>();


}
