/*
 * Decides whether a month-named recording directory is older than a keep window. The current date
 * is taken once at construction, so every name checked in one sweep is compared against the same
 * moment.
 */
package net.renranix.callrecorder.lib;

import java.util.Date;

public class DirFilter
{
	private final int m_nMonthsToKeep;
	private final Date m_currentDate;
	
	public DirFilter(int nMonthsToKeep)
	{
		m_nMonthsToKeep = nMonthsToKeep;
		m_currentDate = new Date();
	}
	
	/**
	 * Names that parse in neither directory format, and dates after now, are always kept.
	 */
	public boolean ShouldDelete(String dirName) 
	{
		Date parsedDate = FileManagement.parseDirName(dirName);
	
        if(null == parsedDate)
        {
        	//not parsed => shouldn't delete
        	return false;
        }

        final boolean isFutureDate = parsedDate.after(m_currentDate);
		if(isFutureDate)
		{
			//date is in future => keep
			return false;
		}
        
        int currentMonth = m_currentDate.getMonth();
        int currentYear = m_currentDate.getYear();

        int parsedMonth = parsedDate.getMonth();
        int parsedYear = parsedDate.getYear();

        final int nYearDiff = (currentYear - parsedYear);
        // Compares calendar months only, ignoring days: now in month 2 of year Y and a directory
        // in month 10 of year Y-1 give 1*12 + (2-10) = 4, deleted with a keep window of 3 but kept
        // with 4.
        final int totalMonthDiff = nYearDiff*12 + (currentMonth - parsedMonth); 
        if(totalMonthDiff > m_nMonthsToKeep)
        {
            return true;
        }
        
        return false;
	}
}
