package DaVinci;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.World;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * 2D & 3D version
 */
abstract class BaseCanvas3D extends Canvas{

    /** Resource reader and frame timer */
    GameStorage dataReader=new GameStorage();

    /** Real screen dimensions */
    int canvasWidth,canvasHeight;

    BaseCanvas3D() {
        setFullScreenMode(true);
    }

    /*
     * Called by MIDP whenever it is time to update the screen.  Pass on to paintContent.
     */
    public final void paint(Graphics g) {
        // Any exception thrown while painting is swallowed, so one bad frame does not end the
        // paint cycle.
        try {
            canvasWidth =getWidth();
            canvasHeight=getHeight();
            paintContent(g);
        }
        catch (Exception ex) {}
    }

    //Keeps dimensions in sync when the screen size changes
    protected final void sizeChanged(int w, int h) {
        // Kept in step with the screen so that full-width labels use the current width.
        canvasWidth=w;
        canvasHeight=h;
    }

    /*
     * Draw the contents of the Canvas.  This must be implemented by the subclass.
     */
    abstract void paintContent(Graphics g);


/*****   M I D I   S O U N D  *****/
	/** MIDI Sound player */
	private Player player=null;

	/** MIDI sound volume control */
	static VolumeControl vc=null;

	/**   Plays midi in a continuous loop
	*
	* @param data MIDI data, or null to only stop the current player
	*/
	public final boolean playMidi(byte[] data){
		try {
			// The old player is always released first. Passing null therefore just stops the
			// music.
			if (player != null) {
				player.stop();
				player.deallocate();
				player.close();
				player = null;
				}

			// A musicVolume of 0 means music is off, so no player is created.
			if(data==null||GameStorage.musicVolume==0) return false;

			player = Manager.createPlayer(new ByteArrayInputStream(data), "audio/midi");
			player.realize();
			player.prefetch();

			vc = (VolumeControl)player.getControl("VolumeControl");
			// For example, volume 3 gives level 99 on the 0 to 100 scale.
			vc.setLevel(GameStorage.musicVolume*33);
			// A loop count of -1 repeats the MIDI without end.
			player.setLoopCount(-1);
			player.start();
				return true;
			}
			catch (MediaException me) {
			System.out.println("MediaException: " + me);
			}catch (Exception ee) {
			System.out.println("ERROR PlaySound: " + ee);
			}
		return false;
	}
/*****   M i d i   s o u n d   -   e n d *****/

     private Image spriteSheet, spriteSheetAlt;


     /** Spritesheet font */
    private String[] glyphRows;
    private int[] fontData;
    private short[][] glyphTable;
    public int lineHeight;
    public short[] lineOffsets = new short[200];
    public int lineCount=0;
     public final void loadFont(){

        byte[] data;

        //Load multiple images (1 in this case + alt)
        data=dataReader.readBytes(); //#0
        // The read order must match the resource file: main sheet, alternative sheet, font
        // strings, then font ints.
        spriteSheet=Image.createImage( data, 0, data.length );
        
        data=dataReader.readBytes(); //alt
        spriteSheetAlt=Image.createImage( data, 0, data.length );

        //Load all text
        glyphRows=dataReader.readStrings();

        //Load ints
        fontData=dataReader.readInts();
        
        lineHeight=buildGlyphTable(glyphRows);
     }

     /**   Builds the glyph table (source x, source y and width of each character
     *     in the sprite sheet) from the font strings and font data.
     *     Returns the line height.
     */
    final int buildGlyphTable(String[] rows){

        // fontData[1] is the number of glyph rows. fontData[2] is the y of the first row and
        // fontData[3] the row height. From index 4 on, the right edge x of each glyph follows in
        // string order.
        int rowY=fontData[2];
        int edgeIndex=4;
        int lastEdge=-1;
        byte[] glyphs;

        glyphTable=new short[256][3];

        for(int x=0;x<fontData[1];x++){

            glyphs=rows[x].getBytes();

            for(int z=0;z<glyphs.length;z++){
                // For example, right edges 4 and 9 in one row give glyph one x 0 and width 5, and
                // glyph two x 5 and width 5.
                glyphTable[glyphs[z]&0xFF][0]=(short)(lastEdge+1);
                glyphTable[glyphs[z]&0xFF][1]=(short)rowY;
                glyphTable[glyphs[z]&0xFF][2]=(short)(fontData[edgeIndex]-lastEdge);
                lastEdge=fontData[edgeIndex++];
            }

            //Next row of glyphs in the sprite sheet
            rowY+=fontData[3]+1;
            // Each row starts again at x 0, because the previous edge is reset to -1.
            lastEdge=-1;
        }
        
        // Line height is the row height plus a 1 pixel gap.
        return (fontData[3]+1);
    }


