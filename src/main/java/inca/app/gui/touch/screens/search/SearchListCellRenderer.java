/*
 * Renders each search-list row by building its center content from binary layout templates, which
 * are read through ResourceFiles and turned into components by a ComponentBuilder. setListItem
 * classifies the model value with getListItemType, which may also rewrite the item's template
 * name, and then one of three builders fills the container slot that createCenterComponent or
 * createSelectedCenterComponent prepared for that selection state. Parsed template nodes are
 * cached by template name plus selection flag, and whether a template file exists is cached
 * separately by name. The renderer is also the builder's listener: it exposes the current item's
 * location while setListItem runs, and it remembers the selected row's content so
 * getTickeredFocusComponent can find a component to scroll.
 */
package inca.app.gui.touch.screens.search;

import bradavik.common.component.ContainerNode;
import bradavik.common.location.Location;
import bradavik.common.util.ResourceFiles;

import com.sun.lwuit.Command;
import com.sun.lwuit.Component;
import com.sun.lwuit.Container;
import com.sun.lwuit.Label;
import com.sun.lwuit.Painter;
import com.sun.lwuit.events.ActionListener;
import com.sun.lwuit.layouts.BorderLayout;
import com.welrevia.dalranor.controls.TMTextArea;
import com.welrevia.dalranor.touch.ShkCellRenderer;
import com.welrevia.dalranor.touch.TouchButton;
import com.welrevia.dalranor.touch.controls.TMList;

import inca.app.gui.shared.misc.ComponentBuilder;
import inca.app.gui.shared.misc.IComponentBuilderListener;
import inca.app.gui.shared.search.SearchingModel;
import inca.app.gui.touch.screens.commute.HomeWorkDefineScreen;
import inca.app.protocol.search.SearchGroup;
import inca.app.protocol.search.SearchItem;
import inca.app.protocol.search.SearchItemTypeAction;
import inca.app.protocol.search.SearchItemTypeLocation;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

public class SearchListCellRenderer extends ShkCellRenderer implements IComponentBuilderListener {
    
    /**
     * Marker stored in m_templateHash for templates whose ".bin" resource was found; missing ones
     * are stored as "", so a null lookup means the name has not been probed yet.
     */
    private static String TRUE_VALUE = "true";

    /**
     * Container of the currently selected item, used to find the component to ticker.
     */
	Component m_TickerlistItem;

    /**
     * Search item currently being rendered, exposed to the component builder.
     */
    private SearchItem m_searchItem;

    /**
     * Cache of loaded template nodes, keyed by template name and selection state.
     */
    Hashtable m_hashOfSearchResultsTemplates = new Hashtable();

    /**
     * Created in the constructor; every generate call passes this renderer as the builder's
     * listener.
     */
    ComponentBuilder m_componentBuilder = null;
    /**
     * Two center containers: index 0 for the selected item, index 1 for regular items.
     */
    private Container[] m_centerContainer = new Container[2];
	TMList m_list;
	int m_origin;
	SearchScreen m_screen;
	int m_rendererMode;
	SearchingModel m_searchingModel;
	
	// caches whether a template file exists ("true") or not ("")
	private Hashtable m_templateHash;
	
	/**
	 * 
	 * @param origin
	 * @param screen
	 */
	public SearchListCellRenderer(int origin, SearchScreen screen) {
		super(screen, screen.m_list, 1036, 1035);
	    // The screen's list must already exist, because the model cast below and the selection
	    // listener registration both go through it.
	    m_list = screen.m_list;
		m_origin = origin;
		m_screen = screen;
		m_rendererMode = 0;
		// The cast requires the list model to be a SearchingModel, which supplies group item names
		// and category counts for group rows.
		m_searchingModel = (SearchingModel)m_list.getModel();
		
	    m_componentBuilder = new ComponentBuilder();
	    
	    m_screen.m_list.addSelectionListener(this);
	    
	    m_templateHash = new Hashtable();
	}

