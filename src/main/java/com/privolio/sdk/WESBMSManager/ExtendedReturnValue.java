/*
 * Bundles an int, a String, an Object and an Exception as mutable public fields.
 */
package com.privolio.sdk.WESBMSManager;

public class ExtendedReturnValue {
    public int i1 = 0;
    public String s1 = "";
    public Object o1 = null;
    public Exception e1 = null;
}
