/*
 * Runs the MIDlet that shows a GameScreen and plays its sounds on a separate thread. Callers build
 * players with initPlayers and createPlayer, then post commands through offerCommand into a static
 * four-slot queue. The run loop takes one command at a time: 0 starts a player, 1 releases one,
 * and 2 stops the current player and ends the thread. At most one player is current, and
 * currentPlayer tracks its index.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public final class GloftRR07 extends MIDlet implements Runnable {

	public static int[] timeoutMillis = { 35000 };

	private static Player[] players;
	// ring buffer of four (opCode, playerIndex) pairs
	private static byte[] commandQueue = new byte[8];
	private static int queueSize = 0;
	private static int readIndex = 0;
	private static int writeIndex = 0;
	private static int opCode;
	private static int playerIndex;
	public static int currentPlayer = -1;

	/**
	 * A second call keeps the existing array at its old size; it only stops the current player and
	 * requests garbage collection.
	 */
	public static final void initPlayers(int count) {
		if (players != null) {
			stopPlayer();
			System.gc();
			return;
		}
		players = new Player[count];
		for (int i = 0; i < count; ++i)
			players[i] = null;
	}

	public static final void stopPlayer() {
		try {
			// With currentPlayer at -1 the array index throws, and the empty catch makes the call
			// do nothing.
			if (players != null)
				players[currentPlayer].stop();
		} catch (Exception exception) {
		}
	}

	public static final void createPlayer(int resourceId, String mimeType,
			int slot) {
		// A filled slot keeps its player, so a later call with another resource for that slot is
		// ignored.
		if (players[slot] != null)
			return;
		try {
			ByteArrayInputStream stream = new ByteArrayInputStream(
					GameScreen.loadResource(resourceId));
			players[slot] = Manager.createPlayer(stream, mimeType);
			stream.close();
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	public static final boolean offerCommand(int opCode, int playerIndex) {
		// While sound is off or suspended, commands are dropped, but the stop command (2) must
		// reach the sound thread so that it ends.
		if (opCode == 2 || GameScreen.soundEnabled && !GameScreen.soundSuspended)
			return enqueueCommand(opCode, playerIndex);
		return false;
	}

	private static synchronized boolean enqueueCommand(int opCode,
			int playerIndex) {
		if (queueSize == 4)
			return false;
		// Each command takes two bytes, so writeIndex 3 writes bytes 6 and 7; both values must fit
		// in a signed byte.
		int base = writeIndex << 1;
		commandQueue[base] = (byte) opCode;
		commandQueue[base + 1] = (byte) playerIndex;
		if (++writeIndex == 4)
			writeIndex = 0;
		// Wake the consumer only on the empty-to-one step, since it waits only while the queue is
		// empty. Static synchronized methods lock GloftRR07.class.
		if (++queueSize == 1)
			GloftRR07.class.notifyAll();
		return true;
	}

	// Blocks until a command is queued; returns false for the stop command (2).
	private static synchronized boolean nextCommand() {
		while (queueSize == 0) {
			try {
				GloftRR07.class.wait();
			} catch (Exception exception) {
				exception.printStackTrace();
			}
		}

		int slot = readIndex << 1;
		opCode = commandQueue[slot];
		playerIndex = commandQueue[slot + 1];
		if (++readIndex == 4)
			readIndex = 0;
		queueSize -= 1;
		if (opCode != 2) {
			return true;
		}
		return false;
	}

	@Override
	public final void run() {
		do {
			if (!nextCommand()) {
				stopPlayer();
				return;
			}
			try {
				switch (opCode) {
				case 0:
					// The old player is released before the new one starts, so only one player
					// holds resources.
					if (currentPlayer != -1)
						players[currentPlayer].deallocate();
					GameScreen.soundStartTime = System.currentTimeMillis();

					Player player = players[playerIndex];
					// Above REALIZED means PREFETCHED or STARTED; deallocating first resets it
					// before start.
					if (player.getState() > Player.REALIZED)
						player.deallocate();

					player.start();

					// If start throws, the catch skips this line and currentPlayer keeps the
					// previous, already released index.
					currentPlayer = playerIndex;
					break;
				case 1:
					// This clears the current index even when playerIndex names a player other
					// than the current one.
					currentPlayer = -1;
					players[playerIndex].deallocate();

					break;
				}
			} catch (Exception exception) {
				exception.printStackTrace();
			}
		} while (true);
	}

	static GloftRR07 instance;
	static GameScreen gameScreen = null;
	static Display display = null;

	public GloftRR07() {
		instance = this;
	}

	@Override
	public final void startApp() {
		if (display == null)
			display = Display.getDisplay(this);
		if (gameScreen == null) {
			gameScreen = new GameScreen();
			display.setCurrent(gameScreen);
			// This thread runs the sound loop, and the second runs the game screen.
			new Thread(this).start();
			new Thread(gameScreen).start();
		} else
			display.setCurrent(gameScreen);
	}

	@Override
	public final void pauseApp() {

	}

	@Override
	public final void destroyApp(boolean unconditional) {
		if (gameScreen != null)
			gameScreen.cleanup();
		notifyDestroyed();
	}

}
