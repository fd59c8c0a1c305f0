/*
 * Runs the game as a MIDlet: it keeps the single instance, shows the canvas and runs it on its own
 * thread, and sets the canvas's paused flag when paused.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class IMARPG19 extends MIDlet implements UiLayout
{
	static IMARPG19 instance;
	static GameCanvas gameCanvas;

	public IMARPG19()
	{
		super();
		instance = this;
		gameCanvas=new GameCanvas();
	}

	public void startApp()
	{
		Display.getDisplay(this).setCurrent(gameCanvas);
		(new Thread(gameCanvas)).start();
	}

	public void pauseApp()
	{
		GameCanvas.paused = true;
		super.notifyPaused();
	}

	public void destroyApp(boolean unconditional)
	{
		this.notifyDestroyed();
	}

}
