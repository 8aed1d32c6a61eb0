/*
 * Holds one drawer entry as a label string and an int image resource value, both set by the
 * constructor and replaceable through setters.
 */
package com.meldatix.Pojo;

public class DrawerItem {

    int imgResID;
    String ItemName;

    public DrawerItem(String itemName, int imgResID) {
        super();
        ItemName = itemName;
        this.imgResID = imgResID;
    }

    public String getItemName() {
        return ItemName;
    }

    public void setItemName(String itemName) {
        ItemName = itemName;
    }

    public int getImgResID() {
        return imgResID;
    }

    public void setImgResID(int imgResID) {
        this.imgResID = imgResID;
    }
}
