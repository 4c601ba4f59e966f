/*
 * Sends an SMS to a phone number as text or raw bytes. Both send overloads reject a null argument
 * or a destination that fails Constraints.isPhoneNumber with IllegalArgumentException. Only after
 * Security.ConfirmationRequest grants permission do they pass the same NativeMem to a native
 * sender and return its int result.
 */
package com.siemens.mp.gsm;

import com.siemens.mp.NotAllowedException;
import com.siemens.mp.misc.NativeMem;
import com.siemens.mp.misc.Security;
import com.siemens.mp.ui.Constraints;

import java.io.IOException;

public class SMS {
	/**
	 * the procedure to send the message
	 *
	 * @param destination - the phone number
	 * @param content - the messagetext
	 */
	public static int send(String destination, String content) throws IOException, NotAllowedException {
	    if ((destination == null) || (content == null)) {
	        throw new IllegalArgumentException();
	    }
	    
	    if (!Constraints.isPhoneNumber(destination)) {
	        throw new IllegalArgumentException();
	    }

	    // Ask for user/group permissions
	    NativeMem memInst = new NativeMem();
	    // A refusal throws NotAllowedException, so sendText is never reached; on approval the
	    // NativeMem given here goes on to sendText.
	    if (!Security.ConfirmationRequest(destination, 2, memInst)) {
	        throw new NotAllowedException("SMS send not allowed");
	    }

	    return sendText(destination, content, memInst);
	}

    public static int send(String destination, byte[] content) throws IOException, NotAllowedException {
        if ((destination == null) || (content == null)) {
            throw new IllegalArgumentException();
        }
        
        if (!Constraints.isPhoneNumber(destination)) {
            throw new IllegalArgumentException();
        }

        // Ask for user/group permissions
        NativeMem memInst = new NativeMem();
        if (!Security.ConfirmationRequest(destination, 2, memInst)) {
            throw new NotAllowedException("SMS send not allowed");
        }
        // The byte overload keeps the text overload's order of checks; only the native call
        // differs.
        return sendBinary(destination, content, memInst);
    }
    
    /**
     * Both send overloads return this native method's int result unchanged.
     */
    private static native int sendText(String destination, String msg, NativeMem memInst);
    private static native int sendBinary(String destination, byte[] msg, NativeMem memInst);

}
