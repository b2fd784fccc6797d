/*
 * Keeps users of one locale in a list: add() builds each new User with the list's own locale,
 * appends it and hands it back so the caller can fill it in.
 */
package com.galtezo.beans.user;

import java.util.ArrayList;
import java.util.Locale;

/**
 * A list of users in a locale.
 */
public class Users extends ArrayList<User> {

    private static final long serialVersionUID = 1L;

    private final Locale locale;

    public Users(Locale locale) {
        this.locale = locale;
    }

    /**
     * Appends a new, empty user in the list's locale and returns it.
     */
    public User add() {
        User user = new User(locale);
        add(user);
        return user;
    }
}
