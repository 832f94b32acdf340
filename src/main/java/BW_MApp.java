/*
 * Applet that places a BW_MMain panel in its content pane and stops its canvas on stop.
 */
import javax.swing.JApplet;

public class BW_MApp extends JApplet
{
	BW_MMain b;

	public void init() {
		b = new BW_MMain();
		getContentPane().add(b);
	}

	public void stop() { b.stop(); }
}
