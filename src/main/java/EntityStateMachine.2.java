import java.util.Random;

import javax.microedition.lcdui.Graphics;

public class EntityStateMachine extends BaseCanvas implements FrameTables  {
	public static int[][] unitState= new int[15][18];
	public byte[][] mapData;
	public int entryCount = 0;

	public static int currentLevel = 0;

	public static int[][] slotEntries;
	public static int slotCount = 0;
	public static int[][] obstacleData;
	public static int obstacleCount = 0;
	public static int[][] linkData;
	public static int linkCount = 0;
	public static int[][] enemyRows;
	public static int[] groupPartner;
	public static int groupCount;
	public static boolean gameOver;
	public static boolean firstTick=true;
	public boolean dirty= false;
	public static boolean blinkState=true;
	
	public static int difficulty= 0;
	public int[] savedScores;
	public int pendingAction=0;
	
	

	public static int selectedPage=-1;
	public static boolean menuOpen=false;
	public static boolean hideOverlay=false;
	public static int[] flags;

	public  Sprite2[][] spriteGrid;
	public FrameSet[] animations;
	public GameState hud2;
	public int frameTime=0;
	
	private Random random;
	public Camera camera;
	public static int[][] anchorPoints;
	public  boolean musicPlaying=false;
	
	public static int activeUnit;
	
	public static int cameraX2;
	public static int cameraY2;
	public static int dragStart;
	public static int dashTimeA;
	public static int dashTimeB;
	
	public static int mapWidth;
	public static int mapHeight;
	
