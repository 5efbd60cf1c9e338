/*
 * Holds a non-empty, ordered list of non-empty strings that is checked once in the public
 * constructor. It exposes the list's size, an array copy made by export, and an iterator over the
 * same list.
 */
package Cydemex.Notify.Store;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PersonalisedValues implements Iterable<String> 
{
    private List<String> _valuesList;
    
    ///////////////////////////////////////////////////////////////////////////

    private PersonalisedValues()
    {
        _valuesList = new ArrayList<String>();
    }
    
    /**
     * Rejects a null or empty array and any null or empty element, so a valid instance always has
     * at least one item; array order is kept.
     */
    public PersonalisedValues(String[] values) throws Exception
    {
        if(values == null || values.length == 0)
            throw new Exception("Invalid items for personalised values.");
        
        _valuesList = new ArrayList<String>();
        for(final String s : values)
        {
            if(s == null || s.isEmpty())
                throw new Exception("Missing item for personalised message values.");
            _valuesList.add(s);
        }
    }
    
    public int getSize() { return _valuesList.size(); }
    
    public String[] export()
    {
        return _valuesList.toArray(new String[0]);
    }
    
    @Override
    public Iterator<String> iterator() 
    {
        // The list iterator supports remove, which removes items from this object's own list.
        return _valuesList.listIterator();
    }
}
