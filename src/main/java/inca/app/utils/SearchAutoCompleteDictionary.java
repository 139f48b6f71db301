/*
 * Suggests completions for search text by checking the user's "SearchBar" history first and then a
 * word list that the resource manager picks by country. The history is the Entries object that
 * UserEntries keeps for that id, and it is held directly, so strings added to it later are
 * searched without a refresh. setCountry swaps the word list, using "default" when the country is
 * null or has no list. getAllItems and isTextInDictionaries read the same two sources for listing
 * and exact lookup.
 */
package inca.app.utils;

import com.sun.lwuit.text.IAutoCompleteDictionary;

import inca.app.Polaris;
import inca.app.resources.DictionaryResource;
import inca.app.resources.IncaResourceManager;

import java.util.Vector;

public class SearchAutoCompleteDictionary implements IAutoCompleteDictionary
{
    /**
     * Array of word lists that every loop walks in full, though only slot 0 is ever filled here.
     */
    private String[][] dictionaries;
    private Polaris m_app;
    private UserEntries.Entries m_userEntries;

    public SearchAutoCompleteDictionary(Polaris app)
    {
        dictionaries = new String[1][];
        m_app = app;
        m_userEntries = m_app.m_userEntries.getEnries("SearchBar");

        dictionaries[0] = IncaResourceManager.getInstance().getDictionary().getDictionary("default");
    }

    public void setCountry (String c)
    {
        if (c == null)
            dictionaries[0] = IncaResourceManager.getInstance().getDictionary().getDictionary("default");
        else
        {
            String croppedCountry = c;
            // Only the part before the first hyphen selects the list, so "en-US" looks up "en".
            int tempIndex = c.indexOf("-");
            if (tempIndex >= 0)
                croppedCountry = c.substring(0, tempIndex);
            
            dictionaries[0] = IncaResourceManager.getInstance().getDictionary()
                                                               .getDictionary(croppedCountry);
            
            // Unknown countries come back as the NULL_DICTIONARY instance, compared by identity,
            // and fall back to "default".
            if (dictionaries[0] == DictionaryResource.NULL_DICTIONARY)
                dictionaries[0] = IncaResourceManager.getInstance().getDictionary().getDictionary("default");
        }
    }
    
    /**
     * Try to auto complete the search text
     * 
     * @param prefix the input string
     * @return the suggested string
     */
    public String autoComplete(String prefix)
    {
        // m_count bounds the history search because the fixed 15-slot array may hold unused slots
        // past it; the history is ordered most recent first, so its newest match wins over any
        // dictionary word.
        String match = searchWords(m_userEntries.m_data, m_userEntries.m_count, prefix);
        if (match == null)
            for (int i = 0; i < dictionaries.length; i++)
            {
                String[] dictionary = dictionaries[i];
                match = searchWords(dictionary, dictionary.length, prefix);
                if (match != null)
                    return match;
            }
    
        return match;
    }

    /**
     * Returns the first word in list order whose lowercased form starts with the prefix as passed
     * and that is not equal to the prefix ignoring case. For example, prefix "par" over ["Par",
     * "paris"] skips "Par" and returns "paris". A null or empty prefix or a null list gives null.
     */
    private String searchWords(String[] words, int len, String prefix)
    {
        String match = null;
        if (words != null && prefix != null && prefix.length() > 0)
            for (int i = 0; i < len; i++)
            {
                String word = words[i];
                if ((word != null) && word.toLowerCase().startsWith(prefix) && !word.equalsIgnoreCase(prefix))
                {
                    match = words[i];
                    break;
                }
            }
        return match;
    }
    
    /**
     * Retrieve all items: user entries first, then dictionary words.
     * 
     * @see com.sun.lwuit.text.IAutoCompleteDictionary#getAllItems()
     * @return the list of all available suggestion items
     */

    public String[] getAllItems()
    {
        Vector itemsVector = new Vector();
        
        // Walks the whole backing array rather than m_count, relying on the null and empty check
        // to skip unused slots.
        int numUserEntries = m_userEntries.m_data.length;
        for (int n = 0; n < numUserEntries; n++)
        {
            String item = m_userEntries.m_data[n];
            if (item != null && item.length() > 0)
                itemsVector.addElement(item);
        }
        
        int numDictionaries = dictionaries.length;
        for (int d = 0; d < numDictionaries; d++)
            for (int n = 0; n < dictionaries[d].length; n++)
            {
                String item = dictionaries[d][n];
                if (item != null && item.length() > 0)
                    itemsVector.addElement(item);
            }
        
        String[] items = new String[itemsVector.size()];
        itemsVector.copyInto(items);
        return items;
    }

	/**
	 * Exact case-insensitive match against the dictionaries only, never the user history. text
	 * must not be null.
	 */
	public boolean isTextInDictionaries(String text) {
		int numDictionaries = dictionaries.length;
		boolean isSearchInDictionary = false;
		loop:for (int d = 0; d < numDictionaries; d++)
		{
			int dictionaryLength = dictionaries[d].length;
			for (int n = 0; n < dictionaryLength; n++)
			{
				String item = dictionaries[d][n];
				if (item != null && item.length() > 0)
				{
					if (text.equalsIgnoreCase(item))
					{
						isSearchInDictionary = true;
						break loop;
					}
				}
			}
		}
		
		return isSearchInDictionary;
	}
}
