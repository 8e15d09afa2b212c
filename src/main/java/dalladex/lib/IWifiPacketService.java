/*
 * Defines a Binder interface through which a client calls a service: one method reads a
 * CommonWifiConnectionModel back, one passes an int array, and the rest take no arguments and
 * return nothing. Proxy turns each method into a transaction with a fixed code from 1 to 7 and
 * blocks for the reply. Stub.onTransact checks the interface token, dispatches the code to the
 * subclass's method and writes the result. The codes are literals on both sides, so each Proxy
 * method and its onTransact case must use the same number.
 */
package dalladex.lib;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface IWifiPacketService extends IInterface
{
    public CommonWifiConnectionModel getCommonWifiConnectionModel() throws RemoteException;

    public void stopStreamExtractor() throws RemoteException;

    public void setDecoderStartFlag() throws RemoteException;

    public void setUserConfigDoneFlag() throws RemoteException;

    public void setInternetStatusValue(int[] isConnectToInternet) throws RemoteException;

    public void setCameraRestartFlag() throws RemoteException;

    public  void setCameraToSTAFlag() throws RemoteException;


    abstract class Stub extends Binder implements IWifiPacketService
    {

    public Stub()
    {
        this.attachInterface(this, "dalladex.lib.IWifiPacketService");
    }

    /**
     * Returns the local Stub when the binder lives in this process, avoiding parceling, and a
     * Proxy otherwise; a null binder maps to null.
     */
    public static IWifiPacketService asInterface(IBinder obj)
    {
        if (obj == null) {
            return null;
        }
        IInterface localInterface = obj.queryLocalInterface("dalladex.lib.IWifiPacketService");
        if ((localInterface != null) && (localInterface instanceof IWifiPacketService)) {
            return (IWifiPacketService)localInterface;
        }
        return new Proxy(obj);
    }

    public IBinder asBinder()
    {
        return this;
    }

    /**
     * Each case must read arguments and write results in the exact order its Proxy method uses.
     */
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
            throws RemoteException
    {
        switch (code)
        {
            case INTERFACE_TRANSACTION:
            {
                reply.writeString("dalladex.lib.IWifiPacketService");
                return true;
            }
            // Code 1: the reply holds the no-exception marker, then 1 and the model's fields, or
            // just 0 when the model is null.
            case 1:
            {
                data.enforceInterface("dalladex.lib.IWifiPacketService");
                CommonWifiConnectionModel model = getCommonWifiConnectionModel();
                reply.writeNoException();
                if (model != null)
                {
                    reply.writeInt(1);
                    // The flag marks this as a return value.
                    model.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                }
                else
                {
                    reply.writeInt(0);
                }
                return true;
            }
            // Codes 2, 3, 4, 6 and 7 take no arguments; their reply carries only the no-exception
            // marker.
            case 2:
            {
                data.enforceInterface("dalladex.lib.IWifiPacketService");
                stopStreamExtractor();
                reply.writeNoException();
                return true;
            }
            case 3:
            {
                data.enforceInterface("dalladex.lib.IWifiPacketService");
                setDecoderStartFlag();
                reply.writeNoException();
                return true;
            }
            case 4:
            {
                data.enforceInterface("dalladex.lib.IWifiPacketService");
                setUserConfigDoneFlag();
                reply.writeNoException();
                return true;
            }
            case 5:
            {
                data.enforceInterface("dalladex.lib.IWifiPacketService");
                // createIntArray rebuilds the array written by writeIntArray, giving null when the
                // caller sent null.
                setInternetStatusValue(data.createIntArray());
                reply.writeNoException();
                return true;
            }
            case 6:
            {
                data.enforceInterface("dalladex.lib.IWifiPacketService");
                setCameraRestartFlag();
                reply.writeNoException();
                return true;
            }
            case 7:
            {
                data.enforceInterface("dalladex.lib.IWifiPacketService");
                setCameraToSTAFlag();
                reply.writeNoException();
                return true;
            }
        }
        // Any other code, such as one from a client built against a different code table, falls to
        // Binder's default handling.
        return super.onTransact(code, data, reply, flags);
    }

    /**
     * Client-side implementation that forwards each method to the remote binder and rebuilds its
     * result from the reply.
     */
    static final class Proxy implements IWifiPacketService
    {
        private IBinder remote;

        Proxy(IBinder binder)
        {
            remote = binder;
        }

        public IBinder asBinder()
        {
            return remote;
        }

        /**
         * Reads the reply in the order case 1 wrote it: exception marker, presence flag, then the
         * model through its CREATOR.
         */
        public final CommonWifiConnectionModel getCommonWifiConnectionModel()
                throws RemoteException
        {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try
            {
                data.writeInterfaceToken("dalladex.lib.IWifiPacketService");
                remote.transact(1, data, reply, 0);
                // Must come before readInt, because the reply starts with the exception marker.
                reply.readException();
                CommonWifiConnectionModel model;
                // A flag of 0 means the service returned null.
                if (reply.readInt() != 0) {
                    model = CommonWifiConnectionModel.CREATOR.createFromParcel(reply);
                }else {
                    model = null;
                }
                return model;
            }
            finally
            {
                // Parcels go back to the pool in finally, also when transact or reading throws.
                reply.recycle();
                data.recycle();
            }
        }


        public final void stopStreamExtractor()
                throws RemoteException
        {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try
            {
                data.writeInterfaceToken("dalladex.lib.IWifiPacketService");
                // Flags of 0 make this a blocking call that returns once the service method has
                // run.
                remote.transact(2, data, reply, 0);
                reply.readException();
                return;
            }
            finally
            {
                reply.recycle();
                data.recycle();
            }
        }

        public final void setDecoderStartFlag()
                throws RemoteException
        {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try
            {
                data.writeInterfaceToken("dalladex.lib.IWifiPacketService");
                remote.transact(3, data, reply, 0);
                reply.readException();
                return;
            }
            finally
            {
                reply.recycle();
                data.recycle();
            }
        }

        public final void setUserConfigDoneFlag()
                throws RemoteException
        {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try
            {
                data.writeInterfaceToken("dalladex.lib.IWifiPacketService");
                remote.transact(4, data, reply, 0);
                reply.readException();
                return;
            }
            finally
            {
                reply.recycle();
                data.recycle();
            }
        }


        public final void setInternetStatusValue(int[] isConnectToInternet)
                throws RemoteException
        {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try
            {
                data.writeInterfaceToken("dalladex.lib.IWifiPacketService");
                // Null is allowed; writeIntArray records it as a length of -1, which the Stub
                // reads back as null.
                data.writeIntArray(isConnectToInternet);
                remote.transact(5, data, reply, 0);
                // Rethrows any exception reported by the service.
                reply.readException();
                return;
            }
            finally
            {
                reply.recycle();
                data.recycle();
            }
        }

        public final void setCameraRestartFlag()
                throws RemoteException
        {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try
            {
                data.writeInterfaceToken("dalladex.lib.IWifiPacketService");
                remote.transact(6, data, reply, 0);
                reply.readException();
                return;
            }
            finally
            {
                reply.recycle();
                data.recycle();
            }
        }

        public final void setCameraToSTAFlag()
                throws RemoteException
        {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try
            {
                data.writeInterfaceToken("dalladex.lib.IWifiPacketService");
                // The Proxy methods differ only in their code; 7 must match case 7 in onTransact.
                remote.transact(7, data, reply, 0);
                reply.readException();
                return;
            }
            finally
            {
                reply.recycle();
                data.recycle();
            }
        }

    }
    }
}
