package zalratia;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The isometric map of a level: its tiles, its property grid, the view on it and the places the
 * story looks for. Row-1 is NORTH (screen up-right), col-1 WEST (up-left), as Dwarf.getNewFeetX/Y
 * move the feet. Cell (r,c) has its centre at x=(numrows+c-r)*tileWidth/2,
 * y=(r+c+1)*tileDepth/2 in map pixels.
 * 
 * A map file is text: "numrows numcols n", then n legend lines "char tile code", then numrows
 * lines of numcols chars. The first legend entry is the level's floor, which opened gates become.
 */
public class ScrollingBackground {
	
	// property codes of the map cells, as the maps under res/levels hold them
	public final static int FREE=0,COIN=1,MONEY=2,OBSTACLE=3,MIDORI_GATE=4,WATER=5,LAKE=6,TURTLE=7,MIDORI=8,BACCA=9,
		EXIT=10,ENTRANCE=11,BUTCHER=12,SHOP=13,BUTA_NUMBER=14,UMEDOOR=15,SECONDARY_DOOR=16,DUNGEON_GATE=17,
		DUNGEON_EXIT=18,FARTER_SPAWN=19,OCTOPUS_SPAWN=20,DRAKE_SPAWN=21,UMEBOSHI_GATE=22,ARENA_ENTRANCE=23;
	
	public static int tileWidth=32;
	public static int tileDepth=16;
	/**
	 * Half the view step: Yuki's 4x2 step is 2*yFactor across and 2*xFactor down.
	 */
	public int xFactor=tileDepth/16;
	public int yFactor=tileWidth/16;
	
	public int numrows,numcols;
	// map size in pixels
	public int width,height;
	public byte[][] tileMap;
	private byte[][] properties;
	public int firstVisibleRow,firstVisibleCol,lastVisibleRow,lastVisibleCol;
	
	private GameManager gM;
	private String mapFile;
	private int[] tileVector;
	private Image[] tiles;
	private int floorTile;
	private boolean outdoor;
	private boolean lakeCrossable=false;
	private boolean secondaryDoorOpen=false;
	private int figureLeft,figureTop;
	
	public ScrollingBackground(GameManager gM,String mapFile,int[] tileVector){
		this.gM=gM;
		this.mapFile=mapFile;
		this.tileVector=tileVector;
	}
	
	private byte[] data;
	private int pos;
	
	private int nextByte(){
		while (data[pos]==' ' || data[pos]=='\r' || data[pos]=='\n' || data[pos]=='\t') pos++;
		return data[pos++];
	}
	
	private int nextInt(){
		int n=nextByte()-'0';
		while (pos<data.length && data[pos]>='0' && data[pos]<='9') n=n*10+data[pos++]-'0';
		return n;
	}
	
	/**
	 * withProperties: the level's property grid goes to gM.propertyMaps[gM.currentLevel] the
	 * first time the level loads, and is kept afterwards (the school has none). withTiles: the
	 * tile images of the tile vector are loaded. outdoor: what lies beyond the map is grass,
	 * else black.
	 */
	public void loadMap(boolean withProperties,boolean withTiles,boolean outdoor){
		this.outdoor=outdoor;
		try {
			InputStream in=getClass().getResourceAsStream(mapFile);
			ByteArrayOutputStream out=new ByteArrayOutputStream();
			byte[] buffer=new byte[1024];
			int n;
			while ((n=in.read(buffer))>0) out.write(buffer,0,n);
			in.close();
			data=out.toByteArray();
		} catch (Exception e){
			System.out.println("Failed map: "+mapFile);
			return;
		}
		pos=0;
		numrows=nextInt();
		numcols=nextInt();
		int n=nextInt();
		int[] keys=new int[n];
		byte[] tile=new byte[n];
		byte[] code=new byte[n];
		for (int i=0;i<n;i++){
			keys[i]=nextByte();
			tile[i]=(byte)nextInt();
			code[i]=(byte)nextInt();
		}
		floorTile=tile[0];
		tileMap=new byte[numrows][numcols];
		byte[][] grid=new byte[numrows][numcols];
		for (int r=0;r<numrows;r++){
			for (int c=0;c<numcols;c++){
				int k=nextByte();
				for (int i=0;i<n;i++){
					if (keys[i]==k){
						tileMap[r][c]=tile[i];
						grid[r][c]=code[i];
					}
				}
			}
		}
		data=null;
		if (withProperties){
			if (gM.propertyMaps[gM.currentLevel]==null) gM.propertyMaps[gM.currentLevel]=grid;
			properties=gM.propertyMaps[gM.currentLevel];
		}
		width=(numrows+numcols)*tileWidth/2;
		height=(numrows+numcols)*tileDepth/2;
		if (withTiles){
			tiles=new Image[tileVector.length];
			for (int i=0;i<tileVector.length;i++){
				tiles[i]=gM.LoadImage("/res/tiles/tile"+tileVector[i]+".png");
			}
		}
	}
	
