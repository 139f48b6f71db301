/*
 * Turns junction and road data into instruction text, spoken sound-file sequences and play timing
 * for an instruction generator. calcSoundFiles builds an Action's sound list by appending indices.
 * It gets them through getJunctionSoundFiles, createKey, addFullNameInfoSounds and
 * cutPrefixFromName, and each append first grows the array through ensureSoundFilesCapacity.
 * fixInstructionTiming stores each sound action's play time. calcMaxActionPlayPosition,
 * calcStartRange and calcEndRange then turn that time into distances along the route, using a
 * speed that calcSpeed smooths between position fixes. calculateText and the two format methods
 * build display strings from Translator templates, the latter through a key table filled once when
 * the class loads, while getLogicNameSegID walks links using two static scratch objects.
 */
package bradavik.instruction;

import bradavik.common.app.IAppServices;
import bradavik.common.instruction.Action;
import bradavik.common.instruction.Instruction;
import bradavik.common.lc.LCResult;
import bradavik.common.repository.IRepository;
import bradavik.common.repository.Link;
import bradavik.common.repository.Segment;
import bradavik.common.repository.Segment.SegName;
import bradavik.common.util.GuiUtil;
import bradavik.common.util.Params;
import bradavik.common.util.SoundTranslator;
import bradavik.common.util.Translator;

import java.lang.reflect.Array;

/**
 * Contains some utilities for instruction generator.
 * 
 */
public class InstUtil
{
    /**
     * Scratch link reused by getLogicNameSegID. Each call overwrites it by copying the start link
     * in, so the caller's link object is never advanced by the walk.
     */
    private static Link s_workLink = new Link();
    /**
     * Scratch segment that getLogicNameSegID refills from the repository for every link it visits;
     * its contents only matter during that call and are overwritten by the next one.
     */
    private static Segment s_workSeg = new Segment();
    /**
     * Translation keys indexed as [mode][junction index][direction][composition]. Mode 1 is read
     * by formatPedestrianInstructionText and mode 0 by formatIncarInstructionText; the table is
     * built by initKeyMap from the static initializer.
     */
    private static int[][][][] s_instTxtKeyMap = null;
    /**
     * Translation keys for exit numbers 1 to 12, read at index raExitNumber - 1 by
     * formatIncarInstructionText. An exit number above the array length of 12 is printed as plain
     * digits instead.
     */
    private final static int[] MAX_RA_EXIT_ARR = {1572, 1575, 1578, 1579, 1581, 1583,
                                                  1587, 1588, 1589, 151, 146, 149};

    /**
     * Building the key table at class load means both format methods can index s_instTxtKeyMap
     * without a null check or a lazy-init step.
     */
    static
    {
        initKeyMap();
    }

    // add "rd" or "r" prefix for the name if it is suitable
    public static String addRoadPrefixIfNeeded(String streetName, int nameType)
    {
        boolean allDigits = true;
        String retText = streetName;
        
        // A null name skips all checks and becomes "" through the guard at the end, because
        // retText starts as streetName; an empty name is returned as it is.
        if ((streetName != null) && !streetName.equals(""))
        {
            // Only these name types go through the template; any other type returns the name
            // unchanged even when it is made only of digits.
            if ((nameType == 4) ||
                (nameType == 5) ||
                (nameType == 6) ||
                (nameType == 1) ||
                (nameType == 2) ||
                (nameType == 10) ||
                (nameType == 11) ||
                (nameType == 12))
            {
                char[] roadChars = streetName.toCharArray();
                if(roadChars.length > 0)
                    allDigits = true;
                else
                    allDigits = false;
                // A single character outside ASCII '0' to '9' ends the scan, so "66" qualifies
                // while "66A" or "I-5" do not.
                for(int i = 0; i < roadChars.length; i++)
                {
                    if((roadChars[i] < '0') || (roadChars[i] > '9'))
                    {
                        allDigits = false;
                        break;
                    }
                }
                // The all-digit name is placed into translation template 891 in place of its
                // "<target>" placeholder; e.g. "66" comes back as that template with 66 filled in.
                if(allDigits)
                    retText = Translator.getText(891, "<target>", streetName);
            }
        }

        // Turns a null input, or a null result from Translator.getText, into "" so callers such as
        // addFullNameOfStreetToSB can append the result directly.
        if(retText == null)
            retText = "";
            
        return retText;
    }
    
    public static SegName getLogicSegNameForSeg(Segment seg)
    {
        SegName primarySegName = null;
        SegName secondarySegName = null;
        int primaryType;
        int secondaryType;
        
        // Highways prefer type 1 names and fall back to type 0 unless
        // Params.useStreetNameForHighWayIfPossible is set. Every other road, and a highway with
        // that flag set, prefers type 0 and falls back to type 1.
        if (isHighway(seg) && !Params.useStreetNameForHighWayIfPossible)
        {
            primaryType = 1;
            secondaryType = 0;
        }
        else
        {
            primaryType = 0;
            secondaryType = 1;
        }
        
        // The first name of the preferred type ends the scan. For the fallback type the last one
        // seen is kept. E.g. a non-highway street with name types [1, 1, 0] returns the type 0
        // entry, and with [1, 1] it returns the second type 1 entry.
        for (int i = 0; i < seg.m_numNames; i++)
        {
            SegName workSegName = seg.m_names[i];
            
            if (workSegName.m_type == primaryType)
            {
                primarySegName = workSegName;
                break;
            }
            else if (workSegName.m_type == secondaryType)
            {
                secondarySegName = workSegName;
            }
        }

        // With no name of either type, including a segment whose m_numNames is 0, the method
        // returns null, and callers must handle that.
        if (primarySegName == null)
        {
            primarySegName = secondarySegName;
        }

        return primarySegName;
    }

    // calculates the text representation of the instruction
    public static String calculateText(SegName firstSegName, SegName secSegName, String towardsNames)
    {
        // The result has the shape "first/second towards-text names". Each street part comes from
        // addFullNameOfStreetToSB and is included only when its m_nameOffset is not -1. Any part
        // may be absent, so the result can be an empty string.
        StringBuffer sb = new StringBuffer();

        // add first SegName
        if (firstSegName != null && firstSegName.m_nameOffset != -1)
        {
            addFullNameOfStreetToSB(firstSegName, sb);
        }
        
        // add secondary SegName
        if (secSegName != null && secSegName.m_nameOffset != -1)
        {
            // The slash is written whenever a second name is present, whether or not a first name
            // was written before it, so a lone second name comes out as "/Name".
            sb.append("/"); 
            addFullNameOfStreetToSB(secSegName, sb);
        }

        // add "towards" names if needed
        if (towardsNames != null && towardsNames.length() > 0)
        {
            // Translation key 1232 supplies the text placed between the street part and the
            // towards names. It is kept as-is after other text and has its first character
            // upper-cased when it starts the result.
            String text = Translator.getText(1232);
            
            if (sb.length() > 0)
            {
                // if there is something before concatenate lower case
                sb.append(" ");
                sb.append(text);
            }
            else
            {
                // if it is the first word, capitalize the letter
                String tmp = text.substring(0, 1);
                // Only the first character is upper-cased; the rest of the translated text is
                // appended exactly as returned.
                String tmp2 = text.substring(1);  
                sb.append(tmp.toUpperCase() + tmp2);
            }
            sb.append(" ");
            sb.append(towardsNames);
        }

        return sb.toString();
    }

