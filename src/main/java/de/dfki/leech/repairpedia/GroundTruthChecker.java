/*
 * Evaluates a Solr search against expected results read from a tab-separated file. Each line with
 * at least four fields becomes one query built from its manufacturer, vehicle type and search
 * terms, and its semicolon-separated list of expected filenames becomes the ground truth. The
 * returned filenames are matched against that list. At every fifth hit up to the fiftieth, the
 * confusion counts are handed to updateResult4Line, which adds that line's precision, recall,
 * specificity and accuracy into a shared static map keyed by the cutoff. After the whole file is
 * read, the mean for each cutoff is printed.
 */
package de.dfki.leech.repairpedia;

import au.com.bytecode.opencsv.CSVReader;

import de.dfki.inquisitor.collections.CollectionUtilz;
import de.dfki.inquisitor.processes.StopWatch;
import de.dfki.inquisitor.text.StringUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.impl.HttpSolrClient;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrDocumentList;

public class GroundTruthChecker
{

  /**
   * Accumulator for one cutoff. The metric sums grow by one value per query line that reached this
   * cutoff, while the count fields are not written by the code shown.
   */
  public static class PrecRecResult
  {
    public int iTopN = 0;
    public double dTP = 0;
    public double dTN = 0;
    public double dFP = 0;
    public double dFN = 0;
    public double dPrecissionSum = 0;
    public double dRecallSum = 0;
    public double dTNRSum = 0;
    public double dAccuracySum = 0;


    /**
     * Each sum is divided by the number of processed lines, including lines whose hit list was
     * shorter than iTopN and so added nothing. For example, 3.0 summed over 4 lines prints 0.75.
     */
    public String toString(int iNoQueries)
    {
      String strResult;
      strResult = "for top " + iTopN + " results:\n";
      strResult += "mean average precission: " + dPrecissionSum / iNoQueries + "\n";
      strResult += "mean average recall: " + dRecallSum / iNoQueries + "\n";
      strResult += "mean average true negative rate (specificity): " + dTNRSum / iNoQueries + "\n";
      strResult += "mean average accuracy: " + dAccuracySum / iNoQueries + "\n";

      return strResult;
    }
  }


  public static void main(String[] aArgs) throws SolrServerException, IOException
  {
    long lStart = StopWatch.startAndPrintTime();

    String strUrl = "http://solr.example/solr/repairPedia";

    try (
      HttpSolrClient solrClient = new HttpSolrClient(strUrl);
      CSVReader csvReader = new CSVReader(
        new InputStreamReader(
          new FileInputStream(
            "/home/user/work/repairPedia/zkf-tipps-requests.csv"),
          Charset.forName("UTF-8")),
        '\t');)
    {

      String[] straLine;
      int iNoLines = 0;

      while((straLine = csvReader.readNext()) != null)
      {
        // Skipped lines are not counted in iNoLines and so do not enter the means.
        if(straLine.length < 4)
        {
          // skip incomplete lines
          continue;
        }

        String strManufacturer = straLine[0];
        String strAutomotivetype = straLine[1];
        String strSearchTerms = straLine[2];
        String strResults = straLine[3];
        HashSet<String> sResultsGT = new HashSet<>();

        // An empty expected list leaves an empty set, so every hit counts as a false positive and
        // recall stays 0.
        if(!StringUtils.nullOrWhitespace(strResults))
        {
          sResultsGT = CollectionUtilz.createHashSet(strResults.split(";"));
        } else
        {
          sResultsGT = new HashSet<>();
        }

        String strQuery;
        // Only the language clause carries the required prefix; the six quoted phrase clauses for
        // title and body carry none.
        strQuery = "+dc\\:language:DE";
        List<String> lAtts2Search = CollectionUtilz.createArrayList("title", "body");

        for(String strAtt : lAtts2Search)
        {
          strQuery += " " + strAtt + ":\"" + strManufacturer + "\"";
          strQuery += " " + strAtt + ":\"" + strAutomotivetype + "\"";
          strQuery += " " + strAtt + ":\"" + strSearchTerms + "\"";
        }

        SolrQuery query = new SolrQuery(strQuery);

        query.setRows(230);
        query.set("fl", new String[]
        {
          "sourcefilename_s"
        });

        QueryResponse response = solrClient.query(query);
        SolrDocumentList resultsRSP = response.getResults();

        double dTP = 0, dTN = 0, dFP = 0, dFN = 0;
        int iResultIndex = 0;

        for(SolrDocument doc : resultsRSP)
        {
          // A matched filename is removed from the set, so a second hit with the same name counts
          // as a false positive, and the set size is what is still missing.
          String strFileName = doc.getFieldValue("sourcefilename_s").toString();

          if(sResultsGT.contains(strFileName))
          {
            dTP++;
            sResultsGT.remove(strFileName);
          } else
          {
            dFP++;
          }

          iResultIndex++;

          // For example, after 10 hits with 3 matches and 2 expected files still missing: TP=3,
          // FP=7, FN=2, TN=3381-2-10=3369.
          if(iResultIndex % 5 == 0 && iResultIndex <= 50)
          {
            dFN = sResultsGT.size();
            // remaining documents of the collection that are neither retrieved nor expected
            dTN = 3381 - dFN - iResultIndex;

            updateResult4Line(iResultIndex, dTP, dTN, dFP, dFN);
          }
        }

        iNoLines++;

        if(iNoLines % 100 == 0)
        {
          System.out.print(iNoLines + " ");
        }
        if(iNoLines % 1000 == 0)
        {
          System.out.println();
        }
      }

      System.out.println();

      for(Map.Entry<Integer, PrecRecResult> topN2Result : m_hsResultsIndex2Result.entrySet())
      {
        System.out.println(topN2Result.getValue().toString(iNoLines));
      }
    }

    StopWatch.stopAndPrintDistance(lStart);
  }


  /**
   * Static state that is never reset. The TreeMap makes the final printout ascend by cutoff.
   */
  static Map<Integer, PrecRecResult> m_hsResultsIndex2Result = new TreeMap<>();


  /**
   * The entry is created on first use for a cutoff. A zero denominator yields 0 instead of NaN.
   * With TP=3, FP=7, FN=2 this adds precision 0.3 and recall 0.6.
   */
  protected static PrecRecResult updateResult4Line(Integer aResultIndex, double aTP, double aTN, double aFP, double aFN)
  {
    PrecRecResult result = m_hsResultsIndex2Result.get(aResultIndex);

    if(result == null)
    {
      result = new PrecRecResult();
      result.iTopN = aResultIndex;
      m_hsResultsIndex2Result.put(aResultIndex, result);
    }

    double dPrecission = 0;
    if(aTP != 0 || aFP != 0)
    {
      dPrecission = aTP / (aTP + aFP);
    }
    result.dPrecissionSum += dPrecission;

    double dRecall = 0;
    if(aTP != 0 || aFN != 0)
    {
      dRecall = aTP / (aTP + aFN);
    }
    result.dRecallSum += dRecall;

    double dTNR = 0;
    if(aTN != 0 || aFP != 0)
    {
      dTNR = aTN / (aTN + aFP);
    }
    result.dTNRSum += dTNR;

    double dAccuracy = 0;
    if(aTP != 0 || aTN != 0 || aFP != 0 || aFN != 0)
    {
      dAccuracy = (aTP + aTN) / (aTP + aTN + aFP + aFN);
    }
    result.dAccuracySum += dAccuracy;

    return result;
  }

}
