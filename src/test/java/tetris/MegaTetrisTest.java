/*
 * Plays the MegaTetris MIDlet in headless MicroEmulator, starting it afresh before each test. Each
 * test drives the game as a phone would, through the MIDlet's commandAction and the canvas key
 * handlers, and checks the outcome by reading and writing private fields through reflection. The
 * game ticks in its own thread, so any check on gravity polls with waitFor. Setting lastDropTime
 * to 0 makes a drop due at once, and setting it a minute ahead holds gravity off. Tests that edit
 * the board pause first, so the game thread does not move the piece while the test writes.
 */
package tetris;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;

/**
 * One test a job of ../shared/JOBS.md: MegaTetris runs in MicroEmulator as on a phone, the test
 * plays it through its commands and keys and reads the game's private state by reflection.
 */
public class MegaTetrisTest
{
	/**
	 * The board is a flat int array with cell (x, y) at x + y * COLUMNS.
	 */
	private static final int COLUMNS = 11;
	private static final int ROWS = 17;
	/**
	 * The value every board cell holds right after a new game.
	 */
	private static final int EMPTY = 60;

	private MegaTetris midlet;
	private TetrisCanvas canvas;

	@Before
	public void startInHost() throws Exception
	{
		// The system class loader option lets the MIDlet's classes come from the test classpath,
		// which the casts below rely on.
		Headless.main(new String[] {"--usesystemclassloader", "tetris.MegaTetris"});
		this.midlet = (MegaTetris) MIDletBridge.getCurrentMIDlet();
		this.canvas = (TetrisCanvas) get(this.midlet, "canvas");
		// the first paint lays out the board and shows the About alert
		waitFor(() -> Display.getDisplay(this.midlet).getCurrent() instanceof Alert);
	}

	@Test
	public void startShowsAboutAlertUntilDismissed() throws Exception
	{
		Alert about = (Alert) Display.getDisplay(this.midlet).getCurrent();
		assertEquals("Super Tetris Hakkında.", about.getTitle());
		// A FOREVER timeout keeps the alert up until a command dismisses it.
		assertEquals(Alert.FOREVER, about.getTimeout());
		assertTrue(commands().containsAll(Arrays.asList(get(this.midlet, "exitCommand"),
				get(this.midlet, "newGameCommand"), get(this.midlet, "helpCommand"))));
	}

	@Test
	public void newGameStartsEmptyBoardAndGravityDropsPiece() throws Exception
	{
		command("newGameCommand");
		assertEquals(0, get(this.canvas, "score"));
		assertEquals(1, get(this.canvas, "level"));
		assertEquals(0, get(this.canvas, "pieceY"));
		int[] board = (int[]) get(this.canvas, "board");
		for (int i = 0; i < COLUMNS * ROWS; i++)
			assertEquals(EMPTY, board[i]);
		// The row just past the last one holds 0 in each column.
		for (int x = 0; x < COLUMNS; x++)
			assertEquals(0, board[x + ROWS * COLUMNS]);
		assertTrue(commands().contains(get(this.midlet, "pauseCommand")));
		assertFalse(commands().contains(get(this.midlet, "newGameCommand")));

		set("lastDropTime", 0L);
		// A due drop moves the piece from row 0 to row 1.
		waitFor(() -> (Integer) get(this.canvas, "pieceY") == 1);
	}

