/*
 * Callback receiving entered text, closing action code and caller argument.
 */
package app;

public interface ResultListener {

	public void onResult(String text, int eventType, int argument);

};
