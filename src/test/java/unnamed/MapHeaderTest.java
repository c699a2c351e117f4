/*
 * Round-trips a MapHeader through a protocol node: writeTo fills the node, readFrom builds a fresh
 * header from it, and every field set before must come back unchanged.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

import telvotia.datastructures.MapHeader;

public class MapHeaderTest {

	@Test
	public void headerWrittenIntoANodeReadsBack() {
		MapHeader header = new MapHeader();
		header.mapName = "m";
		header.numPlayers = 4;
		header.numTeams = 2;
		header.maxPoints = 1500;
		header.maxUnits = 12;
		header.gameMode = 3;
		header.xSize = 40;
		header.ySize = 30;
		// The parsed message only serves to create the named node the header is written into.
		ProtocolMessage node = ProtocolMessage.parse("1;").createMessage("header");
		MapHeader read = MapHeader.readFrom(header.writeTo(node));
		assertEquals("m", read.mapName);
		assertEquals(4, read.numPlayers);
		assertEquals(2, read.numTeams);
		assertEquals(1500, read.maxPoints);
		assertEquals(12, read.maxUnits);
		assertEquals(3, read.gameMode);
		assertEquals(40, read.xSize);
		assertEquals(30, read.ySize);
	}
}
