/*
 * Keeps map route data in plain Java arrays: initArrays sizes the quad tree, one segment data
 * block, a separate rendering-segment buffer, the ID-to-offset indexes, and the name, shield and
 * sound buffers, shrinking them proportionally when a size limit is set. Segment lookups return a
 * packed read position whose top byte picks the buffer (0xFF for rendering, otherwise the block
 * index) and whose low 24 bits give the offset; getSegmentBlock and getSegmentOffset unpack it.
 * init should run before initArrays so the limit applies.
 */
package bradavik.repository;

import bradavik.common.repository.IRepository;
import bradavik.common.util.DevUtil;

import java.lang.reflect.Array;

public class BinaryRepository extends ABinaryRepository {

	// segment data is kept in a single block; rendering segments have their own buffer
	protected byte [][] m_segments ;
	
	/**
	 * Single buffer for rendering segments; read positions pointing here carry 0xFF in their top
	 * byte.
	 */
	protected byte[] m_segmentsRendering ;
	/**
	 * One array per sound, indexed by sound ID; an entry stays null until commitSoundBlock stores
	 * it, and freeUnusedSounds drops unreferenced ones.
	 */
	protected byte[][] m_soundBLOB ;
	

	/**
	 * Planned sizes hold the values passed to initArrays before any scaling, so copyFrom can
	 * rebuild with the same request and getRouteMemorySize reports the unscaled total.
	 */
	private int m_plannedSizeOfQuadTree;
	private int m_planedSizeOfSegments;
	private int m_planedNumOfSegments;
	private int m_planedSizeOfSegmentsRendering;
	private int m_planedNumOfSegmentsRendering;
	private int m_planedSizeOfNamesLookup;
	private int m_planedSizeOfNames;
	private int m_planedSizeOfShields;
	private int m_planedSizeOfSounds;
	private int m_repositoryMaxSize;
	
	
	/**
	 * Starts from empty arrays so the length checks in initArrays compare against arrays instead
	 * of null.
	 */
	public BinaryRepository()
	{
		clear(true)	;				
	}
	
	/**
	 * Only stores the limit; it takes effect on the next initArrays call.
	 */
	public void init(int repositoryMaxSize, boolean limitRepository)
	{
		m_repositoryMaxSize=repositoryMaxSize;
		m_limitRepositorySize=limitRepository;
	}
		
