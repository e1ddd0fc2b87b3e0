/*
 * Runs a phone-themed adventure game as a MIDlet: the constructor starts a game thread, whose run
 * method waits until startApp has shown the canvas and then calls MainLoop. MainLoop registers two
 * packed resource files, loads menu texts, images and music through the GameManager canvas, and
 * enters the main menu; the MIDlet is destroyed when that menu returns. Texts are read in two
 * steps that share scratchTextLoader and scratchCols: a load call reads the bytes and counts
 * lines, then a build call cuts those same bytes into arrays. In play, a phone menu calls numbers,
 * keeps a name list, writes and reads SMS and trades battery and antenna units, and sent texts and
 * dialled numbers set GameManager flags that steer the story. Progress is kept as a small binary
 * record in a RecordStore, written when the number answered by rem is called and read back by the
 * main menu's load entry.
 */
package zalratia;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The MIDlet is also the Runnable of gameThread, so lifecycle callbacks such as startApp and
 * pauseApp arrive on the platform's thread while every menu and game loop below runs on
 * gameThread; the two meet through doTrueInitScreen and the pause state kept in gameManager.
 */
public class ZalraTia extends MIDlet implements Runnable
{
	/**
	 * Obtained in the constructor; startApp makes gameManager its current screen, so all drawing
	 * here goes to that canvas.
	 */
	public Display display;
	/**
	 * Created before display and the thread, with a back reference to this MIDlet; nearly every
	 * method here draws, reads keys or changes game state through it.
	 */
	public GameManager gameManager;
	
	/**
	 * Capacity of incomeSMS and sentSMS; addIncomeSMS and addSentSMS drop a new message without
	 * notice once the count reaches it, and MAX_NAMES_NUM does the same for storedNames in
	 * addToNames.
	 */
	public static final int MAX_SMS_NUM = 100;
	public static final int MAX_NAMES_NUM = 100;
	
	/**
	 * [indice_sms,mittente/destinatario;testo]
	 */
	String[][] incomeSMS = new String[MAX_SMS_NUM][2];
	/**
	 * Number of filled rows in incomeSMS and also the index of the next free row; the list screens
	 * start from count-1, so the newest message is shown first.
	 */
	int lastIncomeSMSIndex = 0;
	/**
	 * Same layout and rules as incomeSMS: column 0 holds the recipient name, column 1 the text,
	 * and lastSentSMSIndex counts the rows.
	 */
	String[][] sentSMS = new String[MAX_SMS_NUM][2];
	int lastSentSMSIndex = 0;
	
	/**
	 * [indice_nome,nome_del_numero;numero]
	 */
	String[][] storedNames = new String[MAX_NAMES_NUM][2];
	/**
	 * Count of filled rows in storedNames; MainLoop seeds it to 2 with the first two
	 * speakersDatabase entries, and addToNames appends after them.
	 */
	int lastStoredName = 0;
	
	/**
	 * Set when a new SMS is confirmed with S2; while it is set, drawGameMenu and drawSMSMenu hand
	 * over to drawNamesInterface so a recipient can be chosen. It is cleared after sending, on S1
	 * in the names list, or by any matched cheat code.
	 */
	boolean haveSmsToSend = false;
	/**
	 * Raised once an SMS has been stored as sent to the name chosen in drawNamesInterface.
	 */
	boolean showSmsToSend = false;
	boolean haveSmsToReceive = false;
	/**
	 * Set by a connected call or by a matched cheat code; drawGameMenu then leaves its loop and
	 * does not copy its last frame to the screen, so play resumes without the menu flashing.
	 */
	boolean goDirectToGame = false;
	/**
	 * Copy of gameManager.currentVirtualText taken when the SMS is confirmed; drawNamesInterface
	 * later stores it in sentSMS.
	 */
	String smsToSend = "";
	/**
	 * Public so other code can ask drawGameMenu to open the SMS menu on its next pass;
	 * drawGameMenu clears it once that menu returns.
	 */
	public boolean goToSMS = false;
	
	/**
	 * battery, field and sms are increased/decreased of this values
	 */
	public int batteryDecrease = 0;
	/**
	 * Kept equal to gameManager.initFieldDecrease by the shop methods; it and batteryDecrease are
	 * written to and read back from the saved record, and the shop only moves each by one step
	 * inside 0 to 5.
	 */
	public int fieldDecrease = 0;
	
	/**
	 * Price of one battery or antenna unit; the shop charges it on buying and refunds the same
	 * amount on selling, so a buy followed by a sell leaves money unchanged.
	 */
	public int batteryUnitPrice = 10;
	public int antennaUnitPrice = 10;
	/**
	 * smsUnitCost is charged when an SMS is confirmed, and only if money covers it; callUnitCost
	 * is charged on each connected call, and the game menu and the names list refuse to call while
	 * money is below it.
	 */
	public int smsUnitCost = 1;
	public int callUnitCost = 1;
	
	/**
	 * Current height in pixels of the call panel rising from the bottom edge; raiseCallMask grows
	 * it by 4 up to 68 and lowerCallMask shrinks it past zero until the speaker's face has left
	 * the screen.
	 */
	private int inGameCallHeightOffset = 0;
	/**
	 * Bounds the search in getSpeakerName, so it must not exceed the six rows of speakersDatabase.
	 */
	public int numSpeakers = 6;
	/**
	 * name and phone number of each speaker
	 */
	public String[][] speakersDatabase = {
			{"roy","124"},
			{"rem","125"},
			{"buta","126"},
			{"midori","127"},
			{"thief","128"},
			{"kenklark","129"}
		};
	/**
	 * Taken from element 0 of the active balloon set in drawInGameCall; it picks the face drawn
	 * beside the call panel.
	 */
	private String currentSpeaker = "b";
	private boolean drawSpeakerMouth = false;	
	
	/**
	 * all quoted texts: resource file 1
	 */
	private byte[] scratchTextLoader = null;
	/**
	 * Per-set line counts written by loadBalloonText and read by buildBalloons; a balloon file
	 * with more than 200 sets would run past the end of this array.
	 */
	private int[] scratchCols = new int[200];
	/**
	 * Each String[] holds the lines of a plain text file; each String[][] holds balloon sets, one
	 * inner array per block of lines separated by an empty line.
	 */
	public String[] introText,helpText,creditsText;
	private String[][] introBalloons;
	public String[][] scuolaBalloons,whatAWonderfulGardenBalloons,whatAWonderfulUmedoorBalloons;
	public String[][] yukiAndMidoriBalloons1,yukiAndMidoriInCastleBalloons,yukiAndMidoriUnpoweredBalloons,yukiAndMidoriBalloons2;
	public String[][] yukiAndButcherBalloons, butcherAtAssBalloons;
	public String[][] rememberMidoriBalloons,yukiAndThiefBalloons,yukiAndThiefBeforeCastleBalloons, wormRemCall, 
		lockRemCall,fightingMidoriRemCall, royDungeonCall, yukiAndThiefNoMoneyBalloons, yukiAndThiefPayingBalloons,
		yukiAndUmeboshiFinalBalloons,yukiAndThiefHasMoneyBalloons;
	public String[][] introRem1,introRem2,introRem3;
	public String[][] remDungeonCall;
	public String[] allEnemiesKilledSMS;
	
	/**
	 * Call answers in the same set layout; drawInGameCall reads element 0 of each set as the
	 * speaker's name and shows the remaining lines two at a time.
	 */
	String[][] kenklarkStandardAnswer,kenklarkSpecialAnswer,royStandardAnswer,remStandardAnswer,midoriStandardAnswer,
		thiefStandardAnswer,butaStandardAnswer,umeboshiStandardAnswer,umeboshiSpecialAnswer,butaSpecialAnswer,remAtTheLakeAnswer;
	
	/**
	 * Plain-text hint lists for the levels, built by buildSimpleText in loadGameTexts.
	 */
	String[] lakeSearchHelpSMS,midoriSearchHelpSMS,rabbitsAnswerHelpSMS,energyShopHelpSMS,searchButcherHelpSMS,cityEnergyShopHelpSMS,
		searchWormHelpSMS;
	
	/**
	 * Menu captions are read by fixed index all over the menus, up to menuTexts[31] in
	 * analyzeSmsText, so menuTexts.txt must keep its line order.
	 */
	private void loadMenuTexts()
	{
		menuTexts = buildSimpleText(loadSimpleText("/res/testi/menuTexts.txt"));
		helpText = buildSimpleText(loadSimpleText("/res/testi/help.txt"));
		creditsText = buildSimpleText(loadSimpleText("/res/testi/credits.txt"));
	}
	
	/**
	 * Drops references to a level's texts so the collector can free them; level -1 covers the
	 * opening texts. Some arrays are cleared under more than one level because loadGameTexts loads
	 * them for both level 0 and level 2, and any field not listed for a level keeps its data.
	 */
	public void unloadGameTexts(int level)
	{
		if (level==-1)
		{
			introText = null;
			introBalloons = null;
			firstRoyCall = null;
			scuolaBalloons = null;
		}
		else if (level==0)
		{
			yukiAndThiefPayingBalloons = null;
			yukiAndThiefNoMoneyBalloons = null;
			yukiAndThiefBalloons = null;
			rememberMidoriBalloons = null;
			whatAWonderfulGardenBalloons = null;
			yukiAndMidoriBalloons2 = null;
			yukiAndMidoriBalloons1 = null;
			introRem1 = null;
			introRem2 = null;
			introRem3 = null;
			thiefStandardAnswer = null;
			midoriStandardAnswer = null;
			umeboshiSpecialAnswer = null;
			umeboshiStandardAnswer = null;
			remStandardAnswer = null;
			royStandardAnswer = null;
			remAtTheLakeAnswer = null;
			butaStandardAnswer = null;
			butaSpecialAnswer = null;
			yukiAndThiefHasMoneyBalloons = null;
		}
		else if (level==1)
		{
			butcherAtAssBalloons = null;
			yukiAndButcherBalloons = null;
			wormRemCall = null;
		}
		else if (level==2)
		{
			yukiAndThiefHasMoneyBalloons = null;
			yukiAndThiefPayingBalloons = null;
			yukiAndThiefNoMoneyBalloons = null;
			yukiAndThiefBeforeCastleBalloons = null;
			whatAWonderfulUmedoorBalloons = null;
			kenklarkStandardAnswer = null;
			lockRemCall = null;
		}
		else if (level==3)
			royDungeonCall = null;
				
		else if (level==4)
		{
			yukiAndMidoriUnpoweredBalloons = null;
			yukiAndMidoriInCastleBalloons = null;
			fightingMidoriRemCall = null;
		}
		else if (level==5)
		{
			yukiAndUmeboshiFinalBalloons = null;
		}
		// Asks the VM to reclaim the arrays just released before the next level loads its own.
		System.gc();
	}
	
	/**
	 * Loads the texts a level needs, each as a load call followed at once by its build call.
	 * loadGame calls it for every level from 0 up to the saved one, so texts from earlier levels
	 * are present after a resume; a level outside 0 to 5 loads nothing.
	 */
	public void loadGameTexts(int level)
	{
		if (level==0)
		{
			yukiAndMidoriBalloons1 = buildBalloons(loadBalloonText("/res/testi/yukiAndMidoriBalloons1.txt"));
			
			whatAWonderfulGardenBalloons = buildBalloons(loadBalloonText(
				"/res/testi/whatAWonderfulGardenBalloons.txt"));
			rememberMidoriBalloons = buildBalloons(loadBalloonText(
				"/res/testi/rememberMidoriBalloons.txt"));
			
			yukiAndThiefBalloons = buildBalloons(loadBalloonText(
				"/res/testi/yukiAndThiefBalloons.txt"));
			yukiAndThiefNoMoneyBalloons = buildBalloons(loadBalloonText(
					"/res/testi/noMoneyBalloons.txt"));
			yukiAndThiefPayingBalloons = buildBalloons(loadBalloonText(
					"/res/testi/payingBalloons.txt"));
			yukiAndThiefHasMoneyBalloons = buildBalloons(loadBalloonText(
					"/res/testi/hasMoneyBalloons.txt"));
			butaSpecialAnswer = buildBalloons(loadBalloonText(
					"/res/testi/butaSpecialAnswer.txt"));
			butaStandardAnswer = buildBalloons(loadBalloonText(
					"/res/testi/butaStandardAnswer.txt"));
			
			remAtTheLakeAnswer = buildBalloons(loadBalloonText(
					"/res/testi/remAtTheLakeAnswer.txt"));
			royStandardAnswer = buildBalloons(loadBalloonText(
					"/res/testi/royStandardAnswer.txt"));
			remStandardAnswer = buildBalloons(loadBalloonText(
					"/res/testi/remStandardAnswer.txt"));
			umeboshiStandardAnswer = buildBalloons(loadBalloonText(
					"/res/testi/umeboshiStandardAnswer.txt"));
			umeboshiSpecialAnswer = buildBalloons(loadBalloonText(
					"/res/testi/umeboshiSpecialAnswer.txt"));
			midoriStandardAnswer = buildBalloons(loadBalloonText(
					"/res/testi/midoriStandardAnswer.txt"));
			thiefStandardAnswer = buildBalloons(loadBalloonText(
					"/res/testi/thiefStandardAnswer.txt"));			
			
			lakeSearchHelpSMS = buildSimpleText(loadSimpleText(
					"/res/testi/lSHS.txt"));
			midoriSearchHelpSMS = buildSimpleText(loadSimpleText(
					"/res/testi/mSHS.txt"));
			rabbitsAnswerHelpSMS = buildSimpleText(loadSimpleText(
					"/res/testi/rAHS.txt"));
			energyShopHelpSMS= buildSimpleText(loadSimpleText(
					"/res/testi/eSHS.txt"));
			kenklarkStandardAnswer = buildBalloons(loadBalloonText(
					"/res/testi/kenklarkStandardAnswer.txt"));
			kenklarkSpecialAnswer = buildBalloons(loadBalloonText(
					"/res/testi/kenklarkSpecialAnswer.txt"));
		}
		else if (level==1)
		{
			yukiAndButcherBalloons = buildBalloons(loadBalloonText(
				"/res/testi/yukiAndButcherBalloons.txt"));
			butcherAtAssBalloons = buildBalloons(loadBalloonText(
				"/res/testi/butcherAtAssBalloons.txt"));
			wormRemCall = buildBalloons(loadBalloonText(
					"/res/testi/wormRemCall.txt"));
			
			searchButcherHelpSMS = buildSimpleText(loadSimpleText(
					"/res/testi/sBHS.txt"));
			cityEnergyShopHelpSMS = buildSimpleText(loadSimpleText(
					"/res/testi/cESHS.txt"));
			searchWormHelpSMS= buildSimpleText(loadSimpleText(
					"/res/testi/sWSHS.txt"));
		}
		else if (level==2)
		{
			yukiAndThiefBeforeCastleBalloons = buildBalloons(loadBalloonText(
				"/res/testi/castleBalloons.txt"));
			whatAWonderfulUmedoorBalloons = buildBalloons(loadBalloonText(
				"/res/testi/wonderUmedoorBalloons.txt"));
			// These three thief arrays are also cleared by unloadGameTexts(0), so level 2 loads
			// them again; the new arrays replace any that are still held.
			yukiAndThiefNoMoneyBalloons = buildBalloons(loadBalloonText(
					"/res/testi/noMoneyBalloons.txt"));
			yukiAndThiefPayingBalloons = buildBalloons(loadBalloonText(
					"/res/testi/payingBalloons.txt"));
			yukiAndThiefHasMoneyBalloons = buildBalloons(loadBalloonText(
					"/res/testi/hasMoneyBalloons.txt"));
			
			lockRemCall = buildBalloons(loadBalloonText(
					"/res/testi/lockRemCall.txt"));
		}
		else if (level==3)
		{
			remDungeonCall = buildBalloons(loadBalloonText(
					"/res/testi/remDungeonCall.txt"));
			royDungeonCall = buildBalloons(loadBalloonText(
					"/res/testi/royDungeonCall.txt"));
			allEnemiesKilledSMS = buildSimpleText(loadSimpleText(
					"/res/testi/allEnemiesKilledSMS.txt"));
			// getAnswer returns this for roy once gameManager.royDungeonCallDone is set.
			roySpecialAnswer = buildBalloons(loadBalloonText(
					"/res/testi/roySpecialAnswer.txt"));
		}
		else if (level==4)
		{
			yukiAndMidoriInCastleBalloons = buildBalloons(loadBalloonText(
					"/res/testi/inCastleBalloons.txt"));
			yukiAndMidoriUnpoweredBalloons = buildBalloons(loadBalloonText(
					"/res/testi/unpoweredBalloons.txt"));
			fightingMidoriRemCall = buildBalloons(loadBalloonText(
					"/res/testi/fightingMidoriRemCall.txt"));
		}
		else if (level==5)
		{
			yukiAndUmeboshiFinalBalloons = buildBalloons(loadBalloonText(
					"/res/testi/finalBalloons.txt"));
		}
	}
	
	/**
	 * Fills introText and introRem1 for the opening; unloadGameTexts(-1) releases the first and
	 * unloadGameTexts(0) the second.
	 */
	private void loadIntroTexts()
	{
		introText = buildSimpleText(loadSimpleText("/res/testi/prologo.txt"));
		introRem1 = buildBalloons(loadBalloonText("/res/testi/introRem1.txt"));
	}

