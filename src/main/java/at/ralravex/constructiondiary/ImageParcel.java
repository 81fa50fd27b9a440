/*
 * Wraps a byte array so it can travel through an Android Parcel. writeToParcel writes the length
 * and then the bytes. CREATOR and readFromParcel read them back in the same order, allocating an
 * array of that length first. myData must be set before writing.
 */
package at.ralravex.constructiondiary;

import android.os.Parcel;
import android.os.Parcelable;

public class ImageParcel implements Parcelable {
    private byte[] myData;

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public ImageParcel createFromParcel(Parcel source) {
            // read data
            int datalength = source.readInt();
            // readByteArray fills an existing array, so it must already have the length written by
            // writeToParcel.
            byte[] data = new byte[datalength];
            source.readByteArray(data);

            // create instance
            return new ImageParcel(data);
        }

        public ImageParcel[] newArray(int size) {
            return new ImageParcel[size];
        }
    };

    public ImageParcel() {
    }

    public ImageParcel(byte[] data) {
        myData = data;
    }

    public void readFromParcel(Parcel in) {
        myData = new byte[in.readInt()];
        in.readByteArray(myData);
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(myData.length);
        dest.writeByteArray(myData);
    }

    public int describeContents() {
        return 0;
    }

    public byte[] getData() {
        return myData;
    }

    public void setData(byte[] data) {
        myData = data;
    }
}
