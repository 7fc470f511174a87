package com.galrelor.domain;

/**
 * An enrollment (workshop or multi-day course) as listed by the enrollments service.
 */
public class Enrollment extends ClassTypeObject {
}
