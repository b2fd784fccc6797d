package com.galtezo.services.entitlements;

import com.galtezo.beans.SecureUser;
import com.galtezo.beans.bankemployee.BankEmployee;
import com.galtezo.beans.user.BusinessEmployee;
import com.galtezo.beans.user.BusinessEmployees;
import com.galtezo.csil.beans.entitlements.Channel;
import com.galtezo.csil.beans.entitlements.Entitlement;
import com.galtezo.csil.beans.entitlements.EntitlementGroup;
import com.galtezo.csil.beans.entitlements.EntitlementGroupMember;
import com.galtezo.csil.beans.entitlements.EntitlementGroupMembers;
import com.galtezo.csil.beans.entitlements.EntitlementGroupProperties;
import com.galtezo.csil.beans.entitlements.EntitlementGroups;
import com.galtezo.csil.beans.entitlements.EntitlementProfile;
import com.galtezo.csil.beans.entitlements.EntitlementProfiles;
import com.galtezo.csil.beans.entitlements.EntitlementTypePropertyList;
import com.galtezo.csil.beans.entitlements.OBOProfileJobType;
import com.galtezo.efs.adapters.entitlements.exception.EntitlementException;
import com.galtezo.efs.adapters.entitlements.interfaces.EntitlementCachedAdapter;
import com.galtezo.efs.adapters.entitlements.interfaces.EntitlementProfileAdapter;
import com.galtezo.efs.adapters.profile.exception.ProfileException;
import com.galtezo.efs.adapters.profile.interfaces.BankEmployeeAdapter;
import com.galtezo.efs.adapters.profile.interfaces.CustomerAdapter;
import com.galtezo.services.entitlements.interfaces.EntitlementsAdminService;
import com.galtezo.services.entitlements.interfaces.EntitlementsChannelService;
import com.galtezo.services.entitlements.interfaces.EntitlementsProfileService;
import com.galtezo.services.entitlements.interfaces.EntitlementsService;
import com.galtezo.util.logging.DebugLog;
import com.sap.banking.commonutil.beans.entitlements.Feature;
import com.sap.banking.commonutil.beans.entitlements.Features;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Service for entitlement profiles. Most methods delegate to the entitlement adapters and then
 * fill in each returned profile's name, channel ID, parent ID and cross-channel children.
 */
