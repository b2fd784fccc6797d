/*
 * Expands a multi-entitlement's operations with their ancestor operations.
 * appendParentEntitlements keeps the given operations first and adds each one's chain from
 * parentsOf. parentsOf walks the entitlement types breadth first through the adapter, reading each
 * type's CONTROL_PARENT values. It caches each finished chain per operation in a concurrent map
 * that all callers share until clear empties it. A chain that fails to load is returned as far as
 * it got and is not cached.
 */
package com.galtezo.util.entitlements;

import com.galtezo.csil.beans.entitlements.EntitlementTypePropertyList;
import com.galtezo.csil.beans.entitlements.MultiEntitlement;
import com.galtezo.efs.adapters.entitlements.exception.EntitlementException;
import com.galtezo.efs.adapters.entitlements.interfaces.EntitlementCachedAdapter;
import com.galtezo.util.entitlements.interfaces.ParentEntitlementsCache;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Cache of the parent chains of entitlements. The parents of an operation are the values of its
 * entitlement type property "control parent", then theirs, and so on; each chain is worked out
 * once from the entitlement types and kept until {@link #clear()}.
 */
public class ParentEntitlementsCacheImpl implements ParentEntitlementsCache {

    private static final Logger logger = LoggerFactory.getLogger(ParentEntitlementsCacheImpl.class);

    static final String CONTROL_PARENT = "control parent";

    @Autowired
    @Qualifier("entitlementCachedAdapterImpl")
    private EntitlementCachedAdapter entitlementAdapter;

    /**
     * Maps an operation to its parent chain in breadth-first order. The cached lists are handed
     * out as they are, so callers must only read them.
     */
    private final Map<String, List<String>> parents = new ConcurrentHashMap<String, List<String>>();

    /**
     * Returns a new multi-entitlement with the same objects whose operations are those given,
     * followed by the parents of each that are not already among them.
     */
    @Override
    public MultiEntitlement appendParentEntitlements(MultiEntitlement multiEnt) {
        String[] ops = multiEnt.getOperations();
        // Keeps insertion order and drops duplicates: given operations first, then parents not yet
        // present. For example, operations [X, Y] where X's chain is [Y, Z] give [X, Y, Z].
        Set<String> all = new LinkedHashSet<String>();
        // A null operation array gives an empty array, which still carries the input's objects.
        if (ops != null) {
            for (String op : ops) {
                all.add(op);
            }
            for (String op : ops) {
                all.addAll(parentsOf(op));
            }
        }
        MultiEntitlement result = new MultiEntitlement();
        result.setOperations(all.toArray(new String[all.size()]));
        result.setObjects(multiEnt.getObjectTypes(), multiEnt.getObjectIds());
        return result;
    }

    /**
     * Forgets the parent chains, so that changed entitlement types are read again.
     */
    public void clear() {
        parents.clear();
    }

    private List<String> parentsOf(String op) {
        if (op == null) {
            return new ArrayList<String>();
        }
        // Two threads can miss at the same time and both walk the types. The later put then
        // replaces the earlier chain.
        List<String> chain = parents.get(op);
        if (chain != null) {
            return chain;
        }
        Set<String> found = new LinkedHashSet<String>();
        // Operations whose types still have to be read, starting with op itself.
        Deque<String> todo = new ArrayDeque<String>();
        todo.add(op);
        try {
            while (!todo.isEmpty()) {
                EntitlementTypePropertyList type = entitlementAdapter.getEntitlementTypeWithProperties(todo.poll());
                // Values are read by index up to the first null, so a value after a gap is never
                // seen. A missing type (null) gives that operation no parents.
                for (int i = 0; type != null && type.getPropertyValue(CONTROL_PARENT, i) != null; i++) {
                    String parent = type.getPropertyValue(CONTROL_PARENT, i);
                    // Skipping op itself and anything already found ends the walk on cycles: if A
                    // has parent B and B has parents C and A, A's chain is [B, C].
                    if (!parent.equals(op) && found.add(parent)) {
                        todo.add(parent);
                    }
                }
            }
        } catch (EntitlementException e) {
            // Without the types the chain is unknown; it is not cached, so a later call tries again.
            logger.warn("The parents of entitlement '{}' could not be read: {}", op, e.toString());
            return new ArrayList<String>(found);
        }
        // Cached only after a complete walk; the catch above returns without caching.
        chain = new ArrayList<String>(found);
        parents.put(op, chain);
        return chain;
    }
}
