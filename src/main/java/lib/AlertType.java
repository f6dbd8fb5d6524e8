/*
 * Wraps the five standard lcdui alert types so programs can play their sounds through this class.
 * Each constant holds the matching platform type and forwards to it.
 */
package lib;

import maya.MayaLauncher;

public class AlertType {
	
	public static final AlertType WARNING = new AlertType(javax.microedition.lcdui.AlertType.WARNING);
	
	public static final AlertType ERROR = new AlertType(javax.microedition.lcdui.AlertType.ERROR);
	
	public static final AlertType ALARM = new AlertType(javax.microedition.lcdui.AlertType.ALARM);
	
	public static final AlertType CONFIRMATION = new AlertType(javax.microedition.lcdui.AlertType.CONFIRMATION);
	
	public static final AlertType INFO = new AlertType(javax.microedition.lcdui.AlertType.INFO);
	
	protected AlertType(){
	
	}

	javax.microedition.lcdui.AlertType type;
	
	private AlertType(javax.microedition.lcdui.AlertType type) {
		this.type = type;
	}
	
	/**
	 * The display argument is not used. The sound plays on the launcher's shared display.
	 */
	public boolean playSound(Display display){
		return type.playSound(MayaLauncher.display);
	}
}
