/*
 * Drives a page widget, a properties parser, a confirm dialog and an item list directly, without a
 * running frame loop. Keys are set as bits on a KeyMapper, and each widget reads them in its
 * processInput. The running client is brought up once before all tests, and widgets are built with
 * a null first argument.
 */
package app;

import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

public class ChunkDataTest {

	/**
	 * These bit values match Client.SELECT and Client.DOWN, the bits the canvas reads from a
	 * KeyMapper.
	 */
	private static final int SELECT = 16384;
	private static final int DOWN = 8192;

	@BeforeClass
	public static void setUp() throws Exception {
		// the running client: its fonts, skin and icons
		app.galaxy.Client.room();
	}

	/**
	 * One key is set, one processInput call takes it, then clearAll drops every bit, so the next
	 * press starts from no key held; without the clear the key would stay down into the next call.
	 */
	static void press(ChunkData page, KeyMapper keys, int key) {
		keys.setKey(key);
		page.processInput();
		keys.clearAll();
	}

	@Test
	public void pageGivesTheLinkActionAndTheFormValues() {
		KeyMapper keys = new KeyMapper();
		ChunkData page = new ChunkData(null, keys, new PointerTracker());
		page.setSize(200, 300);
		page.loadHtml("<a action=\"buy\">Buy now</a><br><input name=\"nick\" value=\"bob\"/><br>"
				+ "<input type=\"checkbox\" name=\"agree\"/> I agree<br>"
				+ "<select name=\"color\"><option value=\"r\">Red</option><option value=\"g\">Green</option></select>");
		page.show();

		// The first DOWN moves focus onto the link, and SELECT dispatches its action, with the
		// link text as the first argument.
		press(page, keys, DOWN);
		press(page, keys, SELECT);
		assertEquals("buy", page.getDispatchedAction());
		assertEquals("Buy now", page.getDispatchedArgs()[0]);

		press(page, keys, DOWN); // text field
		press(page, keys, DOWN); // checkbox
		// Select turns the checkbox on, so it reports "1". The select, never changed, reports its
		// first option "r". The link gives no form value, so three pairs come back in document
		// order.
		press(page, keys, SELECT);

		Vector values = page.getFormValues();
		assertEquals(3, values.size());
		assertArrayEquals(new String[] {"nick", "bob"}, (String[]) values.elementAt(0));
		assertArrayEquals(new String[] {"agree", "1"}, (String[]) values.elementAt(1));
		assertArrayEquals(new String[] {"color", "r"}, (String[]) values.elementAt(2));
	}

	@Test
	public void propertiesKeepEveryLine() {
		// The assertions require that trailing spaces after "1" and the semicolon after "2" stay
		// out of the values, and that the whitespace-only line does not keep c from being read.
		Properties p = new Properties("a=1   \r\nb=2;\r\n \r\nc=3");
		assertEquals("1", p.get("a"));
		assertEquals("2", p.get("b"));
		assertEquals("3", p.get("c"));
	}

	@Test
	public void confirmDialogAcceptsOnlyAfterItsArmingDelay() throws Exception {
		KeyMapper keys = new KeyMapper();
		BonusHandler dialog = new BonusHandler(200, 200, null, keys, new PointerTracker(), new CoinData(200, 300, false));
		// shown before its text is loaded: select takes nothing
		dialog.activate();
		keys.setKey(SELECT);
		// A result of 0 means the dialog took no action from the select.
		assertEquals(0, dialog.processInput());
		dialog.showConfirm("Sure?", "Yes", "No", null, null, true);

		// Right after showConfirm, a select inside the arming delay leaves nothing pending, even
		// after updateTiming has run.
		keys.setKey(SELECT);
		dialog.updateTiming();
		dialog.processInput();
		assertFalse(dialog.isActionPending());

		// 2100 ms is just over two seconds, so after updateTiming the same select is accepted.
		Thread.sleep(2100);
		dialog.updateTiming();
		dialog.processInput();
		assertTrue(dialog.isActionPending());
		assertTrue(dialog.isAlternateAction());
	}

	@Test
	public void marqueeRowStaysInItsBoxWhileItScrolls() throws Exception {
		ChunkData page = new ChunkData(null, new KeyMapper(), new PointerTracker());
		page.setSize(200, 300);
		page.loadHtml("<marquee w=\"40\" h=\"16\">a line far longer than its box</marquee>");
		// The marquee's text row is the first child of the content's first child; its x is read
		// before any tick.
		Widget line = page.content.children[0].children[0];
		int x = line.bounds.getX();
		// it starts to scroll two seconds after the first tick, by a step every 200 ms
		for (int i = 0; i < 12; i++) {
			page.content.animate();
			Thread.sleep(250);
		}
		// Twelve ticks 250 ms apart span about three seconds, so the row has scrolled for about a
		// second; its bounds still match, which means scrolling moves what is drawn, not the row.
		assertEquals(x, line.bounds.getX());
	}

	/* Sorted, a list keeps its chosen row; a copy of an empty list is empty. */
	@Test
	public void listKeepsItsChoiceWhenSortedAndCopiesAnEmptyList() {
		ItemList list = new ItemList(new KeyMapper());
		list.appendItem("low", "1").setValue(1);
		list.appendItem("high", "2").setValue(2);
		list.selectIndex(0);
		list.sortItems();
		// After sorting, the selected index must point at the same item that getSelectedItem
		// returns.
		assertSame(list.getItem(list.getSelectedIndex()), list.getSelectedItem());
		list.copyFrom(new ItemList(new KeyMapper()));
		assertNull(list.getSelectedItem());
	}
}
