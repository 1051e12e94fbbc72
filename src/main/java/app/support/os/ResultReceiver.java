/*
 * Parcelable handle for sending results back across processes. The side that parcels it first
 * creates a local binder callback; results arriving there go to onReceiveResult, either directly
 * or through handler. A receiver rebuilt from a parcel holds a proxy to that binder instead.
 * Results sent through it travel back to the original.
 */
package app.support.os;

import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;

public class ResultReceiver implements Parcelable {
    
    class LocalResultCallback extends ResultCallback.ResultCallbackStub {

        @Override
        public void onReceiveResult(int resultCode, Bundle resultData) {
            // With no handler, the result is handled on the calling binder thread; otherwise it is
            // posted to the handler's thread.
            if (handler == null) {
                ResultReceiver.this.onReceiveResult(resultCode, resultData);
                return;
            }
            Handler h = handler;
            Runnable runnable = ResultReceiver.this.new ResultRunnable(resultCode, resultData);
            h.post(runnable);
        }
    }

    class ResultRunnable implements java.lang.Runnable {

        @Override
        public void run() {
            onReceiveResult(resultCode, resultData);
        }

		final int resultCode;
        final Bundle resultData;
        
        ResultRunnable(int resultCode, Bundle resultData) {
            this.resultCode = resultCode;
            this.resultData = resultData;
        }
    }

    public static final Parcelable.Creator<ResultReceiver> CREATOR = new Parcelable.Creator() {

        @Override
        public ResultReceiver createFromParcel(Parcel parcel) {
            return new ResultReceiver(parcel);
        }

        @Override
        public ResultReceiver[] newArray(int size) {
            return new ResultReceiver[size];
        }
    };
    final boolean finished;
    final Handler handler;
    
    ResultCallback callback;
    /**
     * Rebuilt receivers have no handler, and their callback is a proxy to the sender's binder.
     */
    ResultReceiver(Parcel parcel) {
        finished = false;
        handler = null;
        callback = ResultCallback.ResultCallbackStub
                .asInterface(parcel.readStrongBinder());
    }

    /**
     * Does nothing by default; a subclass overrides it to act on results.
     */
    protected void onReceiveResult(int resultCode, Bundle resultData) {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Creates the callback once under the lock, so every parcel written from this instance
        // carries the same binder. A rebuilt receiver writes the proxy's remote binder, which
        // keeps results flowing to the original.
        synchronized (this) {
            if (callback == null)
                callback = new LocalResultCallback();
            parcel.writeStrongBinder(callback.asBinder());
        }
    }

}
