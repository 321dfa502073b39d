/*
 * Abstract MIDlet base that drives a game. startApp posts a startup task to the Worker; handling
 * it creates the platform handler named by the WangjammersAbstraction app property, shows the
 * canvas it returns, and queues run on the display thread. That first run posts the loading task,
 * which reads /wjdata and /wjimages, calls the subclass hooks, marks the game loaded and stops the
 * Worker. Afterwards each Timer tick waits until the previous frame was painted, runs onTick and
 * sound updates, and queues run again, which calls update to advance timers and request a repaint.
 * Pausing and resuming go through pauseApp, setFocus and resumeIfReady, guarded by loaded, paused
 * and active.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public abstract class GameMidlet extends MIDlet implements Handler, Runnable {
	/**
	 * Returned by handle for events it did not act on, while handled events return null.
	 */
	protected static final Object lock = new Object();
	/**
	 * One shared exception instance whose message is overwritten on each failure.
	 */
	public static final AppException error = new AppException();
	private Image[] images;
	protected long frameCount;
	protected Display display;
	// pairs of (remaining time, timer id); Integer.MAX_VALUE marks a free slot
	private final int[] timers = new int[20];
	protected int pendingLoads;
	/**
	 * Frame period in ms; it stays -1 until startLoop.
	 */
	protected short deltaTime = -1;
	private Handler handler;
	/**
	 * Occupied timer slot pairs, kept at 10 or fewer by startTimer.
	 */
	private byte activeTimers;
	/**
	 * Bit n marks slot pair n (array index 2n) as expired during the current tick.
	 */
	private int pendingMask;
	protected FrameData gameData;
	protected Canvas canvas;
	public FrameData configData;
	private boolean notified;
	protected boolean useRepaint = true;
	protected boolean sfxEnabled;
	protected boolean musicEnabled;
	/**
	 * Two sound channels at indexes 1 and 4: [i] is the sound id (-1 means none), [i+1] is its
	 * parameter and [i-1] is the last id sent.
	 */
	protected int[] channels = new int[6];
	private int rngIndex;
	private int flags;
	private int[] randomPool = new int[50];
	private boolean active;
	protected Handler listener;
	protected Sprite[] sprites;
	protected byte[][] dataBlocks;
	protected int bestScore;
	private char[] bestScoreText = new char[7];
	private Object monitor = new Object();
	private java.util.Timer timer;
	private Utils timerTask = new Utils();
	private boolean loaded;
	private boolean paused;
	private Worker worker = new Worker(this);
	private Thread thread = new Thread(worker);
	private int countdown;
	/**
	 * Ticks between keepAlive calls, equal to 5000 ms of frames.
	 */
	private int resetValue;
	protected int displayWidth;
	protected int displayHeight;
	protected boolean repeatEvents = true;
	private Worker startTask = new Worker(this, null, 0, 0);
	private int vibraDuration;
	private int vibraPause;
	private int vibraRemaining;
	private int vibraFrequency;

	public void paintBase(Graphics g) {
	}

	public void paintOverlay(Graphics g) {
	}

	/**
	 * Sprites are painted in array order, so later entries appear on top. signalFrame comes last
	 * so the waiting tick resumes only after the whole frame is drawn.
	 */
	public final void render(Graphics g) {
		paintBase(g);
		if (sprites != null) {
			int n = sprites.length;
			for (byte i = 0; i < n; i++) {
				Sprite s = sprites[i];
				if (s != null && s.visible)
					s.paint(g);
			}
		}
		paintOverlay(g);
		signalFrame();
	}

	/**
	 * notified stays true until the tick consumes it, so a tick arriving after the paint does not
	 * block.
	 */
	private final void signalFrame() {
		synchronized (monitor) {
			notified = true;
			monitor.notifyAll();
		}
	}

	/**
	 * Every even slot is marked free and the random pool is filled before startApp, and the worker
	 * thread is started here so postTask has a consumer.
	 */
	public GameMidlet(int i, byte b) {
		for (i = 0; i < timers.length; i += 2)
			timers[i] = Integer.MAX_VALUE;
		Random random = new Random();
		for (i = 0; i < 50; i++)
			randomPool[i] = random.nextInt();
		thread.start();
	}

	protected abstract void loadResources() throws Exception;

	protected abstract void initGame() throws Exception;

	protected abstract void resumeApp() throws Exception;

	protected abstract void onLoadStep();

	protected final void startApp() throws MIDletStateChangeException {
		try {
			if (!this.loaded) {
				startTask.payload = null;
				startTask.code = 2097153;
				startTask.count = 0;
				postTask(startTask);
			} else
				resumeIfReady();
		} catch (Throwable error) {
			fail(error);
		}
	}

	/**
	 * Each image is a length-prefixed block. Stopping on pause leaves later entries null, and
	 * onLoadStep() runs after every image.
	 */
	private void loadImages(DataInputStream in, int i) throws IOException {
		images = new Image[i];
		byte[] bytes = null;
		for (int index = 0; index < i && !paused; index++) {
			int length = DataReader.readLength(in);
			if (bytes == null || bytes.length - length < 200
					|| bytes.length < length)
				bytes = new byte[length];
			DataReader.readBytes(in, bytes, 0, length);
			images[index] = Image.createImage(bytes, 0, length);
			// Dropping the reference before the collection lets the encoded bytes be reclaimed
			// once the image is decoded.
			bytes = null;
			collectGarbage();
			onLoadStep();
		}
	}

	private void loadTables(FrameData d) {
		// The last byte row is a per-sound table and the rows before it are sound data; for
		// example, 5 rows give 4 sounds, with ch[0..3] passed as each one's value.
		int n = d.byteGrid.length - 1;
		handler.handle(null, Handler.ACT_CREATE_SOUNDS, n);
		byte[] ch = d.byteGrid[n];
		for (int i = 0; i < n && !paused; i++) {
			handler.handle(d.byteGrid[i], Handler.ACT_CREATE_SOUND, ch[i]);
			// Each sound's data is released as soon as it is created, to keep peak memory low
			// while loading.
			d.byteGrid[i] = null;
			onLoadStep();
		}
	}

	protected void fail(Object object) {
		// Runtime exceptions are rethrown as they are; anything else has its text put into the
		// shared error, which is then thrown.
		if (object instanceof RuntimeException)
			throw (RuntimeException) object;
		error.setMessage(object.toString());
		throw error;
	}

	protected final void update() {
		frameCount++;
		updateTimers();
		onUpdate();
		// countdown hits zero every resetValue frames; with 50 ms frames that is every 100
		// updates.
		if (--countdown <= 0) {
			if (repeatEvents)
				keepAlive(true);
			resetCountdown();
		}
		// With repaint, render signals the frame later; otherwise it is signalled now so the next
		// tick does not block.
		if (useRepaint)
			canvas.repaint();
		else
			signalFrame();
	}

	protected void resetCountdown() {
		countdown = resetValue;
	}

	protected void onTick() {
	}

	protected void onUpdate() {
	}

	private void updateTimers() {
		if (activeTimers > 0) {
			pendingMask = 0;
			for (byte i = 0; i < timers.length; i += 2) {
				// Only occupied slots count down. Example: with deltaTime 50, startTimer(120, 7)
				// goes 70, 20, -30 and fires id 7 on the third tick.
				if (timers[i] != Integer.MAX_VALUE
						&& (timers[i] -= deltaTime) <= 0) {
					pendingMask = BitUtil.setBit(pendingMask,
							(byte) (i >> 1));
					handle(null, 3145729, timers[i + 1]);
				}
			}
			byte j = 0;
			byte bit;
			if (pendingMask != 0) {
				// release every timer that expired during this tick
				while ((bit = BitUtil.nextSetBit(pendingMask, j)) != -1) {
					j = (byte) (bit + 1);
					int slot = bit << 1;
					// The expiry callback may already have freed this slot through stopTimer; the
					// check keeps activeTimers from being decremented twice.
					if (timers[slot] != Integer.MAX_VALUE)
						clearTimer(slot);
				}
			}
		}
	}

	private final void clearTimer(int i) {
		timers[i] = Integer.MAX_VALUE;
		timers[i + 1] = 0;
		activeTimers--;
	}

	/**
	 * i is the duration in ms and id is passed back on expiry. There are at most 10 timers,
	 * duplicate ids are not checked, and the call throws when all slots are in use.
	 */
	protected void startTimer(int i, int id) {
		// The cap of 10 matches the 10 slot pairs, so the scan always finds a free slot here.
		if (activeTimers < 10) {
			for (int j = 0; j < timers.length; j += 2) {
				if (timers[j] == Integer.MAX_VALUE) {
					timers[j] = i;
					timers[j + 1] = id;
					activeTimers++;
					break;
				}
			}
		} else
			throw new RuntimeException("Not enough timers");
	}

	protected void stopTimer(int i) {
		for (int slot = 0; slot < timers.length; slot += 2) {
			// Only the first active slot with this id is stopped, so duplicate ids need repeated
			// calls.
			if (timers[slot + 1] == i
					&& timers[slot] != Integer.MAX_VALUE) {
				pendingMask = BitUtil.clearBit(pendingMask,
						(byte) (slot >> 1));
				clearTimer(slot);
				break;
			}
		}
	}

	/**
	 * b is frames per second; for example b = 20 gives deltaTime 50 and resetValue 100 ticks. b =
	 * 0, or b above 1000 (deltaTime 0), throws ArithmeticException.
	 */
	protected void startLoop(byte b) {
		deltaTime = (short) (1000 / b);
		resetValue = 5000 / deltaTime;
		resetCountdown();
		timer = new java.util.Timer();
		// timerTask is bound to this MIDlet and the tick event code, then run every deltaTime ms
		// starting at once.
		timerTask.schedule(this, 2097155);
		timer.schedule(timerTask, 0L, deltaTime);
	}

	protected abstract void readData(DataInputStream dis)
			throws IOException;

	/**
	 * With release, the array slot is nulled so the MIDlet stops holding the image.
	 */
	public Image takeImage(int i, boolean release) {
		Image img = images[i];
		if (release)
			images[i] = null;
		return img;
	}

	private final void sendChannel(int i) {
		int id;
		// The id goes in the high 16 bits and the parameter in the low 16; for example, id 3 with
		// parameter 2 sends 196610.
		if ((id = channels[i]) != -1) {
			handler
					.handle(
							null,
							Handler.ACT_PLAY_SOUND,
							(id << 16)
									| channels[i + 1]);
			// Remembers the last id sent, so clearFlag(4) can stop it from channels[0].
			channels[i - 1] = id;
		}
	}

	private final void stopSound(int i) {
		// -1 means nothing was sent; stopping is skipped while sound effects are disabled.
		if (i != -1 && sfxEnabled)
			handler.handle(null, Handler.ACT_STOP_SOUND, i);
	}

	public final void keepAlive(boolean state) {
		handler.handle(null, Handler.ACT_ENABLE_LIGHT, state ? 1 : 0);
	}

	private void loadAll() {
		// The read order is fixed. The shared config block (sector -1) is its own base, and blocks
		// 0 and 1 reference it. The image stream's first short is the image count. readData then
		// continues this stream after block 1.
		DataInputStream in = openResource("/wjdata");
		try {
			configData = DataReader.readConfig(in, -1,
					null, "ISO-8859-1");
			FrameData d = DataReader.readConfig(in, 0,
					configData, "ISO-8859-1");
			gameData = DataReader.readConfig(in, 1,
					configData, "ISO-8859-1");
			DataInputStream dataIn = openResource("/wjimages");
			try {
				short s = dataIn.readShort();
				// readSprites receives the image count plus the number of byte rows in block 0.
				readSprites(s + d.byteGrid.length);
				loadTables(d);
				d = null;
				collectGarbage();
				loadImages(dataIn, s);
			} finally {
				dataIn.close();
				dataIn = null;
			}
			readData(in);
			in.close();
			in = null;
			collectGarbage();
		} catch (Throwable t) {
			fail(t);
		}
	}

	protected final void collectGarbage() {
		System.gc();
	}

	private DataInputStream openResource(String name) {
		// getResourceAsStream returns null for a missing resource, so the failure surfaces on the
		// first read and loadAll passes it to fail.
		return new DataInputStream(getClass().getResourceAsStream(
				name));
	}

	protected abstract void readSprites(int i) throws IOException;

	public final void quit() {
		try {
			// Any error from destroyApp is swallowed, so quit never throws.
			destroyApp(true);
		} catch (Throwable t) {
		}
	}

	protected final short[] getShortArray(int index) {
		// An index of -1 means no entry and yields null.
		return index == -1 ? null : gameData.shortGrid[index];
	}

	protected final byte[] getByteArray(int idx) {
		return idx == -1 ? null : gameData.byteGrid[idx];
	}

	protected final String getString(int n, int idx) {
		return idx == -1 ? null : gameData.stringGrid[n][idx];
	}

	/**
	 * Bit 1 sends once; bits 4 and 8 send channels 1 and 4 once. Bit 2 repeats with bit 65536 as
	 * phase: with duration 300 and pause 700, it sends at 300 ms and then every 1000 ms. Bits stay
	 * set while the matching sound is disabled.
	 */
	protected void updateSound() {
		if (musicEnabled) {
			if (BitUtil.has(flags, 2)) {
				vibraRemaining -= deltaTime;
				if (vibraRemaining <= 0) {
					if (BitUtil.has(flags, 65536))
						vibraRemaining = vibraPause;
					else {
						vibraRemaining = vibraDuration;
						vibrate();
					}
					flags = BitUtil.toggle(flags, 65536);
				}
			}
			if (BitUtil.has(flags, 1)) {
				vibrate();
				flags = BitUtil.clear(flags, 1);
			}
		}
		if (sfxEnabled) {
			if (BitUtil.has(flags, 4)) {
				sendChannel(1);
				flags = BitUtil.clear(flags, 4);
			}
			if (BitUtil.has(flags, 8)) {
				sendChannel(4);
				flags = BitUtil.clear(flags, 8);
			}
		}
	}

	/**
	 * vibraDuration values above 16 bits would spill into the vibraFrequency half.
	 */
	private final void vibrate() {
		handler.handle(null, Handler.ACT_VIBRATE, (vibraFrequency << 16)
				| vibraDuration);
	}

	protected int nextRandom(int i) {
		// Masking the sign bit keeps the value non-negative, and i must be positive. The result is
		// value / i, so it spans 0 to Integer.MAX_VALUE / i.
		int value = randomPool[rngIndex] & Integer.MAX_VALUE;
		// The step is frameCount % 25, at most 24, so one subtraction keeps rngIndex within 0 to
		// 49.
		rngIndex += frameCount % 25L;
		if (rngIndex >= 50)
			rngIndex -= 50;
		return value / i;
	}

	public final void setFocus(boolean state) {
		synchronized (monitor) {
			// A repeat of the current state is ignored. The monitor keeps the change from
			// interleaving with a tick, and pauseApp re-entering it is allowed because Java
			// monitors are reentrant.
			if (state == active)
				return;
			active = state;
			if (!state)
				pauseApp();
			else {
				try {
					resumeIfReady();
				} catch (Exception e) {
					fail(e);
				}
			}
		}
	}

	private void resumeIfReady() throws Exception {
		// Before loading completes nothing is resumed.
		if (!loaded)
			return;
		if (paused) {
			paused = false;
			synchronized (monitor) {
				this.active = true;
			}
			resumeApp();
		}
	}

	public final void dispatchKey(int code, int key) {
		if (listener != null)
			listener.handle(null, code, key);
	}

	public Object handle(Object item, int event, int value) {
		try {
			if (item == null) {
				switch (event) {
				case 2097153:
					// startup: create the platform abstraction and show its canvas
					handler = ((Handler) Class.forName(
							getAppProperty("WangjammersAbstraction"))
							.newInstance());
					display = Display
							.getDisplay(this);
					// ACT_CREATE_WORLD must return the Canvas to show.
					canvas = (Canvas) handler.handle(this, Handler.ACT_CREATE_WORLD, 0);
					displayWidth = canvas.getWidth();
					displayHeight = canvas.getHeight();
					display.setCurrent(canvas);
					display.callSerially(this);
					return null;
				case 2097155:
					// timer tick: wait for the previous frame to be painted
					synchronized (monitor) {
						// A tick arriving while the game is inactive skips the frame entirely.
						if (!active)
							return lock;
						// Blocks until render signals, so ticks never outpace painting; an
						// interrupted wait abandons this tick.
						if (!notified) {
							try {
								monitor.wait();
							} catch (Throwable t) {
								return lock;
							}
						}
						notified = false;
						onTick();
						if (flags != 0)
							updateSound();
						// Queues run on the display thread, which calls update once loaded is
						// true.
						display.callSerially(this);
					}
					return null;
				case 2097154:
					// Runs on the worker. loaded is set before initGame starts the tick timer, so
					// the first tick already runs a frame; then the worker is stopped.
					loadAll();
					if (!paused) {
						loadResources();
						loaded = true;
						initGame();
						// No task is posted after this point, because run and startApp both branch
						// away from postTask once loaded is true.
						worker.stop();
						worker = null;
						thread = null;
					}
					return null;
				default:
					break;
				}
			}
		} catch (Throwable t) {
			fail(t);
		}
		return lock;
	}

	public int gameAction(int i) {
		return canvas.getGameAction(i);
	}

	protected final static void writeText(int i, byte[] bs,
			byte[] text, TextRenderer renderer) {
		// The leading -1 makes drawText centre the line. Six digits follow at 1 to 6, a space at 7
		// and bs from 8 on, so text needs at least 8 + bs.length entries.
		text[0] = -1;
		Utils.formatBytes(i, text, 1, 6,
				renderer.charMap);
		text[7] = renderer.charMap.mapChar(' ');
		System.arraycopy(bs, 0, text, 8, bs.length);
	}

	/**
	 * bestScoreText is 7 chars: the symbol followed by 6 formatted digits.
	 */
	protected void setBestScore(int score, char symbol) {
		bestScore = score;
		bestScoreText[0] = symbol;
		Utils.formatInt(bestScore, bestScoreText,
				1, 6);
	}

	public final void run() {
		try {
			// The first callSerially after startup lands here before loading and posts the loading
			// task; later calls are frame updates.
			if (!loaded) {
				startTask.payload = null;
				startTask.code = 2097154;
				startTask.count = 0;
				postTask(startTask);
			} else
				update();
		} catch (Throwable t) {
			fail(t);
		}
	}

	protected final void pauseApp() {
		// Pausing before loading finishes ends the MIDlet instead of pausing it.
		if (!loaded)
			notifyDestroyed();
		else {
			// pauseGame runs only on the transition into pause, so repeated pauses call it once.
			if (!paused)
				pauseGame();
			paused = true;
			synchronized (monitor) {
				active = false;
			}
			notifyPaused();
		}
	}

	protected abstract void pauseGame();

	protected void onDestroy() {
	}

	protected final void destroyApp(boolean unconditional)
			throws MIDletStateChangeException {
		onDestroy();
		notifyDestroyed();
	}

	private void postTask(Runnable task) {
		worker.post(task);
	}

	/**
	 * kind is also the flag bit set at the end, and unknown kinds return without setting any flag.
	 * Kind 2 starts vibraRemaining at b and clears the phase bit, so the first vibration comes
	 * after b ms.
	 */
	protected void configureSound(int kind, int a, int b, int c) {
		switch (kind) {
		case 2:
			vibraFrequency = a;
			vibraDuration = b;
			vibraPause = c;
			vibraRemaining = b;
			flags = BitUtil.clear(flags, 65536);
			break;
		case 4:
			channels[1] = a;
			channels[2] = b;
			break;
		case 1:
			vibraFrequency = a;
			vibraDuration = b;
			break;
		case 8:
			channels[4] = a;
			channels[5] = b;
			break;
		default:
			return;
		}
		flags = BitUtil.set(flags, kind);
	}

	/**
	 * Clearing 1 or 2 stops the vibration; clearing 4 stops channel 1's last sound.
	 */
	protected void clearFlag(int flag) {
		// The bit is cleared first so updateSound no longer acts on it.
		flags = BitUtil.clear(flags, flag);
		switch (flag) {
		case 1:
		case 2:
			if (musicEnabled)
				handler.handle(null, Handler.ACT_STOP_VIBRATE, 0);
			break;
		case 4:
			stopSound(channels[0]);
			break;
		default:
			break;
		}
	}
}
