/*
 * Post-processes shoe CSV rows for the Solr index by giving each row an id, a content type and
 * typed field-name suffixes, then passing the row on as a document. Each row is also merged into a
 * user profile and a shoe profile held in two maps. Those aggregated profiles are sent on only in
 * crawlFinished, so every row must pass through processNewData first. main plugs this handler into
 * SolrIndexCreator.
 */
package de.dfki.leech.serviceFactory;

import de.dfki.inquisitor.collections.CollectionUtilz;
import de.dfki.inquisitor.text.DateParser;
import de.dfki.inquisitor.text.DateUtils;
import de.dfki.inquisitor.text.StringUtils;
import de.dfki.km.leech.sax.DataSinkContentHandler;
import de.dfki.km.leech.sax.DataSinkContentHandlerDecorator;
import de.dfki.km.leech.solr.SolrIndexCreator;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.apache.tika.metadata.Metadata;
import org.slf4j.LoggerFactory;

public class UserShoeDumpSolrIndexCreator
{

  public static class UserShoeDumpPostprocessor extends DataSinkContentHandlerDecorator
  {
    
    public UserShoeDumpPostprocessor()
    {
      super();
    }


    public UserShoeDumpPostprocessor(DataSinkContentHandler aWrappedDataSinkContentHandler)
    {
      super(aWrappedDataSinkContentHandler);
    }

    
    /**
     * Keyed by the raw UserProfileID and by the "ShoeType ShoeName" string. They are filled across
     * the whole crawl and never cleared.
     */
    protected HashMap<String, Metadata> m_hsUserProfileId2UserProfile = new HashMap<>();
    protected HashMap<String, Metadata> m_hsUserShoeId2ShoeProfile = new HashMap<>();


    @Override
    public void crawlFinished()
    {
      // write the "aggregated" profiles to the index
      LoggerFactory.getLogger(UserShoeDumpPostprocessor.class.getName()).info("start writing user profiles");
      // Profiles are emitted before super.crawlFinished so the wrapped handler still receives
      // them, with empty fulltext. HashMap order is unspecified.
      for(Map.Entry<String, Metadata> id2profile : m_hsUserProfileId2UserProfile.entrySet())
      {
        super.processNewData(id2profile.getValue(), "");
      }
      LoggerFactory.getLogger(UserShoeDumpPostprocessor.class.getName()).info("..finished. Start writing shoe profiles");
      for(Map.Entry<String, Metadata> id2profile : m_hsUserShoeId2ShoeProfile.entrySet())
      {
        super.processNewData(id2profile.getValue(), "");
      }

      super.crawlFinished();
    }


