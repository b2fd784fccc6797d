package com.galtezo.systemadmin.adapter.interfaces;

import com.galtezo.csil.CSILException;

import java.util.HashMap;

/**
 * System administration adapter.
 */
public interface SystemAdminAdapter {

    /**
     * @param level 0 system, 1 bank, 2 market segment, 3 services package, 4 business
     * @param id the id of the bank, group or business at that level (0 for the system)
     * @return the data retention settings of that level: DRSetting values keyed by DRKey
     */
    HashMap getDataRetentionSettings(int level, int id, HashMap extra) throws CSILException;
}
