package dalladex.lib;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface to the wifi packet service. Codes 1 to 7 follow the method declaration order,
 * and onTransact and Proxy must agree on them.
 */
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

    public static IWifiPacketService asInterface(IBinder obj)
    {
        if (obj == null) {
            return null;
        }
        // A caller in the same process gets the service object directly. Otherwise calls go
        // through a Proxy.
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

    public boolean onTransact(int i, Parcel parcel, Parcel parcel2, int i2)
            throws RemoteException
    {
        switch (i)
        {
            case INTERFACE_TRANSACTION:
            {
                parcel2.writeString("dalladex.lib.IWifiPacketService");
                return true;
            }
            // Reply layout: the exception slot, then a presence int (1 for a model, 0 for null),
            // then the model itself. Proxy.getCommonWifiConnectionModel reads the reply in exactly
            // this order.
            case 1:
            {
                parcel.enforceInterface("dalladex.lib.IWifiPacketService");
                CommonWifiConnectionModel localCommonWifiConnectionModel = getCommonWifiConnectionModel();
                parcel2.writeNoException();
                if (localCommonWifiConnectionModel != null)
                {
                    parcel2.writeInt(1);
                    // Flag 1 is Parcelable.PARCELABLE_WRITE_RETURN_VALUE, marking this as a return
                    // value.
                    localCommonWifiConnectionModel.writeToParcel(parcel2, 1);
                }
                else
                {
                    parcel2.writeInt(0);
                }
                return true;
            }
            case 2:
            {
                parcel.enforceInterface("dalladex.lib.IWifiPacketService");
                stopStreamExtractor();
                parcel2.writeNoException();
                return true;
            }
            case 3:
            {
                parcel.enforceInterface("dalladex.lib.IWifiPacketService");
                setDecoderStartFlag();
                parcel2.writeNoException();
                return true;
            }
            case 4:
            {
                parcel.enforceInterface("dalladex.lib.IWifiPacketService");
                setUserConfigDoneFlag();
                parcel2.writeNoException();
                return true;
            }
            case 5:
            {
                // enforceInterface throws SecurityException on a mismatched token before any
                // method runs.
                parcel.enforceInterface("dalladex.lib.IWifiPacketService");
                // A null array written by the caller arrives here as null.
                setInternetStatusValue(parcel.createIntArray());
                parcel2.writeNoException();
                return true;
            }
            case 6:
            {
                parcel.enforceInterface("dalladex.lib.IWifiPacketService");
                setCameraRestartFlag();
                parcel2.writeNoException();
                return true;
            }
            case 7:
            {
                parcel.enforceInterface("dalladex.lib.IWifiPacketService");
                setCameraToSTAFlag();
                parcel2.writeNoException();
                return true;
            }
        }
        return super.onTransact(i, parcel, parcel2, i2);
    }

    static final class Proxy implements IWifiPacketService
    {
        private IBinder remote;

        Proxy(IBinder paramIBinder)
        {
            remote = paramIBinder;
        }

        public IBinder asBinder()
        {
            return remote;
        }

        public final CommonWifiConnectionModel getCommonWifiConnectionModel()
                throws RemoteException
        {
            Parcel parcel1 = Parcel.obtain();
            Parcel parcel2 = Parcel.obtain();
            try
            {
                parcel1.writeInterfaceToken("dalladex.lib.IWifiPacketService");
                // Flags 0 make this a blocking call that waits for the reply. The code must match
                // case 1 in onTransact.
                remote.transact(1, parcel1, parcel2, 0);
                parcel2.readException();
                CommonWifiConnectionModel localCommonWifiConnectionModel;
                // A presence int of 0 means the service returned null.
                if (parcel2.readInt() != 0) {
                    localCommonWifiConnectionModel = (CommonWifiConnectionModel)CommonWifiConnectionModel.CREATOR.createFromParcel(parcel2);
                }else {
                    localCommonWifiConnectionModel = null;
                }
                return localCommonWifiConnectionModel;
            }
            finally
            {
                // Recycled in finally so the pooled parcels are returned even when transact
                // throws.
                parcel2.recycle();
                parcel1.recycle();
            }
        }


        public final void stopStreamExtractor()
                throws RemoteException
        {
            Parcel parcel1 = Parcel.obtain();
            Parcel parcel2 = Parcel.obtain();
            try
            {
                parcel1.writeInterfaceToken("dalladex.lib.IWifiPacketService");
                // No-argument calls send only the interface token and block until the service
                // replies.
                remote.transact(2, parcel1, parcel2, 0);
                parcel2.readException();
                return;
            }
            finally
            {
                parcel2.recycle();
                parcel1.recycle();
            }
        }

        public final void setDecoderStartFlag()
                throws RemoteException
        {
            Parcel parcel1 = Parcel.obtain();
            Parcel parcel2 = Parcel.obtain();
            try
            {
                parcel1.writeInterfaceToken("dalladex.lib.IWifiPacketService");
                remote.transact(3, parcel1, parcel2, 0);
                parcel2.readException();
                return;
            }
            finally
            {
                parcel2.recycle();
                parcel1.recycle();
            }
        }

        public final void setUserConfigDoneFlag()
                throws RemoteException
        {
            Parcel parcel1 = Parcel.obtain();
            Parcel parcel2 = Parcel.obtain();
            try
            {
                parcel1.writeInterfaceToken("dalladex.lib.IWifiPacketService");
                remote.transact(4, parcel1, parcel2, 0);
                parcel2.readException();
                return;
            }
            finally
            {
                parcel2.recycle();
                parcel1.recycle();
            }
        }


        public final void setInternetStatusValue(int[] isConnectToInternet)
                throws RemoteException
        {
            Parcel parcel1 = Parcel.obtain();
            Parcel parcel2 = Parcel.obtain();
            try
            {
                parcel1.writeInterfaceToken("dalladex.lib.IWifiPacketService");
                // A null array is passed through and read back as null by createIntArray.
                parcel1.writeIntArray(isConnectToInternet);
                remote.transact(5, parcel1, parcel2, 0);
                parcel2.readException();
                return;
            }
            finally
            {
                parcel2.recycle();
                parcel1.recycle();
            }
        }

        public final void setCameraRestartFlag()
                throws RemoteException
        {
            Parcel parcel1 = Parcel.obtain();
            Parcel parcel2 = Parcel.obtain();
            try
            {
                parcel1.writeInterfaceToken("dalladex.lib.IWifiPacketService");
                remote.transact(6, parcel1, parcel2, 0);
                parcel2.readException();
                return;
            }
            finally
            {
                parcel2.recycle();
                parcel1.recycle();
            }
        }

        public final void setCameraToSTAFlag()
                throws RemoteException
        {
            Parcel parcel1 = Parcel.obtain();
            Parcel parcel2 = Parcel.obtain();
            try
            {
                parcel1.writeInterfaceToken("dalladex.lib.IWifiPacketService");
                remote.transact(7, parcel1, parcel2, 0);
                parcel2.readException();
                return;
            }
            finally
            {
                parcel2.recycle();
                parcel1.recycle();
            }
        }

    }
    }
}