    // calculates sound files for instruction
    static void calcSoundFiles(boolean isPedestrian, int junctionType, int roadType,
                               int distanceCode, boolean isComposite,
                               boolean isCompositeConfusing,
                               int junctionDirection, int raExitNumber,
                               Action action, SegName firstSegName,
                               int firstSegID, SegName secSegName,
                               SegName exitSegName, int destinationSide,
                               boolean isStayingOnSameRoadName)
    {
        // Index where the junction sounds are copied. For a composite instruction it is just after
        // the existing sounds and the optional "then" sound. For a standalone instruction it is 0,
        // and resetting the count discards any sounds the action already held.
        int startIndex;
        
        if (isComposite)
        {
            // add "then" word in the start
            int thenFile = SoundTranslator.getSound(3);
            if (thenFile >= 0)
            {
                // Reserves six spare slots past the current count. The later appends still call
                // ensureSoundFilesCapacity themselves, so this only adds headroom.
                InstUtil.ensureSoundFilesCapacity(action, action.m_numSoundFiles + 6,
                                                  true);
                action.m_soundFiles[action.m_numSoundFiles] = thenFile;
                action.m_numSoundFiles++;
            }
            // If sound 3 has a negative index nothing is added, and startIndex is simply the
            // current count, so the composite sounds follow the earlier ones directly.
            startIndex = action.m_numSoundFiles;
        }
        else
        {
            action.m_numSoundFiles = 0;
            startIndex = 0;
        }

        // On road types 3 and 4, a non-empty exit name switches the junction direction to 13.
        // createKey encodes that direction as 0x10000 in the lookup key.
        if (((roadType == 4) || (roadType == 3)) &&
            (exitSegName != null) &&
            (!exitSegName.getName().equals("")))
        {
            // there is number in the exit name
            junctionDirection = 13;
        }
        
        // A confusing composite is spoken with distance code 2 and keyed as a non-composite. The
        // "then" sound added above stays at the front of this part.
        if (isComposite && isCompositeConfusing)
        {
            // override the distance code
            distanceCode = 2;
            // the distance code will be the action's one
            isComposite = false;
        }

        // add junction sound files
        int[] juncSoundFiles = getJunctionSoundFiles(isPedestrian, junctionType,
                                                     roadType, junctionDirection,
                                                     raExitNumber, distanceCode,
                                                     isComposite, destinationSide);
        // A null lookup adds no junction sounds. Otherwise they are copied at startIndex, the
        // count grows by their length, and five more slots are reserved for the name sounds that
        // follow.
        if (juncSoundFiles != null)
        {
            InstUtil.ensureSoundFilesCapacity(action, action.m_numSoundFiles +
                                              juncSoundFiles.length + 5, true);
            System.arraycopy(juncSoundFiles, 0, action.m_soundFiles,
                             startIndex, juncSoundFiles.length);
            action.m_numSoundFiles += juncSoundFiles.length;
        }

        // On road types 3 and 4, an exit name with a valid m_nameOffset is spoken as a road number
        // right after the junction sounds. A null result from getRoadNumber adds nothing.
        if (((roadType == 4) || (roadType == 3)) &&
            (exitSegName != null) &&
            (exitSegName.m_nameOffset != -1))
        {
            // if it is exit turn we have to pronounce the exit name
            int[] exitNameSounds = SoundTranslator.getRoadNumber(exitSegName.getName());
            if (exitNameSounds != null)
            {
                InstUtil.ensureSoundFilesCapacity(action, action.m_numSoundFiles + exitNameSounds.length, true);
                
                for (int i = 0; i < exitNameSounds.length; i++)
                {
                    action.m_soundFiles[action.m_numSoundFiles++] = exitNameSounds[i];
                }
            }
        }
        
        // it is not suitable for destinations
        if ((junctionType != 5) &&
            (firstSegName != null) &&
            (firstSegName.m_nameOffset != -1))
        {
            // see if we must say "FOR 405...." or "TO Interstate ...."
            boolean possibleToPronounce = isPossibleToPronounceName(firstSegName);
            // Pronounceable name types get an on/to sound, an optional road word and spoken name
            // parts. Other names with a recorded sound get an on/to sound plus one packed
            // text-to-speech code. Junction type 5 reaches neither branch. With
            // Params.useStreetNameForHighWayIfPossible set, only the second branch can run.
            if (possibleToPronounce && (!Params.useStreetNameForHighWayIfPossible))
            {
                // add sound "on" or "to"
                if ((junctionType == 4) && isStayingOnSameRoadName)
                    addONSound(action);
                else
                    addTOSound(action);
                
                String firstSegNameStr = firstSegName.getName();
                // A name without ASCII letters, such as "405", gets sound 2 before its number
                // sounds; "I-405" does not. The check runs on the full name, before
                // cutPrefixFromName removes any prefix.
                if (!InstUtil.containsLetters(firstSegNameStr))
                {
                    // if it has no letters add "ROAD" word
                    int rdNumberSound = SoundTranslator.getSound(2);
                    if (rdNumberSound >= 0)
                    {
                        InstUtil.ensureSoundFilesCapacity(action, action.m_numSoundFiles + 1, true);
                        action.m_soundFiles[action.m_numSoundFiles++] = rdNumberSound;
                    }
                }
                
                addFullNameInfoSounds(firstSegName, secSegName, action);
            }
            else if (firstSegName.isSoundAvailable())
            {
                // add sound "on" or "to"
                if ((junctionType == 4) && isStayingOnSameRoadName)
                {
                    addONSound(action);
                }
                else
                {
                    addTOSound(action);
                }
                // Packs a flag at bit 24, the name type shifted left by 16, and the low 16 bits of
                // the segment ID. E.g. type 1 and segment 0x12345 give 0x1012345, so segment IDs
                // that differ only above bit 15 produce the same code.
                int txtToSpeachSound =
                    0x1000000 | 
                    firstSegName.m_type << 16 |
                    firstSegID & 0xffff;
        
                InstUtil.ensureSoundFilesCapacity(action, action.m_numSoundFiles + 1, true);
                action.m_soundFiles[action.m_numSoundFiles++] = txtToSpeachSound;
            }
        }
    }

    private static void addTOSound(Action action)
    {
        // Appends sound 0 at the end of the list after making room for it; a negative index from
        // SoundTranslator adds nothing and leaves the count unchanged.
        int toSound = SoundTranslator.getSound(0);
        if (toSound >= 0)
        {
            InstUtil.ensureSoundFilesCapacity(action, action.m_numSoundFiles + 1, true);
            action.m_soundFiles[action.m_numSoundFiles++] = toSound;
        }
    }

    private static boolean isPossibleToPronounceName(SegName segName)
    {
        // Name types 1, 2, 4, 5 and 6 are spoken through SoundTranslator.getRoadNumber in
        // calcSoundFiles. Any other type can only be spoken through the packed text-to-speech
        // code.
        return segName.m_type == 4
            || segName.m_type == 6
            || segName.m_type == 5
            || segName.m_type == 1
            || segName.m_type == 2;
    }

    // calculates the "now" distance (distance where the instruction should be played)
    static int getNowDistance(Junction junction, boolean isComposite, boolean isPedestrian)
    {
        int nowAddition;
        
        // Picks a base distance in a fixed order: destination junction first, then pedestrian,
        // then road level. Road levels outside 1 to 5 use the street value.
        if (junction.m_junctionType == 5)
        {
            nowAddition = InstConf.DESTINATION_NOW_DIST;
        }
        else if (isPedestrian)
        {
            nowAddition = InstConf.PEDESTRIAN_NOW_DIST;
        }
        else
        {
            switch (junction.m_roadLevel)
            {
                case 1:
                {
                    nowAddition = InstConf.MAJOR_HIGHWAY_NOW_DIST; 
                    break;
                }
                case 2:
                {
                    nowAddition = InstConf.HIGHWAY_NOW_DIST; 
                    break;
                }
                case 3:
                {
                    nowAddition = InstConf.SECONDARY_HIGHWAY_NOW_DIST; 
                    break;
                }
                case 4:
                {
                    nowAddition = InstConf.MAIN_ROAD_NOW_DIST; 
                    break;
                }
                case 5:
                {
                    nowAddition = InstConf.STREET_NOW_DIST; 
                    break;
                }
                default:
                {
                    nowAddition = InstConf.STREET_NOW_DIST; 
                    break;
                }
            }
        }
        
        // Composite instructions get a quarter more room, computed with integer math: e.g. 200
        // becomes 250 and 30 becomes 37.
        if (isComposite)
        {
            // extend "now" area for compositie instructions
            nowAddition = nowAddition * 5 / 4;
        }

        // The addition is capped by the coverage length beyond the junction. E.g. a junction at
        // 1000 with coverage starting at 1080 gives 80, so an addition of 250 yields 1080 and one
        // of 50 yields 1050.
        int coverageLength = junction.m_startCoverageDistance - junction.m_junctionDistance;

        int nowDist = junction.m_junctionDistance; 
        
        if (nowAddition < coverageLength)
        {
            nowDist += nowAddition;
        }
        else
        {
            nowDist += coverageLength;
        }

        return nowDist;
    }

    static int getNowTime(Junction junction, boolean isPedestrian)
    {
        // Chooses a time with the same precedence and road-level table as getNowDistance, but
        // without the composite extension or any coverage cap.
        int nowTime;
        
        if (junction.m_junctionType == 5)
        {
            nowTime = InstConf.DESTINATION_NOW_TIME;
        }
        else if (isPedestrian)
        {
            nowTime = InstConf.PEDESTRIAN_NOW_TIME;
        }
        else
        {
            switch (junction.m_roadLevel)
            {
                case 1:
                {
                    nowTime = InstConf.MAJOR_HIGHWAY_NOW_TIME; 
                    break;
                }
                case 2:
                {
                    nowTime = InstConf.HIGHWAY_NOW_TIME; 
                    break;
                }
                case 3:
                {
                    nowTime = InstConf.SECONDARY_HIGHWAY_NOW_TIME; 
                    break;
                }
                case 4:
                {
                    nowTime = InstConf.MAIN_ROAD_NOW_TIME; 
                    break;
                }
                case 5:
                {
                    nowTime = InstConf.STREET_NOW_TIME; 
                    break;
                }
                default:
                {
                    nowTime = InstConf.STREET_NOW_TIME; 
                    break;
                }
            }
        }
        
        return nowTime;
    }
    
    // calculates the speed on the road from the link
    public static int calculateRoadSpeed(Link link, Pool pool,
                                       IRepository repository)
    {
        // Stays -1 when the next link cannot be filled, so a missing result can be told apart from
        // a computed speed of zero.
        int currSpeed = -1;
        Link nextLink = pool.getLink();
        
        if (repository.fillLink(link.m_nextLink, nextLink) == 1)
        {
            // The speed is the link length divided by the drop in time-to-destination across the
            // link, scaled by 1000. E.g. a length of 500 and a drop of 25 give 20000.
            int linkLen = repository.getRouteLinkLength(link.m_linkID);
            // in meters
            int linkTime = link.m_timeToDestination - nextLink.m_timeToDestination;
            // speed in meter per 1000sec, that is specific units don't change
            if (linkTime <= 0)
            {
                // When the time drop is zero or negative, the speed is instead distance to
                // destination divided by time to destination for the whole remaining route. A
                // remaining time of zero yields 0, which avoids a division by zero.
                if (link.m_timeToDestination != 0)
                {
                    currSpeed = link.m_distanceToDestination / link.m_timeToDestination;
                }
                else
                {
                    currSpeed = 0;
                }
            }
            else
            {
                currSpeed = ((linkLen * 1000) / linkTime);
            }
        }

        // The link borrowed from the pool is returned on every path, including a failed fillLink,
        // so the pool does not lose links.
        pool.returnLinkToPool(nextLink);

        return currSpeed;
    }

