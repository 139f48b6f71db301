/*
 * Singleton that creates every application resource, registers each under its own resource name,
 * and controls when they load. initialize must run before getInstance returns anything but null,
 * and later initialize calls are ignored. loadAllResources and loadPreliminaryResources load
 * resources in a fixed order. Each typed getter returns its resource only while that resource's
 * m_isLoaded flag is set, and null otherwise. Resource classes fetch their files through
 * getFileAsInputStream, which tries the record store before the application's own resources.
 */
package inca.app.resources;

import bradavik.common.app.AResource;
import bradavik.common.util.Images;
import bradavik.common.util.ResourceFiles;

import com.sun.lwuit.resources.ResourceLoader;
import com.welrevia.dev.api.ISysServices;
import com.welrevia.dev.infra.app.IStoreManager;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Hashtable;

public class IncaResourceManager
{
	/**
	 * Maps a resource name to its AResource, with capacity sized from AResource.ALL_RESOURCES; a
	 * repeated m_resName would replace the earlier entry.
	 */
	public Hashtable m_resourceHash = new Hashtable(AResource.ALL_RESOURCES.length);

	private static IncaResourceManager s_instance = null;

	private Countries			m_countries;
	private Sounds				m_sounds;
	private Languages			m_languages;
	private TranslationResource	m_txtTranslation;
	private ImageResource		m_images;
	private FontResource		m_fonts;
	private CharsetResource		m_charset;
	private CTemplateResource	m_CTemplates;
	private CarouselResource	m_carousel;
	private RouteIncidents		m_incidents;
	private AvatarsResource		m_avatars;
	private DictionaryResource	m_dictionary;
	private Customization 		m_customization;
	private LWUITResource		m_lwuit;
    private GenericLayersResource	m_layers;
	private OglResource			m_ogl;
	private CryptoResource      m_crypto;


	private IncaResourceManager(IStoreManager pStoreManager, ISysServices sysServices)
	{
		m_countries			= new Countries(pStoreManager);
		m_resourceHash.put(m_countries.m_resName, m_countries);

		m_sounds			= new Sounds(pStoreManager);
		m_resourceHash.put(m_sounds.m_resName, m_sounds);

		m_languages			= new Languages(pStoreManager);
		m_resourceHash.put(m_languages.m_resName, m_languages);

		m_txtTranslation	= new TranslationResource(pStoreManager);
		m_resourceHash.put(m_txtTranslation.m_resName, m_txtTranslation);

		m_images			= new ImageResource(pStoreManager);
		m_resourceHash.put(m_images.m_resName, m_images);

		m_fonts				= new FontResource(pStoreManager);
		m_resourceHash.put(m_fonts.m_resName, m_fonts);

		m_charset           = new CharsetResource(pStoreManager);
		// The charset prefix is set from the system services before registration; the charset is
		// not in loadAllResources and loads only through loadCharset.
		m_charset.setFilePrefix(sysServices.getCharsetType());
		m_resourceHash.put(m_charset.m_resName, m_charset);

		m_CTemplates		= new CTemplateResource(pStoreManager);
		m_resourceHash.put(m_CTemplates.m_resName, m_CTemplates);

		m_carousel			= new CarouselResource(pStoreManager);
		m_resourceHash.put(m_carousel.m_resName, m_carousel);

		m_incidents			= new RouteIncidents(pStoreManager);
		m_resourceHash.put(m_incidents.m_resName, m_incidents);

		m_avatars			= new AvatarsResource(pStoreManager);
		m_resourceHash.put(m_avatars.m_resName, m_avatars);

		m_dictionary		= new DictionaryResource(pStoreManager);
		m_resourceHash.put(m_dictionary.m_resName, m_dictionary);

		m_customization		= new Customization(pStoreManager);
		m_resourceHash.put(m_customization.m_resName, m_customization);

        m_lwuit				= new LWUITResource(pStoreManager);
		m_resourceHash.put(m_lwuit.m_resName, m_lwuit);

        m_layers	      = new GenericLayersResource(pStoreManager);
        m_resourceHash.put(m_layers.m_resName, m_layers);

		m_ogl	      = new OglResource(pStoreManager);
		m_resourceHash.put(m_ogl.m_resName, m_ogl);
		
		m_crypto	      = new CryptoResource(pStoreManager);
		m_resourceHash.put(m_crypto.m_resName, m_crypto);
	}

	public static void initialize(IStoreManager pStoreManager, ISysServices sysServices)
	{
		if(s_instance == null)
		{
			s_instance = new IncaResourceManager(pStoreManager, sysServices);
		}
	}

	public static IncaResourceManager getInstance()
	{
		return s_instance;
	}

	/**
	 * Retrieves a file from the resource records with the specified resourceName and
	 * file name.
	 * @param resourceName
	 * @param fileName
	 * @return InputStream
	 */
	InputStream getFileAsInputStream(String resourceName, String fileName)
	{
		InputStream in;
		// A null result means the store holds no such file for that resource, so the name is
		// resolved through ResourceLoader instead.
		byte[] fileData = ResourceStoreManager.getFile(resourceName, fileName);

		if(fileData != null)
		{
			in = new ByteArrayInputStream(fileData);
		}
		else
		{
			in = ResourceLoader.getResourceAsStream(fileName);
		}
		return in;
	}

	public void setResourceNeedReload(String resName)
	{
		// resName must be registered here; an unknown name leaves res null, and the next line
		// throws.
		AResource res = (AResource)m_resourceHash.get(resName);
		res.m_isLoaded = false;

		// An images reload also drops the image RAM and the ResourceFiles cache, not just the
		// flag; "dalranor" below is the LWUITResource registered in the constructor.
		if (resName.equals("images"))
		{
			Images.freeRAM();
			ResourceFiles.clearCache();
			// We must also force the dalranor res to reload so that local id's of
			// dalranor to image are updated property.
			AResource res1 = (AResource)m_resourceHash.get("dalranor");
			res1.m_isLoaded = false;

		}

	}

