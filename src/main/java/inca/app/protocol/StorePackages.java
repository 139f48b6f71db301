/*
 * Holds a store package listing made of a list type, a title, a subtitle and an array of
 * PackageGroup objects, each filled with RegisterPackage entries. read fills every field from a
 * DataInputStream in one fixed order. It builds each group and then lets each RegisterPackage read
 * its own bytes before inserting it into that group. readDummyData instead sets fixed header
 * values and appends two hand-built groups to whatever m_packageGroups already holds, so calling
 * it after read keeps the parsed groups first.
 */
package inca.app.protocol;

import java.io.DataInputStream;
import java.io.IOException;

public class StorePackages
{

	public byte 			m_packageListType;
	public String 			m_packagesListTitle;
	public String 			m_packagesListSubTitle;
	
	/**
	 * Null when the stream announced zero or a negative group count; otherwise one entry per
	 * group, in stream order.
	 */
	public PackageGroup[]  m_packageGroups;

	public StorePackages()
	{


	}

	/**
	 * Layout is a type byte, two UTF strings and a group count byte, then per group an ID byte,
	 * list type byte, title, subtitle, package count byte and that many RegisterPackage records.
	 * If an IOException occurs midway, the header fields are already overwritten but
	 * m_packageGroups keeps its previous array, because it is assigned only at the end.
	 */
	public void read (DataInputStream dis) throws IOException
	{
		
		m_packageListType = dis.readByte();
		m_packagesListTitle = dis.readUTF();
		m_packagesListSubTitle = dis.readUTF();
		
		// readByte is signed, so counts above 127 arrive negative and are treated like zero; the
		// usable range is 1 to 127.
		int numOfPackagesGroup  = dis.readByte();
		PackageGroup[] packageGroupArr = (numOfPackagesGroup <= 0) ? null : new PackageGroup[numOfPackagesGroup];
		for(int i=0 ;  i < numOfPackagesGroup; i++)
		{
			byte pkgGroupID = dis.readByte();
			byte pkgListType = dis.readByte();
			String pkgTitle =  dis.readUTF();
			String pkgSubTitle = dis.readUTF();
			// Also signed; a negative count skips the inner loop and leaves the group with no
			// packages inserted.
			byte numOfPkg =  dis.readByte();
			
			packageGroupArr[i] = new PackageGroup(pkgGroupID,  pkgListType,  pkgTitle,  pkgSubTitle,  numOfPkg);
			
			for (int j = 0; j < numOfPkg ; j++)
			{
				  RegisterPackage rp = new RegisterPackage();
				  rp.read(dis);
				  packageGroupArr[i].insertPackageIntoGroup(rp); 
			}
		  
		}
		
		m_packageGroups = packageGroupArr;
		
	}
	public void readDummyData() throws IOException
	{
		 
		m_packageListType = 6;
		m_packagesListTitle = "My Account";
		m_packagesListSubTitle = "";
		 
		
		PackageGroup pg1 = createNavigationPackagesGroup();
		PackageGroup pg2 = createVoicePackagesGroup();
		PackageGroup[]  packageGroupArr = new PackageGroup[]{pg1,pg2};
	  

		// Appends rather than replaces: with 3 groups from read, the result has 5, with the two
		// fixed groups at indexes 3 and 4.
		if (m_packageGroups == null)
			m_packageGroups = packageGroupArr;
		else
		{
			PackageGroup[] tempGroup = new PackageGroup[m_packageGroups.length + packageGroupArr.length];
			System.arraycopy(m_packageGroups, 0, tempGroup, 0, m_packageGroups.length);
			System.arraycopy(packageGroupArr, 0, tempGroup, m_packageGroups.length, packageGroupArr.length);
			
			m_packageGroups = tempGroup;
		}
 		
	}
	
	private PackageGroup createNavigationPackagesGroup()
	{
		byte pkgGroupID = 1;
		byte pkgListType = 1; 
		String pkgTitle =  "Navigation";
		String pkgSubTitle =  "" ;
		// Matches the two packages inserted below.
		byte numOfPkg = 2;
		
		PackageGroup group   = new PackageGroup(pkgGroupID,  pkgListType,  pkgTitle,  pkgSubTitle,  numOfPkg);
		
		RegisterPackage rp = new RegisterPackage();
		rp.buildNavigationPackage(1, "Navigation Basic", "10$", "Basic navigation. Package information will be presented here. Package information will be presented here.", false);
		group.insertPackageIntoGroup(rp); 
		RegisterPackage rp1 = new RegisterPackage();
		rp1.buildNavigationPackage(2, "Navigation Pro", "50$", "Pro navigation. Package information will be presented here. Package information will be presented here.", true);
		group.insertPackageIntoGroup(rp1);
		
		return group;
	}
	private PackageGroup createVoicePackagesGroup()
	{
		byte pkgGroupID = 1;
		byte pkgListType = 1; 
		String pkgTitle =  "Voice Themes";
		String pkgSubTitle =  "" ;
		byte numOfPkg = 6;
		
		PackageGroup group   = new PackageGroup(pkgGroupID,  pkgListType,  pkgTitle,  pkgSubTitle,  numOfPkg);
		// IDs continue after the navigation group's 1 and 2, so the six voice packages get 3
		// through 8.
		int packageID = 3;
		
		RegisterPackage rp = new RegisterPackage();
		
		rp.buildVoicePackage(packageID, "Funny Voice 1", "dummy1", "5$", "1 Package information will be presented here and cut after 3 lines, to read more the user", true);
		group.insertPackageIntoGroup(rp);
		
		RegisterPackage rp1 = new RegisterPackage();
		packageID++;
		rp1.buildVoicePackage(packageID, "Funny Voice 2", "dummy2", "5$", "2 Package information will be presented here and cut after 3 lines, to read more the user", true);
		group.insertPackageIntoGroup(rp1);
		
		RegisterPackage rp2 = new RegisterPackage();
		packageID++;
		rp2.buildVoicePackage(packageID, "Funny Voice 3", "dummy3", "5$", "3 Package information will be presented here and cut after 3 lines, to read more the user", true);
		group.insertPackageIntoGroup(rp2);
		
		RegisterPackage rp3 = new RegisterPackage();
		packageID++;
		rp3.buildVoicePackage(packageID, "Funny Voice 4", "dummy4", "5$", "4 Package information will be presented here and cut after 3 lines, to read more the user", true);
		group.insertPackageIntoGroup(rp3);
		
		RegisterPackage rp4 = new RegisterPackage();
		packageID++;
		rp4.buildVoicePackage(packageID, "Funny Voice 5", "dummy5", "5$", "5 Package information will be presented here and cut after 3 lines, to read more the user", true);
		group.insertPackageIntoGroup(rp4);
		
		RegisterPackage rp5 = new RegisterPackage();
		packageID++;
		rp5.buildVoicePackage(packageID, "Funny Voice 6", "dummy6", "5$", "6 Package information will be presented here and cut after 3 lines, to read more the user", true);
		group.insertPackageIntoGroup(rp5);
		
		return group;
	}

 }
