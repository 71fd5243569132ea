/*
 * Plain data record extending Packet2 that keeps its values in public fields and has no logic of
 * its own, so other code fills and reads them directly.
 */
package unnamed;

public final class RoleRecord extends Packet2 {
	
	public short shortField1;
	
	public long longField;
	
	public short shortField2;
	
	public String stringField1;
	
	public short shortField3;
	
	public short shortField4;
	
	public short shortField5;
	
	public short shortField6;
	
	public String stringField2;
	
	/**
	 * From here through stringField23, each short is immediately followed by one String, giving 21
	 * short and String pairs.
	 */
	public short shortField7;
	
	public String stringField3;
	
	public short shortField8;
	
	public String stringField4;
	
	public short shortField9;
	
	public String stringField5;
	
	public short shortField10;
	
	public String stringField6;
	
	public short shortField11;
	
	public String stringField7;
	
	public short shortField12;
	
	public String stringField8;
	
	public short shortField13;
	
	public String stringField9;
	
	public short shortField14;
	
	public String stringField10;
	
	public short shortField15;
	
	public String stringField11;
	
	public short shortField16;
	
	public String stringField12;
	
	public short shortField17;
	
	public String stringField13;
	
	public short shortField18;
	
	public String stringField14;
	
	public short shortField19;
	
	public String stringField15;
	
	public short shortField20;
	
	public String stringField16;
	
	public short shortField21;
	
	public String stringField17;
	
	public short shortField22;
	
	public String stringField18;
	
	public short shortField23;
	
	public String stringField19;
	
	public short shortField24;
	
	public String stringField20;
	
	public short shortField25;
	
	public String stringField21;
	
	public short shortField26;
	
	public String stringField22;
	
	public short shortField27;
	
	public String stringField23;
	
	/**
	 * After the pairs come three bytes, then two shorts and a String, then three more bytes.
	 */
	public byte byteField1;
	
	public byte byteField2;
	
	public byte byteField3;
	
	public short shortField28;
	public short shortField29;
	
	public String stringField24;
	
	public byte byteField4;
	
	public byte byteField5;
	
	public byte byteField6;
}
