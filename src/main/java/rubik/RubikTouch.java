/*
 * Turns presses and drags into either camera moves or layer turns. click casts a ray from the
 * camera through the pressed pixel, using the transform in buf, and records which visible face
 * plane it hits and where. drag moves the camera when no face was hit. Otherwise, once the finger
 * has moved far enough, drag casts a second ray into the same plane and hands the difference to
 * rotateFace. action allows one turn per press, and unclick stamps the release time so that a
 * press within 200 ms of it is ignored.
 */
package rubik;

public class RubikTouch {
    private int whichFace ;   // touched face 0-5, -1 for none
    private float startX;    // x of the touch point on currently touched face
    private float startY;    // y of the touch point on currently touched face
    private float startZ;    // z of the touch point on currently touched face
    private int screenStartX;    // x of the mouse click position on screen
    private int screenStartY;    // y of the mouse click position on screen
    private RubikWorld world ;
    /**
     * tan of 20 degrees. With the screen plane at distance height/2, a point on the top or bottom
     * edge gives b/|c| = TAN, so the rays span 20 degrees above and below the view axis.
     */
    private static double TAN = Math.tan(Math.PI/9.0);
    private int width;
    private int height;
    private int minlenFace;
    private int minlenWhole;

    private float camX;   // Camera position x
    private float camY;   // Camera position y
    private float camZ;   // Camera position z
    private float poiX;   // Finger position x
    private float poiY;   // Finger position y
    private float poiZ;   // Finger position z
    
    private int size;

    private boolean action =false ;
    private long time = 0L;
    


    public RubikTouch( RubikWorld  w) {
        world = w;
        screenStartY=0;
        screenStartX=0;
        whichFace = RubikCube.NONE ;
        width = world.getWidth();
        height = world.getHeight();
        // Travel needed before a face drag turns a layer is a sixth of the shorter side, 40 pixels
        // on 240x320; a whole-cube fly needs two fifths of the width, 96 pixels at width 240.
        minlenFace = (width<height)? width/6 : height/6;
        minlenWhole = 2*width/5;
    }


    /**
     * Reads buf as a row-major 3x4 transform: entries 3, 7 and 11 are the camera position, and the
     * rotation part maps the camera-space point (a, b, c) into world space. At the screen centre a
     * = b = 0, so the finger point lies height/2 straight ahead along the camera's -z axis.
     */
    private void fillPositions(int x,int y, float[] buf) {       // the camera and finger position will be calculated
        float a =  (float)((x - width/2)*TAN);
        float b =  (float)((height/2 - y)*TAN );
        float c =  -height/2;

        camX = buf[3];
        camY = buf[7];
        camZ = buf[11];

        poiX = a * buf[0] + b * buf[1] + c * buf[2] + buf[3];
        poiY = a * buf[4] + b * buf[5] + c * buf[6] + buf[7];
        poiZ = a * buf[8] + b * buf[9] + c * buf[10] + buf[11];
    }


    /**
     * For each face, the two components given to retDirection are that face's in-plane axes.
     * Vertical results (1, 6) turn about one of those axes and horizontal ones (2, 5) about the
     * other, and rotA sets the sign for each face and direction.
     */
    private void rotateFace(float dx,float dy,float dz) {
        int dir = 0;
        int rotV = RubikCube.VECTX;
        int rotA = 1;
        int rotRC = 1;


        switch (whichFace){
        case RubikCube.FRONT:
             dir = retDirection(dx,dy) ;
             rotV = (dir==1||dir==6)?RubikCube.VECTX:RubikCube.VECTY ;
             rotA = (dir==1||dir==2)?-1:1 ;
             // The layer comes from the start coordinate along the rotation axis, with the cube
             // spanning -size to size. For size 3, -3 gives 1, 0 gives 2, and 2.5 gives 3.75,
             // truncated to 3. Only exactly size gives size + 1, which is clamped below.
             rotRC = (int)((((rotV==RubikCube.VECTX)?startX:startY)+size + 2.0f)/2.0f) ; 

            break ;
        case RubikCube.BACK:
             dir = retDirection(-dx,dy) ;
             rotV = (dir==1||dir==6)?RubikCube.VECTX:RubikCube.VECTY ;
             rotA = (dir==1||dir==5)?1:-1 ;
             rotRC = (int)((((rotV==RubikCube.VECTX)?startX:startY)+size + 2.0f)/2.0f) ; 

            break ;
        case RubikCube.LEFT:
             dir = retDirection(dz,dy) ;
             rotV = (dir==1||dir==6)?RubikCube.VECTZ:RubikCube.VECTY ;
             rotA = (dir==1||dir==2)?-1:1 ;
             rotRC = (int)((((rotV==RubikCube.VECTZ)?startZ:startY)+size + 2.0f)/2.0f) ;
            break ;
        case RubikCube.RIGHT:
             dir = retDirection(-dz,dy) ;
             rotV = (dir==1||dir==6)?RubikCube.VECTZ:RubikCube.VECTY ;
             rotA = (dir==1||dir==5)?1:-1 ;
             rotRC = (int)((((rotV==RubikCube.VECTZ)?startZ:startY)+size + 2.0f)/2.0f) ;
            break ;
        case RubikCube.TOP:
             dir = retDirection(dx,-dz) ;
             rotV = (dir==1||dir==6)?RubikCube.VECTX:RubikCube.VECTZ ;
             rotA = (dir==1||dir==5)?-1:1 ;
             rotRC = (int)((((rotV==RubikCube.VECTX)?startX:startZ)+size + 2.0f)/2.0f) ;
            break ;
        case RubikCube.BOTTOM:
             dir = retDirection(dx,dz) ;
             rotV = (dir==1||dir==6)?RubikCube.VECTX:RubikCube.VECTZ ;
             rotA = (dir==1||dir==2)?-1:1 ;
             rotRC = (int)((((rotV==RubikCube.VECTX)?startX:startZ)+size + 2.0f)/2.0f) ;
            break ;
        }

        if( rotRC==size+1 ) rotRC=size;

	world.getCube().scheduleRotation(rotV , rotA , rotRC, 20);

	RubikWorld.setRepaint (true);

    }



