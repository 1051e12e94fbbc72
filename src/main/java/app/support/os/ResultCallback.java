/*
 * Binder interface with a single one-way method that delivers a result code and an optional
 * Bundle. The stub unpacks incoming transactions and calls its own onReceiveResult. The proxy
 * packs the same fields for a remote binder. Both sides write and check the same descriptor
 * string, and both use the same layout: code, presence flag, then the bundle.
 */
package app.support.os;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ResultCallback extends IInterface {

	abstract class ResultCallbackStub extends Binder implements ResultCallback {

		public ResultCallbackStub() {
			this.attachInterface(this, "android.support.v4.os.IResultReceiver");
		}

		/**
		 * Returns the local object itself when the binder lives in this process; otherwise it
		 * wraps the binder in a proxy. A null binder gives null.
		 */
		public static ResultCallback asInterface(IBinder ibinder) {
			if (ibinder == null)
				return null;
			IInterface iinterface = ibinder
					.queryLocalInterface("android.support.v4.os.IResultReceiver");
			if (iinterface != null && (iinterface instanceof ResultCallback))
				return (ResultCallback) iinterface;
			return new ResultCallbackProxy(ibinder);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int i, Parcel parcel, Parcel parcel1, int j)
				throws RemoteException {
			switch (i) {
			default:
				return super.onTransact(i, parcel, parcel1, j);

			// Answers a descriptor query by writing the interface descriptor into the reply.
			case 1598968902:
				parcel1.writeString("android.support.v4.os.IResultReceiver");
				return true;

			case 1: // '\001'
				parcel.enforceInterface("android.support.v4.os.IResultReceiver");
				int k = parcel.readInt();
				Bundle bundle = null;
				// A flag of 0 means no bundle was sent; this matches the flag the proxy writes.
				if (parcel.readInt() != 0)
					bundle = (Bundle) Bundle.CREATOR.createFromParcel(parcel);
				onReceiveResult(k, bundle);
				return true;
			}
		}

		private static class ResultCallbackProxy implements ResultCallback {

			private IBinder binder;

			ResultCallbackProxy(IBinder ibinder) {
				binder = ibinder;
			}

			@Override
			public IBinder asBinder() {
				return binder;
			}

			@Override
			public void onReceiveResult(int resultCode, Bundle resultData) {
				Parcel data = Parcel.obtain();
				try {
					data.writeInterfaceToken("android.support.v4.os.IResultReceiver");
					data.writeInt(resultCode);
					if (resultData != null) {
						data.writeInt(1);
						resultData.writeToParcel(data, 0);
					} else {
						data.writeInt(0);
					}
					// Sent one-way with no reply parcel, so the call returns without waiting for
					// the receiver.
					binder.transact(1, data, null, IBinder.FLAG_ONEWAY);
				} catch (RemoteException e) {
					// The receiving process is gone; the result is dropped.
				} finally {
					data.recycle();
				}
			}

		}

	}
	void onReceiveResult(int resultCode, Bundle resultData);

}
