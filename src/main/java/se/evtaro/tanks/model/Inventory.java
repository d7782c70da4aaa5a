package se.evtaro.tanks.model;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import se.evtaro.tanks.entities.InventoryItem;

/**
 * Represents the player inventory
 */
public class Inventory implements Iterable<InventoryItem> {

	private final List<InventoryItem> mList = new ArrayList<>(INVENTORY_SIZE);
	private boolean mChanged = false;
	private static final int INVENTORY_SIZE = 3;
	
	public boolean hasRoom() 
	{
		return mList.size() < INVENTORY_SIZE;
	}


	public boolean isEmpty() {
		return mList.isEmpty();
	}


    public boolean hasChanged()
    {
        boolean ret = false;
        if (mChanged)
        {
            mChanged = false;
            ret = true;
        }

        return ret;
    }


	/**
	 * Tries to add item to inventory
	 * If it succeeds the inventory is marked as changed
	 * @param newItem  an InventoryItem
	 */
	public void add(InventoryItem newItem) 
	{
		if (this.hasRoom())
		{
			mList.add(newItem);
			mChanged = true;
		}
	}


    public void remove(InventoryItem item)
    {
        mChanged |= mList.remove(item);
    }


	public int getItemCount()
	{
		return mList.size();
	}


	@Override
	public Iterator<InventoryItem> iterator() 
	{
		return mList.iterator();
	}


    /**
     * Call this to notify the system that something has change in the inventory
     */
    public void setAsChanged()
    {
        mChanged = true;
    }
}