    /**       Returns the width in pixels of the text between st and en.
     *     Returns 0 for null text.
     */
    public final int measureText(String text, int st,int en){

    	int size=0;
     	if(text==null)return 0;
     	if(st<0)st=0;
     	// An en of -1, or one past the end of the text, means the whole rest of the text.
     	if(en>=0&&en<=text.length());else en=text.length();
     	// Every character must have a code below 256 to index the glyph table.
     	for(int x=st;x<en;x++) size+=glyphTable[text.charAt(x)][2];

        return size;
    }


    /**    Draws the text between st and en with the sprite font.
     *     selected draws with the alternative sprite sheet,
     *     centre centres the text horizontally on px.
     *     Returns the width of the drawn text.
     */
    public final int drawText(String text,int st,int en,boolean selected,boolean centre,int px,int py,Graphics gc){

        int offsetX;
        int size=0;

        if(text==null)return 0;
     	if(st<0)st=0;
     	if(en>=0&&en<=text.length());else en=text.length();

        //Calculate result text length
        size=measureText(text, st, en);

        // With centring, a text 40 pixels wide starts 20 pixels left of px.
        px-=(centre?size>>1:0);
        offsetX=0;

        //Backup clipping
        int sxC=gc.getClipX();
        int syC=gc.getClipY();
        int wC=gc.getClipWidth();
        int hC=gc.getClipHeight();

        for(int x=st;x<en;x++){
            int v=text.charAt(x);
            // The clip limits drawing to one glyph cell. The whole sheet is then drawn offset so
            // that only that glyph shows.
            gc.setClip(px+offsetX,py+1,glyphTable[v][2],lineHeight);
            gc.drawImage( selected ? spriteSheetAlt : spriteSheet,px+offsetX-glyphTable[v][0], py+1-glyphTable[v][1], 0 );
            offsetX+=glyphTable[v][2];
        }

        //Restore clipping
        gc.setClip(sxC,syC,wC,hC);

        return size;
    }


    public final int drawLabel(String text,int flagSum,int px,int py,int bgcolor,int frcolor,Graphics gc){

    	int size=0;
    	int frame=0;

        if(text==null)return 0;
    	// The frame margin is 3 with a background colour, or 2 with only a border colour. A
    	// negative colour means none.
    	if(bgcolor>=0)frame=3;else
    	if(frcolor>=0)frame=2;

    	size=measureText(text,-1,-1);
    	// Flag 16 places the label above py. Flag 2 right-aligns it at px, and flag 1 shifts it
    	// right by the margin. Flag 4 draws a full-width bar with centred text. Flag 32 selects
    	// the alternative sheet.
    	if((flagSum&16)!=0)py-=lineHeight+frame;
    	if((flagSum&2)!=0)px-=size+frame;
    	if((flagSum&1)!=0)px+=frame;
    	if(bgcolor>=0){
            gc.setColor(bgcolor);
            if((flagSum&4)!=0)gc.fillRect(0,py-3,canvasWidth,lineHeight+6);
            else              gc.fillRect(px-3,py-3,size+6,lineHeight+6);
            }


    	if(frcolor>=0){
            gc.setColor(frcolor);
            if((flagSum&4)!=0)gc.drawRect(-1,py-2,canvasWidth+1,(lineHeight+4)-1);//render with full width
            else              gc.drawRect(px-2,py-2,(size+4)-1,(lineHeight+4)-1);
            }

    	drawText(text,-1,-1,(flagSum&32)!=0,(flagSum&4)!=0,px,py,gc);

    	return size;
    }


