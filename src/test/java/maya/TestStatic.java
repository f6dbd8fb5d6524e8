/*
 * Hands lib.Stack the id list that TestProgram's static block fills, and resets TestProgram's
 * counter and screen.
 */
package maya;

import java.util.Vector;

public final class TestStatic extends lib.Stack {
	static Vector ids = new Vector();

	public TestStatic() {
		super(ids);
	}

	public void cinitclones(int id) {
		TestProgram.cinitclone();
	}

	public void clears(int id) {
		TestProgram.starts = 0;
		TestProgram.screen = null;
	}
}
