package DaVinci;

import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * This class represents a main MIDlet class.
 */
public class MainMIDlet extends MIDlet {

    /** Displays GameCanvas and starts game/rendering thread */
    private GameCanvas gameScreen;
    private Thread    gameThread;

    public final void startMainApp() throws MIDletStateChangeException {
    }

    public final void pauseMainApp() {
        gameScreen.pause();
    }

    static Hashtable configHashTable;
    static boolean isStartInstanceRunning = false;

    public final void destroyMainApp(boolean unconditional) throws MIDletStateChangeException {
        // The display is cleared before settings are saved and the closing ad is built.
        Display.getDisplay(this).setCurrent(null);
        // Settings are written here, before the closing ad, so they are saved even if the app ends
        // during the ad.
        GameStorage.syncSettings(true);  //sync settings
        configHashTable = new Hashtable();
        configHashTable.put( "appId" , "YOUR_APP_ID");
        configHashTable.put( "cancelLabel" , "Quit" );
        configHashTable.put( "viewMandatoryMessage", "Connection Unavailable. To play the game please connect to Internet." );
        configHashTable.put( "fetchDataMessage", "Loading" );
        configHashTable.put( "adTitle", "Special Offer" );
        configHashTable.put( "viewMandatory", "true" );
        configHashTable.put( "skipLabel" , "Cancel" );

        VservManager vservEndAds  = new VservManager(this, configHashTable );
        vservEndAds.showAtEnd();
    }

    final void quitApp() {
        try {
            destroyApp(true);
        } catch (MIDletStateChangeException e) { }
    }

    /*
     * MIDlet pause action
     */
    public final void pauseApp() {
        // Before the ad flow starts the main app, gameScreen is still null, so pausing then would
        // throw a NullPointerException.
        if (!VservManager.startMainApp) return;
        pauseMainApp();
    }

    /*
     * MIDlet destroy
     */
    public final void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        destroyMainApp(unconditional);
    }

    /*
     * Read app info (if available) and auto-set language index 
     */
    public void constructorMainApp(){

        //First read metadata from MIDlet
        try{
            GameStorage.version      = getAppProperty("MIDlet-Version");

            //Read default language from jad file
            if(getAppProperty("default-lang")!=null)
                GameStorage.defaultLang = Integer.parseInt(getAppProperty("default-lang"));

            // A negative language index is clamped to 0. A value that fails to parse keeps the
            // previous defaultLang, because the exception is caught.
            if(GameStorage.defaultLang < 0){
                GameStorage.defaultLang = 0;
            }
        }catch(Exception err){    }


        //Then init settings
        GameStorage.syncSettings(false);


        //Then create game canvas and start its thread
        gameScreen = new GameCanvas( this );
        // The canvas is made current before its thread starts, so the first frame has a visible
        // target.
        Display.getDisplay(this).setCurrent( gameScreen );
        gameThread = new Thread( gameScreen );
        gameThread.start();
    }

    /* ADD ADS FROM V-SERV STARTS HERE*/

    /**
     * Called when MIDlet is started.
     * Checks whether the MIDlet have been paused.
     * Makes transition to appropriate screens.
     */
    protected void startApp() throws MIDletStateChangeException {
        // Once VservManager.startMainApp is set, a later startApp is a resume. The ad setup below
        // must not run again.
        if (VservManager.startMainApp){
            //This looks like MIDlet is resumed from pause.
            //Start main MIDlet right now
            startMainApp();
            return;
        }
        // Guards against a second startApp call while the opening ad flow is still running, which
        // would create another VservManager.
        if(isStartInstanceRunning){
            return;
        }

        isStartInstanceRunning = true;
        //Pass the configuration parameters
        configHashTable = new Hashtable();

        configHashTable.put( "cancelLabel" , "Quit" );
        configHashTable.put( "viewMandatoryMessage", "Connection Unavailable. To play the game please connect to Internet." );
        configHashTable.put( "fetchDataMessage", "Loading" );
        configHashTable.put( "adTitle", "Special Offer" );

        configHashTable.put( "appId" , "YOUR_APP_ID");
        configHashTable.put( "viewMandatory", "true" );
        configHashTable.put( "skipLabel" , "Cancel" );

        VservManager vs  = new VservManager(this, configHashTable );
        vs.showAtStart();
    }
    /* / ADD ADS FROM V-SERV ENDS HERE*/
}