    public static boolean isHighway(Segment seg)
    {
        // Road type codes up to 2 count as highway. getLogicSegNameForSeg uses this to decide
        // whether type 1 names are preferred.
        return seg.m_roadType <= 2;
    }
    
    static int getMapMargins(Junction junction)
    {
        // Starts from the street margin, so road levels outside 1 to 5 keep that value through the
        // switch.
        int margins = InstConf.STREET_MAP_MARGIN_DISTANCE;
        
        switch (junction.m_roadLevel)
        {
            case 1:
            case 2:
            {
                margins = InstConf.HIGHWAY_MAP_MARGIN_DISTANCE; 
                break;
            }
            case 3:
            case 4:
            {
                margins = InstConf.MAIN_ROAD_MAP_MARGIN_DISTANCE; 
                break;
            }
            case 5:
            {
                margins = InstConf.STREET_MAP_MARGIN_DISTANCE; 
                break;
            }
        }

        // Junction type 2 shrinks the margin to two thirds, multiplying first so the integer
        // result is kept: e.g. 300 gives 200 and 100 gives 66.
        if (junction.m_junctionType == 2)
        {
            margins = 2 * margins / 3;
        }
        
        // A highway fork whose next junction is missing or invalid replaces the margin outright
        // with the bifurcation distance, overriding both the road-level value and the two-thirds
        // reduction.
        if (isHighwayBifurcation(junction))
        {
            if ((junction.m_nextJunction == null) ||
                !junction.m_nextJunction.m_isValid)
            {
                margins = InstConf.BIFURCATION_EXTRA_EXIT_DIST;
            }
        }
        
        return margins;
    }
    
    /* Is it highway Fork.
     */
    static boolean isHighwayBifurcation(Junction junction)
    {
        boolean retVal = false;
        
        // True only for junction type 4 when m_roadTypes is 2, 3 or 4; any other junction type
        // returns false whatever the road types.
        if ((junction.m_junctionType == 4) &&
            ((junction.m_roadTypes == 4) ||
             (junction.m_roadTypes == 3) ||
             (junction.m_roadTypes == 2)))
        {
            retVal = true;
        }

        return retVal;
    }

    // in here we have to enumerate links to find the first link that has non-empty name
    // so we get sure that the name will be taken from the
    // map segment for the instruction
    static int getLogicNameSegID(Link startLink, IRepository repository)
    {
        // Zero means no named segment has been found yet. It is also the final result when the
        // walk ends without a name and the Integer.MIN_VALUE substitution below does not apply.
        int segId = 0;
        SegName workSegName = null;
        
        // Copying into the scratch link leaves startLink untouched while the loop moves s_workLink
        // along m_nextLink.
        startLink.copyTo(s_workLink);
        int linkID = 0;
        int stt;
        
        do
        {
            linkID = s_workLink.m_linkID;
            stt = repository.fillSegmentWithNames(linkID, s_workSeg);
            
            if (stt == 1)
            {
                // Type 1 names are checked before type 0, and a name only counts when its
                // m_nameOffset is not -1. The first link that has one sets segId to its segment's
                // m_rID and ends the loop.
                workSegName = s_workSeg.getName(1);
        
                if ((workSegName != null) && (workSegName.m_nameOffset != -1))
                {
                    segId = s_workSeg.m_rID;
                }
                else
                {
                    workSegName = s_workSeg.getName(0);
                 
                    if ((workSegName != null) && (workSegName.m_nameOffset != -1))
                    {
                        segId = s_workSeg.m_rID;
                    }
                }
                
                // Only full links are followed to the next link. A partial link ends the walk even
                // without a name, and so does a fillSegmentWithNames or fillLink result other than
                // 1.
                if (((workSegName == null) ||
                     (workSegName.m_nameOffset == -1)) &&
                    (s_workLink.m_isFullLink))
                {
                    // try next link
                    linkID = s_workLink.m_nextLink;
                    stt = repository.fillLink(linkID, s_workLink);
                }
            }
        } while ((stt == 1) &&
                 (s_workLink.m_isFullLink) &&
                 ((workSegName == null) ||
                  (workSegName.m_nameOffset == -1)));
        
        // linkID holds the last link tried; after a failed fillLink it is the link that could not
        // be loaded. If no named segment was found and that link is non-zero and not a destination
        // link, Integer.MIN_VALUE is returned instead of 0.
        if ((segId == 0) &&
            (linkID != 0) &&
            !repository.isDestinationLink(linkID))
        {
            // use segment ID for generated maneuvers
            segId = Integer.MIN_VALUE;
        }
        
        return segId;
    }
    
    // must be called with parameter true only when previous values in the array are
    // needed to be preserved
    private static void ensureSoundFilesCapacity(Action action, int capacity, boolean copyContent)
    {
        // Grows the array to exactly the requested size rather than doubling, so every call that
        // outgrows it reallocates. With copyContent false the old sounds are dropped, though every
        // call in this class passes true. m_numSoundFiles is never changed here.
        if (action.m_soundFiles.length < capacity)
        {
            if (copyContent)
            {
                int[] tmp = action.m_soundFiles;
                action.m_soundFiles = new int[capacity]; 
                System.arraycopy(tmp, 0, action.m_soundFiles, 0, tmp.length);
            }
            else
            {
                // new array will be used, no copying needed
                action.m_soundFiles = new int[capacity];
            }
        }
    }
    
    // returns true if the string contains letters otherwise false
    private static boolean containsLetters(String name)
    {
        boolean retVal = false;
        
        // Only ASCII letters count, so accented or non-Latin letters give false. E.g. "405" gives
        // false and "I-405" gives true.
        char[] nameChars = name.toCharArray();
        for (int i = 0; i < nameChars.length; i++)
        {
            if ((nameChars[i] >= 'a') && (nameChars[i] <= 'z') ||
                (nameChars[i] >= 'A') && (nameChars[i] <= 'Z'))
            {
               retVal = true;
               break;
            }
        }
    
        return retVal;
    }
    
    // this method calculates the junction sound files
    private static int[] getJunctionSoundFiles(boolean isPedestrian, int junctionType,
                                             int roadType, int junctionDirection,
                                             int raExitNumber, int distanceCode,
                                             boolean isComposite, int destinationSide)
    {
        // The distance code selects bits 24 to 26 of the lookup key: codes 2, 3, 4, 6, 7, 8 and 10
        // map to the values 1 to 7. Any other code, including 1, leaves these bits zero.
        int distKey = 0x0;

        // The byte cast keeps only the low eight bits of the code, so e.g. 258 is matched as 2.
        switch((byte)distanceCode)
        {
            case 2:
            {
                distKey |= 0x1000000;
                break;
            }
            case 3:
            {
                distKey |= 0x2000000;
                break;
            }
            case 4:
            {
                distKey |= 0x3000000;
                break;
            }
            case 6:
            {
                distKey |= 0x4000000;
                break;
            }
            case 7:
            {
                distKey |= 0x5000000;
                break;
            }
            case 8:
            {
                distKey |= 0x6000000;
                break;
            }
            case 10:
            {
                distKey |= 0x7000000;
                break;
            }
        }

        int key = createKey(isPedestrian, junctionType, roadType, junctionDirection, raExitNumber, isComposite);
        
        // Junction type 5 adds a destination-side field at bits 28 to 30. It holds values 1 to 3
        // for a non-composite distance code of 1 and values 4 to 6 otherwise. Side 0 gives the
        // highest value of each group, side 2 the middle, and any other side the lowest.
        if (junctionType == 5)
        {
            if ((distanceCode == 1) && !isComposite)
            {
                switch (destinationSide)
                {
                    case 0:
                    {
                        distKey |= 0x30000000;
                        break;
                    }
                    case 2:
                    {
                        distKey |= 0x20000000;
                        break;
                    }
                    default:
                    {
                        distKey |= 0x10000000;
                    }
                }
            }
            else
            {
                switch (destinationSide)
                {
                    case 0:
                    {
                        distKey |= 0x60000000;
                        break;
                    }
                    case 2:
                    {
                        distKey |= 0x50000000;
                        break;
                    }
                    default:
                    {
                        distKey |= 0x40000000;
                    }
                }
            }
        }
        
        // The junction key and distance key occupy separate bits, so OR combines them. E.g. a
        // vehicle at junction type 1 on road type 1 with no direction and distance code 3 gives
        // 0x100011 | 0x2000000 = 0x2100011.
        int[] juncSoundFiles = SoundTranslator.getInstructions(key | distKey);
        
        return juncSoundFiles;
    }