	/**
	 * Frees the tile images of the level being left.
	 */
	public void clearTiles(int level){
		tiles=null;
		System.gc();
	}
	
	/**
	 * Index in the tile vector, and so in the loaded images, of a tile value; 0 if it is not
	 * there.
	 */
	public int adjustTileLoading(int tileValue){
		for (int i=0;i<tileVector.length;i++){
			if (tileVector[i]==tileValue) return i;
		}
		return 0;
	}
	
	// geometry
	
	private static int floorDiv(int a,int b){
		if (a>=0) return a/b;
		return -((-a+b-1)/b);
	}
	
	public int getCenterX(int width,int row,int col){
		return width-numcols*tileWidth/2+(col-row)*tileWidth/2;
	}
	
	public int getCenterY(int row,int col){
		return (row+col+1)*tileDepth/2;
	}
	
	public int getRow(int x,int y){
		return floorDiv(y*tileWidth-x*tileDepth+numrows*tileWidth*tileDepth/2,tileWidth*tileDepth);
	}
	
	public int getCol(int x,int y){
		return floorDiv(x*tileDepth+y*tileWidth-numrows*tileWidth*tileDepth/2,tileWidth*tileDepth);
	}
	
	private int tileHeight(int index){
		if (tiles==null || tiles[index]==null) return tileDepth;
		return tiles[index].getHeight();
	}
	
	public int getScreenLeft(GameManager gM,int width,int row,int col){
		return getCenterX(width,row,col)-tileWidth/2-gM.left;
	}
	
	/**
	 * Top of the tile image on screen: its bottom lies on the bottom corner of the cell, so a tall
	 * tile rises above it.
	 */
	public int getScreenTop(GameManager gM,int row,int col,int index){
		return getCenterY(row,col)+tileDepth/2-tileHeight(index)-gM.top;
	}
	
	// the view
	
	private static int clamp(int v,int n){
		return Math.max(0,Math.min(n-1,v));
	}
	
	/**
	 * The cells under the screen's corners bound the visible rows and columns. A change means
	 * other spawn cells may be in view, so the enemies are reassigned.
	 */
	public void updateVisibleTiles(){
		int x0=gM.left;
		int y0=gM.top;
		int x1=x0+gM.getWidth();
		int y1=y0+gM.getHeight();
		int fr=clamp(getRow(x1,y0),numrows);
		int lr=clamp(getRow(x0,y1),numrows);
		int fc=clamp(getCol(x0,y0),numcols);
		int lc=clamp(getCol(x1,y1),numcols);
		if (fr!=firstVisibleRow || lr!=lastVisibleRow || fc!=firstVisibleCol || lc!=lastVisibleCol){
			firstVisibleRow=fr;
			lastVisibleRow=lr;
			firstVisibleCol=fc;
			lastVisibleCol=lc;
			gM.reAssignEnemies=true;
		}
	}
	
	public boolean inVisibleTiles(int row,int col){
		return row>=firstVisibleRow && row<=lastVisibleRow && col>=firstVisibleCol && col<=lastVisibleCol;
	}
	
	public boolean inVisibleTiles(Dwarf man){
		return inVisibleTiles(getRow(man.feetX,man.feetY),getCol(man.feetX,man.feetY));
	}
	
