/*
 * Holds four public boolean flags, one per side, which can be copied from another instance,
 * cleared to false, or printed in left, top, right, bottom order.
 */
package com.norlelor.utility;

public class Edges {

	public Edges() {
	}

	public Edges(Edges other) {
		// Copies field by field, so passing null throws a NullPointerException.
		setEdges(other);
	}

	public void setEdges(Edges other) {
		this.left = other.left;
		this.top = other.top;
		this.right = other.right;
		this.bottom = other.bottom;
	}

	public void setEmpty() {
		this.left = false;
		this.top = false;
		this.right = false;
		this.bottom = false;
	}

	@Override
	public String toString() {
		return String.format("[%b,%b,%b,%b]", this.left, this.top, this.right, this.bottom);
	}

	public boolean left = false;
	public boolean top = false;
	public boolean right = false;
	public boolean bottom = false;
}
