/*
 * Carries one link between an OBO profile and a job type group between layers as a plain
 * serializable bean, with no logic beyond field access.
 */
package com.galtezo.csil.beans.entitlements;

import java.io.Serializable;

/**
 * One row of oboprofile_jobtype: an OBO profile (an entitlement group) linked to a job type
 * group. As a search criterion it also carries the user type name the OBO profile lives under.
 */
public class OBOProfileJobType implements Serializable {

    /**
     * A fixed serial version keeps serialized forms compatible as long as the fields stay
     * unchanged.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The int IDs read 0 and userType reads null until their setters are called.
     */
    private int id;
    private int oboProfileId;
    private int jobTypeGroupId;
    private String userType;

    public void setId(int id) {
        this.id = id;
    }

    public int getOboProfileId() {
        return oboProfileId;
    }

    public void setOboProfileId(int oboProfileId) {
        this.oboProfileId = oboProfileId;
    }

    public int getJobTypeGroupId() {
        return jobTypeGroupId;
    }

    public void setJobTypeGroupId(int jobTypeGroupId) {
        this.jobTypeGroupId = jobTypeGroupId;
    }

    public String getUserType() {
        return userType;
    }

    public void setUserType(String userType) {
        this.userType = userType;
    }
}