	// the view stays on the map
	public boolean canScrollUp(){
		return gM.top-gM.viewStepY>=0;
	}
	
	public boolean canScrollDown(){
		return gM.top+gM.viewStepY+gM.getHeight()<=height;
	}
	
	public boolean canScrollLeft(){
		return gM.left-gM.viewStepX>=0;
	}
	
	public boolean canScrollRight(){
		return gM.left+gM.viewStepX+gM.getWidth()<=width;
	}
	
	// cells
	
	public boolean isExistingCell(int row,int col){
		return row>=0 && row<numrows && col>=0 && col<numcols;
	}
	
	private int getCode(int row,int col){
		if (properties==null || !isExistingCell(row,col)) return -1;
		return properties[row][col];
	}
	
	/**
	 * Obstacles, closed gates and doors, and water while the turtle is awake. Dwarfs do not
	 * count, so no dwarf is stopped by its own cell.
	 */
	public boolean isTileBusy(int row,int col){
		switch (getCode(row,col)){
		case OBSTACLE:
		case MIDORI_GATE:
		case MIDORI:
		case BUTCHER:
		case SHOP:
		case UMEDOOR:
		case DUNGEON_GATE:
		case UMEBOSHI_GATE:
			return true;
		case WATER:
		case TURTLE:
			return !lakeCrossable;
		case SECONDARY_DOOR:
			return !secondaryDoorOpen;
		}
		return false;
	}
	
	/**
	 * True when the cell Yuki's next step lands in exists and is free.
	 */
	public boolean canGo(Dwarf yuki,int dir){
		int x=yuki.getNewFeetX(dir,yuki.getStepX());
		int y=yuki.getNewFeetY(dir,yuki.getStepY());
		int rr=getRow(x,y);
		int cc=getCol(x,y);
		return isExistingCell(rr,cc) && !isTileBusy(rr,cc);
	}
	
	public int countTotalLevelEnemies(){
		int n=0;
		for (int r=0;r<numrows;r++){
			for (int c=0;c<numcols;c++){
				if (getCode(r,c)>=FARTER_SPAWN && getCode(r,c)<=DRAKE_SPAWN) n++;
			}
		}
		return n;
	}
	
	// places
	
	/**
	 * Records where the level's turtle, Midori gates, buta number and secondary door are. Fields of
	 * places the level lacks keep their values.
	 */
	public void scanSpecialObjects(int level){
		for (int r=numrows-1;r>=0;r--){
			for (int c=numcols-1;c>=0;c--){
				int code=getCode(r,c);
				if (code==TURTLE){
					gM.turtleRow=r;
					gM.turtleCol=c;
				} else if (code==MIDORI_GATE){
					gM.midoriGateRow=r;
					gM.midoriGateCol=c;
				} else if (code==BUTA_NUMBER){
					gM.butaNumberRow=r;
					gM.butaNumberCol=c;
				} else if (code==SECONDARY_DOOR){
					gM.secondaryDoorRow=r;
					gM.secondaryDoorCol=c;
				}
			}
		}
	}
	
	private int getAheadRow(Dwarf man){
		return getRow(man.getNewFeetX(man.moveDir,tileWidth/2),man.getNewFeetY(man.moveDir,tileDepth/2));
	}
	
	private int getAheadCol(Dwarf man){
		return getCol(man.getNewFeetX(man.moveDir,tileWidth/2),man.getNewFeetY(man.moveDir,tileDepth/2));
	}
	
	private boolean isFacing(Dwarf man,int code){
		return getCode(getAheadRow(man),getAheadCol(man))==code;
	}
	
	private boolean isOn(Dwarf man,int code){
		return getCode(getRow(man.feetX,man.feetY),getCol(man.feetX,man.feetY))==code;
	}
	
	/**
	 * Standing on the place or facing it from the next cell.
	 */
	private boolean isNear(Dwarf man,int code){
		return isOn(man,code) || isFacing(man,code);
	}
	
	public boolean isNearLake(Dwarf man){
		return isNear(man,LAKE);
	}
	
	public boolean isNearMidori(Dwarf man){
		return isFacing(man,MIDORI);
	}
	
