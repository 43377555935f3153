/*
 * Each test starts a fresh MIDlet through GameDriver, reaches a screen by key presses and reads
 * the canvas's private fields by reflection. While pause_game is set, the test moves the ride
 * itself by calling updateCourse, so rows, score and time change only when the test steps them.
 * Where the game's own timers must act (splash, clock, crash hold, bonus count, time out), the
 * test clears pause_game, polls with waitUntil and sets it again.
 */
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

import com.nokia.mid.sound.Sound;

/** One test for each job in ../shared/jobs.md. Course 1 opens with gates in rows 6, 9, 13 (out of the
 *  straight line from the start) and 15, clocks in rows 11 and 17 and a tree in row 23; the crowd lines
 *  the seven rows before the finish line in row 115, with a clock in row 112, and fills the sprite array. */
public class JobsTest extends GameDriver {

	@Test
	public void startShowsSplashThenIntroThenMenu() throws Exception {
		// startGame has already waited for the splash timer task, so the splash is the screen at
		// this point.
		assertEquals(screen_splash, canvas.screenType);
		// waitFor asserts the screen once its wait runs out, so a late intro or menu fails here.
		waitFor(screen_intro, 3000);
		waitFor(mainCanvas.screen_menu, 8000);
	}

	@Test
	public void mainMenuMovesRoundAndOpensItsItems() throws Exception {
		toMenu();
		for (int i = 0; i < 5; i++) // Help, Options, Exit Game, round to Play, Help
			press(key(Canvas.DOWN));
		press(key(Canvas.FIRE));
		assertEquals(mainCanvas.screen_rules, canvas.screenType);
		press(key(Canvas.FIRE));
		// Back from Help, two DOWNs reach Options, so leaving the rules screen has put the cursor
		// back on Play.
		press(key(Canvas.DOWN));
		press(key(Canvas.DOWN));
		press(key(Canvas.FIRE));
		assertEquals(screen_option, canvas.screenType);
		press(CLOSE);
		press(key(Canvas.UP)); // round to Exit Game
		press(key(Canvas.FIRE));
		assertEquals(screen_credits, canvas.screenType);
	}

	@Test
	public void playChoosesTheRiderCountsDownAndStartsCourseOne() throws Exception {
		toMenu();
		// Play opens the rider choice. CLOSE there picks Matty, as startCourse does; the right
		// softkey picks Kaye.
		press(key(Canvas.FIRE));
		assertEquals(screen_select, canvas.screenType);
		press(RIGHT_SOFTKEY);
		assertEquals(2, number("player_sex")); // Kaye
		waitFor(screen_countdown, 1000);
		waitFor(screen_draw, 6000);
		// The course is held from here, so the 99 seconds stay unspent.
		canvas.pause_game = true;
		assertEquals(1, number("CurrentCourse"));
		assertEquals(99, canvas.Time);
		assertEquals(40, canvas.sprite_player[2].getXPosition()); // map1.txt starts the rider in column 2
	}

	@Test
	public void rideSetsOffSpeedsUpSteersAndKeepsToTheCourse() throws Exception {
		startCourse();
		// The game's clock is let run only until its first tick, which must take at least 900 ms.
		canvas.pause_game = false;
		long took = waitUntil(() -> canvas.Time < 99, 3000);
		canvas.pause_game = true;
		assertEquals(98, canvas.Time);
		assertTrue(took >= 900);

		press(key(Canvas.LEFT)); // no steering standing still
		canvas.updateCourse();
		assertEquals(40, canvas.sprite_player[2].getXPosition());
		// The first DOWN sets off at 2 px a step, and rows are 20 px apart, so ten steps move row
		// 1 to row 2. The second DOWN gives 5 px a step, so four steps reach row 3.
		press(key(Canvas.DOWN));
		for (int i = 0; i < 10; i++) // 2 px a step
			canvas.updateCourse();
		assertEquals(2, number("RowCount"));
		press(key(Canvas.DOWN));
		for (int i = 0; i < 4; i++) // 5 px a step
			canvas.updateCourse();
		assertEquals(3, number("RowCount"));
		// UP slows the step back to 2 px.
		press(key(Canvas.UP));
		canvas.updateCourse();
		assertEquals(2, number("Moved"));

		// Sprite 3 is the rider turned right; one step moves x from 40 to 42.
		press(key(Canvas.RIGHT));
		canvas.updateCourse();
		assertEquals(42, canvas.sprite_player[3].getXPosition());
		// On release, the straight sprite 2 takes over at the same x.
		canvas.keyReleased(key(Canvas.RIGHT));
		canvas.updateCourse();
		assertTrue(canvas.sprite_player[2].getVisible());
		assertEquals(42, canvas.sprite_player[2].getXPosition());
		press(key(Canvas.LEFT));
		// At 2 px a step, 42 px need 21 steps, so the other 9 show x held at 0.
		for (int i = 0; i < 30; i++)
			canvas.updateCourse();
		assertEquals(0, canvas.sprite_player[1].getXPosition());
		canvas.keyReleased(key(Canvas.LEFT));
		press(key(Canvas.RIGHT));
		// 60 steps would go 120 px, but x stops at 100.
		for (int i = 0; i < 60; i++)
			canvas.updateCourse();
		assertEquals(100, canvas.sprite_player[3].getXPosition());
	}

