/*
 * Holds four groups of mode settings and carries them across a Parcel. Each group has a mode
 * number, a one-element valid flag and a one-element present flag, and the first three also have a
 * two-slot name array. Both constructors set the same defaults through initDefaults, and the
 * Parcel constructor then reads back what writeToParcel wrote. The wire order is first, fourth,
 * second, third. Each group writes its present flag array and, only when that flag is true, its
 * mode, valid array and names. Reader and writer must keep this order and these conditions in
 * step, or later groups are read from the wrong offsets.
 */
package dalladex.lib;

import android.os.Parcel;
import android.os.Parcelable;

class wifiConnectionModeInfoDetails implements Parcelable {
    private int firstMode;
    boolean[] firstValid;
    String[] firstNames;
    private int secondMode;
    boolean[] secondValid;
    String[] secondNames;
    private int thirdMode;
    boolean[] thirdValid;
    String[] thirdNames;
    private int fourthMode;
    boolean[] fourthValid;
    boolean[] firstPresent;
    boolean[] secondPresent;
    boolean[] thirdPresent;
    boolean[] fourthPresent;

    public static final Creator<wifiConnectionModeInfoDetails> CREATOR = new Creator<wifiConnectionModeInfoDetails>() {
        @Override
        public final wifiConnectionModeInfoDetails createFromParcel(Parcel in) {
            return new wifiConnectionModeInfoDetails(in);
        }

        @Override
        public final wifiConnectionModeInfoDetails[] newArray(int size) {
            return new wifiConnectionModeInfoDetails[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }


    /**
     * Modes start at 1, 2, 3 and 4. initDefaults leaves every present flag false, so a fresh
     * instance parcels as four flag arrays only.
     */
    wifiConnectionModeInfoDetails() {
        this.firstMode = 1;
        this.firstValid = new boolean[1];
        this.firstNames = null;
        this.firstPresent = new boolean[1];
        this.secondMode = 2;
        this.secondValid = new boolean[1];
        this.secondNames = null;
        this.secondPresent = new boolean[1];
        this.thirdMode = 3;
        this.thirdValid = new boolean[1];
        this.thirdNames = null;
        this.thirdPresent = new boolean[1];
        this.fourthMode = 4;
        this.fourthValid = new boolean[1];
        this.fourthPresent = new boolean[1];
        this.initDefaults();
    }

    /**
     * Defaults are set first, so any group whose present flag reads false keeps them.
     */
    protected wifiConnectionModeInfoDetails(Parcel parcel) {
        this.firstMode = 1;
        this.firstValid = new boolean[1];
        this.firstNames = null;
        this.firstPresent = new boolean[1];
        this.secondMode = 2;
        this.secondValid = new boolean[1];
        this.secondNames = null;
        this.secondPresent = new boolean[1];
        this.thirdMode = 3;
        this.thirdValid = new boolean[1];
        this.thirdNames = null;
        this.thirdPresent = new boolean[1];
        this.fourthMode = 4;
        this.fourthValid = new boolean[1];
        this.fourthPresent = new boolean[1];
        this.initDefaults();
        // The read calls fill the existing arrays, so the one-element flag arrays and two-slot
        // name arrays must match the lengths written. This holds because writeToParcel sends these
        // same arrays.
        parcel.readBooleanArray(this.firstPresent);
        if(this.firstPresent[0]) {
            this.firstMode = parcel.readInt();
            parcel.readBooleanArray(this.firstValid);
            parcel.readStringArray(this.firstNames);
        }

        // The fourth group comes second on the wire and carries no names.
        parcel.readBooleanArray(this.fourthPresent);
        if(this.fourthPresent[0]) {
            this.fourthMode = parcel.readInt();
            parcel.readBooleanArray(this.fourthValid);
        }

        parcel.readBooleanArray(this.secondPresent);
        if(this.secondPresent[0]) {
            this.secondMode = parcel.readInt();
            parcel.readBooleanArray(this.secondValid);
            parcel.readStringArray(this.secondNames);
        }

        parcel.readBooleanArray(this.thirdPresent);
        if(this.thirdPresent[0]) {
            this.thirdMode = parcel.readInt();
            parcel.readBooleanArray(this.thirdValid);
            parcel.readStringArray(this.thirdNames);
        }

    }

    /**
     * Creates name arrays only where missing, marks the first three groups valid and the fourth
     * not, and clears every present flag.
     */
    private void initDefaults() {
        if(this.firstNames == null) {
            this.firstNames = new String[2];
        }

        if(this.secondNames == null) {
            this.secondNames = new String[2];
        }

        if(this.thirdNames == null) {
            this.thirdNames = new String[2];
        }

        this.firstValid[0] = true;
        this.firstPresent[0] = false;
        this.secondValid[0] = true;
        this.secondPresent[0] = false;
        this.fourthValid[0] = false;
        this.fourthPresent[0] = false;
        this.thirdValid[0] = true;
        this.thirdPresent[0] = false;
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A group beyond its flag is written only when that flag is set, matching the reads in the
        // Parcel constructor.
        dest.writeBooleanArray(this.firstPresent);
        if(this.firstPresent[0]) {
            dest.writeInt(this.firstMode);
            dest.writeBooleanArray(this.firstValid);
            dest.writeStringArray(this.firstNames);
        }

        dest.writeBooleanArray(this.fourthPresent);
        if(this.fourthPresent[0]) {
            dest.writeInt(this.fourthMode);
            dest.writeBooleanArray(this.fourthValid);
        }

        dest.writeBooleanArray(this.secondPresent);
        if(this.secondPresent[0]) {
            dest.writeInt(this.secondMode);
            dest.writeBooleanArray(this.secondValid);
            dest.writeStringArray(this.secondNames);
        }

        dest.writeBooleanArray(this.thirdPresent);
        if(this.thirdPresent[0]) {
            dest.writeInt(this.thirdMode);
            dest.writeBooleanArray(this.thirdValid);
            dest.writeStringArray(this.thirdNames);
        }

    }
}
