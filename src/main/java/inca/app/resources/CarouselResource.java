/*
 * Reads carousel definitions from /carousel.bin into a table keyed by carousel name, each entry an
 * array of widgets described by string property tables. The file holds a carousel count, then per
 * carousel its name and widget count, and per widget a property count followed by that many
 * key/value string pairs.
 */
package inca.app.resources;

import bradavik.common.app.AResource;

import com.welrevia.dev.infra.app.IStoreManager;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public class CarouselResource extends AResource {
    private Hashtable m_carousels;

    public CarouselResource(IStoreManager pStoreManager) {
        super(pStoreManager);

        m_resName = "carousel";
        m_fileName = "/carousel.bin";
    }

    protected void readResource(DataInputStream in) throws IOException {
    	int numOfCarousels = in.readInt();
    	m_carousels = new Hashtable();

    	for (int i=0; i<numOfCarousels; i++) {
            String carouselName = in.readUTF();
            int numOfWidgets = in.readInt();
            Hashtable [] widgetProperties = new Hashtable[numOfWidgets];

        	for (int j=0; j<numOfWidgets; j++) {
                Hashtable properties = new Hashtable();
    			int numOfProperties = in.readInt();

                for (int k=0; k<numOfProperties; k++) {
                    String key = in.readUTF();
                    String val = in.readUTF();
                    properties.put(key, val);
                }

                widgetProperties[j] = properties;
            }

            // A repeated carousel name replaces the earlier entry.
            m_carousels.put(carouselName, widgetProperties);
        }
    }

    public Hashtable[] getWidgets(String carouselName) {
        // Returns null for an unknown name; m_carousels is only created by readResource, so this
        // must run after the resource was read.
        return (Hashtable[]) m_carousels.get(carouselName);
    }

    public InputStream getFile(String fileName) {
        return IncaResourceManager.getInstance().getFileAsInputStream(m_resName, fileName);
    }
}
