import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Before;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the game in MicroEmulator's Headless host and plays it through the canvas's keys. */
abstract class GameDriver {

	static final int CLOSE = -6, RIGHT_SOFTKEY = -7;
	// mainCanvas's own screen numbers
	static final int screen_option = 2, screen_credits = 4, screen_splash = 5, screen_draw = 7, screen_ingameoption = 9,
		screen_win = 10, screen_lose = 11, screen_select = 13, screen_win_face = 14, screen_lose_face = 15,
		screen_intro = 17, screen_countdown = 19;

	Snowboarder snowboarder;
	mainCanvas canvas;

	@Before
	public void startGame() throws Exception {
		Headless.main(new String[] {"--usesystemclassloader", "Snowboarder"});
		snowboarder = (Snowboarder) MIDletBridge.getCurrentMIDlet();
		canvas = snowboarder.canvas;
		waitUntil(() -> field("splashtimertask") != null, 5000); // the splash is painted
	}

	@After
	public void holdGame() {
		canvas.pause_game = true;
	}

	int key(int gameAction) {
		return canvas.getKeyCode(gameAction);
	}

	/** Presses a key and lets the screen it opens be painted. */
	void press(int keyCode) {
		canvas.keyPressed(keyCode);
		canvas.serviceRepaints();
	}

	/** Waits for the game's own timers, at most millis; returns how long that took. */
	long waitUntil(Callable<Boolean> done, long millis) throws Exception {
		long start = System.currentTimeMillis();
		while (!done.call() && System.currentTimeMillis() - start < millis)
			Thread.sleep(10);
		return System.currentTimeMillis() - start;
	}

	void waitFor(int screenType, long millis) throws Exception {
		waitUntil(() -> canvas.screenType == screenType, millis);
		assertEquals(screenType, canvas.screenType);
	}

	/** Reads a field of the canvas that its screens show but that it keeps to itself. */
	Object field(String name) throws Exception {
		Field f = mainCanvas.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(canvas);
	}

	int number(String name) throws Exception {
		return ((Number) field(name)).intValue();
	}

	/** A key skips the splash, another the intro. */
	void toMenu() {
		press(key(Canvas.FIRE));
		press(key(Canvas.FIRE));
		assertEquals(mainCanvas.screen_menu, canvas.screenType);
	}

	/** The countdown's four images, stepped here, then the course is held so the test drives it. */
	void countdown() {
		for (int i = 0; i < 4; i++)
			canvas.updateCountdown();
		canvas.pause_game = true;
		canvas.repaint();
		canvas.serviceRepaints();
	}

	/** Play, Matty, then course 1. */
	void startCourse() {
		toMenu();
		press(key(Canvas.FIRE));
		press(CLOSE);
		countdown();
	}

	/** DOWN sets off, DOWN again speeds up. */
	void setOff() {
		press(key(Canvas.DOWN));
		press(key(Canvas.DOWN));
	}

	/** Rides on until the row is reached or the rider crashes. */
	void rideTo(int row) throws Exception {
		while (number("RowCount") < row && !canvas.hold_game)
			canvas.updateCourse();
	}

	/** Rides the course at full speed from row to its finish line, steering for each gate of the map file. */
	void rideCourse(int course, int row) throws Exception {
		rideCourse(course, row, 999);
		assertEquals(1, canvas.finished);
	}

	/** The same, but stops on reaching the last row. */
	void rideCourse(int course, int row, int last) throws Exception {
		List<int[]> gates = new ArrayList<int[]>();
		BufferedReader map = new BufferedReader(new InputStreamReader(getClass().getResourceAsStream("/map" + course + ".txt")));
		String line;
		for (int n = 1; (line = map.readLine()) != null; n++)
			if (line.indexOf('3') >= 0)
				gates.add(new int[] {n, line.indexOf('3')});
		setOff();
		int direction = 2, gate = 0, steps = 0;
		for (; canvas.finished == 0 && number("RowCount") < last && steps < 990; steps++) {
			while (gate < gates.size() && gates.get(gate)[0] <= row + steps / 4.0 + 0.5)
				gate++;
			int x = canvas.sprite_player[direction].getXPosition();
			int target = gate < gates.size() ? 20 * gates.get(gate)[1] + 11 : x;
			int steer = x < target - 2 ? 3 : x > target + 2 ? 1 : 2;
			if (steer != direction) {
				canvas.keyReleased(key(direction == 1 ? Canvas.LEFT : Canvas.RIGHT));
				if (steer != 2)
					canvas.keyPressed(key(steer == 1 ? Canvas.LEFT : Canvas.RIGHT));
				direction = steer;
			}
			canvas.updateCourse();
			assertFalse("crashed at row " + number("RowCount"), canvas.hold_game);
		}
	}
}
