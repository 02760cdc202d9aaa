/*
 * Declares static native lookups from the JVersion library, each returning one string for the
 * named file; Kinstaller trims product, company and version and skips files where any is blank.
 */
package com.galvania.installer;

public class Version {
    
    static {
        System.loadLibrary("JVersion");
    }
    public static native  String getCompanyName(String filename);
    public static native  String getProductName(String filename);
    public static native  String getInternalName(String filename);
    public static native  String getOriginalFileName(String filename);
    public static native  String getVersion(String filename);
}
