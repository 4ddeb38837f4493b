/**
 * Only fields, no methods: a sprite's module, frame, animation and box tables, with names and
 * per-animation bytes.
 */
public final class SpriteData {
	public short[] modules;
	public short[][] frames;
	public short[][] animations;
	public short[][] highBoxes;
	public short[][] lowBoxes;
	public byte[] animationLengths;
	public String[] names;
	public byte[] animationExtras;
}
