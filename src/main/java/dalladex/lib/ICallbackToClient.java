/*
 * Defines a Binder interface for sending callbacks to a client, with a Stub that the receiving
 * side subclasses and a Proxy that the sending side calls. A Proxy call writes the interface token
 * and arguments into a Parcel, transacts with a numeric code and waits for the reply. The Stub's
 * onTransact checks the token, reads the arguments in the same order and calls the subclass's
 * method. Codes and argument order in Proxy and Stub must stay in step, or calls reach the wrong
 * method or misread data.
 */
package dalladex.lib;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ICallbackToClient extends IInterface
{
    public void notifyClient(String name, String[] args) throws RemoteException;

    public void sendWifiFrameData(wifiFrameData wifiFrameDataObj) throws RemoteException;



    abstract class Stub extends Binder implements ICallbackToClient
    {
        /**
         * These codes are shared by Proxy and onTransact; changing one side alone breaks the call.
         */
        static final int TRANSACTION_notifyClient = 1;
        static final int TRANSACTION_sendWifiFrameData = 2;


        public Stub()
        {
            this.attachInterface(this, "dalladex.lib.ICallbackToClient");
        }

        /**
         * In the same process queryLocalInterface returns the Stub itself, so calls skip
         * parceling; otherwise a Proxy wraps the remote binder. A null binder gives null.
         */
        public static ICallbackToClient asInterface(IBinder obj)
        {
            if (obj == null) {
                return null;
            }
            IInterface localInterface = obj.queryLocalInterface("dalladex.lib.ICallbackToClient");
            if ((localInterface != null) && (localInterface instanceof ICallbackToClient)) {
                return (ICallbackToClient)localInterface;
            }
            return new Proxy(obj);
        }

        public IBinder asBinder()
        {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
        {
            switch (code)
            {
                // Answers the framework's descriptor query with the same name the token checks
                // use.
                case INTERFACE_TRANSACTION:
                    reply.writeString("dalladex.lib.ICallbackToClient");
                    return true;
                case TRANSACTION_notifyClient:
                    // enforceInterface throws SecurityException when the caller's token does not
                    // match this descriptor.
                    data.enforceInterface("dalladex.lib.ICallbackToClient");
                    notifyClient(data.readString(), data.createStringArray());
                    reply.writeNoException();
                    return true;

                case TRANSACTION_sendWifiFrameData:
                    data.enforceInterface("dalladex.lib.ICallbackToClient");
                    // The leading int tells whether an object follows: 0 gives null, anything else
                    // builds a wifiFrameData from the rest of the parcel.
                    sendWifiFrameData((data.readInt() != 0) ? wifiFrameData.CREATOR.createFromParcel(data) : null);
                    reply.writeNoException();
                    return true;

            }
            // Unknown codes fall to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        static final class Proxy implements ICallbackToClient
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
             * Flags of 0 make the call synchronous, so it blocks until the client's method
             * returns.
             */
            public final void notifyClient(String name, String[] args) throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken("dalladex.lib.ICallbackToClient");
                    data.writeString(name);
                    data.writeStringArray(args);
                    remote.transact(Stub.TRANSACTION_notifyClient, data, reply, 0);
                    // readException rethrows an exception the other side wrote into the reply;
                    // otherwise it consumes the no-exception marker.
                    reply.readException();
                    return;
                }
                finally
                {
                    // Both parcels are recycled in finally so they return to the pool even if
                    // transact throws.
                    reply.recycle();
                    data.recycle();
                }

            }

            public final void sendWifiFrameData(wifiFrameData parcelableObj) throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken("dalladex.lib.ICallbackToClient");
                    // The 1 or 0 marker lets the Stub tell a null argument from an object.
                    if (parcelableObj != null)
                    {
                        data.writeInt(1);
                        parcelableObj.writeToParcel(data, 0);
                    }
                    else
                    {
                        data.writeInt(0);
                    }
                    remote.transact(Stub.TRANSACTION_sendWifiFrameData, data, reply, 0);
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
