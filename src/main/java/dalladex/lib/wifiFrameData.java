/*
 * Carries a frame index, a status byte and a byte array across a Parcel; the unparceled bytes are
 * not kept in the instance. After unparceling, storeStatus tells whether a VideoStreamBuffer took
 * the frame.
 */
package dalladex.lib;

import android.os.Parcel;
import android.os.Parcelable;

public class wifiFrameData implements Parcelable {


    private final String tag;
    byte storeStatus;
    int frameIndex;
    private final boolean closed;

    protected wifiFrameData(Parcel parcel) {
        this.tag = "wifiFrameData";
        this.closed = false;
        this.storeStatus = 0;
        // Read order is frameIndex, storeStatus, then the array, mirroring writeToParcel.
        this.frameIndex = parcel.readInt();
        this.storeStatus = parcel.readByte();
        // The frame bytes go straight to the VideoStreamBuffer instance, and storeStatus becomes
        // 1. Without an instance the array is read and dropped, and storeStatus keeps its parceled
        // value.
        byte[] frameBytes = parcel.createByteArray();
        VideoStreamBuffer videoStreamBuffer = VideoStreamBuffer.getInstance();
        if (videoStreamBuffer != null) {
            this.storeStatus = 1;
            videoStreamBuffer.pushBytes(frameBytes,this.frameIndex);
        }

    }

    public wifiFrameData() {
        this.tag = "wifiFrameData";
        this.closed = false;
        this.storeStatus = 0;
    }

    public static final Creator<wifiFrameData> CREATOR = new Creator<wifiFrameData>() {
        @Override
        public final wifiFrameData createFromParcel(Parcel parcel) {
            return new wifiFrameData(parcel);
        }

        @Override
        public final wifiFrameData[] newArray(int size) {
            return new wifiFrameData[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }


    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The array written is always null, so on the receiving side createByteArray yields null,
        // and that null is what gets passed to pushBytes.
        parcel.writeInt(this.frameIndex);
        parcel.writeByte(this.storeStatus);
        byte[] data = null;
        parcel.writeByteArray(data);
    }

    @Override
    public String toString ()
    {
        byte[] data = null;
        // data is null here, so the result is always "data1 = 0, data2=null".
        return "data1 = 0, data2="+(data == null ? "null" : data[0]+" "+data[4]+" "+data[8]+" "+data[9]);
    }

}