    //Splits text into lines no wider than width; stores start/end offsets in lineOffsets
public final int wrapText(String text,int width){

        int lineWidth=0;
        int pos=0;
        boolean flag=false;
        char k;

        // lineOffsets holds start and end pairs. Its 200 entries allow at most 100 lines, which is
        // why the loop stops at 100.
        for(int x=0;x<200;x++) lineOffsets[x]=-1;

        lineCount=0;
        lineOffsets[(lineCount*2)+0]=0;

        while(pos<text.length()){
              switch(k=text.charAt(pos)){
              case '|':
              case '\n':flag=true;break;//mark changeline flag
              // When the line gets too wide, the scan backs up to the last separator on this line
              // and breaks the line there.
              default:if((lineWidth+=glyphTable[text.charAt(pos)][2])>width) {
                    
                    int r;
                    for(r=pos;r>=lineOffsets[lineCount*2];r--){
                      k=text.charAt(r);
                      if(k==' '||k=='\n'||k=='.'||k=='\t'||k==','||k==':'||k==';') break;
                    }
                    // A word wider than the line has no separator on it, so it breaks before the
                    // glyph that does not fit.
                    if(r<lineOffsets[lineCount*2]) k=text.charAt(r=Math.max(pos-1,lineOffsets[lineCount*2]));
                    
                    pos=r;
                    flag=true;
                
                }
              }

              if(flag){
                // The end offset excludes a trailing space, tab or line break, but keeps
                // punctuation such as '.' or ','.
                lineOffsets[(lineCount*2)+1]=(k==' '||k=='\n'||k=='|'||k=='\t')?(short)pos:(short)(pos+1);
                lineCount++;
                if(lineCount>=100)return lineCount;
                // The next line begins just after the break character.
                lineOffsets[(lineCount*2)+0]=(short)(pos+1);
                lineWidth=0;
                flag=false;
              }

              pos++;
        }

        //Close the last line
        lineOffsets[(lineCount*2)+1]=(short)pos;
        lineCount++;
        return lineCount;
    }

                //draws one line produced by wrapText
    public final int drawWrappedLine(String data,int line,int flagSum,int px,int py,Graphics gc){

        if(data==null)return 0;

    	// Uses the offsets from the most recent wrapText call, so line must be below the lineCount
    	// it returned.
    	return drawText(
    			data,
                lineOffsets[(line*2)+0], lineOffsets[(line*2)+1],
    			(flagSum&32)!=0,
    			(flagSum&4)!=0, px,py,gc );
    }


    final void drawCaretUp(int x,int y,int w,int h,int lineColor,int fillColor,Graphics gc){
        int yB;
        yB=y+(h>>1);

        // A lineColor of 0 draws nothing.
        if(lineColor==0) return;
        gc.setColor(fillColor);
        gc.fillRect(x-(w/2)-1,yB-(h/2)-1,w+3,h+3);
        gc.setColor(lineColor);
        gc.drawLine(x,yB-(h/2),x+w/2,yB+(h/2));
        gc.drawLine(x,yB-(h/2),x-w/2,yB+(h/2));
    }

    final void drawCaretDown(int x,int y,int w,int h,int lineColor,int fillColor,Graphics gc){
        int yB;
        yB=y+(h>>1);
        if(lineColor==0) return;
        gc.setColor(fillColor);
        gc.fillRect(x-(w/2)-1,yB-(h/2)-1,w+3,h+3);
        gc.setColor(lineColor);
        gc.drawLine(x+w/2,yB-(h/2),x,yB+(h/2));
        gc.drawLine(x-w/2,yB-(h/2),x,yB+(h/2));
    }


    /*******     J S R  -  2 D  -  3 D     *******/
    private Graphics3D g3d;
    private Background bg = new Background();
    private Image2D bgImage;
    private Object3D[] worldColl;
    private World worldM3d;

     /** Collection of Mesh objects */
    private Mesh[] modelArray;
     /** Number of bound meshes */
    private int modelCount = 0;

    /** Collection of Group objects */
    private Group[] groupArray;

    /** Collection of Camera objects */
    private Camera[] camArray;
     /** Number of bound cameras (next camera/group slot) */
    private int camCount = 0;

     /** Active camera object */
    private Camera activeCamera;
    /** Camera pivot group */
    private Group camPivot;

     public final void init3D(int widthScrn) {
        g3d = Graphics3D.getInstance();
    }

     /*
     * Releases resource handles to objects.
     */
    final boolean releaseResources() {
        
        worldColl = null;
        worldM3d = null;
        activeCamera = null;
        camPivot = null;
        modelArray = null;
        modelCount = 0;

        camArray = null;
        groupArray = null;

        bgImage=null;

        System.gc();

        return true;
    }


    /**
     * Loads and init'ses imported scene.
     * Input parameters: source scene file name without extension '.m3g'
     */
    final boolean loadScene(String m3gFileName) {

            // Only the first World found in the file is used for rendering.
            worldColl=null;

            try{
            		worldColl=Loader.load("/"+m3gFileName+".m3g");} catch(IOException ee){System.out.println("excp "+ee);}

            for(int x=0;x<worldColl.length;x++){
                    if(worldColl[x] instanceof World){
                        worldM3d=(World)worldColl[x];
                        break;
                    }
            }


            // Meshes, groups and cameras each have room for 20 bindings.
            modelArray = new Mesh[20]; //20 modelArray entries
            modelCount = 0; //0 active models

            camArray = new Camera[20];
            groupArray = new Group[20];
            camCount = 0;

        return true;
    }



