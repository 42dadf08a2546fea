package unnamed;

import com.dorbeno.j2me.game.GameApp;
import com.dorbeno.j2me.lib.sys.Application;

import java.io.DataInputStream;
import java.util.Vector;
import javax.microedition.lcdui.Image;

/**
 * Session state is held in statics, so only one session exists at a time. Instances hold only the
 * blink and idle counters.
 */
public final class GameSession extends Event implements Listener {
    private int lastCheckpoint=-1;
    public static FlockSimulation game;
    public static boolean optionFlag =false;
    public static boolean clipChanged =false;
    public static boolean paused =false;
    public static int selectedIndex =0;
    public static boolean finished =false;
    public static int [] moveCounts=new int [2];
    public static int currentPlayer =1;
    public static int zoom =64;
    public static int aimX =0;
    public static int aimY =0;
    public static int cameraScale =32768;
    public static int cameraOffset =0;
    public static ImageBundle fontMedium;
    public static ImageBundle fontLarge;
    public static Image backgroundImage;
    public static Image foregroundImage;
    private static Bitmap[] spriteSlots=new Bitmap [8];
    private static Bitmap overlaySprite;
    private static Bitmap aiRacerA;
    private static Bitmap aiRacerB;
    private static Bitmap activeSprite;
    public static Font gameState;
    public static boolean aiming;
    private static int [] lapProgress;
    public static Action buttonHelp;
    public static Action buttonOptions;
    public static Action ballSecond;
    public static Action buttonRestart;
    public static boolean exitPending;
    public static boolean dirty;
    public static Action bounds;
    public static Action buttonMenu;
    public static Action anchorRect;
    public static Action buttonResume;
    public static Panel effectPanel;
    public static MenuList menuLevel;
    public static Action buttonLeft;
    public static Action buttonRight;
    public static Action buttonDown;
    private int depthBias =0;
    private int frameDelay=500;
    private static boolean bannerVisible;
    public static int difficultyLevel;
    public static int aimDirection;
    public static int aimMode;
    public static int activeCar;
    public static int specialIndex;
    public static int counter;
    public static int screenWidth;
    public static int screenHeight;
    private static int imageHeight;
    public static int inputLockState;
    public static boolean inputBlocked;
    private static int[] ballPositionsX;
    private static int[] angleHistory;
    private static int [] ballRadii;
    public static byte[] savedState;
    public static int savedHeading;
    public static byte [] currentSnapshot;
    public static byte[] replayBuffer;
    public static Vector history;
    public static final int[] steerTable;
    private static int cooldownTimer;
    private int idleTimer=0;
    private static boolean isTimerExpired;
    public static int freezeFrames;
    private static int[] aimStepsNeg;
    private static int[] aimStepsPos;
    private static int[] aimSteps;
    private static int[][] carPoints;
    public static final int MAX_ANGLE;
    public static int baseY;
    public static int cameraY;
    public static int halfHeight;
    public static int centerX;
    private static int replayCursor;
    private static int[] cushionSteps;
    private static int[] steerForceOld;
    public static boolean isLeftHeld;
    public static boolean isRightHeld;
    private static int cueTarget;
    public static boolean cueMoved;
    public static int[] cameraVector;
    private static int[] carVector;
    private static int[][] anchorPoints;
    public static boolean viewDirty;

