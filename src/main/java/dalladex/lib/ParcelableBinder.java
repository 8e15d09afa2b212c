/*
 * Wraps a single IBinder so it can travel in a Parcel. writeToParcel writes it as a strong binder,
 * and CREATOR reads it back into a new wrapper.
 */
package dalladex.lib;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

class ParcelableBinder implements Parcelable {
    public static final Creator<ParcelableBinder> CREATOR = new Creator<ParcelableBinder>() {
        public final ParcelableBinder createFromParcel(Parcel parcel) {
            return new ParcelableBinder(parcel, (byte) 0);
        }

        public final ParcelableBinder[] newArray(int i) {
            return new ParcelableBinder[i];
        }
    };
    IBinder binder;

    public int describeContents() {
        return 0;
    }

    /**
     * The byte only separates this constructor from the private one for CREATOR; its value is
     * ignored.
     */
    ParcelableBinder(Parcel parcel, byte b) {
        this(parcel);
    }

    ParcelableBinder(IBinder iBinder) {
        this.binder = iBinder;
    }

    private ParcelableBinder(Parcel parcel) {
        this.binder = parcel.readStrongBinder();
    }

    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeStrongBinder(this.binder);
    }
}
