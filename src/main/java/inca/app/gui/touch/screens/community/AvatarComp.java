package inca.app.gui.touch.screens.community;

import com.sun.lwuit.Component;
import com.sun.lwuit.Graphics;
import com.sun.lwuit.Image;
import com.sun.lwuit.geom.Dimension;

import inca.app.resources.AvatarLayer;
import inca.app.resources.AvatarsResource;
import inca.app.resources.IncaResourceManager;
import inca.app.storage.AppSettings;

/**
 * Main avatar component, allows choosing an asset for each avatar layer.
 * Can preview the generated selection. 
 */
public class AvatarComp extends Component{
	// Layer image
	private Image[] m_images;
	
	// boolean checking image is loaded or not
	private boolean m_imageLoaded = false;
	
	// Layer asset numbers
	private int[] m_layers;
	
	/**
	 * Horizontal and vertical alignment of the layer stack. Only LEFT/CENTER/RIGHT and
	 * TOP/CENTER/BOTTOM are accepted by the setters.
	 */
	private int align = Component.LEFT;
    private int valign = Component.CENTER;
	
    // True if the number of layers is taken from the assigned layers, false if it is taken from the resources
	private boolean m_dynamicAvatar = false;

	/**
	 * Default constructor
	 */
	public AvatarComp() {
		
	}

	/**
	 * Constructor with flag, which indicates dynamic size.  
	 * @param dynamicAvatar - if true then the number of layers is taken from the assigned layers.
	 * 						if false then the number of layers is taken from the avatar resources.
	 */	
	public AvatarComp(boolean dynamicAvatar){
		m_dynamicAvatar = dynamicAvatar;
	}
	
	/**
	 * Set int array with necessary layers. 
	 */
	public void setLayers(int[] layers) {
		this.m_layers = layers;
		
		// initialize component
		this.internalInit();
	}
	
	/**
	 * Set particular layer with particular subimage.
	 * @param layerId layer Id.
	 * @param value subimage Id
	 */
	public void setLayer(int layerId, int value){
		AvatarsResource res = IncaResourceManager.getInstance().getAvatars();
		// The layer ID must exist in the avatar resources; otherwise the call only logs an error.
		if(res.getAvatarLayers() != null && res.getAvatarLayers().length>layerId){
			if(this.m_layers == null || m_layers.length <= layerId){
				if(m_dynamicAvatar && m_layers != null){
					int[] grown = new int[layerId + 1];
					System.arraycopy(m_layers, 0, grown, 0, m_layers.length);
					this.m_layers = grown;
				}
				resizeLayers();
			}
			
			this.m_layers[layerId] = value;
			// Before the first paint or size calculation, only the asset number is stored. The
			// image loads during init.
			if(m_imageLoaded){
				loadImage(layerId);
			}
		}
		else{
			System.err.println("Cannot assign new avatar layer(array size).");
		}
	}
	
	private void loadImage(int layerId){
		AvatarsResource res = IncaResourceManager.getInstance().getAvatars();
		if(res != null){
			AvatarLayer layer = res.getLayer(layerId);
			if(layer != null && this.m_layers[layerId] >= 0 && this.m_layers[layerId] < layer.getLayerSize()){
				String imgName = layer.getSubLayerImageName(this.m_layers[layerId]);
				this.m_images[layerId] = res.getImageInLayer(layerId, imgName);
			}
		}		
	}

	/**
	 * Resizes the layer and image arrays to the number of layers, keeping existing values.
	 */
	protected void resizeLayers(){
		int numberOfLayers;		
		// In dynamic mode with layers already assigned, the current length is kept. Otherwise the
		// resource layer count decides.
		if(m_dynamicAvatar && m_layers != null){
			numberOfLayers = m_layers.length;
		}
		else{
			numberOfLayers = IncaResourceManager.getInstance().getAvatars().getNumberOfLayers();																	
		}
		
		int[] newLayer = new int[numberOfLayers];
		Image[] newLayerImages = new Image[numberOfLayers];
		
		// start from the saved community avatar attributes
		for(int i = 0; i < numberOfLayers && AppSettings.s_communityAvatarAttributes != null && i < AppSettings.s_communityAvatarAttributes.length; i++){
			newLayer[i] = AppSettings.s_communityAvatarAttributes[i];		
		}
		
		// reuse old values
		for(int i = 0; i < numberOfLayers && m_layers != null && i < m_layers.length; i++){
			newLayer[i] = this.m_layers[i];
		}
		
		for(int i = 0; i < numberOfLayers && m_images != null && i < m_images.length; i++){
			newLayerImages[i] = this.m_images[i];
		}
		
		this.m_layers = newLayer;
		this.m_images = newLayerImages;	
	}
	
