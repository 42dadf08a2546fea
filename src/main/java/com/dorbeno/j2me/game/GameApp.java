/*
 * Starts the game as a MIDlet, switches between the title/menu and the game session, and keeps
 * settings, saved games, high scores and replays in MIDP record stores. The constructor restores
 * the locale and builds the menu screen before starting the game loop. initialize() then loads
 * high scores, sounds, menu resources and saved options, and creates the one GameSession that
 * setGameState later shows and hides. All shared state is static (menuScreen, gameSession,
 * hiScores, gameState), so the static helpers can be called from anywhere. Stores other than the
 * replay pair hold one DataOutputStream-encoded blob as record 1; writers delete the store first,
 * so that on a fresh store addRecord again yields ID 1, which the readers fetch.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.sys.Application;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

import unnamed.AudioPlayer;
import unnamed.BaseCanvas;
import unnamed.DifficultyTable;
import unnamed.Event;
import unnamed.FixedMath;
import unnamed.FlockSimulation;
import unnamed.GameMenuScreen;
import unnamed.GameSession;
import unnamed.HighScores;
import unnamed.MathUtil;
import unnamed.Strings;

/**
 * MIDlet lifecycle calls (startApp, pauseApp, destroyApp) arrive here and are turned into pause,
 * resume and save steps on the static game state.
 */
public class GameApp extends Application
{
    /**
     * SAVE_SLOTS is indexed by saveSlot and by slot numbers. Each entry names its own record
     * store holding one saved game.
     */
    public static final String SAVE_SLOTS[] =
    {
        "career",
        "quick",
        "multi",
        "survival",
        "practice"
    };
    
    /**
     * Null until initialize() builds it, then reused for every game; state 2 shows it and leaving
     * state 2 hides it.
     */
    public static GameSession   gameSession = null;
    
    // Front-end menu screen.
    public static GameMenuScreen  menuScreen = null;
    
    /**
     * Built in initialize(), filled from the "hiscore" store by loadHighScores, and written back
     * only when HighScores.changed is set.
     */
    public static HighScores    hiScores = null;
    
    // Current state: 0 none, 1 menu, 2 game session.
    public static int gameState = 0;    
    /**
     * Holds the track that was playing when pauseGame ran; -1 means nothing to restart.
     * restoreState replays it and then clears it to -1.
     */
    public static int savedMusic = -1;

    // Music and effect files loaded into the audio player.
    public static final String[] MUSIC_FILES = 
    {
        "/menu.mid",
        "/versus.mid",
        "/alleffects.amr"
    };    

    /**
     * The locale is read before Strings.load and before any screen is built. Each read failure is
     * swallowed, so a first run or a missing record leaves the Strings defaults in place.
     */
    public GameApp()
    {
        // Restore localization settings from the last time the game ran.
        try
        {
            RecordStore recordStore;
            
            // openStore creates the store when it is absent, so on a first run the store is empty
            // and getRecord(1) throws; that exception is caught just below.
            recordStore = openStore("locale");
            
            if (recordStore != null)
            {
                ByteArrayInputStream    bais    = null;
                DataInputStream         is      = null;
                
                try
                {
                    byte[] bytes = recordStore.getRecord( 1 );
                    
                    bais = new ByteArrayInputStream( bytes );
                    is =   new DataInputStream( bais );                    
                    
                    Strings.readLocale(is);
                }
                catch (Exception e)
                {        
                    recordStore.closeRecordStore();
                }
                finally
                {
                    try
                    {
                        // When getRecord throws, bais and is are still null; the resulting
                        // exception from close lands in the empty catch.
                        bais.close();
                        is.close();
                    }
                    catch (Exception e)
                    {                        
                    }
                }     
                
                recordStore.closeRecordStore();
            }
        }
        catch (Exception e)
        {
        }
        
        Strings.load( "/ml.bin" );
        
        FixedMath.init();

        // The fixed 240 by 320 size is given to MathUtil before the menu canvas is created and
        // registered.
        MathUtil.setScreenSize( 240, 320 );
        
        menuScreen = new GameMenuScreen();
        menuScreen.labelColor = 0x00FFFFFF;
        
        MathUtil.setCanvas(menuScreen);
        
        menuScreen.loadBackground( "/plr1logo.png" );
        
        // Start timing input and frame times immediately to initialize them.
        lastFrameTime =  System.currentTimeMillis();
        
        // lastFrameTime is set just before the loop starts, so the first frame measures its
        // elapsed time from this point rather than from zero.
        super.startGameLoop();
    }

