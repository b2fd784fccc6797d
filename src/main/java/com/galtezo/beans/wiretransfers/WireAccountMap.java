/*
 * Translates wire-transfer account types between names and Integer codes through two static maps
 * that init swaps in. Until init runs both maps are empty, so every lookup returns null. The
 * getters cast the raw values, so init must get maps of the documented key and value types.
 */
package com.galtezo.beans.wiretransfers;

import java.util.HashMap;

/**
 * The account types of wire transfers in both directions: type name to code and code to name.
 */
public final class WireAccountMap {

    private static volatile HashMap typeToCode = new HashMap();
    private static volatile HashMap codeToType = new HashMap();

    private WireAccountMap() {
    }

    /**
     * Sets the two mappings, read from the AccountTypesMapping table at start-up.
     *
     * @param typeToCodeMap account type name to its Integer code
     * @param codeToTypeMap Integer code to its account type name
     */
    public static void init(HashMap typeToCodeMap, HashMap codeToTypeMap) {
        // The caller's maps are kept as given, not copied, so later changes to them show through
        // to lookups; volatile makes the new references visible to other threads.
        typeToCode = typeToCodeMap;
        codeToType = codeToTypeMap;
    }

    /**
     * The code of the account type name, or null for an unknown name.
     */
    public static Integer getAccountTypeCode(String typeName) {
        return (Integer) typeToCode.get(typeName);
    }

    /**
     * The account type name of the code, or null for an unknown code.
     */
    public static String getAccountTypeName(int code) {
        // Boxes the int so it can match the Integer keys init is documented to receive.
        return (String) codeToType.get(Integer.valueOf(code));
    }
}
