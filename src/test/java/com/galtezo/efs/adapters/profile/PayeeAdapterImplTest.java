/*
 * Checks the payee adapter against the seeded bank 1000 customers, using beans taken from
 * TestServer. One test walks a random payee of profile 1001 through add, list, modify and delete.
 * A second reads users by search criteria, by ID and as secondary users. A third expects a search
 * without a bank ID to fail with code 4. Results are reduced through find and names before
 * comparison, so the order in which the adapter returns rows never matters.
 */
package com.galtezo.efs.adapters.profile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.galtezo.beans.SecureUser;
import com.galtezo.beans.billpay.Payee;
import com.galtezo.beans.billpay.Payees;
import com.galtezo.beans.user.User;
import com.galtezo.beans.user.Users;
import com.galtezo.efs.adapters.profile.exception.ProfileException;
import com.galtezo.efs.adapters.profile.interfaces.CustomerAdapter;
import com.sap.banking.initializers.TestServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * PayeeAdapterImpl, also the customer adapter (customerAdapterRef), on the seeded customers of bank
 * 1000: jsmith (1001) with the secondary user asmith (1002).
 */
class PayeeAdapterImplTest {

    private final PayeeAdapterImpl adapter = TestServer.bean("payeeAdapterImpl", PayeeAdapterImpl.class);

    @Test
    void addsListsModifiesAndDeletesACustomersPayee() throws Exception {
        SecureUser jsmith = TestServer.bean("customerAdapterRef", CustomerAdapter.class).getSecureUserByProfileID(1001, null);
        Payee payee = new Payee();
        // The upper bound of nextInt is exclusive, so the ID falls in [1,000,000,
        // Integer.MAX_VALUE). That makes a clash with a payee jsmith already holds from an earlier
        // run unlikely.
        payee.setID(String.valueOf(ThreadLocalRandom.current().nextInt(1_000_000, Integer.MAX_VALUE)));
        payee.setNickName("Electric company of the whole town");
        adapter.addCustomerPayee(jsmith, payee);
        try {
            // The nick name is cut to 30 characters.
            assertEquals("Electric company of the whole ", find(adapter.getCustomerPayees(jsmith), payee.getID()).getNickName());

            // Five characters stay under the cut, so the modified name must read back exactly as
            // set.
            payee.setNickName("Power");
            adapter.modifyCustomerPayee(jsmith, payee);
            assertEquals("Power", find(adapter.getCustomerPayees(jsmith), payee.getID()).getNickName());
        } finally {
            // This runs even when an assertion above fails, so the added payee is always removed.
            // The check after the block then expects find to return null for its ID.
            adapter.deleteCustomerPayee(jsmith, payee);
        }
        assertEquals(null, find(adapter.getCustomerPayees(jsmith), payee.getID()));
    }

    @Test
    void readsUserListsAndSecondaryUsers() throws Exception {
        User criteria = new User(Locale.US);
        criteria.setBankId("1000");
        // The criteria spell the name in mixed case, yet the result must be the lower-case jsmith,
        // so the search has to match the seeded name regardless of case.
        criteria.setUserName("JSmith");
        assertEquals(Arrays.asList("jsmith"), names(adapter.getUserList(criteria)));
        User employees = new User(Locale.US);
        employees.setBankId("1000");
        // BUSINESS_ID is set as a generic property rather than through a setter, and selects the
        // employees of business 2001 instead of matching a user name.
        employees.set("BUSINESS_ID", "2001");
        Users bjones = adapter.getUserList(employees);
        assertEquals(Arrays.asList("bjones"), names(bjones));
        // Each employee carries its own directory ID, not its business's.
        assertEquals("2002", bjones.get(0).getId());

        User jsmith = adapter.getUserById(1001);
        // Secondary users of jsmith come back without jsmith itself: only asmith (1002) is
        // expected.
        assertEquals(Arrays.asList("asmith"), names(adapter.getSecondaryUsers(jsmith.getSecureUser(), jsmith, null)));
        // IDs are passed as strings in a mutable ArrayList. Because names sorts, asmith is
        // expected before jsmith whatever order the adapter uses.
        assertEquals(Arrays.asList("asmith", "jsmith"), names(adapter.getUsersByIds(jsmith.getSecureUser(),
                new ArrayList<>(Arrays.asList("1001", "1002")))));
    }

    @Test
    void refusesAUserSearchWithoutBankId() {
        User criteria = new User(Locale.US);
        criteria.setUserName("jsmith");
        // The error code is read from the exception's public code field, not from its message.
        assertEquals(4, assertThrows(ProfileException.class, () -> adapter.getUserList(criteria)).code);
    }

    private static Payee find(Payees payees, String id) {
        // Returns null when no payee has the ID, which the check after deletion relies on. Calling
        // equals on id means a payee with a null ID does not throw.
        return payees.stream().filter(p -> id.equals(p.getID())).findFirst().orElse(null);
    }

    private static java.util.List<String> names(Users users) {
        // Sorting lets the tests compare with fixed lists however the adapter orders its users.
        return users.stream().map(User::getUserName).sorted().collect(Collectors.toList());
    }
}
