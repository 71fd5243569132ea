package unnamed;

/**
 * Each nested record is allocated up front, so none of them are null on a fresh instance. msgBody
 * also starts empty rather than null.
 */
public final class FullInfoPacket extends Packet2 {
	public short msgType;
	public long uin;
	public int mode;
	public String msgBody = "";
	public UserRecord2 userRecord = new UserRecord2();
	public ResourceEntry resourceEntry = new ResourceEntry();
	public ExtraInfo extraInfo = new ExtraInfo();
	public HcInfo hcInfo = new HcInfo();
	public CodeHolder codeHolder = new CodeHolder();
	public ByteShortPair byteShortPair = new ByteShortPair();
	public ByteShortRecord byteShortRecord = new ByteShortRecord();
	public Range range = new Range();
	public ShortPair shortPair = new ShortPair();
	public GbInfo gbInfo = new GbInfo();
	public ShortValue2 shortValue2 = new ShortValue2();
	public ResultCode resultCode = new ResultCode();
	public ShortValue shortValue = new ShortValue();
	public ValueHolder valueHolder = new ValueHolder();
	public ShortHolder shortHolder = new ShortHolder();
	public ProfileData profileData = new ProfileData();
///////////////////////////////////////////////////////////////////////////////////////////

	public FullInfoPacket() {
		// An InfoInitializer is created and then discarded; only its constructor's side effects
		// remain.
		new InfoInitializer();
	}
}
