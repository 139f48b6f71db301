package bradavik.common.tile;

// basic class to hold the state of a tile download
public final class TileMask {

	// bit mask defining needed tile layer
	protected int m_neededData = 0;

	// bit mask of layers that have to be requested (read from network)
	protected int m_toRequestData = 0;

	// bit mask of layer currently waiting for request from network
	protected int m_pendingData = 0;	

	// bit mask of layer being sent
	protected int m_sentData = 0;
	
	// bit mask of layer in cache (fresh or stale)
	protected int m_availableData = 0;

	/*
	* Called to update tile state
	 */
	public final void update(int action, int layerMask) {
		// Action codes 0 to 6; any other value changes nothing. A layer normally moves request,
		// then pending, then sent, then available.
		switch(action) {
			case 0:
				// set needed
		    	m_neededData |= layerMask;
		    	break;
			case 1:
				// set to request
				m_toRequestData |= layerMask;
				break;
			case 2:
				// set pending
		    	m_pendingData |= layerMask;
		    	// Marking a layer pending takes it out of the to-request mask, so it is not
		    	// requested twice.
		    	m_toRequestData &= ~layerMask;
		    	break;
			case 3:
			    // move to sent
			    m_sentData |= layerMask;
			    m_pendingData &= ~layerMask;
			    break;			      
			case 4:
				// move to in cache
				m_availableData |= layerMask;
				m_sentData  &= ~layerMask;
				break;
			case 5:
				// cancel: clear the given layers from all masks
				m_neededData &= ~layerMask;
				m_toRequestData &= ~layerMask;
				m_pendingData &= ~layerMask;
				m_sentData &= ~layerMask;
				m_availableData &= ~layerMask;
				break;
			// Completion keeps the needed and available masks, so isDataMissing still reports
			// layers that never arrived.
			case 6:
				// completed: clear all state masks
				m_toRequestData = 0;
				m_pendingData = 0;
				m_sentData = 0;
				break;				
		}	
	}

	public final void updateRequest() {
		// schedule request for all needed tiles (not available, not pending, not sent)
		int layerMask = m_neededData & (~m_availableData) & (~m_pendingData) & (~m_sentData);
		update(1, layerMask);
	}

	public final boolean isNeeded(int layers) { return ((m_neededData & layers) > 0); }
		
	public final int getRequestMask() { return m_toRequestData; }
	
	public final int getPendingMask() { return m_pendingData; }
	
	/**
	 * The needed mask is ignored, so a layer marked needed before updateRequest runs still counts
	 * as cancelled.
	 */
	public final boolean isTileCancelled() {
		// tile is cancelled if it is not to be requested, not pending, not sent and not available
		return ((m_toRequestData == 0) && (m_pendingData == 0) && (m_sentData == 0) && (m_availableData == 0));
	}
	
	public final void sendingFailed() {
		// reset sent mask and re-update request state using current mask
		m_sentData = 0;
		// Sent layers that are needed and not yet available go back into the to-request mask.
		updateRequest();
	}

	public boolean isDataMissingForStorage() { 
		// Example: needed 0x3, available 0x1 differ, but layer 0x1 is present and 0x10000 is not
		// needed, so the result is false.
		boolean diff = m_neededData != m_availableData;
		
		// only a needed but unavailable layer 0x1 or layer 0x10000 counts as missing
		if (diff && (((m_availableData & 1) == 1) 
			|| ((m_neededData & 1) != 1))
			&& (((m_availableData & 0x10000) == 0x10000) 
			|| ((m_neededData & 0x10000) != 0x10000))) {
			diff = false;
		}
		return diff; 
	}
	
	public final boolean isDataMissing() { return m_neededData != m_availableData; }	

	public String toString() {
		String s = "Tile mask is:";
		s += "	needed: " + m_neededData;
		s += "	to request: " + m_toRequestData;
		s += "	pending: " + m_pendingData;
		s += "	sent: " + m_sentData;
		s += "	available: " + m_availableData;
		return s;
	}
	
}
