package de.dfki.km.leech.lucene;

import de.dfki.inquisitor.collections.MultiValueHashMap;
import de.dfki.km.leech.Leech;
import de.dfki.km.leech.sax.CrawlReportContentHandler;
import de.dfki.km.leech.sax.DataSinkContentHandlerAdapter;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.en.EnglishAnalyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.DoublePoint;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.FieldType;
import org.apache.lucene.document.StoredField;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.IndexableField;
import org.apache.lucene.index.MultiBits;
import org.apache.lucene.index.MultiTerms;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.Terms;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.search.similarities.ClassicSimilarity;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Bits;
import org.apache.lucene.util.BytesRef;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.parser.ParseContext;

/**
 * Creates Lucene indexes from crawled data
 */
public class LuceneIndexCreator
{

	/** The interval of the crawl reports, in milliseconds */
	public static long cyclicReportTime = 1000 * 60;

	/** The analyzer of all text fields: StandardAnalyzer (lower-cases) with Lucene's English stop words */
	public static final Analyzer analyzer = new StandardAnalyzer(EnglishAnalyzer.ENGLISH_STOP_WORDS_SET);

	/** The field of the entities' ids (dataEntityId, else source), not tokenized */
	public static final String ID = "dataEntityId";

	/** The field of the body text: stored, with term vectors */
	public static final String BODY = "body";

	/**
	 * Term vectors are stored because the buzzword pass reads each document's body words back
	 * through reader.termVectors(). Without them, no document gets buzzwords or a frequency class.
	 */
	protected static final FieldType bodyType = new FieldType(TextField.TYPE_STORED);

	static
	{
		bodyType.setStoreTermVectors(true);
		// Frozen because this one instance is shared by the body field of every document.
		bodyType.freeze();
	}



