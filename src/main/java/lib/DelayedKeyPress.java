package lib;

import maya.MayaLauncher;

final class DelayedKeyPress extends java.lang.Thread {

	/* ### CÓDIGO DA TECLA PRESSIONADA ### */
	private final int keyCode;

	/* ### CANVAS QUE INICIOU A THREAD ### */
	private final Canvas canvas;

	/* ### INICIANDO THREAD ### */
	DelayedKeyPress(final Canvas canvas, final int keyCode) {
		this.canvas = canvas;
		this.keyCode = keyCode;
	}

	public final void run() {
		// A key held for the full wait opens the program list; an interrupted wait delivers the key instead
		try {
			sleep(Canvas.waittime);
			MayaLauncher.pause();
		} catch (final Exception ex) {
			try {
				canvas.programKeyPressed(keyCode);
				canvas.programKeyReleased(keyCode);
			} catch (Throwable e) {
				MayaLauncher.showError(e);
			}
		}
		Canvas.setKeyThread(canvas, null);
	}

}
