/*
 * Abstract base for widgets holding an ordered list of ImageItem2 entries with no duplicates and
 * at most one selection. The selection is stored as an index, -1 for none. Insertions and removals
 * shift selectedIndex so it keeps pointing at the same item, or clear it when that item goes.
 * select notifies the newly selected item through onActivate outside the lock. selectNext and
 * selectPrevious wrap around, and subclasses supply the grid shape.
 */
package unnamed;

import java.util.Vector;

// 可选择的列表

public abstract class SelectableList extends Widget {

	private Vector items = new Vector(5);
	private int selectedIndex = -1;

	public SelectableList(GameCanvas parent) {
		super(parent);
	}

	/**
	 * Returns -1 for an item already present (by equals), otherwise the new item's index at the
	 * end.
	 */
	public final synchronized int addItem(ImageItem2 item) {
		if (items.contains(item)) {
			return -1;
		}
		items.addElement(item);
		item.setOwner(this);

		return items.size() - 1;
	}

	public final synchronized void insertItem(ImageItem2 item, int index) {
		if (items.contains(item)) {
			return;
		}
		items.insertElementAt(item, index);
		item.setOwner(this);

		if (selectedIndex < 0) {
			return;
		}
		// Example: with item 2 selected, inserting at 1 moves it to 3, so the same item stays
		// selected.
		if (index <= selectedIndex) {
			selectedIndex++;
		}
	}

	public final synchronized boolean removeAt(int index) {
		if (index < 0 ||
				index > getCount() - 1) {
			return false;
		}
		items.removeElementAt(index);

		// Removing an earlier item shifts the selection down; removing the selected one clears it
		// to -1.
		if (index < selectedIndex) {
			selectedIndex--;
		} else if (index == selectedIndex) {
			selectedIndex = -1;
		}

		return true;
	}

	public final synchronized boolean removeItem(ImageItem2 item) {
		// indexOf gives -1 for an absent item, which removeAt rejects.
		return removeAt(items.indexOf(item));
	}

	public boolean select(int index) {
		int prevSelected = selectedIndex;
		ImageItem2 selectedItem = null;
		// The item is read under the lock, but onActivate runs after it is released and only when
		// the index actually changed.
		synchronized (this) {
			if (index < 0 ||
					index > getCount() - 1) {
				return false;
			}
			selectedIndex = index;
			selectedItem = getSelectedItem();
		}
		if (prevSelected != index && selectedItem != null) {
			// 进行项目通知
			selectedItem.onActivate();
		}
		return true;
	}

	public final boolean selectItem(ImageItem2 item) {
		return select(items.indexOf(item));
	}

	public final int getSelectedIndex() {
		if (selectedIndex < 0 ||
				selectedIndex > getCount() - 1) {
			return -1;
		}
		return selectedIndex;
	}

	public final synchronized ImageItem2 getSelectedItem() {
		if (selectedIndex < 0 ||
				selectedIndex > getCount() - 1) {
			return null;
		}
		return (ImageItem2) items.elementAt(selectedIndex);
	}

	public abstract int getColumnCount();

	public abstract int getRowCount();

	public final synchronized int getCount() {
		return items.size();
	}

	/**
	 * With no selection, this returns false rather than starting at the first item.
	 */
	public final boolean selectNext() {
		int count = getCount();
		if (selectedIndex < 0 ||
				selectedIndex > count - 1 ||
				count == 0) {
			return false;
		}
		// Example with 5 items: next from 4 gives 0, and previous from 0 gives (0 + 4) % 5 = 4.
		return select((selectedIndex + 1) % count);
	}

	public final boolean selectPrevious() {
		int count = getCount();
		if (selectedIndex < 0 ||
				selectedIndex > count - 1 ||
				count == 0) {
			return false;
		}
		return select((selectedIndex + count - 1) % count);
	}

	public final synchronized ImageItem2 getItem(int index) {
		if (index < 0 ||
				index > getCount() - 1) {
			return null;
		}
		return (ImageItem2) items.elementAt(index);
	}

}
