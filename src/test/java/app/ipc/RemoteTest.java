/*
 * Exercises the RemoteStub and RemoteProxy pair within one process. Client writes one int into a
 * request parcel and sends it with a transaction code and the descriptor it was given. Doubler
 * answers with the code times that int. The first test expects the product back when the
 * descriptors match. The second expects a SecurityException when they differ.
 */
package app.ipc;

import android.os.Parcel;
import android.os.RemoteException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class RemoteTest {

    /**
     * Stub registered under "app.ipc.Doubler", the descriptor a client must send to be answered.
     */
    static class Doubler extends RemoteStub {
        Doubler() {
            super("app.ipc.Doubler");
        }

        @Override
        protected boolean onInternalTransact(int code, Parcel data, Parcel reply, int flags) {
            // The reply begins with the standard no-exception header, and the product follows it.
            reply.writeNoException();
            reply.writeInt(code * data.readInt());
            return true;
        }
    }

    static class Client extends RemoteProxy {
        Client(RemoteStub stub, String descriptor) {
            super(stub, descriptor);
        }

        int call(int code, int value) throws RemoteException {
            Parcel request = obtainRequestParcel();
            request.writeInt(value);
            Parcel response = transactAndRead(code, request);
            int result = response.readInt();
            // The int is read out before the response parcel is recycled, because a recycled
            // parcel may be reused.
            response.recycle();
            return result;
        }
    }

    @Test
    public void stubHandsCallsWithTheRightTokenToOnInternalTransact() throws RemoteException {
        // Transaction code 2 times value 21 gives 42.
        assertEquals(42, new Client(new Doubler(), "app.ipc.Doubler").call(2, 21));
    }

    @Test
    public void stubRejectsAnotherInterfaceToken() throws RemoteException {
        try {
            // "app.ipc.Other" differs from the stub's descriptor, so the call must throw
            // SecurityException before any result is read.
            new Client(new Doubler(), "app.ipc.Other").call(2, 21);
            fail("foreign token accepted");
        } catch (SecurityException expected) {
        }
    }
}
