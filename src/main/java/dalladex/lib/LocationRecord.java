/*
 * Mutable holder for one timestamped location sample, read and written directly through its
 * package fields; the methods only derive values from the type byte and the millisecond time.
 */
package dalladex.lib;

final class LocationRecord {
    float accuracy;
    float altitude;
    byte type;
    float bearing;
    int count;
    int status;
    long timeMillis;
    long systemTime;
    boolean valid;
    int satellites;
    float speed;
    float heading;
    float latitude;
    float longitude;

    LocationRecord() {
    }

    /**
     * Integer division truncates: 1999 ms gives 1 s.
     */
    final long getTimeSeconds() {
        return this.timeMillis / 1000;
    }

    /**
     * Fills from the last index down so no slot is left null; an argument of 0 returns an empty
     * array.
     */
    static LocationRecord[] createArray(int i) {
        LocationRecord[] locationRecordArr = new LocationRecord[i];
        while (true) {
            int i2 = i - 1;
            if (i <= 0) {
                return locationRecordArr;
            }
            locationRecordArr[i2] = new LocationRecord();
            i = i2;
        }
    }

    final boolean isType1Or5() {
        byte type = getType();
        return type == 5 || type == 1;
    }

    final boolean isType7() {
        return getType() == 7;
    }

    // The low five bits hold the record type
    final byte getType() {
        return (byte) (this.type & 31);
    }

    @Override
    public final String toString() {
        return "time:" + getTimeSeconds() + " type:" + ((int) this.type) + " systemTime:" + this.systemTime;
    }
}
