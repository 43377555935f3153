/*
 * Runs a downhill game as a state machine keyed by screenType. paint draws the current screen,
 * keyPressed moves between screens, and timer tasks drive the splash, the intro animation, the
 * countdown, the scrolling and the score screens. A course is read from a text resource at six
 * bytes per row, and each byte becomes a sprite in a queue (sprite_container, with its behaviour
 * code in sprite_ref). updateCourse scrolls that queue up by MoveSpeed pixels per call, drops
 * sprites leaving the top and appends the next row at the bottom. It also steers the player,
 * resolves collisions and renders into the off-screen gameScreenImage, which paint copies to the
 * display. A crash holds the game and restartCourse rewinds the file to the last checkpoint row; a
 * finish or running out of time calls EndGame, which picks the win or lose screen.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds all screens and game state in one object; paint, keyPressed and the update methods read
 * and write the same fields, with screenType selecting which screen each of them handles.
 */
class mainCanvas extends FullCanvas 
{
    private Font	font;
    /**
     * Off-screen 120 x 80 buffer that updateCourse renders the course into and the screen_draw
     * case of paint copies to the display.
     */
    private Image	gameScreenImage;
    /**
     * Holds every sprite currently drawn into gameScreenImage, including the single player sprite
     * for the current direction.
     */
    GraphicObjectManager spriteManager = new GraphicObjectManager();
    /**
     * The course view is 6 columns by numRows rows of cellSize pixels: 6 x 20 = 120 wide and 4 x
     * 20 = 80 high.
     */
    private int		gameWidth, gameHeight, numRows;
    private String[]	menuStringArray;
    /**
     * menuItem is the 1-based index of the first rules line shown, menuLines how many lines fit,
     * menuLength the total number of lines, and menuGraphicHeight the top y of the text.
     */
    private int		menuItem;
    private int		menuLines;
    private int		menuGraphicHeight;
    private int		menuLength;

    /**
     * Pixels scrolled into the current row, kept in 0..cellSize-1 by updateCourse.
     */
    private short		Moved;
    /**
     * RowCount is the course row at the top of the view; LastRowCount remembers the row handled by
     * the last trim-and-load pass, so that pass runs once per new row; RowCrashed records the row
     * at a crash.
     */
    private int			RowCount, RowCrashed, LastRowCount;
    /**
     * MoveSpeed is the number of pixels scrolled and steered per update: 0 stopped, 2 slow, 5
     * fast.
     */
    private short		MapOffset, MoveSpeed;
    private int			PlayerX, PlayerY;
    public int			Score, Time;
    /**
     * Direction values index sprite_player: 1 left, 2 straight, 3 right, 4 crashed; slot 0 is
     * never filled.
     */
    private short		CurrentDirection, LastDirection;
    /**
     * Count of consecutive checkpoints hit; each hit scores 100 times its new value.
     */
    private short		GateMultiplier;
    /**
     * 0 before the first course; the countdown always starts course CurrentCourse + 1.
     */
    private int			CurrentCourse = 0;
    private boolean		running = false;
    public boolean		moving = false, pause_game = false;
    private int			current_frame = 1;
    private Image		intro_image, playerl_image, playerm_image, playerr_image, tree_image, clock_image, crash_image, flag_image, start_image, finish_image,
	log_image, chalet_image, crowdl1_image, crowdr1_image, arrowImageUpBlack, arrowImageUpGrey,
	arrowImageDownBlack, arrowImageDownGrey;
    public Sprite []	sprite_player = new Sprite [5];
    /**
     * sprite_container and sprite_ref are parallel arrays used as a queue ordered from the top of
     * the view down; entries 0..sprite_count-1 are live and sprite_ref holds each sprite's
     * behaviour code (1 and 3 crash, 2 checkpoint, 4 clock, 0 inert, 100 finish line).
     */
    private Sprite []	sprite_container = new Sprite [MAX_SPRITES];
    private int []		sprite_ref = new int [MAX_SPRITES];

    public int			width, height, fontheight;
    private short		columnwidth = 16, pagemargin = 2, lhswidth = 54, tabstop = 70;
    private Snowboarder	snowboarder;
    public int			screenType;

    private ScoreTimerTask	scoretimertask;
    private CountdownTimerTask	countdowntimertask;
    private ScrollTimerTask		scrolltimertask;
    private SplashTimerTask	splashtimertask;
    private IntroTimerTask		introtimertask;

    /**
     * sprite_count is the number of live queue entries; drawx and drawy are scratch coordinates
     * shared by the sprite-adding methods.
     */
    private int			drawx, drawy, sprite_count, temp_counter;
    public int			time_bonus;
    /**
     * True while course rows are still read from course_file; cleared once the finish byte is met.
     */
    private boolean		load_new;
    private InputStream 	course_loader;
    private DataInputStream	course_file;
    /**
     * byte_count counts bytes consumed from the course file, skipped line endings included;
     * reset_byte_count is the position to reopen at after a crash; end_countdown counts rows left
     * after the finish line before the run ends.
     */
    private int 		buffer, end_countdown, discriptor, offset, results, byte_count, reset_byte_count, last_rows_count, rollback_count;
    private short		player_sex = 1;
    private int			hiscore;
    private int			countdown_time = 1;
    private boolean		ingame = false;
    private Timer 		timer;
    public short 		hold_count;
    public boolean 		hold_game;
    private int			rules_screen;
    /**
     * 0 while racing, 1 when the course is completed, 2 when time ran out; updateCourse hands 1 or
     * 2 to EndGame.
     */
    public int			finished;
    public boolean		game_sound = true;
    private boolean		show_option = true;
    public DeviceControl 	devicecontrol;
    public Sound 		devicesound = new Sound(100,100);
    private Image		banner;
    /**
     * Offsets that centre the 128-pixel-wide play frame horizontally and place it relative to the
     * bottom of the screen; see the constructor.
     */
    private int			xoffset, yoffset;
    /**
     * menuSelect is the 1-based highlighted row of the current menu; realRow is the last row, a
     * multiple of 4, that a crash restart resumes from.
     */
    private int			menuSelect = 1, realRow = 0;
    private String 	ruleString = 
	"Snowboard to the bottom of the course within the qualifying time to progress onto the next course. There are three courses in total."
	+ "~Watch out for trees, logs, chalets and the crowd. If you hit them you will crash and lose precious time."
	+ "~Pass through the checkpoints - 3 seconds is taken off your time if you miss one. You can make up time by picking up clocks scattered along the course."
	+ "~You score 100 points for riding through a checkpoint. The score will be multiplied for every consecutive checkpoint you pass through."
	+ "~If you miss a checkpoint the multiplier will end. At the end of the race a bonus of 100 points is awarded for every second remaining on the clock."
	+ "~To start moving, press [UP] or [DOWN]. To speed up press [DOWN], and to slow down again press [UP]. To steer, use [LEFT] and [RIGHT].~";
    private int[] 		ruleBreaks = {0}; // Array of indices where lines in the string array have been split.

    /**
     * Raw key codes for the soft keys; keyPressed compares against them directly rather than
     * through getGameAction.
     */
    private static final short LEFT_SOFTKEY = -6;
    private static final short RIGHT_SOFTKEY = -7;

