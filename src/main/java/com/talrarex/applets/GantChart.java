/*
 * Draws a Gantt chart of one process's history inside an applet. At init the applet reads its
 * parameters, then downloads an array of GanttData objects over HTTP from one of two base paths,
 * reading them through an object stream that resolves only a few classes. On each paint the stored
 * array becomes a JFreeChart task series, with one row per task name or per performer, and the
 * chart is drawn over the applet's bounds. Parameters must be read before the download, because
 * the download URL is built from them.
 */
package com.talrarex.applets;

import com.talrarex.util.GanttData;

import java.applet.Applet;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.apache.log4j.Logger;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.data.category.IntervalCategoryDataset;
import org.jfree.data.gantt.Task;
import org.jfree.data.gantt.TaskSeries;
import org.jfree.data.gantt.TaskSeriesCollection;
import org.jfree.data.time.SimpleTimePeriod;

/**
 * Kontrolka graficzna 
 * reprezentująca wykonanie procesu z 
 * historii na szczególnym wykresie gantt'a.
 *
 */
public class GantChart extends Applet{
		
	/**
	 * Sent to the history servlet as the processId query value; a fixed id is used when the
	 * parameter is absent.
	 */
	private String m_sProcessId;
	/**
	 * Compared case-insensitively with "TRUE" in createDataset: a match groups rows by task name,
	 * and any other value, including the default "FALSE", groups them by performer.
	 */
	private String m_sTasks;
	/**
	 * Primary base URL for the history request; m_sContextPath1 is tried only after any failure on
	 * this one.
	 */
	private String m_sContextPath;
	private String m_sContextPath1;
	
	public static Logger log = Logger.getLogger("MojLog");
	
	/**tablica historii procesu*/
	private GanttData[] m_processHistory;
		
