/*
 * Stand-in for the ad SDK that MainMIDlet hands its start and end to. Ad services are not
 * rebuilt: it shows no ad and goes straight on with the game.
 */
package DaVinci;

import java.util.Hashtable;

import javax.microedition.midlet.MIDletStateChangeException;

public class VservManager {

    /** False until the game is started; a later startApp is then a resume. */
    static boolean startMainApp = false;

    private final MainMIDlet midlet;

    public VservManager(javax.microedition.midlet.MIDlet midlet, Hashtable config) {
        this.midlet = (MainMIDlet) midlet;
    }

    /** Starts the game: settings load, the GameCanvas is shown and its thread starts. */
    public void showAtStart() throws MIDletStateChangeException {
        startMainApp = true;
        midlet.constructorMainApp();
        midlet.startMainApp();
    }

    /** Ends the MIDlet; destroyMainApp has saved the settings already. */
    public void showAtEnd() {
        midlet.notifyDestroyed();
    }
}
