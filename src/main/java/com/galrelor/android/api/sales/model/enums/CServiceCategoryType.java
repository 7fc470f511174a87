package com.galrelor.android.api.sales.model.enums;

/**
 * The kind of scheduled item a class catalog feed is built for.
 */
public enum CServiceCategoryType {
    Class, Enrollment
}