	public void swapGroupPartners(){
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
	public void sortSlots(){
		//sort slots into order
		int[][] tmp= new int[slotCount][5];
		for(int i=0; i<slotCount; i++)
		{
		
			tmp[slotEntries[i][4]][0]=slotEntries[i][0];
			tmp[slotEntries[i][4]][1]=slotEntries[i][1];
			tmp[slotEntries[i][4]][2]=slotEntries[i][2];
			tmp[slotEntries[i][4]][3]=slotEntries[i][3];
			tmp[slotEntries[i][4]][4]=slotEntries[i][4];
		}
		for(int i=0; i<slotCount; i++)
		{
		
			slotEntries[i][0]=(tmp[i][0]);
			slotEntries[i][1]=(tmp[i][1]);
			slotEntries[i][2]=(tmp[i][2]);
			slotEntries[i][3]=(tmp[i][3]);
			slotEntries[i][4]=(tmp[i][4]);
		}
	}
	public void sortLinks(){
		//sort links into order
		int[][] tmp= new int[linkCount][4];
		for(int i=0; i<linkCount; i++)
		{
		
			tmp[linkData[i][3]][0]=linkData[i][0];
			tmp[linkData[i][3]][1]=linkData[i][1];
			tmp[linkData[i][3]][2]=linkData[i][2];
			tmp[linkData[i][3]][3]=linkData[i][3];
		}
		for(int i=0; i<linkCount; i++)
		{
		
			linkData[i][0]=(tmp[i][0]);
			linkData[i][1]=(tmp[i][1]);
			linkData[i][2]=(tmp[i][2]);
			linkData[i][3]=(tmp[i][3]);
		}
	}
	public void sortZones(){
		int bucketCount= 2;
		int[][] tmp= new int[obstacleCount][6];
		for(int i=0; i<obstacleCount; i++)
		{
			
			int sum=(obstacleData[i][4]*bucketCount + obstacleData[i][5]);
			tmp[sum][0]=obstacleData[i][0];
			tmp[sum][1]=obstacleData[i][1];
			tmp[sum][2]=obstacleData[i][2];
			tmp[sum][3]=obstacleData[i][3];
			tmp[sum][4]=obstacleData[i][4];
			tmp[sum][5]=obstacleData[i][5];
		}
		for(int i=0; i<obstacleCount; i++)
		{
			obstacleData[i][0]=(tmp[i][0]);
			obstacleData[i][1]=(tmp[i][1]);
			obstacleData[i][2]=(tmp[i][2]);
			obstacleData[i][3]=(tmp[i][3]);
			obstacleData[i][4]=(tmp[i][4]);
			obstacleData[i][5]=(tmp[i][5]);
		}
	}
	public void drawLabel(Graphics g, String str, int x, int y, int w, int anchor, int h, int ofs){
		if(anchor==17)
		drawWrappedText(g, str, 88, x, y, w, anchor, h, ofs);
		else
		drawWrappedText(g, str, 10, x, y, w, anchor, h, ofs);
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
	public short randomRange(int min, int max){
		return (short)(abs(random.nextInt()%(max+1-min)) + min);
	}
	public final int tileAt( int tx, int ty )
	{
		if ( tx >= mapWidth || tx < 0 || ty >= mapHeight || ty < 0 )
			return 0;
		else
			return camera.getTile( tx, ty );
	}
	
	public void drawEffects(Graphics gfx){
		//Render visuals
		GameState.effectsPending = false;
		
			int i, j;
			for( j=0; j<GameState.effectCount; j++ )
			{
				int max= GameState.effects[j][4];
				int ofs= 10;
				if(GameState.effects[j][3] == 2)
				{
					for( i=0; i<max; i++ )
					{
						int x= (GameState.effects[j][0]-cameraX2);
						int y= (GameState.effects[j][1]-cameraY2-ofs - (ofs*(max-1- i)));
						int frm= (GameState.effects[j][2]);
						animations[0].paint( gfx, frm, x, y, 0 );
						
					}
				}
				else{
					int ofs2= 10;
					for( i=0; i<max; i++ )
					{
						int x= (GameState.effects[j][0]-cameraX2);
						int y= (GameState.effects[j][1]-cameraY2 +ofs2 +( ofs2*(i)));
						int frm= (GameState.effects[j][2] );
						animations[0].paint( gfx, frm, x, y,0 );
						
					}
				}
			}
		
	}
	public void renderFrame(Graphics gfx){
		int i;

		
		if ( leftHeld() && !firstTick && !gameOver && !menuOpen)
		{
			collectEligibleUnits();
			resetInput(120);
		}
		if(selectHeld())
		{
			blinkState=!blinkState;
			resetInput(120);
		}
		if(firstTick)
		{
			updateMovingObject(gfx);
		}
		else{
			renderWorld(gfx);
		}
		resolveCollisions();
		for( i=0; i<15; i++ )
		{
				if(unitState[i][10]!=0 && unitState[i][4]!=3)
				{
					paintObject(gfx, i, cameraX2, cameraY2);
				}
		}
		hud2.update();
		
		layoutObjects();
		sortEntriesByDistance();
		paintStaticSprites( gfx, cameraX2, cameraY2, 6, dragStart );
		paintMarkers( gfx, cameraX2, cameraY2, 6, dragStart );
		
		
		if(GameState.effectsPending)
		{	
			drawEffects(gfx);
		}
		if(musicPlaying && !gameOver)
		{
			paintEntries(gfx, cameraX2, cameraY2, dragStart);
		}
		if(gameOver)
		{
			hud2.paintGameOver(frameTime, gfx);
		}
		paintStaticSprites( gfx, cameraX2, cameraY2, 7, dragStart );
		paintMarkers( gfx, cameraX2, cameraY2, 7, dragStart );
		if(!musicPlaying || gameOver)
		{
			paintEntries(gfx, cameraX2, cameraY2, dragStart);
		}
		entryCount=0;
		
		if(firstTick)
		{
			if(hud2.blinkCounter++ > 20)
				hud2.blinkCounter=0;
			else if(hud2.blinkCounter<15){
				drawStyledText(gfx, getText(95), 88, 175, 17, 1, 0);

			}
		}
		hud2.paintHud(frameTime, gfx);
		if(!dirty)
		{
			savedScores=new int[GameState.scoreCount];
			pendingAction=0;
		}
		if(menuOpen){
			hud2.paintMenu(gfx);
		} else{
			if(!hideOverlay)
			{
				GameState.effectCount=0;
				for( i=0; i<15; i++ )
				{
					if(unitState[i][10]!=0 && unitState[i][4]!=3)
					{
						updateUnit( i );
						updateEntity( i );
						
					}
				}
			}
		}
	
	}
	public void resolveCollisions(){
		for( int i=0; i<15; i++ )
		{
			if( unitState[i][10]>0 )
			{
				if(unitState[i][4]!=13 && unitState[i][4]!=14 && unitState[i][4]!=2 && unitState[i][4]!=3 && unitState[i][4]!=15)
				{

					for( int j=0; j<15; j++ )
					{
						if (i != j)		// ensure non-equivalency
						{
							if(unitState[i][10]>0 && unitState[j][10]>0)
							{

								if(unitState[j][4]!=13 && unitState[j][4]!=14 && unitState[j][4]!=2 && unitState[j][4]!=3 && unitState[j][4]!=15)
								{
									// determine larger/smaller
									int big= unitState[j][10] >= unitState[i][10] ? j : i;
									int small= unitState[j][10] < unitState[i][10] ? j : i;
									// determine width/height
									int w= lookupStatTable(unitState[big][10],  0);
									int h= lookupStatTable(unitState[big][10],  1);
									layoutPoints(unitState[big][1]-cameraX2, unitState[big][2]-cameraY2-(h+2), w,h);
									int sx1=anchorPoints[6][0];
									int sy1=anchorPoints[3][1];
									int ex1=anchorPoints[3][0];
									int ey1=anchorPoints[6][1];
									int w2= lookupStatTable(unitState[small][10],  0)+2;
									int h2= lookupStatTable(unitState[small][10],  1)+2;
									layoutPoints(unitState[small][1]-cameraX2, unitState[small][2]-cameraY2-(h2+2), w2,h2);
									int sx2=anchorPoints[6][0];
									int sy2=anchorPoints[3][1];
									int ex2=anchorPoints[3][0];
									int ey2=anchorPoints[6][1];
									if(absDiff(ex1, ex2) < w + w2 && absDiff(ey1, ey2) < h + h2)
									{
										layoutPoints(unitState[big][1]-cameraX2, unitState[big][2]-cameraY2-(h2+2), w2,h2);
										
										// determine relative placement
										int dir= cellIndex(w,h,ex2,ey2);
		
										// merge the smaller unit into the larger one
										unitState[big][0]= tileFrame( unitState[big][10], unitState[small][10], dir );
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
											activeUnit= big;
										}
		
										// combine the two, change visuals
		
										unitState[big][16]=(lookupCombo(unitState[big][16], unitState[small][16]));
										spriteGrid[1+ unitState[big][16]][big].setFrame(unitState[big][0]);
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
		if (val<min)
			return 0;
		else if (val>max)
			return 2;
		else
			return 1;
	}
	public int mapGlyph(int value){
		if(difficulty==1)
		{
			if(value>63 && value <67)
				return 9+(value-64);
			if(value>88 && value <92)
				return 9+(value-89);
		}
		return value;
	}
	public int tileFrame(int w, int h, int dir){
		int selectedFlipPage=0; int alternateSymmetricRowCount=0;
		if(dir<= 3) { int tmp=w; w=h; h=tmp; }
		int dN=(5-w/20)*5+(5-h/20);
		if(dir == 5 || dir == 3) { dN+=198;}
		else if(dir == 1 || dir == 7) { dN+=223;}
		else if(dir == 0 || dir == 8) { dN+=273;}
		else if(dir == 2 || dir == 6) { dN+=248; }
		return dN;
	}
	public int cellIndex(int tw, int th, int sx, int sy){
		int sx1=anchorPoints[6][0];
		int sy1=anchorPoints[3][1];
		int ex1=anchorPoints[3][0];
		int ey1=anchorPoints[6][1];
		int bucketRW=3;
		int dir= compareRange(sx,anchorPoints[4][0],anchorPoints[2][0]);
		return (dir+(compareRange(sy,anchorPoints[5][1],anchorPoints[7][1])*bucketRW));
		
	}
	
	public int scaleDown(int reduce, int w, int h){
		return w-(reduce*h / 1000);
	}
	
	public int scaleGravity(int v1, int v2){
		return dashTimeA*v1/1000;
	}
	public int speedOf(int width, int ox, int nx){
		return ((ox-nx)*1000/dashTimeB);
	}
	public int unitKind(int type){
		
		int gh=0;
		switch(type)
		{
			case 10:
			{
				gh=0;
			}
			
			break;
			case 15:
			{
				gh=0;
			}
			break;
			case 20:
			{
				gh=0;
			}
			break;
			case 25:
			{
				gh=0;
			}
			break;
			case 53:
			{
				gh=3;
			}
			
			break;
		}
		return gh;
	}
	public void spawnUnit(int unit, int st, int iHP, int iT, int texType, int texPage, int initX, int initY, int combo, int ct){
		unitState[unit][4]=(st);
		unitState[unit][10]=(iHP);
		unitState[unit][0]=(computeStatRow( unit, 
				difficulty==0?0:0));
		
		unitState[unit][3]=iT;
		unitState[unit][5]=texType;
		unitState[unit][6]=texPage;
		unitState[unit][16]=(combo);

		unitState[unit][17]=(ct);

		unitState[unit][1]=initX;
		
		unitState[unit][2]= (initY);
		unitState[unit][7]= (initX);
		
		unitState[unit][8]= (initY);
		spriteGrid[1+unitState[unit][16]][unit].setFrame(unitState[unit][0]);
		
	}
	public void refreshIcon( int unit )
	{

		int type = unitState[unit][3];

		if( type == 1 )
		{
			int frm = difficulty==0 ? 15 : 53;

			unitState[unit][0] = ( computeStatRow( unit, frm ) );
		}
		else if( type == 3 )
		{
			int frm = difficulty==0 ? 20 : 63;

			unitState[unit][0] = ( computeStatRow( unit, frm ) );
		}
		else if( type == 2 )
		{
			int frm = difficulty==0 ? 25 : 78;

			unitState[unit][0] = ( computeStatRow( unit, frm ) );
		}
		else if( type == 0 )
		{
			int frm = difficulty==0 ? 10 : 73;
			
			unitState[unit][0] = ( computeStatRow( unit, frm ) );
		}
	}
	public void clearFlags(){
		for(int i=0; i<flags.length; i++)
		{
			flags[i]=0;
		}
		flags[9]=1;
	}
	public void checkZones(int ixunit, int action){
		int i2;
		for(int i=0; i<obstacleCount>>1; i++)
		{
			i2=(i<<1)+1;
			int hitBoxX=0;
			int hitBoxY=0;
			int hitX= 40*2;
			int hitY= 40*2;
			int sh=0;
			if(obstacleData[(i<<1)][4]!=-1)
			{
				boolean hit;
				if(difficulty==1)
					hit=triangleOverlaps((obstacleData[(i<<1)][0]-40)+hitBoxX,(obstacleData[(i<<1)][1]+20),
					(obstacleData[(i<<1)][0]+(hitX+(hitBoxX/2))),(obstacleData[(i<<1)][1]+20),
					unitState[ixunit][7],unitState[ixunit][8],dashTimeB,dashTimeA);
				else
					hit=containsPoint((obstacleData[(i<<1)][0]-20*2)+hitBoxX,(obstacleData[(i<<1)][1]-20*2)-sh,(hitX+(hitBoxY/2)),(hitY+(hitBoxY/2)),
					unitState[ixunit][7],unitState[ixunit][8]);
				
				if(action==1)
				{
					if(hit == true && GameState.inputMode!=1){
						selectedPage=obstacleData[(i<<1)][3];
						if(flags[selectedPage]==0)
						{
							if(mapData[currentLevel][2]!=1)
							{
								if(GameState.menuEnabled)
								{
									// ends the zone loop
									i=obstacleCount>>1; 
									

									menuOpen=true;
									hud2.menuX=obstacleData[i2][0];
									hud2.menuY=obstacleData[i2][1];
									resetInput(99);
									
									GameState.keyState=0;
								}
								
							}
						}
					}
				}
				else{
					if(hit == true && GameState.inputMode!=1){
						obstacleData[(i<<1)][4]=-1;
						obstacleData[i2][4]=-1;
	
					}
				}
			}
		}
	}
	
	public int ratioOf(int pc, int v1, int v2){
		return pc*v2/v1;
	}
	
	public int inverseRatio(int pc, int v1, int v2){
		return v2*v1/pc;
	}
	public int splitBudget(int total, int budgetA, int valA, int valB){
		int compoundedRatioA=inverseRatio(100, inverseRatio(total, valA, 100),budgetA);
		int compoundedRatioB=inverseRatio(100, inverseRatio(total, valB, 100),budgetA);
		if(compoundedRatioA+compoundedRatioB<budgetA)
		{
			int remal=budgetA-(compoundedRatioA+compoundedRatioB);//remainder
			if( remal% 2 == 0)
			{
				compoundedRatioA+=remal>>1;
				compoundedRatioB+=remal>>1;
			}
			else{
				if((compoundedRatioA>compoundedRatioB))
				{
					compoundedRatioA+=(remal>>1)+1;
					compoundedRatioB+=remal>>1;
				}else{
					compoundedRatioB+=(remal>>1)+1;
					compoundedRatioA+=remal>>1;
				}
			}
		}
		
		return packPair(compoundedRatioA, compoundedRatioB);
	}
	
	
}
