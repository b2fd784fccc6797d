/*
 * Plain mutable holder grouping a limit, start date, amount and channel id with two ids defaulting
 * to -1.
 */
package com.galtezo.efs.adapters.entitlements;

import com.galtezo.csil.beans.entitlements.Limit;

import java.math.BigDecimal;
import java.util.Calendar;

class RunningTotal {
		int oldRTId = -1;
		int newRTId = -1;
		public Limit limit = null;
		public Calendar startDate = null;
		public BigDecimal amount = null;
		public String channelId = null;
		public RunningTotal() {
		}
	}
