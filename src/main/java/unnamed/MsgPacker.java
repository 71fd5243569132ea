/*
 * Encodes outgoing messages into framed byte arrays and decodes incoming frames into typed packet
 * objects. Each outgoing builder lays out a command-specific body with ByteUtils. wrapPacket then
 * encrypts that body with sessionKey through Cipher and has Packet2 add a header whose length
 * field is the body length plus 15. On the way in, a caller runs decryptBody on a raw frame and
 * passes both the raw frame and the decrypted bytes to analyzePacket. analyzePacket reads the
 * fixed header, picks a packet subclass by command number and hands the body to a per-command
 * parser. sessionKey only gets its 16 bytes when analyzePacket accepts a command-73 reply of kind
 * 0, so that exchange has to happen before decryptBody can return anything but null.
 */
package unnamed;

/**
 * An instance carries sessionKey from the reply that sets it to every later encrypt and decrypt
 * call, so the same instance has to serve both. Builders that go through wrapPacket, analyzePacket
 * and the parsers that read instance state are instance methods. buildStringPacket, getCommand,
 * getReplyCode and most body parsers are static and depend only on their arguments.
 */
public final class MsgPacker {
	/**
	 * Key handed to Cipher by wrapPacket and decryptBody. It is null until analyzePacket accepts a
	 * command-73 reply of kind 0 with a non-null data block, and each such reply replaces it
	 * again. decryptBody returns null while it is unset.
	 */
	public byte[] sessionKey;
	/**
	 * Read only by parseServerMsg for message type 43. There, a value equal to it clears the
	 * profile nickname and causes the message to be rejected. The constructor sets it to zero, and
	 * nothing in this class assigns it afterwards. The builders take their own uin parameter,
	 * which hides this field.
	 */
	public long uin;

	public MsgPacker() {
		this.uin = 0L;
	}

	/**
	 * Builds a command-73 frame whose body is the text's bytes in the platform default charset and
	 * is sent without encryption, unlike every wrapPacket builder. A null or empty text returns
	 * null instead of a frame. For "abc" under a single-byte default charset the body is 3 bytes
	 * and the header length is 3 + 15 = 18.
	 */
	public static byte[] buildStringPacket(long uin, short flags, String text) {
		if (text == null || text.length() <= 0) {
			return null;
		}
		int len = text.getBytes().length;
		byte[] data = new byte[len];
		ByteUtils.copyBytes(data, 0, text.getBytes(), len);
		// analyzePacket and getCommand reject a frame unless its declared length equals the whole
		// array length, so the header length counts the 15 framing bytes as well as the body.
		int totalLen = len + 15;
		Packet2 packet = new Packet2();
		// Passes the same field order wrapPacket uses: total length, the constant 1539, the
		// command, flags, uin and a zero byte. Only the command and the unencrypted body differ.
		packet.setFields((short) totalLen, (short) 1539, (short) 73, flags, uin, (byte) 0);
		packet.body = data;
		return packet.serialize();
	}

	/**
	 * Shared tail of every encrypted builder. The body is encrypted with sessionKey only when len
	 * is positive and payload is non-null and non-empty; otherwise the frame carries a null body.
	 * len decides only whether encryption happens: the header length comes from the encrypted
	 * array, so any change in size made by Cipher shows up in the header. A builder that passes
	 * len 0 with a real payload therefore sends no body.
	 */
	private byte[] wrapPacket(long uin, short flags, short cmd, int len, byte[] payload) {
		Packet2 packet = new Packet2();
		int bodyLen = 0;
		Cipher cipher = new Cipher();
		if (len > 0 && payload != null && payload.length > 0) {
			byte[] cipherBody = cipher.encrypt(payload, sessionKey);
			bodyLen = cipherBody.length;
			packet.body = cipherBody;
		} else {
			packet.body = null;
		}
		// Example: a 6-byte body that Cipher returns as 8 bytes gives a header length of 8 + 15 =
		// 23. An empty or skipped body gives exactly 15.
		int totalLen = bodyLen + 15;
		packet.setFields((short) totalLen, (short) 1539, cmd, flags, uin, (byte) 0);
		return packet.serialize();
	}

	/**
	 * Builds a command-80 body of 53 + 4 * count bytes. It holds four shorts, a 16-byte block from
	 * md5Body, a 24-byte name slot and, when count is positive, a 5-byte list header followed by
	 * count four-byte uins. The shorts go out as field0, field1, group, field2, which is not the
	 * parameter order. With count 0 or below only 48 bytes are written; for count 0 the array is
	 * 53 bytes, so 5 zero bytes trail.
	 */
	public final byte[] buildSessionPacket(long uin, short flags, short field0, short field1, short group, byte[] md5Body,
			String clientName, short field2, short count, long[] uins) {
		// Example: count 3 gives 53 + 12 = 65 bytes. The list header fills offsets 48 to 52 and
		// the three uins fill 53 to 64. The running offset reaches exactly 53 before the uin loop.
		int totalLen = 53 + count * 4;
		byte[] body = new byte[totalLen];
		int offset = 0;
		ByteUtils.writeShort(body, 0, field0);
		offset += 2;
		ByteUtils.writeShort(body, 2, field1);
		offset += 2;
		ByteUtils.writeShort(body, 4, group);
		offset += 2;
		ByteUtils.writeShort(body, 6, field2);
		offset += 2;
		// md5Body is copied at its full length into a 16-byte slot that ends at offset 24. It must
		// therefore hold at most 16 bytes, or it runs into the name slot. A shorter array leaves
		// zeros.
		ByteUtils.copyBytes(body, 8, md5Body, md5Body.length);
		offset += 16;
		// The name goes into a zeroed 24-byte buffer and is cut to at most 16 encoded bytes, so at
		// least 8 zero bytes always end the slot, whatever the name's length.
		byte[] nameBuf = new byte[24];
		byte[] nameBytes = TextCodec.encode(clientName);
		short nameLen = (short) nameBytes.length;
		if (nameLen > 16) {
			nameLen = 16;
		}
		ByteUtils.copyBytes(nameBuf, 0, nameBytes, nameLen);
		ByteUtils.copyBytes(body, 24, nameBuf, 24);
		offset += 24;
		if (count > 0) {
			// fieldLen counts its own two bytes, the type byte, the count short and the uins: 2 +
			// 1 + 2 + 4 * count. For count 3 that is 17, which covers offsets 48 through 64
			// exactly.
			short fieldLen = (short) (5 + count * 4);
			ByteUtils.writeShort(body, 48, fieldLen);
			offset += 2;
			body[50] = 1;
			offset++;
			ByteUtils.writeShort(body, 51, count);
			offset += 2;
			// The loop stops at once when uins is null or empty, and the reserved uin slots stay
			// zero. A non-empty uins array must hold at least count entries, since it is indexed
			// up to count - 1.
			for (int i = 0; i < count && uins != null && uins.length > 0; i++) {
				ByteUtils.writeInt(body, offset, uins[i]);
				offset += 4;
			}
		}
		return wrapPacket(uin, flags, (short) 80, totalLen, body);
	}

	/**
	 * Command-80 body with only the first 48 bytes of buildSessionPacket's layout and no uin list:
	 * shorts field0, field1, group and field2 at 0, 2, 4 and 6, md5Body from offset 8 and the
	 * 16-byte-capped name in the 24-byte slot at 24. The same 16-byte limit on md5Body applies.
	 */
	public final byte[] buildAuthPacket(long uin, short flags, short field0, short field1, short group, byte[] md5Body,
			String clientName, short field2) {
		byte[] body = new byte[48];
		ByteUtils.writeShort(body, 0, field0);
		ByteUtils.writeShort(body, 2, field1);
		ByteUtils.writeShort(body, 4, group);
		ByteUtils.writeShort(body, 6, field2);
		ByteUtils.copyBytes(body, 8, md5Body, md5Body.length);
		byte[] nameBuf = new byte[24];
		byte[] nameBytes = TextCodec.encode(clientName);
		short nameLen = (short) nameBytes.length;
		if (nameLen > 16) {
			nameLen = 16;
		}
		ByteUtils.copyBytes(nameBuf, 0, nameBytes, nameLen);
		ByteUtils.copyBytes(body, 24, nameBuf, 24);
		return wrapPacket(uin, flags, (short) 80, 48, body);
	}

	/**
	 * Header-only command-81 frame. len 0 and a null payload make wrapPacket skip encryption, so
	 * the header length field is 15.
	 */
	public final byte[] buildCmd81Packet(long uin, short flags) {
		byte[] payload = null;
		return wrapPacket(uin, flags, (short) 81, 0, payload);
	}

	/**
	 * Header-only command-82 frame, sized the same way as the command-81 one.
	 */
	public final byte[] buildCmd82Packet(long uin, short flags) {
		byte[] payload = null;
		return wrapPacket(uin, flags, (short) 82, 0, payload);
	}

	/**
	 * Eight-byte body: arg0 at offset 0 and arg1 at offset 4. Although the parameters are longs,
	 * only four bytes are reserved for each.
	 */
	public final byte[] buildCmd84Packet(long uin, short flags, long arg0, long arg1) {
		byte[] body = new byte[8];
		ByteUtils.writeInt(body, 0, arg0);
		ByteUtils.writeInt(body, 4, arg1);
		return wrapPacket(uin, flags, (short) 84, 8, body);
	}

	/**
	 * Body is arg0, the buffer's length as a short, then the buffer itself. Example: a 10-byte buf
	 * gives a 16-byte body with 10 stored at offset 4. buf must be non-null because its length is
	 * read first.
	 */
	public final byte[] buildCmd85Packet(long uin, short flags, long arg0, byte[] buf) {
		int len = buf.length;
		byte[] body = new byte[6 + len];
		ByteUtils.writeInt(body, 0, arg0);
		ByteUtils.writeShort(body, 4, (short) len);
		ByteUtils.copyBytes(body, 6, buf, len);
		return wrapPacket(uin, flags, (short) 85, 6 + len, body);
	}

	/**
	 * Two-byte body holding only value.
	 */
	public final byte[] buildCmd87Packet(long uin, short flags, short value) {
		byte[] body = new byte[2];
		ByteUtils.writeShort(body, 0, value);
		return wrapPacket(uin, flags, (short) 87, 2, body);
	}

	/**
	 * Six-byte body: arg0 as a short at 0, then arg1 in four bytes at 2.
	 */
	public final byte[] buildCmd90Packet(long uin, short flags, short arg0, long arg1) {
		byte[] body = new byte[6];
		ByteUtils.writeShort(body, 0, arg0);
		ByteUtils.writeInt(body, 2, arg1);
		return wrapPacket(uin, flags, (short) 90, 6, body);
	}

	/**
	 * rph.kind chooses one of two body shapes; any other kind returns null and builds nothing.
	 * Kind 3 sends the kind byte, a count short and count pairs from timesA and timesB, four bytes
	 * each. Kind 1 sends the kind byte, a constant 1, a length short and the name's encoded bytes.
	 */
	public final byte[] buildCmd106Packet(long uin, short flags, RecordHeader2 rph) {
		if (rph.kind == 3) {
			// Example: count 2 gives 3 + 16 = 19 bytes, with pairs at offsets 3 and 11. timesA and
			// timesB must each hold at least count entries.
			int totalLen = 3 + rph.count * 8;
			byte[] body = new byte[totalLen];
			int offset = 0;
			body[offset] = rph.kind;
			offset++;
			ByteUtils.writeShort(body, offset, rph.count);
			offset += 2;
			for (int i = 0; i < rph.count; i++) {
				ByteUtils.writeInt(body, offset, rph.timesA[i]);
				offset += 4;
				ByteUtils.writeInt(body, offset, rph.timesB[i]);
				offset += 4;
			}
			return wrapPacket(uin, flags, (short) 106, totalLen, body);
		}
		if (rph.kind == 1) {
			byte[] nameBuf = null;
			if (rph.name != null) {
				nameBuf = ByteUtils.toUnicodeBytes(rph.name);
				// Kind 1 writes the encoded name length back into rph.id, so the caller's object
				// changes as a side effect. With a null name the existing rph.id is used as the
				// length, and that many zero bytes follow the 4-byte header.
				rph.id = (short) nameBuf.length;
			}
			int totalLen = 4 + rph.id;
			byte[] body = new byte[totalLen];
			body[0] = rph.kind;
			body[1] = 1;
			ByteUtils.writeShort(body, 2, rph.id);
			if (rph.name != null) {
				ByteUtils.copyBytes(body, 4, nameBuf, rph.id);
			}
			return wrapPacket(uin, flags, (short) 106, totalLen, body);
		}
		return null;
	}

	/**
	 * Six-byte body of three shorts at offsets 0, 2 and 4.
	 */
	public final byte[] buildCmd91Packet(long uin, short flags, short arg0, short arg1, short arg2) {
		byte[] body = new byte[6];
		ByteUtils.writeShort(body, 0, arg0);
		ByteUtils.writeShort(body, 2, arg1);
		ByteUtils.writeShort(body, 4, arg2);
		return wrapPacket(uin, flags, (short) 91, 6, body);
	}

	/**
	 * Four-byte body holding arg0.
	 */
	public final byte[] buildCmd92Packet(long uin, short flags, long arg0) {
		byte[] body = new byte[4];
		ByteUtils.writeInt(body, 0, arg0);
		return wrapPacket(uin, flags, (short) 92, 4, body);
	}

	/**
	 * The body is arg0 and count, then, only when count is positive, a label length short and the
	 * label's encoded bytes. With count 0 or below the label is ignored and the body is 6 bytes.
	 * Example: count 1 and a label encoding to 10 bytes give 8 + 10 = 18 bytes. The label is
	 * encoded twice; both calls see the same string.
	 */
	public final byte[] buildCmd93Packet(long uin, short flags, long arg0, short count, String label) {
		short labelLen = 0;
		if (label != null) {
			labelLen = (short) ByteUtils.toUnicodeBytes(label).length;
		}
		short totalLen;
		if (count > 0) {
			totalLen = (short) (8 + labelLen);
		} else {
			totalLen = 6;
		}
		byte[] body = new byte[totalLen];
		ByteUtils.writeInt(body, 0, arg0);
		ByteUtils.writeShort(body, 4, count);
		if (count > 0) {
			ByteUtils.writeShort(body, 6, labelLen);
			if (label != null) {
				ByteUtils.copyBytes(body, 8, ByteUtils.toUnicodeBytes(label), labelLen);
			}
		}
		return wrapPacket(uin, flags, (short) 93, totalLen, body);
	}

	/**
	 * Four-byte body holding arg0.
	 */
	public final byte[] buildCmd94Packet(long uin, short flags, long arg0) {
		byte[] body = new byte[4];
		ByteUtils.writeInt(body, 0, arg0);
		return wrapPacket(uin, flags, (short) 94, 4, body);
	}

	/**
	 * One-byte body holding arg0.
	 */
	public final byte[] buildCmd100Packet(long uin, short flags, byte arg0) {
		byte[] body = new byte[1];
		body[0] = arg0;
		return wrapPacket(uin, flags, (short) 100, 1, body);
	}

	/**
	 * Same layout as buildCmd85Packet, but the caller supplies the length. Only the first len
	 * bytes of buf are sent, so buf must hold at least len bytes. The length field and the header
	 * sizing both use the given len.
	 */
	public final byte[] buildCmd101Packet(long uin, short flags, long arg0, short len, byte[] buf) {
		byte[] body = new byte[6 + len];
		ByteUtils.writeInt(body, 0, arg0);
		ByteUtils.writeShort(body, 4, len);
		ByteUtils.copyBytes(body, 6, buf, len);
		return wrapPacket(uin, flags, (short) 101, 6 + len, body);
	}

	/**
	 * The body holds count and then count five-byte entries, each a byte from arg1 followed by a
	 * four-byte value from arg2. When either array is null or empty the entries stay zero, but the
	 * body is still sized for count, so count 3 gives a 17-byte body either way. Non-empty arrays
	 * must have at least count entries.
	 */
	public final byte[] buildCmd112Packet(long uin, short flags, short count, byte[] arg1, long[] arg2) {
		byte[] body = new byte[2 + 5 * count];
		int offset = 0;
		ByteUtils.writeShort(body, 0, count);
		offset += 2;
		if (count > 0 && arg1 != null && arg2 != null && arg1.length > 0 && arg2.length > 0) {
			for (int i = 0; i < count; i++) {
				body[offset] = arg1[i];
				offset++;
				ByteUtils.writeInt(body, offset, arg2[i]);
				offset += 4;
			}
		}
		return wrapPacket(uin, flags, (short) 112, 2 + 5 * count, body);
	}

	/**
	 * Five-byte body: key at offset 0, then value in four bytes.
	 */
	public final byte[] buildCmd113Packet(long uin, short flags, byte key, long value) {
		byte[] body = new byte[5];
		body[0] = key;
		ByteUtils.writeInt(body, 1, value);
		return wrapPacket(uin, flags, (short) 113, 5, body);
	}

	/**
	 * arg0 selects the body. 1 sends the kind byte and len (3 bytes), and 2 sends the kind byte
	 * and value (5 bytes). Any other arg0 leaves the body null and totalLen 0, which wrapPacket
	 * turns into a header-only frame. The parameter named seq is passed on in the flags position.
	 */
	public final byte[] buildCmd114Packet(long uin, short seq, byte arg0, short len, long value) {
		byte[] body = null;
		int totalLen = 0;
		int offset = 0;
		if (arg0 == 1) {
			totalLen = 3;
			body = new byte[totalLen];
			body[offset] = arg0;
			offset++;
			ByteUtils.writeShort(body, offset, len);
		}
		if (arg0 == 2) {
			totalLen = 5;
			body = new byte[totalLen];
			body[offset] = arg0;
			offset++;
			ByteUtils.writeInt(body, offset, value);
		}
		return wrapPacket(uin, seq, (short) 114, totalLen, body);
	}

	/**
	 * The body is value, arg1, arg2, arg3, a one-byte name length, the text's encoded bytes and
	 * arg5. Example: text encoding to 6 bytes gives 4 + 1 + 1 + 2 + 1 + 6 + 1 = 16 bytes. The name
	 * length takes a single byte, while all encoded bytes are copied whatever that byte holds.
	 */
	public final byte[] buildCmd115Packet(long uin, short flags, long value, byte arg1, byte arg2, short arg3,
			String text, byte arg5) {
		byte[] nameBytes = ByteUtils.toUnicodeBytes(text);
		int nameLen = nameBytes.length;
		int offset = 0;
		byte[] buf = new byte[9 + nameLen + 1];
		ByteUtils.writeInt(buf, offset, value);
		offset += 4;
		buf[offset] = arg1;
		offset++;
		buf[offset] = arg2;
		offset++;
		ByteUtils.writeShort(buf, offset, arg3);
		offset += 2;
		buf[offset] = (byte) nameLen;
		offset++;
		ByteUtils.copyBytes(buf, offset, nameBytes, nameLen);
		offset += nameLen;
		buf[offset] = arg5;
		offset++;
		// The final offset equals the buffer size here, since every slot was advanced past.
		return wrapPacket(uin, flags, (short) 115, offset, buf);
	}

	/**
	 * Requires a positive count, non-null arrays and both arrays of exactly count length;
	 * otherwise the result is null. Each entry is a four-byte uin followed by a two-byte tag,
	 * after a one-byte count. For count 2 the body is 1 + 12 = 13 bytes.
	 */
	public final byte[] buildCmd116Packet(long uin, short flags, byte count, long[] uins, short[] tags) {
		if (count > 0 && uins != null && tags != null) {
			if (uins.length != count || tags.length != count) {
				return null;
			}
			int totalLen = 1 + count * 6;
			byte[] body = new byte[totalLen];
			int offset = 0;
			body[offset] = count;
			offset++;
			for (int i = 0; i < count; i++) {
				ByteUtils.writeInt(body, offset, uins[i]);
				offset += 4;
				ByteUtils.writeShort(body, offset, tags[i]);
				offset += 2;
			}
			return wrapPacket(uin, flags, (short) 116, totalLen, body);
		}
		return null;
	}

