public final class MapData {
	public short[] offsets;
	public short[][] layer1;
	public short[][] layer2;
	public short[][] layer3;
	public short[][] layer4;
	public byte[] attributes;
	public String[] names;
	public byte[] extra;
}
