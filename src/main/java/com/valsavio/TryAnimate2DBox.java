/*
 * Builds a screen of touchable Android views driven by a jbox2d physics world that is measured in
 * screen pixels and has no gravity. onCreate sizes everything from the display width and height
 * and registers each view with PhysicsWorld.createObject, which pairs it with a body and sets the
 * view's id to its list index. It then starts a Handler loop. Each tick steps the world, moves
 * every view so its centre sits on its body, and nudges leashed rectangles back toward where they
 * started. Dragging a circle sets its body's velocity toward the finger, while a plain tap falls
 * through to a click listener that opens another activity.
 */
package com.valsavio;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;

import org.jbox2d.collision.AABB;
import org.jbox2d.collision.shapes.CircleDef;
import org.jbox2d.collision.shapes.PolygonDef;
import org.jbox2d.collision.shapes.ShapeDef;
import org.jbox2d.common.Vec2;
import org.jbox2d.dynamics.Body;
import org.jbox2d.dynamics.BodyDef;
import org.jbox2d.dynamics.World;

public class TryAnimate2DBox extends FragmentActivity {
	private FrameLayout mainFrameLayout;
	private Display display;
	private int screenWidth;
	private int screenHeight;
	private PhysicsWorld myWorld;
	private Context mContext;
	private Handler worldHandler = new Handler();
	private DisplayMetrics mMetrics = new DisplayMetrics();
	/**
	 * Delay in milliseconds between Handler ticks; the world itself advances by
	 * PhysicsWorld.timeStep on every tick, whatever this delay is.
	 */
	private int timeStep = 10;
	private CommonFunctions commonFunCt;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_2dbox);
		mContext = this;
		commonFunCt = new CommonFunctions(mContext);
		mainFrameLayout = (FrameLayout) findViewById(R.id.mainFrameLayout);
		
		//DISPLAY PARAMETERS
		display = getWindowManager().getDefaultDisplay();
		display.getMetrics(mMetrics);
		// Every size and position below is a fraction of these pixel counts, e.g. on a
		// 720-pixel-wide screen an icon is 720/6 = 120 px across.
		screenWidth = mMetrics.widthPixels;
        screenHeight = mMetrics.heightPixels;
        
        myWorld = new PhysicsWorld(mContext, screenWidth, screenHeight);
		// PhysicsWorld is a View laid over the layout content; its constructor builds the walls,
		// so it must exist before any createObject call.
		mainFrameLayout.addView(myWorld);

		//USER AVATAR BOX2D OBJECT
		View userAvatarView = findViewById(R.id.user_avatar);
		View userPhoto = userAvatarView.findViewById(R.id.UserPhotoInAvatar);
		userPhoto.getLayoutParams().width = screenWidth / 3;
		userPhoto.getLayoutParams().height = screenWidth / 3;
		// The avatar view already lives in the inflated layout, so unlike the icons it is not
		// added to mainFrameLayout; its body is a circle of diameter screenWidth/3 centred on the
		// screen.
		CircleObject userAvatar = new CircleObject(userAvatarView,  screenWidth / 3,  screenWidth / 3, 0.7f, null, new Vec2(screenWidth/2, screenHeight/2));
		myWorld.createObject(userAvatar);

		//LEFT MENU BUTTON BOX2D OBJECT
		addMenuButton(new Vec2(screenWidth/10, screenWidth/10), new Vec2(screenWidth/5, screenWidth/10), new Vec2(screenWidth/7, screenWidth/10), R.drawable.menubut, null);

		//MENU TITLES
		addMenuButton(new Vec2(screenWidth*7/30, screenWidth/10), new Vec2(screenWidth*7/30, screenWidth/10), new Vec2(screenWidth/2, screenWidth/10), R.drawable.anim_2x2_1, null);
		// With integer division on a 720 px screen the three top buttons are centred at x = 102,
		// 360 and 617, all at y = 72.
		addMenuButton(new Vec2(screenWidth/10, screenWidth/10), new Vec2(screenWidth/5, screenWidth/10), new Vec2(screenWidth*6/7, screenWidth/10), R.drawable.gogame, null);
		
		//APPLICATIONS ICONS BOX2D OBJECTS
		View gamePongIcon = addCircleObj(screenWidth/6, new Vec2(screenWidth*2/12, screenHeight*3/12), R.drawable.game_icon_button_push, gamePongClick);
		View photoEditorIcon = addCircleObj(screenWidth/6, new Vec2(screenWidth*10/12, screenHeight*3/12), R.drawable.photoeditor_button_push, photoEditorClick);
		// On a 720x1280 screen the game icon is centred at (120, 320), the photo editor at (600,
		// 320) and the AR icon at (120, 960).
		View arIcon = addCircleObj(screenWidth/6, new Vec2(screenWidth*2/12, screenHeight*9/12), R.drawable.ar_icon_push, ARClick);
		
		//and this is the ICONS
		mainFrameLayout.addView(gamePongIcon);
		// addCircleObj returns views that have no parent yet, so each must be added here before it
		// can be drawn.
		mainFrameLayout.addView(photoEditorIcon);
		mainFrameLayout.addView(arIcon);
		
		//STARTING Box2D world TIMER
		worldHandler.post(update);
	}
	/**
	 * Reposts itself every timeStep ms until onDestroy removes it.
	 */
	Runnable update = new Runnable(){
        public void run() {
			myWorld.update();
			worldHandler.postDelayed(update, timeStep);
        }
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Without this the posted runnable would keep stepping the world after the activity is
		// gone.
		worldHandler.removeCallbacks(update);
	}

	//TOUCH HANDLER FOR Box2D OBJECTS
	View.OnTouchListener objectsTouchListener = new View.OnTouchListener()
    {
        // Last raw touch position, shared by every view this single listener is attached to.
        float previousX,previousY = 0;
        public boolean onTouch(View v, MotionEvent m)
        {
        	try {        
        		// ACTION_DOWN marks the view pressed; that flag later tells a tap from a drag.
        		if (m.getAction() == MotionEvent.ACTION_DOWN){
        			previousX = m.getRawX();
        			previousY = m.getRawY();
        			v.setPressed(true);        			
        		}
        		if (m.getAction() == MotionEvent.ACTION_MOVE){
					// Only a real change of position counts as a drag; MOVE events at the same
					// point leave the press intact.
					if ((previousX != m.getRawX()) || (previousY !=  m.getRawY())) {
		    			Vec2 velVec = new Vec2(m.getRawX() - previousX, m.getRawY() - previousY);
						// Bodies live in mainFrameLayout's coordinates, so its place on the screen is
						// taken off the raw touch point.
						int[] origin = new int[2];
						mainFrameLayout.getLocationOnScreen(origin);
						Vec2 touchCoord = new Vec2(m.getRawX() - origin[0], m.getRawY() - origin[1]);
						// v.getId() is the list index createObject gave the view, so it selects
						// the matching body, whose velocity becomes the offset from its centre to
						// the finger.
						myWorld.changeVelocity(touchCoord, v.getId());
						// Clearing the press marks this gesture as a drag, so the ACTION_UP branch
						// will not hand the event on.
						v.setPressed(false);
	    			}	
					previousX = m.getRawX();
        			previousY = m.getRawY();
				}
        		if (m.getAction() == MotionEvent.ACTION_UP){
    				// A gesture that never moved returns false here, handing ACTION_UP to the
    				// view's own touch handling so its OnClickListener can run.
    				if (v.isPressed()) return false;
				}
				
      		} catch (Throwable e) {}
        	// Any Throwable raised above is caught, and the event is still reported as consumed.
        	return true; 
        }
    };
	
	//applications icons handlers:
	View.OnClickListener ARClick = new View.OnClickListener() {
		@Override
	    public void onClick(View v) {
			Intent intent = new Intent(mContext, AugmentedReality.class);
			startActivity(intent);  
	    }
	};
	View.OnClickListener photoEditorClick = new View.OnClickListener() {
		@Override
	    public void onClick(View v) {
			Intent intent = new Intent(mContext, PhotoEditor.class);
			startActivity(intent);
	    }
	};
	View.OnClickListener gamePongClick = new View.OnClickListener() {
		@Override
	    public void onClick(View v) {
			Intent intent = new Intent(mContext, GamePong.class);
			startActivity(intent);
	    }
	};

	/**
	 * Creates a size x size ImageView with a circular body of radius size/2 and density 0.4,
	 * registers it with the world and returns the view without a parent; the caller must add it.
	 */
	private View addCircleObj (int size, Vec2 position, int resource, View.OnClickListener clickListener){
		FrameLayout.LayoutParams temp_param = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		ImageView buttonView = new ImageView(mContext);
		buttonView.setLayoutParams(temp_param);
		buttonView.getLayoutParams().width = size;
		buttonView.getLayoutParams().height = size;
		buttonView.setBackgroundResource(resource);
		CircleObject iconObject = new CircleObject(buttonView,  size,  size, 0.4f, clickListener, position);
		myWorld.createObject(iconObject);
		return buttonView;
	}
	
	//Custom function for simple menu inside Box2d object, held on a leash at its start position
	private void addMenuButton(Vec2 insideSize, Vec2 outsideSize, Vec2 position, int res, View.OnClickListener clickListener)
	{
		// The outer LinearLayout takes outsideSize and is the view the world moves, while the
		// image inside takes insideSize and is centred horizontally, so the rectangle body matches
		// the outer box, not the picture.
		FrameLayout.LayoutParams frame_param = new FrameLayout.LayoutParams((int) outsideSize.x, (int) outsideSize.y);
		LinearLayout.LayoutParams linear_param = new LinearLayout.LayoutParams((int) insideSize.x, (int) insideSize.y);
		ImageView buttonImage = new ImageView(mContext);
		buttonImage.setLayoutParams(linear_param);
		buttonImage.setBackgroundResource(res);
		LinearLayout buttonBox = new LinearLayout(mContext);
		buttonBox.setLayoutParams(frame_param);
		buttonBox.setGravity(Gravity.CENTER_HORIZONTAL);
		buttonBox.addView(buttonImage);
		RectangleObject menuButton = new RectangleObject(buttonBox,outsideSize.x, outsideSize.y, 1.0f, clickListener, position);
		myWorld.createObject(menuButton);
		mainFrameLayout.addView(buttonBox);
		// Leashing uses the id createObject has just assigned, so this call must follow
		// createObject.
		myWorld.putOnLeash(menuButton.getViewId());
	}
	
	//Custom Box2D objects classes -- CIRCLE:
	private class CircleObject extends MySimpleBox2dObject{
		public CircleObject(View view, float width, float height, float density, View.OnClickListener clickListener, Vec2 position) {
			super(view, width, height, density, clickListener, position);
			// Only circles get the drag listener, so rectangles move only when struck by other
			// bodies or pulled by the leash.
			view.setOnTouchListener(objectsTouchListener);
		}
		/**
		 * makeBodyDef runs inside the base constructor, so it may rely only on width, height and
		 * density, which are assigned before that call.
		 */
		@Override
		public void makeBodyDef(){
			CircleDef circle = new CircleDef();
			circle.radius = width / 2;
			circle.density = density;
			circle.friction = 0.1f;
			circle.restitution = 0.5f;
			shapeDef = circle;
		}
	}
	
	//Custom Box2D objects classes -- RECTANGULAR:
	private class RectangleObject extends MySimpleBox2dObject
	{
		public RectangleObject(View view, float width, float height, float density, View.OnClickListener clickListener,Vec2 position)
		{
			super(view, width, height, density, clickListener, position);
			// Runs after the base constructor has set 0.5, so rectangles end up with damping 0.7.
			bodyDef.linearDamping = 0.7f;
		}
		@Override
		public void makeBodyDef()
		{
			PolygonDef polygon = new PolygonDef();
			// setAsBox takes half-extents, so a 144x72 menu box becomes setAsBox(72, 36).
			polygon.setAsBox(width/2, height/2);
			polygon.density = density;
			polygon.friction = 0.5f;
			// Restitution above 1 sends a rectangle out of a collision faster than it came in; the
			// damping set in the constructor slows it again.
			polygon.restitution = 1.1f;
			shapeDef = polygon;
		}
	}
	
	//Custom Box2D objects mother classe. This class will create new Box2d object
	public class MySimpleBox2dObject{
		/**
		 * Filled by a subclass's makeBodyDef; the base version leaves it null.
		 */
		public ShapeDef shapeDef;
		public View view;
		public BodyDef bodyDef;
		public float width, height, density;
		/**
		 * Centre of the body in world pixels, applied by createObject and used as the leash
		 * target.
		 */
		public final Vec2 startPosition;
		public MySimpleBox2dObject(View view, float width, float height, float density, View.OnClickListener clickListener, Vec2 position){
			this.view = view;
			this.width = width;
			this.height = height;
			this.density  = density;
			this.startPosition = position;
			this.view.setOnClickListener(clickListener);
			bodyDef = new BodyDef();
			bodyDef.linearDamping = 0.5f;
			// Called last, after every field it may read has been set; subclass constructor bodies
			// run only after this returns.
			makeBodyDef();
		}
		public void makeBodyDef(){ }
		public void setViewId(int id){ view.setId(id);}
		public int getViewId(){ return view.getId(); }
		public BodyDef getBodyDef(){ return bodyDef; }
		public ShapeDef getShapeDef(){ return shapeDef; }
		public void changeViewCoord(float centerX, float centerY){
			// Body positions are centres, so the view's top-left corner is placed half a width and
			// half a height back: a 120 px icon centred at (120, 320) is drawn from (60, 260).
			view.setX(centerX - (width / 2));
			view.setY(centerY- (height / 2));
		}
	}
	
	/**
	 * View that owns the jbox2d World and two parallel lists; index i in myBodys and in
	 * objectClases describes the same object and equals that object's view id.
	 */
	public class PhysicsWorld extends View{
		//global params
		protected static final int GUIUPDATEIDENTIFIER = 0x231;
        public int targetFPS = 40;
        /**
         * Simulated seconds per step: 10 / 40 = 0.25.
         */
        public float timeStep = 10.0f / targetFPS;
        public int iterations = 10;

        private float speed = 10.0f;
        public World world;
        private AABB worldAABB;
        private ArrayList<Body> myBodys = new ArrayList<Body>();
        private ArrayList<Integer> onLeash  = new ArrayList<Integer>();
        private ArrayList<MySimpleBox2dObject> objectClases = new ArrayList<MySimpleBox2dObject>();
        /**
         * Number of registered objects, and also the next index and view id to hand out.
         */
        private int count = 0;
        public int World_W, World_H;
        private Body upBox, downBox, leftBox, rightBox;
        private PolygonDef groundShapeDef;
        private Paint paint;

public PhysicsWorld(Context context, int W, int H){
          super(context);
          World_W = W; World_H = H;
          //Set bounding box
          worldAABB = new AABB();
          // The bounds reach 50 px past the screen on each side.
          Vec2 worldAABBmin = new Vec2(-50.0f, -50.0f);
          Vec2 worldAABBmax = new Vec2(World_W+50, World_H+50);
          worldAABB.lowerBound.set(worldAABBmin);
          worldAABB.upperBound.set(worldAABBmax);

          //Create world
          Vec2 gravity = new Vec2(0, 0);
          boolean doSleep = false;
          // With no gravity, bodies move only from touches, collisions and the leash; sleeping is
          // off, so resting bodies keep being simulated.
          world = new World(worldAABB, gravity, doSleep);
          
          //Create borders
          // up-border
          BodyDef upBoxDef  = new BodyDef();
          // setAsBox takes half-extents, so this wall spans y from -190 to 10 and its inner face
          // reaches 10 px into the screen; the other walls are built the same way, with faces at y
          // = H-10, x = 10 and x = W-10.
          upBoxDef.position.set(new Vec2(-50.0f, -90.0f));
          // These wall bodies never get setMassFromShapes, so they keep zero mass and stay fixed.
          upBox = world.createBody(upBoxDef);
          groundShapeDef = new PolygonDef();
          groundShapeDef.setAsBox(World_W+100, 100.0f);
          upBox.createShape(groundShapeDef);   
          // down-border
          BodyDef downBoxDef  = new BodyDef();
          downBoxDef.position.set(new Vec2(-50.0f, World_H+90));
          downBox = world.createBody(downBoxDef);
          groundShapeDef = new PolygonDef();
          groundShapeDef.setAsBox(World_W+100, 100.0f);
          downBox.createShape(groundShapeDef); 
          // left-border
          BodyDef leftBoxDef  = new BodyDef();
          leftBoxDef.position.set(new Vec2(-90.0f, 0.0f));
          leftBox = world.createBody(leftBoxDef);
          groundShapeDef = new PolygonDef();
          groundShapeDef.setAsBox(100.0f, World_H);
          leftBox.createShape(groundShapeDef); 
          // right-border
          BodyDef rightBoxDef  = new BodyDef();
          rightBoxDef.position.set(new Vec2(World_W + 90, 0.0f));
          rightBox = world.createBody(rightBoxDef);
          groundShapeDef = new PolygonDef();
          groundShapeDef.setAsBox(100.0f, World_H);
          rightBox.createShape(groundShapeDef); 
          
          paint = new Paint();
          paint.setStyle(Paint.Style.FILL_AND_STROKE);
          paint.setColor(0xFF0000FF);
}
public void putOnLeash(int id){
	// Only ids already handed out by createObject are valid, since update uses them to index both
	// lists.
	onLeash.add(id);
}

public void createObject(MySimpleBox2dObject newObject){
	// The view id is set to the list index, which is how touch events and the leash find this
	// object's body later.
	objectClases.add(newObject); objectClases.get(count).setViewId(count);
	Body newBody = world.createBody(newObject.getBodyDef());
	myBodys.add(newBody);  
	myBodys.get(count).createShape(newObject.getShapeDef());
	// Mass comes from the shape's density and area.
	myBodys.get(count).setMassFromShapes();
	myBodys.get(count).setLinearVelocity(new Vec2(0,0));
	// Angle 0 is set here, and update reads back only the position, never the angle.
	myBodys.get(count).setXForm(objectClases.get(count).startPosition, 0);
	count ++;
}

/**
 * Sets the velocity to the offset from the body centre to the touch point in mainFrameLayout
 * coordinates, so a touch 50 px right of the centre gives velocity (50, 0). num must be an index
 * handed out by createObject.
 */
public void changeVelocity(Vec2 point, int num)
{
	myBodys.get(num).wakeUp();
	float offsetX = point.x - myBodys.get(num).getPosition().x;
	float offsetY = point.y - myBodys.get(num).getPosition().y;
	Vec2 offsetVec = new Vec2(offsetX, offsetY);
	myBodys.get(num).setLinearVelocity(offsetVec);		
}

public void update(){ 
		// Stepping first and copying positions afterwards means the views show this step's result.
		world.step(timeStep, iterations);
         for (int i = 0; i < count; i++)
         {   
                          Body curBody = myBodys.get(i);
 		objectClases.get(i).changeViewCoord(curBody.getPosition().x, curBody.getPosition().y);
           };
         // pull leashed objects back towards their start positions
         for (int i= 0; i < onLeash.size(); i++){
        	int num = onLeash.get(i);
    		Vec2 whereToBe = objectClases.get(num).startPosition;
    		Vec2 whereIam = myBodys.get(num).getPosition();
    		Vec2 myVel = myBodys.get(num).getLinearVelocity();
    		Boolean changeFlag = false;
    		float stepLen = 0.1f;
    		// Each axis is corrected on its own once it strays more than 0.1 px: a seventh of the
    		// gap is added to the current velocity, e.g. a button 70 px left of its start gains
    		// +10 in x.
    		if ((whereToBe.x - whereIam.x > stepLen) || (whereToBe.x - whereIam.x < -stepLen)) { myVel.x = myVel.x+((whereToBe.x - whereIam.x)/7); changeFlag = true;}
    		if ((whereToBe.y - whereIam.y > stepLen) || (whereToBe.y - whereIam.y < -stepLen)) {myVel.y = myVel.y+((whereToBe.y - whereIam.y)/7); changeFlag= true;}
    		// Velocity is written back only when an axis was corrected, and it moves the view on
    		// the next tick, since positions were already copied above.
    		if (changeFlag){
    			myBodys.get(num).wakeUp();
    			myBodys.get(num).setLinearVelocity(myVel); 
    		}
        } 
    	 
         // Requests a redraw of this view, callable from any thread.
         postInvalidate();

}

}

}
