package lib;

import javax.microedition.lcdui.CommandListener;

public class TextBox extends javax.microedition.lcdui.TextBox {
	private Listener listener;
	
	public void setCommandListener(CommandListener l) {
		listener.setCommandListener(l);
	}

	public TextBox(String title, String text, int maxSize, int constraints) {
		super(title, text, maxSize, constraints);
		addCommand(Listener.programsList);
		super.setCommandListener(listener = new Listener());
	}

	/* MicroEmulator 2.0.4 drops the character at position when it inserts: the text is put together here. */
	public void insert(String src, int position) {
		String text = getString();
		setString(text.substring(0, position) + src + text.substring(position));
	}
}