	/**
	 * Serializes every field of a ContactRequest into one body in two passes. The first pass
	 * encodes each string once and adds its size; the second writes the fields in the same order.
	 * The two passes must list the fields identically, or the write offsets drift from the
	 * allocated length. Each string is written as a two-byte length and its bytes, and a null
	 * string as a zero length with no bytes. Fixed fields sit between strings: year and pages
	 * after edition, rating after tags, three flag bytes after code, and three level bytes at the
	 * end.
	 */
	public final byte[] buildCmd98Packet(long uin, short flags, ContactRequest prr) {
		int totalLen = 0;
		byte[] buf1 = null;
		byte[] buf2 = null;
		byte[] buf3 = null;
		byte[] buf4 = null;
		byte[] buf5 = null;
		byte[] buf6 = null;
		byte[] buf7 = null;
		byte[] buf8 = null;
		byte[] buf9 = null;
		byte[] buf10 = null;
		byte[] buf11 = null;
		byte[] buf12 = null;
		byte[] buf13 = null;
		byte[] buf14 = null;
		byte[] buf15 = null;
		byte[] buf16 = null;
		byte[] buf17 = null;
		byte[] buf18 = null;
		byte[] buf19 = null;
		byte[] buf20 = null;
		byte[] buf21 = null;
		byte[] buf22 = null;
		byte[] buf23 = null;
		byte[] buf24 = null;
		// Sizing pass: each string adds 2 bytes for its length prefix plus its encoded size. A
		// null field adds only the 2. The encoded arrays are kept in buf1 to buf24 so the write
		// pass does not encode again.
		if (prr.title != null) {
			buf1 = ByteUtils.toUnicodeBytes(prr.title);
			totalLen += 2 + buf1.length;
		} else {
			totalLen += 2;
		}
		if (prr.subtitle != null) {
			buf2 = ByteUtils.toUnicodeBytes(prr.subtitle);
			totalLen += 2 + buf2.length;
		} else {
			totalLen += 2;
		}
		if (prr.author != null) {
			buf3 = ByteUtils.toUnicodeBytes(prr.author);
			totalLen += 2 + buf3.length;
		} else {
			totalLen += 2;
		}
		if (prr.publisher != null) {
			buf4 = ByteUtils.toUnicodeBytes(prr.publisher);
			totalLen += 2 + buf4.length;
		} else {
			totalLen += 2;
		}
		if (prr.isbn != null) {
			buf5 = ByteUtils.toUnicodeBytes(prr.isbn);
			totalLen += 2 + buf5.length;
		} else {
			totalLen += 2;
		}
		if (prr.edition != null) {
			buf6 = ByteUtils.toUnicodeBytes(prr.edition);
			totalLen += 2 + buf6.length;
		} else {
			totalLen += 2;
		}
		// Reserves the year and pages shorts that the write pass places right after edition.
		totalLen += 4;
		if (prr.language != null) {
			buf7 = ByteUtils.toUnicodeBytes(prr.language);
			totalLen += 2 + buf7.length;
		} else {
			totalLen += 2;
		}
		if (prr.series != null) {
			buf8 = ByteUtils.toUnicodeBytes(prr.series);
			totalLen += 2 + buf8.length;
		} else {
			totalLen += 2;
		}
		if (prr.genre != null) {
			buf9 = ByteUtils.toUnicodeBytes(prr.genre);
			totalLen += 2 + buf9.length;
		} else {
			totalLen += 2;
		}
		if (prr.format != null) {
			buf10 = ByteUtils.toUnicodeBytes(prr.format);
			totalLen += 2 + buf10.length;
		} else {
			totalLen += 2;
		}
		if (prr.summary != null) {
			buf11 = ByteUtils.toUnicodeBytes(prr.summary);
			totalLen += 2 + buf11.length;
		} else {
			totalLen += 2;
		}
		if (prr.notes != null) {
			buf12 = ByteUtils.toUnicodeBytes(prr.notes);
			totalLen += 2 + buf12.length;
		} else {
			totalLen += 2;
		}
		if (prr.url != null) {
			buf13 = ByteUtils.toUnicodeBytes(prr.url);
			totalLen += 2 + buf13.length;
		} else {
			totalLen += 2;
		}
		if (prr.coverUrl != null) {
			buf14 = ByteUtils.toUnicodeBytes(prr.coverUrl);
			totalLen += 2 + buf14.length;
		} else {
			totalLen += 2;
		}
		if (prr.sourceName != null) {
			buf15 = ByteUtils.toUnicodeBytes(prr.sourceName);
			totalLen += 2 + buf15.length;
		} else {
			totalLen += 2;
		}
		if (prr.status != null) {
			buf16 = ByteUtils.toUnicodeBytes(prr.status);
			totalLen += 2 + buf16.length;
		} else {
			totalLen += 2;
		}
		if (prr.tags != null) {
			buf17 = ByteUtils.toUnicodeBytes(prr.tags);
			totalLen += 2 + buf17.length;
		} else {
			totalLen += 2;
		}
		// Reserves the rating short that the write pass places right after tags.
		totalLen += 2;
		if (prr.created != null) {
			buf18 = ByteUtils.toUnicodeBytes(prr.created);
			totalLen += 2 + buf18.length;
		} else {
			totalLen += 2;
		}
		if (prr.modified != null) {
			buf19 = ByteUtils.toUnicodeBytes(prr.modified);
			totalLen += 2 + buf19.length;
		} else {
			totalLen += 2;
		}
		if (prr.owner != null) {
			buf20 = ByteUtils.toUnicodeBytes(prr.owner);
			totalLen += 2 + buf20.length;
		} else {
			totalLen += 2;
		}
		if (prr.category != null) {
			buf21 = ByteUtils.toUnicodeBytes(prr.category);
			totalLen += 2 + buf21.length;
		} else {
			totalLen += 2;
		}
		if (prr.region != null) {
			buf22 = ByteUtils.toUnicodeBytes(prr.region);
			totalLen += 2 + buf22.length;
		} else {
			totalLen += 2;
		}
		if (prr.code != null) {
			buf23 = ByteUtils.toUnicodeBytes(prr.code);
			totalLen += 2 + buf23.length;
		} else {
			totalLen += 2;
		}
		// Reserves flagA, flagB and flagC, written right after code.
		totalLen += 3;
		if (prr.remarks != null) {
			buf24 = ByteUtils.toUnicodeBytes(prr.remarks);
			totalLen += 2 + buf24.length;
		} else {
			totalLen += 2;
		}
		// Reserves the three level bytes. Example: with every string null, the 24 length prefixes
		// take 48 bytes and the fixed fields 4 + 2 + 3 + 3, giving a 60-byte body.
		totalLen += 3;
		byte[] buf = new byte[totalLen];
		int offset = 0;
		int len = 0;
		// Write pass: each branch advances offset by exactly what the sizing pass counted for that
		// field, so a field added to one pass has to be added to the other at the same position.
		if (prr.title != null) {
			len = buf1.length;
			ByteUtils.writeShort(buf, offset, (short) len);
			offset += 2;
			ByteUtils.copyBytes(buf, offset, buf1, len);
			offset += len;
		} else {
			ByteUtils.writeShort(buf, offset, (short) 0);
			offset += 2;
		}
		if (prr.subtitle != null) {
			len = buf2.length;
			ByteUtils.writeShort(buf, offset, (short) len);
			offset += 2;
			ByteUtils.copyBytes(buf, offset, buf2, len);
			offset += len;
		} else {
			ByteUtils.writeShort(buf, offset, (short) 0);
			offset += 2;
		}
		if (prr.author != null) {
			len = buf3.length;
			ByteUtils.writeShort(buf, offset, (short) len);
			offset += 2;
			ByteUtils.copyBytes(buf, offset, buf3, len);
			offset += len;
		} else {
			ByteUtils.writeShort(buf, offset, (short) 0);
			offset += 2;
		}
		if (prr.publisher != null) {
			len = buf4.length;
			ByteUtils.writeShort(buf, offset, (short) len);
			offset += 2;
			ByteUtils.copyBytes(buf, offset, buf4, len);
			offset += len;
		} else {
			ByteUtils.writeShort(buf, offset, (short) 0);
			offset += 2;
		}
		if (prr.isbn != null) {
			len = buf5.length;
			ByteUtils.writeShort(buf, offset, (short) len);
			offset += 2;
			ByteUtils.copyBytes(buf, offset, buf5, len);
			offset += len;
		} else {
			ByteUtils.writeShort(buf, offset, (short) 0);
			offset += 2;
		}
		if (prr.edition != null) {
			len = buf6.length;
			ByteUtils.writeShort(buf, offset, (short) len);
			offset += 2;
			ByteUtils.copyBytes(buf, offset, buf6, len);
			offset += len;
		} else {
			ByteUtils.writeShort(buf, offset, (short) 0);
			offset += 2;
		}
		// year and pages sit between edition and language, matching the 4 bytes reserved after
		// edition in the sizing pass.
		ByteUtils.writeShort(buf, offset, prr.year);
		offset += 2;
		ByteUtils.writeShort(buf, offset, prr.pages);
		offset += 2;
		if (prr.language != null) {
			len = buf7.length;
			ByteUtils.writeShort(buf, offset, (short) len);
			offset += 2;
			ByteUtils.copyBytes(buf, offset, buf7, len);
			offset += len;
		} else {
			ByteUtils.writeShort(buf, offset, (short) 0);
			offset += 2;
		}
		if (prr.series != null) {
			len = buf8.length;
			ByteUtils.writeShort(buf, offset, (short) len);
			offset += 2;
			ByteUtils.copyBytes(buf, offset, buf8, len);
			offset += len;
		} else {
			ByteUtils.writeShort(buf, offset, (short) 0);
			offset += 2;
		}
		if (prr.genre != null) {
			len = buf9.length;
			ByteUtils.writeShort(buf, offset, (short) len);
			offset += 2;
			ByteUtils.copyBytes(buf, offset, buf9, len);
			offset += len;
		} else {
			ByteUtils.writeShort(buf, offset, (short) 0);
			offset += 2;
		}
		if (prr.format != null) {
			len = buf10.length;
			ByteUtils.writeShort(buf, offset, (short) len);
			offset += 2;
			ByteUtils.copyBytes(buf, offset, buf10, len);
			offset += len;
		} else {
			ByteUtils.writeShort(buf, offset, (short) 0);
			offset += 2;
		}
		if (prr.summary != null) {
			len = buf11.length;
			ByteUtils.writeShort(buf, offset, (short) len);
			offset += 2;
			ByteUtils.copyBytes(buf, offset, buf11, len);
			offset += len;
		} else {
			ByteUtils.writeShort(buf, offset, (short) 0);
			offset += 2;
		}
		if (prr.notes != null) {
			len = buf12.length;
			ByteUtils.writeShort(buf, offset, (short) len);
			offset += 2;
			ByteUtils.copyBytes(buf, offset, buf12, len);
			offset += len;
		} else {
			ByteUtils.writeShort(buf, offset, (short) 0);
			offset += 2;
		}
		if (prr.url != null) {
			len = buf13.length;
			ByteUtils.writeShort(buf, offset, (short) len);
			offset += 2;
			ByteUtils.copyBytes(buf, offset, buf13, len);
			offset += len;
		} else {
			ByteUtils.writeShort(buf, offset, (short) 0);
			offset += 2;
		}
		if (prr.coverUrl != null) {
			len = buf14.length;
			ByteUtils.writeShort(buf, offset, (short) len);
			offset += 2;
			ByteUtils.copyBytes(buf, offset, buf14, len);
			offset += len;
		} else {
			ByteUtils.writeShort(buf, offset, (short) 0);
			offset += 2;
		}
		if (prr.sourceName != null) {
			len = buf15.length;
			ByteUtils.writeShort(buf, offset, (short) len);
			offset += 2;
			ByteUtils.copyBytes(buf, offset, buf15, len);
			offset += len;
		} else {
			ByteUtils.writeShort(buf, offset, (short) 0);
			offset += 2;
		}
		if (prr.status != null) {
			len = buf16.length;
			ByteUtils.writeShort(buf, offset, (short) len);
			offset += 2;
			ByteUtils.copyBytes(buf, offset, buf16, len);
			offset += len;
		} else {
			ByteUtils.writeShort(buf, offset, (short) 0);
			offset += 2;
		}
		if (prr.tags != null) {
			len = buf17.length;
			ByteUtils.writeShort(buf, offset, (short) len);
			offset += 2;
			ByteUtils.copyBytes(buf, offset, buf17, len);
			offset += len;
		} else {
			ByteUtils.writeShort(buf, offset, (short) 0);
			offset += 2;
		}
		// rating follows tags, matching the 2 bytes reserved there.
		ByteUtils.writeShort(buf, offset, prr.rating);
		offset += 2;
		if (prr.created != null) {
			len = buf18.length;
			ByteUtils.writeShort(buf, offset, (short) len);
			offset += 2;
			ByteUtils.copyBytes(buf, offset, buf18, len);
			offset += len;
		} else {
			ByteUtils.writeShort(buf, offset, (short) 0);
			offset += 2;
		}
		if (prr.modified != null) {
			len = buf19.length;
			ByteUtils.writeShort(buf, offset, (short) len);
			offset += 2;
			ByteUtils.copyBytes(buf, offset, buf19, len);
			offset += len;
		} else {
			ByteUtils.writeShort(buf, offset, (short) 0);
			offset += 2;
		}
		if (prr.owner != null) {
			len = buf20.length;
			ByteUtils.writeShort(buf, offset, (short) len);
			offset += 2;
			ByteUtils.copyBytes(buf, offset, buf20, len);
			offset += len;
		} else {
			ByteUtils.writeShort(buf, offset, (short) 0);
			offset += 2;
		}
		if (prr.category != null) {
			len = buf21.length;
			ByteUtils.writeShort(buf, offset, (short) len);
			offset += 2;
			ByteUtils.copyBytes(buf, offset, buf21, len);
			offset += len;
		} else {
			ByteUtils.writeShort(buf, offset, (short) 0);
			offset += 2;
		}
		if (prr.region != null) {
			len = buf22.length;
			ByteUtils.writeShort(buf, offset, (short) len);
			offset += 2;
			ByteUtils.copyBytes(buf, offset, buf22, len);
			offset += len;
		} else {
			ByteUtils.writeShort(buf, offset, (short) 0);
			offset += 2;
		}
		if (prr.code != null) {
			len = buf23.length;
			ByteUtils.writeShort(buf, offset, (short) len);
			offset += 2;
			ByteUtils.copyBytes(buf, offset, buf23, len);
			offset += len;
		} else {
			ByteUtils.writeShort(buf, offset, (short) 0);
			offset += 2;
		}
		// The three flag bytes follow code and come before remarks.
		buf[offset] = prr.flagA;
		offset++;
		buf[offset] = prr.flagB;
		offset++;
		buf[offset] = prr.flagC;
		offset++;
		if (prr.remarks != null) {
			len = buf24.length;
			ByteUtils.writeShort(buf, offset, (short) len);
			offset += 2;
			ByteUtils.copyBytes(buf, offset, buf24, len);
			offset += len;
		} else {
			ByteUtils.writeShort(buf, offset, (short) 0);
			offset += 2;
		}
		// The three level bytes end the body.
		buf[offset] = prr.levelA;
		offset++;
		buf[offset] = prr.levelB;
		offset++;
		// The last byte is written without advancing offset. At this point offset equals totalLen
		// - 1, so the layout fills the array exactly.
		buf[offset] = prr.levelC;
		return wrapPacket(uin, flags, (short) 98, totalLen, buf);
	}

	/**
	 * Three-byte body: value as a short, then a zero byte at offset 2.
	 */
	public final byte[] buildCmd105Packet(long uin, short flags, short value) {
		byte[] buf = new byte[3];
		ByteUtils.writeShort(buf, 0, value);
		buf[2] = 0;
		return wrapPacket(uin, flags, (short) 105, 3, buf);
	}

	/**
	 * Builds a command-107 body of 21 fixed bytes plus the status text: a constant 1, tag, the uin
	 * to notify in four bytes, a zero byte, the status length short, then the status bytes from
	 * offset 9. Only 9 + statusLen bytes are written, so the last 12 bytes stay zero. Example: a
	 * status encoding to 8 bytes gives 29 bytes, with the text at 9 to 16 and zeros at 17 to 28. A
	 * null status gives 21 bytes with length 0.
	 */
	public final byte[] buildCmd107Packet(long uin, short flags, byte tag, long uinToNotify, String status) {
		byte[] statusBytes = null;
		short statusLen = 0;
		if (status != null) {
			statusBytes = ByteUtils.toUnicodeBytes(status);
			statusLen = (short) statusBytes.length;
		}
		int totalLen = 21 + statusLen;
		byte[] buf = new byte[totalLen];
		buf[0] = 1;
		buf[1] = tag;
		ByteUtils.writeInt(buf, 2, uinToNotify);
		buf[6] = 0;
		ByteUtils.writeShort(buf, 7, statusLen);
		int offset = 9;
		if (status != null) {
			ByteUtils.copyBytes(buf, offset, statusBytes, statusLen);
		}
		return wrapPacket(uin, flags, (short) 107, totalLen, buf);
	}