	/**
	 * Crawls the sources with Leech (one crawl, a report every {@link #cyclicReportTime} ms) into the Lucene index at the
	 * path (created or updated: new and modified entities replace the document with their id, removed ones are deleted).
	 * One document per entity: every metadata value (field {@link #ID} untokenized, the others as stored text), the body
	 * as {@link #BODY}, and the static attribute/value pairs. Then every document gets the buzzword count words of its
	 * body with the highest tf-idf (Lucene's classic sqrt(tf) * (1 + ln((docCount + 1) / (df + 1))), ties by word), best
	 * first, under the buzzword attribute, and under the frequency class attribute (stored double, also a DoublePoint)
	 * the mean of floor(log2(fmax / f)) over its body words, each counted as often as it occurs, with f the word's total
	 * count in the body field of the index and fmax that of the most frequent word.<br>
	 * <br>
	 * No caller explains the third argument (callers give null) or the two boolean flags (true and false): they are kept
	 * in the signature and not used.
	 */
	public static void createIndex(List<String> lUrls2Crawl, String strLuceneIndexPath, List<String> lUnused, String strBuzzwordAttName, int iBuzzwordCount,
			boolean bUnused1, String strFrequencyClassAttName, MultiValueHashMap<String, String> hsStaticAttValuePairs, boolean bUnused2,
			ParseContext context) throws Exception
	{
		// The default open mode of IndexWriterConfig is create-or-append, so an existing index at
		// the path is updated rather than replaced.
		try (IndexWriter writer = new IndexWriter(FSDirectory.open(Paths.get(strLuceneIndexPath)), new IndexWriterConfig(analyzer)))
		{
			DataSinkContentHandlerAdapter sink = new DataSinkContentHandlerAdapter()
			{
				@Override
				public void processNewData(Metadata metadata, String strFulltext)
				{
					Document doc = new Document();
					for (String strName : metadata.names())
						for (String strValue : metadata.getValues(strName))
							doc.add(field(strName, strValue));
					// An entity without dataEntityId is keyed by its source, so update() can still
					// replace it on a later crawl.
					if(doc.getField(ID) == null) doc.add(field(ID, metadata.get("source")));
					doc.add(field(BODY, strFulltext));
					// The same static pairs are added to every document.
					if(hsStaticAttValuePairs != null) for (Map.Entry<String, String> pair : hsStaticAttValuePairs.entryList())
						doc.add(field(pair.getKey(), pair.getValue()));
					// Replaces any document with the same ID term, so a re-crawled entity never
					// appears twice.
					update(writer, doc);
				}

				@Override
				public void processModifiedData(Metadata metadata, String strFulltext)
				{
					// A modified entity is indexed like a new one; update() replaces the old
					// document by its ID.
					processNewData(metadata, strFulltext);
				}

				@Override
				public void processRemovedData(Metadata metadata)
				{
					try
					{
						// Deletes by the dataEntityId of the removed entity's metadata.
						writer.deleteDocuments(new Term(ID, metadata.get(ID)));
					}
					catch (IOException e)
					{
						throw new UncheckedIOException(e);
					}
				}
			};
			// The whole crawl finishes before the second pass starts, so every df and total count
			// below covers the complete index.
			new Leech().parse(lUrls2Crawl.toArray(new String[0]), new CrawlReportContentHandler(sink).setCyclicReportPrintln(cyclicReportTime), context);
			// Merges the index into one segment and commits before the reader is opened for the
			// second pass.
			writer.forceMerge(1);
			writer.commit();

			// The reader is a point-in-time view. The documents that update() adds in the loop are
			// not visited again, and maxDoc stays fixed.
			try (DirectoryReader reader = DirectoryReader.open(writer))
			{
				// Starts at 1, so an empty index still gives a positive divisor base. lMax is at
				// least every word's total count, so each ratio below is at least 1.
				long lMax = 1;
				Terms terms = MultiTerms.getTerms(reader, BODY);
				if(terms != null) for (TermsEnum termsEnum = terms.iterator(); termsEnum.next() != null;)
					lMax = Math.max(lMax, termsEnum.totalTermFreq());

				ClassicSimilarity similarity = new ClassicSimilarity();
				Bits liveDocs = MultiBits.getLiveDocs(reader);
				for (int i = 0; i < reader.maxDoc(); i++)
				{
					// Deleted documents and documents without body term vectors are skipped and
					// keep their old fields.
					Terms termVector = liveDocs == null || liveDocs.get(i) ? reader.termVectors().get(i, BODY) : null;
					if(termVector == null) continue;
					List<Map.Entry<String, Float>> lWordScores = new ArrayList<>();
					double dClassSum = 0, dWordCount = 0;
					TermsEnum termsEnum = termVector.iterator();
					for (BytesRef term; (term = termsEnum.next()) != null;)
					{
						// Deep copy, because the TermsEnum reuses its BytesRef on the next call to
						// next().
						Term word = new Term(BODY, BytesRef.deepCopyOf(term));
						long lFreq = termsEnum.totalTermFreq();
						// floor(log2(x)) = floor(log2(floor(x))) for x >= 1
						dClassSum += lFreq * (63 - Long.numberOfLeadingZeros(lMax / reader.totalTermFreq(word)));
						// Counts occurrences, not distinct words, so the mean weights each word by
						// how often it occurs in this document.
						dWordCount += lFreq;
						// Example: freq 4, docFreq 1, docCount 3 gives sqrt(4) * (1 + ln(4 / 2)) =
						// 2 * 1.69 = 3.39.
						lWordScores.add(Map.entry(word.text(), similarity.tf(lFreq) * similarity.idf(reader.docFreq(word), reader.getDocCount(BODY))));
					}
					// Highest score first; equal scores fall back to ascending word order, which
					// keeps the choice deterministic.
					lWordScores.sort((e1, e2) -> e1.getValue().equals(e2.getValue()) ? e1.getKey().compareTo(e2.getKey()) : Float.compare(e2.getValue(), e1.getValue()));

					// The document is rebuilt from its stored fields. Old buzzword and frequency
					// class values are dropped, so a rerun replaces them instead of piling them
					// up.
					Document doc = new Document();
					for (IndexableField field : reader.storedFields().document(i))
						if(!field.name().equals(strBuzzwordAttName) && !field.name().equals(strFrequencyClassAttName)) doc.add(field(field.name(), field.stringValue()));
					// A count larger than the number of distinct words yields all of them.
					for (Map.Entry<String, Float> wordScore : lWordScores.subList(0, Math.min(iBuzzwordCount, lWordScores.size())))
						doc.add(new StringField(strBuzzwordAttName, wordScore.getKey(), Field.Store.YES));
					doc.add(new StoredField(strFrequencyClassAttName, dClassSum / dWordCount));
					// The class is added twice under one name: stored for reading back, and as a
					// point for range queries.
					doc.add(new DoublePoint(strFrequencyClassAttName, dClassSum / dWordCount));
					update(writer, doc);
				}
			}
		}
	}



	/**
	 * ID is untokenized so that the exact-term update and delete match it. Body is a stored text
	 * field with term vectors. Every other name is stored, analyzed text.
	 */
	protected static IndexableField field(String strName, String strValue)
	{
		if(ID.equals(strName)) return new StringField(strName, strValue, Field.Store.YES);
		if(BODY.equals(strName)) return new Field(strName, strValue, bodyType);
		return new TextField(strName, strValue, Field.Store.YES);
	}



	protected static void update(IndexWriter writer, Document doc)
	{
		try
		{
			// The ID term comes from the document's own ID value, so a document is always replaced
			// by its own key.
			writer.updateDocument(new Term(ID, doc.get(ID)), doc);
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
	}
}
