package inca.app.gui.touch.screens.details;

import static org.junit.Assert.assertEquals;

import bradavik.common.component.ButtonComponentNode;
import bradavik.common.component.ComponentNode;
import bradavik.common.component.ContainerNode;

import inca.app.gui.shared.misc.ComponentBuilder;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.util.Hashtable;

import org.junit.Test;

/**
 * The bundled place templates (loct, poit) as ContainerNode reads them, and what ComponentBuilder
 * keeps of them for a place: a button or component that needs a key the place lacks is left out.
 */
public class DetailsTemplateTest {

    @Test
    public void placeTemplatesKeepWhatThePlaceHasDataFor() throws Exception {
        Hashtable place = new Hashtable();
        place.put("PN", "555-0111");
        place.put("EM", "mailto:olive@oliveroadcafe.example.invalid");
        place.put("WURL", "http://127.0.0.1:8080/weather.html");
        for (String name : new String[] {"loct", "poit"}) {
            ContainerNode root = new ContainerNode();
            try (DataInputStream in = new DataInputStream(new FileInputStream("src/main/res/raw/ctemplate0" + name + "_bin"))) {
                root.read(in);
                assertEquals(name, -1, in.read());
            }
            String kept = "";
            for (Object child : root.m_componentsList) {
                ComponentNode node = (ComponentNode) child;
                if (new ComponentBuilder().checkIfComponentShouldNotBeUsed(node.m_dependsOnValue, place)) {
                    continue;
                }
                if (node instanceof ButtonComponentNode) {
                    ButtonComponentNode button = (ButtonComponentNode) node;
                    kept += button.m_action + (button.m_actionParams == null ? " " : ":" + button.m_actionParams + " ");
                } else if (node.m_componentType == 7) {
                    kept += "weather" + node.m_componentSubType + " ";
                }
            }
            // no web page: neither browser (2) nor in-app (39) button
            assertEquals(name, "weather1 3 4 23 5 9:@PN 7:@EM 31:SEARCH_CATEGORY=cafe 25 12 ", kept);
        }
    }
}
