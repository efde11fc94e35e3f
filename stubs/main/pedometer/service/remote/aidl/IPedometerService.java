// Stand-in for the AIDL interface of another app's pedometer service, which no registry serves:
// what the aidl tool would generate for the three calls stepcounter/PedometerServiceClient makes.
package pedometer.service.remote.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

/**
 * Proxy writes each call and Stub.onTransact reads it back in the same order: the interface token,
 * then each argument, with the reply carrying an exception marker before the result. The codes are
 * FIRST_CALL_TRANSACTION plus each method's place in declaration order, as aidl assigns them. A
 * service built from another interface file therefore matches only if it declares these three
 * methods in this order under the same descriptor.
 */
public interface IPedometerService extends IInterface {

    /** The day's data of the given kind (dataTypeFlag 1 = steps), as one or more entries. */
    DailyData[] getDailyData(int year, int month, int day, int dataTypeFlag) throws RemoteException;

    /** Today's step count so far. */
    long getDailyStep() throws RemoteException;

    /** Today's steps per 15-minute slot, from 00:00. */
    long[] getHistoryData() throws RemoteException;

    abstract class Stub extends Binder implements IPedometerService {
        private static final String DESCRIPTOR = "pedometer.service.remote.aidl.IPedometerService";
        static final int TRANSACTION_getDailyData = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_getDailyStep = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_getHistoryData = IBinder.FIRST_CALL_TRANSACTION + 2;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The local object in the same process, a Proxy over transact otherwise. */
        public static IPedometerService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IPedometerService) {
                return (IPedometerService) local;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_getDailyData: {
                    data.enforceInterface(DESCRIPTOR);
                    int year = data.readInt();
                    int month = data.readInt();
                    int day = data.readInt();
                    int dataTypeFlag = data.readInt();
                    DailyData[] result = getDailyData(year, month, day, dataTypeFlag);
                    reply.writeNoException();
                    reply.writeTypedArray(result, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                }
                case TRANSACTION_getDailyStep: {
                    data.enforceInterface(DESCRIPTOR);
                    long result = getDailyStep();
                    reply.writeNoException();
                    reply.writeLong(result);
                    return true;
                }
                case TRANSACTION_getHistoryData: {
                    data.enforceInterface(DESCRIPTOR);
                    long[] result = getHistoryData();
                    reply.writeNoException();
                    reply.writeLongArray(result);
                    return true;
                }
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IPedometerService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public DailyData[] getDailyData(int year, int month, int day, int dataTypeFlag) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(year);
                    data.writeInt(month);
                    data.writeInt(day);
                    data.writeInt(dataTypeFlag);
                    remote.transact(TRANSACTION_getDailyData, data, reply, 0);
                    reply.readException();
                    return reply.createTypedArray(DailyData.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public long getDailyStep() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_getDailyStep, data, reply, 0);
                    reply.readException();
                    return reply.readLong();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public long[] getHistoryData() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_getHistoryData, data, reply, 0);
                    reply.readException();
                    return reply.createLongArray();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