    /**
     * Values for screenType; the _start variants do one-time setup in paint and then switch to
     * their steady-state screen.
     */
    public static final short screen_menu = 1;
    private static final short screen_option = 2;
    private static final short screen_score = 3;
    private static final short screen_credits = 4;
    private static final short screen_splash = 5;
    private static final short screen_draw = 7;
    public static final short screen_rules = 8;// rules
    private static final short screen_ingameoption = 9;
    private static final short screen_win = 10;
    private static final short screen_lose = 11;
    private static final short screen_play = 12;
    private static final short screen_select = 13;
    private static final short screen_win_face = 14;
    private static final short screen_lose_face = 15;
    public static final short screen_intro_start = 16;
    private static final short screen_intro = 17;
    private static final short screen_countdown = 19;
    private static final short screen_countdown_start = 20;

    private static final short sex_male =  1;
    private static final short sex_female =  2;

    /**
     * Highest regular course number; a score of 50000 or more after it unlocks one further course.
     */
    private static final short LAST_MAP = 3;
    private static final short MAX_SPRITES = 20;
    /**
     * Pixel size of one course cell, used both for row scrolling and for column placement.
     */
    private static final int cellSize = 20; // Cell size
    private static final int lastHelpScreen = 7;

    /**
     * Sizes the layout, loads the images, builds the player sprites and the scroll-arrow images,
     * and starts on the splash screen; every exception here is swallowed, so an image that fails
     * to load leaves its field null.
     */
    public mainCanvas(Snowboarder snowboarder)
    {
	width = getWidth();
	height = getHeight();
	// Screens draw in a local frame 128 pixels wide (gameWidth + 4 * pagemargin); on a 176 x 208
	// canvas xoffset is 88 - 64 = 24 and yoffset is 208 - 133 = 75.
	xoffset = width / 2 - 64;
	yoffset = height - 133;
	gameWidth = 120;
	gameHeight = 80; 
	numRows = 4;
	gameScreenImage = Image.createImage(gameWidth, gameHeight);
	this.snowboarder = snowboarder; 
	font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	fontheight = font.getHeight();

	try 
	{
	    banner = Image.createImage("/banner.png");
	    playerl_image = Image.createImage("/snow_l.png");
	    playerm_image = Image.createImage("/snow_m.png");
	    playerr_image = Image.createImage("/snow_r.png");
	    tree_image = Image.createImage("/snow_tree.png");
	    clock_image = Image.createImage("/snow_clock.png");
	    crash_image = Image.createImage("/snow_hit.png");
	    flag_image = Image.createImage("/snow_flag.png");
	    start_image = Image.createImage("/start.png");
	    finish_image = Image.createImage("/finish.png");
	    log_image = Image.createImage("/snow_log.png");
	    chalet_image = Image.createImage("/chalet.png");
	    crowdl1_image = Image.createImage("/crowd1_left.png");
	    crowdr1_image = Image.createImage("/crowd1_right.png");
	    // Player sprites are indexed by direction; each lean gets a 6 x 6 collision box shifted 5
	    // pixels further right, at x 2, 7 and 12, so the hit area follows the board.
	    sprite_player[1] = new Sprite(playerl_image);
	    sprite_player[1].setCollisionRectangle(2, 12, 6, 6);
	    sprite_player[2] = new Sprite(playerm_image);
	    sprite_player[2].setCollisionRectangle(7, 12, 6, 6);
	    sprite_player[3] = new Sprite(playerr_image);
	    sprite_player[3].setCollisionRectangle(12, 12, 6, 6);
	    sprite_player[4] = new Sprite(crash_image);

	    // Generate arrow images
	    arrowImageUpBlack = Image.createImage(7, 4);
	    // The arrow images are 7 x 4, a white triangle on the pale background; for the up arrow
	    // the rows widen through 1, 3, 5 and 7 pixels.
	    Graphics g = arrowImageUpBlack.getGraphics();
	    g.setColor(0xf7ffad);
	    g.fillRect(0, 0, 7, 4);
	    g.setColor(255, 255, 255);
	    for(int i = 0; i < 4; i++)
		g.drawLine(3 - i, i, 3 + i, i);

	    arrowImageDownBlack = Image.createImage(7, 4);
	    g = arrowImageDownBlack.getGraphics();
	    g.setColor(0xf7ffad);
	    g.fillRect(0, 0, 7, 4);
	    g.setColor(255, 255, 255);
	    // Row i spans i..6-i, so the widths run 7, 5, 3, 1 and the arrow points down.
	    for(int i = 0; i < 4; i++)
		g.drawLine(i, i, 6 - i, i);

	    // The grey variants copy the solid arrow and draw background-coloured lines across it,
	    // breaking up the triangle for an arrow that cannot be used.
	    arrowImageUpGrey = Image.createImage(7, 4);
	    g = arrowImageUpGrey.getGraphics();
	    g.drawImage(arrowImageUpBlack, 0, 0, Graphics.LEFT | Graphics.TOP);
	    g.setColor(0xf7ffad);
	    for(int i = 0; i < 3; i++)
		g.drawLine(1 + i * 2, 3, 4 + i, i);

	    arrowImageDownGrey = Image.createImage(7, 4);
	    g = arrowImageDownGrey.getGraphics();
	    g.drawImage(arrowImageDownBlack, 0, 0, Graphics.LEFT | Graphics.TOP );
	    g.setColor(0xf7ffad);
	    for(int i = 0; i < 3; i++)
		g.drawLine(1 + i * 2, 0, 4 + i, 3 - i);
	}
	catch (Exception e)
	{
	}

	// paint checks screenType on every call, so this choice decides the first screen drawn.
	screenType = screen_splash;
	timer = new Timer();
    }

    /**
     * Fills the whole canvas in the dark blue used by text screens and leaves white and the small
     * font set for the caller's text.
     */
    private void clearScreen(Graphics g)
    {
	g.setColor(0, 89, 140);
	g.fillRect(0, 0, width, height);
	g.setColor(255, 255, 255);
	g.setFont(font);
    }

