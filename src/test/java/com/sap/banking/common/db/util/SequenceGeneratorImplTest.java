/*
 * Tests sequence holders that hand out values from named rows of BPW_InternalIndices. Two holders
 * on one index must never repeat a value, and a holder must start again when its index is near the
 * int limit. An unknown index name must fail with that name in the message.
 */
package com.sap.banking.common.db.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sap.banking.common.db.interfaces.SequenceGenerator;
import com.sap.banking.common.db.interfaces.SequenceHolder;
import com.sap.banking.initializers.TestServer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;

class SequenceGeneratorImplTest {

    private final SequenceGenerator generator = TestServer.bean(SequenceGenerator.class);

    /** Takes seven values from each of two holders in turn; each holder's values must increase. */
    private static <T extends Comparable<T>> List<T> take(SequenceHolder<T> a, SequenceHolder<T> b) throws Exception {
        // Values from both holders are collected into one list so that the caller can check for
        // repeats across holders.
        List<T> all = new ArrayList<>();
        T lastA = null;
        T lastB = null;
        for (int i = 0; i < 7; i++) {
            T nextA = a.getNextValue();
            T nextB = b.getNextValue();
            // Only order within each holder is checked, because the two holders may interleave
            // each other's values.
            assertTrue(lastA == null || nextA.compareTo(lastA) > 0);
            assertTrue(lastB == null || nextB.compareTo(lastB) > 0);
            all.add(lastA = nextA);
            all.add(lastB = nextB);
        }
        return all;
    }

    @Test
    void twoHoldersHandOutIncreasingValuesWithNoRepeats() throws Exception {
        List<Integer> ints = take(generator.newIntegerSequenceHolder("INTEGER_SEQUENCE", (short) 3),
                generator.newIntegerSequenceHolder("INTEGER_SEQUENCE", (short) 3));
        // The set size equals the list size only if no value occurs twice across the fourteen
        // values of both holders; the same check is then made for the long index.
        assertEquals(ints.size(), new HashSet<>(ints).size());
        List<Long> longs = take(generator.newLongSequenceHolder("LONG_SEQUENCE", (short) 3),
                generator.newLongSequenceHolder("LONG_SEQUENCE", (short) 3));
        assertEquals(longs.size(), new HashSet<>(longs).size());
    }

    @Test
    void restartsAfterOverflowAndRejectsAnUnknownIndex() throws Exception {
        // The process id in the row name keeps concurrent test runs from sharing a row.
        String name = "TEST_OVERFLOW_" + ProcessHandle.current().pid();
        DataSource dataSource = TestServer.bean(DataSource.class);
        try (Connection con = dataSource.getConnection();
                PreparedStatement insert = con.prepareStatement(
                        "INSERT INTO BPW_InternalIndices (IndexName, IndexValue) VALUES (?, ?)")) {
            insert.setString(1, name);
            // The index starts one below Integer.MAX_VALUE, so the next values would overflow an
            // int.
            insert.setLong(2, Integer.MAX_VALUE - 1L);
            insert.executeUpdate();
        }
        try {
            SequenceHolder<Integer> holder = generator.newIntegerSequenceHolder(name, (short) 3);
            // Instead of overflowing, the holder starts again and hands out 1, and then reports 3
            // as its available value.
            assertEquals(1, holder.getNextValue());
            assertEquals(3, holder.getAvailableValue());
        } finally {
            // The inserted row is deleted in finally, even when the assertions fail.
            try (Connection con = dataSource.getConnection();
                    PreparedStatement delete = con.prepareStatement("DELETE FROM BPW_InternalIndices WHERE IndexName = ?")) {
                delete.setString(1, name);
                delete.executeUpdate();
            }
        }
        // Creating the holder and drawing its first value both happen inside the lambda, so a
        // failure at either step satisfies the assertion.
        Exception e = assertThrows(Exception.class,
                () -> generator.newLongSequenceHolder("NO_SUCH_INDEX", (short) 3).getNextValue());
        // The message must name the missing index.
        assertTrue(e.getMessage().contains("NO_SUCH_INDEX"));
    }
}
