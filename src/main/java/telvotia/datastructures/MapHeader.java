package telvotia.datastructures;

import java.io.Serializable;

import unnamed.ProtocolMessage;
import unnamed.StringTable;

public class MapHeader implements Serializable
{
	private static final long serialVersionUID = 1L;
	
	public String mapName = StringTable.get(-30771);
    public int xSize = 32, ySize = 32;
    public int numPlayers = 2, numTeams = 2;
    public int maxUnits, maxPoints;
    public byte gameMode = 1;
    public String version = StringTable.get(-30763);
    public String availableGameModes;
    /**
     * Sized from the default numPlayers of 2 at construction; assigning numPlayers later,
     * including in readFrom, does not resize this array.
     */
    public byte[] playerTeam = new byte[numPlayers];
   
    public MapHeader() 
    {
    }
    
    /**
     * Saves this map header into a new child of the specified protocol data node and returns that child.
     * @param node The parent node to save to.
     * @return The child node holding the header.
     */
    public ProtocolMessage writeTo(ProtocolMessage node)
    {
    	// The returned node is the new child, not the parent passed in, so callers chaining
    	// further puts write into the header.
    	node = node.addChild(StringTable.get(-30782));
		node.putString(StringTable.get(-30874), mapName);
		node.putInt(StringTable.get(-30865), numPlayers);
		node.putInt(StringTable.get(-30851), numTeams);
		// maxPoints goes through putValue while the other ints use putInt, so readFrom must read
		// it back with getValue and a cast.
		node.putValue(StringTable.get(-30839), maxPoints);
		node.putInt(StringTable.get(-30822), maxUnits);	
		// Written as a byte but read back with getInt and narrowed, so the node must yield an int
		// for this key.
		node.putByte(StringTable.get(-30812), gameMode);	
		node.putInt(StringTable.get(-30802), xSize);
		node.putInt(StringTable.get(-30792), ySize);
    	
    	return node;
    }
    
    /**
     * Loads a map header from the specified protocol data node
     * @param node The header node to load from.
     * @return A new map header, initialized by the specified node.
     */
    public static MapHeader readFrom(ProtocolMessage node)
    {
    	MapHeader mapHeader = new MapHeader();
    	
        // Keys must match those in writeTo one for one; version, availableGameModes and playerTeam
        // are not stored and keep their defaults.
        mapHeader.mapName = node.getString(StringTable.get(-30874));
        mapHeader.numPlayers = node.getInt(StringTable.get(-30865));
        mapHeader.numTeams = node.getInt(StringTable.get(-30851));
        mapHeader.maxPoints = (int)node.getValue(StringTable.get(-30839));
        mapHeader.maxUnits = node.getInt(StringTable.get(-30822));
        // The cast keeps only the low 8 bits, so values above 127 come back negative.
        mapHeader.gameMode = (byte)node.getInt(StringTable.get(-30812));
        mapHeader.xSize = node.getInt(StringTable.get(-30802));
       	mapHeader.ySize = node.getInt(StringTable.get(-30792));
    	
    	return mapHeader;
    }
    }
