/*
 * Builds the nodes of a hash tree. A leaf holds the digest of one data block at height 0. An inner
 * node hashes its left child's digest, then its right child's, and sits one level above its taller
 * child.
 */
package merkletree;

import java.io.Serializable;
import java.security.MessageDigest;

public class TreeNode implements Serializable {
	private static final long serialVersionUID = 1L;
	final TreeNode left;
	final TreeNode right;
	private final byte[] digest;
	private final int height;

	public TreeNode(MessageDigest md, byte[] data) {
		this.left = null;
		this.right = null;
		this.digest = md.digest(data);
		this.height = 0;
	}

	public TreeNode(MessageDigest md, TreeNode left, TreeNode right) {
		this.left = left;
		this.right = right;
		// With a null right child only the left digest is hashed; md must carry no pending input,
		// and digest() at the end resets it.
		md.update(left.digest);
		int height = left.height;
		if (right != null) {
			md.update(right.digest);
			height = Math.max(height, right.height);
		}
		this.digest = md.digest();
		this.height = height + 1;
	}

	public TreeNode leftTree() {
		return left;
	}

	public TreeNode rightTree() {
		return right;
	}

	public byte[] digest() {
		return digest;
	}

	public boolean isLeaf() {
		return left == null && right == null;
	}

	public int height() {
		return height;
	}

	@Override
	public String toString() {
		return MerkleTree.toHexString(digest);
	}
}
