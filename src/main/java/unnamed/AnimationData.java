package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Animation set read from a compact binary stream in which each table's value width is declared in
 * the header.
 */
public final class AnimationData
{
	public int version;

	private short[] frames;     // Bản ghi khung hình, 5 giá trị mỗi bản ghi
	private short[][] parts;
	private short[][] keyframes;
	private short[][] offsetsA;
	private short[][] offsetsB;
	private byte[] frameCounts;

	public byte[] motion;
	public int[] indices;

	/**
	 * The fields must be read in exactly this order; any mismatch shifts every following value and
	 * corrupts the rest of the data.
	 */
	public final void load(DataInputStream is) throws Exception
	{
		// Header: version (int)
		this.version = is.readInt();
		// Value types (0 = byte, 1 = short, other = int) and record counts
		int frameFieldType = readValue(is, 0, true);   // value type of frame record fields
		int frameRecordCount = readValue(is, 1, true); // number of frame records
		int offsetFieldType = readValue(is, 0, true);  // offsets A/B
		int subPartCount = readValue(is, 1, true);     // number of sub-part records
		int partFieldType = readValue(is, 0, true);
		int keyFieldType = readValue(is, 0, true);
		int animationCount = readValue(is, 1, true);   // number of animations
		int infoFieldType = readValue(is, 0, true);
		int indexCount = readValue(is, 0, true);

		// Read index table (u16 each)
		this.indices = new int[indexCount];
		for (int i = 0; i < indexCount; i++)
			this.indices[i] = is.readUnsignedShort();

		// Frame records: frameRecordCount entries, 5 fields each (image index, srcX, srcY, width, height)
		this.frames = new short[frameRecordCount * 5];
		for (int i = 0; i < frameRecordCount * 5; i++)
			this.frames[i] = (short) readValue(is, frameFieldType, true);

		// Sub-part records: subPartCount parts, each part has:
		//  - 1 byte packed flags: hi nibble != 0 -> 4 'A' offsets follow, lo nibble != 0 -> 4 'B' offsets follow
		//  - 4 'A' offsets (if hi != 0)
		//  - 4 'B' offsets (if lo != 0)
		//  - u16 = number of entries
		//  - entries[]: each entry = 4 fields: [transform flags, frame record index, x, y]
		this.parts = new short[subPartCount][];
		this.offsetsA = new short[subPartCount][];
		this.offsetsB = new short[subPartCount][];
		for (int p = 0; p < subPartCount; p++)
		{
			int packed = readValue(is, 0, false);
			this.offsetsA[p] = new short[4];
			this.offsetsB[p] = new short[4];

			// packed is a signed byte, so the mask keeps a high nibble of 8 to F positive after the
			// shift. Any nonzero high nibble means the A offsets are present; without them they stay 0.
			if (((packed >> 4) & 0xFF) > 0)
			{
				// Read 4 'A' offsets of offsetFieldType
				for (int i = 0; i < 4; i++)
					this.offsetsA[p][i] = (short) readValue(is, offsetFieldType, false);
			}
			if ((packed & 0xF) > 0)
			{
				// Read 4 'B' offsets
				for (int i = 0; i < 4; i++)
					this.offsetsB[p][i] = (short) readValue(is, offsetFieldType, false);
			}

			int partEntryCount = readValue(is, 1, true);
			this.parts[p] = new short[partEntryCount * 4];
			for (int i = 0; i < partEntryCount * 4; i++)
			{
				if (i % 4 == 0)
					// first = transform flags (u8)
					this.parts[p][i] = (short) readValue(is, 0, true);
				else
					// other three = frame record index and x/y offsets, signed, of partFieldType
					this.parts[p][i] = (short) readValue(is, partFieldType, false);
			}
		}

		// Animations: animationCount animations, each has:
		//  - s16 frameCount
		//  - frames[]: frameCount pairs (sub-part index, duration)
		//  - 1 byte packed: high nibble stored in motion[k * 5], low nibble != 0 -> 4 more infoFieldType values
		this.keyframes = new short[animationCount][];
		this.frameCounts = new byte[animationCount];
		this.motion = new byte[animationCount * 5];
		for (int k = 0; k < animationCount; k++)
		{
			// Frame counts above 127 wrap when stored in frameCounts as a byte.
			int fc = readValue(is, 1, false);
			this.frameCounts[k] = (byte) fc;
			this.keyframes[k] = new short[fc * 2];
			for (int f = 0; f < fc; f++)
			{
				this.keyframes[k][f * 2] = (short) readValue(is, keyFieldType, false);
				// Durations are signed bytes, so the maximum is 127 ticks.
				this.keyframes[k][f * 2 + 1] = (short) readValue(is, 0, false);
			}

			int packedInfo = readValue(is, 0, false);
			// Each animation takes five flag slots; slots 1 to 4 remain zero unless the low nibble
			// is set.
			this.motion[k * 5 + 0] = (byte) ((packedInfo & 0xF0) >> 4);
			if ((packedInfo & 0xF) != 0)
			{
				for (int i = 1; i < 5; i++)
					this.motion[k * 5 + i] = (byte) readValue(is, infoFieldType, false);
			}
		}
	}

