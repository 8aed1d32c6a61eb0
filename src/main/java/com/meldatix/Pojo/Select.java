/*
 * Wraps one boolean flag; the Boolean accessors box it, so setSelect(null) throws
 * NullPointerException when unboxing.
 */
package com.meldatix.Pojo;

public class Select {

    boolean select=false;

    public Select(boolean select) {
        this.select = select;
    }

    public Boolean getSelect() {
        return select;
    }

    public void setSelect(Boolean select) {
        this.select = select;
    }
}