    private static int createKey(boolean isPedestrian, int junctionType,
                             int roadType, int junctionDirection, int raExitNumber,
                             boolean isComposite)
    {
        // Key layout: bit 20 for a vehicle or bit 21 for a pedestrian, bits 0 to 3 a junction
        // code, bits 4 to 7 a road code, then either bits 8 to 11 for an exit number or bits 16 to
        // 19 for a direction code.
        int key = 0;
        
        if (isPedestrian)
        {
            key |= 0x200000;
        }
        else
        {
            key |= 0x100000;
        }
        
        // Junction types 2, 3 and 5 and road type 4 clear this flag, so directions 14 and 15 use
        // their non-composite codes there even for composite instructions.
        boolean considerComposite = isComposite;
        
        // Junction types 3 and 4 map to codes 4 and 3 respectively. Unlisted types add nothing,
        // leaving the low four bits zero.
        switch(junctionType)
        {
            case 1:
                key |= 1;
                break;
            case 2:
                considerComposite = false;
                key |= 2;
                break;
            case 3:
                considerComposite = false;
                key |= 4;
                break;
            case 4:
                key |= 3;
                break;
            case 5:
                considerComposite = false;
                key |= 5;
                break;
        }

        // Unknown road types are encoded exactly like road type 1, with 0x10.
        switch(roadType)
        {
            case 1:
            {
                key |= 0x10;
                break;
            }
            case 2:
            {
                key |= 0x20;
                break;
            }
            case 3:
            {
                key |= 0x30;
                break;
            }
            case 4:
            {
                considerComposite = false;
                key |= 0x40;
                break;
            }
            default:
            {
                key |= 0x10;
            }
        }

        // Vehicle junctions of type 2 carry the exit number instead of a direction, masked to four
        // bits: e.g. exit 3 adds 0x300 and exit 17 wraps to 0x100. Direction codes other than 13
        // to 16 add nothing.
        if ((junctionType == 2) && !isPedestrian)
        {
            key |= ((raExitNumber & 0xf) << 8); 
        }
        else switch(junctionDirection)
        {
            case 13:
                key |= 0x10000;
                break;
            case 14:
                if (considerComposite)
                {
                    key |= 0x50000;
                }
                else
                {
                    key |= 0x20000;
                }
                break;
            case 15:
                if (considerComposite)
                {
                    key |= 0x60000;
                }
                else
                {
                    key |= 0x30000;
                }
                break;
            case 16:
                key |= 0x40000;
                break;
        }

        return key;
    }

    private static void addFullNameInfoSounds(SegName firstSegName,
                                              SegName secSegName,
                                              Action action)
    {
        // cutPrefixFromName runs first because it may append a route or highway sound, which then
        // comes before the number sounds. It also returns the name without that prefix for number
        // lookup.
        String firstName = cutPrefixFromName(firstSegName.getName(), action);
        // A null result skips both the number sounds and the direction sound, but any prefix sound
        // already appended by cutPrefixFromName stays in the list.
        int[] roadNameSounds = SoundTranslator.getRoadNumber(firstName);
        if (roadNameSounds != null)
        {
            // One slot beyond the number sounds is reserved for the direction sound, which the
            // switch below writes without its own capacity check.
            InstUtil.ensureSoundFilesCapacity(action, action.m_numSoundFiles +
                                              roadNameSounds.length + 1, true);

            for (int i = 0; i < roadNameSounds.length; i++)
            {
                action.m_soundFiles[action.m_numSoundFiles++] = roadNameSounds[i];
            }

            // check if the direction is same for two names
            if ((firstSegName.m_direction != 0) &&
                (secSegName != null) &&
                (secSegName.m_direction != 0) &&
                (firstSegName.m_direction != secSegName.m_direction) &&
                (firstName.equals(secSegName.getName())))
                // if we have say Main St/Main St it is incorrect
                firstSegName.m_direction = 0;
            
            // Before this switch, the first name's direction is cleared when both names carry
            // different non-zero directions and the stripped first name equals the second name as
            // stored. This clears the caller's SegName object itself. Direction codes 1 to 4 then
            // append sounds 11, 10, 9 and 8; any other code adds nothing.
            switch (firstSegName.m_direction)
            {
                case 1:
                {
                    action.m_soundFiles[action.m_numSoundFiles++] =
                        SoundTranslator.getSound(11);
                    break;
                }
                case 2:
                {
                    action.m_soundFiles[action.m_numSoundFiles++] =
                        SoundTranslator.getSound(10);
                    break;
                }
                case 3:
                {
                    action.m_soundFiles[action.m_numSoundFiles++] =
                        SoundTranslator.getSound(9);
                    break;
                }
                case 4:
                {
                    action.m_soundFiles[action.m_numSoundFiles++] =
                        SoundTranslator.getSound(8);
                    break;
                }
            }
        }
    }

    /* cut prefix:
        "RT xx"
        "HWY xx"
     */
    private static String cutPrefixFromName(String name, Action action)
    {
        // A null name passes through unchanged, and a name matching neither prefix is returned as
        // given with no sound appended.
        if (name != null)
        {
            char[] nameChars = name.toCharArray();
            // The RT prefix is matched without regard to case and needs a non-letter third
            // character, so words such as "Rte" are left alone. "RT" alone is too short to match.
            if ((nameChars.length > 2) &&
                ((nameChars[0] == 'R') || (nameChars[0] == 'r')) &&
                ((nameChars[1] == 'T') || (nameChars[1] == 't')) &&
                !((nameChars[2] >= 'a') && (nameChars[2] <= 'z') ||
                  (nameChars[2] >= 'A') && (nameChars[2] <= 'Z')))
            {
                int routeSound = SoundTranslator.getSound(7);
                if (routeSound >= 0)
                {
                    InstUtil.ensureSoundFilesCapacity(action, action.m_numSoundFiles + 1, true);
                    action.m_soundFiles[action.m_numSoundFiles++] = routeSound;
                }

                // A digit right after the prefix is kept, so "RT5" gives "5". Any other third
                // character, such as the space in "RT 5", is dropped together with the prefix.
                if ((nameChars[2] >= '0') && (nameChars[2] <= '9'))
                {
                    name = new String(nameChars, 2, nameChars.length-2);
                }
                else
                {
                    name = new String(nameChars, 3, nameChars.length-3);
                }
            }
            else if ((nameChars.length > 3) &&
                     ((nameChars[0] == 'H') || (nameChars[0] == 'h')) &&
                     ((nameChars[1] == 'W') || (nameChars[1] == 'w')) &&
                     ((nameChars[2] == 'Y') || (nameChars[2] == 'y')) &&
                     !((nameChars[3] >= 'a') && (nameChars[3] <= 'z') ||
                       (nameChars[3] >= 'A') && (nameChars[3] <= 'Z')))
            {
                // The HWY case mirrors the RT case one character further on: it needs at least
                // four characters, and both "HWY101" and "HWY 101" give "101".
                int hwySound = SoundTranslator.getSound(6);
                if (hwySound >= 0)
                {
                    InstUtil.ensureSoundFilesCapacity(action, action.m_numSoundFiles + 1, true);
                    action.m_soundFiles[action.m_numSoundFiles++] = hwySound;
                }
                
                if ((nameChars[3] >= '0') && (nameChars[3] <= '9'))
                {
                    name = new String(nameChars, 3, nameChars.length-3);
                }
                else
                {
                    name = new String(nameChars, 4, nameChars.length-4);
                }
            }
        }
        
        return name;
    }

    private static void addFullNameOfStreetToSB(SegName segName, StringBuffer sb)
    {
        // Produces the name, an optional "-suffix", then a space and a translated direction word.
        // A SegName with type -1 adds nothing at all.
        if ((segName != null) && (segName.m_type != -1))
        {
            String dir;

            // All-digit names of the types listed in addRoadPrefixIfNeeded are wrapped in that
            // method's translation template before anything else is appended.
            sb.append(addRoadPrefixIfNeeded(segName.getName(), segName.m_type));
        
            // Suffix codes without a label return null, and then no hyphen is written either.
            String suffix = getSuffixText(segName);
            if (suffix != null)
            {
                sb.append("-");
                sb.append(suffix);
            }
            
            // Direction codes 1 to 4 select translation keys 1079, 1083, 1081 and 1077. A null or
            // empty translation adds neither the space nor the text, and any other code adds
            // nothing.
            switch (segName.m_direction)
            {
                case 1:
                {
                    dir = Translator.getText(1079);
                    if (dir != null && dir.length() > 0)
                    {
                        sb.append(" ");
                        sb.append(dir);
                    }
                    break;
                }
                case 2:
                {
                    dir = Translator.getText(1083);
                    if (dir != null && dir.length() > 0)
                    {
                        sb.append(" ");
                        sb.append(dir);
                    }
                    break;
                }
                case 3:
                {
                    dir = Translator.getText(1081);
                    if (dir != null && dir.length() > 0)
                    {
                        sb.append(" ");
                        sb.append(dir);
                    }
                    break;
                }
                case 4:
                {
                    dir = Translator.getText(1077);
                    if (dir != null && dir.length() > 0)
                    {
                        sb.append(" ");
                        sb.append(dir);
                    }
                    break;
                }
            }
        }
    }

