/*
 * Keeps a growable list of ints as boxed Integer objects in a raw ArrayList and converts back to
 * int on each read. Every method except toString is synchronized on the instance, so calls from
 * several threads do not interleave on the list.
 */
package unlimited.core.util;

import java.util.ArrayList;

public class IntegerList {
	ArrayList values = null;
	
	public IntegerList() {
		values = new ArrayList();
	}
	
	public IntegerList(int size) {
		values = new ArrayList( size );
		for(int i=0;i < size; i++) {
			values.add( new Integer(0) );
		}
	}
	
	public synchronized int size() {
		return values.size();
	}
	
	public synchronized void add(int value) {
		values.add( new Integer(value) );
	}
	
	public synchronized int get(int index) {
		return ((Integer) values.get(index)).intValue();
	}
	
	/**
	 * Past the end, the list first grows with zeros: set(5, 7) on a two-element list adds four
	 * zeros, then stores 7 at index 5.
	 */
	public synchronized void set(int index, int element) {
		if(index < size()) {
			values.set(index, new Integer(element) );
		}
		else {
			// pad with zeros so that index becomes a valid position
			while (index >= size()) {
				add(0);
			}
			values.set(index, new Integer(element) );			
		}
	}
	
	public synchronized int removeAt(int index) {
		return ((Integer)values.remove(index)).intValue();
	}
	
	public synchronized void clear() {
		values.clear();
	}
	
	/**
	 * There is no separator, so the lists [1, 23] and [12, 3] both give "123".
	 */
	public synchronized String join() {
		String str = "";
		for(int i=0; i < values.size(); i++) {
			str += "" + values.get(i);
		}
		return str;
	}
	
	public String toString() {
		String str = "";
		for(int i=0; i < values.size(); i++) {
			str += "" + values.get(i) + ",";
		}
		return str;
	}
	
	public synchronized int[] toArray() {
		int[] outgoing = new int[ values.size() ];
		for(int i=0; i < values.size(); i++) {
			outgoing[i] = ((Integer)values.get(i)).intValue();
		}
		return outgoing;
	}

}
