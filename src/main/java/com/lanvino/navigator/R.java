package com.lanvino.navigator;

public final class R {

	public static final class attr {
	}
	public static final class drawable {
		public static final int icon=0x7f020000;
	}
	public static final class id {
	}
	public static final class integer {
		public static final int alarm_interval=0x7f070000;
		public static final int notification_days_first=0x7f070001;
		public static final int notification_days_second=0x7f070002;
		public static final int notification_days_third=0x7f070003;
	}
	public static final class layout {
	}
	public static final class raw {
	}
	public static final class string {
		public static final int app_name=0x7f080000;
		public static final int first_msg=0x7f080008;
		public static final int second_msg=0x7f080009;
		public static final int third_msg=0x7f08000a;
	}
	public static final class style {
	}
	public static final class xml {
	}
}
