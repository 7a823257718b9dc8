/**
 * Holds soft-key codes, defaulting to -7 and -6, and two layout flags, all overridable by
 * application properties. init must run after GameMidlet.instance is set, and a non-numeric key
 * value throws NumberFormatException out of it.
 */
final class HALKeypad {
	static int KEY_SELECT = -7;
	static int KEY_BACK = -6;
	static boolean SELECT_ON_LEFT = false;
	static boolean BACK_ON_RIGHT = false;

	static void init() {
		String x = GameMidlet.instance.getAppProperty("x-key-select");
		if (x != null && !x.equals("")) {
			KEY_SELECT = Integer.valueOf(x).intValue();
		}

		x = GameMidlet.instance.getAppProperty("x-key-back");
		if (x != null && !x.equals("")) {
			KEY_BACK = Integer.valueOf(x).intValue();
		}

		// Any non-empty value sets a flag to true, even the text "false".
		x = GameMidlet.instance.getAppProperty("x-select-on-left");
		if (x != null && !x.equals("")) {
			SELECT_ON_LEFT = true;
		}

		x = GameMidlet.instance.getAppProperty("x-back-on-right");
		if (x != null && !x.equals("")) {
			BACK_ON_RIGHT = true;
		}
	}
}
