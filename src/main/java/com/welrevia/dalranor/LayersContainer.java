/*
 * Keeps each child in a named layer slot of an XYLayout container. The slot index is the position
 * of the name in getLayersPriorities. On first use (adding, looking up or removing), every slot is
 * filled with an invisible placeholder label. Adding with a layer name swaps whatever occupies
 * that slot for the new component, and removeComponent can put the placeholder back. Adds without
 * a layer name are refused, so slot indices stay aligned with the priority list.
 */
package com.welrevia.dalranor;

import com.sun.lwuit.Component;
import com.sun.lwuit.Container;
import com.sun.lwuit.layouts.Layout;
import com.welrevia.dalranor.controls.TMLabel;

public abstract class LayersContainer extends Container
{
    private String[] m_layers;
    private Component[] m_placeHolder;
    /**
     * Records whether the component replaced by the last add was a placeholder; removeComponent
     * re-inserts a detached placeholder only when this is true.
     */
    private boolean m_isSavedPlaceHolder;

    /**
     * Layer masks; each relayout request copies the existing-layers mask into the should-layout
     * mask.
     */
    int m_bmLayerShouldLayout = 0x0;
    int m_bmLayersExist = 0x0;
    
    /**
     * Creates a Container with the given layout manager
     * 
     * @param layout
     *            the Layout manager to be used
     */
    public LayersContainer( Layout layout )
    {
        setLayout ( layout );
    }

    public LayersContainer()
    {
        super(new XYLayout());
    }
    
    public void setLayout( Layout layout )
    {
        // The check also covers the constructor's call, so any layout other than XYLayout fails at
        // construction.
        if (  layout instanceof XYLayout )
            super.setLayout(layout);
        else
            throw new IllegalArgumentException ( "LayersContainer works only with XYLayout" );
    }
    
    /**
     * The order defines the slot indices: the first name is index 0, the next is 1, and so on.
     */
    abstract protected String[] getLayersPriorities();
    
    private void initPlaceHolder(int nLayers)
    {
    	m_placeHolder = new Component[nLayers];
    	for (int i=0; i<nLayers; i++)
    	{
    		// Each placeholder is invisible and unfocusable, so an empty slot draws nothing and
    		// takes no input; its text only names the index.
    		m_placeHolder[i] = new TMLabel("layer num: " + i);
    		m_placeHolder[i].setVisible(false);
    		m_placeHolder[i].setFocusable(false);
    		// super is used because this class's own index overload throws.
    		super.addComponent(i, m_placeHolder[i]);
    	}
    }
    
    private void createLayers()
    {
    	m_layers = getLayersPriorities();
    	if (m_layers == null)
    	{
    		try
    		{
    			throw new Exception("LWUIT WELREVIA: No Priorities was defined");
	    	}
	    	catch(Exception e)
	    	{
	    		e.printStackTrace();
	    	}
    	}
    	initPlaceHolder(m_layers.length);
    }
    
    public void addComponent(Component cmp) 
    {
    	// Without a layer name the slot can't be determined, so both unconstrained overloads
    	// refuse.
    	throw new IllegalArgumentException ( "Cannot add component to LayersContainer without constraint parameter" );
    }
    
    public void addComponent(int index, Component cmp) 
    {
    	throw new IllegalArgumentException ( "Cannot add component to LayersContainer without constraint parameter" );
    }
    
    public void addComponent(Object constraints, Component cmp) 
    {
    	if (m_placeHolder == null)
    		createLayers();
    	
    	// For example, with priorities {"bg","content","popup"}, the constraint "content" gives id
    	// 1, and the child at index 1 is swapped out.
    	int id = getLayerNum(constraints);
		Component previous = getComponentAt(id);
		
		// Adding the component already in that slot changes nothing.
		if (previous != null && previous != cmp)
		{
			m_isSavedPlaceHolder = (previous == m_placeHolder[id]);
			if (previous.getParent() == this)
				replace(previous, cmp, null);
		}
    }
    
    public int getLayerNum(Object layerId)
    {
    	if (m_placeHolder == null)
    		createLayers();
    	
    	int res = -1;
    	int nLayers = m_layers.length;
    	
    	// Linear search; with duplicate names the first match wins, and an unknown name gives -1.
    	for (byte i=0; i<nLayers; i++)
    	{
    		if (m_layers[i].equals(layerId))
    		{
    			res = i;
    			break;
    		}
    	}
    	
    	return res;
    }
    
    public Component getComponentInLayer(String layerId)
    {
    	int layer = getLayerNum(layerId);
    	Component res = null;
    	// The range check turns an unknown name (-1) into a null result.
    	if (layer >= 0 && layer < m_placeHolder.length) // check the layer is in range
    	{
	    	// A slot that holds only its placeholder is reported as empty (null).
	    	if (m_placeHolder[layer] != getComponentAt(layer))
	    		res = getComponentAt(layer);
    	}
    	
    	return res;
    }
    
    public void removeComponent(Component cmp) 
    {
    	if (m_placeHolder == null)
    		createLayers();
   		for (int i=0; i<m_placeHolder.length; i++)
   		{
   			Component comp = getComponentAt(i);
   			if (comp == cmp)
   			{
   				// The placeholder goes back in at index i before cmp is removed; cmp shifts to i+1
   				// and is then removed by reference, so the slot order is kept.
   				if (m_placeHolder[i].getParent() == null && m_isSavedPlaceHolder)
   					super.addComponent(i, m_placeHolder[i]);
   				m_isSavedPlaceHolder = true;
   				super.removeComponent(cmp);
   				break;
   			}
   		}
    }
    
    public void reLayout()
    {
    	m_bmLayerShouldLayout = m_bmLayersExist;
    }
	
    protected void setShouldCalcPreferredSize(boolean shouldCalcPreferredSize)
	{
			super.setShouldCalcPreferredSize(shouldCalcPreferredSize);
			// Any preferred-size recalculation also marks every existing layer for layout.
			m_bmLayerShouldLayout = m_bmLayersExist;			
	}

	protected String paramString()
	{
		String str = super.paramString();
		str += "\nLayers:";
		// Before the layers are created, only the header line is appended.
		for (int i=0; m_layers != null && i<m_layers.length; i++)
			str += "\n\t"+m_layers[i];
		
		return str;
	}
}
