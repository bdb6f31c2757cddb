package unlimited.core.util.tree;

import java.util.Collections;
import java.util.Iterator;
import java.util.Observable;
import java.util.Vector;

/**
 * A named, weighted node that observers watch. Children are kept sorted by name. Weight and child
 * changes resort up to the root and notify each level with a ChangeKind.
 */
public class TreeNode<T extends TreeValue> extends Observable implements Comparable<TreeNode<T>>
{
    /**
     * Integer.MAX_VALUE, so an unweighted node never beats a weighted one in findLightest or
     * getSubtreeMinWeight.
     */
    public final static Integer DEFAULT_WEIGHT = Integer.MAX_VALUE;
    /**
     * Field separator of the serialised form. Names and value strings must not contain "#", or the
     * fields shift when parsed.
     */
    public final static String SEPARATOR = "#";

    protected Vector<TreeNode<T>> children = new Vector<TreeNode<T>>();
    protected TreeNode<T> parent = null;
    protected Integer weight = DEFAULT_WEIGHT;
    protected String name = "";
    protected T value = null;
    protected ValueFactory<T> factory = null;
    
    /**
     * Volatile because fireEvent reads the flag without taking the lock.
     */
    private volatile boolean notificationsEnabled = true;

    /**
     * Starts as Object.hashCode and is carried over by copying and by serialisation. equals uses
     * it to tell apart nodes with the same content.
     */
    private int identity = super.hashCode();

    public synchronized void setNotificationsEnabled(boolean notificationsEnabled)
    {
        this.notificationsEnabled = notificationsEnabled;
    }

    public TreeNode(ValueFactory<T> factory)
    {
        this.factory = factory;
        // Nodes built through here start with the factory's default value, not null.
        this.value = factory.createDefault();
    }
    
    /**
     * Copy a node using the given ValueFactory, including copies of all its descendants.
     * @param node
     * @param factory
     */
    public TreeNode(TreeNode<T> node, ValueFactory<T> factory)
    {
        this(factory);
        copyFrom(node);
    }

