/*
 * Static utility that merges the signed-in account's profile into a studio client record without
 * overwriting anything the client already has; the private constructor keeps it from being
 * instantiated.
 */
package com.weldaza.fma.model;

import com.galrelor.domain.User;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Fills client records from the signed-in account.
 */
public final class ClientHelper {

    private ClientHelper() {
    }

    /**
     * Fills the client's empty fields from the account's profile (name, e-mail, address, gender,
     * country, phone, birth date); fields the client holds are kept. A null account changes
     * nothing.
     */
    public static void updateClient(Client client, User user) {
        if (user == null) {
            return;
        }
        // Each field is copied only when the client's value is null or empty, and the account's
        // value is copied as it is, even when it is itself null.
        if (isEmpty(client.getFirstName())) {
            client.setFirstName(user.getFirstName());
        }
        if (isEmpty(client.getLastName())) {
            client.setLastName(user.getLastName());
        }
        if (isEmpty(client.getEmail())) {
            // The account's user name is used as the e-mail.
            client.setEmail(user.getUsername());
        }
        if (isEmpty(client.getAddressLine1())) {
            client.setAddressLine1(user.getAddress());
        }
        if (isEmpty(client.getCity())) {
            client.setCity(user.getCity());
        }
        if (isEmpty(client.getState())) {
            client.setState(user.getState());
        }
        if (isEmpty(client.getPostalCode())) {
            client.setPostalCode(user.getPostalCode());
        }
        if (isEmpty(client.getGender())) {
            client.setGender(user.getGender());
        }
        if (isEmpty(client.getCountry())) {
            client.setCountry(user.getCountry());
        }
        if (isEmpty(client.getMobilePhone())) {
            client.setMobilePhone(user.getPhone());
        }
        if (client.getBirthDate() == null && user.getBirthDate() != null) {
            // A new formatter per call avoids sharing a SimpleDateFormat, which is not
            // thread-safe.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            // With lenient parsing off, an out-of-range date such as 2001-02-30 fails; parse with
            // a ParsePosition returns null instead of throwing, so the birth date stays null.
            format.setLenient(false);
            Date birthDate = format.parse(user.getBirthDate(), new ParsePosition(0));
            client.setBirthDate(birthDate);
        }
    }

    /**
     * Treats null and "" alike; a string of spaces counts as filled.
     */
    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
