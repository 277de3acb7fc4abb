/*
 * Drives the real MIDlet in a headless emulator and inspects its players through reflection. start
 * boots it once, press feeds keys straight to keyPressed, and waitFor polls a condition before
 * asserting it. The a tests cover playing, stopping, sound off and a hidden screen, and the b
 * tests cover the command queue limit and player creation. c_exit sorts last because it destroys
 * the app.
 */
import static javax.microedition.lcdui.Canvas.*;
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The MIDlet's state is static, so it starts once and the tests run in name order.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GloftRR07Test {

	@BeforeClass
	public static void start() throws Exception {
		System.setProperty("java.awt.headless", "true");
		org.microemu.app.Headless.main(new String[] { "--appclassloader", "system", "GloftRR07" });
		// GameScreen.run creates slot 1 last, so a player there means both players exist.
		waitFor(() -> player(1) != null);
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Polls up to 100 times, 50 ms apart, for about five seconds in all. The final check then
		// fails the test if the condition is still false.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++)
			Thread.sleep(50);
		assertTrue(condition.getAsBoolean());
	}

	static Player[] players() {
		try {
			Field players = GloftRR07.class.getDeclaredField("players");
			players.setAccessible(true);
			// Returns the live array rather than a copy, so b2 can clear a slot in place.
			return (Player[]) players.get(null);
		} catch (Exception exception) {
			// A null result here counts as not ready yet in start's wait.
			return null;
		}
	}

	static Player player(int slot) {
		Player[] players = players();
		return players == null ? null : players[slot];
	}

	static void press(int... keys) {
		for (int key : keys)
			GloftRR07.gameScreen.keyPressed(key);
	}

	@Test
	public void a1_start() {
		assertSame(GloftRR07.gameScreen, GloftRR07.display.getCurrent());
		assertNotNull(player(0));
	}

	@Test
	public void a2_playAndStop() throws Exception {
		press(KEY_NUM1);
		waitFor(() -> GloftRR07.currentPlayer == 0 && player(0).getState() == Player.STARTED);
		press(KEY_NUM2);
		waitFor(() -> GloftRR07.currentPlayer == 1 && player(1).getState() == Player.STARTED);
		// Starting slot 1 took slot 0 back from STARTED to REALIZED.
		assertEquals(Player.REALIZED, player(0).getState());
		press(KEY_NUM0);
		waitFor(() -> GloftRR07.currentPlayer == -1 && player(1).getState() == Player.REALIZED);
	}

	@Test
	public void a3_soundOff() throws Exception {
		press(KEY_STAR, KEY_NUM1);
		// While sound is off, the command is refused outright.
		assertFalse(GloftRR07.offerCommand(0, 0));
		Thread.sleep(200);
		assertEquals(-1, GloftRR07.currentPlayer);
		press(KEY_STAR, KEY_NUM1);
		waitFor(() -> GloftRR07.currentPlayer == 0);
	}

	@Test
	public void a4_hiddenScreen() throws Exception {
		press(KEY_NUM1);
		waitFor(() -> player(0).getState() == Player.STARTED);
		GloftRR07.gameScreen.hideNotify();
		// Hiding the screen drops the player back to PREFETCHED, and offers are refused until
		// showNotify.
		assertEquals(Player.PREFETCHED, player(0).getState());
		assertFalse(GloftRR07.offerCommand(0, 1));
		GloftRR07.gameScreen.showNotify();
		assertTrue(GloftRR07.offerCommand(0, 1));
		waitFor(() -> GloftRR07.currentPlayer == 1);
	}

	@Test
	public void b1_queueHoldsFourInOrderAroundTheRing() throws Exception {
		// Three entries, then four: seven in a row cross the ring's end wherever they start.
		synchronized (GloftRR07.class) {
			assertTrue(GloftRR07.offerCommand(0, 1));
			assertTrue(GloftRR07.offerCommand(0, 0));
			assertTrue(GloftRR07.offerCommand(1, 0));
		}
		waitFor(() -> GloftRR07.currentPlayer == -1);
		synchronized (GloftRR07.class) {
			for (int i = 0; i < 4; i++)
				assertTrue(GloftRR07.offerCommand(0, i / 3));
			assertFalse(GloftRR07.offerCommand(0, 0));
		}
		waitFor(() -> GloftRR07.currentPlayer == 1);
		assertEquals(Player.REALIZED, player(0).getState());
		assertEquals(Player.STARTED, player(1).getState());
	}

	@Test
	public void b2_createAndInitKeepPlayers() {
		Player[] players = players();
		Player first = players[0];
		GloftRR07.createPlayer(1, "audio/midi", 0);
		GloftRR07.initPlayers(5);
		assertSame(players, players());
		assertSame(first, players[0]);
		assertEquals(Player.PREFETCHED, players[1].getState());
		// With slot 1 cleared, slot 9 is shown to be out of range and fills nothing, while slot 1
		// is filled again.
		players[1] = null;
		GloftRR07.createPlayer(9, "audio/midi", 1);
		assertNull(players[1]);
		GloftRR07.createPlayer(1, "audio/midi", 1);
		assertNotNull(players[1]);
	}

	@Test
	public void c_exit() throws Exception {
		// Closing with sound off and the screen hidden still ends the sound thread.
		press(KEY_STAR);
		GloftRR07.gameScreen.hideNotify();
		GloftRR07.instance.destroyApp(true);
		// Passes once no thread has a run frame from GloftRR07 or GameScreen.
		waitFor(() -> Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
				.noneMatch(e -> e.getClassName().matches("GloftRR07|GameScreen") && e.getMethodName().equals("run")));
	}
}
