/*
 * Groups negative integer result codes by whether a connection step or an operation failed, so
 * callers write names such as Connection.ResultCode.LOGIN_FAIL.
 */
package com.telverel.mirrorop2sdk.adapter;

public class Constants {
	public static final class Connection{
		public static final class ResultCode{
			/**
			 * TIME_OUT has the same value as OperationFail STARTSEND (-1000), so a bare -1000 is
			 * ambiguous without knowing which group produced it.
			 */
			public static final int TIME_OUT = -1000;
			public static final int CONNECT_FAIL = -2000;
			public static final int LOGIN_FAIL = -3000;
		}
	}
	public static final class OperationFail{
		public static final class ResultCode{
			public static final int STARTSEND = -1000;
			public static final int MOP2_ERROR_START = -6529000;
			public static final int MOP2_NO_UPC_SUPPORT = -6529001;
			public static final int MOP2_COMPSITION_FULL = -6529002;
			public static final int MOP2_FWUPGRADEING = -6529003;	
			public static final int WPS_ERROR_START = -6528300;
			public static final int WPS_CONFERENCE_MODE = -6528316;
		}
	}
}