	protected void initArrays( 
			int sizeOfQuadTree, 
			int sizeOfSegments, int numOfSegments,
			int sizeOfRenderingSegments, int numOfRenderingSegments,
			int sizeOfNamesLookup, int sizeOfNames, int sizeOfShields, int sizeOfSounds,
			int numberOfTrafficEvents, int numberOfSpeedCamEvents, int numberOfSounds)
	{
		
		m_plannedSizeOfQuadTree=sizeOfQuadTree;
		m_planedSizeOfSegments=sizeOfSegments;
		m_planedNumOfSegments=numOfSegments;
		m_planedSizeOfSegmentsRendering=sizeOfRenderingSegments;
		m_planedNumOfSegmentsRendering=numOfRenderingSegments;
		m_planedSizeOfNamesLookup=sizeOfNamesLookup;
		m_planedSizeOfNames=sizeOfNames;
		m_planedSizeOfShields=sizeOfShields;
		m_planedSizeOfSounds=sizeOfSounds;
		
		// Index entries count 4 bytes each, matching the int arrays they become.
		if (m_limitRepositorySize)
		{
			int calculatedSize=numOfSegments*4+sizeOfQuadTree+sizeOfSegments+
					numOfRenderingSegments*4+sizeOfRenderingSegments+
					sizeOfNamesLookup+sizeOfNames+sizeOfShields+sizeOfSounds;
			// reset size of arrays if required by repository size
			if (calculatedSize > m_repositoryMaxSize)
			{		
				// Each share is in per-mille of the requested total and is bumped by one when
				// nonzero to round up; a zero request stays zero. Example: quad tree 100, 50
				// segment indexes (200 bytes), segment data 700, total 1000, limit 500: the quad
				// tree gets 101 per mille, 500*101/1000=50 bytes; the index gets 201,
				// 500*201/1000=100 bytes, so 25 entries.
				int percent=(sizeOfQuadTree)*1000/calculatedSize;
				if (percent > 0)
					percent++;
				else
					percent=0;
				int indexPercentage=(numOfSegments*4)*1000/calculatedSize;
				if (indexPercentage > 0)
					indexPercentage++;
				else
					indexPercentage=0;
				int renderIndexPercentage=(numOfRenderingSegments*4)*1000/calculatedSize;
				if (renderIndexPercentage > 0)
					renderIndexPercentage++;
				else
					renderIndexPercentage=0;
				int renderDataPercentage=(sizeOfRenderingSegments)*1000/calculatedSize;
				if (renderDataPercentage > 0)
					renderDataPercentage++;
				else
					renderDataPercentage=0;
				int namesPercentage=(sizeOfNames)*1000/calculatedSize;
				if (namesPercentage > 0)
					namesPercentage++;
				else
					namesPercentage=0;
				int namesLookupPercentage=(sizeOfNamesLookup)*1000/calculatedSize;
				if (namesLookupPercentage > 0)
					namesLookupPercentage++;
				else
					namesLookupPercentage=0;
				int shieldsPercentage=(sizeOfShields)*1000/calculatedSize;
				if (shieldsPercentage > 0)
					shieldsPercentage++;
				else
					shieldsPercentage=0;
				// The sounds share gets no round-up.
				int soundsPercentage=(sizeOfSounds)*1000/calculatedSize;
				
				
				int estimatedSizeOfQuadTree=(int)((long)(m_repositoryMaxSize)*percent/1000);
				numOfSegments=(int)((long)(m_repositoryMaxSize)*indexPercentage/1000)/4;
				numOfRenderingSegments=(int)((long)(m_repositoryMaxSize)*renderIndexPercentage/1000)/4;
				sizeOfRenderingSegments=(int)((long)(m_repositoryMaxSize)*renderDataPercentage/1000);
				sizeOfNames=(int)((long)(m_repositoryMaxSize)*namesPercentage/1000);
				sizeOfNamesLookup=(int)((long)(m_repositoryMaxSize)*namesLookupPercentage/1000);
				sizeOfShields=(int)((long)(m_repositoryMaxSize)*shieldsPercentage/1000);
				sizeOfSounds=(int)((long)(m_repositoryMaxSize)*soundsPercentage/1000);
				
				// Segment data takes whatever remains, so the parts sum to the limit; in the
				// example 500-50-100 leaves 350.
				sizeOfSegments=(m_repositoryMaxSize)-estimatedSizeOfQuadTree-(numOfSegments*4)-
						(numOfRenderingSegments*4)-sizeOfRenderingSegments-
						sizeOfNames-sizeOfNamesLookup-sizeOfShields-sizeOfSounds;
				sizeOfQuadTree=estimatedSizeOfQuadTree;
			}
		}

		m_quadTree.alloc(sizeOfQuadTree);
				
		// by index
		m_actualSizeOfSegments=sizeOfSegments+1;
		// The segment block is replaced only when missing or too small, so a later call with
		// smaller sizes reuses the bigger block; a new block gets one spare byte.
		if (m_segments.length==0 || m_segments[0].length < sizeOfSegments)
		{
			int[] dims={1,m_actualSizeOfSegments};
			m_segments = (byte[][])Array.newInstance(byte.class, dims);
		}
		if (m_segmentIndex.length < numOfSegments)
			m_segmentIndex=new int [numOfSegments+1];
		// Every index entry, reused or new, is reset to -1, meaning not loaded;
		// calcSegReadPosition treats -1 as absent.
		for (int i=0; i<m_segmentIndex.length; i++)
			m_segmentIndex[i] = -1;
		
		if (m_segmentIndexRendering.length < numOfRenderingSegments)
			m_segmentIndexRendering=new int [numOfRenderingSegments+1];
		
		for (int i=0; i<m_segmentIndexRendering.length; i++)
			m_segmentIndexRendering[i] = -1;
		
		// loaded segments
		m_actualSizeOfSegmentsRender=sizeOfRenderingSegments;
		// The rendering buffer is grown to the exact size, without the spare byte the other
		// buffers get.
		if (m_segmentsRendering.length < m_actualSizeOfSegmentsRender)
			m_segmentsRendering=new byte[m_actualSizeOfSegmentsRender];
		
		// allocate name buffers
		if (m_namesLookup.length < (sizeOfNamesLookup))
			m_namesLookup = new byte[sizeOfNamesLookup+1];
		if (m_names.length < (sizeOfNames))
			m_names = new byte[sizeOfNames+1];
		if (m_shieldsData.length < (sizeOfShields))
			m_shieldsData = new byte[sizeOfShields+1];
		
		// one blob per sound
		m_soundBLOB=new byte[numberOfSounds][];
		// Sound blobs are allocated one by one later, so only the size cap plus one spare byte is
		// recorded here.
		m_maxSizeOfSounds=sizeOfSounds+1;
				
		resetTrafficTable(numberOfTrafficEvents);
		resetSpeedCamTable(numberOfSpeedCamEvents);
	
	}
	
	
	////////////////////////////////////////////////////////////////////////////////////////
	//    INTERFACE                                                                       //
	////////////////////////////////////////////////////////////////////////////////////////
	public synchronized void copyFrom(IRepository repository)
	{
		// The argument must be a BinaryRepository, otherwise the cast throws ClassCastException.
		BinaryRepository BR=(BinaryRepository)repository;
		
		// Buffers are rebuilt from the source's planned sizes, so this repository's own limit and
		// max size decide the final capacity.
		initArrays(BR.m_plannedSizeOfQuadTree, BR.m_planedSizeOfSegments,  BR.m_planedNumOfSegments,
				BR.m_planedSizeOfSegmentsRendering,BR.m_planedNumOfSegmentsRendering,
				BR.m_planedSizeOfNamesLookup, BR.m_planedSizeOfNames, BR.m_planedSizeOfShields, BR.m_planedSizeOfSounds,
				BR.m_trafficEventsTable.length,BR.m_speedCamEventsTable.length, BR.m_soundBLOB.length);
		
		super.copyFrom(repository);
		
		// Each copy is cut to the shorter array, so content beyond a smaller target's capacity is
		// dropped.
		System.arraycopy(BR.m_segments[0],0, m_segments[0], 0, Math.min(BR.m_segments[0].length, m_segments[0].length));
		
		// Only the outer array is new; the per-sound arrays are shared with the source, so
		// changing a blob's bytes affects both.
		m_soundBLOB = new byte[BR.m_soundBLOB.length][];		
		System.arraycopy(BR.m_soundBLOB, 0, m_soundBLOB, 0, BR.m_soundBLOB.length);
		
		System.arraycopy(BR.m_segmentIndex, 0, m_segmentIndex, 0, Math.min(BR.m_segmentIndex.length, m_segmentIndex.length));
		System.arraycopy(BR.m_segmentIndexRendering, 0, m_segmentIndexRendering, 0, Math.min(BR.m_segmentIndexRendering.length, m_segmentIndexRendering.length));
				
		System.arraycopy(BR.m_segmentsRendering, 0, m_segmentsRendering, 0, Math.min(BR.m_segmentsRendering.length, m_segmentsRendering.length));
		
	}
	
