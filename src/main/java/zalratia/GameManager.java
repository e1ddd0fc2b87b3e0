/*
 * Runs the game on a MIDP Canvas: it owns the two offscreen frame buffers, the polled key state,
 * the map, the character lists and one blocking loop per level. Each loop repeats the same cycle
 * every 100 ms through Sync: check pause, read keys into moveCommand, run story triggers, update
 * yuki and the enemies, then call updateGameCanvas, which either redraws the whole back buffer or
 * scrolls it and repaints. Scrolling copies the shown image into the other buffer shifted by one
 * step and redraws only the two uncovered border strips, while paint lays characters, effects and
 * the interface over the copy. keyPressed and keyReleased only set flags in KeyStatePos and
 * KeyStateNeg, which the loops read and clear. Levels chain by nesting: an exit destroys the map,
 * calls loadEnemies and initGame for the next level and calls its play method, and toMainMenu, set
 * by theEnd or the menu, makes every loop return in turn.
 */
package zalratia;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

// GAME_MODE GLOBALS
public class GameManager extends Canvas {
	
	// main game
	public final ZalraTia midlet; 
	/**
	 * Map of the current level; each initGame branch and restorePreviousLevel build a new one and
	 * destroyLevel sets it to null, so it must be rebuilt before any draw or scroll call.
	 */
	public ScrollingBackground background;
	/**
	 * Level index 0 to 5, in the order of the maps initGame loads (bosco, town, boscastello,
	 * dungeon, midoricastle, umecastle); it also selects the propertyMaps layer and the level
	 * branches in loadEnemies, injureAllVisibleEnemies and drawBatteryAndField.
	 */
	public int currentLevel;
	volatile Thread animationThread;
	
 // Virtual Screen
	public int anchor;
	// upper left corner of visible window
	public int left=0;
	/**
	 * left and top are the world-pixel position of the screen's upper left corner;
	 * setVisibleWindow centres them on a cell and scrollMyCanvas moves them by one view step per
	 * frame.
	 */
	public int top=0;
	// scrolling speeds (pixels per frame)
	int viewStepX;
	/**
	 * viewStepX and viewStepY are both the scroll amount per frame and the width and height of the
	 * border strips drawNewStrip redraws, so the shifted copy and the new strips meet exactly.
	 */
	int viewStepY;
	/**
	 * Multiplier applied to the map factors in setBaseViewSteps and setFastViewSteps: with a
	 * yFactor of 1 and an xFactor of 2, viewStepX becomes 2 and viewStepY becomes 4.
	 */
	public final static int SPEEDBASE_FACTOR=2;
	public final static int SPEEDUP_FACTOR=2;
	private long firstRepeatedTime;
	private long speedUpDelay=1000;
	private boolean speedUp=false;
	private boolean changeViewSteps=false;
	// offscreen image
	public Image myCanvas[];
	/**
	 * myCanvas holds two full-screen images created in InitScreen and gg their Graphics;
	 * currentActiveCanvas, 0 or 1, picks the one paint shows and drawOnCurrentBackBuffer draws
	 * into.
	 */
	public Graphics gg[];
	public int currentActiveCanvas;
	/**
	 * Modes switched in paint: mode 0 copies the back buffer only when a frame is ready,
	 * playingMode adds the live overlays, pauseMode draws only the pause screen.
	 */
	public final static int stefanoMode=0;
	public final static int playingMode=1;
	final static int pauseMode=2;
	/**
	 * Mode to return to after a pause; activatePause stores it only when the game is not already
	 * paused.
	 */
	int prevGameMode;
	public int gameMode=stefanoMode;
	/**
	 * When true, the next updateGameCanvas redraws the whole back buffer, skips movement for that
	 * frame and clears the flag.
	 */
	public boolean drawAll=true;
	 
	// Application Data 
	long CompTime,StartTime;
	/**
	 * CompTime, declared just above, is the time budget Sync carries between frames; StartTime is
	 * stamped at the top of each loop iteration and compared by the timed checks; SyncStartTime
	 * marks the end of the last Sync.
	 */
	long SyncStartTime;
	long resurrectDelay=3000;
	long lastResurrect=0;
	/**
	 * Screen rectangle for partial redraws: helpers that redraw a small area set it, call
	 * drawOnCurrentBackBuffer, then set it back to the full screen.
	 */
	public int currentViewLeft,currentViewTop,currentViewRight,currentViewBottom;
	public boolean isScrolling=false;
	
	// Input Data
	private static final int NO_KEY=-2500;
	private static final int GAME_RECORD_DIM=2048;
	private int gameRecordID;
	private String recordStoreName="Partitina";
	/**
	 * Holds the game action UP, DOWN, LEFT or RIGHT, and NO_KEY when idle.
	 */
	private int moveCommand=NO_KEY;
	
	// directions
	public final static int NORTH=0;
	/**
	 * Map directions, NORTH being 0, used for scrolling, walking and facing; each one moves the
	 * view diagonally on screen, as scrollMyCanvas shows.
	 */
	public final static int WEST=1;
	public final static int SOUTH=2;
	public final static int EAST=3;
	public boolean quick=false;
	
	// enemies
	public int MAX_NUM_ENEMIES=4;
	/**
	 * One flag per enemy slot, parallel to enemies and sized from MAX_NUM_ENEMIES (4): only
	 * flagged slots are updated, hit, starred and put into the dwarfs list.
	 */
	public boolean[] assignedEnemy=new boolean[MAX_NUM_ENEMIES];
	/**
	 * Reusable enemy objects; loadEnemies replaces all of them and tryEnemyAssignment re-types a
	 * free one from a spawn cell.
	 */
	public Dwarf[] enemies=new Dwarf[MAX_NUM_ENEMIES];
	// survivors
	public Dwarf wormy=null;
	/**
	 * wormy and thief, like midoriBall and umeboshi, are story characters: isAnEnemy excludes them
	 * and createDwarfVector adds each one that is not null.
	 */
	public Dwarf thief=null;
	// dwarfs
	public int numDwarfs;
	public final static int MAX_NUM_DWARFS=100;
	/**
	 * Draw list with yuki at index 0 after createDwarfVector; numDwarfs counts the filled entries
	 * and addDwarf ignores additions beyond MAX_NUM_DWARFS.
	 */
	public Dwarf[] dwarfs=new Dwarf[MAX_NUM_DWARFS];
	public boolean[] dwarfDrawn;
	/**
	 * Number of leading dwarfs entries that drawCharacters and drawEmissions handle;
	 * sortVisibleDwarfs sets it to numDwarfs, while addDwarf and removeDwarf reset it to 0 until
	 * the next sort.
	 */
	private int numVisibleDwarf=0;
	
	// fighting 
	public boolean fightingWithMonster=false;
	
	// dialogs
	private String[] dialogStrings=new String[100];
	private int maxLineDialog;
	int dialogFirstLine=-5;
	int dialogYScroll=0;
	int dialogYOffset=getHeight()-76;  
	int dialogiLin=0;
	
	// typing strings
	public boolean typingStygia=false;
	public boolean typingDungeon=false;
	public boolean witchTalked=false;
	public boolean witchTalking=false;
	public boolean toMainMenu=false;
	
	// writing 
	
	public final static int WRITING_LETTERS=0;
	public final static int WRITING_NUMBERS=1;
	
	/**
	 * Selects how readVirtualCellKeys turns a key into text: WRITING_LETTERS cycles through
	 * keyLetters, WRITING_NUMBERS appends from keyNumbers.
	 */
	public int writingMode=WRITING_LETTERS;
	/**
	 * startWritingTime is the time of the last letter key, or -1 when the next press must start a
	 * new character; startWritingDelay is the 500 ms window for repeat presses.
	 */
	public long startWritingTime=-1;
	public long startWritingDelay=500;
	/**
	 * Index of the key group last pressed, which is its position in keyMap;
	 * previousSelectedLetterGroup tells a repeat press from a new key and currentSelectedLetter is
	 * the choice inside the group.
	 */
	public int currentSelectedLetterGroup=0;
	public int previousSelectedLetterGroup=-1;
	public int currentSelectedLetter=0;
	
	public int keyLetterOffset=2;
	
	/**
	 * Letter groups indexed by position in keyMap: key '1' at index 0 gives only "1", key '2' at
	 * index 1 cycles a, b, c, 2, and key '0' at index 9 gives "0".
	 */
	public String[][] keyLetters={
			{"1"},
			{"a","b","c","2"},
			{"d","e","f","3"},
			{"g","h","i","4"},
			{"j","k","l","5"},
			{"m","n","o","6"},
			{"p","q","r","s","7"},
			{"t","u","v","8"},
			{"w","x","y","z","9"},
			{"0"}
	};
	
	public String[] keyNumbers={
			"1","2","3","4","5","6","7","8","9","0"
	};
	
	/**
	 * Key characters in group order; '*' at index 10 has no group because readVirtualCellKeys
	 * handles it as erase before the lookup.
	 */
	public int[] keyMap={
		'1','2','3','4','5','6','7','8','9','0','*'
	};
	
	/**
	 * Text built by readVirtualCellKeys; it is only appended to, trimmed by '*', or has its last
	 * character replaced.
	 */
	public String currentVirtualText="";
	
	// SCUOLA Screen Data
	int royY=99;
	int cloudX;
	int numYukiStep=0;
	int yukiStartingRow=0;
	int yukiStartingCol=0;
	int yukiExitRow=0;
	int yukiExitCol=0;
	boolean drawDrinOnGame=false;
	boolean descendingOnGameTube=false;
	boolean passingWorm=false;
	boolean passedWorm=false;
	int onGameTubeY=0;
	
	// Game Settings 
	public int money=0;
	/**
	 * Copied into midlet.fieldDecrease by initGame and restorePreviousLevel; playDungeon lowers it
	 * to 1 from then on.
	 */
	public int initFieldDecrease=3;
	
	// story status
	public boolean turtleSleeping=false;
	public boolean butaSpecialCallDone=false;
	public boolean butaSpecialUsed=false;
	public boolean flyingPig=false;
	public boolean midoriReady=false;
	public boolean talkedToMidori=false;
	public boolean haveBacca=false;
	public boolean remLakeCallDone=false;
	public boolean talkedToButcher=false;
	public boolean thiefCreated=false;
	public boolean thiefTookNumber=false;
	public boolean thiefReadyForTalking=false;
	public boolean thiefReadyForPaying=false;
	public boolean thiefGotPaid=false;
	public boolean thiefGotPaidBeforeCastle=false;
	
	// tiles used by each level map
	public int[] scuolaVector={5,26,27,28};
	/**
	 * Each vector is handed to the ScrollingBackground built for its level; scuolaVector, just
	 * above, serves the school map, and the two castle levels share castleVector.
	 */
	public int[] boscoVector={0,1,2,3,4,6,7,8,9,10,11,12,13,14,15,16,17,18,47,48,49,50,39,23,24,25,34,19,20,21,22, 51,52,53,  46};
	public int[] townVector={0,1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,20,21,22,23,24,25,26,27,28,29,30,31,32,33,34,35,36,37,38,39,40,41,42,43,44,45,46};
	public int[] boscastelloVector={0,3,4,6,7,8,9,10,16,17,18,58,56,39,57,55,54, 33,32,34,70};
	public int[] dungeonVector={59,60,61,62,63,64,65,66,67,68,69};
	public int[] castleVector={66,46,41,23,24,25,43,44,34,56,62,63,68,69,64,45,55,54,29};
	
	// draw pig 
	int pigLeft=-30;
	/**
	 * Pig start is pigLeft -30 (just above) and pigTop 200; updateFlyingPig adds pigStepX to the
	 * left and subtracts pigStepY from the top each frame, and restoreFlyingPig resets the
	 * position and frames.
	 */
	int pigTop=200;
	int pigFrame=0;
	/**
	 * Index into yuki.starsSequence shared by the pig and the kenClark effect; both wrap it to 0
	 * at yuki.starsSequenceFrames.
	 */
	int specialStarsFrame=0;
	int pigStepX=2;
	int pigStepY=4;

	// turtle
	public int turtleFrame=0;
	public int zzzFrame=0;
	/**
	 * updateTurtle toggles one frame per turtleDelay: turtleFrame while awake, zzzFrame while
	 * asleep.
	 */
	public long turtleDelay=1000;
	public long lastTurtle=0;
	
	// picking objects
	public int baccaRow=-1;
	/**
	 * baccaRow and baccaCol stay -1 until getObjectsForYuki records where the berry was picked, so
	 * restoreBacca can put it back.
	 */
	public int baccaCol=-1;
	
	/**
	 * Cell of the upper midori gate; -1 means not yet known, and restorePreviousLevel restores the
	 * gates only when both values are set.
	 */
	public int midoriGateRow=-1;
	public int midoriGateCol=-1;
	
	// crossings
	// lake
	int lakeRow;
	/**
	 * Cells for scripted scenes, set per level by initGame; lakeRow and lakeCol (row 32,
	 * numcols-9) belong to the wood.
	 */
	int lakeCol;
	// midori
	int midoriRow;
	int midoriCol;
	// butcher
	int butcherRow;
	int butcherCol;
	// monster
	int finalMonsterRow;
	int finalMonsterCol;
	// end dungeon
	int endDungeonRow;
	int endDungeonCol;
	// fighting midori
	int fightingMidoriRow;
	int fightingMidoriCol;
	
	/**
	 * Set by any key press; the balloon sequences read it to advance one balloon early and then
	 * clear it.
	 */
	boolean skipBalloon=false;
	int NUMLEVELS=6;
	/**
	 * One byte grid per level, indexed [level][row][col]; only the outer array is created here, so
	 * a level's grid must be filled before getObjectsForYuki, createMoney or tryEnemyAssignment
	 * index it.
	 */
	public byte[][][] propertyMaps=new byte[NUMLEVELS][][];
	
	// Characters
	// yuki
	public Dwarf yuki=null;
	/**
	 * midoriBall exists only from setupCharactersForMidoriCastle and umeboshi from
	 * setupCharactersForUmeboshiCastle; until then both are null.
	 */
	public Dwarf midoriBall=null;
	public Dwarf umeboshi=null;
	// stats
	public int killedEnemies=0;
	
	/**
	 * Keeps the midlet for shared data such as texts, SMS state and the battery and field
	 * counters; buffers and fonts come later from InitScreen.
	 */
	public GameManager(ZalraTia midlet) {
		this.midlet=midlet;
	}
	
	/**
	 * Called when the canvas is hidden; the running loop sees pauseMode at its next checkPause.
	 */
	protected void hideNotify() {
		activatePause();
	}
	
	protected void showNotify() {
	}
	
	/**
	 * The guard keeps prevGameMode from becoming pauseMode when the canvas is hidden twice in a
	 * row.
	 */
	void activatePause(){
		if (gameMode!=pauseMode){
			prevGameMode=gameMode;
			gameMode=pauseMode;
		}
	}
	
	/**
	 * Called at the top of every loop iteration; while paused, the midlet's updatePause handles
	 * the pause before the loop goes on.
	 */
	void checkPause(){
		if (gameMode==pauseMode){
			midlet.updatePause();
		}
	}
	