    /**
     * Splits the plane along its diagonals: 1 when b exceeds |a|, 5 when a exceeds |b|. Example:
     * (3, 1) fails b > a and has 3 > -1, so it gives 5; a point on a diagonal goes to the later
     * branch.
     */
    private int retDirection(float a, float b){      // 1 means up, 2-left, 5-right, 6-down
       if( b>a ) return ((a > -b)?1:2) ;
       else      return ((a > -b)?5:6) ;
    }



    public void click(int x,int y,float[] buf){

	// The press is dropped before anything is reset, so action and the previous face stay as they
	// were.
	if( (System.currentTimeMillis()-time)<200L ) return;
	
        int state = world.getState();

        fillPositions(x,y,buf) ;


        whichFace = RubikCube.NONE;
        action = true;

        startZ = startY = startX = 0;

        screenStartX = x;
        screenStartY = y;

	size = RubikRMS.getCubesize();
 

       // Each face lies in the plane where one coordinate equals ±size. A scales the ray so that
       // this coordinate reaches the plane, and the hit counts only if the other two coordinates
       // fall inside the face. Faces are tried in this order and the first visible hit wins; a
       // face is skipped when the ray runs parallel to its plane, which avoids dividing by zero.
       if( whichFace==RubikCube.NONE && world.faceIsVisible(RubikCube.FRONT) && poiZ!=camZ ) {
           float A = (size - camZ)/(poiZ - camZ) ;
           startX = (poiX - camX)*A + camX;
           startY = (poiY - camY)*A + camY;
           startZ = (poiZ - camZ)*A + camZ;
           if (startX<=(size) && startX>=-(size) && startY<=(size) && startY>=-(size) )
            whichFace = RubikCube.FRONT ;
       }


       if ( whichFace==RubikCube.NONE && world.faceIsVisible(RubikCube.BACK) && poiZ!=camZ ) {
            float A = (-size - camZ)/(poiZ - camZ) ;
            startX = (poiX - camX)*A + camX;
            startY = (poiY - camY)*A + camY;
            startZ = (poiZ - camZ)*A + camZ;
            if (startX<=(size) && startX>=-(size) && startY<=(size) && startY>=-(size) )
            whichFace = RubikCube.BACK ;
       }
       
       if ( whichFace==RubikCube.NONE && world.faceIsVisible(RubikCube.LEFT) && poiX!=camX ) {
            float A = (-size - camX)/(poiX - camX) ;
            startX = (poiX - camX)*A + camX;
            startY = (poiY - camY)*A + camY;
            startZ = (poiZ - camZ)*A + camZ;
            if (startZ<=(size) && startZ>=-(size) && startY<=(size) && startY>=-(size) )
            whichFace = RubikCube.LEFT ;
       }

       if ( whichFace==RubikCube.NONE && world.faceIsVisible(RubikCube.RIGHT) && poiX!=camX ) {
            float A = (size - camX)/(poiX - camX) ;
            startX = (poiX - camX)*A + camX;
            startY = (poiY - camY)*A + camY;
            startZ = (poiZ - camZ)*A + camZ;
            if (startZ<=(size) && startZ>=-(size) && startY<=(size) && startY>=-(size) )
            whichFace = RubikCube.RIGHT ;
       }

       if ( whichFace==RubikCube.NONE && world.faceIsVisible(RubikCube.TOP) && poiY!=camY ) {
            float A = (size - camY)/(poiY - camY) ;
            startX = (poiX - camX)*A + camX;
            startY = (poiY - camY)*A + camY;
            startZ = (poiZ - camZ)*A + camZ;
            if (startZ<=(size) && startZ>=-(size) && startX<=(size) && startX>=-(size) )
            whichFace = RubikCube.TOP ;
       }

       if ( whichFace==RubikCube.NONE && world.faceIsVisible(RubikCube.BOTTOM) && poiY!=camY ) {
            float A = (-size - camY)/(poiY - camY) ;
            startX = (poiX - camX)*A + camX;
            startY = (poiY - camY)*A + camY;
            startZ = (poiZ - camZ)*A + camZ;
            if (startZ<=(size) && startZ>=-(size) && startX<=(size) && startX>=-(size) )
             whichFace = RubikCube.BOTTOM ;
       }



	// A face hit in STATE_READ clears the upper label, starts the timer from zero and switches
	// to STATE_COMP.
	if( whichFace!=RubikCube.NONE && state==RubikWorld.STATE_READ) {
		RubikMenu.setUpperLabel("");
		world.getMenu().startTimer(0);
		world.setState(RubikWorld.STATE_COMP);
	}


    }





