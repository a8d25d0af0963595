package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet {
	
	static GameMIDlet instance;
	static Game gameLoop;
	
	static Display displayController;

	public GameMIDlet() {
		instance = this;		
		displayController=Display.getDisplay(this);
	}

	@Override
	public void destroyApp(boolean unconditional) {
		//cleanup
		Game.destroy();
		Display.getDisplay(this).setCurrent(null);
		notifyDestroyed();
		// Game.destroy() ends the game thread; clearing the loop lets a later startApp build a fresh game and thread.
		gameLoop=null;
	}
	
	@Override
	public void startApp() {
		// startApp runs again after every resume, so this guard keeps a second game loop thread
		// from starting.
		if(gameLoop==null)
		{
			gameLoop = Game.create();
			Display.getDisplay(this).setCurrent(Game.canvas);
			new Thread(gameLoop).start();
		}
	}
	
	@Override
	public void pauseApp() {
		if( Game.canvas!=null)
			Game.canvas.hideNotify();
	}

	/** Whether the JAD sets the flag. */
	public boolean hasFlag(String key) {
		return getAppProperty(key) != null;
	}

}