	/**
	 * Reads the named resource into scratchTextLoader and returns how many line feed bytes (10) it
	 * holds before its end or before a byte of -1. For ab, CR, LF, cd, CR, LF that is 2; a last
	 * line with no line break is not counted, so buildSimpleText leaves it out.
	 */
	private int loadSimpleText(String fileName)
	{
		int numRows=0;
		scratchTextLoader = ReadResource(fileName,1);
		for (int i=0; i<scratchTextLoader.length && scratchTextLoader[i]!=-1; i++)
			if (scratchTextLoader[i]==10)
				numRows++;
		
		return numRows;
	}
	
	/**
	 * Reads the named resource and counts balloon sets: lines end in CR LF, and an empty line, a
	 * CR LF right after another CR LF, starts a new set. scratchCols receives the line count of
	 * each set. Example: lines A, B, empty, C give 2 sets with counts 2 and 1, because B raises
	 * the first count to 2, the CR after the empty line opens set 2, and C adds nothing since each
	 * set already starts at 1.
	 */
	private int loadBalloonText(String fileName)
	{
		int numRows=1;
		scratchTextLoader = ReadResource(fileName,1);
		
		// Every set starts counted as one line; the loop only adds lines that follow a line break.
		scratchCols[0] = 1;
		boolean waitSecondCR = false;
		// waitSecondCR is true after one CR: a following CR means an empty line and a new set,
		// while any byte other than LF means another line in the same set.
		for (int i=0; i<scratchTextLoader.length && scratchTextLoader[i]!=-1; i++)
			if(scratchTextLoader[i]==13)
			{
				if(!waitSecondCR)
					waitSecondCR = true;
				else
				{
					numRows++;
					scratchCols[numRows-1]=1;
					waitSecondCR=false;
				}
			}
			else if(waitSecondCR && scratchTextLoader[i]!=10)
			{
				// Counting on the first byte of the next line means a CR LF at the very end of the
				// file adds no empty line.
				scratchCols[numRows-1]++;
				waitSecondCR=false;	
			}
		
		return numRows;
	}
	
	
	/**
	 * Cuts scratchTextLoader into numRows sets of scratchCols[i] lines. Each line runs up to a CR
	 * or LF, after which two bytes are skipped for its CR LF, and two more are skipped after each
	 * set for the empty line. With the bytes of the loadBalloonText example the result is {{A, B},
	 * {C}}. It must follow loadBalloonText on the same bytes.
	 */
	private String[][] buildBalloons(int numRows)
	{
		if (scratchCols[0]==0)
			return null;
		
		String[][] vector = new String[numRows][];
		int j=0;
		for (int i=0; i<numRows; i++)
		{
			vector[i] = new String[scratchCols[i]];
			for (int k=0; k<scratchCols[i]; k++)
			{
				vector[i][k]="";
				while(scratchTextLoader[j]!=10 && scratchTextLoader[j]!=13)
				{
					// Bytes are cast to char one at a time, so only single-byte characters come
					// out as written.
					vector[i][k] = new StringBuffer().append(vector[i][k]).append((char)scratchTextLoader[j++]).toString();
				}
				
				j+=2;
			}
			
			j+=2;
		}
		
		return vector;
	}
	
	
	/**
	 * Cuts scratchTextLoader into numRows lines, each ended by a CR followed by one skipped byte,
	 * the LF. Returns null for a count of zero, as for a file without line breaks.
	 */
	private String[] buildSimpleText(int numRows)
	{
		if (numRows<=0)
			return null;
		
		String[] vector = new String[numRows];
		int j=0;
		for (int i=0; i<numRows; i++)
		{
			vector[i] = "";
			while (scratchTextLoader[j]!=13)
				vector[i] = new StringBuffer().append(vector[i]).append((char)scratchTextLoader[j++]).toString();
			
			j+=2;
		}
		
		return vector;
	}
	
	/**
	 * Runs on gameThread. The empty loop spins until startApp has set the current screen, then
	 * MainLoop holds this thread for the rest of the MIDlet's life.
	 */
	public void run()
	{
		//wait screen init to finish
		while (!doTrueInitScreen) {}
		
		MainLoop();
	}
	
	/**
	 * The single worker thread; sleep and yield are static in Thread, so calls made through this
	 * field act on whichever thread calls them.
	 */
	Thread gameThread = null;
	/**
	 * volatile so the write made in startApp, on the platform's thread, becomes visible to the
	 * spinning loop in run.
	 */
	volatile boolean doTrueInitScreen = false;

	public ZalraTia()
	{
		gameManager = new GameManager(this);
		
		display = Display.getDisplay(this);
		
		//create thread
		gameThread = new Thread(this);
		// Started last, so gameManager and display are already set when run begins.
		gameThread.start();
	}
	
	/**
	 * May be called again after a pause; the canvas is set again, and the flag, already true,
	 * changes nothing.
	 */
	public void startApp()
	{		
		try
		{
			display.setCurrent(gameManager);
		}
		catch(Exception e)
		{
			// If the canvas cannot be made current, gameManager.ceSto is called with 99 and the
			// flag is still set below.
			gameManager.ceSto(99);
		}
		
		//show the main menu
		doTrueInitScreen = true;	
	}
	
	/**
	 * Loads the menu images into fixed slots: 2 is the text strip whose height lines up icons and
	 * soft-key labels, 8 the four-frame heart cursor, 47 the title drawn by
	 * drawMainMenuBackground, and 31 the tile behind scrolling text and balloons.
	 */
	void loadMainMenuBobs()
	{
		gameManager.LoadBob(2,"/res/png/strip");
		gameManager.LoadBob(8,"/res/png/hearts");
		gameManager.LoadBob(47,"/res/png/logo");
		gameManager.LoadBob(13,"/res/png/strip_black");
		gameManager.LoadBob(31,"/res/png/ret_white");
	}
	
	
	/**
	 * Startup sequence on gameThread, where order matters: the full-screen switch must settle
	 * before InitScreen sizes the buffers, both resource tables must be registered before any
	 * ReadResource, and texts and images must be loaded before drawMainMenu reads menuTexts and
	 * the Bob slots. Whatever makes drawMainMenu return, the MIDlet is then destroyed.
	 */
	public void MainLoop()
	{
		//wait until size changed event is done
		gameManager.setFullScreenMode(true);
		// Spins while gameManager.wait_size_changed is set after the switch to full screen.
		while (gameManager.wait_size_changed) {}
		
		//give way to the other threads for about a second
		for (int i=0;i<10;i++)
		{
			gameThread.yield();
			try{gameThread.sleep(100);}catch(InterruptedException e){}
		}
		
		// 176 by 220 matches the fixed coordinates used elsewhere; drawBackground's four 44-pixel
		// columns, for example, cover exactly 176.
		gameManager.InitScreen( 176,220 );
		
		gameManager.InitSync();
		// Seeds the phone book with the first two speakersDatabase rows, so those numbers can be
		// called before any other is added.
		lastStoredName = 2;
		storedNames[0][0] = "roy";
		storedNames[0][1] = "124";
		storedNames[1][0] = "rem";
		storedNames[1][1] = "125";
		lastIncomeSMSIndex = 0;
		
		// Type 0 registers the image pack and type 1 the text pack; ReadResource looks names up in
		// these tables, so every text load must come after these calls.
		SetResourceFile( "/res/minimages.res",0 );
		SetResourceFile( "/res/texts.res",1 );
		
		gameManager.UpdateIMC();
		
		// Shows the splash image centred, then calls ReadKey before the slower loading begins.
		gameManager.LoadBob(0, "/res/png/splash" );
		gameManager.PutBob(0, gameManager.MaxXH, gameManager.MaxYH , 3);
		gameManager.UpdateIMC();
		
		gameManager.ReadKey();
		
		loadMenuTexts();
		loadMainMenuBobs();
		loadIntroTexts();
		loadIntroBobs();		
		
		gameManager.LoadSound(3,"/res/music/enemies.mid","audio/midi");
		gameManager.LoadSound(4,"/res/music/money_up.mid","audio/midi");
		gameManager.LoadSound(6,"/res/music/specialevents.mid","audio/midi");
		gameManager.LoadSound(1,"/res/music/maintheme.mid","audio/midi");
		gameManager.LoadSound(5,"/res/music/finaltheme.mid","audio/midi");
		
		drawMainMenu();
		
		// Reached only after the main menu loop ends, so leaving that menu ends the MIDlet.
		destroyApp(false);
	}
	
	
	/**
	 * Top y of each game menu row, indexed by menu position; smsMenu_h does the same for the three
	 * SMS menu rows.
	 */
	int[] menu_h = {44,85,120,150};
	int[] smsMenu_h = {60,90,130};
	
	/**
	 * State of a two-frame animation run by updateMonsterSequence: frame 1 is shown after more
	 * than monsterChangeDelayMid ms, frame 0 returns after more than monsterChangeDelayShort ms,
	 * and each return is counted down in numPuickSequences.
	 */
	int currentMonsterFrame = 0;
	long lastMonsterChange;
	long monsterChangeDelayShort = 100;
	long monsterChangeDelayMid = 200;
	long monsterChangeDelayLong = 5000;
	boolean firstMonsterPuick = false;
	boolean secondMonsterPuick = false;
	int numPuickSequences = 2;
	
	/**
	 * Frame of the heart cursor, flipped between 0 and 1 by updateHeart once more than
	 * heartChangeDelay ms have passed.
	 */
	int currentHeartFrame = 0;
	long lastHeartChange;
	long heartChangeDelay = 300;
	
