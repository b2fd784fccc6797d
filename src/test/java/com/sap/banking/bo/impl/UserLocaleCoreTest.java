/*
 * Checks that UserLocaleCore gives, for language "de" and country "DE", the German date and time
 * patterns, with the combined pattern being the date, a space and the time.
 */
package com.sap.banking.bo.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.galtezo.beans.user.UserLocale;
import com.sap.banking.initializers.TestServer;

class UserLocaleCoreTest {

    @Test
    void givesTheFormatsOfTheUsersLocale() throws Exception {
        UserLocale locale = TestServer.bean(UserLocaleCore.class).getUserLocale("de", "DE");
        assertEquals("dd.MM.yyyy", locale.getDateFormat());
        assertEquals("HH:mm", locale.getTimeFormat());
        assertEquals("dd.MM.yyyy HH:mm", locale.getDateTimeFormat());
    }
}
