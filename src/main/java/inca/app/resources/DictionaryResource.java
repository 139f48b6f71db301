/*
 * Loads word lists from /dicts/<name>.bin through the inherited indexed store and caches each list
 * by name. A file holds a word count followed by that many UTF strings.
 */
package inca.app.resources;

import com.welrevia.dev.infra.app.IStoreManager;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public class DictionaryResource extends IndexedResource {

    public static String[] NULL_DICTIONARY = new String[0];

    private Hashtable m_cache = new Hashtable();

    public DictionaryResource(IStoreManager pStoreManager) {
        super(pStoreManager, "dictionary");
    }

    public String[] getDictionary(String name) {
        String[] dic = (String[]) m_cache.get(name);
        if(dic == null) {
            String fileName = "/dicts/" + name + ".bin";
            InputStream is = getFile(fileName);
            if(is != null) {
                try {
                    dic = parseDictionary(is);
                    is.close();
                } catch (Exception x) {
                    // A read error leaves dic null, so the empty dictionary is used below.
                    x.printStackTrace();
                }
            }
        }

        // A missing or unreadable file yields the shared empty array, which is cached too, so a
        // failed name is not retried.
        if(dic == null) {
            dic = NULL_DICTIONARY;
        }

        m_cache.put(name, dic);

        return dic;
    }

    private String[] parseDictionary(InputStream is) throws IOException {
        DataInputStream dis = new DataInputStream(is);
        int size = dis.readInt();
        String[] words = new String[size];
        for(int i=0 ; i<size ; i++) {
            words[i] = dis.readUTF();
        }
        return words;
    }
}
