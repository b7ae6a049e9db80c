/*
 * Holds the game's settings as static fields, saved to and loaded from one record store. It also
 * reads resources through a single shared DataInputStream, paces the frame loop and hands out
 * random numbers. openResource must come before readBytes, readStrings or readInts, which read in
 * file order and return null on any failure; closeReader ends the sequence. syncSettings(false)
 * loads the settings at startup and syncSettings(true) writes them back.
 */
package DaVinci;

import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.rms.RecordStore;

final class GameStorage {

	/**
	 * BaseCanvas3D sets the MIDI level to this times 33, so 3 gives 99, and plays no music at 0.
	 */
	static byte musicVolume = 0;
    static byte language = -1;
    static byte completedLevels = -1;
    static byte savedLevel=0;
    static boolean soundEnabled = false;
	static int defaultLang = 0;
	static String version = "1.0.0";

    /**
     * End time of the previous frame, used for frameDelta; frameStartTime is set by a call with
     * startTime 0.
     */
    private long lastFrameTime;
    private long frameStartTime;
    long frameDelta;

    private DataInputStream reader;
    private Random random=new Random(System.currentTimeMillis());



    /**
     * Gets current time in milliseconds
     */
    final long now(){
    	return System.currentTimeMillis();
    }


    /**
     * Target 10FPS (100ms)
     */
    final void throttleFrame( long startTime ) {

        long nowTime=System.currentTimeMillis();

        // A startTime of 0 only marks the start of a frame and never sleeps; any other value ends
        // the frame.
        if( startTime == 0 ) {
            frameStartTime = nowTime;
            return;
        }

        // Time since the previous frame ended, raised to at least 100; for example 40ms is
        // reported as 100.
        frameDelta=nowTime-lastFrameTime;

        // report at least 100ms per frame
        if( frameDelta < 100 )
            frameDelta = 100;

        lastFrameTime=nowTime;

        // If the frame began 70ms ago, delta is 30 and the thread sleeps 30ms; after 130ms delta
        // is -30 and it sleeps 5ms.
        long delta = 100 - (nowTime - frameStartTime);

        // sleep for the rest of the 100ms frame, or 5ms if the frame took longer
        try {
            Thread.yield();
            Thread.sleep( (delta > 0) ? delta : 5 );
        } catch(Exception err) { }

    }


    /**
     * Save/read game recordstore
     * @param saving
     */
    static final void syncSettings( boolean saving ) {
        RecordStore rs = null;

        if(saving) {
			try {
				// Record layout is musicVolume, sound flag, language, completedLevels and savedLevel in
				// bytes 0 to 4. Bytes 5 to 7 stay 0.
				byte[] data = new byte[8];
				data[0] = musicVolume;
				data[1] =(byte)(soundEnabled?1:0);
				data[2] =language;
				data[3] =completedLevels;
				data[4] =savedLevel;
				rs=RecordStore.openRecordStore("davinci1",true);
				// Overwrites record 1, which the load path adds when the store has no records.
				rs.setRecord(1,data,0,data.length);
				rs.closeRecordStore();
			} catch(Exception ex) {  }
        }else{
			byte[] data;

			try {rs=RecordStore.openRecordStore("davinci1",true);} catch(Exception ex) {}
			// A missing record makes getRecord throw, so these defaults, matching the static
			// initial values, are stored and then loaded.
			try {data=rs.getRecord(1);} catch(Exception ex) {
				data=new byte[8];
				data[0]=0;
				data[1]=0;
				data[2]=-1;
				data[3]=-1;
				data[4]=0;
				try
				{
				rs.addRecord(data,0,data.length);
				}
				catch(Exception ex1) { }
			}
			try { rs.closeRecordStore(); }catch(Exception ex) { }


			try
			{
			musicVolume=data[0];
			soundEnabled=data[1]==1;
                        language=data[2];
                        completedLevels=data[3];
                        savedLevel=data[4];


			}catch(Exception ex) { } //in case record is corrupted
        }
    }


	/**
     * Closes text data reader
     */
    final void closeReader() {
        try {
            if( reader != null ){
                reader.close();
                reader = null;
            }
        } catch(Exception ex) { }
    }

    /**
     * Opens text data reader for specified resource
     */
    final void openResource( String fileName ) {

        try {
            if(reader != null)
                reader.close();

            if(fileName != null)
                reader = new DataInputStream( getClass().getResourceAsStream( fileName ));

        } catch(Exception ex) { }
    }

    /**
     * Reads byte data (size stored as int)
     */
    final byte[] readBytes(){
        byte[] data;
        try
        {
            // Layout is an int length followed by that many bytes.
            data =new byte[reader.readInt()];
            reader.readFully(data);
        }
        catch(Exception ex)
        {
            return null;
        }

        return data;
    }

    /**
     * Reads strings
     */
    final String[] readStrings(){
        String[] strs;
        int size;
        try
        {
            // Layout is an unsigned 16-bit count followed by that many UTF strings; any read error
            // discards the whole array.
            strs=new String[(size=reader.readUnsignedShort())];
            for(int x=0;x<size;x++) strs[x]=reader.readUTF();
        }
        catch(Exception ex)
        {
            return null;
        }

        return strs;
    }

    /**
     * Reads ints
     */
    final int[] readInts(){
        int[] nums;
        int size;
        try
        {
            nums=new int[(size=reader.readUnsignedShort())];
            for(int x=0;x<size;x++) nums[x]=reader.readInt();
        }
        catch(Exception ex)
        {
            return null;
        }

        return nums;
    }

    /**
     * Random gen
     */
    public final int randomInt(int from){
        // The sign of from is ignored, so -6 and 6 give the same range; a from of 0 throws
        // ArithmeticException.
        return (Math.abs(random.nextInt())%Math.abs(from));
	}
}