    /**
     * Draws the current screen. Several cases also change state: they schedule or cancel timer
     * tasks, reset the score or switch screenType, so painting a setup screen moves the game on.
     */
    public void paint(Graphics g)
    {
	switch (screenType)
	{
	    case screen_splash:
		break;
	    default:
		// Undoes any translation left on the Graphics, paints the background and banner in canvas
		// coordinates, then moves the origin by xoffset and yoffset so the cases below draw in the
		// 128-pixel play frame.
		g.translate(0 - g.getTranslateX(), 0 - g.getTranslateY());
		// Fill background, and draw banner centred at the top of the screen
		g.setColor(0, 82, 140);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.drawImage(banner, getWidth() / 2, 0, Graphics.TOP | Graphics.HCENTER);
		g.translate(xoffset, yoffset);
		break;
	}

	switch (screenType)
	{
	    case screen_splash:
		g.setColor(0, 0, 0);
		g.fillRect(0, 0, width, height);

		g.setColor(255, 255, 255);
		try 
		{
		    intro_image = Image.createImage("/ngame.png");
		}
		catch (Exception e)
		{
		}
		g.drawImage(intro_image, width/2, height/2, Graphics.VCENTER | Graphics.HCENTER);
		// SplashTimerTask fires once after 2000 ms; a key press on the splash cancels it.
		splashtimertask = new SplashTimerTask(this,1);
		timer.schedule(splashtimertask, 2000);
		
		break;
	    // A fresh course: the play frame is blacked out once, then the screen switches to
	    // screen_draw, which shows gameScreenImage.
	    case screen_play:
		g.setColor(0, 0, 0);
		g.fillRect(0, 0, gameWidth + pagemargin * 4, gameHeight + 16);
		screenType = screen_draw;

		break;
	    case screen_win:
		clearScreen(g);
		if ( CurrentCourse >= LAST_MAP)
		    g.drawString("Congratulations!", (gameWidth + pagemargin * 4) / 2, 0, Graphics.TOP | Graphics.HCENTER );
		else
		    g.drawString("Nice Work!", (gameWidth + pagemargin * 4) / 2, fontheight, Graphics.TOP | Graphics.HCENTER);
		// Time starts each course at 99, so 99 - Time is the number of seconds used.
		g.drawString("Time: " + (99 - Time), (gameWidth + pagemargin * 4) / 2, fontheight * 2, Graphics.TOP | Graphics.HCENTER);
		g.drawString("Score: " + Score, (gameWidth + pagemargin * 4) / 2, fontheight * 3, Graphics.TOP | Graphics.HCENTER);
		g.drawString("Time Bonus: " + time_bonus, (gameWidth + pagemargin * 4) / 2, fontheight * 4, Graphics.TOP | Graphics.HCENTER);

		// The follow-up line only appears once time_bonus has reached 0; its branches match the
		// choices keyPressed makes on LEFT_SOFTKEY in screen_win.
		if (time_bonus == 0)
		{
		    if ((CurrentCourse == LAST_MAP && Score<50000) || CurrentCourse > LAST_MAP)
		    {
			g.drawString("All courses", (gameWidth + pagemargin * 4) / 2, fontheight * 5, Graphics.TOP | Graphics.HCENTER);
			g.drawString("complete.", (gameWidth + pagemargin * 4) / 2, fontheight * 6, Graphics.TOP | Graphics.HCENTER);
		    }
		    else if ((CurrentCourse == LAST_MAP && Score>=50000))
		    {
			g.drawString("Move on to the", (gameWidth + pagemargin * 4) / 2, fontheight * 5, Graphics.TOP | Graphics.HCENTER);
			g.drawString("bonus course.", (gameWidth + pagemargin * 4) / 2, fontheight * 6, Graphics.TOP | Graphics.HCENTER);
		    }
		    else
		    {
			g.drawString("Move on to the", (gameWidth + pagemargin * 4) / 2, fontheight * 5, Graphics.TOP | Graphics.HCENTER);
			g.drawString("next course.", (gameWidth + pagemargin * 4) / 2, fontheight * 6, Graphics.TOP | Graphics.HCENTER);
		    }
		}

		g.setColor(255, 255, 255);
		g.drawString("CLOSE", 0, gameHeight + 16, Graphics.BOTTOM | Graphics.LEFT);

		break;
	    case screen_win_face:
		clearScreen(g);
		if (player_sex == sex_male)
		{
		    try
		    {
			intro_image = Image.createImage("/boy_win.png");
		    } catch (Exception e) {}
		    g.drawImage(intro_image, (gameWidth + pagemargin * 4) / 2, (gameHeight + 18) / 2, Graphics.VCENTER | Graphics.HCENTER);
		}
		else
		{
		    try
		    {
			intro_image = Image.createImage("/girl_win.png");
		    } catch (Exception e) {}
		    g.drawImage(intro_image, (gameWidth + pagemargin * 4) / 2, (gameHeight + 18) / 2, Graphics.VCENTER | Graphics.HCENTER);
		}
		g.setColor(255, 255, 255);
		g.drawString("CLOSE", 0, gameHeight + 16, Graphics.BOTTOM | Graphics.LEFT);

		break;
	    case screen_lose_face:
		clearScreen(g);
		if (player_sex == sex_male)
		{
		    try
		    {
			intro_image = Image.createImage("/boy_lose.png");
		    } catch (Exception e) {}
		    g.drawImage(intro_image, (gameWidth + pagemargin * 4) / 2, (gameHeight + 18) / 2, Graphics.VCENTER | Graphics.HCENTER);
		}
		else
		{
		    try
		    {
			intro_image = Image.createImage("/girl_lose.png");
		    } catch (Exception e) {}
		    g.drawImage(intro_image, (gameWidth + pagemargin * 4) / 2, (gameHeight + 18) / 2, Graphics.VCENTER | Graphics.HCENTER);
		}
		g.setColor(255, 255, 255);
		g.drawString("CLOSE", 0, gameHeight + 16, Graphics.BOTTOM | Graphics.LEFT);

		break;
	    case screen_lose:
		clearScreen(g);
		g.drawString("Game Over", (gameWidth + pagemargin * 4) / 2, 0,  Graphics.TOP | Graphics.HCENTER);
		g.drawString("Time: " + (99 - Time), (gameWidth + pagemargin * 4) / 2, fontheight, Graphics.TOP | Graphics.HCENTER);
		g.drawString("Score: " + Score, (gameWidth + pagemargin * 4) / 2, fontheight * 2, Graphics.TOP | Graphics.HCENTER);
		g.drawString("Time Bonus: " + time_bonus, (gameWidth + pagemargin * 4) / 2, fontheight * 3, Graphics.TOP | Graphics.HCENTER);
		g.setColor(255, 255, 255);
		g.drawString("CLOSE", 0, gameHeight + 16, Graphics.BOTTOM | Graphics.LEFT);

		break;
	    case screen_rules:
		clearScreen(g);

		// Render the rules text
		try {
		    // Line k of the rules is ruleString from ruleBreaks[k-1] up to one character before
		    // ruleBreaks[k], which drops the '~' or space at the break; lines menuItem through
		    // menuItem + menuLines - 1 are shown.
		    for(int i = 0; i < menuLines; i++)
			g.drawString(ruleString.substring(ruleBreaks[menuItem + i - 1], ruleBreaks[menuItem + i] - 1), pagemargin, menuGraphicHeight + i * fontheight, Graphics.TOP | Graphics.LEFT);

		    // The scroll bar and arrows show only when some line is out of view, either above or
		    // below.
		    if(menuItem > 1 || menuItem + menuLines <= menuLength)
		    {
			// Thumb offset and height scale with a track of arrowsHeight - 14 pixels: with
			// fontheight 12 and menuLines 7 the track is 70, so for menuLength 20 and menuItem 5
			// the thumb starts 4 * 70 / 20 = 14 pixels down and is 7 * 70 / 20 = 24 pixels long.
			int arrowsHeight = menuLines * fontheight;
			g.drawRect(gameWidth + pagemargin * 4 - pagemargin - 7, menuGraphicHeight + pagemargin + 5, 6, arrowsHeight - 11);
			if(menuLines >= menuLength)
				// Full length bar
			    g.fillRect(gameWidth + pagemargin * 4 - pagemargin - 5, menuGraphicHeight + pagemargin + 7, 3, arrowsHeight - 14);
			else // Bar sized and placed by the visible part
			    g.fillRect(gameWidth + pagemargin * 4 - pagemargin - 5, menuGraphicHeight + pagemargin + 7 + ((menuItem - 1) * (arrowsHeight - 14)) / menuLength, 3, (menuLines * (arrowsHeight - 14)) / menuLength);

			// Draw the arrows
			if(menuItem == 1)
			    g.drawImage(arrowImageUpGrey, gameWidth + pagemargin * 4 - pagemargin, menuGraphicHeight + pagemargin , Graphics.TOP | Graphics.RIGHT);
			else
			    g.drawImage(arrowImageUpBlack, gameWidth + pagemargin * 4 - pagemargin, menuGraphicHeight + pagemargin, Graphics.TOP | Graphics.RIGHT);

			// The down arrow greys out once the last line, menuLength, is visible.
			if(menuItem + menuLines > menuLength)
			    g.drawImage(arrowImageDownGrey, gameWidth + pagemargin * 4 - pagemargin, menuGraphicHeight + pagemargin + arrowsHeight, Graphics.BOTTOM | Graphics.RIGHT);
			else
			    g.drawImage(arrowImageDownBlack, gameWidth + pagemargin * 4 - pagemargin, menuGraphicHeight + pagemargin + arrowsHeight, Graphics.BOTTOM | Graphics.RIGHT);
		    }
		}
		catch(Exception e) // Trap bounds check exceptions
		{
		    System.out.println("menuLines: " + menuLines + " menuItem: " + menuItem + " EX: " + e);
		}
		break;
	    // Shows the first countdown frame and starts a CountdownTimerTask at one-second intervals;
	    // updateCountdown loads the later frames and starts the course after frame 4.
	    case screen_countdown_start:
		try 
		{
		    intro_image = Image.createImage("/countdown1.png");
		}
		catch (Exception e) {}
		g.drawImage(intro_image, (gameWidth + pagemargin * 4) / 2, (gameHeight + 18) / 2, Graphics.VCENTER | Graphics.HCENTER);
		countdowntimertask = new CountdownTimerTask(this);
		timer.scheduleAtFixedRate(countdowntimertask, 1000,1000);
		screenType = screen_countdown;
		break;
	    // Draws the frame loaded by updateCountdown, then drops the reference to it.
	    case screen_countdown:
		g.drawImage(intro_image, (gameWidth + pagemargin * 4) / 2, (gameHeight + 18) / 2, Graphics.VCENTER | Graphics.HCENTER);
		intro_image = null;
		break;
	    // Cancels the splash task, shows the current intro frame and starts an IntroTimerTask
	    // every 200 ms; updateIntro advances current_frame.
	    case screen_intro_start:
		splashtimertask.cancel();
		g.fillRect(0, 0, gameWidth + pagemargin * 4, gameHeight + 16);
		try 
		{
		    intro_image = Image.createImage("/" + current_frame +".png");
		}
		catch (Exception e) {}
		g.drawImage(intro_image, (gameWidth + pagemargin * 4) / 2, (gameHeight + 18) / 2, Graphics.VCENTER | Graphics.HCENTER);
		introtimertask = new IntroTimerTask(this);
		timer.schedule(introtimertask, 200,200);
		screenType = screen_intro;
		break;
	    case screen_intro:
		try {intro_image = Image.createImage("/" + current_frame + ".png");}catch (Exception e) {}
		g.drawImage(intro_image, (gameWidth + pagemargin * 4) / 2, (gameHeight + 18) / 2, Graphics.VCENTER | Graphics.HCENTER);
		break;
	    // The course image is drawn whole; the strip beneath it shows the score on the left, the
	    // time in the middle and the OPTION soft-key label on the right.
	    case screen_draw:
		g.setFont(font);
		g.drawImage(gameScreenImage, (gameWidth + pagemargin * 4) / 2, (gameHeight + 16) / 2, Graphics.VCENTER | Graphics.HCENTER);

		g.setColor(0, 82, 140);
		g.fillRect(0, gameHeight + 16, gameWidth + pagemargin * 4, fontheight);
		g.setColor(255, 255, 255);
		g.drawString("" + Score, (0) , gameHeight + 16, Graphics.TOP | Graphics.LEFT);
		g.drawString("" + Time, (gameWidth + pagemargin * 4)/2, gameHeight + 16, Graphics.TOP | Graphics.HCENTER);
		if (show_option)
		{
		    g.setColor(255, 255, 255);
		    g.drawString("OPTION", (gameWidth + pagemargin * 4) , gameHeight + 16, Graphics.TOP | Graphics.RIGHT);
		}

		break;
	    // Every paint of the menu cancels the splash and intro tasks, folds the last score into
	    // hiscore and resets Score and CurrentCourse, so Play always begins at course 1.
	    case screen_menu: 
		splashtimertask.cancel();
		introtimertask.cancel();
		if (Score > hiscore)
		    hiscore = Score;
		Score = 0;
		CurrentCourse = 0;
		clearScreen(g);

		ingame = false;
		g.drawString("Play", (gameWidth + pagemargin * 4) / 2, fontheight + pagemargin * 2, Graphics.TOP | Graphics.HCENTER );
		g.drawString("Help", (gameWidth + pagemargin * 4) / 2, 2 * fontheight + pagemargin * 2, Graphics.TOP | Graphics.HCENTER);
		g.drawString("Options", (gameWidth + pagemargin * 4) / 2, 3 * fontheight + pagemargin * 2, Graphics.TOP | Graphics.HCENTER);
		g.drawString("Exit Game", (gameWidth + pagemargin * 4) / 2, 4 * fontheight + pagemargin * 2, Graphics.TOP | Graphics.HCENTER);
		g.drawString("Hi-Score: " + hiscore, (gameWidth + pagemargin * 4) / 2, 5 * fontheight + pagemargin * 2, Graphics.TOP | Graphics.HCENTER);
		// Highlight box for menuSelect: item k is drawn at y = k * fontheight + 4 and the box at k
		// * fontheight + 2, so the box frames the item.
		g.drawRoundRect(8, menuSelect*fontheight+pagemargin, gameWidth-pagemargin*4, fontheight, 4, 4);

		break;
	    case screen_option:
		clearScreen(g);
		g.drawString("OPTIONS", (gameWidth + pagemargin * 4) / 2, pagemargin, Graphics.TOP | Graphics.HCENTER );
		if (game_sound)
		    g.drawString("Sound: on", (gameWidth + pagemargin * 4) / 2, fontheight + pagemargin * 3, Graphics.TOP | Graphics.HCENTER);
		else
		    g.drawString("Sound: off", (gameWidth + pagemargin * 4) / 2, fontheight + pagemargin * 3, Graphics.TOP | Graphics.HCENTER);

		g.setColor(255, 255, 255);
		g.drawString("CLOSE", 0, gameHeight + 16, Graphics.BOTTOM | Graphics.LEFT);
		// Options has one item and menuSelect is set to 1 on entry, so the box stays on row 1.
		g.drawRoundRect(8, menuSelect*fontheight+pagemargin*2, gameWidth-pagemargin*4, fontheight, 4, 4);    

		break;
	    case screen_ingameoption:
		clearScreen(g);
		g.drawString("OPTIONS", (gameWidth + pagemargin * 4) / 2, pagemargin, Graphics.TOP | Graphics.HCENTER );
		g.drawString("Game Options", (gameWidth + pagemargin * 4) / 2, fontheight + pagemargin * 3, Graphics.TOP | Graphics.HCENTER );
		g.drawString("Main Menu", (gameWidth + pagemargin * 4) / 2, fontheight * 2 + pagemargin * 3, Graphics.TOP | Graphics.HCENTER );
		g.drawString("Exit Game", (gameWidth + pagemargin * 4) / 2, fontheight * 3 + pagemargin * 3, Graphics.TOP | Graphics.HCENTER );
		g.setColor(255, 255, 255);
		g.drawString("CLOSE", 0, gameHeight + 16, Graphics.BOTTOM | Graphics.LEFT);
		g.drawRoundRect(8, menuSelect*fontheight+pagemargin*2, gameWidth-pagemargin*4, fontheight, 4, 4);    

		break;
	    case screen_credits:
		clearScreen(g);
		g.drawString("SnowPro v1.0", (gameWidth + pagemargin * 4) / 2, 0, Graphics.TOP | Graphics.HCENTER);
		g.drawString("(c) Example Games", (gameWidth + pagemargin * 4) / 2, fontheight, Graphics.TOP | Graphics.HCENTER);
		g.drawString("2002", (gameWidth + pagemargin * 4) / 2, fontheight * 2, Graphics.TOP | Graphics.HCENTER);

		g.setColor(255, 255, 255);
		g.drawString("CLOSE", 0, gameHeight + 16, Graphics.BOTTOM | Graphics.LEFT);

		break;
	    // Rider select: the left soft key picks one rider and the right the other, as handled in
	    // keyPressed.
	    case screen_select:
		clearScreen(g);
		try 
		{
		    intro_image = Image.createImage("/mf_face.png");
		}
		catch (Exception e) {}
		g.drawImage(intro_image, (gameWidth + pagemargin * 4) / 2, (gameHeight + 18) / 2, Graphics.VCENTER | Graphics.HCENTER);
		g.setColor(255, 255, 255);
		g.drawString("Matty", 0, gameHeight + 16 - fontheight, Graphics.TOP | Graphics.LEFT );
		g.drawString("Kaye", (gameWidth + pagemargin * 4) , gameHeight + 16 - fontheight, Graphics.TOP | Graphics.RIGHT);

		break;
	}
    }

