/*
 * A static forName that calls java.lang.Class.forName with the same name.
 */
package lib;

public class Class {

	public static java.lang.Class forName(String name) throws ClassNotFoundException {
		return java.lang.Class.forName(name);
	}
}
