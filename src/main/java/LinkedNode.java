public final class LinkedNode implements UiLayout {

	LinkedNode prev = null;// 上一个节点
	LinkedNode next = null;// 下一个节点
	byte kind = 0;// 分类标记
	int key = 0;// 键值
	int value = 0;// 数值
	int extra = 0;//附加属性
	int extra2 = 0;//附加属性
	short size = 0;

	static LinkedNode[] pool = null;
	static int poolTop = 0;

	// ===== 构造与池化 =====
	private LinkedNode() {
		reset();
	}

	/**
	 * extra2 and size are not cleared, so a reused node keeps them until set again.
	 */
	private void reset() {
		prev = null;
		next = null;
		kind = 0;
		key = 0;
		value = 0;
		extra = 0;
	}

	/**
	 * Fills a fixed pool of 1024 nodes once; further calls do nothing.
	 */
	static void initPool() {
		if( pool == null ) {
			pool = new LinkedNode[ 1024 ];
			poolTop = -1 + pool.length;
			for( int i = 0; i < pool.length; i++ ) {
				pool[ i ] = new LinkedNode();
			}
		}
	}

	/**
	 * No bound check: taking from an empty pool indexes -1 and throws.
	 */
	static LinkedNode obtain() {
		LinkedNode node = pool[ poolTop-- ];
		node.reset();
		return node;
	}

	/**
	 * A node recycled twice sits in the pool twice and can be handed out to two owners.
	 */
	final void recycle() {
		pool[ ++poolTop ] = this;
	}

	/**
	 * Returns every node after this one to the pool but not this node, and leaves their links in
	 * place.
	 */
	final void recycleChain() {
		LinkedNode current = next;
		while( null != current ) {
			current.recycle();
			current = current.next;
		}
	}

	// ===== 节点操作 =====
	final int length() {
		int count = 0;
		for( LinkedNode node = this; null != node; node = node.next ) {
			count++;
		}
		return count;
	}

	/**
	 * No bound check: an index past the end reaches null and the next step throws.
	 */
	final LinkedNode nodeAt( int index ) {
		if( index < 0 ) {
			return null;
		}
		LinkedNode node = this;
		for( int i = 0; i < index; i++ ) {
			node = node.next;
		}
		return node;
	}

	final LinkedNode last() {
		LinkedNode node = this;
		while( node.next != null ) {
			node = node.next;
		}
		return node;
	}

	final int findKeyAt( int index ) {
		int len = length();
		LinkedNode node = this;
		if( null != node ) {
			for( int i = 0; i < len; i++ ) {
				if( i == index ) {
					return node.key;
				}
				node = node.next;
			}
		}
		return -1;
	}

	/**
	 * Returns the last node whose successor has a key at least equal to the given key, that is the
	 * node to insert after; keys are kept ascending.
	 */
	final LinkedNode findInsertion( int key ) {
		LinkedNode node = this;
		while( null != node ) {
			if( null == node.next || node.next.key >= key ) {
				break;
			}
			node = node.next;
		}
		return node;
	}

	final LinkedNode findExact( int key ) {
		for( LinkedNode node = this.next; node != null; node = node.next ) {
			if( node.key == key ) {
				return node;
			}
		}
		return null;
	}

	/**
	 * Null only when the key is below this node's key; otherwise the last node with key at most
	 * the given key.
	 */
	private LinkedNode findRange( int key ) {
		if( this.key == key ) {
			return this;
		}
		if( this.key > key ) {
			return null;
		}
		LinkedNode node = this;
		while( node.next != null ) {
			if( node.next.key > key ) {
				return node;
			}
			node = node.next;
		}
		return node;
	}

	/**
	 * Splices the given node in directly after this one, keeping both directions linked.
	 */
	final void append( LinkedNode node ) {
		if( null != next ) {
			next.prev = node;
			node.next = next;
		}
		this.next = node;
		node.prev = this;
	}

	// ===== 按键有序插入或累加数值 =====
	static void insertEntry( LinkedNode head, int key, int sign, int value, int extra, int extra2 ) {
		LinkedNode existing = null;
		LinkedNode newNode = null;

		if( head == null ) {
			return;
		}

		// The head node takes the new entry and its old entry moves to a new node after it, so the
		// caller's head still starts the list.
		if( key < head.key ) {
			// 在最前面插入新节点
			if( value > 0 ) {
				newNode = obtain();
				newNode.copyFrom( head );
				head.kind = 0;
				head.key = key;
				head.value = value;
				head.extra = extra;
				head.extra2 = extra2;
				head.append( newNode );
			}
			return;
		}

		existing = head.findRange( key );
		// When the head itself is emptied it takes the next entry and that node goes instead; a
		// head without a next node stays, as the caller still holds it.
		if( existing.key == key ) {
			existing.value = GameCanvas.calcOp( existing.value, sign, value );
			if( existing.value <= 0 ) {
				if( head == existing ) {
					if( null == head.next ) {
						return;
					}
					existing = head.next;
					head.copyFrom( existing );
				}
				existing.unlink();
				existing.recycle();
			}
			return;
		}

		// A value of zero or less for a missing key adds nothing, so only a lone head can hold a
		// nonpositive entry.
		if( value > 0 ) {
			newNode = obtain();
			newNode.key = key;
			newNode.value = value;
			// Unlike the front insert, extra is left at zero here.
			newNode.extra2 = extra2;
			existing.append( newNode );
		}
	}

	final void unlink() {
		if( null != prev ) {
			prev.next = next;
		}
		if( null != next ) {
			next.prev = prev;
		}
		next = null;
		prev = null;
	}

	/**
	 * Links and size are not copied, so the node keeps its own place in its list.
	 */
	final void copyFrom( LinkedNode other ) {
		key = other.key;
		kind = other.kind;
		value = other.value;
		extra = other.extra;
		extra2 = other.extra2;
	}

}