    /**
     * Each loading step has its own try block, so a failed step reports its code (2, 2, 1, then 3)
     * and the later steps still run.
     */
    public final void initialize()
    {
        try
        {
            hiScores = new HighScores( 3 );
            // Defaults go in first so the table is filled even when the "hiscore" store is empty
            // or unreadable; loadHighScores at the end of this method overwrites them with stored
            // scores.
            hiScores.setDefaults( 2, PLAYER_NAMES, SCORE_TABLE );
        }
        catch (Exception e)
        {
            e.printStackTrace();
    
            Application.reportError( 2 );
        }
        
        // Allocate the sounds we use to play music and effects in the game.
        try
        {
            // The first argument 0 is the same one that restoreState and the play call pass, so
            // the sounds loaded here are the ones those calls use.
            AudioPlayer.loadSounds(0, MUSIC_FILES);
    
            Application.showLoading();
        }
        catch ( Exception e )
        {
            e.printStackTrace();
    
            Application.reportError( 2 );
        }
        
        // Load the resources for the menu screen.
        try 
        {
            menuScreen.loadResources();
        }
        catch ( Exception e ) 
        {
            e.printStackTrace();
    
            Application.reportError( 1 );    
        }
        
        // Restore the previously saved options menu state.
        try
        {
            RecordStore     recordStore;
            
            recordStore = openStore("frontEnd");
            
            if (recordStore != null)
            {
                ByteArrayInputStream    bais    =   null;
                DataInputStream         is      =   null;
                
                try
                {
                    byte[] bytes = recordStore.getRecord( 1 );
                    
                    bais =  new ByteArrayInputStream(bytes);
                    is =    new DataInputStream(bais);
                    
                    // menuScreen.load reads the blob that menuScreen.save wrote in saveEverything
                    // or saveOnExit, so both sides must keep the same field order.
                    menuScreen.load(is);
                }
                catch (Exception e)
                {
                    recordStore.closeRecordStore();
                }
                finally
                {
                    try
                    {
                        bais.close();
                        is.close();
                    }
                    catch (Exception e)
                    {                        
                    }
                }
            
                recordStore.closeRecordStore();
            }
        }
        catch (Exception e)
        {
        }
        
        Application.showLoading();
        
        menuScreen.loadTitle();
        
        try
        {
            // If construction fails, gameSession stays null and the error is reported with code 3.
            gameSession = new GameSession();   
        }
        catch (Exception e)
        {
            e.printStackTrace();
            
            Application.reportError(3);            
        }
        
        // Needs hiScores from above; it also rebuilds the replay stores when either one is
        // missing.
        loadHighScores();
 
        menuScreen.animateIntro();
    }
    

    public final static void showMenu()
    {
        GameApp.setGameState( 1 );

        GameApp.menuScreen.showMainMenu();
    }

    /**
     * Enters the menu state first, so menu resources are prepared before the given screen is shown
     * through menuScreen.
     */
    public final static void showScreen(Event screen)
    {
        GameApp.setGameState( 1 );
        
        menuScreen.show(screen);
    }
    
    /** Leaves the title for the menu state, which loads the menu backgrounds. */
    public final static void enterMenu()
    {
        setGameState( 1 );
    }

    /** Starts the next frame of a career match. */
    public final static void nextRound()
    {
        // Only resets the session through GameSession; gameState is not changed.
        GameSession.resetGame();
    }