    /**
     * Creates the sprite for queue slot sprite_count with its collision box and behaviour code; it
     * neither adds it to spriteManager nor advances sprite_count, which addSprites does after
     * placing it.
     */
    private void addSpriteToQue(Image image, int xpos, int ypos, int xsize, int ysize, int type)
    {
	sprite_container[sprite_count] = new Sprite(image);
	sprite_container[sprite_count].setCollisionRectangle(xpos, ypos, xsize, ysize);
	sprite_ref[sprite_count] = type;
    }

    /**
     * Appends six finish-line sprites side by side (6 x 20 = 120 pixels, the full width) with
     * behaviour code 100, each placed, made visible and counted; when end is true they go at the
     * bottom edge, otherwise at the row's offset from RowCount.
     */
    private void addFinishLine(int row, boolean end)
    {
	try
	{
	    if (end)
		drawy = gameHeight-Moved ;
	    else
		drawy = (row - RowCount) * cellSize - Moved;
	    for (int n = 0; n < 6; n++)
	    {
		drawx = n * cellSize;
		sprite_container[sprite_count] = new Sprite(finish_image);
		sprite_ref[sprite_count] = 100;
		spriteManager.addObject(sprite_container[sprite_count]);
		sprite_container[sprite_count].setPosition(drawx,drawy);
		sprite_container[sprite_count].setVisible(true);
		sprite_count++;
	    }
	}
	catch (Exception e)
	{
	}
    }