    public static final void pushSnapshot(){
        // A new history list starts whenever tickCount or turnCost is zero, so that shot begins a
        // fresh replay.
        if(FlockSimulation.tickCount==0||FlockSimulation.turnCost==0)history.removeAllElements();
        currentSnapshot=game.serialize();
        history.addElement(currentSnapshot);
    }
    public static final void popSnapshot(){
        // This needs a saved state and at least one snapshot; otherwise nothing changes.
        if(savedState!=null&&history.size()>0){
            history.removeElement(history.lastElement());
            // After the drop, tickCount equals the number of snapshots left.
            FlockSimulation.tickCount=history.size();
            game.deserialize(savedState);
            FlockSimulation.scores[0]=savedHeading;
            FlockSimulation.turnCost=savedHeading;
            updateLabels();
        }
    }
    // Layout: entry count, then each entry as a length byte followed by its bytes.
    public static final byte[] packSnapshots(){
        int total=0;
        for(int i=0;i<history.size();i++){
            total+=((byte[])history.elementAt(i)).length+1;
        }
        total++;
        byte[] out=new byte[total];
        out[0]=(byte)history.size();
        int pos=1;
        for(int idx=0;idx<history.size();idx++){
            byte[] entry=(byte[])history.elementAt(idx);
            out[pos]=(byte)entry.length;
            pos++;
            System.arraycopy(entry,0,out,pos,entry.length);
            pos+=entry.length;
        }
        return out;
    }
    public static final void loadSnapshots(DataInputStream stream){
        history.removeAllElements();
        int count=0;
        try{
            int snapshots=stream.readByte()&0xff;
            for(int k=0;k<snapshots;k++){
                byte[] buf=new byte[stream.readByte()&0xff];
                stream.readFully(buf,0,buf.length);
                history.addElement(buf);
            }
        }catch(Exception ignored){
        }
    }
    public static final void beginReplay(){
        // replayBuffer is the state replayCurrent restores after replay. None is kept once the
        // game has finished.
        if(finished){
            replayBuffer=null;
        }else if(FlockSimulation.playMode==3){
            replayBuffer=savedState;
        }else{
            replayBuffer=game.serialize();
        }
        FlockSimulation.tickCount=0;
        playNextSnapshot();
    }
    public static final void rewindReplay(){
        if(FlockSimulation.playMode==3){
            replayBuffer=savedState;
        }else{
            replayBuffer=game.serialize();
        }
        // Replay starts at the last snapshot, so only the final shot is shown again.
        FlockSimulation.tickCount=history.size()-1;
        playNextSnapshot();
    }
    public static final boolean playNextSnapshot(){
        // Each call advances tickCount by one. The method returns false once every snapshot has
        // been played.
        if(FlockSimulation.tickCount<history.size()){
            game.deserialize((byte[])history.elementAt(FlockSimulation.tickCount));
            game.changeMode(7);
            // 32768 is 0.5 in 16.16, so pushes above it pick sound 5.
            FlockSimulation.pendingSound=cameraScale>32768?5:4;
            if(FlockSimulation.tickCount==0&&GameMenuScreen.menuMode==3)FlockSimulation.turnCost=0;
            // The stored push is applied after deserialize and changeMode(7), so it acts on the
            // restored snapshot.
            game.applyPush(cameraVector,cameraScale,aimX,aimY);
            FlockSimulation.tickCount++;
            return true;
        }
        else return false;
    }
    public static final void replayCurrent(){
        if(finished)return;
        if(replayBuffer!=null){
            if(FlockSimulation.paused){
                setTargetIndex(12);
            }else{
                game.changeMode(6);
            }
            game.deserialize(replayBuffer);
        }
        if(GameMenuScreen.menuMode==3)showResult();
    }
    public static final void resetReplay(){
        FlockSimulation.turnCost=0;
        seekSnapshot(0);
    }
    public static final void seekSnapshot(int index){
        exitPending=false;
        replayCursor=-1;
        FlockSimulation.tickCount=index;
        playNextSnapshot();
    }
    public static  final void selectCar(int index){
        selectedIndex=index;
        if(FlockSimulation.playMode==1){
            game.setPlayerCount(selectedIndex,1);
            game.resetUnits();
            game.changeMode(0);
        }
        if(FlockSimulation.playMode==0){
            game.setPlayerCount(selectedIndex,2);
            game.resetUnits();
            if(FlockSimulation.controlMode==0&& game.defaultOffset(selectedIndex)>2){
                game.changeMode(19);
            }
        }
        if(FlockSimulation.playMode==3||FlockSimulation.playMode==4)game.changeMode(11);
    }
    public final void confirmSelection(){
        if(GameMenuScreen.menuMode==1){
            setTargetIndex(0);
        }else{
            resetGame();
            selectCar(selectedIndex);
        }
    }
    public static final boolean isOnlineState(){
        return game.mode==2||game.mode==3||game.mode==4||game.mode==8||game.mode==10;
    }
    public static final void updateOnline(){
        if(isOnlineState())effectPanel.refresh();
    }
    public static final void armTimer(){
        // Setting isTimerExpired lets the next mode 5 or 7 update pick a direction at once instead
        // of waiting out the cooldown.
        cooldownTimer=2000;
        isTimerExpired=true;
    }
    // Eases the vertical view offset toward the row that keeps the given point in view.
    public final void moveCamera(int[] pos){
        carVector[0]=pos[0];
        carVector[1]=pos[1];
        carVector[2]= PoolTable.HALF_LINE_WIDTH;
        Vectors.setViewport(0,0,screenWidth,screenHeight);
        Vectors.project(anchorPoints[0],carVector);
        // The projected screen y is shifted out of 16.16 with truncation toward zero for both
        // signs. It is then measured from halfHeight/2.
        int dy=(anchorPoints[0][1]<0?-(-anchorPoints[0][1]>>16):anchorPoints[0][1]>>16)-halfHeight/2;
        // The offset grows with dy, points the opposite way and is then clamped to ±cameraY. For
        // example, cameraY 40, halfHeight 100 and dy 10 give -16.
        int rawY =-4*cameraY *dy/halfHeight;
        int clamped=rawY <-cameraY?-cameraY:rawY >cameraY?cameraY:rawY;
        int target=clamped-(screenHeight-halfHeight)/2;
        if(target!=baseY){
            int dist=(baseY-target<0?-(baseY-target):baseY-target)*3;
            int absDist=75>dist?75:dist;
            // The easing rate is three times the gap, never below 75, scaled by
            // Application.deltaFixed in 16.16. For example, a gap of 10 gives 30, which is raised
            // to 75; with deltaFixed at 32768 that makes 37 steps this frame.
            int scaled=(((absDist<0?-(-absDist<<16):absDist<<16)^Application.deltaFixed)&0x8000000)!=0?-(int)((long)-(absDist<0?-(-absDist<<16):absDist<<16)*Application.deltaFixed >>16):(int)((long)(absDist<0?-(-absDist<<16):absDist<<16)*Application.deltaFixed >>16);
            int steps=scaled<0?-(-scaled>>16):scaled>>16;
            // Each step moves baseY one unit toward target and does nothing once they are equal,
            // so a step count larger than the gap never overshoots.
            for(int s=0;s<steps;s++){
                if(target<baseY)baseY--;else
                if(target>baseY)baseY++;
            }
        }
        Vectors.setViewport(0,baseY,screenWidth,screenHeight);
        viewDirty=true;
    }
    public final void updateSteering(){
        // Camera follow is suspended while aimDirection is nonzero.
        if(aimDirection!=0)return;
        try{
            if(game.mode==9||game.mode==10){
                moveCamera(FlockSimulation.positions[activeCar]);
            }else if(game.mode==13){
                moveCamera(FlockSimulation.positions[FlockSimulation.focusUnit]);
            }else if(game.mode==14){
                moveCamera(PoolTable.POCKET_MOUTHS[FlockSimulation.focusTarget]);
            }else if(game.mode<5){
                if(cueMoved){
                    computeDirection(cushionSteps,steerForceOld);
                    // Keeps the followed point's y within HALF_OUTER_WIDTH of the y of unit
                    // cueTarget. Index 0 is never used here.
                    if(cueTarget>0){
                        cushionSteps[1]=cushionSteps[1]<FlockSimulation.positions[cueTarget][1]-PoolTable.HALF_OUTER_WIDTH?FlockSimulation.positions[cueTarget][1]-PoolTable.HALF_OUTER_WIDTH: cushionSteps[1]>FlockSimulation.positions[cueTarget][1]+PoolTable.HALF_OUTER_WIDTH?FlockSimulation.positions[cueTarget][1]+PoolTable.HALF_OUTER_WIDTH: cushionSteps[1];
                    }
                    moveCamera(cushionSteps);
                }
            }else
            if(game.mode!=8){
                int best=game.bestUnit();
                moveCamera(FlockSimulation.positions[best]);
            }
        }catch(Exception e){
            // On any failure the view offset returns to 0 and is marked for redraw.
            baseY=0;
            viewDirty=true;
            e.printStackTrace();
        }
    }

