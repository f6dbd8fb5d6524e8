package app;

import java.util.Vector;

/**
 * Page link helper: writes the markup of an action link.
 * ActionItem sprites keep a Listener and register it with their page.
 */
public class Listener {
	public static int listenerA, listenerB;
	public static Vector listenerList;

	static {
		Static.regClass(46);
		cinitclone();
	}

	public static void cinitclone() {
	}

	/** markup of a link firing action, going to url when one is given */
	public static String makeLink(String label, String url, String action) {
		return "<a action=\"" + action + "\"" + (url == null ? "" : " href=\"" + url + "\"") + ">" + label + "</a>";
	}
}
