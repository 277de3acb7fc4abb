/*
 * Shows the sound state and turns key presses into commands for GloftRR07. run sets up two MIDI
 * players, then repaints every 50 ms until cleanup clears running. hideNotify and showNotify
 * toggle soundSuspended, and the star key flips soundEnabled.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameScreen extends Canvas implements Runnable {

	public static boolean soundEnabled = true;
	public static boolean soundSuspended = false;
	public static long soundStartTime;

	/**
	 * Volatile so that the loop in run sees the write cleanup makes from another thread.
	 */
	private volatile boolean running = true;

	// Resource n is the file named n at the root of the JAR.
	public static final byte[] loadResource(int resourceId) throws IOException {
		// Resource 3 opens "/3", and its bytes are copied one at a time until read returns -1.
		InputStream stream = GameScreen.class.getResourceAsStream("/"
				+ resourceId);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		int b;
		while ((b = stream.read()) != -1)
			bytes.write(b);
		stream.close();
		return bytes.toByteArray();
	}

	@Override
	public final void run() {
		GloftRR07.initPlayers(2);
		for (int i = 0; i < 2; ++i)
			GloftRR07.createPlayer(i, "audio/midi", i);
		while (running) {
			repaint();
			try {
				Thread.sleep(50);
			} catch (Exception exception) {
				exception.printStackTrace();
			}
		}
	}

	public final void cleanup() {
		running = false;
		GloftRR07.offerCommand(2, 0);
	}

	@Override
	protected final void keyPressed(int keyCode) {
		switch (keyCode) {
		case KEY_NUM1:
		case KEY_NUM2:
			// Relies on KEY_NUM2 being KEY_NUM1 + 1, so key 1 gives slot 0 and key 2 gives slot 1.
			GloftRR07.offerCommand(0, keyCode - KEY_NUM1);
			break;
		case KEY_NUM0:
			// -1 means nothing is playing, so no stop command is offered then.
			if (GloftRR07.currentPlayer != -1)
				GloftRR07.offerCommand(1, GloftRR07.currentPlayer);
			break;
		case KEY_STAR:
			soundEnabled = !soundEnabled;
			break;
		}
	}

	@Override
	protected final void hideNotify() {
		soundSuspended = true;
		GloftRR07.stopPlayer();
	}

	@Override
	protected final void showNotify() {
		soundSuspended = false;
	}

	@Override
	protected final void paint(Graphics g) {
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setColor(0);
		g.drawString(soundEnabled ? "Sound on" : "Sound off", 0, 0,
				Graphics.TOP | Graphics.LEFT);
		g.drawString(GloftRR07.currentPlayer == -1 ? "Playing: none"
				: "Playing: sound " + GloftRR07.currentPlayer, 0, 20,
				Graphics.TOP | Graphics.LEFT);
	}

}