    private static String getSuffixText(SegName segName)
    {
        String suffix;
        
        // Maps the numeric suffix code to a fixed label that is appended untranslated after a
        // hyphen. Codes 39 and 45 both give "VAR", and any code outside 0 to 53 returns null.
        switch (segName.m_suffix)
        {
            case 0:
            {
                suffix = "Toll";
                break;
            }
            case 1:
            {
                suffix = "Alt";
                break;
            }
            case 2:
            {
                suffix = "N";
                break;
            }
            case 3:
            {
                suffix = "S";
                break;
            }
            case 4:
            {
                suffix = "E";
                break;
            }
            case 5:
            {
                suffix = "W";
                break;
            }
            case 6:
            {
                suffix = "WE";
                break;
            }
            case 7:
            {
                suffix = "WS";
                break;
            }
            case 8:
            {
                suffix = "WN";
                break;
            }
            case 9:
            {
                suffix = "EW";
                break;
            }
            case 10:
            {
                suffix = "ES";
                break;
            }
            case 11:
            {
                suffix = "EN";
                break;
            }
            case 12:
            {
                suffix = "NE";
                break;
            }
            case 13:
            {
                suffix = "NW";
                break;
            }
            case 14:
            {
                suffix = "NS";
                break;
            }
            case 15:
            {
                suffix = "SE";
                break;
            }
            case 16:
            {
                suffix = "SW";
                break;
            }
            case 17:
            {
                suffix = "SN";
                break;
            }
            case 18:
            {
                suffix = "Spur";
                break;
            }
            case 19:
            {
                suffix = "BR";
                break;
            }
            case 20:
            {
                suffix = "BL";
                break;
            }
            case 21:
            {
                suffix = "Loop";
                break;
            }
            case 22:
            {
                suffix = "BYP";
                break;
            }
            case 23:
            {
                suffix = "Truck";
                break;
            }
            case 24:
            {
                suffix = "EXP";
                break;
            }
            case 25:
            {
                suffix = "CONN";
                break;
            }
            case 26:
            {
                suffix = "Local";
                break;
            }
            case 27:
            {
                suffix = "HOV";
                break;
            }
            case 28:
            {
                suffix = "Scenic";
                break;
            }
            case 29:
            {
                suffix = "Bus";
                break;
            }
            case 30:
            {
                suffix = "TPKE";
                break;
            }
            case 31:
            {
                suffix = "Link";
                break;
            }
            case 32:
            {
                suffix = "JCT";
                break;
            }
            case 33:
            {
                suffix = "EXT";
                break;
            }
            case 34:
            {
                suffix = "Cutoff";
                break;
            }
            case 35:
            {
                suffix = "Collectors";
                break;
            }
            case 36:
            {
                suffix = "Access RD";
                break;
            }
            case 37:
            {
                suffix = "Railroad";
                break;
            }
            case 38:
            {
                suffix = "DIR";
                break;
            }
            case 39:
            {
                suffix = "VAR";
                break;
            }
            case 40:
            {
                suffix = "BIS";
                break;
            }
            case 41:
            {
                suffix = "QUARTER";
                break;
            }
            case 42:
            {
                suffix = "TER";
                break;
            }
            case 43:
            {
                suffix = "RAC";
                break;
            }
            case 44:
            {
                suffix = "RACCORDO";
                break;
            }
            case 45:
            {
                suffix = "VAR";
                break;
            }
            case 46:
            {
                suffix = "APPIA";
                break;
            }
            case 47:
            {
                suffix = "II TRONCO";
                break;
            }
            case 48:
            {
                suffix = "II TRATTO";
                break;
            }
            case 49:
            {
                suffix = "MOTORWAY";
                break;
            }
            case 50:
            {
                suffix = "CIRCULAR";
                break;
            }
            case 51:
            {
                suffix = "RING";
                break;
            }
            case 52:
            {
                suffix = "COSTA";
                break;
            }
            case 53:
            {
                suffix = "NEU";
                break;
            }
            default:
            {
                suffix = null;
                break;                
            }
        }

        return suffix;
    }
    
    public static void addBorderUTurnSound(Action action)
    {
        // Appends sound 5 at the current end of the caller's action, after the capacity check. A
        // negative index leaves the list unchanged.
        int uturnSound = SoundTranslator.getSound(5);
        if (uturnSound >= 0)
        {
            InstUtil.ensureSoundFilesCapacity(action, action.m_numSoundFiles + 1, true);
            action.m_soundFiles[action.m_numSoundFiles] = uturnSound;
            action.m_numSoundFiles++;
        }
    }
    
    private static void addONSound(Action action)
    {
        // Works like addTOSound but with sound 1. calcSoundFiles picks it only at junction type 4
        // when the instruction stays on the same road name.
        int ontoSound = SoundTranslator.getSound(1);
        if (ontoSound >= 0)
        {
            InstUtil.ensureSoundFilesCapacity(action, action.m_numSoundFiles + 1, true);
            action.m_soundFiles[action.m_numSoundFiles++] = ontoSound;
        }
    }

    // the returned value - hundredths of a second
    private static int getSoundPlayTime(Action action, int wordCount, IAppServices services, int soundTimingZeroLine)
    {
        int playTime;
        
        // Only actions of type 2 have a play time; all other action types give 0 regardless of
        // wordCount.
        if (action.m_actionType != 2)         
        {
            playTime = 0;
        }
        else
        {
            // Starts from the fixed zero line and adds the durations of the first wordCount
            // sounds, clamped to the number held. E.g. wordCount 1 gives the zero line plus the
            // first sound's duration, and 0 gives just the zero line.
            playTime = soundTimingZeroLine;
            
            if (wordCount > action.m_numSoundFiles)
            {
                wordCount = action.m_numSoundFiles;
            }
            
            for (int j = 0; j < wordCount; j++)
            {
                int soundIdx = action.m_soundFiles[j];
                playTime += services.getSoundDuration(soundIdx);
            }
        }
        
        return playTime;
    }
    
    public static int calcStartRange(Action action, int speed, IAppServices appServices,
                                     int soundTimingZeroLine, boolean isPedestrian)
    {
        int startRange;
        
        // The default start is 10 before the allowed start. The pedestrian rule and the checks
        // below may replace it.
        startRange = action.m_startAllowedRange - 10;
        
        // Pedestrians start a fixed now distance beyond the junction, capped at the allowed start.
        // E.g. a junction 500 from the destination with a now distance of 30 gives 530, unless the
        // allowed start is lower.
        if (isPedestrian)
        {
            // we suppose that pedestrian needs constant time to play sound isntruction
            startRange = action.m_juncDistToDest + InstConf.PEDESTRIAN_NOW_DIST;
            // take a smaller value
            if (startRange > action.m_startAllowedRange)
                startRange = action.m_startAllowedRange;
        }
        else
        {
            // minimal distance to the junction, in meters
            int minDistToJunction = speed * 1 / 10;
            
            // use at least 20 meters
            if (20 > minDistToJunction)
                minDistToJunction = 20;
            
            // The minimum gap to the junction is speed / 10 with a floor of 20: speed 500 gives 50
            // and speed 100 gives 20. A confusing turn exists when m_confusingTurnDist is below
            // Integer.MAX_VALUE. It only shapes the start for a sound action that has a reference
            // point, meaning m_refPointDist is not -1.
            boolean hasConfusingTurn = (action.m_confusingTurnDist < Integer.MAX_VALUE);
            boolean isGoodForConfusingMnv = true;
            if (hasConfusingTurn)
            { 
                if ((action.m_actionType != 2) ||
                    (action.m_refPointDist == -1))
                {
                    isGoodForConfusingMnv = false;
                }
            }
                    
            int confusingTurnDist = action.m_confusingTurnDist;
            if (hasConfusingTurn && isGoodForConfusingMnv)
            {
                // there was a confusing maneuver between HRP and TRP so we have to make
                // sure it is passed
                int distToDest = confusingTurnDist - action.m_juncDistToDest;
                // Moves the point slightly before the confusing turn: by 5 when the turn lies
                // within 50 of the junction, otherwise by 10. E.g. a turn at 620 with the junction
                // at 500 becomes 610.
                if (distToDest <= 50)
                {
                    confusingTurnDist -= 5;
                }
                else
                {
                    confusingTurnDist -= 10;
                }

                // Checks whether the first sound alone fits between the shifted turn and the
                // reference point plus the gap. E.g. a reference of 400, a gap of 50 and a
                // first-sound length of 40 give 490, which fits under 610, so the start becomes
                // 610.
                int minPlayTime = getSoundPlayTime(action, 1, appServices, soundTimingZeroLine);
                // Play time in hundredths of a second times speed, divided by 10000, converts to
                // distance: e.g. 250 and speed 2000 give 50.
                int minPlayLength = minPlayTime * speed / 10000;
                int minPlayStartDist = action.m_refPointDist +
                    minDistToJunction + minPlayLength;
                if (minPlayStartDist <= confusingTurnDist)
                {
                    startRange = confusingTurnDist;
                }
                else
                {
                    // Otherwise, the start is placed where the part before any "then" sound can
                    // finish ahead of the reference point plus the gap. Without a "then" sound,
                    // the full m_soundPlayTime stored by fixInstructionTiming is used.
                    int playWithoutThanTime = action.m_soundPlayTime;
                    int CombinedManeuvarThenPos = -1;
                    // The "then" sound is found by its index, so the first matching entry marks
                    // where the composite part of the list begins. A "then" at position 0 leaves
                    // only the zero-line time.
                    int thenFile = SoundTranslator.getSound(3);
                    if (thenFile >= 0)
                    {
                        for(int i = 0; i < action.m_numSoundFiles; i++)
                        {
                            if (action.m_soundFiles[i] == thenFile)
                            {
                                CombinedManeuvarThenPos = i;
                                break;
                            }
                        }
                    }
                    
                    if (CombinedManeuvarThenPos != -1)
                    {
                        playWithoutThanTime = getSoundPlayTime(action, CombinedManeuvarThenPos, appServices, soundTimingZeroLine);
                    }
                    
                    int playWithoutThanLength = playWithoutThanTime * speed / 10000;
                    int playWithoutThanStartDist = action.m_refPointDist +
                        minDistToJunction + playWithoutThanLength;
                    // If even that position is at or past the allowed start, startRange keeps its
                    // default value.
                    if (playWithoutThanStartDist < action.m_startAllowedRange)
                    {
                        startRange = playWithoutThanStartDist;
                    }
                }
            }

            // A start closer than 40 to the junction is moved to 37 past it, and any value beyond
            // the allowed start is then pulled 3 inside it. E.g. with the junction at 180 and the
            // allowed start at 200, 190 becomes 217 and then 197.
            if (startRange - action.m_juncDistToDest < 40)
            {
                startRange = action.m_juncDistToDest + 37;                
            }

            // take a smaller value
            if (startRange > action.m_startAllowedRange)
                startRange = action.m_startAllowedRange - 3;
        }
        
        return startRange;
    }
    
