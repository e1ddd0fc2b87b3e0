/*
 * Models one animated sprite on the scrolling tile grid, used both for the player character Yuki
 * and for several enemy types, with a status of walk, attack, injured or die and per-direction
 * frame counters. Setup methods fill static per-type arrays: they load each type's horizontal
 * image strip, write the strip width into the sentinel slot of the pixel-offset tables and turn a
 * speed into a delay of 1000/speed ms. Each tick a pending command is consumed by evaluateCommand.
 * Then updateState or updateYukiState advance counters only when gM.StartTime has passed that
 * delay, move the feet with stroll and set redrawMe. After any change of status, direction or
 * frame, updateDimensions must run, because width and height feed every screen rectangle used for
 * drawing and hit tests.
 */
package zalratia;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Dwarf {
    /**
     * Shared game manager: supplies the background grid that converts feet positions to rows and
     * columns, the scroll offsets gM.left and gM.top, the frame clock gM.StartTime and the game
     * flags that the update methods read and set.
     */
    protected GameManager gM;
    /**
     * Size of the current frame, recomputed by updateDimensions; the sprite rectangle is this
     * width centred on feetX and this height ending at feetY.
     */
    protected int width,height;
    /**
     * moveDir indexes the four-entry nextWalk and nextAttack arrays and picks the facing half of
     * two-facing strips, so it must hold one of the GameManager direction constants used as those
     * indices.
     */
    public int moveDir,
               feetX,feetY; // position of the current feet-floor-contact point
    /**
     * Spawn cell; when an enemy finishes dying, die() sets this cell's property back to FREE.
     */
    protected int initRow,initCol;
    /**
     * Set whenever movement, status or frame changes, so that the sprite is repainted.
     */
    public boolean redrawMe=true;

    /**
     * Length of every static per-type table; the type constants below index them.
     */
    public static final int NUM_TYPES=8;
    public static final int
    FARTER=0,OCTOPUS=1,DRAKE=2,THIEF=3,WORM=4,MIDORI=5,UMEBOSHI=6,YUKI=7;

    /**
     * Selects the row of every per-type table and the behaviour branch in updateState, draw and
     * evaluateCommand.
     */
    public int type=FARTER;

    /*****************************************
    images
    ******************************************/

    protected static Image [][]walker=new Image[NUM_TYPES][];
    // walk animation data, indexed by type
    protected static int []walkSequenceFrames={4,6,2,2,2,2,2,8};
    /**
     * Distinct frames per facing; for two-facing strips the EAST/SOUTH frames start at this index,
     * e.g. FARTER's second-half frames are 3 to 5.
     */
    protected static int []numWalkFrames={3,4,2,2,2,2,2,5};
    /**
     * Maps a sequence position (nextWalk) to a frame number; each row has walkSequenceFrames[type]
     * entries, e.g. FARTER positions 0,1,2,3 show frames 0,1,2,1.
     */
    protected static int [][]walkSequence={
        {0,1,2,1},
        {0,1,2,3,2,1},
        {0,1},
        {0,1},
        {0,1},
        {0,1},
        {0,1},
        {0,1,2,3,4,3,2,1}};
    // delay between two walk frames, per type
    private static long[]walkDelay=new long[NUM_TYPES];


    // enemies other than FARTER and UMEBOSHI reuse their walk strip for attacking
    protected static Image [][]attacker=new Image[NUM_TYPES][];
    // attack animation data, indexed by type
    protected static int []attackSequenceFrames={12,9,4,0,0,0,2,6};
    /**
     * Same layout as numWalkFrames, for the attack strips; zero for types that have no attack
     * frames.
     */
    protected static int []numAttackFrames={4,4,2,0,0,0,2,4};
    /**
     * Maps attack sequence positions to frame numbers; the empty rows belong to types whose attack
     * frame count is zero.
     */
    protected static int [][]attackSequence={
        {0,1,2,3,3,3,3,3,3,3,3,2},
        {2,3,2,3,2,3,2,3,2},
        {0,0,0,0},
        {},
        {},
        {},
        {0,1},
        {0,1,2,3,3,3}};
    // delay between two attack frames, per type
    private static long[]attackDelay=new long[NUM_TYPES];
    /**
     * The emission tables have four rows, so they cover types FARTER through THIEF only.
     */
    protected static int []emissionSequenceFrames={9,9,4,0};
    /**
     * Frames in each emission strip; getEmissionWidth divides the strip width by this count.
     */
    protected static int []numEmissionFrames={4,4,4,0};
    /**
     * Maps sequence positions to emission frames; FARTER and OCTOPUS run frames 0 to 3, alternate
     * 2 and 3, then end on frame 1.
     */
    protected static int [][]emissionSequence={
        {0,1,2,3,2,3,2,3,1},
        {0,1,2,3,2,3,2,3,1},
        {0,1,2,3},
        {}};
    /**
     * Position in emissionSequence; reset by setStatusAttack and advanced by attack().
     */
    private int nextEmission=0;
    /**
     * Raised by attack() each time the emission step changes.
     */
    public boolean clearEmission=false;

    /**
     * One emission strip per type, loaded by setupAttacking only when an emission file name is
     * given.
     */
    protected static Image[]emissions=new Image[NUM_TYPES];

    /**
     * Emission frame to show, recomputed by draw on each call and read by drawEmission.
     */
    public int emissionFrame=0;
    /**
     * Set by draw for FARTER from attack position 3 on, and for OCTOPUS and DRAKE throughout an
     * attack.
     */
    public boolean drawEmission=false;
    
    public static final int[]power={1,1,2,0};
    // enemies reuse their walk strip when injured
    protected static Image [][]injurer=new Image[NUM_TYPES][];
    /**
     * Milliseconds the injured pose lasts, per type, filled by setupInjuring or setupYukiInjuring.
     */
    private static long[]injureDelay=new long[NUM_TYPES];
    
    /**
     * Status code for dying; it sits beside WALK, ATTACK and INJURED and must stay distinct from
     * them.
     */
    public static final int DIE=5;

    // generic mashed dwarf image, enemies use it
    protected static Image[]dier=null;
    /**
     * Static, so the die position is shared by all instances; setStatusDie resets it to 0 before
     * each death animation.
     */
    protected static int nextDie=0;
    
    /**
     * The generic die strip has four equal-width frames, shown once in order.
     */
    protected static int dieSequenceFrames=4,numDieFrames=4;

    protected static int[]dieSequence={0,1,2,3};

    /**
     * Set by setupDying and used to pace die() for every type, Yuki included.
     */
    protected static long dieDelay=0;
    /**
     * Time of the last die step; enemies stamp it with System.currentTimeMillis and Yuki with
     * gM.StartTime.
     */
    protected long lastDie=0;
    
    // Yuki's own dying strip
    protected Image[]yukiDier;
    /**
     * Yuki's die strip has two frames played over six positions alternating 0 and 1; die() ends
     * the game when the position wraps.
     */
    protected int yukiDieSequenceFrames=6,yukiNumDieFrames=2;

    protected int[]yukiDieSequence={0,1,0,1,0,1};
    protected long yukiDieDelay,yukiLastDie=0;


    // The bubble life:

    protected static Image[]bubbler=null;
    // 'generic' bubble animation
    protected static int
    bubbleSequenceFrames=3,numBubbleFrames=10;
    // this is the animation sequence: 0-Birth,1-Idle,2-Burst
    protected static int[]bubbleSequence={0,1,1,1,1,1,1,1,1,2};
    /**
     * Bubble step 0 to 9; it selects the bubble frame and also shifts the bubble rectangle 8 px
     * left and 4 px down per step.
     */
    protected int nextBubble=0;
    public boolean drawBubbles=false;

    /***********************
     the dwarf commands
     ************************/
    public static final int INJURE_COMMAND=0,SMASH_COMMAND=1,DIE_COMMAND=2,STOP_COMMAND=3,ATTACK_COMMAND=4,NO_COMMAND=-1;
    /**
     * Pending order set by other objects, e.g. an enemy sets yuki.command to INJURE_COMMAND.
     * evaluateCommand acts on it and resets it to NO_COMMAND, except when it returns early for a
     * thief or a dying sprite, where the command is kept.
     */
    public int command=NO_COMMAND;
    
    /**
     * Lowered by one each time an injured pose ends; at zero the sprite switches to dying.
     */
    public int lifePoints,maxLifePoints;

    /**
     * Number of directions, sizing the per-direction counters nextWalk and nextAttack.
     */
    public static final int WALKDIRS=4;
    protected static final int REDUCEDIRS=2;
    public static final int WALK=0,ATTACK=3,INJURED=4;
    // the status of this object
    protected int status=WALK;

    // current walk frame index for each direction
    protected int[]nextWalk=new int[WALKDIRS];
    /**
     * gM.StartTime of the last walk step, compared against walkDelay[type] to pace walking.
     */
    public long lastWalk;
    
    /**
     * Set by draw for enemies.
     */
    public boolean alreadyDrawn=false;

    /**
     * Attack sequence position per direction; only the entry for moveDir advances.
     */
    protected int[]nextAttack=new int[WALKDIRS];
    protected long lastAttack;
    /**
     * Start time of the injured pose, taken from System.currentTimeMillis in setStatusInjured.
     */
    protected long lastInjure;

    protected int quickFactor=2;
    public  boolean isQuick=false;

    /**
     * Starts at full life; the feet stay at 0,0 until setInitCell or reAssign places the sprite.
     */
    public Dwarf(GameManager gM,int type,int lifePoints) {
        this.gM=gM;
        this.type=type;
        this.lifePoints=lifePoints;
        this.maxLifePoints=lifePoints;
    }

    /**
     * Resets both the current and the maximum life to the same value.
     */
    public void setInitLifePoints(int lifePoints) {
        this.lifePoints=lifePoints;
        this.maxLifePoints=lifePoints;
    }

    /**
     * type keeps its default FARTER and life stays 0 until reAssign sets them.
     */
    public Dwarf(GameManager gM) {
        super();
        this.gM=gM;
        // this refers to all reAssigned objects
        this.initRow=0;
        this.initCol=0;
    }

    /**
     * Builds a resource path for each of the first dirs names by appending .png and prefixing /res
     * unless already present, so "/farter" loads "/res/farter.png" and "/res/x" loads
     * "/res/x.png". strips must have at least dirs entries; every caller here passes 1.
     */
    protected Image[] loadStrips(String []strips,int dirs){
        String nome;
        Image[] buffer=new Image[dirs];
        for (int i = 0;i<dirs;i++){
            nome = strips[i]+".png";
            if (!nome.startsWith("/res")) nome="/res"+nome;
            buffer[i] = gM.LoadImage(nome);
        }
        return buffer;
    }

    /**
     * Converts the target's feet point to its cell and takes one pursuit step toward it through
     * reachFor(row,col).
     */
    public int reachFor(Dwarf yuki){
        int targetRow=gM.background.getRow(yuki.feetX,yuki.feetY),
        targetCol=gM.background.getCol(yuki.feetX,yuki.feetY);
        return reachFor(targetRow,targetCol);
    }

    // first of all check if the enemy should stop
    protected int mustStop(int targetRow,int targetCol,int tol){
        // Returns -1 when arrived, a free direction otherwise, or -2 when findNewDir finds no free
        // direction.
        int newDir=isArrived(targetRow,targetCol,tol);
        boolean arrived=newDir==-1;
        if (!arrived){
            newDir=findNewDir(newDir);
        }
        return newDir;
    }

    // the first check to do...
    protected int isArrived(int targetRow,int targetCol,int tol) {
        // Rows are resolved before columns, so the dwarf first matches the target row and then the
        // column. NORTH lowers the row, SOUTH raises it, WEST lowers the column and EAST raises it.
        int newDir=-1;
        // tol widens the arrival zone: with tol 1 a row difference of 1 still counts as matched.
        // reachFor passes 0, so only the exact cell counts.
        int row=gM.background.getRow(feetX,feetY),
            col=gM.background.getCol(feetX,feetY);
            if (row-targetRow>tol) newDir=GameManager.NORTH;
            else if (row-targetRow<-tol) newDir=GameManager.SOUTH;
            else if (col-targetCol>tol) newDir=GameManager.WEST;
            else if (col-targetCol<-tol) newDir=GameManager.EAST;
        // -1 means both row and column are within tol of the target.
        return newDir;
    }

    // here the enemy decides the direction to take (-2: no free direction)
    protected int findNewDir(int targetDir) {
        // Keeps the target direction when it is free and not a reversal of moveDir; otherwise
        // tries the two perpendicular directions in a fixed order. Example: moving EAST with
        // target WEST (a reversal) tries SOUTH, then NORTH, else returns -2.
        int newDir=targetDir;
        if (isBlocked(targetDir) || targetDir==getOppositeDir(moveDir)) {
            switch (targetDir) {
                case GameManager.NORTH:
                    if (!isBlocked(GameManager.WEST) && getOppositeDir(moveDir)!=GameManager.WEST) newDir=GameManager.WEST;
                    else if (!isBlocked(GameManager.EAST) && getOppositeDir(moveDir)!=GameManager.EAST) newDir=GameManager.EAST;
                    else newDir=-2;
                    break;
                case GameManager.SOUTH:
                    if (!isBlocked(GameManager.EAST) && getOppositeDir(moveDir)!=GameManager.EAST) newDir=GameManager.EAST;
                    else if (!isBlocked(GameManager.WEST) && getOppositeDir(moveDir)!=GameManager.WEST) newDir=GameManager.WEST;
                    else newDir=-2;
                    break;
                case GameManager.WEST:
                    if (!isBlocked(GameManager.SOUTH) && getOppositeDir(moveDir)!=GameManager.SOUTH) newDir=GameManager.SOUTH;
                    else if (!isBlocked(GameManager.NORTH) && getOppositeDir(moveDir)!=GameManager.NORTH) newDir=GameManager.NORTH;
                    else newDir=-2;
                    break;
                case GameManager.EAST:
                    if (!isBlocked(GameManager.NORTH) && getOppositeDir(moveDir)!=GameManager.NORTH) newDir=GameManager.NORTH;
                    else if (!isBlocked(GameManager.SOUTH) && getOppositeDir(moveDir)!=GameManager.SOUTH) newDir=GameManager.SOUTH;
                    else newDir=-2;
                    break;
            }

        }
        return newDir;
    }

    protected boolean isBlocked(int tryDir){
        // Probes the point one maximum step away in tryDir, using getMaxStepX/Y rather than the
        // current step size.
        int newX=getNewFeetX(tryDir,getMaxStepX()),
            newY=getNewFeetY(tryDir,getMaxStepY());
            int newRow=gM.background.getRow(newX,newY),
                newCol=gM.background.getCol(newX,newY);
                // Missing cells and busy tiles (obstacles, closed gates and doors) count as blocked.
                if (!gM.background.isExistingCell(newRow, newCol)) return true;
                return gM.background.isTileBusy(newRow, newCol);
    }

    /**
     * True when both feet points fall in the same grid cell; the smash moves use it to detect a
     * hit.
     */
    public boolean inSameCellOf(Dwarf man){
        int rm=gM.background.getRow(man.feetX,man.feetY),
            cm=gM.background.getCol(man.feetX,man.feetY),
            rr=gM.background.getRow(feetX,feetY),
            cc=gM.background.getCol(feetX,feetY);
        return (rr==rm)&&(cc==cm);

    }

    public int getWidth() {
        return width;
    }

    public int getHeight(){
        return height;
    }

    public void setFeetPos(int posX, int posY) {
        feetX = posX;
        feetY = posY;
    }

    /**
     * Feet are at the bottom centre: with width 24 the left edge is feetX - 12.
     */
    public int getLeft() {
        return feetX - (width>>1);
    }

    /**
     * The top edge is a full frame height above the feet.
     */
    public int getTop() {
        return feetY - height;
    }

    /**
     * Every direction moves on both axes. For NORTH, WEST, SOUTH, EAST, x moves +,-,-,+ and y moves
     * -,-,+,+, by default at a 2:1 step ratio (4 and 2).
     */
    public int getNewFeetX(int dir,int stepX){
        int sX = 0,px = feetX;
         switch (dir) {
            case GameManager.NORTH:
                sX = 1;
                break;
            case GameManager.WEST:
                sX = -1;
                break;
            case GameManager.SOUTH:
                sX = -1;
                break;
            case GameManager.EAST:
                sX = 1;
                break;
        }
        // An unknown direction leaves sX at 0, so the position is returned unchanged.
        px += sX * stepX;
        return px;
    }

    /**
     * Vertical counterpart of getNewFeetX: NORTH with stepY 2 from feetY 100 gives 98; an unknown
     * direction returns feetY.
     */
    public int getNewFeetY(int dir,int stepY){
        int sY = 0,py = feetY;
        switch (dir) {
            case GameManager.NORTH:
                sY = -1;
                break;
            case GameManager.WEST:
                sY = -1;
                break;
            case GameManager.SOUTH:
                sY = 1;
                break;
            case GameManager.EAST:
                sY = 1;
                break;
        }
        py += sY * stepY;
        return py;
    }
    // screen position
    public int getScreenLeft() {
        // World coordinates minus the camera offset gM.left/gM.top give canvas coordinates.
        return getLeft()-gM.left;
    }

    public int getScreenTop() {
        return getTop()-gM.top;
    }

    public int getScreenRight() {
        return getScreenLeft()+width;
    }

    public int getScreenBottom() {
        return getScreenTop()+height;
    }

    public boolean isInCurrentDrawingWindow() {
        // Overlap test with the current view rectangle; the view's right and bottom edges are
        // exclusive, while a sprite whose right edge just reaches the view's left edge still
        // counts as visible.
        int ileft=getScreenLeft(),itop=getScreenTop();
        if (ileft>=gM.currentViewRight) return  false;
        if (ileft+getWidth()<gM.currentViewLeft) return false;
        if (itop>=gM.currentViewBottom) return  false;
        if (itop+getHeight()<gM.currentViewTop) return false;
        return true;
    }

    /**
     * Returns -1 for any value that is not one of the four directions.
     */
    public int getOppositeDir(int dir){
        switch (dir){
            case GameManager.SOUTH:return GameManager.NORTH;
            case GameManager.NORTH:return GameManager.SOUTH;
            case GameManager.WEST:return GameManager.EAST;
            case GameManager.EAST:return GameManager.WEST;
        }
        return -1;
    }

    public boolean inScreen() {
        // True when any part of the sprite overlaps the canvas of gM.getWidth() by gM.getHeight().
        int ileft=getScreenLeft(),itop=getScreenTop();
        if (ileft>=gM.getWidth()) return  false;
        if (ileft+getWidth()<0) return false;
        if (itop>=gM.getHeight()) return  false;
        if (itop+getHeight()<0) return false;
        return true;
    }

    public boolean inScreenBorder(){
        // Stricter than inScreen: true only when the whole sprite lies inside the canvas.
        int ileft=getScreenLeft(),itop=getScreenTop();
        if (ileft>=gM.getWidth()-getWidth()) return  false;
        if (ileft<0) return false;
        if (itop>=gM.getHeight()-getHeight()) return  false;
        if (itop<0) return false;
        return true;
    }
    
    /**
     * Clip saved by the frame-drawing helpers and restored after drawing.
     */
    int oldLeft,oldTop,oldWidth,oldHeight;

    /**
     * Draws one frame of a strip of equal-width frames: displace is the frame index, and the strip
     * is shifted left by displace*width so the clip shows that frame. Mirroring draws one-pixel
     * columns: screen column j shows source column displace*width + width-1-j, so with width 3
     * column 0 shows the frame's column 2.
     */
    protected void drawCurrentFrame(Graphics g,Image stripImage,int width,int displace,boolean flipped) {
        oldLeft=g.getClipX();
        oldTop=g.getClipY();
        oldWidth=g.getClipWidth();
        oldHeight=g.getClipHeight();
        if (flipped) {
            for (int j = 0; j < width;j++) {
                g.setClip(getScreenLeft() + j, getScreenTop(), 1, getHeight());
                g.drawImage(stripImage,
                                getScreenLeft()- displace*width+(j*2-(width-1)), getScreenTop(), gM.anchor);
            }
        } else
            g.drawImage(stripImage,getScreenLeft()-displace*width,getScreenTop(),gM.anchor);
        g.setClip(oldLeft,oldTop,oldWidth,oldHeight);
    }

    /**
     * Variant for strips whose frames differ in width: offset is the frame's start pixel from the
     * offset tables, and the frame width is the current width field, so updateDimensions must
     * already match the frame.
     */
    protected void drawTotalFrame(Graphics g,Image stripImage,int offset,boolean flipped) {
        oldLeft=g.getClipX();
        oldTop=g.getClipY();
        oldWidth=g.getClipWidth();
        oldHeight=g.getClipHeight();
        if (flipped) {
            for (int j = 0; j < width;j++) {
                g.setClip(getScreenLeft() +j, getScreenTop(), 1, getHeight());
                g.drawImage(stripImage,
                                getScreenLeft()-offset+(j*2-(width-1)), getScreenTop(), gM.anchor);
            }
        } else
            g.drawImage(stripImage,getScreenLeft()-offset,getScreenTop(),gM.anchor);
        g.setClip(oldLeft,oldTop,oldWidth,oldHeight);
    }


    /**
     * Places the feet at the centre of the given cell; backwidth is passed through to getCenterX.
     */
    public void setInitCell(int backwidth,int initRow,int initCol) {
        this.initRow=initRow;
        this.initCol=initCol;
        feetX=gM.background.getCenterX(backwidth,initRow,initCol);
        feetY=gM.background.getCenterY(initRow,initCol);
    }

    public void setupBubbles(String[] bubbles){
        // The bubble strip is static and shared by every sprite.
        bubbler=loadStrips(bubbles,1);
    }
    
    public void drawBubbles(Graphics g){
        // Clips to the bubble rectangle and shifts the strip left by frame*bubbleWidth; the clip
        // is left set afterwards.
        int ll=getBubbleScreenLeft(),
            tt=getBubbleScreenTop(),
            rr=getBubbleScreenRight(),
            bb=getBubbleScreenBottom(),
            bubbleFrame=bubbleSequence[nextBubble];
        g.setClip(ll,tt,rr-ll,bb-tt);
        g.drawImage(bubbler[0],ll-bubbleFrame*getBubbleWidth(),tt,gM.anchor);
    }

    /**
     * Writes the strip width into attackOffsets[YUKI][8], the sentinel slot after the last of 2*4
     * frames, so the last frame's width can be derived. speed is frames per second: speed 10 gives
     * a 100 ms delay, and speed 0 throws ArithmeticException.
     */
    public void setupYukiAttacking(String[]strips,int speed,String starsFile,String blueStarsFile){
        attacker[YUKI]=loadStrips(strips,1);
        attackOffsets[YUKI][2*numAttackFrames[YUKI]]=attacker[YUKI][0].getWidth();
        attackDelay[YUKI]=1000/speed;        
        stars=gM.LoadImage(starsFile+".png");
        blueStars=gM.LoadImage(blueStarsFile+".png");
    }
    
    public void setupWalking(String[]strips,int speed,int type){
        // Single-facing types store the strip width right after their frames, two-facing types
        // after both halves: FARTER (3 frames) writes index 6 and YUKI (5 frames) writes index 10,
        // each replacing the -1 sentinel.
        walker[type]=loadStrips(strips,1);
        if (type==THIEF||type==WORM||type==MIDORI||type==UMEBOSHI)
            walkOffsets[type][numWalkFrames[type]]=walker[type][0].getWidth();
        else    walkOffsets[type][2*numWalkFrames[type]]=walker[type][0].getWidth();
        walkDelay[type]=1000/speed;
    }
    
    public void setupYukiInjuring(String []strips,int speed){
        // Yuki has a separate injured strip; enemies reuse their walk strip through setupInjuring.
        injurer[YUKI]=loadStrips(strips,1);
        injureDelay[YUKI]=1000/speed;
    }    
    
    public void setupInjuring(int speed,int type){
        // Shares the walk strip array of the same type, so setupWalking for that type must run
        // first.
        if (walker!=null) injurer[type]=walker[type];
        else System.out.println("Attenzione: walker del nemico indefinito");
        injureDelay[type]=1000/speed;
    }

    public void setupAttacking(String []strips,int speed,String emissionFile,int type){
        // FARTER and UMEBOSHI load their own attack strips; every other type reuses its walk
        // strip. UMEBOSHI is single-facing, so its width goes to attackOffsets[6][2], while
        // FARTER's goes to index 8.
        if (type!=FARTER && type!=UMEBOSHI)
            if (walker!=null) attacker[type]=walker[type];
            else System.out.println("Setup dell'attacker fallito, impostare walker");
        else attacker[type]=loadStrips(strips,1);        
        if (type==UMEBOSHI) attackOffsets[type][numAttackFrames[type]]=attacker[type][0].getWidth();
        else attackOffsets[type][2*numAttackFrames[type]]=attacker[type][0].getWidth();
        attackDelay[type]=1000/speed;
        if (emissionFile!=null)
            emissions[type]=gM.LoadImage(emissionFile+".png");
    }
    
    public int getMaxStepX(){
        // Largest step per type: FARTER 2, OCTOPUS 4, DRAKE 4, THIEF 8; other types fall back to
        // the stepX field, which the smash moves raise to 16 for one step.
        int resu=stepX;
        if (type==FARTER) return 2;
        if (type==OCTOPUS) return 4;
        if (type==THIEF) resu=8;
        else if (type==DRAKE) return 4;
        return resu;
    }
    public int getMaxStepY(){
        // Vertical counterpart, half the horizontal step for each fixed type.
        int resu=stepY;
        if (type==FARTER) return 1;
        if (type==OCTOPUS) return 2;
        if (type==THIEF) resu=4;
        else if (type==DRAKE) return 2;
        return resu;
    }
    public int getStepX(){
        // Actual step of the current move. OCTOPUS varies it with the walk sequence position:
        // position 3 gives 4, positions 2 and 4 give 2, and other positions keep stepX (4 unless a
        // smash raised it).
        int resu=stepX;
        if (type==FARTER) resu=2;
        else if (type==OCTOPUS){
            if (status==WALK){
                if (nextWalk[moveDir]==3) resu=4;
                else if (nextWalk[moveDir]==2) resu=2;
                else if (nextWalk[moveDir]==4) resu=2;
            }
        }else if (type==THIEF) resu=8;
        else if (type==DRAKE) return 4;
        return resu;
    }
    public int getStepY(){
        // Vertical counterpart of getStepX, with halved values.
        int resu=stepY;
        if (type==FARTER) resu=1;
        else if (type==OCTOPUS){
            if (status==WALK){
                if (nextWalk[moveDir]==3) resu=2;
                else if (nextWalk[moveDir]==2) resu=1;
                else if (nextWalk[moveDir]==4) resu=1;
            }
        }else if (type==THIEF) resu=4;
        else if (type==DRAKE) return 2;
        return resu;
    }
    /**
     * Default step for types without a fixed step; the smash methods set 16/8 for one move and
     * then put back 4/2.
     */
    public int stepX=4,stepY=2;

    /**
     * Yuki's attack stars; blueStars replaces stars from level 3 on, while stars' size is still
     * used for clipping.
     */
    protected Image stars,blueStars;
    public int starsFrame=0;
    // stars are drawn during Yuki's attack
    public boolean drawStars=false;
    
    /**
     * Six star positions over four frames; Yuki's attack ends when nextStars reaches 6.
     */
    protected int starsSequenceFrames=6,numStarsFrames=4,starsSequence[]={0,1,2,3,2,3};
    private int nextStars=0;
    public boolean clearStars=false;
    public void drawStars(Graphics g){
        // Draws the current star frame by clipping to one frame and shifting the strip; afterwards
        // the clip is set to the rectangle at 0,0 with this sprite's width and height.
        Image im=stars;
        if (gM.currentLevel>=3) im=blueStars;
        int ll=getStarsLeft(),
            tt=getStarsTop();
        g.setClip(ll,tt,getStarsWidth(),stars.getHeight());
        g.drawImage(im,ll-starsFrame*getStarsWidth(),tt,gM.anchor);
        g.setClip(0,0,getWidth(),getHeight());
    }
    public int getStarsWidth(){
        // Four equal-width star frames.
        return stars.getWidth()/numStarsFrames;
    }
    public int getStarsLeft(){
        int ll=0;
        // Stars sit at the leading edge. For WEST and NORTH they sit half outside the left or
        // right edge; for SOUTH and EAST a quarter width inside, and half a height lower.
        if (moveDir==GameManager.WEST) ll=getScreenLeft()-(getStarsWidth()>>1);
        else if (moveDir==GameManager.NORTH) ll=getScreenRight()-(getStarsWidth()>>1);
        else if (moveDir==GameManager.SOUTH) ll=getScreenRight()-getStarsWidth()-(width>>2);
        else if (moveDir==GameManager.EAST) ll=getScreenLeft()+(width>>2);
        return ll;
    }
    public int getStarsTop(){
        // Stars start half their height above the sprite top, and half a sprite height lower for
        // SOUTH and EAST.
        int tt=getScreenTop()-(stars.getHeight()>>1);
        if (moveDir==GameManager.SOUTH || moveDir==GameManager.EAST) tt+=height>>1;
        return tt;
    }
    public int getStarsRight(){
        return getStarsLeft()+getStarsWidth();
    }
    public int getStarsBottom(){
        return getStarsTop()+stars.getHeight();
    }
    
    
    public static void setupDying(Image img,int speed){
        // One generic die image is shared by every enemy type; this also sets the shared dieDelay.
        dier=new Image[1];
        dier[0]=img;
        dieDelay=1000/speed;        
    }
    
    /**
     * Yuki's die frame boundaries: frame 0 spans pixels 0 to 33 and frame 1 runs from 33 to the
     * strip end, which setupYukiDying writes into index 2.
     */
    static int yukiDieOffsets[]={0,33,-1};
    public void setupYukiDying(String []strips,int speed){
        yukiDier=loadStrips(strips,1);
        yukiDieOffsets[yukiNumDieFrames]=yukiDier[0].getWidth();
        yukiDieDelay=1000/speed;
    }
    
    public void setStatusWalk(){
        status=WALK;
        // the next movement is the following one, since the previous has been completed
        if (type==YUKI) nextWalk[moveDir]=2;
        else nextWalk[moveDir]=0;
        // The width depends on the new sequence position, so dimensions are refreshed here.
        updateDimensions();
    }
    
    public void setStatusAttack(){
        // Restarts the attack, emission and star sequences; only the current direction's attack
        // counter is reset.
        status=ATTACK;
        nextAttack[moveDir]=0;
        nextEmission=0;
        nextStars=0;
        updateDimensions();
    }
        
    public void setStatusInjured(){
        // Dimensions switch to the injured frame; the start time comes from
        // System.currentTimeMillis, while the update methods compare it with gM.StartTime.
        status=INJURED;
        updateDimensions();
        lastInjure=System.currentTimeMillis();
    }
    
    public void setStatusDie(){
        // UMEBOSHI never enters DIE: it goes back to walking and raises the game manager's
        // epilogue flags instead.
        if (type==UMEBOSHI) {
            setStatusWalk();
            gM.kenClarkActive=false;
            gM.drawAll=true;
            gM.goToEpilogue=true;
        }else{
            nextDie=0;
            status=DIE;
            updateDimensions();
        }
    }

    /**
     * Scratch fields shared by the width and offset getters; each call overwrites them.
     */
    int frameIndex=0,frame=0;
    public int getWalkWidth(){
        frameIndex=nextWalk[moveDir];
        // Positions past the sequence end fall back to 0; stop() can set position 6, which is past
        // the end for every type but YUKI.
        if (frameIndex>=walkSequenceFrames[type]) frameIndex=0;
        frame=walkSequence[type][frameIndex];
        if (moveDir==GameManager.EAST || moveDir==GameManager.SOUTH){
            if (type==THIEF||type==WORM||type==MIDORI||type==UMEBOSHI)
                    frame+=0;
            else frame+=numWalkFrames[type];
        }
        // A frame's width is the gap between consecutive offsets. SOUTH and EAST use the
        // second half of two-facing strips. Farter frame 2 facing EAST is frame 5, with
        // width equal to the strip width minus 119.
        return walkOffsets[type][frame+1]-walkOffsets[type][frame];
    }
    public int getAttackWidth(){
        // Only FARTER, OCTOPUS, UMEBOSHI and YUKI look up attackSequence here, and the others use
        // frame 0. EAST/SOUTH shift to the second half except for THIEF and UMEBOSHI. Example:
        // OCTOPUS facing WEST at position 1 shows frame 3, width 85 - 66 = 19.
        frameIndex=nextAttack[moveDir];
        if (frameIndex>=attackSequenceFrames[type]) frameIndex=0;
        if (type==FARTER || type==OCTOPUS || type==UMEBOSHI || type==YUKI)
            frame=attackSequence[type][frameIndex];
        else frame=0;
        if (moveDir==GameManager.EAST || moveDir==GameManager.SOUTH){
            if (type==THIEF||type==UMEBOSHI)
                    frame+=0;
            else frame+=numAttackFrames[type];
        }
        return attackOffsets[type][frame+1]-attackOffsets[type][frame];
    }

    public int getInjuredWidth(){
        // The injured pose is a single frame: the first EAST/SOUTH frame for two-facing types, and
        // frame 0 for WORM, MIDORI and UMEBOSHI. DRAKE (2 frames) uses frame 2, width 112 - 76 =
        // 36.
        frame=numWalkFrames[type];
        if (type==WORM || type==MIDORI || type==UMEBOSHI) frame=0;
        return walkOffsets[type][frame+1]-walkOffsets[type][frame];
    }

    public int getDieWidth(int dir){
        // Die frames have equal width, the strip width divided by the frame count; only dir 0 is
        // passed here.
        if (type==YUKI) return yukiDier[dir].getWidth()/yukiNumDieFrames;
        else return dier[dir].getWidth()/numDieFrames;
    }

    /**
     * Guards the one-time effects at the end of an enemy's death.
     */
    public boolean died=false;

   public void die(){
        // Yuki steps through six positions, and the game is over when the position wraps to 0;
        // starting from 0 after setStatusDie, the sixth call wraps it.
        if (type==YUKI){
            nextDie++;
            if (nextDie==yukiDieSequenceFrames) nextDie=0;
            if (nextDie==0) gM.gameOver=true;
            updateDimensions();
            lastDie=gM.StartTime;
        } else{
            // Enemies advance to the last frame (position 3), then on the next call run the
            // end-of-death effects once.
            if (nextDie<dieSequenceFrames-1){
                nextDie++;
                lastDie=System.currentTimeMillis();
            }else if (!died) {
                died=true;
                // Frees the spawn cell in the current level's property map.
                gM.propertyMaps[gM.currentLevel][initRow][initCol]=ScrollingBackground.FREE;
                int rr=gM.background.getRow(feetX,feetY),
                cc=gM.background.getCol(feetX,feetY);
                // Money is created only on a cell whose property is FREE.
                if (gM.propertyMaps[gM.currentLevel][rr][cc]==ScrollingBackground.FREE) gM.createMoney(rr,cc,type==WORM);
                // Counts the kill.
                gM.killedEnemies++;
                gM.PlaySound(3,1, gM.SoundOn,1);
            }
        }
    }
    
    public void stop(){
        // Positions below 3 go to 2 and later ones to 6; in Yuki's sequence both positions show
        // frame 2, so she halts on frame 2 from either half of the sequence.
        if (nextWalk[moveDir]<3) nextWalk[moveDir]=2;
        else nextWalk[moveDir]=6;
        updateDimensions();
    }
    
    /**
     * Yuki loses one energy point per four injuries, and a smash subtracts all four at once.
     * Example: after one injury the counter is 3, a smash takes it to -1, so one point is lost and
     * the counter resets to 4.
     */
    private int DAMAGES=4,damageCounter=DAMAGES;
    public void evaluateYukiCommand(){
        // A dying Yuki ignores commands, and the pending command is not cleared.
        if (status==DIE) return;
        if (command==STOP_COMMAND){
            stop();
            redrawMe=true;
        }else if (command==INJURE_COMMAND){
            setStatusInjured();
            damageCounter--;
            if (damageCounter==0) {
                damageCounter=DAMAGES;
                gM.decreaseEnergy(1);
            }
            redrawMe=true;
        }else if (command==SMASH_COMMAND){
            setStatusInjured();
            damageCounter-=DAMAGES;
            if (damageCounter<=0) {
                damageCounter=DAMAGES;
                gM.decreaseEnergy(1);
            }
            redrawMe=true;
        }else if (command==ATTACK_COMMAND && (gM.midlet.fieldDecrease<5) && !gM.passingWorm){
            if (status!=ATTACK && status!=INJURED){
                 setStatusAttack();
                redrawMe=true;
            }
        }else if (command==DIE_COMMAND){
            setStatusDie();
            redrawMe=true;
        }
        command=NO_COMMAND;
    }
    
    /**
     * For enemies, an injury is ignored while already injured or attacking, and both smash and die
     * start dying (for UMEBOSHI setStatusDie returns to walking). THIEF keeps its command and
     * ignores it.
     */
    public void evaluateCommand(){
        if (type==YUKI){
            evaluateYukiCommand();
            return;
        }
        if (type==THIEF) return;
        if (status==DIE) return;
        if (command==INJURE_COMMAND){
            if (status!=INJURED && status!=ATTACK){
                setStatusInjured();
                redrawMe=true;
            }
        }else if (command==SMASH_COMMAND){
            setStatusDie();
            redrawMe=true;
        }else if (command==DIE_COMMAND){
            setStatusDie();
            redrawMe=true;
        }
        command=NO_COMMAND;
    }
    
    public void stroll(int dir){
        // Direction and dimensions are updated even if the move is refused; only the existence of
        // the target cell is checked here, not whether the tile is busy.
        moveDir=dir;
        updateDimensions();
        int px=getNewFeetX(dir,getStepX()),
            py=getNewFeetY(dir,getStepY());
        int newRow=gM.background.getRow(px,py),
            newCol=gM.background.getCol(px,py);
        if (!gM.background.isExistingCell(newRow,newCol)) return;
        setFeetPos(px,py);
    }
    
    public int getNumWalk(){
        // Length of this type's walk sequence.
        return walkSequenceFrames[type];
    }
    public int getEmissionWidth(){
        // Emission frames have equal width.
        return emissions[type].getWidth()/numEmissionFrames[type];
    }
    
    public int getEmissionLeft(){
        // The emission is centred on the sprite, in screen coordinates.
        return getScreenLeft()+(width>>1)-(getEmissionWidth()>>1);
    }
    
    public int getEmissionTop(){
        return getScreenTop()+(height>>1)-(emissions[type].getHeight()>>1);
    }
    
    public int getEmissionRight(){
        return getEmissionLeft()+getEmissionWidth();
    }
    
    public int getEmissionBottom(){
        return getEmissionTop()+emissions[type].getHeight();
    }
    
    public void updateDimensions(){
        // Height comes from the first strip image because each strip is one row of frames; the DIE
        // branch uses the generic die strip or Yuki's own.
        if (status==WALK){
            width=getWalkWidth();
            height=walker[type][0].getHeight();
        }else if (status==ATTACK){
            width=getAttackWidth();
            height=attacker[type][0].getHeight();
        }else if (status==INJURED){
            width=getInjuredWidth();
            height=injurer[type][0].getHeight();
        }else if (status==DIE){
            width=getDieWidth(0);
            if (type==YUKI)  height=yukiDier[0].getHeight();
            else height=dier[0].getHeight();
        }
    }
    
    /**
     * x and y offsets of the injured eyes per type, passed to putInjuredEyes; UMEBOSHI uses its
     * own eye routine.
     */
    public int eyeOffsets[][]=
        {
        {10,10},//farter
        {5,7},//octopus
        {16,6},//drake
        {},//thief -- not used
        {29,10},//worm
        {},
        {}};
    
    public void drawYuki(Graphics g){
        drawStars=false;
        // WEST and SOUTH are drawn mirrored.
        boolean flipped=moveDir==GameManager.WEST||moveDir==GameManager.SOUTH;
        if (status==ATTACK){
            drawStars=true;
            starsFrame=starsSequence[nextStars];
        }
        // Clips to the sprite's screen rectangle before drawing its frame.
        g.setClip(getScreenLeft(),getScreenTop(),getScreenRight()-getScreenLeft(),getScreenBottom()-getScreenTop());
        if (status==WALK)    drawTotalFrame(g,walker[YUKI][0],getWalkOffset(),flipped);
        else if (status==INJURED)    drawTotalFrame(g,injurer[YUKI][0],0,flipped);
        else if (status==ATTACK){
            drawTotalFrame(g,attacker[YUKI][0],getAttackOffset(),flipped);
        }  else if (status==DIE) drawTotalFrame(g,yukiDier[0],getYukiDieOffset(),false);
    }

    public int getYukiDieOffset(){
        // For facings other than EAST and NORTH the offset is measured back from the strip end:
        // frame 0 then starts at stripWidth - 33 and frame 1 at 0, while EAST and NORTH give 0 and
        // 33.
        frameIndex=nextDie;
        frame=yukiDieSequence[frameIndex];
        if (moveDir!=GameManager.EAST && moveDir!=GameManager.NORTH) return  yukiDieOffsets[yukiNumDieFrames]-yukiDieOffsets[frame+1];
        return yukiDieOffsets[frame];
    }
    
    public int reachFor(int targetRow,int targetCol) {
        // tol 0 means pursuit stops only in the target's own cell.
        int tol=0;
        int newDir=mustStop(targetRow,targetCol,tol);
        boolean arrived=newDir==-1,
            blocked=newDir==-2,
            stop=arrived|blocked;
        // The walk frame advances on every call while walking, even when the sprite does not move.
        if (status==WALK) walk();
        // Yuki's move goes through the game manager, which scrolls the canvas and moves her,
        // instead of stroll.
        if (type==YUKI){
            if (!stop) {
                moveDir=newDir;
                gM.scrollMyCanvas(moveDir);
                gM.strollYuki(moveDir);
            }
            return newDir;
        }
        // Enemies hold still while a worm is passing.
        if (!stop && !gM.passingWorm){
            moveDir=newDir;
            stroll(moveDir);
        }
        return newDir;
    }                        

    /**
     * Enemy drawing; Yuki is delegated to drawYuki. The emission flags are only set here, while
     * the emission itself is painted by drawEmission.
     */
    public void draw(Graphics g){
        if (type==YUKI){
            drawYuki(g);
            return;
        }
        int frame=0;
        emissionFrame=0;
        drawEmission=false;
        boolean flipped=moveDir==GameManager.SOUTH||moveDir==GameManager.WEST;
        if (status==ATTACK){            
            if (type==UMEBOSHI || type==YUKI) {
                if (type==YUKI){
                    flipped=false;
                    drawStars=true;
                    starsFrame=starsSequence[nextStars];
                }
            } else {
                // FARTER shows its emission from attack position 3 on; OCTOPUS and DRAKE show it
                // for the whole attack.
                drawEmission=(nextAttack[moveDir]>=3&&type==FARTER)||type==OCTOPUS||type==DRAKE;
                emissionFrame=emissionSequence[type][nextEmission];
                if (emissionFrame>=emissionSequenceFrames[type]) emissionFrame=0;
            }
        }else if (status==DIE) frame=dieSequence[nextDie];
        alreadyDrawn=true;
        // The worm's facing follows passingWorm, not moveDir.
        if (type==WORM) flipped=!gM.passingWorm;
        g.setClip(getScreenLeft(),getScreenTop(),getScreenRight()-getScreenLeft(),getScreenBottom()-getScreenTop());
        if (status==WALK)    drawTotalFrame(g,walker[type][0],getWalkOffset(),flipped);
        else if (status==ATTACK){
            drawTotalFrame(g,attacker[type][0],getAttackOffset(),flipped);
        }else if (status==INJURED) {
            drawTotalFrame(g,injurer[type][0],getInjuredOffset(),flipped);
            if (type!=UMEBOSHI)
                gM.putInjuredEyes(g,getScreenLeft(),getScreenTop(),getInjuredWidth(), eyeOffsets[type][0],eyeOffsets[type][1],flipped);
            else gM.putInjuredUmeboshiEyes(g,getScreenLeft(),getScreenTop(),getInjuredWidth(),flipped);        
        }  else if (status==DIE) drawCurrentFrame(g,dier[0],getDieWidth(0),frame,false);
    }
    
    public int getWalkOffset(){
        // Same frame mapping as getWalkWidth, returning the frame's start pixel.
        frameIndex=nextWalk[moveDir];
        if (frameIndex>=walkSequenceFrames[type]) frameIndex=0;
        frame=walkSequence[type][frameIndex];
        if (moveDir==GameManager.EAST || moveDir==GameManager.SOUTH){
            if (type==THIEF||type==WORM||type==MIDORI||type==UMEBOSHI)
                    frame+=0;
            else frame+=numWalkFrames[type];
        }
        return walkOffsets[type][frame];       
    }
    public int getAttackOffset(){
        // Unlike getAttackWidth, this reads attackSequence for every type; DRAKE's row is all
        // zeros, so both agree for it.
        frameIndex=nextAttack[moveDir];
        if (frameIndex>=attackSequenceFrames[type]) frameIndex=0;
        frame=attackSequence[type][frameIndex];
        if (moveDir==GameManager.EAST || moveDir==GameManager.SOUTH){
            if (type==THIEF||type==UMEBOSHI)
                    frame+=0;
            else frame+=numAttackFrames[type];
        }
        return attackOffsets[type][frame];
    }
    /**
     * Start pixel of each frame in the walk strips; consecutive entries give frame widths.
     * Two-facing rows hold 2*numWalkFrames frames, and the trailing -1 is replaced by the strip
     * width in setupWalking.
     */
    static int [][]walkOffsets={
       //farter
        {0,24,44,72,98,119,-1},
       //octopus
        {0,24,46,66,85,109,131,152,-1},
       //drake
        {0,39,76,112,-1},        
       //thief
        {0,25,-1},
       //worm
        {0,55,-1},
       //midori
        {0,36,-1},
       //umeboshi
        {0,54,-1},
        //yuki
        {0,20,40,58,77,98,117,134,149,166,-1}};

    /**
     * Same layout for the attack strips; WORM and MIDORI have no attack frames, and YUKI's
     * sentinel is filled by setupYukiAttacking.
     */
    static int[][]attackOffsets={
        //farter
        {0,24,50,71,89,115,149,180,-1},
        //octopus
        {0,24,46,66,85,109,131,152,-1},
        //drake
        {0,39,76,112,-1},
        //thief
        {0,25,-1},
        //worm
        new int[0],
        //midori
        new int[0],
        //umeboshi
        {0,60,-1},
        //yuki -- will be updated dynamically
        {0,28,57,81,102,128,152,171,-1}
    };
    
    public int getInjuredOffset(){
        // Start pixel of the injured frame, chosen by the same rule as getInjuredWidth.
        frame=numWalkFrames[type];
        if (type==WORM || type==MIDORI || type==UMEBOSHI) frame=0;
        return walkOffsets[type][frame];
    }
    
    public void drawEmission(Graphics g){
        // The emission is mirrored for WEST and SOUTH, like the sprite.
        boolean flipped=false;
        switch (moveDir){
             case GameManager.WEST:
                flipped=true;
                break;
            case GameManager.SOUTH:
                flipped=true;
                break;
        }        
        int ll=getEmissionLeft(),
            tt=getEmissionTop();
        g.setClip(ll,tt,getEmissionWidth(),emissions[type].getHeight());
        drawEmissionFrame(g,emissions[type],getEmissionWidth(),emissionFrame,flipped);
        g.setClip(0,0,getWidth(),getHeight());
    }

    static void destroy(int type){
        // Drops one type's strip references so the images can be collected; for enemies injurer
        // shares walker's array, so clearing walker's element already clears the injured strip.
        if (walker[type]!=null && walker[type][0]!=null) {
            walker[type][0]=null;
            walker[type]=null;
        }
        if (attacker[type]!=null && attacker[type][0]!=null) {
            attacker[type][0]=null;
            attacker[type]=null;
        }
        if (injurer[type]!=null) injurer[type][0]=null;
        System.gc();
    }
    
    int clipLeft,clipTop,clipRight,clipBottom;
    public boolean inVisibleTiles=false;
    
    // emission specific
    
    protected void drawEmissionFrame(Graphics g,Image stripImage,int width,int displace,boolean flipped) {
        // Same column-by-column mirroring as drawCurrentFrame, placed at the emission rectangle
        // instead of the sprite.
        oldLeft=g.getClipX();
        oldTop=g.getClipY();
        oldWidth=g.getClipWidth();
        oldHeight=g.getClipHeight();
        if (flipped) {
            for (int j = 0; j < width;j++) {
                g.setClip(getEmissionLeft() +j, getEmissionTop(), 1, emissions[type].getHeight());
                g.drawImage(stripImage,
                                getEmissionLeft()-displace*width+(j*2-(width-1)), getEmissionTop(), gM.anchor);
            }
        } else
            g.drawImage(stripImage,getEmissionLeft()-displace*width,getEmissionTop(),gM.anchor);
        g.setClip(oldLeft,oldTop,oldWidth,oldHeight);
    }
    
    protected boolean isWithinMyEmission(Dwarf man) {
        // Overlap of the other sprite's screen rectangle with this sprite's emission rectangle;
        // touching edges count as inside.
        if (man.getScreenRight()<getEmissionLeft()) return  false;
        if (man.getScreenLeft()>getEmissionRight()) return false;
        if (man.getScreenBottom()<getEmissionTop()) return  false;
        if (man.getScreenTop()>getEmissionBottom()) return false;
        return true;
    }
    
    public void updateThief(Dwarf yuki){
        // Once Yuki dies the thief returns to walking; its behaviour below is scripted only for
        // levels 0 and 2.
        boolean yukiDied=yuki.status==DIE;
        if (yukiDied && status!=WALK) setStatusWalk();
        if (gM.currentLevel==0){
            if (gM.StartTime-lastWalk>walkDelay[THIEF]) {
                // On level 0 the thief walks toward higher columns until it stands on the number
                // or has taken it. It then faces SOUTH and waits to talk.
                if (!gM.background.isOnButaNumber(this) && !gM.thiefTookNumber){
                    walk();
                    stroll(GameManager.EAST);
                    redrawMe=true;
                }else if (gM.thiefTookNumber && !gM.thiefReadyForPaying && !gM.thiefGotPaid) {
                    gM.thiefReadyForTalking=true;
                    moveDir=GameManager.SOUTH;
                    updateDimensions();
                    redrawMe=true;
                }                                  
            }
        }else if (gM.currentLevel==2){
            if (status==WALK){
                if (gM.StartTime-lastWalk>walkDelay[THIEF]){
                    int cc=gM.background.getCol(feetX,feetY);
                    // On level 2 the thief walks EAST until its column passes the secondary door
                    // column, then turns SOUTH if Yuki is at a lower column and EAST otherwise,
                    // and requests the castle talk until talkedThiefBeforeCastle is set.
                    if (cc<=gM.secondaryDoorCol) {
                        walk();
                        stroll(GameManager.EAST);
                        redrawMe=true;
                    } else {
                        int cy=gM.background.getCol(yuki.feetX,yuki.feetY);
                        if (cy<cc) moveDir=GameManager.SOUTH; else moveDir=GameManager.EAST;
                        updateDimensions();
                        redrawMe=true;
                        if (!gM.talkedThiefBeforeCastle){
                            gM.thiefBeforeCastleTalk=true;
                        }
                    }
                }
            } else if (status==DIE){
                if (gM.StartTime-lastDie>dieDelay) {
                    die();
                    redrawMe=true;
                }
            }
        }
    }        
    public void reAssign(int type,int moveDir,int lifePoints,int initRow,int initCol){
        // Reuses the object for a new enemy; died is cleared so the end-of-death effects can run
        // again. setStatusWalk comes last because updateDimensions needs the new type and
        // direction.
        died=false;
        this.type=type;
        this.moveDir=moveDir;
        setInitLifePoints(lifePoints);
        setInitCell(gM.background.width,initRow,initCol);
        setStatusWalk();
    }
    public int getBubbleLeft(){
        // The bubble drifts 8 px left and 4 px down per step: at step 9 it sits 62 px left of and
        // 46 px below the sprite's top-left corner.
        return getLeft()+10-8*nextBubble;
    }
    
    public int getBubbleTop(){
        return getTop()+10+4*nextBubble;
    }
    public int getBubbleWidth(){
        // Three equal-width frames.
        return bubbler[0].getWidth()/bubbleSequenceFrames;
    }
    public int getBubbleRight(){
        return getBubbleLeft()+getBubbleWidth();
    }
    public int getBubbleBottom(){
        return getBubbleTop()+bubbler[0].getHeight();
    }
    public int getBubbleScreenLeft(){
        return getBubbleLeft()-gM.left;
    }
    public int getBubbleScreenTop(){
        return getBubbleTop()-gM.top;
    }
    public int getBubbleScreenRight(){
        return getBubbleRight()-gM.left;
    }
    public int getBubbleScreenBottom(){
        return getBubbleBottom()-gM.top;
    }
    protected boolean isUnderBubbles(Dwarf man){
        // Screen-rectangle overlap between the other sprite and the current bubble; touching edges
        // count.
        if (man.getScreenRight()<getBubbleScreenLeft()) return  false;
        if (man.getScreenLeft()>getBubbleScreenRight()) return false;
        if (man.getScreenBottom()<getBubbleScreenTop()) return  false;
        if (man.getScreenTop()>getBubbleScreenBottom()) return false;
        return true;
    }

    public void updateWorm(Dwarf yuki){
            // Checked on every call, not only on walk ticks, so Yuki gets an injure command on
            // each call while she is under the bubbles.
            if (!gM.passingWorm && isUnderBubbles(yuki)){
                yuki.command=Dwarf.INJURE_COMMAND;
            }
        if (status==WALK){
            if (gM.StartTime-lastWalk>walkDelay[WORM]) {
                // While passing, the worm only walks toward higher columns, EAST.
                if (gM.passingWorm){
                    walk();
                    stroll(GameManager.EAST);
                } else {
                    int rr=gM.background.getRow(feetX,feetY),
                            ry=gM.background.getRow(yuki.feetX,yuki.feetY),
                            cc=gM.background.getCol(feetX,feetY),
                            cy=gM.background.getCol(yuki.feetX,yuki.feetY);

                    boolean doRound = true;

                    // A smash is tried only when Yuki shares the row, or the column with Yuki
                    // exactly one row below. A missed smash already moved the worm, so round() is
                    // skipped for that tick, while after a hit it runs as well.
                    if (!yukiSmashed){
                        if (rr==ry){
                            smashYukiHorizontally(yuki);
                            doRound=yukiSmashed;
                        }else if (cc==cy){
                            if (ry==rr+1){
                                smashYukiVertically(yuki);
                                doRound=yukiSmashed;
                            }
                        }
                    }
                    if (doRound) round();
                }
                redrawMe=true;
            }
        }else if (status==INJURED){
            if (gM.StartTime-lastInjure>injureDelay[WORM]){
                // Each ended injury costs one life point; at zero the worm starts dying.
                lifePoints--;
                if (lifePoints>0) setStatusWalk();
                else setStatusDie();
                redrawMe=true;
            }
        } else if (status==DIE){
            if (gM.StartTime-lastDie>dieDelay) {
                die();
                redrawMe=true;
            }
        }
    }
    /**
     * Patrol bounds indexed by type: EAST turns back at column roundColDx, WEST at roundColSx, and
     * vertical moves at roundRow. WORM patrols columns 14 to 17, UMEBOSHI 12 to 15.
     */
    private int[]roundColDx={0,0,0,0,17,-1,15},
                roundColSx={0,0,0,0,14,-1,12},
                roundRow={0,0,0,0,7,-1,13};
    public void bubble(){
        // Steps the bubble animation, wrapping after the tenth step.
        nextBubble++;
        if (nextBubble==numBubbleFrames) nextBubble=0;
    }
    private void round(){
        // Turning at a bound clears yukiSmashed so a new smash can start; then one walk frame and
        // one step follow in the possibly new direction, plus a bubble step for WORM.
        int rr=gM.background.getRow(feetX,feetY),
            cc=gM.background.getCol(feetX,feetY);
            if (moveDir==GameManager.EAST){
                if (cc>=roundColDx[type]){
                    moveDir=GameManager.WEST;
                    yukiSmashed=false;
                }                
            }else if (moveDir==GameManager.WEST){
                    if (cc<=roundColSx[type]){
                        moveDir=GameManager.EAST;
                        yukiSmashed=false;
                    }
            }else if (moveDir==GameManager.NORTH){
                    if (rr<=roundRow[type]){
                        moveDir=GameManager.EAST;
                        yukiSmashed=false;
                    }                    
            }else if (moveDir==GameManager.SOUTH) if (rr>=roundRow[type]){
                    moveDir=GameManager.WEST;
                    yukiSmashed=false;
                }
        walk();
        stroll(moveDir);
        if (type==WORM){
            bubble();
        }
    }
    // Smashing
    
    // set once Yuki has been smashed, cleared when the enemy turns round
    private boolean yukiSmashed=false;

    private void smashYukiHorizontally(Dwarf yuki){
            // Dash: 16/8 is four times the default step for types whose step comes from the
            // stepX/stepY fields; fixed-step types keep theirs.
            stepX=16;
            stepY=8;
            int cc=gM.background.getCol(feetX,feetY),
                cy=gM.background.getCol(yuki.feetX,yuki.feetY);
            if (cc-cy>0) moveDir=GameManager.WEST;
            else moveDir=GameManager.EAST;
            walk();
            stroll(moveDir);
            if (type==WORM){
                bubble();
            }
            // A hit orders Yuki smashed and reverses the direction, so the sprite moves away on
            // its next step.
            if (inSameCellOf(yuki)){
                yuki.command=Dwarf.SMASH_COMMAND;
                yukiSmashed=true;
                if (moveDir==GameManager.EAST){
                    moveDir=GameManager.WEST;
                } else {
                    moveDir=GameManager.EAST;
                }                
            }
            // Restores the defaults, not any earlier values.
            stepX=4;
            stepY=2;
    }
    
    private void smashYukiVertically(Dwarf yuki){
            stepX=16;
            stepY=8;
            int rr=gM.background.getRow(feetX,feetY),
                ry=gM.background.getRow(yuki.feetX,yuki.feetY);
            // Moves NORTH unless Yuki is on a lower row.
            moveDir=GameManager.NORTH;
            if (ry>rr){
                moveDir=GameManager.SOUTH;
            }
            walk();
            stroll(moveDir);
            if (type==WORM){
                bubble();
            }
            if (inSameCellOf(yuki)){
                yuki.command=Dwarf.SMASH_COMMAND;
                yukiSmashed=true;
                if (moveDir==GameManager.SOUTH){
                    moveDir=GameManager.NORTH;
                } else {
                    moveDir=GameManager.SOUTH;
                }
            }
            stepX=4;
            stepY=2;
    }        
    
    // Midori's pause after a smash: no new smash for smashDelay ms after lastSmash
    private long smashDelay=3000,lastSmash=0;
    /**
     * Midori reuses yukiSmashed as a cooldown flag, and only the walking status is handled. A
     * smash is tried on the same row, or on the same column within one row, then Midori pursues
     * Yuki with reachFor. While the flag is set and pursuit continues it stays set; otherwise it
     * is recomputed as "no more than smashDelay ms since lastSmash".
     */
    private void updateMidori(Dwarf yuki){
        boolean followYuki;
    
        if (status==WALK){
            if (gM.StartTime-lastWalk>walkDelay[type]) {
                int rr=gM.background.getRow(feetX,feetY),
                    ry=gM.background.getRow(yuki.feetX,yuki.feetY),
                    cc=gM.background.getCol(feetX,feetY),
                    cy=gM.background.getCol(yuki.feetX,yuki.feetY);

                    followYuki = true;
                    
                if (!yukiSmashed){
                    if (rr==ry){
                        smashYukiHorizontally(yuki);
                        followYuki=yukiSmashed;
                    }else if (cc==cy){
                        if (Math.abs(rr-ry)<2){
                            smashYukiVertically(yuki);
                            followYuki=yukiSmashed;
                        }
                    }
                    // Records the time of the hit for the cooldown.
                    if (yukiSmashed) lastSmash=gM.StartTime;
                }

                // followYuki stays true only while reachFor returns a direction, not -1 (arrived)
                // or -2 (blocked).
                if (followYuki) followYuki=reachFor(yuki)>-1;

                if (!yukiSmashed || !followYuki){
                        yukiSmashed=!((gM.StartTime-lastSmash>smashDelay));
                }
                redrawMe=true;
            }
        }
    }
    private void updateUmeboshi(Dwarf yuki){
        // Injury handling matches the other enemies; with no life left, setStatusDie sends
        // UMEBOSHI back to walking and triggers the epilogue.
        if (status==INJURED) {
            if (gM.StartTime-lastInjure>injureDelay[UMEBOSHI]){
                lifePoints--;
                if (lifePoints>0) setStatusWalk();
                else setStatusDie();
                redrawMe=true;
            }
        } else if (gM.StartTime-lastWalk>walkDelay[UMEBOSHI]) {
            int rr=gM.background.getRow(feetX,feetY),
            ry=gM.background.getRow(yuki.feetX,yuki.feetY),
            cc=gM.background.getCol(feetX,feetY),
            cy=gM.background.getCol(yuki.feetX,yuki.feetY);

            boolean doRound = true;

            if (!yukiSmashed){
                // Umeboshi takes its attack pose during a smash attempt and drops back to walking
                // after a hit; its vertical smashes reach up to two rows.
                if (rr==ry){
                    if (status==WALK) setStatusAttack();
                    smashYukiHorizontally(yuki);
                    doRound=yukiSmashed;
                    if (yukiSmashed) setStatusWalk();
                }else if (cc==cy){
                    if (Math.abs(ry-rr)<=2){
                        if (status==WALK) setStatusAttack();
                        smashYukiVertically(yuki);
                        doRound=yukiSmashed;
                        if (yukiSmashed) setStatusWalk();
                    }
                }
            }

            // Returns to walking before patrolling, so round() steps in the walk pose.
            if (doRound){
                if (status==ATTACK) setStatusWalk();
                round();
            }
            
            redrawMe=true;
        }
    }
    // here the enemy logic happens
    public void updateState(Dwarf yuki) {
        // Special types have their own update; the rest of this method drives the remaining types.
        if (type==MIDORI) {
            updateMidori(yuki);
            return;
        } else if (type==WORM){
            updateWorm(yuki);
            return;
        } else if (type==UMEBOSHI){
            updateUmeboshi(yuki);
            return;
        } else if (type==THIEF){
            updateThief(yuki);
            return;
        }
        boolean yukiDied=yuki.status==DIE;
        // When Yuki is dead, enemies drop out of attack or injury and head toward cell 0,0.
        if (yukiDied && status!=WALK) setStatusWalk();
        if (status==WALK){
            if (gM.StartTime-lastWalk>walkDelay[type]) {
                if (yukiDied) reachFor(0,0);
                else if (reachFor(yuki)==-1 && !gM.passingWorm) setStatusAttack();
                redrawMe=true;
            }
        }else if (status==ATTACK){
            if (gM.StartTime-lastAttack>attackDelay[type]){
                // Each attack tick with Yuki inside the emission raises fieldDecrease. An injure
                // order is sent only at attack positions divisible by 3, checked before attack()
                // advances the position.
                if (isWithinMyEmission(yuki)) gM.midlet.fieldDecrease++;                
                if (nextAttack[moveDir]%3==0 && isWithinMyEmission(yuki))
                    yuki.command=Dwarf.INJURE_COMMAND;                
                if (attack()) setStatusWalk();
                redrawMe=true;
            }
        }else if (status==INJURED) {
            if (gM.StartTime-lastInjure>injureDelay[type]){
                lifePoints--;
                if (lifePoints>0) setStatusWalk();
                else setStatusDie();
                redrawMe=true;
            }
        } else if (status==DIE) {
            if (gM.StartTime-lastDie>dieDelay){
                die();
                redrawMe=true;
            }
        }
    }
    
    public  void updateYukiState(Dwarf[] dwarfs,int numDwarfs) {
        // checks for emissions
        boolean outOfEmissions=true;
        // Yuki is outside all emissions only if no enemy's emission rectangle overlaps her.
        for (int i=0;i<numDwarfs;i++) if (gM.isAnEnemy(dwarfs[i])) {
            if (dwarfs[i].isWithinMyEmission(this)) outOfEmissions=false;
        }
        // out of every emission the initial field decrease is restored
        if (outOfEmissions) gM.midlet.fieldDecrease=gM.initFieldDecrease;
        if (status==ATTACK){
            Dwarf enemy;
            // Checked on every call during the attack, not only on attack ticks; repeated injure
            // orders have no extra effect because evaluateCommand ignores an injury while the
            // enemy is injured or attacking.
            if (nextAttack[moveDir]==3 && (enemy=gM.findVisibleEnemyInStars())!=null) {
                enemy.command=Dwarf.INJURE_COMMAND;
            }else if (gM.wormy!=null && nextAttack[moveDir]==3 && gM.checkWormInStars()) {
                gM.wormy.command=INJURE_COMMAND;
            }
            if (gM.StartTime-lastAttack>attackDelay[YUKI]){
                // Yuki's attack() never wraps nextAttack: the attack ends with its stars sequence,
                // also when a scene turned her meanwhile.
                if (attack()) setStatusWalk();
                redrawMe=true;
            }
         } else if (status==INJURED) {
            // Yuki's injured pose ends without any loss of life here; energy is handled in
            // evaluateYukiCommand.
            if (gM.StartTime-lastInjure>injureDelay[YUKI]){
                setStatusWalk();
                redrawMe=true;
            }
        } else if (status==DIE) {
            if (gM.StartTime-lastDie>dieDelay){
                die();
                redrawMe=true;
            }
        }
        return;
    }    
    public boolean attack(){
        // Returns true when the attack animation has finished. Yuki finishes after six star steps,
        // and FARTER when its attack position wraps to 0 after 12 steps. Other types finish when
        // the emission wraps, after 9 steps for OCTOPUS and 4 for DRAKE.
        boolean completed=false;
        if (type==YUKI){
            nextAttack[moveDir]++;
            updateDimensions();
            lastAttack=gM.StartTime;
            nextStars++;
            clearStars=true;
            completed=nextStars==starsSequenceFrames;
        }else if (type==FARTER) {
                nextAttack[moveDir]++;
                if (nextAttack[moveDir]>=attackSequenceFrames[type]) nextAttack[moveDir]=0;
                // FARTER's emission starts at attack position 3 and follows it, so position 5
                // shows emission step 2.
                if (nextAttack[moveDir]>=3) nextEmission=nextAttack[moveDir]-3;
                else nextEmission=0;
                lastAttack=gM.StartTime;
                clearEmission=true;
                updateDimensions();
                completed=nextAttack[moveDir]==0;
        }else{
            nextAttack[moveDir]++;
            if (nextAttack[moveDir]>=attackSequenceFrames[type]) nextAttack[moveDir]=0;
            nextEmission++;
            if (nextEmission>=emissionSequenceFrames[type]) nextEmission=0;
            lastAttack=gM.StartTime;
            clearEmission=true;
            updateDimensions();
            completed=nextEmission==0;
        }
        return completed;                
    }
    public void walk(){
             // Advances this direction's walk position, wrapping at the sequence length, and
             // stamps the time for the walk delay.
             nextWalk[moveDir]++;
             if (nextWalk[moveDir]>=walkSequenceFrames[type]) nextWalk[moveDir]=0;
             lastWalk=gM.StartTime;
             updateDimensions();
     }
}