    private static boolean isRoundOver(){
        int half=currentPlayer/2+1;
        // Play goes on while neither count has reached currentPlayer/2+1 and the two counts do not
        // add up to currentPlayer. For example, with currentPlayer 5 it ends when a count reaches
        // 3 or the total reaches 5.
        if(moveCounts[0] < half&& moveCounts[1] < half&&moveCounts[0]+ moveCounts[1]!= GameSession.currentPlayer){
            return false;
        }
        return true;
    }
    public final void update(){
        if(Application.suspended) return;
        handleInput();
        handleHeldInput();
        isLeftHeld=Event.isKeyHeld(1);
        isRightHeld=Event.isKeyHeld(8);
        // Frozen frames zero both deltas before updateScroll and every timer below reads them, so
        // nothing advances during those frames.
        if(freezeFrames>0){
            Application.deltaMs=0;
            Application.deltaFixed=0;
            freezeFrames--;
        }
        updateScroll();
        if(exitPending) return;
        // bannerVisible toggles every frameDelay of deltaMs. Subtracting, rather than resetting,
        // keeps the remainder so the blink rate does not drift with frame length.
        if((depthBias +=Application.deltaMs)>frameDelay){
            bannerVisible=!bannerVisible;
            depthBias -=frameDelay;
        }
        cooldownTimer-=Application.deltaMs;
        // In modes 2 to 4 there is a small chance each frame of starting sound 6, skipped while it
        // is already playing.
        if((game.mode==2||game.mode==3||game.mode==4)&& FlockSimulation.randomInRange(0,5000)<5&&AudioPlayer.currentSound!=6){
            int spare=FlockSimulation.randomInRange(0,70);
            AudioPlayer.play(1,6,false,3);
        }
        int scale=Application.deltaFixed;
        if(inputLockState==0)
        switch(game.mode){
            case 1:
                game.updateAutoPlay();
                if(FlockSimulation.autoPlay&&!FlockSimulation.paused){
                    // Waits until stateTime passes 2.0 in 16.16 or the current sound ends.
                    if(game.stateTime <=131072&&AudioPlayer.currentSound!=-1) break;
                    if(FlockSimulation.autoCommit){
                        game.commitMove();
                    }else{
                        game.startAutoMove(FlockSimulation.autoMoveIndex);
                    }
                }else{
                    if(Event.isKeyPressed(16)&&!inputBlocked){
                        if(FlockSimulation.resetPending){
                            setTargetIndex(10);
                        }else{
                            setTargetIndex(2);
                        }
                    }
                }
                break;
            case 2:
                if(Event.isKeyHeld(2)){
                    // This is the 16.16 product of frame time and the steer rate for the current
                    // difficulty. With scale at 65536 the whole steerTable entry is added.
                    zoom+=((scale^ steerTable[difficultyLevel])&0x8000000)!=0? -(int)((long)-scale*steerTable[difficultyLevel]>>16):(int)((long)scale*steerTable[difficultyLevel]>>16);
                    cueMoved=false;
                }
                if(Event.isKeyHeld(4)){
                    zoom-=((scale^ steerTable[difficultyLevel])&0x8000000)!=0? -(int)((long)-scale*steerTable[difficultyLevel]>>16):(int)((long)scale*steerTable[difficultyLevel]>>16);
                    cueMoved=false;
                }
                while(zoom<0)zoom+=65537;
                while(zoom>65536)zoom-=65537;
                if(Event.isKeyPressed(16)) setTargetIndex(3);
                break;
            case 3:
                if(Event.isKeyHeld(2))
                    aimX-=((scale^65536)&0x8000000)!=0? -(int)((long)-scale*65536 >>16):(int)((long)scale*65536 >>16);
                if(Event.isKeyHeld(4))
                    aimX+=((scale^65536)&0x8000000)!=0? -(int)((long)-scale*65536 >>16):(int)((long)scale*65536 >>16);
                if(Event.isKeyHeld(1))
                    aimY +=((scale^65536)&0x8000000)!=0? -(int)((long)-scale*65536 >>16):(int)((long)scale*65536 >>16);
                if(Event.isKeyHeld(8))
                    aimY -=((scale^65536)&0x8000000)!=0? -(int)((long)-scale*65536 >>16):(int)((long)scale*65536 >>16);
                aimX=aimX<-65536?-65536:aimX>65536?65536:aimX;
                // While hitTarget is set, aimY may not go below 0.
                aimY =aimY <(FlockSimulation.hitTarget?0:-65536)?FlockSimulation.hitTarget?0:-65536: aimY >65536?65536: aimY;
                int absX=aimX<0?-aimX:aimX;
                int absY = aimY <0?-aimY : aimY;
                int sum;
                // This keeps |aimX|+|aimY| at most 65536 by shrinking the smaller axis. For
                // example, aimX 50000 with aimY 30000 sets aimY to 15536.
                if((sum=absX+absY)>65536){
                    if(absX>absY) aimY =(aimY >0?1: aimY <0?-1:0)*(65536-absX);else
                        aimX=(aimX>0?1:aimX<0?-1:0)*(65536-absY);
                }
                if(Event.isKeyPressed(16)) setTargetIndex(4);
                break;
            case 4:
                if(Event.isKeyPressed(16)){
                    // zoom<<8 spans 0..2^24. The second component adds 4194304, a quarter of that
                    // span, to the same sine argument.
                    cameraVector[0]=-FixedMath.sin(zoom<<8);
                    cameraVector[1]=FixedMath.sin((zoom<<8)+4194304);
                    cameraScale=divideFixed(cameraScale,28);
                    aimX=divideFixed(aimX,3);
                    aimY =divideFixed(aimY,3);
                    // Only a non-special shot records savedState and savedHeading. popSnapshot and
                    // play modes 3 and 4 restore from these later.
                    if(!game.isSpecialAt(specialIndex)){
                        FlockSimulation.resetPending=false;
                        savedState=game.serialize();
                        savedHeading=FlockSimulation.scores[0];
                    }
                    game.startMove(cameraVector,cameraScale,aimX, aimY);
                    if(game.isSpecialAt(specialIndex)){
                        FlockSimulation.focusUnit=specialIndex !=-1?specialIndex:0;
                        FlockSimulation.focusTarget=PoolTable.pocketRegion(FlockSimulation.positions[FlockSimulation.focusUnit]);
                        aimDirection =0;
                    }else{
                        FlockSimulation.focusTarget=-1;
                        FlockSimulation.focusUnit=-1;
                        setTargetIndex(5);
                    }
                }else{
                    if(Event.isKeyHeld(1)) cameraScale+=((scale^32768)&0x8000000)!=0?-(int)((long)-scale*32768>>16):(int)((long)scale*32768>>16);
                    if(Event.isKeyHeld(8)) cameraScale-=((scale^32768)&0x8000000)!=0?-(int)((long)-scale*32768>>16):(int)((long)scale*32768>>16);
                    // While adjusting, cameraScale stays in 0..65536.
                    cameraScale=cameraScale<0?0:cameraScale>65536?65536:cameraScale;
                }
                break;
            case 5:
            case 7:
                // Retargeting waits for the cooldown to run out, unless armTimer has set
                // isTimerExpired.
                if(cooldownTimer>=0&&!isTimerExpired) break;
                int roll;
                // With five or more units moving, aimDirection becomes 5 and the next check waits
                // 4000.
                if((roll= FixedMath.countBits(FlockSimulation.movingMask))>=5){
                    aimDirection =5;
                    cooldownTimer=4000;
                    break;
                }
                int unitIdx;
                if((unitIdx= game.bestUnit())!=idleTimer)
                    idleTimer=unitIdx;
                boolean onScreen=isOnScreen(unitIdx);
                // Retargets when armed or when the best unit is off screen, then waits 1000 before
                // checking again.
                if(isTimerExpired||!onScreen){
                    isTimerExpired=false;
                    int target=0;
                    aimDirection =findClosestNeighbour(unitIdx);
                    cooldownTimer=1000;
                }
                break;
            case 6:
                if(Event.isKeyPressed(32784)){
                    if(GameMenuScreen.menuMode==3){
                        showResult();
                    }else if(FlockSimulation.paused){
                        setTargetIndex(12);
                    }else{
                        switch(FlockSimulation.playMode){
                            case 0:
                            case 2:
                                clearMessage();
                                if(FlockSimulation.checkedFlag){
                                    setTargetIndex(18);
                                    break;
                                }
                                setTargetIndex(1);
                               break;
                            case 1:
                                clearMessage();
                                FlockSimulation.turnCost=0;
                                FlockSimulation.scores[0]=0;
                                if(FlockSimulation.activeMask==1){
                                    game.setPlayerCount(selectedIndex,1);
                                    game.chooseDifficultyTimer();
                                    game.resetUnits();
                                    FlockSimulation.resetPending=true;
                                    activeCar=0;
                                    setTargetIndex(10);
                                }else{
                                    setTargetIndex(1);
                                }
                                    updateLabels();
                                break;
                            case 3:
                            case 4:
                                // deserialize overwrites selectedIndex, so the value is kept
                                // across the restore.
                                int savedIndex=selectedIndex;
                                game.deserialize(savedState);
                                selectedIndex=savedIndex;
                                setTargetIndex(1);
                                break;
                            default:
                                setTargetIndex(1);
                                break;
                        }
                    }
                }
                if(FlockSimulation.playMode==0&&inputLockState==0){
                    // Auto-commit fires once stateTime exceeds 2.5 in 16.16 or the sound has
                    // stopped.
                    if((game.stateTime >163840||AudioPlayer.currentSound==-1)&& FlockSimulation.autoPlay&&
                            !FlockSimulation.turnDone&&!FlockSimulation.paused&&GameMenuScreen.menuMode!=3)game.commitMove();
                }
                break;
            case 8:
                if(aimDirection != 0) break;
                    if(Event.isKeyHeld(2)){
                        baseY+=8;
                        viewDirty=true;
                    }
                    if(Event.isKeyHeld(4)){
                        baseY-=8;
                        viewDirty=true;
                    }
                    // Manual panning moves 8 per frame and stays within cameraY either side of
                    // -centerX.
                    baseY =baseY<-cameraY-centerX?-cameraY-centerX: baseY >cameraY-centerX?cameraY-centerX: baseY;
                    Vectors.setViewport(0, baseY,screenWidth,screenHeight);
                break;
            case 9:
                if(Event.isKeyPressed(16)){
                    setTargetIndex(10);
                }
                break;
            case 10:
                FlockSimulation.activeMask|=1<<activeCar;
                FlockSimulation.positions[activeCar][2]= PoolTable.HALF_LINE_WIDTH;
                int dxStep=0;
                int dyStep=0;
                if(Event.isKeyHeld(2)){
                    // 655360 is 10.0 in 16.16, so a held key moves 10 units per unit of
                    // deltaFixed.
                    dxStep+=((scale^655360)&0x8000000)!=0?-(int)((long)-scale*655360 >>16):(int)((long)scale*655360 >>16);
                    viewDirty = true;
                }
                if(Event.isKeyHeld(4)){
                    dxStep-=((scale^655360)&0x8000000)!=0?-(int)((long)-scale*655360 >>16):(int)((long)scale*655360 >>16);
                    viewDirty = true;
                }
                if(Event.isKeyHeld(1)){
                    dyStep+=((scale^655360)&0x8000000)!=0?-(int)((long)-scale*655360 >>16):(int)((long)scale*655360 >>16);
                    viewDirty = true;
                }
                if(Event.isKeyHeld(8)){
                    dyStep-=((scale^655360)&0x8000000)!=0?-(int)((long)-scale*655360 >>16):(int)((long)scale*655360 >>16);
                    viewDirty = true;
                }
                // Vertical input moves along aimStepsNeg and horizontal input along aimStepsPos.
                FlockSimulation.positions[activeCar][0]+=((aimStepsNeg[0]^dyStep)&0x8000000)!=0?-(int)((long)-aimStepsNeg[0]*dyStep>>16):(int)((long)aimStepsNeg[0]*dyStep>>16);
                FlockSimulation.positions[activeCar][1]+=((aimStepsNeg[1]^dyStep)&0x8000000)!=0?-(int)((long)-aimStepsNeg[1]*dyStep>>16):(int)((long)aimStepsNeg[1]*dyStep>>16);
                FlockSimulation.positions[activeCar][0]+=((aimStepsPos[0]^dxStep)&0x8000000)!=0?-(int)((long)-aimStepsPos[0]*dxStep>>16):(int)((long)aimStepsPos[0]*dxStep>>16);
                FlockSimulation.positions[activeCar][1]+=((aimStepsPos[1]^dxStep)&0x8000000)!=0?-(int)((long)-aimStepsPos[1]*dxStep>>16):(int)((long)aimStepsPos[1]*dxStep>>16);
                // There are three placement areas. One is the band from -INNER_HALF_Y to
                // -CUE_Y_OFFSET, one is the whole inner rectangle, and one is a PIXEL_SCALE box
                // above -CUE_Y_OFFSET limited around HEAD_SPOT.
                if(FlockSimulation.playMode==1||!FlockSimulation.isEnabled()){
                    if(FlockSimulation.playMode!=1&&(game.canAcceptInput()||!FlockSimulation.hasPendingBonus())){
                        FlockSimulation.positions[activeCar][1]= FlockSimulation.positions[activeCar][1] < -PoolTable.INNER_HALF_Y ? -PoolTable.INNER_HALF_Y : FlockSimulation.positions[activeCar][1] > -PoolTable.CUE_Y_OFFSET ? -PoolTable.CUE_Y_OFFSET : FlockSimulation.positions[activeCar][1];
                        FlockSimulation.positions[activeCar][0]= FlockSimulation.positions[activeCar][0] < -PoolTable.INNER_HALF_X ? -PoolTable.INNER_HALF_X : FlockSimulation.positions[activeCar][0] > PoolTable.INNER_HALF_X ? PoolTable.INNER_HALF_X : FlockSimulation.positions[activeCar][0];
                    }else{
                        FlockSimulation.positions[activeCar][0]= FlockSimulation.positions[activeCar][0] < -PoolTable.INNER_HALF_X ? -PoolTable.INNER_HALF_X : FlockSimulation.positions[activeCar][0] > PoolTable.INNER_HALF_X ? PoolTable.INNER_HALF_X : FlockSimulation.positions[activeCar][0];
                        FlockSimulation.positions[activeCar][1] = FlockSimulation.positions[activeCar][1] < -PoolTable.INNER_HALF_Y ? -PoolTable.INNER_HALF_Y : FlockSimulation.positions[activeCar][1] > PoolTable.INNER_HALF_Y ? PoolTable.INNER_HALF_Y : FlockSimulation.positions[activeCar][1];
                    }
                }else{
                    FlockSimulation.positions[activeCar][0]= FlockSimulation.positions[activeCar][0] < -PoolTable.PIXEL_SCALE ? -PoolTable.PIXEL_SCALE : FlockSimulation.positions[activeCar][0] > PoolTable.PIXEL_SCALE ? PoolTable.PIXEL_SCALE : FlockSimulation.positions[activeCar][0];
                    FlockSimulation.positions[activeCar][1]= FlockSimulation.positions[activeCar][1] < -PoolTable.CUE_Y_OFFSET - PoolTable.PIXEL_SCALE ? -PoolTable.CUE_Y_OFFSET - PoolTable.PIXEL_SCALE : FlockSimulation.positions[activeCar][1] > -PoolTable.CUE_Y_OFFSET ? -PoolTable.CUE_Y_OFFSET : FlockSimulation.positions[activeCar][1];
                    aimSteps[0]=FlockSimulation.positions[activeCar][0] -PoolTable.HEAD_SPOT[0];
                    aimSteps[1]=FlockSimulation.positions[activeCar][1] -PoolTable.HEAD_SPOT[1];
                    int len;
                    // When the length returned by normalizeCopy exceeds PIXEL_SCALE, the position
                    // is reset to HEAD_SPOT plus aimSteps scaled by PIXEL_SCALE.
                    if((len= FixedVector.normalizeCopy(aimSteps, aimSteps))>PoolTable.PIXEL_SCALE){
                        FlockSimulation.positions[activeCar][0]=PoolTable.HEAD_SPOT[0]+(((aimSteps[0]^PoolTable.PIXEL_SCALE)&0x8000000)!=0?-(int)((long)-aimSteps[0]* PoolTable.PIXEL_SCALE >>16):(int)((long)aimSteps[0]* PoolTable.PIXEL_SCALE >>16));
                        FlockSimulation.positions[activeCar][1]=PoolTable.HEAD_SPOT[1]+(((aimSteps[1]^PoolTable.PIXEL_SCALE)&0x8000000)!=0?-(int)((long)-aimSteps[1]* PoolTable.PIXEL_SCALE >>16):(int)((long)aimSteps[1]* PoolTable.PIXEL_SCALE >>16));
                    }
                }
                // Separation runs after clamping, so it sees the final placed position.
                game.separateFromOthers(FlockSimulation.positions[activeCar],activeCar);
                if(Event.isKeyPressed(16))setTargetIndex(2);
                break;
            case 11:
                if(Event.isKeyPressed(16))
                    setTargetIndex(1);
                break;
            case 12:
                if(Event.isKeyPressed(32784))
                    if(game.stateTime>65536) {
                        if (GameMenuScreen.menuMode == 1) {
                            boolean roundOver;
                            if ((roundOver = isRoundOver()) == false) {
                                int spare = 0;
                                GameApp.nextRound();
                                setTargetIndex(0);
                            } else {
                                showResult();
                            }
                        } else if (GameMenuScreen.menuMode == 0) {
                            // This is the same threshold test as isRoundOver, without the
                            // total-count check.
                            if (GameSession.moveCounts[0] < GameSession.currentPlayer / 2 + 1 && GameSession.moveCounts[1] < GameSession.currentPlayer / 2 + 1) {
                                resetGame();
                            } else {
                                showResult();
                            }
                        } else {
                            showResult();
                        }
                    }
                break;
            case 16:
                if(Event.isKeyPressed(16)){
                    if(game.stateTime>65536){
                        showResult();
                    }
                }
                break;
            case 18:
                if(Event.isKeyPressed(16)){
                    clearMessage();
                    FlockSimulation.checkedFlag=false;
                    setTargetIndex(1);
                }
                break;
            case 19:
                if(Event.isKeyPressed(16)){
                    // 13107 is about 0.2 in 16.16.
                    if(game.stateTime>13107){
                        dismissNotice();
                        setTargetIndex(1);
                    }
                }
                break;
            case 20:
                if(Event.isKeyPressed(16)){
                    if(game.stateTime>65536){
                        setTargetIndex(1);
                    }
                }
                break;
            default:
                break;
        }
        // The simulation only steps while input is unlocked.
        if(inputLockState==0) game.tickFrame();
        // updatePosition also runs at lock state 1, but not after the cue was moved or during
        // autoplay.
        if((inputLockState==0||inputLockState==1)&&!cueMoved&&!FlockSimulation.autoPlay)
            if(game.mode>=2&&game.mode<=4)
            {
                updatePosition();
            }
    }
}