    // calculates the maximum acceptable position of the action for playing
    // in the future the action may have max acceptable interval where the action
    // can be played. 
    public static int calcMaxActionPlayPosition(Action action, int speed,
                                                IAppServices appServices,
                                                int soundTimingZeroLine,
                                                boolean isPedestrian)
    {
        // for the case of sound the sound play takes some time so we have to calculate
        // how many distance on the road it will take
        int extraDist = 0;

        // Speaking time is converted into the distance driven while the sound plays. A play time
        // of -1, meaning fixInstructionTiming has not set it, adds no distance.
        if ((action.m_actionType == 2) &&
            (action.m_soundPlayTime != -1))
        {
            // m/100sec
            extraDist = action.m_soundPlayTime * speed / 10000;
        }

        // The larger of two positions is used. One is m_distToDest plus the speaking distance. The
        // other is m_timeToPoint converted to distance and added to the reference point; it stays
        // 0 when m_timeToPoint is -1.
        int distPosition = action.m_distToDest + extraDist;
        int timePosition = 0;

        if (action.m_timeToPoint != -1)
        {
            timePosition = action.m_timeToPoint * speed / 10000 +
                action.m_refPointDist;
        }
        
        // return the max position
        int result;
        
        if (distPosition > timePosition)
            result = distPosition;
        else
            result = timePosition;
        
        int distToJunc = result - action.m_juncDistToDest;
        // Actions whose m_endAllowedRange is Integer.MIN_VALUE, which calcEndRange treats as
        // destinations, are exempt from the 50 push. All other actions within 50 of the junction
        // move 50 farther out.
        if ((action.m_endAllowedRange != Integer.MIN_VALUE) &&
            distToJunc <= 50)
        {
            // every instruction which is too close to the junction
            // will be added a small extra because it won't 
            // be able to be "heard"
            result += 50;           
        }
        
        // The position is finally capped by calcStartRange, so it never lies beyond where playing
        // may start. E.g. 530 with a start range of 497 gives 497.
        int allowedRange = calcStartRange(action, speed, appServices,
                                          soundTimingZeroLine, isPedestrian);
        if (result > allowedRange)
        {
            // the instruction must be played before allowed range
            result = allowedRange;
        }
        
        return result;
    }
    
    public static int calcEndRange(Action action, int speed, int startRange, IAppServices appServices, int soundTimingZeroLine,
                                   boolean isPedestrian)
    {
        // Pedestrian actions and non-sound actions keep m_endAllowedRange exactly as it is.
        int endRange = action.m_endAllowedRange;
        
        if ((!isPedestrian) && (action.m_actionType == 2))
        {
            // An end of Integer.MIN_VALUE marks a destination action, and that value is returned
            // unchanged.
            boolean isDest = (action.m_endAllowedRange == Integer.MIN_VALUE);
            
            if (isDest)
            {
                endRange = action.m_endAllowedRange;
            }
            else
            {
                // Uses the same closeness test of 40 as calcStartRange. When the start is that
                // close to the junction, the end is set 3 past the allowed end.
                if (startRange - action.m_juncDistToDest < 40)
                {
                    endRange = action.m_endAllowedRange + 3;                
                }
                else
                {
                    // The minimum gap matches calcStartRange: speed / 10 with a floor of 20.
                    int minDistToJunction = speed / 10;
    
                    if (20 > minDistToJunction)
                        minDistToJunction = 20;
    
                    int minPlayTime = getSoundPlayTime(action, 1, appServices, soundTimingZeroLine);
                    
                    int minPlayDist = minPlayTime * speed / 10000;
                    // The end must leave room for the reference point, the gap and the first
                    // sound. E.g. a reference of 400, a gap of 50 and a first-sound length of 40
                    // give 490, which replaces an allowed end of 450.
                    int minEndDistance = action.m_refPointDist +
                        minDistToJunction + minPlayDist;
                    if ((minEndDistance > endRange) ||
                        (endRange == Integer.MIN_VALUE))
                    {
                        // we use the maximum interval allowed by HRP and
                        // TRP limits and minimal full instruction survive
                        endRange = minEndDistance;
                    }

                    // If fewer than 40 remain between start and end, the computed end is dropped
                    // for the allowed end plus 3. In every case the end is capped at the allowed
                    // start.
                    if (startRange - endRange < 40)
                    {
                        endRange = action.m_endAllowedRange + 3;
                    }
                    
                    if (endRange > action.m_startAllowedRange)
                    {
                        endRange =  action.m_startAllowedRange;
                    }
                }
            }
        }
        
        return endRange;
    }

    public static void fixInstructionTiming(Instruction inst, IAppServices services, int soundTimingZeroLine)
    {
        // Each sound action gets its play time set to the zero line plus the durations of all its
        // sounds, in hundredths of a second. With a null services object only the zero line is
        // counted.
        for (int i = 0; i < inst.m_numActions; i++)
        {
            if (inst.m_actions[i].m_actionType == 2)
            {
                int extraTime = soundTimingZeroLine;
                for (int j = 0; j < inst.m_actions[i].m_numSoundFiles; j++)
                {
                    int soundIdx = inst.m_actions[i].m_soundFiles[j];
                    
                    if (services != null)
                    {
                        extraTime += services.getSoundDuration(soundIdx);
                    }
                }

                // the result is in hundredths of a second
                inst.m_actions[i].m_soundPlayTime = extraTime;
                
                // The time is added to m_timeToPoint rather than assigned, so each run on the same
                // instruction adds it again. calcMaxActionPlayPosition reads both fields, so the
                // run has to happen after the sound lists are complete.
                if (inst.m_actions[i].m_timeToPoint != -1)
                {
                    inst.m_actions[i].m_timeToPoint += extraTime;
                }
            }
        }
    }
    
    public static int calcSpeed(LCResult pos, int currentSpeed)
    {
        int resultSpeed = currentSpeed;
        
        // Only fixes with status 1 or 4 change the speed. Any other status, or a fix and current
        // speed that are both zero, returns currentSpeed unchanged.
        if ((pos.m_status == 1) ||
            (pos.m_status == 4))
        {
            if ((pos.m_velocity != 0) || (currentSpeed != 0))
            {
                if (pos.m_velocity != currentSpeed)
                {
                    // if another fix appeared with a speed different from the
                    // current speed then change the speed with assumed in previous fix
                    // speed to make the speed changing softer
                    int diff = currentSpeed - pos.m_velocity;
                    // A new speed within 3 of the current one is taken directly: e.g. 40 after 42
                    // gives 40.
                    if ((diff >= -3) && (diff <= 3))
                    {
                        // if the difference between new and estimate speed
                        // is less than 3 don't use weighted average
                        resultSpeed = pos.m_velocity;
                    }
                    else
                    {
                        // Weights the new speed three parts to one part old and rounds to nearest.
                        // The expression reduces to (3 * new + old + 2) / 4, so a new speed of 40
                        // after 20 gives 142 / 4 = 35.
                        int PrevW = 1;
                        int NewW = 3;
                        int i = 4 * 5;
                        resultSpeed = ((pos.m_velocity * NewW + currentSpeed * PrevW)
                                       * (i/2) + i) / (i/2) / 4;
                    }
                }
            }
        }
        
        return resultSpeed;
    }
    
    /** This method disables actions of the same type that appear before act from list inst.
     */
    public static void discardPrecedingActions(Instruction inst, Action act)
    {
        // The scan stops when it reaches act, compared by reference. If act is not in the list,
        // every action is scanned. Only earlier actions of the same action type can be disabled.
        for (int i = 0; (i < inst.m_numActions) &&
             (inst.m_actions[i] != act); i++)
        {
            if (inst.m_actions[i].m_actionType == act.m_actionType)
            {
                // Sound actions are disabled when they share act's sound type, whatever their
                // distance. Other types are disabled only when they lie farther from the
                // destination than act.
                if (act.m_actionType == 2)
                {
                    if (act.m_soundType == inst.m_actions[i].m_soundType)
                    {
                        inst.m_actions[i].m_shouldPlay = false;
                    }
                }
                else if (inst.m_actions[i].m_distToDest > act.m_distToDest)
                {
                    inst.m_actions[i].m_shouldPlay = false;
                }
            }        
        }
    }

