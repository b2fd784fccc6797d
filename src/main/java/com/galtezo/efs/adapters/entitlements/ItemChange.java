package com.galtezo.efs.adapters.entitlements;

/**
 * This class is a helper class used to store an item together with its
 * last modified time.
 * <p>
 * The equals method is overriden and it checks for both the time and
 * the object's equality.
 */
class ItemChange {
	public Object item;
	public long time;

	/**
	 * Constructor requiring both the item to cache and the update time of the item.
	 * @param o the cached object.
	 * @param t the update time of the cached object.
	 */
	public ItemChange(Object o, long t) {
		item = o;
		time = t;
	}

	/**
	 * Override the equals method so that if both the item's are equal, and
	 * the update time for the items are equal then the two ItemChange objects are considered equal.
	 * If any of the mandatory data is missing then it is considered not equal and false is returned.
	 */
	@Override
	public boolean equals(Object o) {
		try {
			ItemChange otherItem = (ItemChange)o;
			if ( otherItem == null ) {
				return false;
			} else {
				// The time is compared first, so item.equals runs only when the times agree.
				return (otherItem.time == time && otherItem.item.equals( item ));
			}
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Calculate and return a hashcode for this object. The equals method is
	 * overridden so we need to have a proper hashcode method.
	 * @return an int representing a hashcode for this object.
	 */
	@Override
	public int hashCode() {
		// Only the item is hashed, so entries for the same item at different times share a bucket
		// yet stay unequal. This agrees with equals.
		return item.hashCode();
	}
}
