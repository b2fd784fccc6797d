/*
 * Exercises the channel-operation records kept per member, transaction id and operation type,
 * through the service bean taken from the shared test server. The lifecycle scenario runs twice,
 * once with the adapter's channel cache on and once off. It does this by flipping the flag on the
 * unproxied adapter and restoring it afterwards, and both runs must give the same results. Each
 * run makes its ids unique from the clock and deletes the rows it creates. The other tests check
 * that incomplete input is refused and that age-based clean-up works, the latter by backdating a
 * row directly in the database.
 */
package com.galtezo.services.entitlements;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galtezo.csil.beans.entitlements.EntChannelOps;
import com.galtezo.csil.beans.entitlements.EntitlementGroupMember;
import com.galtezo.efs.adapters.entitlements.EntitlementProfileAdapterImpl;
import com.galtezo.efs.adapters.entitlements.exception.EntitlementException;
import com.sap.banking.initializers.TestServer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.List;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.springframework.aop.framework.AopProxyUtils;

/**
 * Channel operations: the channel through which each operation of a transaction was submitted and
 * last modified, kept by the entitlement profile adapter with its own cache on (the setting
 * entChannelOpsCacheOn) and off; both give the same answers.
 */
class EntitlementsChannelServiceImplTest {

    /**
     * Every record built or read here belongs to this member id, so the helpers and reads need no
     * member argument.
     */
    private static final String MEMBER = "2002";

    private static EntitlementsChannelServiceImpl service() {
        return TestServer.bean("entitlementsChannelServiceRef", EntitlementsChannelServiceImpl.class);
    }

    /**
     * Sets only the initial channel fields, with op type ADD; a null batch id leaves the record
     * outside any batch.
     */
    private static EntChannelOps ops(String trnId, String channel, int group, String batchId) {
        EntChannelOps ops = new EntChannelOps();
        ops.setMemberId(MEMBER);
        ops.setTrnId(trnId);
        ops.setOpType("ADD");
        ops.setChannelIDInit(channel);
        ops.setChannelGroupIdInit(group);
        ops.setBatchId(batchId);
        return ops;
    }

    /**
     * Sets only the modified channel fields and no batch id, which is what makes it an incomplete
     * batch change in the refusal test.
     */
    private static EntChannelOps change(String trnId, String channel, int group) {
        EntChannelOps ops = new EntChannelOps();
        ops.setMemberId(MEMBER);
        ops.setTrnId(trnId);
        ops.setOpType("ADD");
        ops.setChannelIDMod(channel);
        ops.setChannelGroupIdMod(group);
        return ops;
    }

    /**
     * Reads the ADD record of a transaction; a transaction with no record still yields a bean
     * whose trn id is null, which the assertions below rely on.
     */
    private static EntChannelOps get(String trnId) throws Exception {
        return service().getChannelIdForTrn(MEMBER, trnId, "ADD");
    }

    @Test
    void channelOperationsWithTheCacheOn() throws Exception {
        runWithCache(true);
    }

    @Test
    void channelOperationsWithTheCacheOff() throws Exception {
        runWithCache(false);
    }

    private static void runWithCache(boolean cacheOn) throws Exception {
        // The bean from the context is a Spring proxy; the flag is set on its singleton target so
        // that the service's calls reach the same adapter instance.
        EntitlementProfileAdapterImpl adapter = (EntitlementProfileAdapterImpl) AopProxyUtils
                .getSingletonTarget(TestServer.context().getBean("entitlementProfileAdapterRef"));
        boolean before = adapter.isEntChannelOpsCacheOn();
        adapter.setEntChannelOpsCacheOn(cacheOn);
        try {
            channelOperationsOfTransactions();
        } finally {
            adapter.setEntChannelOpsCacheOn(before);
        }
    }