    /**
     * Fills the view with numRows rows from course_file, six bytes per row, starting at row
     * RowCount; each sprite lands at (column * 20, (row - RowCount) * 20 - Moved), so with Moved 0
     * the rows sit at y 0, 20, 40 and 60.
     */
    public void loadNewScreen()
    {
	rollback_count = 0;
	last_rows_count = 0;
	if (course_file!=null) 
	{
	    for (int m = RowCount; m < RowCount+numRows; m++) 
	    {
		for (int n = 0; n < 6; n++) 
		{
		    if (load_new) 
		    {
			try 
			{
			    byte_count++;
			    buffer = course_file.read();
			    // Bytes 10 and 13 separate rows in the file and are skipped, but they are still
			    // counted in byte_count so reset positions stay aligned.
			    while ( buffer == 10 || buffer == 13)
			    {
				byte_count++;
				buffer = course_file.read();
			    }
			} 
			catch (Exception e) 
			{
			}
			// End of stream before a finish byte stops the run as completed.
			if (buffer == -1) 
			{
			    moving = false;
			    scrolltimertask.cancel();
			    finished = 1;
			}
			else if (buffer == 120) 
			{
			    addFinishLine(m, true);
			    n = 7;
			    m = 7;
			    load_new = false;
			}
			else if (buffer!=48) 
			{
			    addSprites(m,n,false,buffer);
			}
		    }
		}
	    }// for

	}//if
    }

    /**
     * Maps one course byte to a sprite at the given cell; end puts it at y = 80 - Moved for rows
     * appended while scrolling. Each image case sets the collision box and behaviour code, and
     * unlisted bytes add nothing.
     */
    private void addSprites(int row, int column, boolean end, int type)
    {
	boolean quit;
	quit = false;
	drawx = column * cellSize;
	if (end)
	    drawy = gameHeight - Moved;
	else
	    drawy = (row - RowCount) * cellSize - Moved;
	switch (type)
	{
	    case 49: addSpriteToQue(tree_image, 4, 10, 12, 10, 1); break;
	    // Same tree shifted half a cell right, so it straddles two columns.
	    case 50: drawx = drawx + 10;  addSpriteToQue(tree_image, 4, 10, 12, 10, 1);break;
	    case 51: addSpriteToQue(flag_image, 2, 6, 38, 2, 2); break;
	    case 52: addSpriteToQue(start_image, 0, 0, 0, 0, 0); break;
	    case 53: addSpriteToQue(clock_image, 2, 2, 6, 6, 4);  break;
	    case 54: addSpriteToQue(log_image, 0, 6, 40, 6, 1); break;
	    case 55: addSpriteToQue(chalet_image, 0, 4, 40, 12, 3); break;
	    case 56: addSpriteToQue(crowdl1_image, 0, 6, 38, 12, 3); break;
	    case 57: addSpriteToQue(crowdr1_image, 4, 6, 38, 12, 3); break;
	    // Start marker: moves the player to this column only when the byte is on the top visible
	    // row; no sprite is added.
	    case 114: if ((row - RowCount) == 0) PlayerX = column * cellSize; quit = true; break;//start
	    default:
		quit = true;
		break;
	}
	try 
	{
	    // Only a sprite queued by a case above is registered, placed and counted.
	    if (quit)
	    {
	    }
	    else 
	    {
		spriteManager.addObject(sprite_container[sprite_count]);
		sprite_container[sprite_count].setPosition(drawx,drawy);
		sprite_container[sprite_count].setVisible(true);
		sprite_count++;
	    };
	}	catch (Exception e) {}
    }

    /**
     * Resets all course state, opens the course resource, empties the sprite queue, loads the
     * first screen, puts the straight player sprite back and starts a ScrollTimerTask at 100 ms
     * intervals. The player starts stopped until a key sets moving.
     */
    private void startCourse(int d_map)
    {
	System.gc();
	realRow = 0;
	screenType = screen_play;
	reset_byte_count = 0;
	spriteManager.setBackGround(230,250,255);
	Moved = 0;
	RowCount = 1;
	LastRowCount = -1;
	MapOffset = 0;
	MoveSpeed = 0;
	PlayerX = (gameWidth/2) - 10;
	PlayerY = 2;
	Time = 99;
	CurrentDirection = 2;
	LastDirection = -1;
	GateMultiplier = 0;
	CurrentCourse = d_map;

	reset_byte_count = 0;
	byte_count = 0;
	try 
	{
	    // Course N is read from the resource map + N + .txt, resolved relative to this class.
	    course_loader = this.getClass().getResourceAsStream("map"+CurrentCourse+".txt");
	    course_file = new DataInputStream(course_loader); 
	}
	catch (Exception e) {};

	offset = 0;

	ingame = true;
	moving = false;
	load_new = true;
	hold_game = false;
	pause_game = false;
	finished = 0;

	temp_counter = 0;
	// Clears queue entries from slot 0 upward until sprite_count reaches 0, removing each one from
	// spriteManager.
	while (sprite_count>0) 
	{
	    sprite_container[temp_counter].setVisible(false);
	    spriteManager.deleteObject(sprite_container[temp_counter]);
	    sprite_ref[temp_counter] = 0;
	    sprite_container[temp_counter] = null;
	    sprite_count--;
	    temp_counter++;
	}
	// All four player sprites are removed because any of them may still be registered from the
	// last run.
	sprite_player[1].setVisible(false);
	spriteManager.deleteObject(sprite_player[1]);
	sprite_player[2].setVisible(false);
	spriteManager.deleteObject(sprite_player[2]);
	sprite_player[3].setVisible(false);
	spriteManager.deleteObject(sprite_player[3]);
	sprite_player[4].setVisible(false);
	spriteManager.deleteObject(sprite_player[4]);
	// Rows are loaded before the player sprite is placed so that a start-marker byte can set
	// PlayerX first.
	loadNewScreen();
	spriteManager.addObject(sprite_player[CurrentDirection]);
	sprite_player[CurrentDirection].setPosition(PlayerX,PlayerY);
	sprite_player[CurrentDirection].setVisible(true);
	LastDirection = CurrentDirection;

	// Each course gets a new ScrollTimerTask because a cancelled TimerTask cannot be scheduled
	// again.
	scrolltimertask = new ScrollTimerTask(this);
	timer.scheduleAtFixedRate(scrolltimertask, 100, 100);
    }