	/**
	 * Plays the opening scene in three phases chosen by flags: the intro text scrolls up until its
	 * last line leaves or OK is pressed, then the school image and Yuki slide left, then Roy
	 * joins, the school drifts back and balloons alternate between the two. The school's x,
	 * scrollingX, is kept in tenths of a pixel. introBalloons must hold at least one set on entry,
	 * since its first line is read before the loop.
	 */
	void drawFirstIntro()
	{	
		int scrollingY = gameManager.getHeight()-1;
		// Starts the school centred, in tenths of a pixel. With a screen 176 wide and a school
		// image 300 wide this is -62 times 10, or -620, drawn at x -62.
		int scrollingX = ((gameManager.getWidth() - gameManager.BobW(30))/2)*10;
		
		int yukiScrollingX = gameManager.getWidth();
		// 177 is the bottom of the 146-pixel band that starts at y 31, so the sprite stands on
		// that line; Roy's y below uses the same baseline.
		int yukiScrollingY = 177 - gameManager.BobH(32);
		
		int royScrollingY = 177 - gameManager.BobH(28);
		int royScrollingYSign = 1;
		
		long balloonDelay = 2000;
		long lastBalloonChange = 0;
		
		int currentBalloonSetIndex = 0;
		int currentBalloonIndex = 0;
		String currentBalloon = introBalloons[currentBalloonSetIndex][currentBalloonIndex];
		
		boolean drawBalloons = false;
		boolean scrollingText = true;
		boolean scrollingScuola = false;
		boolean firstScrollingTerminated = false;
		
		int yukiMouthOpenIndex = 0;
		int royMouthOpenIndex = -1;
		
		boolean yukiSpeaking = false;
		boolean roySpeaking = false;
		
		long mouthCycleDelay = 200;
		long lastMouthChange = 0;
		
		boolean exitFrameLoop = false;
		while (!exitFrameLoop)
		{
			gameManager.checkPause();
			
            gameManager.ClearIMC();
            
			// scrollingX/10 turns the tenth-pixel position into a screen x.
			gameManager.PutBob(30,scrollingX/10,31,20);
			
			if (scrollingText)
			{
				// Covers the 4 by 4 tile area behind the text with tile 31 on every frame.
				for (int i=0; i<4; i++)
					for (int j=0; j<4; j++)
						gameManager.PutBob(31,i*gameManager.BobW(31),31+ j*gameManager.BobH(31),20);
				
				// Line i sits 20 pixels below line i-1; only lines between -BobH(13) and the
				// screen height are drawn, and the phase ends once the last line has moved above
				// -BobH(13).
				for (int i=0; i<introText.length; i++)
				{
					int y = scrollingY + i*20;
					
					//stop drawing text when terminated
					if (y>=-gameManager.BobH(13) && y<gameManager.getHeight())
						gameManager.GText(gameManager.h,3,y,introText[i],0xFFFFFFFF,1,true);
					
					if (i == introText.length - 1 && y<-gameManager.BobH(13))					
					{
						scrollingText = false;
						firstScrollingTerminated = true;
					}
				}
				
				//continue screen on keypress
				if (gameManager.KeyState(gameManager.keyOk))
				{
					 gameManager.ResetKeys();
					scrollingText = false;
					firstScrollingTerminated = true;
				}
			}
			else if (firstScrollingTerminated)
			{
				//yuki
				gameManager.PutBob( 32,yukiScrollingX,yukiScrollingY,20 );
				
				// The mouth sits 55 pixels right of and below Yuki's top-left corner; bob 22 holds
				// mouth frames side by side, and the clip one third of its width wide shows a
				// single frame, here frame 0.
				int yukiMouthX = yukiScrollingX+55;
				int yukiMouthY = yukiScrollingY+55;
				int mouthWidth = gameManager.BobW(22)/3;
				int mouthHeight = gameManager.BobH(22);
				
				gameManager.h.setClip(yukiMouthX,yukiMouthY,mouthWidth,mouthHeight);
				
				gameManager.PutBob(22,
						yukiMouthX,
						yukiMouthY,
						20);
				
				gameManager.h.setClip(0,0,gameManager.getWidth(),gameManager.getHeight());
			}
			else if (scrollingScuola)
			{
				// Clipped to the 146-pixel band from y 31, so the moving characters never paint
				// over the strips above and below it.
				gameManager.h.setClip(0,31,gameManager.getWidth(),146);
				
				//yuki
				gameManager.PutBob( 32,yukiScrollingX,yukiScrollingY,20 );
				
				//roy
				int royX = yukiScrollingX + gameManager.BobW(32) + 2;
				// Roy stands 2 pixels right of Yuki's image, so the pair moves together; his y
				// changes by the same step as hers.
				gameManager.PutBob( 28,royX,royScrollingY,20 );
				
				int yukiMouthX = yukiScrollingX+55;
				int yukiMouthY = yukiScrollingY+55;
				int mouthWidth = gameManager.BobW(22)/3;
				int mouthHeight = gameManager.BobH(22);
				
				// yukiMouthOpenIndex is -1 for a closed mouth, which skips the overlay, or 0 for
				// the first frame of bob 22; moving the image left by index times one frame width
				// under a fixed clip selects the frame.
				if (yukiMouthOpenIndex > -1)
				{
					gameManager.h.setClip(yukiMouthX,yukiMouthY,mouthWidth,mouthHeight);
					
					gameManager.PutBob(22,
							yukiMouthX - yukiMouthOpenIndex*mouthWidth,
							yukiMouthY,
							20);
					
					gameManager.h.setClip(0,0,gameManager.getWidth(),gameManager.getHeight());
				}
				
				// Roy's mouth overlay uses bob 29 at a fixed offset of 32, 59 from his image, with
				// the same -1 or 0 rule in royMouthOpenIndex.
				int royMouthX = royX + 32;
				int royMouthY = royScrollingY + 59;
				mouthWidth = gameManager.BobW(29);
				mouthHeight = gameManager.BobH(29);
				
				if (royMouthOpenIndex > -1)
				{
					gameManager.h.setClip(royMouthX,royMouthY,mouthWidth,mouthHeight);
					gameManager.PutBob(29,
							royMouthX - royMouthOpenIndex*mouthWidth,
							royMouthY,
							20);
					gameManager.h.setClip(0,0,gameManager.getWidth(),gameManager.getHeight());
				}
				
				//print balloons
				if (drawBalloons)
				{
					// The old values let a speaker who has just stopped have the mouth reset:
					// Yuki's to frame 0, Roy's to closed.
					boolean oldYukiSpeaking = yukiSpeaking;
					boolean oldRoySpeaking = roySpeaking;
					boolean balloonOnRoySide = false;
					
					//even balloon sets are spoken by yuki, odd ones by roy
					if (currentBalloonSetIndex%2 == 0)
					{
						yukiSpeaking = true;
						roySpeaking = false;
					}
					else
					{
						balloonOnRoySide = true;
						yukiSpeaking = false;
						roySpeaking = true;
					}
					
					if (oldYukiSpeaking && !yukiSpeaking)
						yukiMouthOpenIndex = 0;
					if (oldRoySpeaking && !roySpeaking)
						royMouthOpenIndex = -1;
					
					//Balloon follows who is speaking
					drawIntroBalloon(balloonOnRoySide);
					// The balloon line is drawn in bold medium font at 10, 45, inside the strip
					// drawn by drawIntroBalloon, and the previous font is restored afterwards.
					Font oldFont = gameManager.h.getFont();
					gameManager.h.setFont(Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_BOLD,Font.SIZE_MEDIUM));
					gameManager.h.drawString(
							currentBalloon,
							10,
							45,
							20);
					gameManager.h.setFont(oldFont);				
				}
			}
			
			//buffers updating
			gameManager.UpdateIMC();
			gameManager.Sync(100);
			
			// State for the next frame changes after drawing, so a phase switch shows from the
			// following frame.
			if (scrollingText)
			{
				//continue scrolling text
				scrollingY--;
			}
			else if (firstScrollingTerminated)
			{
				//move yuki and roy to the left
				scrollingX-=20;
				// The school moves 2 pixels (20 tenths) and Yuki 5 pixels left per frame. The
				// phase ends when the school reaches its right-aligned position, (width minus
				// school width) times 10; with the sizes above that is -1240, reached from -620
				// after 31 frames.
				yukiScrollingX-=5;
				
				if (scrollingX <= (gameManager.getWidth() - gameManager.BobW(30)) * 10)
				{
					firstScrollingTerminated = false;
					scrollingScuola = true;
				}
			}
			else if (scrollingScuola)
			{
				// The school moves back one tenth per frame until scrollingX is exactly 0;
				// stepping by 1 from a negative value lands on 0.
				boolean scuolaScrollingTerminated = scrollingX==0;
				// Yuki stops once her image would end at mid-screen, that is once her x is at most
				// width/2 minus her width; balloons start from that frame.
				boolean yukiRoyScrollingTerminated = yukiScrollingX <= gameManager.getWidth()/2 - gameManager.BobW(32);
				
				//scroll school building
				if (!scuolaScrollingTerminated)
					scrollingX += 1;
				
				//scroll yuki and roy left
				if(scrollingX%5 == 0 && !yukiRoyScrollingTerminated)
					yukiScrollingX -= 4;
				
				//scroll and change direction of translation of roy and yuki, the're moving up and down
				if(scrollingX%10 == 0 && !scuolaScrollingTerminated)
				{
					// Every 10 tenths, one whole pixel, both characters shift 2 pixels and the
					// sign flips, giving a 2-pixel bob while the school moves; Yuki's 4-pixel
					// steps come every 5 tenths, and once the school rests at 0, 0%5 is 0 so she
					// then moves on every frame.
					yukiScrollingY += royScrollingYSign*2;
					royScrollingY += royScrollingYSign*2;
					royScrollingYSign = -royScrollingYSign;
				}
				
				//wait for scrolling terminated to draw ballons
				boolean oldDrawBalloons = drawBalloons;
				// drawBalloons only ever turns on; comparing with the old value catches the first
				// frame, so the 2000 ms balloon timer starts there.
				if (yukiRoyScrollingTerminated)
					drawBalloons = true;
				
				if (drawBalloons != oldDrawBalloons)
				{
					lastBalloonChange = System.currentTimeMillis();
				}
				
				//draw balloons
				if (drawBalloons)
				{
					//balloon usual time
					if (System.currentTimeMillis() - lastBalloonChange > balloonDelay )
					{
						// A balloon advances after balloonDelay ms or on OK, and either way the
						// timer restarts.
						currentBalloonIndex++;
						lastBalloonChange = System.currentTimeMillis();
					}
					//balloon key time
					else if (gameManager.KeyState(gameManager.keyOk))
					{
						gameManager.ResetKeys();
						currentBalloonIndex++;
						lastBalloonChange = System.currentTimeMillis();
					}
					
					//change the balloon set if it is finished
					if (currentBalloonIndex == introBalloons[currentBalloonSetIndex].length)
					{
						currentBalloonSetIndex++;
						currentBalloonIndex = 0;
					}
					
					//exit from while loop if there is nothing left to print
					if (currentBalloonSetIndex == introBalloons.length)
					{
						// After the last set the loop ends on this frame; currentBalloon keeps the
						// last line, which has already been shown.
						gameManager.ResetKeys();
						exitFrameLoop = true;
					}
					//change currentBalloon
					else
						currentBalloon = introBalloons[currentBalloonSetIndex][currentBalloonIndex];
					
					//manage the mouth animations
					if (System.currentTimeMillis()-lastMouthChange>mouthCycleDelay)
					{
						// Every mouthCycleDelay ms the speaking character's mouth toggles between
						// -1 and 0, while the silent one keeps its state.
						if (yukiSpeaking)
							if (yukiMouthOpenIndex==-1)
								yukiMouthOpenIndex=0;
							else if (yukiMouthOpenIndex==0)
								yukiMouthOpenIndex=-1;
						if (roySpeaking)
							if (royMouthOpenIndex==-1)
								royMouthOpenIndex=0;
							else if (royMouthOpenIndex==0)
								royMouthOpenIndex=-1;
						
						lastMouthChange = System.currentTimeMillis();
					}
				}
			}
		}
	}
	/**
	 * 
	 * @param onRoySide
	 *   false for the tail on the left (Yuki) side, true for the right (Roy) side
	 */
	void drawIntroBalloon(boolean onRoySide)
	{
		// Tile counts are rounded up by one so the tiles cover the width and height even when they
		// do not divide them.
		int numColumns = gameManager.getWidth()/gameManager.BobW(31)+1;
		int numRows = gameManager.getHeight()/gameManager.BobH(31)+1;
		
		Graphics g = gameManager.h;
		
		//print the balloon background
		g.setClip(0,31,gameManager.getWidth(), 42);
        // Rows are placed upward from y 72; the clip keeps only the 42-pixel strip starting at y
        // 31.
        for (int i=0; i<numColumns; i++)
        	for (int j=0; j<numRows; j++)
                    gameManager.PutBob(31,i*gameManager.BobW(31),72-(j+1)*gameManager.BobH(31), gameManager.anchor );
        
        //draw lines
        g.setColor(0x000000);
        // Double black lines mark the top edge at y 31 and 32 and the bottom edge at y 72 and 73.
        g.drawLine(0,31, gameManager.getWidth(),31);
        g.drawLine(0,31+1, gameManager.getWidth(),31+1);
        
        g.drawLine(0,72, gameManager.getWidth(),72);
    	g.drawLine(0,72+1, gameManager.getWidth(),72+1);
    	
    	//drew the bottom of the balloon
    	g.setClip(0,73, gameManager.getWidth(), 42-10);
    	
    	// The tail tip sits at x 70, y 90, and both tail lines meet the balloon at y 73, 10 and 20
    	// pixels to the right. For Roy each x is mirrored as width minus x, so on a 176-wide
    	// screen the tip is at 106 and the lines reach 96 and 86.
    	int p1X = 70;
    	int p1Y = 73+17;
    	
    	if (!onRoySide)
    	{
    		g.drawLine(p1X,p1Y, p1X+10,73);
        	g.drawLine(p1X,p1Y, p1X+20,73);
    	}
    	else
    	{
    		g.drawLine(gameManager.getWidth() - p1X,p1Y, gameManager.getWidth() - (p1X+10),73);
	    	g.drawLine(gameManager.getWidth() - p1X,p1Y, gameManager.getWidth() - (p1X+20),73);
    	}
    	
    	// Restores the full-screen clip that the rest of the frame's drawing expects.
    	g.setClip(0,0, gameManager.getWidth(), gameManager.getHeight());
	}
	
	
	/**
	 * Text scroll step in pixels per frame: it starts at 2, Down raises it to at most 5, Up lowers
	 * it to at least -5, which moves the text back down, and releasing the keys resets it to 2.
	 */
	int INIT_SCROLL_STEP = 2;
	int MAX_SCROLL_STEP = 5;
	int helpScrollingStep = INIT_SCROLL_STEP;
	/**
	 * Lines of menuTexts.txt; the menus read them by fixed index, for example 7 and 8 for soft-key
	 * labels and 24 to 26 for the confirmation box.
	 */
	String[] menuTexts;
	
	void drawHelpOrCreditsOrIntro(int type)
	{
		int scrollingY = gameManager.MaxY-1;
		boolean scrollingText = true;
		
		// Top of the text window, 5 pixels below the top of a four-tile-high area ending at MaxY;
		// with MaxY 220 and tiles 40 high it is 65. Lines show only between this and MaxY.
		int scroll_Y = gameManager.MaxY + 5 - 4*gameManager.BobH(31);
		
		String[] myText;
		if (type==1)
			myText = buildSimpleText(loadSimpleText("help.txt"));
		else if (type==2)
			myText = buildSimpleText(loadSimpleText("prologo.txt"));
		else
		{
			myText = buildSimpleText(loadSimpleText("credits.txt"));
			myText[4] += getAppProperty("MIDlet-Version");
		}
		
		Font oldFont = gameManager.h.getFont();
		if (type!=2)
			gameManager.h.setFont(Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_PLAIN,Font.SIZE_SMALL));
		else
			gameManager.h.setFont(Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_BOLD,Font.SIZE_SMALL));
		
		boolean ok = false;
		
		gameManager.PlaySound(1,1,gameManager.SoundOn,100);
		
		boolean decreasing = false, increasing = false;
		
		while (!ok)
		{
			gameManager.checkPause();
			
			gameManager.ClearIMC();
			
			drawMainMenuBackground();
			
			if (scrollingText)
			{
				//draw the text background
				for (int i=0; i<4; i++)
					for (int j=0; j<4; j++)
						gameManager.PutBob(31,i*gameManager.BobW(31),scroll_Y + j*gameManager.BobH(31), 20 );
				
				//draw the text
				for (int i=0; i<myText.length; i++)
				{
					// Lines are 20 pixels apart and all move together with scrollingY.
					int y = scrollingY + i*20;
						
					if (y>=scroll_Y && y<gameManager.MaxY)
					{
						gameManager.h.setColor(0);
						gameManager.h.drawString(
							myText[i],
							gameManager.getWidth()/2,
							y,
							Graphics.TOP|Graphics.HCENTER
							);
					}
					
					// The screen ends by itself once the last line has scrolled above the window
					// top; with a negative step the text moves back down instead.
					if (i == myText.length - 1 && y<scroll_Y)
					{
						scrollingText = false;
						
						ok = true;
					}
				}				
			}
			
			//copy all on screen
			gameManager.UpdateIMC();
			gameManager.Sync(100);
			
			//continue scrolling text
			if (scrollingText)
				scrollingY -= helpScrollingStep;
			
			//read keys to exit or to change the scrolling speed
            if (gameManager.KeyState(gameManager.keyOk))
            {
                 // OK leaves at once; Up and Down only set a direction flag that changes the step
                 // below by one unit per frame while the key is held.
                 gameManager.ResetKeys();
                scrollingText = false;
				ok = true;
            }
            else if (gameManager.KeyState(gameManager.keyUp))
            {
            	decreasing = true;
            }
            else if (gameManager.KeyState(gameManager.keyDw))
            {
            	increasing = true;
            }
            else
            {
                 // With no key held the keys are reset, both direction flags cleared and the step
                 // set back to 2, so speed changes last only while a key is down.
                 gameManager.ResetKeys();
            	increasing = false;
            	decreasing = false;
            	helpScrollingStep = INIT_SCROLL_STEP;
            }
            
            if (increasing)
            {
            	if (helpScrollingStep<MAX_SCROLL_STEP)
            		helpScrollingStep++;
            }
            else if (decreasing)
            {
            	if (helpScrollingStep>-MAX_SCROLL_STEP)
            		helpScrollingStep--;
            }
		}
		
		gameManager.StopSound(1);
		
		// Only this local array is dropped; helpText and creditsText loaded at startup stay in
		// memory.
		myText = null;
		System.gc();
		
		gameManager.h.setFont(oldFont);
                
                // In drawMainMenu the prologue is followed by game loading, so the loading message
                // is put up before returning.
                if (type==2)
                    showLoadingState("loading");
	}
	
	/**
	 * Checks the clock on each call; the frame only changes once the matching delay has passed
	 * since lastMonsterChange, so calling it every frame produces the blink. lastMonsterChange
	 * starts at 0, so the first call switches at once.
	 */
	private void updateMonsterSequence()
	{
		if (!firstMonsterPuick)
		{
			if (System.currentTimeMillis() - lastMonsterChange > monsterChangeDelayMid)
			{
				currentMonsterFrame = 1;
				firstMonsterPuick = true;
				secondMonsterPuick = false;
				lastMonsterChange = System.currentTimeMillis();
			}
		}
		else if (firstMonsterPuick && !secondMonsterPuick)
		{
			if (System.currentTimeMillis() - lastMonsterChange > monsterChangeDelayShort)
			{
				currentMonsterFrame = 0;
				firstMonsterPuick = false;
				secondMonsterPuick = true;
				numPuickSequences --;
				lastMonsterChange = System.currentTimeMillis();
			}
		}
	}
	
	private void updateHeart()
	{
		if (System.currentTimeMillis() - lastHeartChange > heartChangeDelay)
		{
			// (0+1)%2 is 1 and (1+1)%2 is 0, so the frame alternates.
			currentHeartFrame = (currentHeartFrame +1) % 2;
			lastHeartChange = System.currentTimeMillis();
		}
	}
	
	/**
	 * Read from the record store on main menu entry and set again after a save; it enables the
	 * load entry.
	 */
	boolean existsSavedGame = false;
	/**
	 * Set once a game has been started or loaded; from then on the new game and load entries do
	 * nothing.
	 */
	boolean gameStarted = false;
	/**
	 * Fills the screen with a flat colour, draws a 134 by 126 rounded panel centred horizontally
	 * from y 60, and puts the title image centred at y 25. On a 176-wide screen the panel starts
	 * at x 21.
	 */
	private void drawMainMenuBackground()
	{
		//clear background
		gameManager.h.setColor(0xE099C3);
		gameManager.h.fillRect(0,0,gameManager.getWidth(),gameManager.getHeight());
		
		//draw FRONT panel
		gameManager.h.setColor(0x721449);
		int panelX = (gameManager.getWidth()-134)/2;
        gameManager.h.drawRoundRect(panelX,60,134,126, 25, 25);
		gameManager.h.setColor(0xF0CCE1);
        gameManager.h.fillRoundRect(panelX+1,61,132,124, 24, 24);
		
		//write game title
        int titleX = (gameManager.getWidth() - gameManager.BobW(47))/2;
		int titleY = 25;
		gameManager.PutBob(47,titleX,titleY, gameManager.anchor );
	}
	
	
	void loadIntroBobs()
	{
		gameManager.LoadBob(36,"/res/png/balloon_horn1");
		gameManager.LoadBob(40,"/res/png/drin");
	}
	
	
	/**
	 * Loads the images the phone menus draw by slot: 1 is the background tile, 19, 4, 14 and 6 the
	 * game menu icons, 14 to 16 the SMS menu icons read as slot i+14 in drawSMSMenu, so those
	 * three must stay consecutive, and 17 the message frame.
	 */
	void loadGameMenuBobs()
	{
		gameManager.LoadBob(1,"/res/png/sfondo");
		gameManager.LoadBob(4,"/res/png/icona_names");
		gameManager.LoadBob(6,"/res/png/icona_game_menu");
		
		gameManager.LoadBob(11,"/res/png/panel");
		gameManager.LoadBob(12,"/res/png/masks");
		gameManager.LoadBob(14,"/res/png/busta_new");
		gameManager.LoadBob(15,"/res/png/busta_income");
		gameManager.LoadBob(16,"/res/png/busta_sent");
		
		gameManager.LoadBob(17,"/res/png/frame_small");
		gameManager.LoadBob(19,"/res/png/ico_cell");
	}
	
	/**
	 * Face images go to the slots drawInGameCall maps speaker names to: 23 rem, 24 buta, 26
	 * umeboshi, 28 roy and 62 kenklark; slot 32 is the Yuki image used in calls and in the intro.
	 */
	void loadAllLevelBobs()
	{
		gameManager.LoadBob(41,"/res/png/items");
		gameManager.LoadBob(43,"/res/png/shop");
		gameManager.LoadBob(45, "/res/png/buy_sell" );
		
		gameManager.LoadBob(32,"/res/png/yuki_intro");

		//faces
		gameManager.LoadBob(62,"/res/png/kenklark_face");
		gameManager.LoadBob(23,"/res/png/rem_face");
		gameManager.LoadBob(24,"/res/png/buta_face");
		gameManager.LoadBob(26,"/res/png/umeboshi_face");
		gameManager.LoadBob(28,"/res/png/roy_face");
	}
	
	/**
	 * Frees a level's images by clearing its Bob slots; level -1 releases the splash and intro
	 * images. Slots loaded for a level but not listed here stay loaded, and clearing a slot that
	 * is already null changes nothing.
	 */
	void unloadLevelBobs(int level)
	{
		if (level==-1)
		{
			gameManager.Bob[35]=null;
			gameManager.Bob[30]=null;
			gameManager.Bob[0]=null;//splash screen bob
		}
		else if (level==0)
		{
			gameManager.Bob[53]=null;
			gameManager.Bob[50]=null;
			gameManager.Bob[48]=null;	
		}
		else if (level==1)
		{
			gameManager.Bob[56]=null;//butcher
		}
		else if (level==2)
		{
			gameManager.Bob[61]=null;
			gameManager.Bob[60]=null;
			gameManager.Bob[58]=null;
			gameManager.Bob[52]=null;
			gameManager.Bob[51]=null;
		}
		else if (level==3)
		{
			gameManager.Bob[61]=null;//kenklark sole
			gameManager.Bob[60]=null;//kenklark
		}
		else if (level==4)
		{
			gameManager.Bob[61]=null;//kenklark sole
			gameManager.Bob[60]=null;//kenklark
			gameManager.Bob[53]=null;//midori
		}
		else if (level==5)
		{
			gameManager.Bob[61]=null;//kenklark sole
			gameManager.Bob[60]=null;//kenklark
		}
		System.gc();
	}
	
	/**
	 * Loads one level's images into fixed slots; level 3 needs none and level 5 loads again the
	 * characters of earlier levels. A load into a used slot replaces the image.
	 */
	void loadLevelBobs(int level)
	{
		if (level==0)
		{
			gameManager.LoadBob(48,"/res/png/tarta");
			gameManager.LoadBob(50,"/res/png/zzz");
			gameManager.LoadBob(51,"/res/png/maiale");
			gameManager.LoadBob(52,"/res/png/flame");
			gameManager.LoadBob(53,"/res/png/midori_fight");
		}
		else if (level==1)
		{
			gameManager.LoadBob(56,"/res/png/macellaio");
		}
		else if (level==2)
		{
			gameManager.LoadBob(60,"/res/png/kenklark");
			gameManager.LoadBob(61,"/res/png/kenklark_sole");			
		}
		else if (level==3)
		{
			
		}
		else if (level==4)
		{
			gameManager.LoadBob(53,"/res/png/midori_fight");
		}
		else if (level==5)
		{
			gameManager.LoadBob(34,"/res/png/roy");
			gameManager.LoadBob(56,"/res/png/macellaio");
			gameManager.LoadBob(53,"/res/png/midori_fight");
			gameManager.LoadBob(60,"/res/png/kenklark");
			gameManager.LoadBob(61,"/res/png/kenklark_sole");
			gameManager.LoadBob(51,"/res/png/maiale");
			gameManager.LoadBob(52,"/res/png/flame");
		}
	}
	
	/**
	 * Sets the overlay message and forces a synchronous repaint with serviceRepaints, so the
	 * message is on screen before the caller blocks this thread with loading. Callers clear
	 * drawMessageOverScreen themselves afterwards.
	 */
	void showLoadingState(String str)
	{
		gameManager.drawMessageOverScreen = true;
		gameManager.overScreenMessage = str;
		gameManager.repaint();
		gameManager.serviceRepaints();
	}
	
	/**
	 * Main menu loop with five entries: new game, load, help, credits and exit. Up and Down wrap
	 * around, and OK or S2 acts on the entry; new game, load and exit end the loop.
	 */
	void drawMainMenu()
	{
		boolean exit = false;
		int nMaxMenu = 5;
		int nMenu = 0;
		
		// Checked once on entry; the store is not opened again while this menu is shown.
		existsSavedGame = doesRecordStoreExist();
				
		int[] mainMenu_h = {80,100,120,140,160};
		while (!exit)
		{
			gameManager.checkPause();
			
			updateHeart();
			gameManager.ClearIMC();
			
			drawMainMenuBackground();
			
			//draw menu texts
			int[] textWidths = new int[nMaxMenu + 1];
			
			// The last GText argument is true for an entry exactly when the selection code below
			// would act on it: new game only before a game has started, load only when a save
			// exists and no game has started, the rest always.
			textWidths[0] = gameManager.GText(gameManager.h,30,mainMenu_h[0],menuTexts[0],0xFFFFFFFF,1,!gameStarted);
			textWidths[1] = gameManager.GText(gameManager.h,30,mainMenu_h[1],menuTexts[1],0xFFFFFFFF,1,existsSavedGame&&!gameStarted);
			textWidths[2] = gameManager.GText(gameManager.h,30,mainMenu_h[2],menuTexts[2],0xFFFFFFFF,1,true);
			// Row 3 shows menuTexts[22] and row 4 menuTexts[3]; the selection code maps them to
			// credits and exit.
			textWidths[3] = gameManager.GText(gameManager.h,30,mainMenu_h[3],menuTexts[22],0xFFFFFFFF,1,true);
			textWidths[4] = gameManager.GText(gameManager.h,30,mainMenu_h[4],menuTexts[3],0xFFFFFFFF,1,true);
			
			//compute cursor pos and clipping
            int cursorTop = mainMenu_h[nMenu] + ( ( gameManager.Bob[2].getHeight() - gameManager.Bob[8].getHeight()  ) >> 1 );
            // Bob 8 holds four frames side by side, so a quarter of its width is one frame; the
            // clip shows that width and the image is shifted left by frame times width to pick
            // currentHeartFrame. cursorTop centres the heart on the text strip: a strip 16 high
            // and a heart 12 high give an offset of 2.
            int cursorFrameWidth = gameManager.Bob[8].getWidth() >> 2;
            int cursorFrameHeight = gameManager.Bob[8].getHeight();
            
			gameManager.h.setClip(130,cursorTop,cursorFrameWidth,cursorFrameHeight);
			gameManager.PutBob(
				8,
				130-cursorFrameWidth*currentHeartFrame,
				cursorTop, 20
				);
			
			gameManager.UpdateIMC();
			gameManager.Sync(100);		
				
			//get the keys pressed
            if ( gameManager.KeyState(gameManager.keyUp) )
            {
                 gameManager.ResetKeys();
                // Pre-decrement then wrap: Up from entry 0 goes to entry 4, and Down from 4 goes
                // back to 0.
                if(--nMenu<0)
                    nMenu = nMaxMenu-1;
            }
            else if ( gameManager.KeyState(gameManager.keyDw) )
            {
                 gameManager.ResetKeys();
                if (++nMenu>=nMaxMenu)
                    nMenu = 0;
            }
            else if ( gameManager.KeyState(gameManager.keyOk) || gameManager.KeyState(gameManager.keyS2))
            {
                 gameManager.ResetKeys();
                // New-game order: show the loading message, drop the splash and intro-only images,
                // load Yuki and all menu and level images, hide the message, play the prologue,
                // then start level 0.
                if (nMenu == 0 && !gameStarted)
                {
                    showLoadingState("loading");
                    
                    unloadLevelBobs(-1);
                    
                    gameManager.loadYuki();
                    
                    loadGameMenuBobs();
                    loadAllLevelBobs();
                    
                    gameManager.drawMessageOverScreen = false;
                    
                    // Type 2 is the prologue, which ends by putting the loading message up again
                    // while level 0 is prepared.
                    drawHelpOrCreditsOrIntro(2);
                    
                    gameStarted = true;
                    
                    startGame();
                    exit = true;
                }
                
                else if (nMenu == 1 && existsSavedGame && !gameStarted)
                {
					showLoadingState("loading game");
					
					loadGame();
					
					gameStarted = true;
					exit = true;
                }
                
                else if (nMenu == 2)
                {
                    drawHelpOrCreditsOrIntro(1);
                }
                
                else if (nMenu == 3)
                {
                    drawHelpOrCreditsOrIntro(0);
                }
                
                else if (nMenu == 4)
                {
                		// Ending the loop lets MainLoop go on to destroyApp.
                		exit = true;
                }
			}
		}
	}
	
	/**
	 * Draws the used heap in thousands of bytes, centred at y 50, and prints it, restoring the
	 * caller's font and colour. With 2,000,000 bytes total and 500,000 free it shows 1500.
	 */
	void showHeap(Graphics g)
	{
			g.setClip(0, 0, gameManager.getWidth(), gameManager.getHeight());
			Font f1 = g.getFont();
			int c = g.getColor();
			Font f2 = Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_BOLD,Font.SIZE_MEDIUM);
			g.setFont(f2);
			g.setColor(0xFFCC00);
			int heap = (int)Runtime.getRuntime().totalMemory() - (int)Runtime.getRuntime().freeMemory();
			String heapStr = ""+heap/1000;
			int size = f2.substringWidth(heapStr,0,heapStr.length());
			int x = (gameManager.getWidth() - size)>>1;
			g.drawString(heapStr,x,50,gameManager.anchor);
			System.out.println("Heap: "+heapStr);
			g.setColor(c);
			g.setFont(f1);
	}
	
	String recordStoreName = "partita";
	/**
	 * Restores a saved game from the record with the highest id and starts its level. The read
	 * order must match saveGame exactly: level, four flags, then batteryDecrease, money and
	 * fieldDecrease. Any failure only prints a message and the fields not yet read keep their
	 * current values, so a game still starts.
	 */
	void loadGame()
	{	
		RecordStore gameRecordStore = null;
		try {
			// Opens without creating; if the store is missing the reference stays null, the next
			// calls throw, and the catches below print the failure.
			gameRecordStore = RecordStore.openRecordStore(recordStoreName,false);
		} 
		catch (Exception e) {
			System.out.println("Apertura record store partite fallita");		
		}
		byte[] gameRecord=null;
		try 
		{
			// Record ids are handed out in increasing order, so the next id minus one is the last
			// record added; getRecord throws if that record no longer exists.
			gameRecordID = gameRecordStore.getNextRecordID()-1;
			gameRecord = gameRecordStore.getRecord(gameRecordID);
			// Resets the read cursor shared by the extract methods before the first field.
			gameLoaderIndex=0;
			gameManager.currentLevel= extractIntFromRecord(gameRecord);
			gameManager.passedWorm = extractFlagFromRecord(gameRecord);
			gameManager.talkedToButcher = extractFlagFromRecord(gameRecord);
			gameManager.thiefGotPaid = extractFlagFromRecord(gameRecord);
			gameManager.thiefGotPaidBeforeCastle = extractFlagFromRecord(gameRecord);
			this.batteryDecrease=extractIntFromRecord(gameRecord);
			gameManager.money=extractIntFromRecord(gameRecord);
			this.fieldDecrease=extractIntFromRecord(gameRecord);
		} catch (Exception e) {
			System.out.println("Caricamento partita fallito");
		}
		try {
			gameRecordStore.closeRecordStore();
		} 
		catch (Exception e) {
			System.out.println("Chiusura record store partite fallita");	
		}
		
		// Rows 4 and 2 of speakersDatabase go back into the phone book when both flags are set;
		// addToNames skips any number already listed.
		if (gameManager.talkedToButcher&&gameManager.thiefGotPaid)
		{
			addToNames(speakersDatabase[4][0],speakersDatabase[4][1]);
			addToNames(speakersDatabase[2][0],speakersDatabase[2][1]);
		}
		
		// Only before any game has run does this load the intro texts and the menu, level and
		// character images that the new-game path loads in drawMainMenu.
		if (!gameStarted)
		{
			loadIntroTexts();
			loadIntroBobs();
			
			gameManager.loadSchoolAndYuki();
			
			loadGameMenuBobs();
			loadAllLevelBobs();
		}
		
		// Enemies and texts of every level up to the saved one are loaded, level 0 first, so data
		// from earlier levels is present.
		for (int i=0; i<=gameManager.currentLevel; i++)
			gameManager.loadEnemies(i);
		
		for (int i=0; i<=gameManager.currentLevel; i++)
			loadGameTexts(i);

		gameManager.initGame(gameManager.currentLevel,false);

		gameManager.gameMode = GameManager.playingMode;
		gameManager.drawAll = true;
		gameManager.gameOver = false;
		gameManager.drawMessageOverScreen = false;

		// Same level-to-routine mapping as continueGame; a level outside 0 to 5 starts nothing.
		if (gameManager.currentLevel==0)
			gameManager.playWood(false);
		else if (gameManager.currentLevel==1)
			gameManager.playWood(true);
		else if (gameManager.currentLevel==2)
			gameManager.playCastleWood();
		else if (gameManager.currentLevel==3)
			gameManager.playDungeon();
		else if (gameManager.currentLevel==4)
			gameManager.playMidoriCastle();
		else if (gameManager.currentLevel==5)
			gameManager.playUmeboshiCastle();
	}
	
	/**
	 * Writes i as four bytes, lowest first, and returns the index after them. Example: 258 at
	 * index 0 gives bytes 2, 1, 0, 0 and returns 4; a negative value keeps its two's complement
	 * bytes.
	 */
	private int addIntToRecord(int i,byte[] record,int lastIndex)
	{
		record[lastIndex]= (byte)i;
		record[lastIndex + 1]=(byte)(i>>8);
		record[lastIndex + 2]=(byte)(i>>16);
		record[lastIndex + 3]=(byte)(i>>24);
		lastIndex+=4;
		
		return lastIndex;
	}
	
	/**
	 * One byte per flag, 1 for true and 0 for false; returns the next index.
	 */
	private int addFlagToRecord(boolean f,byte[] record,int lastIndex)
	{
		byte b = 0;
		if (f)
			b = 1;
			
		record[lastIndex] = b;
		lastIndex++;
		
		return lastIndex;
	}
	
	/**
	 * Read position in the record for extractFlagFromRecord and extractIntFromRecord; each
	 * advances it by the bytes it reads, so the calls must follow the write order.
	 */
	int gameLoaderIndex = 0;
	
	/**
	 * Any non-zero byte reads as true; the index moves on before the byte is read, hence the -1.
	 */
	private boolean extractFlagFromRecord(byte[] record)
	{
		gameLoaderIndex++;
		if (record[gameLoaderIndex-1]==0)
			return false;
		return true;
	}
	
	/**
	 * Rebuilds the int written by addIntToRecord, starting from the highest byte and adding 256 to
	 * negative bytes so each contributes 0 to 255. Bytes 2, 1, 0, 0 give 258; four bytes of -1
	 * shift in 255 each time, the last shift overflows to -256, and adding 255 returns -1.
	 */
	private int extractIntFromRecord(byte[] record)
	{
		int i;
		
		if(record[gameLoaderIndex+3]<0)
			i = record[gameLoaderIndex+3]+256;
		else
			i = record[gameLoaderIndex+3];
		
		i <<= 8;
		if(record[gameLoaderIndex+2]<0)
			i += record[gameLoaderIndex+2]+256;
		else
			i += record[gameLoaderIndex+2];
		
		i <<= 8;
		if(record[gameLoaderIndex+1]<0)
			i += record[gameLoaderIndex+1]+256;
		else
			i += record[gameLoaderIndex+1];
		
		i <<= 8;
		if(record[gameLoaderIndex]<0)
			i += record[gameLoaderIndex]+256;
		else
			i += record[gameLoaderIndex];
		
		gameLoaderIndex+=4;
		
		return i;
	}
	
	/**
	 * True only when the store opens and holds at least one record. The store is closed whenever
	 * it was opened.
	 */
	private boolean doesRecordStoreExist()
	{
		RecordStore gameRecordStore = null;
		int numRecords = 0;
		try {
			gameRecordStore = RecordStore.openRecordStore(recordStoreName,false);
			numRecords = gameRecordStore.getNumRecords();
		} 
		catch (Exception e) {
			System.out.println("Apertura record store partite fallita");		
		}
		
		if(gameRecordStore!=null)
			try {
				gameRecordStore.closeRecordStore();
			} 
			catch (Exception e) {
				System.out.println("Chiusura record store partite fallita");	
			}
			
		return numRecords>0;
	}
	/**
	 * Size of each saved record; the four ints and four flags fill the first 20 bytes and the rest
	 * stay zero.
	 */
	int GAME_RECORD_DIM = 2048;
	
	/**
	 * Id of the record last written by saveGame or read by loadGame.
	 */
	private int gameRecordID;
	String[][] roySpecialAnswer;
	public String[][] firstRoyCall;
	
	/**
	 * Writes the current progress as a new record, creating the store if needed, with fields in
	 * the order loadGame reads them; errors only print a message. Each call adds one more record,
	 * and loadGame reads back the one with the highest id.
	 */
	void saveGame()
	{
		RecordStore gameRecordStore = null;
		byte[] gameRecord = new byte[GAME_RECORD_DIM];
		
		try {
				gameRecordStore = RecordStore.openRecordStore(recordStoreName,true);
			} 
			catch (Exception e) {
				System.out.println("Apertura record store partite fallita");		
			}
			
			// lastIndex threads through the add methods; after the last field it is 20.
			int lastIndex = 0;
			lastIndex = addIntToRecord(gameManager.currentLevel,gameRecord,lastIndex);
			lastIndex = addFlagToRecord(gameManager.passedWorm,gameRecord,lastIndex);
			lastIndex = addFlagToRecord(gameManager.talkedToButcher,gameRecord,lastIndex);
			lastIndex = addFlagToRecord(gameManager.thiefGotPaid,gameRecord,lastIndex);
			lastIndex = addFlagToRecord(gameManager.thiefGotPaidBeforeCastle,gameRecord,lastIndex);
			lastIndex = addIntToRecord(this.batteryDecrease,gameRecord,lastIndex);
			lastIndex = addIntToRecord(gameManager.money,gameRecord,lastIndex);
			lastIndex = addIntToRecord(this.fieldDecrease,gameRecord,lastIndex);
			
			int first = 0;
				try {
					gameRecordID = gameRecordStore.addRecord(gameRecord,first,GAME_RECORD_DIM);
					gameRecordStore.setRecord(gameRecordID,gameRecord,first,GAME_RECORD_DIM);
				} 
				catch (Exception e) {
					System.out.println("Scrittura record store partite fallita");		
				}
					
					
			try {
				gameRecordStore.closeRecordStore();
			} 
			catch (Exception e) {
				System.out.println("Chiusura record partita fallita");	
			}
	}
	
	/**
	 * gameMode is playingMode while the level's play routine runs and is set to stefanoMode once it returns.
	 */
	void continueGame()
	{				
		gameManager.gameMode = GameManager.playingMode;
		gameManager.drawAll = true;
		
		// Levels 0 and 1 share playWood and differ only in its argument.
		if (gameManager.currentLevel==0)
			gameManager.playWood(false);
		else if (gameManager.currentLevel==1)
			gameManager.playWood(true);
		else if (gameManager.currentLevel==2)
			gameManager.playCastleWood();
		else if (gameManager.currentLevel==3)
			gameManager.playDungeon();
		else if (gameManager.currentLevel==4)
			gameManager.playMidoriCastle();
		else if (gameManager.currentLevel==5)
			gameManager.playUmeboshiCastle();
		
		gameManager.gameMode = GameManager.stefanoMode;
	}
	
	/**
	 * draw game menu
	 */
	void drawGameMenu()
	{
		// Phone menu with four entries: call, names, SMS and help. Before drawing, a pending SMS
		// sends the player to the names list and ends the menu, while goToSMS opens the SMS menu
		// first. As in the other loops here, each frame runs checkPause, clears, draws, copies
		// with UpdateIMC, calls Sync(100), then polls the keys. S1 returns to play; S2 asks for
		// confirmation and then sets gameManager.toMainMenu.
		int nMenu = 0;
		int nMaxMenu = 4;
		boolean exit = false;
		// Cleared on entry so a call made during an earlier visit does not end this menu at once.
		goDirectToGame = false;
		while (!exit)
		{
			gameManager.checkPause();
			
			if (haveSmsToSend)
			{
				drawNamesInterface();
				
				exit = true;
			}
			else if (goToSMS)
			{
				drawSMSMenu();
				
				goToSMS = false;
				
				// If a new SMS was written in the SMS menu the loop goes on, and on the next pass
				// the pending flag opens the names list; otherwise the menu returns to play.
				exit = !haveSmsToSend;
			}
			
            gameManager.ClearIMC();
            
			drawBackground();
			
			updateHeart();
			
			//draw menu texts
			gameManager.h.setClip(0,0,gameManager.getWidth(),gameManager.getHeight());
			gameManager.PutBob(19,20,menu_h[0], 20 );
			gameManager.PutBob(4,20,menu_h[1], 20 );
			gameManager.PutBob(14,20,menu_h[2], 20 );
			gameManager.PutBob(6,20,menu_h[3], 20 );
			
			int[] align = new int[4];
			// Centres the text strip on each icon row: an icon 30 high and a strip 16 high give an
			// offset of 7.
			align[0] = ( gameManager.Bob[19].getHeight() - gameManager.Bob[2].getHeight() )/2;
			align[1] = ( gameManager.Bob[4].getHeight() - gameManager.Bob[2].getHeight() )/2;
			align[2] = ( gameManager.Bob[14].getHeight() - gameManager.Bob[2].getHeight() )/2;
			align[3] = ( gameManager.Bob[6].getHeight() - gameManager.Bob[2].getHeight() )/2;
			
			int[] textWidths = new int[4];
			
			textWidths[0] = gameManager.GText(gameManager.h,60,menu_h[0] + align[0],menuTexts[4],0xFFFFFFFF,1,false);
			textWidths[1] = gameManager.GText(gameManager.h,60,menu_h[1] + align[1],menuTexts[5],0xFFFFFFFF,1,false);
			textWidths[2] = gameManager.GText(gameManager.h,60,menu_h[2] + align[2],menuTexts[6],0xFFFFFFFF,1,false);
			textWidths[3] = gameManager.GText(gameManager.h,60,menu_h[3] + align[3],menuTexts[2],0xFFFFFFFF,1,false);
			
			//compute cursor pos and clipping
			int iconBobIndex = 0;
			// Maps the menu position to the icon on that row, whose height is used to centre the
			// heart.
			if (nMenu == 0)
				iconBobIndex = 19;
			else if (nMenu == 1)
				iconBobIndex = 4;
			else if (nMenu == 2)
				iconBobIndex = 14;
			else if (nMenu == 3)
				iconBobIndex = 6;
			
			int maxHeight = Math.max(gameManager.Bob[2].getHeight(),gameManager.Bob[iconBobIndex].getHeight());
            int cursorTop = menu_h[nMenu] + ( ( maxHeight - gameManager.Bob[8].getHeight()  ) >> 1 );
            int cursorFrameWidth = gameManager.Bob[8].getWidth() >> 2;
            int cursorFrameHeight = gameManager.Bob[8].getHeight();
            
			gameManager.h.setClip(140,cursorTop,cursorFrameWidth,cursorFrameHeight);
			gameManager.PutBob(
				8,
				140-cursorFrameWidth*currentHeartFrame,
				cursorTop, 20
				);
			
			//text write to go back
			gameManager.GText(gameManager.h,5,gameManager.getHeight()-gameManager.Bob[2].getHeight()-2,menuTexts[7],0xFFFFFFFF,1,false);
			gameManager.GText(gameManager.h,gameManager.getWidth()-40,gameManager.getHeight()-gameManager.Bob[2].getHeight()-2,menuTexts[3],0xFFFFFFFF,1,false);
			
			// When a call or cheat code has just ended the menu, this last frame is not copied to
			// the screen, so the game view comes back without the menu showing.
			if (!goDirectToGame)
				gameManager.UpdateIMC();
			
			gameManager.Sync(100);		
					
            if ( gameManager.KeyState(gameManager.keyUp) )
            {
                 gameManager.ResetKeys();
                if(--nMenu<0)
                    nMenu = nMaxMenu-1;
            }
            else if ( gameManager.KeyState(gameManager.keyDw) )
            {
                 gameManager.ResetKeys();
                if (++nMenu>=nMaxMenu)
                    nMenu = 0;
            }
            else if ( gameManager.KeyState(gameManager.keyOk) )
            {
                 gameManager.ResetKeys();
				if (nMenu == 0)
				{
					// With money below callUnitCost this entry does nothing.
					if (gameManager.money>=callUnitCost)
					{
						drawCallInterface();
						goDirectToGame = true;
						exit = true;
					}
				}
                
				else if (nMenu == 1)
				{
					drawNamesInterface();
					// The names list always returns after OK; the menu closes only after a
					// connected call, which sets goDirectToGame.
					exit = goDirectToGame;
				}
                
                else if (nMenu == 2)
				{
					drawSMSMenu();
					exit = goDirectToGame;
				}
                
                else if (nMenu == 3)
                {
                    drawHelpOrCreditsOrIntro(1);
                }
			}
            else if ( gameManager.KeyState(gameManager.keyS1) )
            {
                gameManager.ResetKeys();
                 // Leaving with S1 asks the game to redraw everything, since the menu painted over
                 // the view.
                 gameManager.drawAll = true;
                exit = true;
            }
            else if ( gameManager.KeyState(gameManager.keyS2) )
            {
                gameManager.ResetKeys();
            	// areYouSure blocks until S1 or S2 is down; only S2 leaves for the main menu.
            	if (areYouSure())
            	{
            		gameManager.toMainMenu = true;
					exit = true;
            	}
			}
			//getting keys ends
		}
	}
	
	boolean areYouSure()
	{
		// Draws a filled box with the question and the two soft-key labels once and copies it to
		// the screen; nothing is redrawn while waiting.
		gameManager.h.setColor(0xFFCC00);
		gameManager.h.fillRect(gameManager.getWidth()/2-70,gameManager.getHeight()/2-10,140,40);
		gameManager.h.setColor(0);
		gameManager.h.drawString(menuTexts[26],gameManager.getWidth()/2,gameManager.getHeight()/2,Graphics.TOP|Graphics.HCENTER);
		
		gameManager.h.setColor(0xFFCC00);
		gameManager.h.fillRect(0,gameManager.getHeight()-gameManager.Bob[2].getHeight()-2,50,gameManager.Bob[2].getHeight()+2);
		gameManager.h.fillRect(gameManager.getWidth()-50,gameManager.getHeight()-gameManager.Bob[2].getHeight()-2,50,gameManager.Bob[2].getHeight()+2);
		gameManager.GText(gameManager.h,5,gameManager.getHeight()-gameManager.Bob[2].getHeight()-2,menuTexts[25],0xFFFFFFFF,1,true);
		gameManager.GText(gameManager.h,gameManager.getWidth()-40,gameManager.getHeight()-gameManager.Bob[2].getHeight()-2,menuTexts[24],0xFFFFFFFF,1,true);
		
		gameManager.UpdateIMC();
		
		// Polls without sleeping or checking pause until S1, giving false, or S2, giving true, is
		// down.
		while (true)
		{
			if (gameManager.KeyState(gameManager.keyS1))
			{
				gameManager.ResetKeys();
				return false;
			}
			if (gameManager.KeyState(gameManager.keyS2))
			{
				gameManager.ResetKeys();
				return true;
			}
		}
	}
	
	/**
	 * 
	 * @return true if cheat
	 * false otherwise
	 */
	public boolean checkCheats()
	{
		// Compares the whole typed text with fixed codes, each tied to one level except the last.
		// A matching location code puts Yuki on a fixed cell, moves the visible window to one row
		// above and one column left of her cell, redraws, sets goDirectToGame and clears
		// haveSmsToSend so the text is not sent. Returns false when nothing matches.
		if (gameManager.currentVirtualText.compareTo("jmp")==0 && gameManager.currentLevel==0)
		{
			int r = 7;
			// Row 7, and the column 23 before the map's column count.
			int c = gameManager.background.numcols - 23;
			
			gameManager.yuki.setInitCell(gameManager.background.width,r,c);
			
			gameManager.setVisibleWindow(r-1,c-1);
			
			gameManager.drawAll(false);
			goDirectToGame = true;
			haveSmsToSend = false;
			return true;
		}
		if (gameManager.currentVirtualText.compareTo("lak")==0 && gameManager.currentLevel==0)
		{
			gameManager.yuki.setInitCell(gameManager.background.width,gameManager.lakeRow,gameManager.lakeCol);
			
			gameManager.setVisibleWindow(gameManager.lakeRow-1,gameManager.lakeCol-1);
			
			gameManager.drawAll(false);
			goDirectToGame = true;
			haveSmsToSend = false;
			return true;
		}
		
		if (gameManager.currentVirtualText.compareTo("mid")==0 && gameManager.currentLevel==0)
		{
			gameManager.yuki.setInitCell(gameManager.background.width,gameManager.midoriRow,gameManager.midoriCol+4);
			
			gameManager.setVisibleWindow(gameManager.midoriRow-1,gameManager.midoriCol+3);
			gameManager.drawAll(false);
			goDirectToGame = true;
			haveSmsToSend = false;
			return true;
		}
		
		if (gameManager.currentVirtualText.compareTo("but")==0 && gameManager.currentLevel==1)
		{
			gameManager.yuki.setInitCell(gameManager.background.width,gameManager.butcherRow,gameManager.butcherCol+3);
			
			gameManager.setVisibleWindow(gameManager.butcherRow-1,gameManager.butcherCol+2);
			
			gameManager.drawAll(false);
			goDirectToGame = true;
			haveSmsToSend = false;
			return true;
		}
		
		if (gameManager.currentVirtualText.compareTo("wrm")==0 && gameManager.currentLevel==1)
		{
			gameManager.yuki.setInitCell(gameManager.background.width,gameManager.finalMonsterRow,gameManager.finalMonsterCol);
			
			gameManager.setVisibleWindow(gameManager.finalMonsterRow-1,gameManager.finalMonsterCol-1);
			
			gameManager.drawAll(false);
			goDirectToGame = true;
			haveSmsToSend = false;
			return true;
		}
		
		if (gameManager.currentVirtualText.compareTo("end")==0 && gameManager.currentLevel==3)
		{
			gameManager.yuki.setInitCell(gameManager.background.width,gameManager.endDungeonRow,gameManager.endDungeonCol);
			
			gameManager.setVisibleWindow(gameManager.endDungeonRow-1,gameManager.endDungeonCol-1);
			
			gameManager.background.openDungeonGates();
			
			gameManager.drawAll(false);
			goDirectToGame = true;
			haveSmsToSend = false;
			return true;
		}
		
		if (gameManager.currentVirtualText.compareTo("mid")==0 && gameManager.currentLevel==4)
		{
			gameManager.yuki.setInitCell(gameManager.background.width,gameManager.fightingMidoriRow,gameManager.fightingMidoriCol);
			
			gameManager.setVisibleWindow(gameManager.fightingMidoriRow-1,gameManager.fightingMidoriCol-1);
			
			gameManager.drawAll(false);
			goDirectToGame = true;
			haveSmsToSend = false;
			return true;
		}
		
		// Works on any level: it marks the special buta call as done and clears butaSpecialUsed,
		// without moving Yuki or setting goDirectToGame.
		if (gameManager.currentVirtualText.compareTo("pwt")==0)
		{
			gameManager.butaSpecialCallDone = true;
			gameManager.butaSpecialUsed = false;
			haveSmsToSend = false;
			return true;
		}
        
		return false;
	}
	
	/**
	 * draw SMS menu
	 */
	void drawSMSMenu()
	{
		// SMS menu with three entries: new, received and sent. New opens the editor only when
		// money covers smsUnitCost; the loop ends when a cheat code matches or an SMS awaits a
		// recipient, and S1 goes back.
		int nMenu = 0;
		int nMaxMenu = 3;
		boolean exit = false;
		while (!exit)
		{
			gameManager.checkPause();
			
            gameManager.ClearIMC();
            
			drawBackground();
			
			updateHeart();
			
			//draw menu texts
			gameManager.h.setClip(0,0,gameManager.getWidth(),gameManager.getHeight());
			gameManager.PutBob(14,15,smsMenu_h[0], 20 );
			gameManager.PutBob(15,15,smsMenu_h[1], 20 );
			gameManager.PutBob(16,15,smsMenu_h[2], 20 );
			
			int[] align = new int[3];
			// The three icons sit in consecutive slots 14 to 16, so row i uses slot i+14.
			for (int i=0; i<3; i++)
				align[i] = ( gameManager.Bob[i+14].getHeight() - gameManager.Bob[2].getHeight() )/2;
				
			int[] textWidths = new int[3];
			textWidths[0] = gameManager.GText(gameManager.h,50,smsMenu_h[0]+align[0],menuTexts[9],0xFFFFFFFF,1,false);
			textWidths[1] = gameManager.GText(gameManager.h,50,smsMenu_h[1]+align[1],menuTexts[10],0xFFFFFFFF,1,false);
			textWidths[2] = gameManager.GText(gameManager.h,50,smsMenu_h[2]+align[2],menuTexts[11],0xFFFFFFFF,1,false);
			
			//compute cursor pos and clipping
			int maxHeight = Math.max(gameManager.Bob[2].getHeight(),gameManager.Bob[nMenu+14].getHeight());
            int cursorTop = smsMenu_h[nMenu] + ( ( maxHeight - gameManager.Bob[8].getHeight() ) >> 1 );
            int cursorFrameWidth = gameManager.Bob[8].getWidth() >> 2;
            int cursorFrameHeight = gameManager.Bob[8].getHeight();
            
			gameManager.h.setClip(140,cursorTop,cursorFrameWidth,cursorFrameHeight);
			gameManager.PutBob(
				8,
				140-cursorFrameWidth*currentHeartFrame,
				cursorTop, 20
				);
			
            //lower right corner
            gameManager.GText(
            		gameManager.h,
            		gameManager.getWidth()-55,
            		gameManager.getHeight()-gameManager.Bob[2].getHeight()-2,
            		menuTexts[8],
            		0xFFFFFFFF,
            		1,
            		false
            		);
    
            //Back to game in the lower left corner
            gameManager.GText(
            		gameManager.h,
            		5,
            		gameManager.getHeight()-gameManager.Bob[2].getHeight()-2,
            		menuTexts[7],0xFFFFFFFF,1,false
            		);
			
			gameManager.UpdateIMC();
			gameManager.Sync(100);	
			//get the keys pressed
            if ( gameManager.KeyState(gameManager.keyUp) )
            {
                 gameManager.ResetKeys();
                if(--nMenu<0)
                    nMenu = nMaxMenu-1;
            }
            else if ( gameManager.KeyState(gameManager.keyDw) )
            {
                 gameManager.ResetKeys();
                if (++nMenu>=nMaxMenu)
                    nMenu = 0;
            }
            else if ( gameManager.KeyState(gameManager.keyOk) || gameManager.KeyState(gameManager.keyS2))
            {
                 gameManager.ResetKeys();
				if (nMenu == 0)
				{
					if (gameManager.money>=smsUnitCost)
						drawNewSMSInterface();
					
					// Runs whether or not an SMS was confirmed, on whatever currentVirtualText
					// holds, including when the editor was skipped for lack of money.
					exit = checkCheats();
					//if sms was written exit
					if (haveSmsToSend)
                        exit = true;
				}
				else if (nMenu == 1)
				{
                    drawSMSIncome();
				}
                else if (nMenu == 2)
				{
                    drawSMSSent();
				}
			}
            else if ( gameManager.KeyState(gameManager.keyS1) )
            {
                gameManager.ResetKeys();
                exit = true;
            }
			//getting keys ends
		}
	}
	
	/**
	 * checks a sent sms for the texts that trigger game events
	 * @param sender
	 * mittente
	 * "yuki" for Yuki
	 * @param receiver
	 * ricevente
	 * "yuki" for Yuki
	 */
	private void analyzeSmsText(String sender, String receiver)
	{
		// Story triggers of a sent SMS, all on exact, case-sensitive text. On level 0 an SMS to
		// midori after talkedToMidori, with text 5, menuTexts[30] or menuTexts[31], opens her
		// gates and sets rabbitsEnigmaSolved. On level 2 the text help sent to thief either
		// activates the thief for the castle, when lockRemCallDone is set and no thief exists yet,
		// or requests an SMS from the thief, storing the send time.
		if (gameManager.currentLevel==0 && gameManager.talkedToMidori && sender.compareTo("yuki")==0 && receiver.compareTo("midori")==0 &&
			(gameManager.currentVirtualText.compareTo("5")==0 || 
					gameManager.currentVirtualText.compareTo(menuTexts[30])==0 ||
					gameManager.currentVirtualText.compareTo(menuTexts[31])==0 ))
		{
			gameManager.openMidoriGates = true;
			gameManager.rabbitsEnigmaSolved = true;
		}
		else if (gameManager.currentLevel==2 && sender.compareTo("yuki")==0 &&
				receiver.compareTo("thief")==0 && gameManager.currentVirtualText.compareTo("help")==0)
		{
			if (gameManager.lockRemCallDone && !gameManager.thiefCreated)
				gameManager.activateThiefForCastle = true;
			else
			{
				gameManager.receiveSMSFromThief = true;
				gameManager.startWaitingForSMS = System.currentTimeMillis();
			}
		}
		else if (gameManager.currentLevel==4)
		{
			// On level 4, menuTexts[29] sent to midori while midoriFighting is set sets
			// midoriUnpowered and redraws.
			if (gameManager.midoriFighting && sender.compareTo("yuki")==0 && receiver.compareTo("midori")==0 && gameManager.currentVirtualText.compareTo(menuTexts[29])==0)
			{
				gameManager.midoriUnpowered = true;
				gameManager.drawAll(false);
			}
		}
	}
	
	/**
	 * 
	 * @param sms
	 * 
	 * @return 
	 * up to first 16 character
	 */
	public String getSMSPreview(String sms)
	{
		// Example: a 20-character text gives its first 16 characters, while Hi is returned whole.
		int numCharToRead = 16;
		
		if (sms.length()<16)
			numCharToRead = sms.length();
		
		return sms.substring(0,numCharToRead);
	}
	
	/**
	 * le email in arrivo
	 */
	void drawSMSIncome()
	{
		int nMaxSMS = 3;
		
		/**
		 * sms in the foreground selected sms
		 */
		int firstShownSMS = lastIncomeSMSIndex-1;
		// firstShownSMS is the index at the top of the three-row window and nSMS the selected
		// index; both start at the newest message. With no messages both are -1 and nothing is
		// listed.
		int nSMS = firstShownSMS;
		
		boolean exit = false;
		while (!exit)
		{
			gameManager.checkPause();
			
            gameManager.ClearIMC();
            
			drawBackground();
			
			updateHeart();
			
			gameManager.h.setClip(0,0,gameManager.getWidth(),gameManager.getHeight());
			gameManager.GText(gameManager.h,gameManager.getWidth()/2,50,menuTexts[12],0x000000,1,false);
			
			//draw me income sms
			if (lastIncomeSMSIndex>0)
			{
				int[] textWidths = new int[lastIncomeSMSIndex];
				int[] smsIconHeight = new int[lastIncomeSMSIndex];
				
				int basicHeightOfSMS = gameManager.Bob[2].getHeight() + 22;
				
				//on y to print
				int k=0;
				// Draws up to three rows from firstShownSMS downward, stopping at index 0; row k
				// sits at 80 plus k times the row height and shows the name plus a 16-character
				// preview 20 pixels above the next row.
				for (int i=firstShownSMS ; i>Math.max(firstShownSMS-nMaxSMS,-1) ; i--)
				{
					//print my envelope
					smsIconHeight[i]=80+k*basicHeightOfSMS;
					gameManager.PutBob(14,15,smsIconHeight[i], 20);
						
					textWidths[i] = gameManager.GText(gameManager.h,50,smsIconHeight[i],incomeSMS[i][0],0xFFFFFFFF,1,false);
					gameManager.h.drawString(getSMSPreview(incomeSMS[i][1]),50,smsIconHeight[i]+basicHeightOfSMS-20,gameManager.anchor);
					
					k++;
				}
				
	            // smsIconHeight is indexed by message, and only rows inside the window get a
	            // value; the key handling keeps nSMS inside the window, so its entry is set.
	            int cursorTop = smsIconHeight[nSMS];
	            int cursorFrameWidth = gameManager.Bob[8].getWidth() >> 2;
	            int cursorFrameHeight = gameManager.Bob[8].getHeight();
	            
				gameManager.h.setClip(140,cursorTop,cursorFrameWidth,cursorFrameHeight);
				gameManager.PutBob(
					8,
					140-cursorFrameWidth*currentHeartFrame,
					cursorTop, 20);
			}
            gameManager.GText(gameManager.h,gameManager.getWidth()-55,gameManager.getHeight()-gameManager.Bob[2].getHeight()-2,menuTexts[8],0xFFFFFFFF,1,false);
            gameManager.GText(gameManager.h,5,gameManager.getHeight()-gameManager.Bob[2].getHeight()-2,menuTexts[7],0xFFFFFFFF,1,false);
			
			gameManager.UpdateIMC();
			gameManager.Sync(100);	
			//get the keys pressed
			if ( gameManager.KeyState(gameManager.keyDw) )
            {
				gameManager.ResetKeys();
                // Down moves to an older message, and when the selection reaches firstShownSMS-3,
                // just below the window, the window follows. Example: five messages with window 4
                // to 2; after three Downs nSMS is 1, which equals 4-3, so the window becomes 3 to
                // 1.
                if (nSMS>0)
                    	nSMS--;
                
                if (nSMS<=firstShownSMS-nMaxSMS)
                	firstShownSMS--;
            }
            else if ( gameManager.KeyState(gameManager.keyUp) )
            {
                 gameManager.ResetKeys();
                // Up moves to a newer message, up to the newest; if the selection passes the
                // window top, the window moves up one.
                if(nSMS<lastIncomeSMSIndex-1)
                	nSMS++;
                
                if(nSMS>firstShownSMS)
                	firstShownSMS++;
            }
            else if ( gameManager.KeyState(gameManager.keyOk) || gameManager.KeyState(gameManager.keyS2))
            {
                 gameManager.ResetKeys();
                // OK on an empty list does nothing.
                if(lastIncomeSMSIndex > 0)
                	drawIncomeSMSInterface(nSMS);
            }
            else if ( gameManager.KeyState(gameManager.keyS1) )
            {
                gameManager.ResetKeys();
                exit = true;
            }
		}
	}
	
	/**
	 * list of the sent sms
	 */
	void drawSMSSent()
	{
		int nMaxSMS = 3;
		
		/**
		 * sms in the foreground selected sms
		 */
		int firstShownSMS = lastSentSMSIndex-1;
		// Same window and key rules as drawSMSIncome, applied to sentSMS.
		int nSMS = firstShownSMS;
										
		boolean exit = false;
		while (!exit)
		{
			gameManager.checkPause();
			
            gameManager.ClearIMC();
            
			drawBackground();
			
			updateHeart();
			
			gameManager.h.setClip(0,0,gameManager.getWidth(),gameManager.getHeight());
			gameManager.GText(gameManager.h,gameManager.getWidth()/2,50,menuTexts[13],0x00000000,1,false);
			
			//draw the sent sms
			if (lastSentSMSIndex>0)
			{
				int[] textWidths = new int[lastSentSMSIndex];
				int[] smsIconHeight = new int[lastSentSMSIndex];
				
				int basicHeightOfSMS = gameManager.Bob[2].getHeight() + 22;
				
				//on y to print
				int k=0;
				for (int i=firstShownSMS ; i>Math.max(firstShownSMS-nMaxSMS,-1) ; i--)
				{
					//print my envelope
					smsIconHeight[i]=80+k*basicHeightOfSMS;
					gameManager.PutBob(14,15,smsIconHeight[i], 20);
						
					textWidths[i] = gameManager.GText(gameManager.h,50,smsIconHeight[i],sentSMS[i][0],0xFFFFFFFF,1,false);
					gameManager.h.drawString(getSMSPreview(sentSMS[i][1]),50,smsIconHeight[i]+basicHeightOfSMS-20,gameManager.anchor);
					
					k++;
				}
				
	            int cursorTop = smsIconHeight[nSMS];
	            int cursorFrameWidth = gameManager.Bob[8].getWidth() >> 2;
	            int cursorFrameHeight = gameManager.Bob[8].getHeight();
	            
				gameManager.h.setClip(140,cursorTop,cursorFrameWidth,cursorFrameHeight);
				gameManager.PutBob(
					8,
					140-cursorFrameWidth*currentHeartFrame,
					cursorTop, 20);
			}
			
            gameManager.GText(gameManager.h,gameManager.getWidth()-55,gameManager.getHeight()-gameManager.Bob[2].getHeight()-2,menuTexts[8],0xFFFFFFFF,1,false);
            gameManager.GText(gameManager.h,5,gameManager.getHeight()-gameManager.Bob[2].getHeight()-2,menuTexts[7],0xFFFFFFFF,1,false);
			
			gameManager.UpdateIMC();
			gameManager.Sync(100);
			//get the keys pressed
			if ( gameManager.KeyState(gameManager.keyDw) )
            {
				gameManager.ResetKeys();
                if (nSMS>0)
                    	nSMS--;
                
                if (nSMS<=firstShownSMS-nMaxSMS)
                	firstShownSMS--;
            }
            else if ( gameManager.KeyState(gameManager.keyUp) )
            {
                 gameManager.ResetKeys();
                if(nSMS<lastSentSMSIndex-1)
                	nSMS++;
                
                if(nSMS>firstShownSMS)
                	firstShownSMS++;
            }
            else if ( gameManager.KeyState(gameManager.keyOk) || gameManager.KeyState(gameManager.keyS2) )
            {
                 gameManager.ResetKeys();
                if(lastSentSMSIndex > 0)
                	drawSentSMSInterface(nSMS);
            }
            else if ( gameManager.KeyState(gameManager.keyS1) )
            {
                gameManager.ResetKeys();
                exit = true;
            }
		}
	}
	
	/**
	 * draw names menu
	 */
	void drawNamesInterface()
	{
		int nMaxNames = 3;
		
		/**
		 * name in the foreground selected name
		 */
		int firstShownName = lastStoredName-1;
		// Same three-row window and key rules as drawSMSIncome, over storedNames, showing each
		// name with its number.
		int nNames = firstShownName;
		
		boolean exit = false;
		while (!exit)
		{
			gameManager.checkPause();
			
            gameManager.ClearIMC();
            
			drawBackground();
			
			updateHeart();
			
			gameManager.h.setClip(0,0,gameManager.getWidth(),gameManager.getHeight());
			gameManager.GText(gameManager.h,gameManager.getWidth()/2,50,menuTexts[5],0x000000,1,false);
			
			//draw the stored names
			if (lastStoredName>0)
			{
				int[] textWidths = new int[lastStoredName];
				int[] namesIconHeight = new int[lastStoredName];
				
				int basicHeightOfNames = gameManager.Bob[2].getHeight() + 22;
				
				//on y to print
				int k=0;
				for (int i=firstShownName ; i>Math.max(firstShownName-nMaxNames,-1) ; i--)
				{
					//print the phone icon
					namesIconHeight[i]=80+k*basicHeightOfNames;
					gameManager.PutBob(19,15,namesIconHeight[i], 20);
					
					textWidths[i] = gameManager.GText(gameManager.h,50,namesIconHeight[i],storedNames[i][0],0xFFFFFFFF,1,false);
					gameManager.h.drawString(getSMSPreview(storedNames[i][1]),50,namesIconHeight[i]+basicHeightOfNames-20,gameManager.anchor);
					k++;
				}
				
	            int cursorTop = namesIconHeight[nNames];
	            int cursorFrameWidth = gameManager.Bob[8].getWidth() >> 2;
	            int cursorFrameHeight = gameManager.Bob[8].getHeight();
	            
				gameManager.h.setClip(140,cursorTop,cursorFrameWidth,cursorFrameHeight);
				gameManager.PutBob(
					8,
					140-cursorFrameWidth*currentHeartFrame,
					cursorTop, 20);
			}
			
            gameManager.GText(gameManager.h,gameManager.getWidth()-55,gameManager.getHeight()-gameManager.Bob[2].getHeight()-2,menuTexts[8],0xFFFFFFFF,1,false);
            gameManager.GText(gameManager.h,5,gameManager.getHeight()-gameManager.Bob[2].getHeight()-2,menuTexts[7],0xFFFFFFFF,1,false);
			
			gameManager.UpdateIMC();
			gameManager.Sync(100);
			//get the keys pressed
			if ( gameManager.KeyState(gameManager.keyDw) )
            {
				gameManager.ResetKeys();
                if (nNames>0)
                    	nNames--;
                
                if (nNames<=firstShownName-nMaxNames)
                	firstShownName--;
            }
            else if ( gameManager.KeyState(gameManager.keyUp) )
            {
                 gameManager.ResetKeys();
                if(nNames<lastStoredName-1)
                	nNames++;
                
                if(nNames>firstShownName)
                	firstShownName++;
            }
            else if ( gameManager.KeyState(gameManager.keyOk) || gameManager.KeyState(gameManager.keyS2))
            {
                 gameManager.ResetKeys();
            	
				// With a pending SMS the chosen name becomes its recipient: the text is stored as
				// sent and checked for story triggers. Otherwise OK calls the chosen number.
				if (haveSmsToSend)
				{
					//sending sms
					addSentSMS(storedNames[nNames][0],smsToSend);

					analyzeSmsText("yuki",storedNames[nNames][0]);
					
					haveSmsToSend = false;
					showSmsToSend = true;
				}
				else
				{
					// The number is turned back into a speaker name, so roy's number may reach
					// umeboshi here too, depending on the clock.
					String nome = getSpeakerName(storedNames[nNames][1]);
					
					if (gameManager.money>=callUnitCost)
					{
						String[][] speech = getAnswer(nome);
						
						// Charged after getAnswer, which for rem has already saved, so the saved
						// money does not include this call's cost.
						gameManager.money -= callUnitCost;
						
						drawInGameCall(false,speech,false);
						goDirectToGame = true;
					}
				}
				// Any OK ends the list, even when money was too low to call.
				exit = true;
			}
            else if ( gameManager.KeyState(gameManager.keyS1) )
            {
                gameManager.ResetKeys();
                
            	// Cancelling discards the pending SMS; its cost was already charged when it was
            	// confirmed.
            	haveSmsToSend = false;
            	exit = true;
            }
		}
	}
	
	/**
	 * Returns the balloon sets for a call to the named speaker, picking standard or special
	 * answers from game flags. Some picks change state: a rem call saves the game, the first buta
	 * call after the thief is paid sets searchWormTime to now, a flagged umeboshi call opens the
	 * gates, and kenklark's special answer is given once. An unknown name gives null.
	 */
	public String[][] getAnswer(String nome)
	{
		if (nome.compareTo("roy")==0)
		{
			if (!gameManager.royDungeonCallDone)
				return royStandardAnswer;
			else
				return roySpecialAnswer;
		}
		else if (nome.compareTo("rem")==0)
		{
			// Every call to rem saves and marks a save as present, so the main menu's load entry
			// becomes available.
			saveGame();
			existsSavedGame = true;
			
			return remStandardAnswer;
		}
		else if (nome.compareTo("midori")==0)
			return midoriStandardAnswer;
		else if (nome.compareTo("thief")==0)
			return thiefStandardAnswer;
		else if (nome.compareTo("buta")==0)
		{
			String[][] butaAnswer = butaStandardAnswer;
			
			// The special answer is given once; setting butaSpecialCallDone makes later calls
			// standard.
			if (!gameManager.butaSpecialCallDone&&gameManager.thiefGotPaid)
			{
				butaAnswer = butaSpecialAnswer;
				
				gameManager.butaSpecialCallDone = true;
				//initialize the time causing the buta special action
				gameManager.searchWormTime = System.currentTimeMillis();
			}
			
			return butaAnswer;
		}
		else if (nome.compareTo("umeboshi")==0)
		{
			// specialUmeboshiNumberCalled is set by getSpeakerName and is not cleared here, so
			// later umeboshi answers stay special.
			if (gameManager.specialUmeboshiNumberCalled)
			{
				gameManager.openUmeboshiGates = true;
				
				return umeboshiSpecialAnswer;
			}
			
			return umeboshiStandardAnswer;
		}
		else if (nome.compareTo("kenklark")==0)
		{
			if (gameManager.thiefGotPaidBeforeCastle && !gameManager.kenklarkCallDone)
			{
				gameManager.kenklarkCallDone = true;
				return kenklarkSpecialAnswer;
			}
			else
				return kenklarkStandardAnswer;
		}
		
		return null;
	}
	
	/**
	 * Add user name and number to the phone book
	 * @param nome
	 *  name
	 * @param tel
	 *  phone number
	 */
	void addToNames(String nome,String tel)
	{
		// Adds a name only when its number is not listed yet; a full book or a known number leaves
		// the book unchanged. Numbers are compared exactly.
		if (lastStoredName==MAX_NAMES_NUM)
			return;
		
		//check if a number is already in
		boolean alreadyIn = false;
		for (int i=0; i<lastStoredName; i++)
			if (tel.compareTo(storedNames[i][1])==0)
				alreadyIn = true;
		
		if (!alreadyIn)
		{
			storedNames[lastStoredName][0] = nome;
			storedNames[lastStoredName][1] = tel;
			
			lastStoredName++;
		}
	}
	
	/**
	 * add to sent sms
	 * @param name
	 *  destinatario
	 * @param sms
	 */
	void addSentSMS(String name,String sms)
	{
		// Messages beyond MAX_SMS_NUM are dropped without notice; addIncomeSMS keeps the same
		// rule.
		if (lastSentSMSIndex == MAX_SMS_NUM)
			return;
		
		sentSMS[lastSentSMSIndex][0] = name;
		sentSMS[lastSentSMSIndex][1] = sms;
		
		lastSentSMSIndex ++;
	}
	
	/**
	 * add to income sms
	 * @param name
	 *  mittente
	 * @param sms
	 */
	void addIncomeSMS(String name,String sms)
	{
		if (lastIncomeSMSIndex == MAX_SMS_NUM)
			return;
		
		incomeSMS[lastIncomeSMSIndex][0] = name;
		incomeSMS[lastIncomeSMSIndex][1] = sms;
		
		lastIncomeSMSIndex ++;
	}
	
	/**
	 * draw the NEW SMS interface
	 */
	void drawNewSMSInterface()
	{		
		// SMS editor: letters mode for readVirtualCellKeys and an empty text, then each frame
		// draws the frame and the typed text centred at y 105. S1 leaves without sending; S2
		// copies the text, charges smsUnitCost if money covers it and marks the SMS as pending.
		// Any key value from ReadNonBlockingKey other than -4500 is passed on.
		gameManager.writingMode = GameManager.WRITING_LETTERS;
		
		gameManager.currentVirtualText = "";
		boolean outOfMaxSMSLength = false;
		
		boolean exit = false;
		while (!exit)
		{
			gameManager.checkPause();
			
            gameManager.ClearIMC();
            
			drawBackground();
			
			gameManager.h.setClip(0,0,gameManager.getWidth(),gameManager.getHeight());
			gameManager.GText(gameManager.h,gameManager.getWidth()/2,50,menuTexts[14],0x000000,1,false);
			
			gameManager.h.setColor(0x7E854E);
			gameManager.h.drawString(menuTexts[15],40,160,gameManager.anchor);
			
			int frameLeft = (gameManager.getWidth() - gameManager.Bob[17].getWidth())/2;
			gameManager.PutBob(17,frameLeft,80, 20 );
			
			//lower right corner
            gameManager.GText(gameManager.h,gameManager.getWidth()-45,gameManager.getHeight()-gameManager.Bob[2].getHeight()-2,menuTexts[18],0xFFFFFFFF,1,false);
            //lower left corner
            gameManager.GText(gameManager.h,5,gameManager.getHeight()-gameManager.Bob[2].getHeight()-2,menuTexts[7],0xFFFFFFFF,1,false);
            
            //sms writing
            int width = gameManager.GText(gameManager.h,gameManager.getWidth()/2,105,gameManager.currentVirtualText,0x0000,1,true);
            
            // The line counts as full once the drawn text is at least as wide as the frame minus
            // 30; then only the star key is passed on. A 150-pixel frame stops input at 120
            // pixels.
            if (width>=(gameManager.Bob[17].getWidth() - 30))
            	outOfMaxSMSLength = true;
            else
            	outOfMaxSMSLength = false;
			
			gameManager.UpdateIMC();
			gameManager.Sync(100);
			if ( gameManager.KeyState(gameManager.keyS1) )
			{	
				 gameManager.ResetKeys();
				exit = true;
			}
			else if ( gameManager.KeyState(gameManager.keyS2) )
			{	
				gameManager.ResetKeys();
				smsToSend = gameManager.currentVirtualText;
				
				// The SMS is still marked as pending when money is short; only the charge is
				// skipped.
				if (gameManager.money>=smsUnitCost)
					gameManager.money -= smsUnitCost;
				
				haveSmsToSend = true;
				
				exit = true;
			}
			
			/*
			 * qua sta il punto per scrivere un sms
			 */
			int key;
            if ( (key = gameManager.ReadNonBlockingKey()) != -4500 )
            {
            	//when the line is full only the star key is accepted
            	if (!outOfMaxSMSLength || key == Canvas.KEY_STAR)
           			gameManager.readVirtualCellKeys(key);
            }
		}
	}
	
	/**
	 * draw the SENT SMS presentation interface
	 */
	void drawSentSMSInterface(int nSMS)
	{
				
		// Shows the recipient after the menuTexts[16] caption and the whole text on one line
		// centred at y 105; only S1 leaves.
		boolean exit = false;
		while (!exit)
		{
			gameManager.checkPause();
			
            gameManager.ClearIMC();
            
			drawBackground();
			
			gameManager.h.setClip(0,0,gameManager.getWidth(),gameManager.getHeight());
			gameManager.GText(gameManager.h,gameManager.getWidth()/2,50,menuTexts[16]+sentSMS[nSMS][0],0x000000,1,false);
			
			int frameLeft = (gameManager.getWidth() - gameManager.Bob[17].getWidth())/2;
			gameManager.PutBob(17,frameLeft,80, 20 );
			
            //lower left corner
            gameManager.GText(gameManager.h,5,gameManager.getHeight()-gameManager.Bob[2].getHeight()-2,menuTexts[7],0xFFFFFFFF,1,false);
            
            gameManager.GText(gameManager.h,gameManager.getWidth()/2,105,sentSMS[nSMS][1],0x00000000,1,true);
			
			gameManager.UpdateIMC();
			gameManager.Sync(100);			
			if ( gameManager.KeyState(gameManager.keyS1) )
			{	
				 gameManager.ResetKeys();
				exit = true;
			}
		}
	}
        
        /**
         * Builds a taller frame from the single bob 17 using clips: its rows 0 to 34 at y 70, then
         * its rows 25 to 34 four times in bands at y 105, 115, 125 and 135, then its rows 25 to 64
         * at y 145. Each band shows the bob drawn 25 pixels above the band's top, so the frame
         * spans y 70 to 185.
         */
        private void drawBigFrame()
        {
            int frameLeft = (gameManager.getWidth() - gameManager.Bob[17].getWidth())/2;

            gameManager.h.setClip(frameLeft,70,gameManager.BobW(17),35);
            gameManager.PutBob(17,frameLeft,70, 20 );
            for(int i =1; i<5; i++)
            {
                gameManager.h.setClip(frameLeft,95+10*i,gameManager.BobW(17),10);
                gameManager.PutBob(17,frameLeft,70+10*i, 20 );
            }
            gameManager.h.setClip(frameLeft,120+25,gameManager.BobW(17),40);
            gameManager.PutBob(17,frameLeft,120, 20 );
            gameManager.h.setClip(0, 0, gameManager.getWidth(), gameManager.getHeight());
        }
	
	/**
	 * draw the INCOME SMS presentation interface
	 */
	void drawIncomeSMSInterface(int nSMS)
	{		
		// Shows a received message wrapped inside drawBigFrame, recomputing the wrap every frame;
		// only S1 leaves.
		boolean exit = false;
		while (!exit)
		{
			gameManager.checkPause();
			
            gameManager.ClearIMC();
            
			drawBackground();
			
			gameManager.h.setClip(0,0,gameManager.getWidth(),gameManager.getHeight());
			gameManager.GText(gameManager.h,gameManager.getWidth()/2,50,menuTexts[20]+incomeSMS[nSMS][0],0x000000,1,false);
                        
                        drawBigFrame();
            int maxMessageWidth = gameManager.Bob[17].getWidth() - 30;
            //lower left corner
            gameManager.GText(gameManager.h,5,gameManager.getHeight()-gameManager.Bob[2].getHeight()-2,menuTexts[7],0xFFFFFFFF,1,false);
            
            // Wrapping loop: the piece starts as the rest of the text and loses one character at a
            // time until its width is below maxMessageWidth, is drawn, and the remainder starts
            // the next line BobH(2)+2 pixels lower. Example: if 25 of 40 characters fit, the lines
            // hold 25 and 15. Cuts fall on characters, not on words.
            boolean lineSMS = false;
            int y = 90;
            
            String sms = incomeSMS[nSMS][1];
            
            int pixelSize = gameManager.getStringWidth(sms,1);
            int charRead = sms.length();
            
            //split the sms in lines fitting in the frame
            while (!lineSMS)
            {
            	boolean toCut = false;
            	String smsPiece = sms;
            	
            	while (pixelSize >= maxMessageWidth )
            	{
            		toCut = true;
            		
                    charRead --;
                    
                    smsPiece = sms.substring(0,charRead);
                    pixelSize = gameManager.getStringWidth(smsPiece,1);
            	}
            	
            	gameManager.GText(gameManager.h,gameManager.getWidth()/2,y,smsPiece,0x00000000,1,true);
            	
            	if (!toCut)
            		lineSMS = true;
            	else
            	{
            		y += gameManager.BobH(2)+2;
            		
            		sms = sms.substring(charRead,sms.length());
            		pixelSize = gameManager.getStringWidth(sms,1);
            		charRead = sms.length();
            	}
            }
			
			gameManager.UpdateIMC();
			gameManager.Sync(100);			
			if ( gameManager.KeyState(gameManager.keyS1) )
			{	
				 gameManager.ResetKeys();
				exit = true;
			}
		}
	}
	
	/**
	 * draw shop interface where you can buy or sell batteries and antennas
	 */
	void drawShopInterface()
	{
		//draw on the active canvas
		gameManager.h = gameManager.gg[gameManager.currentActiveCanvas];
		
		// Shop screen for battery and antenna units: Left and Right pick the item, Up and Down
		// toggle between buy and sell, OK or S2 trades one unit and S1 leaves. Drawing goes
		// straight to the buffer gg[currentActiveCanvas].
		boolean exit = false;
		
		// Left x of the buy/sell marker under the battery, index 0, and the antenna, index 1.
		int[] x = {45, 107};
		int y = 110;
		
		int batteryOrField = 0;
		// 0 for buy and 1 for sell; it picks the left or right half of bob 45 under a half-width
		// clip.
		int buyOrSell = 0;
		
		int currentBlink = 0;
		long blinkDelayLong = 3000;
		long blinkDelayShort = 100;
		long lastBlink = 0;
		
		// Keeps fieldDecrease equal to initFieldDecrease, as buyAntenna and sellAntenna
		// also do after each change.
		fieldDecrease = gameManager.initFieldDecrease;
		
		while (!exit)
		{
			gameManager.checkPause();
			
            gameManager.ClearIMC();
            
			drawBackground();
			
			gameManager.h.setClip(0,0,gameManager.getWidth(),gameManager.getHeight());
			
			//batteria e antenna
			int blueBoxX2D = gameManager.getWidth()/2 - 17 - gameManager.BobW(43);
			// Both images are centred in the screen height minus 20; the item image ends 17 pixels
			// left of the middle and the phone icon starts 30 pixels right of it.
			int blueBoxY2D = (gameManager.getHeight()-20 - gameManager.BobH(43))/2;
			gameManager.PutBob(43,blueBoxX2D,blueBoxY2D, gameManager.anchor );
			
			//phone icon
			blueBoxX2D = gameManager.getWidth()/2 + 30;
			blueBoxY2D = (gameManager.getHeight()-20 - gameManager.BobH(19))/2;
			gameManager.PutBob(19,blueBoxX2D,blueBoxY2D, gameManager.anchor );
			
			gameManager.drawBatteryAndField(gameManager.h,false,true);
			
			gameManager.h.setClip(x[batteryOrField],y,gameManager.BobW(45)/2,gameManager.BobH(45));
			gameManager.PutBob(
					45,
					x[batteryOrField]-buyOrSell*gameManager.BobW(45)/2,
					y, gameManager.anchor );
			
			gameManager.h.setClip(0,0,gameManager.getWidth(),gameManager.getHeight());
			gameManager.GText(gameManager.h,gameManager.getWidth()-55,gameManager.getHeight()-gameManager.Bob[2].getHeight()-2,menuTexts[8],0xFFFFFFFF,1,false);
			gameManager.GText(gameManager.h,5,gameManager.getHeight()-gameManager.Bob[2].getHeight()-2,menuTexts[7],0xFFFFFFFF,1,false);
			
			gameManager.UpdateIMC();
			gameManager.Sync(100);
			
			if ((currentBlink == 0 && (System.currentTimeMillis() - lastBlink > blinkDelayLong)) ||
			(currentBlink > 0 && (System.currentTimeMillis() - lastBlink > blinkDelayShort)))
			{
				currentBlink = ++currentBlink%4;
				lastBlink = System.currentTimeMillis();
			}
			
			if ( gameManager.KeyState(gameManager.keyLf) )
			{	
				 gameManager.ResetKeys();
					batteryOrField = 0;
			}
			else if ( gameManager.KeyState(gameManager.keyRg) )
			{	
				 gameManager.ResetKeys();
					batteryOrField = 1;
			}
			else if ( gameManager.KeyState(gameManager.keyUp) )
			{	
				 gameManager.ResetKeys();
				buyOrSell = (buyOrSell + 1) % 2;
			}
			else if ( gameManager.KeyState(gameManager.keyDw) )
			{	
				 gameManager.ResetKeys();
				// (b+3)%2 equals (b+1)%2, so Down toggles just as Up does.
				buyOrSell = (buyOrSell + 3)% 2;
			}
			else if ( gameManager.KeyState(gameManager.keyS1) )
			{	
				 gameManager.ResetKeys();
				exit = true;
			}
			else if ( gameManager.KeyState(gameManager.keyS2) || gameManager.KeyState(gameManager.keyOk))
			{	
				 gameManager.ResetKeys();
				if (buyOrSell == 0)
				{
					if (batteryOrField==0)
						buyBattery();
					else
						buyAntenna();
				}
				else
				{
					if (batteryOrField==0)
						sellBattery();
					else
						sellAntenna();
				}
			}
		}
	}
	
	/**
	 * Lowers initFieldDecrease by one for antennaUnitPrice; nothing happens at 0 or when money is
	 * short, and fieldDecrease is copied afterwards so both stay equal.
	 */
	private void buyAntenna()
	{
		if (gameManager.initFieldDecrease==0)
			return;
		
		if (gameManager.money < antennaUnitPrice)
			return;
		
		gameManager.money -= antennaUnitPrice;
		gameManager.initFieldDecrease --;
		fieldDecrease = gameManager.initFieldDecrease;
	}
	
	/**
	 * Raises initFieldDecrease by one and refunds the price, stopping at 5.
	 */
	private void sellAntenna()
	{
		if (gameManager.initFieldDecrease==5)
			return;
		
		gameManager.money += antennaUnitPrice;
		gameManager.initFieldDecrease ++;
		fieldDecrease = gameManager.initFieldDecrease;
	}
	
	/**
	 * Example: with money 25 and batteryDecrease 3 a purchase leaves money 15 and decrease 2; at
	 * 0, or with less money than batteryUnitPrice, nothing changes.
	 */
	private void buyBattery()
	{
		if (batteryDecrease == 0)
			return;
		
		if (gameManager.money < batteryUnitPrice)
			return;
		
		gameManager.money -= batteryUnitPrice;
		batteryDecrease --;
	}
	
	/**
	 * Selling refunds the price and raises batteryDecrease, stopping at 5.
	 */
	private void sellBattery()
	{
		if (batteryDecrease == 5)
			return;
		
		gameManager.money += batteryUnitPrice;
		batteryDecrease ++;
	}
	
	/**
	 * draw the CALL interface
	 */
	void drawCallInterface()
	{		
		// Dial screen: numbers mode, with the same drawing and length limit as the SMS editor. OK
		// or S2 connects only when the typed number belongs to a speaker, and an unknown number
		// leaves the screen open. drawGameMenu checks money before entering, and the cost is
		// charged here without a second check.
		gameManager.writingMode = GameManager.WRITING_NUMBERS;
		
		gameManager.currentVirtualText = "";
		boolean outOfMaxSMSLength = false;
		
		boolean exit = false;
		while (!exit)
		{
			gameManager.checkPause();
			
            gameManager.ClearIMC();
            
			drawBackground();
			
			gameManager.h.setClip(0,0,gameManager.getWidth(),gameManager.getHeight());
			gameManager.GText(gameManager.h,gameManager.getWidth()/2,50,menuTexts[17],0x00000000,1,false);
			
			gameManager.h.setColor(0x7E854E);
			gameManager.h.drawString(menuTexts[15],40,160,gameManager.anchor);
			
			int frameLeft = (gameManager.getWidth() - gameManager.Bob[17].getWidth())/2;
			gameManager.PutBob(17,frameLeft,80, 20 );
			
			//lower right corner
            gameManager.GText(gameManager.h,gameManager.getWidth()-30,gameManager.getHeight()-gameManager.Bob[2].getHeight()-2,menuTexts[19],0xFFFFFFFF,1,false);
            //lower left corner
            gameManager.GText(gameManager.h,5,gameManager.getHeight()-gameManager.Bob[2].getHeight()-2,menuTexts[7],0xFFFFFFFF,1,false);
            
            //number writing
            int width = gameManager.GText(gameManager.h,gameManager.getWidth()/2,105,gameManager.currentVirtualText,0x0000,1,true);
            
            if (width>=(gameManager.Bob[17].getWidth() - 30))
            	outOfMaxSMSLength = true;
            else
            	outOfMaxSMSLength = false;
			
			gameManager.UpdateIMC();
			gameManager.Sync(100);
			if ( gameManager.KeyState(gameManager.keyS1) )
			{	
				 gameManager.ResetKeys();
				exit = true;
			}
			else if ( gameManager.KeyState(gameManager.keyS2) || gameManager.KeyState(gameManager.keyOk))
			{	
				 gameManager.ResetKeys();
				
				//call option
				String nome = getSpeakerName(gameManager.currentVirtualText);
				
				if (nome.length()>0)
				{
					String[][] speech = getAnswer(nome);
					
					gameManager.money -= callUnitCost;
					
					drawInGameCall(false,speech,false);
					
					// A number answered by umeboshi is stored in the phone book under roy's name.
					if (nome.compareTo("umeboshi")==0)
						nome = "roy";
					addToNames(nome,gameManager.currentVirtualText);
					exit = true;
				}
			}
			
			int key;
            if ( (key = gameManager.ReadNonBlockingKey()) != -4500 )
            {
            	//when the line is full only the star key is accepted
            	if (!outOfMaxSMSLength || key == Canvas.KEY_STAR)
           			gameManager.readVirtualCellKeys(key);
            }
		}
	}
	
	private String getSpeakerName(String number)
	{
		// Looks the number up among the first numSpeakers rows and returns that speaker's name, or
		// an empty string when none matches.
		String resu = "";
		
		boolean trovato = false;
		for (int i=0; !trovato && i<numSpeakers; i++)
			if (speakersDatabase[i][1].compareTo(number)==0)
			{
				trovato = true;
				resu = speakersDatabase[i][0];
			}
		
		// Roy's number reaches umeboshi instead whenever the current time in milliseconds is even,
		// about half of the calls.
		if (resu.compareTo("roy")==0 && System.currentTimeMillis()%2==0)
			resu = "umeboshi";
		
		// This number gives umeboshi only while gameManager.midoriFlied is set, and it marks the call so
		// getAnswer opens the gates.
		if (!trovato && number.compareTo("7139854")==0 && gameManager.midoriFlied)
		{
			resu = "umeboshi";
			
			gameManager.specialUmeboshiNumberCalled = true;
		}
		
		return resu;
	}
	
	private void drawInGameCallMask(Graphics g)
	{
		// The panel fills the bottom inGameCallHeightOffset pixels: a dark line, a 3-pixel band, a
		// lighter line, then a 63-pixel fill. At the full height of 68 on a 220-high screen it
		// starts at y 152, above the text lines drawCallText puts at 158 and 178.
		g.setClip(0,gameManager.getHeight()-inGameCallHeightOffset,gameManager.getWidth(),inGameCallHeightOffset);
		
		g.setColor(0x8A1024);
		g.drawLine(0,gameManager.getHeight()-inGameCallHeightOffset+1,gameManager.getWidth(),gameManager.getHeight()-inGameCallHeightOffset+1);
		g.setColor(0xD05988);
		g.fillRect(0,gameManager.getHeight()-inGameCallHeightOffset+2,gameManager.getWidth(),3);
		g.setColor(0xE07AA2);
		g.drawLine(0,gameManager.getHeight()-inGameCallHeightOffset+5,gameManager.getWidth(),gameManager.getHeight()-inGameCallHeightOffset+5);
		g.setColor(0xF18EB5);
		g.fillRect(0,gameManager.getHeight()-inGameCallHeightOffset+6,gameManager.getWidth(),63);
	}
	
	/**
	 * routine drawing speakers balloons in the case of a call
	 * to a speaker
	 * 
	 * @param cinemaScope
	 *  true when cinema scope is wanted
	 *  
	 * @param text
	 *  text to convey
	 */
	void drawInGameCall(boolean cinemaScope,String[][] text,boolean gameSwitchingCanvas)
	{
		// With gameSwitchingCanvas the drawing target moves to the other of the two buffers gg[0]
		// and gg[1], which becomes the active canvas.
		if (gameSwitchingCanvas)
		{
			int newCanvas = (gameManager.currentActiveCanvas+1)%2;
			
			//new active canvas image shown
			gameManager.h = gameManager.gg[newCanvas];
			gameManager.currentActiveCanvas = newCanvas;
		}
		
		//getting caller speaker text
		currentSpeaker = text[0][0];
		
		//first text set, first line after the speaker name
		int textSetIndex = 0;
		// textIndex starts at 1 because element 0 of each set is the speaker's name; lines are
		// shown two at a time.
		int textIndex = 1;
		
		//init time checker
		long lastTextChange = 0;
		long textChangeDelay = 2000;
		
		boolean textNeedsUpdate = false;
		boolean textShown = false;
		boolean dialogMaskLifted = false;
		boolean speakerDialogFinished = false;
		
		// The panel starts closed on every call.
		inGameCallHeightOffset = 0;
		
		boolean exit = false;
		
		// Face slot for the speaker; midori and thief, like unknown names, get -1 and no face, and
		// yuki is drawn from slot 32 on the left instead.
		int speakerFaceBobIndex = -1;
		
		if (currentSpeaker.compareTo("rem")==0)
			speakerFaceBobIndex = 23;
		else if (currentSpeaker.compareTo("buta")==0)
			speakerFaceBobIndex = 24;
		else if (currentSpeaker.compareTo("umeboshi")==0)
			speakerFaceBobIndex = 26;
		else if (currentSpeaker.compareTo("roy")==0)
			speakerFaceBobIndex = 28;
		else if (currentSpeaker.compareTo("midori")==0 || currentSpeaker.compareTo("thief")==0) {}
		else if (currentSpeaker.compareTo("kenklark")==0)
			speakerFaceBobIndex = 62;
		else
			speakerFaceBobIndex = -1;
		
		while (!exit)
		{
			gameManager.checkPause();
			
			gameManager.drawing = true;
			
			// Only umeboshi and roy are remapped each frame; for any other later speaker the slot
			// chosen for the first speaker stays.
			if (currentSpeaker.compareTo("umeboshi")==0)
				speakerFaceBobIndex = 26;
			else if (currentSpeaker.compareTo("roy")==0)
				speakerFaceBobIndex = 28;
			
            gameManager.ClearIMC();
			
			//copy the fix game screen
			if (cinemaScope)
				gameManager.copyFreezeOfTheGame(0,31,gameManager.getWidth(),gameManager.getHeight()-62,false);
			else
				gameManager.copyFreezeOfTheGame(0,0,gameManager.getWidth(),gameManager.getHeight(),true);
			
			// The panel rises until raiseCallMask reports it full; on that first full frame the
			// text appears and its 2000 ms timer starts.
			boolean oldDialogMaskLifted = dialogMaskLifted;
			
			if (!speakerDialogFinished)
				dialogMaskLifted = raiseCallMask();
			
			if (!oldDialogMaskLifted && dialogMaskLifted)
			{
				textShown = true;
				textNeedsUpdate = true;
				lastTextChange = System.currentTimeMillis();
			}
			
			// After the last set the panel lowers, and the loop ends once lowerCallMask reports
			// the face below the screen.
			if (speakerDialogFinished)
			{
				exit = lowerCallMask();
			}
			
			// Faces are drawn just above the panel top, so they rise and fall with it; Yuki
			// appears at the left edge, other speakers at the right.
			if (currentSpeaker.compareTo("yuki")==0)
			{
				gameManager.PutBob(
						32,
						0,
						gameManager.getHeight()-inGameCallHeightOffset-gameManager.BobH(32)+1,
						20
						);
			}
			else if (speakerFaceBobIndex!=-1)
			{
				gameManager.PutBob(
					speakerFaceBobIndex,
					gameManager.getWidth()-gameManager.BobW(speakerFaceBobIndex),
					gameManager.getHeight()-inGameCallHeightOffset-gameManager.BobH(speakerFaceBobIndex)+1,
					20
					);
			}
			
			drawInGameCallMask(gameManager.h);
			
			if (textShown)
			{
				String textUp = text[textSetIndex][textIndex];
				
				String textDown = "";
				
				//dont read out of textSet[i] limits
				if (textIndex+1<text[textSetIndex].length)
					textDown = text[textSetIndex][textIndex+1];
				
				drawCallText(textUp,textDown);
			}
			
			gameManager.UpdateIMC();
			
			//update the arrays that manage who speaks
			if (textNeedsUpdate)
			{
				if (System.currentTimeMillis()-lastTextChange > textChangeDelay)
				{
					textIndex += 2;
					lastTextChange = System.currentTimeMillis();
				}
				else if ( gameManager.KeyState(gameManager.keyOk) || gameManager.KeyState(Canvas.KEY_NUM5) )
				{	
					 gameManager.ResetKeys();
					textIndex += 2;
					lastTextChange = System.currentTimeMillis();
				}
				
				if (textIndex>=text[textSetIndex].length)
				{
					textSetIndex++;
					textIndex=1;
					
					if (textSetIndex<text.length)
						currentSpeaker = text[textSetIndex][0];
				}
				
				// Past the last set the text stops and speakerDialogFinished starts the lowering.
				if (textSetIndex == text.length)
				{
					textShown = false;
					textNeedsUpdate = false;
					speakerDialogFinished = true;
				}
			}
		}
		
		// Redraws the game view once the call is over.
		gameManager.drawAll(false);
	}
	
	private void drawCallText(String textUp,String textDown)
	{
		Font f = gameManager.h.getFont();
		gameManager.h.setFont(Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_BOLD,Font.SIZE_MEDIUM));
		
		gameManager.h.setColor(0x000000);
		// Two lines at fixed y 158 and 178, left-aligned at x 5, in bold medium font; the caller's
		// font is restored afterwards.
		gameManager.h.drawString(textUp,5,158,20);
		gameManager.h.drawString(textDown,5,178,20);
		
		gameManager.h.setFont(f);
	}
	
	private boolean raiseCallMask()
	{
		// Returns false while growing by 4 and true once the height reaches 68: from 0 that takes
		// 17 growing calls, and the 18th reports full.
		if (inGameCallHeightOffset<68)
		{
			inGameCallHeightOffset+=4;
			return false;
		}
		else
			return true;
	}
	
	private boolean lowerCallMask()
	{
		// Keeps shrinking past zero while the height is at least 1 minus BobH(32). Yuki's top is
		// at screen height minus height minus BobH(32) plus 1, so when this stops her image is
		// wholly below the bottom edge. From 68 with BobH(32) at 100 it stops at -100 after 42
		// steps.
		if (inGameCallHeightOffset>=-gameManager.BobH(32)+1)
		{
			inGameCallHeightOffset-=4;
			return false;
		}
		else
			return true;
	}
	
	public void startGame()
	{
		// Level 0 setup for a new game: enemies and level state, then the in-game prologue, then
		// the level routine; toMainMenu is cleared once that routine returns.
		gameManager.loadEnemies(0);
		gameManager.initGame(0,false);
		
		gameManager.gameMode = GameManager.playingMode;
		gameManager.gameOver = false;
		gameManager.drawMessageOverScreen = false;
		
		gameManager.inGamePrologue();
		gameManager.playWood(false);
		
		gameManager.toMainMenu = false;
	}
	
	void drawBackground()
	{
    	// A 4 by 5 grid of 44 by 52 tiles covers 176 by 260 pixels, enough for the 176 by 220
    	// screen; the battery and field gauges go on top.
    	for (int i=0; i<4; i++)
    		for (int j=0; j<5; j++)
				gameManager.PutBob( 1 , i*44, j*52, 20);
    	
    	gameManager.drawBatteryAndField(gameManager.h,false,false);
	}
	
	public void pauseApp() 
	{
		// Called by the platform: the game's pause state is set first, then the MIDlet reports
		// itself paused.
		gameManager.activatePause();
		notifyPaused();
	}
	
	void updatePause()
	{
		// Shows the pause screen, then polls every 100 ms until the star key is down, resets the
		// keys and restores the game mode saved before the pause.
		gameManager.repaint();
		gameManager.serviceRepaints();
		
		//wait for the star key
		boolean exit = false;
		while (!exit)
		{
			try
			{
				gameThread.sleep(100);
			}catch(InterruptedException e){}
			
			exit = gameManager.KeyState(Canvas.KEY_STAR);
		}
		
		 gameManager.ResetKeys();
		
		gameManager.gameMode = gameManager.prevGameMode;
	}
	
	public void destroyApp(boolean unconditional)
	{
		// Ends the MIDlet whatever unconditional says.
		notifyDestroyed();
	}

	public static void quitApp()
	{
	}
	
	public void exitApp()
	{
		notifyDestroyed();
	}
	
	/**
	 * Tables of the registered image pack, type 0: for each entry its name without trailing
	 * spaces, its byte offset from the start of the pack and its length.
	 */
	String image_file;
	String[] image_file_names;
	int[] image_file_len;
	int[] image_file_start;
	
	/**
	 * Same tables for the text pack, type 1.
	 */
	String text_file;
	String[] text_file_names;
	int[] text_file_len, text_file_start;
	
	/**
	 * Registers a packed resource file whose header is a table of 40-byte entries, each a 32-byte
	 * space-padded name followed by two ints, start and length. The file is opened twice: first to
	 * read the int at byte 32, the first entry's start; as data begins right after the table, that
	 * start divided by 40 is the entry count, so 12 entries give a first start of 480. The whole
	 * table is then read from byte 0. Errors print a message and may leave the tables partly
	 * filled.
	 */
	public void SetResourceFile( String fileName, int type )
	{
		byte[] text = new byte[32];
		DataInputStream data_inp;
		int num_images;
		int i, len,j, olen;
		int s;
		if( type == 0 )
		{
			image_file        = fileName;
			data_inp          = new DataInputStream( getClass().getResourceAsStream( image_file ) );
			if (data_inp == null) return;
			
			// Skip the Tag
			try
			{
				data_inp.skip( 32 );
				num_images        = data_inp.readInt() / 40;
				// Close the file and reopen it
				data_inp.close();
				
				image_file_names  = new String [ num_images ];
				image_file_start  = new int [ num_images ];
				image_file_len    = new int [ num_images ];
				
				data_inp   = new DataInputStream(
						getClass().getResourceAsStream( image_file ) );
				for( i = 0; i < num_images; i++ )
				{
					len = 32; s = 0;
					// read may return fewer bytes than asked; the loop keeps reading into the rest
					// of the 32-byte buffer until one call returns exactly what was still missing.
					while ( (olen=data_inp.read( text, s, len )) != len )
					{
						len -= olen; s += olen;
					}
					//strip the trailing spaces of the name
					j=32;
					// Scans back from the end while bytes are spaces, leaving j at the first
					// trailing space; the first other byte ends the scan. A 5-letter name padded
					// with 27 spaces gives j = 5.
					for (s=text.length-1; s>=0; s--) 
						if (text[s] == ' ') j=s; else s=-1;
					
					image_file_names[ i ] = new String( text, 0, j );
					image_file_start[ i ] = data_inp.readInt();
					image_file_len[ i ]   = data_inp.readInt();
				}
				
				data_inp.close();
			}
			catch( Exception E )
			{
				try
				{
					System.out.println("Error resource file!");
					data_inp.close();
				}
				catch( Exception E2 ) {}
			}
		}
		else if( type == 1 )
		{
			text_file                = fileName;
			data_inp                 = new DataInputStream( getClass().getResourceAsStream( text_file ) );
			if (data_inp == null) return;
			try
			{
				data_inp.skip( 32 );
				num_images           = data_inp.readInt() / 40;
				data_inp.close();
				
				text_file_names      = new String [ num_images ];
				text_file_start      = new int [ num_images ];
				text_file_len        = new int [ num_images ];
				data_inp             = new DataInputStream(
						getClass().getResourceAsStream( text_file ) );
				
				for( i = 0; i < num_images; i++ )
				{
					len = 32; s = 0;
					while ( (olen=data_inp.read( text, s, len )) != len )
					{
						len -= olen; s += olen;
					}
					//strip the trailing spaces of the name
					j=32;
					for (s=text.length-1; s>=0; s--) 
						if (text[s] == ' ') j=s; else s=-1;
					text_file_names[ i ] = new String( text, 0, j );
					text_file_start[ i ] = data_inp.readInt();
					text_file_len[ i ]   = data_inp.readInt();
				}
				data_inp.close();
			}
			catch( Exception E ) 
			{
				try
				{
					System.out.println("Error resource file!");
					data_inp.close();
				}
				catch( Exception E2 ) {}
			}
		}
	}
	
	Class resourceClass = this.getClass();
	
	/**
	 * Returns the bytes of a named entry from the image pack, type 0, or the text pack, type 1, or
	 * null when no table entry has that name. The folder part is dropped first, so
	 * /res/testi/help.txt and help.txt find the same entry. The pack is opened anew, the entry's
	 * start skipped and its length read; after a read error the array is returned as far as it was
	 * filled.
	 */
	public byte [] ReadResource( String fileName, int type )
	{
		int idx        = -1;
		byte[] data    = null;
		int loop,len, offset=0;
		DataInputStream data_inp;
		
		// offset ends one past the last slash, so substring keeps only the file name.
		for (loop=0; loop<fileName.length(); loop++) 
			if (fileName.charAt(loop)=='/') offset=loop+1;
		fileName = fileName.substring(offset);
		
		if( type == 0 )
		{
			// The loop does not stop at a match, so if two entries share a name the last one is
			// used.
			for( loop = 0; loop < image_file_names.length; loop++ )
				if( image_file_names[ loop ]   .equals( fileName )  ) idx = loop;
			if(   idx < 0 ) return data;
			data       = new byte[ image_file_len[ idx ] ];
			
			InputStream res = null;
			try
			{
				res = resourceClass.getResourceAsStream(image_file);
			}
			catch (Exception ec)
			{
				System.out.println(""+ec.getMessage());
			}
			
			data_inp = new DataInputStream(res);
			
			len = 0; offset = data.length;
			try
			{
				data_inp.skip( image_file_start[ idx ] );
				
				// Here offset counts the bytes still missing and len the bytes already read; the
				// loop ends when one read returns exactly the missing count.
				while ( (loop = data_inp.read( data, len, offset )) != offset )
				{
					offset -= loop; len += loop;
				}
				
				data_inp.close();
				res.close();
				data_inp = null;
				res = null;
			}
			catch( Exception E )
			{
				try{data_inp.close();} catch( Exception E2 ) {}
			}
		}
		else if( type == 1 )
		{
			for( loop = 0; loop < text_file_names.length; loop++ )
				if( text_file_names[ loop ].equals( fileName )   ) idx = loop;
			if(   idx < 0 ) return data;
			
			data          = new byte[ text_file_len[ idx ] ];
			data_inp      = new DataInputStream(
					getClass().getResourceAsStream( text_file ) );
			len = 0; offset = data.length;
			
			try
			{
				data_inp.skip( text_file_start[ idx ] );
				while ( (loop = data_inp.read( data, len, offset )) != offset )
				{
					offset -= loop; len += loop;
				}
				data_inp.close();
			}
			catch( Exception E )
			{
				try{data_inp.close();} catch( Exception E2 ) {}
			}
		}
		return data;
	}
}
