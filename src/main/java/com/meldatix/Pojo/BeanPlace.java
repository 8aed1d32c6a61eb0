/*
 * Carries one place's location, name, address, contact, rating and descriptive strings, and
 * implements Parcelable so a whole place can travel inside an Intent or Bundle. writeToParcel
 * flattens every field in a fixed order, and the Parcel constructor, reached through CREATOR,
 * reads them back in that same order. The no-argument constructor leaves all values at their field
 * defaults, while the six-argument constructor fills the display and coordinate values.
 */
package com.meldatix.Pojo;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class BeanPlace implements Parcelable {

    private double latitude;
    private double longitude;
    /**
     * placeName, id, placeAddress, reference and Opened start as "" and rating as 0; the other
     * strings start null.
     */
    private String placeName = "";
    private String phone;
    /**
     * distance holds a text form while dist holds a double; neither is derived from the other, and
     * both are parceled separately.
     */
    private String distance;
    private String id = "";
    private String placeAddress = "";
    private int img;
    private int rating = 0;
    private int angle;
    private String CustomerReview;
    private String openCloseTime;
    private String about;
    private String type;
    private String vicinity;
    private String url;
    private boolean temp;
    private String reference = "";
    private String Opened = "";
    private ArrayList<String> phno;
    private double dist;
    private static final long serialVersionUID = 723286916429763724L;

    public boolean isTemp() {
        return temp;
    }

    public void setTemp(boolean temp) {
        this.temp = temp;
    }

    public int getImg() {
        return img;
    }

    public void setImg(int img) {
        this.img = img;
    }

    public String getDistance() {
        return distance;
    }

    public void setDistance(String distance) {
        this.distance = distance;
    }

    public int getRating() {
        return rating;
    }

    public void setRating(int rating) {
        this.rating = rating;
    }

    public String getCustomerReview() {
        return CustomerReview;
    }

    public void setCustomerReview(String customerReview) {
        CustomerReview = customerReview;
    }

    public String getAbout() {
        return about;
    }

    public void setAbout(String about) {
        this.about = about;
    }

    public String getOpenCloseTime() {
        return openCloseTime;
    }

    public void setOpenCloseTime(String openCloseTime) {
        this.openCloseTime = openCloseTime;
    }

    public String getVicinity() {
        return vicinity;
    }

    public void setVicinity(String vicinity) {
        this.vicinity = vicinity;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public BeanPlace() {
    }


    /**
     * Must read exactly the sequence writeToParcel writes, starting placeName, id, latitude,
     * longitude; one added or moved field would misalign every value after it.
     */
    protected BeanPlace(Parcel in) {
        placeName = in.readString();
        id = in.readString();
        latitude = in.readDouble();
        longitude = in.readDouble();
        placeAddress = in.readString();
        dist = in.readDouble();
        distance = in.readString();
        rating = in.readInt();
        phone = in.readString();
        // temp travels as one byte, 0x01 for true and 0x00 for false; any nonzero byte reads back
        // as true.
        temp = in.readByte() != 0x00;
        angle = in.readInt();
        img = in.readInt();
        // Marker byte 0x01 means a list follows and is read into a fresh ArrayList; 0x00 means
        // phno was null and no list was written.
        if (in.readByte() == 0x01) {
            phno = new ArrayList<String>();
            in.readList(phno, String.class.getClassLoader());
        } else {
            phno = null;
        }
        reference = in.readString();
        Opened = in.readString();
        CustomerReview = in.readString();
        about = in.readString();
        openCloseTime = in.readString();
        vicinity = in.readString();
        type = in.readString();
        url = in.readString();
    }

    /**
     * Sets name, address, image, distance text and coordinates; dist, rating, phone, phno and the
     * rest keep their defaults.
     */
    public BeanPlace(String placeName, String placeAddress, int img, String distance,
                     double latitude, double longitude) {
        this.placeAddress = placeAddress;
        this.placeName = placeName;
        this.distance = distance;
        this.img = img;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getPlaceName() {
        return placeName;
    }

    public void setPlaceName(String placeName) {
        this.placeName = placeName;
    }

    public String getPlaceAddress() {
        return placeAddress;
    }

    public void setPlaceAddress(String placeAddress) {
        this.placeAddress = placeAddress;
    }

    public double getDist() {
        return dist;
    }

    /**
     * Takes a boxed Double and unboxes it, so passing null throws NullPointerException.
     */
    public void setDist(Double dist) {
        this.dist = dist;
    }

    public ArrayList<String> getPhno() {
        return phno;
    }

    public void setPhno(ArrayList<String> phno) {
        this.phno = phno;
    }

    public int getAngle() {
        return angle;
    }

    public void setAngle(int angle) {
        this.angle = angle;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getReference() {
        return reference;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public String getOpened() {
        return Opened;
    }

    public void setOpened(String opened) {
        Opened = opened;
    }

    /**
     * 0 reports that the parcel holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Field order here is the parcel format; any change must be mirrored in BeanPlace(Parcel in).
     * flags is not consulted.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(placeName);
        dest.writeString(id);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeString(placeAddress);
        dest.writeDouble(dist);
        dest.writeString(distance);
        dest.writeInt(rating);
        dest.writeString(phone);
        dest.writeByte((byte) (temp ? 0x01 : 0x00));
        dest.writeInt(angle);
        dest.writeInt(img);
        // Example: with phno null only 0x00 is written; with phno ["a","b"], 0x01 is written
        // followed by the list, which the reader rebuilds as a new ArrayList.
        if (phno == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(phno);
        }
        dest.writeString(reference);
        dest.writeString(Opened);
        dest.writeString(CustomerReview);
        dest.writeString(about);
        dest.writeString(openCloseTime);
        dest.writeString(vicinity);
        dest.writeString(type);
        dest.writeString(url);
    }

    @SuppressWarnings("unused")
    public static final Parcelable.Creator<BeanPlace> CREATOR = new Parcelable.Creator<BeanPlace>() {
        @Override
        public BeanPlace createFromParcel(Parcel in) {
            return new BeanPlace(in);
        }

        @Override
        public BeanPlace[] newArray(int size) {
            return new BeanPlace[size];
        }
    };

}
