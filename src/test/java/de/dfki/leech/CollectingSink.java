/*
 * Records every callback Leech makes as an Entity tagged with a state string ("new", "modified",
 * "unmodified", "removed", "processed" or "error"), in arrival order, and flags when crawlFinished
 * is called. Tests read m_lEntities directly or filter it by state through withState.
 */
package de.dfki.leech;

import de.dfki.km.leech.sax.DataSinkContentHandler;

import java.util.ArrayList;
import java.util.List;

import org.apache.tika.metadata.Metadata;

/**
 * Test data sink: keeps a copy of every entity that arrives, with its state and body
 */
public class CollectingSink extends DataSinkContentHandler
{

	/** One arrived entity */
	public static class Entity
	{
		public String m_strState;

		public Metadata m_metadata = new Metadata();

		public String m_strBody;



		/**
		 * Tika's Metadata.get gives only the first value of a key; tests that need several values
		 * read m_metadata.getValues instead.
		 */
		public String get(String strKey)
		{
			return m_metadata.get(strKey);
		}
	}



	public List<Entity> m_lEntities = new ArrayList<>();

	public boolean m_bCrawlFinished = false;



	/**
	 * Copies every value of every key into the entity's own Metadata, so the entity keeps what was
	 * passed at the moment of the callback.
	 */
	protected void add(String strState, Metadata metadata, String strBody)
	{
		Entity entity = new Entity();
		entity.m_strState = strState;
		entity.m_strBody = strBody;
		for (String strKey : metadata.names())
			for (String strValue : metadata.getValues(strKey))
				entity.m_metadata.add(strKey, strValue);
		m_lEntities.add(entity);
	}



	/**
	 * The entities that arrived with the given state
	 */
	public List<Entity> withState(String strState)
	{
		List<Entity> lResult = new ArrayList<>();
		for (Entity entity : m_lEntities)
			if(entity.m_strState.equals(strState)) lResult.add(entity);
		return lResult;
	}



	@Override
	public void crawlFinished()
	{
		m_bCrawlFinished = true;
	}



	@Override
	public void processErrorData(Metadata metadata)
	{
		// Callbacks without a full text (error, processed, removed, unmodified) record a null
		// body.
		add("error", metadata, null);
	}



	@Override
	public void processModifiedData(Metadata metadata, String strFulltext)
	{
		add("modified", metadata, strFulltext);
	}



	@Override
	public void processNewData(Metadata metadata, String strFulltext)
	{
		add("new", metadata, strFulltext);
	}



	@Override
	public void processProcessedData(Metadata metadata)
	{
		add("processed", metadata, null);
	}



	@Override
	public void processRemovedData(Metadata metadata)
	{
		add("removed", metadata, null);
	}



	@Override
	public void processUnmodifiedData(Metadata metadata)
	{
		add("unmodified", metadata, null);
	}
}