    /**
     * Resumes after a crash. It resets direction, position and multiplier but keeps Score and
     * Time, clears all sprites, reopens the course file and skips reset_byte_count bytes so
     * reading restarts at realRow, then reloads the view.
     */
    public void restartCourse()
    {
	System.gc();

	hold_game = false;
	temp_counter = 0;
	GateMultiplier = 0;
	CurrentDirection = 2;
	MapOffset = 0;
	// realRow is updated every fourth row in updateCourse, so after a crash at row 14 the run
	// resumes from row 12.
	RowCount = realRow;
	LastRowCount = -1;
	PlayerX = (gameWidth/2) - 10;
	PlayerY = 2;
	LastDirection = 4;

	while (sprite_count>0) 
	{
	    sprite_container[temp_counter].setVisible(false);
	    spriteManager.deleteObject(sprite_container[temp_counter]);
	    sprite_ref[temp_counter] = 0;
	    sprite_container[temp_counter] = null;
	    sprite_count--;
	    temp_counter++;
	}
	sprite_player[1].setVisible(false);
	spriteManager.deleteObject(sprite_player[1]);
	sprite_player[2].setVisible(false);
	spriteManager.deleteObject(sprite_player[2]);
	sprite_player[3].setVisible(false);
	spriteManager.deleteObject(sprite_player[3]);
	sprite_player[4].setVisible(false);
	spriteManager.deleteObject(sprite_player[4]);

	try 
	{
	    course_file.close();
	    // byte_count is set back to the reopened position so later restart marks are computed from
	    // the same base.
	    byte_count = reset_byte_count;
	    course_loader = this.getClass().getResourceAsStream("map"+CurrentCourse+".txt");
	    course_file = new DataInputStream(course_loader);
	    course_file.skip(reset_byte_count);
	}
	catch (Exception e) {};

	loadNewScreen();
	spriteManager.addObject(sprite_player[CurrentDirection]);
	sprite_player[CurrentDirection].setPosition(PlayerX, PlayerY);
	sprite_player[CurrentDirection].setVisible(true);


    }