	public boolean isNearExit(Dwarf man){
		return isNear(man,EXIT);
	}
	
	public boolean isNearEntrance(Dwarf man){
		return isNear(man,ENTRANCE);
	}
	
	public boolean isNearButcher(Dwarf man){
		return isFacing(man,BUTCHER);
	}
	
	public boolean isNearShop(Dwarf man){
		return isFacing(man,SHOP);
	}
	
	/**
	 * On the buta number's row, one to three cells west of it, so that walking east reaches it.
	 */
	public boolean isNearButaNumber(Dwarf man){
		int d=gM.butaNumberCol-getCol(man.feetX,man.feetY);
		return getRow(man.feetX,man.feetY)==gM.butaNumberRow && d>=1 && d<=3;
	}
	
	public boolean isOnButaNumber(Dwarf man){
		return isOn(man,BUTA_NUMBER);
	}
	
	public boolean isNearUmedoor(Dwarf man){
		return isFacing(man,UMEDOOR);
	}
	
	/**
	 * Facing the door from the next cell; standing in the open door is entering it.
	 */
	public boolean isNearSecondaryDoor(Dwarf man){
		return isFacing(man,SECONDARY_DOOR);
	}
	
	public boolean isEnteringSecondaryDoor(Dwarf man){
		return secondaryDoorOpen && isOn(man,SECONDARY_DOOR);
	}
	
	public boolean isNearDungeonExit(Dwarf man){
		return isNear(man,DUNGEON_EXIT);
	}
	
	/**
	 * Within two columns of the fight cell, from its row to three rows south of it.
	 */
	public boolean isApproachingFightingMidori(Dwarf man){
		int dr=getRow(man.feetX,man.feetY)-gM.fightingMidoriRow;
		int dc=getCol(man.feetX,man.feetY)-gM.fightingMidoriCol;
		return dr>=0 && dr<=3 && dc>=-2 && dc<=2;
	}
	
	public boolean isNearUmeboshiArenaEntrance(Dwarf man){
		return isNear(man,ARENA_ENTRANCE);
	}
	
	// changes
	
	public void setLakeCrossable(){
		lakeCrossable=true;
	}
	
	public void setLakeNotCrossable(){
		lakeCrossable=false;
	}
	
	/**
	 * Every cell with the code becomes floor.
	 */
	private void open(int code){
		for (int r=0;r<numrows;r++){
			for (int c=0;c<numcols;c++){
				if (getCode(r,c)==code){
					properties[r][c]=FREE;
					tileMap[r][c]=(byte)floorTile;
				}
			}
		}
	}
	
	public void openMidoriGates(){
		open(MIDORI_GATE);
	}
	
	public void openDungeonGates(){
		open(DUNGEON_GATE);
	}
	
	public void openUmeboshiGates(){
		open(UMEBOSHI_GATE);
	}
	
	/**
	 * The door keeps its code, so that walking into it can be told.
	 */
	public void openDungeonDoor(){
		secondaryDoorOpen=true;
		tileMap[gM.secondaryDoorRow][gM.secondaryDoorCol]=(byte)floorTile;
	}
	
	// drawing
	
	/**
	 * Paints the tiles that reach gM's current view rectangle, back to front.
	 */
	public void draw(Graphics g){
		int l=gM.currentViewLeft;
		int t=gM.currentViewTop;
		int w=gM.currentViewRight-l;
		int h=gM.currentViewBottom-t;
		g.setClip(l,t,w,h);
		if (outdoor) g.setColor(0x1B3A12);
		else g.setColor(0x000000);
		g.fillRect(l,t,w,h);
		if (tiles==null || tileMap==null) return;
		int x0=gM.left+l-tileWidth;
		int x1=gM.left+l+w+tileWidth;
		int y0=gM.top+t-tileDepth;
		int y1=gM.top+t+h+4*tileDepth;
		int r0=Math.max(0,getRow(x1,y0));
		int r1=Math.min(numrows-1,getRow(x0,y1));
		int c0=Math.max(0,getCol(x0,y0));
		int c1=Math.min(numcols-1,getCol(x1,y1));
		for (int s=r0+c0;s<=r1+c1;s++){
			for (int r=Math.max(r0,s-c1);r<=Math.min(r1,s-c0);r++){
				int c=s-r;
				int i=adjustTileLoading(tileMap[r][c]);
				if (tiles[i]!=null) g.drawImage(tiles[i],getScreenLeft(gM,width,r,c),getScreenTop(gM,r,c,i),Graphics.TOP | Graphics.LEFT);
			}
		}
	}
	
