/*
 * Sits between a screen and the program's own command listener. The shared Programs List command
 * pauses the program through the launcher. Any other command goes to the program's listener, and a
 * throwable it raises is shown by the launcher instead of spreading.
 */
package lib;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import maya.MayaLauncher;

public class Listener implements CommandListener{ 
	/* ### Programs List ### */
	public static final Command programsList = new Command("Programs List", Command.BACK, 1);
	/**
	 * Stays null until setCommandListener is called, and until then other commands are dropped.
	 */
	private CommandListener nextListener;

	public void commandAction(Command c, Displayable s) {
		if(c == programsList){
			MayaLauncher.pause();
		} else if (nextListener != null){
			try {
				nextListener.commandAction(c, s);
			} catch (Throwable e) {
				MayaLauncher.showError(e);
			}
		}
	}

	public void setCommandListener(CommandListener l) {
		nextListener = l;
	}
}