	public boolean loadAllResources()
	{
		boolean allLoaded;
		// The && stops at the first failed load, so later resources stay unloaded. Customization
		// comes first; dalranor follows images because dalranor maps its ids to images.
		allLoaded = (
					  m_customization.load() &&
					  m_txtTranslation.load() &&
					  m_countries.load() &&
					  m_images.load() &&
 					  m_sounds.load() &&
					  m_languages.load() &&
					  m_CTemplates.load() &&
					  m_fonts.load() &&
					  m_carousel.load() &&
					  m_incidents.load() &&
					  m_avatars.load() &&
					  m_dictionary.load() &&
					  m_lwuit.load() &&
                      m_layers.load() && 
                      m_ogl.load() && 
					  m_crypto.load()
					  );
		if(allLoaded)
		{
			// ResourceFiles is initialized only when every load succeeded, with the template and
			// layer resources.
			ResourceFiles.init(m_CTemplates, m_layers);
		}
		return allLoaded;
	}

	public boolean loadPreliminaryResources()
	{
		boolean ok = true;
		boolean imagesLoaded = true;

		// Customization is loaded first because its MULTI_LANGUAGE_MODE value decides whether
		// images load in this step.
		boolean customizationLoaded =m_customization.load();

		// If customization failed or MULTI_LANGUAGE_MODE is 1, images are skipped and imagesLoaded
		// stays true, so this step does not fail on them.
		if( customizationLoaded &&
			(s_instance.getCustomization().getInt("MULTI_LANGUAGE_MODE") != 1)
            )
		{
			imagesLoaded = m_images.load();
		}

		// Languages load whatever happened to customization and images.
		boolean languagesLoaded = m_languages.load();

		// Fonts and translations load only if images and languages succeeded. A failed
		// customization still yields false, but only after both have loaded. Example:
		// customization false, images skipped, languages true gives fonts true, translation true,
		// then false.
		ok = !imagesLoaded || !languagesLoaded ? false : m_fonts.load()
														&& m_txtTranslation.load()
														&& customizationLoaded;

		return ok;
	}

	public boolean reloadImages()
	{
		// Clearing the flag makes getImages return null until load() finishes again.
		m_images.m_isLoaded = false;
		return m_images.load();
	}

	public boolean loadCustomization()
	{		
		return m_customization.load();
	}

	public boolean reloadSounds()
	{
		// As with images, getSounds returns null until this reload completes; timing is
		// invalidated before the load.
		m_sounds.m_isLoaded = false;
		invalidateSoundsTiming();
		return m_sounds.load();
	}

	public void invalidateSoundsTiming()
	{
		m_sounds.invalidateTiming();
	}

	public boolean loadLanguages()
	{
		return m_languages.load();
	}

	public boolean reloadLWUIT()
	{
		// getLayers-style guard applies: the dalranor resource is unavailable through its flag
		// until load() returns.
		m_lwuit.m_isLoaded = false;
		return m_lwuit.load();
	}

	public boolean loadCharset()
	{
		return m_charset.load();
	}

	public Countries getCountries() {
		return m_countries.m_isLoaded ? m_countries : null;
	}

	public Sounds getSounds()
	{
		return m_sounds.m_isLoaded ? m_sounds : null;
	}

	/**
	 * Gets the GUILanguageList
	 */
	public Languages getLanguages()
	{
		return m_languages.m_isLoaded ? m_languages : null;
	}

	/**
	 * @return Returns the Images resource.
	 */
	public ImageResource getImages()
	{
		return m_images.m_isLoaded ? m_images : null;
	}

	/**
	 * @return Returns the CharsetResource.
	 */
	public CharsetResource getCharsetResource()
	{
		return m_charset.m_isLoaded ? m_charset : null;
	}
	/**
	 * @return Returns the FontResorce.
	 */
	public FontResource getFonts()
	{
		return m_fonts.m_isLoaded ? m_fonts : null;
	}

	/**
	 * @return Returns the Carousel Resource.
	 */
	public CarouselResource getCarousel()
	{
		return m_carousel.m_isLoaded ? m_carousel : null;
	}

	/**
	 * @return Returns the RouteIncidents Resource.
	 */
	public RouteIncidents getIncidents()
	{
		return m_incidents.m_isLoaded ? m_incidents : null;
	}

	/**
	 * @return Returns the AvatarsResource Resource.
	 */
	public AvatarsResource getAvatars()
	{
		return m_avatars.m_isLoaded ? m_avatars : null;
	}

	/**
	 * @return Returns the CTemplates resource.
	 */
	public CTemplateResource getCTemplates()
	{
		return m_CTemplates.m_isLoaded ? m_CTemplates : null;
	}

	/** Returns the DictionaryResource resource.
	 */
	public DictionaryResource getDictionary()
	{
		return m_dictionary.m_isLoaded ? m_dictionary : null;
	}

	/** Returns the Customization Resource.
	 */
	public Customization getCustomization()
	{
		return m_customization.m_isLoaded ? m_customization : null;
	}

    /** Returns the map layers Resource.
     */
    public GenericLayersResource getLayers()
    {
        return m_layers.m_isLoaded ? m_layers : null;
    }

	/** Returns the OGL Resource Resource.
	 */
	public OglResource getOgl()
	{
		return m_ogl.m_isLoaded ? m_ogl : null;
	}
	
	public CryptoResource getCrypto()
	{
		return m_crypto.m_isLoaded ? m_crypto : null;
	}

}