	@Test
	public void gatesScoreByTheRunAndAMissCostsThreeSeconds() throws Exception {
		startCourse();
		setOff();
		// The gate in row 6 scores 100 and the one in row 9 scores 200 as the second of a run.
		// Missing row 13 takes 99 down to 96, because the row 11 clock could not add above 99. The
		// row 15 gate starts a new run at 100, giving 400.
		rideTo(7);
		assertEquals(100, canvas.Score);
		rideTo(10);
		assertEquals(300, canvas.Score);
		rideTo(14);
		assertEquals(96, canvas.Time);
		rideTo(16);
		assertEquals(400, canvas.Score);
	}

	@Test
	public void clocksAddThreeSecondsButNeverAbove99() throws Exception {
		startCourse();
		// With the course held, only clocks and gates change Time: 98 + 3 is held to 99, the row
		// 13 miss gives 96, and the row 17 clock gives 99 again.
		canvas.Time = 98;
		setOff();
		rideTo(12);
		assertEquals(99, canvas.Time);
		rideTo(14);
		assertEquals(96, canvas.Time);
		rideTo(18);
		assertEquals(99, canvas.Time);
	}

	@Test
	public void crashHoldsThenRestartsFromTheCheckpointRow() throws Exception {
		startCourse();
		setOff();
		// The row 23 tree stops the ride, and the crash sprite 4 shows at row 22.
		rideTo(24);
		assertTrue(canvas.hold_game);
		assertFalse(canvas.moving);
		assertEquals(22, number("RowCount"));
		assertTrue(canvas.sprite_player[4].getVisible());
		// The hold is timed by the game and lasts at least 1.9 s. After it, the rider starts again
		// two rows back, at x 50.
		canvas.pause_game = false;
		long took = waitUntil(() -> canvas.sprite_player[2].getVisible(), 5000);
		canvas.pause_game = true;
		assertTrue(took >= 1900);
		assertFalse(canvas.hold_game);
		assertEquals(20, number("RowCount"));
		assertEquals(50, canvas.sprite_player[2].getXPosition());
		// The ride steers through the gates up to the clock in row 112, then turns left into the
		// crowd.
		rideCourse(1, 20, 112);
		canvas.keyPressed(key(Canvas.LEFT));
		rideTo(115);
		assertEquals(112, number("RowCount")); // into the crowd, after the finish line was read
		canvas.restartCourse(); // as the timer does after the hold; it reads the finish line again
		assertEquals(0, canvas.finished);
		rideCourse(1, 112);
		assertEquals(screen_win_face, canvas.screenType);
	}

	@Test
	public void finishCountsTheTimeBonusThenGoesOnToTheNextCourse() throws Exception {
		startCourse();
		// At the finish, the 20 seconds left plus 3 from the clock in row 112 make 23 bonus
		// seconds. The game's timer counts each of them into the score at 100 a second.
		canvas.Time = 20;
		rideCourse(1, 1);
		assertEquals(screen_win_face, canvas.screenType);
		int score = canvas.Score;
		press(key(Canvas.FIRE));
		assertEquals(screen_win, canvas.screenType);
		assertEquals(23, canvas.time_bonus); // with the clock by the finish
		waitUntil(() -> canvas.time_bonus <= 0, 8000);
		assertEquals(score + 2300, canvas.Score);
		// CLOSE on the win screen starts the countdown for the next course.
		press(CLOSE);
		assertEquals(screen_countdown, canvas.screenType);
		countdown();
		assertEquals(2, number("CurrentCourse"));
		assertEquals(screen_draw, canvas.screenType);
	}

	@Test
	public void timeOutEndsTheCourseAndTheMenuKeepsTheHiScore() throws Exception {
		startCourse();
		setOff();
		// UP slows the ride so the test can run the last second out before the tree.
		rideTo(18); // three gates: 400
		press(key(Canvas.UP)); // slowly, well short of row 23's tree
		canvas.Time = 1;
		canvas.pause_game = false;
		waitFor(screen_lose_face, 3000);
		press(key(Canvas.FIRE));
		assertEquals(screen_lose, canvas.screenType);
		press(CLOSE);
		assertEquals(mainCanvas.screen_menu, canvas.screenType);
		assertEquals(400, number("hiscore"));

		// The second game is timed out with no gates passed, so its score of 0 leaves the high
		// score at 400.
		press(key(Canvas.FIRE)); // a poorer game
		press(CLOSE);
		countdown();
		canvas.Time = 1;
		canvas.pause_game = false;
		waitFor(screen_lose_face, 3000);
		press(key(Canvas.FIRE));
		press(CLOSE);
		assertEquals(400, number("hiscore"));
		assertEquals(0, canvas.Score);
	}