	////////////////////////////////////////////////////////////////////////////////////////
	//    ROUTE DATA                                                                      //
	////////////////////////////////////////////////////////////////////////////////////////
	// segID -> position
	protected int calcSegReadPosition(int segID){
		// Stays -1 when there is no route data, the ID is out of range, or its index entry is -1.
		int position= -1;
		DevUtil.ASSERT(segID != 0);
		
		if (m_hasRouteData)
		{
			// Negative IDs look up the same entry as their absolute value.
			if (segID < 0)
				segID=-segID;
			// IDs below m_renderSegmentMinID use the main index directly; the rest use the
			// rendering index shifted by that minimum, and -16777216 is 0xFF000000, so a stored
			// offset of 0x10 yields 0xFF000010.
			if (segID < m_renderSegmentMinID )
			{
				if ( segID > 0 && segID < m_segmentIndex.length && m_segmentIndex[segID]!=-1)		
					position=m_segmentIndex[segID]&0xFFFFFF;
			}			
			else
			{
				// rendering segments are marked by 0xFF in the top byte
				if ( segID<m_renderSegmentMinID+m_segmentIndexRendering.length && m_segmentIndexRendering[segID-m_renderSegmentMinID]!=-1 )
					position=-16777216+(m_segmentIndexRendering[segID-m_renderSegmentMinID]&0xFFFFFF);
			}	
		}

		return position;

	}
		
