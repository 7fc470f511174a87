package com.weldaza.fma.model;

/**
 * The studio location's settings (locale, currency, countries). The app only keeps them in the
 * session so far.
 */
public class LocationMBOSettings {
}
