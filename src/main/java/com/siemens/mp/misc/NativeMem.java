package com.siemens.mp.misc;

/**
 * The memory block handed to the firmware together with a request.
 */
public class NativeMem
{
}
