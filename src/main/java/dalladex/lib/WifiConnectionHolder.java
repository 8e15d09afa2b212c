/*
 * Keeps one CommonWifiConnectionModel, built in the constructor with the client callback attached,
 * and passes shutdown and ready signals on to an optional DecoderThread listener.
 */
package dalladex.lib;

import android.os.RemoteException;

final class WifiConnectionHolder {

    private final String modelName = "wifiConnectionModel";

    private final boolean enabled = false;

    private CommonWifiConnectionModel wifiConnectionModel;
    DecoderThread listener;

    WifiConnectionHolder(CallbackToClientImpl argCallback) {
        this.listener = null;
        this.wifiConnectionModel = null;
        if (this.wifiConnectionModel == null) {
            this.wifiConnectionModel = new CommonWifiConnectionModel();
            this.wifiConnectionModel.callback = argCallback;
        }
    }

    protected final CommonWifiConnectionModel getCommonWifiConnectionModel() {
        return this.wifiConnectionModel;
    }

    final void disconnect() throws RemoteException {
        // Reading listener once into a local means the null check and the call use the same
        // object; both this method and setReady do nothing while listener is null.
        final DecoderThread c2dtObj = this.listener;
        if (c2dtObj != null) {
            c2dtObj.shutdown();
        }
    }

    final void setReady() throws RemoteException {
        final DecoderThread c2dtObj = this.listener;
        if (c2dtObj != null) {
            c2dtObj.ready = true;
        }
    }
}