    public void unclick(int x,int y){
	time = System.currentTimeMillis();
    }




    public void drag(int x,int y , float[] buf){

	if(!action) return ;

        if (whichFace==RubikCube.NONE) {
            int diffX = screenStartX - x;
            int diffY = screenStartY - y;
	    // Method 1 follows the finger, resetting the start on every move so that each step is
	    // relative; a drag across the full width passes 180 to moveCam.
	    if( RubikRMS.getRotMethod()==1 ){
	    	if(!(diffX==0) || !(diffY==0)) {
                     screenStartX = x;
                     screenStartY = y;
                     world.moveCam((float)(180*diffX)/width,(float)(180*diffY)/width);
		     RubikWorld.setRepaint(true);
		}
	    }
	    else {   // the user has asked for touch-screen rotations 
		// diffX is negated so that a rightward drag is positive; diffY is already positive for an
		// upward drag, since screen y grows downward. These give 5 and 1.
		if(  (diffX>minlenWhole || diffY>minlenWhole || diffX<-minlenWhole || diffY<-minlenWhole)  ) {
                     screenStartX = x;
                     screenStartY = y;
		    
		     world.flySmart( retDirection(-diffX,diffY) );


                     RubikWorld.setRepaint(true);
		}
	    }
        }
       else {
        // Squared distances avoid a square root; no turn happens until the finger leaves a circle
        // of radius minlenFace around the press.
        if( ((screenStartX - x)*(screenStartX - x) + (screenStartY - y)*(screenStartY - y) ) >= (minlenFace*minlenFace) ) { 
        fillPositions(x,y,buf) ;


	float A = 0;

        // Intersects the new ray with the pressed face's plane rather than the face now under the
        // finger, so the difference lies in that plane. A stays 0 for a parallel ray, which puts
        // the end point at the camera.
        switch (whichFace){
            case RubikCube.FRONT:  
	       if (poiZ != camZ)
              A = (size - camZ)/(poiZ - camZ) ;
               break;
            case RubikCube.BACK:
               if (poiZ != camZ)               
               A = (-size - camZ)/(poiZ - camZ) ;
               break;
            case RubikCube.LEFT:
               if (poiX != camX)
               A = (-size - camX)/(poiX - camX) ;
               break;
            case RubikCube.RIGHT:
              if (poiX != camX)
              A = (size - camX)/(poiX - camX) ;
               break;
            case RubikCube.TOP:
              if (poiY != camY)
              A = (size - camY)/(poiY - camY) ;
               break;
            case RubikCube.BOTTOM:
              if (poiY != camY)
               A = (-size - camY)/(poiY - camY) ;
               break; 
            }


        float move2X = (poiX - camX)*A + camX;
        float move2Y = (poiY - camY)*A + camY;
        float move2Z = (poiZ - camZ)*A + camZ;

        float diffX = move2X - startX;
        float diffY = move2Y - startY;
        float diffZ = move2Z - startZ;
 
        rotateFace(diffX,diffY,diffZ);

        // One turn per press: further drags are ignored until the next click sets action again.
        action = false;
	}
       }
    }








}