	@Test
	public void keysMoveTurnRecolourAndSoftDrop() throws Exception
	{
		command("newGameCommand");
		// gravity waits a minute, keys act on the running game
		set("lastDropTime", System.currentTimeMillis() + 60000);
		// A lying three-cell piece at column 4, coloured 0, 1 and 2.
		piece(2, 4, 0, 0, 1, 2);
		// Four presses reach column 0 and the wall stops the other two.
		for (int i = 0; i < 6; i++)
			this.canvas.keyPressed('4');
		assertEquals(0, get(this.canvas, "pieceX"));
		for (int i = 0; i < 12; i++)
			this.canvas.keyPressed(-4);
		// Key code -4 moves right, so the piece stops at column 8 and fills columns 8 to 10.
		assertEquals(COLUMNS - 3, get(this.canvas, "pieceX"));
		this.canvas.keyPressed('2');
		assertEquals(1, get(this.canvas, "pieceRotation"));
		this.canvas.keyPressed('5');
		// The three colours shift one place, {0, 1, 2} becoming {1, 2, 0}; the fourth slot stays
		// 0.
		assertEquals(Arrays.toString(new int[] {1, 2, 0, 0}),
				Arrays.toString((int[]) get(this.canvas, "pieceColors")));

		set("lastDropTime", System.currentTimeMillis());
		// Holding '8' turns on soft drop until the key is released.
		this.canvas.keyPressed('8');
		// normal gravity would take 5 x 920 ms for these rows
		waitFor(() -> (Integer) get(this.canvas, "pieceY") >= 5);
		this.canvas.keyReleased('8');
		assertFalse((Boolean) get(this.canvas, "softDrop"));
	}

	@Test
	public void landingClearsTouchingGroupOnly() throws Exception
	{
		command("newGameCommand");
		command("pauseCommand");
		int[] board = (int[]) get(this.canvas, "board");
		// Colours 1 and 2 alternate, so no two neighbours in this row share a colour; only column
		// 0 holds colour 0.
		int[] bottom = {0, 1, 2, 1, 2, 1, 2, 1, 2, 1, 2};
		System.arraycopy(bottom, 0, board, 16 * COLUMNS, COLUMNS);
		// Colour 0 at (8, 15) and (9, 15), with colour 3 above (9, 15).
		board[8 + 15 * COLUMNS] = 0;
		board[9 + 15 * COLUMNS] = 0;
		board[9 + 14 * COLUMNS] = 3;
		// A single cell of colour 0 rests at (10, 15) on the bottom row and, once it lands, makes
		// a group of three with the colour 0 cells to its left.
		piece(0, 10, 15, 0);
		set("lastDropTime", 0L);
		command("startCommand");

		waitFor(() -> (Integer) get(this.canvas, "score") > 1);
		// 1 for the landing, 3*3*3*1/3 for the three cells of colour 0
		assertEquals(10, get(this.canvas, "score"));
		assertEquals(3, get(this.canvas, "totalCellsCleared"));
		assertEquals(EMPTY, board[8 + 15 * COLUMNS]);
		// Once the group clears, the colour 3 cell falls into the gap below it.
		assertEquals(3, board[9 + 15 * COLUMNS]);
		assertEquals(EMPTY, board[9 + 14 * COLUMNS]);
		assertEquals(EMPTY, board[10 + 15 * COLUMNS]);
		// The colour 0 cell at (0, 16) touches no group member, so it stays.
		assertEquals(0, board[16 * COLUMNS]);
	}

	@Test
	public void fullBoardEndsGameAndNewGameStartsAfresh() throws Exception
	{
		command("newGameCommand");
		command("pauseCommand");
		int[] board = (int[]) get(this.canvas, "board");
		// no two touching cells share a colour, so nothing clears
		for (int y = 1; y < ROWS; y++)
			for (int x = 0; x < COLUMNS; x++)
				board[x + y * COLUMNS] = (x + 2 * y) % 6;
		piece(0, 4, 0, 0);
		set("lastDropTime", 0L);
		command("startCommand");

		waitFor(() -> (Boolean) get(this.canvas, "gameOver"));
		assertTrue(commands().contains(get(this.midlet, "newGameCommand")));
		assertFalse(commands().contains(get(this.midlet, "pauseCommand")));
		int pieceType = (Integer) get(this.canvas, "pieceType");
		set("lastDropTime", 0L);
		// Gives the game thread time to act on the due drop; after game over it must not move the
		// piece.
		Thread.sleep(100);
		assertEquals(pieceType, get(this.canvas, "pieceType"));
		assertEquals(0, get(this.canvas, "pieceY"));

		command("newGameCommand");
		assertFalse((Boolean) get(this.canvas, "gameOver"));
		assertEquals(0, get(this.canvas, "score"));
		// New game empties the same array the test still holds; that cell was (4 + 32) % 6 = 0.
		assertEquals(EMPTY, board[4 + 16 * COLUMNS]);
	}

