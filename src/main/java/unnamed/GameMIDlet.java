package unnamed;

import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet {
	
	static GameMIDlet instance;
	static Game gameLoop;
	
	static com.device.display.ui.DisplayBridge displayController;

	public GameMIDlet() {
		instance = this;		
		displayController=com.device.display.ui.DisplayBridge.of(this);
	}

	@Override
	public void destroyApp(boolean unconditional) {
		//cleanup
		com.device.display.ui.DisplayBridge.of(this).setCurrent((com.device.display.ui.DisplayTarget) null);
		ry();
		// Clearing the loop lets a later startApp build a fresh game and thread.
		gameLoop=null;
	}
	
	@Override
	public void startApp() {
		// startApp runs again after every resume, so this guard keeps a second game loop thread
		// from starting.
		if(gameLoop==null)
		{
			gameLoop = Game.create();
			com.device.display.ui.DisplayBridge.of(this).setCurrent(Game.canvas);
			new Thread(gameLoop).start();
		}
	}
	
	@Override
	public void pauseApp() {
		if( Game.canvas!=null)
			Game.canvas.hideNotify();
	}

}
