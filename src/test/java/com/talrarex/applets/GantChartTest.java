/*
 * Checks GantChart end to end without a workflow server. Each test starts a loopback HttpServer
 * that serializes m_served as the GetProcessHistory.do reply, builds the applet through a
 * map-backed AppletStub and calls init(), then inspects either the dataset from createDataset() or
 * the pixels drawn by paint(). m_served must be set before applet() is called, since the tests
 * expect the history to be fetched during init().
 */
package com.talrarex.applets;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import com.talrarex.util.GanttData;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.InetSocketAddress;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.jfree.data.gantt.Task;
import org.jfree.data.gantt.TaskSeries;
import org.jfree.data.gantt.TaskSeriesCollection;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Testy apletu: historia podawana przez HttpServer na loopback, parametry przez AppletStub.
 */
public class GantChartTest {

	/**
	 * Three rows are malformed on purpose: X starts at "07:00" and C/P1 ends at "13:00", both
	 * without seconds, and B has no end ("n/a"). The dataset test expects all three to be left out
	 * of the chart.
	 */
	private static final GanttData[] HISTORY = {
		new GanttData("X", "P0", "2007-08-10 07:00", "2007-08-10 08:00:00"),
		new GanttData("A", "P1", "2007-08-10 08:00:00", "2007-08-10 09:00:00"),
		new GanttData("A", "P2", "2007-08-10 10:00:00", "2007-08-10 11:00:00"),
		new GanttData("B", "P1", "2007-08-10 09:00:00", "n/a"),
		new GanttData("C", "P2", "2007-08-10 11:00:00", "2007-08-10 12:00:00"),
		new GanttData("C", "P1", "2007-08-10 12:00:00", "2007-08-10 13:00"),
	};

	private HttpServer m_server;
	private String m_sBase;
	private Object m_served;
	/**
	 * Query string of the last request the server answered; it stays null if no request reached
	 * /context.
	 */
	private String m_sQuery;

	/** Probka: zapamietuje, czy strumien ja odtworzyl. */
	static class Probe implements Serializable {
		/**
		 * Static so the test can read it after deserialization has run inside the applet, where
		 * the instance is out of reach; it is reset before use because it outlives each test.
		 */
		static boolean s_bRead;

		private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
		{
			in.defaultReadObject();
			s_bRead = true;
		}
	}

	@Before
	public void startServer() throws IOException
	{
		// Port 0 lets the OS pick a free port, so m_sBase is built from the bound address
		// afterwards. Paths other than /context/GetProcessHistory.do, such as /none, get the
		// server's default 404.
		m_server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		m_server.createContext("/context/GetProcessHistory.do", exchange -> {
			m_sQuery = exchange.getRequestURI().getQuery();
			// Length 0 means the body is sent chunked, because the serialized size is not known in
			// advance.
			exchange.sendResponseHeaders(200, 0);
			try (ObjectOutputStream out = new ObjectOutputStream(exchange.getResponseBody())) {
				out.writeObject(m_served);
			}
		});
		m_server.start();
		m_sBase = "http://localhost:" + m_server.getAddress().getPort();
	}

	@After
	public void stopServer()
	{
		m_server.stop(0);
	}

	private GantChart applet(String... params)
	{
		final Map<String, String> map = new HashMap<>();
		// Arguments come in name, value pairs, and an odd count throws
		// ArrayIndexOutOfBoundsException. Names that are not given read as null from the stub.
		for (int i = 0; i < params.length; i += 2)
			map.put(params[i], params[i + 1]);
		GantChart chart = new GantChart();
		chart.setStub(new AppletStub() {
			public boolean isActive() { return true; }
			public URL getDocumentBase() { return null; }
			public URL getCodeBase() { return null; }
			public String getParameter(String name) { return map.get(name); }
			public AppletContext getAppletContext() { return null; }
			public void appletResize(int width, int height) { }
		});
		chart.init();
		return chart;
	}

	private static TaskSeries series(GantChart chart) throws Exception
	{
		return ((TaskSeriesCollection) chart.createDataset()).getSeries(0);
	}

	private static Date at(String sTime) throws Exception
	{
		// Minute precision on the fixed test date: for example, at("08:00") gives 2007-08-10 08:00
		// in the default time zone.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2007-08-10 " + sTime);
	}

