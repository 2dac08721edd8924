package de.dfki.km.leech.parser.incremental;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * The record of dataEntityId -> dataEntityContentFingerprint of the crawled entities, together with the crawl source each
 * one was found under. It is kept as one plain file directly inside the history directory and written back when a crawl
 * ends
 */
public class IncrementalCrawlingHistory
{

	/**
	 * The whole history is one file directly inside the history directory.
	 */
	protected static final String HISTORY_FILE_NAME = "history.json";

	protected final File m_fiHistoryFile;

	/** dataEntityId -> [fingerprint, crawl source] */
	protected HashMap<String, String[]> m_hsId2FingerprintAndMaster = new HashMap<>();

	protected final HashSet<String> m_hsIdsMetInThisCrawl = new HashSet<>();

	protected final HashSet<String> m_hsCrawledMasters = new HashSet<>();

	/**
	 * Entities recorded before setCurrentCrawlSource is called carry the empty source.
	 */
	protected String m_strCurrentMaster = "";



	public IncrementalCrawlingHistory(String strHistoryPath) throws IOException
	{
		File fiHistoryDir = new File(strHistoryPath);
		// The directory is created if it is missing; the result of mkdirs is not checked.
		fiHistoryDir.mkdirs();
		m_fiHistoryFile = new File(fiHistoryDir, HISTORY_FILE_NAME);

		// With no file, the history starts empty, so every entity counts as new.
		if(m_fiHistoryFile.exists())
			m_hsId2FingerprintAndMaster = new Gson().fromJson(Files.readString(m_fiHistoryFile.toPath(), StandardCharsets.UTF_8),
					new TypeToken<HashMap<String, String[]>>(){}.getType());
	}



	/**
	 * Entities recorded from now on belong to the given crawl source
	 */
	public void setCurrentCrawlSource(String strSource)
	{
		m_strCurrentMaster = strSource;
		// Sources accumulate until crawlFinished. Only entities of these sources can be removed.
		m_hsCrawledMasters.add(strSource);
	}



	public String getFingerprint(String strDataEntityId)
	{
		String[] straEntry = m_hsId2FingerprintAndMaster.get(strDataEntityId);
		return straEntry == null ? null : straEntry[0];
	}



	public boolean wasMetInThisCrawl(String strDataEntityId)
	{
		return m_hsIdsMetInThisCrawl.contains(strDataEntityId);
	}



	/**
	 * Records the entity under the current crawl source and marks it as met in this crawl
	 */
	public void record(String strDataEntityId, String strFingerprint)
	{
		m_hsIdsMetInThisCrawl.add(strDataEntityId);
		// String.valueOf stores a null fingerprint as "null", matching the comparison in
		// performHistoryStuff.
		m_hsId2FingerprintAndMaster.put(strDataEntityId, new String[] { String.valueOf(strFingerprint), m_strCurrentMaster });
	}



	/**
	 * Ends the crawl: the entities recorded under a crawled source that this crawl did not meet leave the history, which
	 * is written back
	 * 
	 * @return the ids of the removed entities
	 */
	public List<String> crawlFinished() throws IOException
	{
		List<String> lRemovedIds = new LinkedList<>();
		for (Iterator<Map.Entry<String, String[]>> itEntries = m_hsId2FingerprintAndMaster.entrySet().iterator(); itEntries.hasNext();)
		{
			Map.Entry<String, String[]> id2entry = itEntries.next();
			// Entities of sources not crawled this time stay in the history untouched.
			if(m_hsCrawledMasters.contains(id2entry.getValue()[1]) && !m_hsIdsMetInThisCrawl.contains(id2entry.getKey()))
			{
				lRemovedIds.add(id2entry.getKey());
				itEntries.remove();
			}
		}
		// Cleared so that the next crawl starts with no entities met and no sources crawled.
		m_hsIdsMetInThisCrawl.clear();
		m_hsCrawledMasters.clear();

		Files.writeString(m_fiHistoryFile.toPath(), new Gson().toJson(m_hsId2FingerprintAndMaster), StandardCharsets.UTF_8);

		return lRemovedIds;
	}
}