    /**
     * Releases the old state's resources between beginStateChange and endStateChange, then stores
     * the new state and sets it up. Example: going from 2 to 1 hides gameSession, enables audio
     * from GameMenuScreen.soundOn and calls prepareMenu. Passing the current state releases and
     * rebuilds it. A value other than 0, 1 or 2 matches no case, but it is still stored.
     */
    public final static void setGameState(int newState) 
    {
        Application.beginStateChange();
        
        // Release any resources allocated for the current gameState.
        switch (gameState) 
        {
            case 0: 
                break;
                
            case 1: 
                menuScreen.releaseTitle();
                break;
                
            case 2:
                gameSession.hide();

                break;
        }
        
        Application.endStateChange();
        
        gameState = newState;

        switch (gameState) 
        {
            case 0: 
                break;
                
            case 1:
                // Audio is re-enabled from the menu's soundOn option each time the menu state is
                // entered.
                AudioPlayer.setEnabled( GameMenuScreen.soundOn );

                menuScreen.prepareMenu();
 
                break;
                
            case 2:
                // bonusPopupIndex and frame count are reset before initLevel, so a new session
                // starts from popup entry 1 and frame 0.
                FlockSimulation.bonusPopupIndex = 1;
                GameSession.freezeFrames = 0;
                
                // The static resets and refreshPortrait run before initLevel, and initLevel and
                // refresh run before the session is shown, so the first drawn frame reflects the
                // new level.
                DifficultyTable.refreshPortrait();
                
                gameSession.initLevel();
                gameSession.refresh();

                // Key state is cleared before the session becomes the active screen.
                MathUtil.resetKeys();
                
                // Make the game session the active screen.
                menuScreen.show( gameSession );
                
                // begin runs after show, so the session is already the current screen when it
                // starts.
                gameSession.begin();
                
                break;
        }
    }
    

    /**
     * Called once per frame by the inherited game loop; all per-frame work goes through
     * menuScreen.updateGame.
     */
    public final void update()
    {
        menuScreen.updateGame();
    }

    // Check whether we need to reload or refresh anything when the app resumes.
    public final void startApp() throws MIDletStateChangeException
    {
        // startApp also runs on the first launch, before initialize has set initialized, so high
        // scores are reloaded only on later starts.
        if ( initialized )
        {
            loadHighScores();
        }
        
        if ( paused )
        {
            resumeGame();    
        }
    }
    
    public final void pauseApp()
    {     
        pauseGame();
    }
    
    /**
     * The track is recorded only on the first pause, so a repeated pause before a resume cannot
     * replace the saved track.
     */
    public final void pauseGame()
    {
        if ( !paused )
        {
            GameApp.savedMusic = AudioPlayer.currentTrack;
            
            AudioPlayer.stopAll();    
        }
        
        paused = true;            
    }
    
    /**
     * Only clears the flag and resumes MathUtil; music is restarted by restoreState, not here.
     */
    public final void resumeGame()
    {
        if ( paused )
        {
            paused = false;
            
            MathUtil.resume();    
        }
    }
    
    /**
     * Reloads the sounds, then either restarts the game session if it is the current screen or
     * replays the track saved by pauseGame. Clearing savedMusic at the end means a second call
     * plays nothing.
     */
    public final void restoreState()
    {   
        AudioPlayer.loadSounds(0, MUSIC_FILES);
        
        if( gameSession == BaseCanvas.currentScreen )
        {
            gameSession.begin();
        }
        else
        {
            if ( GameApp.savedMusic != -1 )
            {
                // The player is disabled and then re-enabled before the saved track is played
                // again.
                AudioPlayer.setEnabled( false );
                AudioPlayer.setEnabled( true );             

                AudioPlayer.play(0, GameApp.savedMusic, true, 0);     
            }
        }
        
        GameApp.savedMusic = -1;    
    }
    
