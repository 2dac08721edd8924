package de.dfki.km.leech.util;

/**
 * An unchecked exception for errors during crawling
 */
public class LeechException extends RuntimeException
{

	private static final long serialVersionUID = 1L;



	/**
	 * Unchecked, so crawling code can throw it through methods that declare no exceptions.
	 */
	public LeechException(String strMessage)
	{
		super(strMessage);
	}
}
