/*
 * Tree node with a parent link and an ordered, mutable child list that getChildren hands out
 * directly.
 */
package de.welmevan.jdbcserver.jdbccommons.pl1.pict;

import java.util.ArrayList;
import java.util.List;

public class PictContextNode {
	private List<PictContextNode> children = new ArrayList<PictContextNode>();
	private PictContextNode parent;

	public PictContextNode(final PictContextNode parent) {
		setParent(parent);
	}

	public List<PictContextNode> getChildren() {
		return children;
	}

	/**
	 * Appends only; the child's parent is not set here, so callers link both sides themselves.
	 */
	public void addChild(final PictContextNode childNode) {
		children.add(childNode);
	}

	public PictContextNode getParent() {
		return parent;
	}

	public void setParent(final PictContextNode parent) {
		this.parent = parent;
	}
	
}
