/*
 * Serves the IWifiPacketService binder interface by forwarding control flags to a DecoderThread
 * and returning a CommonWifiConnectionModel created once in the constructor. Every setter does
 * nothing while decoderThread is null. stopStreamExtractor is the only method that ends the
 * thread, releases it and clears the reference.
 */
package dalladex.lib;

import android.os.RemoteException;

final class WifiPacketServiceImpl extends IWifiPacketService.Stub {
	private final String _TAG = "wifiAIDLImpl";
	private final boolean DEBUG = false;
    DecoderThread decoderThread = null;
    private CommonWifiConnectionModel commonWifiConnectionModel = null;

    WifiPacketServiceImpl() {
        if (commonWifiConnectionModel == null) {
            commonWifiConnectionModel = new CommonWifiConnectionModel();
        }
    }

    @Override
    public final CommonWifiConnectionModel getCommonWifiConnectionModel() throws RemoteException {
        // Returns the same instance on every call.
        return commonWifiConnectionModel;
    }

    @Override
    public final void stopStreamExtractor() {
        // Repeats stop request, interrupt and a 100 ms join until the thread dies or 300 attempts
        // pass, about 30 s at most. Status and release are applied even if the thread is still
        // alive.
        try {
            int cnt = 0;
            if (decoderThread != null) {
                decoderThread.requestStop();
                while (decoderThread.isAlive()) {
                    decoderThread.requestStop();
                    cnt++;
                    try {
                        decoderThread.interrupt();
                        decoderThread.join(100);
                    }
                    catch (InterruptedException ex) {
                    }
                    // Caps the wait so that a thread which ignores stop requests cannot block this
                    // call indefinitely.
                    if (cnt >= 300) break;
                }
                decoderThread.setStatus(1);
                decoderThread.release();
                // Cleared so that later flag calls become no-ops and a second stop call skips the
                // shutdown.
                decoderThread = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public final void setDecoderStartFlag() {
        if (decoderThread != null ) {
            decoderThread.setDecoderStart();
        }
    }

    @Override
    public final void setCameraToSTAFlag() {
        if (decoderThread != null) {
            // Sets the field directly rather than through a method, unlike the start,
            // internet-status and user-config flags.
            decoderThread.cameraToSta = true;
        }
    }

    @Override
    public final void setInternetStatusValue(int[] internet_status) {
        if (decoderThread != null) {
            decoderThread.setInternetStatus(internet_status);
        }
    }

    @Override
    public final void setUserConfigDoneFlag() {
        if (decoderThread != null) {
            decoderThread.setUserConfigDone();
        }
    }

    @Override
    public final void setCameraRestartFlag(){
        if (decoderThread != null) {
            decoderThread.cameraRestart = true;
        }
    }        
};
