/*
 * Carries a name and a URL between Android components as a Parcelable; only the URL has a getter.
 */
package com.fenrevex.savesmuledown.model2;

import android.os.Parcel;
import android.os.Parcelable;

public class LinkParcel implements Parcelable{
    private String name;
    private String url;

    /**
     * Reads in the same order writeToParcel writes, name then url; changing one order without the
     * other swaps the two fields.
     */
    private LinkParcel(Parcel in) {
        name = in.readString();
        url = in.readString();
    }

    public static final Creator<LinkParcel> CREATOR = new Creator<LinkParcel>() {
        @Override
        public LinkParcel createFromParcel(Parcel in) {
            return new LinkParcel(in);
        }
        @Override
        public LinkParcel[] newArray(int size) {
            return new LinkParcel[size];
        }
    };

    public LinkParcel(String name,String url){
        this.name=name;
        this.url=url;
    }

    public String getUrl(){

        return this.url;
    }

    @Override
    public int describeContents() {
        // 0 means the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(url);
    }
}