	/**
	 * Shares command 107 with buildCmd107Packet but lays out the body by cg.kind. Kind 0 sends
	 * kind and subKind, kind 3 sends kind and a four-byte id, and kind 1 sends a header and a list
	 * of contact entries. Any other kind returns null.
	 */
	public final byte[] buildCmd107ListPacket(long uin, short flags, ChatParam cg) {
		int totalLen = 0;
		int offset = 0;
		if (cg.kind == 0) {
			byte[] buf = new byte[2];
			buf[0] = cg.kind;
			buf[1] = cg.subKind;
			return wrapPacket(uin, flags, (short) 107, 2, buf);
		}
		if (cg.kind == 3) {
			byte[] buf = new byte[5];
			buf[0] = cg.kind;
			ByteUtils.writeInt(buf, 1, cg.id);
			return wrapPacket(uin, flags, (short) 107, 5, buf);
		}
		if (cg.kind == 1) {
			// For kind 1, cg.uins must be non-null. cg.types and each non-null texts array must
			// have at least as many entries as uins.
			int count = cg.uins.length;
			// Sizing pass: 2 header bytes, then per entry 5 bytes for uin and type, six two-byte
			// length prefixes and the encoded size of each text present. Example: one entry with
			// only texts1 present, encoding to 4 bytes, gives 2 + 5 + 12 + 4 = 23.
			int total = 2;
			if (count > 0) {
				for (int i = 0; i < count; i++) {
					total += 5;
					total += 2;
					if (cg.texts1 != null) {
						if (cg.texts1[i] != null) {
							total += ByteUtils.toUnicodeBytes(cg.texts1[i]).length;
						}
					}
					total += 2;
					if (cg.texts2 != null) {
						if (cg.texts2[i] != null) {
							total += ByteUtils.toUnicodeBytes(cg.texts2[i]).length;
						}
					}
					total += 2;
					if (cg.texts3 != null) {
						if (cg.texts3[i] != null) {
							total += ByteUtils.toUnicodeBytes(cg.texts3[i]).length;
						}
					}
					total += 2;
					if (cg.texts4 != null) {
						if (cg.texts4[i] != null) {
							total += ByteUtils.toUnicodeBytes(cg.texts4[i]).length;
						}
					}
					total += 2;
					if (cg.texts5 != null) {
						if (cg.texts5[i] != null) {
							total += ByteUtils.toUnicodeBytes(cg.texts5[i]).length;
						}
					}
					total += 2;
					if (cg.texts6 != null) {
						if (cg.texts6[i] != null) {
							total += ByteUtils.toUnicodeBytes(cg.texts6[i]).length;
						}
					}
				}
			}
			totalLen = total;
			byte[] buf = new byte[total];
			buf[offset] = cg.kind;
			offset++;
			buf[offset] = cg.flags;
			offset++;
			// An empty uins array yields just the two header bytes, kind and cg.flags.
			if (count <= 0) {
				return wrapPacket(uin, flags, (short) 107, totalLen, buf);
			}
			// Write pass, mirroring the sizing pass. A missing texts array and a null element are
			// both written as a zero length with no bytes, so every entry always has all six
			// length prefixes.
			for (int i = 0; i < count; i++) {
				ByteUtils.writeInt(buf, offset, cg.uins[i]);
				offset += 4;
				buf[offset] = cg.types[i];
				offset++;
				// For each present text the length comes from one encoding and the copy from a
				// second encoding of the same string.
				int len = 0;
				if (cg.texts1 != null) {
					if (cg.texts1[i] != null) {
						len = ByteUtils.toUnicodeBytes(cg.texts1[i]).length;
						ByteUtils.writeShort(buf, offset, (short) len);
						offset += 2;
						ByteUtils.copyBytes(buf, offset, ByteUtils.toUnicodeBytes(cg.texts1[i]), len);
						offset += len;
					} else {
						ByteUtils.writeShort(buf, offset, (short) 0);
						offset += 2;
					}
				} else {
					ByteUtils.writeShort(buf, offset, (short) 0);
					offset += 2;
				}
				if (cg.texts2 != null) {
					if (cg.texts2[i] != null) {
						len = ByteUtils.toUnicodeBytes(cg.texts2[i]).length;
						ByteUtils.writeShort(buf, offset, (short) len);
						offset += 2;
						ByteUtils.copyBytes(buf, offset, ByteUtils.toUnicodeBytes(cg.texts2[i]), len);
						offset += len;
					} else {
						ByteUtils.writeShort(buf, offset, (short) 0);
						offset += 2;
					}
				} else {
					ByteUtils.writeShort(buf, offset, (short) 0);
					offset += 2;
				}
				if (cg.texts3 != null) {
					if (cg.texts3[i] != null) {
						len = ByteUtils.toUnicodeBytes(cg.texts3[i]).length;
						ByteUtils.writeShort(buf, offset, (short) len);
						offset += 2;
						ByteUtils.copyBytes(buf, offset, ByteUtils.toUnicodeBytes(cg.texts3[i]), len);
						offset += len;
					} else {
						ByteUtils.writeShort(buf, offset, (short) 0);
						offset += 2;
					}
				} else {
					ByteUtils.writeShort(buf, offset, (short) 0);
					offset += 2;
				}
				if (cg.texts4 != null) {
					if (cg.texts4[i] != null) {
						len = ByteUtils.toUnicodeBytes(cg.texts4[i]).length;
						ByteUtils.writeShort(buf, offset, (short) len);
						offset += 2;
						ByteUtils.copyBytes(buf, offset, ByteUtils.toUnicodeBytes(cg.texts4[i]), len);
						offset += len;
					} else {
						ByteUtils.writeShort(buf, offset, (short) 0);
						offset += 2;
					}
				} else {
					ByteUtils.writeShort(buf, offset, (short) 0);
					offset += 2;
				}
				if (cg.texts5 != null) {
					if (cg.texts5[i] != null) {
						len = ByteUtils.toUnicodeBytes(cg.texts5[i]).length;
						ByteUtils.writeShort(buf, offset, (short) len);
						offset += 2;
						ByteUtils.copyBytes(buf, offset, ByteUtils.toUnicodeBytes(cg.texts5[i]), len);
						offset += len;
					} else {
						ByteUtils.writeShort(buf, offset, (short) 0);
						offset += 2;
					}
				} else {
					ByteUtils.writeShort(buf, offset, (short) 0);
					offset += 2;
				}
				if (cg.texts6 != null) {
					if (cg.texts6[i] != null) {
						len = ByteUtils.toUnicodeBytes(cg.texts6[i]).length;
						ByteUtils.writeShort(buf, offset, (short) len);
						offset += 2;
						ByteUtils.copyBytes(buf, offset, ByteUtils.toUnicodeBytes(cg.texts6[i]), len);
						offset += len;
					} else {
						ByteUtils.writeShort(buf, offset, (short) 0);
						offset += 2;
					}
				} else {
					ByteUtils.writeShort(buf, offset, (short) 0);
					offset += 2;
				}
			}
			return wrapPacket(uin, flags, (short) 107, total, buf);
		}
		return null;
	}

	/**
	 * Kind 1 sends kind, flag and a four-byte length, 6 bytes. Every other kind sends only the
	 * kind byte.
	 */
	public final byte[] buildCmd108Packet(long uin, short flags, FrameHeader ph) {
		byte[] buf = null;
		int totalLen = 0;
		if (ph.kind == (byte) 1) {
			totalLen = 6;
			buf = new byte[totalLen];
			buf[0] = ph.kind;
			buf[1] = ph.flag;
			ByteUtils.writeInt(buf, 2, ph.length);
		} else {
			totalLen = 1;
			buf = new byte[totalLen];
			buf[0] = ph.kind;
		}
		return wrapPacket(uin, flags, (short) 108, totalLen, buf);
	}

	/**
	 * The body is 20 bytes but only the first four carry the arguments. The remaining 16 are zero.
	 */
	public final byte[] buildCmd111Packet(long uin, short flags, byte b1, byte b2, byte b3, byte b4) {
		int totalLen = 20;
		byte[] buf = new byte[totalLen];
		buf[0] = b1;
		buf[1] = b2;
		buf[2] = b3;
		buf[3] = b4;
		return wrapPacket(uin, flags, (short) 111, totalLen, buf);
	}

	/**
	 * Common path for group sub-commands. Byte 0 of the payload is the sub-command, and the whole
	 * payload goes out under command 109, which analyzePacket routes to parseGroupMsg on the way
	 * back. The payload must be non-empty because byte 0 is read unconditionally.
	 */
	private byte[] buildGroupPacket(long uin, short flags, int len, byte[] payload) {
		byte subCmd = payload[0];
		String prefix = ByteUtils.byteToHex(subCmd);
		new StringBuffer("ImMsgPkg.makeGroPkg() - grp subcmd=").append(prefix).toString();
		return wrapPacket(uin, flags, (short) 109, len, payload);
	}

	/**
	 * Group sub-command 4: the sub-command byte followed by arg0 in four bytes.
	 */
	public final byte[] buildCmd4Packet(long uin, short flags, long arg0) {
		byte[] buf = new byte[5];
		buf[0] = 4;
		ByteUtils.writeInt(buf, 1, arg0);
		return buildGroupPacket(uin, flags, 5, buf);
	}

	/**
	 * Group sub-command 11, with the same five-byte shape as sub-command 4.
	 */
	public final byte[] buildCmd11Packet(long uin, short flags, long arg0) {
		byte[] buf = new byte[5];
		buf[0] = 11;
		ByteUtils.writeInt(buf, 1, arg0);
		return buildGroupPacket(uin, flags, 5, buf);
	}

	/**
	 * Returns null for a null or empty uins list. Otherwise writes sub-command 12, arg0 and every
	 * uin, so 3 uins give 5 + 12 = 17 bytes.
	 */
	public final byte[] buildCmd12Packet(long uin, short flags, long arg0, long[] uins) {
		if (uins != null && uins.length > 0) {
			int total = uins.length;
			int totalLen = 5 + 4 * total;
			byte[] buf = new byte[totalLen];
			buf[0] = 12;
			int offset = 1;
			ByteUtils.writeInt(buf, offset, arg0);
			offset += 4;
			for (int i = 0; i < total; i++) {
				ByteUtils.writeInt(buf, offset, uins[i]);
				offset += 4;
			}
			return buildGroupPacket(uin, flags, totalLen, buf);
		}
		return null;
	}

	/**
	 * Returns null for a null or empty blob. The body is the sub-command byte, arg0, then an inner
	 * block whose length short ph1Len counts the 10 bytes after it plus the blob. Those 10 bytes
	 * are a constant 1 short, two zero bytes, a zero short and a zero int. Example: a 20-byte blob
	 * gives ph1Len 30 and a 7 + 30 = 37-byte body.
	 */
	public final byte[] buildCmd26Packet(long uin, short flags, long arg0, byte[] blob) {
		if (blob != null && blob.length > 0) {
			int ph1Len = 10 + blob.length;
			int totalLen = 7 + ph1Len;
			byte[] buf = new byte[totalLen];
			buf[0] = 26;
			int offset = 1;
			ByteUtils.writeInt(buf, offset, arg0);
			offset += 4;
			ByteUtils.writeShort(buf, offset, (short) ph1Len);
			offset += 2;
			ByteUtils.writeShort(buf, offset, (short) 1);
			offset += 2;
			buf[offset] = 0;
			offset++;
			buf[offset] = 0;
			offset++;
			ByteUtils.writeShort(buf, offset, (short) 0);
			offset += 2;
			ByteUtils.writeInt(buf, offset, 0L);
			offset += 4;
			ByteUtils.copyBytes(buf, offset, blob, blob.length);
			return buildGroupPacket(uin, flags, totalLen, buf);
		}
		return null;
	}

	/**
	 * Reads the command short at offset 5, but only after checking that the frame is non-null, at
	 * least 15 bytes long and declares its own array length in the short at offset 1. Any failed
	 * check yields -1. Because the declared length is a signed short, a frame longer than 32767
	 * bytes never passes.
	 */
	public static short getCommand(byte[] packet) {
		short cmd = -1;
		if (packet == null) {
			return cmd;
		}
		int len = packet.length;
		if (len < 15) {
			return cmd;
		}
		short packetLen = ByteUtils.readShort(packet, 1);
		if (packetLen != len) {
			return cmd;
		}
		cmd = ByteUtils.readShort(packet, 5);
		return cmd;
	}

	/**
	 * Reads a short at offset 32 when the array is longer than 32 bytes, else returns -1. No
	 * framing check is made. analyzePacket's command-101 branch reads the same offset from the
	 * body to tell chat events apart.
	 */
	public static short getReplyCode(byte[] packet) {
		short cmd = -1;
		if (packet != null && packet.length > 32) {
			cmd = ByteUtils.readShort(packet, 32);
		}
		return cmd;
	}

	/**
	 * Returns null when no session key has arrived yet or when the frame has nothing beyond its 15
	 * framing bytes. Otherwise Cipher gets offset 14 and length data.length - 15. data itself must
	 * be non-null, since only sessionKey is checked before data.length is read.
	 */
	public final byte[] decryptBody(byte[] data) {
		if (sessionKey == null) {
			return null;
		}
		int bodyLen = data.length - 15;
		if (bodyLen <= 0) {
			return null;
		}
		Cipher cipher = new Cipher();
		return cipher.decrypt(data, 14, data.length - 15, sessionKey);
	}

