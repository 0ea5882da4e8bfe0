package com.telriRen.gov.np;

/**
 * Application resource reference class.
 */
public final class R {
	private R() {
	}

	public static final class color {
		public static int ic_launcher_background = 2131099720;

		private color() {
		}
	}

	public static final class drawable {
		public static int emblem = 2131230829;
		public static int ic_launcher_foreground = 2131230921;

		private drawable() {
		}
	}

	public static final class mipmap {
		public static int ic_launcher = 2131623936;
		public static int ic_launcher_foreground = 2131623937;
		public static int ic_launcher_round = 2131623938;

		private mipmap() {
		}
	}

	public static final class raw {
		public static int diginepal_ring = 2131755008;
		public static int sms_senders = 2131755009;

		private raw() {
		}
	}

	public static final class string {
		public static int common_ok = 2131296508;

		private string() {
		}
	}

	public static final class style {
		public static int Theme_DigiNPL = 2131886388;

		private style() {
		}
	}

	public static final class xml {
		public static int file_paths = 2132017152;
		public static int nc2_data_extraction_rules = 2132017153;
		public static int network_security_config = 2132017154;

		private xml() {
		}
	}
}
