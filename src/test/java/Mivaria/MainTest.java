package Mivaria;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

import unnamed.GameCanvas;
import unnamed.Options;
import unnamed.SplashCanvas;

/**
 * Runs the MIDlet in MicroEmulator without a window, as the host starts it, and drives it as a user
 * does. The emulator is one per JVM, so the tests share it and run in name order, Exit last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainTest {

	// Cell colours GameCanvas paints: a free cell with help on, a taken cell, the last knight placed
	// and the empty board.
	private static final int HELP = 0x00AF00, TAKEN = 0x646464, LAST = 0x0055E1, EMPTY = 0xFFFFFF;
	// Banner colours of Winner.PNG and GameOver.PNG.
	private static final int WINNER = 0xFFC800, GAME_OVER = 0xC80000;
	// The knight's jumps as (column, row) steps.
	private static final int[][] JUMPS = {{1, -2}, {2, -1}, {2, 1}, {1, 2}, {-1, 2}, {-2, 1}, {-2, -1}, {-1, -2}};
	// The headless screen is 176x176, so each cell is 22 pixels.
	private static final int SIZE = 176, CELL = SIZE / 8;

	private static Displayable firstScreen;

	@BeforeClass
	public static void startMidlet() throws Exception {
		// Loads the MIDlet through the system class loader, so its classes are the ones this test
		// names; the instanceof checks and Main.getInstance() rely on that.
		Headless.main(new String[] {"--usesystemclassloader", "Mivaria.Main"});
		await("a screen", () -> display().getCurrent() != null);
		// Taken at once, because the splash gives way to the menu without a key.
		firstScreen = display().getCurrent();
	}

	@Test
	public void test1StartShowsSplashThenMenu() throws Exception {
		assertTrue(firstScreen instanceof SplashCanvas);
		awaitMenu();
		List menu = (List) display().getCurrent();
		assertEquals("New game", menu.getString(0));
		assertEquals("Options", menu.getString(1));
		assertEquals("About", menu.getString(2));
		assertNotNull(command("Ok"));
		assertNotNull(command("Exit"));
	}

	@Test
	public void test2NewGamePlacesKnightAndPhoneAnswers() throws Exception {
		setHelp(true);
		GameCanvas game = newGame();
		// With help on, every cell of an empty board is a legal first move, so all 64 read as
		// free.
		assertTrue(board(game).matches("h{64}"));
		move(game, new int[] {0, 0}, new int[] {1, 2});
		key(game.getKeyCode(Canvas.FIRE));
		String cells = board(game);
		assertEquals('k', at(cells, 1, 2));
		int[] phone = knight(cells);
		// The phone's reply must be one knight's jump from the player's knight.
		assertTrue(jump(new int[] {1, 2}, phone) >= 0);
		// The cursor now stands on the phone's knight, a cell that is not free.
		key(game.getKeyCode(Canvas.FIRE));
		// Firing on a taken cell changes nothing.
		assertEquals(cells, board(game));
		// The free cells are the jumps from the phone's knight; '5' takes one.
		int[] free = null;
		for (int i = 0; i < 64; i++)
			if (cells.charAt(i) == 'h') {
				// board() reads column by column, so index 17 is column 2, row 1.
				free = new int[] {i / 8, i % 8};
				assertTrue(jump(phone, free) >= 0);
			}
		move(game, phone, free);
		key(Canvas.KEY_NUM5);
		assertEquals('k', at(board(game), free[0], free[1]));
		press("Back");
		awaitMenu();
		// Back must also stop the game's thread; this waits until no thread is inside
		// GameCanvas.run.
		await("the game's thread to end", () -> Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
				.noneMatch(frame -> frame.getClassName().equals(GameCanvas.class.getName())
						&& frame.getMethodName().equals("run")));
	}

	@Test
	public void test3GameEndsWithBannerAndOk() throws Exception {
		setHelp(true);
		GameCanvas game = newGame();
		key(game.getKeyCode(Canvas.FIRE));
		char last = 'k', next;
		// Plays until no cell is free. The directions are not tracked here, so a fresh array is
		// passed.
		while ((next = play(game, new boolean[8])) != 0)
			last = next;
		// A player's knight left as the last one had no answer: the phone lost.
		int banner = last == 'l' ? WINNER : GAME_OVER;
		boolean shown = false;
		// Up to 100 paints 20 ms apart, until Ok appears; the banner is sought down the middle
		// column in every frame.
		for (int i = 0; i < 100 && command("Ok") == null; i++) {
			Image image = paint(game);
			for (int y = 0; y < SIZE; y++)
				shown |= (pixel(image, SIZE / 2, y) & 0xFFFFFF) == banner;
			Thread.sleep(20);
		}
		assertTrue(shown);
		assertNotNull(command("Ok"));
		int[] cursor = cursor(game);
		// Goes away from the nearer edge, so an unmoved cursor proves the board is locked, not
		// that an edge stopped it.
		key(game.getKeyCode(cursor[0] < 7 ? Canvas.RIGHT : Canvas.LEFT));
		assertArrayEquals(cursor, cursor(game));
		press("Ok");
		awaitMenu();
	}

	@Test
	public void test4OptionsSavedOnOkOnly() throws Exception {
		setHelp(false);
		// Record layout as test5 shows: help, music, sound, one byte each; help on is 1.
		assertArrayEquals(new byte[] {0, 0, 0}, record());
		setHelp(true);
		assertArrayEquals(new byte[] {1, 0, 0}, record());
		choose(1);
		// Changed but not confirmed; Back must not save it.
		helpChoice().setSelectedIndex(1, true);
		press("Back");
		awaitMenu();
		assertArrayEquals(new byte[] {1, 0, 0}, record());
		// Reopened after Back, the form shows the saved value.
		choose(1);
		// Index 0 is "on", matching the saved 1.
		assertEquals(0, helpChoice().getSelectedIndex());
		press("Back");
		awaitMenu();
	}

	@Test
	public void test5OptionsLoadedAtStart() throws Exception {
		startApp(new byte[] {0, 1, 1});
		Options options = Main.getInstance().getOptions();
		assertFalse(options.getHelp());
		assertTrue(options.getMusic() && options.getSound());
		// A record four bytes long is not read: help stays off though its first byte is 1.
		startApp(new byte[] {1, 0, 0, 0});
		assertFalse(Main.getInstance().getOptions().getHelp());
	}

	@Test
	public void test6AboutShowsCredits() throws Exception {
		choose(2);
		Form about = (Form) display().getCurrent();
		assertTrue(((StringItem) about.get(0)).getLabel().startsWith("Author and programming"));
		assertTrue(((StringItem) about.get(1)).getLabel().startsWith("Graphics"));
		press("Back");
		awaitMenu();
	}

	@Test
	public void test7CursorStopsAtBoardEdges() throws Exception {
		GameCanvas game = newGame();
		// From the start cell (0,0), neither arrows nor digits may move off the board.
		key(game.getKeyCode(Canvas.UP));
		key(game.getKeyCode(Canvas.LEFT));
		key(Canvas.KEY_NUM2);
		key(Canvas.KEY_NUM4);
		key(game.getKeyCode(Canvas.FIRE));
		assertEquals('k', at(board(game), 0, 0));
		press("Back");
		awaitMenu();
		game = newGame();
		// Eight steps each way would pass the edge; the cursor must stop at (7,7).
		for (int i = 0; i < 8; i++) {
			key(game.getKeyCode(Canvas.RIGHT));
			key(game.getKeyCode(Canvas.DOWN));
		}
		key(Canvas.KEY_NUM6);
		key(Canvas.KEY_NUM8);
		key(Canvas.KEY_NUM5);
		assertEquals('k', at(board(game), 7, 7));
		press("Back");
		awaitMenu();
		// On a phone that maps the digits to game actions, one press moves one cell.
		game = new GameCanvas(Main.getInstance()) {
			public int getGameAction(int keyCode) {
				return keyCode == Canvas.KEY_NUM6 ? RIGHT
						: keyCode == Canvas.KEY_NUM8 ? DOWN : super.getGameAction(keyCode);
			}
		};
		game.keyPressed(Canvas.KEY_NUM6);
		game.keyPressed(Canvas.KEY_NUM8);
		// One cell each way, not two: a digit that is also a game action must not move twice.
		assertArrayEquals(new int[] {1, 1}, cursor(game));
	}

	@Test
	public void test7KnightJumpCheckAcceptsEveryDirection() throws Exception {
		setHelp(true);
		boolean[] taken = new boolean[8];
		// Each game covers only some jump directions, so up to 20 games are played until all eight
		// have been accepted.
		for (int games = 0; games < 20 && !allTaken(taken); games++) {
			GameCanvas game = newGame();
			key(game.getKeyCode(Canvas.FIRE));
			while (!allTaken(taken) && play(game, taken) != 0)
				;
			press("Back");
			awaitMenu();
		}
		assertTrue(allTaken(taken));
	}

	@Test
	public void test8ExitEndsMidlet() throws Exception {
		MIDlet midlet = Main.getInstance();
		awaitMenu();
		press("Exit");
		await("the MIDlet to end", () -> MIDletBridge.getMIDletContext(midlet) == null);
	}

	private static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	private static void await(String what, BooleanSupplier done) throws InterruptedException {
		// Up to 1000 polls 10 ms apart, about 10 seconds.
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++)
			Thread.sleep(10);
		// Checked once more after the loop, so a state reached on the last poll still passes.
		assertTrue("waited for " + what, done.getAsBoolean());
	}

	private static void awaitMenu() throws InterruptedException {
		await("the menu", () -> display().getCurrent() instanceof List);
	}

	/** Returns the command with this label on the current screen, or null. */
	private static Command command(String label) {
		for (Object command : display().getCurrentUI().getCommandsUI())
			if (((CommandUI) command).getCommand().getLabel().equals(label))
				return ((CommandUI) command).getCommand();
		return null;
	}

	/** Waits until the emulator's event thread has handled what was put to it so far. */
	private static void handled() throws InterruptedException {
		CountDownLatch handled = new CountDownLatch(1);
		// callSerially runs after the events queued before it, so the count-down means those
		// events are handled.
		display().getDisplay().callSerially(handled::countDown);
		assertTrue(handled.await(5, TimeUnit.SECONDS));
	}

	/** Presses the soft key that carries the command with this label. */
	private static void press(String label) throws InterruptedException {
		Command soft = command(label);
		assertNotNull("no command " + label, soft);
		display().commandAction(soft, display().getCurrent());
		handled();
	}

	private static void key(int code) throws InterruptedException {
		// Release as well as press, so no key is left held for the next call.
		display().keyPressed(code);
		display().keyReleased(code);
		handled();
	}

	private static void choose(int item) throws InterruptedException {
		awaitMenu();
		((List) display().getCurrent()).setSelectedIndex(item, true);
		press("Ok");
	}

	private static ChoiceGroup helpChoice() {
		return (ChoiceGroup) ((Form) display().getCurrent()).get(0);
	}

	private static void setHelp(boolean on) throws InterruptedException {
		choose(1);
		helpChoice().setSelectedIndex(on ? 0 : 1, true);
		press("Ok");
		await("the alert", () -> display().getCurrent() instanceof Alert);
		assertEquals("Option saved...", ((Alert) display().getCurrent()).getString());
		awaitMenu();
	}

	private static GameCanvas newGame() throws InterruptedException {
		choose(0);
		await("the board", () -> display().getCurrent() instanceof GameCanvas);
		return (GameCanvas) display().getCurrent();
	}

	private static byte[] record() throws Exception {
		// The store must already exist; false makes the open fail otherwise.
		RecordStore store = RecordStore.openRecordStore("MivaRia", false);
		byte[] data = store.getRecord(1);
		store.closeRecordStore();
		return data;
	}

	/** Stores the record, then has the host start a new MIDlet in place of this one; waits for its menu. */
	private static void startApp(byte[] data) throws Exception {
		RecordStore store = RecordStore.openRecordStore("MivaRia", true);
		// setRecord replaces record 1 and does not add it, so an earlier save must have created
		// it.
		store.setRecord(1, data, 0, data.length);
		store.closeRecordStore();
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		await("the splash", () -> display().getCurrent() instanceof SplashCanvas);
		awaitMenu();
	}

	private static Image paint(GameCanvas game) {
		Image image = Image.createImage(SIZE, SIZE);
		game.paint(image.getGraphics());
		return image;
	}

	private static int pixel(Image image, int x, int y) {
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0];
	}

	private static boolean isCursor(int rgb) {
		// Green is masked out, so every shade of the pulse whose red is 0x80 and blue 0xFF counts.
		return (rgb & 0xFF00FF) == 0x8000FF;
	}

	/**
	 * Reads each cell near its corner, column by column: 'h' free with help on, 'k' taken, 'l' the
	 * last knight placed, '.' empty. Paints again while the pulsing cursor covers that corner.
	 */
	private static String board(GameCanvas game) {
		for (int i = 0; i < 13; i++) {
			Image image = paint(game);
			StringBuffer cells = new StringBuffer();
			for (int col = 0; col < 8; col++)
				for (int row = 0; row < 8; row++) {
					// Three pixels in from the cell's top-left corner.
					int rgb = pixel(image, col * CELL + 3, row * CELL + 3) & 0xFFFFFF;
					// Leaves only this column; the string then falls short of 64 and the frame is
					// painted again.
					if (isCursor(rgb))
						break;
					// Any other colour still takes a place, keeping the length at 64.
					cells.append(rgb == HELP ? 'h' : rgb == TAKEN ? 'k' : rgb == LAST ? 'l' : rgb == EMPTY ? '.' : '?');
				}
			if (cells.length() == 64)
				return cells.toString();
		}
		fail("the cursor hides a cell");
		return null;
	}

	private static char at(String cells, int col, int row) {
		// Same column-by-column order as board().
		return cells.charAt(col * 8 + row);
	}

	private static int[] knight(String cells) {
		int i = cells.indexOf('l');
		// Exactly one cell may show the last knight.
		assertTrue("one last knight", i >= 0 && cells.indexOf('l', i + 1) < 0);
		return new int[] {i / 8, i % 8};
	}

	/** Returns which of the knight's jumps leads from one cell to the other, or -1. */
	private static int jump(int[] from, int[] to) {
		for (int d = 0; d < 8; d++)
			if (from[0] + JUMPS[d][0] == to[0] && from[1] + JUMPS[d][1] == to[1])
				return d;
		return -1;
	}

	/** Finds the cursor by its colour, painting through one pulse of the cursor at most. */
	private static int[] cursor(GameCanvas game) {
		for (int i = 0; i < 13; i++) {
			Image image = paint(game);
			for (int col = 0; col < 8; col++)
				for (int row = 0; row < 8; row++)
					if (isCursor(pixel(image, col * CELL + CELL / 2, row * CELL + CELL / 2)))
						return new int[] {col, row};
		}
		fail("no cursor");
		return null;
	}

	private static void move(GameCanvas game, int[] from, int[] to) throws InterruptedException {
		for (int col = from[0]; col != to[0]; col += col < to[0] ? 1 : -1)
			key(game.getKeyCode(col < to[0] ? Canvas.RIGHT : Canvas.LEFT));
		for (int row = from[1]; row != to[1]; row += row < to[1] ? 1 : -1)
			key(game.getKeyCode(row < to[1] ? Canvas.DOWN : Canvas.UP));
	}

	/**
	 * Takes a free cell, by a jump not yet in taken where there is one, and returns what the cell
	 * then shows: 'k' when the phone answered, 'l' when it could not; 0 when no cell was free.
	 */
	private static char play(GameCanvas game, boolean[] taken) throws InterruptedException {
		String cells = board(game);
		// With help off no cell reads 'h', so this returns 0 at once.
		if (cells.indexOf('h') < 0)
			return 0;
		int[] knight = knight(cells);
		int chosen = -1;
		for (int d = 0; d < 8; d++) {
			int col = knight[0] + JUMPS[d][0], row = knight[1] + JUMPS[d][1];
			if (col >= 0 && col < 8 && row >= 0 && row < 8 && at(cells, col, row) == 'h'
					&& (chosen < 0 || !taken[d] && taken[chosen]))
				chosen = d;
		}
		assertTrue("a free cell one jump from the knight", chosen >= 0);
		int[] cell = {knight[0] + JUMPS[chosen][0], knight[1] + JUMPS[chosen][1]};
		move(game, knight, cell);
		key(game.getKeyCode(Canvas.FIRE));
		// 'l' means the phone placed nothing after it.
		char shown = at(board(game), cell[0], cell[1]);
		assertTrue("the knight stands where it was placed", shown == 'k' || shown == 'l');
		taken[chosen] = true;
		return shown;
	}

	private static boolean allTaken(boolean[] taken) {
		for (int d = 0; d < 8; d++)
			if (!taken[d])
				return false;
		return true;
	}
}
