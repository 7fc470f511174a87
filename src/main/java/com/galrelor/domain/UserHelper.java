package com.galrelor.domain;

import com.weldaza.fma.model.Client;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Builds account records from client records.
 */
public final class UserHelper {

    private UserHelper() {
    }

    /**
     * The account with the client's profile: name, address, gender, country, mobile phone, birth
     * date (yyyy-MM-dd) and e-mail opt-in from the client; id, username, verification and photo
     * from the given account (which may be null for none).
     */
    public static User userFromClient(Client client, User user) {
        String birthDate = client.getBirthDate() == null ? null
                : new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(client.getBirthDate());
        return new User(
                user == null ? 0 : user.getId(),
                user == null ? client.getEmail() : user.getUsername(),
                null,
                client.getFirstName(),
                client.getLastName(),
                client.getAddressLine1(),
                client.getCity(),
                client.getState(),
                client.getPostalCode(),
                client.getGender(),
                client.getCountry(),
                client.getMobilePhone(),
                birthDate,
                user != null && user.isVerified(),
                Boolean.parseBoolean(client.getEmailOptIn()),
                user == null ? null : user.getProfileImageUrl());
    }
}
