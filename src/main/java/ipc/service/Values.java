/*
 * Defines a public VERSION of 2 and a private CODES array, both set in a static initializer.
 */
package ipc.service;

public final class Values {

    public static final int VERSION;
    private static final int[] CODES;

    static {
        VERSION = 2;
        CODES = new int[]{1, 2};
    }

}