    /**
     * Copy weight, name, value and identity from the given node and add copies of its children.
     * @param node
     */
    protected void copyFrom(TreeNode<T> node)
    {
        this.weight = node.weight;
        this.name = node.name;
        // The copy gets its own value object, rebuilt from the source value's string form.
        this.value = (node.value == null)?null:this.factory.createValue(node.value.asString());
        
        // Keeping the identity makes the copy equal to its source.
        this.identity = node.identity;
        
        // Copy the entire structure, yuck
        for (TreeNode<T> subnode : node.getChildren())
        {
            try
            {
                // Each subnode is copied recursively, so the copy shares no nodes with the source.
                this.addChild(new TreeNode<T>(subnode, factory));
            }
            catch (TreeException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Create a node from a specific iterator. The iterator must return the node's primitives in the order
     * name, weight, value, identity and child count, followed by the children in the same format.
     * @param nodelist
     * @param factory
     */
    public TreeNode(Iterator<String> nodelist, ValueFactory<T> factory)
    {
        this.factory = factory;
        readFrom(nodelist);
    }
    
    protected void readFrom(Iterator<String> nodelist)
    {
        // Read this node, then its children recursively
        this.name = nodelist.next();
        // Fields are read in the same order toString writes them: name, weight, value, identity,
        // child count. A non-numeric field throws NumberFormatException, and a short input throws
        // NoSuchElementException.
        this.weight = Integer.parseInt((nodelist.next()));

        String valueStr = nodelist.next();

        // A null value was written as "null" and is passed to the factory in that form.
        this.value = this.factory.createValue(valueStr);
        
        this.identity = Integer.parseInt((nodelist.next()));

        Integer childCount = Integer.parseInt(nodelist.next());
        // Children follow their parent depth-first, matching TreeSerializer.serializeNode.
        for (int i = 0; i < childCount; i++)
        {
            try
            {
                this.addChild(new TreeNode<T>(nodelist, this.factory));
            }
            catch (TreeException e)
            {
            }
        }
    }

    private Vector<TreeNode<T>> getChildren()
    {
        return this.children;
    }

    public String getName()
    {
        // A null name reads and sorts as "null".
        return (this.name == null)?"null":this.name;
    }

    public TreeNode(String name, ValueFactory<T> factory)
    {
        // The value passed down replaces the default that this(factory) creates further down the
        // chain.
        this(name, DEFAULT_WEIGHT, factory.createDefault(), factory);
    }

    public TreeNode(String name, Integer weight, ValueFactory<T> factory)
    {
        this(factory);

        // A null name leaves the default "".
        if (name != null)
            this.name = name;
        this.weight = weight;
    }

    public TreeNode(String name, Integer weight, T value, ValueFactory<T> factory)
    {
        this(name, weight, factory);
        this.value = value;
    }

    @Override
    public String toString()
    {
        // For example, name "a", weight 5, value "x", identity 42 and two children give
        // "a#5#x#42#2#". The trailing separator lets nodes be concatenated directly.
        return name + SEPARATOR + weight + SEPARATOR + ((value == null)?"null":value.asString()) + SEPARATOR + identity + SEPARATOR + getSortedChildren().size() +  SEPARATOR;
    }

    public Integer getSubtreeMinWeight()
    {
        // The minimum over this node and all its descendants. A leaf returns its own weight.
        return Math.min(getWeight(), minChildSubtreeWeight());
    }

    public Integer getWeight()
    {
        return weight;
    }

    public void setWeightAndValue(Integer weight, T value)
    {
        // Only a real weight change resorts and fires REBALANCE up to the root. The value is
        // always passed on to setValue.
        if (!this.weight.equals(weight))
        {
            this.weight = weight;
            reorder();
        }
        
        setValue(value);
    }
    
    public void setWeight(Integer weight)
    {
        // Keeps the current value, so only a weight change can fire an event.
        setWeightAndValue(weight, this.value);
    }

    // Helper for getSubtreeMinWeight()

    private int minChildSubtreeWeight()
    {
        int best = DEFAULT_WEIGHT;

        for (TreeNode<T> child : this.getSortedChildren())
        {
            Integer childMin = child.getSubtreeMinWeight();
            if (childMin < best)
            {
                best = childMin;
            }
        }
        return best;
    }

    public TreeNode<T> findLightest()
    {
        // A parent wins only when strictly lighter, so with equal weights the child side is
        // returned. For example, parent 3 and lightest child 3 return the child.
        TreeNode<T> childLightest = findLightestChild();

        // childLightest is null if 'this' has no children

        if (childLightest != null)
        {
            Integer parentWeight = getWeight();
            Integer childWeight = childLightest.getWeight();

            // Return parent if lighter than child, else return child

            if (parentWeight < childWeight)
                return this;

            return childLightest;
        }

        // Without children this node is the lightest

        return this;
    }

    // Helper for findLightest()

    private TreeNode<T> findLightestChild()
    {
        TreeNode<T> bestSubNode = null;
        for (TreeNode<T> child : this.getSortedChildren())
        {
            if (bestSubNode == null)
                bestSubNode = child;

            TreeNode<T> lightest = child.findLightest();

            Integer bestWeight = bestSubNode.getWeight();
            Integer currentWeight = lightest.getWeight();

            // Strict comparison keeps the earlier node in name order when weights are equal.
            if (currentWeight < bestWeight)
            {
                bestSubNode = lightest;
            }
        }
        return bestSubNode;
    }

    @Override
    public int compareTo(TreeNode<T> obj)
    {
        // Orders by name only. Children with the same name keep their insertion order, because
        // Collections.sort is stable.
        return getName().compareTo(obj.getName());
    }

    public void addChild(TreeNode<T> child) throws TreeException // Do we really need to throw this?
    {
        // Throws before anything changes if the child already has another parent. contains uses
        // equals, so a child equal to one already present is not added a second time.
        child.attachTo(this);

        if (!children.contains(child))
        {
            children.add(child);
        }

        reorder();
    }

    private void reorder()
    {
        // Sort the children

        synchronized (children)
        {
            // Sorts in place under the vector's lock, which getSortedChildren also takes.
            Collections.sort(children);
        }

        // If we have a parent, reorder that too (recursively up)

        if (parent != null)
        {
            // Walks up the tree, so every ancestor resorts and fires its own REBALANCE.
            parent.reorder();
        }

        fireEvent(ChangeKind.REBALANCE);
    }

    private void fireEvent(ChangeKind change)
    {
        // With notifications off, setChanged is not called either, so no change stays pending for
        // later.
        if (notificationsEnabled)
        {
            setChanged();
            this.notifyObservers(change);
        }
    }

    public void removeChild(TreeNode<T> node) throws TreeException
    {
        if (node != null)
        {
            try
            {
                // If the node belongs to another parent this throws. The finally block still
                // removes the first equal child and reorders before the exception propagates.
                node.releaseFrom(this);
            }
            finally
            {
                children.remove(node);
                reorder();
            }
        }
    }

    private void releaseFrom(TreeNode<T> parent) throws TreeException
    {
        // A node with no parent is released without error.
        if (this.parent != null && this.parent != parent)
            throw new TreeException("This node already belongs to another tree");

        this.parent = null;        
    }
    
    /**
     * Attach this node to the given parent. A node can only belong to one tree, so this throws an exception
     * if the node already has another parent.
     * @param parent
     * @throws TreeException
     */
    private void attachTo(TreeNode<T> parent) throws TreeException
    {
        if (this.parent != null && this.parent != parent)
            throw new TreeException("This node already belongs to another tree");

        this.parent = parent;
    }
    
    
    /**
     * two instances are the same if they have equal content (children, weight and name) and the same identity.
     */
    @Override
    public boolean equals(Object obj)
    {
        // Equal only if content and identity both match; values are not compared.
        if (contentEquals(obj))
        {
            return identity == ((TreeNode<?>)obj).identity;
        }
        
        return false;
    }
    
    public boolean contentEquals(Object obj)
    {
        if (this == obj)
            return true;
        
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        
        TreeNode<?> that = (TreeNode<?>)obj;
        // Children are compared in sorted order through equals, so whole subtrees must match,
        // identities included.
        Vector<TreeNode<T>> myChildren = getSortedChildren();
        Vector<?> thatChildren = that.getSortedChildren();

        if (myChildren == null)
        {
            if (thatChildren != null)
                return false;
        }
        else if (!myChildren.equals(thatChildren))
            return false;
        
        if (weight == null)
        {
            if (that.weight != null)
                return false;
        }
        else if (!weight.equals(that.weight))
            return false;
        
        if (name == null)
        {
            if (that.name != null)
                return false;
        }
        else if (!name.equals(that.name))
            return false;
        
        return true;
    }

    public static class TreeException extends Exception
    {
        private static final long serialVersionUID = 1L;

        public TreeException(String msg)
        {
            super(msg);
        }
    }

    public enum ChangeKind
    {
        REBALANCE, TYPECHANGE
    }

    public void setValue(T value)
    {
        // this.value is expected to be non-null here. An equal value changes nothing and fires no
        // event.
        if (!this.value.equals(value))
        {
            this.value = value;
        
            fireEvent(ChangeKind.TYPECHANGE);
        }
    }

    public T getValue()
    {
        return value;
    }
    
    /**
     * Detach this node from its parent. This disconnects it fully from the tree, wherever it was.
     */
    public final void detach()
    {
        if (parent != null)
        {
            try
            {
                parent.removeChild(this);
            }
            catch (TreeException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Return the child nodes for this node in sorted order.
     * 
     * @return a sorted copy of the children
     */
    public Vector<TreeNode<T>> getSortedChildren()
    {
        Vector<TreeNode<T>> result = null;
        
        if (children != null)
        {
            synchronized (children)
            {
                // Sorts the live list first, then returns a shallow clone. Changing the returned
                // vector leaves the tree alone, but the nodes themselves are shared.
                Collections.sort(children);
                result = (Vector<TreeNode<T>>)children.clone();
            }
        }

        return result;
    }

    /**
     * Replace this node contents with the serialised node(s). This node is always treated as the parent.
     * 
     * Pass in a string of nodes. The name and weight of the parsed node are taken over. Notifications are disabled
     * while the children are synchronised.
     * @param nodes
     */
    public void loadFromString(String nodes)
    {
        TreeNode<T> parsedTree = TreeSerializer.deserialize(nodes, factory);
        
        // Nothing happens when the parsed root equals this node. That includes identity, which
        // comes from the string.
        boolean notify = !this.equals(parsedTree);
        
        if (notify)
        {
            // Events on this node are muted while children are swapped, then one REBALANCE is
            // fired. Ancestors still fire from their own reorder calls. Value and identity are
            // left as they were.
            setNotificationsEnabled(false);
            this.weight = parsedTree.weight;
            this.name = parsedTree.name;
            syncChildren(parsedTree.getSortedChildren());            
            setNotificationsEnabled(true);
            
            fireEvent(ChangeKind.REBALANCE);
        }
    }
    
    private void syncChildren(Vector<TreeNode<T>> syncWithNodes)
    {
        Vector<TreeNode<T>> scheduleAdd = new Vector<TreeNode<T>>();
        Vector<TreeNode<T>> scheduleRemove = new Vector<TreeNode<T>>();

        for (TreeNode<T> removeCandidate : children)
        {
            // Membership uses equals, so a child with matching content and identity is kept as it
            // is.
            if (!syncWithNodes.contains(removeCandidate))
                scheduleRemove.add(removeCandidate);
        }
        
        for (TreeNode<T> addCandidate : syncWithNodes)
        {
            if (!children.contains(addCandidate))
            {
                // Parsed nodes still have the parsed root as parent; detaching them first keeps
                // attachTo from throwing in addChild.
                addCandidate.detach();
                scheduleAdd.add(addCandidate);
            }
        }

        // Removed straight from the list, with no per-node reorder or event.
        children.removeAll(scheduleRemove);
        
        for (TreeNode<T> add : scheduleAdd)
        {
            try
            {
                addChild(add);
            }
            catch (TreeException e)
            {
            }
        }
    }

    public TreeNode<T> getParent()
    {
        return parent;
    }
}
