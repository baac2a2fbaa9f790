/*
 * Builds and parses MQTT control packets. Outgoing packets start from a type and flags, and
 * chained write, writeShort and writeString calls fill an internal buffer. encode then prepends
 * the fixed header byte and the variable-length remaining length. Incoming packets come only from
 * the static decode, which fills body. The topic, packet id and payload getters read that body, so
 * they work only on decoded messages.
 */
package net.renberia.iot.mqtt.codec;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.tio.core.intf.Packet;

/**
 * Mqtt 3.1.1 报文及其编解码
 *
 */
public class MqttMessage extends Packet {
	public static final int CONNECT = 1, CONNACK = 2, PUBLISH = 3, PUBACK = 4, PUBREC = 5, PUBREL = 6, PUBCOMP = 7,
		SUBSCRIBE = 8, UNSUBSCRIBE = 10, PINGREQ = 12, DISCONNECT = 14;

	/**
	 * Fixed header byte: packet type in the high four bits, flags in the low four.
	 */
	private final int header;
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	/** 解码得到的报文体 */
	private byte[] body;

	public MqttMessage(int type, int flags) {
		// PUBLISH (3) with flags 2 gives 0x32. Flags are not masked, so callers must pass values
		// below 16.
		this.header = type << 4 | flags;
	}

	public MqttMessage write(byte... bytes) {
		out.writeBytes(bytes);
		return this;
	}

	public MqttMessage writeShort(int value) {
		// Written as two big-endian bytes keeping only the low 16 bits, so 300 becomes 0x01 0x2C.
		return write((byte) (value >> 8), (byte) value);
	}

	public MqttMessage writeString(String value) {
		byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
		// An MQTT string is a two-byte UTF-8 length followed by the bytes, so "MQTT" becomes 00 04
		// 4D 51 54 54.
		return writeShort(bytes.length).write(bytes);
	}

	public int getType() {
		return header >> 4;
	}

	public MqttQoS getQoS() {
		// QoS sits in flag bits 1-2, so header 0x34 gives 2, which is EXACTLY_ONCE. A value of 3
		// has no constant and throws ArrayIndexOutOfBoundsException.
		return MqttQoS.values()[header >> 1 & 3];
	}

	public byte[] getBody() {
		return body;
	}

	/**
	 * 报文标识符，PUBLISH 报文中位于主题之后
	 */
	public int getPacketId() {
		// In PUBLISH the id follows the topic string at offset 2 plus the topic length. In
		// acknowledgement packets it is the first two body bytes.
		return readShort(getType() == PUBLISH ? 2 + readShort(0) : 0);
	}

	public String getTopic() {
		return new String(body, 2, readShort(0), StandardCharsets.UTF_8);
	}

	public byte[] getPayload() {
		// The payload starts after the topic, plus two id bytes when QoS is above 0. Topic "a/b"
		// at QoS 1 starts it at 2+3+2 = 7.
		int from = 2 + readShort(0) + (getQoS() == MqttQoS.AT_MOST_ONCE ? 0 : 2);
		return java.util.Arrays.copyOfRange(body, from, body.length);
	}

	private int readShort(int i) {
		return (body[i] & 0xFF) << 8 | body[i + 1] & 0xFF;
	}

	/**
	 * 编码：固定头、剩余长度、报文体
	 */
	public ByteBuffer encode() {
		ByteArrayOutputStream packet = new ByteArrayOutputStream();
		packet.write(header);
		int length = out.size();
		do {
			// The length is written 7 bits per byte, low group first, with bit 7 meaning more
			// bytes follow, so 300 becomes 0xAC 0x02. An empty body still gets a single 0 byte.
			packet.write(length > 127 ? length & 127 | 128 : length);
			length >>= 7;
		} while (length > 0);
		packet.writeBytes(out.toByteArray());
		return ByteBuffer.wrap(packet.toByteArray());
	}

	/**
	 * 解码一个报文，数据不足时返回 null 且不移动 position
	 */
	public static MqttMessage decode(ByteBuffer buffer) {
		int start = buffer.position(), i = start + 1, length = 0, shift = 0, b;
		do {
			// Returns null without moving position when the length bytes or the whole body have
			// not arrived yet, so the same bytes can be parsed again once more data comes.
			if (i >= buffer.limit()) {
				return null;
			}
			b = buffer.get(i++);
			length |= (b & 127) << shift;
			shift += 7;
		} while ((b & 128) != 0);
		if (buffer.limit() - i < length) {
			return null;
		}
		int header = buffer.get(start) & 0xFF;
		MqttMessage message = new MqttMessage(header >> 4, header & 15);
		message.body = new byte[length];
		// The absolute bulk get leaves position alone. Position is advanced past the packet only
		// after the copy is done.
		buffer.get(i, message.body);
		buffer.position(i + length);
		return message;
	}
}
