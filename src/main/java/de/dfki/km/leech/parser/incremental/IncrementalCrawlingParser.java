package de.dfki.km.leech.parser.incremental;

import org.apache.tika.metadata.Metadata;

/**
 * The history check of incremental crawling. The resulting state of an entity is written into its metadata under
 * {@link #DATA_ENTITY_STATE}, where the data sink reads it to choose its callback
 */
public class IncrementalCrawlingParser
{

	/** The metadata key of an entity's history state */
	public static final String DATA_ENTITY_STATE = "dataEntityState";

	public static final String NEW = "new";

	public static final String MODIFIED = "modified";

	public static final String UNMODIFIED = "unmodified";

	public static final String PROCESSED = "processed";

	public static final String ERROR = "error";



	/**
	 * Checks the entity with the dataEntityId and dataEntityContentFingerprint of the metadata against the history, records
	 * it and writes its state into the metadata.
	 * 
	 * @return true for an entity that is new or whose fingerprint changed, false for one unchanged since an earlier crawl
	 *         or already handled in this crawl. A null history (or an entity without id) gives true
	 */
	public static boolean performHistoryStuff(IncrementalCrawlingHistory history, Metadata metadata)
	{
		String strId = metadata.get("dataEntityId");
		String strFingerprint = metadata.get("dataEntityContentFingerprint");
		// In this case no state is written, so the data sink treats the entity as new.
		if(history == null || strId == null) return true;

		String strState;
		// A second meeting in the same crawl leaves the recorded fingerprint as it is.
		if(history.wasMetInThisCrawl(strId))
			strState = PROCESSED;
		else
		{
			// The old fingerprint must be read before record() overwrites it.
			String strOldFingerprint = history.getFingerprint(strId);
			history.record(strId, strFingerprint);
			if(strOldFingerprint == null)
				strState = NEW;
			else
				strState = strOldFingerprint.equals(String.valueOf(strFingerprint)) ? UNMODIFIED : MODIFIED;
		}

		metadata.set(DATA_ENTITY_STATE, strState);

		return NEW.equals(strState) || MODIFIED.equals(strState);
	}
}
