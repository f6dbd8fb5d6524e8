package lib;

import javax.microedition.lcdui.CommandListener;

public class TextBox extends javax.microedition.lcdui.TextBox {
	private Listener listener;
	
	public void setCommandListener(CommandListener key) {
		listener.setCommandListener(key);
	}

	public TextBox(String title, String text, int maxSize, int constraints) {
		super(title, text, maxSize, constraints);
		addCommand(Listener.small);
		super.setCommandListener(listener = new Listener());
	}
}
