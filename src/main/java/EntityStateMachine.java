import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class EntityStateMachine extends BaseCanvas implements FrameTables {
	
	public static int SCREEN					= 2;
	public static int lastScreen 			= 2;
	public static int screenBeforePause 	= 2;
	
	public static Image bgImage;
	
	public static int cameraX;
	public static int cameraY;
	
	public static int fontScale;
	
	public static int scoreBonus                = 0;
	public static int maxSpeed                  = 80;

	public static Sprite[][] spriteImages;
	public Sprite[]  bossSprites;
	public Sprite[] fontBold;
	
	public static	int[][] unitState = new int[15][18];

	public int[][] pageScores   = new int[50][2];
	
	public int[] pageBest;
	public int[] pageTime;
	public byte[][] mapData;
	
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
	
	public static int[][] slotEntries;
	public static int slotCount            = 0;
	public static int waveIndex             = 0;
	
	public static int[][] obstacleData;
	public static int obstacleCount               = 0;
	
	public static int[][] linkData;
	public static int linkCount                  = 0;                
	
	public static int[][] enemyRows;
	public static int enemyCount               = 0;

	public static int[] groupPartner;
	public static int groupCount;
			
	public static int[] pendingIndexes;
	public static int pendingCount;

	public static byte stars                     = 0;
	
	public static int killCount              	 = 0;
	public static int totalValue          = 0;
	public static int completionPercent                = 0;
	
	public static boolean paused           = false;
	
	public static boolean gameOver;
	public static boolean firstTick          = true;
	public boolean dirty                = false;
	
	public static boolean levelStarted = false;
	
	public static boolean gameOver2               = false;
	public static boolean victory                 = false;
	
	public static boolean showHint                = false;
	public static boolean bonusRound              = false;

	public static boolean blinkState      = true;
	
	public static int idleFrame                  = 0;
	public static int idleFrameOffset            = 0;
	
	public static int difficulty    = 0;

	public static int counterI               = 0;		
	public static int counterJ               = 0;
	public static int counterK               = 0;
	
	public static int levelTicks            = 0;
	public static int phase            = 0;	
	
	public int[] savedScores;
	
	public int pendingAction = 0;
	
	public static int eligibleCount                = 0;
	
	public static int scrollX                      = 0;
	
	public static int selectedPage               = -1;
	
	public int touchX = 0;
	public int touchY = 0;
	
	public static boolean menuOpen = false;
	public static boolean dying = false;
	public static boolean hideOverlay = false;
	
	public static int[] eligibleUnits = new int[10];
	
	public static int[] flags = {0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0};
	
	public Sprite2[][] spriteGrid;
	
	public FrameSet[] animations; 
	public FrameSet hud; 
	
	public Menu menu;
	
	public GameState hud2;
	
	public static boolean compactMode      = false;
	public static boolean hasSupport               = false;
	
	public String catalogUrl = "";
	
	public static boolean newBest             = false;
	
	public int pointerX = 0;
	public int pointerY = 0;
	public int frameTick                      = 0;
	
	public int frameTime 	= 0;
	
	public short touchAction;
	
	public static int levelNumber = 0;

	public int[] unitTypes;
	public static int maxUnits = 20;
	public static int maxItems = 10;

	public static int lineSpacing = 15;
	
	private Random random;
	
	public Camera  camera;

	public byte[][] stageData;
	
	public static int bestTime = 0;
	public static int bestCount = 0;
	public static int bestWave = 0;
	public static int bestKills = 0;
	
	public static int[][] anchorPoints;
	public static int stepX = 0;
	public static int jumpSpeed = 0;
	
	public static boolean levelWon = false;
	
	public static boolean hasBonus = false;
	
	public int lastCommand = -1;
	
	public String titleText = "";
	public String messageText = "";
	
	public boolean commandActive = false;
	
	public int hoverIndex = -1;
	public int pressIndex = -1;

	public int panelHeight = 240;
	public int panelOffset               = 0;        
	
	public static int sessionTime = 0;
	
	public static int sessionCount = 0;
	
	public static int TIME = 0;

	public static int elapsedSeconds = 0;
	public static int lastTicks = 0;

	public boolean hasLanded = false;
	public boolean musicPlaying = false;

	public boolean unitFinished = false;

	public Graphics graphics;
	
	public int scrollOffset 				= 0;
	
	public static int activeUnit = 0;	
	
	public static int zoomLevel = 1;
	
	public static int cameraX2 = 0;
	public static int cameraY2 = 0;
	public static int lastX = 0;
	public static int lastY = 0;
	public static boolean dragging = false;
	
	public static boolean cameraLocked = false;
	public static int dragStart = -1;
	public static int cameraZoom = 0;
	public static int dragMode = 1;

	public int animFrame = 0;
	
	public int gridLeft;
	public int gridTop;
	public int gridColumns;
	public int gridRows;
	public int gridCursor;
	public int gridTimer;
	public int gridState;
	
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
	public static int dashTimeA = 0;
	public static int dashTimeB = 0;
	public static int dashCooldown = 0;
	public static int targetX = 0;
	public static int targetY = 0;
	
	public int drawMode;
	public byte[] tileBuffer;
	
	public static int tileOffsetX;
	public static int tileOffsetY;
	public static int tileWidth = 8;
	public static int tileHeight = 8;

	
	public EntityStateMachine(MIDlet midlet) {
		super(midlet);
	}
	
	public void openUrl(String url) {
		
	}
	
	public void initArrays() {
		
		random = new Random();

		GameState.prizeNames = new String[]{" ", " ", " ", "???"};
		
		spriteImages    = new Sprite[12][];
		animations  = new FrameSet[12];
		spriteGrid      = new Sprite2[12][];
		
		entries    = new short[mapSize][6];
		
		anchorPoints        = new int[15][2];
		
		boxData          = new int[70][6];
		lineData      = new int[2][4];
		
		itemData      = new int[15][5];
		
		slotEntries    = new int[7][5];
		
		obstacleData    = new int[40][6];
		linkData      = new int[15][4];
		enemyRows  = new int[50][9];

		resetPageData();

	}
	
	public void handleEvent(int eventCode) {
		
		switch (eventCode) {
		case 0:
			
			setFrameDelay(70);
			
			hud2 = new GameState(this);
			menu                        = new Menu(this);
			
			hud = ResourceLoader.loadFrameSet(12290, 12288);	
			
			GameState.menuImage = ResourceLoader.getImage(5122);
			
			preloadResource(21504);
			
			if ( (midlet.getAppProperty("URL_SUPPORT") != null) && (midlet.getAppProperty("UNITYGAMECATALOGURL") != null) ) 
			{
				compactMode    = true;
				catalogUrl = midlet.getAppProperty("UNITYGAMECATALOGURL");
			}
			
			if ( midlet.getAppProperty("SUPPORT") != null ) 
				hasSupport = true;
			
			break;
		case 1:
			
			menu.stopMusic();
			
			if ( SCREEN == 13 ) 
			{
				lastScreen = SCREEN;
				if ( GameState.gameMode == 1 )
					SCREEN = 41;
				else
					SCREEN = 11;

				GameState.previousSelection = GameState.menuSelection;
				GameState.menuSelection = 0;
				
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
				if ( SCREEN != 14 )
				{
					screenBeforePause = SCREEN;
					menu.stopMusic();
					SCREEN = 14;
				}
				
			} 
			else if ( getPressedKey() == 176 ) 
			{					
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
				GameState.menuSelection = 0;
			}
			
			break;
			
		}
		
		super.handleEvent(eventCode);
		
	}
	
	public void resetPageData() {
		pageData   = new byte[50];
		mapData = new byte[50][3];
		pageBest      = new int[50];
		pageTime      = new int[50];
		
		GameState.unlockedWorlds = 0;
		GameState.selectedWorld = 0;	
		GameState.selectedStage = 0;		
		
	}
	
	public void completePage() {

		if (pageBest[currentLevel] >= GameState.score) 
		{

		} 
		else 
		{
			
			if ( mapData[currentLevel][0] < completionPercent )
				mapData[currentLevel][0] = (byte)completionPercent;  

			if ( pageTime[currentLevel] < lastTicks )
				pageTime[currentLevel] = lastTicks;

			if ( mapData[currentLevel][1] < stars )
				mapData[currentLevel][1] = stars;

			if ( pageBest[currentLevel] < GameState.score )
				pageBest[currentLevel] = GameState.score;
			

			if ( pageScores[currentLevel][0] <= pageBest[currentLevel] ) 
			{
				newBest = true;
				pageScores[currentLevel][0] = pageBest[currentLevel];
				
				pageScores[currentLevel][1] = GameState.playerIndex;
				
			}
			

			mapData[currentLevel][2] = 1;
			 
			int countComplete;
			
			int levelIndex = (currentLevel / 10);
			countComplete = 0;

			for( int p = 0; p < 10; p++ )
				if( mapData[p + (10 * levelIndex)][2] == 1 )
					countComplete++;

			// eight completed levels of the current world unlock the next one
			if( ((countComplete == 8) && (levelIndex == GameState.unlockedWorlds)) )
				if( (GameState.unlockedWorlds < 4) ) {
					GameState.unlockedWorlds++;
					hud2.worldUnlocked = true;
				}

			syncProgress((byte) 1, GameState.playerIndex);
			syncProfile((byte) 1);
			
		}
	}
	
	// mode 0 loads the profile record, mode 1 stores it
	public boolean syncProfile(byte type) {
		boolean ok = false;
		
		if ( type == 0 ) 
		{
			BaseCanvas.readBuffer = ((BaseCanvas)this).readRecord(4);
			BaseCanvas.readPos = 0;
			
			GameState.prizeNames = new String[]{" ", " ", " ", "???"}; 
      
			if ( BaseCanvas.readBuffer != null )
			{
			
				for( byte i = 0; i < GameEngine.prizeNames.length; i++ )
					if( GameState.prizeNames[i] == null ) 
						GameState.prizeNames[i] = " ";

				for( byte i = 0; i < GameState.prizeNames.length; i++ )
					GameState.prizeNames[i] = BaseCanvas.readString();

				for( int index = 0; index < 50; index ++ ) 
				{
					for( int col = 0; col < 2; col++ )
						pageScores[index][col] = BaseCanvas.readInt();

				}

				GameState.playerIndex  = BaseCanvas.readInt();   
				hud2.tutorialShown = BaseCanvas.readBoolean();
				
				return ok;
			
			}
			
		} else if ( type == 1 ) 
		{

			 BaseCanvas.writeBuffer = new byte[512];
			 BaseCanvas.writePos = 0;
			 
			 for( byte i = 0; i < GameState.prizeNames.length; i++ ) 
				 BaseCanvas.writeString( GameState.prizeNames[i] );
			 
			 for( int index = 0; index < 50; index++ ) 
			 {
				 for( int col = 0; col < 2; col++ )
					 BaseCanvas.writeInt( pageScores[index][col] );
			 }
			 
			 BaseCanvas.writeInt(GameState.playerIndex);
			 BaseCanvas.writeBoolean(hud2.tutorialShown);
			 
			 ok = ((BaseCanvas)this).writeRecord(4, BaseCanvas.writeBuffer);
			 
			 BaseCanvas.writeBuffer = null;
			 
			 return ok;
				 
		}		
		
		return ok;
		
	}
	
	// mode 0 loads the level progress record, mode 1 stores it
	public boolean syncProgress(byte type, int mapID) {
		
		boolean ok = false;
		
		if ( type == 0 ) 
		{
			BaseCanvas.readBuffer = ((BaseCanvas)this).readRecord(mapID);
			BaseCanvas.readPos = 0;
			
			if ( BaseCanvas.readBuffer != null ) 
			{
				for( int index = 0; index < 50; index++ ) 
				{
					for( int col = 0; col < 3; col++ )
						mapData[index][col] = BaseCanvas.readByte();

				}
			
				for( int index = 0; index < 50; index++ ) 
				{
					pageBest[index]      = BaseCanvas.readInt();
					pageTime[index]      = BaseCanvas.readInt();
				}
				
				for( int i = 0; i < flags.length; i++)
					flags[i]  = BaseCanvas.readInt();
				
				GameState.unlockedWorlds = BaseCanvas.readByte();   
				
				GameState.soundEnabled = BaseCanvas.readBoolean();   
				GameState.vibrationEnabled = BaseCanvas.readBoolean();   
				
				Menu.volume = BaseCanvas.readInt();
				GameState.musicEnabled = BaseCanvas.readBoolean();   
				
				return ok;
				
			}
			
		} else if ( type == 1 ) 
		{
			
			 BaseCanvas.writeBuffer = new byte[1024];
			 BaseCanvas.writePos = 0;
			
			 for( int index = 0; index < 50; index ++ ) 
			 {
				 for( int col = 0; col < 3; col++ )
					 BaseCanvas.writeByte( mapData[index][col]);
				 
			 }
			 
			 for( int index = 0; index < 50; index++ ) 
			 {
				 BaseCanvas.writeInt(pageBest[index]);
				 BaseCanvas.writeInt(pageTime[index]);
			 }
			 			 
			 for( int i = 0; i < flags.length; i++)
				 BaseCanvas.writeInt(flags[i]);
			 
			 BaseCanvas.writeByte(GameState.unlockedWorlds);
			 
			 BaseCanvas.writeBoolean(GameState.soundEnabled);
			 BaseCanvas.writeBoolean(GameState.vibrationEnabled);
				 			 
			 BaseCanvas.writeInt(Menu.volume);
			 BaseCanvas.writeBoolean(GameState.musicEnabled);
			 
			 ok = ((BaseCanvas)this).writeRecord(mapID, BaseCanvas.writeBuffer); 
			 
			 BaseCanvas.writeBuffer = null;
			 
		     return ok;
			 
		}		

		return ok;
		
	}
	
	public void getTileClass() {
		
		frameTime = ((BaseCanvas)this).getKeyStates();
		
		((BaseCanvas)this).updateKeys();
				
		switch (SCREEN) {

			case 12:
				
				clearSoftKeys();
				
				frameTick++;
				
				loadStep(frameTick);
				if (frameTick == 60)
				{
					hud2.onLoaded();
					
					menu.playMusic(levelNumber);
					
					SCREEN = 13;
					frameTick = 0;
					
					GameState.menuSelection = 0;
					
					setSoftKeys(0);
					
					resetInput(556);
				}
				
				break;

			case 13:
					
					if ( !Menu.musicPlayer.isPlaying(levelNumber) )
					{
						menu.playMusic(levelNumber);
					}
					
					if(levelWon) 
					{
						frameTick  = 0;
						
						menu.stopMusic();
						
						if ( GameState.gameMode == 1 ) 
						{
							if (hasBonus) 
							{
								hud2.startBonus();
								
								clearSoftKeys();
								SCREEN = 22;

							} else {
								
								setSoftKeys(1);	
								SCREEN = 42;								
								GameState.menuSelection = 0;
								
								resetInput(68);
								
							}
							
							hud2.onLevelEnd();
							
						} else 
						{
							if ( hasBonus ) 
							{
								hud2.startBonus();
								
								completePage();
								
								clearSoftKeys();
								SCREEN = 22;
								
							} else {
								
								SCREEN = 24;
								setSoftKeys(1);
								
							}
							
							GameState.menuSelection = 0;
							
							hud2.onLevelEnd();
							
							resetInput(68);
							
						}
						
					}
					
					if (!isRatePressed() && !isMenuPressed() && SCREEN != 13) {

						resetInput(2);
					}
					
					break;
					
				case 39:
					
					clearSoftKeys();
					
					frameTick++;
					hud2.animateOutro(frameTick);
					if (frameTick == 30)
					{
						setSoftKeys(2);
						SCREEN = 16;
						frameTick = 0;
						GameState.menuSelection = 0;
						resetInput(556);
					}
					break; 
				
		}
		
	}
	
	public void initLevelSprites() {
		 
		touchAction = nextRandom(0, 3);
		
		if ( hud2.iconFrames == null ) {
			
			hud2.iconFrames = ResourceLoader.loadFrames(14337);
			hud2.iconSet = ResourceLoader.loadAnimation(14336);
			
			hud2.iconSet.setFrames(hud2.iconFrames);
		
		}
		
	 }	

	// loads the level in steps spread over the loading screen frames
	public void loadStep(int methodID) {
		
		switch (methodID) 
		{
		
			case 1:

				hud2.reset();
				
				resetSession();
				
				break; 

			case 10:
				
				GameState.trailPoints = new int[10][75];
				
				startLevel();		
				initLevelSprites();
				
				buildUnitTypeList();
				
				break; 
				
			case 20:
								
				loadLevelAnimations();
				loadEnemyAnimations();
				break; 
				
			case 30:
																
				buildGridSprites(); 		

				break; 
				
			case 40:
				
				buildSpawnLayout();
				hud2.initLayout();
				
				break; 
				
			case 58:
				
				buildUnitTable();
				
				levelNumber = (currentLevel / 10) + 2;	
				menu.loadMusic(levelNumber);
				
				break; 
				
		}
		
	}
	
	public void buildSpawnLayout() {
		
		if ( lineCount != 0 ) {
			
			difficulty = 1;

			targetX = 8;
			targetY = 4;
			stepX = 2;
			jumpSpeed = 1;
			
			for( int z = 0; z < lineCount; z++ ) {
				
				int[] bounds = new int[10];
				
				animations[0].collectParts(lineData[z][3], 0, bounds, 0);
				
				dashTimeA = computeAngle(lineData[z][0] - cameraX2 + bounds[0], lineData[z][1] - cameraY2 + bounds[1],
						  (lineData[z][0] - cameraX2 + bounds[0] + bounds[2]), lineData[z][1] - cameraY2 + bounds[1] + bounds[3]);
				
				animations[0].collectParts(lineData[z][3], 0, bounds, 1);
				
				dashTimeB = computeAngle(lineData[z][0] - cameraX2 + bounds[0], (lineData[z][1] - cameraY2 + bounds[1]) + bounds[3],
							  (lineData[z][0] - cameraX2 + bounds[0]) + bounds[2], lineData[z][1] - cameraY2 + bounds[1]);
				
			}
			
		} else {
			
			difficulty = 0;
		
			targetX = 8;
			targetY = 8;
			stepX = 1;
			jumpSpeed = 1;
			
			dashTimeB = 0;
			dashTimeA  = 0;		
			
		}
		
	}
	
	public void buildUnitTable() {
		
		for(int a = 0; a < 15; a++)
		{
			
			if(a < slotCount) 
			{
				unitState[a][0] = 135; 
				unitState[a][1] = slotEntries[a][0];
				unitState[a][2] = slotEntries[a][1];
				
				unitState[a][3] = -1;
				
				unitState[a][9] = unitState[a][3];
				
				unitState[a][4] = 0;
				unitState[a][5] = 0;
				unitState[a][6] = 0;
				
				unitState[a][14] = 0;
				unitState[a][15] = 0;

				unitState[a][10] = slotEntries[a][3];
				
				unitState[a][12] = 0;
				
				unitState[a][16] = getUnitTypeForClass(slotEntries[a][2]);
				
				unitState[a][17] = unitState[a][10];
				
				killCount++;
			}
			else 
			{

				unitState[a][10] = 0;
			
				if(a >= (15 - unitTypes.length))
					unitState[a][16] = a - (15 - unitTypes.length);
				
			}
			
		}
		
	}
	
	public void resetSession() {
		
		activeUnit = 0;
		
		killCount = 0;
		
		completionPercent = 0;
		
		totalValue = 0;
		
		stars = 0;
		
		TIME = 0;
		
		elapsedSeconds = 0;
		
		lastTicks = 0;
		
		levelTicks = 0;
		
		phase = 2;

		hideOverlay = false;
		newBest = false;
		
		dirty = false;

		cameraLocked = false;
		menuOpen = false;
		
		hasLanded = false;
		
		unitFinished = false;
		
		musicPlaying = false;
		
		dying = false;
		
		victory = false;
		gameOver2 = false;

		levelWon = false;
		
		levelStarted = false;
		gameOver = false;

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
		
		int index = 0;
		
		for( int i = 0; i < unitTypes.length; i++ ) {
			if ( unitTypes[i] == unitClass )
				index = i;
		}
		return index;
	}
	
	public int getValueOfClass(int index1, int index2) {
		
		int unitIndex1 = unitTypes[index1];
		int unitIndex2 = unitTypes[index2];

		return getUnitTypeForClass(FrameTables.transitionTable[unitIndex1][unitIndex2]);
		
	}
	
	// collects the base unit classes (1..3) of the level, the classes they combine into and the other classes
	public void buildUnitTypeList() {
		
		int[] gameIndex = new int[7];

		int tempClass;
		int tempGame;
		
		int tempClasses[] = new int[3];
		
		int[] tempCount = new int[4];
		
		int[] tempTypes = new int[3];

		int gameCount = 0;
		tempClass = 0;
		tempGame = 0;

		for( int a = 0; a < slotCount; a++) {
			
			int found = 0;
			
			for( int b = 0; b < gameCount; b++) {
				if ( gameIndex[b] == slotEntries[a][2] )
					found = 1;
			}
			
			if( found == 0 && slotEntries[a][2] < 4 &&  slotEntries[a][2] > 0 ) {
				gameIndex[gameCount] = slotEntries[a][2];
				
				gameCount++;

			} else if( found == 0 && slotEntries[a][2] > 0  ) {
				int contains = 0;

				for( int b = 0; b < tempClass; b++) {
					if ( tempClasses[b] == slotEntries[a][2] )
						contains = 1;
				}
					
				if( contains == 0 ) {
						
					tempClasses[tempClass] = slotEntries[a][2];
					tempClass++;
				}

			}
			
		}
		
		for( int a = 0; a < enemyCount; a++) {
			
			int found = 0;
			
			for( int b = 0; b < gameCount; b++) {
				if ( gameIndex[b] == enemyRows[a][4] )
					found = 1;
			}
			
			if( found == 0 && enemyRows[a][4] < 4 &&  enemyRows[a][4] > 0 ) {
				gameIndex[gameCount] = enemyRows[a][4];
				
				gameCount++;

			} else if( found == 0 && enemyRows[a][4] > 0  ) {
				int contains = 0;

				for( int b = 0; b < tempClass; b++) {
					if ( tempClasses[b] == enemyRows[a][4] )
						contains = 1;
				}
					
				if( contains == 0 ) {
						
					tempClasses[tempClass] = enemyRows[a][4];
					tempClass++;
				}

			}
			
		}
		
		int tempCount2 = 0;
		
		for( int a = 0; a < gameCount; a++) {
			
			for( int b = 0; b < gameCount; b++) {
				
				if ( a != b ) {
					
					int contains = 0;

					for( int c = 0; c < tempCount2; c++) {
						if ( tempTypes[c] == FrameTables.transitionTable[gameIndex[a]][gameIndex[b]] )
								contains = 1;
							
					}
						
					if( contains == 0 ) {
						tempTypes[tempCount2] = FrameTables.transitionTable[gameIndex[a]][gameIndex[b]];
						tempCount2++;
					}
					
				}
				
			}
			
		}
		
		for( int i = 0; i < tempClass; i++) {
			
			int contains = 0;

			for( int c = 0; c < tempCount2; c++) {
				if ( tempTypes[c] == tempClasses[i] )
						contains = 1;
					
			}
			
			if( contains == 0 ) {
				tempTypes[tempCount2] = tempClasses[i];
				tempCount2++;
			}
						
		}

		unitTypes     = new int[gameCount + tempCount2 + 1];
		
		for( int i = 1; i <= gameCount; i++ )
			unitTypes[i] = gameIndex[i - 1];

		for( int i = 0; i < tempCount2; i++ ) {
			unitTypes[i + gameCount + 1] = tempTypes[i];
		}
		
	}
	
	public void setDifficulty(int action) {
		
		if ( action == 6145 )
			difficulty = 0;
		else
			difficulty = 1;
		
	}
	
	public void onGameEvent() { 
		
		int enemiesLife = 0;
		
		for( int a = 0; a < 15; a++ ) {
			
			if( unitState[a][10] > 0 && unitState[a][4] != 13 && unitState[a][4] != 14 && unitState[a][4] != 2 && unitState[a][4] != 3) {
				enemiesLife += unitState[a][17];
			}
			
		}

		completionPercent = (100 * enemiesLife) / (totalValue);
		
	}

	public void loadLevelAnimations() {
		
		int animRes;
		int aniRes;
		int aniState;
		
		if( difficulty == 1 ) {

			animRes = 19457;
			aniRes = 19456;
			if ( firstTick )
				aniState = 100;
			else
				aniState = 99;
		} else {
			
			animRes = 7169;
			aniRes = 7168;
			if ( firstTick )
				aniState = 136;
			else
				aniState = 135;
			
		}
		
		spriteImages    = new Sprite[12][];
		animations  = new FrameSet[12];
		spriteGrid      = new Sprite2[12][];

		for( int a = 0; a < unitTypes.length; a++ ) {
		
				spriteImages    [1 + a] = ResourceLoader.loadSprites(animRes, ResourceLoader.loadPalette(FrameTables.unitSpriteKeys[unitTypes[a]]));
		
				animations  [1 + a] = ResourceLoader.loadAnimation(aniRes);
				
				animations  [1 + a].setFrames(spriteImages[1 + a]);
				
				spriteGrid      [1 + a] = new Sprite2[15];

				 for ( int b = 0; b < 15; b++ ) {
					 	
					 	spriteGrid      [1 + a][b] = new Sprite2();
					 	spriteGrid      [1 + a][b].setFrameSet(animations[1 + a]);
					 	
					 	spriteGrid      [1 + a][b].setAnimation(aniState);
					 
				 }
			
		}
		
		ResourceLoader.releaseCache();
		
		for ( int a = 0; a < slotCount; a++ ) {
			totalValue = totalValue + slotEntries[a][3];
		}
		
	}

	public void loadEnemyAnimations() {

		for( int a = 0; a < pendingCount; a++) {
			spriteImages    [9 + a] = ResourceLoader.loadSprites(2053, ResourceLoader.loadPalette(FrameTables.enemySpriteKeys[pendingIndexes[a]]));
			
			animations  [9 + a] = ResourceLoader.loadAnimation(2050);
			
			animations  [9 + a].setFrames(spriteImages[9 + a]);
			
			spriteGrid      [9 + a] = new Sprite2[enemyCount];
			
			for( int b = 0; b < enemyCount; b++ ) {
				
				if (enemyRows[b][8] == 1) {
					
					if ( pendingIndexes[a] == enemyRows[b][4] ) {
						
						enemyRows[b][8] = 10 + a;
						if ( enemyRows[b][3] == 0 ) {

							spriteGrid      [9 + a][b] = new Sprite2();
							spriteGrid      [9 + a][b].setFrameSet(animations[9 + a]);
							
							spriteGrid      [9 + a][b].setAnimation(0);
							
						}
						
					}
				}
						
			}
				
			ResourceLoader.releaseCache();

		}

	}

	public void buildGridSprites() {

		if ( difficulty == 0 )
			animations[0] = ResourceLoader.loadFrameSet(8195, 8193);
		else
			animations[0] = ResourceLoader.loadFrameSet(8194, 8192);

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
		
		hud2.cursorSprite = new Sprite2();
		
		hud2.cursorSprite.setFrameSet(animations[0]);
		hud2.cursorSprite.setAnimation(124);
		hud2.cursorSprite.setFrame(0);
		
		hud2.badgeFrames = ResourceLoader.loadFrames(11265);
		hud2.badgeSet = ResourceLoader.loadAnimation(11264);
		
		hud2.badgeSet.setFrames(hud2.badgeFrames);
		
		hud2.badgeSprite = new Sprite2();

		hud2.badgeSprite.setFrameSet(hud2.badgeSet);
		hud2.badgeSprite.setFrame(0);
		hud2.badgeSprite.setAnimation(0 + hud2.badgeIndex);
		
		hud2.badgeSprite.setX(88);
		hud2.badgeSprite.setY(55);
		
		ResourceLoader.releaseCache();
		
	}
	
	public void startLevel() {
		
		lineCount = 0;
		itemCount = 0;
		boxCount = 0;
		slotCount = 0;
		waveIndex = 0;
		obstacleCount = 0;
		linkCount = 0;
		enemyCount = 0;
		
		pendingCount = 0;
		
		pendingIndexes = new int[5];
		groupPartner = new int[10];
		groupCount = 0;
		
		GameState.markers = new int[2][5];
		GameState.markerCount = 0;
		
		((BaseCanvas)this).loadLevelData(FrameTables.codeMap[currentLevel]);

		initLevelSprites ();
		
		swapGroupPartners();
		sortLinks();
		resetPath();
		sortZones();
		
		sortSlots();
		
	}

}
