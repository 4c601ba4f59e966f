package com.siemens.mp.misc;

/**
 * The phone's permission prompts. Kinds: 0 call, 1 file access,
 * 2 message send, 3 phone book.
 */
public class Security
{
    /** Asks the user to confirm a request of the given kind for target */
    public static native boolean ConfirmationRequest(String target, int kind, NativeMem mem);

    /** Checks whether requests of the given kind are allowed */
    public static native boolean SecurityCheck(int kind, NativeMem mem);
}