    public final void destroyApp(boolean unconditional)
    {
        try
        {
            // Write the options now.
            if (initialized)
            {
                AudioPlayer.stopAll();
                
                saveOnExit();
            }
            
            // Runs after the save attempt; any exception from either step is only printed.
            super.destroyApp(unconditional);    
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Reads the format that writeGame writes: an int game mode followed by the session state. For
     * modes 1 and 4 the session bytes are left unread. gameMode is set even if loadState then
     * throws.
     */
    public static final void readGame(DataInputStream is)
    {
        try
        {
            GameMenuScreen.gameMode = is.readInt();
            
            if ((GameMenuScreen.gameMode == 1)   ||
                (GameMenuScreen.gameMode == 4))
            {
                // No work.
            }
            else
            {
                gameSession.loadState( is );            
            }
       }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Always writes the mode followed by the full session state, whatever the mode.
     */
    public static final void writeGame(DataOutputStream os)
    {
        try    
        {
            os.writeInt( GameMenuScreen.gameMode );
        
            gameSession.saveState(os);                
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Opening with create set to false throws when the store is absent, so the catch returns
     * false. An out-of-range slot also ends in the catch. The record contents are not checked, so
     * an empty store counts as a save.
     */
    public final static boolean hasSaveSlot(int slot)
    {
        try
        {
            RecordStore recordStore;
            
            recordStore = RecordStore.openRecordStore( SAVE_SLOTS[slot], false );
            
            if (recordStore == null)
            {
                return false;
            }
            
            recordStore.closeRecordStore();
            
            return true;
        }
        catch (Exception e)
        {
            // No work.
        }
        
        return false;
    }
    
    /**
     * -1 means no slot and is ignored; any other value must index SAVE_SLOTS.
     */
    public final static void deleteSaveSlot(int slot)
    {
        if (slot != -1)
        {
            deleteStore( SAVE_SLOTS[slot] );
        }   
    }
    
    /**
     * Reads record 1 of the slot's store into readGame. A slot of -1 returns at once, and read
     * failures are swallowed.
     */
    public final static void loadSaveSlot(int slot)
    {
        if (slot == -1)
        {
            return;
        }
        
        try
        {
            
            RecordStore     recordStore;
            
            recordStore = openStore( SAVE_SLOTS[slot] );
            
            if (recordStore != null)
            {
                ByteArrayInputStream    bais    =   null;
                DataInputStream         is      =   null;
                
                try
                {
                    byte[] bytes = recordStore.getRecord( 1 );
                    
                    bais =  new ByteArrayInputStream(bytes);
                    is =    new DataInputStream(bais);                    
                    
                    readGame(is);                

                }
                catch (Exception e)
                {        
                    recordStore.closeRecordStore();
                }
                finally
                {
                    try
                    {
                        bais.close();
                        is.close();
                    }
                    catch (Exception e)
                    {                        
                    }
                }     
                
                recordStore.closeRecordStore();
            }

        }
        catch (Exception e)
        {            
        }
    
    }
    
    /**
     * Five default names. With SCORE_TABLE's two rows of five scores, they are passed to
     * setDefaults along with the count 2, which matches those two rows.
     */
    private static final String[] PLAYER_NAMES = 
    { 
        "LYNCH", 
        "DAWSON", 
        "HARPER", 
        "KEMPY", 
        "RANA" 
    };
    
    // Entries for the high scores table. 
    private static final int[][] SCORE_TABLE = 
    {
        { 60000, 50000, 40000, 30000, 20000 },
        {  20000, 15000, 10000, 7500, 5000 }
    };
    
    /**
     * Fills hiScores from record 1 of "hiscore" and then makes sure both replay stores exist.
     * Exceptions raised inside the inner try are swallowed there; only an exception reaching the
     * outer catch resets the table to the defaults.
     */
    public final static void loadHighScores()
    {
        try
        {
            RecordStore     recordStore;
            
            recordStore = openStore("hiscore");
            
            if (recordStore != null)
            {
                ByteArrayInputStream    bais    =   null;
                DataInputStream         is      =   null;
                
                try
                {
                    byte[] bytes = recordStore.getRecord( 1 );
                    
                    bais =  new ByteArrayInputStream(bytes);
                    is =    new DataInputStream(bais);                    
                    
                    hiScores.load(is);                
                }
                catch (Exception e)
                {       
                    recordStore.closeRecordStore();
                }
                finally
                {
                    try
                    {
                        bais.close();
                        is.close();
                    }
                    catch (Exception e) {}
                }
               
                recordStore.closeRecordStore();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();

            hiScores.setDefaults( 2, PLAYER_NAMES, SCORE_TABLE );    
        }
        
        // Both stores must exist together. If either is missing, createReplays deletes and
        // rebuilds both, which discards any replays kept in the other.
        if( !storeExists( "replay" ) || !storeExists( "replay_names" ) )
        {
            createReplays();
        }
    }
    
    /**
     * Recreates both replay stores from scratch with fixed record counts. "replay_names" gets
     * records 1 to 5 and "replay" gets records 1 to 12, all holding the same placeholder bytes.
     * saveReplay can then overwrite those IDs with setRecord, which cannot add records. On failure
     * both stores are closed, and a store may keep fewer records.
     */
    public static final void createReplays()
    {
        try
        {            
            deleteStore( "replay" );
            deleteStore( "replay_names" );
        }
        catch( Exception e )
        {
        }
        
        RecordStore replays = null;
        RecordStore names = null;
        
        try
        {
            replays = openStore( "replay" );
            names = openStore( "replay_names" );
            
            String placeholder = String.valueOf( Strings.text( 50 ) );
            // The placeholder is encoded with the platform default charset, the same one
            // loadReplayNames uses to decode.
            byte[] bytes = placeholder.getBytes();
            
            for( int i = 0; i < 5; i++ )
            {  
                names.addRecord( bytes, 0, bytes.length );
            }
            
            for( int i = 0; i < 12; i++ )
            {  
                replays.addRecord( bytes, 0, bytes.length );
            }
             
            replays.closeRecordStore();
            names.closeRecordStore();
        }
        catch( Exception e )
        {
            closeStore( replays );
            closeStore( names );
        }
    }
    
    /**
     * Returns 0 on success, 1 when the store is full, 2 when a store cannot be opened or another
     * error occurs, and 3 when there is no current snapshot to save. Example: slot 7 writes replay
     * record 8 and leaves the names untouched. Slot 2 writes replay record 3 and name record 3.
     */
    public final static int saveReplay( String name, int slot )
    {   
        if ( GameSession.currentSnapshot != null )
        {        
        
            RecordStore replays = openStore( "replay" );
            
            RecordStore names = openStore( "replay_names" );
            
            if( replays == null || names == null )
            {
                closeStore( replays );
                closeStore( names );
                return 2;
            }
            
            try
            {
                byte[] bytes = GameSession.packSnapshots();
                
                // A slot's replay lives in record slot + 1 because record IDs start at 1. setRecord
                // only overwrites, so slot must be within the 12 records made by createReplays, i.e.
                // 0 to 11.
                replays.setRecord( slot + 1, bytes, 0, bytes.length );
                
                // Only five name records exist, so replays in slots 5 to 11 keep no name.
                if( slot < 5 )
                {
                    byte[] nameBytes = name.getBytes();
                    names.setRecord( slot + 1, nameBytes, 0, nameBytes.length );
                }

                replays.closeRecordStore();
                names.closeRecordStore();
            }
            catch( RecordStoreFullException e )
            {
                closeStore( replays );
                closeStore( names );
                return 1;
            }
            catch( Exception e )
            {
                closeStore( replays );
                closeStore( names );
                return 2;
            }
            
            return 0;
        }
        
        return 3;
    }
    
    /**
     * Reads record slot + 1 and hands it to GameSession.loadSnapshots. Errors inside the inner try
     * are swallowed, so false comes back only when an exception reaches the outer catch.
     */
    public final static boolean loadReplay( int slot )
    {    
        RecordStore replays = openStore( "replay" );
        
        try
        {
            ByteArrayInputStream bais = null;
            DataInputStream is = null;
            
            try
            {
                // A slot's replay is record slot + 1, matching saveReplay.
                byte[] bytes = replays.getRecord( slot + 1 );
                
                bais =  new ByteArrayInputStream(bytes);
                is =    new DataInputStream(bais);        
                
                GameSession.loadSnapshots(is);    
            }
            catch (Exception e)
            {       
                replays.closeRecordStore();
            }
            finally
            {
                try
                {
                    bais.close();
                    is.close();
                }
                catch (Exception e)
                {                        
                }
            }
           
            replays.closeRecordStore();
            
            return true;
        }
        catch( Exception e )
        {
            return false;
        }
    }
    
    /**
     * Returns the names in record order, with record i at index i - 1. The result is null when the
     * store cannot be opened, is empty, or cannot be read. After createReplays it holds five
     * entries.
     */
    public final static String[] loadReplayNames()
    {    
        RecordStore namesStore = openStore( "replay_names" );
        
        if( namesStore != null )
        {
            try
            {
                // openStore creates a missing store, so an absent "replay_names" shows up here as
                // zero records.
                if( namesStore.getNumRecords() <= 0 )
                {
                    namesStore.closeRecordStore();
                    
                    return null;
                }
                
                String[] names = new String[namesStore.getNumRecords()];                
                
                // IDs are assumed to run from 1 up to the record count, which holds while the
                // store is only filled by createReplays and changed by setRecord. A missing ID
                // throws, and the method returns null.
                for( int i = 1; i <= namesStore.getNumRecords(); i++ )
                {
                    byte[] bytes = namesStore.getRecord( i );
                    
                    names[i - 1] = new String( bytes );
                }        
                
                namesStore.closeRecordStore();
                
                return names;
            }
            catch( Exception e )
            {
                closeStore( namesStore );
                
                return null;
            }
        }
        
        return null;
    }
    
    /**
     * Writes the locale, then the current save slot when the session is not busy, then the high
     * scores if they changed, and finally the menu options. Each store is deleted and recreated,
     * so the new blob is record 1, which the readers fetch. Each block has its own try, so one
     * failure does not stop the later writes.
     */
    public final static void saveEverything()
    {
        // Without the delete, addRecord would append a second record and the reader, which only
        // fetches record 1, would keep getting the old locale.
        deleteStore( "locale" );

        try    
        {
            RecordStore     recordStore;
            
            recordStore = openStore( "locale" );
            
            if (recordStore != null)
            {
                ByteArrayOutputStream   baos    =   null;
                DataOutputStream        os      =   null;
                
                try
                {
                    baos =  new ByteArrayOutputStream();            
                    os =    new DataOutputStream( baos );
                
                    Strings.writeLocale(os);
                
                    recordStore.addRecord
                        ( 
                            baos.toByteArray(), 
                            0, 
                            baos.size() 
                        );
                }
                finally
                {
                    try
                    {
                        // Closing happens in finally, so the store is closed even when the write
                        // or addRecord throws. That exception then reaches the empty outer catch.
                        recordStore.closeRecordStore();
                        baos.close();
                        os.close();
                    }
                    catch (Exception e) {}
                }
            }
        }
        catch (Exception e) {}
        
        // -1 in saveSlot means there is no current save slot. Otherwise it indexes SAVE_SLOTS, so
        // it must be 0 to 4.
        if (GameMenuScreen.saveSlot != -1)
        {
            // The old slot is deleted only inside this check, so while the session is busy the
            // previous save stays as it was.
            if ( GameSession.isNotBusy() )
            {
                // Save the state of the current game. 
                deleteStore( SAVE_SLOTS[GameMenuScreen.saveSlot] );
                        
                try
                {
                    RecordStore     recordStore;
                    
                    recordStore =   openStore( SAVE_SLOTS[GameMenuScreen.saveSlot] );
                    
                    if (recordStore != null)
                    {
                        ByteArrayOutputStream   baos    =   null;
                        DataOutputStream        os      =   null;
                        
                        try
                        {
                            baos =  new ByteArrayOutputStream();            
                            os =    new DataOutputStream( baos );
                        
                            writeGame(os);
                
                            recordStore.addRecord
                                ( 
                                    baos.toByteArray(), 
                                    0, 
                                    baos.size() 
                                );
                        }
                        finally
                        {
                            try
                            {
                                recordStore.closeRecordStore();
                                baos.close();
                                os.close();
                            }
                            catch (Exception e) {}
                        }
                    }
                }
                catch (Exception e) {}            
                
            }            
        }

        // The high score store is rewritten only when HighScores.changed is set; otherwise the
        // existing store is left alone.
        if ( HighScores.changed )
        {
            deleteStore( "hiscore" );
                    
            try
            {
                RecordStore     recordStore;
                
                recordStore = openStore( "hiscore" );
                
                if (recordStore != null)
                {
                    ByteArrayOutputStream   baos    =   null;
                    DataOutputStream        os      =   null;
                    
                    try
                    {
                        baos =  new ByteArrayOutputStream();            
                        os =    new DataOutputStream(baos);
                        
                        hiScores.save(os);
            
                        recordStore.addRecord
                            ( 
                                baos.toByteArray(), 
                                0, 
                                baos.size() 
                            );
                    }
                    finally
                    {
                        try
                        {
                            recordStore.closeRecordStore();
                            baos.close();
                            os.close();
                        }
                        catch (Exception e) {}
                    }
                }
            }
            catch (Exception e) {}        
        }
        
        // Replace the options everytime
        
        deleteStore( "frontEnd" );
        
        // The options are written on every call, with no change flag, after "frontEnd" is deleted
        // just above.
        try
        {
            RecordStore     recordStore;
            
            recordStore = openStore("frontEnd");
            
            if( recordStore != null )
            {
                ByteArrayOutputStream   baos    =   null;
                DataOutputStream        os      =   null;
                
                try
                {
                    baos =  new ByteArrayOutputStream();            
                    os =    new DataOutputStream(baos);
                    
                    menuScreen.save(os);
    
                    recordStore.addRecord(baos.toByteArray(), 0, baos.size());
                }
                finally
                {
                    try
                    {
                        recordStore.closeRecordStore();
                        baos.close();
                        os.close();
                    }
                    catch (Exception e)
                    {                        
                    }
                }
            }   
        }
        catch (Exception e) {}
    }
    
    /**
     * Writes only the current slot, with the same delete, recreate and single-record layout as
     * saveEverything, but without the GameSession.isNotBusy check.
     */
    public final static void saveCurrentSlot()
    {
        // There is no -1 guard here, unlike saveEverything, so saveSlot must already be a valid
        // SAVE_SLOTS index.
        deleteStore( SAVE_SLOTS[GameMenuScreen.saveSlot] );
                
        try
        {
            RecordStore     recordStore;
            
            recordStore =   openStore(SAVE_SLOTS[GameMenuScreen.saveSlot]);
            
            if (recordStore != null)
            {
                ByteArrayOutputStream   baos    =   null;
                DataOutputStream        os      =   null;
                
                try
                {
                    baos =  new ByteArrayOutputStream();            
                    os =    new DataOutputStream( baos );
                
                    writeGame(os);
        
                    recordStore.addRecord
                        ( 
                            baos.toByteArray(), 
                            0, 
                            baos.size() 
                        );
                }
                finally
                {
                    try
                    {
                        recordStore.closeRecordStore();
                        baos.close();
                        os.close();
                    }
                    catch (Exception e) {}
                }
            }
        }
        catch (Exception e) {}
    }
    
    /**
     * Writes the same locale, option and high score blobs as saveEverything, in that order, but
     * never writes a game slot.
     */
    public final static void saveOnExit()
    {  
        deleteStore( "locale" );

        try    
        {
            RecordStore     recordStore;
            
            recordStore = openStore("locale");
            
            if (recordStore != null)
            {
                ByteArrayOutputStream   baos    =   null;
                DataOutputStream        os      =   null;
                
                try
                {
                    baos =  new ByteArrayOutputStream();            
                    os =    new DataOutputStream( baos );
                
                    Strings.writeLocale(os);
                
                    recordStore.addRecord
                        ( 
                            baos.toByteArray(), 
                            0, 
                            baos.size() 
                        );
                }
                finally
                {
                    try
                    {
                        recordStore.closeRecordStore();
                        baos.close();
                        os.close();
                    }
                    catch (Exception e) {}
                }
            }
        }
        catch (Exception e) {}
            
        // Replace the options everytime
        
        deleteStore( "frontEnd" );
        
        try
        {
            RecordStore     recordStore;
            
            recordStore = openStore("frontEnd");
            
            if( recordStore != null )
            {
                ByteArrayOutputStream   baos    =   null;
                DataOutputStream        os      =   null;
                
                try
                {
                    baos =  new ByteArrayOutputStream();            
                    os =    new DataOutputStream(baos);
                    
                    menuScreen.save(os);
    
                    recordStore.addRecord(baos.toByteArray(), 0, baos.size());
                }
                finally
                {
                    try
                    {
                        recordStore.closeRecordStore();
                        baos.close();
                        os.close();
                    }
                    catch (Exception e)
                    {                        
                    }
                }
            }   
        }
        catch (Exception e) {}
            
        if ( HighScores.changed )
        {
            deleteStore( "hiscore" );
                    
            try
            {
                RecordStore     recordStore;
                
                recordStore = openStore( "hiscore" );
                
                if (recordStore != null)
                {
                    ByteArrayOutputStream   baos    =   null;
                    DataOutputStream        os      =   null;
                    
                    try
                    {
                        baos =  new ByteArrayOutputStream();            
                        os =    new DataOutputStream(baos);
                        
                        hiScores.save(os);
            
                        recordStore.addRecord
                            ( 
                                baos.toByteArray(), 
                                0, 
                                baos.size() 
                            );
                    }
                    finally
                    {
                        try
                        {
                            recordStore.closeRecordStore();
                            baos.close();
                            os.close();
                        }
                        catch (Exception e) {}
                    }
                }
            }
            catch (Exception e) {}        
        }       
    }

    /**
     * Creates the store when it is absent. A RecordStoreException becomes null, so callers test
     * for null; other runtime exceptions still propagate.
     */
    public final static synchronized RecordStore openStore(String storeName)
    {
        try
        {
            return RecordStore.openRecordStore(storeName, true);
        }
        catch (RecordStoreException e)
        {
            return null;   
        }
    }

    /**
     * Closes a store that a failed read or write left open; a null or already closed store is
     * passed over.
     */
    private static void closeStore(RecordStore recordStore)
    {
        try
        {
            recordStore.closeRecordStore();
        }
        catch (Exception e)
        {
            // No work to do.
        }
    }

    /**
     * A missing store and any other RecordStoreException are both ignored, so callers carry on
     * whether or not the delete happened.
     */
    public final static synchronized void deleteStore(String storeName)
    {
        try
        {
            RecordStore.deleteRecordStore(storeName);
        }
        catch (RecordStoreNotFoundException e)
        {
            // No work to do.
        }
        catch (RecordStoreException e)
        {
            // No work to do.
        }
    }

    /**
     * Unlike openStore, this opens with create set to false, so checking never creates the store;
     * an absent store throws and returns false.
     */
    public final static synchronized boolean storeExists(String storeName)
    {   
        RecordStore     recordStore =   null;
        
        try
        {
            recordStore = RecordStore.openRecordStore( storeName, false );
        
            if (recordStore == null)
            {
                return false;
            }
         
            recordStore.closeRecordStore();
            
            return true;
        }
        catch (Exception e)
        {
            // No work to do.
        }
        
        return false;
    }
}
