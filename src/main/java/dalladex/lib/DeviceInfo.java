/*
 * Holds a device's product description and system status as two inner data classes, and creates
 * one of each with every DeviceInfo. Their fields are package-private and assigned by callers. The
 * only behavior is a toString in each class for logging.
 */
package dalladex.lib;

final class DeviceInfo {
    ProductInfo productInfo;
    SystemStat systemStat;

    {
        systemStat = new SystemStat();
        productInfo = new ProductInfo();
    }

    final class ProductInfo {
        int type;
        int vChnCount; // number of video channels
        int aChnCount; // audio channels
        int inCount;
        int outCount;
        int serialCount;
        int diskCount;
        String diskArray;
        String authResult;
        String reserved;
        private DeviceInfo outer = DeviceInfo.this;

        @Override
        public final String toString() {
            return "MVDRProductInfo :( type: " + type + " VChnCount: " + vChnCount + " AChnCount: " + aChnCount + " InCount: " + inCount
                    + " OutCount: " + outCount + " SerialCount: " + serialCount + " DiskCount: " + diskCount + " DiskArry: " + diskArray +
                    " AuthRst: <" + authResult + ">)\n";
        }
    }

    final class SystemStat {
        String hardwareVersion;
        String softwareVersion;
        String mcuVersion;
        String deviceSn;
        int voltage;
        int temperature;
        int accStatus;
        String ioStatus;
        String gsensorStatus;
        String gpsStatus;
        String modemStatus;
        String wifiStatus;
        String sdStatus;
        String storageStatus;
        String cameraStatus;
        int powerStatus;
        private DeviceInfo outer = DeviceInfo.this;

        @Override
        public final String toString() {
            return "MVDRSystemStat: ( Hardware Version: " + hardwareVersion + "\n" +
                    "Software Version: " + softwareVersion + "\n" +
                    "MCU Version: " + mcuVersion + "\n" +
                    "Device SN: " + deviceSn + "\n" +
                    "Voltage: " + voltage + "\n" +
                    "Temperature: " + temperature + "\n" +
                    "ACC Status: " + accStatus + "\n" +
                    "IO Status: " + ioStatus + "\n" +
                    "Gsensor Status : " + gsensorStatus + "\n" +
                    "GPS Status: " + gpsStatus + "\n" +
                    "Storage Status: " + storageStatus + "\n" +
                    "WIFI Status: " + wifiStatus + ")";
        }
    }
}
