/*
 * Shows one EntityStateMachine canvas, created on the first startApp, and forwards start, pause
 * and destroy to its start, pause and stop.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet {

	private EntityStateMachine canvas;

	protected void startApp() {
		if (canvas == null) {
			canvas = new EntityStateMachine(this);
			Display.getDisplay(this).setCurrent(canvas);
		}
		canvas.start();
	}

	protected void pauseApp() {
		canvas.pause();
	}

	protected void destroyApp(boolean unconditional) {
		canvas.stop();
	}
}
