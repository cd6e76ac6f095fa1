/*
 * Holds one static value that stays null until something sets it.
 */
package jc.tools;

/**
 * Values shared by the maker's apps; AppConfig sets the app's name here.
 */
public class Tools {
    public static String appName;
}
