/*
 * Groups a recorder's status and settings into six inner records, created together with the outer
 * object. Each record's toString ends with a newline, and five of them print a fixed type number.
 * The outer toString joins all six with spaces.
 */
package dalladex.lib;

final class RecorderInfo {
    StatusInfo statusInfo = new StatusInfo();
    DeviceInfo deviceInfo = new DeviceInfo();
    DeviceImageInfo deviceImageInfo = new DeviceImageInfo();
    DiskSetInfo diskSetInfo = new DiskSetInfo();
    GSensorInfo gSensorInfo = new GSensorInfo();
    BLKeyInfo blKeyInfo = new BLKeyInfo();
    boolean enabled;

    /**
     * Unlike the other five records, it has no type field, so its text carries no type number.
     */
    final class StatusInfo {
        private RecorderInfo outer = RecorderInfo.this;
        boolean isRecording;
        boolean isDiskExist;
        int diskSize;
        int diskUsed;
        int battery;

        public final String toString() {
            return "StatusInfo(" + " " + " isRecod: " + isRecording + " isDiskExit: " + isDiskExist + " diskSize: " + diskSize + " diskUsed: " + diskUsed + " battery: " + battery + ")" + '\n';
        }
    }

    final class DeviceInfo {
        private RecorderInfo outer = RecorderInfo.this;
        /**
         * Fixed at 0 here. The other records use 1, 4, 2 and 7.
         */
        private int type = 0;
        String sn;
        String devType;
        String hwVersion;
        String swVersion;
        String releaseDate;

        public final String toString() {
            return "DeviceInfo" + " ( type : " + type + " sn: " + sn + " devType: " + devType + " hwVersion: " + hwVersion + " swVersion: " + swVersion + " releaseDate: " + releaseDate + " )" + '\n';
        }
    }

    final class DeviceImageInfo {
        private RecorderInfo outer = RecorderInfo.this;
        private int type = 1;
        int mainRes;
        int subRes;
        int quality;
        int encType;
        String userOds;
        /**
         * Starts true, while the numeric settings stay 0 until assigned.
         */
        boolean timeOdsOpen = true;

        public final String toString() {
            return "DeviceImageInfo" + " ( type: " + type + " mainRes: " + mainRes + " subRes : " + subRes + " quality: " + quality + " encType: " + encType + " isTimeODSOpen: " + timeOdsOpen + " UserODS: " + userOds + " )" + '\n';
        }
    }

    final class DiskSetInfo {
        private RecorderInfo outer = RecorderInfo.this;
        private int type = 4;
        boolean overwrite = true;
        /**
         * A fresh object already reports overwrite on and a packageTime of 60.
         */
        int packageTime = 60;
        int recorderMode;

        boolean enableAudio;

        public final String toString() {
            return "DiskSetInfo"+ " ( type :"+ type+ " isOverWrite: " + overwrite + " packageTime: " + packageTime + " recoderMode: " + recorderMode + " enableAudio: " + enableAudio + " )" + '\n';
        }
    }

    final class GSensorInfo {
        private RecorderInfo outer = RecorderInfo.this;
        private int type = 2;
        boolean enabled;
        int level;

        public final String toString() {
            return "GSensorInfo" + " ( type: " + type+ " enabled: " + enabled+ " level: " + level + " )" + '\n';
        }
    }

    final class BLKeyInfo {
        private RecorderInfo outer = RecorderInfo.this;
        private int type = 7;
        int mode;
        int photoCount = 1;
        int recordTime = 10;

        /**
         * Labels differ from the field names: mode prints as keyAction, photoCount as captionSize
         * and recordTime as videoLength. Search logs by these labels.
         */
        public final String toString() {
            return "BLKeyInfo" + "{type=" + type + ", keyAction=" + mode  + ", captionSize=" + photoCount + ", videoLength="+ recordTime+ "}" + '\n';
        }
    }

    /**
     * Output order is device, disk, G-sensor, image, status, then key settings, not the field
     * declaration order.
     */
    public final String toString() {
        return deviceInfo.toString() + " " + diskSetInfo.toString() + " " + gSensorInfo.toString() + " " + deviceImageInfo.toString() + " " + statusInfo.toString() + " " + blKeyInfo.toString();
    }
}
