/*
 * Plain holder for three int values, one detail value and two image values, each read and written
 * through its own getter and setter and zero until set.
 */
package com.meldatix.Pojo;

public class AppIntroduction {
    private int detail;
    private  int imageRes;
    private int imageCircle;

    public int getDetail() {
        return detail;
    }

    public void setDetail(int detail) {
        this.detail = detail;
    }

    public int getImageCircle() {
        return imageCircle;
    }

    public int getImageRes() {
        return imageRes;
    }

    public void setImageRes(int imageRes) {
        this.imageRes = imageRes;
    }

    public void setImageCircle(int imageCircle) {
        this.imageCircle = imageCircle;
    }
}
