/*
 * Holds one shared, mutable notification id for the whole app.
 */
package com.brivalio.vn.application;

public class AppConstants {
       public static int notificationId = 1;
}