	/**
	 * Allocates new array to hold layer assets 
	 * and initializes the textures and asset names
	 */
	protected void internalInit() {
		AvatarsResource res = IncaResourceManager.getInstance().getAvatars();
		resizeLayers();
		if(res != null){				
			for(int i=0; i < m_layers.length ; i++){				
				AvatarLayer layer = res.getLayer(i);			
				// Asset numbers outside the layer's range are skipped and leave that image null.
				if(layer != null && this.m_layers[i] >= 0 && this.m_layers[i] < layer.getLayerSize()){
					String imgName = layer.getSubLayerImageName(this.m_layers[i]);
					this.m_images[i] = res.getImageInLayer(i, imgName);
				}
			}
		}	
	}

	/**
	 * Paints each of the layers in the array in order.
	 */
	public void paint(Graphics g) {
		super.paint(g);
		// Images load lazily on the first paint or size calculation, whichever comes first.
		if(!m_imageLoaded){
			m_imageLoaded = true;
			internalInit();
		}
		
		int X = this.getX(), Y = this.getY();
		// Alignment uses only the first layer's size. All layers are drawn at the same origin.
		if(this.m_images[0] != null){
			int delta;
			switch (align) {
				case Component.RIGHT: {
					delta = getWidth() - this.m_images[0].getWidth();
					// Only a positive gap moves the image, so an image larger than the component
					// stays at the left or top edge.
					if (delta > 0) {
						X += delta;
					}
					break;
				}
	
				case Component.CENTER: {
					delta = getWidth() - this.m_images[0].getWidth();
					if (delta > 0) {
						X += delta / 2;
					}
					break;
				}
	
				default:
					break;
			}
		
	       switch (valign) {
					case Component.BOTTOM: { // note: this means the image is aligned to the bottom.
						delta = getHeight() - this.m_images[0].getHeight();
						if (delta > 0) {
							Y += delta;
						}
						break;
					}
	
					case Component.CENTER: {
						delta = getHeight() - this.m_images[0].getHeight();
						if (delta > 0) {
							Y += delta / 2;
						}
						break;
					}
	
					default:
						break;
				}

		}
		
		for(int i=0; i< m_images.length;i++){
			// Missing images are retried on every paint.
			if(m_images[i] == null){ 
				loadImage(i);
			}
			if(m_images[i] != null)
				g.drawImage(m_images[i], X, Y);
		}
	}

	/**
	 * The preferred size is calculated from the layer images and the background image
	 */
	protected Dimension calcPreferredSize() {
		if(!m_imageLoaded){
			m_imageLoaded = true;
			internalInit();
		}
		
		int maxW = 0;
		int maxH = 0;
		// The preferred size is the largest width and height across all loaded layers and the
		// background image. It is 0x0 if none are loaded.
		for(int i=0; i<m_images.length;i++){
			if(m_images[i] != null){
				int w = this.m_images[i].getWidth();
				int h = this.m_images[i].getHeight();
				
				if(maxW <= w) {
					maxW = w;
				}
				if(maxH <= h) {
					maxH = h;
				}
			}
		}
		
		// take bg image into account
		Image bg = getStyle().getBgImage();
		if(bg != null){
			if(maxW <= bg.getWidth()) {
				maxW = bg.getWidth();
			}
			if(maxH <= bg.getHeight()) {
				maxH = bg.getHeight();
			}
		}
		
		return new Dimension(maxW, maxH);
	}
	
	/**
     * Sets the alignment of the component (LEFT, RIGHT or CENTER)
     *
     * @param align the alignment constant
     */
    public void setAlignment(int align) {
        if(align != Component.CENTER && align != Component.RIGHT && align != Component.LEFT) {
            throw new IllegalArgumentException("Alignment can't be set to " + align);
        }
        this.align = align;
    }
    
    
    /**
     * Sets the vertical alignment of the component (TOP, BOTTOM or CENTER)
     *
     * @param valign the alignment constant
     */
    public void setVerticalAlignment(int valign) {
        if(valign != Component.CENTER && valign != Component.BOTTOM && valign != Component.TOP) {
            throw new IllegalArgumentException("Alignment can't be set to " + valign);
        }
        this.valign = valign;
    }
}