    @Override
    public void processNewData(Metadata aMetadata, String aStrFulltext)
    {
      // the metadata "DataEntityId" is set to the absolute path of the file that was given during crawling. There we define what is important for this datasource.
      aMetadata.remove("dataEntityId");

      String strUserId = aMetadata.get("UserProfileID");
      // For example, type "Road" and name "X" give "Road X". A missing part becomes the text
      // "null" through string concatenation.
      String strShoeId = aMetadata.get("ShoeType") + " " + aMetadata.get("ShoeName");
      // when two shoes have the same name, they have different ids, but the same shoe id in the CSV. For these cases, add the distance, as a unique one, because it is sorted.
      String strId = strUserId + "_" + strShoeId + "_" + aMetadata.get("UserShoeID") + aMetadata.get("TotalDistance");

      aMetadata.add("dataEntityId", strId);


      aMetadata.remove("Content-Type");
      aMetadata.add("Content-Type", "shoeCsvEntry");


      LinkedList<String> llDateAtts = CollectionUtilz.createLinkedList("LastUpdated", "ExaLastModified", "LastUsed");

      // Only non-blank dates are converted and renamed to the _tdts field; blank ones keep their
      // original name.
      for(String strDateAtt : llDateAtts)
      {
        String strDate = aMetadata.get(strDateAtt);

        if(!StringUtils.nullOrWhitespace(strDate))
        {
          // convert the date into Solr's date format and store it under a date field name
          strDate = DateUtils.date2SolrString(DateParser.parseDateString(strDate));
          aMetadata.remove(strDateAtt);
          aMetadata.add(strDateAtt + "_tdts", strDate);
        }
      }

      // Numbers and strings are renamed whether or not a value is present, so later reads must use
      // the suffixed names.
      LinkedList<String> llNumberAtts = CollectionUtilz.createLinkedList("TotalDistance", "StartingDistance");
      for(String strAtt : llNumberAtts)
      {
        String strVal = aMetadata.get(strAtt);

        aMetadata.remove(strAtt);
        aMetadata.add(strAtt + "_tis", strVal);
      }

      LinkedList<String> llStringAtts = CollectionUtilz.createLinkedList("UserProfileID", "IsDefault", "ISActive", "UserShoeID", "RetireMessageSent");
      for(String strAtt : llStringAtts)
      {
        String strVal = aMetadata.get(strAtt);

        aMetadata.remove(strAtt);
        aMetadata.add(strAtt + "_ss", strVal);
      }


      // A profile is created on the first row of each user. Every row then appends its shoe
      // fields, because Tika Metadata.add appends values, so the multi-valued fields grow by one
      // value per row.
      Metadata userProfile = m_hsUserProfileId2UserProfile.get(strUserId);
      if(userProfile == null)
      {
        userProfile = new Metadata();

        userProfile.add("Content-Type", "userProfile");
        userProfile.add("dataEntityId", aMetadata.get("UserProfileID_ss"));
        LinkedList<String> ll2InitialAddAtts = CollectionUtilz.createLinkedList("UserProfileID_ss");
        for(String strAttName : ll2InitialAddAtts)
        {
          userProfile.add(strAttName, aMetadata.get(strAttName));
        }

      }

      LinkedList<String> ll2AddAtts = CollectionUtilz
        .createLinkedList("ShoeName", "ShoeType", "UserShoeID_ss", "StartingDistance_tis", "LastUpdated_tdts", "ExaLastModified_tdts", "LastUsed_tdts", "ISActive_ss");
      for(String strAttName : ll2AddAtts)
      {
        userProfile.add(strAttName, aMetadata.get(strAttName));
      }
      userProfile.add("shoeId_ss", strShoeId);
      m_hsUserProfileId2UserProfile.put(strUserId, userProfile);


      // A shoe profile is created once per shoe string, and each row appends its user id to it.
      Metadata shoeProfile = m_hsUserShoeId2ShoeProfile.get(strShoeId);
      if(shoeProfile == null)
      {
        shoeProfile = new Metadata();

        shoeProfile.add("Content-Type", "shoeProfile");
        shoeProfile.add("dataEntityId", strShoeId);
        LinkedList<String> ll2InitialAddAtts = CollectionUtilz.createLinkedList("ShoeName", "ShoeType", "UserShoeID_ss");
        for(String strAttName : ll2InitialAddAtts)
        {
          shoeProfile.add(strAttName, aMetadata.get(strAttName));
        }
      }

      ll2AddAtts = CollectionUtilz.createLinkedList("UserProfileID_ss");
      for(String strAttName : ll2AddAtts)
      {
        shoeProfile.add(strAttName, aMetadata.get(strAttName));
      }

      // Remove followed by add keeps a single summed value. For example, rows with 120 and then 80
      // leave "200". A non-integer value makes Integer.valueOf throw NumberFormatException.
      LinkedList<String> ll2SumAtts = CollectionUtilz.createLinkedList("TotalDistance_tis", "StartingDistance_tis");
      for(String strAtt2Sum : ll2SumAtts)
      {
        String strValueNew = aMetadata.get(strAtt2Sum);
        if(!StringUtils.nullOrWhitespace(strValueNew))
        {
          int iValueNew = Integer.valueOf(strValueNew);

          int iValueOld = 0;
          String strValueOld = shoeProfile.get(strAtt2Sum);
          if(!StringUtils.nullOrWhitespace(strValueOld))
          {
            iValueOld = Integer.valueOf(strValueOld);
          }

          shoeProfile.remove(strAtt2Sum);
          shoeProfile.add(strAtt2Sum, String.valueOf(iValueNew + iValueOld));
        }
      }
      m_hsUserShoeId2ShoeProfile.put(strShoeId, shoeProfile);


      // The row itself goes on after being merged into both profiles.
      super.processNewData(aMetadata, aStrFulltext);
    }

  }


  public static void main(String[] args) throws Exception
  {
    SolrIndexCreator solrIndexCreator = new SolrIndexCreator()
    {
      @Override
      public DataSinkContentHandlerDecorator getPostprocessingHandler()
      {
        return new UserShoeDumpPostprocessor();
      }
    };

    solrIndexCreator.createIndex(args);
  }
}
