/*
 * Keeps a growable array of Item objects with a cursor and a scroll offset for a view pageSize
 * rows tall. Slots 0 to count-1 hold the items; add merges a repeated id into the stored item's
 * count, and remove lowers that count before dropping the slot. navigate turns key presses from
 * GameCanvas.isPressed into cursor and offset moves, scrolling when the cursor leaves the rows
 * offset to offset+pageSize-1.
 */
package unnamed;

public final class ItemList
{
	public int pageSize;
	public Item items[];
	public int count;
	public int cursor;
	public int offset;

	/**
	 * Every slot gets a new default Item, so count equals size at once.
	 */
	public ItemList(int size)
	{
		this.allocate(size);
		this.cursor = 0;
		this.offset = 0;
	}

	public ItemList()
	{
		this.items = new Item[10];
	}

	private void allocate(int size)
	{
		this.count = size;
		this.items = new Item[size];
		for (int i = 0; i < size; i++)
		{
			this.items[i] = new Item();
		}
	}

	public final boolean addById(int id)
	{
		return this.add(new Item(id));
	}

	/**
	 * A repeated id adds exactly one to the stored item's count, whatever the passed item's count
	 * is.
	 */
	public final boolean add(Item item)
	{
		if (item == null)
		{
			return false;
		}

		Item existing;
		if ((existing = this.findById(item.id)) != null)
		{
			// Gộp số lượng vào vật phẩm đã có
			existing.count++;
		}
		else
		{
			this.ensureCapacity(this.count + 1);
			this.items[this.count++] = item;
		}
		return true;
	}

	/**
	 * Only an existing slot can be replaced; index 5 with count 3 throws with the message 5 >= 3.
	 */
	public final void set(Item item, int index)
	{
		if (index >= this.count)
		{
			throw new ArrayIndexOutOfBoundsException(new StringBuffer(String.valueOf(index)).append(" >= ").append(this.count).toString());
		}
		this.items[index] = item;
	}

	// Xóa vật phẩm khỏi danh sách và cập nhật cursor/offset
	public final boolean remove(Item item)
	{
		if (item == null)
		{
			return false;
		}

		for (int i = 0; i < this.count; i++)
		{
			if (this.items[i].id == item.id)
			{
				this.removeAt(i);

				// Đưa cursor về mục hợp lệ nếu vượt quá giới hạn
				if (this.cursor >= this.count && this.cursor > 0)
				{
					// Example: count 3, cursor 2, offset 2; removing an item with count 1 from the
					// last slot leaves count 2, so cursor becomes 1 and offset becomes 1.
					this.cursor--;
					if (this.cursor < this.offset)
					{
						this.offset--;
					}
				}
				return true;
			}
		}
		return false;
	}

	private void removeAt(int index)
	{
		// Nếu còn nhiều hơn 1 item thì chỉ giảm số lượng
		if (this.items[index] == null || this.items[index].count <= 1)
		{
			// Dịch các phần tử phía sau lên và xóa phần tử cuối
			int moveCount = this.count - 1 - index;
			// This moves count-1-index entries down and nulls the freed last slot, keeping slots 0
			// to count-1 filled.
			System.arraycopy(this.items, index + 1, this.items, index, moveCount);
			this.items[--this.count] = null;
		}
		else
		{
			this.items[index].count--;
		}
	}

	public final boolean isEmpty()
	{
		if (this.count == 0)
		{
			return true;
		}
		return false;
	}

	public final Item findById(int id)
	{
		for (int i = 0; i < this.count; i++)
		{
			if (id == this.items[i].id)
			{
				return this.items[i];
			}
		}
		return null;
	}

	public final ItemList filter(int types[])
	{
		ItemList filtered = new ItemList();
		for (int i = 0; i < this.count; i++)
		{
			for (int j = 0; j < types.length; j++)
			{
				if (types[j] == this.items[i].type)
				{
					filtered.add(this.items[i]);
				}
			}
		}
		return filtered;
	}

	public final Item current()
	{
		// An empty list gives null, since its slot 0 holds no item.
		return this.items[this.cursor];
	}

	public final void clear()
	{
		for (int i = 0; i < this.count; i++)
		{
			this.items[i] = null;
		}
		this.count = 0;
		this.cursor = 0;
		this.offset = 0;
	}

	/**
	 * The third argument is ignored; cursor and offset get the same value, making the selected row
	 * the top visible one.
	 */
	public final void reset(int cursor, int pageSize, int unused)
	{
		this.setPosition(cursor);
		this.pageSize = pageSize;
	}

	private void setPosition(int position)
	{
		this.cursor = position;
		this.offset = position;
	}

	public final boolean navigate()
	{
		if (GameCanvas.isPressed(260))
		{
			// Lên
			if (this.cursor > 0)
			{
				this.cursor--;
				if (this.cursor < this.offset)
				{
					this.offset--;
				}
			}
			else
			{
				// Count 12, pageSize 5: cursor goes to 11 and offset to 7, showing rows 7 to 11.
				this.cursor = this.count - 1;
				if (this.count > this.pageSize)
				{
					this.offset = this.count - this.pageSize;
				}
			}
			return true;
		}
		if (GameCanvas.isPressed(2056))
		{
			// Xuống
			if (this.cursor < this.count - 1)
			{
				this.cursor++;
				if (this.cursor > this.offset + this.pageSize - 1)
				{
					this.offset++;
				}
			}
			else
			{
				this.cursor = 0;
				this.offset = 0;
			}
			return true;
		}
		if (GameCanvas.isPressed(524288))
		{
			// Trái
			if (this.cursor > this.pageSize - 1)
			{
				this.cursor -= this.pageSize;
				if (this.cursor < 0)
				{
					this.cursor = 0;
				}
				if (this.cursor < this.offset)
				{
					this.offset -= this.pageSize;
					if (this.offset < 0)
					{
						this.offset = 0;
					}
				}
			}
			return true;
		}
		if (GameCanvas.isPressed(1048576))
		{
			// Phải
			if (this.cursor <= this.count - 1 - this.pageSize)
			{
				// Count 12, pageSize 5, cursor 6 passes since 6 <= 6, so the cursor lands on 11.
				this.cursor += this.pageSize;
				if (this.cursor > this.offset + this.pageSize - 1)
				{
					this.offset += this.pageSize;
				}
			}
			return true;
		}
		return false;
	}

	private void ensureCapacity(int requiredCapacity)
	{
		int oldCapacity = this.items.length;
		if (requiredCapacity > oldCapacity)
		{
			Item[] oldData = this.items;
			int newCapacity = oldCapacity * 2;
			if (newCapacity < requiredCapacity)
				newCapacity = requiredCapacity;
			this.items = new Item[newCapacity];
			System.arraycopy(oldData, 0, this.items, 0, this.count);
		}
	}
}