	/**
	 * Initialize the applet.
	 *
	 */
	public void init()
	{
		System.out.print("Getting Parameters");
		// Must run first, since getProcessHistory builds its URL from the fields set here. The
		// history is fetched once and reused by every paint.
		GetParameters();		
		m_processHistory = getProcessHistory();
		
	}
	/**
	 * Stop the applet
	 */
	public void stop() 
	{
	}
	/**
	 * Rozpoczecie rysowania aplet'a
	 * 
	 */
	public void paint(Graphics g) 
	{
		try
		{
			
			// The dataset is rebuilt from the stored history on every repaint, so no chart state
			// is kept between paints.
			IntervalCategoryDataset dataset =
					createDataset();
			JFreeChart chart1 = createChart(dataset);
	    	if(chart1 != null) 
	    		chart1.draw((Graphics2D) g, getBounds());
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	private JFreeChart createChart(
            IntervalCategoryDataset dataset)
	{
	        

	        // Empty title and axis labels, no legend, tooltips on and no URLs; rows come from the
	        // dataset's single series.
	        return ChartFactory.createGanttChart(
	            "",  // chart title
	            "",              // domain axis label
	            "",              // range axis label
	            dataset,             // data
	            false,                // include legend
	            true,                // tooltips
	            false                // urls
	        );
	}
	
	public IntervalCategoryDataset createDataset()
    throws Exception 
    {
    	// Maps each row name to its main Task, so later entries with the same name extend that
    	// task instead of starting a new row.
    	HashMap hmTasks = new HashMap();
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        final TaskSeries s1 = new TaskSeries("Zadania");
        
        Task mainTask = null;
        for(int i=0; i<m_processHistory.length; i++)
        {
        	GanttData activity = m_processHistory[i];
        	String sRowName = ""; 
        	
        	if(m_sTasks.compareToIgnoreCase("TRUE") == 0)
        		sRowName = activity.getSTaskName();
        	else
        		sRowName = activity.getSPerformer();
        	if(sRowName != null)
        	{
        		String sStartDate = activity.getSStartDate();
        		
        		String sEndDate = activity.getSEndDate();
        		System.out.print("sStartDate:" + sStartDate);
        		// Entries with "n/a" as either date are skipped before the row lookup, so they
        		// never create or extend a row.
        		if(sStartDate.compareTo("n/a") == 0 || sEndDate.compareTo("n/a") == 0)
        		{
        			continue;
        		}
        		
        		// Example for row A with entries 10:00–11:00, 12:00–13:00 and 14:00–15:00: the
        		// first creates main task 10–11; the second finds no subtasks, adds 12–13 and the
        		// saved 10–11, and widens main to 10–13; the third adds only 14–15 and widens main
        		// to 10–15.
        		if (hmTasks.containsKey(sRowName))
        		{
        			Date dtStart;
        			Date dtEnd = null;
        			mainTask = (Task)hmTasks.get(sRowName);
        			try
        			{
        				if(sStartDate.compareToIgnoreCase("n/a") == 0)
            				continue;
        				else if(sEndDate.compareToIgnoreCase("n/a") == 0)
        				{
        					dtEnd = new Date();
        				}
        				else 
        					dtEnd = sdf.parse(sEndDate);
        			
        				dtStart = sdf.parse(sStartDate);
        				// Once a row already has subtasks, each further entry adds only its
        				// own interval.
        				if(mainTask.getSubtaskCount()  > 0)
        				{
        			        
        			        Task ts1 = new Task(
        			        		sRowName,
        			            new SimpleTimePeriod(dtStart, dtEnd));
        			        
        			        mainTask.addSubtask(ts1);
        			        
        			        Date dtMainStart = mainTask.getDuration().getStart();
        			        // The main task keeps its start and takes the end of the newest entry,
        			        // whether or not that end is later than the current one.
        			        mainTask.setDuration(
        					        new SimpleTimePeriod (dtMainStart, dtEnd)
        					        );
        			
   						
        				}
        				else
        				{
	        		        Task ts1 = new Task(
	        		                sRowName,
	        		                new SimpleTimePeriod(dtStart, dtEnd));
        			        // ts2 is built from the main task's period before setDuration below
        			        // widens it, so the first entry keeps its original interval as a
        			        // subtask. Moving this after setDuration would copy the widened period
        			        // instead.
        			        Task ts2 = new Task(
            			            sRowName,
            			            mainTask.getDuration());
        			        
   			
        			        
        			        Date dtMainStart = mainTask.getDuration().getStart();
        			        mainTask.setDuration(
        					        new SimpleTimePeriod (dtMainStart, dtEnd)
        					        );
        			        
        			        mainTask.addSubtask(ts1);
        			        mainTask.addSubtask(ts2);

        				}
        				

        			}
        		    catch(Exception e)
        			{
        	        	// A parse failure here is only printed; the row's existing main task is
        	        	// still added to the series below.
        	        	System.out.print("Exception:" + e.getLocalizedMessage());
        			}

        		}
        		else
        		{
	        	    
	        	    
	        	    try
	        	    {
        	        	Date dtStart = sdf.parse(sStartDate);
        		        Date dtEnd = sdf.parse(sEndDate);
	
    	        	    // First entry for this row name: its own interval becomes the main task,
    	        	    // with no subtasks yet.
    	        	    mainTask = new Task(
    	    	                sRowName,
    			                new SimpleTimePeriod(dtStart, dtEnd));
    	        	    
    	        	    hmTasks.put(sRowName, mainTask);
	        	    }
	        	    catch(Exception e)
	        	    {
	        	    	System.out.print("Exception:" + e.getLocalizedMessage());
	        	    	// An entry whose dates cannot be read is left out, like an "n/a" one.
	        	    	continue;
	        	    }
        		}
        	
        		// Runs for each entry that gets this far, new row or not, passing the row's main
        		// task to the series.
        		s1.add(mainTask);
        	}
        }
        


        // The collection holds the single "Zadania" series and is returned as the
        // IntervalCategoryDataset the chart factory takes.
        final TaskSeriesCollection collection = new TaskSeriesCollection();
        collection.add(s1);
        return collection;

    }
    
    private static Date date(int iDay, int iMonth, int iYear)
    {

            Calendar calendar = Calendar.getInstance();
            calendar.set(iYear, iMonth, iDay);
            return calendar.getTime();

    }


	/**
	 * Pobieranie parametrow Apletu przekazanych przy wywolaniu
	 * 
	 */
	void GetParameters()
	{
		System.out.print("GetParameters");
		String param;
		param = getParameter("processId");
		System.out.println("GetParameters processId:" + param);
		// Each missing parameter gets a fixed default, so the applet still builds a request URL
		// when run without parameters.
		if(param != null)
			m_sProcessId = param;
		else
			m_sProcessId = "3201_newpkg_zatrudnienie";
			
		param = getParameter("tasks");
		System.out.println("GetParameters tasks:" + param);
		if(param != null)
			m_sTasks = param;
		else
			m_sTasks = 
				"FALSE";
			
		param = getParameter("contextPath");
		System.out.println("GetParameters contextPath:" + param);
		if(param != null)
			m_sContextPath = param;
		else
			m_sContextPath = 
				"http://app-server.example/context";
		
		param = getParameter("contextPath1");
		System.out.println("GetParameters contextPath1:" + param);
		if(param != null)
			m_sContextPath1 = param;
		else
			m_sContextPath1 = 
				"http://app-server.example/context";
			
	}

	/**
	 * Metoda pobierająca dane o wykonaniu procesu
	 * z historii poprzez servlet PlusWorkflow
	 *
	 */
	private GanttData[] getProcessHistory()
	{
		
		System.out.println("getProcessHistory processId:" + m_sProcessId);
		System.out.println("getProcessHistory m_sTasks:" + m_sTasks);
		System.out.println("getProcessHistory m_sContextPath:" + m_sContextPath);
		System.out.println("getProcessHistory m_sContextPath1:" + m_sContextPath1);
		
		try 
		{
		
			// With base path X and process id P the request is
			// "X/GetProcessHistory.do?processId=P".
			URL url = new URL(m_sContextPath + "/GetProcessHistory.do?processId=" + m_sProcessId);
			URLConnection con = url.openConnection();
			// Turning off caches makes each load request fresh history instead of reusing a cached
			// response.
			con.setUseCaches (false);
			
			try (InputStream in = con.getInputStream())
			{
				ObjectInputStream objStream = openHistoryStream(in);
				
				
				// Reads one object and casts it; a rejected class, a read error or a wrong type
				// lands in the catch below and switches to the second path.
				return (GanttData[]) objStream.readObject();
			}

		} 
		catch(java.lang.Exception e) 
		{
			// fall back to the second context path
			try 
			{
				URL url = new URL(m_sContextPath1 + "/GetProcessHistory.do?processId=" + m_sProcessId);
				URLConnection con = url.openConnection();
				con.setUseCaches (false);
				
				try (InputStream in = con.getInputStream())
				{
					ObjectInputStream objStream = openHistoryStream(in);
					
					
					return (GanttData[]) objStream.readObject();
				}
			} 
			catch(java.lang.Exception e1) 
			{
				e1.printStackTrace();
				
				// Null is returned only when both paths fail, and init stores it as the history.
				return null;
			}
			
		}
	}

	/**
	 * Strumien obiektow przyjmujacy tylko klasy historii procesu
	 */
	private static ObjectInputStream openHistoryStream(InputStream in) throws IOException
	{
		// Only GanttData, java.util.Date, primitive type codes and classes directly in java.lang
		// are resolved. Array prefixes "[" and the "L...;" wrapper are stripped first, so
		// "[Lcom.talrarex.util.GanttData;" is checked as GanttData. Any other class fails with
		// InvalidClassException.
		return new ObjectInputStream(in) {
			protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
			{
				String name = desc.getName();
				while (name.startsWith("["))
					name = name.substring(1);
				if (name.startsWith("L") && name.endsWith(";"))
					name = name.substring(1, name.length() - 1);
				// "java.lang." is ten characters long, so searching for a dot from index 10 finds
				// none for "java.lang.String" but finds one for "java.lang.reflect.Proxy", which
				// is then rejected. A one-character name is what remains of a primitive array such
				// as "[[I".
				boolean allowed = name.length() == 1
						|| name.equals(GanttData.class.getName())
						|| name.equals("java.util.Date")
						|| (name.startsWith("java.lang.") && name.indexOf('.', 10) < 0);
				if (!allowed)
					throw new InvalidClassException(desc.getName(), "Unexpected class in process history");
				return super.resolveClass(desc);
			}

			protected Class resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException
			{
				// Every proxy descriptor is rejected, whatever interfaces it lists.
				throw new InvalidClassException("Unexpected proxy class in process history");
			}
		};
	}

}