	@Test
	public void optionKeyPausesTheRideAndCloseResumesIt() throws Exception {
		startCourse();
		setOff();
		rideTo(7);
		canvas.pause_game = false;
		// The right softkey opens the in-game options while the clock is running. After 1.2 s,
		// more than one clock tick, neither the row nor the time has moved.
		press(RIGHT_SOFTKEY);
		assertEquals(screen_ingameoption, canvas.screenType);
		int row = number("RowCount"), time = canvas.Time;
		Thread.sleep(1200);
		assertEquals(row, number("RowCount"));
		assertEquals(time, canvas.Time);
		// CLOSE clears pause_game, so the ride and clock go on by themselves.
		press(CLOSE);
		assertFalse(canvas.pause_game);
		waitFor(screen_draw, 1000);
		Thread.sleep(500);
		canvas.pause_game = true;
		assertTrue(number("RowCount") > row);
		assertEquals(100, canvas.Score);

		press(RIGHT_SOFTKEY);
		// Main Menu is the second in-game option.
		press(key(Canvas.DOWN));
		press(key(Canvas.FIRE)); // Main Menu
		assertEquals(mainCanvas.screen_menu, canvas.screenType);
	}

	@Test
	public void soundIsSwitchedInOptionsAndBeepsOnlyWhenOn() throws Exception {
		final List<Integer> beeps = new ArrayList<Integer>();
		// The replacement Sound records the frequency of each init call, one for each beep.
		canvas.devicesound = new Sound(0, 0) {
			public void init(int freq, long duration) {
				beeps.add(freq);
			}
		};
		beeps.clear();
		toMenu();
		// Options is two DOWNs from Play, and FIRE there switches the sound.
		press(key(Canvas.DOWN));
		press(key(Canvas.DOWN));
		press(key(Canvas.FIRE));
		assertTrue(canvas.game_sound);
		press(key(Canvas.FIRE)); // Sound: off
		press(CLOSE);
		assertEquals(mainCanvas.screen_menu, canvas.screenType);
		press(key(Canvas.FIRE));
		press(CLOSE);
		countdown();
		setOff();
		rideTo(12); // two gates and a clock
		assertEquals(Arrays.asList(), beeps);

		press(RIGHT_SOFTKEY);
		press(key(Canvas.FIRE)); // Game Options
		press(key(Canvas.FIRE)); // Sound: on
		assertTrue(canvas.game_sound);
		press(CLOSE);
		assertEquals(screen_ingameoption, canvas.screenType);
		// CLOSE in the in-game options resumes the ride, and the course is then held again so the
		// test steps it.
		canvas.keyPressed(CLOSE);
		canvas.pause_game = true;
		rideTo(24); // gate, clock, tree
		assertEquals(Arrays.asList(500, 400, 200), beeps);
		canvas.Time = 5;
		canvas.pause_game = false;
		waitUntil(() -> beeps.size() >= 4, 3000);
		canvas.pause_game = true;
		assertEquals(250, (int) beeps.get(3)); // the last seconds, held by the crash at 5
	}

	@Test
	public void helpScrollsALineAtATimeAndAnyOtherKeyReturns() throws Exception {
		toMenu();
		press(key(Canvas.DOWN));
		press(key(Canvas.FIRE));
		assertEquals(mainCanvas.screen_rules, canvas.screenType);
		press(key(Canvas.UP));
		// UP on the first line keeps it there, and DOWN scrolls one line.
		assertEquals(1, number("menuItem"));
		press(key(Canvas.DOWN));
		assertEquals(2, number("menuItem"));
		press(key(Canvas.UP));
		assertEquals(1, number("menuItem"));
		for (int i = 0; i < 50; i++)
			press(key(Canvas.DOWN));
		// Fifty DOWNs stop where the last line of the text is at the foot of the screen.
		assertEquals(number("menuLength") - number("menuLines") + 1, number("menuItem"));
		press(key(Canvas.LEFT));
		assertEquals(mainCanvas.screen_menu, canvas.screenType);
	}

	@Test
	public void exitGameShowsTheCreditsAndCloseEndsTheMidlet() throws Exception {
		startCourse();
		press(RIGHT_SOFTKEY);
		// From the first in-game option, UP wraps round to Exit Game.
		press(key(Canvas.UP)); // round to Exit Game
		press(key(Canvas.FIRE));
		assertEquals(screen_credits, canvas.screenType);
		canvas.keyPressed(CLOSE); // no screen is left to paint
		// CLOSE on the credits ends the MIDlet, so the bridge no longer returns it.
		assertNotSame(snowboarder, MIDletBridge.getCurrentMIDlet());
	}
}
