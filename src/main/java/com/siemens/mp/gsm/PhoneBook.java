package com.siemens.mp.gsm;

import com.siemens.mp.NotAllowedException;
import com.siemens.mp.misc.NativeMem;
import com.siemens.mp.misc.Security;

public class PhoneBook {
    /** get phone numbers of entries in the phone book */
    private static native int getMDNSize();
    private static native String getMDN(int num);

    /**
     * Lookup all phone numbers which are stored in the phone book
     */
    public static String[] getMDN() throws NotAllowedException {
        int num = getMDNSize();
        NativeMem mem = new NativeMem();

        // An empty phone book yields null, not an empty array, and returns before any permission
        // check is made.
        if (num == 0)
            return null;

        if (!Security.SecurityCheck(3, mem))
            throw new NotAllowedException("NotAllowedException");
        String [] numbers = new String[num];
        for (int i = 0; i < num; i++)
            numbers[i] = getMDN(i);
        return numbers;
    }
}