public class EntitlementsProfileServiceImpl implements
		EntitlementsProfileService {
	
	@Autowired
	@Qualifier("entitlementCachedAdapterImpl")
	private EntitlementCachedAdapter _eadapter;
	
	@Autowired
	@Qualifier("entitlementProfileAdapterRef")
	private EntitlementProfileAdapter entitlementProfileAdapter;
	
	@Autowired
	@Qualifier("customerAdapterRef")
	CustomerAdapter customerAdapter;
	
	@Autowired
	@Qualifier("entitlementsServiceRef")
	private EntitlementsService entitlementsService;
	
	@Autowired
	@Qualifier("entitlementsAdminServiceRef")
	private EntitlementsAdminService entitlementsAdminService;
	
	/**
	 * Uses the same qualifier as entitlementProfileAdapter, so both fields resolve to the same
	 * bean definition.
	 */
	@Autowired
	@Qualifier("entitlementProfileAdapterRef")
	private EntitlementProfileAdapter _profileAdapter;
	
	@Autowired
	@Qualifier("bankEmployeeAdapterRef")
	BankEmployeeAdapter bankEmployeeAdapter; 
	
	@Autowired
	@Qualifier("entitlementsChannelServiceRef")
	private EntitlementsChannelService entitlementsChannelService;

	/**
	 * Returns a list of business and retail entitlement profiles for the given
	 * entitlement group. The list of IDs passed back will be in the form
	 * of personal profile IDs.
	 * 
	 * @param entGroupId
	 *            -Entitlements group id
	 * @return EntitlementGroupMembers - returnMembers.
	 * @exception EntitlementException
	 */
	@Deprecated
	public EntitlementGroupMembers getMembersIncludingProfiles(int entGroupId)
			throws EntitlementException 
	{
		// Kept for existing callers. The member IDs come back as personal profile IDs.
		EntitlementGroupMembers members = _eadapter.getMembersIncludingProfiles(entGroupId);
		
		return members;
	}
	
	/**
	 * @see com.galtezo.services.entitlements.interfaces.EntitlementsProfileService#getProfileUsersByGroupId(int
	 *      entGroupId)
	 */
	@Override
	public EntitlementGroupMembers getProfileUsersByGroupId( int entGroupId)
			throws EntitlementException 
	{
		EntitlementGroupMembers members= _eadapter.getProfileUsersByGroupId( entGroupId );
		return members;
	}

	/**
	 * Returns the number of  business and retail entitlement profiles for the given
	 * entitlementGroupMember. The list of IDs passed back will be in the form
	 * of personal profile IDs.
	 * 
	 * @param entGroupId - Entitlements group id
	 * @return - the number of ent groups' members.
	 * @exception EntitlementException
	 */
	public int getNumMembersIncludingProfiles(int entGroupId) throws EntitlementException {
		
		int numMembers = _eadapter.getNumMembersIncludingProfiles(entGroupId);
		
		return numMembers;
	}


	/**
	 * This method will get the entitlement profile for the given member. The
	 * member type must be USER.
	 * 
	 * 
	 * @param member
	 *            - The entitlements group member
	 * @return EntitlementProfile - the profile
	 * @exception EntitlementException
	 */
	public EntitlementProfile getEntitlementProfileByMember(
			EntitlementGroupMember member)
			throws EntitlementException {

		// The adapter profile is enriched with its group name, channel, parent and any
		// cross-channel children before it is returned.
		EntitlementProfile profile = _eadapter.getEntitlementProfile(member);
	
		populateEntProfileNameParentAndChannelId(profile);
		populateEntitlementProfileChilds(profile);
		
		return profile;
	}

	/**
	 * This method will get the profile to assume for the given member. If there
	 * is no profile for the member no profile will be returned. The member's
	 * profile must be modifiable prior to calling this. This method will not
	 * update the profile for that will automatically be performed on
	 * setMemberForEntitlementProfile.
	 * 
	 * 
	 * @param member
	 *            - The entitlements group member
	 * @return EntitlementProfile =- profile
	 * @exception EntitlementException
	 */
	public EntitlementGroupMember getEntitlementProfileAsMember(
			EntitlementGroupMember member)
			throws EntitlementException
	{
		// The adapter call replaces the member, so the caller's channel ID is saved here and put
		// back afterwards.
		String memberChannelID = member.getChannelId();
		/* Get Business Personal Profile ID; used as default group ID */
		member = _eadapter.getEntitlementProfileAsMember(member);
		member.setChannelId(memberChannelID);
		
		/* Get Business User Profile End Groups */
		EntitlementGroups bizUserProfileGroups = _eadapter.getChildrenByGroupType(member.getEntitlementGroupId(), "ChannelProfile");
		
		/* Iterate through Profile End Groups comparing Channel ID property to member's Channel ID.  If a match
		 * exists, return as this is the Channel Profile Entitlement Group where the user should be moved.
		 */
		
		for (Iterator iterator = bizUserProfileGroups.iterator(); iterator.hasNext();)
		{
			EntitlementGroup bizUserProfileGroup = (EntitlementGroup)iterator.next();
			// The property key must be selected before the value is read. This leaves CHANNEL_ID
			// as the group's current key.
			bizUserProfileGroup.setGroupPropertiesKey("CHANNEL_ID");
			String channelId = bizUserProfileGroup.getGroupPropertiesValue();
			if( channelId != null )
			{
				if( channelId.equals(member.getChannelId()))
				{
					// The first ChannelProfile child whose channel matches wins. If none matches,
					// the member keeps the personal profile group returned by the adapter.
					member.setEntitltmentProfileId(Integer.toString(bizUserProfileGroup.getGroupId()));
					member.setEntitlementGroupId(bizUserProfileGroup.getGroupId());
					break;
				}
			}
		}
		return member;
	}

	/**
	 * This method will set the profile for the given member. If no profile
	 * exists the personalProfileId of the profile must be null to create a new
	 * profile. This will add all off the child entitlements for the current
	 * members to the given entitlement profile.
	 * 
	 * 
	 * @param operator
	 *            - the entitlement operator
	 * @param member
	 *            - The entitlements group member
	 * @param profile
	 *            - The profile
	 * 
	 * @exception EntitlementException
	 */
	public void setMemberForEntitlementProfile(EntitlementGroupMember operator,
			EntitlementGroupMember member, EntitlementProfile profile)
			throws EntitlementException
	{
		_eadapter.setEntitlementProfile(operator, member,profile);
	}

	/**
	 * This method will remove all members from the given profile.
	 * 
	 * 
	 * @param operator
	 *            - the operator
	 * @param profile
	 *            - The profile
	 * 
	 * @exception EntitlementException
	 */
	public void removeMembersForProfile(EntitlementGroupMember operator,
			EntitlementProfile profile) throws EntitlementException
	{
		_eadapter.removeMembersForProfile(operator, profile);
	}

	/**
	 * This method will remove all entitlement profiles of a member which includes the profiles within 
	 * this particular member or consumer group
	 * @param operator the operator
	 * @param member The member
	 * @exception EntitlementException
	 */
	public void removeAllEntitlementProfilesOfMember(EntitlementGroupMember operator,
			EntitlementGroupMember member) throws EntitlementException
	{
		_eadapter.removeAllEntitlementProfilesOfMember(operator, member);
	}
	
	/**
	 * This method will remove the profile for the given member. The personal
	 * profile id is ignored.
	 * 
	 * 
	 * @param operator
	 *            - the operator
	 * @param member
	 *            - The entitlements group member
	 * 
	 * @exception EntitlementException
	 */
	public void removeEntitlementProfile(EntitlementGroupMember operator,
			EntitlementGroupMember member) throws EntitlementException
	{
		_eadapter.removeEntitlementProfile(operator, member);
	}

	/**
	 * This method will get all of the members for a given profile.
	 * 
	 * 
	 * @param profileId
	 *            - The profile ID
	 * @return EntitlementGroupMembers - returnMembers
	 * @exception EntitlementException
	 *                - error or not found
	 */
	@Override
	public EntitlementGroupMembers getMembersForEntitlementProfile(
			String profileId) throws EntitlementException
	{
		EntitlementGroupMembers members = _eadapter.getMembersForEntitlementProfile(profileId);
		return members;
	}

	/**
	 * This method will get the accociated member of a profile referenced by the personal profile id
	 * 
	 * @param personalProfileId the personal profile id
	 * @returns the associated entitlement profile member
	 * @exception any exception
	 */
	public EntitlementGroupMember getMemberByPersonalProfileId( String personalProfileId )
	throws EntitlementException
	{
		EntitlementGroupMember member = entitlementProfileAdapter.getMemberByPersonalProfileId( personalProfileId );
		return member;
	}

	/**
	 * Reports entitlement profiles as disabled.
	 *
	 * @param groupId - The group to use as the root for this check.
	 * @return always 0
	 * @exception EntitlementException
	 */
	public int entitlementProfilesEnabled( int groupId ) throws EntitlementException
	{
		String thisMethod = "EntitlementsProfileService.entitlementProfilesEnabled: ";
		// Always returns 0 regardless of the group. entitlementProfilesEnabledWorker is the one
		// that asks the adapter.
		return 0;
	}

	/**
	 * This method will get all of the entitlement profiles for a member or the
	 * profile associated with a group. If the member has a type of group it is
	 * assumed that this is a group association is being asked for and the
	 * member's entitlement group id will be used as the group to get the
	 * profile for.
	 * 
	 * 
	 * @param member
	 *            - The member
	 * @return EntitlementProfiles - returnProfiles
	 * @exception EntitlementException
	 */
	public EntitlementProfiles getAllEntitlementProfiles(
			EntitlementGroupMember member)
			throws EntitlementException
	{
		
			// Each profile is enriched with its name, channel, parent and cross-channel children,
			// and each of these costs extra group lookups.
			EntitlementProfiles entitlementProfiles = _eadapter.getAllEntitlementProfiles(member);
			
			//create entitlement profile name for child profiles of cross channel profiles. 
			for (Iterator iterator = entitlementProfiles.iterator(); iterator.hasNext();) 
			{
				EntitlementProfile entProfile = (EntitlementProfile) iterator.next();
				populateEntProfileNameParentAndChannelId(entProfile);
				populateEntitlementProfileChilds(entProfile);
			}
			
			return entitlementProfiles;
	}

	
	/**
	 * Name, channel ID and parent ID all come from the profile's own entitlement group. The
	 * channel ID is whatever the CHANNEL_ID property yields for that group.
	 */
	private void populateEntProfileNameParentAndChannelId(
			EntitlementProfile entProfile) throws EntitlementException 
	{
		/* Get Business User Profile Group to Get its Name for the Profile */
		EntitlementGroup entProfileEntitlementGroup = _eadapter.getEntitlementGroup(entProfile.getProfileIdValue());
		
		String profileName = entProfileEntitlementGroup.getGroupName();

		/* Get Channel Id for the group. */
		entProfileEntitlementGroup.setGroupPropertiesKey("CHANNEL_ID");
		String channelId = entProfileEntitlementGroup.getGroupPropertiesValue();
		
		entProfile.setProfileName(profileName);
		entProfile.setChannelId(channelId);
		entProfile.setParentProfileId(Integer.toString(entProfileEntitlementGroup.getParentId()));
	}

	/**
	 * This method will get the ids of all the entitlement profiles for the given group.
	 *
	 * @param groupId
	 *            - group identification
	 * @return the entitlement profile ids
	 * @exception EntitlementException - error or not found
	 */
	public List<Integer> getAllEntitlementProfileIds( int groupId )
	throws EntitlementException {
		List<Integer> entitlementProfileIds = _eadapter.getAllEntitlementProfileIds( groupId );
		return entitlementProfileIds;
	}

	public EntitlementProfiles getBusinessDefaultProfiles(int groupId) throws EntitlementException {
		
		// Each default profile is enriched the same way as in getAllEntitlementProfiles.
		EntitlementProfiles entitlementProfiles = _eadapter.getBusinessDefaultProfiles(groupId);

		for (Iterator iterator = entitlementProfiles.iterator(); iterator.hasNext();) 
		{
			EntitlementProfile entProfile = (EntitlementProfile) iterator.next();
			populateEntProfileNameParentAndChannelId(entProfile);
			populateEntitlementProfileChilds(entProfile);
		}
		return entitlementProfiles;
	}
	
	/**
	 * This method will get all of the entitlement profiles for all of handled
	 * groups and children's group under parent group.  
	 *
	 * @param parentGroupId
	 *            - group identification
	 * @return EntitlementProfiles - returnProfiles
	 * @exception EntitlementException
	 */
	public EntitlementProfiles getEntitlementProfilesInGroupWithName(int parentGroupId)
	throws EntitlementException {
		// Only direct children of type UserProfile are taken. getAllEntitlementProfilesForBusiness
		// uses all descendants instead.
		EntitlementGroups bizUserProfileGroups = _eadapter.getChildrenByGroupType(parentGroupId, "UserProfile");
		List<Integer> profileEntGroupIDs = new ArrayList<Integer>();
		for (Iterator iterator = bizUserProfileGroups.iterator(); iterator.hasNext();)
		{
			EntitlementGroup bizUserProfileGroup = (EntitlementGroup)iterator.next();
			profileEntGroupIDs.add(bizUserProfileGroup.getGroupId());
		}
		// Profiles are fetched by group ID in child order. With no UserProfile children, an empty
		// ID list is passed.
		EntitlementProfiles entitlementProfiles = entitlementProfileAdapter.getEntitlementProfilesByIDs( profileEntGroupIDs);
		for (Iterator iterator = entitlementProfiles.iterator(); iterator.hasNext();)
		{
			EntitlementProfile entitlementProfile = (EntitlementProfile)iterator.next();
			populateEntProfileNameParentAndChannelId(entitlementProfile);
			populateEntitlementProfileChilds(entitlementProfile);
		}
		return entitlementProfiles;
	}
	
	/**
	 * This method will get the entitlement profile that is associated with a given group.
	 * It assumes that the group this profile is on is of type "entitlement group"
	 *
	 * @param groupId
	 *            - The group id of the group that has the profile you want
	 * @return EntitlementProfile - The entitlement profile
	 * @exception EntitlementException - error or not found
	 */
	public EntitlementProfile getEntitlementProfileForGroup(int groupId) 
	throws EntitlementException 
	{
		// Enriched the same way as the other profile lookups before it is returned.
		EntitlementProfile entProfile = _eadapter.getEntitlementProfileForGroup(groupId);
		
		populateEntProfileNameParentAndChannelId(entProfile);
		populateEntitlementProfileChilds(entProfile);
		
		return entProfile;
	}

	/**
	 * This method will add the given profile to the given group. If the group
	 * already has a profile an error will be returned.
	 * 
	 * 
	 * @param operator
	 *            - The operator
	 * @param profile
	 *            - The profile
	 * 
	 * @exception EntitlementException
	 */
	public void addEntitlementProfile(EntitlementGroupMember operator,
			EntitlementProfile profile) throws EntitlementException
	{
		_eadapter.addEntitlementProfile(operator, profile);
	}

	/**
	 * This method will modify the given profile. If the access of the given
	 * profile is changed this will make sure that any users of the profile
	 * change access levels accordingly.
	 * 
	 * 
	 * @param operator
	 *            - The operator
	 * @param profile
	 *            - The profile
	 * 
	 * @return EntitlementProfile - profile
	 * 
	 * @exception EntitlementException
	 */
	public EntitlementProfile modifyEntitlementProfile(
			EntitlementGroupMember operator, EntitlementProfile profile)
			throws EntitlementException
	{
		return _eadapter.modifyEntitlementProfile(operator, profile);
	}
	
	/**
	 * This method updates the entitlement channel id for a group of entitlement operations
	 * @param oldProfileId 
	 * @param newProfileId 
	 * @param con 
	 * @return number of records updated
	 */
	public int modifyEntitlementChannelOps( String oldProfileId, String newProfileId, Connection con, boolean commit )
		throws EntitlementException
	{
		// Runs on the caller's connection. The commit flag is passed through to the adapter.
		return _eadapter.updateChannelInfoForTrn( oldProfileId, newProfileId, con, commit );
	}
	

	/**
	 * This will delete the given profile. If there are any members using the
	 * profile. The profile will not be deleted.
	 * 
	 * 
	 * @param operator
	 *            - The operator
	 * @param profile
	 *            - The profile
	 * 
	 * @return boolean - true if the profile has been deleted
	 * 
	 * @exception EntitlementException
	 */
	public boolean deleteEntitlementProfile(EntitlementGroupMember operator,
			EntitlementProfile profile) throws EntitlementException
	{
		return _eadapter.deleteEntitlementProfile(operator, profile);
	}

	/**
	 * This method will get a profile by the given profile id.
	 * 
	 * 
	 * @param profileId
	 *            - The profile ID
	 * @return EntitlementProfile - profile
	 * @exception EntitlementException
	 */
	public EntitlementProfile getEntitlementProfile(String profileId)
			throws EntitlementException
	{
		EntitlementProfile entProfile = _eadapter.getEntitlementProfile(profileId);
		// Channel filtering only happens when the profile has child profiles. Otherwise the
		// adapter result is returned as is.
		if (entProfile.getChildProfiles() != null && !entProfile.getChildProfiles().isEmpty()) {
			List<Channel> entitledChannelList = entitlementsChannelService.getEntitledChannels(entProfile.getProfileIdValue());
			if (entitledChannelList != null && !entitledChannelList.isEmpty()) {
				List<EntitlementProfile> notEntitledChilds = new ArrayList<EntitlementProfile>();				
				
				// first, remove all the child profiles that have their channel as not entitled
				List<EntitlementProfile> entitledChildProfiles = new ArrayList<EntitlementProfile>();
				List<String> notEntitledChildIds = new ArrayList<String>();

				for (EntitlementProfile childEntitlementProfile : entProfile.getChildProfiles()) {
					String channelID = childEntitlementProfile.getChannelId();
					// A child with a null channel ID goes into neither list, so it is dropped from
					// the profile when the children are replaced below.
					if (channelID != null) {
						Channel tempChannel = new Channel(channelID);											
						// The lookup relies on Channel equality matching a Channel built from the
						// ID alone.
						if (!entitledChannelList.contains(tempChannel)) {       // the child channel not entitled      	
							notEntitledChilds.add(childEntitlementProfile); 
							notEntitledChildIds.add(childEntitlementProfile.getProfileId());
						} else{
							entitledChildProfiles.add(childEntitlementProfile); 
						}							
					}							
				}
				// Replaces the children with only those whose channel is entitled.
				entProfile.setChildProfiles(entitledChildProfiles);

				if (!notEntitledChilds.isEmpty()) {
					// second, remove all child channel not entitled from  entitled channels					
					entitledChannelList.removeAll(notEntitledChilds);				

                    List<String> childProfileIds = entProfile.getXchildprofiles();
                    if (childProfileIds != null) {
                        // Keeps the cross-channel child ID list in step with the filtered child
                        // profiles.
                        childProfileIds.removeAll(notEntitledChildIds);
                    }
				}
			} else {
				// No entitled channels means no child profile is kept.
				entProfile.getChildProfiles().clear();
			}
		}
		
		return entProfile;
	}

	public EntitlementProfile getPersonalProfileOfMember(SecureUser sUser,
			String memberId, Map<String, Object> extra)
			throws EntitlementException 
	{
		// The extra map is not used. The adapter always receives null for it.
		EntitlementProfile entProfile = _profileAdapter.getPersonalProfileOfMember(memberId, null);
		return entProfile; 
	}
	
	public EntitlementProfile getPersonalChannelProfileOfMember(SecureUser sUser,
			String memberId, String channelId, Map<String, Object> extra)
			throws EntitlementException 
	{
	    // The extra map is not used. The adapter always receives null for it.
	    return _eadapter.getPersonalChannelProfileOfMember(memberId, channelId, null);
	}

	private void populateEntitlementProfileChilds(EntitlementProfile entProfile) 
	throws EntitlementException{
		
		//For cross channel profiles populate childs of entProfile
		if(entProfile.isCrossChannel())
		{
			EntitlementGroups childEntGroups = _eadapter.getChildrenByGroupType(entProfile.getProfileIdValue(), "ChannelProfile");
			List<String> ChildProfileIds = new ArrayList<String>();
			for (Iterator iterator = childEntGroups.iterator(); iterator.hasNext();) 
			{
				EntitlementGroup childEntGroup = (EntitlementGroup) iterator.next();	
				ChildProfileIds.add(Integer.toString(childEntGroup.getGroupId()));
			}
			// Holds the ID of every ChannelProfile child, entitled or not. The child profiles
			// added below cover only entitled channels, so the two lists can differ.
			entProfile.setXchildprofiles(ChildProfileIds);
			
			// The returned children already carry their channel ID, because
			// getCrossEntitlementProfileChild populates it. The match below depends on that.
			List<EntitlementProfile> childEntitlementProfiles = getCrossEntitlementProfileChild(entProfile);
			
			List<Channel> entitledChannelList = entitlementsChannelService.getEntitledChannels(entProfile.getProfileIdValue());
			List<String> entitledChannelIds = new ArrayList<String>();			

			// With no entitled channels, no child profiles are added, even though the child ID
			// list above is already set.
			if (entitledChannelList != null && !entitledChannelList.isEmpty()) {
				for (Channel channel : entitledChannelList) {
					for (EntitlementProfile childEntitlementProfile : childEntitlementProfiles) {
						// Channel IDs are matched case-insensitively. Children are added in the
						// order of the entitled channel list, and a child with no matching
						// entitled channel is never added.
						if (childEntitlementProfile.getChannelId().equalsIgnoreCase(channel.getId())) {
							childEntitlementProfile.setDescription(channel.getDescription()); // set the channel description
							entProfile.addChildProfiles(childEntitlementProfile);
						}
					}
					entitledChannelIds.add(channel.getId()); // add all entitled channels no matter they have profiles or not
				}
			}	
		}
	}
    
    /**
     * This method will update the profile access for a single member.  
     *  change access levels accordingly.
     *
     *
     * @param operator
     *            - The operator
     * @param member
     *            - The member whose profile should be updated
     * @param profile
     *            - The profile
     * @param oldprofile
     *            - previous profile
     * @exception EntitlementException
     */
    public void updateMemberEntitlementProfile(
            EntitlementGroupMember operator, EntitlementGroupMember member, EntitlementProfile profile, EntitlementProfile oldProfile)
            throws EntitlementException {
        _eadapter.updateEntitlementProfile(operator, member, profile, oldProfile); 
    }

    
    /**
     * This method returns the count of number of users having access to a profile. 
     *
     *
     * @param operator
     *            - The operator
     * @param entProfileId
     *            - The profile id
     * @exception EntitlementException
     */
    public int getMemberCountForEntitlementProfile(
            EntitlementGroupMember operator, String entProfileId)
            throws EntitlementException {
        return _eadapter.getMemberCountForEntitlementProfile(operator, entProfileId);
    }
    
    @Override
    public List<EntitlementProfile> getCrossEntitlementProfileChild(EntitlementProfile crossEntitlementprofile) 
    throws EntitlementException{
    	List<EntitlementProfile> childEntProfiles = _eadapter.getCrossEntitlementProfileChild(crossEntitlementprofile);
    	// Only name, parent and channel ID are filled in on the children. Their own children are
    	// not populated.
    	for (Iterator iterator = childEntProfiles.iterator(); iterator.hasNext();) {
			EntitlementProfile entitlementProfile = (EntitlementProfile) iterator.next();
			populateEntProfileNameParentAndChannelId(entitlementProfile);
		}
    	return childEntProfiles;
    }
    
    public SecureUser getSecureUserFromProfile(SecureUser user ,
            int profileId) throws EntitlementException
    {
        SecureUser sUser = null;
        String appType = null;
        try{
            // Any failure looking up the user is rethrown as an EntitlementException with code 48.
            sUser = customerAdapter.getSecureUserByProfileID( profileId, new HashMap());
        }catch (Exception exc) {
                throw new EntitlementException( 48 );
        }
        
        EntitlementGroup entitlementGroupOfProfile = getEntitlementGroupForCustomerProfile(profileId);
        // For the three profile group types, the user's entitlement ID is the parent group that
        // holds the profile. For any other type it is the group itself.
        if ("UserProfile".equalsIgnoreCase(entitlementGroupOfProfile.getEntGroupType()) || 
                "ConsumerProfile".equalsIgnoreCase(entitlementGroupOfProfile.getEntGroupType()) ||
                "ChannelProfile".equalsIgnoreCase(entitlementGroupOfProfile.getEntGroupType())) {
            sUser.setEntitlementID(entitlementGroupOfProfile.getParentId());
            sUser.setUsingEntProfiles(true); 
        }else{
            sUser.setEntitlementID(entitlementGroupOfProfile.getGroupId());
            sUser.setUsingEntProfiles(false); 
        }
        
        if (entitlementGroupOfProfile.getGroupId() > 0) {
            EntitlementGroup entGroup = entitlementsAdminService.getEntitlementGroup( entitlementGroupOfProfile.getGroupId());
            sUser.setProfileID(profileId);
            // walk up the parents until the user type group is reached
            while( entGroup != null && !entGroup.getEntGroupType().equals( "UserType" ) ) {
                try{
                    entGroup = entitlementsAdminService.getEntitlementGroup( entGroup.getParentId() );
                }catch (Exception e) {
                    break;
                }
            }
            if( entGroup != null && entGroup.getEntGroupType().equals( "UserType" ) ) {
                appType = entGroup.getGroupName();
                // Only the Business user type keeps the business customer ID.
                if (!entGroup.getGroupName().equalsIgnoreCase( "Business" )) {
                    sUser.updateBusinessCustId(null);    
                }
                // Omni Channel is reported as the Consumers app type. Other user type names are
                // used unchanged.
                if(entGroup.getGroupName().equalsIgnoreCase( "Omni Channel" )) {
                    appType = "Consumers";
                }
                sUser.setAppType(appType);    
            }
            return sUser;
        } else {
            return sUser;
        }  
    }
    
    public EntitlementGroup getEntitlementGroupForCustomerProfile( int profileId) throws EntitlementException {
        // Builds a lookup key: a USER member with subtype 1 and the profile ID as its ID.
        // getMember returns the stored member, whose group ID is then used.
        EntitlementGroupMember groupMember = new EntitlementGroupMember( Locale.getDefault());
        groupMember.setId( Integer.toString( profileId ) );
        groupMember.setMemberType("USER");
        groupMember.setMemberSubType(Integer.toString( 1 ));
        groupMember = entitlementsAdminService.getMember( groupMember );
        
        return entitlementsAdminService.getEntitlementGroup( groupMember.getEntitlementGroupId() );    
    }
    
    /**
     * Looks up the business employee with the given profile id.
     * 
     * @param sUser the current user
     * @param profileID the profile id of the employee
     * @return the business employee, or null if none was found
     * @exception EntitlementException
     */
    public BusinessEmployee getBusinessEmployeeFromProfileID(SecureUser sUser, int profileID, HashMap extra ) throws EntitlementException
    {
        BusinessEmployees be;

        ArrayList empIds = new ArrayList();
        empIds.add(String.valueOf(profileID));
        
		try {
			be = customerAdapter.getBusinessEmployeesByIds( empIds );
		} catch (ProfileException e) {
			throw new EntitlementException(e.code,e);
		}

        // One ID is requested, so an empty result means no employee and any hit is the first
        // element.
        if(be.size() == 0){
        	return null;
        }
        
        return (BusinessEmployee)be.get(0);
    }
    
    public EntitlementGroupMember getEntProfileForMember(EntitlementGroupMember member)
    {
        // Returns null when the member has no profile ID. Otherwise it returns a new PROFILE
        // member that keeps the member's group, subtype and channel and is flagged as using an
        // entitlement profile.
        if (member.getEntProfileId() == null)
            return null;
            
        EntitlementGroupMember profile = new EntitlementGroupMember( );
        profile.setId(member.getEntProfileId());
        profile.setEntitlementGroupId(member.getEntitlementGroupId());
        profile.setMemberType("PROFILE");
        profile.setMemberSubType(member.getMemberSubType());
        profile.setUsingEntProfile(true);
        profile.setChannelId(member.getChannelId());
                
        return profile;
    }    
    public BankEmployee getBankEmployeeeFromProfileId(SecureUser user, int profileId) throws EntitlementException
    {
    	BankEmployee bankEmployee = null;
    	try{
    		bankEmployee = new BankEmployee(user.getLocale());
    		bankEmployee.setId(String.valueOf(profileId));
    		bankEmployee = bankEmployeeAdapter.getBankEmployeeById(bankEmployee);
    	}catch (Exception exc) {
			throw new EntitlementException( 48 );
		}
    	return bankEmployee;
    }
    
    /**
     * Switches the given member to its entitlement profile with the same member sub type.  This is done
     * only if the member has an entitlement profile id.
     * 
     *  @param member The member to switch
     *  @return A copy of the member as it was before the switch or null if no change was made
     *  @exception EntitlementException
     */
    public EntitlementGroupMember switchToProfile(EntitlementGroupMember member) throws EntitlementException
    {
        final String method = "EntitlementsUtil.switchToProfile: ";
                
        if ( member.getEntProfileId() == null )
        {
            DebugLog.log( Level.FINER, method + "No entitlement profile found for member Id: " + member.getId() );
            return null;
        }
        
        // A copy taken before the member is changed in place, so the caller can restore it.
        EntitlementGroupMember saved = new EntitlementGroupMember();
        saved.set(member);
                
        // The same object is passed as both arguments. setProfileInfo reads the profile ID before
        // it overwrites the ID, so the entitlement profile ID becomes the member's ID.
        setProfileInfo(member, member );

        DebugLog.log( Level.FINER, method + " Member with Id: " + saved.getId() + " switched to entitlement profile Id: " +
                member.getId() );

        return saved;
    }
    
    /**
     * This method will set the memberfrom the given profile.
     * 
     * @param member
     *            - The entitlements group member
     * @param profile
     *            - The profile     
     */
    public EntitlementGroupMember setMemberFromProfile(EntitlementGroupMember member, EntitlementProfile profile) {

    	// If either argument is null, the member is returned unchanged, which is null when member
    	// is null.
    	if(profile == null || member == null){
    		return member;
    	}
    	
    	// The member takes on the profile's ID, group, channel and PROFILE type. Its subtype is
    	// left as is.
    	member.setId(profile.getProfileId());
    	member.setEntitlementGroupId(profile.getProfileIdValue());
    	member.setChannelId(profile.getChannelId());
    	member.setMemberType("PROFILE");
    	
    	return member;
    }
    
    private void setProfileInfo( EntitlementGroupMember profile, EntitlementGroupMember member ) throws EntitlementException
    {
        // Reads member.getEntProfileId() before anything is changed. This matters because profile
        // and member may be the same object.
        profile.setId(member.getEntProfileId());
        profile.setMemberType("PROFILE");
        profile.setMemberSubType(member.getMemberSubType());
        profile.setUsingEntProfile(false);
        profile.setChannelId(member.getChannelId());
    }
    
    /**
     * This method will get all of the entitlement profiles for a group.
     *
     * @param groupId
     *            - group identification
     * @return EntitlementGroupMembers - the profiles as members
     * @exception EntitlementException
     */
    public EntitlementGroupMembers getEntitlementProfilesInGroup( int groupId )
    throws EntitlementException
    {
    	return _eadapter.getEntitlementProfilesInGroup( groupId );
    }
    
	/**
	 * Checks if Entitlements Profiles are enabled
	 *
	 * @param groupId - The group to use as the root for this check.
	 * @return 1 if entitlement profiles are enabled, 0 if disabled
	 * @exception EntitlementException
	 */
	public int entitlementProfilesEnabledWorker( int groupId )
	throws EntitlementException
	{
		return _eadapter.entitlementProfilesEnabledWorker( groupId );
	}
	

	/**
	 * This method will get the entitlement profile by the given profile id but
	 * will throw a profile not found exception if there is not profile with the
	 * given profile id.
	 * 
	 * 
	 * @param profileId
	 *            - The profile ID
	 * @return EntitlementProfile - profile
	 * @exception EntitlementException
	 *                - profile not found
	 */
	public EntitlementProfile checkGetEntitlementProfile( String profileId )
	throws EntitlementException {
		return _eadapter.checkGetEntitlementProfile( profileId );
	}

    public void linkFeaturesToProfile(SecureUser sUser,  int profileGroupId, Features features, Map<String, Object> extra) throws EntitlementException {
        entitlementProfileAdapter.linkFeaturesToProfile( profileGroupId, features );
    }
    
    public void modifyFeaturesToProfile(SecureUser sUser, int profileGroupId, Features features, Map<String, Object> extra) throws EntitlementException {
        entitlementProfileAdapter.modifyFeaturesToProfile( profileGroupId, features );
    }
    
    public void deleteProfileFeatures(SecureUser sUser, int profileGroupId, Features features, Map<String, Object> extra) throws EntitlementException {
        entitlementProfileAdapter.deleteProfileFeatures( profileGroupId, features );
    }    
    
    public Features getFeatures(SecureUser sUser, int profileGroupId, Map<String, Object> extra) throws EntitlementException {
        String thisMethod = "EntitlementsProfileServiceImpl.getFeatures: profileGroupId="+profileGroupId+".";
        String locale =null;
        if(sUser != null){
        	// With no user, a null locale is passed to the adapter.
        	locale = sUser.getUserLocale().getLocale().toString();
        }
        
        Features features = _eadapter.getFeatures( profileGroupId , locale);
        return features;
    }
    
    public Feature getFeatureByEntitlement(SecureUser sUser, Entitlement entitlement, Map<String, Object> extra) throws EntitlementException     
    {
    	Feature feature = null;
    	String featureName =null;
    	
    	if(entitlement != null && entitlement.getOperationName() != null){
    		 
        	EntitlementTypePropertyList propertyList = entitlementsAdminService.getEntitlementTypeWithProperties(entitlement.getOperationName());
        		
            // Defaults to en_US when there is no user.
            String locale = "en_US";
            if (sUser != null) {
                locale = sUser.getLocaleLanguage();
            }
            
            StringBuffer key = new StringBuffer( "entitlement feature" );
            //if the locale is not the US locale, the locale is appended to the feature property key.
            if (Locale.US.toString().equalsIgnoreCase(locale)) {
                ;
            } else {
                key.append( ("_" + locale));
            }
            featureName = propertyList.getPropertyValue(key.toString(), 0); 
            
            // Falls back to the unlocalized key when the localized property is missing.
            if(featureName == null){
            	key = new StringBuffer( "entitlement feature" );
            	featureName = propertyList.getPropertyValue(key.toString(), 0); 
            }
            
    	}
    	// Null is returned for a null entitlement, a null operation name, or when neither key
    	// yields a feature name.
    	if(featureName == null){
    		return null;
    	}
    	
    	feature = getFeatureByFeatureName(sUser, featureName, extra);
    	return feature;
    	
    }
    
    public Feature getFeatureByFeatureName(SecureUser sUser, String featureName, Map<String, Object> extra) throws EntitlementException     
    {
        String thisMethod = "EntitlementsProfileServiceImpl.getFeatureByFeatureName: featureName="+featureName+".";
        // fall back to the US locale when there is no user
        String locale = sUser != null ? sUser.getLocaleLanguage() : "en_US";
        
        return _eadapter.getFeatureByFeatureName(featureName, locale );
    }
    
    public Feature getFeatureByFeatureId(SecureUser sUser, int featureId, Map<String, Object> extra) throws EntitlementException {
        String thisMethod = "EntitlementsProfileServiceImpl.getFeatureByFeatureName: featureId="+featureId+".";
        // sUser must not be null here, unlike getFeatures and getFeatureByFeatureName.
        String locale = sUser.getLocaleLanguage();
        return _eadapter.getFeatureByFeatureId( featureId);
    }

    public Features getMasterFeatureList(SecureUser sUser, Map<String, Object> extra) throws EntitlementException {
        String thisMethod = "EntitlementsProfileServiceImpl.getMasterFeatureList";
        return _eadapter.getMasterFeatureList();
    }
    
    /**
     * This method will get all of the entitlement profiles for all of handled
     * groups and children's group under parent group.  
     *  
     * @param businessEntGroupId
     * 			- group identification
     * @return EntitlementProfiles - returnProfiles
     * @exception EntitlementException
     */
    public EntitlementProfiles getAllEntitlementProfilesForBusiness( SecureUser secureUser, int businessEntGroupId, Map<String, Object> extra )
    throws EntitlementException
    {

    	/* Get Business User Profile End Groups */    	
    	EntitlementGroups bizUserProfileGroups = _eadapter.getDescendentGroupsByGroupType(businessEntGroupId, "UserProfile");
    	
    	
    	List<Integer> profileEntGroupIDs = new ArrayList<Integer>();
    	for (Iterator iterator = bizUserProfileGroups.iterator(); iterator.hasNext();) 
		{
			EntitlementGroup bizUserProfileGroup = (EntitlementGroup) iterator.next();
			profileEntGroupIDs.add(bizUserProfileGroup.getGroupId());
		}
    	
		EntitlementProfiles entitlementProfiles = entitlementProfileAdapter.getEntitlementProfilesByIDs( profileEntGroupIDs);

    	for (Iterator iterator = entitlementProfiles.iterator(); iterator.hasNext();) 
		{
			EntitlementProfile entitlementProfile = (EntitlementProfile) iterator.next();
			populateEntProfileNameParentAndChannelId(entitlementProfile);
			populateEntitlementProfileChilds(entitlementProfile);
		}
    	
   	
    	return entitlementProfiles;
    }
    
    /**
	 * This method will get all of the entitlement groups under parent group
	 * depending on EntitlementGroup Type.
	 *   
	 * @param parentID
	 *            - parent group identification
	 * @param type
	 *            - Entitlement group type 
	 * @return groups - EntitlementGroups
	 * @exception EntitlementException
	 */
	public EntitlementGroups getDescendentGroupsByGroupType(SecureUser secureUser,int parentID, String type, Map<String, Object> extra)
			throws EntitlementException{

		// get Descendent Group list
		EntitlementGroups bizUserProfileGroups = _eadapter.getDescendentGroupsByGroupType(parentID,type);

		return bizUserProfileGroups;
	}
    
    
    /**
	 * This method will get all of the consumer's entitlement profiles directly
	 * under the given service package group.
	 * @param svcPkgId
	 * 			- group identification
	 * @return EntitlementProfiles - returnProfiles  
	 * @exception EntitlementException
	 */
    public EntitlementProfiles getConsumerEntitlementProfiles( int svcPkgId ) 
    throws EntitlementException {
        
        // Only direct ConsumerProfile children of the service package are included.
        EntitlementGroups retailUserProfileGroups = _eadapter.getChildrenByGroupType(svcPkgId, "ConsumerProfile");
        List<Integer> profileEntGroupIDs = new ArrayList<Integer>();
        for (Iterator iterator = retailUserProfileGroups.iterator(); iterator.hasNext();) 
        {
            EntitlementGroup retailUserProfileGroup = (EntitlementGroup) iterator.next();
            profileEntGroupIDs.add(retailUserProfileGroup.getGroupId());
        }
        EntitlementProfiles entitlementProfiles = entitlementProfileAdapter.getEntitlementProfilesByIDs( profileEntGroupIDs);

        for (Iterator iterator = entitlementProfiles.iterator(); iterator.hasNext();) 
        {
            EntitlementProfile entitlementProfile = (EntitlementProfile) iterator.next();
            // Each consumer profile is enriched the same way as the business profiles.
            populateEntProfileNameParentAndChannelId(entitlementProfile);
            populateEntitlementProfileChilds(entitlementProfile);
        }
        
        return entitlementProfiles;
    }
    
    /* (non-Javadoc)
     * @see com.galtezo.services.entitlements.interfaces.EntitlementsProfileService#getFeaturesByIds(com.galtezo.beans.SecureUser, java.util.List, java.util.Map)
     */
    public Features getFeaturesByIds(SecureUser sUser, List<Integer> featureIds, Map<String, Object> extra)
            throws EntitlementException {
        String thisMethod = "EntitlementsProfileServiceImpl.getFeaturesByIds. featureIds="+featureIds;
        // sUser must not be null here.
        String locale = sUser.getLocaleLanguage();
        return _profileAdapter.getFeaturesByIds(featureIds,locale);
    }

	/* (non-Javadoc)
	 * @see com.galtezo.services.entitlements.interfaces.EntitlementsProfileService#getOBOProfiles(com.galtezo.beans.SecureUser, com.galtezo.csil.beans.entitlements.OBOProfileJobType, java.util.Map)
	 */
	public EntitlementGroups getOBOProfiles(SecureUser sUser,
			OBOProfileJobType searchCriteria, Map<String, Object> extra)
			throws EntitlementException {
        String thisMethod = "EntitlementsProfileServiceImpl.getOBOProfiles.";

		List oboProfileJobTypes = _profileAdapter.getOBOProfiles(searchCriteria);
		
		EntitlementGroups groups = new EntitlementGroups();

		// A null or empty search result gives an empty EntitlementGroups. Otherwise each OBO
		// profile's group is fetched one at a time, keeping the result order.
		if(oboProfileJobTypes != null && !oboProfileJobTypes.isEmpty()){
			
			for(int i=0; i<oboProfileJobTypes.size(); i++){
				OBOProfileJobType oboProfileJobType = (OBOProfileJobType)oboProfileJobTypes.get(i); 
				EntitlementGroup group = entitlementsAdminService.getEntitlementGroup((oboProfileJobType.getOboProfileId()));
				groups.add(group);
			}
		}
		
		return groups;
	}
    
    /**
     * Returns the personal channel entitlement group of the member for the given channel,
     * creating it under the personal profile group if it does not exist yet.
     */
    public EntitlementGroup createPersonalChannelGroup(SecureUser secureUser, String memberId, String personalProfileGroupId, String channelId, Map<String, Object> extra)
            throws EntitlementException {
        
    	EntitlementProfile channelEntitlementProfile = _eadapter.getPersonalChannelProfileOfMember(memberId, channelId, extra);
    	
        EntitlementGroup channelGroup = null;
        // An existing channel profile with an ID of 1 or more is reused. Otherwise a new
        // ConsumerPersonalChannelProfile group is created under the personal profile group.
        if(channelEntitlementProfile != null && channelEntitlementProfile.getProfileIdValue() >= 1) {
        	channelGroup = _eadapter.getEntitlementGroup(channelEntitlementProfile.getProfileIdValue());
        } else {
            // Get the personal profile group in order to get the group name
            final EntitlementGroup personalGroup = _eadapter.getEntitlementGroup(Integer.parseInt(personalProfileGroupId));
            
        	// Make an entitlement group with a type of "personal channel profile"
	        final EntitlementGroup entitlementGroup = new EntitlementGroup();
	        entitlementGroup.setParentId(Integer.parseInt(personalProfileGroupId));
	        entitlementGroup.setEntGroupType( "ConsumerPersonalChannelProfile");
					         
	        /* Add User Profile Group Properties */
	        EntitlementGroupProperties props = null;
					
	        // Properties are created only when the new group has none.
	        if( entitlementGroup.getProperties() == null )
	        {
	            props = new EntitlementGroupProperties();
	            entitlementGroup.setProperties( props );
	        }

	        props = entitlementGroup.getProperties();
	        // The CHANNEL_ID entry is both stored and made the current property with its value.
	        // This matches how CHANNEL_ID is read elsewhere in this class.
	        props.put("CHANNEL_ID",channelId);
	        props.setCurrentProperty("CHANNEL_ID");
	        props.setValueOfCurrentProperty(channelId);
	        
	        // The name is the personal group's name plus the channel, for example "P1" and "WEB"
	        // give "P1_WEB".
	        entitlementGroup.setGroupName(personalGroup.getGroupName() + "_" + channelId);	
	        entitlementGroup.setSvcBureauId(secureUser.getBankID());
	
	        // The group is created on behalf of the signed-in secure user, not memberId.
	        EntitlementGroupMember member = new EntitlementGroupMember();
	        member.setId(Integer.toString(secureUser.getProfileID()));
	        member.setMemberType( "USER");
	        member.setMemberSubType( Integer.toString(secureUser.getUserType()));
	        member.setEntitlementGroupId(secureUser.getEntitlementID());
	        channelGroup = _eadapter.addEntitlementGroup(member, entitlementGroup);
	        
        }
        return channelGroup;
    }
}