    /**
     * Routes a key to the current screen's handler, which mostly changes screenType or menu state;
     * afterwards it repaints unless the race view is showing.
     */
    protected void keyPressed(int keyCode)
    {
	if(keyCode == -6)
	keyCode = LEFT_SOFTKEY;
	else if(keyCode == -7)
	keyCode = RIGHT_SOFTKEY;

	switch (screenType)
	{
	    case screen_menu:
		// UP and DOWN wrap around the four menu items.
		if( getGameAction(keyCode) == Canvas.UP)
		    if(menuSelect == 1)
			menuSelect = 4;
		    else
			menuSelect--;
		else if(getGameAction(keyCode) == Canvas.DOWN)
		    if(menuSelect == 4)
			menuSelect = 1;
		    else
			menuSelect++;
		else if(getGameAction(keyCode) == Canvas.FIRE)
		    switch(menuSelect)
		    {
			case 1: // Play
			    menuSelect = 1;
			    screenType = screen_select;
			    break;
			case 2: // Help
			    menuSelect = 1;
			    screenType = screen_rules;
			    // ruleBreaks starts as {0}; computing the breaks replaces it with at least two
			    // entries, so this block runs only on the first visit.
			    if(ruleBreaks.length == 1) // Havn't calculated line breaks before
			    {
				Vector ruleBreakVector = new Vector();
				int pos = 0;
				int breakPos = 0;
				int length = ruleString.length();
				// Each pass records a line start at pos, then adds character widths until the line
				// reaches 119 pixels (128 minus 9 kept for the scroll bar), the text ends or a '~'
				// paragraph mark is met.
				while(pos < length)
				{
				    ruleBreakVector.addElement(new Integer(pos));
				    int stringLineWidth = 0; // Current line width
				    while(stringLineWidth < gameWidth + pagemargin * 4 - 9 && pos < length && ruleString.charAt(pos) != '~')
					stringLineWidth += font.charWidth(ruleString.charAt(pos++));

				    // An overlong line steps back off the character that overflowed and searches
				    // back for a space; if one is found the next line starts just after it,
				    // otherwise the line is cut mid-word.
				    if(stringLineWidth >= gameWidth + pagemargin * 4 - 9) 
				    { // Line too long, cut on word boundary
					pos--;
					int spacePos = pos;
					while(spacePos > breakPos && ruleString.charAt(spacePos) != ' ')
					    spacePos--;

					if(spacePos > breakPos)
					    pos = spacePos + 1; // Cut at word
				    }
				    else
					pos++; // Skip the '~' separator
				};
				// The final entry closes the last line, which is why menuLength is the entry count
				// minus one.
				ruleBreakVector.addElement(new Integer(pos));
				ruleBreaks = new int[ruleBreakVector.size()];
				for(int i = ruleBreakVector.size() - 1; i >= 0; i--)
				    ruleBreaks[i] = ((Integer)ruleBreakVector.elementAt(i)).intValue();
			    }
			    menuItem = 1;

			    menuGraphicHeight = 0;

			    menuLength = ruleBreaks.length - 1;
			    // Counts the lines that fit in the 96-pixel frame below menuGraphicHeight, less a
			    // margin: with a 12-pixel font, (96 - 0 - 2) / 12 = 7, capped at menuLength.
			    menuLines = Math.min((gameHeight + 16 - menuGraphicHeight - pagemargin) / fontheight, menuLength);
			    break;

		    case 3: // Options
			menuSelect = 1;
			screenType = screen_option;
			break;
		    case 4: // Exit Game
			menuSelect = 1;
			screenType = screen_credits;
			break;
		} break;
	    case screen_ingameoption:
		if( getGameAction(keyCode) == Canvas.UP) 
		    if(menuSelect == 1)
			menuSelect = 3;
		    else
			menuSelect--;
		else if(getGameAction(keyCode) == Canvas.DOWN)
		    if(menuSelect == 3)
			menuSelect = 1;
		    else
			menuSelect++;
		else if(keyCode == LEFT_SOFTKEY)
		{
		    menuSelect = 1;
		    pause_game = false;
		    screenType = screen_play;
		}
		else if(getGameAction(keyCode) == Canvas.FIRE)
		    switch(menuSelect)
		    {
			case 1: 
			    screenType = screen_option;
			    break;
			// Leaving the race stops scrolling and closes the course file before showing the menu;
			// the credits choice below does the same.
			case 2:
			    scrolltimertask.cancel();
			    try {course_file.close();} catch(Exception e) {};
			    screenType = screen_menu;
			    break;
			case 3: 
			    scrolltimertask.cancel();
			    try {course_file.close();} catch(Exception e) {};
			    screenType = screen_credits;
			    break;
		    }
		break;
	    case screen_option:
		// CLOSE returns to whichever menu led here, chosen by ingame.
		if (keyCode == LEFT_SOFTKEY)
		{
		    if (ingame)
		    {
			menuSelect = 1;
			screenType = screen_ingameoption;
		    }
		    else
		    {
			menuSelect = 1;
			screenType = screen_menu;
		    }
		}
		else if(getGameAction(keyCode) == Canvas.FIRE)
		{
		    game_sound = !game_sound;
		}
		break;
	    case screen_credits:
		// The credits screen doubles as the exit: CLOSE ends the MIDlet through destroyApp.
		if (keyCode == LEFT_SOFTKEY)
		    snowboarder.destroyApp(true);
		break;
	    // Any key skips the splash straight to the intro animation.
	    case screen_splash:
		splashtimertask.cancel();
		screenType = screen_intro_start;
		break;
	    case screen_intro:
		introtimertask.cancel();
		screenType = screen_menu;
		break;
	    case screen_draw:
		// In-race controls are ignored while hold_game is set after a crash.
		if (!hold_game)
		{
		    if (keyCode == getKeyCode(LEFT)) 
		    {
			if (moving)
			    CurrentDirection = 1;
		    }
		    else if (keyCode == getKeyCode(UP)) 
		    {
			moving = true;
			MoveSpeed = 2;
		    }
		    else if (keyCode == getKeyCode(DOWN)) 
		    {
			if (moving) 
			{
			    MoveSpeed = 5;
			} 
			else 
			{
			    moving = true;
			    MoveSpeed = 2;
			}
		    }
		    else if (keyCode == getKeyCode(RIGHT)) 
		    {
			if (moving)
			    CurrentDirection = 3;
		    }
		    else if (keyCode == RIGHT_SOFTKEY && !hold_game)
		    {
			pause_game = true;
			screenType = screen_ingameoption;
		    }
		}
		break;
	    // No input is taken while a course is being set up or the countdown runs.
	    case screen_play:
	    case screen_countdown_start:
	    case screen_countdown:
		break;
	    case screen_rules:
		// UP and DOWN scroll one line within the same limits the arrow logic in paint uses; any
		// other key leaves the rules.
		if(keyCode == getKeyCode(UP) || keyCode == getKeyCode(DOWN))
		{
		    if(keyCode == getKeyCode(UP) && menuItem > 1)
			menuItem--;
		    else if(keyCode == getKeyCode(DOWN) && menuItem + menuLines <= menuLength)
			menuItem++;
		}
		else // Any other key returns to the menu
		    screenType = screen_menu;
		break;
	    case screen_win:
		// After course LAST_MAP with under 50000 points, or after any later course, CLOSE returns
		// to the menu; otherwise the countdown leads to startCourse(CurrentCourse + 1).
		if (keyCode == LEFT_SOFTKEY) 
		{
		    if ((CurrentCourse == LAST_MAP && Score<50000)|| CurrentCourse>LAST_MAP)
			screenType = screen_menu;
		    else
		    {
			screenType= screen_countdown_start;
		    }
		}
		break;
	    case screen_win_face:
		screenType = screen_win;
		break;
	    case screen_lose_face:
		screenType = screen_lose;
		break;
	    case screen_lose:
		if (keyCode == LEFT_SOFTKEY)
		    screenType = screen_menu;
		break;
	    case screen_select:
		switch (keyCode)
		{
		    // Each soft key picks a rider and starts the first countdown.
		    case RIGHT_SOFTKEY:
			player_sex = sex_female;
			screenType= screen_countdown_start;
			break;

		    case LEFT_SOFTKEY:
			player_sex = sex_male;
			screenType= screen_countdown_start;
			break;
		}
		break;

	    default:
		    // Any key
		screenType = screen_menu;
		break;
	}

	// The race view is not repainted from here.
	if (screenType != screen_draw)
	    repaint();
    }

    /**
     * Releasing LEFT or RIGHT while moving straightens the board; LastDirection keeps the
     * direction held before the release.
     */
    protected void keyReleased(int keyCode)
    {
	if (screenType == screen_draw && !hold_game)
	{
	    LastDirection = CurrentDirection;
	    if ((keyCode == getKeyCode(LEFT) || keyCode == getKeyCode(RIGHT)) && moving) 
	    {
		CurrentDirection = 2;
	    }
	}
    }