	/**
	 * Draws the dwarfs on screen in the order given, and the worm's bubbles while it fights.
	 */
	public void drawCharacters(Graphics g,Dwarf[] dwarfs,int n){
		for (int i=0;i<n;i++){
			Dwarf man=dwarfs[i];
			if (man.inScreen()) man.draw(g);
			if (man==gM.wormy && gM.currentLevel==1 && !gM.passingWorm && !man.died) man.drawBubbles(g);
		}
		g.setClip(0,0,gM.getWidth(),gM.getHeight());
	}
	
	/**
	 * Draws frame 'frame' of a strip of 'frames' frames with its bottom 'lift' pixels above the
	 * centre of cell (r,c), and records where it went.
	 */
	private void putFigure(Graphics g,int bob,int frames,int frame,int r,int c,int lift){
		Image im=gM.Bob[bob];
		if (im==null) return;
		int fw=im.getWidth()/frames;
		figureLeft=getCenterX(width,r,c)-(fw>>1)-gM.left;
		figureTop=getCenterY(r,c)-im.getHeight()-lift-gM.top;
		g.setClip(figureLeft,figureTop,fw,im.getHeight());
		g.drawImage(im,figureLeft-frame*fw,figureTop,Graphics.TOP | Graphics.LEFT);
		g.setClip(0,0,gM.getWidth(),gM.getHeight());
	}
	
	/**
	 * Coins, money, the buta number and the bacca from the property grid (Bob 41 holds them 20 px
	 * apart), the turtle, Midori in her garden and the butcher on their cells, then the level's
	 * other figures.
	 */
	public void putSpecialObjects(Graphics g){
		for (int r=firstVisibleRow;r<=lastVisibleRow;r++){
			for (int c=firstVisibleCol;c<=lastVisibleCol;c++){
				int code=getCode(r,c);
				if (code==COIN) putFigure(g,41,4,0,r,c,-6);
				else if (code==MONEY) putFigure(g,41,4,1,r,c,-6);
				else if (code==BUTA_NUMBER) putFigure(g,41,4,2,r,c,-6);
				else if (code==BACCA) putFigure(g,41,4,3,r,c,-6);
				else if (code==MIDORI) putFigure(g,53,1,0,r,c,0);
				else if (code==BUTCHER) putFigure(g,56,1,0,r,c,0);
				else if (code==TURTLE){
					putFigure(g,48,2,gM.turtleFrame,r,c,0);
					if (gM.turtleSleeping) putFigure(g,50,2,gM.zzzFrame,r,c,gM.BobH(48));
				}
			}
		}
		int level=gM.currentLevel;
		if (level==4){
			putFigure(g,53,1,0,gM.fightingMidoriRow,gM.fightingMidoriCol,gM.flyMidoriOffset);
			gM.midoriScreenLeft=figureLeft;
			gM.midoriScreenTop=figureTop;
		} else if (level==5 && gM.umeboshi!=null){
			int ru=getRow(gM.umeboshi.feetX,gM.umeboshi.feetY);
			int cu=getCol(gM.umeboshi.feetX,gM.umeboshi.feetY);
			for (int i=0;i<=gM.lastAppearedCrowd;i++){
				putFigure(g,gM.appearingBobs[i],1,0,ru+gM.appearingRows[i],cu+gM.appearingCols[i],0);
			}
		}
	}
	
	/**
	 * Ken Clark on his cell, his sun above him.
	 */
	public void putKenClark(Graphics g){
		putFigure(g,60,1,0,gM.kenClarkRow,gM.kenClarkCol,0);
		putFigure(g,61,2,gM.kenSunFrame,gM.kenClarkRow,gM.kenClarkCol,gM.BobH(60));
	}
}