    public static String formatPedestrianInstructionText(int iconCode, int distToManeuver, String nextStreetName,
                                                         String currStreetName, int raExitNumber, int units)
    {
        int junctionType = -1;
        int direction = -1;

        // Maps the icon code to a junction index and a direction index in the pedestrian half of
        // s_instTxtKeyMap. Codes outside 0 to 31 leave both at -1, and the method then returns an
        // empty string.
        switch(iconCode)
        {
            case 0:
            {
                junctionType = 1;
                direction = 2;
                break;
            }
            case 1:
            {
                junctionType = 0;
                direction = 0;
                break;
            }
            case 2:
            {
                junctionType = 0;
                direction = 1;
                break;
            }
            case 3:
            {
                junctionType = 1;
                direction = 0;
                break;
            }
            case 4:
            {
                junctionType = 1;
                direction = 1;
                break;
            }
            case 5:
            case 6:
            case 7:
            {
                junctionType = 6;
                direction = 0;
                break;
            }
            case 8:
            {
                junctionType = 6;
                direction = 2;
                break;
            }
            case 9:
            case 10:
            case 11:
            {
                junctionType = 6;
                direction = 1;
                break;
            }
            case 12:
            {
                junctionType = 6;
                direction = 2;
                break;
            }
            case 13:
            case 14:
            case 15:
            {
                junctionType = 6;
                direction = 1;
                break;
            }
            case 16:
            {
                junctionType = 6;
                direction = 2;
                break;
            }
            case 17:
            case 18:
            case 19:
            case 20:
            {
                junctionType = 6;
                direction = 0;
                break;                
            }
            case 21:
            {
                junctionType = 0;
                direction = 1;
                break;                
            }
            case 22:
            {
                junctionType = 0;
                direction = 0;
                break;                
            }
            case 23:
            {
                junctionType = 7;
                direction = 2;
                break;                
            }
            case 24:
            {
                junctionType = 1;
                direction = 0;
                break;
            }
            case 25:
            {
                junctionType = 1;
                direction = 1;
                break;
            }
            case 26:
            {
                junctionType = 1;
                direction = 0;
                break;
            }
            case 27:
            {
                junctionType = 1;
                direction = 1;
                break;
            }
            case 28:
            {
                junctionType = 5;
                direction = 0;
                break;
            }
            case 29:
            {
                junctionType = 5;
                direction = 1;
                break;
            }
            case 30:
            {
                junctionType = 1;
                direction = 0;
                break;
            }
            case 31:
            {
                junctionType = 1;
                direction = 1;
                break;
            }
        }
        
        // Beyond the pedestrian now distance, composition 0 to 3 is chosen by which street names
        // are present. At or within it, composition 4 or 5 is chosen by whether a next street name
        // exists.
        boolean isFar = (distToManeuver > InstConf.PEDESTRIAN_NOW_DIST);
        boolean hasCurrStreetName = false;
        boolean hasNextStreetName = ((nextStreetName != null) && (nextStreetName.length() != 0));
        int composition = -1;
        
        if (isFar)
        {
            if (hasNextStreetName)
            {
                if (hasCurrStreetName)
                {
                    composition = 0;
                } 
                else
                {
                    composition = 1;
                }    
            }
            else
            {
                if (hasCurrStreetName)
                {
                    composition = 2;
                }
                else
                {
                    composition = 3;
                }
            }
        }
        else
        {
            if (hasNextStreetName)
            {
                composition = 4;
            }
            else
            {
                composition = 5;
            }
        }

        String instText = "";
        if ((junctionType != -1) &&
            (direction != -1) &&
            (composition != -1))
        {
            // The distance is rounded to the nearest 10 before formatting, e.g. 144 to 140 and 145
            // to 150. A units value of 0 selects metric output in GuiUtil.convertDistance.
            int dist = ((distToManeuver + 5) / 10) * 10;
            String distStr = GuiUtil.convertDistance((units == 0), dist, (byte)1, '\0', false);
            // The template's <distance>, <current street> and <next street> placeholders are
            // filled in that order; raExitNumber is not used in pedestrian text.
            instText = Translator.getText(s_instTxtKeyMap[1][junctionType][direction][composition],
                                          "<distance>", distStr);
            instText = Translator.replaceText(instText, "<current street>", currStreetName);
            instText = Translator.replaceText(instText, "<next street>", nextStreetName);
        }

        return instText;
    }    
    
    public static String formatIncarInstructionText(int iconCode, int distToManeuver, String nextStreetName,
                                                    String currStreetName, int raExitNumber, int units)
    {
        int junctionType = -1;
        int direction = -1;

        // Uses the in-car half of s_instTxtKeyMap. Unlike the pedestrian mapping, icons 5 to 20
        // all share junction index 6 with direction 2. Icons 24 and 25 use index 4, icons 30 and
        // 31 use index 3, and icons 3, 4, 26 and 27 use index 2.
        switch(iconCode)
        {
            case 0:
            {
                junctionType = 1;
                direction = 2;
                break;
            }
            case 1:
            {
                junctionType = 0;
                direction = 0;
                break;
            }
            case 2:
            {
                junctionType = 0;
                direction = 1;
                break;
            }
            case 3:
            {
                junctionType = 2;
                direction = 0;
                break;
            }
            case 4:
            {
                junctionType = 2;
                direction = 1;
                break;
            }
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            {
                junctionType = 6;
                direction = 2;
                break;
            }
            case 21:
            {
                junctionType = 0;
                direction = 1;
                break;
            }
            case 22:
            {
                junctionType = 0;
                direction = 0;
                break;
            }
            case 23:
            {
                junctionType = 7;
                direction = 2;
                break;
            }
            case 24:
            {
                junctionType = 4;
                direction = 0;
                break;
            }
            case 25:
            {
                junctionType = 4;
                direction = 1;
                break;
            }
            case 26:
            {
                junctionType = 2;
                direction = 0;
                break;
            }
            case 27:
            {
                junctionType = 2;
                direction = 1;
                break;
            }
            case 28:
            {
                junctionType = 5;
                direction = 0;
                break;
            }
            case 29:
            {
                junctionType = 5;
                direction = 1;
                break;
            }
            case 30:
            {
                junctionType = 3;
                direction = 0;
                break;
            }
            case 31:
            {
                junctionType = 3;
                direction = 1;
                break;
            }
        }
        
        // The split between far and near also uses the pedestrian now distance here, and the
        // current street name helps pick among the four far compositions.
        boolean isFar = (distToManeuver > InstConf.PEDESTRIAN_NOW_DIST);
        boolean hasCurrStreetName = ((currStreetName != null) && (currStreetName.length() != 0));
        boolean hasNextStreetName = ((nextStreetName != null) && (nextStreetName.length() != 0));
        int composition = -1;

        if (isFar)
        {
            if (hasNextStreetName)
            {
                if (hasCurrStreetName)
                {
                    composition = 0;
                } 
                else
                {
                    composition = 1;
                }    
            }
            else
            {
                if (hasCurrStreetName)
                {
                    composition = 2;
                }
                else
                {
                    composition = 3;
                }
            }
        }
        else
        {
            if (hasNextStreetName)
            {
                composition = 4;
            }
            else
            {
                composition = 5;
            }
        }

        String instText = "";
        if ((junctionType != -1) &&
            (direction != -1) &&
            (composition != -1))
        {
            boolean isMetric = (units == 0);
            
            // Unlike the pedestrian text, the distance is passed to GuiUtil.convertDistance
            // without rounding.
            String distStr = GuiUtil.convertDistance(isMetric, distToManeuver, (byte)1, '\0', false);
            instText = Translator.getText(s_instTxtKeyMap[0][junctionType][direction][composition],
                                          "<distance>", distStr);
            instText = Translator.replaceText(instText, "<current street>", currStreetName);
            instText = Translator.replaceText(instText, "<next street>", nextStreetName);
            
            // Exit numbers 1 to 12 are replaced by the translation at MAX_RA_EXIT_ARR[number - 1],
            // and larger ones by their digits, e.g. 13 gives "13". An exit number of zero or less
            // leaves any <num exit> placeholder in the text.
            if (raExitNumber > 0)
            {
                String exitNum;
                
                if (raExitNumber > MAX_RA_EXIT_ARR.length)
                { 
                    exitNum = "" + raExitNumber; 
                }
                else
                {
                    exitNum = Translator.getText(MAX_RA_EXIT_ARR[raExitNumber - 1]);
                }

                instText = Translator.replaceText(instText, "<num exit>", exitNum);
            }
        }
        
        return instText;
    }
    
