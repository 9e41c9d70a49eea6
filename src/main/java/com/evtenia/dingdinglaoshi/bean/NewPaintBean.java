/*
 * Describes one board image by image_id and its full and small image URLs, plus a creation time, a
 * drawing ID and an is_image string, and can travel in an Android Parcel. Only the three
 * constructor values cross a Parcel, and the read order in CREATOR must match the write order in
 * writeToParcel. Equality and hashing use image_id alone, so sets and maps treat beans with the
 * same image_id as one.
 */
package com.evtenia.dingdinglaoshi.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class NewPaintBean extends BaseResult implements Parcelable {
    private String createtime;
    private String drawing_id;
    private String image_id;
    private String imgsmallurl;
    private String imgurl;
    private String is_image;

    /**
     * Takes exactly the three fields that survive parcelling; the rest start null.
     */
    public NewPaintBean(String image_id, String imgurl, String imgsmallurl) {
        this.image_id = image_id;
        this.imgurl = imgurl;
        this.imgsmallurl = imgsmallurl;
    }

    public String getDrawing_id() {
        return drawing_id;
    }

    public void setDrawing_id(String drawing_id) {
        this.drawing_id = drawing_id;
    }

    public String getImage_id() {
        return image_id;
    }

    public void setImage_id(String image_id) {
        this.image_id = image_id;
    }

    public String getImgurl() {
        return imgurl;
    }

    public void setImgurl(String imgurl) {
        this.imgurl = imgurl;
    }

    public String getImgsmallurl() {
        return imgsmallurl;
    }

    public void setImgsmallurl(String imgsmallurl) {
        this.imgsmallurl = imgsmallurl;
    }

    public String getIs_image() {
        return is_image;
    }

    public void setIs_image(String is_image) {
        this.is_image = is_image;
    }

    public String getCreatetime() {
        return createtime;
    }

    public void setCreatetime(String createtime) {
        this.createtime = createtime;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(image_id);
        dest.writeString(imgurl);
        dest.writeString(imgsmallurl);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof NewPaintBean)) return false;

        NewPaintBean that = (NewPaintBean) o;

        return image_id.equals(that.image_id);
    }

    @Override
    public int hashCode() {
        return image_id.hashCode();
    }

    public static final Creator<NewPaintBean> CREATOR = new Creator<NewPaintBean>() {
        @Override
        public NewPaintBean createFromParcel(Parcel source) {
            // Reads the three strings back in write order; swapping any two of these lines would
            // put the URLs into the wrong fields.
            String imgid = source.readString();
            String imgurl = source.readString();
            String imgsmallurl = source.readString();
            return new NewPaintBean(imgid, imgurl, imgsmallurl);
        }

        @Override
        public NewPaintBean[] newArray(int size) {
            return new NewPaintBean[size];
        }
    };
}