	@Test
	public void pauseHoldsPieceAndStartGoesOn() throws Exception
	{
		command("newGameCommand");
		command("pauseCommand");
		assertTrue(commands().contains(get(this.midlet, "startCommand")));
		set("lastDropTime", 0L);
		// Paused, a due drop still leaves the piece at row 0.
		Thread.sleep(200);
		assertEquals(0, get(this.canvas, "pieceY"));

		command("startCommand");
		assertTrue(commands().contains(get(this.midlet, "pauseCommand")));
		waitFor(() -> (Integer) get(this.canvas, "pieceY") == 1);
	}

	@Test
	public void moreEndsMidletAndAsksHostToOpenPage() throws Exception
	{
		StringBuffer messages = new StringBuffer();
		// Collects the text of the messages the host shows, where the page address is expected.
		Message.addListener((level, title, text, thrown) -> messages.append(text));
		command("helpCommand");
		waitFor(() -> messages.indexOf("http://tetris.example") >= 0);
		// The help command also ends the MIDlet.
		assertNotSame(this.midlet, MIDletBridge.getCurrentMIDlet());
	}

	@Test
	public void exitDestroysAndEndsMidlet() throws Exception
	{
		command("exitCommand");
		assertNull(get(this.midlet, "canvas"));
		assertNull(get(this.midlet, "gameThread"));
		assertNotSame(this.midlet, MIDletBridge.getCurrentMIDlet());
	}

	@Test
	public void hostPauseAndStartResumePlay() throws Exception
	{
		command("newGameCommand");
		Object gameThread = get(this.midlet, "gameThread");
		// Pauses and restarts the MIDlet the way the host does.
		MIDletBridge.getMIDletAccess(this.midlet).pauseApp();
		MIDletBridge.getMIDletAccess(this.midlet).startApp();
		waitFor(() -> Display.getDisplay(this.midlet).getCurrent() == this.canvas);
		// one thread goes on ticking; a second would race it on the same canvas
		assertSame(gameThread, get(this.midlet, "gameThread"));
		set("lastDropTime", 0L);
		waitFor(() -> (Integer) get(this.canvas, "pieceY") == 1);
	}

	/** Places the falling piece: its type (cells - 1), column, row and colours, lying. */
	private void piece(int type, int x, int y, int... colors) throws Exception
	{
		set("pieceType", type);
		set("pieceX", x);
		set("pieceY", y);
		set("pieceRotation", 0);
		// Copies only as many colours as are given; later slots keep their old values.
		System.arraycopy(colors, 0, (int[]) get(this.canvas, "pieceColors"), 0, colors.length);
	}

	private void command(String name) throws Exception
	{
		// Passes the canvas as the current displayable, as the device would.
		this.midlet.commandAction((Command) get(this.midlet, name), this.canvas);
	}

	private Vector<?> commands() throws Exception
	{
		// getCommands is not public on Displayable, so it is reached by reflection.
		Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
		getCommands.setAccessible(true);
		return (Vector<?>) getCommands.invoke(this.canvas);
	}

	private void set(String name, Object value) throws Exception
	{
		field(this.canvas, name).set(this.canvas, value);
	}

	private static Object get(Object owner, String name)
	{
		try
		{
			// getDeclaredField looks only at the owner's own class, not its superclasses.
			return field(owner, name).get(owner);
		}
		catch (ReflectiveOperationException e)
		{
			// Rethrowing unchecked lets the waitFor lambdas call get without handling checked
			// exceptions.
			throw new AssertionError(e);
		}
	}

	private static Field field(Object owner, String name) throws NoSuchFieldException
	{
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	/** Polls the game, which ticks in its own thread, for up to five seconds. */
	private static void waitFor(BooleanSupplier condition) throws InterruptedException
	{
		// Checks every 10 ms and fails once five seconds pass without the condition holding.
		for (long end = System.currentTimeMillis() + 5000; !condition.getAsBoolean();)
		{
			if (System.currentTimeMillis() > end)
				fail("the game did not get there in five seconds");
			Thread.sleep(10);
		}
	}
}
