/*
 * Tests the rules under the jobs: rectangle collision checked against worked coordinates, the help
 * text's word breaks measured with the small system font, and the 50000 score that opens course 4.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

import org.junit.Test;

/** The rules the jobs rest on. */
public class RulesTest extends GameDriver {

	@Test
	public void spritesCollideOnlyByTheirRectanglesTouchingEdgesIncluded() {
		Sprite rider = new Sprite(null);
		rider.setCollisionRectangle(7, 12, 6, 6);
		rider.setPosition(50, 2); // x 57..63, y 14..20
		Sprite tree = new Sprite(null);
		// At (53, 0) the tree's rectangle covers x 57..69 and y 10..20, which overlaps the
		// rider's.
		tree.setCollisionRectangle(4, 10, 12, 10);
		tree.setPosition(53, 0);
		assertTrue(tree.isCollidingWith(rider));
		tree.setPosition(41, -6); // touches the rider's top left corner
		assertTrue(tree.isCollidingWith(rider));
		// At 40 the tree covers x 44..56, one short of 57. At 64 it starts at 68, past 63. At -7
		// it ends at y 13, and at 11 it starts at y 21.
		tree.setPosition(40, 0); // left of it
		assertFalse(tree.isCollidingWith(rider));
		tree.setPosition(64, 0); // right of it
		assertFalse(tree.isCollidingWith(rider));
		tree.setPosition(53, -7); // above it
		assertFalse(tree.isCollidingWith(rider));
		tree.setPosition(53, 11); // below it
		assertFalse(tree.isCollidingWith(rider));
	}

	@Test
	public void rulesTextBreaksAtWordsWithinTheScreenWidth() throws Exception {
		toMenu();
		press(key(Canvas.DOWN));
		press(key(Canvas.FIRE));
		String rules = (String) field("ruleString");
		int[] breaks = (int[]) field("ruleBreaks");
		Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		assertTrue(breaks.length > 10);
		for (int i = 1; i < breaks.length; i++) {
			// Each line runs from one break to the character before the next; that character is
			// not drawn.
			String line = rules.substring(breaks[i - 1], breaks[i] - 1); // as the help screen draws it
			assertTrue(line, font.stringWidth(line) < 119);
			// Every break comes just after a space or a '~'.
			assertTrue(line, " ~".indexOf(rules.charAt(breaks[i] - 1)) >= 0);
		}
		// The last break is at the end of the text, so no text is left undrawn.
		assertEquals(rules.length(), breaks[breaks.length - 1]);
	}

	@Test
	public void onlyA50000ScoreAfterCourseThreeOpensTheBonusCourse() throws Exception {
		startCourse();
		rideCoursesOneToThree();
		assertTrue(canvas.Score >= 50000);
		press(CLOSE);
		countdown();
		assertEquals(4, number("CurrentCourse"));
		rideCourse(4, 1);
		press(key(Canvas.FIRE));
		press(CLOSE); // the bonus course is the last
		assertEquals(mainCanvas.screen_menu, canvas.screenType);

		startGame();
		startCourse();
		rideCoursesOneToThree();
		// The bonus still being counted is cleared and the score set under 50000, so the close
		// after course 3 goes to the menu.
		canvas.time_bonus = 0;
		canvas.Score = 40000;
		press(CLOSE); // all courses complete
		assertEquals(mainCanvas.screen_menu, canvas.screenType);
	}

	/**
	 * Rides courses 1 to 3 from their first row to their finish lines. The countdown after each
	 * win leads to the next course, and the run stops on course 3's win screen.
	 */
	private void rideCoursesOneToThree() throws Exception {
		for (int course = 1; course <= 3; course++) {
			rideCourse(course, 1);
			press(key(Canvas.FIRE));
			if (course < 3) {
				press(CLOSE);
				countdown();
			}
		}
	}
}
