/*
 * Serializable payment record whose identity rests only on t_id.
 */
package com.api.bb;

import com.milevia.ui.XApp;

import java.io.Serializable;

public class PayRecord implements Serializable {
    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (!(o instanceof PayRecord)) return false;

        final PayRecord that = (PayRecord) o;

        // Records with equal t_id are equal even when their type, bid or version differ. Two null
        // ids also count as equal.
        return !(t_id != null ? !t_id.equals(that.t_id) : that.t_id != null);
    }

    @Override
    public int hashCode() {
        // A null t_id hashes to 0, which matches equals.
        return t_id != null ? t_id.hashCode() : 0;
    }

    public String t_id;
    public String type;
    public String bid;
    /**
     * The default stamps the running app version as "name(code)", as BBPayRecord does.
     */
    public String version = XApp.getInstance().getLocalVersionName() + "(" + XApp.getInstance().getLocalVersionCode() + ")";

}
