/*
 * Base for a local Binder service: the constructor attaches the object as its own interface under
 * the given descriptor. onTransact hands codes above LAST_CALL_TRANSACTION to Binder. User codes
 * must carry the matching interface token before reaching dispatchTransaction, which answers false
 * unless a subclass overrides it.
 */
package com.google.android.gms.internal.binder;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class BinderStub extends Binder implements IInterface {
   private static InterfaceHolder sharedInterface;

   protected BinderStub(String descriptor) {
      this.attachInterface(this, descriptor);
   }

   @Override
   public IBinder asBinder() {
      return this;
   }

   protected boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
      return false;
   }

   @Override
   public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
      return this.routeToSuperOrEnforceInterface(code, data, reply, flags) ? true : this.dispatchTransaction(code, data, reply, flags);
   }

   protected boolean routeToSuperOrEnforceInterface(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
      // Codes above the user range are system transactions
      if (code > IBinder.LAST_CALL_TRANSACTION) {
         return super.onTransact(code, data, reply, flags);
      } else {
         // enforceInterface throws SecurityException on a token mismatch, so such calls never
         // reach dispatchTransaction.
         data.enforceInterface(this.getInterfaceDescriptor());
         return false;
      }
   }
}