	/**
	 * Type 0 is byte, type 1 is short, and any other type reads an int, which has no unsigned
	 * form.
	 */
	private static int readValue(DataInputStream is, int type, boolean unsigned) throws IOException
	{
		if (type == 0)
			return unsigned ? is.readUnsignedByte() : is.readByte();
		else if (type == 1)
			return unsigned ? is.readUnsignedShort() : is.readShort();
		else
			return is.readInt();
	}

	// Returns the sub-part index of a frame in an animation
	public final int getFrameId(int animIndex, int frameIndex)
	{
		// Per-frame pairs: [subPartIndex, duration]
		return this.keyframes[animIndex][frameIndex << 1] & 255;
	}

	// Advance frame state. Context int[]:
	//  [0] = current sub-part index, [1] = animation index, [2] = frame index, [3] = tick counter
	// Returns true when the last frame has been passed, otherwise false.
	public final boolean advance(int[] ctx, boolean loop)
	{
		// When looping is off, the frame index steps back onto the last frame and holds there,
		// while wrapped reports true again each time the last frame's duration runs out.
		boolean wrapped = false;
		ctx[3]++;
		// The tick count is compared against the current frame's duration, stored in the odd slot
		// of its pair.
		if (ctx[3] >= this.keyframes[ctx[1]][(ctx[2] << 1) + 1])
		{
			ctx[2]++;
			if (ctx[2] > this.frameCounts[ctx[1]] - 1)
			{
				if (loop)
					ctx[2] = 0;
				else
					ctx[2]--;

				wrapped = true;
			}
			ctx[0] = getFrameId(ctx[1], ctx[2]);
			ctx[3] = 0;
		}
		return wrapped;
	}

	// Draw sub-part at (x,y); worldMirrorX/Y are extra mirror flips from caller
	public final void draw(Graphics g, Image images[], int x, int y, int partIndex, boolean worldMirrorX, boolean worldMirrorY)
	{
		// subParts entries are 4 shorts: [flags, frame record index, offsetX, offsetY]
		short subParts[] = this.parts[partIndex];
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();
		int recordBase;

		for (int i = 0; i < subParts.length; i += 4)
		{
			recordBase = subParts[i + 1] * 5;        // index into frames[] (5 fields per record)
			int flags = subParts[i] & 255;           // low byte packs flip/rotate bits
			short imgIndex = this.frames[recordBase];
			short srcX = this.frames[recordBase + 1];
			short srcY = this.frames[recordBase + 2];
			short fw = this.frames[recordBase + 3];
			short fh = this.frames[recordBase + 4];
			// The caller's mirror toggles the part's own flip bit, so a part that is already
			// flipped is drawn unflipped when the whole animation is mirrored.
			boolean flipX = worldMirrorX ^ (flags & 1) != 0;
			boolean flipY = worldMirrorY ^ (flags & 2) != 0;
			boolean rot90 = (flags & 4) != 0;

			int mx = worldMirrorX ? (x - subParts[i + 2]) : (x + subParts[i + 2]);
			int my = worldMirrorY ? (y - subParts[i + 3]) : (y + subParts[i + 3]);

			// If rotated, swap dims for the anchor offset
			short dw = rot90 ? fh : fw;
			short dh = rot90 ? fw : fh;
			// Flipping moves the anchor to the opposite edge so the part stays in the same place
			// on screen. With rotation the width and height swap, e.g. a 10x20 frame rotated is
			// placed using width 20.
			int drawX = mx - ((flipX ^ rot90) ? dw : 0);
			int drawY = my - ((flipY) ? dh : 0);
			// Parts outside the clip's size, measured from 0,0, are skipped. The test uses the size as drawn.
			if (Entity.intersects(drawX, drawY, dw, dh, 0, 0, clipW, clipH))
			{
				int finalTransform;
				// Maps the flip and rotate combination to the numeric transform codes passed to
				// drawRegion.
				if (rot90)
					finalTransform = ((flipX ? 0 : 1) + (flipY ? 2 : 0)) + 4;
				else
					finalTransform = (flipX ? 2 : 0) + (flipY ? 1 : 0);

				GameCanvas.drawTransformedRegion(g, images[imgIndex], srcX, srcY, fw, fh, finalTransform, drawX, drawY, 0);
			}
		}
	}

	public final short getOffset(int partIndex, int side, boolean worldMirrorX)
	{
		// Under a horizontal mirror, left and right (indices 0 and 2) swap and change sign so that
		// the bounds stay consistent with the mirrored drawing.
		short[] bounds = this.offsetsB[partIndex];
		if (worldMirrorX)
		{
			if (side == 0)
				return (short) -bounds[2];
			if (side == 2)
				return (short) -bounds[0];
		}
		return this.offsetsB[partIndex][side];
	}
}