    private static final void initKeyMap()
    {
        // Array.newInstance with these dimensions builds a full 2 x 8 x 3 x 6 int array, so every
        // index the format methods can produce exists. Only the entries assigned below hold
        // translation keys.
        int [] dims = new int [] {2, 8, 3, 6};
        s_instTxtKeyMap = (int [][][][]) Array.newInstance(int.class , dims);

        // pedestrian
        s_instTxtKeyMap[1][0][0][0] = 273;
        s_instTxtKeyMap[1][0][1][0] = 574;
        s_instTxtKeyMap[1][0][0][1] = 274;
        s_instTxtKeyMap[1][0][1][1] = 587;
        s_instTxtKeyMap[1][0][0][2] = 275;
        s_instTxtKeyMap[1][0][1][2] = 588;
        s_instTxtKeyMap[1][0][0][3] = 277;
        s_instTxtKeyMap[1][0][1][3] = 589;
        s_instTxtKeyMap[1][0][0][4] = 270;
        s_instTxtKeyMap[1][0][1][4] = 592;
        s_instTxtKeyMap[1][0][0][5] = 272;
        s_instTxtKeyMap[1][0][1][5] = 582;
        s_instTxtKeyMap[1][1][0][0] = 1013;
        s_instTxtKeyMap[1][1][1][0] = 984;
        s_instTxtKeyMap[1][1][2][0] = 1286;
        s_instTxtKeyMap[1][1][0][1] = 1014;
        s_instTxtKeyMap[1][1][1][1] = 985;
        s_instTxtKeyMap[1][1][2][1] = 1287;
        s_instTxtKeyMap[1][1][0][2] = 1016;
        s_instTxtKeyMap[1][1][1][2] = 982;
        s_instTxtKeyMap[1][1][2][2] = 1279;
        s_instTxtKeyMap[1][1][0][3] = 1017;
        s_instTxtKeyMap[1][1][1][3] = 983;
        s_instTxtKeyMap[1][1][2][3] = 1280;
        s_instTxtKeyMap[1][1][0][4] = 1018;
        s_instTxtKeyMap[1][1][1][4] = 992;
        s_instTxtKeyMap[1][1][2][4] = 1282;
        s_instTxtKeyMap[1][1][0][5] = 1009;
        s_instTxtKeyMap[1][1][1][5] = 993;
        s_instTxtKeyMap[1][1][2][5] = 1283;
        s_instTxtKeyMap[1][5][0][0] = 829;
        s_instTxtKeyMap[1][5][1][0] = 662;
        s_instTxtKeyMap[1][5][0][1] = 828;
        s_instTxtKeyMap[1][5][1][1] = 663;
        s_instTxtKeyMap[1][5][0][2] = 827;
        s_instTxtKeyMap[1][5][1][2] = 665;
        s_instTxtKeyMap[1][5][0][3] = 825;
        s_instTxtKeyMap[1][5][1][3] = 683;
        s_instTxtKeyMap[1][5][0][4] = 824;
        s_instTxtKeyMap[1][5][1][4] = 681;
        s_instTxtKeyMap[1][5][0][5] = 823;
        s_instTxtKeyMap[1][5][1][5] = 679;
        s_instTxtKeyMap[1][6][0][0] = 325;
        s_instTxtKeyMap[1][6][1][0] = 1676;
        s_instTxtKeyMap[1][6][2][0] = 1333;
        s_instTxtKeyMap[1][6][0][1] = 326;
        s_instTxtKeyMap[1][6][1][1] = 1675;
        s_instTxtKeyMap[1][6][2][1] = 1336;
        s_instTxtKeyMap[1][6][0][2] = 321;
        s_instTxtKeyMap[1][6][1][2] = 1674;
        s_instTxtKeyMap[1][6][2][2] = 1334;
        s_instTxtKeyMap[1][6][0][3] = 322;
        s_instTxtKeyMap[1][6][1][3] = 1672;
        s_instTxtKeyMap[1][6][2][3] = 1338;
        s_instTxtKeyMap[1][6][0][4] = 319;
        s_instTxtKeyMap[1][6][1][4] = 1671;
        s_instTxtKeyMap[1][6][2][4] = 1337;
        s_instTxtKeyMap[1][6][0][5] = 320;
        s_instTxtKeyMap[1][6][1][5] = 1669;
        s_instTxtKeyMap[1][6][2][5] = 1340;
        // Junction index 7 in both halves has no entries for composition 3; the in-car half also
        // lacks direction 0 and 1 entries for junction indices 1 and 6.
        s_instTxtKeyMap[1][7][0][0] = 1139;
        s_instTxtKeyMap[1][7][1][0] = 1471;
        s_instTxtKeyMap[1][7][2][0] = 1528;
        s_instTxtKeyMap[1][7][0][1] = 1141;
        s_instTxtKeyMap[1][7][1][1] = 1472;
        s_instTxtKeyMap[1][7][2][1] = 1529;
        s_instTxtKeyMap[1][7][0][2] = 1142;
        s_instTxtKeyMap[1][7][1][2] = 1473;
        s_instTxtKeyMap[1][7][2][2] = 1522;
        s_instTxtKeyMap[1][7][0][4] = 1145;
        s_instTxtKeyMap[1][7][1][4] = 1474;
        s_instTxtKeyMap[1][7][2][4] = 1521;
        // auto
        s_instTxtKeyMap[0][0][0][0] = 547;
        s_instTxtKeyMap[0][0][1][0] = 733;
        s_instTxtKeyMap[0][0][0][1] = 552;
        s_instTxtKeyMap[0][0][1][1] = 735;
        s_instTxtKeyMap[0][0][0][2] = 550;
        s_instTxtKeyMap[0][0][1][2] = 728;
        s_instTxtKeyMap[0][0][0][3] = 567;
        s_instTxtKeyMap[0][0][1][3] = 729;
        s_instTxtKeyMap[0][0][0][4] = 568;
        s_instTxtKeyMap[0][0][1][4] = 730;
        s_instTxtKeyMap[0][0][0][5] = 566;
        s_instTxtKeyMap[0][0][1][5] = 731;
        s_instTxtKeyMap[0][1][2][0] = 1286;
        s_instTxtKeyMap[0][1][2][1] = 1287;
        s_instTxtKeyMap[0][1][2][2] = 1279;
        s_instTxtKeyMap[0][1][2][3] = 1280;
        s_instTxtKeyMap[0][1][2][4] = 1282;
        s_instTxtKeyMap[0][1][2][5] = 1283;
        s_instTxtKeyMap[0][2][0][0] = 1720;
        s_instTxtKeyMap[0][2][1][0] = 1601;
        s_instTxtKeyMap[0][2][0][1] = 1718;
        s_instTxtKeyMap[0][2][1][1] = 1597;
        s_instTxtKeyMap[0][2][0][2] = 1712;
        s_instTxtKeyMap[0][2][1][2] = 1598;
        s_instTxtKeyMap[0][2][0][3] = 1711;
        s_instTxtKeyMap[0][2][1][3] = 1594;
        s_instTxtKeyMap[0][2][0][4] = 1710;
        s_instTxtKeyMap[0][2][1][4] = 1595;
        s_instTxtKeyMap[0][2][0][5] = 1708;
        s_instTxtKeyMap[0][2][1][5] = 1593;
        s_instTxtKeyMap[0][3][0][0] = 1426;
        s_instTxtKeyMap[0][3][1][0] = 501;
        s_instTxtKeyMap[0][3][0][1] = 1430;
        s_instTxtKeyMap[0][3][1][1] = 500;
        s_instTxtKeyMap[0][3][0][2] = 1429;
        s_instTxtKeyMap[0][3][1][2] = 510;
        s_instTxtKeyMap[0][3][0][3] = 1435;
        s_instTxtKeyMap[0][3][1][3] = 509;
        s_instTxtKeyMap[0][3][0][4] = 1433;
        s_instTxtKeyMap[0][3][1][4] = 508;
        s_instTxtKeyMap[0][3][0][5] = 1436;
        s_instTxtKeyMap[0][3][1][5] = 504;
        s_instTxtKeyMap[0][4][0][0] = 197;
        s_instTxtKeyMap[0][4][1][0] = 460;
        s_instTxtKeyMap[0][4][0][1] = 195;
        s_instTxtKeyMap[0][4][1][1] = 462;
        s_instTxtKeyMap[0][4][0][2] = 194;
        s_instTxtKeyMap[0][4][1][2] = 461;
        s_instTxtKeyMap[0][4][0][3] = 192;
        s_instTxtKeyMap[0][4][1][3] = 464;
        s_instTxtKeyMap[0][4][0][4] = 163;
        s_instTxtKeyMap[0][4][1][4] = 463;
        s_instTxtKeyMap[0][4][0][5] = 162;
        s_instTxtKeyMap[0][4][1][5] = 465;
        s_instTxtKeyMap[0][4][2][0] = 1062;
        s_instTxtKeyMap[0][4][2][1] = 1064;
        s_instTxtKeyMap[0][4][2][2] = 1063;
        s_instTxtKeyMap[0][4][2][3] = 1068;
        s_instTxtKeyMap[0][4][2][4] = 1066;
        s_instTxtKeyMap[0][4][2][5] = 1069;
        s_instTxtKeyMap[0][5][0][0] = 473;
        s_instTxtKeyMap[0][5][1][0] = 918;
        s_instTxtKeyMap[0][5][0][1] = 478;
        s_instTxtKeyMap[0][5][1][1] = 916;
        s_instTxtKeyMap[0][5][0][2] = 477;
        s_instTxtKeyMap[0][5][1][2] = 921;
        s_instTxtKeyMap[0][5][0][3] = 489;
        s_instTxtKeyMap[0][5][1][3] = 919;
        s_instTxtKeyMap[0][5][0][4] = 487;
        s_instTxtKeyMap[0][5][1][4] = 926;
        s_instTxtKeyMap[0][5][0][5] = 490;
        s_instTxtKeyMap[0][5][1][5] = 923;
        s_instTxtKeyMap[0][6][2][0] = 1840;
        s_instTxtKeyMap[0][6][2][1] = 1818;
        s_instTxtKeyMap[0][6][2][2] = 1819;
        s_instTxtKeyMap[0][6][2][3] = 1820;
        s_instTxtKeyMap[0][6][2][4] = 1821;
        s_instTxtKeyMap[0][6][2][5] = 1814;
        s_instTxtKeyMap[0][7][0][0] = 902;
        s_instTxtKeyMap[0][7][1][0] = 496;
        s_instTxtKeyMap[0][7][0][1] = 901;
        s_instTxtKeyMap[0][7][1][1] = 479;
        s_instTxtKeyMap[0][7][0][2] = 898;
        s_instTxtKeyMap[0][7][1][2] = 481;
        s_instTxtKeyMap[0][7][0][4] = 905;
        s_instTxtKeyMap[0][7][1][4] = 483;
        s_instTxtKeyMap[0][7][2][0] = 1365;
        s_instTxtKeyMap[0][7][2][1] = 1364;
        s_instTxtKeyMap[0][7][2][2] = 1362;
        s_instTxtKeyMap[0][7][2][4] = 1360;
    }
}
