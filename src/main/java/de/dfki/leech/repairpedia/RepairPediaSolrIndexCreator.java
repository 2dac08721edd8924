package de.dfki.leech.repairpedia;

import de.dfki.inquisitor.text.DateParser;
import de.dfki.inquisitor.text.DateUtils;
import de.dfki.inquisitor.text.StringUtils;
import de.dfki.km.leech.sax.DataSinkContentHandler;
import de.dfki.km.leech.sax.DataSinkContentHandlerDecorator;
import de.dfki.km.leech.solr.SolrIndexCreator;

import java.io.File;
import java.util.regex.MatchResult;

import org.apache.tika.metadata.Metadata;
import org.apache.tika.metadata.TikaCoreProperties;

public class RepairPediaSolrIndexCreator
{

  public static void main(String[] args) throws Exception
  {
    SolrIndexCreator solrIndexCreator = new SolrIndexCreator()
    {
      @Override
      public DataSinkContentHandlerDecorator getPostprocessingHandler()
      {
        return new RepairPediaPostprocessor();
      }
    };

    solrIndexCreator.createIndex(args);
  }


  static public class RepairPediaPostprocessor extends DataSinkContentHandlerDecorator
  {
    public RepairPediaPostprocessor()
    {
      super();
    }


    public RepairPediaPostprocessor(DataSinkContentHandler aWrappedDataSinkContentHandler)
    {
      super(aWrappedDataSinkContentHandler);
    }


    @Override
    public void processNewData(Metadata aMetadata, String aStrFulltext)
    {
      // map the filename to the manufacturer in the solr index
      String strResourceName = aMetadata.get("resourceName");

      // resourceName must be set, since a null value throws here.
      if(strResourceName.contains("/zkf-tipps/"))
      {
        // e.g. data/zkf-tipps/de/Glaser/TIPP .... 27052013.pdf

        try
        {
          // strip off the path
          MatchResult matchResult = StringUtils.findFirstMatch(".*zkf-tipps/(.+?)/(.+?)/(\\D+)(\\d+) - (.+?) - (.+)\\....", strResourceName);
          String strLanguage = matchResult.group(1);
          String strManufacturer = matchResult.group(2);
          String strSeqNo = matchResult.group(4);
          String strCarType = matchResult.group(5);
          String strTitle = matchResult.group(6);

          aMetadata.add(TikaCoreProperties.LANGUAGE.getName(), strLanguage);
          aMetadata.add("manufacturer_s", strManufacturer);
          aMetadata.add("sequencenumber_s", strSeqNo);
          aMetadata.add("automotivetype", strCarType);
          // Metadata.add appends a value, so the old title is removed first to leave only the one
          // from the file name.
          aMetadata.remove(TikaCoreProperties.TITLE.getName());
          aMetadata.add(TikaCoreProperties.TITLE.getName(), strTitle);
        } catch(Exception e)
        {
          throw new RuntimeException("Error parsing zkf-tipps filename", e);
        }
      } else if(strResourceName.contains("/ifl_zkf_web/"))
      {
        // The crawled source is replaced by a download link built from the bare file name.
        aMetadata.remove("source");

        // If a special mapping is necessary, here's the right place.
        String strUrl = "http://downloads.example/index.php?eID=tx_nawsecuredl&u=2803&file=uploads/media/" + new File(strResourceName).getName() + "&t=1449334349&hash=HASH_PLACEHOLDER";
        aMetadata.add("source", strUrl);
      }

      // The path must contain /data/<dir>/. The greedy prefix picks the last such segment, so
      // ".../data/zkf-tipps/de/a.pdf" yields "zkf-tipps".
      String strDocType = StringUtils.findFirstMatch(".*/data/(.+?)/.*", strResourceName).group(1);
      aMetadata.add("doctype_s", strDocType);

      // the metadata "DataEntityId" is set to the absolute path of the file that was given during crawling. We define it to be relative to "data"
      // and therefore strip off what is before /data/
      aMetadata.remove("dataEntityId");
      // For example, "/home/u/data/zkf-tipps/a.pdf" becomes "data/zkf-tipps/a.pdf". A path without
      // "/data/" fails here.
      String strPathWithoutPrefix = StringUtils.findFirstMatch(".*/(data/.*)", strResourceName).group(1);
      aMetadata.add("dataEntityId", strPathWithoutPrefix);

      // copy the sourcefilename into the metadata for solr indexing
      aMetadata.add("sourcefilename_s", new File(strResourceName).getName());

      // convert from Tika's date format to Solr's date format...
      aMetadata.remove("created");
      // This must be read before "dcterms:created" is removed further down.
      String strDate = aMetadata.get("dcterms:created");
      if(!StringUtils.nullOrWhitespace(strDate))
      {
        // if we find the creation date, add it to our for solr indexing
        strDate = DateUtils.date2SolrString(DateParser.parseDateString(strDate));
        aMetadata.add("created", strDate);
      }

      strDate = aMetadata.get("modified");
      if(!StringUtils.nullOrWhitespace(strDate))
      {
        // if we find the last modified date, replace it with the actual one, with solrs format
        strDate = DateUtils.date2SolrString(DateParser.parseDateString(strDate));
        aMetadata.remove("modified");
        aMetadata.add("modified", strDate);
      }


      aMetadata.remove("access_permission:extract_for_accessibility");

      aMetadata.remove("meta:save-date");
      aMetadata.remove("dcterms:created");
      aMetadata.remove("Creation-Date");
      //doubled information: creator vs author
      aMetadata.remove("Author");
      aMetadata.remove("meta:author");
      //same as created?
      aMetadata.remove("date");
      aMetadata.remove("access_permission:can_modify");
      aMetadata.remove("access_permission:modify_annotations");
      aMetadata.remove("access_permission:fill_in_form");
      aMetadata.remove("dc:format");
      aMetadata.remove("access_permission:can_print");
      aMetadata.remove("xmp:CreatorTool");
      // same as last modified
      aMetadata.remove("Last-Save-Date");

      aMetadata.remove("dc:title");

      aMetadata.remove("access_permission:assemble_document");

      aMetadata.remove("dcterms:modified");
      aMetadata.remove("Last-Modified");

      aMetadata.remove("meta:creation-date");
      aMetadata.remove("dc:creator");

      aMetadata.remove("pdf:PDFVersion");
      aMetadata.remove("X-Parsed-By");
      aMetadata.remove("xmpTPg:NPages");
      aMetadata.remove("access_permission:can_print_degraded");
      aMetadata.remove("pdf:encrypted");
      aMetadata.remove("access_permission:extract_content");
      aMetadata.remove("producer");

      String strCreator = aMetadata.get("creator");
      if(!StringUtils.nullOrWhitespace(strCreator))
      {
        // Splits camel case and capitalises the first letter, so "maxMuster" becomes "max Muster"
        // and then "Max Muster".
        strCreator = strCreator.replaceAll("(.)(\\p{Upper})", "$1 $2");
        strCreator = strCreator.replaceFirst(".", strCreator.substring(0, 1).toUpperCase());
        aMetadata.set("creator", strCreator);
      }

      // Forwards the document only after all fields are rewritten.
      super.processNewData(aMetadata, aStrFulltext);
    }
  }
}
