/*
 * Provides small generic value holders and in-memory serialization helpers. Box holds one value
 * and Pair adds a second, both with value-based equals and hashCode and copy constructors that
 * share the held objects. nestAsFirst and nestAsSecond build larger tuples out of pairs. deepCopy
 * chains serialize and deserialize, and the isBetween helpers test ranges with compareTo.
 */
package unlimited.core.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public abstract class ObjectUtil
{
  public static <T> Box<T> box(T item) {
    return new Box<T>(item);
  }

  /**
   * Serializing a Box succeeds only if its value is serializable too, otherwise ObjectOutputStream
   * throws NotSerializableException.
   */
  public static class Box<T> implements Serializable {
    T value;

    public Box(T item) {      
      value = item;
    }

    public Box(Box<T> b) {
      this(b.value);
    }
    
    public T getValue() {
      return value;
    }

    public void setValue(T item) {
      value = item;
    }

    /**
     * The copy is shallow and holds the same value object.
     */
    public Box<T> clone() {
      return new Box<T>(this);
    }

    @SuppressWarnings("unchecked")
    @Override
    public int hashCode() {
      final int PRIME = 31;
      int result = 1;
      result = PRIME * result + ((this.value == null) ? 0 : this.value.hashCode());
      return result;
    }

    @SuppressWarnings("unchecked")
    @Override
    public boolean equals(Object obj) {
      if (this == obj)
        return true;
      if (obj == null)
        return false;
      // Comparing exact classes keeps a Box from equaling a Pair with the same first value, so
      // equals stays symmetric.
      if (getClass() != obj.getClass())
        return false;
      final Box b = (Box) obj;
      if (value == null) {
        if (b.value != null)
          return false;
      } else if (!value.equals(b.value))
        return false;
      return true;
    }
  }

  public static <T1,T2> Pair<T1,T2> pair(T1 item1, T2 item2) {
    return new Pair<T1,T2>(item1,item2);
  }

  public static class Pair<T1,T2> extends Box<T1> {
    T2 second;

    public Pair(T1 item1, T2 item2) {
      super(item1);
      second = item2;
    }

    public Pair(Pair<T1,T2> p) {
      this(p.value,p.second);
    }

    public T2 getSecond() {
      return second;
    }

    public void setSecond(T2 item) {
      second = item;
    }

    /**
     * For example, pair(1, "a").nestAsSecond(true) yields (true, (1, "a")), holding this pair
     * itself rather than a copy.
     */
    public <V> Pair<V, Pair<T1,T2>> nestAsSecond(V item) {
      return new ObjectUtil.Pair<V, Pair<T1,T2>>(item,this);
    }
    
    public <V> Pair<Pair<T1,T2>,V> nestAsFirst(V item) {
      return new ObjectUtil.Pair<Pair<T1,T2>,V>(this,item);
    }
    
    @SuppressWarnings("unchecked")
    @Override
    public int hashCode() {
      final int PRIME = 31;
      int result = 1;
      // super.hashCode() is 31 + h(value), so result becomes 62 + h(value) and then 31 * (62 +
      // h(value)) + h(second); with both null that is 1922.
      result = PRIME * result + super.hashCode();
      result = PRIME * result + ((this.second == null) ? 0 : this.second.hashCode());
      return result;
    }

    @SuppressWarnings("unchecked")
    @Override
    public boolean equals(Object obj) {
      if (this == obj)
        return true;
      if (obj == null)
        return false;
      if (getClass() != obj.getClass())
        return false;
      final Pair b = (Pair) obj;
      if (value == null) {
        if (b.value != null)
          return false;
      } else if (!value.equals(b.value))
        return false;
      if (second == null) {
        if (b.second != null)
          return false;
      } else if (!second.equals(b.second))
        return false;
      return true;
    }

    public Pair<T1,T2> clone() {
      return new Pair<T1,T2>(this);
    }

  }

  /**
   * returns a copy of firstObj made by serializing and deserializing it, or firstObj itself if that fails
   */
  public static <T extends Serializable> T deepCopy(T firstObj) 
  {
    T otherObj = null;
    try {        
      // Any failure, including a value that is not serializable, ends with firstObj returned, so
      // callers cannot assume the result is a distinct object.
      otherObj = deserialize(serialize(firstObj));
    } catch (Exception e) {
      // no checked exceptions from this; on failure the original object is returned instead
      if (otherObj == null) otherObj = firstObj;
    }
    return otherObj;
  }

  @SuppressWarnings("unchecked")
  public static <T extends Serializable> T deserialize(ByteArrayOutputStream baos) throws IOException, ClassNotFoundException {
    // The cast to T is unchecked, so a mismatched type surfaces as a ClassCastException where the
    // caller assigns the result.
    ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
    ObjectInputStream ois = new ObjectInputStream(bais);
    return (T)ois.readObject();
  }

  public static <T extends Serializable> ByteArrayOutputStream serialize(T obj) throws IOException
  {
    ByteArrayOutputStream baos = null;
    ObjectOutputStream oos = null;
    baos = new ByteArrayOutputStream();
    oos = new ObjectOutputStream(baos);
    oos.writeObject(obj);
    // Flushing pushes ObjectOutputStream's buffered data into baos, so toByteArray in deserialize
    // sees the whole object.
    oos.flush();

    return baos;
  }
  
  /**
   * Both ends count here: isBetween(5, 5, 10) is true while isBetweenExclusive(5, 5, 10) is false,
   * and a start above end makes both false.
   */
  public static <T extends Comparable<T>> boolean isBetween(T value, T start, T end) {   
    return value.compareTo(start) >= 0 && value.compareTo(end) <= 0;
  }
  
  public static <T extends Comparable<T>> boolean isBetweenExclusive(T value, T start, T end) {   
    return value.compareTo(start) > 0 && value.compareTo(end) < 0;
  }
}
