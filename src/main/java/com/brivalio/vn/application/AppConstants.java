package com.brivalio.vn.application;

public class AppConstants {
       public static int initialValue = 1;
}