    private static void channelOperationsOfTransactions() throws Exception {
        EntitlementsChannelServiceImpl service = service();
        // A base-36 rendering of the clock keeps ids distinct between runs; for example, a
        // nanoTime of 1000 gives "rs" and ids such as "T1-rs".
        String key = Long.toString(System.nanoTime(), 36);
        String t1 = "T1-" + key, t2 = "T2-" + key, t3 = "T3-" + key, batch = "B-" + key;

        service.addChannelInfoForTrn(ops(t1, "WEB", 30, batch));
        service.addChannelInfoForTrn(ops(t2, "WEB", 30, batch));
        EntChannelOps read = get(t1);
        // Only the initial channel was given on add, yet the modified channel reads back as WEB,
        // so the add fills both.
        assertEquals("WEB", read.getChannelIDMod());
        assertEquals(30, read.getChannelGroupIdMod());
        // Another operation of the same transaction, approved on the phone.
        EntChannelOps approval = ops(t1, "MOBILE", 31, null);
        approval.setOpType("APPROVE");
        // Same trn id but a different op type, so it is stored beside the ADD record rather than
        // over it.
        service.addChannelInfoForTrn(approval);
        assertEquals("MOBILE", service.getChannelIdForTrn(MEMBER, t1, "APPROVE").getChannelIDInit());
        assertEquals("WEB", get(t1).getChannelIDInit());
        // Removing the APPROVE record here leaves the deletes at the end, which use op type ADD,
        // with nothing else to clear.
        service.deleteChannelInfoForTrn(approval);

        // The transaction is modified through the mobile channel; its first channel stays.
        assertEquals(1, service.updateChannelInfoForTrn(change(t1, "MOBILE", 31), null));
        EntitlementGroupMember member = new EntitlementGroupMember();
        member.setId(MEMBER);
        // The overload taking a member reads the same record as the one taking the member id.
        read = service.getChannelIdForTrn(member, t1, "ADD");
        assertEquals("WEB", read.getChannelIDInit());
        assertEquals("MOBILE", read.getChannelIDMod());
        assertEquals(31, read.getChannelGroupIdMod());

        // The whole batch moves back to the web.
        EntChannelOps batchChange = change(null, "WEB", 30);
        batchChange.setBatchId(batch);
        // Two records carry the batch id (t1 and t2), hence the count of 2; the APPROVE record had
        // no batch.
        assertEquals(2, service.updatechannelInfoForBatch(batchChange));
        assertEquals("WEB", get(t1).getChannelIDMod());
        assertEquals(batch, service.getEntChannelOpsByTrnId(t2).getBatchId());

        // A new transaction id for t2.
        assertEquals(1, service.updateChannelInfoForTrn(change(t3, "MOBILE", 31), t2));
        assertEquals("MOBILE", get(t3).getChannelIDMod());
        assertEquals("WEB", get(t3).getChannelIDInit());
        assertNull(get(t2).getTrnId());

        service.deleteChannelInfoForTrn(ops(t1, "WEB", 30, null));
        // The list form deletes too; after both deletes no record of this run remains.
        service.deleteChannelInfoForTrns(List.of(ops(t3, "WEB", 30, null)));
        assertNull(get(t1).getTrnId());
        assertNull(get(t3).getTrnId());
    }

    @Test
    void incompleteOperationsAreRefused() throws Exception {
        EntitlementsChannelServiceImpl service = service();
        String trnId = "BAD-" + Long.toString(System.nanoTime(), 36);
        // Each call lacks one thing: a channel on add, a channel on update, a batch id on the
        // batch update, or any entry in the delete list.
        List<Executable> calls = List.of(
                () -> service.addChannelInfoForTrn(ops(trnId, null, 30, null)),
                () -> service.updateChannelInfoForTrn(change(trnId, null, 30), null),
                () -> service.updatechannelInfoForBatch(change(trnId, "WEB", 30)),
                () -> service.deleteChannelInfoForTrns(List.of()));
        for (Executable call : calls) {
            EntitlementException e = assertThrows(EntitlementException.class, call);
            // The exception's text carries its code, and each refusal must report a code starting
            // with 42.
            assertTrue(e.toString().contains("[code=42"), e.toString());
        }
        // The refused add left no record behind.
        assertNull(get(trnId).getTrnId());
    }

    @Test
    void cleanUpRemovesOperationsOlderThanTheAge() throws Exception {
        EntitlementsChannelServiceImpl service = service();
        String key = Long.toString(System.nanoTime(), 36);
        String old = "OLD-" + key, fresh = "NEW-" + key;
        service.addChannelInfoForTrn(ops(old, "WEB", 30, null));
        service.addChannelInfoForTrn(ops(fresh, "WEB", 30, null));
        DataSource dataSource = TestServer.bean("dataSource", DataSource.class);
        // Sets last_update three days back using PostgreSQL interval syntax, so only this row is
        // past the age given below.
        try (Connection con = dataSource.getConnection();
             PreparedStatement stmt = con.prepareStatement(
                     "UPDATE ent_channel_ops SET last_update = now() - interval '3 days' WHERE trn_id = ?")) {
            stmt.setString(1, old);
            stmt.executeUpdate();
        }
        // The check is at least one, not exactly one, because records left old by other runs may
        // be removed as well.
        assertTrue(service.cleanUpChannelTrnInfo(2) >= 1);
        assertNull(get(old).getTrnId());
        // The fresh record, younger than the age, survives and is deleted afterwards.
        assertEquals(fresh, get(fresh).getTrnId());
        service.deleteChannelInfoForTrn(ops(fresh, "WEB", 30, null));
    }
}
