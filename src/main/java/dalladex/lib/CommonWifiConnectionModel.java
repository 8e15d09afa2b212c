package dalladex.lib;

import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

/**
 * writeToParcel writes nothing, and createFromParcel returns a fresh object. A copy passed through
 * a Parcel therefore has a null callback, and all its notify methods do nothing.
 */
class CommonWifiConnectionModel implements Parcelable {

    ICallbackToClient callback;
	private final boolean ready = false;
	private final String logTag = "CommonWifiConnection";

	/**
	 * Args are sent in this order: attempt, vendor, camera IP, time taken. The numbers are sent as
	 * decimal strings.
	 */
	void notifyConnectionSuccess(int attempt, String vendor,
			String cameraIpAddr, int timeTaken) throws RemoteException {
        // With no callback the event is dropped silently; a RemoteException from the client
        // reaches the caller.
        if (callback != null) {
            String[] args = new String[4];
            args[0] = Integer.toString(attempt);
            args[1] = vendor;
            args[2] = cameraIpAddr;
            args[3] = String.valueOf(timeTaken);
            callback.notifyClient("camera_connection_success", args);
        }
    }

    /**
     * The args array is forwarded unchanged and may be null.
     */
    void notifySerialNumber(String[] args) throws RemoteException {
        if (callback != null) {
            callback.notifyClient("camera_serial_number", args);
        }
    }

    void notifyDiagnosticFileName(String name) throws RemoteException {
        if (callback != null) {
            String[] args = new String[1];
            args[0] = name;
            callback.notifyClient("diagnostic_file_name", args);
        }
    }

    void notifySwitchingToSta() throws RemoteException {
        if (callback != null) {
            // Events without details send null rather than an empty array.
            callback.notifyClient("switching_camera_to_sta", null);
        }
    }

    void notifyUnableToConnectInAp() throws RemoteException {
        if (callback != null) {
            callback.notifyClient("unable_to_connect_to_wifi_in_ap", null);
        }
    }

    void notifyWriteWifiDirectConnection(String[] args) throws RemoteException {
        if (callback != null) {
            callback.notifyClient("write_wifi_direct_connection", args);
        }
    }

    void notifyWriteHotSpotConnection(String[] args) throws RemoteException {
        if (callback != null) {
            callback.notifyClient("write_hot_spot_connection", args);
        }
    }

    void notifyNumberOfAttempts(String[] args) throws RemoteException {
        if (callback != null) {
            callback.notifyClient("number_of_attempts", args);
        }
    }

	void notifyDiagnosticEnd(int status) throws RemoteException {
        if (callback != null) {
            String[] args = new String[1];
            // The status is sent as its decimal string, for example 0 becomes "0".
            args[0] = Integer.toString(status);
            callback.notifyClient("diagnostic_end", args);
        }
    }

    void notifyDiagnosticStopStreaming() throws RemoteException {
        if (callback != null) {
            callback.notifyClient("diagnostic_stop_streaming", null);
        }
    }

    @Override
	public int describeContents() {
		// 0 means the object holds no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {

	}

	public static final Parcelable.Creator<CommonWifiConnectionModel> CREATOR
			= new Parcelable.Creator<CommonWifiConnectionModel>() {
		public CommonWifiConnectionModel createFromParcel(Parcel in) {
			return new CommonWifiConnectionModel();
		}

		public CommonWifiConnectionModel[] newArray(int size) {
			return new CommonWifiConnectionModel[size];
		}
	};
}
