package com.galtezo.efs.adapters.profile.constants;

/**
 * Constants shared by the profile adapters.
 */
public interface ProfileDefines {
}
