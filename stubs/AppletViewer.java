/*
 * Stand-in for the browser page that hosts the applet (not a real browser or applet viewer):
 * hands GantChart the name=value arguments as its parameters, puts it in a Frame,
 * calls init() and start(), and stop() when the window closes.
 */
import com.talrarex.applets.GantChart;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class AppletViewer {

	public static void main(String[] args)
	{
		final Map<String, String> params = new HashMap<>();
		for (String arg : args)
			params.put(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));

		final GantChart applet = new GantChart();
		applet.setStub(new AppletStub() {
			public boolean isActive() { return true; }
			// Document base, code base and applet context are always null in this stub, whereas a
			// browser or the JDK appletviewer supplies the page's URLs and a context.
			public URL getDocumentBase() { return null; }
			public URL getCodeBase() { return null; }
			public String getParameter(String name) { return params.get(name); }
			public AppletContext getAppletContext() { return null; }
			public void appletResize(int width, int height) { }
		});

		Frame frame = new Frame("GantChart");
		frame.add(applet);
		frame.setSize(800, 500);
		frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e)
			{
				applet.stop();
				System.exit(0);
			}
		});
		applet.init();
		applet.start();
		frame.setVisible(true);
	}
}