	/**
	 * Checks the frame the same way getCommand does, parses the fixed header and chooses the body
	 * source. It then dispatches on the command to a packet subclass and its parser. The result is
	 * null for a frame that fails the checks, has an unlisted command or is rejected by its
	 * parser. Any exception thrown along the way is printed and also turned into null.
	 */
	public final Packet2 analyzePacket(byte[] data, byte[] decrypted) {
		try {
			byte[] payload;
			int offset;
			if (data == null) {
				return null;
			}
			int len = data.length;
			if (len < 15) {
				return null;
			}
			short packetLen = ByteUtils.readShort(data, 1);
			if (packetLen != len) {
				return null;
			}
			// code is the header kind byte at offset 13. parseHeader stores the same byte in
			// packet.kind, and most parsers branch on it.
			short cmd = ByteUtils.readShort(data, 5);
			byte code = data[13];
			boolean valid = false;
			Packet2 packet = new Packet2();
			// This first Packet2 supplies packet.length for the body size below. Most command
			// branches then replace it with a subclass and parse the header again onto that
			// object.
			parseHeader(packet, data);
			int bodyLen = 0;
			offset = 0;
			// Command 73 is never read from decrypted bytes: its payload is the raw frame, read
			// from offset 14. Other commands use the decrypted bytes when present and non-empty.
			// Otherwise they get the raw frame, header included, with offset still 0.
			if (cmd != 73) {
				if (packetLen - 15 <= 0 || decrypted == null || decrypted.length <= 0) {
					payload = data;
					bodyLen = packet.length - 15;
				} else {
					payload = decrypted;
					bodyLen = decrypted.length;
					offset = 0;
				}
			} else {
				payload = data;
				bodyLen = packet.length - 15;
				offset = 14;
			}
			// A kind byte of 1 short-circuits every command. The body is decoded as text into
			// packet.text, and the base Packet2 is returned without command-specific parsing.
			// Example: a 25-byte raw command-73 frame gives a 10-byte text read from offset 14.
			if (code == 1) {
				byte[] textBuf = new byte[bodyLen];
				ByteUtils.copyBytesOut(payload, offset, textBuf, bodyLen);
				packet.text = ByteUtils.fromUnicodeBytes(textBuf);
				return packet;
			}
			switch (cmd) {
				// Key-exchange reply: parseCmd73 reads the header again from the raw frame and,
				// for kind 0, 16 bytes from offset 14. Those bytes then replace sessionKey for all
				// later encryption and decryption on this instance.
				case 73: {
					packet = new DataBlock();
					valid = parseCmd73(packet, payload);
					DataBlock dataBlock = (DataBlock) packet;
					if (valid && dataBlock.data != null) {
						sessionKey = dataBlock.data;
					}
					break;
				}
				case 80: {
					packet = new BinaryBlock();
					parseHeader(packet, data);
					valid = parseCmd80(packet, payload);
					break;
				}
				// Commands 81, 85, 87, 93, 94, 98 and 102 are accepted with only the header
				// parsed. Their bodies, if any, are not read.
				case 81:
					packet = new EmptyMessage();
					parseHeader(packet, data);
					valid = true;
					break;
				case 82:
					packet = new ResultResp();
					parseHeader(packet, data);
					// Command 82 also carries nothing to check, and its validation always
					// succeeds.
					valid = alwaysTrue();
					break;
				case 83:
					packet = new ListBundle();
					parseHeader(packet, data);
					valid = parseCmd83(packet, payload);
					break;
				case 84:
					packet = new BuddyResp();
					parseHeader(packet, data);
					valid = parseCmd84(packet, payload);
					break;
				case 85:
					packet = new EmptyMessage();
					parseHeader(packet, data);
					valid = true;
					break;
				// Server message. parseServerMsg needs both the body and the raw frame, and fills
				// msgType and uin, which the branch reads right after.
				case 86: {
					packet = new FullInfoPacket();
					parseHeader(packet, data);
					valid = parseServerMsg(packet, payload, data);
					FullInfoPacket fullInfoPacket = (FullInfoPacket) packet;
					new StringBuffer("ImMsgPkger.analyzePkg() - CMD_SERVER_MSG=").append(fullInfoPacket.uin).append(", msgType=").append(fullInfoPacket.msgType).toString();
					break;
				}
				case 87:
					packet = new EmptyMessage();
					parseHeader(packet, data);
					valid = true;
					break;
				case 88:
					packet = new HeartResp();
					parseHeader(packet, data);
					valid = parseCmd88(packet, payload);
					break;
				// Commands 89 and 95 leave valid false, so analyzePacket returns null for them
				// even though a packet object was built.
				case 89:
					packet = new EmptyMessage();
					parseHeader(packet, data);
					break;
				case 90:
					packet = new RoleRecord();
					parseHeader(packet, data);
					valid = parseCmd90(packet, payload);
					break;
				case 91:
					packet = new FileListPacket();
					parseHeader(packet, data);
					valid = parseCmd91(packet, payload);
					break;
				case 92:
					packet = new ShortBlock();
					parseHeader(packet, data);
					valid = parseCmd92(packet, payload);
					break;
				case 93:
					packet = new EmptyMessage();
					parseHeader(packet, data);
					valid = true;
					break;
				case 94:
					packet = new EmptyMessage();
					parseHeader(packet, data);
					valid = true;
					break;
				case 95:
					packet = new EmptyMessage();
					parseHeader(packet, data);
					break;
				case 96:
					packet = new ChatListResp();
					parseHeader(packet, data);
					valid = parseChatList(packet, payload);
					break;
				case 98:
					packet = new EmptyMessage();
					parseHeader(packet, data);
					valid = true;
					break;
				case 99:
					packet = new FileInfo();
					parseHeader(packet, data);
					valid = parseCmd99(packet, payload);
					break;
				case 100:
					packet = new FileChunk();
					parseHeader(packet, data);
					valid = parseCmd100(packet, payload);
					break;
				// A command-101 body is accepted only when its short at offset 32, the command
				// field of the session header, equals 11. Any other value rejects the frame. The
				// header is parsed only on the accepted path.
				case 101: {
					packet = new ChatEvent();
					short subCmd = ByteUtils.readShort(payload, 32);
					if (11 == subCmd) {
						parseHeader(packet, data);
						valid = parseCmd101(packet, payload);
					} else {
						valid = false;
					}
					break;
				}
				case 102:
					packet = new EmptyMessage();
					parseHeader(packet, data);
					valid = true;
					break;
				case 105:
					packet = new PlayerListData();
					parseHeader(packet, data);
					valid = parseSampleInfo(packet, payload);
					break;
				case 106:
					packet = new ConfigArrayRecord();
					parseHeader(packet, data);
					valid = parseCmd106(packet, payload);
					break;
				case 107:
					packet = new ContactStatusEvent();
					parseHeader(packet, data);
					valid = parseCmd107(packet, payload);
					break;
				case 108:
					packet = new PayloadBundle();
					parseHeader(packet, data);
					valid = parseCmd108(packet, payload);
					break;
				// parseGroupMsg builds its own subclass by sub-command and copies the header onto
				// it. A null result means the sub-command was unlisted, the group result byte was
				// non-zero or parsing threw.
				case 109: {
					packet = new BaseRecord();
					parseHeader(packet, data);
					BaseRecord msgPacket = parseGroupMsg(packet, payload);
					if (msgPacket != null) {
						packet = msgPacket;
						valid = true;
					} else {
						valid = false;
					}
					break;
				}
				// Commands 110 and 112 are accepted without parsing the body and return the base
				// Packet2 filled by the header step.
				case 110: {
					valid = true;
					break;
				}
				case 111:
					packet = new ConfigRecord();
					parseHeader(packet, data);
					valid = parseCmd111(packet, payload);
					break;
				case 112:
					valid = true;
					break;
				case 113:
					packet = new ListPacket();
					parseHeader(packet, data);
					valid = parseQueryStat(packet, payload);
					break;
				case 114:
					packet = new StoredRecord();
					parseHeader(packet, data);
					valid = parseCmd114(packet, payload);
					break;
				case 115:
					packet = new CountResp();
					parseHeader(packet, data);
					valid = parseCmd115(packet, payload);
					break;
				case 116:
					packet = new DataBundle();
					parseHeader(packet, data);
					valid = parseCmd116(packet, payload);
					break;
				case 117:
					packet = new ShortResp();
					parseHeader(packet, data);
					valid = parseCmd117(packet, payload);
					break;
				case 119:
					packet = new NoticeResp();
					parseHeader(packet, data);
					valid = parseCmd119(packet, payload);
					break;
				// Any command not listed here is rejected.
				default:
					valid = false;
					break;
			}
			if (!valid) {
				return null;
			}
			{
				String cmdHex = ByteUtils.byteToHex((byte) packet.cmd);
				new StringBuffer("ImMsgPkger.anaylzePkger OK. cmd=").append(cmdHex).toString();
				return packet;
			}
		} catch (Exception e) {
			new StringBuffer("ImMsgPkger.analyzePkg() - Exception:").append(e.toString()).toString();
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Checks only that the body is non-empty. It then reads a four-byte value at offset 14 and
	 * copies two bytes from offset 18 into data, so the offsets assume at least 20 bytes. There is
	 * no catch here; an out-of-range read goes to analyzePacket's catch, which returns null.
	 */
	private static boolean parseCmd117(Packet2 packet, byte[] raw) {
		boolean valid = false;
		if (raw != null && raw.length >= 1) {
			ShortResp shortResp = (ShortResp) packet;
			shortResp.value = ByteUtils.readInt(raw, 14);
			ByteUtils.copyBytesRange(shortResp.data, 0, raw, 18, 2);
			valid = true;
		}
		return valid;
	}

	/**
	 * Reads an entry count byte, then for each entry a four-byte offset, a one-byte chunk count
	 * and four bytes per chunk. Arrays are created on the first entry, so a count of zero (or a
	 * negative count byte) leaves offsets, payload and chunks null while still reporting success.
	 * Example: count 1 with chunk byte 2 reads 4 + 1 + 8 bytes after the count.
	 */
	private static boolean parseCmd116(Packet2 packet, byte[] payload) {
		boolean valid = false;
		if (payload == null) {
			return valid;
		}
		int len = payload.length;
		if (len < 1) {
			return valid;
		}
		DataBundle dataBundle = (DataBundle) packet;
		int pos = 0;
		dataBundle.kind2 = payload[pos];
		pos++;
		if (dataBundle.kind2 > 0) {
			len = dataBundle.kind2;
			for (int i = 0; i < len; i++) {
				if (dataBundle.offsets == null) {
					dataBundle.offsets = new long[dataBundle.kind2];
				}
				dataBundle.offsets[i] = ByteUtils.readInt(payload, pos);
				pos += 4;
				if (dataBundle.payload == null) {
					dataBundle.payload = new byte[dataBundle.kind2];
				}
				int bufLen = payload[pos] * 4;
				dataBundle.payload[i] = payload[pos];
				pos++;
				if (dataBundle.chunks == null) {
					dataBundle.chunks = new byte[dataBundle.kind2][];
				}
				if (bufLen > 0) {
					if (dataBundle.chunks[i] == null) {
						dataBundle.chunks[i] = new byte[bufLen];
					}
					for (int j = 0; j < bufLen; j++) {
						dataBundle.chunks[i][j] = payload[pos];
						pos++;
					}
				}
			}
		}
		valid = true;
		return valid;
	}

	/**
	 * Needs at least 4 bytes and reads the count from offset 0; any trailing bytes are not read.
	 */
	private static boolean parseCmd115(Packet2 packet, byte[] payload) {
		boolean valid = false;
		if (payload == null) {
			return valid;
		}
		if (payload.length < 4) {
			return valid;
		}
		CountResp countResp = (CountResp) packet;
		countResp.count = ByteUtils.readInt(payload, 0);
		valid = true;
		return valid;
	}

	/**
	 * Used by the counting passes. It reads a length short and throws IllegalArgumentException
	 * when it is negative, so a corrupt length aborts the parse instead of moving the scan
	 * backwards. The surrounding try blocks turn the exception into a failed parse.
	 */
	private static int readLength(byte[] buf, int pos) {
		short len = ByteUtils.readShort(buf, pos);
		if (len < 0) {
			throw new IllegalArgumentException("negative length");
		}
		return len;
	}

	/**
	 * Copies the six header fields that parseHeader fills. A group record created after the header
	 * was read therefore still carries length, seq, cmd, flags, timestamp and kind.
	 */
	private static void copyHeader(Packet2 src, Packet2 dst) {
		dst.length = src.length;
		dst.seq = src.seq;
		dst.cmd = src.cmd;
		dst.flags = src.flags;
		dst.timestamp = src.timestamp;
		dst.kind = src.kind;
	}

	/**
	 * Fixed header layout: length short at 1, seq short at 3, command short at 5, flags short at
	 * 7, a four-byte timestamp at 9 and the kind byte at 13. Byte 0 is not read, and data must
	 * hold at least 14 bytes.
	 */
	public static void parseHeader(Packet2 packet, byte[] data) {
		packet.length = ByteUtils.readShort(data, 1);
		packet.seq = ByteUtils.readShort(data, 3);
		packet.cmd = ByteUtils.readShort(data, 5);
		packet.flags = ByteUtils.readShort(data, 7);
		packet.timestamp = ByteUtils.readInt(data, 9);
		packet.kind = data[13];
	}

	/**
	 * Reads the header from the raw frame again. Kind 0 copies 16 bytes from offset 14 into data,
	 * which analyzePacket then installs as sessionKey. Kind 2 reads a timestamp at 14 and two tag
	 * bytes at 18. Any other kind leaves valid false, so the frame is rejected and sessionKey is
	 * untouched.
	 */
	private boolean parseCmd73(Packet2 packet, byte[] payload) {
		boolean valid = false;
		try {
			int pos = 0;
			DataBlock dataBlock = (DataBlock) packet;
			parseHeader(dataBlock, payload);
			if (dataBlock.kind == (byte) 0) {
				if (dataBlock.data == null) {
					dataBlock.data = new byte[16];
				}
				ByteUtils.copyBytesOut(payload, 14, dataBlock.data, 16);
				valid = true;
			} else if (dataBlock.kind == (byte) 2) {
				pos = 14;
				dataBlock.timestamp3 = ByteUtils.readInt(payload, pos);
				pos += 4;
				ByteUtils.copyBytesOut(payload, pos, dataBlock.tag, 2);
				valid = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return valid;
	}

	/**
	 * The first byte selects the layout; unlisted kinds return false.
	 */
	private static boolean parseCmd114(Packet2 packet, byte[] payload) {
		boolean valid = false;
		try {
			StoredRecord dataBlock = (StoredRecord) packet;
			int pos = 0;
			dataBlock.kind6 = payload[pos];
			pos++;
			switch (dataBlock.kind6) {
				case 1: {
					// Kind 1: the count short is stored, but the number of records comes from the
					// body length. Records start at offset 4 and each is a four-byte timestamp
					// followed by flags5 bytes. Example: a 24-byte body with flags5 6 steps 4 to
					// 14 to 24, giving 2 records. A negative flags5 breaks out with valid still
					// false.
					dataBlock.count = ByteUtils.readShort(payload, pos);
					pos += 2;
					dataBlock.flags5 = payload[pos];
					pos++;
					if (dataBlock.flags5 < 0) {
						break;
					}
					int itemCount = 0;
					int scan = 4;
					while (scan < payload.length) {
						scan += 4;
						scan += dataBlock.flags5;
						itemCount++;
					}
					dataBlock.timestamps = new long[itemCount];
					dataBlock.blobs = new byte[itemCount][dataBlock.flags5];
					for (int i = 0; i < itemCount; i++) {
						dataBlock.timestamps[i] = ByteUtils.readInt(payload, pos);
						pos += 4;
						ByteUtils.copyBytesOut(payload, pos, dataBlock.blobs[i], dataBlock.flags5);
						pos += dataBlock.flags5;
					}
					valid = true;
					break;
				}
				case 2: {
					// Kind 2 copies everything after the first 5 bytes. An existing payload array
					// is reused, so it must already be at least that long.
					int tempLen = payload.length - 5;
					if (dataBlock.payload == null) {
						dataBlock.payload = new byte[tempLen];
					}
					ByteUtils.copyBytesOut(payload, 5, dataBlock.payload, tempLen);
					valid = true;
					break;
				}
				default:
					break;
			}
		} catch (Exception e) {
			valid = false;
			e.printStackTrace();
		}
		return valid;
	}

	/**
	 * Kind 0 copies 32 bytes from offset 14 into payload and, when the array is at least 50 bytes,
	 * the next four bytes from 46 into extraData. Kind 2 reads a size at offset 0 and copies two
	 * bytes from offset 4 into header. Any other kind returns true with nothing filled.
	 */
	private static boolean parseCmd80(Packet2 packet, byte[] payload) {
		try {
			BinaryBlock dataBlock = (BinaryBlock) packet;
			if (dataBlock.kind == (byte) 0) {
				int pos2 = 14;
				dataBlock.payload = new byte[32];
				ByteUtils.copyBytesOut(payload, pos2, dataBlock.payload, 32);
				pos2 += 32;
				if (50 <= payload.length) {
					int extraLen = 4;
					dataBlock.extraData = new byte[extraLen];
					ByteUtils.copyBytesOut(payload, pos2, dataBlock.extraData, extraLen);
				}
			} else if (dataBlock.kind == (byte) 2) {
				dataBlock.size = ByteUtils.readInt(payload, 0);
				ByteUtils.copyBytesRange(dataBlock.header, 0, payload, 4, 2);
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Validation for command 82.
	 */
	private static boolean alwaysTrue() {
		return true;
	}

	/**
	 * For kind 0, parses entries after a two-byte prefix. Each entry is a four-byte id, a level
	 * short, a length-prefixed name and a code short. A first pass counts entries to size the
	 * arrays, then a second pass fills them, so both must step the same way. Example: one entry
	 * with a 4-byte name fills a 2 + 4 + 2 + 2 + 4 + 2 = 16-byte body. Other kinds return true
	 * untouched, and an empty body yields an empty id array.
	 */
	private static boolean parseCmd83(Packet2 packet, byte[] payload) {
		try {
			boolean valid = true;
			int payloadLen = payload.length;
			ListBundle listBundle = (ListBundle) packet;
			if (listBundle.kind != (byte) 0) {
				return valid;
			}
			if (payloadLen == 0) {
				valid = true;
				listBundle.ids = new long[0];
				return valid;
			}
			int scan = 2;
			int groupCount = 0;
			while (scan < payload.length) {
				scan += 6;
				int nameLen = readLength(payload, scan);
				scan += 2;
				scan += nameLen;
				scan += 2;
				groupCount++;
			}
			listBundle.ids = new long[groupCount];
			listBundle.levels = new short[groupCount];
			listBundle.labels = new String[groupCount];
			listBundle.codes = new short[groupCount];
			int index = 0;
			int pos = 2;
			while (pos < payload.length) {
				listBundle.ids[index] = ByteUtils.readInt(payload, pos);
				pos += 4;
				listBundle.levels[index] = ByteUtils.readShort(payload, pos);
				pos += 2;
				int nameLen = ByteUtils.readShort(payload, pos);
				pos += 2;
				byte[] nameBuf = new byte[nameLen];
				ByteUtils.copyBytesOut(payload, pos, nameBuf, nameLen);
				listBundle.labels[index] = ByteUtils.fromUnicodeBytes(nameBuf);
				pos += nameLen;
				listBundle.codes[index] = ByteUtils.readShort(payload, pos);
				pos += 2;
				index++;
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Handles kind 0 only; other kinds succeed with nothing read.
	 */
	private static boolean parseCmd84(Packet2 packet, byte[] payload) {
		try {
			boolean valid2 = true;
			BuddyResp packet2 = (BuddyResp) packet;
			if (packet2.kind == (byte) 0) {
				int pos = 0;
				// When seq is below 1538 the whole body is a flat list of four-byte ids, sized as
				// payload.length / 4. A body whose length is not a multiple of 4 runs the loop
				// past the array and is reported as failure by the catch.
				if (packet2.seq < 1538) {
					packet2.ids = new long[payload.length / 4];
					int index = 0;
					while (pos < payload.length) {
						packet2.ids[index] = ByteUtils.readInt(payload, pos);
						pos += 4;
						index++;
					}
					return valid2;
				}
				// Otherwise the first byte is a sub-type. Sub-type 0 carries two four-byte counts
				// followed by six-byte buddy entries of id, status byte and a packed level byte.
				packet2.subType = payload[pos];
				pos++;
				if (packet2.subType == 0) {
					packet2.countA = ByteUtils.readInt(payload, pos);
					pos += 4;
					packet2.countB = ByteUtils.readInt(payload, pos);
					pos += 4;
					// Example: a 21-byte body gives (21 - 9) / 6 = 2 entries.
					int itemCount = ((payload.length - 1 - 4 - 4) / 6);
					packet2.buddyIds = new long[itemCount];
					packet2.statuses = new byte[itemCount];
					packet2.levels = new byte[itemCount];
					int index = 0;
					while (pos < payload.length) {
						packet2.buddyIds[index] = ByteUtils.readInt(payload, pos);
						pos += 4;
						packet2.statuses[index] = payload[pos];
						pos++;
						byte levelByte = payload[pos];
						// The level is bits 2 to 5 of the byte. For 0x2C, shifting right by 2
						// gives 11, and masking with 15 keeps 11.
						packet2.levels[index] = (byte) ((levelByte >> 2) & 15);
						pos++;
						index++;
					}
				}
			}
			return valid2;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Scans the odd-indexed bytes of a message body and sorts it by marker bytes. It keeps the
	 * latest positions of two delimiter bytes. When a marker is followed two bytes later by its
	 * partner and both delimiters have been seen, it builds a file-name-like string in data and
	 * returns true. Two other conditions set vp.mode to 1 or 3 and return false. An index followed
	 * two bytes later by byte 71 ends the scan with false.
	 */
	private static boolean parseChallengeCode(byte[] tpdata, FullInfoPacket vp) {
		boolean valid = false;
		// Output buffer of 100 bytes. The copied span plus the ten bytes written after it must
		// fit, or the catch reports false.
		byte[] data = new byte[100];
		try {
			// -1 and 0 mean "not seen yet" for the two delimiter positions; the checks below
			// compare against exactly these values.
			int leftBracketPos = -1;
			int rightBracketPos = 0;
			byte[] tag = new byte[]{0, 71, (byte) 125, (byte) 62, 32, 32, 0, 86, 0, 66, (byte) 109, (byte) -37, (byte) 100, (byte) 122, 0, 0, 0, 0, 0, 0};
			// the text is UTF-16, so only every second byte is examined
			for (int i = 1; i < tpdata.length; i += 2) {
				if ((byte) 123 == (tpdata[i])) {
					leftBracketPos = i;
				}
				if ((byte) 125 == (tpdata[i])) {
					rightBracketPos = i;
				}
				if (((byte) 19 == tpdata[i]) && (i + 2 < tpdata.length)
						&& ((byte) 76 == tpdata[i + 2])) {
					// The marker only counts once both delimiters have appeared earlier in the
					// scan; otherwise the method stops with false.
					if (0 != rightBracketPos) {
						if (-1 != leftBracketPos) {
							int tempPos = -1;
							// Looks from the marker onward, on the same odd positions, for the
							// byte 21. The bytes four and six past it supply the extension
							// selector and a derived character.
							for (int j = i; j < tpdata.length; j += 2) {
								if ((byte) 21 == tpdata[j]) {
									tempPos = j;
									break;
								}
							}
							if (-1 == tempPos) {
								return valid;
							}
							// The copy starts one byte before the odd-indexed left delimiter, so
							// it begins on an even boundary that matches the two-byte characters.
							// It runs through the right delimiter.
							ByteUtils.copyBytesRange(data, 0, tpdata, leftBracketPos - 1, rightBracketPos + 1 - leftBracketPos);
							byte rk = tpdata[tempPos + 4];
							// Right after the span go the derived character, then '.' two bytes
							// later, then three extension letters at every second byte. The
							// skipped bytes stay zero, which keeps the two-byte layout.
							data[rightBracketPos + 1 - leftBracketPos] = (byte) (tpdata[tempPos + 6] - 'A' + 48);
							data[rightBracketPos + 1 - leftBracketPos + 2] = (byte) '.';
							switch ((int) rk) {
								case (int) 'A':
									data[rightBracketPos + 1 - leftBracketPos + 4] = (byte) 'j';
									data[rightBracketPos + 1 - leftBracketPos + 6] = (byte) 'p';
									data[rightBracketPos + 1 - leftBracketPos + 8] = (byte) 'g';
									break;
								case (int) 'C':
									data[rightBracketPos + 1 - leftBracketPos + 4] = (byte) 'g';
									data[rightBracketPos + 1 - leftBracketPos + 6] = (byte) 'i';
									data[rightBracketPos + 1 - leftBracketPos + 8] = (byte) 'f';
									break;
								case (int) 'D':
									data[rightBracketPos + 1 - leftBracketPos + 4] = (byte) 'b';
									data[rightBracketPos + 1 - leftBracketPos + 6] = (byte) 'm';
									data[rightBracketPos + 1 - leftBracketPos + 8] = (byte) 'p';
									break;
								// An unlisted selector leaves the three extension slots zero, but
								// the result is still true.
								default:
									break;
							}
							valid = true;
							break;
						} else {
							return valid;
						}
					} else {
						return valid;
					}
				} else if (((byte) 21 == tpdata[i]) && (i + 2 < tpdata.length)
						&& ((byte) 51 == tpdata[i + 2])) {
					// This marker pair only sets mode 1 and ends the scan. parseServerMsg then
					// accepts the message without storing text.
					vp.mode = (byte) 1;
					valid = false;
					break;
				} else {
					// Reached only when neither marker pair matched at this index. It compares the
					// body against tag with length 14 and sets mode 3 on a match, which makes
					// parseServerMsg reject the message. The comparison does not involve i, so it
					// gives the same answer at every index.
					if (ByteUtils.bytesPrefixEqual(tag, tpdata, 14)) {
						vp.mode = (byte) 3;
						valid = false;
						break;
					}
				}
				if (i + 2 < tpdata.length) {
					if ((byte) 71 == tpdata[i + 2]) {
						valid = false;
						break;
					}
				}
			}
		} catch (Exception e) {
			valid = false;
			e.printStackTrace();
		}
		if (valid) {
			ByteUtils.fromUnicodeBytes(data);
		}
		return valid;
	}

	/**
	 * Handles command-86 messages of kind 0 only; other kinds return false. The type field's width
	 * depends on seq, a sender id and a length short follow, and then the type selects one of many
	 * layouts. Most layouts skip fixed-size fields and read length-prefixed text into a sub-record
	 * of FullInfoPacket. Types 7, 8 and 44 and unlisted types return false.
	 */
	private boolean parseServerMsg(Packet2 packet, byte[] payload,
								   byte[] data) {
		boolean valid = false;
		try {
			FullInfoPacket fullInfoPacket = (FullInfoPacket) packet;
			if (fullInfoPacket.kind != 0) {
				return valid;
			}
			int pos = 0;
			// seq above 1537 means a two-byte type and seq equal to 1537 a one-byte type. Below
			// that no type is read and msgType keeps its initial value, with the sender id read
			// from offset 0.
			if (fullInfoPacket.seq > 1537) {
				fullInfoPacket.msgType = ByteUtils
						.readShort(payload, pos);
				pos += 2;
			} else {
				if (fullInfoPacket.seq == 1537) {
					fullInfoPacket.msgType = payload[pos];
					pos++;
				}
			}
			fullInfoPacket.uin = ByteUtils.readInt(payload, pos);
			pos += 4;
			// strLen is the text length used by the plain text types. The other types mostly read
			// their own lengths further on.
			short strLen = ByteUtils.readShort(payload, pos);
			pos += 2;
			String errorString = "";
			byte[] tempData2 = null;
			switch (fullInfoPacket.msgType) {
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
				case 6:
				case 9:
				case 10:
				case 513: {
					// A sender id of 9999 rejects messages of these text types.
					if (fullInfoPacket.uin == 9999) {
						return valid;
					}
					byte[] tempData = new byte[strLen];
					ByteUtils.copyBytesOut(payload, pos, tempData, strLen);
					// A true scan result means the body matched the layout parseChallengeCode
					// looks for, and the message is rejected here. Otherwise the mode left by the
					// scan decides: 0 stores the decoded text, 1 accepts without text, and
					// anything else (such as 3) rejects.
					boolean isSession = parseChallengeCode(tempData, fullInfoPacket);
					if (isSession) {
						return valid;
					}
					if (fullInfoPacket.mode == 0) {
						fullInfoPacket.msgBody = ByteUtils
								.fromUnicodeBytes(tempData);
						return true;
					}
					if (fullInfoPacket.mode == 1) {
						return true;
					}
					return valid;
				}
				case 7:
				case 8:
					return valid;
				// Skips one byte, then reads a user record: uin, type, a length kept in status
				// followed by that many bytes of nickname, a role byte, and a length kept in rank
				// followed by the trimmed signature.
				case 11:
					pos++;
					fullInfoPacket.userRecord.uin = ByteUtils.readInt(payload, pos);
					pos += 4;
					fullInfoPacket.userRecord.type = ByteUtils.readShort(payload,
							pos);
					pos += 2;
					fullInfoPacket.userRecord.status = ByteUtils.readShort(payload,
							pos);
					pos += 2;
					tempData2 = new byte[fullInfoPacket.userRecord.status];
					ByteUtils.copyBytesOut(payload, pos, tempData2, tempData2.length);
					fullInfoPacket.userRecord.nickname = ByteUtils.fromUnicodeBytes(tempData2);
					pos += fullInfoPacket.userRecord.status;
					fullInfoPacket.userRecord.role = payload[pos];
					pos++;
					fullInfoPacket.userRecord.rank = ByteUtils.readShort(payload,
							pos);
					pos += 2;
					tempData2 = new byte[fullInfoPacket.userRecord.rank];
					ByteUtils.copyBytesOut(payload, pos, tempData2, tempData2.length);
					fullInfoPacket.userRecord.signature = ByteUtils.fromUnicodeBytes(tempData2).trim();
					return true;
				// Reads two length-prefixed texts into the resource entry. The first, trimmed,
				// loses a leading "86" or "+86" before becoming name: "86123" and "+86123" both
				// become "123". The second, trimmed, becomes path. Its length is kept in typeCode
				// and size respectively.
				case 12:
					pos++;
					fullInfoPacket.resourceEntry.typeCode = ByteUtils.readShort(payload, pos);
					pos += 2;
					tempData2 = new byte[fullInfoPacket.resourceEntry.typeCode];
					ByteUtils.copyBytesOut(payload, pos, tempData2, tempData2.length);
					errorString = ByteUtils.fromUnicodeBytes(tempData2);
					errorString = errorString.trim();
					fullInfoPacket.resourceEntry.name = errorString;
					if (null != errorString) {
						if (errorString.length() > 0) {
							if (errorString.startsWith("86")) {
								fullInfoPacket.resourceEntry.name = errorString
										.substring(2);
							} else {
								if (errorString.startsWith("+86")) {
									fullInfoPacket.resourceEntry.name = errorString
											.substring(3);
								}
							}
						}
					}
					pos += fullInfoPacket.resourceEntry.typeCode;
					fullInfoPacket.resourceEntry.size = ByteUtils.readShort(payload, pos);
					pos += 2;
					tempData2 = new byte[fullInfoPacket.resourceEntry.size];
					ByteUtils.copyBytesOut(payload, pos, tempData2, tempData2.length);
					errorString = ByteUtils.fromUnicodeBytes(tempData2);
					errorString = errorString.trim();
					fullInfoPacket.resourceEntry.path = errorString;
					return true;
				// Reads two length shorts into extraInfo.num and num2; the texts after them are
				// decoded but only the lengths stay on the packet.
				case 13:
					fullInfoPacket.extraInfo.num = ByteUtils.readShort(payload, pos);
					pos += 2;
					if (fullInfoPacket.extraInfo.num > 0) {
						tempData2 = new byte[fullInfoPacket.extraInfo.num];
						ByteUtils.copyBytesOut(payload, pos, tempData2, fullInfoPacket.extraInfo.num);
						errorString = ByteUtils.fromUnicodeBytes(tempData2);
						pos += fullInfoPacket.extraInfo.num;
					}
					fullInfoPacket.extraInfo.num2 = ByteUtils.readShort(payload, pos);
					if (fullInfoPacket.extraInfo.num2 > 0) {
						tempData2 = new byte[fullInfoPacket.extraInfo.num2];
						ByteUtils.copyBytesOut(payload, pos, tempData2, fullInfoPacket.extraInfo.num2);
						errorString = ByteUtils.fromUnicodeBytes(tempData2);
					}
					return true;
				// Takes the body length minus 8 (two-byte type, four-byte sender, two-byte length)
				// as the text size and copies from the current position. The packet keeps no field
				// from it.
				case 14:
					tempData2 = new byte[payload.length - 2 - 4 - 2];
					ByteUtils.copyBytesOut(payload, pos, tempData2, tempData2.length);
					errorString = ByteUtils.fromUnicodeBytes(tempData2);
					return true;
				// Skips 21 bytes of fixed fields and reads a length short into codeHolder.code.
				// The text after it is decoded, but only the length is kept.
				case 32:
					pos += 4;
					pos++;
					pos += 4;
					pos += 4;
					pos += 4;
					pos += 4;
					fullInfoPacket.codeHolder.code = ByteUtils
							.readShort(payload, pos);
					pos += 2;
					tempData2 = new byte[fullInfoPacket.codeHolder.code];
					ByteUtils.copyBytesOut(payload, pos, tempData2,
							fullInfoPacket.codeHolder.code);
					errorString = ByteUtils.fromUnicodeBytes(tempData2);
					return true;
				// Skips 14 bytes, then reads a one-byte length into byteShortPair.kind and, after
				// that text, a two-byte length into count. Only the two lengths are kept.
				case 33:
					pos += 4;
					pos++;
					pos += 4;
					pos++;
					pos += 4;
					fullInfoPacket.byteShortPair.kind = payload[pos];
					pos++;
					tempData2 = new byte[fullInfoPacket.byteShortPair.kind];
					ByteUtils.copyBytesOut(payload, pos, tempData2,
							fullInfoPacket.byteShortPair.kind);
					errorString = ByteUtils.fromUnicodeBytes(tempData2);
					pos += fullInfoPacket.byteShortPair.kind;
					fullInfoPacket.byteShortPair.count = ByteUtils.readShort(payload,
							pos);
					pos += 2;
					tempData2 = new byte[fullInfoPacket.byteShortPair.count];
					ByteUtils.copyBytesOut(payload, pos, tempData2,
							fullInfoPacket.byteShortPair.count);
					errorString = ByteUtils.fromUnicodeBytes(tempData2);
					return true;
				// Same layout as type 33, but the second text is copied only when it fits inside
				// the body, so a short body still succeeds.
				case 34:
					pos += 4;
					pos++;
					pos += 4;
					pos++;
					pos += 4;
					fullInfoPacket.byteShortRecord.kind = payload[pos];
					pos++;
					tempData2 = new byte[fullInfoPacket.byteShortRecord.kind];
					ByteUtils.copyBytesOut(payload, pos, tempData2,
							fullInfoPacket.byteShortRecord.kind);
					errorString = ByteUtils.fromUnicodeBytes(tempData2);
					pos += fullInfoPacket.byteShortRecord.kind;
					fullInfoPacket.byteShortRecord.count = ByteUtils.readShort(payload,
							pos);
					pos += 2;
					if ((pos + fullInfoPacket.byteShortRecord.count) <= payload.length) {
						tempData2 = new byte[fullInfoPacket.byteShortRecord.count];
						ByteUtils.copyBytesOut(payload, pos, tempData2,
								fullInfoPacket.byteShortRecord.count);
						errorString = ByteUtils.fromUnicodeBytes(tempData2);
					}
					return true;
				// Skips 9 bytes and reads two length-prefixed texts; their lengths land in
				// range.start and range.end.
				case 35:
					pos += 4;
					pos++;
					pos += 4;
					fullInfoPacket.range.start = ByteUtils.readShort(payload,
							pos);
					pos += 2;
					tempData2 = new byte[fullInfoPacket.range.start];
					ByteUtils.copyBytesOut(payload, pos, tempData2,
							fullInfoPacket.range.start);
					errorString = ByteUtils.fromUnicodeBytes(tempData2);
					pos += fullInfoPacket.range.start;
					fullInfoPacket.range.end = ByteUtils.readShort(payload,
							pos);
					pos += 2;
					tempData2 = new byte[fullInfoPacket.range.end];
					ByteUtils.copyBytesOut(payload, pos, tempData2,
							fullInfoPacket.range.end);
					errorString = ByteUtils.fromUnicodeBytes(tempData2);
					return true;
				// Skips 9 bytes and reads two length-prefixed texts; their lengths land in
				// shortPair.width and height.
				case 36:
					pos += 4;
					pos++;
					pos += 4;
					fullInfoPacket.shortPair.width = ByteUtils.readShort(payload,
							pos);
					pos += 2;
					tempData2 = new byte[fullInfoPacket.shortPair.width];
					ByteUtils.copyBytesOut(payload, pos, tempData2,
							fullInfoPacket.shortPair.width);
					errorString = ByteUtils.fromUnicodeBytes(tempData2);
					pos += fullInfoPacket.shortPair.width;
					fullInfoPacket.shortPair.height = ByteUtils.readShort(payload,
							pos);
					pos += 2;
					tempData2 = new byte[fullInfoPacket.shortPair.height];
					ByteUtils.copyBytesOut(payload, pos, tempData2,
							fullInfoPacket.shortPair.height);
					errorString = ByteUtils.fromUnicodeBytes(tempData2);
					return true;
				case 37:
					pos += 4;
					pos++;
					pos += 4;
					// Here the first length is a single byte. A value above 127 reads as negative
					// and makes the array allocation throw, which the catch reports as failure.
					fullInfoPacket.gbInfo.size = payload[pos];
					pos++;
					tempData2 = new byte[fullInfoPacket.gbInfo.size];
					ByteUtils.copyBytesOut(payload, pos, tempData2,
							fullInfoPacket.gbInfo.size);
					errorString = ByteUtils.fromUnicodeBytes(tempData2);
					pos += fullInfoPacket.gbInfo.size;
					fullInfoPacket.gbInfo.size2 = ByteUtils.readShort(payload,
							pos);
					pos += 2;
					tempData2 = new byte[fullInfoPacket.gbInfo.size2];
					ByteUtils.copyBytesOut(payload, pos, tempData2,
							fullInfoPacket.gbInfo.size2);
					errorString = ByteUtils.fromUnicodeBytes(tempData2);
					return true;
				// Skips 9 bytes and keeps the one text length in shortValue2.value.
				case 38:
					pos += 4;
					pos++;
					pos += 4;
					fullInfoPacket.shortValue2.value = ByteUtils.readShort(payload,
							pos);
					pos += 2;
					tempData2 = new byte[fullInfoPacket.shortValue2.value];
					ByteUtils.copyBytesOut(payload, pos, tempData2,
							fullInfoPacket.shortValue2.value);
					errorString = ByteUtils.fromUnicodeBytes(tempData2);
					return true;
				// Skips 17 bytes and keeps the text length in resultCode.code.
				case 39:
					pos += 4;
					pos++;
					pos += 4;
					pos += 4;
					pos += 4;
					fullInfoPacket.resultCode.code = ByteUtils.readShort(payload,
							pos);
					pos += 2;
					tempData2 = new byte[fullInfoPacket.resultCode.code];
					ByteUtils.copyBytesOut(payload, pos, tempData2,
							fullInfoPacket.resultCode.code);
					errorString = ByteUtils.fromUnicodeBytes(tempData2);
					return true;
				// Skips 12 bytes with no single-byte field and keeps the text length in
				// shortValue.code.
				case 40:
					pos += 4;
					pos += 4;
					pos += 4;
					fullInfoPacket.shortValue.code = ByteUtils.readShort(payload,
							pos);
					pos += 2;
					tempData2 = new byte[fullInfoPacket.shortValue.code];
					ByteUtils.copyBytesOut(payload, pos, tempData2,
							fullInfoPacket.shortValue.code);
					errorString = ByteUtils.fromUnicodeBytes(tempData2);
					return true;
				// Skips 17 bytes and keeps the text length in valueHolder.value.
				case 41:
					pos += 4;
					pos++;
					pos += 4;
					pos += 4;
					pos += 4;
					fullInfoPacket.valueHolder.value = ByteUtils.readShort(payload,
							pos);
					pos += 2;
					tempData2 = new byte[fullInfoPacket.valueHolder.value];
					ByteUtils.copyBytesOut(payload, pos, tempData2,
							fullInfoPacket.valueHolder.value);
					errorString = ByteUtils.fromUnicodeBytes(tempData2);
					return true;
				// Skips 21 bytes and keeps the text length in shortHolder.value.
				case 42:
					pos += 4;
					pos++;
					pos += 4;
					pos += 4;
					pos += 4;
					pos += 4;
					fullInfoPacket.shortHolder.value = ByteUtils.readShort(payload,
							pos);
					pos += 2;
					tempData2 = new byte[fullInfoPacket.shortHolder.value];
					ByteUtils.copyBytesOut(payload, pos, tempData2,
							fullInfoPacket.shortHolder.value);
					errorString = ByteUtils.fromUnicodeBytes(tempData2);
					return true;
				// Reads userId, then coins after one skipped byte, points after four more, and a
				// text length kept in level after another four.
				case 43:
					fullInfoPacket.profileData.userId = ByteUtils.readInt(payload,
							pos);
					pos += 4;
					pos++;
					fullInfoPacket.profileData.coins = ByteUtils.readInt(payload,
							pos);
					pos += 4;
					pos += 4;
					fullInfoPacket.profileData.points = ByteUtils.readInt(payload,
							pos);
					pos += 4;
					pos += 4;
					fullInfoPacket.profileData.level = ByteUtils
							.readShort(payload, pos);
					pos += 2;
					// When coins equals this instance's uin field the nickname is cleared and the
					// switch breaks. That makes the method return false.
					if (fullInfoPacket.profileData.coins == uin) {
						fullInfoPacket.profileData.nickname = null;
						break;
					}
					int tempLen = fullInfoPacket.profileData.level;
					byte[] textBuf = new byte[tempLen];
					ByteUtils.copyBytesRange(textBuf, 0, payload, pos, tempLen);
					// The visible text starts at the sixth two-byte character (byte 10), and
					// tempLen is made even so it covers whole characters.
					int i = 0;
					i += 5 * 2;
					tempLen -= 5 * 2;
					if (0 != tempLen % 2) {
						tempLen--;
					}
					// the text ends at the first UTF-16 space
					while ((i + 1) < fullInfoPacket.profileData.level) {
						if (32 == textBuf[i] && 0 == textBuf[i + 1]) {
							break;
						}
						i += 2;
					}
					// If the scan stopped before the end, the text runs from byte 10 up to the
					// space. Example: level 20 with a space at byte 16 gives tempLen 6, that is 3
					// characters from bytes 10 to 15. With no space and an even level, i reaches
					// level and tempLen stays level - 10.
					if (i != fullInfoPacket.profileData.level) {
						tempLen = i - 5 * 2;
					}
					byte[] stateBuf = new byte[tempLen];
					ByteUtils.copyBytesOut(textBuf, 5 * 2, stateBuf, stateBuf.length);
					// The marker search covers the whole text buffer, not just the trimmed part.
					// When found, status becomes 1 and no nickname is stored.
					boolean result = hasLoginMarker(textBuf);
					if (result) {
						fullInfoPacket.profileData.status = 1;
					} else {
						fullInfoPacket.profileData.status = 0;
						fullInfoPacket.profileData.nickname = ByteUtils
								.fromUnicodeBytes(stateBuf);
					}
					return true;
				case 44: {
					return valid;
				}
				default:
					return valid;
			}
			return valid;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * True when some byte 21 is followed two positions later by byte 54. A null or empty buffer
	 * gives false.
	 */
	private static boolean hasLoginMarker(byte[] buf) {
		boolean result = false;
		if (buf != null) {
			int len = buf.length;
			if (len > 0) {
				for (int i = 0; i < buf.length; i++) {
					if ((byte) 21 == buf[i]) {
						if (i + 2 < buf.length) {
							if ((byte) 54 == buf[i + 2]) {
								result = true;
								break;
							}
						}
					}
				}
				return result;
			}
		}
		result = false;
		return result;
	}

	/**
	 * Kind 0 reads a four-byte serverTime at offset 0 and an interval short at 4. Other kinds are
	 * accepted with nothing read.
	 */
	private static boolean parseCmd88(Packet2 packet, byte[] payload) {
		try {
			boolean valid = false;
			HeartResp dataBlock = (HeartResp) packet;
			if (dataBlock.kind == (byte) 0) {
				int pos = 0;
				dataBlock.serverTime = ByteUtils.readInt(payload, pos);
				pos += 4;
				dataBlock.interval = ByteUtils.readShort(payload, pos);
			}
			valid = true;
			return valid;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Handles kind 0 only. The leading short selects the layout: 1 reads an id and one
	 * length-prefixed string, 3 reads a long run of length-prefixed strings with a few shorts and
	 * bytes mixed in, and 2 reads a shorter fixed sequence. Any other value fails. Each string's
	 * length is kept in a shortFieldN next to its text in a stringFieldN, and neither numbering
	 * follows wire order, so changes must follow the reads below rather than the names.
	 */
	private static boolean parseCmd90(Packet2 packet, byte[] payload) {
		try {
			boolean valid = false;
			RoleRecord dataBlock = (RoleRecord) packet;
			if (dataBlock.kind != (byte) 0) {
				return valid;
			}
			int pos = 0;
			dataBlock.shortField1 = ByteUtils.readShort(payload, pos);
			pos += 2;
			if (1 == dataBlock.shortField1) {
				dataBlock.longField = ByteUtils.readInt(payload, pos);
				pos += 4;
				dataBlock.shortField2 = ByteUtils.readShort(payload, pos);
				pos += 2;
				byte[] stringBuf = new byte[dataBlock.shortField2];
				ByteUtils.copyBytesOut(payload, pos, stringBuf, stringBuf.length);
				dataBlock.stringField1 = ByteUtils.fromUnicodeBytes(stringBuf);
				valid = true;
				return valid;
			}
			if (2 != dataBlock.shortField1 && 3 != dataBlock.shortField1) {
				return valid;
			}
			// Type 3 order: id, then strings into stringField1, 3, 2, 4, 5 and 6, then shortField3
			// and shortField4, then strings 7 to 17, shortField22, strings 18 to 23, three bytes,
			// string 24 and three trailing bytes.
			if (3 == dataBlock.shortField1) {
				dataBlock.longField = ByteUtils.readInt(payload, pos);
				pos += 4;
				dataBlock.shortField2 = ByteUtils.readShort(payload, pos);
				pos += 2;
				byte[] stringBuf = new byte[dataBlock.shortField2];
				ByteUtils.copyBytesOut(payload, pos, stringBuf, stringBuf.length);
				dataBlock.stringField1 = ByteUtils.fromUnicodeBytes(stringBuf);
				pos += dataBlock.shortField2;
				dataBlock.shortField7 = ByteUtils.readShort(payload, pos);
				pos += 2;
				byte[] stringBuf3 = new byte[dataBlock.shortField7];
				ByteUtils.copyBytesOut(payload, pos, stringBuf3, stringBuf3.length);
				dataBlock.stringField3 = ByteUtils.fromUnicodeBytes(stringBuf3);
				pos += dataBlock.shortField7;
				dataBlock.shortField6 = ByteUtils.readShort(payload, pos);
				pos += 2;
				byte[] stringBuf4 = new byte[dataBlock.shortField6];
				ByteUtils.copyBytesOut(payload, pos, stringBuf4, stringBuf4.length);
				dataBlock.stringField2 = ByteUtils.fromUnicodeBytes(stringBuf4);
				pos += dataBlock.shortField6;
				dataBlock.shortField8 = ByteUtils.readShort(payload, pos);
				pos += 2;
				byte[] stringBuf5 = new byte[dataBlock.shortField8];
				ByteUtils.copyBytesOut(payload, pos, stringBuf5, stringBuf5.length);
				dataBlock.stringField4 = ByteUtils.fromUnicodeBytes(stringBuf5);
				pos += dataBlock.shortField8;
				dataBlock.shortField9 = ByteUtils.readShort(payload, pos);
				pos += 2;
				byte[] stringBuf6 = new byte[dataBlock.shortField9];
				ByteUtils.copyBytesOut(payload, pos, stringBuf6, stringBuf6.length);
				dataBlock.stringField5 = ByteUtils.fromUnicodeBytes(stringBuf6);
				pos += dataBlock.shortField9;
				dataBlock.shortField10 = ByteUtils.readShort(payload, pos);
				pos += 2;
				byte[] stringBuf7 = new byte[dataBlock.shortField10];
				ByteUtils.copyBytesOut(payload, pos, stringBuf7, stringBuf7.length);
				dataBlock.stringField6 = ByteUtils.fromUnicodeBytes(stringBuf7);
				pos += dataBlock.shortField10;
				dataBlock.shortField3 = ByteUtils.readShort(payload, pos);
				pos += 2;
				dataBlock.shortField4 = ByteUtils.readShort(payload, pos);
				pos += 2;
				dataBlock.shortField11 = ByteUtils.readShort(payload, pos);
				pos += 2;
				byte[] stringBuf8 = new byte[dataBlock.shortField11];
				ByteUtils.copyBytesOut(payload, pos, stringBuf8, stringBuf8.length);
				dataBlock.stringField7 = ByteUtils.fromUnicodeBytes(stringBuf8);
				pos += dataBlock.shortField11;
				dataBlock.shortField12 = ByteUtils.readShort(payload, pos);
				pos += 2;
				byte[] stringBuf9 = new byte[dataBlock.shortField12];
				ByteUtils.copyBytesOut(payload, pos, stringBuf9, stringBuf9.length);
				dataBlock.stringField8 = ByteUtils.fromUnicodeBytes(stringBuf9);
				pos += dataBlock.shortField12;
				dataBlock.shortField13 = ByteUtils.readShort(payload, pos);
				pos += 2;
				byte[] stringBuf10 = new byte[dataBlock.shortField13];
				ByteUtils.copyBytesOut(payload, pos, stringBuf10, stringBuf10.length);
				dataBlock.stringField9 = ByteUtils.fromUnicodeBytes(stringBuf10);
				pos += dataBlock.shortField13;
				dataBlock.shortField14 = ByteUtils.readShort(payload, pos);
				pos += 2;
				byte[] stringBuf11 = new byte[dataBlock.shortField14];
				ByteUtils.copyBytesOut(payload, pos, stringBuf11, stringBuf11.length);
				dataBlock.stringField10 = ByteUtils.fromUnicodeBytes(stringBuf11);
				pos += dataBlock.shortField14;
				dataBlock.shortField15 = ByteUtils.readShort(payload, pos);
				pos += 2;
				byte[] stringBuf12 = new byte[dataBlock.shortField15];
				ByteUtils.copyBytesOut(payload, pos, stringBuf12, stringBuf12.length);
				dataBlock.stringField11 = ByteUtils.fromUnicodeBytes(stringBuf12);
				pos += dataBlock.shortField15;
				dataBlock.shortField16 = ByteUtils.readShort(payload, pos);
				pos += 2;
				byte[] stringBuf13 = new byte[dataBlock.shortField16];
				ByteUtils.copyBytesOut(payload, pos, stringBuf13, stringBuf13.length);
				dataBlock.stringField12 = ByteUtils.fromUnicodeBytes(stringBuf13);
				pos += dataBlock.shortField16;
				dataBlock.shortField17 = ByteUtils.readShort(payload, pos);
				pos += 2;
				byte[] stringBuf14 = new byte[dataBlock.shortField17];
				ByteUtils.copyBytesOut(payload, pos, stringBuf14, stringBuf14.length);
				dataBlock.stringField13 = ByteUtils.fromUnicodeBytes(stringBuf14);
				pos += dataBlock.shortField17;
				dataBlock.shortField18 = ByteUtils.readShort(payload, pos);
				pos += 2;
				byte[] stringBuf15 = new byte[dataBlock.shortField18];
				ByteUtils.copyBytesOut(payload, pos, stringBuf15, stringBuf15.length);
				dataBlock.stringField14 = ByteUtils.fromUnicodeBytes(stringBuf15);
				pos += dataBlock.shortField18;
				dataBlock.shortField19 = ByteUtils.readShort(payload, pos);
				pos += 2;
				byte[] stringBuf16 = new byte[dataBlock.shortField19];
				ByteUtils.copyBytesOut(payload, pos, stringBuf16, stringBuf16.length);
				dataBlock.stringField15 = ByteUtils.fromUnicodeBytes(stringBuf16);
				pos += dataBlock.shortField19;
				dataBlock.shortField20 = ByteUtils.readShort(payload, pos);
				pos += 2;
				byte[] stringBuf17 = new byte[dataBlock.shortField20];
				ByteUtils.copyBytesOut(payload, pos, stringBuf17, stringBuf17.length);
				dataBlock.stringField16 = ByteUtils.fromUnicodeBytes(stringBuf17);
				pos += dataBlock.shortField20;
				dataBlock.shortField21 = ByteUtils.readShort(payload, pos);
				pos += 2;
				byte[] stringBuf18 = new byte[dataBlock.shortField21];
				ByteUtils.copyBytesOut(payload, pos, stringBuf18, stringBuf18.length);
				dataBlock.stringField17 = ByteUtils.fromUnicodeBytes(stringBuf18);
				pos += dataBlock.shortField21;
				dataBlock.shortField22 = ByteUtils.readShort(payload, pos);
				pos += 2;
				dataBlock.shortField23 = ByteUtils.readShort(payload, pos);
				pos += 2;
				byte[] stringBuf19 = new byte[dataBlock.shortField23];
				ByteUtils.copyBytesOut(payload, pos, stringBuf19, stringBuf19.length);
				dataBlock.stringField18 = ByteUtils.fromUnicodeBytes(stringBuf19);
				pos += dataBlock.shortField23;
				dataBlock.shortField24 = ByteUtils.readShort(payload, pos);
				pos += 2;
				byte[] stringBuf20 = new byte[dataBlock.shortField24];
				ByteUtils.copyBytesOut(payload, pos, stringBuf20, stringBuf20.length);
				dataBlock.stringField19 = ByteUtils.fromUnicodeBytes(stringBuf20);
				pos += dataBlock.shortField24;
				dataBlock.shortField25 = ByteUtils.readShort(payload, pos);
				pos += 2;
				byte[] stringBuf21 = new byte[dataBlock.shortField25];
				ByteUtils.copyBytesOut(payload, pos, stringBuf21, stringBuf21.length);
				dataBlock.stringField20 = ByteUtils.fromUnicodeBytes(stringBuf21);
				pos += dataBlock.shortField25;
				dataBlock.shortField26 = ByteUtils.readShort(payload, pos);
				pos += 2;
				byte[] stringBuf22 = new byte[dataBlock.shortField26];
				ByteUtils.copyBytesOut(payload, pos, stringBuf22, stringBuf22.length);
				dataBlock.stringField21 = ByteUtils.fromUnicodeBytes(stringBuf22);
				pos += dataBlock.shortField26;
				dataBlock.shortField27 = ByteUtils.readShort(payload, pos);
				pos += 2;
				byte[] stringBuf23 = new byte[dataBlock.shortField27];
				ByteUtils.copyBytesOut(payload, pos, stringBuf23, stringBuf23.length);
				dataBlock.stringField22 = ByteUtils.fromUnicodeBytes(stringBuf23);
				pos += dataBlock.shortField27;
				dataBlock.shortField28 = ByteUtils.readShort(payload, pos);
				pos += 2;
				byte[] stringBuf24 = new byte[dataBlock.shortField28];
				ByteUtils.copyBytesOut(payload, pos, stringBuf24, stringBuf24.length);
				dataBlock.stringField23 = ByteUtils.fromUnicodeBytes(stringBuf24);
				pos += dataBlock.shortField28;
				dataBlock.byteField1 = payload[pos];
				pos++;
				dataBlock.byteField2 = payload[pos];
				pos++;
				dataBlock.byteField3 = payload[pos];
				pos++;
				dataBlock.shortField29 = ByteUtils.readShort(payload, pos);
				pos += 2;
				byte[] stringBuf25 = new byte[dataBlock.shortField29];
				ByteUtils.copyBytesOut(payload, pos, stringBuf25, stringBuf25.length);
				dataBlock.stringField24 = ByteUtils.fromUnicodeBytes(stringBuf25);
				pos += dataBlock.shortField29;
				dataBlock.byteField4 = payload[pos];
				// byteField4 and byteField5 are clamped, so any value outside 0 to 12 becomes 0.
				if (dataBlock.byteField4 < 0 || dataBlock.byteField4 > 12) {
					dataBlock.byteField4 = 0;
				}
				pos++;
				dataBlock.byteField5 = payload[pos];
				if (dataBlock.byteField5 < 0 || dataBlock.byteField5 > 12) {
					dataBlock.byteField5 = 0;
				}
				pos++;
				dataBlock.byteField6 = payload[pos];
				new StringBuffer("###########ImMsgPkger.analyzeGetInfoPkg()-星座XingZuo：").append(dataBlock.byteField4).append(",生肖ShengXiao：").append(dataBlock.byteField5).toString();
				valid = true;
				return valid;
			}
			// Type 2 path: the id at offset 2 is followed by shortField22, shortField3 and
			// shortField4, then two length-prefixed strings into stringField1 and stringField2.
			pos = 2;
			dataBlock.longField = ByteUtils.readInt(payload, pos);
			pos += 4;
			dataBlock.shortField22 = ByteUtils.readShort(payload, pos);
			pos += 2;
			dataBlock.shortField3 = ByteUtils.readShort(payload, pos);
			pos += 2;
			dataBlock.shortField4 = ByteUtils.readShort(payload, pos);
			pos += 2;
			dataBlock.shortField2 = ByteUtils.readShort(payload, pos);
			pos += 2;
			int strLen = dataBlock.shortField2;
			byte[] stringBuf = new byte[strLen];
			ByteUtils.copyBytesOut(payload, pos, stringBuf, stringBuf.length);
			dataBlock.stringField1 = ByteUtils.fromUnicodeBytes(stringBuf);
			pos += strLen;
			dataBlock.shortField6 = ByteUtils.readShort(payload, pos);
			pos += 2;
			strLen = dataBlock.shortField6;
			byte[] stringBuf2 = new byte[strLen];
			ByteUtils.copyBytesOut(payload, pos, stringBuf2, stringBuf2.length);
			dataBlock.stringField2 = ByteUtils.fromUnicodeBytes(stringBuf2);
			valid = true;
			return valid;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Reads a kind byte and skips one more byte; only kind 3 carries entries, and other kinds
	 * return true with no arrays. For kind 3 both passes start at offset 6, after four further
	 * bytes. Each entry is two four-byte values and a length-prefixed text, and a non-positive
	 * length adds no text bytes in either pass. texts stays null for such entries.
	 */
	private static boolean parseCmd106(Packet2 packet, byte[] payload) {
		try {
			ConfigArrayRecord dataBlock = (ConfigArrayRecord) packet;
			int pos = 0;
			dataBlock.kind4 = payload[0];
			pos++;
			pos++;
			int scan = 2;
			if (dataBlock.kind4 == 3) {
				int itemCount = 0;
				scan += 4;
				while (scan < payload.length) {
					scan += 4;
					scan += 4;
					short nameLen = ByteUtils.readShort(payload, scan);
					scan += 2;
					if (nameLen > 0) {
						scan += nameLen;
					}
					itemCount++;
				}
				pos += 4;
				dataBlock.keys = new long[itemCount];
				dataBlock.values = new long[itemCount];
				dataBlock.counts = new short[itemCount];
				dataBlock.texts = new String[itemCount];
				for (int i = 0; i < itemCount; i++) {
					dataBlock.keys[i] = ByteUtils.readInt(payload, pos);
					pos += 4;
					dataBlock.values[i] = ByteUtils.readInt(payload, pos);
					pos += 4;
					dataBlock.counts[i] = ByteUtils.readShort(payload, pos);
					pos += 2;
					if (dataBlock.counts[i] > 0) {
						byte[] nameBuf = new byte[dataBlock.counts[i]];
						ByteUtils.copyBytesOut(payload, pos, nameBuf, dataBlock.counts[i]);
						dataBlock.texts[i] = ByteUtils.fromUnicodeBytes(nameBuf);
						pos += dataBlock.counts[i];
					}
				}
				return true;
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Handles kind 0 only; other kinds succeed with nothing parsed. Each file entry is an id,
	 * three shorts, a length-prefixed name and a length-prefixed path. The count pass steps over
	 * the 10 fixed bytes as 6 + 4 and then the two texts, and the fill pass reads the same layout.
	 * Example: an 8-byte name and a 12-byte path make a 10 + 2 + 8 + 2 + 12 = 34-byte entry.
	 */
	private static boolean parseCmd91(Packet2 packet, byte[] payload) {
		try {
			boolean valid = true;
			FileListPacket dataBlock = (FileListPacket) packet;
			if (dataBlock.kind != (byte) 0) {
				return valid;
			}
			int scan = 0;
			int fileCount = 0;
			while (scan < payload.length) {
				scan += 6 + 4;
				int nameLen = readLength(payload, scan);
				scan += 2;
				scan += nameLen;
				int pathLen = readLength(payload, scan);
				scan += 2;
				scan += pathLen;
				fileCount++;
			}
			dataBlock.fileIds = new long[fileCount];
			dataBlock.fileTypes = new short[fileCount];
			dataBlock.fileStatus = new short[fileCount];
			dataBlock.fileModes = new short[fileCount];
			dataBlock.fileNames = new String[fileCount];
			dataBlock.filePaths = new String[fileCount];
			int index = 0;
			int i = 0;
			while (i < payload.length) {
				dataBlock.fileIds[index] = ByteUtils.readInt(payload, i);
				i += 4;
				dataBlock.fileTypes[index] = ByteUtils.readShort(payload, i);
				i += 2;
				dataBlock.fileStatus[index] = ByteUtils.readShort(payload, i);
				i += 2;
				dataBlock.fileModes[index] = ByteUtils.readShort(payload, i);
				i += 2;
				int nameLen = ByteUtils.readShort(payload, i);
				i += 2;
				byte[] nameBuf = new byte[nameLen];
				ByteUtils.copyBytesOut(payload, i, nameBuf, nameLen);
				dataBlock.fileNames[index] = ByteUtils.fromUnicodeBytes(nameBuf);
				i += nameLen;
				int pathLen = ByteUtils.readShort(payload, i);
				i += 2;
				byte[] pathBuf = new byte[pathLen];
				ByteUtils.copyBytesOut(payload, i, pathBuf, pathLen);
				dataBlock.filePaths[index] = ByteUtils.fromUnicodeBytes(pathBuf);
				i += pathLen;
				index++;
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Kind 0 reads a short at offset 4. Bytes 0 to 3 are not read, and other kinds succeed with
	 * nothing read.
	 */
	private static boolean parseCmd92(Packet2 packet, byte[] payload) {
		try {
			boolean valid = false;
			ShortBlock dataBlock = (ShortBlock) packet;
			if (dataBlock.kind == (byte) 0) {
				int pos = 4;
				dataBlock.value = ByteUtils.readShort(payload, pos);
			}
			valid = true;
			return valid;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Splits the body into fixed 36-byte records: a 30-byte name, a four-byte time and a code
	 * short. Bytes short of a full record at the end are ignored. Example: 80 bytes give 2 records
	 * and 8 ignored bytes. A body under 36 bytes leaves the arrays null but still succeeds.
	 */
	private static boolean parseChatList(Packet2 packet, byte[] payload) {
		try {
			ChatListResp p = (ChatListResp) packet;
			int pos = 0;
			int payloadLen = payload.length;
			int chatCount = payloadLen / 36;
			if (chatCount > 0) {
				p.names = new String[chatCount];
				p.times = new long[chatCount];
				p.codes = new short[chatCount];
				for (int i = 0; i < chatCount; i++) {
					byte[] nameBuf = new byte[30];
					ByteUtils.copyBytesOut(payload, pos, nameBuf, 30);
					p.names[i] = ByteUtils.fromUnicodeBytes(nameBuf);
					pos += 30;
					long time = ByteUtils.readInt(payload, pos);
					p.times[i] = time;
					pos += 4;
					short code = ByteUtils.readShort(payload, pos);
					p.codes[i] = code;
					pos += 2;
				}
			}
			return true;
		} catch (Exception ex) {
			new StringBuffer("ImMsgPkger.analyzeChatListPkg() - exception:").append(ex.toString()).toString();
			return false;
		}
	}

	/**
	 * Kind 0: a type byte, one skipped byte, 16 bytes into payload, an unsigned length byte, then
	 * that many bytes into extra. Other kinds succeed with nothing read.
	 */
	private static boolean parseCmd100(Packet2 packet, byte[] payload) {
		try {
			int value = 0;
			boolean valid = false;
			int pos = 0;
			FileChunk dataBlock = (FileChunk) packet;
			if (dataBlock.kind == (byte) 0) {
				dataBlock.type = payload[pos];
				// one byte after the type is skipped
				pos += 2;
				dataBlock.payload = new byte[16];
				ByteUtils.copyBytesOut(payload, pos, dataBlock.payload, 16);
				pos += 16;
				value = payload[pos];
				// Masking with 255 turns a stored 0xC8 into 200 rather than -56, so lengths up to
				// 255 allocate correctly.
				value = 255 & value;
				dataBlock.length2 = (short) value;
				pos++;
				dataBlock.extra = new byte[dataBlock.length2];
				ByteUtils.copyBytesOut(payload, pos, dataBlock.extra, dataBlock.length2);
			}
			valid = true;
			return valid;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Reads totalCount and pageCount, then pageCount entries. A non-positive pageCount leaves the
	 * arrays null and succeeds.
	 */
	private static boolean parseSampleInfo(Packet2 packet, byte[] payload) {
		try {
			int pos = 0;
			PlayerListData p = (PlayerListData) packet;
			p.totalCount = ByteUtils.readShort(payload, pos);
			pos += 2;
			p.pageCount = ByteUtils.readShort(payload, pos);
			pos += 2;
			if (p.pageCount > 0) {
				p.roomIds = new long[p.pageCount];
				p.roomTimes = new long[p.pageCount];
				p.levels = new short[p.pageCount];
				p.avatars = new byte[p.pageCount];
				p.ranks = new byte[p.pageCount];
				p.statuses = new byte[p.pageCount];
				p.names = new String[p.pageCount];
				// Each entry is an id, a time, a level short and three single bytes, 13 bytes,
				// followed by a name whose length is the third byte (kept in statuses). A negative
				// length byte makes the allocation throw, which is reported as failure.
				for (int i = 0; i < p.pageCount; i++) {
					p.roomIds[i] = ByteUtils.readInt(payload, pos);
					pos += 4;
					p.roomTimes[i] = ByteUtils.readInt(payload, pos);
					pos += 4;
					p.levels[i] = ByteUtils.readShort(payload, pos);
					pos += 2;
					p.avatars[i] = payload[pos];
					pos += 1;
					p.ranks[i] = payload[pos];
					pos += 1;
					p.statuses[i] = payload[pos];
					pos += 1;
					byte[] nameBuf = new byte[p.statuses[i]];
					ByteUtils.copyBytesOut(payload, pos, nameBuf, p.statuses[i]);
					p.names[i] = ByteUtils.fromUnicodeBytes(nameBuf);
					pos += p.statuses[i];
				}
			}
			return true;
		} catch (Exception ex) {
			new StringBuffer("ImMsgPkger.anlyzGetSmplInfoMsgPkg()-Exception:").append(ex.toString()).toString();
			return false;
		}
	}

	/**
	 * The first byte is a list type. Type 1 takes the value at offset 1 and stops. Types 0 and 3
	 * carry contact entries, each a uin, a state byte and seven length-prefixed texts. Any other
	 * type is accepted with nothing read.
	 */
	private static boolean parseCmd107(Packet2 packet, byte[] payload) {
		ContactStatusEvent dataBlock = (ContactStatusEvent) packet;
		try {
			boolean valid = true;
			int pos = 0;
			dataBlock.listType = payload[pos];
			pos += 1;
			if (dataBlock.listType == (byte) 1) {
				dataBlock.value = payload[1];
				valid = true;
				return valid;
			} else if (dataBlock.listType == (byte) 0 || dataBlock.listType == (byte) 3) {
				int userCount = 0;
				// Type 0 reads a subKind and counts entries from offset 2. Example: one entry with
				// all texts empty is 5 + 14 = 19 bytes, 21 with the two leading bytes.
				if (dataBlock.listType != (byte) 3) {
					dataBlock.subKind = payload[pos];
					pos += 1;
					int scan = 2;
					while (scan < payload.length) {
						scan += 4 + 1;
						int strLen = readLength(payload, scan);
						scan += 2;
						scan += strLen;
						strLen = readLength(payload, scan);
						scan += 2;
						scan += strLen;
						strLen = readLength(payload, scan);
						scan += 2;
						scan += strLen;
						strLen = readLength(payload, scan);
						scan += 2;
						scan += strLen;
						strLen = readLength(payload, scan);
						scan += 2;
						scan += strLen;
						strLen = readLength(payload, scan);
						scan += 2;
						scan += strLen;
						strLen = readLength(payload, scan);
						scan += 2;
						scan += strLen;
						userCount++;
					}
				} else {
					// Type 3 has no subKind and holds at most one entry, starting at offset 1. A
					// body of one byte or less succeeds with no arrays.
					if (payload.length <= 1) {
						valid = true;
						return valid;
					}
					userCount = 1;
				}
				if (userCount > 0) {
					dataBlock.uins = new long[userCount];
					dataBlock.states = new byte[userCount];
					dataBlock.nicks = new String[userCount];
					dataBlock.remarks = new String[userCount];
					dataBlock.groups = new String[userCount];
					dataBlock.phones = new String[userCount];
					dataBlock.emails = new String[userCount];
					dataBlock.mobiles = new String[userCount];
					dataBlock.signs = new String[userCount];
					for (int i = 0; i < userCount; i++) {
						dataBlock.uins[i] = ByteUtils.readInt(payload, pos);
						pos += 4;
						dataBlock.states[i] = payload[pos];
						pos += 1;
						int strLen = ByteUtils.readShort(payload, pos);
						pos += 2;
						byte[] tempBuf = new byte[strLen];
						ByteUtils.copyBytesOut(payload, pos, tempBuf, strLen);
						dataBlock.nicks[i] = ByteUtils.fromUnicodeBytes(tempBuf);
						pos += strLen;
						strLen = ByteUtils.readShort(payload, pos);
						pos += 2;
						tempBuf = new byte[strLen];
						ByteUtils.copyBytesOut(payload, pos, tempBuf, strLen);
						dataBlock.remarks[i] = ByteUtils.fromUnicodeBytes(tempBuf);
						pos += strLen;
						strLen = ByteUtils.readShort(payload, pos);
						pos += 2;
						tempBuf = new byte[strLen];
						ByteUtils.copyBytesOut(payload, pos, tempBuf, strLen);
						dataBlock.groups[i] = ByteUtils.fromUnicodeBytes(tempBuf);
						pos += strLen;
						strLen = ByteUtils.readShort(payload, pos);
						pos += 2;
						tempBuf = new byte[strLen];
						ByteUtils.copyBytesOut(payload, pos, tempBuf, strLen);
						dataBlock.phones[i] = ByteUtils.fromUnicodeBytes(tempBuf);
						pos += strLen;
						strLen = ByteUtils.readShort(payload, pos);
						pos += 2;
						tempBuf = new byte[strLen];
						ByteUtils.copyBytesOut(payload, pos, tempBuf, strLen);
						dataBlock.emails[i] = ByteUtils.fromUnicodeBytes(tempBuf);
						pos += strLen;
						strLen = ByteUtils.readShort(payload, pos);
						pos += 2;
						tempBuf = new byte[strLen];
						ByteUtils.copyBytesOut(payload, pos, tempBuf, strLen);
						dataBlock.mobiles[i] = ByteUtils.fromUnicodeBytes(tempBuf);
						pos += strLen;
						strLen = ByteUtils.readShort(payload, pos);
						pos += 2;
						tempBuf = new byte[strLen];
						ByteUtils.copyBytesOut(payload, pos, tempBuf, strLen);
						dataBlock.signs[i] = ByteUtils.fromUnicodeBytes(tempBuf);
						pos += strLen;
					}
				}
			}
			valid = true;
			return valid;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Skips a six-byte prefix and reads fixed 33-byte entries: one byte and a 32-byte text. The
	 * entry count is (length - 6) / 33, so a 72-byte body gives 2 entries and any remainder is
	 * ignored. A body under 39 bytes succeeds with null arrays.
	 */
	private static boolean parseCmd108(Packet2 packet, byte[] payload) {
		try {
			boolean valid = true;
			int pos = 0;
			PayloadBundle dataBlock = (PayloadBundle) packet;
			pos++;
			pos++;
			pos += 4;
			int itemCount = 0;
			itemCount = (payload.length - 1 - 1 - 4) / 33;
			if (itemCount > 0) {
				dataBlock.payload = new byte[itemCount];
				dataBlock.texts = new String[itemCount];
				for (int i = 0; i < itemCount; i++) {
					dataBlock.payload[i] = payload[pos];
					pos++;
					byte[] tempBuf = new byte[32];
					ByteUtils.copyBytesOut(payload, pos, tempBuf, 32);
					dataBlock.texts[i] = ByteUtils.fromUnicodeBytes(tempBuf);
					pos += 32;
				}
			}
			valid = true;
			return valid;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Reads a count short; zero or negative succeeds with no arrays. Each entry is a stamp, two
	 * bytes, a short, a length-prefixed label and a trailing byte. An entry with a 6-byte label
	 * takes 4 + 1 + 1 + 2 + 2 + 6 + 1 = 17 bytes, and an empty label leaves labels[i] null.
	 */
	private static boolean parseCmd111(Packet2 packet, byte[] payload) {
		boolean valid = false;
		try {
			ConfigRecord record = (ConfigRecord) packet;
			int pos = 0;
			record.count = ByteUtils.readShort(payload, pos);
			pos += 2;
			if (record.count <= 0) {
				valid = true;
				return valid;
			}
			record.stamps = new long[record.count];
			record.data = new byte[record.count];
			record.extra = new byte[record.count];
			record.shortsA = new short[record.count];
			record.shortsB = new short[record.count];
			record.labels = new String[record.count];
			record.rawBytes = new byte[record.count];
			for (int i = 0; i < record.count; i++) {
				record.stamps[i] = ByteUtils.readInt(payload, pos);
				pos += 4;
				record.data[i] = payload[pos];
				pos++;
				record.extra[i] = payload[pos];
				pos++;
				record.shortsA[i] = ByteUtils.readShort(payload, pos);
				pos += 2;
				short nameLen = ByteUtils.readShort(payload, pos);
				record.shortsB[i] = nameLen;
				pos += 2;
				if (nameLen > 0) {
					byte[] nameBuf = new byte[nameLen];
					ByteUtils.copyBytesOut(payload, pos, nameBuf, nameLen);
					record.labels[i] = ByteUtils.fromUnicodeBytes(nameBuf);
				}
				pos += nameLen;
				record.rawBytes[i] = payload[pos];
				pos++;
			}
			valid = true;
		} catch (Exception e) {
			valid = false;
			e.printStackTrace();
		}
		return valid;
	}

	/**
	 * Reads a kind byte and a count short. Only a positive count succeeds, so an empty list makes
	 * analyzePacket return null.
	 */
	private static boolean parseQueryStat(Packet2 packet, byte[] payload) {
		boolean valid = false;
		try {
			int pos = 0;
			ListPacket dataBlock = (ListPacket) packet;
			dataBlock.kind5 = payload[pos];
			pos += 1;
			dataBlock.flags4 = ByteUtils.readShort(payload, pos);
			pos += 2;
			if (dataBlock.flags4 > 0) {
				dataBlock.ids = new long[dataBlock.flags4];
				dataBlock.data = new byte[dataBlock.flags4];
				dataBlock.keys = new long[dataBlock.flags4];
				dataBlock.indexes = new short[dataBlock.flags4];
				dataBlock.types = new short[dataBlock.flags4];
				dataBlock.states = new short[dataBlock.flags4];
				dataBlock.blobs = new byte[dataBlock.flags4][16];
				dataBlock.timestamps = new long[dataBlock.flags4];
				dataBlock.codes = new short[dataBlock.flags4];
				dataBlock.extra = new byte[dataBlock.flags4];
				int i = 0;
				// Each entry is a fixed 38 bytes: id, a byte, key, three shorts, a 16-byte blob, a
				// timestamp, a code short and a byte. A count of 2 therefore needs 3 + 76 = 79
				// bytes.
				for (i = 0; i < dataBlock.flags4; i++) {
					dataBlock.ids[i] = ByteUtils.readInt(payload, pos);
					pos += 4;
					dataBlock.data[i] = payload[pos];
					pos += 1;
					dataBlock.keys[i] = ByteUtils.readInt(payload, pos);
					pos += 4;
					dataBlock.indexes[i] = ByteUtils.readShort(payload, pos);
					pos += 2;
					dataBlock.types[i] = ByteUtils.readShort(payload, pos);
					pos += 2;
					dataBlock.states[i] = ByteUtils.readShort(payload, pos);
					new StringBuffer(" ImMsgPkger. anlyzQueyStat2Pkg() - wProtocol=").append(dataBlock.states[i]).append(",uin=").append(dataBlock.ids[i]).toString();
					pos += 2;
					ByteUtils.copyBytesOut(payload, pos, dataBlock.blobs[i], 16);
					pos += 16;
					dataBlock.timestamps[i] = ByteUtils.readInt(payload, pos);
					pos += 4;
					dataBlock.codes[i] = ByteUtils.readShort(payload, pos);
					pos += 2;
					dataBlock.extra[i] = payload[pos];
					pos += 1;
				}
				valid = true;
			}
		} catch (Exception e) {
			valid = false;
			e.printStackTrace();
		}
		return valid;
	}

	/**
	 * Reads flags2, size and mode, then a length short kept in version followed by the path text,
	 * then two counted lists. The list sizes come from the state byte and the priority byte; a
	 * zero or negative byte leaves that list's arrays null.
	 */
	private static boolean parseCmd99(Packet2 packet, byte[] payload) {
		try {
			boolean valid = false;
			int pos = 0;
			FileInfo dataBlock = (FileInfo) packet;
			dataBlock.flags2 = payload[pos];
			pos++;
			dataBlock.size = ByteUtils.readInt(payload, pos);
			pos += 4;
			dataBlock.mode = payload[pos];
			pos++;
			dataBlock.version = ByteUtils.readShort(payload, pos);
			pos += 2;
			byte[] stringBuf = new byte[dataBlock.version];
			ByteUtils.copyBytesOut(payload, pos, stringBuf, stringBuf.length);
			dataBlock.path = ByteUtils.fromUnicodeBytes(stringBuf);
			pos += dataBlock.version;
			dataBlock.state = payload[pos];
			pos++;
			if (dataBlock.state > 0) {
				dataBlock.tags = new String[dataBlock.state];
				dataBlock.headerBytes = new byte[dataBlock.state];
				dataBlock.bodyBytes = new byte[dataBlock.state];
				byte[] textBuf = new byte[40];
				// Each state entry is a 40-byte tag followed by two bytes, 42 bytes in all. The
				// 40-byte buffer is reused, which works because every copy overwrites all of it.
				for (int i = 0; i < dataBlock.state; i++) {
					ByteUtils.copyBytesOut(payload, pos, textBuf, 40);
					dataBlock.tags[i] = ByteUtils.fromUnicodeBytes(textBuf);
					pos += 40;
					dataBlock.headerBytes[i] = payload[pos];
					pos++;
					dataBlock.bodyBytes[i] = payload[pos];
					pos++;
				}
			}
			dataBlock.priority = payload[pos];
			pos++;
			if (dataBlock.priority > 0) {
				dataBlock.times = new long[dataBlock.priority];
				dataBlock.checksumBytes = new byte[dataBlock.priority];
				dataBlock.extraBytes = new byte[dataBlock.priority];
				// Each priority entry is 6 bytes. The loop also stops when fewer than 7 bytes
				// remain, and slots it did not reach stay zero.
				for (int i = 0; i < dataBlock.priority && pos + 6 < payload.length; i++) {
					dataBlock.times[i] = ByteUtils.readInt(payload, pos);
					pos += 4;
					dataBlock.checksumBytes[i] = payload[pos];
					pos++;
					dataBlock.extraBytes[i] = payload[pos];
					pos++;
				}
			}
			valid = true;
			return valid;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Byte 0 of a command-109 body is the sub-command and byte 1 the result. A zero result picks a
	 * subclass and parser by sub-command. A non-zero result stores the remaining bytes as
	 * errorText on a base record and returns null. On success the outer header is copied over, and
	 * resultCode and subCmd are set last.
	 */
	private BaseRecord parseGroupMsg(Packet2 packet, byte[] payload) {
		boolean valid = false;
		try {
			BaseRecord grpPkt2 = new BaseRecord();
			byte subCmd = payload[0];
			byte result = payload[1];
			switch (result) {
				case 0:
					switch (subCmd) {
						case 2:
							grpPkt2 = new ContactScreen();
							valid = parseGroupSub2(grpPkt2, payload);
							break;
						case 3:
							grpPkt2 = new GroupResp3();
							valid = parseGroupSub3(grpPkt2, payload);
							break;
						case 4:
							grpPkt2 = new UserRecord();
							valid = parseGroupSub4(grpPkt2, payload);
							break;
						case 6:
							grpPkt2 = new ColumnarRecord();
							valid = parseGroupSub6(grpPkt2, payload);
							break;
						case 7:
							grpPkt2 = new ResultHolder();
							valid = parseGroupSub7(grpPkt2, payload);
							break;
						case 8:
							grpPkt2 = new ChatRoomStubA();
							valid = parseGroupSub8(grpPkt2, payload);
							break;
						case 9:
							grpPkt2 = new SettingsScreen();
							valid = parseGroupSub9(grpPkt2, payload);
							break;
						// Sub-command 10 builds a record but leaves valid false, so it is
						// rejected.
						case 10:
							grpPkt2 = new ConfigScreen();
							break;
						case 11:
							grpPkt2 = new GroupInfo();
							valid = parseGroupSub11(grpPkt2, payload);
							break;
						case 12:
							grpPkt2 = new GroupMemberInfoResp();
							valid = parseGroupSub12(grpPkt2, payload);
							break;
						case 13:
							grpPkt2 = new GroupResp13();
							valid = parseGroupSub13(grpPkt2, payload);
							break;
						case 14:
							grpPkt2 = new GroupResp14();
							// Sub-command 14's parser returns nothing, and the sub-command is
							// always accepted.
							parseGroupSub14(grpPkt2, payload);
							valid = true;
							break;
						case 15:
							grpPkt2 = new GroupResp15();
							valid = parseGroupSub15(grpPkt2, payload);
							break;
						case 16:
							grpPkt2 = new BoundsRecord();
							valid = parseGroupSub16(grpPkt2, payload);
							break;
						case 18:
							grpPkt2 = new TableData();
							valid = parseGroupSub18(grpPkt2, payload);
							break;
						case 21:
							grpPkt2 = new SharedRecord();
							valid = parseGroupSub21(grpPkt2, payload);
							break;
						case 23:
							grpPkt2 = new ChatRoomStubB();
							valid = parseGroupSub23(grpPkt2, payload);
							break;
						case 26:
							grpPkt2 = new EmptyRecord();
							valid = parseGroupSub26(grpPkt2, payload);
							break;
						default:
							valid = false;
							break;
					}
					break;
				default:
					byte[] tempData = new byte[payload.length - 1 - 1];
					ByteUtils.copyBytesOut(payload, 2, tempData, tempData.length);
					grpPkt2.errorText = ByteUtils.fromUnicodeBytes(tempData);
					valid = false;
					break;
			}
			if (!valid) {
				return null;
			}
			// The sub-parsers ran before resultCode is assigned here, so their resultCode checks
			// see whatever a newly created record holds.
			copyHeader(packet, grpPkt2);
			grpPkt2.resultCode = result;
			grpPkt2.subCmd = subCmd;
			{
				String cmdHex = ByteUtils.byteToHex(grpPkt2.subCmd);
				new StringBuffer("ImMsgPkger.anlyzGrpMsgPkg() - grp subcmd=").append(cmdHex).append(",result=").append((int) result).toString();
			}
			return grpPkt2;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Sub-command 2 is accepted without reading any body field.
	 */
	private static boolean parseGroupSub2(BaseRecord p, byte[] payload) {
		boolean valid = true;
		return valid;
	}

	/**
	 * Sub-command 3 is accepted without reading any body field.
	 */
	private static boolean parseGroupSub3(BaseRecord pkt, byte[] payload) {
		boolean valid = true;
		return valid;
	}

	/**
	 * Reads a user record from offset 2: uin, groupId, a type byte, sendTime, modifyTime, then
	 * three length-prefixed texts whose lengths are kept in count, flag and category. The rest of
	 * the body is five-byte entries of a related id and a byte, counted from where the texts end.
	 * Those trailing bytes must form whole five-byte entries.
	 */
	private static boolean parseGroupSub4(BaseRecord pkt, byte[] payload) {
		boolean valid = true;
		UserRecord groupPkt4 = (UserRecord) pkt;
		byte[] strBuf;
		if (pkt.resultCode == (byte) 0) {
			int pos = 2;
			groupPkt4.uin = ByteUtils.readInt(payload, pos);
			pos += 4;
			groupPkt4.groupId = ByteUtils.readInt(payload, pos);
			pos += 4;
			groupPkt4.type = payload[pos];
			pos++;
			groupPkt4.sendTime = ByteUtils.readInt(payload, pos);
			// five bytes follow the send time before the modify time
			pos += 9;
			groupPkt4.modifyTime = ByteUtils.readInt(payload, pos);
			pos += 4;
			groupPkt4.count = ByteUtils.readShort(payload, pos);
			pos += 2;
			strBuf = new byte[groupPkt4.count];
			ByteUtils.copyBytesOut(payload, pos, strBuf, strBuf.length);
			groupPkt4.nickname = ByteUtils.fromUnicodeBytes(strBuf);
			pos += strBuf.length;
			groupPkt4.level = ByteUtils.readShort(payload, pos);
			pos += 2;
			groupPkt4.flag = ByteUtils.readShort(payload, pos);
			pos += 2;
			strBuf = new byte[groupPkt4.flag];
			ByteUtils.copyBytesOut(payload, pos, strBuf, strBuf.length);
			groupPkt4.remark = ByteUtils.fromUnicodeBytes(strBuf);
			pos += strBuf.length;
			groupPkt4.category = ByteUtils.readShort(payload, pos);
			pos += 2;
			strBuf = new byte[groupPkt4.category];
			ByteUtils.copyBytesOut(payload, pos, strBuf, strBuf.length);
			groupPkt4.alias = ByteUtils.fromUnicodeBytes(strBuf);
			pos += strBuf.length;
			int leftLen = 0;
			int scan = pos;
			while (scan < payload.length) {
				scan += 4;
				scan += 1;
				leftLen++;
			}
			groupPkt4.relatedIds = new long[leftLen];
			groupPkt4.extra = new byte[leftLen];
			int index = 0;
			while (pos < payload.length) {
				groupPkt4.relatedIds[index] = ByteUtils.readInt(payload, pos);
				pos += 4;
				groupPkt4.extra[index] = payload[pos];
				pos += 1;
				index++;
			}
		}
		return valid;
	}

	/**
	 * Skips sub-command, result and one more byte, then reads entries to the end of the body. Each
	 * entry is a timestamp, id, flag byte, size, offset, length-prefixed name, level short, tag
	 * byte and length-prefixed label: 24 fixed bytes plus both texts. The counting pass from
	 * offset 3 must step over exactly the same fields as the fill pass.
	 */
	private static boolean parseGroupSub6(BaseRecord pkt, byte[] payload) {
		boolean valid2 = true;
		ColumnarRecord groupPkt6 = (ColumnarRecord) pkt;
		if (pkt.resultCode == (byte) 0) {
			int pos = 2;
			pos++;
			int leftLen = 0;
			int scan = 3;
			while (scan < payload.length) {
				scan += 4;
				scan += 4;
				scan += 1;
				scan += 4;
				scan += 4;
				int strLen = readLength(payload, scan);
				scan += 2;
				scan += strLen;
				scan += 2;
				scan += 1;
				strLen = readLength(payload, scan);
				scan += 2;
				scan += strLen;
				leftLen++;
			}
			groupPkt6.timestamps = new long[leftLen];
			groupPkt6.ids = new long[leftLen];
			groupPkt6.entryFlags = new byte[leftLen];
			groupPkt6.sizes = new long[leftLen];
			groupPkt6.offsets = new long[leftLen];
			groupPkt6.codes = new short[leftLen];
			groupPkt6.names = new String[leftLen];
			groupPkt6.levels = new short[leftLen];
			groupPkt6.tags = new byte[leftLen];
			groupPkt6.counts = new short[leftLen];
			groupPkt6.labels = new String[leftLen];
			byte[] strBuf;
			int index = 0;
			while (pos < payload.length) {
				groupPkt6.timestamps[index] = ByteUtils.readInt(payload, pos);
				pos += 4;
				groupPkt6.ids[index] = ByteUtils.readInt(payload, pos);
				pos += 4;
				groupPkt6.entryFlags[index] = payload[pos];
				pos += 1;
				groupPkt6.sizes[index] = ByteUtils.readInt(payload, pos);
				pos += 4;
				groupPkt6.offsets[index] = ByteUtils.readInt(payload, pos);
				pos += 4;
				groupPkt6.codes[index] = ByteUtils.readShort(payload, pos);
				pos += 2;
				strBuf = new byte[groupPkt6.codes[index]];
				ByteUtils.copyBytesOut(payload, pos, strBuf, strBuf.length);
				groupPkt6.names[index] = ByteUtils.fromUnicodeBytes(strBuf);
				pos += strBuf.length;
				groupPkt6.levels[index] = ByteUtils.readShort(payload, pos);
				pos += 2;
				groupPkt6.tags[index] = payload[pos];
				pos += 1;
				groupPkt6.counts[index] = ByteUtils.readShort(payload, pos);
				pos += 2;
				strBuf = new byte[groupPkt6.counts[index]];
				ByteUtils.copyBytesOut(payload, pos, strBuf, strBuf.length);
				groupPkt6.labels[index] = ByteUtils.fromUnicodeBytes(strBuf);
				pos += strBuf.length;
				index++;
			}
		}
		return valid2;
	}

	/**
	 * Sub-command 7 is accepted without reading any body field.
	 */
	private static boolean parseGroupSub7(BaseRecord pkt, byte[] payload) {
		boolean valid = true;
		return valid;
	}

	/**
	 * Sub-command 8 is accepted without reading any body field.
	 */
	private static boolean parseGroupSub8(BaseRecord pkt, byte[] payload) {
		boolean valid = true;
		return valid;
	}

	/**
	 * Sub-command 9 is accepted without reading any body field.
	 */
	private static boolean parseGroupSub9(BaseRecord pkt, byte[] payload) {
		boolean valid = true;
		return valid;
	}

	/**
	 * Reads groupId at offset 2, skips a byte, and treats every following four bytes as a member
	 * id. The count pass starts at 7 to match, so a 19-byte body gives 3 ids.
	 */
	private static boolean parseGroupSub11(BaseRecord pkt, byte[] payload) {
		boolean valid = true;
		GroupInfo groupPkt11 = (GroupInfo) pkt;
		if (pkt.resultCode == (byte) 0) {
			int pos = 2;
			groupPkt11.groupId = ByteUtils.readInt(payload, pos);
			pos += 4;
			pos++;
			int leftLen = 0;
			int scan = 7;
			while (scan < payload.length) {
				scan += 4;
				leftLen++;
			}
			groupPkt11.memberIds = new long[leftLen];
			int index = 0;
			while (pos < payload.length) {
				groupPkt11.memberIds[index] = ByteUtils.readInt(payload, pos);
				pos += 4;
				index++;
			}
		}
		return valid;
	}

	/**
	 * Reads fileSize at offset 2, then entries of offset, width, two bytes, a name whose length is
	 * kept in heights, and a time: 14 fixed bytes plus the name. Unlike its neighbours, the fill
	 * loop runs the counted number of times instead of running to the end of the body.
	 */
	private static boolean parseGroupSub12(BaseRecord pkt, byte[] payload) {
		boolean valid2 = true;
		GroupMemberInfoResp groupPkt12 = (GroupMemberInfoResp) pkt;
		if (pkt.resultCode == (byte) 0) {
			int pos = 2;
			groupPkt12.fileSize = ByteUtils.readInt(payload, pos);
			pos += 4;
			int leftLen = 0;
			int scan = 6;
			while (scan < payload.length) {
				scan += 4;
				scan += 2;
				scan += 1;
				scan += 1;
				int strLen = readLength(payload, scan);
				scan += 2;
				scan += strLen;
				scan += 4;
				leftLen++;
			}
			groupPkt12.offsets = new long[leftLen];
			groupPkt12.widths = new short[leftLen];
			groupPkt12.mask = new byte[leftLen];
			groupPkt12.data = new byte[leftLen];
			groupPkt12.heights = new short[leftLen];
			groupPkt12.names = new String[leftLen];
			groupPkt12.times = new long[leftLen];
			for (int index = 0; index < leftLen; index++) {
				groupPkt12.offsets[index] = ByteUtils.readInt(payload, pos);
				pos += 4;
				groupPkt12.widths[index] = ByteUtils.readShort(payload, pos);
				pos += 2;
				groupPkt12.mask[index] = payload[pos];
				pos += 1;
				groupPkt12.data[index] = payload[pos];
				pos += 1;
				groupPkt12.heights[index] = ByteUtils.readShort(payload, pos);
				pos += 2;
				byte[] strBuf = new byte[groupPkt12.heights[index]];
				ByteUtils.copyBytesOut(payload, pos, strBuf, strBuf.length);
				groupPkt12.names[index] = ByteUtils.fromUnicodeBytes(strBuf);
				pos += strBuf.length;
				groupPkt12.times[index] = ByteUtils.readInt(payload, pos);
				pos += 4;
			}
		}
		return valid2;
	}

	/**
	 * Pairs of four-byte id and time follow the two leading bytes, and the count is (length - 2) /
	 * 8 rounded up. A 26-byte body gives 3 pairs.
	 */
	private static boolean parseGroupSub13(BaseRecord pkt, byte[] payload) {
		boolean valid2 = true;
		GroupResp13 groupPkt13 = (GroupResp13) pkt;
		if (pkt.resultCode == (byte) 0) {
			int pos = 2;
			int leftLen = 0;
			int scan = 2;
			while (scan < payload.length) {
				scan += 8;
				leftLen++;
			}
			groupPkt13.ids = new long[leftLen];
			groupPkt13.times = new long[leftLen];
			int index = 0;
			while (pos < payload.length) {
				groupPkt13.ids[index] = ByteUtils.readInt(payload, pos);
				pos += 4;
				groupPkt13.times[index] = ByteUtils.readInt(payload, pos);
				pos += 4;
				index++;
			}
		}
		return valid2;
	}

	/**
	 * Skips four bytes after the leading two, then reads four-byte ids. The count pass stops one
	 * byte earlier than the fill loop, and a body of 6 + 4n bytes gives n ids.
	 */
	private static void parseGroupSub14(BaseRecord pkt, byte[] payload) {
		GroupResp14 groupPkt14 = (GroupResp14) pkt;
		if (pkt.resultCode != (byte) 0) {
			return;
		}
		int pos = 2;
		pos += 4;
		int leftLen = 0;
		int scan = 6;
		while (scan < payload.length - 1) {
			scan += 4;
			leftLen++;
		}
		groupPkt14.ids = new long[leftLen];
		int index = 0;
		while (pos < payload.length) {
			groupPkt14.ids[index] = ByteUtils.readInt(payload, pos);
			pos += 4;
			index++;
		}
	}

	/**
	 * Skips 12 bytes after the leading two, then reads entries of an id and a length-prefixed
	 * text. The count pass clamps its position to the body length with Math.min, so a declared
	 * length that runs past the end still counts as one entry.
	 */
	private static boolean parseGroupSub15(BaseRecord pkt, byte[] payload) {
		boolean valid = true;
		GroupResp15 groupPkt15 = (GroupResp15) pkt;
		if (pkt.resultCode == (byte) 0) {
			int pos = 2;
			pos += 4;
			pos += 4;
			pos += 4;
			int leftLen = 0;
			int scan = 14;
			while (scan < payload.length) {
				scan += 4;
				long strLen = ByteUtils.readShort(payload, scan);
				if (strLen < 0) {
					throw new IllegalArgumentException("negative length");
				}
				scan += 2;
				scan = (int) Math.min(scan + strLen, payload.length);
				leftLen++;
			}
			groupPkt15.ids = new long[leftLen];
			groupPkt15.lengths = new short[leftLen];
			groupPkt15.texts = new String[leftLen];
			int index = 0;
			while (pos < payload.length) {
				groupPkt15.ids[index] = ByteUtils.readInt(payload, pos);
				pos += 4;
				groupPkt15.lengths[index] = ByteUtils.readShort(payload, pos);
				pos += 2;
				byte[] strBuf = new byte[groupPkt15.lengths[index]];
				ByteUtils.copyBytesOut(payload, pos, strBuf, strBuf.length);
				groupPkt15.texts[index] = ByteUtils.fromUnicodeBytes(strBuf);
				pos += groupPkt15.lengths[index];
				index++;
			}
		}
		return valid;
	}

	/**
	 * Starts at offset 10 and walks four length-prefixed texts, skipping one byte between the
	 * first and second. Only their lengths are kept on the record, as minX, minY, maxX and maxY.
	 */
	private static boolean parseGroupSub16(BaseRecord pkt, byte[] payload) {
		boolean valid = true;
		BoundsRecord groupPkt16 = (BoundsRecord) pkt;
		if (pkt.resultCode == (byte) 0) {
			int pos = 10;
			groupPkt16.minX = ByteUtils.readShort(payload, pos);
			pos += 2;
			byte[] strBuf = new byte[groupPkt16.minX];
			ByteUtils.copyBytesOut(payload, pos, strBuf, strBuf.length);
			ByteUtils.fromUnicodeBytes(strBuf);
			pos += groupPkt16.minX;
			pos++;
			groupPkt16.minY = ByteUtils.readShort(payload, pos);
			pos += 2;
			strBuf = new byte[groupPkt16.minY];
			ByteUtils.copyBytesOut(payload, pos, strBuf, strBuf.length);
			ByteUtils.fromUnicodeBytes(strBuf);
			pos += groupPkt16.minY;
			groupPkt16.maxX = ByteUtils.readShort(payload, pos);
			pos += 2;
			strBuf = new byte[groupPkt16.maxX];
			ByteUtils.copyBytesOut(payload, pos, strBuf, strBuf.length);
			ByteUtils.fromUnicodeBytes(strBuf);
			pos += groupPkt16.maxX;
			groupPkt16.maxY = ByteUtils.readShort(payload, pos);
			pos += 2;
			strBuf = new byte[groupPkt16.maxY];
			ByteUtils.copyBytesOut(payload, pos, strBuf, strBuf.length);
			ByteUtils.fromUnicodeBytes(strBuf);
		}
		return valid;
	}

	/**
	 * Skips 10 bytes after the leading two (an int, a byte, an int, a byte) and reads entries of a
	 * byte, a four-byte value and a length-prefixed text: 7 fixed bytes plus the text.
	 */
	private static boolean parseGroupSub18(BaseRecord pkt, byte[] payload) {
		boolean valid = true;
		TableData groupPkt18 = (TableData) pkt;
		if (pkt.resultCode == (byte) 0) {
			int pos = 2;
			pos += 4;
			pos += 1;
			pos += 4;
			pos += 1;
			int leftLen = 0;
			int scan = 12;
			while (scan < payload.length) {
				scan += 1;
				scan += 4;
				int strLen = readLength(payload, scan);
				scan += 2;
				scan += strLen;
				leftLen++;
			}
			groupPkt18.bytes = new byte[leftLen];
			groupPkt18.longs = new long[leftLen];
			groupPkt18.shorts = new short[leftLen];
			groupPkt18.strings = new String[leftLen];
			int index = 0;
			while (pos < payload.length) {
				groupPkt18.bytes[index] = payload[pos];
				pos += 1;
				groupPkt18.longs[index] = ByteUtils.readInt(payload, pos);
				pos += 4;
				groupPkt18.shorts[index] = ByteUtils.readShort(payload, pos);
				pos += 2;
				byte[] strBuf = new byte[groupPkt18.shorts[index]];
				ByteUtils.copyBytesOut(payload, pos, strBuf, strBuf.length);
				groupPkt18.strings[index] = ByteUtils.fromUnicodeBytes(strBuf);
				pos += groupPkt18.shorts[index];
				index++;
			}
		}
		return valid;
	}

	/**
	 * Sub-command 21 is accepted without reading any body field.
	 */
	private static boolean parseGroupSub21(BaseRecord pkt, byte[] payload) {
		boolean valid = true;
		return valid;
	}

	/**
	 * Sub-command 23 is accepted without reading any body field.
	 */
	private static boolean parseGroupSub23(BaseRecord pkt, byte[] payload) {
		boolean valid = true;
		return valid;
	}

	/**
	 * Sub-command 26 is accepted without reading any body field.
	 */
	private static boolean parseGroupSub26(BaseRecord pkt, byte[] payload) {
		boolean valid = true;
		return valid;
	}

	/**
	 * Fills the session fields through parseSessionInfo, which covers bytes 0 to 45, then reads a
	 * kind byte at offset 50; bytes 46 to 49 are not read. Unless the kind is 5, everything from
	 * offset 51 to the end is decoded into text2. Example: a 71-byte body gives a 20-byte text.
	 */
	private boolean parseCmd101(Packet2 packet, byte[] payload) {
		boolean valid = false;
		try {
			ChatEvent dataBlock = (ChatEvent) packet;
			parseSessionInfo(dataBlock, payload);
			dataBlock.kind3 = payload[50];
			if (dataBlock.kind3 != (byte) 5) {
				int textLen = payload.length - 50 - 1;
				byte[] textBuf = new byte[textLen];
				ByteUtils.copyBytesRange(textBuf, 0, payload, 51, textLen);
				dataBlock.text2 = ByteUtils.fromUnicodeBytes(textBuf);
			}
			valid = true;
		} catch (Exception e) {
			e.printStackTrace();
			valid = false;
		}
		return valid;
	}

	/**
	 * Reads a fixed 46-byte session header from offset 0 and returns 46, the offset just past it.
	 * packet must be a CCHead. Field offsets are uin 0, headerTag 6, headerType 7, sessionId 8,
	 * userId 12, token 16 to 31, command 32, subCommand 34, sentTime 36, version 40 and flags3 42.
	 * The command at 32 is the short analyzePacket checks for 11.
	 */
	public static int parseSessionInfo(TimestampedRecord packet, byte[] payload) {
		int offset = 0;
		CCHead head = (CCHead) packet;
		head.uin = ByteUtils.readInt(payload, offset);
		// two bytes after the source id are skipped
		offset += 6;
		head.headerTag = payload[offset];
		offset += 1;
		head.headerType = payload[offset];
		offset += 1;
		head.sessionId = ByteUtils.readInt(payload, offset);
		offset += 4;
		head.userId = ByteUtils.readInt(payload, offset);
		offset += 4;
		ByteUtils.copyBytesRange(head.token, 0, payload, offset, 16);
		offset += 16;
		head.command = ByteUtils.readShort(payload, offset);
		offset += 2;
		head.subCommand = ByteUtils.readShort(payload, offset);
		offset += 2;
		head.sentTime = ByteUtils.readInt(payload, offset);
		offset += 4;
		head.version = ByteUtils.readShort(payload, offset);
		offset += 2;
		head.flags3 = ByteUtils.readInt(payload, offset);
		offset += 4;
		return offset;
	}

	/**
	 * The body is arg0, the text length short and the text bytes, 3 + length in all. This matches
	 * the start of the notice type 1 layout that parseCmd119 reads.
	 */
	public final byte[] buildCmd119Packet(long uin, short flags, byte arg0, String text) {
		int offset = 0;
		byte[] textBytes = ByteUtils.toUnicodeBytes(text);
		int len = textBytes.length;
		byte[] body = new byte[3 + len];
		body[offset] = arg0;
		offset++;
		ByteUtils.writeShort(body, offset, (short) len);
		offset += 2;
		ByteUtils.copyBytes(body, offset, textBytes, len);
		return wrapPacket(uin, flags, (short) 119, 3 + len, body);
	}

	/**
	 * Type 1 reads a text length, the text from offset 3 when the length is positive, then a data
	 * length and that many data bytes right after. Example: text length 4 puts the data length at
	 * offset 7 and the data at 9. Type 2 reads a flag at offset 1 and, only for flag 1, a data
	 * length at 2 and data from 4. Other types fail.
	 */
	private static boolean parseCmd119(Packet2 packet, byte[] payload) {
		boolean valid = false;
		if (payload == null) {
			return valid;
		}
		int len = payload.length;
		if (len < 1) {
			return valid;
		}
		NoticeResp dataBlock = (NoticeResp) packet;
		int pos = 0;
		dataBlock.noticeType = payload[pos];
		pos++;
		byte[] buf = null;
		switch (dataBlock.noticeType) {
			case (byte) 1: {
				dataBlock.textLen = ByteUtils.readShort(payload, pos);
				pos += 2;
				if (dataBlock.textLen > 0) {
					buf = new byte[dataBlock.textLen];
					ByteUtils.copyBytesOut(payload, 3, buf, dataBlock.textLen);
					dataBlock.message = ByteUtils.fromUnicodeBytes(buf);
					pos = 3 + dataBlock.textLen;
				}
				dataBlock.dataLen = ByteUtils.readShort(payload, pos);
				pos += 2;
				// The data array is allocated even for a zero length, so type 1 always leaves data
				// non-null.
				dataBlock.data = new byte[dataBlock.dataLen];
				ByteUtils.copyBytesOut(payload, pos, dataBlock.data, dataBlock.dataLen);
				valid = true;
				break;
			}
			case (byte) 2: {
				dataBlock.flag = payload[1];
				if (dataBlock.flag == 1) {
					short dataLen = ByteUtils.readShort(payload, 2);
					dataBlock.dataLen = dataLen;
					if (dataLen > 0) {
						dataBlock.data = new byte[dataBlock.dataLen];
						ByteUtils.copyBytesOut(payload, 4, dataBlock.data, dataBlock.dataLen);
					}
				}
				valid = true;
				break;
			}
			default:
				valid = false;
				break;
		}
		return valid;
	}
}