	// get block by the buffer index held in the top byte of the read position
	protected byte[] getSegmentBlock(int readPosition)
	{
		// The mask and shift take the top byte as 0..255; 0xFF picks the rendering buffer, any
		// other value indexes m_segments, whose only block here is 0.
		int readBufferIdx=(readPosition&0xFF000000)>>24&0xFF;
		return (readBufferIdx==0xFF?m_segmentsRendering:m_segments[readBufferIdx]);
	}
			
	// get offset within the block
	protected int getSegmentOffset(int readPosition){
		// Offsets are limited to 24 bits, at most 16777215.
		return readPosition&0xFFFFFF;				
	}
	
	protected int prepareSegmentBlock(boolean isRendering,int segOffset, int segSize)
	{
		int retVal = -1;
		
		if (segSize!=0)
		{
			// Subtracting 0x01000000 from a 24-bit offset sets the top byte to 0xFF, the same
			// encoding calcSegReadPosition uses; 0x20 becomes 0xFF000020. A zero size returns -1.
			retVal=segOffset & 0xFFFFFF;
			
			if(isRendering){
				retVal-=0x01000000;
			}
		}
		
		return retVal;
	}
	
	protected void commitSegmentBlock(int segmentPosition )
	{
		// nop: data already in there
	}
	

	/**
	 * With initTables the local buffers go back to empty arrays, so the next initArrays allocates
	 * fresh ones; the base class then clears its own state.
	 */
	public void clear(boolean initTables)
	{
		if (initTables)
		{
			int[] dims={0,0};
			m_segments = (byte[][])Array.newInstance(byte.class, dims);
			m_segmentsRendering =new byte[0];
			
			int[] dims1={0,0};
			m_soundBLOB=(byte[][])Array.newInstance(byte.class, dims1);
		}
		
		super.clear(initTables);		
	}


	// the global offset is used directly as the segment position
	protected int calcSegPosition(int globalOffset,int segBlockOffset, int localWritePosition )
	{
		// Block offset and local write position are ignored because all segment data lives in one
		// block.
		return globalOffset; 
	}
	
	// keep only the sounds referenced by the name-to-sound lookup
	protected void freeUnusedSounds(short numOfSoundsLookup, short maxSoundIndex,short t_name2SoundID[])
	{
		byte[][] newSoundBLOB; // new smaller buffer
		// The size comes from maxSoundIndex, not from the old array.
		newSoundBLOB=new byte[maxSoundIndex+1][];
		
		// copy only referenced sounds so the unused ones can be freed
		for (int iLookupRec=0;iLookupRec<numOfSoundsLookup; iLookupRec+=2)
		{
			int sndId;
			
			// The lookup holds pairs and the second short of each is the sound ID, so the loop
			// steps by 2 and numOfSoundsLookup counts shorts. Example: {7,2, 9,0} with 4 keeps
			// sounds 2 and 0 and leaves the rest null. IDs past the old array are skipped.
			sndId=t_name2SoundID[iLookupRec+1];
			if (sndId < m_soundBLOB.length)
				newSoundBLOB[sndId]=m_soundBLOB[sndId];
		}	
		
		m_soundBLOB=newSoundBLOB;
			
	}
	
	protected byte[] getSoundBLOB(int sound)
	{
		// Returns null for a sound that was never committed or was dropped by freeUnusedSounds.
		return m_soundBLOB[sound];
	}
	
	protected byte[] prepareSoundBlock(int index, int size)
	{
		// Each sound gets its own array; index is not used here.
		return new byte[size];		
	}
	
	protected void commitSoundBlock(int iSound, byte[] sound)
	{
		m_soundBLOB[iSound]=sound;
	}
	
	
	/**
	 * Sums the planned, unscaled sizes with 4 bytes per index entry, so under a size limit it can
	 * be larger than the scaled sizes initArrays allocated.
	 */
	@Override
	public int getRouteMemorySize()
	{
		return (m_plannedSizeOfQuadTree+
				(m_planedNumOfSegments*4)+ m_planedSizeOfSegments+
				(m_planedNumOfSegmentsRendering*4)+m_planedSizeOfSegmentsRendering+
				m_planedSizeOfNamesLookup+ m_planedSizeOfNames+m_planedSizeOfShields+	m_planedSizeOfSounds);		
	}
}
