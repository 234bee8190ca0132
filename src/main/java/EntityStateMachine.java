import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class EntityStateMachine extends BaseCanvas implements FrameTables {
	
	public static int SCREEN					= 2;
	public static int lastScreen 			= 2;
	public static int screenBeforePause 	= 2;
	
	public static Image bgImage;
	
	public static int lineHeight = 15;
    public static int charWidth;
    public static int fontHeight;
	
	public static int scoreBonus                = 0;
	public static int maxSpeed                  = 80;

	public static Sprite[][] spriteImages;
	public Sprite[]  fontRegular;
	public Sprite[] fontBold;
	
	/**
	 * One row per unit slot, 15 slots. Columns: 0 animation id; 1-2 position; 3 direction (-1
	 * none, 0 left, 1 right, 2 up, 3 down); 4 state; 5-6 speed; 7-8 proposed position; 9 last
	 * direction; 10 size (0 means free); 11 line offset; 12 surface (0 plain, 1 slippery, 2 slow);
	 * 13 tick counter; 14 fall speed; 15 fall growth; 16 type index into unitTypes; 17 value.
	 */
	public static	int[][] unitState = new int[15][18];

	/**
	 * One row per level: the best score and the player index that set it.
	 */
	public int[][] highScores   = new int[50][2];
	
	public int[] bestScores;
	/**
	 * Most seconds left on the level, per level.
	 */
	public int[] bestTimes;
	/**
	 * Per level: completion percent, stars, and 1 once completed.
	 */
	public byte[][] levelProgress;
	
	public byte[] pageData;

	private short[][] entries;
	public int mapSize                    = 1024;
	public int entryCount                 = 0;
	
	public static int currentLevel                 = 0;
	
	public static int[][] lineData;
	public static int lineCount                 = 0;
	
	public static int[][] boxData;
	public static int boxCount                    = 0;
	
	public static int[][] itemData;
	public static int itemCount                = 0;
	
	public static int[][] unitStarts;
	public static int unitStartCount            = 0;
	public static int waveIndex             = 0;
	
	public static int[][] hintZones;
	public static int hintZoneCount               = 0;
	
	public static int[][] waypoints;
	public static int waypointCount                  = 0;                
	
	/**
	 * Columns are in the order addEnemy takes them: layer, x, y, animation, color, drawKind, id
	 * (-1 once removed), link, colorSet. colorSet is 0 for none, 1 for a captive still waiting for
	 * a sprite set, and 10 + n once claimed.
	 */
	public static int[][] enemyRows;
	public static int enemyCount               = 0;

	public static int[] groupPartner;
	public static int groupCount;
			
	public static int[] captiveColors;
	public static int captiveCount;

	public static byte stars                     = 0;
	
	public static int killCount              	 = 0;
	public static int totalValue          = 0;
	public static int completionPercent                = 0;
	
	public static boolean paused           = false;
	
	public static boolean goalReached;
	public static boolean introRunning          = true;
	public boolean dirty                = false;
	
	public static boolean levelStarted = false;
	
	public static boolean gameOver2               = false;
	public static boolean victory                 = false;
	
	public static boolean showHint                = false;
	public static boolean bonusRound              = false;

	public static boolean blinkState      = true;
	
	public static int idleFrame                  = 0;
	public static int idleFrameOffset            = 0;
	
	/**
	 * 0 for flat maps and 1 for slanted ones. It selects sprite sets, the key layout and whether
	 * moves are projected onto the slopes.
	 */
	public static int mapMode    = 0;

	public static int counterI               = 0;		
	public static int counterJ               = 0;
	public static int counterK               = 0;
	
	public static int levelTicks            = 0;
	public static int phase            = 0;	
	
	public int[] savedScores;
	
	public int pendingAction = 0;
	
	public static int eligibleCount                = 0;
	
	public static int eligibleIndex                      = 0;
	
	public static int hintPage               = -1;
	
	public int touchX = 0;
	public int touchY = 0;
	
	public static boolean hintOpen = false;
	public static boolean dying = false;
	public static boolean hideOverlay = false;
	
	public static int[] eligibleUnits = new int[15];
	
	/**
	 * Saved with the progress record; resetHintsSeen restores this same pattern.
	 */
	public static int[] hintsSeen = {0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0};
	
	public Sprite2[][] spriteGrid;
	
	public FrameSet[] animations; 
	public FrameSet softKeyIcons; 
	
	public Menu music;
	
	public GameState gameState;
	
	public static boolean catalogEnabled      = false;
	public static boolean hasSupport               = false;
	
	public String catalogUrl = "";
	
	public static boolean newBest             = false;
	
	public int pointerX = 0;
	public int pointerY = 0;
	public int frameTick                      = 0;
	
	public int frameTime 	= 0;
	
	public short touchAction;
	
	public static int musicTrack = 0;

	public int[] unitTypes;
	public static int lineAnchor = 20;
	public static int lineX = 10;

	public static int lineSpacing = 15;
	
	private Random random;
	
	public Camera  camera;

	public byte[][] stageData;
	
	public static int cellBoxX = 0;
	public static int cellBoxY = 0;
	public static int cellBoxH = 0;
	public static int cellBoxW = 0;
	
	public static int[][] anchorPoints;
	public static int speedStepX = 0;
	public static int speedStepY = 0;
	
	public static boolean levelOver = false;
	
	public static boolean levelPassed = false;
	
	public int softKeySet = -1;
	
	public String titleText = "";
	public String messageText = "";
	
	public boolean commandActive = false;
	
	public int leftSoftIcon = -1;
	public int rightSoftIcon = -1;

	public int panelHeight = 240;
	public int panelOffset               = 0;        
	
	public static int sessionTime = 0;
	
	public static int sessionCount = 0;
	
	public static int timerMillis = 0;

	public static int elapsedSeconds = 0;
	public static int secondsLeft = 0;

	public boolean hasLanded = false;
	public boolean playStarted = false;

	public boolean unitFinished = false;

	public Graphics graphics;
	
	public int scrollOffset 				= 0;
	
	public static int activeUnit = 0;	
	
	public static int zoomLevel = 1;
	
	public static int cameraX = 0;
	public static int cameraY = 0;
	public static int lastX = 0;
	public static int lastY = 0;
	public static boolean dragging = false;
	
	public static boolean cameraLocked = false;
	public static int dragStart = -1;
	public static int cameraZoom = 0;
	public static int dragMode = 1;

	public int waypointIndex = 0;
	
	public int pathDirection;
	public int pathX;
	public int pathY;
	public int pathFromX;
	public int pathFromY;
	public int pathToX;
	public int pathToY;
	
	public static int bonusTimer = 0;
	public static int bonusValue = 0;
	public static int comboTimer = 0;
	public static int shakeTimer = 0;
	public static int shakeX = 0;
	public static int shakeY = 0;
	public static int flashTimer = 0;
	public static int flashColor = 0;
	public static int messageTimer = 0;
	public static int highlightIndex = -1;
	public static int slopeA = 0;
	public static int slopeB = 0;
	public static int dashCooldown = 0;
	public static int speedCapX = 0;
	public static int speedCapY = 0;
	
	public int tileImageId;
	public byte[] tileAttributes;
	
	public static int mapColumns;
	public static int mapRows;
	public static int tileWidth = 8;
	public static int tileHeight = 8;

   // Current slope segment: a corner point and the two ends of its sloped edge.
   public static int slopeOriginX;
   public static int slopeOriginY;
   public static int slopeStartX;
   public static int slopeStartY;
   public static int slopeEndX;
   public static int slopeEndY;

    static final int MAX_ENTITIES = 15;
    static final int FIELD_SIZE   = 18;
    static final int AXIS_ANGLE = 90;
    static final int PROBE_ANGLE_STEP = 30;
    static final int COORD_SCALE = 10000;
    static final int ANGLES_PER_HALF = 180;
    static final int ANGLES_PER_TURN = 360;

    /**
     * Codes passed to isKeyDown, not the direction values 0..3 kept in unitState column 3.
     */
    private final int gLeft  = 2;
    private final int gRight = 8;
    private final int gUp    = 6;
    private final int gDown  = 4;

	
	public EntityStateMachine(MIDlet midlet) {
		super(midlet);
	}
	
	public void openUrl(String url) {
		
	}
	
	public void initArrays() {
		
		random = new Random();

		GameState.profileNames = new String[]{" ", " ", " ", "???"};
		
		spriteImages    = new Sprite[12][];
		animations  = new FrameSet[12];
		spriteGrid      = new Sprite2[12][];
		
		entries    = new short[mapSize][6];
		
		anchorPoints        = new int[15][2];
		
		// Capacities are fixed: 70 boxes, 2 lines, 15 items, 7 unit starts, 40 hint zone rows, 15
		// waypoints and 50 enemies. Level data must stay within them.
		boxData          = new int[70][6];
		lineData      = new int[2][4];
		
		itemData      = new int[15][5];
		
		unitStarts    = new int[7][5];
		
		hintZones    = new int[40][6];
		waypoints      = new int[15][4];
		enemyRows  = new int[50][9];

		resetProgress();

	}
	
	public void handleEvent(int eventCode) {
		
		switch (eventCode) {
		case 0:
			
			// 70 ms per frame; updateTimer adds the same 70 to its clock on each frame.
			setFrameDelay(70);
			
			gameState = new GameState(this);
			music                        = new Menu(this);
			
			softKeyIcons = ResourceLoader.loadFrameSet(12290, 12288);	
			
			GameState.menuImage = ResourceLoader.getImage(5122);
			
			preloadSound(21504);
			
			// The catalog link needs both properties present.
			if ( (midlet.getAppProperty("URL_SUPPORT") != null) && (midlet.getAppProperty("UNITYGAMECATALOGURL") != null) ) 
			{
				catalogEnabled    = true;
				catalogUrl = midlet.getAppProperty("UNITYGAMECATALOGURL");
			}
			
			if ( midlet.getAppProperty("SUPPORT") != null ) 
				hasSupport = true;
			
			break;
		case 1:
			
			music.stopMusic();
			
			// Leaving the game screen goes to the in-game menu (41 in game mode 1, 11 otherwise),
			// keeping the scroll position in previousSelection.
			if ( SCREEN == 13 ) 
			{
				lastScreen = SCREEN;
				if ( GameState.gameMode == 1 )
					SCREEN = 41;
				else
					SCREEN = 11;

				GameState.previousSelection = GameState.scrollOffset;
				GameState.scrollOffset = 0;
				
				setSoftKeys(1);
				
			}
			
			resetInput(555);
			
			break;
		case 2:
		case 3:
		case 5:				
			break;
		case 4:
			
			if ( getPressedKey() != 176 ) 
			{
				// Only the first event records the screen, so a repeat while on 14 does not
				// overwrite it.
				if ( SCREEN != 14 )
				{
					screenBeforePause = SCREEN;
					music.stopMusic();
					SCREEN = 14;
				}
				
			} 
			else if ( getPressedKey() == 176 ) 
			{					
				// Returning to the game screen goes through the menu rather than straight back
				// into play.
				if ( screenBeforePause == 13 )
				{
					if ( GameState.gameMode == 1 )
						SCREEN = 41;
					else
						SCREEN = 11;				
					
					setSoftKeys(1);
					
				} 
				else 
				{
					SCREEN = screenBeforePause;
				}
				GameState.scrollOffset = 0;
			}
			
			break;
			
		}
		
		super.handleEvent(eventCode);
		
	}
	
	public void resetProgress() {
		// All per-level tables start zeroed for 50 levels.
		pageData   = new byte[50];
		levelProgress = new byte[50][3];
		bestScores      = new int[50];
		bestTimes      = new int[50];
		
		GameState.unlockedWorlds = 0;
		GameState.selectedWorld = 0;	
		GameState.selectedStage = 0;		
		
	}
	
	public void recordLevelResult() {

		// Nothing is stored unless the score beats this level's best. Completion, time and stars
		// are only raised together with a better score.
		if (bestScores[currentLevel] >= GameState.score) 
		{

		} 
		else 
		{
			
			if ( levelProgress[currentLevel][0] < completionPercent )
				levelProgress[currentLevel][0] = (byte)completionPercent;  

			// bestTimes keeps the most seconds left.
			if ( bestTimes[currentLevel] < secondsLeft )
				bestTimes[currentLevel] = secondsLeft;

			if ( levelProgress[currentLevel][1] < stars )
				levelProgress[currentLevel][1] = stars;

			if ( bestScores[currentLevel] < GameState.score )
				bestScores[currentLevel] = GameState.score;
			

			// The comparison is <=, so the level's table entry changes hands on a tie too.
			if ( highScores[currentLevel][0] <= bestScores[currentLevel] ) 
			{
				newBest = true;
				highScores[currentLevel][0] = bestScores[currentLevel];
				
				highScores[currentLevel][1] = GameState.playerIndex;
				
			}
			

			levelProgress[currentLevel][2] = 1;
			 
			int countComplete;
			
			// Levels go ten to a world; level 23 is world 2, rows 20..29.
			int world = (currentLevel / 10);
			countComplete = 0;

			for( int p = 0; p < 10; p++ )
				if( levelProgress[p + (10 * world)][2] == 1 )
					countComplete++;

			// eight completed levels of the current world unlock the next one
			if( ((countComplete == 8) && (world == GameState.unlockedWorlds)) )
				if( (GameState.unlockedWorlds < 4) ) {
					// Worlds run 0..4. Only completing the newest unlocked world unlocks the next
					// one, so replaying an older world unlocks nothing.
					GameState.unlockedWorlds++;
					gameState.worldUnlocked = true;
				}

			// Progress is stored under the player's index as the record id; the profile always
			// goes to record 4.
			syncProgress((byte) 1, GameState.playerIndex);
			syncProfile((byte) 1);
			
		}
	}
	
	// mode 0 loads the profile record, mode 1 stores it
	public boolean syncProfile(byte mode) {
		boolean ok = false;
		
		if ( mode == 0 ) 
		{
			// The field order must match the store branch below: four names, 50 rows of score and
			// player, playerIndex, tutorialShown.
			BaseCanvas.readBuffer = readRecord(4);
			BaseCanvas.readPos = 0;
			
			// Defaults are set first, so a missing record leaves them in place.
			GameState.profileNames = new String[]{" ", " ", " ", "???"}; 
      
			if ( BaseCanvas.readBuffer != null )
			{
			
				for( byte i = 0; i < GameState.profileNames.length; i++ )
					if( GameState.profileNames[i] == null ) 
						GameState.profileNames[i] = " ";

				for( byte i = 0; i < GameState.profileNames.length; i++ )
					GameState.profileNames[i] = BaseCanvas.readString();

				for( int index = 0; index < 50; index ++ ) 
				{
					for( int col = 0; col < 2; col++ )
						highScores[index][col] = BaseCanvas.readInt();

				}

				GameState.playerIndex  = BaseCanvas.readInt();   
				gameState.tutorialShown = BaseCanvas.readBoolean();
				
				// A load returns false whether or not a record was read; only a store reports what
				// writeRecord returned.
				return ok;
			
			}
			
		} else if ( mode == 1 ) 
		{

			 // The whole profile record must fit in these 512 bytes.
			 BaseCanvas.writeBuffer = new byte[512];
			 BaseCanvas.writePos = 0;
			 
			 for( byte i = 0; i < GameState.profileNames.length; i++ ) 
				 BaseCanvas.writeString( GameState.profileNames[i] );
			 
			 for( int index = 0; index < 50; index++ ) 
			 {
				 for( int col = 0; col < 2; col++ )
					 BaseCanvas.writeInt( highScores[index][col] );
			 }
			 
			 BaseCanvas.writeInt(GameState.playerIndex);
			 BaseCanvas.writeBoolean(gameState.tutorialShown);
			 
			 ok = writeRecord(4, BaseCanvas.writeBuffer);
			 
			 BaseCanvas.writeBuffer = null;
			 
			 return ok;
				 
		}		
		
		return ok;
		
	}
	
	// mode 0 loads the level progress record, mode 1 stores it
	public boolean syncProgress(byte mode, int recordId) {
		
		boolean ok = false;
		
		if ( mode == 0 ) 
		{
			// The field order must match the store branch: 50 rows of three progress bytes, 50
			// pairs of best score and time, hintsSeen, unlockedWorlds, sound, vibration, volume,
			// music. Changing it makes records stored earlier read wrongly.
			BaseCanvas.readBuffer = readRecord(recordId);
			BaseCanvas.readPos = 0;
			
			if ( BaseCanvas.readBuffer != null ) 
			{
				for( int index = 0; index < 50; index++ ) 
				{
					for( int col = 0; col < 3; col++ )
						levelProgress[index][col] = BaseCanvas.readByte();

				}
			
				for( int index = 0; index < 50; index++ ) 
				{
					bestScores[index]      = BaseCanvas.readInt();
					bestTimes[index]      = BaseCanvas.readInt();
				}
				
				for( int i = 0; i < hintsSeen.length; i++)
					hintsSeen[i]  = BaseCanvas.readInt();
				
				GameState.unlockedWorlds = BaseCanvas.readByte();   
				
				GameState.soundEnabled = BaseCanvas.readBoolean();   
				GameState.vibrationEnabled = BaseCanvas.readBoolean();   
				
				Menu.volume = BaseCanvas.readInt();
				GameState.musicEnabled = BaseCanvas.readBoolean();   
				
				// Like syncProfile, a load returns false.
				return ok;
				
			}
			
		} else if ( mode == 1 ) 
		{
			
			 BaseCanvas.writeBuffer = new byte[1024];
			 BaseCanvas.writePos = 0;
			
			 for( int index = 0; index < 50; index ++ ) 
			 {
				 for( int col = 0; col < 3; col++ )
					 BaseCanvas.writeByte( levelProgress[index][col]);
				 
			 }
			 
			 for( int index = 0; index < 50; index++ ) 
			 {
				 BaseCanvas.writeInt(bestScores[index]);
				 BaseCanvas.writeInt(bestTimes[index]);
			 }
			 			 
			 // hintsSeen is written with no count, so its length is part of the record format.
			 for( int i = 0; i < hintsSeen.length; i++)
				 BaseCanvas.writeInt(hintsSeen[i]);
			 
			 BaseCanvas.writeByte(GameState.unlockedWorlds);
			 
			 BaseCanvas.writeBoolean(GameState.soundEnabled);
			 BaseCanvas.writeBoolean(GameState.vibrationEnabled);
				 			 
			 BaseCanvas.writeInt(Menu.volume);
			 BaseCanvas.writeBoolean(GameState.musicEnabled);
			 
			 ok = writeRecord(recordId, BaseCanvas.writeBuffer); 
			 
			 BaseCanvas.writeBuffer = null;
			 
		     return ok;
			 
		}		

		return ok;
		
	}
	
	public void updateFrame() {
		
		frameTime = getFrameStep();
		
		updateKeys();
				
		switch (SCREEN) {

			case 12:
				
				clearSoftKeys();
				
				frameTick++;
				
				// loadStep runs on every tick with the tick number. Only ticks 1, 10, 20, 30, 40
				// and 58 do work, so the level is built across the loading screen and play starts
				// at 60.
				loadStep(frameTick);
				if (frameTick == 60)
				{
					gameState.onLoaded();
					
					music.playMusic(musicTrack);
					
					SCREEN = 13;
					frameTick = 0;
					
					GameState.scrollOffset = 0;
					
					setSoftKeys(0);
					
					resetInput(556);
				}
				
				break;

			case 13:
					
					// Restarts the level track whenever it has stopped.
					if ( !Menu.musicPlayer.isPlaying(musicTrack) )
					{
						music.playMusic(musicTrack);
					}
					
					if(levelOver) 
					{
						frameTick  = 0;
						
						music.stopMusic();
						
						// Game mode 1 never records a result; the other modes record it only on a
						// pass.
						if ( GameState.gameMode == 1 ) 
						{
							if (levelPassed) 
							{
								gameState.startBonus();
								
								clearSoftKeys();
								SCREEN = 22;

							} else {
								
								setSoftKeys(1);	
								SCREEN = 42;								
								GameState.scrollOffset = 0;
								
								resetInput(68);
								
							}
							
							gameState.onLevelEnd();
							
						} else 
						{
							if ( levelPassed ) 
							{
								gameState.startBonus();
								
								recordLevelResult();
								
								clearSoftKeys();
								SCREEN = 22;
								
							} else {
								
								SCREEN = 24;
								setSoftKeys(1);
								
							}
							
							GameState.scrollOffset = 0;
							
							gameState.onLevelEnd();
							
							resetInput(68);
							
						}
						
					}
					
					// Input is cleared once the screen has changed, unless a soft key is still
					// held.
					if (!isLeftSoftPressed() && !isRightSoftPressed() && SCREEN != 13) {

						resetInput(2);
					}
					
					break;
					
				case 39:
					
					clearSoftKeys();
					
					frameTick++;
					gameState.animateOutro(frameTick);
					// The outro lasts 30 ticks, then screen 16 follows.
					if (frameTick == 30)
					{
						setSoftKeys(2);
						SCREEN = 16;
						frameTick = 0;
						GameState.scrollOffset = 0;
						resetInput(556);
					}
					break; 
				
		}
		
	}
	
	public void loadIconFrames() {
		 
		// touchAction is 0..3 inclusive.
		touchAction = nextRandom(0, 3);
		
		// The frames load once and are kept across levels.
		if ( gameState.iconFrames == null ) {
			
			gameState.iconFrames = ResourceLoader.loadFrames(14337);
			gameState.iconSet = ResourceLoader.loadAnimation(14336);
			
			gameState.iconSet.setFrames(gameState.iconFrames);
		
		}
		
	 }	

	// loads the level in steps spread over the loading screen frames
	public void loadStep(int step) {
		
		// The steps depend on each other. startLevel at 10 reads the level that buildUnitTypeList
		// needs. The sprites at 20 need unitTypes and mapMode. setupMovement at 40 reads
		// animations[0], loaded at 30. buildUnitTable at 58 needs unitTypes.
		switch (step) 
		{
		
			case 1:

				gameState.reset();
				
				resetSession();
				
				break; 

			case 10:
				
				GameState.trailPoints = new int[10][75];
				
				startLevel();		
				loadIconFrames();
				
				buildUnitTypeList();
				
				break; 
				
			case 20:
								
				loadUnitSprites();
				loadCaptiveSprites();
				break; 
				
			case 30:
																
				buildGridSprites(); 		

				break; 
				
			case 40:
				
				setupMovement();
				gameState.initLayout();
				
				break; 
				
			case 58:
				
				buildUnitTable();
				
				// The track is the world number plus 2, so level 23 plays track 4.
				musicTrack = (currentLevel / 10) + 2;	
				music.loadMusic(musicTrack);
				
				break; 
				
		}
		
	}
	
	public void setupMovement() {
		
		// Any line object makes the map slanted. This overrides the mode setMapMode took from the
		// tile image. Unit sprites loaded in step 20 of loadStep were chosen with the earlier
		// value.
		if ( lineCount != 0 ) {
			
			mapMode = 1;

			speedCapX = 8;
			speedCapY = 4;
			speedStepX = 2;
			speedStepY = 1;
			
			for( int line = 0; line < lineCount; line++ ) {
				
				int[] bounds = new int[10];
				
				// Part 0 of the line's frame gives slopeA along its top-left to bottom-right
				// diagonal; part 1 gives slopeB along bottom-left to top-right. Example: a 32 by
				// 16 part gives 500 and -500. Parts must have a width. With several lines, the
				// last one's slopes remain.
				animations[0].collectParts(lineData[line][3], 0, bounds, 0);
				
				slopeA = computeSlope(lineData[line][0] - cameraX + bounds[0], lineData[line][1] - cameraY + bounds[1],
						  (lineData[line][0] - cameraX + bounds[0] + bounds[2]), lineData[line][1] - cameraY + bounds[1] + bounds[3]);
				
				animations[0].collectParts(lineData[line][3], 0, bounds, 1);
				
				slopeB = computeSlope(lineData[line][0] - cameraX + bounds[0], (lineData[line][1] - cameraY + bounds[1]) + bounds[3],
							  (lineData[line][0] - cameraX + bounds[0]) + bounds[2], lineData[line][1] - cameraY + bounds[1]);
				
			}
			
		} else {
			
			mapMode = 0;
		
			speedCapX = 8;
			speedCapY = 8;
			speedStepX = 1;
			speedStepY = 1;
			
			slopeB = 0;
			slopeA  = 0;		
			
		}
		
	}
	
	public void buildUnitTable() {
		
		for(int unit = 0; unit < MAX_ENTITIES; unit++)
		{
			
			// Slots below unitStartCount take the sorted starts, with value [17] starting equal to
			// the size. Each placed unit adds 1 to killCount.
			if(unit < unitStartCount) 
			{
				unitState[unit][0] = 135; 
				unitState[unit][1] = unitStarts[unit][0];
				unitState[unit][2] = unitStarts[unit][1];
				
				unitState[unit][3] = -1;
				
				unitState[unit][9] = unitState[unit][3];
				
				unitState[unit][4] = 0;
				unitState[unit][5] = 0;
				unitState[unit][6] = 0;
				
				unitState[unit][14] = 0;
				unitState[unit][15] = 0;

				unitState[unit][10] = unitStarts[unit][3];
				
				unitState[unit][12] = 0;
				
				unitState[unit][16] = getUnitTypeForClass(unitStarts[unit][2]);
				
				unitState[unit][17] = unitState[unit][10];
				
				killCount++;
			}
			else 
			{

				unitState[unit][10] = 0;
			
				// Free slots at the end take type indices 0, 1 and so on in order. With four
				// types, slots 11..14 get 0..3. Earlier free slots keep the type they had.
				if(unit >= (MAX_ENTITIES - unitTypes.length))
					unitState[unit][16] = unit - (MAX_ENTITIES - unitTypes.length);
				
			}
			
		}
		
	}
	
	public void resetSession() {
		
		activeUnit = 0;
		
		killCount = 0;
		
		completionPercent = 0;
		
		totalValue = 0;
		
		stars = 0;
		
		timerMillis = 0;
		
		elapsedSeconds = 0;
		
		secondsLeft = 0;
		
		levelTicks = 0;
		
		phase = 2;

		hideOverlay = false;
		newBest = false;
		
		dirty = false;

		cameraLocked = false;
		hintOpen = false;
		
		hasLanded = false;
		
		unitFinished = false;
		
		playStarted = false;
		
		dying = false;
		
		victory = false;
		gameOver2 = false;

		levelOver = false;
		
		levelStarted = false;
		goalReached = false;

		GameState.hitCount = 0; 
		 
		GameState.missCount = 0;
		GameState.bonusCount = 0;
		
		GameState.streakCount = 0;
		GameState.comboCount = 0;

		GameState.effectTimer = 0;
		
		GameState.effectFrame = 0;

		GameState.score = 0;
		
		GameState.activeEffect = null;

		GameState.effectVisible = false;
		
		GameState.displayedScore = 0;
		GameState.targetScore = 0;
		
	}
	
	public int getUnitTypeForClass(int unitClass) {
		
		// The last matching index wins; no match gives 0.
		int index = 0;
		
		for( int i = 0; i < unitTypes.length; i++ ) {
			if ( unitTypes[i] == unitClass )
				index = i;
		}
		return index;
	}
	
	public int mergedType(int type1, int type2) {
		
		// Type indices go to classes, through transitionTable, and back to an index. A combined
		// class missing from unitTypes gives type 0.
		int class1 = unitTypes[type1];
		int class2 = unitTypes[type2];

		return getUnitTypeForClass(FrameTables.transitionTable[class1][class2]);
		
	}
	
	// collects the base unit classes (1..3) of the level, the classes they combine into and the other classes
	public void buildUnitTypeList() {
		
		// baseClasses holds at most three distinct classes (1..3). otherClasses and extraTypes
		// have room for three each.
		int[] baseClasses = new int[7];

		int otherCount;
		
		int otherClasses[] = new int[3];
		
		
		int[] extraTypes = new int[3];

		int baseCount = 0;
		otherCount = 0;

		// Classes 1..3 are base classes and larger ones go to otherClasses; class 0 is skipped.
		for( int a = 0; a < unitStartCount; a++) {
			
			int found = 0;
			
			for( int b = 0; b < baseCount; b++) {
				if ( baseClasses[b] == unitStarts[a][2] )
					found = 1;
			}
			
			if( found == 0 && unitStarts[a][2] < 4 &&  unitStarts[a][2] > 0 ) {
				baseClasses[baseCount] = unitStarts[a][2];
				
				baseCount++;

			} else if( found == 0 && unitStarts[a][2] > 0  ) {
				int contains = 0;

				for( int b = 0; b < otherCount; b++) {
					if ( otherClasses[b] == unitStarts[a][2] )
						contains = 1;
				}
					
				if( contains == 0 ) {
						
					otherClasses[otherCount] = unitStarts[a][2];
					otherCount++;
				}

			}
			
		}
		
		for( int a = 0; a < enemyCount; a++) {
			
			int found = 0;
			
			for( int b = 0; b < baseCount; b++) {
				if ( baseClasses[b] == enemyRows[a][4] )
					found = 1;
			}
			
			if( found == 0 && enemyRows[a][4] < 4 &&  enemyRows[a][4] > 0 ) {
				baseClasses[baseCount] = enemyRows[a][4];
				
				baseCount++;

			} else if( found == 0 && enemyRows[a][4] > 0  ) {
				int contains = 0;

				for( int b = 0; b < otherCount; b++) {
					if ( otherClasses[b] == enemyRows[a][4] )
						contains = 1;
				}
					
				if( contains == 0 ) {
						
					otherClasses[otherCount] = enemyRows[a][4];
					otherCount++;
				}

			}
			
		}
		
		int extraCount = 0;
		
		// Every ordered pair of different base classes adds its combined class from
		// transitionTable, once.
		for( int a = 0; a < baseCount; a++) {
			
			for( int b = 0; b < baseCount; b++) {
				
				if ( a != b ) {
					
					int contains = 0;

					for( int c = 0; c < extraCount; c++) {
						if ( extraTypes[c] == FrameTables.transitionTable[baseClasses[a]][baseClasses[b]] )
								contains = 1;
							
					}
						
					if( contains == 0 ) {
						extraTypes[extraCount] = FrameTables.transitionTable[baseClasses[a]][baseClasses[b]];
						extraCount++;
					}
					
				}
				
			}
			
		}
		
		for( int i = 0; i < otherCount; i++) {
			
			int contains = 0;

			for( int c = 0; c < extraCount; c++) {
				if ( extraTypes[c] == otherClasses[i] )
						contains = 1;
					
			}
			
			if( contains == 0 ) {
				extraTypes[extraCount] = otherClasses[i];
				extraCount++;
			}
						
		}

		// Layout: [0, base classes..., combined and other classes...]. Index 0 holds no class.
		// getUnitTypeForClass returns 0 for a class it cannot find, so type 0 is also the
		// fallback.
		unitTypes     = new int[baseCount + extraCount + 1];
		
		for( int i = 1; i <= baseCount; i++ )
			unitTypes[i] = baseClasses[i - 1];

		for( int i = 0; i < extraCount; i++ ) {
			unitTypes[i + baseCount + 1] = extraTypes[i];
		}
		
	}
	
	public void setMapMode(int imageId) {
		
		if ( imageId == 6145 )
			mapMode = 0;
		else
			mapMode = 1;
		
	}
	
	public void updateCompletion() { 
		
		int remainingValue = 0;
		
		for( int unit = 0; unit < MAX_ENTITIES; unit++ ) {
			
			// Units in states 2, 3, 13 and 14 no longer count as remaining.
			if( unitState[unit][10] > 0 && unitState[unit][4] != 13 && unitState[unit][4] != 14 && unitState[unit][4] != 2 && unitState[unit][4] != 3) {
				remainingValue += unitState[unit][17];
			}
			
		}

		// totalValue must be above 0, which needs at least one unit start with a size. Example:
		// values 100 and 60, with only the 60 still left, give 100 * 60 / 160 = 37.
		completionPercent = (100 * remainingValue) / (totalValue);
		
	}

	public void loadUnitSprites() {
		
		int spriteRes;
		int frameSetRes;
		int startAnim;
		
		if( mapMode == 1 ) {

			spriteRes = 19457;
			frameSetRes = 19456;
			// The intro start animation is one id above the plain one.
			if ( introRunning )
				startAnim = 100;
			else
				startAnim = 99;
		} else {
			
			spriteRes = 7169;
			frameSetRes = 7168;
			if ( introRunning )
				startAnim = 136;
			else
				startAnim = 135;
			
		}
		
		// These arrays are recreated here, so this must run before loadCaptiveSprites and
		// buildGridSprites fill their slots. Slot 0 holds the shared object set, slot 1 + type
		// each unit type, and slot 9 + n each captive colour, all within 12 slots.
		spriteImages    = new Sprite[12][];
		animations  = new FrameSet[12];
		spriteGrid      = new Sprite2[12][];

		// Every type gets the same frames recoloured through its class palette, plus one sprite
		// per unit slot, so any slot can show any type.
		for( int type = 0; type < unitTypes.length; type++ ) {
		
				spriteImages    [1 + type] = ResourceLoader.loadSprites(spriteRes, ResourceLoader.loadPalette(FrameTables.unitPaletteIds[unitTypes[type]]));
		
				animations  [1 + type] = ResourceLoader.loadAnimation(frameSetRes);
				
				animations  [1 + type].setFrames(spriteImages[1 + type]);
				
				spriteGrid      [1 + type] = new Sprite2[MAX_ENTITIES];

				 for ( int unit = 0; unit < MAX_ENTITIES; unit++ ) {
					 	
					 	spriteGrid      [1 + type][unit] = new Sprite2();
					 	spriteGrid      [1 + type][unit].setFrameSet(animations[1 + type]);
					 	
					 	spriteGrid      [1 + type][unit].setAnimation(startAnim);
					 
				 }
			
		}
		
		ResourceLoader.releaseCache();
		
		// totalValue accumulates here after resetSession cleared it; updateCompletion divides by
		// it.
		for ( int a = 0; a < unitStartCount; a++ ) {
			totalValue = totalValue + unitStarts[a][3];
		}
		
	}

	public void loadCaptiveSprites() {

		// Enemy rows with colour set 1 are claimed by the first captive colour that matches. Their
		// [8] becomes 10 + n, and paintEnemies draws them from slot [8] - 1 = 9 + n. A later
		// captive of the same colour finds them already claimed. Only rows with animation 0 get a
		// sprite.
		for( int pending = 0; pending < captiveCount; pending++) {
			spriteImages    [9 + pending] = ResourceLoader.loadSprites(2053, ResourceLoader.loadPalette(FrameTables.captivePaletteIds[captiveColors[pending]]));
			
			animations  [9 + pending] = ResourceLoader.loadAnimation(2050);
			
			animations  [9 + pending].setFrames(spriteImages[9 + pending]);
			
			// Indexed by enemy row, unlike slot 0, which is offset by itemCount.
			spriteGrid      [9 + pending] = new Sprite2[enemyCount];
			
			for( int enemy = 0; enemy < enemyCount; enemy++ ) {
				
				if (enemyRows[enemy][8] == 1) {
					
					if ( captiveColors[pending] == enemyRows[enemy][4] ) {
						
						enemyRows[enemy][8] = 10 + pending;
						if ( enemyRows[enemy][3] == 0 ) {

							spriteGrid      [9 + pending][enemy] = new Sprite2();
							spriteGrid      [9 + pending][enemy].setFrameSet(animations[9 + pending]);
							
							spriteGrid      [9 + pending][enemy].setAnimation(0);
							
						}
						
					}
				}
						
			}
				
			ResourceLoader.releaseCache();

		}

	}

	public void buildGridSprites() {

		if ( mapMode == 0 )
			animations[0] = ResourceLoader.loadFrameSet(8195, 8193);
		else
			animations[0] = ResourceLoader.loadFrameSet(8194, 8192);

		// Slot 0 holds the items first, then one entry per enemy row at itemCount + row. Rows with
		// a nonzero drawKind are drawn from frames and get no sprite.
		spriteGrid      [0] = new Sprite2[itemCount + enemyCount];
		
		for( int a = 0; a < itemCount; a++ ) {

			spriteGrid      [0][a] = new Sprite2();
			spriteGrid      [0][a].setFrameSet(animations[0]);
			
			spriteGrid      [0][a].setAnimation(itemData[a][3]);

		}
		
		for( int a = itemCount; a < (itemCount + enemyCount); a++ ) {

			if ( enemyRows[a - itemCount][5] == 0 ) {
				
				spriteGrid      [0][a] = new Sprite2();
				spriteGrid      [0][a].setFrameSet(animations[0]);
				
				spriteGrid      [0][a].setAnimation(enemyRows[a - itemCount][3]);
				
			}

		}
		
		gameState.cursorSprite = new Sprite2();
		
		gameState.cursorSprite.setFrameSet(animations[0]);
		gameState.cursorSprite.setAnimation(124);
		gameState.cursorSprite.setFrame(0);
		
		gameState.badgeFrames = ResourceLoader.loadFrames(11265);
		gameState.badgeSet = ResourceLoader.loadAnimation(11264);
		
		gameState.badgeSet.setFrames(gameState.badgeFrames);
		
		gameState.badgeSprite = new Sprite2();

		gameState.badgeSprite.setFrameSet(gameState.badgeSet);
		gameState.badgeSprite.setFrame(0);
		gameState.badgeSprite.setAnimation(0 + gameState.badgeIndex);
		
		gameState.badgeSprite.setX(88);
		gameState.badgeSprite.setY(55);
		
		ResourceLoader.releaseCache();
		
	}
	
	public void startLevel() {
		
		// Counts are cleared before loadLevelData refills the tables.
		lineCount = 0;
		itemCount = 0;
		boxCount = 0;
		unitStartCount = 0;
		waveIndex = 0;
		hintZoneCount = 0;
		waypointCount = 0;
		enemyCount = 0;
		
		captiveCount = 0;
		
		captiveColors = new int[5];
		groupPartner = new int[10];
		groupCount = 0;
		
		GameState.markers = new int[2][5];
		GameState.markerCount = 0;
		
		loadLevelData(FrameTables.levelResIds[currentLevel]);

		loadIconFrames ();
		
		// Grouped enemies move to the front before any sprite is indexed by row. The waypoints
		// must be sorted before resetPath reads the first two.
		swapGroupPartners();
		sortWaypoints();
		resetPath();
		sortZones();
		
		sortUnitStarts();
		
	}

	public void swapGroupPartners(){
		// groupPartner[i] is the row the i-th grouped enemy was read into, so it is at least i.
		// Swapping row i with it never disturbs rows already placed, and grouped enemies end in
		// rows 0..groupCount-1 in read order.
		for(int i=0; i<groupCount; i++)
		{
			int[] temp= new int[9];
			for(int j=0; j<9; j++)
			{
				temp[j]=enemyRows[i][j];
			}
			for(int j=0; j<9; j++)
			{
				enemyRows[i][j]=enemyRows[groupPartner[i]][j];
			}
			for(int j=0; j<9; j++)
			{
				enemyRows[groupPartner[i]][j]=temp[j];
			}
		}
	}
	public void sortUnitStarts(){
		//sort slots into order
		int[][] tmp= new int[unitStartCount][5];
		// Each start goes to the row named by its order column, so the orders must be exactly
		// 0..unitStartCount-1. A repeated order overwrites a row and leaves another zeroed.
		for(int i=0; i<unitStartCount; i++)
		{
		
			tmp[unitStarts[i][4]][0]=unitStarts[i][0];
			tmp[unitStarts[i][4]][1]=unitStarts[i][1];
			tmp[unitStarts[i][4]][2]=unitStarts[i][2];
			tmp[unitStarts[i][4]][3]=unitStarts[i][3];
			tmp[unitStarts[i][4]][4]=unitStarts[i][4];
		}
		for(int i=0; i<unitStartCount; i++)
		{
		
			unitStarts[i][0]=(tmp[i][0]);
			unitStarts[i][1]=(tmp[i][1]);
			unitStarts[i][2]=(tmp[i][2]);
			unitStarts[i][3]=(tmp[i][3]);
			unitStarts[i][4]=(tmp[i][4]);
		}
	}
	public void sortWaypoints(){
		//sort links into order
		int[][] tmp= new int[waypointCount][4];
		// Same placement by column 3; the orders must be exactly 0..waypointCount-1.
		for(int i=0; i<waypointCount; i++)
		{
		
			tmp[waypoints[i][3]][0]=waypoints[i][0];
			tmp[waypoints[i][3]][1]=waypoints[i][1];
			tmp[waypoints[i][3]][2]=waypoints[i][2];
			tmp[waypoints[i][3]][3]=waypoints[i][3];
		}
		for(int i=0; i<waypointCount; i++)
		{
		
			waypoints[i][0]=(tmp[i][0]);
			waypoints[i][1]=(tmp[i][1]);
			waypoints[i][2]=(tmp[i][2]);
			waypoints[i][3]=(tmp[i][3]);
		}
	}
	public void sortZones(){
		int bucketCount= 2;
		int[][] tmp= new int[hintZoneCount][6];
		for(int i=0; i<hintZoneCount; i++)
		{
			
			// Zones come in pairs: part 0 is the trigger area, and part 1 is the hint position
			// read by checkHintZones. Parts must be 0 or 1. Example: zone 3, part 1 goes to row 7.
			int row=(hintZones[i][4]*bucketCount + hintZones[i][5]);
			tmp[row][0]=hintZones[i][0];
			tmp[row][1]=hintZones[i][1];
			tmp[row][2]=hintZones[i][2];
			tmp[row][3]=hintZones[i][3];
			tmp[row][4]=hintZones[i][4];
			tmp[row][5]=hintZones[i][5];
		}
		for(int i=0; i<hintZoneCount; i++)
		{
			hintZones[i][0]=(tmp[i][0]);
			hintZones[i][1]=(tmp[i][1]);
			hintZones[i][2]=(tmp[i][2]);
			hintZones[i][3]=(tmp[i][3]);
			hintZones[i][4]=(tmp[i][4]);
			hintZones[i][5]=(tmp[i][5]);
		}
	}
	public void drawTextBlock(Graphics g, String str, int maxWidth, int maxLines, int y, int anchor, int fontStyle, int spacingMode){
		// Anchor 17 draws centred at x 88, half the 176-pixel view; any other anchor draws from x
		// 10.
		if(anchor==17)
		drawWrappedText(g, str, 88, maxWidth, maxLines, y, anchor, fontStyle, spacingMode);
		else
		drawWrappedText(g, str, 10, maxWidth, maxLines, y, anchor, fontStyle, spacingMode);
	}
	private int abs(int v){
		if (v < 0)
			return Math.abs(v);
		return v;
	}
	public int magnitude(int v){
		if (v < 0)
			return v*-1;
		return v;
	}
	public short nextRandom(int min, int max){
		// The range is inclusive, so nextRandom(0, 3) gives 0..3. The remainder can be negative,
		// so abs folds it back. max must be at least min.
		return (short)(abs(random.nextInt()%(max+1-min)) + min);
	}
	public final int graphicAt( int tx, int ty )
	{
		if ( tx >= mapColumns || tx < 0 || ty >= mapRows || ty < 0 )
			return 0;
		else
			return camera.getTile( tx, ty );
	}
	
	public void drawEffects(Graphics g){
		//Render visuals
		GameState.effectsPending = false;
		
			int i, j;
			for( j=0; j<GameState.effectCount; j++ )
			{
				int count= GameState.effects[j][4];
				int ofs= 10;
				// Kind 2 stacks count copies upward 10 pixels apart, the nearest 10 above the
				// point. Other kinds stack downward, starting 10 below it.
				if(GameState.effects[j][3] == 2)
				{
					for( i=0; i<count; i++ )
					{
						int x= (GameState.effects[j][0]-cameraX);
						int y= (GameState.effects[j][1]-cameraY-ofs - (ofs*(count-1- i)));
						int seq= (GameState.effects[j][2]);
						animations[0].paint( g, seq, x, y, 0 );
						
					}
				}
				else{
					int ofs2= 10;
					for( i=0; i<count; i++ )
					{
						int x= (GameState.effects[j][0]-cameraX);
						int y= (GameState.effects[j][1]-cameraY +ofs2 +( ofs2*(i)));
						int seq= (GameState.effects[j][2] );
						animations[0].paint( g, seq, x, y,0 );
						
					}
				}
			}
		
	}
	public void paintGame(Graphics g){
		int unit;

		
		// Fire or 5 cycles the active unit, except during the intro, after the goal, or with a
		// hint open.
		if ( (isFirePressed() || isKey5Pressed()) && !introRunning && !goalReached && !hintOpen)
		{
			collectEligibleUnits();
			resetInput(120);
		}
		if(isStarPressed())
		{
			blinkState=!blinkState;
			resetInput(120);
		}
		if(introRunning)
		{
			followCameraPath(g);
		}
		else{
			renderWorld(g);
		}
		// Merges are resolved before drawing, so a merged-away unit is not drawn.
		resolveCollisions();
		// paintObject only queues entries; they are painted after sortEntriesByDistance.
		for( unit=0; unit<MAX_ENTITIES; unit++ )
		{
				if(unitState[unit][10]!=0 && unitState[unit][4]!=3)
				{
					paintObject(g, unit, cameraX, cameraY);
				}
		}
		gameState.update();
		
		addItemEntries();
		sortEntriesByDistance();
		// During play, layer 6 goes under the units and layer 7 over them. Before play starts and
		// after the goal, the units are painted over layer 7 as well.
		paintBoxes( g, cameraX, cameraY, 6, dragStart );
		paintEnemies( g, cameraX, cameraY, 6, dragStart );
		
		
		if(GameState.effectsPending)
		{	
			drawEffects(g);
		}
		if(playStarted && !goalReached)
		{
			paintEntries(g, cameraX, cameraY, dragStart);
		}
		if(goalReached)
		{
			gameState.paintGameOver(frameTime, g);
		}
		paintBoxes( g, cameraX, cameraY, 7, dragStart );
		paintEnemies( g, cameraX, cameraY, 7, dragStart );
		if(!playStarted || goalReached)
		{
			paintEntries(g, cameraX, cameraY, dragStart);
		}
		// Entries are rebuilt every frame.
		entryCount=0;
		
		if(introRunning)
		{
			// The intro prompt blinks: the counter runs 0..21, and the text shows while it is
			// under 15.
			if(gameState.blinkCounter++ > 20)
				gameState.blinkCounter=0;
			else if(gameState.blinkCounter<15){
				drawText(g, getText(95), 88, 175, 17, 1, 0);

			}
		}
		gameState.paintHud(frameTime, g);
		if(!dirty)
		{
			savedScores=new int[GameState.scoreCount];
			pendingAction=0;
		}
		if(hintOpen){
			gameState.paintHint(g);
		} else{
			if(!hideOverlay)
			{
				// Unit logic runs after painting, so its moves show on the next frame. It also
				// refills the effects list cleared here.
				GameState.effectCount=0;
				for( unit=0; unit<MAX_ENTITIES; unit++ )
				{
					if(unitState[unit][10]!=0 && unitState[unit][4]!=3)
					{
						updateUnit( unit );
						updateEntity( unit );
						
					}
				}
			}
		}
	
	}
	public void resolveCollisions(){
		for( int i=0; i<MAX_ENTITIES; i++ )
		{
			if( unitState[i][10]>0 )
			{
				if(unitState[i][4]!=13 && unitState[i][4]!=14 && unitState[i][4]!=2 && unitState[i][4]!=3 && unitState[i][4]!=15)
				{

					for( int j=0; j<MAX_ENTITIES; j++ )
					{
						if (i != j)		// ensure non-equivalency
						{
							// Checked again because unit i may have been merged away earlier in
							// this same j loop.
							if(unitState[i][10]>0 && unitState[j][10]>0)
							{

								if(unitState[j][4]!=13 && unitState[j][4]!=14 && unitState[j][4]!=2 && unitState[j][4]!=3 && unitState[j][4]!=15)
								{
									// determine larger/smaller
									int big= unitState[j][10] >= unitState[i][10] ? j : i;
									// On equal sizes j is the big one and i the small one, so big
									// and small are never the same slot.
									int small= unitState[j][10] < unitState[i][10] ? j : i;
									// determine width/height
									int w= lookupStatTable(unitState[big][10],  0);
									int h= lookupStatTable(unitState[big][10],  1);
									// Each box is the unit's ellipse, centred halfHeight + 2 above
									// its foot point; the small unit's box is padded by 2. Anchor
									// 3's x and anchor 6's y are the centre. The units merge when
									// their centres are closer than the summed half extents on
									// both axes.
									layoutPoints(unitState[big][1]-cameraX, unitState[big][2]-cameraY-(h+2), w,h);
									int ex1=anchorPoints[3][0];
									int ey1=anchorPoints[6][1];
									int w2= lookupStatTable(unitState[small][10],  0)+2;
									int h2= lookupStatTable(unitState[small][10],  1)+2;
									layoutPoints(unitState[small][1]-cameraX, unitState[small][2]-cameraY-(h2+2), w2,h2);
									int ex2=anchorPoints[3][0];
									int ey2=anchorPoints[6][1];
									if(absDiff(ex1, ex2) < w + w2 && absDiff(ey1, ey2) < h + h2)
									{
										// The big unit is laid out again with the small unit's
										// extents, so cellIndex places the small unit's centre in
										// the grid around it.
										layoutPoints(unitState[big][1]-cameraX, unitState[big][2]-cameraY-(h2+2), w2,h2);
										
										// determine relative placement
										int dir= cellIndex(w,h,ex2,ey2);
		
										// merge the smaller unit into the larger one
										unitState[big][0]= mergeAnimation( unitState[big][10], unitState[small][10], dir );
										// Size and value are summed into the big unit. The small
										// slot is freed through state 3 with size 0.
										unitState[big][10]= unitState[big][10]+unitState[small][10];
										unitState[big][17]= unitState[big][17]+unitState[small][17];
										unitState[small][10]= 0;
										unitState[small][4]=3;
										unitState[small][17]= 0;
		
										// cap at 60
		
										if( unitState[big][10] > 60 )
										{
											unitState[big][10] = 60;
										}
										if( activeUnit == big || activeUnit == small )
										{
											// Selection follows the merge, so a player steering
											// either part keeps control of the combined unit.
											activeUnit= big;
										}
		
										// combine the two, change visuals
		
										unitState[big][16]=(mergedType(unitState[big][16], unitState[small][16]));
										// The sprite is looked up under the new type, so [16] must
										// be updated first.
										spriteGrid[1+ unitState[big][16]][big].setAnimation(unitState[big][0]);
									}
								}
							}
						}
					}
				}
			}
		}
	}
	public int compareRange(int val, int min, int max){
		// Returns 0 below min, 2 above max, and 1 inside, with both ends counting as inside.
		if (val<min)
			return 0;
		else if (val>max)
			return 2;
		else
			return 1;
	}
	public int mapGlyph(int value){
		// Applies only in mapMode 1: graphics 64..66 and 89..91 fold onto 9..11, so 65 and 90 both
		// become 10. Every other value passes through unchanged.
		if(mapMode==1)
		{
			if(value>63 && value <67)
				return 9+(value-64);
			if(value>88 && value <92)
				return 9+(value-89);
		}
		return value;
	}
	public int mergeAnimation(int size1, int size2, int dir){
		// For cells 0 to 3 the two sizes swap places before the formula. Each added base serves
		// two opposite cells of the 3 by 3 grid from cellIndex: 3 and 5 (left and right of the
		// middle), 1 and 7 (above and below), 0 and 8, and 2 and 6 (the diagonals). Cell 4, the
		// middle, adds nothing. Example: sizes 40 and 20 in cell 5 give (5 - 2) * 5 + (5 - 1) +
		// 198 = 217.
		if(dir<= 3) { int tmp=size1; size1=size2; size2=tmp; }
		int anim=(5-size1/20)*5+(5-size2/20);
		if(dir == 5 || dir == 3) { anim+=198;}
		else if(dir == 1 || dir == 7) { anim+=223;}
		else if(dir == 0 || dir == 8) { anim+=273;}
		else if(dir == 2 || dir == 6) { anim+=248; }
		return anim;
	}
	public int cellIndex(int tw, int th, int sx, int sy){
		// Returns the cell of (sx, sy) in a 3 by 3 grid. The grid is split at the x of anchors 4
		// and 2 and the y of anchors 5 and 7. Column 0 is left and row 0 is above, so 4 is the
		// middle cell and 3 is left of it. The anchor points must already be laid out around the
		// reference unit.
		int columns=3;
		int column= compareRange(sx,anchorPoints[4][0],anchorPoints[2][0]);
		return (column+(compareRange(sy,anchorPoints[5][1],anchorPoints[7][1])*columns));
		
	}
	
	public int lineIntercept(int x, int y, int slope){
		// Returns the offset b of the line y = x * slope / 1000 + b through (x, y). x * slope /
		// 1000 truncates toward zero. Example: (100, 50) with slope 500 gives 0. Because points on
		// one line share b, it also orders and compares points across parallel lines.
		return y-(x*slope / 1000);
	}
	
	public int resolveY(int x, int y){
		// Returns y on the slopeA line through the origin at x; callers add the intercept
		// themselves.
		return slopeA*x/1000;
	}
	public int resolveX(int x, int y, int intercept){
		// Returns the x where the slopeB line with this intercept reaches y. slopeB must not be 0,
		// and setupMovement leaves it at 0 on flat maps.
		return ((y-intercept)*1000/slopeB);
	}
	public int unitKind(int anim){
		
		int limit=0;
		// Only animation 53 gives a nonzero limit, 3; every other value gives 0.
		switch(anim)
		{
			case 10:
			{
				limit=0;
			}
			
			break;
			case 15:
			{
				limit=0;
			}
			break;
			case 20:
			{
				limit=0;
			}
			break;
			case 25:
			{
				limit=0;
			}
			break;
			case 53:
			{
				limit=3;
			}
			
			break;
		}
		return limit;
	}
	public void spawnUnit(int unit, int state, int size, int direction, int vx, int vy, int x, int y, int type, int value){
		unitState[unit][4]=(state);
		// The size goes in before animationFor reads it, and the type before the sprite lookup on
		// the last line.
		unitState[unit][10]=(size);
		unitState[unit][0]=(animationFor( unit, 
				mapMode==0?0:0));
		
		unitState[unit][3]=direction;
		unitState[unit][5]=vx;
		unitState[unit][6]=vy;
		unitState[unit][16]=(type);

		unitState[unit][17]=(value);

		unitState[unit][1]=x;
		
		unitState[unit][2]= (y);
		// [7],[8] start equal to the position, so the next move begins from it.
		unitState[unit][7]= (x);
		
		unitState[unit][8]= (y);
		spriteGrid[1+unitState[unit][16]][unit].setAnimation(unitState[unit][0]);
		
	}
	public void setFallAnimation( int unit )
	{

		int direction = unitState[unit][3];

		// Picks a fall animation by direction and map mode; direction -1 leaves the animation as
		// it is.
		if( direction == 1 )
		{
			int base = mapMode==0 ? 15 : 53;

			unitState[unit][0] = ( animationFor( unit, base ) );
		}
		else if( direction == 3 )
		{
			int base = mapMode==0 ? 20 : 63;

			unitState[unit][0] = ( animationFor( unit, base ) );
		}
		else if( direction == 2 )
		{
			int base = mapMode==0 ? 25 : 78;

			unitState[unit][0] = ( animationFor( unit, base ) );
		}
		else if( direction == 0 )
		{
			int base = mapMode==0 ? 10 : 73;
			
			unitState[unit][0] = ( animationFor( unit, base ) );
		}
	}
	public void resetHintsSeen(){
		for(int i=0; i<hintsSeen.length; i++)
		{
			hintsSeen[i]=0;
		}
		// Index 9 goes back to 1, matching the initial array.
		hintsSeen[9]=1;
	}
	public void checkHintZones(int unit, int action){
		int secondRow;
		// Walks the zone pairs; a pair whose [4] is -1 is spent.
		for(int i=0; i<hintZoneCount>>1; i++)
		{
			secondRow=(i<<1)+1;
			int hitBoxX=0;
			int hitBoxY=0;
			int hitX= 40*2;
			int hitY= 40*2;
			int sh=0;
			if(hintZones[(i<<1)][4]!=-1)
			{
				boolean hit;
				// Slanted maps test a slanted box bounded by the slopeB and slopeA lines through
				// two corners. Flat maps test an 80 by 80 square starting 40 left of and above the
				// zone point. Both test the proposed position [7],[8].
				if(mapMode==1)
					hit=inSlantedBox((hintZones[(i<<1)][0]-40)+hitBoxX,(hintZones[(i<<1)][1]+20),
					(hintZones[(i<<1)][0]+(hitX+(hitBoxX/2))),(hintZones[(i<<1)][1]+20),
					unitState[unit][7],unitState[unit][8],slopeB,slopeA);
				else
					hit=containsPoint((hintZones[(i<<1)][0]-20*2)+hitBoxX,(hintZones[(i<<1)][1]-20*2)-sh,(hitX+(hitBoxY/2)),(hitY+(hitBoxY/2)),
					unitState[unit][7],unitState[unit][8]);
				
				// A hint page opens once: only if it has not been seen, the level is not yet
				// completed, and the menu is enabled. Only the first matching zone opens.
				if(action==1)
				{
					if(hit == true && GameState.inputMode!=1){
						hintPage=hintZones[(i<<1)][3];
						if(hintsSeen[hintPage]==0)
						{
							if(levelProgress[currentLevel][2]!=1)
							{
								if(GameState.menuEnabled)
								{
									// ends the zone loop
									i=hintZoneCount>>1; 
									

									hintOpen=true;
									gameState.hintX=hintZones[secondRow][0];
									gameState.hintY=hintZones[secondRow][1];
									resetInput(99);
									
									GameState.keyState=0;
								}
								
							}
						}
					}
				}
				else{
					// Any other action spends both rows of the pair.
					if(hit == true && GameState.inputMode!=1){
						hintZones[(i<<1)][4]=-1;
						hintZones[secondRow][4]=-1;
	
					}
				}
			}
		}
	}
	
	/**
	 * pc scaled by v2 / v1, and v1 must not be 0. Example: ratioOf(90, 60, 20) = 30, the part of a
	 * value of 90 that goes with 20 out of a size of 60.
	 */
	public int ratioOf(int pc, int v1, int v2){
		return pc*v2/v1;
	}
	
	/**
	 * v1 * v2 / pc, and pc must not be 0. splitBudget uses it both ways. inverseRatio(60, 40, 100)
	 * = 66 turns a size into a percent. inverseRatio(100, 66, 90) = 59 applies that percent to 90.
	 */
	public int inverseRatio(int pc, int v1, int v2){
		return v2*v1/pc;
	}
	/**
	 * Each share is its size's whole percent of total, applied to budget. Example: total 60,
	 * budget 100, sizes 40 and 20. The percents are 66 and 33, so the shares are 66 and 33 and 1
	 * is left over. The low half of the result is shareA and the high half is shareB.
	 */
	public int splitBudget(int total, int budget, int valA, int valB){
		int shareA=inverseRatio(100, inverseRatio(total, valA, 100),budget);
		int shareB=inverseRatio(100, inverseRatio(total, valB, 100),budget);
		// Flooring can only lose value, so the two shares never exceed budget. Any shortfall is
		// handed back here: split evenly, with an odd unit going to the larger share. On a tie the
		// odd unit goes to shareB. The example above ends at 67 and 33.
		if(shareA+shareB<budget)
		{
			int remainder=budget-(shareA+shareB);
			if( remainder% 2 == 0)
			{
				shareA+=remainder>>1;
				shareB+=remainder>>1;
			}
			else{
				if((shareA>shareB))
				{
					shareA+=(remainder>>1)+1;
					shareB+=remainder>>1;
				}else{
					shareB+=(remainder>>1)+1;
					shareA+=remainder>>1;
				}
			}
		}
		
		return combine(shareA, shareB);
	}
	

  // Advances one unit's state machine by a single tick.
  public void updateEntity(int unit) {
    // States that move under control (0, 1, 9, 18) probe every tick. Falling states advance their
    // own y. Animation-driven states wait for the sprite's animation time to reach its duration.
    switch (unitState[unit][4]) {

      case 0:
      case 1:
      case 9:
      case 18:
        if (!moveAndCheckFall(unit)) {
          if (!updateEnemiesAndItems(unit)) {
            unitState[unit][1] = unitState[unit][7];
            unitState[unit][2] = unitState[unit][8];
          }
          if (playStarted && unit == activeUnit) checkHintZones(unit, 1);
          if (!introRunning && unit == activeUnit) gameState.drawUnitInfo(unit, graphics);
        } else {
          // A fall was found. Flat maps go to state 13 with fall speed 0; slanted maps go to state
          // 2. Both start with growth 2. The proposed position is still committed.
          unitState[unit][4] = (mapMode == 0) ? 13 : 2;
          if (mapMode == 0) {
            unitState[unit][14] = 0;
            unitState[unit][15] = 2;
          } else {
            unitState[unit][15] = 2;
          }
          unitState[unit][1] = unitState[unit][7];
          unitState[unit][2] = unitState[unit][8];
          // The unit is lost. Enemies linked to it let go, and another unit becomes active before
          // the sprite is refreshed.
          releaseWalkersOfLostUnits();
          selectNextUnitExcept(unit);
          // With no last direction, [3] becomes -1, which paintObject draws hidden.
          if (unitState[unit][9] == -1) unitState[unit][3] = -1;
          spriteGrid[1 + unitState[unit][16]][unit].setAnimation(unitState[unit][0]);
        }
        break;

      case 2:
      case 12: {
        // Each tick y advances by [14] and [14] grows by [15], so a fall started at 4 with growth
        // 2 covers 4, 6, 8 pixels. Past 220 pixels below the camera, the bottom of the 220-pixel
        // view, the active unit loses the level and any other unit is freed.
        unitState[unit][2] += unitState[unit][14];
        unitState[unit][14] += unitState[unit][15];
        if (unit == activeUnit && unitState[unit][2] - cameraY > 220) {
          levelOver = true;
          levelPassed = false;
        } else if (unitState[unit][2] - cameraY > 220) {
          unitState[unit][4] = 3;
          unitState[unit][10] = 0;
        }
        // Each collision rect of the current frame is checked against the map. [3] ends as 2 only
        // when every rect counted as a hit; otherwise it is -1, and the unit is drawn hidden.
        int frame = spriteGrid[1 + unitState[unit][16]][unit].currentSequence();
        int count = animations[1 + unitState[unit][16]].getCollisionRectCount(frame);
        int hits = 0;
        int total = count;
        for (int k = 0; k < count; k++) {
          int[] values = new int[5];
          animations[1 + unitState[unit][16]].collectParts(frame, 0, values, k);
          int px = values[0];
          int py = values[1];
          int x = unitState[unit][1];
          int y = unitState[unit][2];
          int tileX = (x + px) >> 4;
          int tileY = (y + py) >> 4;
          dominantDirection(tileX, tileY);
          int glyph = mapGlyph(graphicAt(tileX, tileY));
          if (unitState[unit][9] == -1) {
            if (glyph == 13) hits++;
          } else if (glyph != 13 && (glyph <= 4 || glyph >= 13)) {
            unitState[unit][9] = -1;
          } else {
            hits++;
          }
        }
        if (unitState[unit][9] == -1) {
          if (hits == total) {
            unitState[unit][3] = 2;
          } else {
            unitState[unit][3] = -1;
          }
        } else {
          if (hits == total) {
            unitState[unit][3] = 2;
          } else {
            unitState[unit][3] = -1;
          }
        }
        break;
      }

      case 4:
        // First tick only: sets direction 3, stores the slopeB offset, and returns without moving.
        if (unitState[unit][3] == -1) {
          unitState[unit][3] = 3;
          unitState[unit][11] = lineIntercept(
            unitState[unit][1],
            unitState[unit][2],
            slopeB
          );
          unitState[unit][0] = animationFor(unit, 25);
          spriteGrid[1 + unitState[unit][16]][unit].setAnimation(unitState[unit][0]);
          break;
        } else if (unitState[unit][12] == 1) {
          // The speeds pass through byte here, so they must stay within -128..127.
          byte speedX = (byte) unitState[unit][5];
          byte speedY = (byte) unitState[unit][6];
          if (speedY != 0) speedY = (byte) ((speedY < 0) ? speedY + 1 : speedY - 1);
          if (speedX != 0) {
            if (speedX < 0) {
              speedX += speedStepX;
            } else if (speedX > 0) {
              speedX -= speedStepX;
            }
          }
          if (speedY != 0) unitState[unit][6] = speedY;
          if (speedX != 0) unitState[unit][5] = speedX;
          if (speedX == 0 && speedY == 0) {
            unitState[unit][4] = 1;
            unitState[unit][0] = animationFor(unit, 5);
            unitState[unit][3] = -1;
            spriteGrid[1 + unitState[unit][16]][unit].setAnimation(unitState[unit][0]);
          }
        } else {
          if (unitState[unit][6] != 0) {
            unitState[unit][6] -= (unitState[unit][6] < 0) ? -1 : 1;
          }
          if (unitState[unit][5] != 0) {
            unitState[unit][5] -= (unitState[unit][5] < 0) ? -1 : 1;
          }
          if (unitState[unit][5] == 0 && unitState[unit][6] == 0) {
            unitState[unit][4] = 0;
            unitState[unit][0] = animationFor(
              unit,
              mapMode == 0 ? 0
              : 0
            );
            unitState[unit][3] = -1;
            spriteGrid[1 + unitState[unit][16]][unit].setAnimation(unitState[unit][0]);
          }
        }
        // A fall from this state starts at speed 4 with growth 4, facing direction 3.
        if (moveAndCheckFall(unit)) {
          unitState[unit][4] = 2;
          unitState[unit][0] = animationFor(unit, 63);
          spriteGrid[1 + unitState[unit][16]][unit].setAnimation(unitState[unit][0]);
          unitState[unit][3] = 3;
          unitState[unit][9] = unitState[unit][3];
          unitState[unit][14] = 4;
          unitState[unit][15] = 4;
        } else {
          unitState[unit][1] = unitState[unit][7];
          unitState[unit][2] = unitState[unit][8];
        }
        break;

      case 5:
        // First tick only: with last direction 0 the unit turns to 1 and its x speed is negated;
        // otherwise it takes [9] back.
        if (unitState[unit][3] == -1) {
          if (unitState[unit][9] == 0) {
            unitState[unit][3] = 1;
            unitState[unit][5] = -unitState[unit][5];
          } else {
            unitState[unit][3] = unitState[unit][9];
          }
          unitState[unit][0] = animationFor(unit, 15);
          spriteGrid[1 + unitState[unit][16]][unit].setAnimation(unitState[unit][0]);
          break;
        } else if (unitState[unit][12] == 1) {
          byte speedX = (byte) unitState[unit][5];
          byte speedY = (byte) unitState[unit][6];
          if (speedY != 0) speedY = (byte) ((speedY < 0) ? speedY + 1 : speedY - 1);
          if (speedX != 0) {
            if (speedX < 0) {
              speedX += speedStepX;
            } else if (speedX > 0) {
              speedX -= speedStepX;
            }
          }
          if (speedY != 0) unitState[unit][6] = speedY;
          if (speedX != 0) unitState[unit][5] = speedX;
          if (speedX == 0 && speedY == 0) {
            unitState[unit][4] = 1;
            unitState[unit][0] = animationFor(unit, 5);
            unitState[unit][3] = -1;
            spriteGrid[1 + unitState[unit][16]][unit].setAnimation(unitState[unit][0]);
          }
        } else {
          // Off surface 1, y slows by 1 while x slows by speedStepX.
          if (unitState[unit][6] != 0) {
            unitState[unit][6] -= (unitState[unit][6] < 0) ? -1 : 1;
          }
          if (unitState[unit][5] != 0) {
            if (unitState[unit][5] < 0) {
              unitState[unit][5] += speedStepX;
            } else if (unitState[unit][5] > 0) {
              unitState[unit][5] -= speedStepX;
            }
          }
          if (unitState[unit][5] == 0 && unitState[unit][6] == 0) {
            unitState[unit][4] = 0;
            unitState[unit][0] = (mapMode == 0)
              ? animationFor(unit, 0)
              : animationFor(unit, 0);
            unitState[unit][3] = -1;
            spriteGrid[1 + unitState[unit][16]][unit].setAnimation(unitState[unit][0]);
          }
        }
        // Falls from here start at speed 4 with growth 2.
        if (moveAndCheckFall(unit)) {
          unitState[unit][4] = 2;
          unitState[unit][14] = 4;
          unitState[unit][15] = 2;
        } else {
          unitState[unit][1] = unitState[unit][7];
          unitState[unit][2] = unitState[unit][8];
        }
        break;

      case 6:
        // First tick only: with a last direction the unit turns to 2 and both speeds are negated.
        // Without one it takes [9], which is -1.
        if (unitState[unit][3] == -1) {
          if (unitState[unit][9] != -1) {
            unitState[unit][3] = 2;
            unitState[unit][5] = -unitState[unit][5];
            unitState[unit][6] = -unitState[unit][6];
          } else {
            unitState[unit][3] = unitState[unit][9];
          }
          unitState[unit][0] = animationFor(unit, 15);
          spriteGrid[1 + unitState[unit][16]][unit].setAnimation(unitState[unit][0]);
          break;
        } else if (unitState[unit][12] == 1) {
          byte speedX = (byte) unitState[unit][5];
          byte speedY = (byte) unitState[unit][6];
          if (speedY != 0) speedY = (byte) ((speedY < 0) ? speedY + 1 : speedY - 1);
          if (speedX != 0) {
            if (speedX < 0) {
              speedX += speedStepX;
            } else if (speedX > 0) {
              speedX -= speedStepX;
            }
          }
          if (speedY != 0) unitState[unit][6] = speedY;
          if (speedX != 0) unitState[unit][5] = speedX;
          if (speedX == 0 && speedY == 0) {
            unitState[unit][4] = 1;
            unitState[unit][0] = animationFor(unit, 5);
            unitState[unit][3] = -1;
            spriteGrid[1 + unitState[unit][16]][unit].setAnimation(unitState[unit][0]);
          }
        } else {
          if (unitState[unit][6] != 0) {
            unitState[unit][6] -= (unitState[unit][6] < 0) ? -1 : 1;
          }
          if (unitState[unit][5] != 0) {
            unitState[unit][5] -= (unitState[unit][5] < 0) ? -1 : 1;
          }
          if (unitState[unit][5] == 0 && unitState[unit][6] == 0) {
            unitState[unit][4] = 0;
            unitState[unit][0] = animationFor(unit, 0);
            unitState[unit][3] = -1;
            spriteGrid[1 + unitState[unit][16]][unit].setAnimation(unitState[unit][0]);
          }
        }
        // Falls from here face direction 0 and clear the last direction.
        if (moveAndCheckFall(unit)) {
          unitState[unit][4] = 2;
          unitState[unit][0] = animationFor(unit, 73);
          spriteGrid[1 + unitState[unit][16]][unit].setAnimation(unitState[unit][0]);
          unitState[unit][3] = 0;
          unitState[unit][9] = -1;
          unitState[unit][14] = 4;
          unitState[unit][15] = 2;
        } else {
          unitState[unit][1] = unitState[unit][7];
          unitState[unit][2] = unitState[unit][8];
        }
        break;

      case 7:
        // First tick stores the slopeA offset and returns. Later ticks slow both speeds by 1 until
        // the unit stops in state 0.
        if (unitState[unit][3] == -1) {
          unitState[unit][3] = 1;
          unitState[unit][11] = lineIntercept(
            unitState[unit][1],
            unitState[unit][2],
            slopeA
          );
          unitState[unit][0] = animationFor(unit, 35);
          spriteGrid[1 + unitState[unit][16]][unit].setAnimation(unitState[unit][0]);
          break;
        } else {
          if (unitState[unit][6] != 0) {
            unitState[unit][6] -= (unitState[unit][6] < 0) ? -1 : 1;
          }
          if (unitState[unit][5] != 0) {
            unitState[unit][5] -= (unitState[unit][5] < 0) ? -1 : 1;
          }
          if (unitState[unit][5] == 0 && unitState[unit][6] == 0) {
            unitState[unit][4] = 0;
            unitState[unit][0] = animationFor(
              unit,
              mapMode == 0 ? 0
              : 0
            );
            unitState[unit][3] = -1;
            spriteGrid[1 + unitState[unit][16]][unit].setAnimation(unitState[unit][0]);
          }
        }
        if (moveAndCheckFall(unit)) {
          unitState[unit][4] = 2;
          unitState[unit][14] = 4;
          unitState[unit][15] = 2;
        } else {
          unitState[unit][1] = unitState[unit][7];
          unitState[unit][2] = unitState[unit][8];
        }
        break;

      case 8:
        // The unit holds still until the teeter animation ends. Then a unit over size 20 sheds a
        // size-20 piece into a free slot, falling from the frame's first collision rect. It keeps
        // the rest and goes back to state 0. Without a free slot no piece appears, but the size is
        // still reduced.
        if (spriteGrid[1 + unitState[unit][16]][unit].getAnimationTime() >= gameState.duration(unitState[unit][0])) {
          if (unitState[unit][10] > 20) {
            int newUnit = findFreeSlot();
            if (newUnit < MAX_ENTITIES) {
              unitState[newUnit][10] = 20;
              unitState[newUnit][4] = mapMode == 0 ? 13 : 2;
              unitState[newUnit][0] = mapMode == 0 ? 4 : 4;
              int frame = spriteGrid[1 + unitState[unit][16]][unit].currentSequence();
              int[] values = new int[5];
              animations[1 + unitState[unit][16]].collectParts(frame, 0, values, 0);
              int ox = values[0];
              int oy = values[1];
              unitState[newUnit][1] = unitState[unit][1] + ox;
              unitState[newUnit][2] = unitState[unit][2] + oy;
              unitState[newUnit][16] = unitState[unit][16];
              unitState[newUnit][7] = unitState[newUnit][1];
              unitState[newUnit][8] = unitState[newUnit][2];
              unitState[newUnit][3] = unitState[unit][3];
              unitState[newUnit][9] = unitState[unit][9];
              unitState[newUnit][14] = 4;
              unitState[newUnit][15] = 2;
              unitState[newUnit][8] = unitState[newUnit][2];
              spriteGrid[1 + unitState[newUnit][16]][newUnit].setAnimation(unitState[newUnit][0]);
              killCount++;
            }
            // This must run before the size drops by 20, since ratioOf divides by the current
            // size. Example: value 90 at size 60 loses 30.
            unitState[unit][17] -= ratioOf(
              unitState[unit][17],
              unitState[unit][10],
              20
            );
            unitState[unit][10] -= 20;
            unitState[unit][4] = 0;
            unitState[unit][0] = animationFor(
              unit,
              mapMode == 0
                ? 0
                : 0
            );
            spriteGrid[1 + unitState[unit][16]][unit].setAnimation(unitState[unit][0]);
            // On surface 1 the unit gets one speed step in the direction it faces.
            if (unitState[unit][12] == 1) {
              if (unitState[unit][3] == 0) {
                unitState[unit][5] = -speedStepX;
              } else if (unitState[unit][3] == 2) {
                unitState[unit][6] = -speedStepY;
              } else if (unitState[unit][3] == 3) {
                unitState[unit][6] = speedStepY;
              } else if (unitState[unit][3] == 1) {
                unitState[unit][5] = speedStepX;
              }
            }
          } else {
            // A unit of size 20 or less falls whole: state 14 on flat maps or 2 on slanted ones.
            // The camera locks if it was active, and another unit is selected.
            setFallAnimation(unit);
            if (unit == activeUnit) cameraLocked = true;
            unitState[unit][10] = 20;
            unitState[unit][4] = mapMode == 0 ? 14 : 2;
            if (mapMode == 0) {
              unitState[unit][14] = 4;
              unitState[unit][15] = 2;
            } else {
              unitState[unit][15] = 2;
            }
            selectNextUnitExcept(unit);
            spriteGrid[1 + unitState[unit][16]][unit].setAnimation(unitState[unit][0]);
          }
        } else {
          unitState[unit][5] = 0;
          unitState[unit][6] = 0;
        }
        if (unitState[unit][12] != 1) {
          if (unitState[unit][6] != 0) {
            unitState[unit][6] -= (unitState[unit][6] < 0) ? -1 : 1;
          }
          if (unitState[unit][5] != 0) {
            unitState[unit][5] -= (unitState[unit][5] < 0) ? -1 : 1;
          }
        }
        // The move is applied without probe checks. [7],[8] are first set to the position, so both
        // paths of applyVelocity start from the same place.
        unitState[unit][7] = unitState[unit][1];
        unitState[unit][8] = unitState[unit][2];
        applyVelocity(unit);
        unitState[unit][1] = unitState[unit][7];
        unitState[unit][2] = unitState[unit][8];
        break;

      case 10:
        if (unitState[unit][0] == animationFor(unit, 89)
            && spriteGrid[1 + unitState[unit][16]][unit].getAnimationTime()
            >= gameState.duration(animationFor(unit, 89))) {
          // When the animation ends the unit splits into three falling pieces in state 12, one
          // each at collision rects 2, 1 and 0. Each piece is sized at its rect height times 10.
          // Rect 2 reuses this slot. The other two need free slots and are skipped when none is
          // left.
          int frame = spriteGrid[1 + unitState[unit][16]][unit].currentSequence();
          int[] values = new int[5];
          animations[1 + unitState[unit][16]].collectParts(frame, 0, values, 2);
          int ox = values[0];
          int oy = values[1];
          int oh = values[3];
          // Read before spawnUnit, which overwrites [7] and [8] of this slot, so the other pieces
          // are placed from the old position.
          int baseX = unitState[unit][7];
          int baseY = unitState[unit][8];
          spawnUnit(
            unit,
            12,
            oh * 10,
            3,
            0,
            0,
            unitState[unit][1] + ox,
            unitState[unit][2] + oy,
            unitState[unit][16],
            0
          );
          // The piece in this slot starts falling at speed 10 and the others at 0; all grow by 10
          // per tick.
          unitState[unit][14] = 10;
          unitState[unit][15] = 10;
          animations[1 + unitState[unit][16]].collectParts(frame, 0, values, 1);
          int bx = values[0];
          int by = values[1];
          int bh = values[3] * 10;
          int slot = findFreeSlot();
          if (slot < MAX_ENTITIES) {
            spawnUnit(slot, 12, bh, 3, 0, 0, baseX + bx, baseY + by, unitState[unit][16], 0);
            unitState[slot][14] = 0;
            unitState[slot][15] = 10;
          }
          animations[1 + unitState[unit][16]].collectParts(frame, 0, values, 0);
          int cx = values[0];
          int cy = values[1];
          int ch = values[3] * 10;
          slot = findFreeSlot();
          if (slot < MAX_ENTITIES) {
            spawnUnit(slot, 12, ch, 3, 0, 0, baseX + cx, baseY + cy, unitState[unit][16], 0);
            unitState[slot][14] = 0;
            unitState[slot][15] = 10;
          }
        }
        break;

      case 11:
        if (unitState[unit][0] == animationFor(unit, 94)
            && spriteGrid[1 + unitState[unit][16]][unit].getAnimationTime()
            >= gameState.duration(animationFor(unit, 94))) {
          int frame = spriteGrid[1 + unitState[unit][16]][unit].currentSequence();
          int[] values = new int[5];
          animations[1 + unitState[unit][16]].collectParts(frame, 0, values, 2);
          int ox = values[0];
          int oy = values[1];
          int oh = values[3];
          int baseX = unitState[unit][7];
          int baseY = unitState[unit][8];
          spawnUnit(
            unit,
            12,
            oh * 10,
            2,
            0,
            0,
            unitState[unit][1] + ox,
            unitState[unit][2] + oy,
            unitState[unit][16],
            0
          );
          unitState[unit][14] = 10;
          unitState[unit][15] = 10;
          unitState[unit][3] = 2;
          unitState[unit][9] = -1;
          animations[1 + unitState[unit][16]].collectParts(frame, 0, values, 1);
          int bx = values[0];
          int by = values[1];
          int bh = values[3] * 10;
          int slot = findFreeSlot();
          if (slot < MAX_ENTITIES) {
            spawnUnit(slot, 12, bh, 2, 0, 0, baseX + bx, baseY + by, unitState[unit][16], 0);
            unitState[slot][14] = 0;
            unitState[slot][15] = 10;
            unitState[slot][3] = 2;
            unitState[slot][9] = -1;
          }
          animations[1 + unitState[unit][16]].collectParts(frame, 0, values, 0);
          int cx = values[0];
          int cy = values[1];
          int ch = values[3] * 10;
          slot = findFreeSlot();
          if (slot < MAX_ENTITIES) {
            spawnUnit(slot, 12, ch, 2, 0, 0, baseX + cx, baseY + cy, unitState[unit][16], 0);
            unitState[slot][14] = 0;
            unitState[slot][15] = 10;
            unitState[slot][3] = 2;
            unitState[slot][9] = -1;
          }
        }
        break;

      case 13: {
          int frame = spriteGrid[1 + unitState[unit][16]][unit].currentSequence();
          // unitKind gives 3 only for animation 53, so for any other animation the frame check
          // below is skipped.
          int threshold = unitKind(unitState[unit][0]);
          if (spriteGrid[1 + unitState[unit][16]][unit].getFrameIndex() + 1 < threshold) {
            frame++;
            int count = animations[1 + unitState[unit][16]].getCollisionRectCount(frame);
            for (int k = 0; k < count; k++) {
              int[] values = new int[5];
              animations[1 + unitState[unit][16]].collectParts(frame, 0, values, k);
              int px = values[0];
              int py = values[1];
              if (getTileClass((unitState[unit][7] + px) >> 4, (unitState[unit][8] + py) >> 4) < 3) {
                unitState[unit][3] = -1;
                k = count;
              }
            }
          }
        }
        break;

      case 14:
        // Unlike states 2 and 12, a unit leaving the view here keeps its size. findFreeSlot still
        // takes state 3 as free.
        unitState[unit][2] += unitState[unit][14];
        unitState[unit][14] += unitState[unit][15];
        if (unit == activeUnit && unitState[unit][2] - cameraY > 220) {
          levelOver = true;
          levelPassed = false;
        } else if (unit != activeUnit && unitState[unit][2] - cameraY > 220) {
          unitState[unit][4] = 3;
        }
        break;

      case 15:
        // goalReached and dying hold until the active unit's animation ends; then the level counts
        // as passed.
        goalReached = true;
        dying = true;
        if (unit == activeUnit && spriteGrid[1 + unitState[unit][16]][unit].getAnimationTime()
                                  >= gameState.duration(unitState[unit][0])) {
          levelOver = true;
          goalReached = false;
          levelPassed = true;
          dying = false;
        }
        break;

      case 16:
        // When the landing animation ends the unit turns idle and playStarted is set, which also
        // starts the level clock.
        gameState.paintBanner(frameTime, graphics);
        if (spriteGrid[1 + unitState[unit][16]][unit].getAnimationTime() >= gameState.duration(unitState[unit][0])) {
          hasLanded = true;
          unitState[unit][0] = animationFor(
            unit,
            mapMode == 0
              ? 0
              : 0
          );
          spriteGrid[1 + unitState[unit][16]][unit].setAnimation(unitState[unit][0]);
          unitState[unit][4] = 0;
          playStarted = true;
        }
        break;

      case 17:
        if (spriteGrid[1 + unitState[unit][16]][unit].getAnimationTime() >= gameState.duration(unitState[unit][0])) {
          // The animation becomes 135 on flat maps or 99 on slanted ones, and the unit stays in
          // state 17.
          unitState[unit][0] = (mapMode == 0) ? 135 : 99;
          spriteGrid[1 + unitState[unit][16]][unit].setAnimation(unitState[unit][0]);
          unitState[unit][4] = 17;
        }
        break;

      default:
        break;

    }
  }

    /**
     * Moves enemies in states 17-23 back by seven states when the unit they
     * follow is in one of the listed unit states.
     */
    public void releaseWalkersOfLostUnits() {
        for (int i = 0; i < enemyCount; i++) {
            if (enemyRows[i][5] == 0) {
                switch (enemyRows[i][3]) {
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                    case 15:
                    case 16:
                    case 17:
                    case 18:
                    case 19:
                    case 20:
                    case 21:
                    case 22:
                    case 23:
                        if ((enemyRows[i][3] >= 17) || (enemyRows[i][3] >= 17)) {
                            // The enemy's link column is used here as a unit index.
                            int unit = enemyRows[i][7];
                            if (unitState[unit][4] == 13 || unitState[unit][4] == 14 || unitState[unit][4] == 2 || unitState[unit][4] == 3 || unitState[unit][4] == 15 || unitState[unit][4] == 12) {
                                enemyRows[i][3] = enemyRows[i][3] - 7;
                                spriteGrid[0][itemCount + i].setAnimation(enemyRows[i][3]);
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /** Collect every unit still able to move and select the one after the current one. */
    public void collectEligibleUnits() {
        int eligible = 0;
        eligibleCount = 0;
        eligibleIndex = 0;
        // A unit is selectable when its size is above 0 and its state is not 2, 3, 12, 13 or 14.
        for (int k = 0; k < MAX_ENTITIES; k++)
        {
            if (unitState[k][4] != 2 && unitState[k][4] != 12 && unitState[k][4] != 14 && unitState[k][4] != 3 && unitState[k][4] != 13 && unitState[k][10] > 0)
            {
                eligibleUnits[eligible++] = k;
                if (k == activeUnit) eligibleIndex = eligible - 1;
            }
        }
        // Selection wraps to the first entry after the last. If the active unit was not
        // selectable, eligibleIndex stays 0, so the second entry is chosen when there is one.
        if (eligibleIndex + 1 >= eligible)
        {
            if (eligible != 0)
                activeUnit = eligibleUnits[0];
        }
        else
            activeUnit = eligibleUnits[++eligibleIndex];
    }

    public void selectNextUnitExcept(int excludedUnit) {
        // Ends on the last selectable slot other than excludedUnit. With none, activeUnit is left
        // unchanged, even if it is excludedUnit.
        for (int k = 0; k < MAX_ENTITIES; k++)
            if (unitState[k][4] != 2 && unitState[k][4] != 12 && unitState[k][4] != 14 && unitState[k][4] != 3 && unitState[k][4] != 13 && unitState[k][10] > 0) {
                if (k != excludedUnit)
                    activeUnit = k;
            }
    }

    /** Runs the per-frame logic of every enemy and item. */
    public boolean updateEnemiesAndItems(int unit) {
        boolean blocked = false;
        // Enemies only run on flat maps; items run on both.
        if (mapMode == 0) {
            for (int i = 0; i < enemyCount; i++) {
                if (enemyRows[i][5] == 0) {
                    switch (enemyRows[i][3]) {
                        case 8:
                            gameState.updateWaiting(enemyRows[i], i, unit);
                            break;
                        case 9:
                            if (spriteGrid[0][itemCount + i].getAnimationTime() >= gameState.frameLimit(9)) {
                                enemyRows[i][6] = -1;
                                enemyRows[i][3] = -1;
                            }
                            break;
                        case 10:
                        case 11:
                        case 12:
                        case 13:
                        case 14:
                        case 15:
                        case 16:
                        case 17:
                        case 18:
                        case 19:
                        case 20:
                        case 21:
                        case 22:
                        case 23:
                            gameState.updateWalker(enemyRows[i], i, unit);
                            break;
                        case 24:
                        case 25:
                        case 26:
                        case 27:
                        case 28:
                        case 29:
                        case 30:
                            gameState.updateJumper(enemyRows[i], i, unit);
                            break;
                        case 52:
                        case 53:
                        case 54:
                        case 55:
                        case 56:
                        case 57:
                        case 58:
                        case 66:
                        case 67:
                        case 68:
                        case 69:
                        case 70:
                        case 71:
                        case 72:
                            gameState.updateShooter(enemyRows[i], i, unit);
                            break;
                        case 116:
                        case 117:
                        case 118:
                        case 119:
                            gameState.updateBouncer(enemyRows[i], i, unit);
                            break;
                        case 125:
                        case 126:
                        case 127:
                        case 128:
                        case 129:
                        case 130:
                        case 131:
                            gameState.updateJumper(enemyRows[i], i, unit);
                            break;
                        default:
                            break;
                    }
                    // Animations 17..23 drop back by 7, to 10..16, once frameLimit(18) has passed.
                    if ((enemyRows[i][3] >= 17) && (enemyRows[i][3] < 24) && spriteGrid[0][itemCount + i].getAnimationTime() >= gameState.frameLimit(18)) {
                        enemyRows[i][3] = enemyRows[i][3] - 7;
                        spriteGrid[0][itemCount + i].setAnimation(enemyRows[i][3]);
                    }
                } else
                if (enemyRows[i][8] >= 1) {
                    gameState.updateCaptive(enemyRows[i], i, unit);
                } else
                if (enemyRows[i][8] == 0 && enemyRows[i][3] >= 1 && enemyRows[i][3] <= 14) {
                    gameState.updateFalling(enemyRows[i], i, unit);
                }
            }
        }
        // Only items of kind 9 have per-frame logic; their animation column picks between the two
        // goal updates.
        for (int i = 0; i < itemCount; i++)
            switch (itemData[i][0]) {
                case 9:
                    if (itemData[i][3] == 1)
                        gameState.updateGoal(itemData[i], i, unit);
                    else
                        gameState.updateIdleGoal(itemData[i], i, unit);
                    break;
                default:
                    break;
            }
        return blocked;
    }

    /** Animation id for a unit: base id shifted by the unit's size, capped at 60. */
    public int animationFor(int unit, int base) {
        // Size 20 gives base + 4, size 40 gives base + 3, and sizes of 60 and above give base + 2.
        // A free slot (size 0) gives base + 5. Each animation family therefore spans consecutive
        // ids above base. A comparison with animationFor(unit, b) only matches the pose for the
        // unit's current size.
        int size;
        size = unitState[unit][10];
        if (size > 60)
            size = 60;
        return base + 5 - size / 20;
    }

    /** Moves x by dx along the line of slope slopeA; returns the y reached, plus dy. */
    public int yAlongSlopeA(int unit, int x, int y, int dx, int dy) {
        // Example with slopeA 500: from (100, 50) with dx 4, the intercept is 0 and the result is
        // 52 plus dy.
        int interceptA = lineIntercept(x, y, slopeA);
        int x1 = x + dx;
        int y1 = resolveY(x1, y) + interceptA;
        int interceptB = lineIntercept(x1, y1, slopeB);
        int y2 = y1 + dy;
        resolveX(x1, y1, interceptB);
        return y2;
    }

    /** Moves y by dy along the line of slope slopeB; returns the x reached, plus dx. */
    public int xAlongSlopeB(int unit, int x, int y, int dx, int dy) {
        // Example with slopeB -500: from (100, 50) with dy 2, the intercept is 100, and y 52
        // resolves to x 96, returned plus dx. slopeB must not be 0.
        int interceptB = lineIntercept(x, y, slopeB);
        int y1 = y + dy;
        int x1 = resolveX(x, y1, interceptB);
        lineIntercept(x1, y1, slopeA);
        int x2 = x1 + dx;
        resolveY(x1, y1);
        return x2;
    }

    public void applyVelocity(int unit) {
        int xv, yv;

        xv = unitState[unit][5];
        yv = unitState[unit][6];

        if (mapMode == 0)
        {
            /* move without slope projection */
            unitState[unit][7] += xv;
            unitState[unit][8] += yv;
        }
        else
        {
            // On slanted maps [7],[8] must equal [1],[2] on entry. The projections start from
            // [1],[2], while the plain additions go onto [7],[8]. Callers copy the position across
            // first.
            if (yv == 0)
            {
                unitState[unit][7] += xv;
                /* x velocity only, y follows the slope */
                unitState[unit][8] = yAlongSlopeA(unit, unitState[unit][1], unitState[unit][2], xv, yv);
            }
            else if (xv == 0)
            {
                unitState[unit][8] += yv;
                /* y velocity only, x follows the slope */
                unitState[unit][7] = xAlongSlopeB(unit, unitState[unit][1], unitState[unit][2], xv, yv);
            }
            else
            {
                unitState[unit][7] += xv;
                unitState[unit][8] = yAlongSlopeA(unit, unitState[unit][1], unitState[unit][2], xv, yv);
                unitState[unit][8] += yv;
                // This overwrites the x set two lines up. The final x is the slopeB projection of
                // the y move plus xv.
                unitState[unit][7] = xAlongSlopeB(unit, unitState[unit][1], unitState[unit][2], xv, yv);
            }
        }
    }

    public void setAnimFrames(int unit)
    {
        int direction;

        direction = unitState[unit][3];

        if (mapMode == 0)
        {
            idleFrame = 4;
            idleFrameOffset = 0;
            counterI = 3;
            counterJ = 0;
            counterK = 3;
        }
        else
        {
            counterI = 4;
            counterJ = 2;
            counterK = 3;

            if (direction == 3)
            {
                idleFrame = 7;
                idleFrameOffset = 6;
            }
            else if (direction == 1)
            {
                idleFrame = 7;
                idleFrameOffset = 6;
            }
            else if (direction == 2)
            {
                idleFrame = 6;
                idleFrameOffset = 9;
            }
            else if (direction == 0)
            {
                idleFrame = 4;
                idleFrameOffset = 6;
            }
        }
    }

    /** Table entry for a stat value capped at 60; column 0 is a half-width, column 1 a half-height. */
    public int lookupStatTable(int size, int column) {
        // Sizes of 60 and over read row 2, 40..59 row 3, 20..39 row 4, and anything under 20 row
        // 5. Rows 0 and 1 are never read from here.
        int capped;
        capped = size;
        if (capped > 60)
            capped = 60;
        return FrameTables.probeRadii[5 - capped / 20][column];
    }

    /**
     * Moves the unit from its start position, lays out its probe points and
     * checks them; true when the probes report 99.
     */
    public boolean moveAndCheckFall(int unit) {
        int halfWidth, halfHeight;

        // Every move starts from the current position. Callers decide whether to commit [7],[8]
        // afterwards.
        unitState[unit][7] = unitState[unit][1];
        unitState[unit][8] = unitState[unit][2];
        applyVelocity(unit);
        halfWidth = lookupStatTable(unitState[unit][10], 0);
        halfHeight = lookupStatTable(unitState[unit][10], 1);
        // The probe ellipse is centred halfHeight + 2 above the foot point, so probe 9 sits 2
        // pixels above it and probe 14 3 below it. Example: halfHeight 10 and y 100 put the centre
        // at 88, probe 9 at 98 and probe 14 at 103. Probes are in screen coordinates, and the
        // scans add the camera back.
        layoutPoints(
               unitState[unit][7] - cameraX,
               unitState[unit][8] - cameraY - (halfHeight + 2),
               halfWidth,
               halfHeight);
        setAnimFrames(unit);

        if (mapMode != 0) {
            if (scanIsoProbes(unit) == 99) {
                // Any unit gets true. Only the active unit locks the camera and flags dying.
                if (unit == activeUnit) {
                    cameraLocked = true;
                    dying = true;
                    unitFinished = true;
                }
                return true;
            }
        }
        else if (scanFlatProbes(unit) == 99)
        {
            if (unit == activeUnit)
            {
                cameraLocked = true;
                dying = true;
                unitFinished = true;
            }
            return true;
        }
        return false;
    }

    /**
     * Checks the 15 probe points of the unit against the tile map; returns 99
     * when probe 9 is blocked, else 0.
     */
    public byte scanIsoProbes(int unit) {
        byte terrain = 0;
        int lastHitProbe = -1;
        byte[] hitProbes = new byte[15]; // probes that hit a blocking tile
        int hitCount = 0;                // number of such probes

        for (int i = 0; i < 15; i++)
        {
            int probe = (i < 15) ? i : i - 15;
            int probeX = anchorPoints[probe][0];
            int probeY = anchorPoints[probe][1];
            int tileCol = (probeX + cameraX) >> 4;
            int tileRow = (probeY + cameraY) >> 4;
            int graphic = graphicAt(tileCol, tileRow);
            int thresholdIndex = (mapMode == 0) ? 1 : 0;

            // Only the bottom probe 9 sets the surface in [12]. It is 1 at or above the slippery
            // threshold and 2 at or above the slow one. Leaving both resets it to 0; in states 0,
            // 1 and 9 that also restarts the walk animation.
            if (probe == 9 && graphic >= FrameTables.slipperyGraphicMin[thresholdIndex])
                unitState[unit][12] = 1;
            else if (probe == 9 && graphic >= FrameTables.slowGraphicMin[thresholdIndex])
                unitState[unit][12] = 2;
            else if (probe == 9 && ((unitState[unit][12] == 1) || (unitState[unit][12] == 2)))
            {
                if (unitState[unit][4] == 1 || unitState[unit][4] == 0 || unitState[unit][4] == 9) {
                    unitState[unit][0] = animationFor(unit, mapMode == 0 ? 5 : 5);
                    spriteGrid[1 + unitState[unit][16]][unit].setAnimation(unitState[unit][0]);
                }
                unitState[unit][13] = 0;
                unitState[unit][12] = 0;
            }

            int tileClass = getTileClassAt(tileCol, tileRow, probe);

            // Class 1 tiles are sloped edges, and only a probe beyond the edge line counts. At
            // probe 9 the tile id picks the direction stored in [3] and [9], another unit is
            // selected, and the scan reports 99.
            if (tileClass == 1)
            {
                setSlopeSegment(tileCol, tileRow);

                if (!isPastEdge((tileCol << 4) - cameraX, (tileRow << 4) - cameraY, probeX, probeY))
                {
                    if (probe == 9)
                    {
                        int tileId = stageAt(tileCol, tileRow);
                        if (tileId == 32 || tileId == 37)
                        {
                            unitState[unit][3] = 2;
                            unitState[unit][9] = -1;
                        }
                        else if (tileId == 31 || tileId == 38)
                        {
                            unitState[unit][3] = 0;
                            unitState[unit][9] = -1;
                        }
                        else if (tileId == 33 || tileId == 35)
                        {
                            unitState[unit][3] = 3;
                            unitState[unit][9] = 3;
                        }
                        else if (tileId == 34 || tileId == 36)
                        {
                            unitState[unit][3] = 1;
                            unitState[unit][9] = 1;
                        }
                        selectNextUnitExcept(unit);
                        terrain = 99;
                    }
                    if (lastHitProbe != 9)
                        lastHitProbe = probe;
                    hitProbes[hitCount] = (byte)probe;
                    hitCount++;
                }
            }
            else if (tileClass == 2)
            {
                setSlopeSegment(tileCol, tileRow);
                int tileId = stageAt(tileCol, tileRow);
                handleTileContact(unit, (tileCol << 4) - cameraX, (tileRow << 4) - cameraY, probeX, probeY, probe, tileId);
            }
            else if (tileClass == 3)
            {
                if (probe == 9)
                {
                    terrain = 99;
                    selectNextUnitExcept(unit);
                }
                else
                {
                    if (lastHitProbe != 9)
                        lastHitProbe = probe;
                }
                hitProbes[hitCount] = (byte)probe;
                hitCount++;
            }
        }

        // Teeter checks run only when no 99 was found. Each needs a probe and its partner. A speed
        // test on the matching axis then puts the unit in state 8 and ends the loop.
        if (hitCount != 0 && terrain != 99)
        {
            for (int i = 0; i < hitCount; i++)
                if (hitProbes[i] == 4 && hasPartnerProbe(hitProbes, hitCount, 4))
                {
                    if (unitState[unit][6] >= -2)
                    {
                        unitState[unit][3] = 2;
                        unitState[unit][9] = -1;
                        unitState[unit][0] = animationFor(unit, 116);
                        spriteGrid[(unitState[unit][16] + 1)][unit].setAnimation((unitState[unit][0]));
                        i = hitCount;
                        unitState[unit][4] = 8;
                    }
                }
                else
                if (hitProbes[i] == 7 && hasPartnerProbe(hitProbes, hitCount, 7))
                {
                    if (unitState[unit][5] >= -4)
                    {
                        unitState[unit][3] = 0;
                        unitState[unit][9] = -1;
                        unitState[unit][0] = animationFor(unit, 106);
                        spriteGrid[(unitState[unit][16] + 1)][unit].setAnimation((unitState[unit][0]));
                        i = hitCount;
                        unitState[unit][4] = 8;
                    }
                }
                else
                if (hitProbes[i] == 12 && hasPartnerProbe(hitProbes, hitCount, 12))
                {
                    if (unitState[unit][6] < 2)
                    {
                        unitState[unit][3] = 3;
                        unitState[unit][9] = 3;
                        unitState[unit][0] = animationFor(unit, 121);
                        spriteGrid[(unitState[unit][16] + 1)][unit].setAnimation((unitState[unit][0]));
                        i = hitCount;
                        unitState[unit][4] = 8;
                    }
                }
                else
                if (hitProbes[i] == 13 && hasPartnerProbe(hitProbes, hitCount, 12))
                {
                    if (unitState[unit][5] < 2)
                    {
                        unitState[unit][3] = 1;
                        unitState[unit][9] = 1;
                        unitState[unit][0] = animationFor(unit, 111);
                        spriteGrid[(unitState[unit][16] + 1)][unit].setAnimation((unitState[unit][0]));
                        i = hitCount;
                        unitState[unit][4] = 8;
                    }
                }
        }
        return terrain;
    }

    public boolean hasPartnerProbe(byte[] hitProbes, int hitCount, int probe) {
        // The pairs accepted are 4 with 11, 7 with 2, and both 12 and 13 with 14. Any other probe
        // value gives false.
        for (int i = 0; i < hitCount; i++)
        {
            if (hitProbes[i] == 11 && probe == 4 ||
                hitProbes[i] == 2 && probe == 7 ||
                hitProbes[i] == 14 && probe == 12 ||
                hitProbes[i] == 14 && probe == 13)
                return true;
        }
        return false;
    }

    /** Counts how many of the probes 7, 9 and 10 are on tiles below slowGraphicMin[1]. */
    public int countPlainFloorProbes() {
        int count = 0;

        for (int c = 0; c < 3; c++)
        {
            int probe = 7;
            if (c == 1)
                probe = 9;
            else if (c == 2)
                probe = 10;
            int probeX, probeY;
            probeX = anchorPoints[probe][0];
            probeY = anchorPoints[probe][1];
            if (graphicAt(((probeX + cameraX) >> 4), ((probeY + cameraY) >> 4)) < FrameTables.slowGraphicMin[1])
            {
                count++;
            }
        }
        return count;
    }

    /**
     * Checks the 14 probe points of the unit against the tile map; returns 99
     * when three neighbouring probes around 0, 3, 6 or 9 are blocked, else 0.
     */
    public byte scanFlatProbes(int unit) {
        byte terrain = 0;
        byte[] hitProbes = new byte[14];
        byte hitCount = 0;
        for (int i = 0; i < 14; i++)
        {
            int probe = (i < 14) ? i : i - 14;
            int probeX = anchorPoints[probe][0];
            int probeY = anchorPoints[probe][1];
            int tileCol = (probeX + cameraX) >> 4;
            int tileRow = (probeY + cameraY) >> 4;

            byte thresholdIndex = 1;
            int graphic = graphicAt(tileCol, tileRow);

            // In flat scans probes 7, 9 and 10 can set the surface. It only moves from one kind to
            // the other (0 or 2 to 1, 0 or 1 to 2). It returns to 0 only when all three of those
            // probes stand on plain floor.
            if ((probe == 9 || probe == 7 || probe == 10) && graphic >= FrameTables.slipperyGraphicMin[thresholdIndex] &&
                ((unitState[unit][12] == 0) || (unitState[unit][12] == 2)))
            {
                unitState[unit][12] = 1;
            }
            else if ((probe == 9 || probe == 7 || probe == 10) && graphic >= FrameTables.slowGraphicMin[thresholdIndex] && graphic < FrameTables.slipperyGraphicMin[thresholdIndex] &&
                    ((unitState[unit][12] == 0) || (unitState[unit][12] == 1)))
                unitState[unit][12] = 2;
            else if (probe == 9 && ((unitState[unit][12] == 1) || (unitState[unit][12] == 2)))
            {
                if (countPlainFloorProbes() == 3)
                {
                    unitState[unit][13] = 0;
                    unitState[unit][12] = 0;
                }
            }

            int tileClass = getTileClass(tileCol, tileRow);

            if (tileClass == 1)
            {
                setSlopeSegment(tileCol, tileRow);
            }
            else if (tileClass == 2)
            {
                if (probe < 12)
                {
                    /* contact codes 100 and up name the probe they stand for */
                    int contact = resolveContact(unit, tileCol, tileRow, probeX, probeY, probe);
                    // Only the codes of probes 0, 1, 5, 6, 7, 10 and 11 are kept, and they are
                    // stored back as probe numbers.
                    if (contact == 101 || contact == 105 ||
                        contact == 107 || contact == 110 ||
                        contact == 106 || contact == 100 ||
                        contact == 111)
                    {
                        int contactProbe = contact - 100;
                        hitProbes[hitCount] = (byte)contactProbe;
                        hitCount++;
                    }
                }
            }
            else if (tileClass == 3)
            {
                if (probe < 12)
                {
                    hitProbes[hitCount] = (byte)probe;
                    hitCount++;
                }
            }
        }

        // States 2, 13 and 14 already fall, so their hits are ignored. A cluster of three probes
        // met while moving toward that side slower than 3 starts state 8. Met at 3 or faster, it
        // yields 99, with [3] pointing toward that side.
        if (hitCount != 0 && unitState[unit][4] != 13 && unitState[unit][4] != 14 && unitState[unit][4] != 2)
        {
            for (int i = 0; i < hitCount; i++)
            {
                if (((hitProbes[i] == 9) && isTripleCluster(hitProbes, hitCount, 9) && unitState[unit][6] < 3) ||
                    ((hitProbes[i] == 3) && isTripleCluster(hitProbes, hitCount, 3) && unitState[unit][6] > -3 ) ||
                    ((hitProbes[i] == 6) && isTripleCluster(hitProbes, hitCount, 6) && unitState[unit][5] > -3 ) ||
                    ((hitProbes[i] == 0) && isTripleCluster(hitProbes, hitCount, 0) && unitState[unit][5] < 3 ) )
                {
                    unitState[unit][4] = 8;

                    if (hitProbes[i] == 9)
                    {
                        unitState[unit][3] = 3;
                        unitState[unit][0] = animationFor(unit, 50);
                    }
                    else if (hitProbes[i] == 0)
                    {
                        unitState[unit][3] = 1;
                        if (!hasGroundBelow(0))
                            unitState[unit][0] = animationFor(unit, 40);
                        else
                            unitState[unit][0] = animationFor(unit, 318);
                    }
                    else if (hitProbes[i] == 3)
                    {
                        unitState[unit][3] = 2;
                        unitState[unit][0] = animationFor(unit, 45);
                    }
                    else if (hitProbes[i] == 6)
                    {
                        unitState[unit][3] = 0;
                        if (!hasGroundBelow(6))
                            unitState[unit][0] = animationFor(unit, 35);
                        else
                            unitState[unit][0] = animationFor(unit, 323);
                    }
                    spriteGrid[1 + unitState[unit][16]][unit].setAnimation(unitState[unit][0]);
                }
                else if (hitProbes[i] == 9 || hitProbes[i] == 3 ||
                         hitProbes[i] == 6 || hitProbes[i] == 0)
                {
                    if (hitProbes[i] == 9 && isTripleCluster(hitProbes, hitCount, 9))
                    {
                        unitState[unit][3] = 3;
                        terrain = 99;
                        selectNextUnitExcept(unit);
                    }
                    else if (hitProbes[i] == 3 && isTripleCluster(hitProbes, hitCount, 3))
                    {
                        unitState[unit][3] = 2;
                        terrain = 99;
                        selectNextUnitExcept(unit);
                    }
                    else if (hitProbes[i] == 6 && isTripleCluster(hitProbes, hitCount, 6))
                    {
                        unitState[unit][3] = 0;
                        terrain = 99;
                        selectNextUnitExcept(unit);
                    }
                    else if (hitProbes[i] == 0 && isTripleCluster(hitProbes, hitCount, 0))
                    {
                        unitState[unit][3] = 1;
                        terrain = 99;
                        selectNextUnitExcept(unit);
                    }
                }
            }
        }

        return terrain;
    }

    public boolean isTripleCluster(byte[] probes, byte count, int probe) {
        int matches = 0;
        int next, previous;

        // Only the lower neighbour wraps, and next is never moved past 11; callers pass only 0, 3,
        // 6 and 9. Each probe adds at most one entry to the list. Three matches therefore means
        // the probe and both neighbours were hit, e.g. 8, 9 and 10 for probe 9, or 11, 0 and 1 for
        // probe 0.
        next = probe + 1;
        previous = probe - 1;
        if (previous == -1)
            previous = 11;
        for (int j = 0; j < count; j++)
        {
/* count the entries equal to the probe or to its neighbours, wrapping
 * from 0 to 11
 */
            if (probes[j] == probe || probes[j] == next || probes[j] == previous)
                matches++;
        }
        if (matches == 3)
            return true;
        return false;
    }

    /** False when both tiles below the probe are of class 3. */
    public boolean hasGroundBelow(int probe) {
        int probeX = anchorPoints[probe][0];
        int probeY = anchorPoints[probe][1];
        int tileCol = (probeX + cameraX) >> 4;
        int tileRow = (probeY + cameraY) >> 4;
        if (getTileClass(tileCol, tileRow + 1) == 3 &&
            getTileClass(tileCol, tileRow + 2) == 3)
            return false;
        return true;
    }

    /** Packs the crossing point (x low, y high) of the lines y = slope * x / 1000 + offset. */
    public int lineCrossing(int slope1, int offset1, int slope2, int offset2)
    {
        // slope1 - slope2 is divided by 1000 before use. The two slopes must therefore differ by
        // at least 1000, or the next line divides by zero. The crossing is exact when they differ
        // by exactly 1000. Example: slopes 500 and -500 with offsets 0 and 100 give x = 100 and y
        // = 50.
        int offsetDiff = offset2 - offset1;
        int slopeDiff = (slope1 - slope2) / 1000;
        int x = offsetDiff / slopeDiff;
        return combine(x, slope2 * x / 1000 + offset2);
    }

    /** 0 or 1 by the sign of dx when magnitude(dx) >= magnitude(dy), else 2 or 3 by the sign of dy. */
    public int dominantDirection(int dx, int dy) {
        int ax = magnitude(dx);
        int ay = magnitude(dy);
        int dir;
        // Ties go to the horizontal axis. A unit at rest (0, 0) reads as direction 1.
        if (ax >= ay) {
            if (dx < 0)
                dir = 0;
            else
                dir = 1;
        } else if (dy < 0) {
            dir = 2;
        } else {
            dir = 3;
        }
        return dir;
    }

    /**
     * Subtracts 5, 10, 15, ... from distance until it is used up or small enough;
     * packs the rest (low half) with the number of steps (high half).
     */
    public int packTriangleIndex(int distance) {
        // Worked values: 20 takes off 5 and then 10, leaving 5. That is within 2 * 5 + 1, so the
        // result is rest 5 with 2 steps. 15 comes out as rest 0 with 2 steps. Any distance of 5 or
        // less, and any negative one, gives rest 0 with 1 step.
        int done = 0;
        int steps = 0;
        while (done == 0)
        {
            steps++;
            distance -= steps * 5;
            if (distance < 0)
            {
                done = 1;
                distance = 0;
                continue;
            }
            if (distance == 0)
            {
                done = 1;
                continue;
            }
            if (distance <= steps * 5 + 1)
                done = 1;
        }
        return combine(distance, steps);
    }

    public int combine(int low, int high) {
        // Both halves must lie in 0..65535. A negative low value is sign-extended, and its upper
        // bits overwrite the high half. highHalf masks, so a negative high value comes back as a
        // large positive one. Example: combine(5, 2) = 131077.
        return high << 16 | low;
    }

    public int lowHalf(int val) {
        return val & 0xFFFF;
    }

    public int highHalf(int val) {
        return (val >> 16) & 0xFFFF;
    }


    /**
     * The return value is the same past-the-edge test as isPastEdge. On slanted maps, a probe that
     * is not past the edge may reposition the unit. Probes 4, 10, 1 and 7 move it so the probe
     * lands where the tile's wall line, shifted by one or two, crosses the line through the probe.
     * That shift is subtracted from [7],[8].
     */
    public boolean handleTileContact(int unit, int cellLeft, int cellTop, int x, int y, int probe, int tileType) {
        boolean isblocked = false;
        int slopeCategory = getSlopeCategory();
        int gradient = slopeB;
        if (slopeCategory == 2 || slopeCategory == 1)
            gradient = slopeA;
        // Line through (slopeEndX, slopeEndY) with slope gradient / 1000
        int lineOffset = (slopeEndY * 1000 - gradient * slopeEndX) / 1000;
        int lineY = (gradient * x) / 1000 + lineOffset;
        if (slopeCategory == 2 || slopeCategory == 3) {
            isblocked = y < lineY;
        } else if (slopeCategory == 1 || slopeCategory == 0) {
            isblocked = y > lineY;
        }
        // From here on, line offsets are taken in map coordinates: the probe's screen position
        // plus the camera.
        if (!isblocked && mapMode == 1) {
            int slopeCategory1 = getSlopeCategory();
            int wallGradient = slopeB;
            int crossGradient = slopeA;
            if (slopeCategory1 == 2 || slopeCategory1 == 1) {
                wallGradient = slopeA;
                crossGradient = slopeB;
            }
            lineIntercept(slopeEndX + cameraX, slopeEndY + cameraY, wallGradient);
            lineIntercept(x + cameraX, y + cameraY, wallGradient);
            if (probe == 4) {
                if (tileType == 62) {
                    int targetLine = lineIntercept(x + cameraX, y + cameraY, crossGradient);
                    int startLine = lineIntercept(slopeEndX + cameraX, slopeEndY + cameraY, wallGradient);
                    startLine++;
                    unitState[unit][6] = 0;
                    int crossing = lineCrossing(wallGradient, startLine, crossGradient, targetLine);
                    int crossX = lowHalf(crossing);
                    int crossY = highHalf(crossing);
                    int deltaX = x + cameraX - crossX;
                    int deltaY = y + cameraY - crossY;
                    unitState[unit][7] -= deltaX;
                    unitState[unit][8] -= deltaY;
                    int distance = lineIntercept(slopeEndX + cameraX, slopeEndY + cameraY, crossGradient) - targetLine;
                    setStatus(new StringBuffer("distance ::").append(distance).toString());
                    // Speed comes from the distance between the two lines: packTriangleIndex
                    // steps, raised to at least 2, plus 3. Example: distance 20 gives 2 steps, so
                    // x speed 5.
                    if (distance != 0) {
                        int packed = packTriangleIndex(distance);
                        lowHalf(packed);
                        int speed = highHalf(packed);
                        if (speed < 2)
                            speed = 2;
                        unitState[unit][5] = speed + 3;
                        setStatus(new StringBuffer(" :: ").append(unitState[unit][5]).toString());
                    } else {
                        unitState[unit][5] = 2;
                    }
                } else {
                    int targetLine = lineIntercept(x + cameraX, y + cameraY, crossGradient);
                    if (tileType == 64) {
                        slopeEndX = slopeOriginX + tileWidth;
                        slopeEndY = slopeOriginY + tileHeight;
                    }
                    int startLine = lineIntercept(slopeEndX + cameraX, slopeEndY + cameraY, wallGradient);
                    startLine += 2;
                    if (unitState[unit][0] != animationFor(unit, 231)) {
                        unitState[unit][0] = animationFor(unit, 231);
                        spriteGrid[1 + unitState[unit][16]][unit].setAnimation(unitState[unit][0]);
                    }
                    unitState[unit][5] = 0;
                    int crossing = lineCrossing(wallGradient, startLine, crossGradient, targetLine);
                    int crossX = lowHalf(crossing);
                    int crossY = highHalf(crossing);
                    int deltaX = x + cameraX - crossX;
                    int deltaY = y + cameraY - crossY;
                    unitState[unit][7] -= deltaX;
                    unitState[unit][8] -= deltaY;
                }
            } else if (probe == 10) {
                if (tileType == 67) {
                    unitState[unit][6] = 0;
                    int targetLine = lineIntercept(x + cameraX, y + cameraY, crossGradient);
                    if (tileType == 61) {
                        slopeEndX = slopeOriginX - tileWidth;
                        slopeEndY = slopeOriginY - tileHeight;
                    }
                    int startLine = lineIntercept(slopeEndX + cameraX, slopeEndY + cameraY, wallGradient);
                    startLine++;
                    unitState[unit][5] = 0;
                    int crossing = lineCrossing(wallGradient, startLine, crossGradient, targetLine);
                    int crossX = lowHalf(crossing);
                    int crossY = highHalf(crossing);
                    int deltaX = x + cameraX - crossX;
                    int deltaY = y + cameraY - crossY;
                    unitState[unit][7] -= deltaX;
                    unitState[unit][8] -= deltaY;
                    int moveLine = lineIntercept(slopeStartX + cameraX, slopeStartY + cameraY, crossGradient);
                    setStatus(new StringBuffer(" ").append(moveLine).append(" ::: ").append(targetLine).toString());
                    int distance = targetLine - moveLine;
                    if (distance != 0) {
                        int packed = packTriangleIndex(distance);
                        lowHalf(packed);
                        int speed = highHalf(packed);
                        setStatus(new StringBuffer("before speedValue ::").append(speed).toString());
                        if (speed < 2)
                            speed = 2;
                        unitState[unit][5] = -(speed + 2);
                        setStatus(new StringBuffer(" speedValue ::").append(speed).toString());
                    } else {
                        unitState[unit][5] = -2;
                    }
                } else {
                    int targetLine = lineIntercept(x + cameraX, y + cameraY, crossGradient);
                    if (tileType == 61) {
                        slopeEndX = slopeOriginX - tileWidth;
                        slopeEndY = slopeOriginY - tileHeight;
                    }
                    int startLine = lineIntercept(slopeEndX + cameraX, slopeEndY + cameraY, wallGradient);
                    startLine--;
                    if (unitState[unit][0] != animationFor(unit, 251)) {
                        unitState[unit][0] = animationFor(unit, 251);
                        spriteGrid[1 + unitState[unit][16]][unit].setAnimation(unitState[unit][0]);
                    }
                    unitState[unit][5] = 0;
                    int crossing = lineCrossing(wallGradient, startLine, crossGradient, targetLine);
                    int crossX = lowHalf(crossing);
                    int crossY = highHalf(crossing);
                    int deltaX = x + cameraX - crossX;
                    int deltaY = y + cameraY - crossY;
                    unitState[unit][7] -= deltaX;
                    unitState[unit][8] -= deltaY;
                }
            } else if (probe == 1) {
                setStatus(new StringBuffer(String.valueOf(probe)).append(" point one ").append(tileType).append(" ::: ").append(unitState[unit][3]).toString());
                if (tileType == 62 && unitState[unit][3] == 1) {
                    setStatus("Here ");
                    int startLine = lineIntercept(slopeEndX + cameraX, slopeEndY + cameraY, wallGradient);
                    lineIntercept(x + cameraX, y + cameraY, crossGradient);
                    int targetLine = lineIntercept(x + cameraX, y + cameraY, wallGradient);
                    setStatus(new StringBuffer(" constY2 ::").append(targetLine).append(" ::").append(startLine).toString());
                    int distance = startLine - targetLine;
                    if (distance != 0) {
                        int packed = packTriangleIndex(distance);
                        lowHalf(packed);
                        int speed = highHalf(packed);
                        setStatus(new StringBuffer("before speedValue ::").append(speed).toString());
                        if (speed < 2)
                            speed = 2;
                        unitState[unit][6] = speed + 1;
                        setStatus(new StringBuffer(" speedValue ::").append(speed).toString());
                    } else {
                        unitState[unit][6] = 2;
                    }
                    unitState[unit][5] = 0;
                } else if (tileType == 61) {
                    int targetLine = lineIntercept(x + cameraX, y + cameraY, crossGradient);
                    int moveLine = lineIntercept(slopeStartX + cameraX, slopeStartY + cameraY, crossGradient);
                    int startLine = lineIntercept(slopeEndX + cameraX, slopeEndY + cameraY, wallGradient);
                    startLine += 2;
                    unitState[unit][5] = 0;
                    final int crossing = lineCrossing(wallGradient, startLine, crossGradient, targetLine);
                    final int crossX = lowHalf(crossing);
                    final int crossY = highHalf(crossing);
                    int deltaX = x + cameraX - crossX;
                    int deltaY = y + cameraY - crossY;
                    unitState[unit][7] -= deltaX;
                    unitState[unit][8] -= deltaY;
                    setStatus(new StringBuffer("const2 ::").append(targetLine).append(" moveConst2 ::").append(moveLine).toString());
                    int distance = moveLine - targetLine;
                    setStatus(new StringBuffer(" distance ::").append(distance).toString());
                    if (distance != 0) {
                        int packed = packTriangleIndex(distance);
                        lowHalf(packed);
                        int speed = highHalf(packed);
                        setStatus(new StringBuffer("before speedValue ::").append(speed).toString());
                        if (speed < 2)
                            speed = 2;
                        unitState[unit][6] = speed + 1;
                        setStatus(new StringBuffer(" speedValue ::").append(speed).toString());
                    }
                } else {
                    if (tileType == 63) {
                        slopeEndX = slopeOriginX - tileWidth;
                        slopeEndY = slopeOriginY + tileHeight;
                    }
                    int startLine = lineIntercept(slopeEndX + cameraX, slopeEndY + cameraY, wallGradient);
                    startLine++;
                    int targetLine = lineIntercept(x + cameraX, y + cameraY, crossGradient);
                    if (unitState[unit][0] != animationFor(unit, 241)) {
                        unitState[unit][0] = animationFor(unit, 241);
                        spriteGrid[1 + unitState[unit][16]][unit].setAnimation(unitState[unit][0]);
                    }
                    unitState[unit][6] = 0;
                    int crossing = lineCrossing(wallGradient, startLine, crossGradient, targetLine);
                    int crossX = lowHalf(crossing);
                    int crossY = highHalf(crossing);
                    int deltaX = x + cameraX - crossX;
                    int deltaY = y + cameraY - crossY;
                    unitState[unit][7] -= deltaX;
                    unitState[unit][8] -= deltaY;
                }
            } else if (probe == 7) {
                if (tileType != 72 && tileType != 66) {
                    if (tileType == 62) {
                        slopeEndX = slopeOriginX + tileWidth;
                        slopeEndY = slopeOriginY - tileHeight;
                    }
                    int startLine = lineIntercept(slopeEndX + cameraX, slopeEndY + cameraY, wallGradient);
                    startLine -= 2;
                    int targetLine = lineIntercept(x + cameraX, y + cameraY, crossGradient);
                    unitState[unit][6] = 0;
                    if (unitState[unit][0] != animationFor(unit, 261)) {
                        unitState[unit][0] = animationFor(unit, 261);
                        spriteGrid[1 + unitState[unit][16]][unit].setAnimation(unitState[unit][0]);
                    }
                    int crossing = lineCrossing(wallGradient, startLine, crossGradient, targetLine);
                    int crossX = lowHalf(crossing);
                    final int crossY = highHalf(crossing);
                    int deltaX = x + cameraX - crossX;
                    int deltaY = y + cameraY - crossY;
                    unitState[unit][7] -= deltaX;
                    unitState[unit][8] -= deltaY;
                } else {
                    int startLine = lineIntercept(slopeEndX + cameraX, slopeEndY + cameraY, wallGradient);
                    if (tileType == 72) {
                        startLine += 2;
                    } else {
                        startLine -= 2;
                    }
                    int currentLine = lineIntercept(slopeEndX + cameraX, slopeEndY + cameraY, crossGradient);
                    int targetLine = lineIntercept(x + cameraX, y + cameraY, crossGradient);
                    int distance = targetLine - currentLine;
                    if (distance != 0) {
                        int packed = packTriangleIndex(distance);
                        lowHalf(packed);
                        int speed = highHalf(packed);
                        if (speed < 2)
                            speed = 2;
                        unitState[unit][6] = -(speed + 1);
                    }
                    unitState[unit][5] = 0;
                    final int crossing2 = lineCrossing(wallGradient, startLine, crossGradient, targetLine);
                    final int crossX2 = lowHalf(crossing2);
                    final int crossY2 = highHalf(crossing2);
                    int deltaX2 = x + cameraX - crossX2;
                    int deltaY2 = y + cameraY - crossY2;
                    unitState[unit][7] -= deltaX2;
                    unitState[unit][8] -= deltaY2;
                }
            }
        }
        return isblocked;
    }

    public void configureBox(int tileCol, int tileRow, int tileType) {
        // The box is relative to the cell. Example with tileHeight 16: 62 gives the top strip at y
        // 0, height 6; 63 gives the lower half at y 8, height 8; the listed kinds give the whole
        // cell. Any other kind keeps the previous box.
        switch (tileType) {
            default:
                break;
            case 61:
            case 64:
            case 65:
            case 66:
            case 67:
            case 68:
            case 69:
            case 70:
            case 71:
            case 72:
            case 73:
            case 74:
            case 75:
                cellBoxX = 0;
                cellBoxY = 0;
                cellBoxW = tileWidth;
                cellBoxH = tileHeight;
                break;
            case 62:
                cellBoxX = 0;
                cellBoxY = 0;
                cellBoxW = tileWidth;
                cellBoxH = (tileHeight >> 1) - 2;
                break;
            case 63:
                cellBoxX = 0;
                cellBoxY = tileHeight >> 1;
                cellBoxW = tileWidth;
                cellBoxH = tileHeight >> 1;
                break;
        }
    }

    public boolean inCellBox(int tileCol, int tileRow, int px, int py) {
        // Cells are placed 16 pixels apart (tileCol << 4), while the box size comes from tileWidth
        // and tileHeight.
        int cellX = tileCol << 4;
        return containsPoint(cellX + -cameraX + cellBoxX, ((tileRow << 4) + -cameraY) + cellBoxY, cellBoxW, cellBoxH, px, py);
    }

    public void adjustSpeed(int unit, int distance, int direction, int extra) {
        // distance becomes a packTriangleIndex rest, which shifts the position along direction (0
        // left, 1 right, 2 up, 3 down). steps + extra becomes the speed that way. Example:
        // distance 20 downward with extra 1 gives y + 5 and speed 3. Distance 0 gives speed 3 and
        // no shift. Other directions change nothing.
        int speed = 0;
        if (distance != 0) {
            int packed = packTriangleIndex(distance);
            distance = lowHalf(packed);
            speed = highHalf(packed);
        } else if (distance == 0) {
            speed = 2;
            extra = 1;
        }
        switch (direction) {
            default:
                return;
            case 0:
                unitState[unit][7] -= distance;
                unitState[unit][5] = -(speed + extra);
                return;
            case 1:
                unitState[unit][7] += distance;
                unitState[unit][5] = speed + extra;
                return;
            case 2:
                unitState[unit][8] -= distance;
                unitState[unit][6] = -(speed + extra);
                return;
            case 3:
                unitState[unit][8] += distance;
                unitState[unit][6] = speed + extra;
                return;
        }
    }

/*
 * Applies the tile effects and movement rules at one probe of the unit.
 */
    public int resolveContact(int unit, int tileX, int tileY, int x, int y, int probe) {
        // Returns 100 + probe when this probe counts as a hit for scanFlatProbes, otherwise 0.
        // Along the way it shifts [7],[8] and sets speeds to move the unit along, onto or off half
        // tiles.
        int result = 0;
        int cellLeft = (tileX << 4) - cameraX;
        int cellTop = (tileY << 4) - cameraY;
        int tile = stageAt(tileX, tileY);
        // Tile 63 anywhere, 62 at probes 0, 1, 5 and 6, and 67 at probe 11 are tested against the
        // whole cell. Every other tile is tested against the box configureBox picks for it.
        if (tile == 63 || ((tile == 62) && (probe == 1 || probe == 5 || probe == 0 || probe == 6)) || (tile == 67 && probe == 11)) {
            configureBox(tileX, tileY, 61);
        } else {
            configureBox(tileX, tileY, tile);
        }
        if (inCellBox(tileX, tileY, x, y)) {
            // moveDir is the dominant axis of the speed: 0 left, 1 right, 2 up, 3 down.
            int moveDir = dominantDirection(unitState[unit][5], unitState[unit][6]);
            if (probe == 0) {
                if (tile != 69 && tile != 67 && tile != 63) {
                    if (tile != 66 && tile != 68) {
                        if (tile == 62) {
                            if (getTileClass(tileX, tileY + 1) == 3) {
                                result = 100 + probe;
                            }
                        } else if (tile != 73 && tile != 74) {
                            if (tile != 72 && tile != 73) {
                                if (tile == 75) {
                                    if (moveDir == 1 || moveDir == 2) {
                                        int oppositeClass = getTileClass(anchorPoints[6][0] + cameraX >> 4, anchorPoints[6][1] + cameraY >> 4);
                                        if (stageAt(anchorPoints[0][0] + cameraX >> 4, anchorPoints[9][1] + cameraY >> 4) == 75) {
                                            configureBox(tileX, tileY, 63);
                                        } else {
                                            configureBox(tileX, tileY, 61);
                                            tileY++;
                                        }
                                        if (oppositeClass == 0 && inCellBox(tileX, tileY, anchorPoints[0][0], anchorPoints[9][1])) {
                                            adjustSpeed(unit, magnitude(anchorPoints[9][1] - (cellTop + (tileWidth >> 1) - 1)), 2, 1);
                                            unitState[unit][5] = 0;
                                            unitState[unit][7] -= x - (cellLeft - 1);
                                        }
                                    }
                                } else if (tile == 61) {
                                    int mode = touchingTileMask(probe);
                                    if (mode == 0) {
                                        if (unitState[unit][0] != animationFor(unit, 70)) {
                                            unitState[unit][0] = animationFor(unit, 70);
                                            spriteGrid[1 + unitState[unit][16]][unit].setAnimation(unitState[unit][0]);
                                        }
                                    } else if (mode != 0 && unitState[unit][0] != animationFor(unit, mode == 3 ? 80 : 75)) {
                                        int animBase = mode == 3 ? 80 : 75;
                                        unitState[unit][0] = animationFor(unit, animBase);
                                        spriteGrid[1 + unitState[unit][16]][unit].setAnimation(unitState[unit][0]);
                                    }
                                    if (unitState[unit][12] == 1) {
                                        unitState[unit][5] = -speedStepX;
                                    } else {
                                        unitState[unit][5] = 0;
                                    }
                                    unitState[unit][7] -= x - (cellLeft - 1);
                                }
                            } else {
                                configureBox(tileX, tileY, 61);
                                if (inCellBox(tileX, tileY, x, y) && (moveDir == 1 || moveDir == 3)) {
                                    int anchorY = anchorPoints[3][1];
                                    int down = magnitude(anchorY - (cellTop + 6));
                                    if (anchorY <= cellTop + 6) {
                                        adjustSpeed(unit, down, 3, 1);
                                        unitState[unit][5] = 0;
                                        unitState[unit][7] -= x - (cellLeft - 1);
                                    }
                                }
                            }
                        } else if (moveDir == 1) {
                            int anchorY = anchorPoints[3][1];
                            // This is the share of the unit's height above the edge, as a percent
                            // of 2 * halfHeight. Example: cell top 100, top anchor at 80 and
                            // halfHeight 20 give (101 - 80) * 100 / 40 = 52.
                            int percent = ((tile == 74 ? tileHeight + cellTop + 1 : cellTop + 1) - anchorY) * 100 / (lookupStatTable(unitState[unit][10], 1) << 1);
                            if (tile == 74) {
                                configureBox(tileX, tileY, 63);
                            } else {
                                configureBox(tileX, tileY, 62);
                            }
                            if (inCellBox(tileX, tileY, x, y)) {
                                // Raw ids 170..183 are the split poses used at probe 0. While the
                                // unit is not in one, a matching split row starts one, offset by
                                // drops for the flipped side, and stops the unit. No match nudges
                                // it upward off the edge instead.
                                if (unitState[unit][0] != 183 && unitState[unit][0] != 182 && unitState[unit][0] != 180 && unitState[unit][0] != 181
                                        && unitState[unit][0] != 170 && unitState[unit][0] != 173 && unitState[unit][0] != 175 && unitState[unit][0] != 174
                                        && unitState[unit][0] != 171 && unitState[unit][0] != 172 && unitState[unit][0] != 176 && unitState[unit][0] != 177
                                        && unitState[unit][0] != 178 && unitState[unit][0] != 179) {
                                    int flipped = 0;
                                    // Below 50 the share is mirrored to 100 - percent and flipped
                                    // is set, so splitRowFor always sees 50 or more.
                                    if (percent < 50) {
                                        flipped = 1;
                                        percent = 100 - percent;
                                    }
                                    int splitIndex = splitRowFor(unitState[unit][10], percent);
                                    if (splitIndex != -1) {
                                        int offset = flipped == 0 ? 0 : drops[5 - unitState[unit][10] / 20];
                                        // Probe 0 rows start 14 further into splitSpecs. Probes 3
                                        // and 4 use +7, probes 8, 9 and 10 use +21, and probe 6
                                        // uses the rows as they are.
                                        splitIndex += 14;
                                        unitState[unit][0] = flipped == 0 ? splitSpecs[splitIndex][0] : splitSpecs[splitIndex][0] + offset;
                                        spriteGrid[1 + unitState[unit][16]][unit].setAnimation(unitState[unit][0]);
                                        unitState[unit][5] = 0;
                                        unitState[unit][6] = 0;
                                    } else {
                                        adjustSpeed(unit, anchorPoints[9][1] - (cellTop + (tileHeight >> 1) - 1), 2, 1);
                                    }
                                } else if (spriteGrid[1 + unitState[unit][16]][unit].getAnimationTime() >= gameState.duration(unitState[unit][0])) {
                                    int flipped = 0;
                                    if (percent < 50) {
                                        flipped = 1;
                                        percent = 100 - percent;
                                    }
                                    int splitIndex = splitRowFor(unitState[unit][10], percent);
                                    int sizeA = splitSpecs[splitIndex][flipped == 0 ? 2 : 1];
                                    int sizeB = splitSpecs[splitIndex][flipped == 0 ? 1 : 2];
                                    int packedValues = splitBudget(unitState[unit][10], unitState[unit][17], sizeA, sizeB);
                                    int valueA = lowHalf(packedValues);
                                    int valueB = highHalf(packedValues);
                                    // Once the split pose has played, the unit splits in two. The
                                    // smaller part takes a free slot at collision rect 1 and is
                                    // dropped when no slot is left. The larger part stays in this
                                    // slot at rect 0. splitBudget shares the value between them.
                                    int freeSlot = findFreeSlot();
                                    int frame = spriteGrid[1 + unitState[unit][16]][unit].currentSequence();
                                    int[] parts = new int[5];
                                    animations[1 + unitState[unit][16]].collectParts(frame, 0, parts, 1);
                                    int partX1 = parts[0];
                                    int partY1 = parts[1];
                                    int unitX = unitState[unit][7];
                                    int unitY = unitState[unit][8];
                                    int smallSize = sizeA <= sizeB ? sizeA : sizeB;
                                    int smallValue = smallSize == sizeA ? valueA : valueB;
                                    if (freeSlot < MAX_ENTITIES) {
                                        // Both parts leave in direction 1 with x speed 4; at probe
                                        // 6 they leave in direction 0 with -4.
                                        spawnUnit(freeSlot, 1, smallSize, 1, 4, 0, unitX + partX1, unitY + partY1, unitState[unit][16], smallValue);
                                    }
                                    int sameSlot = unit;
                                    animations[1 + unitState[unit][16]].collectParts(frame, 0, parts, 0);
                                    int partX2 = parts[0];
                                    int partY2 = parts[1];
                                    int bigSize = sizeA > sizeB ? sizeA : sizeB;
                                    int bigValue = bigSize == sizeA ? valueA : valueB;
                                    spawnUnit(sameSlot, 1, bigSize, 1, 4, 0, unitX + partX2, unitY + partY2, unitState[sameSlot][16], bigValue);
                                }
                                unitState[unit][5] = 0;
                                unitState[unit][7] -= x - (cellLeft - 1);
                            } else if (tile == 74) {
                                adjustSpeed(unit, anchorPoints[9][1] - (cellTop + (tileHeight >> 1) - 1), 2, 1);
                                unitState[unit][5] = 0;
                                unitState[unit][7] += cellLeft - x;
                            } else if (tile == 73) {
                                adjustSpeed(unit, magnitude(anchorPoints[3][1] - (cellTop + 6)), 3, 1);
                                unitState[unit][5] = 0;
                                unitState[unit][7] += cellLeft - x;
                            }
                        } else if (moveDir == 3) {
                            configureBox(tileX, tileY, 61);
                            if (inCellBox(tileX, tileY, x, y)) {
                                adjustSpeed(unit, x - (cellLeft - 1), 0, 1);
                            }
                        } else if (moveDir == 2 && inCellBox(tileX, tileY, x, y)) {
                            adjustSpeed(unit, x - (cellLeft - 1), 0, 1);
                        }
                    } else if (moveDir != 1 && moveDir != 3) {
                        if (moveDir == 2) {
                            adjustSpeed(unit, x - (cellLeft - 1), 0, 1);
                        }
                    } else {
                        unitState[unit][5] = 0;
                        unitState[unit][7] -= x - (cellLeft - 1);
                        int anchorY = anchorPoints[3][1];
                        adjustSpeed(unit, magnitude(cellTop + (tileWidth >> 1) + 1 - anchorY), 3, 1);
                    }
                } else {
                    result = 100 + probe;
                    if (moveDir == 1) {
                        if (tile == 63) {
                            if (unitState[unit][10] > 40) {
                                unitState[unit][5] = 0;
                                int shift = x - (cellLeft - (1 + tileWidth >> 1));
                                unitState[unit][7] -= shift;
                            }
                        } else {
                            adjustSpeed(unit, magnitude(anchorPoints[9][1] - (cellTop + (tileWidth >> 1) - 1)), 2, 1);
                            unitState[unit][5] = 0;
                            unitState[unit][7] -= x - (cellLeft - 1);
                        }
                    } else if (moveDir == 3) {
                        if (tile == 63) {
                            if (unitState[unit][10] >= 40) {
                                configureBox(tileX, tileY, 63);
                                if (inCellBox(tileX, tileY, x, y)) {
                                    adjustSpeed(unit, x - (cellLeft - 1), 0, 1);
                                    unitState[unit][6] = 0;
                                }
                            }
                        } else if (inCellBox(tileX, tileY, x, y)) {
                            adjustSpeed(unit, x - (cellLeft - 1), 0, 1);
                            if (tile != 69) {
                                unitState[unit][6] = 0;
                            }
                        }
                    }
                }
            } else if (probe == 6) {
                if (tile == 65) {
                    if (moveDir != 0 && moveDir != 2) {
                        if ((moveDir == 1 || moveDir == 3) && getTileClass(anchorPoints[5][0] + cameraX >> 4, anchorPoints[5][1] + cameraY >> 4) == 0) {
                            adjustSpeed(unit, cellLeft + tileWidth + 2 - x, 1, 1);
                            unitState[unit][6] = 0;
                            unitState[unit][8] -= y - (cellTop - 1);
                        }
                    } else {
                        adjustSpeed(unit, magnitude(anchorPoints[9][1] - (cellTop + (tileWidth >> 1) - 1)), 2, 1);
                        unitState[unit][5] = 0;
                        int shift = x - (cellLeft + tileWidth);
                        unitState[unit][7] -= shift;
                    }
                } else if (tile != 69 && tile != 75) {
                    if (tile != 64 && tile != 68) {
                        if (tile != 70 && tile != 71) {
                            if (tile == 72) {
                                configureBox(tileX, tileY, 61);
                                if (inCellBox(tileX, tileY, x, y) && (moveDir == 0 || moveDir == 3)) {
                                    int width = lookupStatTable(unitState[unit][10], 0);
                                    int height = lookupStatTable(unitState[unit][10], 1);
                                    layoutPoints(unitState[unit][7] - cameraX, unitState[unit][8] - cameraY - (height + 2), width, height);
                                    int anchorY = anchorPoints[3][1];
                                    int down = magnitude(anchorY - (cellTop + 6));
                                    if (anchorY <= cellTop + 6) {
                                        adjustSpeed(unit, down, 3, 1);
                                        unitState[unit][5] = 0;
                                        int shift = x - (cellLeft + tileWidth);
                                        unitState[unit][7] -= shift;
                                    }
                                }
                            } else if (tile == 63) {
                                if (getTileClass(tileX, tileY - 1) == 3) {
                                    result = 100 + probe;
                                }
                                if (moveDir == 0) {
                                    if (unitState[unit][10] > 40) {
                                        unitState[unit][5] = 0;
                                        int shift = cellLeft + tileWidth + (tileWidth >> 1) + 1 - x;
                                        unitState[unit][7] += shift;
                                    }
                                } else if (moveDir == 3 && tile == 63 && unitState[unit][10] >= 40) {
                                    configureBox(tileX, tileY, 63);
                                    if (inCellBox(tileX, tileY, x, y)) {
                                        adjustSpeed(unit, cellLeft + tileWidth - x, 1, 1);
                                        unitState[unit][6] = 0;
                                        unitState[unit][8] -= y - cellTop;
                                    }
                                }
                            } else if (tile == 62) {
                                if (getTileClass(tileX, tileY + 1) == 3) {
                                    result = 100 + probe;
                                }
                            } else if (tile == 61) {
                                int mode = touchingTileMask(probe);
                                if (mode == 0) {
                                    if (unitState[unit][0] != animationFor(unit, 55)) {
                                        unitState[unit][0] = animationFor(unit, 55);
                                        spriteGrid[1 + unitState[unit][16]][unit].setAnimation(unitState[unit][0]);
                                    }
                                } else if (mode != 0 && unitState[unit][0] != animationFor(unit, mode == 3 ? 65 : 60)) {
                                    int animBase = mode == 3 ? 65 : 60;
                                    unitState[unit][0] = animationFor(unit, animBase);
                                    spriteGrid[1 + unitState[unit][16]][unit].setAnimation(unitState[unit][0]);
                                }
                                if (unitState[unit][12] == 1) {
                                    unitState[unit][5] = speedStepX;
                                } else {
                                    unitState[unit][5] = 0;
                                }
                                int shift = x - (cellLeft + tileWidth);
                                unitState[unit][7] -= shift;
                            }
                        } else if (moveDir != 0 && moveDir != 2) {
                            if (moveDir == 3) {
                                configureBox(tileX, tileY, 61);
                                if (inCellBox(tileX, tileY, x, y)) {
                                    adjustSpeed(unit, tileWidth - (x - ((tileX << 4) - cameraX)), 1, 1);
                                }
                            } else if (moveDir == 2) {
                                configureBox(tileX, tileY, 61);
                                if (inCellBox(tileX, tileY, x, y)) {
                                    adjustSpeed(unit, tileWidth - (x - ((tileX << 4) - cameraX)), 1, 1);
                                }
                            }
                        } else {
                            int anchorY = anchorPoints[3][1];
                            int percent = ((tile == 71 ? tileHeight + cellTop + 1 : cellTop + 1) - anchorY) * 100 / (lookupStatTable(unitState[unit][10], 1) << 1);
                            if (tile == 71) {
                                configureBox(tileX, tileY, 63);
                            } else {
                                configureBox(tileX, tileY, 62);
                            }
                            if (inCellBox(tileX, tileY, x, y)) {
                                if (unitState[unit][0] != 155 && unitState[unit][0] != 154 && unitState[unit][0] != 153 && unitState[unit][0] != 152
                                        && unitState[unit][0] != 142 && unitState[unit][0] != 145 && unitState[unit][0] != 147 && unitState[unit][0] != 146
                                        && unitState[unit][0] != 143 && unitState[unit][0] != 144 && unitState[unit][0] != 148 && unitState[unit][0] != 149
                                        && unitState[unit][0] != 150 && unitState[unit][0] != 151) {
                                    int flipped = 0;
                                    if (percent < 50) {
                                        flipped = 1;
                                        percent = 100 - percent;
                                    }
                                    int splitIndex = splitRowFor(unitState[unit][10], percent);
                                    if (splitIndex != -1) {
                                        int offset = flipped == 0 ? 0 : drops[5 - unitState[unit][10] / 20];
                                        unitState[unit][0] = flipped == 0 ? splitSpecs[splitIndex][0] : splitSpecs[splitIndex][0] + offset;
                                        spriteGrid[1 + unitState[unit][16]][unit].setAnimation(unitState[unit][0]);
                                        unitState[unit][5] = 0;
                                        unitState[unit][6] = 0;
                                    } else {
                                        adjustSpeed(unit, anchorPoints[9][1] - (cellTop + (tileHeight >> 1) - 1), 2, 1);
                                    }
                                } else if (spriteGrid[1 + unitState[unit][16]][unit].getAnimationTime() >= gameState.duration(unitState[unit][0])) {
                                    int flipped = 0;
                                    if (percent < 50) {
                                        flipped = 1;
                                        percent = 100 - percent;
                                    }
                                    int splitIndex = splitRowFor(unitState[unit][10], percent);
                                    int sizeA = splitSpecs[splitIndex][flipped == 0 ? 2 : 1];
                                    int sizeB = splitSpecs[splitIndex][flipped == 0 ? 1 : 2];
                                    int packedValues = splitBudget(unitState[unit][10], unitState[unit][17], sizeA, sizeB);
                                    int valueA = lowHalf(packedValues);
                                    int valueB = highHalf(packedValues);
                                    int freeSlot = findFreeSlot();
                                    int frame = spriteGrid[1 + unitState[unit][16]][unit].currentSequence();
                                    int[] parts = new int[5];
                                    animations[1 + unitState[unit][16]].collectParts(frame, 0, parts, 1);
                                    int partX1 = parts[0];
                                    int partY1 = parts[1];
                                    int unitX = unitState[unit][7];
                                    int unitY = unitState[unit][8];
                                    int smallSize = sizeA <= sizeB ? sizeA : sizeB;
                                    int smallValue = smallSize == sizeA ? valueA : valueB;
                                    if (freeSlot < MAX_ENTITIES) {
                                        spawnUnit(freeSlot, 1, smallSize, 0, -4, 0, unitX + partX1, unitY + partY1, unitState[unit][16], smallValue);
                                    }
                                    int sameSlot = unit;
                                    animations[1 + unitState[unit][16]].collectParts(frame, 0, parts, 0);
                                    int partX2 = parts[0];
                                    int partY2 = parts[1];
                                    int bigSize = sizeA > sizeB ? sizeA : sizeB;
                                    int bigValue = bigSize == sizeA ? valueA : valueB;
                                    spawnUnit(sameSlot, 1, bigSize, 0, -4, 0, unitX + partX2, unitY + partY2, unitState[sameSlot][16], bigValue);
                                }
                                unitState[unit][5] = 0;
                                int shift = x - (cellLeft + tileWidth);
                                unitState[unit][7] -= shift;
                            } else if (tile == 71) {
                                adjustSpeed(unit, anchorPoints[9][1] - (cellTop + (tileHeight >> 1) - 1), 2, 1);
                                unitState[unit][5] = 0;
                                int shift = cellLeft + tileWidth - x;
                                unitState[unit][7] += shift;
                            } else if (tile == 70) {
                                adjustSpeed(unit, magnitude(anchorPoints[3][1] - (cellTop + 7)), 3, 1);
                                unitState[unit][5] = 0;
                                int shift = cellLeft + tileWidth - x;
                                unitState[unit][7] += shift;
                            }
                        }
                    } else if (moveDir != 0 && moveDir != 3) {
                        if ((moveDir == 2 || moveDir == 1) && getTileClass(anchorPoints[5][0] + cameraX >> 4, anchorPoints[5][1] + cameraY >> 4) == 0) {
                            adjustSpeed(unit, cellLeft + tileWidth + 2 - x, 1, 1);
                            unitState[unit][6] = 0;
                            int shift = y - (cellTop + tileHeight);
                            unitState[unit][8] -= shift;
                        }
                    } else {
                        if (getTileClass(tileX, tileY + 1) == 3) {
                            result = 100 + probe;
                        }
                        int anchorY = anchorPoints[3][1];
                        adjustSpeed(unit, magnitude(cellTop + (tileWidth >> 1) + 1 - anchorY), 3, 1);
                        unitState[unit][5] = 0;
                        int shift = x - (cellLeft + tileWidth);
                        unitState[unit][7] -= shift;
                    }
                } else if (moveDir == 0 || moveDir == 2) {
                    int oppositeClass = getTileClass(anchorPoints[0][0] + cameraX >> 4, anchorPoints[0][1] + cameraY >> 4);
                    if (stageAt(anchorPoints[6][0] + cameraX >> 4, anchorPoints[9][1] + cameraY >> 4) == 75) {
                        configureBox(tileX, tileY, 63);
                    } else {
                        configureBox(tileX, tileY, 61);
                        tileY++;
                    }
                    if (oppositeClass == 0 && inCellBox(tileX, tileY, anchorPoints[6][0], anchorPoints[9][1])) {
                        adjustSpeed(unit, magnitude(anchorPoints[9][1] - (cellTop + (tileWidth >> 1) - 1)), 2, 1);
                        unitState[unit][5] = 0;
                        int shift = x - (cellLeft + tileWidth);
                        unitState[unit][7] -= shift;
                    }
                }
            } else if (probe == 3) {
                if (tile != 64 && tile != 66 && tile != 70 && tile != 73) {
                    if (tile == 68) {
                        configureBox(tileX, tileY, 62);
                        if (inCellBox(tileX, tileY, x, y)) {
                            if (unitState[unit][0] != animationFor(unit, 85)) {
                                unitState[unit][0] = animationFor(unit, 85);
                                spriteGrid[1 + unitState[unit][16]][unit].setAnimation(unitState[unit][0]);
                            }
                            if (unitState[unit][12] == 1) {
                                unitState[unit][6] = speedStepY;
                            } else {
                                unitState[unit][6] = 0;
                            }
                            int shift = y - (cellTop + cellBoxH + 1);
                            unitState[unit][8] -= shift;
                        }
                    } else if (tile == 72) {
                        configureBox(tileX, tileY, 62);
                        if (inCellBox(tileX, tileY, x, y) && (moveDir == 2 || moveDir == 0 || moveDir == 1)) {
                            int anchorX = anchorPoints[0][0];
                            int center = cellLeft + (tileWidth >> 1);
                            int width = lookupStatTable(unitState[unit][10], 0);
                            int percent = magnitude(center - anchorX) * 100 / (width << 1);
                            if (unitState[unit][0] != 169 && unitState[unit][0] != 168 && unitState[unit][0] != 167 && unitState[unit][0] != 166
                                    && unitState[unit][0] != 156 && unitState[unit][0] != 159 && unitState[unit][0] != 161 && unitState[unit][0] != 160
                                    && unitState[unit][0] != 157 && unitState[unit][0] != 158 && unitState[unit][0] != 164 && unitState[unit][0] != 163
                                    && unitState[unit][0] != 162 && unitState[unit][0] != 165) {
                                int flipped = 0;
                                if (percent < 50) {
                                    flipped = 1;
                                    percent = 100 - percent;
                                }
                                int splitIndex = splitRowFor(unitState[unit][10], percent);
                                if (splitIndex != -1) {
                                    int size = unitState[unit][10];
                                    if (size > 60) {
                                        size = 60;
                                    }
                                    int offset = flipped == 0 ? 0 : drops[5 - size / 20];
                                    splitIndex += 7;
                                    unitState[unit][0] = flipped == 0 ? splitSpecs[splitIndex][0] : splitSpecs[splitIndex][0] + offset;
                                    spriteGrid[1 + unitState[unit][16]][unit].setAnimation(unitState[unit][0]);
                                    unitState[unit][5] = 0;
                                    unitState[unit][6] = 0;
                                    int shift = y - (cellTop + cellBoxH + 1);
                                    unitState[unit][8] -= shift;
                                } else if (splitIndex == -1) {
                                    if (anchorPoints[3][0] > cellLeft + (tileWidth >> 1)) {
                                        setStatus("Move right side");
                                        settleOnHalfTile(tileX, tileY, x, unit, tile, cellLeft, cellTop, 8);
                                    } else {
                                        setStatus("Move Left side");
                                        settleOnHalfTile(tileX, tileY, x, unit, tile, cellLeft, cellTop, 10);
                                    }
                                }
                            } else if (spriteGrid[1 + unitState[unit][16]][unit].getAnimationTime() >= gameState.duration(unitState[unit][0])) {
                                int flipped = 0;
                                if (percent < 50) {
                                    flipped = 1;
                                    percent = 100 - percent;
                                }
                                int splitIndex = splitRowFor(unitState[unit][10], percent);
                                int sizeA = splitSpecs[splitIndex][flipped == 0 ? 2 : 1];
                                int sizeB = splitSpecs[splitIndex][flipped == 0 ? 1 : 2];
                                int packedValues = splitBudget(unitState[unit][10], unitState[unit][17], sizeA, sizeB);
                                int valueA = lowHalf(packedValues);
                                int valueB = highHalf(packedValues);
                                int freeSlot = findFreeSlot();
                                int frame = spriteGrid[1 + unitState[unit][16]][unit].currentSequence();
                                int[] parts = new int[5];
                                animations[1 + unitState[unit][16]].collectParts(frame, 0, parts, 1);
                                int partX1 = parts[0];
                                int partY1 = parts[1];
                                int unitX = unitState[unit][7];
                                int unitY = unitState[unit][8];
                                int smallSize = sizeA <= sizeB ? sizeA : sizeB;
                                int smallValue = smallSize == sizeA ? valueA : valueB;
                                if (freeSlot < MAX_ENTITIES) {
                                    spawnUnit(freeSlot, 1, smallSize, 2, 0, 4, unitX + partX1, unitY + partY1, unitState[unit][16], smallValue);
                                }
                                int sameSlot = unit;
                                animations[1 + unitState[unit][16]].collectParts(frame, 0, parts, 0);
                                int partX2 = parts[0];
                                int partY2 = parts[1];
                                int bigSize = sizeA > sizeB ? sizeA : sizeB;
                                int bigValue = bigSize == sizeA ? valueA : valueB;
                                spawnUnit(sameSlot, 1, bigSize, 2, 0, -4, unitX + partX2, unitY + partY2, unitState[sameSlot][16], bigValue);
                                unitState[unit][6] = 0;
                                int shift = y - (cellTop + cellBoxH + 1);
                                unitState[unit][8] -= shift;
                            } else {
                                unitState[unit][6] = 0;
                                int shift = y - (cellTop + cellBoxH + 1);
                                unitState[unit][8] -= shift;
                            }
                        }
                    } else if (tile == 61) {
                        unitState[unit][6] = 0;
                        int shift = cellTop + cellBoxH + 1 - y;
                        unitState[unit][8] += shift + ((tileHeight >> 1) - 2);
                    } else if (tile != 63 && tile != 67 && tile != 65 && tile != 74 && tile != 71) {
                        if (tile == 62) {
                            if (unitState[unit][0] != animationFor(unit, 85)) {
                                unitState[unit][0] = animationFor(unit, 85);
                                spriteGrid[1 + unitState[unit][16]][unit].setAnimation(unitState[unit][0]);
                            }
                            if (unitState[unit][12] == 1) {
                                unitState[unit][6] = speedStepY;
                            } else {
                                unitState[unit][6] = 0;
                            }
                            int shift = y - (cellTop + cellBoxH + 1);
                            unitState[unit][8] -= shift;
                        }
                    } else if (moveDir == 2) {
                        unitState[unit][6] = 0;
                        int shift = cellTop + tileHeight + (tileHeight >> 1) + 1 - y;
                        unitState[unit][8] += shift;
                    }
                } else {
                    settleOnHalfTile(tileX, tileY, x, unit, tile, cellLeft, cellTop, probe);
                }
            } else if (probe == 7) {
                if (getTileClass(tileX, tileY - 1) == 3) {
                    result = 100 + probe;
                }
                if ((moveDir == 3 || moveDir == 1) && (tile == 65 || tile == 67 || tile == 75 || tile == 71 || tile == 69)) {
                    int probeTile = stageAt(anchorPoints[8][0] + cameraX >> 4, anchorPoints[8][1] + cameraY >> 4);
                    if (probeTile != 65 && probeTile != 67 && probeTile != 75 && probeTile != 71 && probeTile != 69) {
                        settleOnHalfTile(tileX, tileY, x, unit, tile, cellLeft, cellTop, probe);
                    }
                }
            } else if (probe == 9) {
                if (tile != 65 && tile != 67 && tile != 74 && tile != 71) {
                    if (tile == 69) {
                        configureBox(tileX, tileY, 63);
                        if (inCellBox(tileX, tileY, x, y)) {
                            if (unitState[unit][0] != animationFor(unit, 90)) {
                                unitState[unit][0] = animationFor(unit, 90);
                                spriteGrid[1 + unitState[unit][16]][unit].setAnimation(unitState[unit][0]);
                            }
                            if (graphicAt(tileX, tileY - 1) >= slipperyGraphicMin[1]) {
                                unitState[unit][12] = 1;
                            }
                            if (unitState[unit][12] == 1) {
                                unitState[unit][6] = -speedStepY;
                            } else {
                                unitState[unit][6] = 0;
                            }
                            int shift = y - (cellTop + cellBoxH - 1);
                            unitState[unit][8] -= shift;
                        } else if (graphicAt(tileX, tileY - 1) >= slipperyGraphicMin[1]) {
                            unitState[unit][12] = 1;
                        }
                    } else if (tile == 61) {
                        unitState[unit][6] = 0;
                        int shift = y - (cellTop - (tileHeight + 1));
                        unitState[unit][8] -= shift;
                    } else if (tile == 75) {
                        configureBox(tileX, tileY, 63);
                        if (inCellBox(tileX, tileY, x, y) && (moveDir == 3 || moveDir == 0 || moveDir == 1)) {
                            int anchorX = anchorPoints[0][0];
                            int center = cellLeft + (tileWidth >> 1);
                            int width = lookupStatTable(unitState[unit][10], 0);
                            int percent = magnitude(center - anchorX) * 100 / (width << 1);
                            if (unitState[unit][0] != 197 && unitState[unit][0] != 196 && unitState[unit][0] != 195 && unitState[unit][0] != 194
                                    && unitState[unit][0] != 184 && unitState[unit][0] != 187 && unitState[unit][0] != 186 && unitState[unit][0] != 188
                                    && unitState[unit][0] != 185 && unitState[unit][0] != 189 && unitState[unit][0] != 192 && unitState[unit][0] != 191
                                    && unitState[unit][0] != 190 && unitState[unit][0] != 193) {
                                int flipped = 0;
                                if (percent < 50) {
                                    flipped = 1;
                                    percent = 100 - percent;
                                }
                                int splitIndex = splitRowFor(unitState[unit][10], percent);
                                if (splitIndex != -1) {
                                    int size = unitState[unit][10];
                                    if (size > 60) {
                                        size = 60;
                                    }
                                    int offset = flipped == 0 ? 0 : drops[5 - size / 20];
                                    splitIndex += 21;
                                    unitState[unit][0] = flipped == 0 ? splitSpecs[splitIndex][0] : splitSpecs[splitIndex][0] + offset;
                                    spriteGrid[1 + unitState[unit][16]][unit].setAnimation(unitState[unit][0]);
                                    unitState[unit][5] = 0;
                                    unitState[unit][6] = 0;
                                    int shift = y - (cellTop + cellBoxH - 1);
                                    unitState[unit][8] -= shift;
                                } else if (splitIndex == -1) {
                                    setStatus(new StringBuffer(String.valueOf(cellLeft)).append(" :: Rolling :: ").append(anchorPoints[9][0]).toString());
                                    if (anchorPoints[9][0] > cellLeft + (tileWidth >> 1)) {
                                        setStatus("Move right side");
                                        settleOnHalfTile(tileX, tileY, x, unit, tile, cellLeft, cellTop, 8);
                                    } else {
                                        setStatus("Move Left side");
                                        settleOnHalfTile(tileX, tileY, x, unit, tile, cellLeft, cellTop, 10);
                                    }
                                }
                            } else if (spriteGrid[1 + unitState[unit][16]][unit].getAnimationTime() >= gameState.duration(unitState[unit][0])) {
                                int flipped = 0;
                                if (percent < 50) {
                                    flipped = 1;
                                    percent = 100 - percent;
                                }
                                int splitIndex = splitRowFor(unitState[unit][10], percent);
                                setStatus(new StringBuffer(" here index ::").append(splitIndex).toString());
                                int sizeA = splitSpecs[splitIndex][flipped == 0 ? 2 : 1];
                                int sizeB = splitSpecs[splitIndex][flipped == 0 ? 1 : 2];
                                int packedValues = splitBudget(unitState[unit][10], unitState[unit][17], sizeA, sizeB);
                                int valueA = lowHalf(packedValues);
                                int valueB = highHalf(packedValues);
                                int freeSlot = findFreeSlot();
                                int frame = spriteGrid[1 + unitState[unit][16]][unit].currentSequence();
                                int[] parts = new int[5];
                                animations[1 + unitState[unit][16]].collectParts(frame, 0, parts, 1);
                                int partX1 = parts[0];
                                int partY1 = parts[1];
                                int unitX = unitState[unit][7];
                                int unitY = unitState[unit][8];
                                int smallSize = sizeA <= sizeB ? sizeA : sizeB;
                                int smallValue = smallSize == sizeA ? valueA : valueB;
                                if (freeSlot < MAX_ENTITIES) {
                                    spawnUnit(freeSlot, 1, smallSize, 3, 0, -4, unitX + partX1, unitY + partY1, unitState[unit][16], smallValue);
                                }
                                int sameSlot = unit;
                                animations[1 + unitState[unit][16]].collectParts(frame, 0, parts, 0);
                                int partX2 = parts[0];
                                int partY2 = parts[1];
                                int bigSize = sizeA > sizeB ? sizeA : sizeB;
                                int bigValue = bigSize == sizeA ? valueA : valueB;
                                spawnUnit(sameSlot, 1, bigSize, 3, 0, -4, unitX + partX2, unitY + partY2, unitState[sameSlot][16], bigValue);
                                unitState[unit][6] = 0;
                                int shift = y - (cellTop + cellBoxH - 1);
                                unitState[unit][8] -= shift;
                            } else {
                                unitState[unit][6] = 0;
                                int shift = y - (cellTop + cellBoxH - 1);
                                unitState[unit][8] -= shift;
                            }
                        }
                    } else if (tile == 63) {
                        configureBox(tileX, tileY, 63);
                        if (inCellBox(tileX, tileY, x, y)) {
                            if (unitState[unit][0] != animationFor(unit, 90)) {
                                unitState[unit][0] = animationFor(unit, 90);
                                spriteGrid[1 + unitState[unit][16]][unit].setAnimation(unitState[unit][0]);
                            }
                            if (graphicAt(tileX, tileY - 1) >= slipperyGraphicMin[1]) {
                                unitState[unit][12] = 1;
                            }
                            if (unitState[unit][12] == 1) {
                                unitState[unit][6] = -speedStepY;
                            } else {
                                unitState[unit][6] = 0;
                            }
                            int shift = y - (cellTop + (tileHeight >> 1) - 1);
                            unitState[unit][8] -= shift;
                        } else if (graphicAt(tileX, tileY - 1) >= slipperyGraphicMin[1]) {
                            unitState[unit][12] = 1;
                        }
                    } else if ((tile == 66 || tile == 62 || tile == 64) && moveDir == 3) {
                        if (unitState[unit][0] != animationFor(unit, 90)) {
                            unitState[unit][0] = animationFor(unit, 90);
                            spriteGrid[1 + unitState[unit][16]][unit].setAnimation(unitState[unit][0]);
                        }
                        unitState[unit][6] = 0;
                        int shift = y - (cellTop - (tileHeight + 1));
                        unitState[unit][8] -= shift;
                    }
                } else {
                    settleOnHalfTile(tileX, tileY, x, unit, tile, cellLeft, cellTop, probe);
                    if (graphicAt(tileX, tileY - 1) >= slipperyGraphicMin[1]) {
                        configureBox(tileX, tileY, 63);
                        if (inCellBox(tileX, tileY, x, y)) {
                            unitState[unit][6] = -speedStepY;
                            int shift = y - (cellTop + (tileHeight >> 1) - 1);
                            unitState[unit][8] -= shift;
                        }
                        unitState[unit][12] = 1;
                    }
                }
            } else if (probe != 4 && probe != 2) {
                if (probe == 1) {
                    if (tile != 62 && tile != 68) {
                        if (tile == 66 || tile == 72 || tile == 73 || tile == 68) {
                            if (moveDir != 2 && moveDir != 0) {
                                if (moveDir == 1 || moveDir == 3) {
                                    int anchorY = anchorPoints[3][1];
                                    int down = magnitude(anchorY - (cellTop + 6));
                                    if (anchorY <= cellTop + 6) {
                                        adjustSpeed(unit, down, 3, 1);
                                        unitState[unit][5] = 0;
                                        unitState[unit][7] -= x - (cellLeft - 1);
                                    }
                                }
                            } else {
                                int probeTile = stageAt(anchorPoints[2][0] + cameraX >> 4, anchorPoints[2][1] + cameraY >> 4);
                                if (probeTile != 66 && probeTile != 72 && probeTile != 73 && probeTile != 68) {
                                    settleOnHalfTile(tileX, tileY, x, unit, tile, cellLeft, cellTop, probe);
                                }
                            }
                        }
                    } else {
                        result = contactCodeAt(tileX, tileY + 1, probe);
                    }
                } else if (probe == 5) {
                    if (tile == 62) {
                        result = contactCodeAt(tileX, tileY + 1, probe);
                    } else if (tile == 64 || tile == 72 || tile == 70 || tile == 68) {
                        if (moveDir != 2 && moveDir != 1) {
                            if (moveDir == 0 || moveDir == 3) {
                                int width = lookupStatTable(unitState[unit][10], 0);
                                int height = lookupStatTable(unitState[unit][10], 1);
                                layoutPoints(unitState[unit][7] - cameraX, unitState[unit][8] - cameraY - (height + 2), width, height);
                                int anchorY = anchorPoints[3][1];
                                int down = magnitude(anchorY - (cellTop + 6));
                                if (anchorY <= cellTop + 6) {
                                    adjustSpeed(unit, down, 3, 1);
                                    unitState[unit][5] = 0;
                                    int shift = x - (cellLeft + tileWidth);
                                    unitState[unit][7] -= shift;
                                }
                                result = contactCodeAt(tileX, tileY + 1, probe);
                            }
                        } else {
                            int anchorTileX = anchorPoints[4][0] + cameraX >> 4;
                            int anchorTileY = anchorPoints[4][1] + cameraY >> 4;
                            getTileClass(anchorTileX, anchorTileY);
                            int probeTile = stageAt(anchorTileX, anchorTileY);
                            if (probeTile != 64 && probeTile != 72 && probeTile != 70 && probeTile != 68) {
                                settleOnHalfTile(tileX, tileY, x, unit, tile, cellLeft, cellTop, probe);
                            }
                        }
                    }
                } else if (probe != 8 && probe != 10) {
                    if (probe == 11) {
                        if (getTileClass(tileX, tileY - 1) == 3) {
                            result = 100 + probe;
                        }
                        if (tile == 65 || tile == 67 || tile == 75 || tile == 74 || tile == 69) {
                            int probeTile = stageAt(anchorPoints[10][0] + cameraX >> 4, anchorPoints[10][1] + cameraY >> 4);
                            if (probeTile != 65 && probeTile != 67 && probeTile != 75 && probeTile != 74 && probeTile != 69 && (moveDir == 3 || moveDir == 0)) {
                                settleOnHalfTile(tileX, tileY, x, unit, tile, cellLeft, cellTop, probe);
                            }
                        }
                    }
                } else {
                    if (getTileClass(tileX, tileY - 1) == 3) {
                        result = 100 + probe;
                    }
                    int leftEdge = anchorPoints[6][0];
                    int rightEdge = anchorPoints[9][0];
                    if (probe == 10) {
                        leftEdge = anchorPoints[9][0];
                        rightEdge = anchorPoints[0][0];
                    }
                    if (tile == 75) {
                        configureBox(tileX, tileY, 63);
                        if (leftEdge < cellLeft && rightEdge >= cellLeft + tileWidth) {
                            if (inCellBox(tileX, tileY, x, y) && moveDir == 3) {
                                int anchorX = anchorPoints[0][0];
                                int center = cellLeft + (tileWidth >> 1);
                                int width = lookupStatTable(unitState[unit][10], 0);
                                int percent = magnitude(center - anchorX) * 100 / (width << 1);
                                if (unitState[unit][0] != 197 && unitState[unit][0] != 196 && unitState[unit][0] != 195 && unitState[unit][0] != 194
                                        && unitState[unit][0] != 184 && unitState[unit][0] != 187 && unitState[unit][0] != 186 && unitState[unit][0] != 188
                                        && unitState[unit][0] != 185 && unitState[unit][0] != 189 && unitState[unit][0] != 192 && unitState[unit][0] != 191
                                        && unitState[unit][0] != 190 && unitState[unit][0] != 193) {
                                    int flipped = 0;
                                    if (percent < 50) {
                                        flipped = 1;
                                        percent = 100 - percent;
                                    }
                                    int splitIndex = splitRowFor(unitState[unit][10], percent);
                                    setStatus(new StringBuffer(" index ::").append(splitIndex).toString());
                                    if (splitIndex != -1) {
                                        int offset = flipped == 0 ? 0 : drops[5 - unitState[unit][10] / 20];
                                        splitIndex += 21;
                                        unitState[unit][0] = flipped == 0 ? splitSpecs[splitIndex][0] : splitSpecs[splitIndex][0] + offset;
                                        spriteGrid[1 + unitState[unit][16]][unit].setAnimation(unitState[unit][0]);
                                        unitState[unit][5] = 0;
                                        unitState[unit][6] = 0;
                                    }
                                } else if (spriteGrid[1 + unitState[unit][16]][unit].getAnimationTime() >= gameState.duration(unitState[unit][0])) {
                                    int flipped = 0;
                                    if (percent < 50) {
                                        flipped = 1;
                                        percent = 100 - percent;
                                    }
                                    int splitIndex = splitRowFor(unitState[unit][10], percent);
                                    int sizeA = splitSpecs[splitIndex][flipped == 0 ? 2 : 1];
                                    int sizeB = splitSpecs[splitIndex][flipped == 0 ? 1 : 2];
                                    int packedValues = splitBudget(unitState[unit][10], unitState[unit][17], sizeA, sizeB);
                                    int valueA = lowHalf(packedValues);
                                    int valueB = highHalf(packedValues);
                                    int freeSlot = findFreeSlot();
                                    int frame = spriteGrid[1 + unitState[unit][16]][unit].currentSequence();
                                    int[] parts = new int[5];
                                    animations[1 + unitState[unit][16]].collectParts(frame, 0, parts, 1);
                                    int partX1 = parts[0];
                                    int partY1 = parts[1];
                                    int unitX = unitState[unit][7];
                                    int unitY = unitState[unit][8];
                                    int smallSize = sizeA <= sizeB ? sizeA : sizeB;
                                    int smallValue = smallSize == sizeA ? valueA : valueB;
                                    if (freeSlot < MAX_ENTITIES) {
                                        spawnUnit(freeSlot, 1, smallSize, 2, 0, -4, unitX + partX1, unitY + partY1, unitState[unit][16], smallValue);
                                    }
                                    int sameSlot = unit;
                                    animations[1 + unitState[unit][16]].collectParts(frame, 0, parts, 0);
                                    int partX2 = parts[0];
                                    int partY2 = parts[1];
                                    int bigSize = sizeA > sizeB ? sizeA : sizeB;
                                    int bigValue = bigSize == sizeA ? valueA : valueB;
                                    spawnUnit(sameSlot, 1, bigSize, 2, 0, -4, unitX + partX2, unitY + partY2, unitState[sameSlot][16], bigValue);
                                }
                                unitState[unit][6] = 0;
                                int shift = y - (cellTop + cellBoxH - 1);
                                unitState[unit][8] -= shift;
                            }
                        } else if (stageAt(anchorPoints[9][0] + cameraX >> 4, anchorPoints[9][1] + cameraY >> 4) != 75 && (moveDir == 3 || moveDir == 0 || moveDir == 1)) {
                            settleOnHalfTile(tileX, tileY, x, unit, tile, cellLeft, cellTop, probe);
                        }
                    } else if (tile == 69) {
                        if (stageAt(anchorPoints[9][0] + cameraX >> 4, anchorPoints[9][1] + cameraY >> 4) != 69 && (moveDir == 3 || moveDir == 0 || moveDir == 1)) {
                            settleOnHalfTile(tileX, tileY, x, unit, tile, cellLeft, cellTop, probe);
                        }
                    } else if (tile == 61 && leftEdge < cellLeft && rightEdge >= cellLeft + tileWidth) {
                        unitState[unit][6] = 0;
                        int shift = y - (cellTop - (tileHeight + 1));
                        unitState[unit][8] -= shift;
                    } else if (tile != 65 && tile != 67 && tile != 74 && tile != 71) {
                        if (tile == 63 && graphicAt(tileX, tileY - 1) >= slipperyGraphicMin[1]) {
                            unitState[unit][12] = 1;
                        }
                    } else {
                        int probeTile = stageAt(anchorPoints[9][0] + cameraX >> 4, anchorPoints[9][1] + cameraY >> 4);
                        if (probeTile != 65 && probeTile != 67 && probeTile != 74 && probeTile != 71 && (moveDir == 3 || moveDir == 0 || moveDir == 1)) {
                            settleOnHalfTile(tileX, tileY, x, unit, tile, cellLeft, cellTop, probe);
                        }
                    }
                }
            } else {
                int leftEdge = anchorPoints[6][0];
                int rightEdge = anchorPoints[3][0];
                if (probe == 2) {
                    leftEdge = anchorPoints[3][0];
                    rightEdge = anchorPoints[0][0];
                }
                if (tile == 72) {
                    configureBox(tileX, tileY, 62);
                    if (leftEdge < cellLeft && rightEdge >= cellLeft + tileWidth) {
                        if (inCellBox(tileX, tileY, x, y) && moveDir == 2) {
                            int anchorX = anchorPoints[0][0];
                            int center = cellLeft + (tileWidth >> 1);
                            int width = lookupStatTable(unitState[unit][10], 0);
                            int percent = magnitude(center - anchorX) * 100 / (width << 1);
                            if (unitState[unit][0] != 169 && unitState[unit][0] != 168 && unitState[unit][0] != 167 && unitState[unit][0] != 166
                                    && unitState[unit][0] != 156 && unitState[unit][0] != 159 && unitState[unit][0] != 161 && unitState[unit][0] != 160
                                    && unitState[unit][0] != 157 && unitState[unit][0] != 158 && unitState[unit][0] != 164 && unitState[unit][0] != 163
                                    && unitState[unit][0] != 162 && unitState[unit][0] != 165) {
                                int flipped = 0;
                                if (percent < 50) {
                                    flipped = 1;
                                    percent = 100 - percent;
                                }
                                int splitIndex = splitRowFor(unitState[unit][10], percent);
                                if (splitIndex != -1) {
                                    int offset = flipped == 0 ? 0 : drops[5 - unitState[unit][10] / 20];
                                    splitIndex += 7;
                                    unitState[unit][0] = flipped == 0 ? splitSpecs[splitIndex][0] : splitSpecs[splitIndex][0] + offset;
                                    spriteGrid[1 + unitState[unit][16]][unit].setAnimation(unitState[unit][0]);
                                    unitState[unit][5] = 0;
                                    unitState[unit][6] = 0;
                                }
                            } else if (spriteGrid[1 + unitState[unit][16]][unit].getAnimationTime() >= gameState.duration(unitState[unit][0])) {
                                int flipped = 0;
                                if (percent < 50) {
                                    flipped = 1;
                                    percent = 100 - percent;
                                }
                                int splitIndex = splitRowFor(unitState[unit][10], percent);
                                int sizeA = splitSpecs[splitIndex][flipped == 0 ? 2 : 1];
                                int sizeB = splitSpecs[splitIndex][flipped == 0 ? 1 : 2];
                                int packedValues = splitBudget(unitState[unit][10], unitState[unit][17], sizeA, sizeB);
                                int valueA = lowHalf(packedValues);
                                int valueB = highHalf(packedValues);
                                int freeSlot = findFreeSlot();
                                int frame = spriteGrid[1 + unitState[unit][16]][unit].currentSequence();
                                int[] parts = new int[5];
                                animations[1 + unitState[unit][16]].collectParts(frame, 0, parts, 1);
                                int partX1 = parts[0];
                                int partY1 = parts[1];
                                int unitX = unitState[unit][7];
                                int unitY = unitState[unit][8];
                                int smallSize = sizeA <= sizeB ? sizeA : sizeB;
                                int smallValue = smallSize == sizeA ? valueA : valueB;
                                if (freeSlot < MAX_ENTITIES) {
                                    spawnUnit(freeSlot, 1, smallSize, 2, 0, 4, unitX + partX1, unitY + partY1, unitState[unit][16], smallValue);
                                }
                                int sameSlot = unit;
                                animations[1 + unitState[unit][16]].collectParts(frame, 0, parts, 0);
                                int partX2 = parts[0];
                                int partY2 = parts[1];
                                int bigSize = sizeA > sizeB ? sizeA : sizeB;
                                int bigValue = bigSize == sizeA ? valueA : valueB;
                                spawnUnit(sameSlot, 1, bigSize, 2, 0, -4, unitX + partX2, unitY + partY2, unitState[sameSlot][16], bigValue);
                            }
                            unitState[unit][6] = 0;
                            int shift = y - (cellTop + cellBoxH + 1);
                            unitState[unit][8] -= shift;
                        }
                    } else if (stageAt(anchorPoints[3][0] + cameraX >> 4, anchorPoints[3][1] + cameraY >> 4) != 72 && (moveDir == 2 || moveDir == 0 || moveDir == 1)) {
                        settleOnHalfTile(tileX, tileY, x, unit, tile, cellLeft, cellTop, probe);
                    }
                } else if (tile == 68) {
                    if (leftEdge < cellLeft && rightEdge >= cellLeft + tileWidth) {
                        configureBox(tileX, tileY, 62);
                        if (inCellBox(tileX, tileY, x, y)) {
                            if (unitState[unit][0] != animationFor(unit, 85)) {
                                unitState[unit][0] = animationFor(unit, 85);
                                spriteGrid[1 + unitState[unit][16]][unit].setAnimation(unitState[unit][0]);
                            }
                            unitState[unit][6] = 0;
                            int shift = y - (cellTop + cellBoxH + 1);
                            unitState[unit][8] -= shift;
                        }
                    } else if (stageAt(anchorPoints[3][0] + cameraX >> 4, anchorPoints[3][1] + cameraY >> 4) != 68) {
                        settleOnHalfTile(tileX, tileY, x, unit, tile, cellLeft, cellTop, probe);
                    }
                } else if (tile == 61 && leftEdge < cellLeft && rightEdge >= cellLeft + tileWidth) {
                    if (moveDir == 2) {
                        unitState[unit][6] = 0;
                        int shift = cellTop + cellBoxH + 1 - y;
                        unitState[unit][8] += shift + (tileHeight >> 1);
                    } else if (moveDir == 3) {
                        unitState[unit][6] = 0;
                        int shift = y - (cellTop - (tileHeight + 1));
                        unitState[unit][8] -= shift;
                    }
                } else if (tile == 64 || tile == 66 || tile == 70 || tile == 73) {
                    int probeTile = stageAt(anchorPoints[3][0] + cameraX >> 4, anchorPoints[3][1] + cameraY >> 4);
                    if (probeTile != 64 && probeTile != 66 && probeTile != 70 && probeTile != 73) {
                        settleOnHalfTile(tileX, tileY, x, unit, tile, cellLeft, cellTop, probe);
                    }
                }
            }
        }
        return result;
    }

    // Sets the box for the kind given in tile and, when the probe point
    // (x, probeY) lies in it, pulls the unit back by the amount it went past
    // the box edge and pushes it sideways in the direction the kind selects.
    public void settleOnHalfTile(int tileX, int tileY, int x, int unit, int tile,
                             int cellLeft, int cellTop, int probe) {
        int probeY = 1;
        int nudge = 1;      // +1 for the top-edge kinds, -1 for the bottom-edge ones

        switch (tile) {
            case 64:
            case 66:
            case 72:
            case 70:
            case 73:
            case 68:
                configureBox(tileX, tileY, 62);
                probeY = anchorPoints[3][1];
                break;
            case 65:
            case 67:
            case 75:
            case 74:
            case 71:
            case 69:
                nudge = -1;
                configureBox(tileX, tileY, 63);
                probeY = anchorPoints[9][1];
                break;
            default:
                break;
        }

        if (!inCellBox(tileX, tileY, x, probeY)) {
            return;
        }
        unitState[unit][6] = 0;
        // The probe ends one pixel outside the box. For 62 that is just below the top strip. For
        // 63 it is just above the lower half, since there cellBoxH equals the half's offset.
        int overshoot = probeY - (cellTop + cellBoxH + nudge);
        unitState[unit][8] -= overshoot;

        // These kinds take their direction from the probe.
        if (tile == 75 || tile == 72 || tile == 69 || tile == 68) {
            // Left-side probes (4, 5, 7, 8) push right, like 64. Right-side probes (1, 2, 10, 11)
            // push left, like 66.
            if (probe == 8 || probe == 7 || probe == 4 || probe == 5) {
                tile = 64;
            } else if (probe == 10 || probe == 11 || probe == 2 || probe == 1) {
                tile = 66;
            }
        }

        if (tile == 64 || tile == 65 || tile == 70 || tile == 71) {
            adjustSpeed(unit, cellLeft + tileWidth - x, 1, 1);
        } else if (tile == 66 || tile == 67 || tile == 73 || tile == 74) {
            adjustSpeed(unit, x - cellLeft, 0, 1);
        }
    }

    // 100 plus probe when the tile class at (tileX, tileY) is 3, else 0.
    public int contactCodeAt(int tileX, int tileY, int probe) {
        if (getTileClass(tileX, tileY) == 3) {
            return 100 + probe;
        }
        return 0;
    }

    // Returns the first slot whose column 10 is 0 or whose column 4 is 3,
    // or MAX_ENTITIES when there is none.
    public int findFreeSlot() {
        for (int i = 0; i < MAX_ENTITIES; i++) {
            if (unitState[i][10] == 0
                    || unitState[i][4] == 3) {
                return i;
            }
        }
        return MAX_ENTITIES;
    }

    // Returns an index in 1..6, or -1 when nothing matches.
    public int splitRowFor(int size, int percent) {
        // Example: size 40 at 65 percent gives 6, and size 60 at 79 gives 5. 80 percent or more,
        // or a size of 20, gives -1.
        int index = -1;

        // Values above 60 are treated as 60.
        if (size > 60) {
            size = 60;
        }

        switch (size) {
            case 40:
                if (percent >= 50 && percent <= 79) {
                    index = 6;
                }
                break;
            case 60:
                if (percent >= 50 && percent <= 79) {
                    index = 5;
                }
                break;
            case 80:
                if (percent >= 60 && percent <= 80) {
                    index = 4;
                } else if (percent >= 50 && percent <= 59) {
                    index = 3;
                }
                break;
            case 100:
                if (percent >= 70 && percent <= 80) {
                    index = 2;
                } else if (percent >= 50 && percent <= 69) {
                    index = 1;
                }
                break;
            default:
                break;
        }

        return index;
    }

    public boolean containsPoint(int x, int y, int w, int h, int px, int py) {
        // Both edges count, so the box covers w + 1 by h + 1 pixels.
        return px >= x && px <= x + w && py >= y && py <= y + h;
    }

    // Unlike containsPoint the two ends may be given in either order.
    public boolean between(int from, int to, int value) {
        boolean result = false;

        if (from < to) {
            if (value >= from && value <= to) result = true;
        } else {
            if (value <= from && value >= to) result = true;
        }

        return result;
    }

    // True when, for both firstSlope and secondSlope, the scaled value of the third
    // point lies between those of the first two.
    public boolean inSlantedBox(int p1x, int p1y, int p2x, int p2y,
                                    int p3x, int p3y, int firstSlope, int secondSlope) {
        int startA = lineIntercept(p1x, p1y, firstSlope);
        int endA   = lineIntercept(p2x, p2y, firstSlope);
        int pointA = lineIntercept(p3x, p3y, firstSlope);

        int startB = lineIntercept(p1x, p1y, secondSlope);
        int endB   = lineIntercept(p2x, p2y, secondSlope);
        int pointB = lineIntercept(p3x, p3y, secondSlope);

        return between(startA, endA, pointA)
                && between(startB, endB, pointB);
    }

    // Fills the anchor-point table around (x, y): the four axis ends, the
    // points at 30 and 60 degrees mirrored into all four quadrants, two lower
    // points on a slightly larger ellipse and one just below the bottom end.
    public void layoutPoints(int x, int y, int halfWidth, int halfHeight) {
        // Probes 0 to 11 go round the ellipse every 30 degrees, starting at the right end and
        // passing over the top. 0 is right, 3 top, 6 left and 9 bottom, so neighbouring numbers
        // are neighbouring points and 11 sits next to 0. isTripleCluster, hasPartnerProbe and the
        // left/right probe groups in settleOnHalfTile depend on this numbering.
        int[][] corner = new int[2][2];

        for (int i = 0; i < 2; i++) {
            corner[i][0] = x + offsetX(halfWidth, PROBE_ANGLE_STEP + PROBE_ANGLE_STEP * i);
            corner[i][1] = y + offsetY(halfHeight, PROBE_ANGLE_STEP + PROBE_ANGLE_STEP * i);
        }

        anchorPoints[0][0] = x + halfWidth;
        anchorPoints[0][1] = y;

        anchorPoints[3][0] = x;
        anchorPoints[3][1] = y - halfHeight;

        anchorPoints[6][0] = x - halfWidth;
        anchorPoints[6][1] = y;

        anchorPoints[9][0] = x;
        anchorPoints[9][1] = y + halfHeight;

        // dx and dy are distances from the centre. The one computed 30-degree point is mirrored
        // into probes 5, 7 and 11 without further table lookups.
        int dx = corner[0][0] - x;
        int dy = y - corner[0][1];

        anchorPoints[1][0]  = corner[0][0];
        anchorPoints[1][1]  = corner[0][1];

        anchorPoints[5][0]  = x - dx;
        anchorPoints[5][1]  = y - dy;

        anchorPoints[7][0]  = x - dx;
        anchorPoints[7][1]  = y + dy;

        anchorPoints[11][0] = x + dx;
        anchorPoints[11][1] = y + dy;

        dx = corner[1][0] - x;
        dy = y - corner[1][1];

        anchorPoints[2][0]  = corner[1][0];
        anchorPoints[2][1]  = corner[1][1];

        anchorPoints[4][0]  = x - dx;
        anchorPoints[4][1]  = y - dy;

        anchorPoints[8][0]  = x - dx;
        anchorPoints[8][1]  = y + dy;

        anchorPoints[10][0] = x + dx;
        anchorPoints[10][1] = y + dy;

        // The 60-degree points of an ellipse 3 larger, mirrored below (x, y).
        for (int i = 0; i < 2; i++) {
            corner[i][0] = x + offsetX(halfWidth + 3, PROBE_ANGLE_STEP + PROBE_ANGLE_STEP * i);
            corner[i][1] = y + offsetY(halfHeight + 3, PROBE_ANGLE_STEP + PROBE_ANGLE_STEP * i);
        }

        dx = corner[1][0] - x;
        dy = y - corner[1][1];

        anchorPoints[12][0] = x - dx;
        anchorPoints[12][1] = y + dy;

        anchorPoints[13][0] = x + dx;
        anchorPoints[13][1] = y + dy;

        // A point just below the bottom end.
        anchorPoints[14][0] = anchorPoints[9][0];
        anchorPoints[14][1] = anchorPoints[9][1] + 5;
    }

    // Scaled (x, y) on a circle of radius, depending on the quadrant.
    public final int offsetX(int radius, int angle) {
        // Each quadrant is folded onto sineTable indices 0..90, with the sign chosen per quadrant.
        // Angles outside 0..360 give 0. The division by COORD_SCALE truncates toward zero.
        if (angle <= AXIS_ANGLE) {
            return radius * sineTable[AXIS_ANGLE - angle] / COORD_SCALE;
        } else if (angle > AXIS_ANGLE && angle <= ANGLES_PER_HALF) {
            return -radius * sineTable[angle - AXIS_ANGLE] / COORD_SCALE;
        } else if (angle > ANGLES_PER_HALF && angle <= 270) {
            return -radius * sineTable[270 - angle] / COORD_SCALE;
        } else if (angle > 270 && angle <= ANGLES_PER_TURN) {
            return radius * sineTable[angle - 270] / COORD_SCALE;
        }
        return 0;
    }

    public final int offsetY(int radius, int angle) {
        if (angle <= AXIS_ANGLE) {
            return -radius * sineTable[angle] / COORD_SCALE;
        } else if (angle > AXIS_ANGLE && angle <= ANGLES_PER_HALF) {
            return -radius * sineTable[ANGLES_PER_HALF - angle] / COORD_SCALE;
        } else if (angle > ANGLES_PER_HALF && angle <= 270) {
            return radius * sineTable[angle - ANGLES_PER_HALF] / COORD_SCALE;
        } else if (angle > 270 && angle <= ANGLES_PER_TURN) {
            return radius * sineTable[ANGLES_PER_TURN - angle] / COORD_SCALE;
        }
        return 0;
    }

    // Whether direction dir (2, 4, 6 or 8) is held; the keys checked for
    // each direction depend on mapMode.
    public boolean isKeyDown(int dir) {
        boolean pressed = false;

        // On slanted maps the keys are turned a quarter: up drives gLeft (direction 0), right gUp,
        // down gRight and left gDown. On flat maps each key drives its own direction.
        switch (dir) {
            case 2:
                if (mapMode == 1) {
                    pressed = isUpPressed() || isKey2Pressed();
                } else {
                    pressed = isLeftPressed() || isKey4Pressed();
                }
                break;
            case 6:
                if (mapMode == 1) {
                    pressed = isRightPressed() || isKey6Pressed();
                } else {
                    pressed = isUpPressed() || isKey2Pressed();
                }
                break;
            case 8:
                if (mapMode == 1) {
                    pressed = isDownPressed() || isKey8Pressed();
                } else {
                    pressed = isRightPressed() || isKey6Pressed();
                }
                break;
            case 4:
                if (mapMode == 1) {
                    pressed = isLeftPressed() || isKey4Pressed();
                } else {
                    pressed = isDownPressed() || isKey8Pressed();
                }
                break;
            default:
                break;
        }

        return pressed;
    }

    public void updateUnit(int unit) 
    {

        if (introRunning) 
        {
            // Any key ends the intro. Every live unit enters state 16 with the start animation,
            // and the banner switches by map mode.
            if (anyKeyPressed()) 
            {
                introRunning = false;
                for (int i = 0; i < MAX_ENTITIES; i++) 
                {
                    if (unitState[i][10] != 0 && unitState[i][4] != 3) 
                    {
                        unitState[i][4] = 16;
                        unitState[i][0] = mapMode == 0 ? 135 : 99;
                        spriteGrid[1 + unitState[i][16]][i].setAnimation(unitState[i][0]);
                    }
                }
                
                if (mapMode == 0) 
                {
                    gameState.banner.setAnimation(1);
                } 
                else 
                {
                    gameState.banner.setAnimation(3);
                }
            }
        } 
        else 
        {

            switch (unitState[unit][4]) 
            {

            case 0:
            {

                int nextAnimBase = -1;
                // Keys are checked left, right, up, down, and the first one held wins. It sets the
                // direction and state 1 and adds one speed step. The walk animation starts only
                // from the idle pose.
                if (isKeyDown(gLeft)) 
                {
                    unitState[unit][3] = 0;
                    unitState[unit][4] = 1;

                    if (unitState[unit][0] == animationFor(unit, mapMode == 0 ? 0 : 0)) 
                    {
                        nextAnimBase = 5;
                    }
                    unitState[unit][5] += -speedStepX;
                    
                } 
                else if (isKeyDown(gRight)) 
                {
                    unitState[unit][3] = 1;
                    unitState[unit][4] = 1;

                    if (unitState[unit][0] == animationFor(unit, mapMode == 0 ? 0 : 0)) 
                    {
                        nextAnimBase = 5;
                    }

                    unitState[unit][5] += speedStepX;
                }
                 else if (isKeyDown(gUp)) 
                {
                    unitState[unit][3] = 2;
                    unitState[unit][4] = 1;

                    if (unitState[unit][0] == animationFor(unit, mapMode == 0 ? 0 : 0)) 
                    {
                        nextAnimBase = 5;
                    }

                    unitState[unit][6] += -speedStepY; 
                    
                }
                 else if (isKeyDown(gDown)) 
                 {
                    unitState[unit][3] = 3;
                    unitState[unit][4] = 1;

                    if (unitState[unit][0] == animationFor(unit, mapMode == 0 ? 0 : 0)) 
                    {
                        nextAnimBase = 5;
                    }
                    unitState[unit][6] += speedStepY;  
                    
                } 
                else 
                {

                    // On surface 1 the unit slows only every tenth tick. Once stopped it is pushed
                    // again in its last direction, so it keeps sliding. Elsewhere it slows every
                    // fifth tick, and on surface 2 it also accelerates toward the lowered caps.
                    if (unitState[unit][12] == 1) 
                    {
                        // Slow the entity down every tenth tick
                        if (unitState[unit][13] % 10 == 0) 
                        {
                            if (unitState[unit][9] != -1 && unitState[unit][5] == 0 && unitState[unit][6] == 0) 
                            {
                                unitState[unit][3] = unitState[unit][9];
                                accelerate(unit, speedCapX, speedCapY, unitState[unit][12]);
                            }
                            byte velX = (byte) unitState[unit][5];
                            byte velY = (byte) unitState[unit][6];

                            if (velY != 0) 
                            {
                                if (velY < 0) 
                                {
                                    velY++;
                                }
                                else {
                                    velY--;
                                }
                            }

                            if (velX != 0) 
                            {
                                if (velX < 0) 
                                {
                                    velX += speedStepX;
                                }
                                else 
                                if (velX > 0) 
                                {
                                    velX -= speedStepX;
                                }
                            }

                            if (velY != 0) 
                            {
                                unitState[unit][6] = velY;
                            }

                            if (velX != 0) 
                            {
                                unitState[unit][5] = velX;
                            }

                            unitState[unit][13]++;
                        } 
                        else 
                        {

                            unitState[unit][13]++;
                            if (unitState[unit][9] != -1 && unitState[unit][5] == 0 && unitState[unit][6] == 0) 
                            {
                                unitState[unit][3] = unitState[unit][9];
                                accelerate(unit, speedCapX, speedCapY, unitState[unit][12]);
                            }
                        }
                    } 
                    else 
                    {
                        if (unitState[unit][13] % 5 == 0) 
                        {
                            if (unitState[unit][12] == 2) 
                            {
                                accelerate(unit, speedCapX, speedCapY, unitState[unit][12]);
                            }
                            if (unitState[unit][6] != 0) 
                            {
                                unitState[unit][6] = unitState[unit][6] < 0 ? unitState[unit][6] += 1
                                        : (unitState[unit][6] -= 1);
                            }
                            
                            if (unitState[unit][5] != 0) 
                            {
                                if (unitState[unit][5] < 0) 
                                {
                                    unitState[unit][5] += speedStepX;
                                } 
                                else if (unitState[unit][5] > 0) 
                                {
                                    unitState[unit][5] -= speedStepX;
                                }
                            }

                            unitState[unit][13]++;
                        } 
                        else 
                        {
                            unitState[unit][13]++;
                        }
                    }

                    // Once stopped, each animation hands over to a follow-up, e.g. 55 to 95 and 95
                    // to idle when done. The raw id lists 142..155, 156..169, 170..183 and
                    // 184..197 are the split poses resolveContact sets at probes 6, 3/4, 0 and 9.
                    // The direction is cleared.
                    if (unitState[unit][5] == 0 && unitState[unit][6] == 0) 
                    {
                        if (mapMode == 0) 
                        {
                        	
                            if (unitState[unit][0] == animationFor(unit, 5)) 
                            {
                                nextAnimBase = 0;
                            } 
                            else
                            if (unitState[unit][0] == animationFor(unit, 55)) 
                            {
                                nextAnimBase = 95;
                            } 
                            else 
                            if (unitState[unit][0] == animationFor(unit, 65)) 
                            {
                                nextAnimBase = 105;
                            } else 
                            if (unitState[unit][0] == animationFor(unit, 60)) 
                                {
                                nextAnimBase = 100;
                            } else 
                            if (unitState[unit][0] == animationFor(unit, 80)) 
                                {
                                nextAnimBase = 120;
                            } else 
                            if (unitState[unit][0] == animationFor(unit, 75)) 
                            {
                                nextAnimBase = 115;
                            } 
                            else 
                            if (unitState[unit][0] == animationFor(unit, 95) && spriteGrid[1 + unitState[unit][16]][unit].getAnimationTime() >= gameState.duration(95)) 
                            {
                                nextAnimBase = 0;
                            } 
                            else 
                            if (unitState[unit][0] == animationFor(unit, 105) && spriteGrid[1 + unitState[unit][16]][unit].getAnimationTime() >= gameState.duration(105)) 
                            {
                                nextAnimBase = 0;
                            } 
                            else if (unitState[unit][0] == animationFor(unit, 100) && spriteGrid[1 + unitState[unit][16]][unit].getAnimationTime() >= gameState.duration(100)) 
                            {
                                nextAnimBase = 0;
                            } 
                            else if (unitState[unit][0] == animationFor(unit, 120) && spriteGrid[1 + unitState[unit][16]][unit].getAnimationTime() >= gameState.duration(120)) 
                            {
                                nextAnimBase = 0;
                            } 
                            
                            else if (unitState[unit][0] == animationFor(unit, 115) && spriteGrid[1 + unitState[unit][16]][unit].getAnimationTime() >= gameState.duration(115)) 
                            {
                                nextAnimBase = 0;
                            } else if (unitState[unit][0] == animationFor(unit, 70)) 
                            {

                                nextAnimBase = 110;
                            } else if (unitState[unit][0] == animationFor(unit, 110) && spriteGrid[1 + unitState[unit][16]][unit].getAnimationTime() >= gameState.duration(110)) 
                            {
                                nextAnimBase = 0;
                            } else if (unitState[unit][0] == animationFor(unit, 85)) 
                            {
                                nextAnimBase = 125;
                            } else if (unitState[unit][0] == animationFor(unit, 125) && spriteGrid[1 + unitState[unit][16]][unit].getAnimationTime() >= gameState.duration(125)) 
                            {
                                nextAnimBase = 0;
                            } else if (unitState[unit][0] == animationFor(unit, 90)) 
                            {
                                nextAnimBase = 130;
                            } else if (unitState[unit][0] == animationFor(unit, 130) && spriteGrid[1 + unitState[unit][16]][unit].getAnimationTime() >= gameState.duration(130)) 
                            {
                                nextAnimBase = 0;
                            } else if (unitState[unit][0] == 154 || unitState[unit][0] == 155
                                    || unitState[unit][0] == 153 || unitState[unit][0] == 152
                                    || unitState[unit][0] == 150 || unitState[unit][0] == 149
                                    || unitState[unit][0] == 148 || unitState[unit][0] == 151
                                    || unitState[unit][0] == 142 || unitState[unit][0] == 145
                                    || unitState[unit][0] == 146 || unitState[unit][0] == 147
                                    || unitState[unit][0] == 143 || unitState[unit][0] == 144) 
                            {
                                nextAnimBase = 95;
                            } else if (unitState[unit][0] == 168 || unitState[unit][0] == 169
                                    || unitState[unit][0] == 167 || unitState[unit][0] == 166
                                    || unitState[unit][0] == 162 || unitState[unit][0] == 163
                                    || unitState[unit][0] == 164 || unitState[unit][0] == 165
                                    || unitState[unit][0] == 156 || unitState[unit][0] == 159
                                    || unitState[unit][0] == 160 || unitState[unit][0] == 161
                                    || unitState[unit][0] == 157 || unitState[unit][0] == 158) 
                            {
                                nextAnimBase = 125;
                            } else if (unitState[unit][0] == 182 || unitState[unit][0] == 183
                                    || unitState[unit][0] == 180 || unitState[unit][0] == 181
                                    || unitState[unit][0] == 178 || unitState[unit][0] == 177
                                    || unitState[unit][0] == 176 || unitState[unit][0] == 179
                                    || unitState[unit][0] == 170 || unitState[unit][0] == 173
                                    || unitState[unit][0] == 174 || unitState[unit][0] == 175
                                    || unitState[unit][0] == 171 || unitState[unit][0] == 172) 
                            {
                                nextAnimBase = 110;
                            } else if (unitState[unit][0] == 196 || unitState[unit][0] == 197
                                    || unitState[unit][0] == 195 || unitState[unit][0] == 194
                                    || unitState[unit][0] == 190 || unitState[unit][0] == 191
                                    || unitState[unit][0] == 192 || unitState[unit][0] == 193
                                    || unitState[unit][0] == 184 || unitState[unit][0] == 187
                                    || unitState[unit][0] == 188 || unitState[unit][0] == 186
                                    || unitState[unit][0] == 185 || unitState[unit][0] == 189) 
                            {
                                nextAnimBase = 130;
                            }

                        } else {
                        	
                            if (unitState[unit][0] == animationFor(unit, 5)) 
                            {
                                nextAnimBase = 0;
                            } 
                            else if (unitState[unit][0] == animationFor(unit, 231)) 
                            {
                                nextAnimBase = 226;
                            } else if (unitState[unit][0] == animationFor(unit, 226) && spriteGrid[1 + unitState[unit][16]][unit].getAnimationTime() >= gameState.duration(226)) 
                            {
                                nextAnimBase = 0;
                            } else 
                            if (unitState[unit][0] == animationFor(unit, 261)) 
                            {
                                nextAnimBase = 256;
                            } else if (unitState[unit][0] == animationFor(unit, 256) && spriteGrid[1 + unitState[unit][16]][unit].getAnimationTime() >= gameState.duration(256)) 
                            {
                                nextAnimBase = 0;
                            } else if (unitState[unit][0] == animationFor(unit, 251)) 
                            {
                                nextAnimBase = 246;
                            } else if (unitState[unit][0] == animationFor(unit, 246) && spriteGrid[1 + unitState[unit][16]][unit].getAnimationTime() >= gameState.duration(246)) 
                            {
                                nextAnimBase = 0;
                            } else if (unitState[unit][0] == animationFor(unit, 241)) 
                            {
                                nextAnimBase = 236;
                            } else if (unitState[unit][0] == animationFor(unit, 236) && spriteGrid[1 + unitState[unit][16]][unit].getAnimationTime() >= gameState.duration(236)) 
                            {
                                nextAnimBase = 0;
                            }
                        }

                        unitState[unit][3] = -1;
                        
                    } 
                    else if (mapMode == 0) 
                    {
                        if (unitState[unit][0] == animationFor(unit, 55)) 
                        {
                            nextAnimBase = 95;
                        } else if (unitState[unit][0] == animationFor(unit, 80)) 
                        {
                            nextAnimBase = 120;
                        } else if (unitState[unit][0] == animationFor(unit, 120) && spriteGrid[1 + unitState[unit][16]][unit].getAnimationTime() >= gameState.duration(120)) 
                        {
                            nextAnimBase = 5;
                        } else if (unitState[unit][0] == animationFor(unit, 75)) 
                        {
                            nextAnimBase = 115;
                        } else if (unitState[unit][0] == animationFor(unit, 115) && spriteGrid[1 + unitState[unit][16]][unit].getAnimationTime() >= gameState.duration(115)) 
                        {
                            nextAnimBase = 5;
                        } else if (unitState[unit][0] == animationFor(unit, 65)) 
                        {
                            nextAnimBase = 105;
                        } else if (unitState[unit][0] == animationFor(unit, 105) && spriteGrid[1 + unitState[unit][16]][unit].getAnimationTime() >= gameState.duration(105)) 
                        {
                            nextAnimBase = 5;
                        } else if (unitState[unit][0] == animationFor(unit, 60)) 
                        {
                            nextAnimBase = 100;
                        } else if (unitState[unit][0] == animationFor(unit, 100) && spriteGrid[1 + unitState[unit][16]][unit].getAnimationTime() >= gameState.duration(100)) 
                        {
                            nextAnimBase = 5;
                        } else if (unitState[unit][0] == animationFor(unit, 95) && spriteGrid[1 + unitState[unit][16]][unit].getAnimationTime() >= gameState.duration(95)) 
                        {
                            nextAnimBase = 5;
                        } else if (unitState[unit][0] == animationFor(unit, 70)) 
                        {
                            nextAnimBase = 110;
                        } else if (unitState[unit][0] == animationFor(unit, 110) && spriteGrid[1 + unitState[unit][16]][unit].getAnimationTime() >= gameState.duration(110)) 
                        {
                            nextAnimBase = 5;
                        } else if (unitState[unit][0] == animationFor(unit, 85)) 
                        {
                            nextAnimBase = 125;
                        } else if (unitState[unit][0] == animationFor(unit, 125) && spriteGrid[1 + unitState[unit][16]][unit].getAnimationTime() >= gameState.duration(125)) 
                        {
                            nextAnimBase = 5;
                        } else if (unitState[unit][0] == animationFor(unit, 90)) 
                        {
                            nextAnimBase = 130;
                        } else if (unitState[unit][0] == animationFor(unit, 130) && spriteGrid[1 + unitState[unit][16]][unit].getAnimationTime() >= gameState.duration(130)) 
                        {
                            nextAnimBase = 5;
                        } else if (unitState[unit][0] == 154 || unitState[unit][0] == 155
                                || unitState[unit][0] == 153 || unitState[unit][0] == 152
                                || unitState[unit][0] == 150 || unitState[unit][0] == 149
                                || unitState[unit][0] == 148 || unitState[unit][0] == 151
                                || unitState[unit][0] == 142 || unitState[unit][0] == 145
                                || unitState[unit][0] == 146 || unitState[unit][0] == 147
                                || unitState[unit][0] == 143 || unitState[unit][0] == 144) 
                        {
                            nextAnimBase = 95;
                        } else if (unitState[unit][0] == 168 || unitState[unit][0] == 169
                                || unitState[unit][0] == 167 || unitState[unit][0] == 166
                                || unitState[unit][0] == 162 || unitState[unit][0] == 163
                                || unitState[unit][0] == 164 || unitState[unit][0] == 165
                                || unitState[unit][0] == 156 || unitState[unit][0] == 159
                                || unitState[unit][0] == 160 || unitState[unit][0] == 161
                                || unitState[unit][0] == 157 || unitState[unit][0] == 158) 
                        {
                            nextAnimBase = 125;
                        } else if (unitState[unit][0] == 182 || unitState[unit][0] == 183
                                || unitState[unit][0] == 180 || unitState[unit][0] == 181
                                || unitState[unit][0] == 178 || unitState[unit][0] == 177
                                || unitState[unit][0] == 176 || unitState[unit][0] == 179
                                || unitState[unit][0] == 170 || unitState[unit][0] == 173
                                || unitState[unit][0] == 174 || unitState[unit][0] == 175
                                || unitState[unit][0] == 171 || unitState[unit][0] == 172) 
                        {
                            nextAnimBase = 110;
                        } else if (unitState[unit][0] == 196 || unitState[unit][0] == 197
                                || unitState[unit][0] == 195 || unitState[unit][0] == 194
                                || unitState[unit][0] == 190 || unitState[unit][0] == 191
                                || unitState[unit][0] == 192 || unitState[unit][0] == 193
                                || unitState[unit][0] == 184 || unitState[unit][0] == 187
                                || unitState[unit][0] == 188 || unitState[unit][0] == 186
                                || unitState[unit][0] == 185 || unitState[unit][0] == 189) 
                        {
                            nextAnimBase = 130;
                        }
                    }
                }

                // A moving unit records its direction in [9], plus the offset of the line it runs
                // on: slopeA for left and right, slopeB for up and down, and 0 on flat maps.
                switch(unitState[unit][3]) 
                {
                case 0:
                case 1: 
                {
                    unitState[unit][9] = unitState[unit][3];
                    unitState[unit][11] = mapMode == 1 ? lineIntercept(unitState[unit][1], unitState[unit][2], slopeA) : 0;
                }; break;
                
                case 2: 
                case 3:
                {
                    unitState[unit][9] = unitState[unit][3];
                    unitState[unit][11] = mapMode == 1 ? lineIntercept(unitState[unit][1], unitState[unit][2], slopeB) : 0;
                }; break;
                }
                // Animation 273 (flat) or 151 (slanted) returns to idle once its duration has
                // passed.
                if (unitState[unit][0] == animationFor(unit, mapMode == 0 ? 273 : 151) && spriteGrid[1 + unitState[unit][16]][unit].getAnimationTime() > (mapMode == 0 ? gameState.duration(273) : gameState.duration(151))) 
                {
                    nextAnimBase = 0;
                }
                if (nextAnimBase != -1) 
                {
                    unitState[unit][0] = animationFor(unit, nextAnimBase);
                    spriteGrid[1 + unitState[unit][16]][unit].setAnimation(unitState[unit][0]);
                    nextAnimBase = -1;
                }

            }; break;
                    
            case 1:
            {

                // The last real direction survives in [9] after [3] is cleared.
                if(unitState[unit][3] != -1)
                    unitState[unit][9] = unitState[unit][3];

                int newDir = unitState[unit][3];

                if (isKeyDown(gLeft)) 
                {
                    newDir = 0;
                } 
                else
                 if (isKeyDown(gRight)) 
                {
                    newDir = 1;
                } 
                else
                 if (isKeyDown(gUp)) 
                {
                    newDir = 2;
                } 
                else 
                 if (isKeyDown(gDown)) 
                {
                    newDir = 3;
                }
                else
                {
                   // Releasing all keys drops to state 0, but the direction is kept until the next
                   // tick.
                   unitState[unit][4] = 0;
                }

                
                // A new direction adds one step that way and, unless the walk animation already
                // runs, clears the speed on the other axis. Holding the same direction accelerates
                // toward the caps instead.
                if (newDir != unitState[unit][3]) 
                {
                    unitState[unit][3] = newDir;

                    switch (newDir) 
                    {

                    case 0: 
                    {

                        if (unitState[unit][0] != animationFor(unit, mapMode == 0 ? 5 : 5)) 
                        {
                            unitState[unit][6] = 0;
                        }

                        unitState[unit][4] = 1;
                        unitState[unit][0] = animationFor(unit, mapMode == 0 ? 5 : 5);
                        unitState[unit][5] += -speedStepX;
                        spriteGrid[1 + unitState[unit][16]][unit].setAnimation(unitState[unit][0]);
                        unitState[unit][11] = mapMode == 1 ? lineIntercept(unitState[unit][1], unitState[unit][2], slopeA) : 0;
                    }

                    ; break;
                    
                    case 1: 
                    {

                        if (unitState[unit][0] != animationFor(unit, mapMode == 0 ? 5 : 5)) 
                        {
                            unitState[unit][6] = 0;
                        }
                       
                        if (unitState[unit][0] == animationFor(unit, 55)) 
                        {
                            unitState[unit][0] = animationFor(unit, 55);
                        } else if (unitState[unit][0] == animationFor(unit, mapMode == 0 ? 5 : 5)) 
                        {
                            unitState[unit][0] = animationFor(unit, mapMode == 0 ? 5 : 5);
                        }

                        unitState[unit][5] += speedStepX;
                        spriteGrid[1 + unitState[unit][16]][unit].setAnimation(unitState[unit][0]);
                        unitState[unit][11] = mapMode == 1 ? lineIntercept(unitState[unit][1], unitState[unit][2], slopeA) : 0;
                    }
                    ; break;

                    case 2: 
                    {
                    	
                        if (unitState[unit][0] != animationFor(unit, mapMode == 0 ? 5 : 5)) 
                        {
                            unitState[unit][5] = 0;
                        }

                        unitState[unit][4] = 1;
                        if (unitState[unit][0] == animationFor(unit, mapMode == 0 ? 5 : 5)) 
                        {
                            unitState[unit][0] = animationFor(unit, mapMode == 0 ? 5 : 5);
                        }
                        unitState[unit][6] += -speedStepY; 
                        spriteGrid[1 + unitState[unit][16]][unit].setAnimation(unitState[unit][0]);
                        unitState[unit][11] = mapMode == 1 ? lineIntercept(unitState[unit][1], unitState[unit][2], slopeB) : 0;
                    }
                    ; break;

                    case 3: 
                    {
                        if (unitState[unit][0] != animationFor(unit, mapMode == 0 ? 5 : 5)) 
                        {
                            unitState[unit][5] = 0;
                        }

                        if (unitState[unit][0] == animationFor(unit, mapMode == 0 ? 5 : 5)) 
                        {
                            unitState[unit][0] = animationFor(unit, mapMode == 0 ? 5 : 5);
                        }

                        unitState[unit][4] = 1;
                        unitState[unit][0] = animationFor(unit, mapMode == 0 ? 5 : 5);
                        unitState[unit][6] += speedStepY;  
                        spriteGrid[1 + unitState[unit][16]][unit].setAnimation(unitState[unit][0]);
                        unitState[unit][11] = mapMode == 1 ? lineIntercept(unitState[unit][1], unitState[unit][2], slopeB) : 0;
                    }
                    ; break;
                    }
                } 
                else 
                {
                    accelerate(unit, speedCapX, speedCapY, unitState[unit][12]);
                }

                if (mapMode == 0) 
                {
                    if (unitState[unit][0] == animationFor(unit, 55)
                            || (unitState[unit][0] >= animationFor(unit, 142) && unitState[unit][0] <= animationFor(unit, 155))) 
                    {

                        // This break leaves the state switch. The pose holds while the unit faces
                        // left at a leftward speed of 2 or less.
                        if (unitState[unit][3] == 0
                                && (unitState[unit][5] >= -2 || unitState[unit][3] != 0)) 
                        {
                            break;
                        }
                        unitState[unit][0] = animationFor(unit, 95);
                        spriteGrid[1 + unitState[unit][16]][unit].setAnimation(unitState[unit][0]);

                    } 
                    else if (unitState[unit][0] == animationFor(unit, 65)) 
                    {

                        if (unitState[unit][3] == 0
                                && (unitState[unit][5] >= -2 || unitState[unit][3] != 0)) 
                        {
                            break;
                        }
                        unitState[unit][0] = animationFor(unit, 105);
                        spriteGrid[1 + unitState[unit][16]][unit].setAnimation(unitState[unit][0]);

                    } 
                    else if (unitState[unit][0] == animationFor(unit, 105) && 
                            spriteGrid[1 + unitState[unit][16]][unit].getAnimationTime() >= gameState.duration(105)) 
                    {
                        unitState[unit][0] = animationFor(unit, 5);
                        spriteGrid[1 + unitState[unit][16]][unit].setAnimation(unitState[unit][0]);
                    } 
                    else if (unitState[unit][0] == animationFor(unit, 60)) 
                    {

                        if (unitState[unit][3] == 0 && (unitState[unit][5] >= -2 || unitState[unit][3] != 0)) 
                        {
                            break;
                        }
                        unitState[unit][0] = animationFor(unit, 100);
                        spriteGrid[1 + unitState[unit][16]][unit].setAnimation(unitState[unit][0]);

                    } 
                    else if (unitState[unit][0] == animationFor(unit, 100) && spriteGrid[1 + unitState[unit][16]][unit].getAnimationTime() >= gameState.duration(100)) 
                    {
                        unitState[unit][0] = animationFor(unit, 5);
                        spriteGrid[1 + unitState[unit][16]][unit].setAnimation(unitState[unit][0]);
                    } 
                    else if (unitState[unit][0] == animationFor(unit, 80)) 
                    {

                        if (unitState[unit][3] == 1 && (unitState[unit][5] <= 2 || unitState[unit][3] != 1)) 
                        {
                            break;
                        }
                        unitState[unit][0] = animationFor(unit, 120);
                        spriteGrid[1 + unitState[unit][16]][unit].setAnimation(unitState[unit][0]);

                    } 
                    else if (unitState[unit][0] == animationFor(unit, 120) && spriteGrid[1 + unitState[unit][16]][unit].getAnimationTime() >= gameState.duration(120)) 
                    {
                        unitState[unit][0] = animationFor(unit, 5);
                        spriteGrid[1 + unitState[unit][16]][unit].setAnimation(unitState[unit][0]);

                    } else if (unitState[unit][0] == animationFor(unit, 75)) 
                    {

                        if (unitState[unit][3] == 1 && (unitState[unit][5] <= 2 || unitState[unit][3] != 1)) 
                        {
                            break;
                        }
                        unitState[unit][0] = animationFor(unit, 115);
                        spriteGrid[1 + unitState[unit][16]][unit].setAnimation(unitState[unit][0]);

                    } 
                    else if (unitState[unit][0] == animationFor(unit, 115) && spriteGrid[1 + unitState[unit][16]][unit].getAnimationTime() >= gameState.duration(115)) 
                    {
                        unitState[unit][0] = animationFor(unit, 5);
                        spriteGrid[1 + unitState[unit][16]][unit].setAnimation(unitState[unit][0]);
                    } 
                    else if (unitState[unit][0] >= 198 && unitState[unit][0] <= 297) 
                    {
                        // 198..297 covers the merge ids from mergeAnimation: bases 198..273 plus
                        // at most 24 for sizes of 20 and up. They return to walking after 400 ms.
                        if (spriteGrid[1 + unitState[unit][16]][unit].getAnimationTime() >= 400) 
                        {
                            unitState[unit][0] = animationFor(unit, 5);
                            spriteGrid[1 + unitState[unit][16]][unit].setAnimation(unitState[unit][0]);
                        }
                    } 
                    else if (unitState[unit][0] == animationFor(unit, 85)
                            || (unitState[unit][0] >= animationFor(unit, 156) && unitState[unit][0] <= animationFor(unit,
                                    169))) 
                    {

                        if (unitState[unit][3] != 2) 
                        {
                            unitState[unit][0] = animationFor(unit, 125);
                            spriteGrid[1 + unitState[unit][16]][unit].setAnimation(unitState[unit][0]);

                        }
                    } 
                    else if (unitState[unit][0] == animationFor(unit, 90)
                            || (unitState[unit][0] >= animationFor(unit, 184) && unitState[unit][0] <= animationFor(unit,
                                    197))) 
                    {
                        if (unitState[unit][3] != 3) 
                        {

                            unitState[unit][0] = animationFor(unit, 130);
                            spriteGrid[1 + unitState[unit][16]][unit].setAnimation(unitState[unit][0]);
                        }
                    } 
                    else if (unitState[unit][0] == animationFor(unit, 70)
                            || (unitState[unit][0] >= animationFor(unit, 170) && unitState[unit][0] <= animationFor(unit,
                                    183))) 
                    {

                        if (unitState[unit][3] == 1
                                && (unitState[unit][5] <= 2 || unitState[unit][3] != 1)) 
                        {
                            break;
                        }
                        unitState[unit][0] = animationFor(unit, 110);
                        spriteGrid[1 + unitState[unit][16]][unit].setAnimation(unitState[unit][0]);

                    } 
                    else if (unitState[unit][0] == animationFor(unit, 303)
                            || unitState[unit][0] == animationFor(unit, 313)) 
                    {
                        if (spriteGrid[1 + unitState[unit][16]][unit].getAnimationTime() >= gameState.duration(unitState[unit][0])) 
                        {
                            unitState[unit][0] = animationFor(unit, 5);
                            spriteGrid[1 + unitState[unit][16]][unit].setAnimation(unitState[unit][0]);
                        }

                    } 
                    else if (unitState[unit][0] == animationFor(unit, 110)) 
                    {
                        if (spriteGrid[1 + unitState[unit][16]][unit].getAnimationTime() >= gameState.duration(unitState[unit][0])) 
                        {
                            unitState[unit][0] = animationFor(unit, 5);
                            spriteGrid[1 + unitState[unit][16]][unit].setAnimation(unitState[unit][0]);
                        }
                    } 
                    else if (unitState[unit][0] == animationFor(unit, 95)) 
                    {
                        if (spriteGrid[1 + unitState[unit][16]][unit].getAnimationTime() >= gameState.duration(unitState[unit][0])) 
                        {
                            unitState[unit][0] = animationFor(unit, 5);
                            spriteGrid[1 + unitState[unit][16]][unit].setAnimation(unitState[unit][0]);
                        }
                    } 
                    else 
                    if (unitState[unit][0] == animationFor(unit, 125)) 
                    {
                        if (spriteGrid[1 + unitState[unit][16]][unit].getAnimationTime() >= gameState.duration(unitState[unit][0])) 
                        {
                            unitState[unit][0] = animationFor(unit, 5);
                            spriteGrid[1 + unitState[unit][16]][unit].setAnimation(unitState[unit][0]);
                        }
                    } 
                    else if (unitState[unit][0] == animationFor(unit, 130)) 
                    {
                        if (spriteGrid[1 + unitState[unit][16]][unit].getAnimationTime() >= gameState.duration(unitState[unit][0])) 
                        {
                            unitState[unit][0] = animationFor(unit, 5);
                            spriteGrid[1 + unitState[unit][16]][unit].setAnimation(unitState[unit][0]);
                        }
                    }
                } 
                else {

                    if (unitState[unit][0] >= 126 && unitState[unit][0] <= 225) 
                    {

                        if (spriteGrid[1 + unitState[unit][16]][unit].getAnimationTime() >= 400) 
                        {
                            unitState[unit][0] = animationFor(unit, 5);
                            spriteGrid[1 + unitState[unit][16]][unit].setAnimation(unitState[unit][0]);
                        }

                    } 
                    else 
                    if (unitState[unit][0] == animationFor(unit, 271)
                            || unitState[unit][0] == animationFor(unit, 281)) 
                    {

                        if (spriteGrid[1 + unitState[unit][16]][unit].getAnimationTime() >= gameState.duration(unitState[unit][0])) 
                        {
                            unitState[unit][0] = animationFor(unit, 5);
                            spriteGrid[1 + unitState[unit][16]][unit].setAnimation(unitState[unit][0]);
                        }

                    } 
                    else if (unitState[unit][0] == animationFor(unit, 231)) 
                    {

                        if (unitState[unit][3] != 0) 
                        {
                            unitState[unit][0] = animationFor(unit, 226);
                            spriteGrid[1 + unitState[unit][16]][unit].setAnimation(unitState[unit][0]);
                        }
                    } 
                    else if (unitState[unit][0] == animationFor(unit, 226)) 
                    {
                        if (spriteGrid[1 + unitState[unit][16]][unit].getAnimationTime() >= gameState.duration(unitState[unit][0])) 
                        {
                            unitState[unit][0] = animationFor(unit, 5);
                            spriteGrid[1 + unitState[unit][16]][unit].setAnimation(unitState[unit][0]);
                        }

                    } else if (unitState[unit][0] == animationFor(unit, 261)) 
                    {
                        if (unitState[unit][3] != 3) 
                        {
                            unitState[unit][0] = animationFor(unit, 256);
                            spriteGrid[1 + unitState[unit][16]][unit].setAnimation(unitState[unit][0]);
                        }
                    } 
                    else if (unitState[unit][0] == animationFor(unit, 256)) 
                    {
                        if (spriteGrid[1 + unitState[unit][16]][unit].getAnimationTime() >= gameState.duration(unitState[unit][0])) 
                        {
                            unitState[unit][0] = animationFor(unit, 5);
                            spriteGrid[1 + unitState[unit][16]][unit].setAnimation(unitState[unit][0]);
                        }

                    } else if (unitState[unit][0] == animationFor(unit, 251)) 
                    {
                        if (unitState[unit][3] != 1) 
                        {
                            unitState[unit][0] = animationFor(unit, 246);
                            spriteGrid[1 + unitState[unit][16]][unit].setAnimation(unitState[unit][0]);
                        }
                    } else if (unitState[unit][0] == animationFor(unit, 246)) 
                    {
                        if (spriteGrid[1 + unitState[unit][16]][unit].getAnimationTime() >= gameState.duration(unitState[unit][0])) 
                        {
                            unitState[unit][0] = animationFor(unit, 5);
                            spriteGrid[1 + unitState[unit][16]][unit].setAnimation(unitState[unit][0]);
                        }

                    } 
                    else if (unitState[unit][0] == animationFor(unit, 241)) 
                    {
                        if (unitState[unit][3] != 2) 
                        {
                            unitState[unit][0] = animationFor(unit, 236);
                            spriteGrid[1 + unitState[unit][16]][unit].setAnimation(unitState[unit][0]);
                        }
                    } 
                    else if (unitState[unit][0] == animationFor(unit, 236)) 
                    {
                        if (spriteGrid[1 + unitState[unit][16]][unit].getAnimationTime() >= gameState.duration(unitState[unit][0])) 
                        {
                            unitState[unit][0] = animationFor(unit, 5);
                            spriteGrid[1 + unitState[unit][16]][unit].setAnimation(unitState[unit][0]);
                        }
                    }

                }

            }; break;

            case 8:

            // teeterSide turns the teeter id back into its side. Example: a size-40 unit teetering
            // right on a flat map has animationFor(unit, 40) = 43, and (43 - 35) / 5 = 1. Sides 0
            // and 1 accept only left and right; sides 2 and 3 accept only up and down.
            int teeterDir = (teeterSide(unitState[unit][0], mapMode));

            if (isKeyDown(gLeft) && (teeterDir == 1 || teeterDir == 0)) 
            {
                unitState[unit][3] = 0;
                unitState[unit][4] = 1;
                unitState[unit][0] = animationFor(unit, mapMode == 0 ? 5 : 5);
                unitState[unit][5] += -speedStepX;
                spriteGrid[1 + unitState[unit][16]][unit].setAnimation(unitState[unit][0]);
            } 
            else if (isKeyDown(gRight) && (teeterDir == 1 || teeterDir == 0)) 
            {
            	
                unitState[unit][3] = 1;
                unitState[unit][4] = 1;
                unitState[unit][0] = animationFor(unit, mapMode == 0 ? 5 : 5);
                unitState[unit][5] += speedStepX;
                spriteGrid[1 + unitState[unit][16]][unit].setAnimation(unitState[unit][0]);
            } 
            else if (isKeyDown(gUp) && (teeterDir == 2 || teeterDir == 3)) 
            {

                unitState[unit][3] = 2;
                unitState[unit][4] = 1;
                unitState[unit][0] = animationFor(unit, mapMode == 0 ? 5 : 5);
                unitState[unit][6] += -speedStepY; 
                spriteGrid[1 + unitState[unit][16]][unit].setAnimation(unitState[unit][0]);
            } 
            else if (isKeyDown(gDown) && (teeterDir == 2 || teeterDir == 3)) 
            {

                unitState[unit][3] = 3;
                unitState[unit][4] = 1;
                unitState[unit][0] = animationFor(unit, mapMode == 0 ? 5 : 5);
                unitState[unit][6] += speedStepY;  
              
                spriteGrid[1 + unitState[unit][16]][unit].setAnimation(unitState[unit][0]);
            }

            ; break;

            case 18:
            // A key opposite the current direction is ignored, so the unit cannot reverse here.
            if (isKeyDown(gLeft) && unitState[unit][3] != 1) 
            {

                unitState[unit][3] = 0;
                unitState[unit][5] += -speedStepX;

            } 
            else if (isKeyDown(gRight) && unitState[unit][3] != 0) 
            {

            	
                unitState[unit][3] = 1;
                unitState[unit][5] += speedStepX;
            } 
            else if (isKeyDown(gUp) && unitState[unit][3] != 3) 
            {
                unitState[unit][3] = 2;

                unitState[unit][6] += -speedStepY; 

            } 
            else if (isKeyDown(gDown) && unitState[unit][3] != 2) 
            {

                unitState[unit][3] = 3;
                unitState[unit][6] += speedStepY;  
            }
            ; break;
            }
        }
    }

   public boolean isPastEdge(int cellX, int cellY, int x, int y) {
      boolean result = false;
      int category = getSlopeCategory();
      int gradient = slopeB;
      if (category == 2 || category == 1) {
         gradient = slopeA;
      }

      // The edge is the line through the segment end, using slopeA for categories 1 and 2 and
      // slopeB otherwise. Screen y grows downward. For 0 and 1 a point is past the edge when below
      // the line; for 2 and 3 when above it.
      int intercept = (slopeEndY * 1000 - gradient * slopeEndX) / 1000;
      int edgeY = intercept + gradient * x / 1000;
      switch (category) {
         case 0:
         case 1:
            result = (y > edgeY);
            break;
         case 2:
         case 3:
            result = (y < edgeY);
            break;
      }

      return result;
   }

   public int getSlopeCategory() {
      // Classifies the segment by which end shares a y with the origin. Tiles 31/61 and 38/68/72
      // give 0; 32/62 and 37/67 give 1; 33/63 and 35/65 give 2; 34/64 and 36/66 give 3. A segment
      // matching neither shape gives 0.
      if (slopeOriginY == slopeStartY && slopeEndX == slopeOriginX) {
         return (slopeStartY >= slopeEndY) ? 0 : 2;
      }

      if (slopeOriginY == slopeEndY && slopeStartX == slopeOriginX) {
         return (slopeStartY <= slopeEndY) ? 1 : 3;
      }

      return 0;
   }

   public int stageAt(int tileCol, int tileRow) {
      // Outside the map the stage reads as 92, a class 3 tile. graphicAt uses 0 there instead.
      if (tileCol >= mapColumns || tileCol < 0 || tileRow >= mapRows || tileRow < 0) {
         return 92;
      }

      return stageData[tileCol][tileRow];
   }

   public int getTileClass(int tileCol, int tileRow) {

      // Off-map cells come back as 92, which is class 3. stageData holds bytes, so attribute
      // values 128 to 255 read back negative and fall into class 0.
      int tile = stageAt(tileCol, tileRow);

      int result;
      if (tile < 31) {
         result = 0;
      } else
      if (tile >= 31 && tile < 61) {
         result = 1;
      } else
      if (tile >= 61 && tile < 91) {
         result = 2;
      } else
      if (tile >= 91) {
         result = 3;
      } else {
         result = 0;
      }
      return result;
   }

   
   public int getTileClassAt(int tileCol, int tileRow, int probe) {
      int result = -1;
      int tile = stageAt(tileCol, tileRow);
      if (tile < 31) {
         result = 0;
      } else
      if (tile >= 31 && tile < 61) {
         result = 1;
      } else
      if (tile >= 61 && tile < 91) {
         result = 2;
      } else
      if (tile >= 91) {
         result = 3;
      } else {
         result = 0;
      }
      return result;
   }

   // Sets up the slope segment for the sloped tile at the given cell.
   public void setSlopeSegment(int tileCol, int tileRow) {
      // stageData is read without a bounds check. Callers only come here for class 1 or 2 tiles,
      // and stageAt reports off-map cells as 92 (class 3), so the cell is always inside the map.
      // Tiles 31..38 share their shapes with 61..68, and 72 shares the shape of 68.
      byte tile = stageData[tileCol][tileRow];
      int sx = (tileCol << 4) - cameraX;
      int sy = (tileRow << 4) - cameraY;
      switch (tile) {
         case 32:
         case 62:
            slopeOriginX = sx;
            // Positions are in screen pixels. Example: for a 16 by 16 cell at screen (0, 0), tile
            // 62 gives origin (0, 16), start (0, 8) and end (16, 16).
            slopeOriginY = (sy) + tileHeight;
            slopeStartX = slopeOriginX;
            slopeStartY = slopeOriginY - (tileHeight >> 1);
            slopeEndX = sx + tileWidth;
            slopeEndY = slopeOriginY;
            break;  
         case 33:
         case 63:
            slopeOriginX = sx + tileWidth;
            slopeOriginY = sy;
            slopeStartX = slopeOriginX - tileWidth;
            slopeStartY = slopeOriginY;
            slopeEndX = slopeOriginX;
            slopeEndY = slopeOriginY + (tileHeight >> 1);
            break;            
         case 34:
         case 64:
            slopeOriginX = sx;
            slopeOriginY = sy;
            slopeStartX = slopeOriginX;
            slopeStartY = slopeOriginY + (tileHeight >> 1);
            slopeEndX = slopeOriginX + tileWidth;
            slopeEndY = slopeOriginY;
            break;
         case 35:
         case 65:
            slopeOriginX = sx + tileWidth;
            slopeOriginY = sy + (tileHeight >> 1);
            slopeStartX = slopeOriginX - tileWidth;
            slopeStartY = slopeOriginY;
            slopeEndX = slopeOriginX;
            slopeEndY = slopeOriginY + (tileHeight >> 1);
            
            break;
         case 36:
         case 66:
            slopeOriginX = sx;
            slopeOriginY = sy + (tileHeight >> 1);
            slopeStartX = slopeOriginX;
            slopeStartY = slopeOriginY + (tileHeight >> 1);
            slopeEndX = slopeOriginX + tileWidth;
            slopeEndY = slopeOriginY;
            
            break;          
         case 37:
         case 67:
            slopeOriginX = sx;
            slopeOriginY = sy + (tileHeight >> 1);
            slopeStartX = slopeOriginX;
            slopeStartY = slopeOriginY - (tileHeight >> 1);
            slopeEndX = slopeOriginX + tileWidth;
            slopeEndY = slopeOriginY;

            break;
         case 68:
         case 72:
         case 38:
            slopeOriginX = sx + tileWidth;
            slopeOriginY = sy + (tileHeight >> 1);
            slopeStartX = slopeOriginX - tileWidth;
            slopeStartY = slopeOriginY;
            slopeEndX = slopeOriginX;
            slopeEndY = slopeOriginY - (tileHeight >> 1);
            
            break;            
         case 31:
         case 61:
            slopeOriginX = sx + tileWidth;
            slopeOriginY = sy + tileHeight;
            slopeStartX = slopeOriginX - tileWidth;
            slopeStartY = slopeOriginY;
            slopeEndX = slopeOriginX;
            slopeEndY = slopeOriginY - (tileHeight >> 1);
            break;    
         default:
            break;
      }
   }

   // Gradient between two points, scaled by 1000.
   public int computeSlope(int x1, int y1, int x2, int y2) {
      // Example: (0, 0) to (32, 16) gives 500. x1 and x2 must differ.
      return (y2 - y1) * 1000 / (x2 - x1);
   }

   public void paintEnemies(Graphics g, int x, int y, int layer, int i) {
      for (int enemy = 0; enemy < enemyCount; enemy++) {
         // Removed rows have id -1, and each layer is painted in its own pass.
         if (enemyRows[enemy][6] == -1 || enemyRows[enemy][0] != layer) {
            continue;
         }

         switch (enemyRows[enemy][5]) {
            case 0:
               int spriteSet = 0;
               // Captive rows use slot 9 + n, recorded as [8] = 10 + n, indexed by row. All other
               // rows use slot 0 at itemCount + row.
               if (enemyRows[enemy][8] >= 1) {
                  spriteSet = enemyRows[enemy][8] - 1;
               }
                  
               if (enemyRows[enemy][8] == 0) {
                  if ((i == cameraZoom || i == dragStart) && !hideOverlay) {
                     spriteGrid[spriteSet][(itemCount + enemy)].animate(frameTime);
                  }
                  spriteGrid[spriteSet][(itemCount + enemy)].setTransform(0);
                  spriteGrid[spriteSet][(itemCount + enemy)].setX(enemyRows[enemy][1] - x);
                  spriteGrid[spriteSet][(itemCount + enemy)].setY(enemyRows[enemy][2] - y);
                  spriteGrid[spriteSet][(itemCount + enemy)].paint(g);
               } else if (enemyRows[enemy][8] >= 1) {  
          
                  if ((i == cameraZoom || i == dragStart) && !hideOverlay) {
                     spriteGrid[spriteSet][(enemy)].animate(frameTime);
                  }
                  spriteGrid[spriteSet][enemy].setTransform(0);
                  spriteGrid[spriteSet][enemy].setX(enemyRows[enemy][1] - x);
                  spriteGrid[spriteSet][enemy].setY(enemyRows[enemy][2] - y);
                  spriteGrid[spriteSet][enemy].paint(g);
               }
               break;
            case 1:
               if (enemyRows[enemy][8] == 0) {
                  
                  animations[0].paint(g, enemyRows[enemy][3], enemyRows[enemy][1] - x, enemyRows[enemy][2] - y, 0);
                  
                  
               } else if (enemyRows[enemy][8] >= 1) {
                  animations[enemyRows[enemy][8] - 1].paint(g, enemyRows[enemy][3], enemyRows[enemy][1] - x, enemyRows[enemy][2] - y, 0);
                  
               }
               break;
         }
      }
   }

   public void paintBoxes(Graphics g, int x, int y, int layer, int i) {
      for (int box = 0; box < boxCount; box++) {
         animations[0].paint(g, boxData[box][3], boxData[box][1] - x, boxData[box][2] - y, 0);
         
      }
   }

   public void addItemEntries() {
      for (int item = 0; item < itemCount; item++) {

      	
         addEntry(0, itemData[item][1], itemData[item][2], 0, item, 0);
         
      }
   }

   public void addEntry(int spriteSet, int x, int y, int type, int index, int hidden) {
      // Coordinates are stored as shorts and must fit in -32768..32767. At most mapSize (1024)
      // entries fit per frame.
      entries[entryCount][0] = (short) spriteSet;
      entries[entryCount][1] = (short) x;
      entries[entryCount][2] = (short) y;
      entries[entryCount][3] = (short) type;
      entries[entryCount][4] = (short) index;
      entries[entryCount][5] = (short) hidden;
      entryCount++;
   }

   public void paintEntries(Graphics g, int x, int y, int i) {
      for (int entry = 0; entry < entryCount; entry++) {
         if (entries[entry][3] == 0) {

         	
            if ((i == cameraZoom || i == dragStart) && !hintOpen && !hideOverlay) {
               spriteGrid[entries[entry][0]][entries[entry][4]].animate(frameTime);
            }
            spriteGrid[entries[entry][0]][entries[entry][4]].setTransform(0);
            spriteGrid[entries[entry][0]][entries[entry][4]].setX(entries[entry][1] - x);
            spriteGrid[entries[entry][0]][entries[entry][4]].setY(entries[entry][2] - y);
            if (entries[entry][5] == 0) {
            	
               spriteGrid[entries[entry][0]][entries[entry][4]].paint(g);
            }
         } else if (entries[entry][3] == 1) {
            if (entries[entry][5] == 0) {
                 
               (animations[entries[entry][0]]).paint(g, entries[entry][4], entries[entry][1], entries[entry][2], 0);
            }
         }
      }
   }

   // Selection sort of the entries by their scaled distance.
   public void sortEntriesByDistance() {
      short[] sortTemp = new short[6];
      // Orders by the offset along slopeB, so entries further down that axis paint later, over the
      // others. On flat maps slopeB is 0 and this is plain y.
      for (int i = 0; i < entryCount - 1; i++) {
         int nearest = i;
         for (int j = i + 1; j < entryCount; j++) {
            if (lineIntercept(entries[j][1], entries[j][2], slopeB) < lineIntercept(entries[nearest][1], entries[nearest][2], slopeB)) {
               nearest = j;
            }
         }
         for (int col = 0; col <= 5; col++) {
            sortTemp[col] = entries[i][col];
            entries[i][col] = entries[nearest][col];
            entries[nearest][col] = sortTemp[col];
         }
      }
   }

   public int mainMenuEntry(int row) {
      int entry = 0;
      // With the catalog entry present, cursor 5 maps to entry 8 and later ones shift down by one,
      // so cursor 6 gives 5. Otherwise the row is used as it is.
      if (catalogEnabled && GameState.mainMenuCursor == 5) {
         entry = 8;
      } else if (catalogEnabled && GameState.mainMenuCursor > 4) {
         entry = GameState.mainMenuCursor - 1;
      } else {
         entry = row;
      }
      return entry;
   }

   public void playSound(int sound) {
      switch (sound) {
         case 0:
            playSoundResource(21504);
            break;
         case 1:
            playSoundResource(21506);
            break;
         case 2:
            playSoundResource(21508);
            break;
         case 3:
            playSoundResource(21507);
            break;
         case 4:
            playSoundResource(21505);
            break;
      }
   }

   public void addWaypoint(int x, int y, int direction, int order) {
      waypoints[waypointCount][0] = x;
      waypoints[waypointCount][1] = y;
      waypoints[waypointCount][2] = direction;
      waypoints[waypointCount][3] = order;
      waypointCount++;
   }

   public void addHintZone(int x, int y, int b, int page, int zone, int part) {
      hintZones[hintZoneCount][0] = x;
      hintZones[hintZoneCount][1] = y;
      hintZones[hintZoneCount][2] = b;
      hintZones[hintZoneCount][3] = page;
      hintZones[hintZoneCount][4] = zone;
      hintZones[hintZoneCount][5] = part;
      hintZoneCount++;
   }

   public void addItem(int kind, int x, int y, int anim, int extra) {
   
      itemData[itemCount][0] = kind;
      itemData[itemCount][1] = x;
      itemData[itemCount][2] = y;
      itemData[itemCount][3] = anim;
      itemData[itemCount][4] = extra;
      itemCount++;
   }

   public void addBox(int layer, int x, int y, int sequence, int extra) {
      boxData[boxCount][0] = layer;
      boxData[boxCount][1] = x;
      boxData[boxCount][2] = y;
      boxData[boxCount][3] = sequence;
      boxData[boxCount][4] = extra;
      boxCount++;
   }

   public void addLine(int x, int y, int r, int sequence) {
      lineData[lineCount][0] = x;
      lineData[lineCount][1] = y;
      lineData[lineCount][2] = r;
      lineData[lineCount][3] = sequence;
      lineCount++;
   }

   public void addEnemy(int layer, int x, int y, int anim, int color, int drawKind, int id, int link, int colorSet) {

   
      enemyRows[enemyCount][0] = layer;
      enemyRows[enemyCount][1] = x;
      enemyRows[enemyCount][2] = y;
      enemyRows[enemyCount][3] = anim;
      enemyRows[enemyCount][4] = color;
      enemyRows[enemyCount][5] = drawKind;
      enemyRows[enemyCount][6] = id;
      enemyRows[enemyCount][7] = link;
      enemyRows[enemyCount][8] = colorSet;
      enemyCount++;
   }

   public void addUnitStart(int x, int y, int unitClass, int size, int order) {
      unitStarts[unitStartCount][0] = x;
      unitStarts[unitStartCount][1] = y;
      unitStarts[unitStartCount][2] = unitClass;
      unitStarts[unitStartCount][3] = size;
      unitStarts[unitStartCount][4] = order;
      unitStartCount++;
   }

   public void clearPending(int s) {
   }

   public void loadLevel(int mapWidth, int lastTile, int imageId, int cellWidth, int cellHeight, int attributeSet, int rgbOffset) {
      this.tileImageId = imageId;
      setMapMode(imageId);
      // attributeSet 0 means one attribute byte per tile graphic 0..lastTile, filled by
      // readDataByte.
      if (attributeSet == 0) {
         tileAttributes = new byte[lastTile + 1];
      }
      tileWidth = cellWidth;
      tileHeight = cellHeight;
   }

   public void readDataByte(int attributeSet, int tile) {
      if (attributeSet == 0) {
         tileAttributes[tile] = (byte) readBits(8);
      }
   }

   public void allocateMap(int cols, int rows) {
      mapColumns = cols;
      mapRows = rows;
      // The view is 176 by 220, the size centerCameraOn and clampCamera work with.
      camera = Camera.create(176, 220);
      camera.init(176, 220, ResourceLoader.getImage(tileImageId), tileWidth, tileHeight);
      stageData = new byte[cols][];
      for (int col = 0; col < cols; col++) {
         stageData[col] = new byte[rows];
      }
   }

   public void setTile(int tileCol, int tileRow, int tile) {
      camera.setCell(tileCol, tileRow, tile);
      // Collision reads the graphic's attribute, not the graphic itself, so tile must lie within
      // the attribute table.
      stageData[tileCol][tileRow] = tileAttributes[tile];
      
   }

	public void processOp(int id, int layer)
	{
		switch (id)
		{
			default:
				return;
		}
	}
   
   // Reads the fields of one level object of the given type and registers it.
   public void decodeObject(int mode, int x, int y) {
      // Every field is read in stream order, including ones whose value is dropped, since each
      // readBits call advances the stream. Java evaluates arguments left to right, so readBits
      // calls inside a call's argument list follow the field order.
      switch (mode) {
         case 12:
            addWaypoint(x, y, readBits(16), readBits(16));
            break;
         case 17: {
            int variant = readBits(3);
            int color = variant;
            // Variants above 6 wrap round to colours from 0; variant 9 gives colour 2.
            if (variant > 6) {
               color = variant - 7;
            }
            readBits(16);
            int id = readBits(16);
            // A zero flag puts the object on layer 7, painted over the units during play; any
            // other value puts it on layer 6, under them.
            if (readBits(16) == 0) {
               addEnemy(7, x, y, variant + 38, color, 0, id, readBits(16), 0);
            } else {
               addEnemy(6, x, y, variant + 38, color, 0, id, readBits(16), 0);
            }
            break;
         }
         case 23: {
            int variant = readBits(3);
            readBits(16);
            int id = readBits(16);
            
            int layer = 0;
            if (readBits(16) == 0) {
               layer = 7;
            } else {
               layer = 6;
            }
      
            if (mapMode == 0) {
               addEnemy(layer, x, y, variant + 10, variant, 0, id, -1, 0);
            } else {
               addEnemy(layer, x, y, variant + 10, variant, 0, id, -1, 0);
            }
            break;
         }
         case 34: {
            int variant = readBits(4);
            int color = variant;
            if (variant > 6) {
               color = variant - 7;
            }
            readBits(16);
            int id = readBits(16);
            if (readBits(16) == 0) {
               addEnemy(7, x, y, variant + 1, color, 1, id, -1, 0);
            } else {
               addEnemy(6, x, y, variant + 1, color, 1, id, -1, 0);
            }
            break;
         }
         case 32: {
            readBits(0);
            int color = readBits(16);
            int id = readBits(16);
            if (readBits(16) == 0) {
               addEnemy(7, x, y, 80, color, 0, id, readBits(16), 0);
            } else {
               addEnemy(6, x, y, 80, color, 0, id, readBits(16), 0);
            }
            break;
         }
         case 37: {
            int variant = readBits(3);
            int color = variant;
            if (variant > 6) {
               color = variant - 7;
            }
            readBits(16);
            int id = readBits(16);
            if (readBits(16) == 0) {
               if (mapMode == 0) {
                  addEnemy(7, x, y, variant + 24, color, 0, id, readBits(16), 0);
               } else {
                  addEnemy(7, x, y, variant + 24, color, 0, id, readBits(16), 0);
               }
            } else {
               if (mapMode == 0) {
                  addEnemy(6, x, y, variant + 24, color, 0, id, readBits(16), 0);
               } else {
                  addEnemy(6, x, y, variant + 24, color, 0, id, readBits(16), 0);
               }
            }
            break;
         }
         case 21:
            // A size field n gives 100 - 20n, so 0 gives 100 and 4 gives 20.
            addUnitStart(x, y, readBits(16), 100 - readBits(16) * 20, readBits(16));
            break;
         case 40: {
            readBits(1);
            int b = readBits(16);
            int page = readBits(16);
            int zone = readBits(16);
            int part = readBits(16);
            
            addHintZone(x, y, b, page, zone, part);
            break;
         }
         case 20: {
            int variant = readBits(7);
            readBits(16);
            int id = readBits(16);
            if (readBits(16) == 0) {
               mode = 7;
            } else {
               mode = 6;
            }
            int link = readBits(16);
            
            // Recorded before addEnemy, so it is the row this enemy is read into.
            groupPartner[groupCount] = enemyCount;
            groupCount++;
            if (mapMode == 0) {
               addEnemy(mode, x, y, variant + 373, 0, 1, id, link, 0);
            } else {
               addEnemy(mode, x, y, variant + 205, 0, 1, id, link, 0);
            }
            break;
         }
         case 31: {
            GameState.collectibleCount++;
            int variant = readBits(4);
            int color = variant;
            if (variant > 6) {
               color = color - 7;
            }
            readBits(16);
            if (readBits(16) == 0) {
               mode = 7;
            } else {
               mode = 6;
            }
            if (variant > 6) {
               addEnemy(mode, x, y, 0, color, 1, 0, -1, 1);
            } else {
               addEnemy(mode, x, y, 1, color, 1, 0, -1, 1);
            }
            // captiveColors has room for five. Each entry later gets sprite slot 9 + its index,
            // and the 12 slots leave room for three.
            captiveColors[captiveCount] = color;
            captiveCount++;
            break;
         }
         case 38: {
            int variant = readBits(4);
            int color = variant;
            if (variant > 6) {
               color = variant - 7;
            }
            // Variants 7..13 move up by 7, so animations run 52..58 and 66..72, the ranges
            // updateShooter handles. Variant 9 gives animation 68 and colour 2.
            if (variant > 6) {
               variant = variant + 7;
            }
            readBits(16);
            int id = readBits(16);
            if (readBits(16) == 0) {
               addEnemy(7, x, y, variant + 52, color, 0, id, readBits(16), 0);
            } else {
               addEnemy(6, x, y, variant + 52, color, 0, id, readBits(16), 0);
            }
            break;
         }
         case 11:
            addLine(x, y, readBits(16), 0);
            break;
         case 13: {
            int variant = readBits(2);
            readBits(16);
            int id = readBits(16);
            if (readBits(16) == 0) {
               addEnemy(7, x, y, variant + 82, 0, 0, id, readBits(16), 0);
            } else {
               addEnemy(6, x, y, variant + 82, 0, 0, id, readBits(16), 0);
            }
            break;
         }
         case 10: {
            int variant = readBits(3);
            readBits(16);
            int id = readBits(16);
            if (readBits(16) == 0) {
               mode = 7;
            } else {
               mode = 6;
            }
            addEnemy(mode, x, y, variant + 15, variant, 1, id, -1, 0);
            break;
         }
         case 35: {
            int variant = readBits(3);
            int color = readBits(16);
            int id = readBits(16);
            if (readBits(16) == 0) {
               mode = 7;
            } else {
               mode = 6;
            }
            int link = readBits(16);
            GameState.activeObjectId = id;
            addEnemy(mode, x, y, variant + 125, color, 0, id, link, 0);
            break;
         }
         case 36: {
            int variant = readBits(2);
            readBits(16);
            int extra = 0;
            addItem(9, x, y, variant + 1, extra);
            break;
         }
         case 22:
            addItem(1, x, y, 0, 0);
            break;
         case 24:
            addItem(5, x, y, 7, 0);
            break;
         case 30: {
            int color = readBits(3);
            readBits(16);
            int link = -1;
            addEnemy(7, x, y, 0, color, 0, 0, link, 1);
            break;
         }
         case 9:
            if (mapMode == 0) {
               addEnemy(7, x, y, 8, 0, 0, 0, -1, 0);
            } else {
               addEnemy(7, x, y, 8, 0, 0, 0, -1, 0);
            }
            break;
         case 39: {
            int variant = readBits(6);
            if (readBits(16) == 0) {
               mode = 7;
            } else {
               mode = 6;
            }
            int extra = 1;
            addBox(mode, x, y, variant + 170, extra);
            break;
         }
         case 14: {
            int variant = readBits(4);
            int color = variant;
            if (variant > 6) {
            	color = color - 7;
            }   
            readBits(16);
            int id = readBits(16);
            if (readBits(16) == 0) {
               mode = 7;
            } else {
               mode = 6;
            }
            int link = readBits(16);
         
            // Variants 0..6 give animations 88..94, and variants from 7 start at 102.
            if (variant > 6) {
               addEnemy(mode, x, y, variant + 7 + 88, color, 0, id, link, 0);
            } else {
               addEnemy(mode, x, y, variant + 88, color, 0, id, link, 0);
            }
            break;
         }
         case 33:
            addEnemy(6, x, y, readBits(3) + 116, 0, 0, readBits(16), -1, 0);
            break;
         default:
            break;
      }
   }

    public int teeterSide(int anim, int mode) {
        // Bases 35 (flat) and 106 (slanted) start the teeter ids. Each side spans five ids, of
        // which sizes 20..60 use offsets 2..4.
        int base = 35;
        if(mode == 1) {
            base = 106;
        }
        return (anim - base) / 5;
    }

    public void accelerate(int unit, int maxSpeedX, int maxSpeedY, int surface) {
        // Surface 2 lowers the caps: by 6 and 3 on slanted maps (8 and 4 become 2 and 1), and to 1
        // on flat ones.
        if(unitState[unit][12] == 2) {
            maxSpeedX = mapMode == 1?maxSpeedX - 6:1;
            maxSpeedY = mapMode == 1?maxSpeedY - 3:1;
        } else if(unitState[unit][12] == 1) {
            // type 1 keeps the given speeds
        }
        switch(unitState[unit][3]) {
            case 0:
                // Speed grows by one step per call while under the cap and is clamped once past
                // it, so it can overshoot by less than a step for one call. The other axis decays
                // toward 0.
                if(unitState[unit][5] > -maxSpeedX) {
                    unitState[unit][5] += -speedStepX;
                } else if(unitState[unit][5] < -maxSpeedX) {
                    unitState[unit][5] = -maxSpeedX;
                }
                if(unitState[unit][6] != 0) {
                    if(unitState[unit][6] < 0) {
                        unitState[unit][6]++;
                    } else {
                        unitState[unit][6]--;
                    }
                }
                break;
            case 1:
                if(unitState[unit][5] < maxSpeedX) {
                    unitState[unit][5] += speedStepX;
                } else if(unitState[unit][5] > maxSpeedX) {
                    unitState[unit][5] = maxSpeedX;
                }
                if(unitState[unit][6] != 0) {
                    if(unitState[unit][6] < 0) {
                        unitState[unit][6]++;
                    } else {
                        unitState[unit][6]--;
                    }
                }
                break;
            case 2:
                if(unitState[unit][6] > -maxSpeedY) {
                    unitState[unit][6] += -speedStepY;
                } else if(unitState[unit][6] < -maxSpeedY) {
                    unitState[unit][6] = -maxSpeedY;
                }
                // Vertical moves bleed x by a full step, while horizontal moves bleed y by 1.
                if(unitState[unit][5] < 0) {
                    unitState[unit][5] += speedStepX;
                    break;
                }
                if(unitState[unit][5] > 0) {
                    unitState[unit][5] -= speedStepX;
                }
                break;
            case 3:
                if(unitState[unit][6] < maxSpeedY) {
                    unitState[unit][6] += speedStepY;
                } else if(unitState[unit][6] > maxSpeedY) {
                    unitState[unit][6] = maxSpeedY;
                }
                if(unitState[unit][5] < 0) {
                    unitState[unit][5] += speedStepX;
                    break;
                }
                if(unitState[unit][5] > 0) {
                    unitState[unit][5] -= speedStepX;
                }
                break;
            default:
                break;
        }
    }

    public int countWrappedLines(Graphics g, String str, int x, int maxWidth, int maxLines, int y, int anchor, int fontStyle, int spacingMode) {
        fontHeight = this.getFontHeight();
        lineHeight = spacingMode == 0?this.getFontHeight() - 1:this.getFontHeight();
        int lastLine = -1;
        char[] text = str.toCharArray();
        int length = str.length();
        // There is room for about one line per 7 pixels of text, plus 50. lineBreaks[k] is the
        // index just before line k, so line k is str[lineBreaks[k] + 1 .. lineBreaks[k + 1]).
        int[] lineBreaks = new int[length * 7 / maxWidth + 50];
        int[] lineWidths = new int[lineBreaks.length - 1];

        lineBreaks[0] = -1;
        int lineWidth = 0;

        for(int i = 0; i < length; ++i) {
            charWidth = this.getCharWidth(text[i]);
            if(text[i] != ' ' && text[i] != '^') {
                lineWidth += charWidth;
            }

            if(i == length-1|| text[i] == ' '|| text[i] == '^') {
                // A word joins the current line while the line, the word and an 8-pixel margin fit
                // maxWidth. The separator's width is added as well.
                if(lastLine!= -1&& lineWidths[lastLine] + lineWidth + 8 <= maxWidth) {
                    lineWidths[lastLine] += charWidth;
                } else {
                    ++lastLine;
                }

                lineWidths[lastLine] += lineWidth;
                lineBreaks[1 + lastLine] = i == length-1?i + 1:i;
                lineWidth = 0;
                // '^' forces a line break
                if(text[i] == '^') {
                    text[i] = ' ';
                    ++lastLine;
                }
            }
        }

        return lastLine + 1;
    }

    public void drawWrappedText(Graphics g, String str, int textX, int maxWidth, int maxLines, int y, int anchor, int fontStyle, int spacingMode) {
        fontHeight = this.getFontHeight();
        lineHeight = spacingMode == 0?this.getFontHeight() - 1:this.getFontHeight();
        int lastLine = -1;
        char[] text = str.toCharArray();
        int length = str.length();
        int[] lineBreaks = new int[length * 7 / maxWidth + 50];
        int[] lineWidths = new int[lineBreaks.length - 1];

        lineBreaks[0] = -1;
        int lineWidth = 0;


        for(int i = 0; i < length; ++i) {
            charWidth = this.getCharWidth(text[i]);
            if(text[i] != ' ' && text[i] != '^') {
                lineWidth += charWidth;
            }

            if(i == length-1|| text[i] == ' '|| text[i] == '^') {
                if(lastLine!= -1&& lineWidths[lastLine] + lineWidth + 8 <= maxWidth) {
                    lineWidths[lastLine] += charWidth;
                } else {
                    ++lastLine;
                }

                lineWidths[lastLine] += lineWidth;
                lineBreaks[lastLine + 1] = i == length-1?i + 1:i;
                lineWidth = 0;
                if(text[i] == '^') {
                    text[i] = ' ';
                    ++lastLine;
                }
            }
        }

        StringBuffer buffer = new StringBuffer(0);
        if(GameState.scrollOffset < 0) {
            GameState.scrollOffset = 0;
        }

        // Scrolling stops with the last line at the bottom, and text that fits resets it to 0.
        if(lastLine >= maxLines) {
            if(GameState.scrollOffset >= lastLine - maxLines) {
                GameState.scrollOffset = lastLine - maxLines;
            }
        } else {
            GameState.scrollOffset = 0;
        }

        lineAnchor = 20;
        lineX = textX;

        // The loop is inclusive, so up to maxLines + 1 lines are drawn from scrollOffset.
        for(int line = GameState.scrollOffset; line <= GameState.scrollOffset + maxLines; ++line) {
            if(anchor == -1) {
                fontStyle = 1;
                lineAnchor = 20;
            }

            if(anchor == 17) {
                lineAnchor = 17;
            }

            if(anchor == 20) {
                lineAnchor = 20;
            }

            if(line < lastLine + 1 && line > -1) {
                buffer.setLength(0);
                buffer.insert(0, str.substring(lineBreaks[line] + 1, lineBreaks[line + 1]));
                if(buffer.length() > 0) {
                    if(SCREEN == 8 || SCREEN == 9 || SCREEN == 5) {
                        // '~' marks a centred heading line
                        if(buffer.charAt(0) == '~') {
                            buffer = buffer.deleteCharAt(0);
                            fontStyle = 1;
                            lineAnchor = 17;
                        } else {
                            fontStyle = 0;
                        }
                    }

                    if(anchor == 17) {
                        lineAnchor = 17;
                    }

                    if(anchor == 20) {
                        lineAnchor = 20;
                    }

                    // '#' is replaced with the MIDlet version
                    if(SCREEN == 9) {
                        // The version is appended at the end of the line, wherever the '#' stood.
                        int hashIndex = buffer.toString().indexOf('#');
                        if(hashIndex > -1) {
                            buffer = buffer.deleteCharAt(hashIndex);
                            buffer.append(this.midlet.getAppProperty("MIDlet-Version"));
                        }
                    }
                }

                this.drawText(g, buffer.toString(), lineX, y + (line - GameState.scrollOffset) * lineSpacing + 10, lineAnchor, fontStyle, spacingMode);
            }
        }

        // Icon 3 shows while more lines follow and icon 2 once scrolled. Both are at 88, 215, or
        // at 185 over an open in-game hint.
        if(lastLine > maxLines) {
            if(GameState.scrollOffset < lastLine - maxLines) {
                int arrowX = 88;
                int arrowY = 215;
                if(hintOpen && SCREEN == 13) {
                    arrowY = 185;
                }

                gameState.drawIcon(g, 3, arrowX, arrowY);
            }

            if(GameState.scrollOffset > 0) {
                int arrowX = 88;
                int arrowY = 215;
                if(hintOpen && SCREEN == 13) {
                    arrowY = 185;
                }

                gameState.drawIcon(g, 2, arrowX, arrowY);
            }
        }

    }

    public final void drawText(Graphics g, String str, int x, int y, int anchor, int fontStyle, int spacingMode) {
        if(fontStyle == 0) {
            // Fonts load on first use and are kept, and the archive is closed after each load.
            if(this.fontRegular == null) {
                this.fontRegular = ResourceLoader.loadFont(10241);
                ResourceLoader.closeArchive();
            }

            this.setFont(this.fontRegular);
        } else if(fontStyle == 1) {
            if(this.fontBold == null) {
                this.fontBold = ResourceLoader.loadFont(10240);
                ResourceLoader.closeArchive();
            }

            this.setFont(this.fontBold);
        }

        lineHeight = spacingMode == 0?this.getFontHeight() - 1:this.getFontHeight();
        this.drawString(g, str, x, y, anchor);
    }

    public void setSoftKeys(int keySet) {
        commandActive = true;
        if(softKeySet > -1) {
            this.clearSoftKeys();
        }

        switch(keySet) {
            case 0:
                leftSoftIcon = -1;
                rightSoftIcon = 7;
                break;
            case 1:
                leftSoftIcon = 1;
                rightSoftIcon = -1;
                break;
            case 2:
                leftSoftIcon = 1;
                rightSoftIcon = 6;
                break;
            case 3:
                leftSoftIcon = 1;
                rightSoftIcon = 0;
                break;
            case 4:
                leftSoftIcon = -1;
                rightSoftIcon = 6;
                break;
            case 5:
                leftSoftIcon = 1;
                rightSoftIcon = -1;
                break;
            case 8:
                leftSoftIcon = -1;
                rightSoftIcon = 0;
                break;
            default:
                break;
        }

        softKeySet = (byte)keySet;
    }

    public void clearSoftKeys() {
        leftSoftIcon = -1;
        rightSoftIcon = -1;
    }

    public void resetInput(int reason) {
        this.clearKeys();
    }

    public boolean isStarPressed() {
        return this.isKeyPressed((byte)10);
    }

    public boolean isKey2Pressed() {
        return this.isKeyPressed((byte)18);
    }

    public boolean isKey4Pressed() {
        return this.isKeyPressed((byte)20);
    }

    public boolean isKey6Pressed() {
        return this.isKeyPressed((byte)22);
    }

    public boolean isKey5Pressed() {
        return this.isKeyPressed((byte)21);
    }

    public boolean isKey8Pressed() {
        return this.isKeyPressed((byte)24);
    }

    public boolean isKey0Pressed() {
        return this.isKeyPressed((byte)16);
    }

    public boolean isUpPressed() {
        return !this.isKey2Pressed() && this.isKeyPressed((byte)1);
    }

    public boolean isDownPressed() {
        return !this.isKey8Pressed() && this.isKeyPressed((byte)6);
    }

    public boolean isLeftPressed() {
        return this.isKeyPressed((byte)2);
    }

    public boolean isRightPressed() {
        return this.isKeyPressed((byte)5);
    }

    public boolean isLeftSoftPressed() {
        return this.isKeyPressed((byte)27);
    }

    public boolean isRightSoftPressed() {
        return this.isKeyPressed((byte)29);
    }

    public boolean isFirePressed() {
        return !this.isKey5Pressed() && this.isKeyPressed((byte)8);
    }

    public void drawTimeLabel(int seconds) {
        // Minutes and seconds are padded to two digits while minutes are below 10, so 65 shows
        // 01:05.
        if(seconds / 60 < 10 && seconds % 60 < 10) {
            this.drawText(graphics, "0" + seconds / 60 + ":0" + seconds % 60, 49, 185, 17, 1, 0);
        } else if(seconds / 60 < 10 && seconds % 60 >= 10) {
            this.drawText(graphics, "0" + seconds / 60 + ":" + seconds % 60, 49, 185, 17, 1, 0);
        } else {
            this.drawText(graphics, (seconds / 60) + ":" + (seconds % 60), 49, 185, 17, 1, 0);
        }
    }

    public void updateTimer() {
        // Before play the full limit shows, and 00:00 shows until the landing ends.
        if(!this.playStarted) {
            if(!introRunning) {
                this.drawTimeLabel(FrameTables.timeLimits[currentLevel]);
            }
        } else {
            if(!this.hasLanded) {
                if(!introRunning) {
                    this.drawText(graphics, "00:00", 49, 185, 17, 1, 0);
                }

                return;
            }

            // Counts 70 ms per frame while play is live; 15 frames make 1050 ms, one second with
            // 50 carried. The clock stops at the level's limit, so secondsLeft does not go below
            // 0.
            if(!hintOpen && !hideOverlay && !dying && elapsedSeconds < FrameTables.timeLimits[currentLevel]) {
                timerMillis += 70;
                if(timerMillis >= 1000) {
                    ++elapsedSeconds;
                    timerMillis -= 1000;
                }
            }

            secondsLeft = FrameTables.timeLimits[currentLevel] - elapsedSeconds;
            this.drawTimeLabel(secondsLeft);
        }

    }

    public void updatePaint(Graphics g) {
        this.graphics = g;
        switch(SCREEN) {
            case 1:
                gameState.paintScreen1(g);
                break;
            case 2:
                gameState.paintScreen2(g);
                break;
            case 3:
                gameState.paintScreen3(g);
                break;
            case 4:
                gameState.paintScreen4(g);
                break;
            case 5:
                gameState.paintScreen5(g);
                break;
            case 6:
                gameState.paintScreen6(g);
                break;
            case 7:
                gameState.paintScreen7(g);
                break;
            case 8:
                gameState.paintScreen8(g);
                break;
            case 9:
                gameState.paintScreen9(g);
                break;
            case 10:
                gameState.paintScreen10(g);
                break;
            case 11:
                gameState.paintScreen11(g);
                break;
            case 12:
                gameState.paintScreen12(g);
                break;
            case 13:
                this.paintGame(g);
                if(this.isRightSoftPressed()) {
                    GameState.previousSelection = GameState.scrollOffset;
                    lastScreen = 13;
                    if(GameState.gameMode == 1) {
                        SCREEN = 41;
                    } else {
                        SCREEN = 11;
                    }

                    this.setSoftKeys(1);
                    this.music.stopMusic();
                    GameState.scrollOffset = 0;
                    this.resetInput(3434);
                    return;
                }
                break;
            case 14:
                g.setColor(0);
                g.fillRect(0, 0, this.getScreenWidth(), this.getScreenHeight());
                this.drawWrappedText(g, this.getText(35), this.getScreenWidth() >> 1, this.getScreenWidth(), 3, (this.getScreenHeight()) / 2 - 20, 17, 0, 0);
                break;
            case 16:
                gameState.paintScreen16(g);
                break;
            case 22:
                gameState.paintScreen22(g);
                break;
            case 24:
                gameState.paintScreen24(g);
                break;
            case 28:
                this.paintMoreGames(g);
                break;
            case 39:
                gameState.paintScreen39(g);
                break;
            case 41:
                gameState.paintScreen41(g);
                break;
            case 42:
                gameState.paintScreen42(g);
                break;
            default:
                break;
        }

        // An open hint shows icon 1 on the left.
        if(hintOpen && SCREEN == 13) {
            this.softKeyIcons.paint(g, 1, 2, 218, 0);
        }

        // No soft-key icons appear on the loading and pause screens.
        if(leftSoftIcon != -1 && SCREEN != 12 && SCREEN != 14) {
            this.softKeyIcons.paint(g, leftSoftIcon, 2, 218, 0);
        }

        if(rightSoftIcon != -1 && SCREEN != 12 && SCREEN != 14) {
            this.softKeyIcons.paint(g, rightSoftIcon, 174, 218, 0);
        }

    }

    public void paintMoreGames(Graphics g) {
        gameState.paintCatalogBackground(g);
        // As many lines as fit in 110 pixels at the current lineHeight, starting one line below
        // 25.
        this.drawTextBlock(g, this.getText(125), 146, 110 / lineHeight, 25 + lineHeight, 17, 0, 0);
        if(this.isLeftSoftPressed()) {
            this.platformRequest(this.midlet.getAppProperty("UNITYGAMECATALOGURL"));
            SCREEN = 4;
            GameState.scrollOffset = 0;
            this.setSoftKeys(2);
            this.resetInput(68);
        } else if(this.isRightSoftPressed()) {
            SCREEN = 4;
            GameState.scrollOffset = 0;
            this.setSoftKeys(2);
            this.resetInput(68);
        }

    }

    public void openCatalogUrl() {
        this.platformRequest(this.catalogUrl);
        SCREEN = 4;
        GameState.scrollOffset = 0;
        this.setSoftKeys(2);
        this.resetInput(68);
    }

    public void centerCameraOn(int targetX, int targetY, int currentX, int currentY, int mode) {
        int newX = currentX;
        int newY = currentY;
        int halfScreenWidth = 88;
        int halfScreenHeight = 110;
        // Whichever branches run, newX ends at targetX - 88 and newY at targetY - 110. This
        // centres the target in the 176 by 220 view before clamping.
        if(targetX - currentX > halfScreenWidth) {
            newX += targetX - currentX - halfScreenWidth;
        }

        if(targetX - currentX < halfScreenWidth) {
            newX -= halfScreenWidth - (targetX - currentX);
        }

        if(targetY - currentY > halfScreenHeight) {
            newY -= halfScreenHeight - (targetY - currentY);
        }

        if(targetY - currentY < halfScreenHeight) {
            newY -= halfScreenHeight - (targetY - currentY);
        }

        this.clampCamera(newX, newY, mode);
    }

    public void resetPath() {
        introRunning = true;
        waypointIndex = 0;
        // Needs at least two sorted waypoints. The camera starts at the first and heads for the
        // second.
        pathX = waypoints[waypointIndex][0];
        pathY = waypoints[waypointIndex][1];
        pathFromX = pathX;
        pathFromY = pathY;
        pathDirection = waypoints[waypointIndex][2];
        pathToX = waypoints[waypointIndex + 1][0];
        pathToY = waypoints[waypointIndex + 1][1];
    }

    public void advanceWaypoint(Graphics g) {
        pathFromX = pathX;
        pathFromY = pathY;
        // The path loops, so after the last waypoint comes waypoint 0 again.
        if(waypointIndex == waypointCount - 1) {
            waypointIndex = 0;
        } else {
            ++waypointIndex;
        }

        pathDirection = waypoints[waypointIndex][2];
        if(waypointIndex == waypointCount - 1) {
            pathToX = waypoints[0][0];
            pathToY = waypoints[0][1];
        } else {
            pathToX = waypoints[waypointIndex + 1][0];
            pathToY = waypoints[waypointIndex + 1][1];
        }

    }

    public void moveAlongPath(int step) {
        // follows the line y = slope * x / 1000 + intercept
        int slope = this.computeSlope(pathFromX, pathFromY, pathToX, pathToY);
        int intercept = this.lineIntercept(pathFromX, pathFromY, slope);
        // y is taken from x before the step, so it trails x by one step. Example: from (0, 100) to
        // (100, 150) the slope is 500, and at x 40 y is 120. Consecutive waypoints must differ in
        // x.
        pathY = (pathX * slope + intercept * 1000) / 1000;
        pathX += step;
    }

    public int scaleFixed(int value, int scaleA, int scaleB, int offset) {
        return (value * scaleB + offset * 1000) / 1000;
    }

    public void followCameraPath(Graphics g) {
        gameState.paintBackground(g);
        this.centerCameraOn(pathX, pathY, cameraX, cameraY, dragMode);
        this.camera.setPosition(cameraX, cameraY);
        this.camera.paint(g);
        if(mapMode == 0) {
            // Flat maps move 5 pixels a frame along the waypoint's direction and turn once past
            // the next point. Slanted maps step x by 5 along the line between the two points.
            switch(pathDirection) {
                case 0:
                    if(pathX <= pathToX) {
                        this.advanceWaypoint(g);
                    }

                    pathX -= 5;
                    break;
                case 1:
                    if(pathX >= pathToX) {
                        this.advanceWaypoint(g);
                    }

                    pathX += 5;
                    break;
                case 2:
                    if(pathY <= pathToY) {
                        this.advanceWaypoint(g);
                    }

                    pathY -= 5;
                    break;
                case 3:
                    if(pathY >= pathToY) {
                        this.advanceWaypoint(g);
                    }

                    pathY += 5;
                    break;
                default:
                    break;
            }
        } else if(pathX <= pathToX && (pathDirection == 1 || pathDirection == 3)) {
            this.moveAlongPath(5);
        } else if(pathX >= pathToX && (pathDirection == 0 || pathDirection == 2)) {
            this.moveAlongPath(-5);
        } else {
            this.advanceWaypoint(g);
        }

    }

    public void renderWorld(Graphics g) {
        gameState.paintBackground(g);
        if(!cameraLocked) {
            this.centerCameraOn(unitState[activeUnit][1], unitState[activeUnit][2], cameraX, cameraY, dragMode);
        }

        this.camera.setPosition(cameraX, cameraY);
        this.camera.paint(g);
    }

    public void clampCamera(int x, int y, int mode) {
        // Keeps the view inside the map. A map narrower than 176 or shorter than 220 pins that
        // axis to 0. Example: 40 columns of width 16 allow cameraX 0..464.
        cameraX = Math.max(0, Math.min(x, tileWidth * mapColumns - 176));
        cameraY = Math.max(0, Math.min(y, tileHeight * mapRows - 220));
    }

    public int absDiff(int first, int second) {
        int difference = first - second;
        if(difference < 0) {
            difference *= -1;
        }

        return difference;
    }

    public int touchingTileMask(int step) {
        // Adds 3 when anchor 3 (top) is on a class 2 tile and 9 when anchor 9 (bottom) is, so the
        // result is 0, 3, 9 or 12.
        int mask = 0;
        int[] corners = {3, 9};
        for(int corner = 0; corner < 2; corner++) {
            if(this.getTileClass(anchorPoints[corners[corner]][0] + cameraX >> 4, anchorPoints[corners[corner]][1] + cameraY >> 4) == 2) {
                mask += corners[corner];
            }
        }

        return mask;
    }

    public void paintObject(Graphics g, int unit, int x, int y) {
        // This only queues an entry for sortEntriesByDistance. Hidden entries still animate but
        // are not painted.
        switch(unitState[unit][4]) {
            case 2:
            case 12:
                {
                    this.setFallAnimation(unit);
                    if(unit == activeUnit) {
                        cameraLocked = true;
                    }

                    int hidden = 0;
                    if(unitState[unit][3] == -1) {
                        hidden = 1;
                    }

                    this.addEntry(1 + unitState[unit][16], unitState[unit][1], unitState[unit][2], 0, unit, hidden);
                    break;
                }
            case 13:
                {
                    int hidden = 0;
                    // When the fall start has played, the unit shifts by its first collision rect
                    // and enters state 14 at speed 4, growing by 4. It is hidden as soon as one
                    // rect of the new frame lies over a tile below class 3.
                    if(spriteGrid[1 + unitState[unit][16]][unit].getAnimationTime() >= gameState.duration(unitState[unit][0])) {
                        unitState[unit][4] = 14;
                        unitState[unit][14] = 4;
                        unitState[unit][15] = 4;
                        int frame = spriteGrid[1 + unitState[unit][16]][unit].currentSequence();
                        int[] rect = new int[5];
                        animations[1 + unitState[unit][16]].collectParts(frame, 0, rect, 0);
                        int offsetX = rect[0];
                        int offsetY = rect[1];
                        unitState[unit][1] += offsetX;
                        unitState[unit][2] += offsetY;
                        unitState[unit][0] = this.animationFor(unit, 30);
                        spriteGrid[1 + unitState[unit][16]][unit].setAnimation(unitState[unit][0]);
                        int newFrame = spriteGrid[1 + unitState[unit][16]][unit].currentSequence();
                        int rectCount = animations[1 + unitState[unit][16]].getCollisionRectCount(newFrame);
                        for(int box = 0; box < rectCount; box++) {
                            animations[1 + unitState[unit][16]].collectParts(newFrame, 0, rect, box);
                            int boxX = rect[0];
                            int boxY = rect[1];
                            if(this.getTileClass(unitState[unit][7] + boxX >> 4, unitState[unit][8] + boxY >> 4) < 3) {
                                hidden = 1;
                                box = rectCount;
                            }
                        }
                    } else if(spriteGrid[1 + unitState[unit][16]][unit].getAnimationTime() < gameState.duration(unitState[unit][0])) {
                        int frame = spriteGrid[1 + unitState[unit][16]][unit].currentSequence();
                        int[] rect = new int[5];
                        animations[1 + unitState[unit][16]].collectParts(frame, 0, rect, 0);
                        int newFrame = spriteGrid[1 + unitState[unit][16]][unit].currentSequence();
                        int rectCount = animations[1 + unitState[unit][16]].getCollisionRectCount(newFrame);
                        for(int box = 0; box < rectCount; box++) {
                            animations[1 + unitState[unit][16]].collectParts(newFrame, 0, rect, box);
                            int boxX = rect[0];
                            int boxY = rect[1];
                            if(this.getTileClass(unitState[unit][7] + boxX >> 4, unitState[unit][8] + boxY >> 4) < 3) {
                                hidden = 1;
                                box = rectCount;
                            }
                        }
                    } else if(unitState[unit][3] == -1) {
                        hidden = 1;
                    } else {
                        hidden = 0;
                    }

                    this.addEntry(1 + unitState[unit][16], unitState[unit][1], unitState[unit][2], 0, unit, hidden);
                    break;
                }
            case 14:
                {
                    int hidden = 0;
                    int frame = spriteGrid[1 + unitState[unit][16]][unit].currentSequence();
                    int rectCount = animations[1 + unitState[unit][16]].getCollisionRectCount(frame);
                    for(int box = 0; box < rectCount; box++) {
                        int[] rect = new int[5];
                        animations[1 + unitState[unit][16]].collectParts(frame, 0, rect, box);
                        int boxX = rect[0];
                        int boxY = rect[1];
                        if(this.getTileClass(unitState[unit][1] + boxX >> 4, unitState[unit][2] + boxY >> 4) < 3) {
                            hidden = 1;
                            box = rectCount;
                        }
                    }

                    this.addEntry(1 + unitState[unit][16], unitState[unit][1], unitState[unit][2], 0, unit, hidden);
                    break;
                }
            case 15:
                // State 15 is drawn at the proposed position [7],[8].
                this.addEntry(1 + unitState[unit][16], unitState[unit][7], unitState[unit][8], 0, unit, 0);
                break;
            default:
                this.addEntry(1 + unitState[unit][16], unitState[unit][1], unitState[unit][2], 0, unit, 0);
                break;
        }
    }
}
