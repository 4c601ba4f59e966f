package com.siemens.mp.ui;

public class Constraints
{
    /**
     * A phone number is an optional leading '+' followed by digits.
     */
    public static boolean isPhoneNumber(String number)
    {
        int start = number.startsWith("+") ? 1 : 0;
        if (number.length() == start) {
            return false;
        }
        for (int i = start; i < number.length(); i++) {
            if (!Character.isDigit(number.charAt(i))) {
                return false;
            }
        }
        return true;
    }
}
