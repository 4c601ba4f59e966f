package com.siemens.mp.gsm;

import com.siemens.mp.NotAllowedException;
import com.siemens.mp.misc.NativeMem;
import com.siemens.mp.misc.Security;
import com.siemens.mp.ui.Constraints;

/**
 * The Call class allows the user to start a voice call.
 */
public class Call
{
    private static NativeMem mem;
    
    /**
     * Could be used to start a phone call.
     * @param number The phone number of the destination.
     * @exception IllegalArgumentException Thrown if the passed parameter is
     *      not a valid Phone number
     * @exception NotAllowedException Throws if the call cannot place or
     * the phone number is not allowed
     */
    public static void start(String number) throws NotAllowedException
    {
        if (number == null) {
            throw new IllegalArgumentException();
        }
        
        if (!Constraints.isPhoneNumber(number)) {
            throw new IllegalArgumentException();
        }

        // Ask for user/group permissions
        mem = new NativeMem();
        if (!Security.ConfirmationRequest(number, 0, mem)) {
            throw new NotAllowedException("Phone call start not allowed");
        }
        
        initiate(number);
    }
    
    private static native void initiate(String number);
}