    /**
     *
     *     Bind Camera, Pivot group for animations
     *
     */
    public final int bindCameras( int cameraId, int pivotId ) {

        camPivot = null;
        // A camera id that is not found falls back to the world's active camera.
        camPivot=(Group)worldM3d.find(pivotId);
        activeCamera = null;
        if( (activeCamera = (Camera)worldM3d.find(cameraId)) == null ) {
        	activeCamera = worldM3d.getActiveCamera();
        }

        return cameraId;
    }

     /**
     *     Binds a mesh, a camera and a group by user ID
     */
    public final int bindMeshes( int unused, int meshId, int cameraId, int groupId ) {

        int indexof=-1;

        modelArray[modelCount] = null;

       if( (modelArray[modelCount] = (Mesh)worldM3d.find(meshId)) != null ) {
            indexof=modelCount;
            modelCount++;
        }

        // The group shares the camera slot. If no camera is found, the next call overwrites the
        // same group slot.
        groupArray[camCount] = null;
        if( (groupArray[camCount] = (Group)worldM3d.find(groupId)) != null ) {
            indexof=camCount;
        }

        camArray[camCount] = null;
        if( (camArray[camCount] = (Camera)worldM3d.find(cameraId)) != null ) {
            indexof=camCount;
            camCount++;
        }

        // Returns the camera slot if a camera was bound, else the group slot, else the mesh slot,
        // else -1.
        return indexof;
    }



    /**
     *
     * Updates model/camera position/rotation/scale
     * @param n model index
     * @param spin spin degrees
     * @param inc incline degrees
     * @param dist scale (30 = 1.0)
     * @param visible model display flag
     */
     public final void updateMeshTransform( int n, int spin, int inc, int dist, boolean visible ) {
        try{
            Transform trans = new Transform();
            // A dist of 30 is scale 1.0. For example, 45 gives 1.5.
            trans.postScale( dist / 30.0f, dist / 30.0f, dist / 30.0f );
            trans.postRotate( spin, 0, 1f, 0 );
            trans.postRotate( -inc, 1f, 0, 0 );

         // Mesh index n is also used to select the group, so meshes and groups must be bound in
         // the same order.
         if( modelArray[n] != null ) {
            modelArray[n].setRenderingEnable(visible);
            if( groupArray[n] != null )
                groupArray[n].setTransform(trans);
            if( camPivot != null )
                camPivot.setTransform(trans);            
         }
        }catch(Exception err){}
    }



    /**
     *
     * Animates the world to the given time (0 for negative values).
     *
     * Input parameters: Time in milliseconds.
     */
     public final void animateScene(int time) {
        try{

        if(worldM3d != null){
            if(time>=0) worldM3d.animate(time);
            else
            worldM3d.animate(0);
        }
        }catch(Exception err){}

    }


    /**
     * SetsBackgroundImage for the Background object
     */
    public final void setBackgroundImage(Image img) {
        bgImage = new Image2D(Image2D.RGB, img );
        bg.setImage(bgImage);
        if( worldM3d != null ) {
            worldM3d.setBackground(bg);
        }
    }




    /**   Animates, updates the meshes, selects the camera and renders the world.
     */
    public final void renderScene(Graphics g, int yaw, int pitch, int zoom, int visibleMask, int cameraSlot, int time) {

        animateScene(time);

        // Bit r of visibleMask shows mesh r. For example, 5 shows meshes 0 and 2.
        for(int r=0; r<modelCount; r++) updateMeshTransform( r, yaw, pitch, zoom, (visibleMask&1<<r)!=0 );

        // A negative cameraSlot selects the camera found by bindCameras. Otherwise it is a slot filled
        // by bindMeshes.
        if(cameraSlot<0) worldM3d.setActiveCamera(activeCamera);
        else worldM3d.setActiveCamera(camArray[cameraSlot]); 

        g3d.bindTarget(g,true,Graphics3D.DITHER|Graphics3D.TRUE_COLOR);
        try
        {
            g3d.clear(bg);
            if(worldM3d != null)
                g3d.render(worldM3d);
        }
        catch(Exception err)
        { System.out.println("render err "+err); }
        finally
        {
         // The target is released even after a render error. Otherwise Graphics3D would stay bound
         // to this Graphics.
         g3d.releaseTarget();
        }
    }

}
