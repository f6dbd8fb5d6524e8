package maya;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.app.Headless;

/* Starts the launcher once per test run in MicroEmulator, headless, with the shipped JAD plus the lines given. */
public final class Emulator {

	public static final String TEST_PROGRAMS = "Program-3: Test, maya.TestProgram, maya.TestStatic\n"
			+ "Program-4: Missing, maya.NoSuchProgram, maya.TestStatic\n";

	private static boolean started;

	public static synchronized MayaLauncher start() throws Exception {
		if (!started) {
			started = true;
			File jad = File.createTempFile("maya", ".jad");
			jad.deleteOnExit();
			String lines = new String(Files.readAllBytes(Paths.get("src/main/resources/maya.jad")), "UTF-8") + TEST_PROGRAMS;
			Files.write(jad.toPath(), lines.getBytes("UTF-8"));
			Headless.main(new String[] { "--appclassloader", "system", "--propertiesjad", jad.getPath(),
					"maya.MayaLauncher" });
			waitFor(new Condition() {
				public boolean holds() {
					return MayaLauncher.instance != null && MayaLauncher.display.getCurrent() instanceof List;
				}
			});
		}
		return MayaLauncher.instance;
	}

	// Picks the program with the given title in the Programs List, as a user does.
	public static void choose(String title) throws Exception {
		if (!(MayaLauncher.display.getCurrent() instanceof List)) {
			MayaLauncher.pause();
		}
		final List list = (List) waitForCurrent(List.class);
		for (int i = 0; i < list.size(); i++) {
			if (list.getString(i).equals(title)) {
				list.setSelectedIndex(i, true);
				MayaLauncher.instance.commandAction(List.SELECT_COMMAND, list);
				return;
			}
		}
		throw new AssertionError("no program " + title);
	}

	// Brings the program whose screen is of the given type to the front, choosing it in the list when it is not there.
	public static void front(String title, Class screen) throws Exception {
		start();
		if (!screen.isInstance(MayaLauncher.display.getCurrent())) {
			choose(title);
		}
	}

	public static Displayable waitForCurrent(final Class type) throws Exception {
		waitFor(new Condition() {
			public boolean holds() {
				return type.isInstance(MayaLauncher.display.getCurrent());
			}
		});
		return MayaLauncher.display.getCurrent();
	}

	public interface Condition {
		boolean holds();
	}

	public static void waitFor(Condition c) throws Exception {
		for (long end = System.currentTimeMillis() + 20000; !c.holds(); Thread.sleep(20)) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
		}
	}
}
