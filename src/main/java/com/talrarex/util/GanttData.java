/*
 * Carries one history activity as four strings that the constructor sets once and that are then
 * read only through getters. Being Serializable lets the test server and ProcessHistoryServer send
 * a GanttData[] over an ObjectOutputStream. The date strings are stored as given, with no parsing
 * or checks.
 */
package com.talrarex.util;

import java.io.Serializable;

/**
 * Jedna czynnosc z historii wykonania procesu:
 * nazwa zadania, wykonawca oraz daty rozpoczecia
 * i zakonczenia ("yyyy-MM-dd HH:mm:ss" lub "n/a").
 *
 */
public class GanttData implements Serializable {

	private String sTaskName;
	private String sPerformer;
	private String sStartDate;
	private String sEndDate;

	public GanttData(String sTaskName, String sPerformer, String sStartDate, String sEndDate)
	{
		this.sTaskName = sTaskName;
		this.sPerformer = sPerformer;
		this.sStartDate = sStartDate;
		this.sEndDate = sEndDate;
	}

	public String getSTaskName()
	{
		return sTaskName;
	}

	public String getSPerformer()
	{
		return sPerformer;
	}

	public String getSStartDate()
	{
		return sStartDate;
	}

	public String getSEndDate()
	{
		return sEndDate;
	}
}