    /**
     * Performs one scrolling step: advance the scroll and row count, steer, and move every sprite
     * up. On a new row it trims sprites off the top and reads the next row; then it swaps in the
     * player sprite, resolves collisions and either renders or ends the run.
     */
    public void updateCourse()	
    { 
	System.gc();
	temp_counter = 0;

	// At speed 5, Moved goes 5, 10, 15, 20; at 20 it wraps to 0 and RowCount advances, so one row
	// passes every four steps.
	Moved += MoveSpeed;

	if (Moved >= cellSize) 
	{
	    Moved -= cellSize;
	    RowCount++;
	    // Every fourth row becomes the crash restart point. byte_count here covers rows through
	    // RowCount + 3, so stepping back 4 x 7 = 28 bytes, at seven bytes per row, lands at the
	    // start of row RowCount.
	    if ((RowCount % 4) == 0)
	    {
		realRow = RowCount;
		reset_byte_count = byte_count - (numRows * 7);
	    }
	}

	// Steering moves by MoveSpeed and clamps to 0..100 (gameWidth - cellSize): from PlayerX 98 at
	// speed 5, steering right gives 100, not 103.
	if (CurrentDirection == 1) 
	{
	    if (PlayerX - MoveSpeed >= 0)
		PlayerX = PlayerX - MoveSpeed;
	    else
		PlayerX = PlayerX - PlayerX;
	}
	else if (CurrentDirection == 3) 
	{
	    if (PlayerX + MoveSpeed <= gameWidth - cellSize)
		PlayerX = PlayerX + MoveSpeed;
	    else
		PlayerX = PlayerX + (gameWidth - cellSize- PlayerX);
	}

	if (Time > 0) 
	{
	    // Shifts every live sprite up by MoveSpeed; the loop exits at sprite_count.
	    for (int n = 0; n < MAX_SPRITES; n ++) 
	    {
		if (n<sprite_count && sprite_count!=0) 
		{
		    drawx = sprite_container[n].getXPosition();
		    drawy = sprite_container[n].getYPosition()-MoveSpeed;
		    sprite_container[n].setPosition(drawx, drawy);
		    sprite_container[n].setVisible(true);
		} 
		else 
		    n = MAX_SPRITES; 
	    }

	    // Runs once per new row, since LastRowCount is updated right after the trim.
	    if (LastRowCount != RowCount) 
	    { 
		while (temp_counter < sprite_count && sprite_count>0) 
		{
		    // Drops the front sprite once it would be 20 pixels above the view, or 60 for code 3
		    // sprites; removing from the front works because the queue is in row order.
		    if (sprite_ref[0] != 3 && sprite_container[0].getYPosition() - MoveSpeed <= -20 || sprite_ref[0] == 3 && sprite_container[0].getYPosition()-MoveSpeed <= -60) 
		    {
			sprite_container[0].setVisible(false);
			spriteManager.deleteObject(sprite_container[0]);
			// A checkpoint still marked 2 here was never passed, because a hit sets its code to 0:
			// the multiplier resets and 3 seconds are lost.
			if (sprite_ref[0] == 2) 
			{
			    GateMultiplier = 0;
			    Time = Time - 3;
			}
			sprite_ref[0] = 0; 
			// Shifts the remaining entries down one slot and clears the tail.
			for (int n = 0; n < MAX_SPRITES; n ++) 
			{
			    if (n<sprite_count-1) 
			    {
				sprite_container[n] = sprite_container[n+1];
				sprite_ref[n] = sprite_ref[n+1];
			    }
			    else 
			    {
				sprite_ref[n] = 0;
				sprite_container[n] = null;
			    }
			}
			sprite_count--;
		    }
		    else
			temp_counter++;
		}

		LastRowCount = RowCount;
		// Reads one row as row RowCount + numRows and places it at y = 80 - Moved, just below the
		// rows already shown, so it scrolls into view.
		for (int n = 0; n < 6; n++) 
		{
		    if (load_new)
		    {
			try 
			{
			    byte_count++;
			    buffer = course_file.read();
			    while ( buffer == 10 || buffer == 13)
			    {
				byte_count++;
				buffer = course_file.read();
			    }
			}
			catch (Exception e) 
			{
			}

			// Finish byte: the finish line is queued and end_countdown starts at 6.
			if (buffer==120) 
			{
			    addFinishLine(RowCount+numRows, true);
			    n = 7;
			    load_new = false;
			    end_countdown = 6;
			}
			else if (buffer != 48) 
			{
			    addSprites(RowCount+numRows,n,true,buffer);
			}
		    }  // if (load_new)
		    else 
		    {
			end_countdown --;
			if (end_countdown==0) 
			{
			    moving = false;
			    scrolltimertask.cancel();
			    finished = 1;
			} else
			    n = 7;
		    }
		}
	    }
	    // The player sprite is re-registered on each step as the one for CurrentDirection, so a
	    // lean change shows at once.
	    if (!hold_game) 
	    {
		spriteManager.deleteObject(sprite_player[1]);
		spriteManager.deleteObject(sprite_player[2]);
		spriteManager.deleteObject(sprite_player[3]);
		spriteManager.deleteObject(sprite_player[4]);
		spriteManager.addObject(sprite_player[CurrentDirection]);
		sprite_player[CurrentDirection].setPosition(PlayerX, PlayerY);
		sprite_player[CurrentDirection].setVisible(true);
		LastDirection = CurrentDirection;
	    }

	    if (!hold_game) 
	    {
		for (int n=0;n<MAX_SPRITES;n++) 
		{
		    // Only sprites at y 60 or less, the last visible row, are tested; the first lower
		    // sprite ends the loop, since later queue entries are lower still.
		    if ( n<sprite_count && sprite_count != 0 && sprite_container[n].getYPosition() <= 60) 
		    {
			if (sprite_container[n].isCollidingWith(sprite_player[CurrentDirection])) 
			{
			    // Codes 1 and 3 crash: swap to the crash sprite, stop and freeze input with
			    // hold_game, zero speed and scroll, set load_new so rows can be read again after
			    // the restart, and play a 200 Hz tone.
			    if (sprite_ref[n] == 1 || sprite_ref[n] == 3)
			    {
				sprite_player[CurrentDirection].setVisible(false);
				spriteManager.deleteObject(sprite_player[CurrentDirection]);
				spriteManager.addObject(sprite_player[4]); 
				sprite_player[4].setPosition(PlayerX, PlayerY);
				sprite_player[4].setVisible(true);
				moving = false;
				hold_game = true;
				load_new = true;
				hold_count = 20;
				MoveSpeed = 0;
				Moved = 0;
				RowCrashed = RowCount;
				try 
				{
				    if(game_sound) {devicesound.init(200,100); devicesound.play(1);};
				} 
				catch (Exception e)
				{
				}
			    }
			    else if (sprite_ref[n] == 2) 
			    {
				// Consecutive checkpoints score 100, 200, 300 and so on; the code becomes 0 so the
				// gate neither scores twice nor costs time when it leaves the top.
				GateMultiplier++;
				Score = Score + (100*GateMultiplier);
				sprite_ref[n] = 0;
				try 
				{
				    if(game_sound) {devicesound.init(500,100); devicesound.play(1);};
				}
				catch (Exception e)
				{
				}


				repaint();
			    } 
			    else if (sprite_ref[n] == 4)
			    {

				// A clock is removed at once and adds 3 seconds, capped at 99; later entries shift
				// down over its slot.
				sprite_container[n].setVisible(false);
				spriteManager.deleteObject(sprite_container[n]);
				sprite_container[n] = null;
				Time = Math.min(99, Time+3);
				sprite_ref[n] = 0;
				for (int i=n;i<sprite_count-1;i++) 
				{
				    sprite_container[i] = sprite_container[i+1];
				    sprite_ref[i] = sprite_ref[i+1];
				}
				sprite_count--;
				try 
				{
				    if(game_sound) {devicesound.init(400,100); devicesound.play(1);};
				}
				catch (Exception e)
				{
				}

			    }
			}
		    }
		    else
			n = MAX_SPRITES;
		}
	    }
	} 
	else 
	{
	    // Time has run out: stop scrolling and mark the run lost.
	    moving = false;
	    scrolltimertask.cancel();
	    finished = 2;
	}

	// gameScreenImage is rendered only while racing; a finished run goes to EndGame instead.
	if (finished==0) 
	    spriteManager.paint(gameScreenImage, 0, 0);
	else if (finished==1)
	    EndGame(true);
	else
	    EndGame(false);

    }

    /**
     * current_frame climbs from 1 to 28, one frame per call; the next call cancels the intro task
     * and shows the menu.
     */
    public void updateIntro()
    {
	if (current_frame<=7) 
	    current_frame++;
	else if (current_frame<=27)
	    current_frame++;
	else
	{
	    introtimertask.cancel();
	    screenType = screen_menu;
	}
    }

    /**
     * Each call moves countdown_time through 2, 3 and 4 and loads the matching image; the call
     * after 4 cancels the task, resets the counter for the next course and starts course
     * CurrentCourse + 1.
     */
    public void updateCountdown()
    {
	if (countdown_time>=4)
	{
	    countdowntimertask.cancel();
	    countdown_time =1;
	    startCourse(CurrentCourse+1);
	}
	else
	{
	    countdown_time++;
	    try
	    {
		intro_image = Image.createImage("/countdown" + countdown_time + ".png"); 
	    } catch (Exception e) {}
	}
    }

    /**
     * Closes the course file. A win stores the remaining seconds as time_bonus and starts a
     * ScoreTimerTask after 1500 ms at 100 ms intervals before showing the win face screen; a loss
     * shows the lose face screen. Any key on a face screen moves on to the result text.
     */
    public void EndGame(boolean won)
    {
	try 
	{
	    course_file.close();
	}
	catch (Exception e) {};
	
	if (won)
	{
	    time_bonus = Time;
	    scoretimertask = new ScoreTimerTask(this);
	    timer.scheduleAtFixedRate(scoretimertask, 1500, 100);
	    screenType = screen_win_face;
	} 
	else
	    screenType = screen_lose_face;
	repaint();
    }
}
