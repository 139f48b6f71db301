/*
 * Parses the incident definitions resource and answers lookups per provider and per incident type.
 * readResource rebuilds two maps. m_ProviderIDMap goes from provider ID to a table of incident
 * types, and from each type to that incident's String properties. m_allIncidentsTypes collects
 * every type across all providers. Each lookup resolves its provider through getProviderHash,
 * which falls back to the declared default provider or to the -1 entry. Type "9999" is never
 * treated as an enabled incident, and the provider attribute getters read their values from it.
 * getIncidentsByDisplayOrder writes an ENABLED Boolean into the shared property tables, so the
 * flag stays there until the next call.
 */
package inca.app.resources;

import bradavik.common.app.AResource;
import bradavik.common.util.TMStringTokenizer;

import com.welrevia.dev.infra.app.IStoreManager;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class RouteIncidents extends AResource
{
	private Hashtable					m_allIncidentsTypes;

	/**
	 * Provider ID (Integer) maps to incident type (String), which maps to a property Hashtable.
	 * setEnabledState may later add an ENABLED Boolean to that property table.
	 */
	private Hashtable					m_ProviderIDMap;

	/**
	 * Static, so it is shared by all instances and survives later readResource calls unless
	 * another default is read. When several incidents declare a default, the last one read wins.
	 */
	private static Integer				DEFAUL_PROVIDER				= null;

	/**
	 * The key used for incidents that have no PROVIDER_ID.
	 */
	public static final Integer			DEFAUL_PROVIDER_ID			= new Integer(-1);

	public RouteIncidents(IStoreManager pStoreManager)
	{
		super(pStoreManager);
		m_resName = "incidents";
		m_fileName = "/incidents.bin";
	}

	@Override
	public InputStream getFile(String resourceName)
	{
		// File lookups go through IncaResourceManager under the resource name "incidents".
		return IncaResourceManager.getInstance().getFileAsInputStream(m_resName, resourceName);
	}

	/**
	 * Reads an int (skipped), a UTF string (skipped), and the incident count. Each incident then
	 * has a property count followed by that many UTF key/value pairs. Both maps are replaced on
	 * every call. A non-numeric PROVIDER_ID throws NumberFormatException out of this method.
	 */
	@Override
	public void readResource(DataInputStream in) throws IOException
	{
		in.readInt();
		m_ProviderIDMap = new Hashtable();
		m_allIncidentsTypes = new Hashtable();
		in.readUTF();
		int numOfIncidents = in.readInt();
		for (int j = 0; j < numOfIncidents; j++)
		{
			Hashtable properties = new Hashtable();
			int numOfProperties = in.readInt();
			Integer providerId = null;
			String type = null;
			boolean defaultProviderWasSet = false;
			for (int k = 0; k < numOfProperties; k++)
			{
				String key = in.readUTF();
				String val = in.readUTF();
				properties.put(key, val);
				if (key.equals("PROVIDER_ID"))
				{
					providerId = new Integer(Integer.parseInt(val));
				}
				else if (key.equals("TYPE"))
				{
					type = val;
				}
				else if (key.equals("DEFAULT_PROVIDER") && val.endsWith("true"))
				{
					defaultProviderWasSet = true;
				}
			}
			if (providerId == null)
			{
				providerId = DEFAUL_PROVIDER_ID;
			}
			if (defaultProviderWasSet)
			{
				DEFAUL_PROVIDER = new Integer(providerId.intValue());
			}
			// A provider is registered even when none of its incidents has a TYPE, in which case
			// it gets an empty table.
			if (!m_ProviderIDMap.containsKey(providerId))
			{
				m_ProviderIDMap.put(providerId, new Hashtable());
			}
			// Only typed incidents are stored, so every stored property table has a TYPE.
			if (type != null)
			{
				Hashtable incidentsTypeHash = (Hashtable) m_ProviderIDMap.get(providerId);
				// A repeated type for the same provider replaces the earlier properties.
				incidentsTypeHash.put(type, properties);
				m_allIncidentsTypes.put(type, type);
			}
		}
	}

	public boolean isProviderExist(String ProviderID)
	{
		return getProviderHash(new Integer(Integer.parseInt(ProviderID)), false) != null;
	}

	private Hashtable getProviderHash(Integer providerID)
	{
		return getProviderHash(providerID, true);
	}

	/**
	 * Resolution tries the exact provider ID first, then DEFAUL_PROVIDER when one was declared,
	 * and then the -1 entry. A declared default that is missing from the map gives null; the -1
	 * entry is not tried in that case.
	 */
	private Hashtable getProviderHash(Integer providerID, boolean useFallback)
	{
		Hashtable ret = null;
		if (providerID != null && m_ProviderIDMap.containsKey(providerID))
		{
			ret = (Hashtable) m_ProviderIDMap.get(providerID);
		}
		else
		{
			if (DEFAUL_PROVIDER != null)
			{
				ret = (Hashtable) m_ProviderIDMap.get(DEFAUL_PROVIDER);
			}
			else if (m_ProviderIDMap.containsKey(DEFAUL_PROVIDER_ID))
			{
				ret = (Hashtable) m_ProviderIDMap.get(DEFAUL_PROVIDER_ID);
			}
		}
		return ret;
	}

	/**
	 * The int type becomes the key, so type 12 looks up "12". The result is null when providerID
	 * is null, no provider resolves, or the type or the variable is absent. A non-numeric
	 * providerID throws NumberFormatException.
	 */
	public String getVarFromType(int type, String varName, String providerID)
	{
		String s = null;
		if (providerID != null)
		{
			Integer providerIDInt = new Integer(Integer.parseInt(providerID));

			String incidentKey = String.valueOf(type);

			Hashtable providerIncidents = getProviderHash(providerIDInt);

			if (providerIncidents != null && providerIncidents.containsKey(incidentKey))
			{
				Hashtable incident = (Hashtable) providerIncidents.get(incidentKey);
				if (incident.containsKey(varName))
				{
					s = (String) incident.get(varName);
				}
			}
		}
		return s;
	}

	/**
	 * Returns -1 both for a missing variable and for one that does not parse as an int.
	 */
	public int getIntVarFromType(int type, String varName, String providerID)
	{
		String stringVal = getVarFromType(type, varName, providerID);
		int ret;
		if (stringVal != null)
		{
			ret = -1;
			try
			{
				ret = Integer.parseInt(stringVal);
			}
			catch (Exception e)
			{
			}

		}
		else
		{
			ret = -1;
		}
		return ret;
	}

	/**
	 * Two passes over the provider's incidents. The first counts those that have indexKey and
	 * sizes the array; the second puts each one at the position given by its own index value. For
	 * example, three incidents with indices 0, 1 and 2 fill an array of length 3. The indices must
	 * be distinct and lie in 0..count-1. A duplicate overwrites an entry and leaves another slot
	 * null, and an index outside that range throws ArrayIndexOutOfBoundsException. Returns null
	 * when providerID is null or no provider resolves.
	 */
	public Hashtable[] getIncidentsSortedByIndex(String indexKey, String providerID)
	{
		Hashtable[] incidentsArray = null;
		if (providerID != null)
		{
			Integer providerIDInt = new Integer(Integer.parseInt(providerID));
			Hashtable providerIncidents = getProviderHash(providerIDInt);
			if (providerIncidents != null)
			{
				Enumeration incidents = providerIncidents.elements();

				int numOfRelevantIncidents = 0;
				while (incidents.hasMoreElements())
				{
					Hashtable incident = (Hashtable) incidents.nextElement();

					if (incident.containsKey(indexKey))
					{
						numOfRelevantIncidents++;
					}
				}

				incidentsArray = new Hashtable[numOfRelevantIncidents];

				incidents = providerIncidents.elements();
				while (incidents.hasMoreElements())
				{
					Hashtable incident = (Hashtable) incidents.nextElement();

					if (incident.containsKey(indexKey))
					{
						String indexStr = (String) incident.get(indexKey);
						int index = Integer.valueOf(indexStr).intValue();
						incidentsArray[index] = incident;
					}
				}
			}
		}
		return incidentsArray;
	}

	/**
	 * Splits the suppressed list into tokens and writes ENABLED into each incident of the resolved
	 * provider. It then returns those incidents ordered by SETTINGS_INDEX. The second lookup
	 * resolves the same provider, so the returned tables carry the new flags.
	 */
	public Hashtable[] getIncidentsByDisplayOrder(String suppressedIncidentsStr, String providerID)
	{
		Hashtable[] hashtables = null;

		if (providerID != null)
		{
			Integer providerIDInt = new Integer(Integer.parseInt(providerID));

			TMStringTokenizer tokenizer = new TMStringTokenizer(suppressedIncidentsStr);
			Vector suppressedIncidents = new Vector();

			while (tokenizer.hasMoreElements())
			{
				suppressedIncidents.addElement(tokenizer.nextToken());
			}

			Hashtable providerIncidents = getProviderHash(providerIDInt);
			if (providerIncidents != null)
			{
				Enumeration incidents = providerIncidents.elements();
				while (incidents.hasMoreElements())
				{
					setEnabledState((Hashtable) incidents.nextElement(), suppressedIncidents);
				}
			}

			hashtables = getIncidentsSortedByIndex("SETTINGS_INDEX", providerID);
		}
		return hashtables;
	}

	/**
	 * Compares types case-insensitively and stores the result as ENABLED. Type "9999" returns
	 * false without writing the flag, but that check is made only when the list is non-null. A
	 * null list writes true.
	 */
	private boolean setEnabledState(Hashtable incident, Vector suppressedIncidents)
	{
		boolean enabled = true;
		if (suppressedIncidents != null)
		{
			String type = (String) incident.get("TYPE");
			// type 9999 holds the provider attributes, not an incident
			if (type.equals("9999"))
			{
				enabled = false;
				return enabled;
			}

			int numSuppressed = suppressedIncidents.size();
			for (int i = 0; i < numSuppressed; i++)
			{
				if (type.equalsIgnoreCase((String) suppressedIncidents.elementAt(i)))
				{
					enabled = false;
					break;
				}
			}
		}

		incident.put("ENABLED", new Boolean(enabled));
		return enabled;
	}

	/**
	 * The same test as the Hashtable overload, but nothing is written, and "9999" is rejected even
	 * when the list is null.
	 */
	private boolean setEnabledState(String type, Vector suppressedIncidents)
	{
		boolean enabled = true;

		// type 9999 holds the provider attributes, not an incident
		if (type.equals("9999"))
		{
			enabled = false;
			return enabled;
		}

		if (suppressedIncidents != null)
		{
			int numSuppressed = suppressedIncidents.size();
			for (int i = 0; i < numSuppressed; i++)
			{
				if (type.equalsIgnoreCase((String) suppressedIncidents.elementAt(i)))
				{
					enabled = false;
					return enabled;
				}
			}
		}

		return enabled;
	}

	/**
	 * A null or empty string suppresses nothing. Returns, as Integers, every type across all
	 * providers except "9999" and the suppressed ones, in Hashtable enumeration order. The result
	 * is an empty Vector before readResource has run. A non-numeric type throws
	 * NumberFormatException.
	 */
	public Vector getIncidentIdsForRouting(String suppressedIncidentsStr)
	{
		Vector suppressedIncidents = null;
		if (suppressedIncidentsStr != null && suppressedIncidentsStr.length() > 0)
		{
			suppressedIncidents = new Vector();
			TMStringTokenizer tokenizer = new TMStringTokenizer(suppressedIncidentsStr);
			
			while (tokenizer.hasMoreElements())
			{
				suppressedIncidents.addElement(tokenizer.nextToken());
			}
		}

		Vector routeIncidentsIds = new Vector();

		if (m_allIncidentsTypes != null)
		{
			Enumeration types = m_allIncidentsTypes.keys();
			while (types.hasMoreElements())
			{
				String type = (String) types.nextElement();
				if (setEnabledState(type, suppressedIncidents))
				{
					Integer id = Integer.valueOf(type);
					routeIncidentsIds.addElement(id);
				}
			}
		}

		return routeIncidentsIds;
	}

	public String getIncidentsProviderAttributeAsString(String key, String providerID)
	{
		return providerID != null ? getIncidentsProviderpRroperties(key, new Integer(Integer.parseInt(providerID))) : null;
	}

	/**
	 * Returns -1 when the attribute is missing. Unlike getIntVarFromType, a non-numeric value
	 * throws NumberFormatException here.
	 */
	public int getIncidentsProviderAttributeAsInt(String key, String providerID)
	{
		int ret = -1;
		if (providerID != null)
		{
			String tmp = getIncidentsProviderpRroperties(key, new Integer(Integer.parseInt(providerID)));
			if (tmp != null)
			{
				ret = Integer.parseInt(tmp);
			}
		}
		return ret;
	}

	/**
	 * Reads the key from the resolved provider's "9999" entry. The result is null when no provider
	 * resolves, the entry is absent, or the key is absent.
	 */
	private String getIncidentsProviderpRroperties(String key, Integer providerID)
	{
		String ret = null;
		Hashtable providerIncidents = getProviderHash(providerID);

		if (providerIncidents != null && providerIncidents.containsKey("9999"))
		{
			Hashtable providerAttributeHash = (Hashtable) providerIncidents.get("9999");
			if (providerAttributeHash.containsKey(key))
			{
				ret = (String) providerAttributeHash.get(key);
			}
		}
		return ret;
	}

}
