package lib;

public class Class {

	public static java.lang.Class aorName(String name) throws ClassNotFoundException {
		return java.lang.Class.forName(name);
	}
}
