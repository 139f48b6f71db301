/*
 * Maps network error codes to user-facing texts from Translator. Each known code picks a text id,
 * several codes share one, and a picked text gets the app name in place of <app_name>. When no
 * text is picked the caller's default is returned, except for two codes that replace that default
 * with their own text.
 */
package inca.app.utils;

import bradavik.common.util.Params;
import bradavik.common.util.Translator;

/**
 * Network utility methods.
 */
public class NetworkUtils
{
	/**
	 * Gets error messages from network error codes.
	 * 
	 * @param code the error code
	 * @param def the default error message
	 * @return new error message or default one if code not found
	 */
	public static String getMessage(byte code, String def)
	{
		String msg = null;

		switch (code)
		{
			// Codes -127 and -2 leave msg null but replace def, so the caller's default is ignored
			// and the fixed text is returned without the <app_name> substitution.
			case -127:
				msg = null;
				def = Translator.getText(1481);
				break;
			case -116:
			case -115:
			case -114:
				msg = Translator.getText(707);
				break;
			case -101:
				msg = Translator.getText(59);
				break;
			case -100:
				msg = Translator.getText(953);
				break;
			case -90:
				msg = Translator.getText(269);
				break;
			case -80:
				msg = Translator.getText(203);
				break;
			case -71:
				msg = Translator.getText(50);
				break;
			case -70:
				msg = Translator.getText(50);
				break;
			case -62:
				msg = Translator.getText(866);
				break;
			// Codes -61 and -34 pick nothing, so the caller's default comes back.
			case -61:
				break;
			case -60:
				msg = Translator.getText(1178);
				break;
			case -58:
				msg = Translator.getText(714);
				break;
			case -57:
				msg = Translator.getText(1839);
				break;
			case -56:
				msg = Translator.getText(379);
				break;
			case -55:
				msg = Translator.getText(1590);
				break;
			case -54:
				msg = Translator.getText(57);
				break;
			case -53:
				msg = Translator.getText(182);
				break;
			case -52:
				msg = Translator.getText(1824);
				break;
			case -51:
				msg = Translator.getText(722);
				break;
			case -50:
				msg = Translator.getText(1417);
				break;
			case -42:
				msg = Translator.getText(199);
				break;
			case -41:
				msg = Translator.getText(1346);
				break;
			case -40:
				msg = Translator.getText(646);
				break;
			case -34:
				msg = null;
				break;
			case -33:
				msg = Translator.getText(738);
				break;
			case -32:
				msg = Translator.getText(1102);
				break;
			case -31:
				msg = Translator.getText(142);
				break;
			case -30:
				msg = Translator.getText(407);
				break;
			case -21:
				msg = Translator.getText(1681);
				break;
			case -20:
				msg = Translator.getText(721);
				break;
			case -12:
				msg = Translator.getText(1789);
				break;
			case -11:
				msg = Translator.getText(1178);
				break;
			case -10:
				msg = Translator.getText(1178);
				break;
			case -9:
				msg = Translator.getText(936);
				break;
			case -8:
				msg = Translator.getText(1622);
				break;
			case -7:
				msg = Translator.getText(499);
				break;
			case -6:
				msg = Translator.getText(1705);
				break;
			case -5:
				msg = Translator.getText(538);
				break;
			case -4:
				msg = Translator.getText(1225);
				break;
			case -3:
				msg = Translator.getText(137);
				break;
			case -2:
				msg = null;
				def = Translator.getText(1050);
				break;
			case -1:
				msg = Translator.getText(748);
				break;
			case 81:
				msg = Translator.getText(269);
				break;
			default:
				// any other negative code is an unknown error
				if (code < 0)
				{
					// So -99 gives text 1178, the same as -60, -11 and -10. Zero and positive
					// codes other than 81 fall through with msg null and return def.
					msg = Translator.getText(1178);
				}
				break;
		}

		if (msg != null)
		{
			// Only a looked-up text gets the substitution; a default is returned as passed.
			msg = Translator.replaceText(msg, "<app_name>", Params.APP_NAME);
		}
		else
		{
			msg = def;
		}

		return msg;
	}
}