	/**
     * Creates a container for a location from the binary template named by the location's "xsrt" parameter.
     * If that template is missing, "poit_srchResFull" or "poit_srchRes" is used instead.
     * @param index the list index of the item
     * @param loc the location of the list item
     * @param isSelected whether the item is selected
     * @return the generated container, or null if the template produced no components
     */
    private Container createListItemsWithTemplates(int index, Location loc, boolean isSelected) {
        Container container = null;
        
        // A location without parameters gets an empty map, so the lookups below and the builder
        // still receive a map.
        Hashtable locationParams = loc.m_locationParamsHash != null ? loc.m_locationParamsHash : new Hashtable();
        String templateFileFromLocation = (String)locationParams.get("xsrt");
        // fall back to the default templates when the location's template is not available
        if(templateFileFromLocation == null || ResourceFiles.getFile(templateFileFromLocation + ".bin" , 0) == null){
            if(locationParams.containsKey("DFD")) {
                templateFileFromLocation = "poit_srchResFull" ;
            } else {
                templateFileFromLocation = "poit_srchRes";
            }
        }
        
        // The cache key appends the boolean, e.g. "poit_srchRes" with true gives
        // "poit_srchRestrue", so selected and unselected rows cache their nodes separately.
        container = createContainerFromTemplateFile(locationParams, templateFileFromLocation, templateFileFromLocation + isSelected);
        
        return container;
    }
    
    private Container createContainerFromTemplateFile(Hashtable hash, String templateFileName, String templateFileNameForHash) {
        Container container = null;
        // Looks up the parsed node by the name-plus-selection key and reads the ".bin" file only
        // on a miss.
        ContainerNode containerNode = (ContainerNode)m_hashOfSearchResultsTemplates.get(templateFileNameForHash);
        if (containerNode == null) {
            String templateFileFromLocationWithFullPath = templateFileName + ".bin";
            containerNode = loadContainerNodeFromBinary(templateFileFromLocationWithFullPath);
        }
        container = m_componentBuilder.generateGuiContainerFromNodeAndDynamicInfo(containerNode, hash, this, true);
        // An empty build yields null, so setCenterContainer adds nothing, and the node is not
        // cached; the file is read again on the next render of that key.
        if (container.getComponentCount() == 0) {
            container = null;
        } else if (!m_hashOfSearchResultsTemplates.containsKey(templateFileNameForHash)) {
            m_hashOfSearchResultsTemplates.put(templateFileNameForHash, containerNode);
        }
        return container;
    }
    
    /**
     * Clears the cached templates.
     */
    public void reset() {        
        // Only the node cache is cleared; the existence results in m_templateHash are kept.
        if (m_hashOfSearchResultsTemplates != null) {
            m_hashOfSearchResultsTemplates.clear();
        }
    }
    
    /** Sets up the list item button styling.
     *
     * @param listItemButton the button used as the base for the list element
     * @param item the object value to be represented by the list element
     */
    @Override
    protected void setListItemStyle (TouchButton listItemButton, Object item) {
        // Every item gets the same UIID, whatever its type.
        listItemButton.setUIID("ShkListItemSearch");
    }

