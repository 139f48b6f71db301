/*
 * A fixed-size group of packages with an id, list type and titles. insertPackageIntoGroup fills
 * slots in order and returns false once the array is full. Slots that are never filled stay null
 * in the array that getPackages returns.
 */
package inca.app.protocol;

public class PackageGroup {

	
	private RegisterPackage[] m_packages;
	private byte m_ID;
	private byte m_listType;
	private String m_title;
	private String m_subTitle;
	private byte m_nextIndexToInsert;


	/**
	 * This constructor sets only the capacity; the id, list type and titles stay at their
	 * defaults.
	 */
	public PackageGroup(byte numOfPackages){
		m_packages = new RegisterPackage[numOfPackages];
	}

	public PackageGroup(byte ID, byte listType, String title,
			String subTitle, byte numOfPackages) {

		this(numOfPackages);
		m_ID = ID;
		m_listType = listType;
		m_title = title;
		m_subTitle = subTitle;
		m_nextIndexToInsert = 0;
	}
	
	public boolean insertPackageIntoGroup(RegisterPackage p){
		boolean ret = false;
		if (m_nextIndexToInsert < m_packages.length){
			m_packages[m_nextIndexToInsert] = p;
			ret = true;
			m_nextIndexToInsert++;
		}
		return ret;
	}
	
	public RegisterPackage[] getPackages(){
		return m_packages;
	}
	
	public byte getListType(){
		return m_listType;
	}
	

}