	/**
	 * Fills the MaxX by MaxY area white and draws two centred lines, the second one font height
	 * lower; MaxX and MaxY must already be set by InitScreen. The font is restored, the clip and
	 * colour are left changed.
	 */
	void drawPause(Graphics g){
		Font prevFont=g.getFont();
		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_BOLD,Font.SIZE_SMALL));
		g.setColor(0xFFFFFF);
		g.setClip(0,0,MaxX,MaxY);
		g.fillRect(0,0,MaxX,MaxY);
		g.setColor(0x000000);
		g.drawString("game paused",MaxXH,MaxYH,Graphics.TOP | Graphics.HCENTER);
		g.drawString("press '*' to exit pause",MaxXH,MaxYH + g.getFont().getHeight(),Graphics.TOP | Graphics.HCENTER);
		g.setFont(prevFont);
	}
	
	/**
	 * Order matters: the background must exist before setupCharactersForSchool reads its size, and
	 * loadYuki must run before that method uses yuki.
	 */
	public void loadSchoolAndYuki(){
		background=new ScrollingBackground(this,"/res/levels/scuola.map",scuolaVector);
		background.loadMap(false,true,false);
		setSchoolSteps();
		loadYuki();
		setupCharactersForSchool();
		System.out.println("caricato scuola");
	}
	
	/**
	 * Goes back one level: the map is rebuilt only when the result is level 0, then yuki is put on
	 * the recorded exit cell facing south. It follows destroyLevel, so the new background must
	 * exist before setInitCell reads background.width.
	 */
	public void restorePreviousLevel(){
		currentLevel--;
		midlet.fieldDecrease=initFieldDecrease;
		if (currentLevel==0) {
			background=new ScrollingBackground(this,"/res/levels/bosco.map",boscoVector);
			background.loadMap(true,true,true);
			background.scanSpecialObjects(currentLevel);
			setBaseViewSteps();
			setupCharactersForWood(false);
			setTurtleSleeping();
			// The gates are restored in the level 0 property map and opened only if their cell was
			// recorded.
			if (midoriGateRow>-1 && midoriGateCol>-1){
				restoreMidoriGates();
				background.openMidoriGates();
			}
		}
		// Exit cell (0,0) means none was recorded, so the default row 6, column 10 is used.
		if (yukiExitRow==0 && yukiExitCol==0){
			yukiExitRow=6;
			yukiExitCol=10;
		}
		yukiStartingRow=yukiExitRow;
		yukiStartingCol=yukiExitCol;
		yuki.moveDir=SOUTH;
		yuki.setStatusWalk();
		yuki.setInitCell(background.width,yukiStartingRow,yukiStartingCol);
		// reset window
		setVisibleWindow(yukiStartingRow-1,yukiStartingCol-1);
		drawAll=true;		
	}
	
	/**
	 * Draws img mirrored left to right one pixel column at a time: each step clips to screen
	 * column ll+j and shifts the image so that image column width-1-j+offset falls there. With
	 * width 4 and offset 0, screen column 0 shows image column 3 and column 3 shows column 0. The
	 * clip height is the canvas height from tt, and the caller's clip is restored afterwards.
	 */
	public void drawFlippedBob(Graphics g, Image img, int offset, int ll, int tt, int anchor){
		
		// save clip
		int oldLeft=g.getClipX();
		int oldTop=g.getClipY();
		int oldWidth=g.getClipWidth();
		int oldHeight=g.getClipHeight();
		
		// flip
		int j, width=img.getWidth();
		
		for (j=0; j < width; j++) {
			g.setClip(ll + j, tt, 1, getHeight());
			g.drawImage(img, ll - offset + (j*2 - (width-1)), tt, anchor);				
		}
		
		// restore clip
		g.setClip(oldLeft,oldTop,oldWidth,oldHeight);
		
	}
	
	/**
	 * Mirrored drawing as in drawFlippedBob, but each column clip starts at clipTop and is
	 * imHeight-(clipTop-imTop) tall, so image rows above clipTop are hidden. For the field meter,
	 * imTop 3 and fieldDecrease 3 give clipTop 12, hiding the top 9 rows. At most min(clipWidth,
	 * ll+width) columns are drawn.
	 */
	public void drawFlippedBobStrip(Graphics g, Image img, int ll, int clipTop, int imTop, int offset, int clipWidth, int anchor){
		
		// save clip
		int oldLeft=g.getClipX();
		int oldTop=g.getClipY();
		int oldWidth=g.getClipWidth();
		int oldHeight=g.getClipHeight();
		
		// flip
		int j, width=img.getWidth();
		int imHeight=img.getHeight();
		int ww=Math.min(clipWidth,ll + width);
		for (j=0; j < ww; j++) {
			g.setClip(ll + j, clipTop, 1, imHeight-(clipTop-imTop));
			g.drawImage(img, ll - offset + (j*2 - (width-1)), imTop, anchor);				
		}
		
		// restore clip
		g.setClip(oldLeft,oldTop,oldWidth,oldHeight);
		
	}
	
	/**
	 * Loads a level: sets currentLevel and the field counter, asks the midlet for that level's
	 * images and texts, frees the previous level's tiles, builds the map, sets scroll steps,
	 * places characters and scene cells, and scans special objects last. The play loops call
	 * destroyLevel and loadEnemies(level) before it.
	 */
	public void initGame(int level, boolean prologue) {
		currentLevel=level;
		midlet.fieldDecrease=initFieldDecrease;
		midlet.loadLevelBobs(level);
		midlet.loadGameTexts(level);
		
		// After destroyLevel the background is null, so clearing the previous level's tiles is
		// skipped.
		if (background!=null){
			background.clearTiles(level-1);
		}
		
		if (level==0){
			background=new ScrollingBackground(this,"/res/levels/bosco.map",boscoVector);
			background.loadMap(true,true,true);
			System.out.println("mappa bosco caricata");
			setBaseViewSteps();
			setupCharactersForWood(prologue);
			// lake
			lakeRow=32;
			// lakeRow is 32, just above, and lakeCol lies 9 columns from the right edge of the
			// wood map.
			lakeCol=background.numcols-9;
			// midori
			midoriRow=18;
			midoriCol=12;
			
		} else if (level==1){
			background=new ScrollingBackground(this,"/res/levels/town.map",townVector);
			background.loadMap(true,true,true);
			System.out.println("mappa citt\u00e0 caricata");
			setBaseViewSteps();
			setupCharactersForTown();
			// butcher
			butcherRow=background.numrows-18;
			// The butcher cell is measured from the bottom right corner of the town map.
			butcherCol=background.numcols-12;
			// monster
			finalMonsterRow=17;
			finalMonsterCol=15;
		} else if (level==2){
			background=new ScrollingBackground(this,"/res/levels/boscastello.map",boscastelloVector);
			background.loadMap(true,true,false);
			System.out.println("mappa boscastello caricata");
			setBaseViewSteps();
			setupCharactersForCastleWood();
		} else if (level==3){
			background=new ScrollingBackground(this,"/res/levels/dungeon.map",dungeonVector);
			background.loadMap(true,true,false);
			System.out.println("mappa dungeon caricata");
			setBaseViewSteps();
			setupCharactersForDungeon();
			// end dungeon
			endDungeonRow=11;
			endDungeonCol=background.numcols-18;
		} else if (level==4){
			background=new ScrollingBackground(this,"/res/levels/midoricastle.map",castleVector);
			background.loadMap(true,true,true);
			System.out.println("mappa castelmidori caricata");
			setBaseViewSteps();
			setupCharactersForMidoriCastle();
			// fighting midori
			fightingMidoriRow=midoriBallRow-1;
			fightingMidoriCol=midoriBallCol-1;
		} else if (level==5){
			background=new ScrollingBackground(this,"/res/levels/umecastle.map",castleVector);
			background.loadMap(true,true,true);
			System.out.println("mappa umecastello caricata");
			setBaseViewSteps();
			setupCharactersForUmeboshiCastle();
			// fighting midori
			fightingMidoriRow=12;
			fightingMidoriCol=background.numcols/2-5;
			
		}
		
		// Scanning after the character setup and then setting drawAll makes the first
		// updateGameCanvas draw the finished frame.
		background.scanSpecialObjects(level);
		drawAll=true;
	}

	public boolean drawSMSToSendOnGame=false;
	public boolean drawSMSToReceiveOnGame=false;
	
	/**
	 * Draws the interface over the game on each paint: meters and money, at most one SMS icon with
	 * send taking precedence over receive, the berry and check-point icons, and the bottom mask.
	 */
	private void drawOnScreenInterface(Graphics g) {
		// reset clip
		g.setClip(0,0,getWidth(),getHeight());
		
		drawBatteryAndField(g,true,true);
		
		if (drawSMSToSendOnGame){
			drawSMSToSend(g);
		} else if (drawSMSToReceiveOnGame){
			drawSMSToReceive(g);
		}
		
		if (haveBacca){
			drawHaveBacca(g);
		}
		
		if (drawCheckPoint){
			drawCheckPoint(g);
		}
		
		drawMaskDown(g);
		
	}
	
	/**
	 * Shows only the part of Bob 41 from its column 60 on: the clip is BobW(41)-60 wide and the
	 * image is drawn 60 pixels left of it, 30 pixels right of the screen centre.
	 */
	private void drawHaveBacca(Graphics g){
		g.setClip(0,0,getWidth(),getHeight());
		int ll=(getWidth()>>1)+30;
		int tt=10;
		int ww=BobW(41)-60;
		int hh=BobH(41);
		int disp=60;
		g.setClip(ll,tt,ww,hh);
		g.drawImage(Bob[41], ll-disp, tt, anchor);
		
		g.setClip(0,0,getWidth(),getHeight());
	}
	
	/**
	 * Check-point icon 45 pixels left of centre, blinked on and off through drawCheckPoint by
	 * signalNewCheckPoint.
	 */
	private void drawCheckPoint(Graphics g){
		g.setClip(0,0,getWidth(),getHeight());
		int ll=(getWidth()>>1)-45;
		int tt=8;
		int ww=BobW(6);
		int hh=BobH(6);
		g.setClip(ll,tt,ww,hh);
		g.drawImage(Bob[6], ll, tt, anchor);
		
		g.setClip(0,0,getWidth(),getHeight());
		
	}
		
	/**
	 * Walks only the sorted, visible part of dwarfs; after drawing an enemy emission or yuki's
	 * stars it clears the matching clear flag.
	 */
	private void drawEmissions(Graphics g){
		// draw emissions of enemies
		for (int i=0;i<numVisibleDwarf;i++){
			if (isAnEnemy(dwarfs[i])){
				Dwarf en=dwarfs[i];
				if (en.drawEmission){
					en.drawEmission(g);
					en.clearEmission=false;
				}
			}
		}
		// draw yukis stars
		if (yuki.drawStars){
			yuki.drawStars(g);
			yuki.clearStars=false;
		}
		// draw midori
		if (midoriFighting){
			drawFightingMidoriCircles(g);
		}
	}
	
	/**
	 * Attack rings around the fighting midori cell: rays run from minMidoriCircleRay up to
	 * midoriCircleRay in steps of 4, within maxMidoriCircleRay 22; updateMidori animates them.
	 */
	int maxMidoriCircleRay=22;
	int minMidoriCircleRay=2;
	int midoriCircleStep=4;
	int midoriCircleRay=minMidoriCircleRay;
	boolean midoriCircleFill=false;
	
	/**
	 * Converts the fight cell to screen coordinates, 13 right and 17 up, and draws concentric
	 * rings clipped to a 44 by 44 square around that point; with minimum 2 and current ray 10 it
	 * draws rays 2, 6 and 10.
	 */
	private void drawFightingMidoriCircles(Graphics g){
		int index=background.adjustTileLoading(background.tileMap[fightingMidoriRow][fightingMidoriCol]);
		int ll=background.getScreenLeft(this, background.width, fightingMidoriRow, fightingMidoriCol)+ 13;
		int tt=background.getScreenTop(this, fightingMidoriRow, fightingMidoriCol, index)- 17;
		
		g.setClip(ll-maxMidoriCircleRay,tt-maxMidoriCircleRay,maxMidoriCircleRay*2,maxMidoriCircleRay*2);
		g.setColor(0x23C9FF);
		for (int ray=minMidoriCircleRay;ray<=midoriCircleRay;ray+=midoriCircleStep){
			g.drawArc(ll-ray,tt-ray,ray*2,ray*2,0,360);
		}
		
		g.setClip(0,0,getWidth(),getHeight());
		
	}
	
	/**
	 * Compares by reference: any dwarf that is not yuki or one of the four story characters counts
	 * as an enemy.
	 */
	public boolean isAnEnemy(Dwarf man){
		return man!=yuki && man!=thief && man!=wormy && man!=midoriBall && man!=umeboshi;
	}
	
	/**
	 * Sorting first makes dwarfs farther back get drawn before nearer ones, so they end up
	 * underneath.
	 */
	void drawCharacters(Graphics g) {
		// sort dwarfs so that nearer ones are drawn last
		sortVisibleDwarfs();
		background.drawCharacters(g,dwarfs,numVisibleDwarf);
		
	} 
	
	
	/**
	 * Draws the moving layers straight onto g in back-to-front order: objects, characters,
	 * emissions, special stars, pig, kenClark, tube, ring image, interface, balloon and message.
	 * The balloon flag is cleared after one draw, so a balloon appears only on frames where it was
	 * set again.
	 */
	void drawEverythingButBackground(Graphics g,boolean masked) {
		// draw objects (incl. coins)
		background.putSpecialObjects(g);
		// draw dwarfs
		drawCharacters(g);
		// draw emissions of enemies and stars
		drawEmissions(g);
		// draw stars on enemies if pig is on
		if (flyingPig && currentLevel<5 || kenClarkActive) {
			// draw stars on every enemy
			drawStarsOnEveryEnemy(g);
		}
		// draw pig
		if (flyingPig){
			drawFlyingPig(g);
		}
		
		// draw ken clark
		if (kenClarkActive){
			background.putKenClark(g);
		}
		
		
		// draw tube if necessary
		if (descendingOnGameTube){
			drawAscensionTube(g,onGameTubeY, 80);
		}
		
		if (drawDrinOnGame){
			drawDrin(g);
		}
		
		// masked is false when copyFreezeOfTheGame asks for a frame without the interface.
		if (masked){
			drawOnScreenInterface(g);
		}
		
		// draw dialog
		if (drawInGameBalloons){
			drawInGameBalloons(g,inGameBalloonText,balloonLeft,balloonTop,balloonFlipped);
			drawInGameBalloons=false;
		}
		
		// draw overScreenMessage
		if (drawMessageOverScreen){
			drawMessageOverScreen(g);
		}

		
	}

	void drawEverythingButSchool(Graphics g)  {
		if (drawDrinOnGame){
			drawDrin(g);
		}
		
		// draw overScreenMessage
		if (drawMessageOverScreen){
			drawMessageOverScreen(g);
		}
		
		
	}
	
	/**
	 * paint only composes: in mode 0 it copies the back buffer when UpdateIMC has marked a frame
	 * ready and Sync allowed drawing; in playingMode it copies the buffer and redraws the moving
	 * layers; in pauseMode it draws only the pause screen.
	 */
	protected void paint(Graphics g) {
		switch (gameMode) {
		case stefanoMode: {
			if (drawing && FrameReady ){
				FrameReady=false;
				// draw main canvas on display
				g.drawImage(myCanvas[currentActiveCanvas],0,0,Graphics.TOP | Graphics.LEFT );
			}
			if (drawMessageOverScreen){
				drawMessageOverScreen(g);
			}
			break;
		}
		case playingMode: {
			// Characters and effects are painted over the copy on every repaint rather than stored
			// in the buffer here.
			if (drawing) {
				// draw main canvas on display
				g.drawImage(myCanvas[currentActiveCanvas],0,0,anchor);
				// draw stuff on it
				drawEverythingButBackground(g,true);
			}
			break;
		}
		case pauseMode: {
			// draw pause mode
			drawPause(g);
			break;
		}
		
		
		default:
			
		}
	}
	
	/**
	 * Adds to the midlet's battery counter; once it passes 5, yuki starts dying and the counter is
	 * clamped to 5. For example, 4 plus 2 gives 6, so yuki dies and the counter shows 5.
	 */
	public void decreaseEnergy(int quantity){
		// decrease battery
		midlet.batteryDecrease+=quantity;
		if (midlet.batteryDecrease>5){
			yuki.setStatusDie();
			yuki.redrawMe=true;
			midlet.batteryDecrease=5;		
		}
		
	}
	
	boolean skipDrin=false;
	
	/**
	 * Used while a call rings in the prologue: only the fire keys are read, and they set skipDrin
	 * so showCallBeep stops ringing.
	 */
	void evaluateFirePressure(){
		if (KeyState(KEY_NUM5) || KeyState(keyOk)) {
			ResetKey(KEY_NUM5);
			ResetKey(keyOk);
			skipDrin=true;
			
		}
	}
	
	/**
	 * Reads at most one action per frame, in priority order: menu, SMS, fire, special, then the
	 * four moves. Action keys are reset when consumed, but move keys stay set until keyReleased,
	 * so holding one keeps yuki moving.
	 */
	void evaluateGameKeys(){
		// evaluate pressure
		moveCommand=NO_KEY;
		if (KeyState(keyS1)){
			ResetKey(keyS1);
			// prepare drawing of abandoned static menu
			drawGameMenu=true;
		}	
		else if (KeyState(keyS2)){
			// prepare drawing of abandoned static menu
			drawGameMenu=true;
			// Opens the menu and also asks the midlet to go to the SMS screen.
			ResetKey(keyS2);
			midlet.goToSMS=true;
		} else if (KeyState(KEY_NUM5) || KeyState(keyOk)) {
			// fire
			yuki.command=Dwarf.ATTACK_COMMAND;
			// Fire also sets skipDrin, so it answers a ringing phone as well.
			ResetKey(KEY_NUM5);
			ResetKey(keyOk);
			skipDrin=true;
		} else if (KeyState(KEY_NUM7)) {
			ResetKey(KEY_NUM7);
			if (currentLevel==1){
				activateFlyingPig();
			} else if (currentLevel==5){
				// activate Ken Clark
				activateKenClark();
			}
		} else if (KeyState(KEY_NUM2) || KeyState(keyUp)) {
			// key up pressed
			moveCommand=UP;
		} else if (KeyState(KEY_NUM8) || KeyState(keyDw)){
			// key down pressed
			moveCommand=DOWN;
		} else	if (KeyState(KEY_NUM4) || KeyState(keyLf)) {
			moveCommand=LEFT;
		} else 
			if (KeyState(KEY_NUM6) || KeyState(keyRg)) {
				moveCommand=RIGHT;
		}
		
	}

	/**
	 * Any press sets skipBalloon, even one outside the tracked range. Codes outside -149..149 are
	 * dropped to fit the two 150-entry arrays; negative codes are stored by magnitude in
	 * KeyStateNeg.
	 */
	public void keyPressed(int keyCode) {
		skipBalloon=true;
		
		if (keyCode>149 || keyCode<-149){
			return;
		} 

		if (keyCode>=0) {
			KeyStatePos[keyCode] = true;
		} else {
			KeyStateNeg[-keyCode] = true;
		}
	}

	
	public void destroyLevel(){
		background.tileMap=null;
		background=null;
		System.gc();
	}
	
	/**
	 * Multi-tap text entry: '*' erases and digit keys pick a group from keyMap. In letter mode a
	 * repeat press of the same key within 500 ms replaces the last character with the next one in
	 * its group, otherwise a new character is added. For example, '2','2' pressed quickly gives
	 * "b", while '2', a pause, then '2' gives "aa".
	 */
	public void readVirtualCellKeys(int key){
		if (key=='*'){
			// erase last letter
			int len=currentVirtualText.length();
			if (len>0){
				currentVirtualText=currentVirtualText.substring(0,len-1);
			}
			// the next press starts a new character
			startWritingTime=-1;
		} else {
			int i=0;
			boolean trovato=false;
			for (i=0;i<keyMap.length && !trovato;i++){
				if (keyMap[i]==key) trovato=true;
			}
			// An unknown key returns before previousSelectedLetterGroup is updated.
			if (!trovato) {
				System.out.println("tasto sconosciuto");
				return;
			}
			
			// The for loop increments i once more after the match, so this steps back to the
			// matching index.
			i--;
			
			currentSelectedLetterGroup=i;
			
			if (writingMode==WRITING_LETTERS){
				
				// find next letter in loop
				boolean goForth=false;
				// When startWritingTime is -1 the difference is huge, so this only keeps it at -1;
				// otherwise it expires a repeat window older than 500 ms.
				if (System.currentTimeMillis()-startWritingTime>startWritingDelay){
					startWritingTime=-1;
				}
				if (startWritingTime!=-1 && currentSelectedLetterGroup==previousSelectedLetterGroup){
					
					// find next letter
					int howMany=keyLetters[currentSelectedLetterGroup].length;
					// Wraps around the group: in {"a","b","c","2"} the fifth press comes back to
					// "a".
					currentSelectedLetter=(currentSelectedLetter+1) % howMany;
				} else {
					currentSelectedLetter=0;
					goForth=true;
				}
				
				// clear last letter and write that one
				if (goForth) currentVirtualText= currentVirtualText+ keyLetters[currentSelectedLetterGroup][currentSelectedLetter];
				else {
					int len=currentVirtualText.length();
					// Repeat press: the last character is the one this group added, so it is
					// swapped for the next letter.
					currentVirtualText= currentVirtualText.substring(0,len-1) + keyLetters[currentSelectedLetterGroup][currentSelectedLetter];
				}
				// Restarts the 500 ms repeat window from this press.
				startWritingTime=System.currentTimeMillis();
				
			} else {
				// just write number
				currentVirtualText= currentVirtualText + keyNumbers[currentSelectedLetterGroup];
			}
		}
		
		// This is recorded even for '*'; the erase has cleared startWritingTime, so the next press
		// starts a new character.
		previousSelectedLetterGroup=currentSelectedLetterGroup;

	}
	
	/**
	 * Mirrors keyPressed. In playingMode any release stops yuki and clears moveCommand, even if
	 * another move key is still held.
	 */
	public void keyReleased(int keyCode) {
		if (keyCode>149 || keyCode<-149){
			return;
		} 
		if (keyCode>=0) {
			KeyStatePos[keyCode] = false;
		} else {
			KeyStateNeg[-keyCode] = false;
		}
		if (gameMode==playingMode){
			// handle end of moving
			yuki.command=Dwarf.STOP_COMMAND;
			moveCommand=NO_KEY;
		}
		
	}

	/**
	 * Stops yuki and clears the move state; the loops do this before each scripted scene, call or
	 * shop visit.
	 */
	private void stopScrolling(){
		yuki.command=Dwarf.STOP_COMMAND;
		moveCommand=NO_KEY;
		isScrolling=false;
		quick=false;
	}
	
	
	/**
	 * Maps a moveCommand (UP, DOWN, LEFT, RIGHT) to a map direction. Each map direction
	 * scrolls diagonally on screen, so two screen-edge checks are needed, plus a walkability check
	 * for the cell ahead. If any check fails, neither the view nor yuki moves.
	 */
	private void scrollHandler(int gameAction) {
		// move stays NO_KEY and doit stays true only for an action other than the four moves.
		int move	=NO_KEY;
		boolean doit=true;
		// UP maps to NORTH, which moves the view up and right, so both the top and right limits
		// must allow scrolling; the other three directions pair their two limits the same way.
		if (gameAction==UP) {
			move=NORTH;
			// check if scrolling can be performed, given avatar doesn't walk into obstacles
			doit=background.canScrollUp()==true && background.canScrollRight()==true && background.canGo(yuki, NORTH);
		} else if (gameAction==DOWN) {
				move=SOUTH;
				// check if scrolling can be performed, given avatar doesn't walk into obstacles
				doit=background.canScrollDown()==true && background.canScrollLeft()==true && background.canGo(yuki, SOUTH);
		} else if (gameAction==LEFT) {
			move=WEST;
			// check if scrolling can be performed, given avatar doesn't walk into obstacles
			doit=background.canScrollUp()==true && background.canScrollLeft()==true && background.canGo(yuki, WEST);
		} else if (gameAction==RIGHT) {
			move=EAST;
			// check if scrolling can be performed, given avatar doesn't walk into obstacles
			doit=background.canScrollDown()==true && background.canScrollRight()==true && background.canGo(yuki, EAST);
		}
		// The view scrolls before yuki walks, both in the same map direction.
		if (doit){
			scrollMyCanvas(move);
			strollYuki(move);
		}
	}
	
	public void strollYuki(int move){
		yuki.stroll(move);
		yuki.walk();
	}
	
	/**
	 * Movement happens only while yuki's status is WALK and the worm scene is not running. A held key
	 * is simply ignored otherwise.
	 */
	private void moveHandler(int gameAction) {
		// scroll if allowed (hero in non-transient status)
		if (yuki.status==Dwarf.WALK && !passingWorm) {
			scrollHandler(gameAction);
		}  
	}
	
	/**
	 * Resets the redraw rectangle to the whole screen and redraws the active back buffer; with
	 * withRepaint it also pushes the frame to the display and waits for paint to finish.
	 */
	public void drawAll(boolean withRepaint){
		currentViewLeft=0;
		currentViewTop=0;
		currentViewRight=getWidth();
		currentViewBottom=getHeight();
		drawOnCurrentBackBuffer();
		if (withRepaint) {
			repaint();
			serviceRepaints();
		}
	}
	
	/**
	 * Copies the buffer that is not active, index (currentActiveCanvas+1)%2, into the area ll, tt,
	 * ww, hh of h and draws the moving layers over it; the clip is then reset to the full screen.
	 */
	public void copyFreezeOfTheGame(int ll,int tt,int ww,int hh,boolean masked){
		int oldActiveCanvas=(currentActiveCanvas+1)%2;
		h.setClip(ll,tt,ww,hh);
		h.drawImage(myCanvas[oldActiveCanvas],0,0,anchor);
		drawEverythingButBackground(h,masked);
		h.setClip(0,0,getWidth(),getHeight());
	}
	
	public boolean reAssignEnemies=false;
	
	/**
	 * Draws the map into the active buffer; callers set the currentView rectangle first.
	 */
	public void drawOnCurrentBackBuffer(){
		Graphics g=gg[currentActiveCanvas];
		background.draw(g);
	}
	
	/**
	 * Orders dwarfs by feet cell, row first, then column, then feetY inside the same cell,
	 * swapping each later smaller entry into place i and caching its cell. Afterwards
	 * numVisibleDwarf equals numDwarfs, so every listed dwarf is drawn. getRow and getCol run for
	 * every pair, quadratic in numDwarfs.
	 */
	private void sortVisibleDwarfs() {
		// sort by row to avoid overlapping problems
		int c_i,c_j,r_i,r_j;
		for (int i=0;i<numDwarfs;i++) {
			
			// cache
			r_i=background.getRow(dwarfs[i].feetX,dwarfs[i].feetY);
			c_i=background.getCol(dwarfs[i].feetX,dwarfs[i].feetY);
			
			for (int j=i;j<numDwarfs;j++){
				
				// cache
				r_j=background.getRow(dwarfs[j].feetX,dwarfs[j].feetY);
				c_j=background.getCol(dwarfs[j].feetX,dwarfs[j].feetY);
				
				// Example: a dwarf on row 5 is swapped ahead of one on row 7; on the same cell,
				// the one with the smaller feetY goes first.
				if (r_j<r_i || (r_j==r_i && c_j<c_i)
						// we're in the same cell
						||  (r_j==r_i && c_j==c_i && dwarfs[j].feetY<dwarfs[i].feetY)
						){
					Dwarf ex=dwarfs[j];
					dwarfs[j]=dwarfs[i];
					dwarfs[i]=ex;
					// The cached cell follows the entry now at i, so later comparisons use the new
					// smallest.
					r_i=r_j;
					c_i=c_j;
				}
			}
			numVisibleDwarf=i+1;
		}
	}
	
	public void ceSto(int i){
		System.out.println("ce sto ["+i+"]");
	}
	
	int newActiveCanvas=1;
	
	/**
	 * Scrolls the view one step: moves left and top, updates the visible tiles, copies the still
	 * valid part of the shown buffer into the other buffer shifted the opposite way, makes that
	 * buffer active, and redraws the two strips the shift uncovered.
	 */
	public void scrollMyCanvas(int dir){
		
		// update left and top
		switch (dir) {
		// NORTH moves the view right and up, so the picture shifts left and down; SOUTH is the
		// reverse, WEST shifts it right and down, EAST left and up.
		case NORTH: {
			left+=viewStepX;
			top-=viewStepY;
			break;
		}
		case SOUTH: {
			left-=viewStepX;
			top+=viewStepY;
			break;
		}
		case WEST: {
			top-=viewStepY;
			left-=viewStepX;
			break;
		}
		case EAST: {
			top+=viewStepY;
			left+=viewStepX;
			break;
		}
		}
		// calculate first and last visible cell of map
		background.updateVisibleTiles();
		
		// draw correct off-screen image below visible one and switch visible one
		newActiveCanvas=1-currentActiveCanvas;
		// copy the still visible part of the old canvas, shifted
		switch (dir) {
			// For NORTH with steps 4 and 2, the old image is drawn at (-4, 2) and clipped to (0,
			// 2, W-4, H-2), leaving a 4-pixel right strip and a 2-pixel top strip to redraw.
			case NORTH:
				gg[newActiveCanvas].setClip(0,viewStepY,getWidth()-viewStepX,getHeight()-viewStepY);
				gg[newActiveCanvas].drawImage(myCanvas[currentActiveCanvas],-viewStepX,viewStepY,anchor);
				break;
			case WEST:
				gg[newActiveCanvas].setClip(viewStepX,viewStepY,getWidth()-viewStepX,getHeight()-viewStepY);
				gg[newActiveCanvas].drawImage(myCanvas[currentActiveCanvas],viewStepX,viewStepY,anchor);
				break;
			case SOUTH:
				gg[newActiveCanvas].setClip(viewStepX,0,getWidth()-viewStepX,getHeight()-viewStepY);
				gg[newActiveCanvas].drawImage(myCanvas[currentActiveCanvas],viewStepX,-viewStepY,anchor);
				break;
			case EAST:
				gg[newActiveCanvas].setClip(0,0,getWidth()-viewStepX,getHeight()-viewStepY);
				gg[newActiveCanvas].drawImage(myCanvas[currentActiveCanvas],-viewStepX,-viewStepY,anchor);
				break;
			}
			// Switching before drawNewStrip makes drawOnCurrentBackBuffer paint the strips into
			// the new buffer.
			currentActiveCanvas=newActiveCanvas;

		// draw the two uncovered borders
			
		switch (dir) {
		// Strip codes use the moveCommand game actions: UP top, LEFT left, RIGHT right, DOWN bottom.
		case NORTH:
			// Each direction redraws the two edges its shift left empty: NORTH right and top, WEST
			// top and left, SOUTH left and bottom, EAST bottom and right.
			drawNewStrip(RIGHT);
			drawNewStrip(UP);
			break;
		case WEST:
			drawNewStrip(UP);
			drawNewStrip(LEFT);
			break;
		case SOUTH:
			drawNewStrip(LEFT);
			drawNewStrip(DOWN);
			break;
		case EAST:
			drawNewStrip(DOWN);
			drawNewStrip(RIGHT);
			break;
		}
	}
	

	/**
	 * The parameter hides the moveCommand field; it only picks which border strip becomes the
	 * redraw rectangle, viewStepX wide or viewStepY tall.
	 */
	private void drawNewStrip(int moveCommand){
		switch (moveCommand){
		case UP:
			// top strip
			currentViewLeft=0;
			currentViewTop=0;
			currentViewRight=getWidth();
			currentViewBottom=viewStepY;
			break;
		case LEFT:
			// left strip
			currentViewLeft=0;
			currentViewTop=0;
			currentViewRight=viewStepX;
			currentViewBottom=getHeight();
			break;
		case RIGHT:
			// right strip
			currentViewLeft=getWidth()-viewStepX;
			currentViewTop=0;
			currentViewRight=getWidth();
			currentViewBottom=getHeight();
			break;
		case DOWN:
			// bottom strip
			currentViewLeft=0;
			currentViewTop=getHeight()-viewStepY;
			currentViewRight=getWidth();
			currentViewBottom=getHeight();
			break;
		}
		// draw new background and dwarfs in the strip
		drawOnCurrentBackBuffer();
	}
	
	public int tube_segments=8;
	
	/**
	 * Height of the full tube: 49 plus 21 per segment, 217 pixels with the default 8 segments,
	 * matching what drawAscensionTube draws.
	 */
	public  int getTubeTotalHeight(){
		return 49+tube_segments*21;
	}
	
	/**
	 * Height of Bob 37 below its first 49 rows, the part drawTubeBase shows.
	 */
	public  int getTubeBaseHeight(){
		return BobH(37)-49;
	}

	/**
	 * Paints black 31-pixel bars over the top and bottom of the active buffer.
	 */
	private void drawCinemaScope() {
		Graphics g=gg[currentActiveCanvas];
		g.setClip(0,0,getWidth(),getHeight());
		g.setColor(0x00);
		g.fillRect(0,0,getWidth(),31);
		g.fillRect(0,getHeight()-31,getWidth(),31);
	}
	
	/**
	 * Balloon state read by drawEverythingButBackground: text, top left corner and tail flip, set
	 * by the balloon sequences on each frame a balloon should show.
	 */
	boolean drawInGameBalloons=false;
	String inGameBalloonText="";
	int balloonLeft;
	int balloonTop;
	boolean balloonFlipped=false;
	int balloonWidth=170;
	int balloonHeight=60;
	
	/**
	 * Draws a 170 by 60 white ellipse over a black copy offset 2 left and 2 down, hangs the tail
	 * Bob 36 centred under it, mirrored when flipped, and writes the text 7 right and 22 down from
	 * the corner.
	 */
	private void drawInGameBalloons(Graphics g,String currentBalloon,int ll,int tt,boolean flipped) {
		g.setClip(0,0,getWidth(),getHeight());
		g.setColor(0x000000);
		g.fillArc(ll-2,tt+2,balloonWidth,balloonHeight,0,360);
		g.setColor(0xFFFFFF);
		g.fillArc(ll,tt,balloonWidth,balloonHeight,0,360);
		// draw underline
		int lc=ll + balloonWidth/2 - (BobW(36)>>1);
		int tc=tt + balloonHeight;
		if (flipped) {
			drawFlippedBob(g, Bob[36],0,lc,tc,anchor);
		} else {
			g.drawImage(Bob[36], lc,tc,anchor);
		}
		// draw balloon string
		g.setColor(0x000000);
		Font prevFont=g.getFont();
		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_BOLD,Font.SIZE_MEDIUM));
		
		g.drawString(currentBalloon, 
			ll+7, 
			tt+22, 
			Graphics.TOP | Graphics.LEFT
		);		
		g.setFont(prevFont);
	}
	
	/**
	 * Same balloon as drawInGameBalloons but fixed at 120 by 60 and drawn into the active back
	 * buffer, so it stays until that area is redrawn.
	 */
	private void drawOnSchoolBalloons(String currentBalloon,int ll,int tt,boolean flipped){
		Graphics g=gg[currentActiveCanvas];
		g.setClip(0,0,getWidth(),getHeight());
		g.setColor(0x000000);
		g.fillArc(ll-2,tt+2,120,60,0,360);
		g.setColor(0xFFFFFF);
		g.fillArc(ll,tt,120,60,0,360);
		
		// draw underline
		int lc=ll+60-(BobW(36)>>1);
		int tc=tt+60;
		
		if (flipped){
			drawFlippedBob(g, Bob[36],0,lc,tc,anchor);				
			
		} else {
			g.drawImage(Bob[36], lc,tc,anchor);
		}
		
		// draw balloon string
		g.setColor(0x000000);
		Font prevFont=g.getFont();
		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_BOLD,Font.SIZE_MEDIUM));
		g.drawString(currentBalloon, 
			ll+7, 
			tt+22, 
			Graphics.TOP | Graphics.LEFT
		);		
		g.setFont(prevFont);
	}

	/**
	 * Draws the school scene into the active buffer. The sort runs even on frames Sync skipped,
	 * but nothing is drawn then. Order: map, optional tube base under roy or yuki, yuki, then roy
	 * at x 100 and y royY.
	 */
	private void drawScuola(boolean descendingTubeForRoy,boolean descendingTubeForYuki, int tubeX){
		Graphics g;
		sortVisibleDwarfs();
		if (!drawing) return ;
		g=gg[currentActiveCanvas];
		// draw all visible tiles
		background.draw(g);
		
		// roy and tube
		g.setClip(0,0,getWidth(),getHeight());
		
		// draw tube
		if (descendingTubeForRoy){
			// Centres the tube base under roy: tubeX plus half the width difference between Bob 34
			// and Bob 37.
			int cX= tubeX + (BobW(34)- BobW(37))/2;
			drawTubeBase(g,cX,royY+33);
		} else if (descendingTubeForYuki){
			int cX= tubeX + (yuki.width- BobW(37))/2;
			drawTubeBase(g,cX,yuki.getScreenTop()+33);
		}
		
		// draw yuki
		yuki.draw(g);
		
		// draw roy
		g.setClip(100,royY,BobW(34),BobH(34));
		g.drawImage(Bob[34],100,royY,anchor);
		
		// reset clip
		g.setClip(0,0,getWidth(),getHeight());
		
	}
	
	/**
	 * Shows Bob 37 below its first 49 rows: the image is drawn 49 pixels above tt and the clip
	 * starts at tt, so only the bottom oval lands at ll, tt.
	 */
	public void drawTubeBase(Graphics g,int ll,int tt){
		// put small black oval of tube
		g.setClip(ll,tt,BobW(37),BobH(37)-49);
		g.drawImage(Bob[37],ll,tt-49,anchor);
		
		// reset clip
		g.setClip(0,0,getWidth(),getHeight());
	}

	/**
	 * Points h at the active buffer and centres the phone Bob 19 on roy's Bob 34 width; PutBob
	 * draws nothing on frames Sync skipped.
	 */
	private void drawDescendingPhone(int phoneY,int royX){
		h=gg[currentActiveCanvas];
		int cX=royX + (BobW(34)- BobW(19))/2;
		
		h.setClip(0,0,getWidth(),getHeight());
		PutBob(19,cX,phoneY,anchor);
	}
	

	private void drawAscensionTube(Graphics g,int tubeY,int X) {
		// >> binds looser than -, so this is X plus half of (BobW(34)-BobW(37)), centring the tube
		// under Bob 34's width.
		int cX=X + (BobW(34)- BobW(37)>>1);
		int tt=tubeY;
		// Stacks the top 21 rows of Bob 37 tube_segments times, then its top 49 rows below; 8
		// segments give 168 plus 49 pixels, as getTubeTotalHeight says.
		for (int i=0;i<tube_segments;i++) {
			g.setClip(cX,tt, BobW(37),21);
			g.drawImage(Bob[37],cX,tt,anchor);
			tt+=21;
		}
		// add small fragment at the bottom
		tt=tubeY + tube_segments * 21;
		g.setClip(cX,tt,BobW(37),49);
		g.drawImage(Bob[37], cX,tt,anchor);
	}
	
	/**
	 * Centres the ring image Bob 40 and writes menu text 27 under it, white over a black copy one
	 * pixel left and down.
	 */
	private void drawDrin(Graphics g) {

		g.setClip(0,0,getWidth(),getHeight());
		int ll=(getWidth()-BobW(40))/2;
		int tt=(getHeight()-BobH(40))/2;
		g.drawImage(Bob[40], ll,tt,anchor);
		g.setColor(0x000000);
		g.drawString(midlet.menuTexts[27],getWidth()/2-1,tt+BobH(40)+1,Graphics.HCENTER | Graphics.TOP);
		g.setColor(0xFFFFFF);
		g.drawString(midlet.menuTexts[27],getWidth()/2,tt+BobH(40),Graphics.HCENTER | Graphics.TOP);
	}
	
	private void drawSMSToSend(Graphics g) {

		g.setClip(0,0,getWidth(),getHeight());
		
		// The SMS icons sit 2 pixels from the right edge and 40 pixels from the top.
		int ll=getWidth()-BobW(16)-2;
		int tt=40;
		
		g.drawImage(Bob[16], ll,tt,anchor);
		
	}
	
	private void drawSMSToReceive(Graphics g) {

		g.setClip(0,0,getWidth(),getHeight());
		
		int ll=getWidth()-BobW(15)-2;
		int tt=40;
		
		g.drawImage(Bob[15], ll,tt,anchor);
		
	}
	
	
	
	
	private void drawCloud() {
		Graphics g=gg[currentActiveCanvas];
		g.drawImage(Bob[35], cloudX,22,anchor);
	}
	
	boolean drawGameMenu=false;
	
	int turtleRow;
	int turtleCol;
	
	/**
	 * Toggles a turtle frame once turtleDelay has passed; lastTurtle takes StartTime, stamped at
	 * the start of the current loop iteration.
	 */
	private void updateTurtle(){
		if (System.currentTimeMillis()-lastTurtle> turtleDelay){
			// switch frames
			if (!turtleSleeping) turtleFrame=1-turtleFrame;
			else zzzFrame=1-zzzFrame;
			lastTurtle=StartTime;
		}
	}
	
	
		
	/**
	 * Blocking dialogue: text holds one set of lines per speaker turn, shown one line at a time,
	 * advancing each second or on any key press. Sets whose index parity equals flip use xoff1,
	 * yoff1 unflipped; the others use xoff2, yoff2 with a flipped tail. Returns after the last
	 * line and asks for a full redraw.
	 */
	private void drawBalloonsSequence(String[][] text,int xoff1,int yoff1,int xoff2,int yoff2, int flip){
		// draw in game balloons in sequence, from supplied string array
		// need change appropriate offset sets so that they fit speaker dwarfs
		long balloonDelay=1000;
		long lastBalloon=0;
		
		int currentBalloonSet=0;
		int currentBalloonIndex=0;
		// The first line stays on screen a full second before the timer advances it.
		lastBalloon=System.currentTimeMillis();
		
		skipBalloon=false;
		
		InitSync();
		
		String currentBalloon;
		boolean exitFlag=false;
		
		while (!exitFlag) {
			
			// check pause
			checkPause();
			
			// check appropriate offset, from current speaker
			if (System.currentTimeMillis()-lastBalloon>balloonDelay){
				// update balloon index
				currentBalloonIndex++;
				lastBalloon=System.currentTimeMillis();
			} else if (skipBalloon) {
				skipBalloon=false;
				// update balloon index
				currentBalloonIndex++;
				lastBalloon=System.currentTimeMillis();
			}
			
			
				
				// End of a turn: move to the next set, starting at its first line.
				if (currentBalloonIndex==text[currentBalloonSet].length){
					currentBalloonSet++;
					currentBalloonIndex=0;
				}
				
				if (currentBalloonSet==text.length){
					exitFlag=true;
				} else {
				
					// read flipped status and draw dwarf
					
					int xOffset=0;
					int yOffset=0;
					boolean flipped=false;
					
					// With flip 1, set 1 uses the first offsets and set 0 the second, flipped
					// ones.
					if (currentBalloonSet%2==flip){
						xOffset=xoff1;
						yOffset=yoff1;
					} else {
						flipped=true;
						xOffset=xoff2;
						yOffset=yoff2;
					}
					
					inGameBalloonText=currentBalloon=text[currentBalloonSet][currentBalloonIndex];
					balloonLeft=xOffset;
					balloonTop=yOffset;
					balloonFlipped=flipped;
					// The flag is consumed by one paint, so it is set again on each iteration.
					drawInGameBalloons=true;

				}
			
			// draw balloons
			Sync(100);
			repaint();
			serviceRepaints();
		}

		// The balloons were painted over the screen only, so the next updateGameCanvas redraws the
		// whole buffer.
		drawAll=true;

	}
	
	/**
	 * Same timing as drawBalloonsSequence, but every line is yuki's, shown unflipped at 5, 15.
	 */
	private void drawYukiInGameBalloonsSequence(String[][] text){
		// draw in game balloons in sequence, from supplied string array
		long balloonDelay=1000;
		long lastBalloon=0;
		
		int currentBalloonSet=0;
		int currentBalloonIndex=0;
		lastBalloon=System.currentTimeMillis();
		
		skipBalloon=false;
		
		InitSync();
		
		String currentBalloon;
		boolean exitFlag=false;
		
		while (!exitFlag) {
			
			// check pause
			checkPause();
			
			if (System.currentTimeMillis()-lastBalloon>balloonDelay){
				// update balloon index
				currentBalloonIndex++;
				lastBalloon=System.currentTimeMillis();
			} else if (skipBalloon) {
				skipBalloon=false;
				// update balloon index
				currentBalloonIndex++;
				lastBalloon=System.currentTimeMillis();
			}
			
			
				
				if (currentBalloonIndex==text[currentBalloonSet].length){
					currentBalloonSet++;
					currentBalloonIndex=0;
				}
				
				if (currentBalloonSet==text.length){
					exitFlag=true;
				} else {
					inGameBalloonText=currentBalloon=text[currentBalloonSet][currentBalloonIndex];
					balloonLeft=5;
					balloonTop=15;
					balloonFlipped=false;
					drawInGameBalloons=true;

				}
			
			// draw balloons
			Sync(100);
			repaint();
			serviceRepaints();
		}

		drawAll=true;
	}
	
	/**
	 * The lake is crossable only while the turtle sleeps; the two setters keep the flag and the
	 * map in step.
	 */
	public void setTurtleSleeping(){
		turtleSleeping=true;
		background.setLakeCrossable();
	}

	public void setTurtleAwake(){
		turtleSleeping=false;
		background.setLakeNotCrossable();
	}
	
	/**
	 * Creates a fresh thief on cell rr, cc, facing east and walking, and adds it to the draw list.
	 */
	public void createThief(int rr,int cc){
		// a thief met before leaves the dwarfs with the new one
		if (thief!=null) removeDwarf(thief);
		thief=new Dwarf(this,Dwarf.THIEF,5);
		thief.setInitCell(background.width,rr,cc);
		thief.moveDir=EAST;
		thief.setStatusWalk();
		addDwarf(thief);
	}
	
	/**
	 * Costs 30, which callers check first; wakes the turtle so the lake blocks again, puts the
	 * picked berry back on the map, and adds two contacts.
	 */
	private void payThief(){
		thiefGotPaid=true;
		setTurtleAwake();
		restoreBacca();
		money-=30;
		// add two sms to names
		midlet.addToNames(midlet.speakersDatabase[2][0],midlet.speakersDatabase[2][1]);
		midlet.addToNames(midlet.speakersDatabase[4][0],midlet.speakersDatabase[4][1]);
	}

	boolean kenKlarkReady=false;
	
	/**
	 * Also costs 30: unlocks the secondary door, makes the kenClark effect available and adds one
	 * contact.
	 */
	private void payThiefBeforeCastle(){
		thiefGotPaid=true;
		secondaryDoorLocked=false;
		money-=30;
		kenKlarkReady=true;
		midlet.addToNames(midlet.speakersDatabase[5][0],midlet.speakersDatabase[5][1]);
		thiefGotPaidBeforeCastle=true;
	}
	
	/**
	 * Cell row 7, column 15 of the town map, used once the worm has passed, including when the
	 * town is rebuilt later.
	 */
	private void putWormInFinalPosition(){
		wormy.setInitCell(background.width,7,15);
	}
	
	/**
	 * One frame of output: a pending full redraw takes the whole frame; otherwise a held move is
	 * applied through moveHandler and the screen is repainted if Sync allowed drawing.
	 */
	private void updateGameCanvas(){
		if (drawAll){
			// draw an entire frame
			drawAll(true);
			drawAll=false;
		} else {
			// get moving key
			if (moveCommand!=NO_KEY){
				moveHandler(moveCommand);
			}
			
			// render canvas in double-buffer area
			if (drawing){
				repaint();
				serviceRepaints();
			}
		}
	}
	
	/**
	 * Handles the menu request from evaluateGameKeys: sets mode 0, makes the other buffer active
	 * with h on it, so the buffer that was shown becomes the one copyFreezeOfTheGame copies, then
	 * runs the midlet's menu. Returns true to leave the loop when toMainMenu was chosen; otherwise
	 * play resumes with a redrawn buffer.
	 */
	private boolean checkGoToMenu(){
		boolean exit=false;
		if (drawGameMenu){
			drawGameMenu=false;
			gameMode=stefanoMode;
			newActiveCanvas=1-currentActiveCanvas;
			currentActiveCanvas=newActiveCanvas;
			h=gg[currentActiveCanvas];
			midlet.drawGameMenu();
			if (toMainMenu){
				// exit loop, going straight to title
				exit=true;
			} else {
				// else reset and wash
				gameMode=playingMode;
				// Redraws without repainting; the next updateGameCanvas frame shows it.
				drawAll(false);
			}
		}
		return exit;
	}

	/**
	 * Moves the pig 2 right and 4 up each frame and flips its projectile frame. When fighting, the
	 * stars frame cycles and all visible enemies are hurt each time it wraps to 0. Returns true on
	 * the frame the pig has fully left the top, about (200+BobH(51))/4 frames after it starts at
	 * 200.
	 */
	private boolean updateFlyingPig(boolean fighting){
		boolean finished=false;
		if (flyingPig){
			// blow away pig
			pigLeft+=pigStepX;
			pigTop-=pigStepY;
			pigFrame=1-pigFrame;
			if (fighting){
				// change frame and injure on kick only
				specialStarsFrame++;
				if (specialStarsFrame==yuki.starsSequenceFrames){
					specialStarsFrame=0;
				}
				if (specialStarsFrame==0){
					// injure all enemies
					injureAllVisibleEnemies(); 
				}
			}
			
			// Fully off screen: the effect ends and the pig goes back to its start.
			if (pigTop<-BobH(51)){
				// stop
				deactivateFlyingPig();
				restoreFlyingPig();
				finished=true;
			}
		}
		return finished;
	}
	
	/**
	 * The worm loses 20 from the life it had when the pig was bought, not from its current life.
	 * On-screen living enemies then receive SMASH_COMMAND.
	 */
	private void deactivateFlyingPig(){
		flyingPig=false;
		// remove energy from worm
		if (wormy!=null && wormy.inScreen()){
			wormy.lifePoints=oldWormLifePoints-20;
		}
		// check worm death
		if (wormy.lifePoints<=0) {
			wormy.command=Dwarf.DIE_COMMAND;
		}
		
		// deactivate all enemies
		for (int i=0;i<MAX_NUM_ENEMIES;i++){
			// SMASH_COMMAND goes only to assigned enemies that are on screen and alive.
			if (assignedEnemy[i] && enemies[i].inScreen() && !enemies[i].died){
				enemies[i].command=Dwarf.SMASH_COMMAND;
			}
		}
	}
	
	private int oldWormLifePoints=-1;
	
	/**
	 * Costs 25 and needs butaSpecialCallDone, while no pig flies. The worm's life is recorded
	 * even when the purchase is refused.
	 */
	private void activateFlyingPig(){
		// Recorded so deactivateFlyingPig can subtract 20 from this value.
		if (wormy!=null) oldWormLifePoints=wormy.lifePoints;
		if (butaSpecialCallDone && money>=25 && !flyingPig){
			money-=25;
			flyingPig=true;
		}
	}

	/**
	 * Hint timers and once-only flags for the town; standardHelpDelay is measured from these start
	 * times.
	 */
	long searchButcherTime=0;
	boolean butcherHelpGiven=false;
	boolean cityEnergyShopHelpGiven=false;
	long searchWormTime=0;
	boolean wormHelpGiven=false;
	
	boolean butcherFound=false;
	boolean wormFound=false;
	
	/**
	 * Sends at most one hint per call, in priority order: the butcher three minutes after the town
	 * starts, the energy shop when the battery counter reaches 4, then the worm after the pig
	 * call. Each hint is sent once, and none after the goal it helps with is reached.
	 */
	void checkUsefulSMSForTown(){
		
		if (!talkedToButcher && !butcherHelpGiven && !butcherFound && StartTime-searchButcherTime>standardHelpDelay){
			midlet.haveSmsToReceive=true;
			midlet.addIncomeSMS("rem",midlet.searchButcherHelpSMS[0]);
			butcherHelpGiven=true;
		} else if (midlet.batteryDecrease>=4 && !cityEnergyShopHelpGiven){
			midlet.haveSmsToReceive=true;
			midlet.addIncomeSMS("rem",midlet.cityEnergyShopHelpSMS[0]);
			cityEnergyShopHelpGiven=true;
		} else if (butaSpecialCallDone && !wormHelpGiven  && !wormFound && StartTime-searchWormTime>standardHelpDelay){
			midlet.haveSmsToReceive=true;
			midlet.addIncomeSMS("rem",midlet.searchWormHelpSMS[0]);
			wormHelpGiven=true;
		}
	}
	
	/**
	 * Town loop. Besides the common cycle it runs the worm passing scene, the phone call after it,
	 * the butcher talk and two exits: back to the wood after the butcher talk, or on to the castle
	 * wood. Contacts 0, 1 and 3 are added first.
	 */
	public void playTown(){
		boolean exit=false;
		boolean wormRemCall=false;
		boolean ringingPhone=false;
		boolean activateEnemies=true;
		boolean firstCheckPointSignaled=false;
		boolean drawExitMessage=false;
		boolean drawBackMessage=false;
		
		// Starts the butcher hint clock.
		searchButcherTime=System.currentTimeMillis();
		
		midlet.addToNames(midlet.speakersDatabase[0][0],midlet.speakersDatabase[0][1]);
		midlet.addToNames(midlet.speakersDatabase[1][0],midlet.speakersDatabase[1][1]);
		midlet.addToNames(midlet.speakersDatabase[3][0],midlet.speakersDatabase[3][1]);
		roundRobin=0;
		InitSync();
		while (!exit){
			// check pause
			checkPause();
			StartTime=System.currentTimeMillis();
			
			// evaluate pressure
			evaluateGameKeys();
			
			// reassign enemies if needed
			if (reAssignEnemies){
				updateEnemiesFromMap();
				createDwarfVector();
				reAssignEnemies=false;
			}
			
			// check if going to main menu
			exit=checkGoToMenu();
			
			// check if there's an useful suggestion to give
			checkUsefulSMSForTown();
			
			// check if there are used sms
			checkSMSToSend();
			// check if incoming sms were read
			checkSMSToReceive();
			
			// check if inside shop
			checkShop();
			
			// check checkpoints signals
			signalNewCheckPoint();
			
			// Starts the check-point blink once, on the first iteration.
			if (!firstCheckPointSignaled){
				startSignalingNewCheckPoint();
				firstCheckPointSignaled=true;
			}
			
			// Until the worm has passed, it moves while on screen and while yuki's row minus its
			// row is below 2; moveHandler ignores yuki's moves meanwhile.
			if (!passedWorm){
				// distance between wormy and yuki
				int ry=background.getRow(yuki.feetX,yuki.feetY);
				int rw=background.getRow(wormy.feetX,wormy.feetY);
				passingWorm=(wormy.inScreen() && ry-rw<2);
				if (passingWorm) {
					updateWorm();
					// once out of screen, ring the phone
					if (!wormy.inScreen()){
						// Once off screen, the worm is parked at its final cell and the phone
						// starts ringing.
						passingWorm=false;
						passedWorm=true;
						putWormInFinalPosition();
						skipDrin=false;	
						ringingPhone=true;						
					}
				}
			} else if (ringingPhone){
				// Rings until fire is pressed; the frame showCallBeep returns false starts the
				// call.
				ringingPhone=showCallBeep();
				wormRemCall=!ringingPhone;
			}
			
			// Shows the call in mode 0, then re-enables enemy updates.
			if (wormRemCall){
				stopScrolling();
				drawAll(false);
				gameMode=stefanoMode;
				midlet.drawInGameCall(false, midlet.wormRemCall, true);
				gameMode=playingMode;
				wormRemCall=false;
				activateEnemies=true;
			}
			
			// Set by the entrance check one iteration earlier, so the Loading overlay was painted
			// before the wood is rebuilt here; this loop then returns to its caller.
			if (drawBackMessage){
				// draw message on screen, and go back
				drawMessageOverScreen=true;
				drawBackMessage=true;
				drawAll(true);
				// cut away unneeded images
				destroyLevel();
				System.gc();
				restorePreviousLevel();
				drawAll(false);
				exit=true;
			}

			// Going back is possible only after talking to the butcher.
			if ( background.isNearEntrance(yuki) && talkedToButcher){
				// draw message on screen, and go to previous level
				drawMessageOverScreen=true;
				drawBackMessage=true;
				overScreenMessage="Loading";
				drawAll(false);
			}
			
			if (gameOver){
				overScreenMessage="Game Over";
				theEnd();
				if (toMainMenu) exit=true;
			}
			
			// Leaving happens before the level change below, so a finished game does not load the
			// next level.
			if (exit) return;
			
			// Set by the exit check one iteration earlier: the castle wood is loaded and played
			// inside this call, and only toMainMenu ends this loop when it returns.
			if (drawExitMessage){
				destroyLevel();
				System.gc();
				loadEnemies(2);
				initGame(2,false);
				drawMessageOverScreen=false;
				drawExitMessage=false;
				playCastleWood();
				if (toMainMenu) exit=true;
			}
			
			if (background.isNearExit(yuki)){
				// draw message on screen, and go to next level
				drawMessageOverScreen=true;
				drawExitMessage=true;
				overScreenMessage="Loading";
				drawAll(false);
			}
			
			// The butcher talk happens once; yuki is turned east afterwards.
			if (background.isNearButcher(yuki) && !talkedToButcher) {
				// talk with butcher
				butcherFound=true;
				stopScrolling();
				drawAll(false);
				drawBalloonsSequence(midlet.yukiAndButcherBalloons,5,12,0,10,1);
				talkedToButcher=true;
				yuki.moveDir=EAST;
				yuki.updateDimensions();
				yuki.redrawMe=true;
			}
			
			// update player yuki
			updateYuki();
			// update wormy
			if (passedWorm && background.inVisibleTiles(wormy) && !wormy.died) updateWorm();
			// update enemies
			if (activateEnemies){
				// Only one enemy slot is updated per frame, in turn, so each of the 4 moves every
				// fourth frame.
				updateEnemies(roundRobin);
				roundRobin++;
				if (roundRobin>=MAX_NUM_ENEMIES) roundRobin=0;
			}
			
			// update flying pig if fighting with worm
			updateFlyingPig(true);
			
			// updateGameCanvas and then Sync(100) end each iteration, pacing the loop at about 10
			// frames per second.
			updateGameCanvas();
			Sync(100);
		}
	}
	
	
	
	int roundRobin=0;
	
	// TOWN STATUS
	public boolean lockRemCallDone=false;
	/**
	 * Secondary door cell and lock; payThiefBeforeCastle clears the lock.
	 */
	public int secondaryDoorRow=-1;
	public int secondaryDoorCol=-1;
	public boolean secondaryDoorLocked=true;
	
	public boolean thiefBeforeCastleTalk=false;
	public boolean talkedThiefBeforeCastle=false;
	
	public boolean receiveSMSFromThief=false;
	public long startWaitingForSMS=0;
	
	/**
	 * Blink counter and timer shared by checkSMSToSend and checkSMSToReceive; each run toggles its
	 * icon 4 times, one per second, then resets numBlip to 4.
	 */
	int numBlip=4;
	long lastBlip=0;
	long blipDelay=1000;
	
	/**
	 * Blinks the send icon while the midlet's showSmsToSend is set: 4 toggles one second apart
	 * (on, off, on, off), after which showSmsToSend is cleared and the icon ends hidden. Returns
	 * true when no blinking is pending.
	 */
	private boolean checkSMSToSend(){
		
		if (midlet.showSmsToSend){
			if (System.currentTimeMillis()-lastBlip>blipDelay){
				drawSMSToSendOnGame=!drawSMSToSendOnGame;
				lastBlip=System.currentTimeMillis();
				numBlip--;
				midlet.showSmsToSend=!(numBlip<=0);
			}
			// reset if done
			if (!midlet.showSmsToSend) numBlip=4;
		}
		
		return !midlet.showSmsToSend;
		
	}
	
	/**
	 * Same blinking for the receive icon; as it shares numBlip and lastBlip, a send and a receive
	 * blink running together use up the same four toggles.
	 */
	private void checkSMSToReceive(){
		if (midlet.haveSmsToReceive){
			if (System.currentTimeMillis()-lastBlip>blipDelay){
				drawSMSToReceiveOnGame=!drawSMSToReceiveOnGame;
				lastBlip=System.currentTimeMillis();
				numBlip--;
				midlet.haveSmsToReceive=!(numBlip<=0);
			}
			// reset if done
			if (!midlet.haveSmsToReceive) numBlip=4;
			
		}
	}

	long lastDrin=0;
	long drinDelayActive=2000;
	long drinDelayPassive=1000;
	/**
	 * drinDelay alternates between these: after the ring image turns on it waits 2000 ms, after it
	 * turns off 1000 ms.
	 */
	long drinDelay=drinDelayPassive;
	
	/**
	 * Rings the phone overlay until skipDrin is set by the fire key: each time the image turns on
	 * it stays two seconds, each time it turns off it stays hidden one. Returns false once
	 * skipped, which the loops read as the call being answered, and hides the image.
	 */
	private boolean showCallBeep(){
		boolean show=!skipDrin;
		if (show) {
			if (System.currentTimeMillis()-lastDrin>drinDelay){
				drawDrinOnGame=!drawDrinOnGame;
				lastDrin=System.currentTimeMillis();
				if (drinDelay==drinDelayActive){
					drinDelay=drinDelayPassive;
				} else {
					drinDelay=drinDelayActive;
				}
			}
		} else drawDrinOnGame=false;
		return show;
	}
	
	boolean royDungeonCallDone=false;
	int totalEnemies=30;
	
	/**
	 * Dungeon loop: rem's call rings on entry and enemies stay idle until it is answered; roy's
	 * call rings once yuki reaches the upper half; the gates open when the killed count reaches
	 * the map's enemy total; the exit loads the midori castle inside this call.
	 */
	public void playDungeon(){
		midlet.addToNames(midlet.speakersDatabase[0][0],midlet.speakersDatabase[0][1]);
		midlet.addToNames(midlet.speakersDatabase[1][0],midlet.speakersDatabase[1][1]);
		midlet.addToNames(midlet.speakersDatabase[2][0],midlet.speakersDatabase[2][1]);
		midlet.addToNames(midlet.speakersDatabase[3][0],midlet.speakersDatabase[3][1]);
		midlet.addToNames(midlet.speakersDatabase[4][0],midlet.speakersDatabase[4][1]);
		midlet.addToNames(midlet.speakersDatabase[5][0],midlet.speakersDatabase[5][1]);
		// From the dungeon on, every later initGame starts the field counter at 1.
		initFieldDecrease=1;
		midlet.fieldDecrease=initFieldDecrease;
		
		boolean exit=false;
		boolean activateEnemies=false;
		boolean ringingPhone=true;
		boolean remCall=false;
		boolean remCallDone=false;
		boolean royCall=false;
		boolean firstCheckPointSignaled=false;
		boolean drawExitMessage=false;
		boolean dungeonGatesOpened=false;
		roundRobin=0;
		skipDrin=false;
		killedEnemies=0;
		// Counted from the map; drawBatteryAndField shows the remaining number while in level 3.
		totalEnemies=background.countTotalLevelEnemies();
		
		InitSync();
		while (!exit){
			// check pause
			checkPause();
			StartTime=System.currentTimeMillis();
			// evaluate pressure
			evaluateGameKeys();
			
			// reassign enemies if needed
			if (reAssignEnemies){
				updateEnemiesFromMap();
				createDwarfVector();
				reAssignEnemies=false;
			}
			
			// check if going to main menu
			exit=checkGoToMenu();
			
			// check if there are used sms
			checkSMSToSend();
			// check if incoming sms were read
			checkSMSToReceive();
			
			// check checkpoints signals
			signalNewCheckPoint();
			
			if (!firstCheckPointSignaled){
				startSignalingNewCheckPoint();
				firstCheckPointSignaled=true;
			}
			
			// check rem and roy calls
			if (ringingPhone) {
				ringingPhone=showCallBeep();
				// The first answered ring is rem's call, any later one roy's.
				if (!remCallDone) remCall=!ringingPhone;
				else royCall=!ringingPhone;
			}
			
			if (remCall){
				stopScrolling();
				drawAll(false);
				gameMode=stefanoMode;
				midlet.drawInGameCall(false,midlet.remDungeonCall,true);
				gameMode=playingMode;
				remCall=false;
				remCallDone=true;
				activateEnemies=true;
			} else if (royCall) {
				stopScrolling();
				drawAll(false);
				gameMode=stefanoMode;
				midlet.drawInGameCall(false, midlet.royDungeonCall, true);
				gameMode=playingMode;
				royCall=false;
				royDungeonCallDone=true;
			}
			
			if (!royDungeonCallDone){
				// ring roy's call once yuki is in the upper half of the dungeon
				int rr=background.getRow(yuki.feetX,yuki.feetY);
				// >> binds tighter than <, so the test is rr < numrows/2; while roy's call is
				// pending it re-arms the ring on every frame spent there.
				if  (rr<background.numrows>>1){
					skipDrin=false;	
					ringingPhone=true;						
				}
			}
			
			if (drawExitMessage){
				destroyLevel();
				System.gc();
				// reload enemies
				loadEnemies(4);
				initGame(4,false);
				drawMessageOverScreen=false;
				drawExitMessage=false;
				playMidoriCastle();
				if (toMainMenu) exit=true;
			}
			
			if (gameOver){
				overScreenMessage="Game Over";
				theEnd();
				if (toMainMenu) exit=true;
			}
			
			if (exit) return ;
			

			if (background.isNearDungeonExit(yuki)){
				// draw message on screen, and go to next level
				drawMessageOverScreen=true;
				drawExitMessage=true;
				overScreenMessage="Loading";
				drawAll(false);
			}
			
			// open dungeon gates if all enemies are killed
			if (killedEnemies>=totalEnemies && !dungeonGatesOpened){
				// Opens once, sends rem's SMS and redraws so the open gates show.
				background.openDungeonGates();
				midlet.haveSmsToReceive=true;
				midlet.addIncomeSMS("rem",midlet.allEnemiesKilledSMS[0]);
				dungeonGatesOpened=true;
				drawAll(false);
			}
			
			// update player yuki
			updateYuki();
			// update enemies
			if (activateEnemies){
				updateEnemies(roundRobin);
				roundRobin++;
				if (roundRobin>=MAX_NUM_ENEMIES) roundRobin=0;
			}
			
			updateGameCanvas();
			Sync(100);
		}
		
	}
	
	
	public boolean kenClarkActive=false;
	public int kenSunFrame=0;
	public int kenClarkRow=-1;
	public int kenClarkCol=-1;
	private long kenClarkDelay=100;
	private long lastKenClark=0;
	private long kenCounter=0;
	
	/**
	 * Every 100 ms while active it swaps the sun frame and steps the stars frame; each time that
	 * frame is a multiple of 3, 0 included, all visible enemies are hurt and kenCounter drops by
	 * one. Starting from 20, the effect ends after 20 hits and a full redraw clears it.
	 */
	private void updateKenClark(){
		// change sun frame every some millisec
		if (kenClarkActive){
			if (System.currentTimeMillis()-lastKenClark>kenClarkDelay){
				kenSunFrame=1-kenSunFrame;
				specialStarsFrame++;
				if (specialStarsFrame==yuki.starsSequenceFrames){
					specialStarsFrame=0;
				}
				if (specialStarsFrame%3==0){
					// injure all enemies
					injureAllVisibleEnemies(); 
					kenCounter--;
				}
				lastKenClark=System.currentTimeMillis();
			}
			if (kenCounter==0){
				kenClarkActive=false;
				drawAll=true;
			}
		}
		
	}
	
	private void activateKenClark(){
		// Costs 20 and needs kenklarkCallDone; the effect is placed one row and one column before
		// yuki's cell.
		if (money>=20 && kenklarkCallDone){
			kenCounter=20;
			// activate
			kenClarkRow=background.getRow(yuki.feetX,yuki.feetY)-1;
			kenClarkCol=background.getCol(yuki.feetX,yuki.feetY)-1;
			money-=20;
			kenClarkActive=true;
		}
		
	}
	
	public boolean goToEpilogue=false;
	public boolean everybodyIsThere=false;
	public int numAppearingCrowd=4;
	/**
	 * Per-index data for the crowd shown in inGameEpilogue; lastAppearedCrowd counts from -1 up to
	 * numAppearingCrowd-1 as entries are revealed.
	 */
	public int[] appearingBobs={34, 56, 60, 53 };
	public int[] appearingRows={ 0, -2, -2, -1 };
	public int[] appearingCols={ 2,  0, -1, -1 };
	public int lastAppearedCrowd=-1;
	
	/**
	 * Scripted ending: yuki walks towards umeboshi, the view moves, they talk, the crowd appears
	 * and the pig flies; once it has left the screen, the game ends.
	 */
	public void inGameEpilogue() {
		// Stage flags, handled one per iteration: walk to umeboshi, move the camera, talk, then
		// reveal the crowd.
		boolean towardsUmeboshi=true;
		boolean talkToUmeboshi=false;
		boolean moveCamera=false;
		
		long lastAppear=0;
		long appearDelay=500;
		
		int dwarfCounter=0;
		
		
		boolean exit=false;
		InitSync();
		while (!exit) {
			
			// check pause
			checkPause();
			
			if (towardsUmeboshi) {
				int targetRow,targetCol;
				targetRow=background.getRow(umeboshi.feetX,umeboshi.feetY)+2;
				targetCol=background.getCol(umeboshi.feetX,umeboshi.feetY);
				// yuki steps towards the cell two rows below umeboshi each iteration; a result of
				// -1 or less ends the walk, and the two are turned to face each other.
				towardsUmeboshi=yuki.reachFor(targetRow,targetCol)>-1;
				if (!towardsUmeboshi){
					moveCamera=true;
					yuki.stop();
					yuki.moveDir=NORTH;
					yuki.updateDimensions();
					umeboshi.moveDir=SOUTH;
					umeboshi.updateDimensions();
					drawAll(false);
				}
			} else if (talkToUmeboshi){
				
				// Balloon offsets come from the two screen positions, so umeboshi's balloon
				// follows wherever umeboshi stands relative to yuki.
				int dx=umeboshi.getScreenLeft()-yuki.getScreenLeft()-25;
				int dy=umeboshi.getScreenTop()-yuki.getScreenTop()+5;
			
				int xoff_yuki=-5;
				int xoff_umeboshi=dx-10;
				
				int yoff_yuki=42;
				int yoff_umeboshi=52+dy;
				
				yuki.stop();
				drawBalloonsSequence(midlet.yukiAndUmeboshiFinalBalloons,xoff_umeboshi,yoff_umeboshi,xoff_yuki,yoff_yuki,1);
				
				drawAll(false);
				// stop talking and begin entrances
				talkToUmeboshi=false;
				// say everybody's there
				everybodyIsThere=true;
				lastAppear=System.currentTimeMillis();
				
			} else if (moveCamera) {
				
				// The view keeps scrolling north until yuki is within 40 pixels of the left edge,
				// then the talk starts.
				if (yuki.getScreenLeft()>40){
					scrollMyCanvas(NORTH);
				} else {
					// now yuki returns talking with umeboshi
					moveCamera=false;
					talkToUmeboshi=true;
				}
				
			} else if (everybodyIsThere && (System.currentTimeMillis()-lastAppear>appearDelay)){
				// append all dwarfs, then the flying pig
					if (lastAppearedCrowd<numAppearingCrowd-1){
						// Every 500 ms one more crowd index is revealed; after the last, the worm,
						// farter, octopus, drake and thief are added one per tick, and on the
						// sixth tick the pig flies.
						lastAppearedCrowd++;
					} else {
						// wormy
						if (dwarfCounter==0){
							addWormyToEpilogue();
						} else if (dwarfCounter==1){
							addFarterToEpilogue();
						} else if (dwarfCounter==2){
							addOctopusToEpilogue();
						} else if (dwarfCounter==3){
							addDrakeToEpilogue();
						} else if (dwarfCounter==4){
							addThiefToEpilogue();
						} else if (dwarfCounter==5){
							flyingPig=true;
						}
						dwarfCounter++;
					}
					drawAll(false);
					lastAppear=System.currentTimeMillis();
			} 
			
			// Without fighting the pig hurts nobody; once it leaves the screen the end message is
			// shown.
			if (updateFlyingPig(false)){
				overScreenMessage="The End";
				theEnd();
				if (toMainMenu) exit=true;
			}
			
			repaint();
			serviceRepaints();
			Sync(100);
			
		}
		
	}
	
	/**
	 * Waits for a key with the overlay message on screen, then switches to mode 0, unloads the
	 * level images and sets toMainMenu, which every nested play loop checks before returning.
	 */
	public void theEnd(){
		ResetKeys();
		drawDrinOnGame=false;
		drawMessageOverScreen=true;
		repaint();
		serviceRepaints();
		ReadKey();
		drawMessageOverScreen=false;
		// h is pointed back at the active buffer.
		h=gg[currentActiveCanvas];
		gameMode=stefanoMode;
		midlet.unloadLevelBobs(currentLevel);
		toMainMenu=true;
	}
	
	public boolean drawMessageOverScreen=false;
	public String overScreenMessage="";
	
	/**
	 * Dims the screen by tiling Bob 31 in a 4 by 8 grid, then writes overScreenMessage in the
	 * black bitmap font centred on screen.
	 */
	public void drawMessageOverScreen(Graphics g) {
		g.setClip(0,0,getWidth(),getHeight());
		// draw dim-o-stuff
		for (int i=0;i<4;i++){
			for (int j=0;j<8;j++){
				g.drawImage(Bob[31],i*BobW(31),j*BobH(31),Graphics.TOP | Graphics.LEFT);
			}
		}
		// draw messages
		GText(g,getWidth()/2,getHeight()/2,overScreenMessage,0,1,true);
	}
	
	/**
	 * Each epilogue helper places one character near umeboshi's current cell, facing south; the
	 * worm goes one row above and replaces wormy.
	 */
	public void addWormyToEpilogue(){
		int ru=background.getRow(umeboshi.feetX,umeboshi.feetY);
		int cu=background.getCol(umeboshi.feetX,umeboshi.feetY);
		wormy=new Dwarf(this,Dwarf.WORM,60);
		wormy.moveDir=SOUTH;
		wormy.setStatusWalk();
		wormy.setInitCell(background.width,ru-1,cu);
		addDwarf(wormy);
	}
	
	public void addFarterToEpilogue(){
		int ru=background.getRow(umeboshi.feetX,umeboshi.feetY);
		int cu=background.getCol(umeboshi.feetX,umeboshi.feetY);
		Dwarf farty=new Dwarf(this,Dwarf.FARTER,3);
		farty.moveDir=SOUTH;
		farty.setStatusWalk();
		farty.setInitCell(background.width,ru-1,cu+1);
		addDwarf(farty);
	}

	public void addOctopusToEpilogue(){
		int ru=background.getRow(umeboshi.feetX,umeboshi.feetY);
		int cu=background.getCol(umeboshi.feetX,umeboshi.feetY);
		Dwarf octopussy=new Dwarf(this,Dwarf.OCTOPUS,3);
		octopussy.moveDir=SOUTH;
		octopussy.setStatusWalk();
		octopussy.setInitCell(background.width,ru-1,cu-1);
		addDwarf(octopussy);
	}

	public void addDrakeToEpilogue(){
		int ru=background.getRow(umeboshi.feetX,umeboshi.feetY);
		int cu=background.getCol(umeboshi.feetX,umeboshi.feetY);
		Dwarf draky=new Dwarf(this,Dwarf.DRAKE,3);
		draky.moveDir=SOUTH;
		draky.setStatusWalk();
		draky.setInitCell(background.width,ru-2,cu);
		addDwarf(draky);
	}

	public void addThiefToEpilogue(){
		int ru=background.getRow(umeboshi.feetX,umeboshi.feetY);
		int cu=background.getCol(umeboshi.feetX,umeboshi.feetY);
		Dwarf thiefy=new Dwarf(this,Dwarf.THIEF,3);
		thiefy.moveDir=SOUTH;
		thiefy.setStatusWalk();
		thiefy.setInitCell(background.width,ru,cu-2);
		addDwarf(thiefy);
	}
	
	public boolean kenklarkCallDone=false;
	
	/**
	 * Last castle loop: only yuki, umeboshi and the kenClark effect are updated, no enemy slots.
	 * The epilogue runs inside this call when goToEpilogue is set.
	 */
	public void playUmeboshiCastle(){
		// add all names
		midlet.addToNames(midlet.speakersDatabase[0][0],midlet.speakersDatabase[0][1]);
		midlet.addToNames(midlet.speakersDatabase[1][0],midlet.speakersDatabase[1][1]);
		midlet.addToNames(midlet.speakersDatabase[2][0],midlet.speakersDatabase[2][1]);
		midlet.addToNames(midlet.speakersDatabase[3][0],midlet.speakersDatabase[3][1]);
		midlet.addToNames(midlet.speakersDatabase[4][0],midlet.speakersDatabase[4][1]);
		midlet.addToNames(midlet.speakersDatabase[5][0],midlet.speakersDatabase[5][1]);
		
		// The kenClark effect is always available here, whatever happened before.
		if (!kenKlarkReady){
			kenKlarkReady=true;
		}
		
		boolean firstCheckPointSignaled=false;
		boolean exit=false;
		
		InitSync();
		while (!exit){
			// check pause
			checkPause();
			StartTime=System.currentTimeMillis();
			// evaluate pressure
			evaluateGameKeys();
			
			// check if going to main menu
			exit=checkGoToMenu();
			
			// check if there are used sms
			checkSMSToSend();
			// check if incoming sms were read
			checkSMSToReceive();
			
			
			// check checkpoints signals
			signalNewCheckPoint();
			
			if (!firstCheckPointSignaled){
				startSignalingNewCheckPoint();
				firstCheckPointSignaled=true;
			}
			
			// check the decrease of kenclark counter
			updateKenClark();
			
			
			// update player yuki
			updateYuki();
			updateUmeboshi();
			
			// check if going to epilogue
			if (goToEpilogue){
				inGameEpilogue();
				if (toMainMenu) exit=true;
			}
			
			if (gameOver){
				overScreenMessage="Game Over";
				theEnd();
				if (toMainMenu) exit=true;
			}
			
			updateGameCanvas();
			Sync(100);
		}
		
		
	}
	
	
	public boolean gameOver=false;
	public boolean midoriFighting=false;
	public boolean midoriUnpowered=false;
	public int flyMidoriOffset=0;
	boolean midoriFlied=false;
	
	/**
	 * Midori castle loop: approaching the fight cell starts a talk and the battle with a ringing
	 * rem call; once midori is unpowered, a second approach plays a farewell and midori flies off;
	 * the arena entrance loads the last castle inside this call.
	 */
	public void playMidoriCastle(){
		midlet.addToNames(midlet.speakersDatabase[0][0],midlet.speakersDatabase[0][1]);
		midlet.addToNames(midlet.speakersDatabase[1][0],midlet.speakersDatabase[1][1]);
		midlet.addToNames(midlet.speakersDatabase[2][0],midlet.speakersDatabase[2][1]);
		midlet.addToNames(midlet.speakersDatabase[3][0],midlet.speakersDatabase[3][1]);
		midlet.addToNames(midlet.speakersDatabase[4][0],midlet.speakersDatabase[4][1]);
		midlet.addToNames(midlet.speakersDatabase[5][0],midlet.speakersDatabase[5][1]);
		
		if (!kenKlarkReady){
			kenKlarkReady=true;
		}
		boolean exit=false;
		boolean activateEnemies=true;
		boolean ringingPhone=false;
		boolean remCall=false;
		boolean remCallDone=false;
		boolean firstCheckPointSignaled=false;
		boolean drawExitMessage=false;
		// Fight state is reset on every entry.
		midoriFighting=false;
		midoriFlied=false;
		boolean midoriFlying=false;
		flyMidoriOffset=0;
		
		roundRobin=0;
		InitSync();
		while (!exit){
			// check pause
			checkPause();
			StartTime=System.currentTimeMillis();
			// evaluate pressure
			evaluateGameKeys();
			
			// reassign enemies if needed
			if (reAssignEnemies){
				updateEnemiesFromMap();
				createDwarfVector();
				reAssignEnemies=false;
			}
			
			// check if going to main menu
			exit=checkGoToMenu();
			
			// check if there are used sms
			checkSMSToSend();
			// check if incoming sms were read
			checkSMSToReceive();
			// check if inside shop
			checkShop();
			
			// check checkpoints signals
			signalNewCheckPoint();
			
			if (!firstCheckPointSignaled){
				startSignalingNewCheckPoint();
				firstCheckPointSignaled=true;
			}
			
			// stop fighting once midori is unpowered and the sms blinking is over
			// checkSMSToSend returns true once its blinking is over.
			if (checkSMSToSend() && midoriUnpowered){
				// The fight ends here and an injured yuki is set back to walking.
				midoriFighting=false;
				if (yuki.status==Dwarf.INJURED) {
					yuki.setStatusWalk();
					yuki.redrawMe=true;
				}
			}
			// check if incoming sms were read
			checkSMSToReceive();
			
			// check rem call
			if (ringingPhone) {
				// The rem call plays on the frame the ringing is skipped.
				ringingPhone=showCallBeep();
				remCall=!ringingPhone;
				if (remCall){
					stopScrolling();
					drawAll(false);
					gameMode=stefanoMode;
					midlet.drawInGameCall(false, midlet.fightingMidoriRemCall, true);
					gameMode=playingMode;
					remCall=false;
					remCallDone=true;
				}
			}
			
			// With midori still powered the battle starts and rem calls; once unpowered, the next
			// approach plays the farewell, only once and not while yuki is dying.
			if (!midoriFighting && background.isApproachingFightingMidori(yuki)) {
				if (yuki.status!=Dwarf.DIE && midoriUnpowered && !midoriFlied && !midoriFlying){
					stopScrolling();
					drawAll(false);
					
					talkToUnpoweredMidori();
					
					midoriFlying=true;
				} else if (!midoriUnpowered) {
					stopScrolling();
					drawAll(false);
					// yuki gets stopped and Midori appears, chats and the battle begins
					talkToBadMidori();
					midoriFighting=true;
					skipDrin=false;	
					ringingPhone=true;						
				}
			}
			
			if (midoriFlying){
				// move midori away
				if (flyMidoriOffset<150){
					// Midori rises 10 pixels per frame until the offset reaches 150, 15 frames,
					// with a full redraw each time.
					flyMidoriOffset+=10;
					drawAll(false);
				} else {
					midoriFlying=false;
					midoriFlied=true;
				}
			}
			
			// Set by the arena entrance check one iteration earlier, after the Loading overlay was
			// shown.
			if (drawExitMessage){
				destroyLevel();
				System.gc();
				// reload enemies
				loadEnemies(5);
				initGame(5,false);
				drawMessageOverScreen=false;
				drawExitMessage=false;
				playUmeboshiCastle();
				if (toMainMenu) exit=true;
			}
			
			if (gameOver){
				overScreenMessage="Game Over";
				theEnd();
				if (toMainMenu) exit=true;
			}
			
			if (exit) return ;
				
			if (background.isNearUmeboshiArenaEntrance(yuki)){
				// draw message on screen, and go to next level
				drawMessageOverScreen=true;
				drawExitMessage=true;
				overScreenMessage="Loading";
				drawAll(false);
			}

			// Applied once per request with a full redraw, then the request is cleared.
			if (openUmeboshiGates){
				background.openUmeboshiGates();
				drawAll(false);
				openUmeboshiGates=false;
			}
			
			// update player yuki
			updateYuki();
			
			if (midoriFighting){
				updateMidori();
			}
			// update enemies
			if (activateEnemies){
				updateEnemies(roundRobin);
				roundRobin++;
				if (roundRobin>=MAX_NUM_ENEMIES) roundRobin=0;
			}
			
			updateGameCanvas();
			Sync(100);
		}
		
		
	}
	
	boolean specialUmeboshiNumberCalled=false;
	boolean openUmeboshiGates=false;

	/**
	 * Castle wood loop: a rem call about the locked door, the thief dialogues and payment, the
	 * door opened once paid, and the entry into the dungeon, which is played inside this call.
	 */
	public void playCastleWood(){
		boolean exit=false;
		// Allows the umedoor remark only once per visit to this level.
		boolean whatAWonderfulUmedoor=true;
		thiefCreated=false;
		boolean ringingPhone=false;
		boolean lockRemCall=false;
		boolean activateEnemies=true;
		boolean unlockedSecondaryDoor=false;
		boolean firstCheckPointSignaled=false;
		boolean drawExitMessage=false;
		
		roundRobin=0;
		thiefGotPaid=false;
		thiefReadyForPaying=false;
		// add all names
		midlet.addToNames(midlet.speakersDatabase[0][0],midlet.speakersDatabase[0][1]);
		midlet.addToNames(midlet.speakersDatabase[1][0],midlet.speakersDatabase[1][1]);
		midlet.addToNames(midlet.speakersDatabase[2][0],midlet.speakersDatabase[2][1]);
		midlet.addToNames(midlet.speakersDatabase[3][0],midlet.speakersDatabase[3][1]);
		midlet.addToNames(midlet.speakersDatabase[4][0],midlet.speakersDatabase[4][1]);
		
		InitSync();
		
		while (!exit) {
			// check pause
			checkPause();
			StartTime=System.currentTimeMillis();
			// evaluate pressure
			evaluateGameKeys();
			
			// reassign enemies if needed
			if (reAssignEnemies){
				updateEnemiesFromMap();
				createDwarfVector();
				reAssignEnemies=false;
			}
			
			// check if going to main menu
			exit=checkGoToMenu();
			
			// check if there are used sms
			checkSMSToSend();
			// check if incoming sms were read
			checkSMSToReceive();
			
			// check checkpoints signals
			signalNewCheckPoint();
			
			if (!firstCheckPointSignaled){
				startSignalingNewCheckPoint();
				firstCheckPointSignaled=true;
			}
			
			// Ten seconds after waiting begins, the thief's message arrives once.
			if (receiveSMSFromThief && System.currentTimeMillis()-startWaitingForSMS>10000){
				// stop waiting and send the thief's sms
				receiveSMSFromThief=false;
				midlet.haveSmsToReceive=true;
				midlet.addIncomeSMS("thief",midlet.menuTexts[28]);
			}
			
			// check rem call
			if (ringingPhone) {
				ringingPhone=showCallBeep();
				lockRemCall=!ringingPhone;
			}
			
			// The lock call takes precedence over the pre-castle thief talk; only one of them runs
			// per iteration.
			if (lockRemCall) {
				stopScrolling();
				drawAll(false);
				gameMode=stefanoMode;
				midlet.drawInGameCall(false, midlet.lockRemCall, true);
				gameMode=playingMode;
				lockRemCall=false;
				lockRemCallDone=true;
			} else if (thiefBeforeCastleTalk){
				stopScrolling();
				drawAll(false);
				talkToThiefBeforeCastle();
				thiefBeforeCastleTalk=false;
				talkedThiefBeforeCastle=true;
			}
			
			// The thief appears near the secondary door only after the SMS-to-send blinking has
			// ended.
			if (activateThiefForCastle && !midlet.showSmsToSend){
				// sms to send have been used up: the thief appears near the secondary door
				createThief(secondaryDoorRow+1,secondaryDoorCol-4);
				thiefCreated=true;
				activateThiefForCastle=false;
			}
			
			if (background.isNearUmedoor(yuki) && !lockRemCallDone && whatAWonderfulUmedoor) {
				drawYukiInGameBalloonsSequence(midlet.whatAWonderfulUmedoorBalloons);
				whatAWonderfulUmedoor=false;
			} 
			
			// Second ringing check in the same iteration, after the umedoor remark.
			if (ringingPhone) {
				ringingPhone=showCallBeep();
				lockRemCall=!ringingPhone;
			}
			
			// Near the secondary door either the lock call rings or, once paid and facing north,
			// the door opens and the thief leaves; the level exit checks below run only away from
			// the door.
			if (background.isNearSecondaryDoor(yuki) ){
				// open secondary door which leads to dungeon
				if (!lockRemCallDone) {
					// activate call
					skipDrin=false;	
					ringingPhone=true;						
				} else if (thiefGotPaid && yuki.moveDir==NORTH && !unlockedSecondaryDoor){
					background.openDungeonDoor();
					thief.setStatusDie();
					drawAll(false);
					unlockedSecondaryDoor=true;
				}
			} else {
				if (drawExitMessage){
					destroyLevel();
					System.gc();
					// reload enemies
					loadEnemies(3);
					initGame(3,false);
					drawMessageOverScreen=false;
					drawExitMessage=false;
					playDungeon();
					if (toMainMenu) exit=true;
				}
				
				if (gameOver){
					overScreenMessage="Game Over";
					theEnd();
					if (toMainMenu) exit=true;
				}
				
				if (exit) return ;

				// Entering the open door arms the dungeon load for the next iteration.
				if ( background.isEnteringSecondaryDoor(yuki)){
					// draw message on screen, and go to next level
					drawMessageOverScreen=true;
					drawExitMessage=true;
					overScreenMessage="Loading";
					drawAll(false);
				}
			}
			
			if (exit) break;
			
			// Paying later: with the thief waiting for money and at least 30 in hand, standing
			// beside it plays the payment dialogue.
			if (thief!=null && isYukiNearThiefBeforeCastle() && thiefReadyForPaying && money>=30) {
				yuki.moveDir=EAST;
				yuki.updateDimensions();
				stopScrolling();
				yuki.stop();
				drawAll(false);
				
				// Balloon offsets follow the thief's screen position relative to yuki.
				int dx=thief.getScreenLeft()-yuki.getScreenLeft()-19;
				int dy=thief.getScreenTop()-yuki.getScreenTop();
			
				int xoff_yuki=34;
				int xoff_thief=34+dx;
				
				int yoff_yuki=17;
				int yoff_thief=17+dy;

				
				drawBalloonsSequence(midlet.yukiAndThiefNoMoneyBalloons,xoff_thief,yoff_thief,xoff_yuki,yoff_yuki,0);
				
				thiefReadyForPaying=false;
				payThiefBeforeCastle();
				yuki.moveDir=WEST;
				yuki.updateDimensions();
				yuki.redrawMe=true;
				
			}
			
			// yuki goes shopping!
			checkShop();
			
			// update player yuki
			updateYuki();

			// update thief
			if (thiefCreated) updateThief();
			// update enemies
			if (activateEnemies){
				updateEnemies(roundRobin);
				roundRobin++;
				if (roundRobin>=MAX_NUM_ENEMIES) roundRobin=0;
			}
			
			updateGameCanvas();
			Sync(100);
		}
		
	}
	
	
	
	/**
	 * Entering the shop area stops yuki, runs the midlet's shop screen in mode 0, then faces yuki
	 * south and redraws everything.
	 */
	public void checkShop(){
		if (background.isNearShop(yuki)) {
			stopScrolling();
			drawAll(false);
			gameMode=stefanoMode;
			midlet.drawShopInterface();
			// reset yuki
			yuki.moveDir=SOUTH;
			yuki.updateDimensions();
			yuki.redrawMe=true;
			gameMode=playingMode;
			drawAll(false);
		}
	}
	
	
	public boolean signalCheckPoint=false;
	public boolean drawCheckPoint=false;
	public long lastCheckPointSignal=0;
	public long checkPointSignalDelay=700;
	public int checkPointCounter=3;
	
	/**
	 * Blinks the check-point icon: every 700 ms it shows or hides, each hide counts one blink, and
	 * after 3 blinks, roughly 4.2 s, signalling stops.
	 */
	public void signalNewCheckPoint(){
		
		if (!signalCheckPoint) return ;
		else {
			if (StartTime-lastCheckPointSignal>checkPointSignalDelay) {
				if (!drawCheckPoint){
					drawCheckPoint=true;
				} else {
					checkPointCounter--;
					drawCheckPoint=false;
				}
				
				lastCheckPointSignal=StartTime;
			}
			if (checkPointCounter==0){
				signalCheckPoint=false;
			}
		}
		
	}
	
	
	/**
	 * Restarts the three blinks with the icon hidden.
	 */
	public void startSignalingNewCheckPoint(){
		checkPointCounter=3;
		signalCheckPoint=true;
		drawCheckPoint=false;
	}
	
	public boolean openMidoriGates=false;
	
	/**
	 * 180000 ms, three minutes, before a stage's hint SMS is sent.
	 */
	long standardHelpDelay=180000;
	
	long lakeSearchTime=0;
	boolean lakeHelpGiven=false;
	
	long midoriSearchTime=0;
	boolean midoriHelpGiven=false;
	
	long rabbitsAnswerTime=0;
	boolean rabbitsHelpGiven=false;
	boolean energyShopHelpGiven=false;

	boolean rabbitsEnigmaSolved=false;
	
	boolean midoriFound=false;
	boolean turtleFound=false;
	
	/**
	 * Wood hints, at most one per call and each once: the lake, then midori, then the rabbits'
	 * answer, each three minutes after its stage began, and the energy shop when the battery
	 * counter reaches 4 while the turtle is awake.
	 */
	void checkUsefulSMSForWood(){
		// figure out which help to give
		if (!remLakeCallDone && !lakeHelpGiven && !turtleFound && StartTime-lakeSearchTime>standardHelpDelay){
			// add sms
			midlet.haveSmsToReceive=true;
			midlet.addIncomeSMS("rem",midlet.lakeSearchHelpSMS[0]);
			// set given
			lakeHelpGiven=true;
		} else if (midoriReady && !midoriHelpGiven && !midoriFound && StartTime-midoriSearchTime>standardHelpDelay){
			// add sms
			midlet.haveSmsToReceive=true;
			midlet.addIncomeSMS("rem",midlet.midoriSearchHelpSMS[0]);
			// set given
			midoriHelpGiven=true;
		} else if (talkedToMidori && !rabbitsHelpGiven && !rabbitsEnigmaSolved && StartTime-rabbitsAnswerTime>standardHelpDelay){
			// add sms
			midlet.haveSmsToReceive=true;
			midlet.addIncomeSMS("rem",midlet.rabbitsAnswerHelpSMS[0]);
			// set given
			rabbitsHelpGiven=true;
		} else if (midlet.batteryDecrease>=4 && !energyShopHelpGiven && !turtleSleeping){
			// add sms
			midlet.haveSmsToReceive=true;
			midlet.addIncomeSMS("rem",midlet.energyShopHelpSMS[0]);
			// set given
			energyShopHelpGiven=true;
		}
	
	}
	
	/**
	 * Wood loop. With skip, the town is played first inside this call, and the wood loop runs
	 * after it returns unless toMainMenu was set. It covers the lake call and the sleeping turtle,
	 * the midori talks, the thief and its payment, and the exit to the town.
	 */
	public void playWood(boolean skip){
		midlet.addToNames(midlet.speakersDatabase[0][0],midlet.speakersDatabase[0][1]);
		midlet.addToNames(midlet.speakersDatabase[1][0],midlet.speakersDatabase[1][1]);
		
		boolean exit=false;
		// Starts the lake hint clock and blocks the lake until the turtle sleeps.
		lakeSearchTime=System.currentTimeMillis();
		background.setLakeNotCrossable();
		
		if (skip) {
			playTown();
			drawMessageOverScreen=false;
			if (toMainMenu) exit=true;
		}

		
		boolean activateEnemies=true;
		boolean ringingPhone=false;
		boolean remCall=false;
		boolean firstCheckPointSignaled=false;
		boolean drawExitMessage=false;
		InitSync();
		while (!exit){
			// check pause
			checkPause();
			StartTime=System.currentTimeMillis();
			
			// evaluate pressure
			evaluateGameKeys();
			
			// reassign enemies if needed
			if (reAssignEnemies){
				updateEnemiesFromMap();
				createDwarfVector();
				reAssignEnemies=false;
			}
			
			// check if going to main menu
			exit=checkGoToMenu();
			
			// check if there are used sms
			checkSMSToSend();
			// check if incoming sms were read
			checkSMSToReceive();
			// check if anything useful can be done
			checkUsefulSMSForWood();
			// check if inside shop
			checkShop();
			
			// check checkpoints signals
			signalNewCheckPoint();
			
			if (!firstCheckPointSignaled){
				startSignalingNewCheckPoint();
				firstCheckPointSignaled=true;
			}
			
			// check rem call
			if (ringingPhone) {
				ringingPhone=showCallBeep();
				remCall=!ringingPhone;
			}
			
			// The answered call marks the lake call done, readies midori and starts the midori
			// hint clock.
			if (remCall) {
				stopScrolling();
				drawAll(false);
				gameMode=stefanoMode;
				midlet.drawInGameCall(false, midlet.remAtTheLakeAnswer, true);
				remCall=false;
				remLakeCallDone=true;
				midoriReady=true;
				// record new time to search for help for finding midori
				midoriSearchTime=System.currentTimeMillis();
				gameMode=playingMode;
			}
			
			if (background.isNearLake(yuki)) {
				turtleFound=true;
				// The call rings only if not yet done and not already ringing; with the berry in
				// hand the turtle is put to sleep, which opens the lake.
				if (!remLakeCallDone && !ringingPhone){
					// activate call
					skipDrin=false;	
					ringingPhone=true;						
				} else if (haveBacca){
					stopScrolling();
					drawAll(false);
					haveBacca=false;
					setTurtleSleeping();
				}
				
			}
			
			// While near midori, yuki stops and hears one of three dialogues, depending on whether
			// midori was already met or is ready, and is then turned east.
			if (background.isNearMidori(yuki)){
				midoriFound=true;
				
				yuki.stop();
				drawAll(false);
				if (talkedToMidori){
					drawYukiInGameBalloonsSequence(midlet.rememberMidoriBalloons);
				} else if (midoriReady){
					talkToMidori();
				} else {
					drawYukiInGameBalloonsSequence(midlet.whatAWonderfulGardenBalloons);
				}
				
				yuki.moveDir=EAST;
				yuki.updateDimensions();
				yuki.redrawMe=true;
			}
			
			// Set by the exit check one iteration earlier, so Loading was drawn first; the town is
			// played inside this call.
			if (drawExitMessage){
				destroyLevel();
				loadEnemies(1);
				initGame(1,false);
				drawMessageOverScreen=false;
				drawExitMessage=false;
				playTown();
				drawMessageOverScreen=false;
				drawExitMessage=false;
				drawAll(false);
				if (toMainMenu) exit=true;
			}
			
			if (gameOver){
				overScreenMessage="Game Over";
				theEnd();
				if (toMainMenu) exit=true;
			}
			
			if (exit) return ;

			if (background.isNearExit(yuki)){
				// draw message on screen, and go to next level
				drawMessageOverScreen=true;
				drawExitMessage=true;
				overScreenMessage="Loading";
			} 

			// After the butcher talk, standing on the buta number cell creates the thief one
			// column west of yuki, once.
			if ( background.isNearButaNumber(yuki) && talkedToButcher && !thiefCreated){

				// create the thief only after talking to the butcher
				int rr=background.getRow(yuki.feetX,yuki.feetY);
				int cc=background.getCol(yuki.feetX,yuki.feetY)-1;
				createThief(rr,cc);
				thiefCreated=true;
			}
			
			// open midori gates
			if (openMidoriGates && !midlet.showSmsToSend){
				// The gates open only after the SMS-to-send blinking has ended.
				background.openMidoriGates();
				drawAll(false);
				openMidoriGates=false;
			}
			
			// pay the thief
			if (isYukiNearThief() && thiefReadyForPaying && money>=30) {
				stopScrolling();
				drawAll(false);
				// Fixed balloon offsets for the payment scene.
				drawBalloonsSequence(midlet.yukiAndThiefPayingBalloons,58,33,38,17,1);
				
				thiefReadyForPaying=false;
				payThief();
				yuki.moveDir=WEST;
				yuki.updateDimensions();
				yuki.redrawMe=true;
			}
			
			// talk to the thief
			if (thiefReadyForTalking){
				// talkToThief clears thiefReadyForTalking in both outcomes, so the talk runs once.
				stopScrolling();
				drawAll(false);
				talkToThief();
				yuki.moveDir=WEST;
				yuki.updateDimensions();
				yuki.redrawMe=true;
			}
			
			// update player yuki
			updateYuki();
			// update turtle
			updateTurtle();
			
			// update thief
			if (thiefCreated) updateThief();
			// update enemies
			if (activateEnemies){
				// In the wood all four enemy slots update every frame, unlike the round robin of
				// the other levels.
				for (int i=0;i<MAX_NUM_ENEMIES;i++) updateEnemies(i);
			} 
			updateGameCanvas();
			Sync(100);
		}
		
	}
	public boolean activateThiefForCastle=false;
	
	/**
	 * Runs before the wood loop: the phone rings until fire is pressed, then rem's first call
	 * plays, a contact is added and the loop ends.
	 */
	public void inGamePrologue(){
		createDwarfVector();
		boolean ringingPhone=true;
		boolean firstRemCall=false;
		
		boolean exit=false;
		InitSync();
		while (!exit){
			
			// check pause
			checkPause();
			
			// evaluate pressure until telefon call has been responded
			evaluateFirePressure();
			
			// ring once, then draw the rem call
			if (ringingPhone) {
				// While ringing only fire is read; the iteration after the ring stops plays the
				// call.
				ringingPhone=showCallBeep();
				firstRemCall=!ringingPhone;
			} else if (firstRemCall){
				stopScrolling();
				drawAll(false);
				gameMode=stefanoMode;
				midlet.drawInGameCall(false, midlet.introRem1, true);
				midlet.addToNames(midlet.speakersDatabase[1][0],midlet.speakersDatabase[1][1]);
				gameMode=playingMode;
				firstRemCall=false;
				exit=true;
			}

			if (exit) break;
				
			updateGameCanvas();
			Sync(100);
		}
	}
	
	
	/**
	 * Puts the berry back in the level 0 map only if its cell was recorded.
	 */
	public void restoreBacca(){
		if (baccaRow!=-1 && baccaCol!=-1) propertyMaps[0][baccaRow][baccaCol]=ScrollingBackground.BACCA;
	}
	
	/**
	 * Marks the gate cell and the cell below it as gates in the level 0 map.
	 */
	public void restoreMidoriGates(){
		propertyMaps[0][midoriGateRow][midoriGateCol]=ScrollingBackground.MIDORI_GATE;
		propertyMaps[0][midoriGateRow+1][midoriGateCol]=ScrollingBackground.MIDORI_GATE;
	}
	
	/**
	 * Returns one axis at a time, rows first: north or south until the row matches, then west or
	 * east; at the target the current facing is kept. The walkers using it reach a target by a
	 * vertical then a horizontal run.
	 */
	private int getYukiDirTo(int r0,int c0){
		int ry=background.getRow(yuki.feetX,yuki.feetY);
		int cy=background.getCol(yuki.feetX,yuki.feetY);
		// based on your current position and point you're headed to, return what yuki is facing
		if (r0<ry) return NORTH;
		else if (r0>ry) return SOUTH;
		else if (cy>c0) return WEST;
		else if (cy<c0) return EAST;
		else return yuki.moveDir;
	}
	
	/**
	 * Same rule, aimed at the thief's cell.
	 */
	private int getYukiDirBeforeCastle(){
		int rf=background.getRow(thief.feetX,thief.feetY);
		int cf=background.getCol(thief.feetX,thief.feetY);
		
		int ry=background.getRow(yuki.feetX,yuki.feetY);
		int cy=background.getCol(yuki.feetX,yuki.feetY);
		// based on your current position and point you're headed to, return what yuki is facing
		if (rf<ry) return NORTH;
		else if (rf>ry) return SOUTH;
		else if (cy>cf) return WEST;
		else if (cy<cf) return EAST;
		else return yuki.moveDir;
	}
	
	private int getYukiDirTowardsUmeboshi(){
		int rf=background.getRow(umeboshi.feetX,umeboshi.feetY);
		int cf=background.getCol(umeboshi.feetX,umeboshi.feetY);
		
		int ry=background.getRow(yuki.feetX,yuki.feetY);
		int cy=background.getCol(yuki.feetX,yuki.feetY);
		// based on your current position and point you're headed to, return what yuki is facing
		if (rf<ry) return NORTH;
		else if (rf>ry) return SOUTH;
		else if (cy>cf) return WEST;
		else if (cy<cf) return EAST;
		else return yuki.moveDir;
	}
	
	
	/**
	 * Same rule, aimed at the cell just below the midori fight cell.
	 */
	private int getYukiDirInMidoriCastle(){
		int rf=fightingMidoriRow+1;
		int cf=fightingMidoriCol;
		
		int ry=background.getRow(yuki.feetX,yuki.feetY);
		int cy=background.getCol(yuki.feetX,yuki.feetY);
		// based on your current position and point you're headed to, return what yuki is facing
		if (rf<ry) return NORTH;
		else if (rf>ry) return SOUTH;
		else if (cy>cf) return WEST;
		else if (cy<cf) return EAST;
		else return yuki.moveDir;
	}
	
	
	/**
	 * True only on the cell directly below umeboshi's cell.
	 */
	private boolean isYukiNearUmeboshi(){
		int rf=background.getRow(umeboshi.feetX,umeboshi.feetY);
		int cf=background.getCol(umeboshi.feetX,umeboshi.feetY);
		
		int ry=background.getRow(yuki.feetX,yuki.feetY);
		int cy=background.getCol(yuki.feetX,yuki.feetY);
		
		// check rows first
		return ry==rf+1 && (cy==cf);
		
	}
	
	private boolean isYukiNearMidoriInCastle(){
		int ry=background.getRow(yuki.feetX,yuki.feetY);
		int cy=background.getCol(yuki.feetX,yuki.feetY);
		
		// check rows first
		return ry==fightingMidoriRow+1 && (cy==fightingMidoriCol);
		
	}
	
	/**
	 * True on the thief's cell or the one just west of it, in the same row.
	 */
	private boolean isYukiNearThiefBeforeCastle(){
		int rf=background.getRow(thief.feetX,thief.feetY);
		int cf=background.getCol(thief.feetX,thief.feetY);
		
		int ry=background.getRow(yuki.feetX,yuki.feetY);
		int cy=background.getCol(yuki.feetX,yuki.feetY);
		
		// check rows first
		return ry==rf  && (cy==cf-1 || cy==cf);
		
	}
	
	public int butaNumberRow=-1;
	public int butaNumberCol=-1;
	
	/**
	 * Uses the buta number cell, not the thief's position: same row and at most one column away.
	 */
	private boolean isYukiNearThief(){
		int ry=background.getRow(yuki.feetX,yuki.feetY);
		int cy=background.getCol(yuki.feetX,yuki.feetY);
		// check rows first
		return ry==butaNumberRow && Math.abs(cy-butaNumberCol)<2;
	}
	
	/**
	 * Scripted thief scene: yuki walks east one step per frame until beside the buta number, they
	 * talk, yuki pays or is told to bring money, then walks west back to its starting cell. Only
	 * east steps are taken towards the thief.
	 */
	private void talkToThief(){
		boolean exitFlag=false;
		boolean towardsThief=true;
		boolean talkToThief=false;
		boolean goBack=false;
		
		// record row and col of yuki
		int r0=background.getRow(yuki.feetX,yuki.feetY);
		int c0=background.getCol(yuki.feetX,yuki.feetY);
		
		InitSync();
		while (!exitFlag) {
			
			// check pause
			checkPause();
			
			if (towardsThief) {
				
				scrollMyCanvas(EAST);
				strollYuki(EAST);
				if (isYukiNearThief()){
					towardsThief=false;
					talkToThief=true;
					// stop yuki
					yuki.stop();
					drawAll(false);
					
				}
				
			} else if (talkToThief) {
				
				int dx=thief.getScreenLeft()-yuki.getScreenLeft()-12;
				int dy=thief.getScreenTop()-yuki.getScreenTop();
				
				// The thief's balloon is shifted by the screen distance between the two; yuki's
				// stays at 38, 17.
				drawBalloonsSequence(midlet.yukiAndThiefBalloons,30+dx,17+dy,38,17,1);
				drawAll(false);
				
				talkToThief=false;
				
				// pay now if yuki has enough money
				if (money>=30){
					drawBalloonsSequence(midlet.yukiAndThiefHasMoneyBalloons,30+dx,17+dy,38,17,0);
					thiefReadyForTalking=false;
					payThief();
				} else {
					drawBalloonsSequence(midlet.yukiAndThiefNoMoneyBalloons,30+dx,17+dy,38,17,0);
					thiefReadyForTalking=false;
					thiefReadyForPaying=true;
				}
				
				goBack=true;

			} else if (goBack) {
				scrollMyCanvas(WEST);
				strollYuki(WEST);
				int ry=background.getRow(yuki.feetX,yuki.feetY);
				int cy=background.getCol(yuki.feetX,yuki.feetY);
				// The walk back ends exactly on the recorded starting cell.
				if (ry==r0 && cy==c0) exitFlag=true;
			}
			repaint();
			serviceRepaints();
			Sync(100);
		}
		
	}

	/**
	 * Same approach as talkToBadMidori, but the scene ends after the talk with yuki facing north,
	 * without a walk back.
	 */
	private void talkToUnpoweredMidori(){
		boolean exitFlag=false;
		boolean towardsMidori=true;
		boolean talkToMidori=false;
		
		// record row and col of yuki
		int r0=background.getRow(yuki.feetX,yuki.feetY);
		int c0=background.getCol(yuki.feetX,yuki.feetY);
		
		InitSync();
		while (!exitFlag) {
			
			// check pause
			checkPause();
			
			if (towardsMidori) {
				
				yuki.moveDir=getYukiDirInMidoriCastle();
				scrollMyCanvas(yuki.moveDir);
				strollYuki(yuki.moveDir);
				if (isYukiNearMidoriInCastle()){
					towardsMidori=false;
					talkToMidori=true;
					// stop yuki
					yuki.stop();
					yuki.moveDir=NORTH;
					yuki.updateDimensions();
					drawAll(false);
					
				}
				
			} else if (talkToMidori) {
				
				int dx=midoriScreenLeft-yuki.getScreenLeft()-25;
				int dy=midoriScreenTop-yuki.getScreenTop()+5;
			
				int xoff_yuki=30;
				int xoff_midori=30+dx;
				
				int yoff_yuki=17;
				int yoff_midori=17+dy;
				
				yuki.stop();
				
				drawBalloonsSequence(midlet.yukiAndMidoriUnpoweredBalloons,xoff_midori,yoff_midori,xoff_yuki,yoff_yuki,1);
				drawAll(false);
				
				talkToMidori=false;
				
				exitFlag=true;
				
			} 

			repaint();
			serviceRepaints();
			Sync(100);
		}
		
	}

	public int midoriScreenLeft=0;
	public int midoriScreenTop=0;
	
	/**
	 * Walks yuki to the cell below the fight cell, faces north, plays the castle dialogue, then
	 * walks back to the starting cell by the same axis rule.
	 */
	private void talkToBadMidori(){
		boolean exitFlag=false;
		boolean towardsMidori=true;
		boolean talkToMidori=false;
		boolean goBack=false;
		
		// record row and col of yuki
		int r0=background.getRow(yuki.feetX,yuki.feetY);
		int c0=background.getCol(yuki.feetX,yuki.feetY);
		
		InitSync();
		while (!exitFlag) {
			
			// check pause
			checkPause();
			
			if (towardsMidori) {
				
				yuki.moveDir=getYukiDirInMidoriCastle();
				scrollMyCanvas(yuki.moveDir);
				strollYuki(yuki.moveDir);
				if (isYukiNearMidoriInCastle()){
					towardsMidori=false;
					talkToMidori=true;
					// stop yuki
					yuki.stop();
					yuki.moveDir=NORTH;
					yuki.updateDimensions();
					drawAll(false);
					
				}
				
			} else if (talkToMidori) {
				
				int dx=midoriScreenLeft-yuki.getScreenLeft()-25;
				int dy=midoriScreenTop-yuki.getScreenTop()+5;
			
				int xoff_yuki=30;
				int xoff_midori=30+dx;
				
				int yoff_yuki=17;
				int yoff_midori=17+dy;
				
				yuki.stop();
				
				drawBalloonsSequence(midlet.yukiAndMidoriInCastleBalloons,xoff_midori,yoff_midori,xoff_yuki,yoff_yuki,0);
				drawAll(false);
				
				talkToMidori=false;
				
				goBack=true;
				
			} else if (goBack) {
				yuki.moveDir=getYukiDirTo(r0,c0);
				scrollMyCanvas(yuki.moveDir);
				strollYuki(yuki.moveDir);
				int ry=background.getRow(yuki.feetX,yuki.feetY);
				int cy=background.getCol(yuki.feetX,yuki.feetY);
				if (ry==r0 && cy==c0) exitFlag=true;
			}

			repaint();
			serviceRepaints();
			Sync(100);
		}
		
	}

	
	/**
	 * Walks to the thief, turns yuki east and the thief south, then talks; with 30 or more money
	 * it pays at once, otherwise the thief waits for payment. yuki then returns to its starting
	 * cell.
	 */
	private void talkToThiefBeforeCastle(){
		boolean exitFlag=false;
		boolean towardsThief=true;
		boolean talkToThief=false;
		boolean goBack=false;
		
		// record row and col of yuki
		int r0=background.getRow(yuki.feetX,yuki.feetY);
		int c0=background.getCol(yuki.feetX,yuki.feetY);
		
		InitSync();
		while (!exitFlag) {
			
			// check pause
			checkPause();
			
			if (towardsThief) {
				
				yuki.moveDir=getYukiDirBeforeCastle();
				scrollMyCanvas(yuki.moveDir);
				strollYuki(yuki.moveDir);
				if (isYukiNearThiefBeforeCastle()){
					towardsThief=false;
					talkToThief=true;
					// stop yuki
					yuki.stop();
					yuki.moveDir=EAST;
					yuki.updateDimensions();
					thief.moveDir=SOUTH;
					thief.updateDimensions();
					drawAll(false);
					
				}
				
			} else if (talkToThief) {
				
				int dx=thief.getScreenLeft()-yuki.getScreenLeft()-19;
				int dy=thief.getScreenTop()-yuki.getScreenTop();
			
				int xoff_yuki=34;
				int xoff_thief=34+dx;
				
				int yoff_yuki=17;
				int yoff_thief=17+dy;
				
				drawBalloonsSequence(midlet.yukiAndThiefBeforeCastleBalloons,xoff_thief,yoff_thief,xoff_yuki,yoff_yuki,0);
				drawAll(false);
				
				talkToThief=false;
				
				// pay now if yuki has enough money
				if (money>=30){
					drawBalloonsSequence(midlet.yukiAndThiefPayingBalloons,xoff_thief,yoff_thief,xoff_yuki,yoff_yuki,0);
					payThiefBeforeCastle();
				} else { 
					drawBalloonsSequence(midlet.yukiAndThiefNoMoneyBalloons,xoff_thief,yoff_thief,xoff_yuki,yoff_yuki,0);
					// record readiness for paying
					thiefReadyForPaying=true;
				}
				
				
				goBack=true;
				drawAll(false);
				
			} else if (goBack) {
				yuki.moveDir=getYukiDirTo(r0,c0);
				scrollMyCanvas(yuki.moveDir);
				strollYuki(yuki.moveDir);
				int ry=background.getRow(yuki.feetX,yuki.feetY);
				int cy=background.getCol(yuki.feetX,yuki.feetY);
				if (ry==r0 && cy==c0) exitFlag=true;
			}

			repaint();
			serviceRepaints();
			Sync(100);
		}
		
	}

	

	
	/**
	 * Tail position for a dwarf's balloon: its screen left minus half the tail width, plus its own
	 * width when it faces north or yuki faces east.
	 */
	private int getDwarfBalloonOffset(Dwarf man){
		// return left offset as a function of dwarf position relative to yuki, according to yuki's direction
		int base=man.getScreenLeft()-(BobW(36)>>1);
		
		// correct offset
		int more=0;
		if (man.moveDir==NORTH || yuki.moveDir==EAST) more=man.width;
		return base+more;
	}
	
	/**
	 * Walks yuki to the cell east of the midori gate, faces west, plays the first midori dialogue
	 * and walks back. Afterwards midori is no longer ready, the rabbits hint clock starts and the
	 * rabbits contact is added.
	 */
	private void talkToMidori(){
		boolean exitFlag=false;
		boolean towardsMidori=true;
		boolean talkToMidori=false;
		boolean goBack=false;
		
		// record row and col of yuki
		int r0=background.getRow(yuki.feetX,yuki.feetY);
		int c0=background.getCol(yuki.feetX,yuki.feetY);
		
		InitSync();
		while (!exitFlag) {
			
			// check pause
			checkPause();
			
			if (towardsMidori) {
				int targetRow,targetCol;
				targetRow=midoriGateRow;
				targetCol=midoriGateCol+1;
				
				// A result of -1 or less from reachFor ends the walk.
				towardsMidori=yuki.reachFor(targetRow,targetCol)>-1;
				
				if (!towardsMidori){
					talkToMidori=true;
					// stop yuki
					yuki.stop();
					yuki.moveDir=WEST;
					yuki.updateDimensions();
					drawAll(false);
				}
				
			} else if (talkToMidori) {
					
				drawBalloonsSequence(midlet.yukiAndMidoriBalloons1,5,15,20,0,0);
				drawAll(false);
				talkToMidori=false;
				goBack=true;
				
			} else if (goBack) {
				
				goBack=yuki.reachFor(r0,c0)>-1;
				exitFlag=!goBack;
				
			}

			repaint();
			serviceRepaints();
			Sync(100);
		}
		midoriReady=false;
		talkedToMidori=true;
		rabbitsAnswerTime=System.currentTimeMillis();
		
		// add rabbits to names
		midlet.addToNames(midlet.speakersDatabase[3][0],midlet.speakersDatabase[3][1]);
	}
	
	/**
	 * The worm is included only in level 1 and umeboshi only in level 5. Enemies must be assigned,
	 * on screen and alive.
	 */
	private void injureAllVisibleEnemies(){
		// check worm
		if (currentLevel==1){
			// Levels 1 and 5 expect wormy and umeboshi to exist.
			if (wormy.inScreen()){
				wormy.command=Dwarf.INJURE_COMMAND;
			}
		} else if (currentLevel==5) {
			// check umeboshi
			if (umeboshi.inScreen()){
				umeboshi.command=Dwarf.INJURE_COMMAND;
			}
		}
		
		for (int i=0;i<MAX_NUM_ENEMIES;i++){
			if (assignedEnemy[i] && enemies[i].inScreen() && !enemies[i].died){
				enemies[i].command=Dwarf.INJURE_COMMAND;
			}
		}
	}
	
	/**
	 * Puts the pig back at -30, 200 and restarts its frames for the next purchase.
	 */
	private void restoreFlyingPig(){
		
		pigLeft=-30;
		pigTop=200;
		pigFrame=0;
		specialStarsFrame=0;		
	}
	
	/**
	 * Draws one cell of yuki's stars strip at each target: the strip holds frames side by side, so
	 * clipping to one frame width and shifting the image left by frame times that width shows the
	 * wanted frame. For frame 2 and width 20 the image starts 40 pixels left of the clip. The worm
	 * gets five stars, umeboshi one, each assigned live on-screen enemy one.
	 */
	private void drawStarsOnEveryEnemy(Graphics g){
		
		int ll, tt;
		
		int frame=yuki.starsSequence[specialStarsFrame];
		
		// worm
		if (wormy!=null && wormy.inScreen()){
			// draw stars on enemies
			ll=wormy.getScreenLeft();
			tt=wormy.getScreenTop();
			g.setClip(ll,tt,yuki.getStarsWidth(), yuki.stars.getHeight());
			g.drawImage(yuki.stars,ll-frame*yuki.getStarsWidth(),tt,anchor);
			// The worm's five stars sit at (0,0), (-20,20), (20,30), (-10,50) and (10,60) from its
			// top left corner.
			ll-=20;
			tt+=20;
			g.setClip(ll,tt,yuki.getStarsWidth(), yuki.stars.getHeight());
			g.drawImage(yuki.stars,ll-frame*yuki.getStarsWidth(),tt,anchor);
			ll+=40;
			tt+=10;
			g.setClip(ll,tt,yuki.getStarsWidth(), yuki.stars.getHeight());
			g.drawImage(yuki.stars,ll-frame*yuki.getStarsWidth(),tt,anchor);
			ll-=30;
			tt+=20;
			g.setClip(ll,tt,yuki.getStarsWidth(), yuki.stars.getHeight());
			g.drawImage(yuki.stars,ll-frame*yuki.getStarsWidth(),tt,anchor);
			ll+=20;
			tt+=10;
			g.setClip(ll,tt,yuki.getStarsWidth(), yuki.stars.getHeight());
			g.drawImage(yuki.stars,ll-frame*yuki.getStarsWidth(),tt,anchor);
		} 
		
		// Umeboshi
		if (umeboshi!=null && umeboshi.inScreen()){
			// draw stars on enemies
			ll=umeboshi.getScreenLeft()+10;
			tt=umeboshi.getScreenTop()+20;
			g.setClip(ll,tt,yuki.getStarsWidth(), yuki.stars.getHeight());
			g.drawImage(yuki.stars,ll-frame*yuki.getStarsWidth(),tt,anchor);
		}
		for (int i=0;i<MAX_NUM_ENEMIES;i++){
			if (assignedEnemy[i] && enemies[i].inScreen() && !enemies[i].died){
				// draw stars on enemies
				ll=enemies[i].getScreenLeft();
				tt=enemies[i].getScreenTop();
				g.setClip(ll,tt,yuki.getStarsWidth(), yuki.stars.getHeight());
				g.drawImage(yuki.stars,ll-frame*yuki.getStarsWidth(),tt,anchor);
			}
		}
		
	}

	private void drawFlyingPig(Graphics g){
		// draw pig
		g.setClip(pigLeft,pigTop,BobW(51), BobH(51));
		g.drawImage(Bob[51], pigLeft,pigTop,anchor);
		// draw steel projectiles
		g.setClip(pigLeft+22,pigTop+25,BobW(52)/2, BobH(52));
		// Bob 52 holds two projectile frames side by side; the clip is half its width and pigFrame
		// picks the left or right half.
		g.drawImage(Bob[52], pigLeft+22- (BobW(52)/2)*pigFrame,pigTop+25,anchor);
		
	}
	
	/**
	 * Moves the thief, then checks whether it has picked up the number.
	 */
	private void updateThief(){
		thief.updateState(yuki);
		getObjectsForThief();
	}

	
	private void updateWorm(){
		wormy.evaluateCommand();
		wormy.updateState(yuki);
	}

	/**
	 * While umeboshi is in the visible tiles it is updated and, if it asked for a redraw, only the
	 * union of its old and new screen boxes is redrawn: old box 10,10 to 40,50 and new 14,8 to
	 * 44,48 give 10,8 to 44,50. The full-screen rectangle is restored afterwards.
	 */
	private void updateUmeboshi(){
		int oldLeft,oldTop,oldRight,oldBottom;
		int newLeft,newTop,newRight,newBottom;
		
		if (background.inVisibleTiles(umeboshi)){
			// save former rectangle
			oldLeft=umeboshi.getScreenLeft();
			oldTop=umeboshi.getScreenTop();
			oldRight=umeboshi.getScreenRight();
			oldBottom=umeboshi.getScreenBottom();
			
			// update umeboshi
			umeboshi.evaluateCommand();
			umeboshi.updateState(yuki);
			
			if (umeboshi.redrawMe){
				// save current rectangle
				newLeft=umeboshi.getScreenLeft();
				newTop=umeboshi.getScreenTop();
				newRight=umeboshi.getScreenRight();
				newBottom=umeboshi.getScreenBottom();
				
				// determine new enveloping rectangle
				currentViewLeft=Math.min(oldLeft, newLeft);
				currentViewTop=Math.min(oldTop, newTop);
				currentViewRight=Math.max(oldRight, newRight);
				currentViewBottom=Math.max(oldBottom, newBottom);
				// draw on back buffer
				drawOnCurrentBackBuffer();
				
				umeboshi.redrawMe=false;
			}
			// restore entire frame drawing
			currentViewLeft=0;
			currentViewTop=0;
			currentViewRight=getWidth();
			currentViewBottom=getHeight();
		}
	}

	
	/**
	 * Same dirty-box redraw as updateUmeboshi for the midori ball, plus the ring animation: the
	 * outer ray grows by 4 up to 22, then the inner ray grows by 4 until it meets it, and both
	 * restart at 2.
	 */
	private void updateMidori(){
		int oldLeft,oldTop,oldRight,oldBottom;
		int newLeft,newTop,newRight,newBottom;
		
		if (background.inVisibleTiles(midoriBall)){
			// save former rectangle
			oldLeft=midoriBall.getScreenLeft();
			oldTop=midoriBall.getScreenTop();
			oldRight=midoriBall.getScreenRight();
			oldBottom=midoriBall.getScreenBottom();
			
			// update midori
			midoriBall.updateState(yuki);
			
			// grow and shrink the attack circles
			if (midoriCircleFill){
				// Growing phase: 2, 6, 10, 14, 18, 22; at 22 the shrinking phase starts with the
				// inner ray at 2.
				midoriCircleRay+=midoriCircleStep;
				if (midoriCircleRay>=maxMidoriCircleRay){
					midoriCircleFill=false;
					minMidoriCircleRay=2;
				}
			} else {
				// Shrinking phase: the inner ray climbs towards the outer one, so fewer rings are
				// drawn each frame.
				minMidoriCircleRay+=midoriCircleStep;
				if (minMidoriCircleRay>=midoriCircleRay) {
					midoriCircleFill=true;
					minMidoriCircleRay=2;
					midoriCircleRay=2;
				}
			}
			if (midoriBall.redrawMe){
				// save current rectangle
				newLeft=midoriBall.getScreenLeft();
				newTop=midoriBall.getScreenTop();
				newRight=midoriBall.getScreenRight();
				newBottom=midoriBall.getScreenBottom();
				
				// determine new enveloping rectangle
				currentViewLeft=Math.min(oldLeft, newLeft);
				currentViewTop=Math.min(oldTop, newTop);
				currentViewRight=Math.max(oldRight, newRight);
				currentViewBottom=Math.max(oldBottom, newBottom);
				// draw on back buffer
				drawOnCurrentBackBuffer();
				
				midoriBall.redrawMe=false;
			}
			// restore entire frame drawing
			currentViewLeft=0;
			currentViewTop=0;
			currentViewRight=getWidth();
			currentViewBottom=getHeight();
		}
	}

	
	/**
	 * Only assigned slots run; free slots hold leftover objects.
	 */
	private void updateEnemies(int i){
		if (assignedEnemy[i]){
			enemies[i].evaluateCommand();
			enemies[i].updateState(yuki);
		}
	}
	
	/**
	 * School scene step: yuki walks north one step per call for 14 calls, then stops and the
	 * method returns false. Each call redraws only the box covering yuki's old and new position
	 * through drawScuola.
	 */
	private boolean driveYukiToPhone(int phoneX,int phoneY){
		boolean resu=true;
		int oldLeft,oldTop,oldRight,oldBottom;
		int newLeft,newTop,newRight,newBottom;
		
		// save former rectangle
		oldLeft=yuki.getScreenLeft();
		oldTop=yuki.getScreenTop();
		oldRight=yuki.getScreenRight();
		oldBottom=yuki.getScreenBottom();
		
		if (numYukiStep<14){
			yuki.moveDir=NORTH;
			yuki.walk();
			yuki.stroll(NORTH);
			numYukiStep++;
		} else {
			yuki.stop();
			resu=false;
		}
		 
		// save current rectangle
		newLeft=yuki.getScreenLeft();
		newTop=yuki.getScreenTop();
		newRight=yuki.getScreenRight();
		newBottom=yuki.getScreenBottom();
		
		// determine new enveloping rectangle
		currentViewLeft=Math.min(oldLeft, newLeft);
		currentViewTop=Math.min(oldTop, newTop);
		currentViewRight=Math.max(oldRight, newRight);
		currentViewBottom=Math.max(oldBottom, newBottom);

		// draw on back buffer
		drawScuola(false, false,0);
		
		// restore entire frame drawing
		currentViewLeft=0;
		currentViewTop=0;
		currentViewRight=getWidth();
		currentViewBottom=getHeight();
		
		return resu;
	}
	
	/**
	 * When the thief stands on the buta number, that cell is cleared and a two-tile box around its
	 * centre, in screen coordinates, is redrawn.
	 */
	private void getObjectsForThief(){
		int rr,cc;
		rr=this.background.getRow(thief.feetX,thief.feetY);
		cc=this.background.getCol(thief.feetX,thief.feetY);
		
		boolean modified=false;
		if (this.background.isOnButaNumber(thief)) {
			// update number acquisition status
			thiefTookNumber=true;
			modified=true;
		}
		
		if (modified) {
			// take it off from the map
			propertyMaps[currentLevel][rr][cc]=ScrollingBackground.FREE;
			// redraw stuff
			currentViewLeft=this.background.getCenterX(this.background.width, rr, cc)-ScrollingBackground.tileWidth-left;
			currentViewTop=this.background.getCenterY(rr, cc)-ScrollingBackground.tileDepth-top;
			currentViewRight=currentViewLeft+2*ScrollingBackground.tileWidth;
			currentViewBottom=currentViewTop+2*ScrollingBackground.tileDepth;
			drawOnCurrentBackBuffer();
		}
		
	}
	
	/**
	 * Picks up whatever lies on yuki's feet cell: a coin adds 1, money adds 10, the berry records
	 * its cell and sets haveBacca. Each plays sound 4, then the cell becomes FREE and a box around
	 * it is redrawn.
	 */
	private void getObjectsForYuki(){
		int rr,cc;
		rr=this.background.getRow(yuki.feetX,yuki.feetY);
		cc=this.background.getCol(yuki.feetX,yuki.feetY);
		
		boolean modified=false;
		if (propertyMaps[currentLevel][rr][cc]==ScrollingBackground.COIN) {
			// coin
			modified=true;
			// Arguments are buffer 4, frequency, volume SoundOn and one loop.
			PlaySound(4, 1, SoundOn, 1);
			money++;
		} else if (propertyMaps[currentLevel][rr][cc]==ScrollingBackground.MONEY) {
			modified=true;
			PlaySound(4, 1, SoundOn, 1);
			money+=10;
		} else if (propertyMaps[currentLevel][rr][cc]==ScrollingBackground.BACCA) {
			// bacca
			modified=true;
			PlaySound(4, 1, SoundOn, 1);
			baccaRow=rr;
			baccaCol=cc;
			haveBacca=true;
		}

		if (modified) {
			// take it off from the map
			propertyMaps[currentLevel][rr][cc]=ScrollingBackground.FREE;
			// redraw stuff
			currentViewLeft=this.background.getCenterX(this.background.width, rr, cc)-ScrollingBackground.tileWidth-left;
			// The box spans one tile width and depth on each side of the cell centre, moved from
			// world to screen coordinates by left and top.
			currentViewTop=this.background.getCenterY(rr, cc)-ScrollingBackground.tileDepth-top;
			currentViewRight=currentViewLeft+2*ScrollingBackground.tileWidth;
			currentViewBottom=currentViewTop+2*ScrollingBackground.tileDepth;
			drawOnCurrentBackBuffer();
		}
		
	}

	
	/**
	 * Drops money (MONEY when many, else COIN) unless the cell already holds either code, then
	 * redraws the same two-tile box.
	 */
	public void createMoney(int rr,int cc,boolean many){
		// Nothing is dropped on a cell that already holds a coin or money.
		if (propertyMaps[currentLevel][rr][cc]!=ScrollingBackground.COIN && propertyMaps[currentLevel][rr][cc]!=ScrollingBackground.MONEY) {
			// add money to the map
			if (many) propertyMaps[currentLevel][rr][cc]=ScrollingBackground.MONEY;
			else propertyMaps[currentLevel][rr][cc]=ScrollingBackground.COIN;
			// redraw stuff
			currentViewLeft=this.background.getCenterX(this.background.width, rr, cc)-ScrollingBackground.tileWidth-left;
			currentViewTop=this.background.getCenterY(rr, cc)-ScrollingBackground.tileDepth-top;
			currentViewRight=currentViewLeft+2*ScrollingBackground.tileWidth;
			currentViewBottom=currentViewTop+2*ScrollingBackground.tileDepth;
			drawOnCurrentBackBuffer();
		}
	}
	
	/**
	 * Order: read the command, update position and state against the listed dwarfs, then collect
	 * items on the new cell.
	 */
	private void updateYuki(){
		yuki.evaluateYukiCommand();
		yuki.updateYukiState(dwarfs, numVisibleDwarf);
		getObjectsForYuki();
	}

	/**
	 * Centres the view on a cell: for a 240-pixel-wide screen and a cell centre at x 500, left
	 * becomes 380.
	 */
	public void setVisibleWindow(int row,int col){
		left=background.getCenterX(background.width, row,col)-(getWidth()>>1);
		top=background.getCenterY(row,col)-(getHeight()>>1);
		background.updateVisibleTiles();
	}
	
	private void setBaseViewSteps(){
		// The X step comes from yFactor and the Y step from xFactor.
		viewStepX=SPEEDBASE_FACTOR*background.yFactor;
		viewStepY=SPEEDBASE_FACTOR*background.xFactor;
		changeViewSteps=false;
	}
	
	/**
	 * One pixel per frame in both axes for the school.
	 */
	private void setSchoolSteps(){
		viewStepX=1;
		viewStepY=1;
	}
	
	private void setFastViewSteps(){
		viewStepX=SPEEDBASE_FACTOR*background.yFactor;
		viewStepY=SPEEDBASE_FACTOR*background.xFactor;
		changeViewSteps=false;
	}
	
	
	/**
	 * Creates yuki and loads its strips for walking, injury, attack with two star images, and
	 * dying; it must exist before any level setup places it.
	 */
	void loadYuki(){
		// yuki
		yuki=new Dwarf(this,Dwarf.YUKI,0);
		String[] walkStrip={"/res/png/yuki_walk"};
		yuki.setupWalking(walkStrip,1,Dwarf.YUKI);
		
		String[] injureStrips={"/res/png/yuki_injured"};
		yuki.setupYukiInjuring(injureStrips,3);
		
		String[] attackStrips={"/res/png/yuki_attack"};
		yuki.setupYukiAttacking(attackStrips,10,"/res/png/stars","/res/png/blue_stars");
		
		String[] dieStrips={"/res/png/yuki_die"};
		yuki.setupYukiDying(dieStrips,5);
		System.out.println("caricato Yuki");
	}
	
	/**
	 * Places the injury eyes Bob 20 at dispX, dispY inside the sprite box; when flipped, dispX is
	 * measured from the right edge and the eyes are mirrored.
	 */
	public void putInjuredEyes(Graphics g,int ll, int tt,int ww, int dispX, int dispY, boolean flipped){
		int clipLeft=0;
		int clipTop=0;
		
		clipTop=tt + dispY;
		if (!flipped) clipLeft=ll + dispX;
		else { 
			clipLeft=ll + ww - BobW(20) - dispX;
		}
		g.setClip(clipLeft,clipTop,BobW(20),BobH(20));
		if (flipped){
			drawFlippedBob(g, Bob[20], 0, clipLeft, clipTop, anchor);				
		} else {
			g.drawImage(Bob[20], clipLeft,clipTop,anchor);
		}
	}
	
	/**
	 * Eye offsets for umeboshi: index 0 is the x offset, 1 the y offset, 2 the pixels cut from the
	 * eye's width; Sx is the first eye, Dx the second.
	 */
	public int[] umeEyeOffsetsSx={18,14,7};
	public int[] umeEyeOffsetsDx={24,14,13};
	
	public void putInjuredUmeboshiEyes(Graphics g,int ll, int tt,int ww, boolean flipped){
		int clipLeft=0;
		int clipTop=0;
		
		// first eye size must be decreased
		
		clipTop=tt + umeEyeOffsetsSx[1];
		// First eye unflipped: clipped 7 pixels narrower on its right; flipped, the clip moves
		// right by the same 7 so the cut stays on the mirrored side.
		if (!flipped) {
			clipLeft=ll + umeEyeOffsetsSx[0];
			g.setClip(clipLeft,clipTop,BobW(20)-umeEyeOffsetsSx[2],BobH(20));
			g.drawImage(Bob[20], clipLeft,clipTop,anchor);
		} else { 
			clipLeft=ll + ww - BobW(20) - umeEyeOffsetsSx[0] + umeEyeOffsetsSx[2];
			g.setClip(clipLeft,clipTop,BobW(20)-umeEyeOffsetsSx[2],BobH(20));
			drawFlippedBob(g, Bob[20], 0, clipLeft, clipTop, anchor);				
		}
		
		// second eye must shift its verging
		clipTop=tt + umeEyeOffsetsDx[1];
		// Second eye unflipped: the clip starts 13 pixels further right and the image is moved
		// back 13, so its left 13 columns are cut.
		if (!flipped) {
			clipLeft=ll + umeEyeOffsetsDx[0] + umeEyeOffsetsDx[2];
			g.setClip(clipLeft,clipTop,BobW(20)-umeEyeOffsetsDx[2],BobH(20));
			g.drawImage(Bob[20], clipLeft-umeEyeOffsetsDx[2],clipTop,anchor);
		} else { 
			clipLeft=ll + ww - BobW(20) - umeEyeOffsetsDx[0];
			g.setClip(clipLeft,clipTop,BobW(20)-umeEyeOffsetsDx[2],BobH(20));
			drawFlippedBob(g, Bob[20], 0, clipLeft, clipTop, anchor);				
		}

		// restore clip
		g.setClip(0,0,getWidth(),getHeight());
		
	}
	
		
	/**
	 * Prepares the per-type art for the level through throwaway Dwarf instances. The last argument
	 * of each setup call matches the type later given to new Dwarf(this, type, ...) for the same
	 * character. All enemy slots are then replaced and left unassigned.
	 */
	public void loadEnemies(int level){
		
		// Level 0 also loads the injury eyes into Bob 20 and sets the dying frames from Bob 8.
		if (level==0){
			// occhi
			LoadBob(20,"/res/png/occhi");
			Dwarf.setupDying(Bob[8],5);
			// dwarf farty
			Dwarf enemy=new Dwarf(this);
			String[] walkStrips={"/png/farter_walk"};
			enemy.setupWalking(walkStrips,5,Dwarf.FARTER);
			String[] attackStrips={"/png/farter_attack"};
			enemy.setupAttacking(attackStrips,5,"/res/png/fart",Dwarf.FARTER);
			enemy.setupInjuring(2,Dwarf.FARTER);
			
			// dwarf octopus
			String[] walkStripsOct={"/png/octopus_walk"};
			enemy.setupWalking(walkStripsOct,5,Dwarf.OCTOPUS);
			enemy.setupAttacking(null,5,"/res/png/ink",Dwarf.OCTOPUS);
			enemy.setupInjuring(2,Dwarf.OCTOPUS);
			
			// thief
			String[] walkStripsThief={"/png/thief_walk"};
			enemy.setupWalking(walkStripsThief,20,Dwarf.THIEF);
			
		} else if (level==1){
			
			// worm
			Dwarf monster=new Dwarf(this);
			String[] walkStripsWorm={"/png/worm_walk","/png/worm_walk"};
			// bubbles
			String[] bubbleStrips={"/png/bubble"};
			monster.setupBubbles(bubbleStrips);
			monster.setupWalking(walkStripsWorm,8,Dwarf.WORM);
			monster.setupInjuring(2,Dwarf.WORM);
			
		} else if (level==2){
			
		} else if (level==3){
			
			// dwarf drake
			Dwarf enemy=new Dwarf(this);
			String[] walkStripsDrak={"/png/drake_walk"};
			enemy.setupWalking(walkStripsDrak,5,Dwarf.DRAKE);
			enemy.setupAttacking(null,5,"/res/png/fire_E",Dwarf.DRAKE);
			enemy.setupInjuring(2,Dwarf.DRAKE);
			
		} else if (level==4){
			
			// midori
			Dwarf monster=new Dwarf(this);
			String[] walkStripsMidori={"/png/bacca_rotante"};
			monster.setupWalking(walkStripsMidori,8,Dwarf.MIDORI);
			
		} else if (level==5){
			
			// dwarf umeboshi
			Dwarf monster=new Dwarf(this);
			String[] walkStripsUmeboshi={"/png/ume_fight"};
			monster.setupWalking(walkStripsUmeboshi,8,Dwarf.UMEBOSHI);
			
			String[] attackStripsUmeboshi={"/png/ume_ball"};
			monster.setupAttacking(attackStripsUmeboshi,8,null,Dwarf.UMEBOSHI);
			monster.setupInjuring(2,Dwarf.UMEBOSHI);
			
		}
		
		// Every slot gets a fresh object and is freed, so enemies appear only once
		// updateEnemiesFromMap assigns them.
		for (int i=0;i<MAX_NUM_ENEMIES;i++){
			enemies[i]=new Dwarf(this);
			assignedEnemy[i]=false;		
		}
		
		System.out.println("caricati nemici del livello "+level);

		
	}
	
	/**
	 * Returns the first assigned enemy whose feet are on cell r, c, or null.
	 */
	public Dwarf findVisibleEnemyOnCell(int r,int c){
		boolean trovato=false;
		Dwarf enemy=null;
		for (int i=0;!trovato && i<MAX_NUM_ENEMIES;i++){
			if (assignedEnemy[i]){
				int rr=background.getRow(enemies[i].feetX,enemies[i].feetY);
				int cc=background.getCol(enemies[i].feetX,enemies[i].feetY);
				if (r==rr && c==cc){
					trovato=true;
					enemy=enemies[i];
				}
			}
		}
		return enemy;
	}
	
	/**
	 * True when the worm is in a plus shape around yuki: same row within one column, or same
	 * column within one row.
	 */
	public boolean checkWormInStars(){
		int ry=background.getRow(yuki.feetX,yuki.feetY);
		int cy=background.getCol(yuki.feetX,yuki.feetY);
		
		int rw=background.getRow(wormy.feetX,wormy.feetY);
		int cw=background.getCol(wormy.feetX,wormy.feetY);
		
		return (ry==rw && Math.abs(cy-cw)<2) || (Math.abs(ry-rw)<2 && cy==cw) ;
	}

	
	/**
	 * Returns the first assigned enemy whose screen box overlaps yuki's stars box, or null. The
	 * comparisons are strict, so boxes that only touch still count as overlapping.
	 */
	public Dwarf findVisibleEnemyInStars(){
		boolean trovato=false;
		Dwarf enemy=null;
		for (int i=0;!trovato && i<MAX_NUM_ENEMIES;i++){
			if (assignedEnemy[i]){
				trovato=true;
				
				// evaluate bounding rectangle of equipped stars and of enemy
				if (yuki.getStarsLeft()>enemies[i].getScreenRight() ) {
					trovato=false;
				}
				
				if (yuki.getStarsRight()<enemies[i].getScreenLeft() ) {
					trovato=false;
				}
				
				if (yuki.getStarsTop()>enemies[i].getScreenBottom() ) {
					trovato=false;
				}
				
				if (yuki.getStarsBottom()<enemies[i].getScreenTop() ) {
					trovato=false;
				}
				
				if (trovato) enemy=enemies[i];
				
			}
		}
		return enemy;
	}
	
	/**
	 * yuki starts on the cell under a point 30 right of and 130 below the school map centre.
	 */
	private void setupCharactersForSchool(){
		// compute yuki starting cell
		int ll=background.width/2+30;
		int tt=background.height/2+130;
		int rr=background.getRow(ll,tt);
		int cc=background.getCol(ll,tt);
		yuki.setStatusWalk();
		yuki.setInitCell(background.width,rr,cc);
	}
	
		
	private void setupCharactersForWood(boolean prologue){
		// compute yuki starting cell
		
		yukiStartingRow=background.numrows-6;
		// Wood start: six rows above the bottom, column 24.
		yukiStartingCol=24;
		yuki.setStatusWalk();
		yuki.setInitCell(background.width,yukiStartingRow,yukiStartingCol);
		
		// reset window
		setVisibleWindow(yukiStartingRow-1,yukiStartingCol-1);
		
		// In the prologue yuki's feet are moved up by its screen bottom value.
		if (prologue){
			yuki.setFeetPos(yuki.feetX, yuki.feetY-yuki.getScreenBottom());
		}
		
	}

	/**
	 * Drops the dwarf silently when the list is full; resetting numVisibleDwarf draws nothing
	 * until the next sort.
	 */
	private void addDwarf(Dwarf man){
		
		if (numDwarfs==MAX_NUM_DWARFS) return ;
		dwarfs[numDwarfs]=man;
		numDwarfs++;
		numVisibleDwarf=0;
		
	}
	
	/**
	 * Removes the first entry equal to man and shifts the rest down, keeping their order; a dwarf
	 * not in the list is ignored.
	 */
	private void removeDwarf(Dwarf man){
		boolean trovato=false;
		int i=0;
		for (i=0;i<numDwarfs && !trovato;i++){
			if (dwarfs[i]==man) trovato=true;
		}
		
		if (!trovato) return ;
		
		// The loop advanced once past the match, so i steps back to it.
		i--;
		for (int j=i;j<numDwarfs-1;j++){
			dwarfs[j]=dwarfs[j+1];
		}
		numDwarfs--;
		numVisibleDwarf=0;
		
	}
	
	/**
	 * Castle wood start, then enemy slots are filled from visible spawn cells and the draw list
	 * rebuilt; the dungeon setup follows the same order.
	 */
	private void setupCharactersForCastleWood(){
		// compute yuki starting cell
		
		yukiStartingRow=background.numrows-6;
		yukiStartingCol=background.numcols-21;
		yuki.setStatusWalk();
		yuki.setInitCell(background.width,yukiStartingRow,yukiStartingCol);
		
		// reset window
		setVisibleWindow(yukiStartingRow-1,yukiStartingCol-1);
		
		// find first enemie index
		updateEnemiesFromMap();
		// place enemies vector in dwarf vector
		createDwarfVector();
	}
	
	
	int eneRow=-1;
	int eneCol=-1;
	
	/**
	 * Keeps a slot only while its enemy or its spawn cell is in the visible tiles, frees the rest
	 * and tries to refill each free slot. Each refresh restarts the search at the first visible
	 * cell, and successive tryEnemyAssignment calls resume where the last one stopped.
	 */
	public void updateEnemiesFromMap(){
		
		eneRow=background.firstVisibleRow;
		eneCol=background.firstVisibleCol;
		
		for (int i=0;i<MAX_NUM_ENEMIES;i++){
			// &= can only clear the flag, never set it.
			assignedEnemy[i] &=	background.inVisibleTiles(enemies[i]) || background.inVisibleTiles(enemies[i].initRow, enemies[i].initCol);
			if (!assignedEnemy[i]) tryEnemyAssignment(i);
		}
	}
	
	/**
	 * Scans the visible tiles row by row from the saved position for a spawn code: farter with 4
	 * life, octopus 6, drake 8. A spawn cell already owned by an assigned slot is skipped; the
	 * first free one re-types slot en, facing south.
	 */
	private void tryEnemyAssignment(int en){
		boolean reAssign=false;
		int type=-1;
		int lifePoints=-1;
		int i,j;
		i=eneRow;
		j=eneCol;
		// try to find a non-assigned enemy 
		for (;i<=background.lastVisibleRow && !reAssign;i++){
			while (j<=background.lastVisibleCol && !reAssign){
				if (propertyMaps[currentLevel][i][j]==ScrollingBackground.FARTER_SPAWN){
					type=Dwarf.FARTER;
					lifePoints=4;
					reAssign=en<MAX_NUM_ENEMIES;
				} else if (propertyMaps[currentLevel][i][j]==ScrollingBackground.OCTOPUS_SPAWN){
					type=Dwarf.OCTOPUS;
					lifePoints=6;
					reAssign=en<MAX_NUM_ENEMIES;
				} else if (propertyMaps[currentLevel][i][j]==ScrollingBackground.DRAKE_SPAWN){
					type=Dwarf.DRAKE;
					lifePoints=8;
					reAssign=en<MAX_NUM_ENEMIES;
				}
				
				// check that enemy is not already present
				for (int k=0;k<MAX_NUM_ENEMIES;k++){
					// Duplicate check against every assigned slot's spawn cell.
					if (assignedEnemy[k] && enemies[k].initRow==i && enemies[k].initCol==j) reAssign=false;
				}
				
				// finally reassign enemy
				if (reAssign) {
					enemies[en].reAssign(type,SOUTH,lifePoints,i,j);
					assignedEnemy[en]=true;
				}
				
				// j advances even on a match, so the saved column is just past the used spawn.
				j++;
				
			}
			// restore col loop iterator
			if (!reAssign) j=background.firstVisibleCol;
		}
		// remember where to resume the search
		eneRow=i-1;
		// i-1 undoes the for loop's last increment; after a scan with no match the saved position
		// is the last visible row, first visible column.
		eneCol=j;
	}
	
	private void setupCharactersForDungeon(){
		// compute yuki starting cell
		
		yukiStartingRow=background.numrows-6;
		yukiStartingCol=background.numcols-25;
		yuki.setStatusWalk();
		yuki.setInitCell(background.width,yukiStartingRow,yukiStartingCol);
		
		// reset window
		setVisibleWindow(yukiStartingRow-1,yukiStartingCol-1);
		
		// find first enemie index
		updateEnemiesFromMap();
		// place enemies vector in dwarf vector
		createDwarfVector();
	}
	
	public int midoriBallRow=-1;
	public int midoriBallCol=-1;
	
	/**
	 * Midori castle start; the midori ball goes to row 14, centre column, and initGame reads those
	 * cells right after.
	 */
	private void setupCharactersForMidoriCastle(){
		// compute yuki starting cell
		yukiStartingRow=background.numrows-6;
		yukiStartingCol=background.numcols/2;
		yuki.setStatusWalk();
		yuki.setInitCell(background.width,yukiStartingRow,yukiStartingCol);
		
		// find first enemie index
		updateEnemiesFromMap();
		
		// reset window
		setVisibleWindow(yukiStartingRow-1,yukiStartingCol-1);
		
		// midori ball
		midoriBall=new Dwarf(this,Dwarf.MIDORI,3);
		midoriBall.moveDir=SOUTH;
		midoriBall.setStatusWalk();
		midoriBallRow=14;
		midoriBallCol=background.numcols/2;
		midoriBall.setInitCell(background.width,midoriBallRow,midoriBallCol);
		
		// place enemies vector in dwarf vector
		createDwarfVector();
	}
	
	/**
	 * umeboshi starts at row 13 in the centre column, facing east.
	 */
	private void setupCharactersForUmeboshiCastle(){
		// compute yuki starting cell
		yukiStartingRow=background.numrows-6;
		yukiStartingCol=background.numcols/2-1;
		yuki.setStatusWalk();
		yuki.setInitCell(background.width,yukiStartingRow,yukiStartingCol);
		
		// umeboshi
		umeboshi=new Dwarf(this,Dwarf.UMEBOSHI,30);
		umeboshi.moveDir=EAST;
		umeboshi.setStatusWalk();
		umeboshi.setInitCell(background.width,13,background.numcols/2);
		
		// place enemies vector in dwarf vector
		createDwarfVector();
		
		// reset window
		setVisibleWindow(yukiStartingRow-1,yukiStartingCol-1);
		
	}
	
	
	/**
	 * Rebuilds the draw list from scratch: yuki first, then each story character that exists, then
	 * every assigned enemy, which is also marked as in the visible tiles.
	 */
	public void createDwarfVector(){
		
		numDwarfs=1;
		dwarfs[0]=yuki;
		if (thief!=null) addDwarf(thief);
		if (wormy!=null) addDwarf(wormy);
		if (midoriBall!=null) addDwarf(midoriBall);
		if (umeboshi!=null) addDwarf(umeboshi);
		
		for (int i=0;i<MAX_NUM_ENEMIES;i++){
			if (assignedEnemy[i]){
				addDwarf(enemies[i]);
				enemies[i].inVisibleTiles=true;
			} 
		}
		
	}
	
	/**
	 * The worm starts five rows and five columns before yuki's start unless it has already been
	 * passed, in which case it goes straight to its final cell.
	 */
	private void setupCharactersForTown(){
		// compute yuki starting cell
		yukiStartingRow=background.numrows-6;
		yukiStartingCol=11;
		yuki.setStatusWalk();
		yuki.setInitCell(background.width,yukiStartingRow,yukiStartingCol);
		
		// reset window
		setVisibleWindow(yukiStartingRow-1,yukiStartingCol-1);
		
		// find first enemie index
		updateEnemiesFromMap();
		wormy=new Dwarf(this,Dwarf.WORM,60);
		wormy.moveDir=EAST;
		wormy.setStatusWalk();
		if (!passedWorm) wormy.setInitCell(background.width,yuki.initRow-5,yuki.initCol-5);
		else putWormInFinalPosition();
		
		// place enemies vector in dwarf vector
		createDwarfVector();
	}
	
	// GAME PATCHs
	Random rand=new Random();
	/**
	 * Shared target of PutBob, ClearIMC, drawBack and the five-argument GText; several methods
	 * point it at one of the two buffers.
	 */
	Graphics h;
	Image offscreen;
	Font MainFont = null;
	
	/**
	 * Key flags written on the event thread by keyPressed and keyReleased and read by the loops,
	 * hence volatile; KeyStatePos holds codes 0 to 149, KeyStateNeg the magnitudes of -1 to -149.
	 */
	volatile boolean[] KeyStatePos = new boolean[150];
	volatile boolean[] KeyStateNeg = new boolean[150];
	/**
	 * Set by UpdateIMC and cleared when paint copies the buffer in mode 0.
	 */
	boolean FrameReady=true;   // Controlla che il buffer di disegno sia libero
	/**
	 * Set each frame by Sync; false means the frame is over budget, so drawing helpers and
	 * repaints skip it.
	 */
	boolean drawing;
	int cr,cg,cb;		   // Colori
	int[] WidthFont;
	/**
	 * Cumulative left edges of the glyphs in the font strips: entries n and n+1 bound glyph n,
	 * letters A to Z first and digits 0 to 9 after, as GText maps them. InitScreen turns the 37
	 * edges into 36 widths.
	 */
	int[] SommaFont={0,8,17,25,35,44,51,60,70,73,79,88,91,105,114,123,132,141,147,155,162,171,181,193,201,210,219,230,234,244,254,265,275,285,295,305,314};
	/**
	 * Screen size given to InitScreen, halved into MaxXH and MaxYH for centring.
	 */
	int MaxX,MaxY;
	int MaxXH,MaxYH;
	int nBytes=0;
	int CurrByte=0;
	int TotBytesRead=0;
	int TotalSize=0;
	int BytesLoaded=0;
	int BytesBase=0;
	int LastNLineRead;
	InputStream InStream;
	boolean EndOfFile=false;
	byte[] DataIN=null;
	int BufferSize=1024;
	/**
	 * Negative key codes for the arrows, select and the two soft keys, looked up in KeyStateNeg by
	 * magnitude.
	 */
	int keyUp=-1,keyDw=-2,keyLf=-3,keyRg=-4,keyOk=-5,keyS1=-6,keyS2=-7;

	
	
	// Bobs
	Image[] Bob = new Image[65];	 // Lista delle immagini

	
	
	// Buffered Canvas
	volatile boolean wait_size_changed = true;

	/**
	 * Clears wait_size_changed once the platform reports a size.
	 */
	protected void sizeChanged(int w, int h) {
		wait_size_changed = false;
		System.out.println("w="+w+" h="+h);
	}

	
	static final short MaxNBuffer = 10; 		// Numero di buffer sonori
	
	/**
	 * Creates both frame buffers at the canvas size rather than aMaxX, aMaxY, makes buffer 0
	 * active with h on it, sets the default font, seeds rand and builds WidthFont. Must run before
	 * any drawing.
	 */
	void InitScreen(int aMaxX, int aMaxY){
		MaxX = aMaxX; MaxY = aMaxY;
		offscreen=null;
		myCanvas = new Image[2];
		gg = new Graphics[2];
		for (int i=0;i<2;i++){
			myCanvas[i] = Image.createImage(getWidth(),getHeight());
			gg[i] = myCanvas[i].getGraphics();
		}
		currentActiveCanvas=0;
		h=gg[currentActiveCanvas];
		// 32, 0 and 8 are Font.FACE_MONOSPACE, STYLE_PLAIN and SIZE_SMALL.
		setFont(32, 0, 8); // default

		rand.setSeed(System.currentTimeMillis());
		MaxXH=MaxX>>1; MaxYH=MaxY>>1;
		FrameReady=true;
		// metrica font
		WidthFont=new int[SommaFont.length-1];
		// WidthFont[n] is SommaFont[n+1] minus SommaFont[n], the width of glyph n.
		for (int n=0;n<WidthFont.length; n++){
			WidthFont[n]=SommaFont[n+1]-SommaFont[n];
		}
	}
	
	void setFont(int face, int style, int size){
		MainFont=Font.getFont(face,style,size);
		h.setFont(MainFont);
	}
	
	/**
	 * Fills the screen with backColor and draws a picture centred (anchor 3 is HCENTER|VCENTER);
	 * for pictures 1 and 2 it adds Bob 2 at the top (anchor 17 is HCENTER|TOP) and a HELP or ABOUT
	 * title under it.
	 */
	void drawBack(int nBobBack, int backColor, int textColor){
		h.setColor(backColor);
		h.fillRect(0, 0, MaxX, MaxY);
		h.setColor(textColor);
		if (nBobBack==1|nBobBack==2){
			PutBob(1,MaxXH, MaxYH,3);
			PutBob(2,MaxXH,3,17);
			if (nBobBack==1) GText(h,MaxXH,10+BobH(2),"HELP",0,1,false); else
			if (nBobBack==2) GText(h,MaxXH,10+BobH(2),"ABOUT",0,1,false);
		} else 
		PutBob(nBobBack,MaxXH, MaxYH,3);
	}
	
	/**
	 * Polls the digits and star without waiting; when several are held the later check wins, so
	 * star beats every digit. Returns -4500 when none is set, and clears all key states either
	 * way.
	 */
	public int ReadNonBlockingKey(){
		int resu=-4500;
		if (KeyState(KEY_NUM0)) resu=KEY_NUM0;
		if (KeyState(KEY_NUM1)) resu=KEY_NUM1;
		if (KeyState(KEY_NUM2)) resu=KEY_NUM2;
		if (KeyState(KEY_NUM3)) resu=KEY_NUM3;
		if (KeyState(KEY_NUM4)) resu=KEY_NUM4;
		if (KeyState(KEY_NUM5)) resu=KEY_NUM5;
		if (KeyState(KEY_NUM6)) resu=KEY_NUM6;
		if (KeyState(KEY_NUM7)) resu=KEY_NUM7;
		if (KeyState(KEY_NUM8)) resu=KEY_NUM8;
		if (KeyState(KEY_NUM9)) resu=KEY_NUM9;
		if (KeyState(KEY_STAR)) resu=KEY_STAR;
		ResetKeys();
		return resu;
	}
	
	/**
	 * Draws the top 17 rows of Bob 12 along the bottom of the screen; drawBatteryAndField draws
	 * the rest of the same image at the top.
	 */
	public void drawMaskDown(Graphics g){
		int hh=17;
		g.setClip(0,getHeight()-hh,getWidth(),hh);
		g.drawImage(Bob[12], 
				0, 
				getHeight()-hh, 
				anchor
			);
	}

	/**
	 * Interface over the game: the top mask (Bob 12 from row 17 down), the mirrored field meter on
	 * the left and the battery meter on the right, both from Bob 11 with clips starting 3 pixels
	 * lower per unit of decrease; batteryDecrease 5 starts the clip at 18, hiding 15 rows. Then
	 * two small fixed parts, the money centred near the top and, in the dungeon, the remaining
	 * enemy count.
	 */
	public void drawBatteryAndField(Graphics g,boolean masked,boolean withCredit){
		
		/**
		 * draw mask up
		 */
		if (masked){
			g.setClip(0,0,getWidth(),BobH(12)-17);
			g.drawImage(Bob[12], 
				0, 
				-17, 
				anchor
			);
		}
		
		int tt=Bob[11].getHeight()+6;
		drawFlippedBobStrip(g,Bob[11],3,3+midlet.fieldDecrease*3,3,0,18,anchor);
		
		int l=getWidth()-18;
		g.setClip(l-3,3+midlet.batteryDecrease*3,18,BobH(11));
		g.drawImage(Bob[11], l-23, 3,anchor);
		
		g.setClip(3,tt,9,BobH(11));
		g.drawImage(Bob[11], 
				3,
				tt,
				anchor
			);
		
		int ll=getWidth()-10;
		
		g.setClip(ll-3,tt, 10, BobH(11));
		g.drawImage(Bob[11],
				ll-12,
				tt,
				anchor
			);
		
		/**
		 * draw money
		 */

		if (withCredit){
			g.setClip(0,0,getWidth(),getHeight());
			Font prevFont=g.getFont();
			int prevColor=g.getColor();
			Font thisFont=Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_BOLD,Font.SIZE_MEDIUM);
			g.setFont(thisFont);
			g.setColor(0xFFCC00);
			String mons="$="+money;
			// Centres the money text: half of the screen width minus its width.
			int ls=(getWidth()-thisFont.substringWidth(mons,0,mons.length()))>>1;
			g.drawString(
					mons,
					ls,
					6 ,
					anchor
			);
			g.setColor(prevColor);
			g.setFont(prevFont);
			if (currentLevel==3 && gameMode==playingMode){
				// remaining enemies in the dungeon
				g.setColor(0xFF0000);
				g.drawString(""+(totalEnemies-killedEnemies),getWidth()/2,22,Graphics.TOP | Graphics.HCENTER);
			}
		}
	}
				
	/**
	 * Draws text with h's font at the anchor given by Allign, nothing on frames Sync skipped.
	 */
	void GText(int nfont, int MainX, int MainY, String sText, int Allign) {
		if (!drawing) return;
		h.drawString (sText, MainX, MainY, Allign);
	}
	
	/**
	 * Bitmap text: the string is uppercased, cumulative widths are built (letters and digits from
	 * WidthFont, other characters 6 blank pixels), and each glyph is clipped to its width with the
	 * font strip shifted by its SommaFont edge. Allign below 0 starts at MainX, 0 centres on it,
	 * above 0 ends at it. Returns the total width: the glyph sum plus distance times the length
	 * plus one.
	 */
	int GText(Graphics h, int MainX, int MainY, String sText,int Allign,int distance, boolean black){
		// small font
		int numBobFont=2;
		// black font
		if (black) numBobFont=13;

		sText=sText.toUpperCase();
		int auxX=0;
		int[] auxFont=new int[sText.length()+1];
		auxFont[0]=0;
		int nText; 

		for (int n=1;n<=sText.length(); n++){
			
			nText=sText.charAt(n-1);
			// Digits use glyph indexes 26 to 35, so '1', code 49, reads WidthFont[27].
			if (nText>=48 & nText<=57) {
				auxFont[n]=auxFont[n-1]+WidthFont[nText-48+26];
			} else if (nText>=65 & nText<=90) {
				auxFont[n]=auxFont[n-1]+WidthFont[nText-65];
			} else {
				auxFont[n]=auxFont[n-1]+6; 
			}
		}
		
		for (int n=0; n<sText.length(); n++){
			if (Allign<0) auxX=0;
			// For centring, the start moves left by half of the total width.
			if (Allign==0) auxX=-((auxFont[auxFont.length-1]+distance*auxFont.length)>>1);
			if (Allign>0) auxX=-(auxFont[auxFont.length-1]+distance*auxFont.length);
			nText=sText.charAt(n);
			if (nText>=48 & nText<=57) {
				// The clip height comes from Bob 2 even when the black strip Bob 13 is drawn.
				h.setClip(MainX+auxFont[n]+distance*n+auxX, MainY,WidthFont[nText-48+26], Bob[2].getHeight());
				h.drawImage(Bob[numBobFont], 
					MainX-SommaFont[nText-48+26]+auxFont[n]+distance*n+auxX, 
					MainY, 
					Graphics.TOP | Graphics.LEFT
				);
			} else if (nText>=65 & nText<=90) {
				h.setClip(MainX+auxFont[n]+distance*n+auxX, MainY,WidthFont[nText-65], Bob[2].getHeight());
				h.drawImage(Bob[numBobFont], 
					MainX-SommaFont[nText-65]+auxFont[n]+distance*n+auxX, 
					MainY, 
					Graphics.TOP | Graphics.LEFT
				);
			}
			h.setClip(0,0,MaxX,MaxY); 
		}
		return auxFont[auxFont.length-1]+distance*auxFont.length;
	}
	
	/**
	 * Width that GText would take for the same text and spacing, except that other characters
	 * count 8 pixels here.
	 */
	public int getStringWidth(String sText,int distance){
		sText=sText.toUpperCase();
		int auxX=0;
		int[] auxFont=new int[sText.length()+1];
		auxFont[0]=0;

		int nText;		
		
		for (int n=1;n<=sText.length(); n++){
			
			nText=sText.charAt(n-1);
			if (nText>=48 & nText<=57) {
				auxFont[n]=auxFont[n-1]+WidthFont[nText-48+26];
			} else if (nText>=65 & nText<=90) {
				auxFont[n]=auxFont[n-1]+WidthFont[nText-65];
			} else {
				auxFont[n]=auxFont[n-1]+8; 
			}
		}
		return auxFont[auxFont.length-1]+distance*auxFont.length;	
	}
	
	/**
	 * Loads path plus .png into Bob[nBob], first through the midlet's ReadResource and, when that
	 * returns null, through Image.createImage from the JAR. On failure only a message is printed
	 * and the slot keeps its old image.
	 */
	public void LoadBob(int nBob, String path){
		path+=".png";
		byte[] b=midlet.ReadResource(path,0);
		if (b!=null){
			try {
				Bob[nBob] = Image.createImage(b,0,b.length);
				System.out.println("LoadBob Successful From Res: "+path);
			} catch (Exception ex){
				System.out.println("LoadBob Failed From Res: "+path);
			}
		} else {
			System.out.println("LoadBob Failed From Res: "+path);
			try {
				Bob[nBob] = Image.createImage(path);
				System.out.println("LoadBob Successful: "+path);
			} catch (IOException e1) {
				System.out.println("LoadBob Failed: "+path);
			}
		}
	}
	
	/**
	 * Same two-step loading as LoadBob, without adding .png; returns null if both fail.
	 */
	public Image LoadImage(String path){
		Image resu=null;
		byte[] b=midlet.ReadResource(path,0);
		if (b!=null){
			try {
				resu=Image.createImage(b,0,b.length);
				System.out.println("LoadImage Successful From Res: "+path);
			} catch (Exception ex){
				System.out.println("LoadImage Failed From Res: "+path);
			}
		} else {
			System.out.println("LoadImage Failed From Res: "+path);
			try {
				resu=Image.createImage(path);
				System.out.println("LoadImage Successful: "+path);
			} catch (IOException e1) {
				System.out.println("LoadImage Failed: "+path);
			}
		}
		return resu;
	}

	
	/**
	 * An empty slot measures 0, so layout code keeps running without the image.
	 */
	short BobH(int nBob){
		if (Bob[nBob]!=null) return (short) Bob[nBob].getHeight();
		else return 0;
	}
	
	short BobW(int nBob){
		if (Bob[nBob]!=null) return (short) Bob[nBob].getWidth();
		else return 0;
	}

	
	/**
	 * Draws into h; nothing on frames Sync skipped, and a drawing exception only prints the slot
	 * number.
	 */
	void PutBob(int nBob, int x, int y, int Allign){
		if (!drawing) return;

		try { 
			h.drawImage(Bob[nBob], x, y, Allign);
		} catch (Exception e){
			System.out.println("Error PutBob["+nBob+"]");
		}
	}
	
	/**
	 * Busy-waits at least millisec milliseconds.
	 */
	void sleep(int millisec) {
		long startTime=System.currentTimeMillis();
		while (System.currentTimeMillis()-startTime<=millisec){	        	
		}
	}

	/**
	 * Clears the whole MaxX by MaxY area of h to black on drawn frames.
	 */
	void ClearIMC (){
		if (!drawing) return;
		h.setClip(0,0,MaxX,MaxY);
		h.setColor(0, 0, 0);
		h.fillRect(0, 0, MaxX, MaxY);
	}
	
	/**
	 * Codes must lie in -149..149; negative codes are read by magnitude.
	 */
	boolean KeyState(int keyCode){
		if (keyCode>=0) 
			return KeyStatePos[keyCode]; 
		else return KeyStateNeg[-keyCode]; 
	} 
	
	void ResetKey(int keyCode){
		if (keyCode>=0) 
			KeyStatePos[keyCode]=false; 
		else KeyStateNeg[-keyCode]=false;  
	}
	
	void ResetKeys(){
	      for (int i=0; i < KeyStatePos.length; i++) KeyStatePos[i] = false;
	      for (int i=0; i < KeyStateNeg.length; i++) KeyStateNeg[i] = false;	      	      
	}

	/**
	 * Spins until any key state is set, scanning codes -149..149; the last set code wins, and then
	 * all states are cleared. keyPressed is what sets the states, so this cannot return if called
	 * from the event thread.
	 */
	int ReadKey(){
		// Pressed stays 0 while nothing is set; a set state for code 0 also leaves it 0, so that
		// code does not end the wait.
		int Pressed=0;
		while (Pressed==0){	
			for (int i=-KeyStateNeg.length+1; i < KeyStatePos.length; i++)	
	            if (KeyState(i)) Pressed=i;
		}
		ResetKeys();
		return Pressed;
	}
	
	/**
	 * Starts the frame clock with no carried budget and drawing enabled; each loop calls it before
	 * its first Sync.
	 */
	void InitSync(){
		SyncStartTime = System.currentTimeMillis();
		CompTime = 0l;
		drawing=true;
	}

	// Blocks the loop to allow a constant FPS
	void Sync(final int mill){  // mill in ms
		// Keeps the loop at one iteration per mill ms: CompTime gains mill minus the time since
		// the last Sync. If positive, it busy-waits that long on drawn frames and enables drawing;
		// if negative, the next frame is not drawn. With mill 100, a 70 ms iteration waits 30 ms,
		// a 130 ms one leaves -30 and skips drawing, and below -800 the budget resets to 0 and
		// drawing resumes.
		long DStartTime = System.currentTimeMillis();
		CompTime += mill - (DStartTime - SyncStartTime);       //  Calculate the next sleep length
		if (CompTime > 0){
			if (drawing){
				long DTime = 0;                                 // Record the time we started to sleep
				while((CompTime - DTime) > 0)
					DTime = System.currentTimeMillis() - DStartTime;
				// Only the time actually waited is taken off, normally the whole remaining budget.
				CompTime -= DTime;                  // Take off the time we just slept
			}
			drawing=true;
		} else 
		{
			drawing=false;
			// Below -(8*mill) drawing is forced back on and the budget cleared.
			if (CompTime < -(mill<<3)) 
			{drawing=true; CompTime = 0l;} // Draw if too small FPS
		}
		SyncStartTime = System.currentTimeMillis();
	}
	
	/**
	 * Marks a frame ready and paints it at once; paint copies it only in mode 0, and nothing
	 * happens on skipped frames.
	 */
	void UpdateIMC(){
		if(!drawing) return;
		FrameReady=true;
		repaint(0,0,MaxX,MaxY);
		serviceRepaints(); // wait until painted!
	}
	
	// suoni
	int[] DBufferPriority=new int[MaxNBuffer];
	/**
	 * Sound slots as parallel arrays indexed by buffer number: stream, volume control and player,
	 * MaxNBuffer (10) of each.
	 */
	InputStream[] DBufferStream = new InputStream[MaxNBuffer];
	VolumeControl[] VolCon = new VolumeControl[MaxNBuffer];
	Player[] DBuffer=new Player[MaxNBuffer];     // Buffer di lettori sonori
	/**
	 * Passed as the volume of the pickup sound; 0 makes PlaySound stop sounds instead of playing.
	 */
	int SoundOn=50;								 // Abilita o disabilita il suono
	/**
	 * Slot currently playing; 0 means none, so slot 0 is never tracked as current.
	 */
	int CurrBuffer=0;							 // Suono in riproduzione corrente
	int CurrLoop=1;								 // Numero di riproduzioni rimanenti
	
	/**
	 * Level 0 to 100; a missing volume control only prints a message.
	 */
	void SetVolume(int nBuffer, int Value){ // 0 - 100
		try{ 
			VolCon[nBuffer].setLevel(Value);
		} catch (Exception pe) {System.out.println("NoVolume "+nBuffer);}
	}
	
	/**
	 * Replaces whatever the slot held, creates a player from the lowercased resource name,
	 * realizes it, takes its volume control, prefetches, then plays and stops once to warm it up.
	 * Any failure only prints a message.
	 */
	void LoadSound(int nBuffer, String filename, String InFormat){
		if (DBufferStream[nBuffer]!=null) KillSound(nBuffer);
		try {
			DBufferStream[nBuffer] =  ((getClass().getResourceAsStream(filename.toLowerCase())));
			DBuffer[nBuffer] = Manager.createPlayer(DBufferStream[nBuffer], InFormat);
			DBuffer[nBuffer].realize();
			VolCon[nBuffer] = (VolumeControl) DBuffer[nBuffer].getControl("VolumeControl");	
			DBuffer[nBuffer].prefetch();
			PlaySound(nBuffer,1,1,1); StopSound(nBuffer); // fa il prefetch
		} catch (Exception pe) {System.out.println("NoSound "+filename+" "+pe.toString()+" >> "+DBuffer[nBuffer]);}
	}
	
	/**
	 * True only if the slot's player is started and it is the tracked current slot.
	 */
	boolean PlayingSound(int nBuffer){
		boolean AuxFlag;
		AuxFlag=DBuffer[nBuffer].getState()==Player.STARTED; 
		return AuxFlag& nBuffer==CurrBuffer;
	}
	
	/**
	 * Stops and releases the player and closes its stream; only slots with a stream are touched.
	 */
	void KillSound(int nBuffer){
		if (DBufferStream[nBuffer] != null) {
		try {
			StopSound(nBuffer);
			DBuffer[nBuffer].deallocate();
			DBuffer[nBuffer].close();
			DBuffer[nBuffer]=null;
			DBufferStream[nBuffer].close();
			DBufferStream[nBuffer]=null;
		} catch (IOException ex1) {}
		}
	}
	
	/**
	 * Clears the current marker if this slot held it; a MediaException on stop is ignored.
	 */
	void StopSound(int nBuffer){
		if (DBuffer[nBuffer]!=null){ 
			if (CurrBuffer==nBuffer) {
			  CurrBuffer=0;
			  CurrLoop=1;
			}
	  		try {
				DBuffer[nBuffer].stop();
				DBuffer[nBuffer].realize();
			} catch (MediaException me) {
			}
		}
	}

	/**
	 * Plays slot nBuffer nLoop times at volume Vol. With sound off it stops the current and this
	 * slot and returns false. If another slot is playing with a higher priority the request is
	 * refused; otherwise that sound is stopped first. Returns true once the player has started.
	 */
	boolean PlaySound(int nBuffer, int Freq, int Vol, int nLoop){
		if (DBuffer[nBuffer]==null) return false; // Non c'è audio
		if (SoundOn==0){
			if (CurrBuffer!=0 && DBuffer[CurrBuffer]!=null && PlayingSound(CurrBuffer)) StopSound(CurrBuffer); // ferma il suono corrente.
			StopSound(nBuffer); CurrBuffer=0; CurrLoop=1;
			return false;
		}
		
		if (CurrBuffer>0 && CurrBuffer!=nBuffer) if (CurrBuffer!=0 && DBuffer[CurrBuffer]!=null && PlayingSound(CurrBuffer)){  // Se è in esecuzione abbassare la priorità di CurrBuffer
			if (DBufferPriority[CurrBuffer]>DBufferPriority[nBuffer]) return false; else
			if (CurrBuffer!=0 && DBuffer[CurrBuffer]!=null && PlayingSound(CurrBuffer)) StopSound(CurrBuffer); // ferma il suono corrente.
			CurrBuffer=0;
		}
		try {
			// Restarting the slot that is already current stops it first.
			if (nBuffer==CurrBuffer && DBuffer[nBuffer]!=null) StopSound(nBuffer);
			SetVolume(nBuffer, Vol);
			DBuffer[nBuffer].setLoopCount(nLoop);
			DBuffer[nBuffer].start();
			CurrLoop=nLoop;
			CurrBuffer=nBuffer;
			return true;
       } 
       catch (Exception e) {
    	   System.out.println("Error playSound!");
		   CurrBuffer=0;
		   return false;
       }
	  }
}
