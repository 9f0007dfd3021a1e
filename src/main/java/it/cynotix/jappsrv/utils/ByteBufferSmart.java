/*
 * Collects written bytes in a list of byte arrays, so a growing buffer never copies old data into
 * a bigger array. Writes go only to the last segment, and the constructor calls clear so one
 * segment always exists. When a write does not fit, a new segment sized to that write plus
 * writeAhead is appended. writeTo then sends each segment's filled part in order.
 */
package it.cynotix.jappsrv.utils;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * NON THREAD SAFE
 */
public class ByteBufferSmart {
	private List<ByteSegment> segs = new ArrayList<>();
	private int size = 0;

	/**
	 * Spare bytes added to every new segment: with writeAhead 4096, a 10-byte write that does not
	 * fit allocates 4106 bytes.
	 */
	private int writeAhead;

	public ByteBufferSmart(int writeAhead) {
		this.writeAhead = writeAhead;
		clear();
	}
	
	private ByteSegment addSegment(int len) {
		ByteSegment bs = new ByteSegment(len + writeAhead);
		this.segs.add(bs);
		return bs;
	}

	public void write(int data) {
		ByteSegment cur = segs.get(segs.size() - 1);
		if (cur.available() < 1) { cur = addSegment(1); }
		cur.write(data);
		size++;
	}

	public void write(byte[] data){
		write(data, 0, data.length); 
	}
	
	public void write(byte[] data, int off, int len){
		ByteSegment cur = segs.get(segs.size() - 1);
		// The whole write must fit in one segment. The unused tail of the old segment stays empty,
		// and writeTo skips it.
		if (cur.available() < len) { cur = addSegment(len); }
		cur.write(data, off, len);
		size+=len;
	}

	public int size(){
		return size;
	}

	public void writeTo(OutputStream os) throws IOException{
		for(ByteSegment bs : segs){
			os.write(bs.buffer,0, bs.size);
		}
	}
	
	public void clear(){
		this.size = 0;
		segs.clear();
		// Keeps the one-segment invariant that write relies on; this first segment holds exactly
		// writeAhead bytes.
		addSegment(0);
	}
	
	static class ByteSegment {
		byte [] buffer;
		int size = 0; // va su dove è arrivato con la scrittura
		public ByteSegment(int capacity){
			buffer = new byte[capacity];
		}
		
		int available(){
			return capacity() - size;
		}
		
		int capacity(){
			return buffer.length;
		}
		
		void write(byte[] data, int off, int len){
			System.arraycopy(data, off, buffer, size, len);
			size+=len;
		}
		
		void write(int data){
			buffer[size] = (byte)data;
			size++;
		}
	}
	
	public int totalCapacity(){
		// Sums allocated arrays, including abandoned tails, so it is at least size.
		return segs.stream().collect(Collectors.summingInt(bs -> bs.capacity()));
	}

	@Override
	public String toString() {
		return "ByteBufferSmart [segs=" + segs.size() + ", size=" + size + ", writeAhead=" + writeAhead
				+ ", totalCapacity=" + totalCapacity() + "]";
	}
}