	private static void assertPeriod(String sStart, String sEnd, Task task) throws Exception
	{
		assertEquals(at(sStart), task.getDuration().getStart());
		assertEquals(at(sEnd), task.getDuration().getEnd());
	}

	@Test
	public void fetchFallsBackToContextPath1() throws Exception
	{
		m_served = HISTORY;
		GantChart chart = applet("processId", "42", "contextPath", m_sBase + "/none", "contextPath1", m_sBase + "/context");
		// The first path answers 404, so the test expects the applet to retry with contextPath1
		// and send only the processId parameter.
		assertEquals("processId=42", m_sQuery);
		TaskSeries rows = series(chart);
		assertNotNull(rows.get("P1"));
		assertNotNull(rows.get("P2"));
	}

	@Test
	public void bothPathsFailingLeaveNoChart()
	{
		GantChart chart = applet("contextPath", m_sBase + "/none", "contextPath1", m_sBase + "/none");
		// With no history loaded, createDataset is expected to throw, while paint below must still
		// return without an exception.
		assertThrows(NullPointerException.class, chart::createDataset);
		BufferedImage image = new BufferedImage(200, 100, BufferedImage.TYPE_INT_ARGB);
		chart.setSize(200, 100);
		chart.paint(image.createGraphics());
	}

	@Test
	public void historyStreamRejectsOtherClasses()
	{
		Probe.s_bRead = false;
		m_served = new ArrayList<Object>(Collections.singletonList(new Probe()));
		GantChart chart = applet("contextPath", m_sBase + "/context", "contextPath1", m_sBase + "/context");
		// The reply holds a Probe inside an ArrayList; its readObject must never run, and no
		// dataset may be built from it.
		assertFalse(Probe.s_bRead);
		assertThrows(NullPointerException.class, chart::createDataset);
	}

	@Test
	public void datasetRowsPerTaskOrPerformer() throws Exception
	{
		m_served = HISTORY;
		String sContext = m_sBase + "/context";

		// The test expects "True" to select one row per task and "FALSE" one row per performer, so
		// the case of the flag does not matter.
		TaskSeries byTask = series(applet("tasks", "True", "contextPath", sContext));
		assertNull(byTask.get("B"));
		assertNull(byTask.get("X"));
		Task a = byTask.get("A");
		// Task A spans from its earliest start to its latest end, 08:00 to 11:00, with one subtask
		// per activity, and the later activity (P2, 10:00) is listed first.
		assertPeriod("08:00", "11:00", a);
		assertEquals(2, a.getSubtaskCount());
		assertPeriod("10:00", "11:00", a.getSubtask(0));
		assertPeriod("08:00", "09:00", a.getSubtask(1));
		// C keeps only C/P2, 11:00 to 12:00, because C/P1 has a malformed end.
		assertPeriod("11:00", "12:00", byTask.get("C"));

		TaskSeries byPerformer = series(applet("tasks", "FALSE", "contextPath", sContext));
		assertNull(byPerformer.get("A"));
		assertPeriod("08:00", "09:00", byPerformer.get("P1"));
		// P1 keeps only A/P1 once B and C/P1 are dropped, and a single activity gives no subtasks.
		assertEquals(0, byPerformer.get("P1").getSubtaskCount());
		// P2 spans A/P2 and C/P2, which gives 10:00 to 12:00.
		assertPeriod("10:00", "12:00", byPerformer.get("P2"));
	}

	@Test
	public void paintDrawsTheChart()
	{
		m_served = HISTORY;
		GantChart chart = applet("contextPath", m_sBase + "/context");
		// Gives the component the same area as the image, since a new component starts with size
		// zero.
		chart.setSize(400, 300);
		BufferedImage image = new BufferedImage(400, 300, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		chart.paint(g);
		g.dispose();
		// A new TYPE_INT_ARGB image is all zero (transparent), so any non-zero pixel shows that
		// paint drew something.
		int iDrawn = 0;
		for (int x = 0; x < 400; x++)
			for (int y = 0; y < 300; y++)
				if (image.getRGB(x, y) != 0)
					iDrawn++;
		assertTrue(iDrawn > 0);
	}
}
