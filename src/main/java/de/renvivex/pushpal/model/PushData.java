/*
 * Holds one received push notification: headline, message text, link and job id, built either from
 * an Android Bundle or from explicit strings. Every constructor stamps the creation time as a
 * formatted string, and log() writes all four fields through LOG.
 */
package de.renvivex.pushpal.model;

import android.os.Bundle;

import de.renvivex.pushpal.debug.LOG;

import java.text.SimpleDateFormat;
import java.util.Date;

public class PushData
{
	private String mDate;
	private String mHeadline;
	private String mMessage;
	private String mLink;
	private String mJobID;
	
	public PushData()
	{
		// Two-digit day, month and year, then 24-hour time, in the device's default time zone;
		// getDate returns this text, not a Date.
		SimpleDateFormat df = new SimpleDateFormat("dd.MM.yy - HH:mm:ss");
		mDate = df.format(new Date(System.currentTimeMillis()));
	}
	
	public PushData(Bundle bundle)
	{
		// Chains to the no-argument constructor so the timestamp is set first; Bundle keys that
		// are absent leave their fields null.
		this();

		this.mHeadline = bundle.getString("Headline");
		this.mMessage = bundle.getString("Text");
		this.mLink = bundle.getString("Link");
		this.mJobID = bundle.getString("JobId");
	}
	
	public PushData(String headline, String message, String link, String jobId)
	{
		this();
		
		this.mHeadline = headline;
		this.mMessage = message;
		this.mLink = link;
		this.mJobID = jobId;		
	}

	public String getDate()
	{
		return mDate;
	}

	public void setDate(String mDate)
	{
		this.mDate = mDate;
	}
	
	public String getHeadline()
	{
		return mHeadline;
	}

	public void setHeadline(String mHeadline)
	{
		this.mHeadline = mHeadline;
	}

	public String getMessage()
	{
		return mMessage;
	}

	public void setMessage(String mMessage)
	{
		this.mMessage = mMessage;
	}

	public String getLink()
	{
		return mLink;
	}

	public void setLink(String mLink)
	{
		this.mLink = mLink;
	}

	public String getJobID()
	{
		return mJobID;
	}

	public void setJobID(String mJobID)
	{
		this.mJobID = mJobID;
	}
	
	public void log()
	{
		LOG.debug("Push: \nheadline: " + mHeadline + "\nmessage: " + mMessage + "\nlink: " + mLink + "\njobID: " + mJobID);
	}
}