     private ContainerNode loadContainerNodeFromBinary(String binaryTemplatePath) {
        InputStream inStream = ResourceFiles.getFile(binaryTemplatePath, 0);
        ContainerNode contNode;
        // A missing resource yields an empty ContainerNode instead of null, so the builder can
        // still be called and returns an empty container.
        if (inStream == null) {
            contNode = new ContainerNode();
        } else {
            DataInputStream binDis = new DataInputStream(inStream);
            contNode = new ContainerNode();
            try {
                // If reading fails, the error is printed and the partly filled node is returned;
                // the finally block closes the stream either way.
                contNode.read(binDis);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    binDis.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return contNode;
    }

     /**
      * 
      * @param list
      * @param modelValue
      * @return
      */
	@Override
	protected Container createCenterComponent(TMList list, Object modelValue) {		
		// Regular rows use slot 1; each call replaces the slot with a new container, which is then
		// returned.
		createCenterComponent(1, modelValue);
		
		return m_centerContainer[1];
	}

	/**
      * 
      * @param list
      * @param modelValue
      * @return
      */
    @Override
    protected Container createSelectedCenterComponent(TMList list, Object modelValue) {        
        // Selected rows use slot 0, kept apart from regular rows so both can be laid out
        // independently.
        createCenterComponent(0, modelValue);
        
        return m_centerContainer[0];
    }
    
    /**
     * 
     * @param selected
     * @param modelValue
     */
    private void createCenterComponent(int selected, Object modelValue) {
        
        // create a regular center component
        m_centerContainer[selected] = new Container();
        // BorderLayout lets setCenterContainer place the template content in the CENTER position.
        m_centerContainer[selected].setLayout(new BorderLayout());
        

        m_centerContainer[selected].setUIID("SearchListItemCenterTemplate");
    }

    /**
     * Sets the list item fields according to the type of the current object and its template
     * 
     * @param list      - list reference
     * @param container - container reference 
     * @param modelValue - the search result list item
     * @param index      - selected item index
     * @param isSelected - is the item selected flag
     */
    @Override
    protected void setListItem(TMList list, Container container, Object modelValue, int index, boolean isSelected) {        
        // get the relevant center container
        int selected;
        // Maps the selection state to the slot index used by createSelectedCenterComponent (0) and
        // createCenterComponent (1).
        if (isSelected) {
            selected = 0;
        } else {
            selected = 1;
        }
        if (m_centerContainer[selected] != null) {
                // Emptied first so content from the previous render of this slot does not pile up;
                // the null check covers a slot that has not been created yet.
                m_centerContainer[selected].removeAll();
        }
        
        // Besides returning the type, getListItemType may store a template name on the item, which
        // the template builder below reads.
        int itemListType = getListItemType(modelValue);
        
        switch (itemListType) {
            case 1: // SearchGroup
                setListItemAsGroupItem(list,((SearchGroup)modelValue), index, isSelected, selected);
                break;
            case 2: // SearchItem with template
            case 3: // SearchItem with default template
            case 4: // SearchItemTypeAction with action template
            case 5: // SearchItemTypeLocation with location template
                // Set before building so getLocationForComponentBuilder can hand this item's
                // location to the builder during generation.
                m_searchItem = (SearchItem)modelValue;
                setListItemAsTemplateSearchItem(list, (SearchItem)modelValue, index, isSelected, selected);
                break;
            case 6: // SearchItemTypeLocation of location type 15
                m_searchItem = (SearchItem)modelValue;
                setListItemAsTemplateSearchItemLocation(list, (SearchItemTypeLocation)modelValue, index, isSelected, selected);
                break;
            default:
                // Type 0 (neither a group nor a SearchItem) leaves the cleared slot empty and
                // returns without touching m_searchItem.
                return;
        }
        // Reset after building so builder callbacks made outside rendering get no location.
        m_searchItem = null;
    }

 
    /**
     * builds the item from the template of its location
     * 
     * @param list
     * @param item
     * @param index
     * @param isSelected
     * @param selected
     */
    private void setListItemAsTemplateSearchItemLocation(TMList list, SearchItemTypeLocation item, int index, boolean isSelected, int selected) {

        // Uses the location's parameters as dynamic data, with its "xsrt" template or one of the
        // two fallbacks chosen in createListItemsWithTemplates.
        Container ret_cont = createListItemsWithTemplates(index,item.m_Location, isSelected);

        setCenterContainer(ret_cont, isSelected, selected);
    }

    /**
     * builds the item from its template
     * @param list
     * @param item
     * @param index
     * @param isSelected
     * @param selected
     */
    private void setListItemAsTemplateSearchItem(TMList list, SearchItem item, int index, boolean isSelected, int selected) {
        Container itemContainer = null;

        // The item's parameter hash is the dynamic data, and m_TemplateName is the name
        // getListItemType verified or assigned.
        itemContainer = createContainerFromTemplateFile(item.getSearchItemParanHash(),item.m_TemplateName, item.m_TemplateName + isSelected);

        setCenterContainer(itemContainer, isSelected, selected);
    }

    /**
     * 
     * @param list
     * @param group
     * @param index
     * @param isSelected
     * @param selected
     */
    private void setListItemAsGroupItem(TMList list, SearchGroup group, int index, boolean isSelected, int selected) {
        Container groupContainer;
        // The group falls back to "groupTemplate" when its own name is empty or has no ".bin"
        // file, and the fallback is written back into the group.
        if (group.m_TemplateName == null || group.m_TemplateName.length() == 0 || ResourceFiles.getFile(group.m_TemplateName + ".bin", 0) == null) {
            group.m_TemplateName = "groupTemplate";
        }
        groupContainer = getDynamicGroupContainer(group, isSelected);
        
        setCenterContainer(groupContainer, isSelected, selected);
    }

    /**
     * 
     * @param centerContainer
     * @param isSelected
     * @param selected
     */
    private void setCenterContainer(Container centerContainer, boolean isSelected, int selected) {
        // A null container (empty template) leaves the slot empty, but for a selected row
        // m_TickerlistItem is still overwritten, here with null.
        if (centerContainer != null) {
            m_centerContainer[selected].addComponent(BorderLayout.CENTER, centerContainer);
        }

        if (isSelected) {
            m_TickerlistItem = centerContainer;
        }
    }
    
    /**
     * 
     * @param item
     * @return
     */
    private int getListItemType(Object item) {
        // 0 remains for values that are neither groups nor SearchItems, and setListItem ignores
        // them.
        int itemType = 0;
        
        if (item instanceof SearchGroup) {
            itemType = 1;
        } else if (item instanceof SearchItem) {
            SearchItem searchItem = (SearchItem)item;
            // Checks run in order: the item's own existing template gives 2, then a location's
            // existing "xsrt" template gives 2, then an empty ID with location type 0x0f gives 6,
            // other locations give 5, actions 4 and anything else 3. For example, a location with
            // ID "", type 15 and no usable template becomes 6.
            if (searchItem.m_TemplateName != null && searchItem.m_TemplateName.length() > 0 && isTemplateExist(searchItem.m_TemplateName)) {
                itemType = 2;
            } else {
                if (item instanceof SearchItemTypeLocation) {
                    SearchItemTypeLocation searchItemTypeLoc = (SearchItemTypeLocation)item;
                    if (searchItemTypeLoc.m_Location.m_locationParamsHash != null && searchItemTypeLoc.m_Location.m_locationParamsHash.containsKey("xsrt") && 
                        isTemplateExist((String)searchItemTypeLoc.m_Location.m_locationParamsHash.get("xsrt"))) {
                        itemType = 2;
                        // Copying the name makes setListItemAsTemplateSearchItem build from the
                        // "xsrt" template, and later classifications of this item take the first
                        // branch.
                        searchItem.m_TemplateName = (String)searchItemTypeLoc.m_Location.m_locationParamsHash.get("xsrt");
                    } else {
                        if (searchItemTypeLoc.m_ID.equals("")) {
                             if (searchItemTypeLoc.m_Location.m_type == 0x0f) {
                                 itemType = 6;
                             } else {
                                 // The default name is stored on the item itself, so it persists
                                 // across later renders.
                                 searchItem.m_TemplateName = "searchListItemLocationTemplate";
                                 itemType = 5;
                             }
                        } else {
                            searchItem.m_TemplateName = "searchListItemLocationTemplate";
                            itemType = 5;
                        }
                    }
                } else {
                    if (item instanceof SearchItemTypeAction) {
                        searchItem.m_TemplateName = "searchListItemActionTemplate";
                        itemType = 4;
                    } else {
                        searchItem.m_TemplateName = "searchListItemDefaultTemplate";
                        itemType = 3;
                    }
                }
            }
        }
        return itemType;
    }

    /**
     * 
     * @param templateName
     * @return
     */
    private boolean isTemplateExist(String templateName) {
        String fileExistInHash;
	boolean ret = false;
        // A null name returns false without caching. Otherwise each name probes ResourceFiles at
        // most once: a found file caches "true", and a missing one caches "", which compares false
        // afterwards.
        if (templateName != null) {
            fileExistInHash = (String)m_templateHash.get(templateName);
            if (fileExistInHash != null) {
                ret = fileExistInHash.equals(TRUE_VALUE);
            } else {
                if (ResourceFiles.getFile(templateName + ".bin", 0) != null)
                    ret = true;
                if (ret) {
                    m_templateHash.put(templateName,TRUE_VALUE);
                } else {
                    m_templateHash.put(templateName,"");
                }
            }
        }
        return ret;
    }

    /**
     * get dynamic groupContainer
     *
     * @param item
     * @param isSelected
     */
    private Container getDynamicGroupContainer(SearchGroup item, boolean isSelected) {
	// The first render builds the hash and marks the group as template-built, which
	// getTickeredFocusComponent checks before offering a ticker.
	if (item.m_DynamicParamsHash == null) {
            constructGroupItemDynamicHash(item);
            item.m_wasConstructedWithTemplates = true;
        }
        // While the group is loading, only the names entry is refreshed, once per load phase; the
        // flag stops it being recomputed on every repaint.
        if (item.isInLoad && !item.m_dynamicHashWasConstructedInLoad) {
            // only item names is updated
            item.m_DynamicParamsHash.put("GINIC",m_searchingModel.getGroupItemNamesInCategory(item, m_origin));
            item.m_dynamicHashWasConstructedInLoad = true;
        }
        if (!item.isInLoad) {
            // After loading ends, the names are recomputed once more and the load flag is cleared;
            // an invalidated hash also forces this refresh.
            if (item.m_dynamicHashWasConstructedInLoad || item.m_dynamicHashInvalidated) {
                item.m_DynamicParamsHash.put("GINIC",m_searchingModel.getGroupItemNamesInCategory(item, m_origin));
                item.m_dynamicHashWasConstructedInLoad = false;
            }
            if (item.m_dynamicHashInvalidated) {
                // The count becomes display text: 0 gives " ", 7 gives "7", and 16 gives "15+".
                // This is the same rule constructGroupItemDynamicHash applies.
                int count = m_searchingModel.getCategoryElementsCounts(item);
                String countText;
                if (count > 0) {
                    if (count > 15) countText = "15+" ;
                    else countText = count+"" ;
                } else {
                    countText = " ";
                }
                item.m_DynamicParamsHash.put("GIRC",countText);
                item.m_dynamicHashInvalidated = false;
            }
        }
        // Groups share the template cache, keyed by the template name plus the selection flag.
        return createContainerFromTemplateFile(item.m_DynamicParamsHash, item.m_TemplateName, item.m_TemplateName + isSelected);
    }

    /**
     * 
     * @param item
     */
    private void constructGroupItemDynamicHash(SearchGroup item) {
        // Builds the hash from scratch: names under "GINIC", count text under "GIRC", the group's
        // toString under "GITN", and "POI_ICON" only for a non-empty icon path.
        item.m_DynamicParamsHash = new Hashtable();
        item.m_DynamicParamsHash.put("GINIC", m_searchingModel.getGroupItemNamesInCategory(item, m_origin));
        int count = m_searchingModel.getCategoryElementsCounts(item);
        String str;
        if (count > 0) {
            if (count > 15) {
                str = "15+";
            } else {
                str = count + "";
            }
        } else {
             str = " ";
        }
        item.m_DynamicParamsHash.put("GIRC", str);
        item.m_DynamicParamsHash.put("GITN", item.toString());
        if (item.m_iconPath != null && item.m_iconPath.length() > 0) {
            item.m_DynamicParamsHash.put("POI_ICON", item.m_iconPath);
        }
        if (item.m_ExtraInformation != null) {
            // Extra information is copied last, so its entries can overwrite the keys set above;
            // entries with a null key or value are skipped.
            Enumeration keysEnumeration = item.m_ExtraInformation.keys();
            while (keysEnumeration.hasMoreElements()) {
                Object currentKey = keysEnumeration.nextElement();
                Object currentValue = item.m_ExtraInformation.get(currentKey);
                if (currentKey != null && currentValue != null) {
                    item.m_DynamicParamsHash.put(currentKey, currentValue);
                }
            }
        }
    }


    /**
     * returns the current focused label for Marquee
     * @return
     */
    @Override
    public Component getTickeredFocusComponent() {
        Component focusedLabel = null;
        Object selectedObj = m_searchingModel.getSelectedComponent();
        // A ticker component is offered only when m_TickerlistItem is set and the selection is a
        // location or a template-built group; any other selection returns null.
        if (m_TickerlistItem != null && selectedObj instanceof SearchItemTypeLocation) { //for SearchItemTypeLocation
            focusedLabel = getFirstTickeredLabelFromContainer(m_TickerlistItem);
        } else if (m_TickerlistItem != null && selectedObj instanceof SearchGroup) { //for SearchGroup
            SearchGroup searchGroupItem = (SearchGroup)selectedObj;
            if (searchGroupItem.m_wasConstructedWithTemplates) {
                focusedLabel = getFirstTickeredLabelFromContainer(m_TickerlistItem);
            } else {
                focusedLabel = null;
            }
        }
        
        return focusedLabel;
    }

    /**
     * 
     * @param component
     * @return
     */
    private Component getFirstTickeredLabelFromContainer(Component component) {
        // Depth-first search in child order: the first Label with ticker enabled or enabled
        // TMTextArea wins, nested containers are searched recursively, and a non-container
        // argument is checked directly.
        if (component instanceof Container) {
                Container tmpContainer = (Container) component;
                int numOfChildren = tmpContainer.getComponentCount();
                for (int i=0 ; i<numOfChildren ; i++) {
                    Component tmpComp = tmpContainer.getComponentAt(i);
                    if (tmpComp instanceof Label && ((Label) tmpComp).isTickerEnabled()) {
                        return (Label)tmpComp;
                    } else if (tmpComp instanceof TMTextArea &&
                        ((TMTextArea) tmpComp).isEnabled()) {
                        return (TMTextArea)tmpComp;
                    } else if (tmpComp instanceof Container) {
                        Component tmp = getFirstTickeredLabelFromContainer((Container)tmpComp);
                        if (tmp != null) {
                            return tmp;
                        }
                    }
                }
            } else if (component instanceof Label && ((Label) component).isTickerEnabled()) {
                return (Label)component;
            } else if (component instanceof TMTextArea &&
                ((TMTextArea) component).isEnabled()) {
                return (TMTextArea)component;
            }
            return null;
    }

   /**
    * 
    * @param list
    * @param modelValue
    * @param index
    * @param isSelected
    * @return
    */
    @Override
    protected boolean isNextVisible(TMList list, Object modelValue, int index, boolean isSelected) {
        boolean nextVisible = false;
        // The chevron is off for null or non-location values and whenever the app's search flow
        // listener is a HomeWorkDefineScreen.
        if (modelValue != null && (!(m_screen.m_app.getSearchFlowListener() instanceof HomeWorkDefineScreen)) && (modelValue instanceof SearchItemTypeLocation)){
            SearchItemTypeLocation locItem = (SearchItemTypeLocation)modelValue;
            // An "NXT_V" parameter overrides the location: exactly "1" shows the chevron, and any
            // other value hides it. Without it, isChevronAvailable decides.
            if ((locItem.m_Location.m_locationParamsHash != null) && (locItem.m_Location.m_locationParamsHash.containsKey("NXT_V"))) {
                nextVisible = ((String)locItem.m_Location.m_locationParamsHash.get("NXT_V")).equals("1");
            } else {
                nextVisible = ((SearchItemTypeLocation)modelValue).m_Location.isChevronAvailable();
            }
        }
        return nextVisible;
    }

//******************** IComponentBuilderListener implementation ********************//   

    /**
     * {@inheritDoc}
     */
    @Override
    public void addAdvertiseImageForComponentBuilder(Label imgLabel) {}

    /**
     * {@inheritDoc}
     */
    @Override
    public void addKeyBindComponent(Component editComponent, String keyBind) {}

    /**
     * {@inheritDoc}
     */
    @Override
    public void addMenuItemToScreenForComponentBuilder(Command menuCommand, boolean isCenterItem) {}
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void addUrlBasedImageComponentForComponentBuilder(Label imgLabel, String url) {}
    
    /**
     * {@inheritDoc}
     */
    @Override
    public Component addWeatherComponentForComponentBuilder(Component comp) { return null;}
    
    /**
     * {@inheritDoc}
     */
    @Override
    public ActionListener getActionListenerForComponentBuilder() { return null;}
    
    /**
     * {@inheritDoc}
     */
    @Override
    public Location getLocationForComponentBuilder() {
        // Returns the location of the SearchItem being rendered; outside setListItem, and while a
        // group is built, m_searchItem is null, so this returns null.
        Location ret = null;
        if (m_searchItem != null) {
            ret = m_searchItem.m_Location;
        }
        return ret;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public Painter getMapPainterForComponentBuilder() { return null;}
    
    /**
     * Phone numbers reported by the builder are ignored, like the other builder callbacks in this
     * class that do nothing or return null.
     */
    @Override
    public void setPhoneNumber(String number) {}
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void setHeaderForComponentBuilder(Component headerComp, String headerConstraint) {}
}
